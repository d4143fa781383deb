/*
 * Shows the profile of the chat user whose id arrives in the "uid" extra, and lets that user
 * change their own avatar, online status and birthday. Once the IM service binds,
 * onIMServiceConnected loads the user from the local database and setUserInfo fills the views. A
 * picked image comes back in onActivityResult, goes up as a Volley multipart request, and on
 * success handler saves the new avatar address and redraws the profile. A status result is sent to
 * the IM server through setUserStatus, and the profile is then fetched again with getUsesInfo.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilPicture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PersonInfoActivity extends ParentActivity{
	/**
	 * Id of the user to show, from the "uid" extra; it is 0 when the extra is missing. It is also
	 * used to build the avatar address after an upload.
	 */
	private int pid;

	private LinearLayout leftTitleLayout;
	private TextView titleTv;
	private ImageView backIv;

	private Logger logger = Logger.getLogger(PersonInfoActivity.class);

	private RelativeLayout picLayout,onLineStatusLayout,birthdayLayout,nameLayout,phoneLayout,emailLayout;
	private CharAvatarView charAvatarView;
	private ImageView headerPic2;
	private ImageView onLineIv;
	private TextView userNameTv,genderTv,onLineTv,ageTv,birthdayTv,phoneTv,emailTv;
	/**
	 * Set only in onIMServiceConnected; handler and the status branch of onActivityResult change
	 * it and write it back to the database.
	 */
	private UserEntity userEntity;
	private ImageView birthdayArrawTv;
	/**
	 * Stays null until the service connects, so code that uses it must run after
	 * onIMServiceConnected.
	 */
	private IMService imService;
	private IMSocketManager imSocketManager = IMSocketManager.instance();
	private Uri picUri;
	/**
	 * Its callback only writes the chosen time into birthdayTv.
	 */
	private CustomDatePicker customDatePicker;
	private Dialog dialog,dialog1;
	private View inflate;
	private MultipartRequest multipartRequest;

	private String takePhotoSavePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_person_info);

		// findViews must run before initViews, which sets listeners on the views it looks up. The
		// data arrives later, through the service connection started here.
		getIntents();
		findViews();
		initViews();
		imServiceConnector.connect(this);
	}


	/**
	 * Reads the target user id before any view or service work uses pid.
	 */
	private void getIntents() {
		Intent intent = this.getIntent();
		pid = intent.getIntExtra("uid", 0);
	}

	private void findViews() {

		leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		titleTv = (TextView) findViewById(R.id.title_center_tv);
		backIv =(ImageView)findViewById(R.id.back_iv);

		picLayout = (RelativeLayout)findViewById(R.id.pic_layout);

		charAvatarView = (CharAvatarView)findViewById(R.id.header_pic);
		onLineStatusLayout = (RelativeLayout)findViewById(R.id.oline_status_layout);
		onLineIv = (ImageView)findViewById(R.id.oline_status_iv);
		onLineTv = (TextView)findViewById(R.id.oline_status_tv);

		userNameTv = (TextView)findViewById(R.id.name_tv);
		genderTv = (TextView)findViewById(R.id.gender_tv);
		emailTv = (TextView)findViewById(R.id.email_Tv);
		phoneTv = (TextView)findViewById(R.id.phone_tv);
		birthdayLayout = (RelativeLayout)findViewById(R.id.birthday_layout);
		birthdayTv = (TextView)findViewById(R.id.birthday_tv);
		birthdayArrawTv = (ImageView)findViewById(R.id.birthday_arraw);
		ageTv = (TextView)findViewById(R.id.age_tv);
		headerPic2 = (ImageView)findViewById(R.id.header_pic2);

		nameLayout = (RelativeLayout)findViewById(R.id.name_layout);
		phoneLayout = (RelativeLayout)findViewById(R.id.phone_layout);
		emailLayout = (RelativeLayout)findViewById(R.id.email_layout);


	}

	private void initViews(){

		// Loading dialog that handler dismisses when an upload result is processed.
		dialog1 = Util.creatloaddialog(this,"上传中....");
		customDatePicker = new CustomDatePicker(this, time -> birthdayTv.setText(time));

		leftTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});



		backIv.setBackgroundResource(R.mipmap.icon_back);
		titleTv.setText("个人信息");

		emailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The name, phone and email rows only show a toast telling the user to change
				// these details from a PC.
				Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
				toast.setText("请通过PC修改相关信息.");
				toast.show();
			}
		});

		nameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
				toast.setText("请通过PC修改相关信息.");
				toast.show();
			}
		});

		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
				toast.setText("请通过PC修改相关信息.");
				toast.show();
			}
		});
	}




	private IMServiceConnector imServiceConnector = new IMServiceConnector() {
		@Override
		public void onIMServiceConnected() {
			logger.e("PersonInfoActivity#recent#onIMServiceConnected");

			imService = imServiceConnector.getIMService();

			// The user is loaded only when the database helper is open; otherwise the views keep
			// their layout defaults.
			if(null!=imService.getDbInterface().openHelper){
				userEntity = imService.getDbInterface().getByLoginId(pid);
				setUserInfo(userEntity);
			}
		}
		@Override
		public void onServiceDisconnected() {
		}
	};

	/**
	 * Fills every profile view from userEntity and decides whether the editing listeners are set.
	 * It compares the entity's peer id with the logged-in id, so imService must be connected
	 * before this is called. It runs again from handler after an avatar upload.
	 */
	private void setUserInfo(final UserEntity userEntity){
		//设置头像
		if(!TextUtils.isEmpty(userEntity.getAvatar())){
			headerPic2.setVisibility(View.VISIBLE);
			charAvatarView.setVisibility(View.GONE);
			// Memory and disk caches are skipped, so a new avatar saved under the same address is
			// fetched again and not served stale.
			Glide.with(this).load(userEntity.getAvatar())
					.asBitmap()
					.centerCrop()
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(new BitmapImageViewTarget(headerPic2){
								// Wraps the loaded bitmap in a circular drawable, so the avatar
								// shows as a circle and not as the centre-cropped square.
								@Override
								protected void setResource(Bitmap resource) {
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(PersonInfoActivity.this.getResources(),resource);
									circularBitmapDrawable.setCircular(true);
									headerPic2.setImageDrawable(circularBitmapDrawable);
								}
							}
					);
			// Name fallback: main name first, then real name with any "#buyer" marker removed,
			// then "unknown". For example, a real name "amy#buyer" with no main name shows as
			// "amy".
			if (!TextUtils.isEmpty(userEntity.getMainName())) {
				userNameTv.setText(userEntity.getMainName());
			} else if (!TextUtils.isEmpty(userEntity.getRealName())) {
				if ((userEntity.getRealName()).contains("#buyer")) {
					String buyerUserName = (userEntity.getRealName()).replace("#buyer", "");
					userNameTv.setText(buyerUserName);
				} else {
					userNameTv.setText(userEntity.getRealName());
				}
			} else {
				userNameTv.setText("unknown");
			}
		}else{

			if (!TextUtils.isEmpty(userEntity.getMainName())) {
				userNameTv.setText(userEntity.getMainName());
			} else if (!TextUtils.isEmpty(userEntity.getRealName())) {
				if ((userEntity.getRealName()).contains("#buyer")) {
					String buyerUserName = (userEntity.getRealName()).replace("#buyer", "");
					userNameTv.setText(buyerUserName);
				} else {
					userNameTv.setText(userEntity.getRealName());
				}
			} else {
				userNameTv.setText("unknown");
			}

			// With no avatar URL, the character avatar is drawn from the resolved display name, so
			// the name must be set first.
			charAvatarView.setText(userNameTv.getText().toString());

			headerPic2.setVisibility(View.GONE);
			charAvatarView.setVisibility(View.VISIBLE);
		}

		// Also strips "#buyer" from a main name, which the fallback above leaves as it is.
		if((userNameTv.getText().toString()).contains("#buyer")){
			String buyerUserName = (userNameTv.getText().toString()).replace("#buyer", "");
			userNameTv.setText(buyerUserName);
		}
		//设置在线状态
		if(userEntity.getOnlineStatus()==0){
			// Status 0 shows offline, 1 online, and any other value departure.
			onLineTv.setText("offline");
		}else if(1==userEntity.getOnlineStatus()){
			onLineTv.setText("online");
		}else{
			onLineTv.setText("departure");
		}

		//设置生日
		if(!TextUtils.isEmpty(userEntity.getBirthday())){
			birthdayTv.setText(userEntity.getBirthday());
			// If parsing or the age calculation throws, the exception is swallowed and ageTv keeps
			// its earlier text. The birthday text itself is still shown.
			Date date =  StringUtil.parse(userEntity.getBirthday());
			try {
				int age = StringUtil.getAgeFromBirthTime(date);
				ageTv.setText(String.valueOf(age));
			}catch(Exception e){
				e.getMessage();
			}

		}else{
			birthdayTv.setText("unknown");
		}

		//设置性别
		if(1==userEntity.getGender()){
			// Gender code 1 is Male and 2 is Female; any other value shows unknown.
			genderTv.setText("Male");
		}else if(2==userEntity.getGender()){
			genderTv.setText("Female");
		}else{
			genderTv.setText("unknown");
		}

		if (!TextUtils.isEmpty(userEntity.getEmail())){
			emailTv.setText(userEntity.getEmail());
		}else{
			emailTv.setText("");
		}

		// A stored literal "NULL" is treated like an empty phone number.
		if (!TextUtils.isEmpty(userEntity.getPhone()) && !userEntity.getPhone().equals("NULL")){
			phoneTv.setText(userEntity.getPhone());
		}else{
			phoneTv.setText("");
		}

		//非当前登陆用户隐藏修改按钮
		if(userEntity.getPeerId()!=imService.getLoginManager().getLoginId()){
			// For another user's profile the edit arrows are hidden and no listeners are attached,
			// so tapping these rows does nothing.
			birthdayArrawTv.setVisibility(View.GONE);
			onLineIv.setVisibility(View.GONE);
		}else{

			//修改上传图片
			picLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UtilPicture.pictrueSelect(PersonInfoActivity.this);
				}
			});

			onLineStatusLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});

			//修改生日
			birthdayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The picker always opens at the fixed date 2000-01-01, not at the stored
					// birthday.
					customDatePicker.show("2000-01-01");
				}
			});
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the service binding made in onCreate.
		imServiceConnector.disconnect(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		switch (requestCode) {
			case 0:
				// Request code 0 is the picture result. With no returned intent, the image is
				// taken from UtilPicture.imageUri.
				if (resultCode == RESULT_OK) {
					if (data != null) {
						//如果有数据则使用返回的intent，否则使用指定的imageUri
						uri = data.getData();
					} else {
						uri = UtilPicture.imageUri;
					}
					//确保uri不为空，再进行后面的操作
					if (uri != null) {
						MultipartRequest multipartRequest = initMultipartRequestUploadImg(uri);
						// A null request means the bitmap could not be read; the helper has
						// already shown the failure toast.
						if (multipartRequest == null) {
							break;
						}
						multipartRequest.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
						// A 10000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a
						// failed upload is never resent.
						multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
								10000, 0, 1.0f));
						HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
					}
				}
				break;
			case 1000:
				// Request code 1000 with result 1001 carries a new status, defaulting to 1. This
				// branch maps 2 to departure and other values to offline, which differs from the
				// mapping in setUserInfo.
				if(1001==resultCode){
					int onLineStatus = data.getIntExtra("status",1);
					if(1==onLineStatus){
						onLineTv.setText("online");
					}else if(2==onLineStatus){
						onLineTv.setText("departure");
					}else{
						onLineTv.setText("offline");
					}
					// Sends the new status to the server, then stores it in the cached entity and
					// the local database.
					setUserStatus(onLineStatus);
					userEntity.setOnlineStatus(onLineStatus);
					imService.getDbInterface().insertOrUpdateUser(userEntity);
				}
				break;
		}
	}

	/**
	 * Builds the avatar upload request, or returns null if the image at uri cannot be decoded. A
	 * "1" response counts as success and anything else as failure; network errors show a separate
	 * toast.
	 */
	public MultipartRequest initMultipartRequestUploadImg(Uri uri){
		MultipartRequest uploadImg = new MultipartRequest("https://api.bbs.example/index.php?r=userProfile/setAvatar",new Response.Listener<String>(){
			@Override
			public void onResponse(String resultString) {
				// The response holds no address, so the new avatar address is built from pid and
				// passed to handler.
				if("1".equals(resultString)){                 //接口返回数字类型，并未返回地址
					Message message = handler.obtainMessage();
					message.obj = "http://uc.bbs.example/uc/avatar.php?uid=" +pid;
					handler.sendMessage(message);
					Toast.makeText(PersonInfoActivity.this,"上传成功!",Toast.LENGTH_SHORT).show();

				}else{
					Toast.makeText(PersonInfoActivity.this,"上传失败!", Toast.LENGTH_SHORT).show();
				}
			}
		},new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(PersonInfoActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
			}
		}  );

		MultipartEntity multiPartEntity = uploadImg.getMultiPartEntity();
		// Auth parts come from the application cache; the cached "USER" object must be present for
		// the cast and getEc_uid call to work.
		multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
		multiPartEntity.addStringPart("ec_uid",((User)LocalApplication.cache.getAsObject("USER")).getEc_uid());
		multiPartEntity.addStringPart("version", "2.0");

		Bitmap bitmapNow = null;

		try {
			bitmapNow = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(PersonInfoActivity.this,"上传失败!", Toast.LENGTH_SHORT).show();
			return null;
		}

		// The bitmap is compressed by UtilPicture.comp, turned into bytes and sent as the "file"
		// part labelled image/png.
		multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture.comp(bitmapNow)), "imagename");
		uploadImg.setRetryPolicy(
				new DefaultRetryPolicy(
						10000, 0, 1.0f));

		return uploadImg;
	}

	/**
	 * 设置用户在线状态
	 */
	private void setUserStatus(int status){
		// The update carries the logged-in user id, the new status and the Android client type.
		IMServer.IMUserStatusUpdate imUserStatusUpdate = IMServer.IMUserStatusUpdate.newBuilder()
				.setUserId(IMLoginManager.instance().getLoginId())
				.setNewUserStatus(status)
				.setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
				.build();
		// The two numeric ids passed with the packet are used as they stand. On success the
		// logged-in user's details are requested again; failure and timeout are only logged.
		imSocketManager.sendRequest(
				imUserStatusUpdate,
				7,
				1802,
				new Packetlistener() {
					@Override
					public void onSuccess(Object response) {
						getUsesInfo(IMLoginManager.instance().getLoginId());
					}

					@Override
					public void onFaild() {
						logger.e("onFaild");
					}
					@Override
					public void onTimeout() {
						logger.e("onTimeout");
					}
				});
	}

	/**
	 * 获取用户信息
	 */
	private void getUsesInfo(int uid){
		// Wraps the single id in the list form reqGetDetaillUsers expects. The request is skipped
		// while imService is null.
		ArrayList<Integer> uids = new ArrayList<>();
		uids.add(uid);
		if(uids.size()!=0 && imService!=null){
			imService.getContactManager().reqGetDetaillUsers(uids);
		}
	}


	/**
	 * Created while the activity is constructed, so it uses that thread's looper and updates views
	 * there rather than on the network callback.
	 */
	private Handler handler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {

			dialog1.dismiss();
			if(!TextUtils.isEmpty(msg.obj.toString())){

				String imgStr = msg.obj.toString();

				if(!TextUtils.isEmpty(imgStr)){


					// Saves the new avatar on the entity, in the database and in the login info,
					// then redraws and posts IMAGE_UPLOAD_SUCESS so other EventBus subscribers can
					// refresh.
					userEntity.setAvatar(imgStr);
					imService.getDbInterface().insertOrUpdateUser(userEntity);
					imService.getLoginManager().getLoginInfo().setAvatar(imgStr);

					setUserInfo(userEntity);
					EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);
				}
			}else{
				Toast toast = Toast.makeText(PersonInfoActivity.this,"上传失败",Toast.LENGTH_SHORT);
				toast.setText("上传失败");
				toast.show();
			}
			return false;
		}
	});
}
