/*
 * Runs a single or group chat screen: it shows the conversation's messages, lets the user send
 * text, emoji, stock phrases, photos, album images and files, and starts voice or video calls.
 * onCreate binds views and reads the intent, then connects to the IM service; once connected it
 * loads local history and asks the network for the newest messages. Results arrive as EventBus
 * events, and messages are dropped when their flag differs from this screen's flag. Text
 * containing Chinese in a single chat first goes through a translate panel, which sends requests
 * over the socket and hands replies to the main thread through mHandler. The choice between the
 * keyboard and the emoji or phrase panels follows the saved keyboard height of the current input
 * method.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSessionManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ecerim.adapter.EchatAdapter;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.model.LanguageSpinnerModel;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PickPhotoActivity;
import com.obtania.forummaoyt.ui.activity.QunZuDetailActivity;
import com.obtania.forummaoyt.ui.widget.MaoytEmoGridView;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.SoftKeyBroadManager;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * TT-Message详情界面
 */
public class EChatActivity extends ParentActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, TextWatcher {

	int rootBottom = Integer.MIN_VALUE;
	//记录键盘的高度
	int keyboardHeight = 0;

	private CharAvatarView headerpic;
	private TextView nameTv;
	private TextView loctaionTv;
	private ImageView backIv;
	private ImageView messageType;
	private ImageView voiceIv;
	private ImageView videoIv;
	private ImageView groupIv;
	private ImageView cameraIv;
	private ImageView pictureIv;
	private ImageView termeryIv;
	private LinearLayout commonLayout;
	private ListView commonLv;

	private PullToRefreshListView lvPTR = null;
	private EditText messageEdt = null;
	private TextView sendBtn = null;
	private ImageView addEmoBtn = null;
	private LinearLayout emoLayout = null;

    private MaoytEmoGridView emoGridView = null;
	private InputMethodManager inputManager = null;
	/**
	 * Registered in initSoftInputMethod and unregistered in onDestroy; the two calls must stay
	 * paired or unregisterReceiver throws.
	 */
	private switchInputMethodReceiver receiver;
	/**
	 * Id of the active input method, used as the key for that keyboard's saved height in
	 * SystemConfigSp.
	 */
	private String currentInputMethod;
	/**
	 * Taken from the intent; it is compared with each incoming message's session key and is the
	 * prefix of the per-session translation language keys.
	 */
	private String currentSessionKey;
	private UserEntity loginUser;
	/**
	 * Built in initData from the session key, so it is null until the IM service has connected.
	 */
	private PeerEntity peerEntity;
	private EchatAdapter adapter = null;
	private Thread audioRecorderThread = null;
	private Dialog soundVolumeDialog = null;
	private AlbumHelper albumHelper = null;
	private List<ImageBucket> albumList = null;
	private Logger logger = Logger.getLogger(EChatActivity.class);
	private boolean isGroup = false;
	private int historyTimes = 0;
	/**
	 * Created on the main thread in initAudioHandler; onEvent(PriorityEvent) posts received
	 * messages to it with what 5.
	 */
	private Handler uiHandler = null;
	/**
	 * Null until onIMServiceConnected runs, so callers outside that path check it or rely on the
	 * connection having happened.
	 */
	private IMService imService = null;
	/**
	 * Peer or group id as a string; it is parsed with Integer.valueOf in many places, so it must
	 * hold a decimal integer.
	 */
	private String pid = null;
	/**
	 * Page size for the newest-messages request in getMsgs.
	 */
	private static final int cnt = 20;
	/**
	 * Still 0 until initData parses the session key, so header taps before the service connects
	 * match neither the single nor the group branch.
	 */
	private int peerType;
	/**
	 * Set just before the camera starts and read in handleTakePhotoData; the camera result intent
	 * itself is not used.
	 */
	private String takePhotoSavePath = "";
	/**
	 * Defaults to "0" and is parsed with Integer.valueOf for every send, read mark and history
	 * request.
	 */
	private String eventId = "0";
	/**
	 * Intent value that tags every request; history and newest-message results carrying a
	 * different flag are ignored.
	 */
	private int flag = 0;
	/**
	 * Set from permission results and the album button.
	 */
	private boolean isCanSendPic = false;
	/**
	 * The value "1" blocks every send path with a toast.
	 */
	private String shieldStatus = "";
	private boolean isfrompush = false;
	/**
	 * Read from the intent and passed to getGroupHistoryMsg once the service connects.
	 */
	private String latestMsgId = "0";
	/** 获取更新消息失败后尝试重新请求的次数 */
	private int tryTime = 0;

	private List<String> chatList;
	private TerminologyAdapter terminologyAdapter;
	private List<CommonTerminoloy> terminologyList;

	/**
	 *begin ================一些关于SoftKeyBroad的操作==================
	 */
	private SoftKeyBroadManager softKeyBroadManager;

	private String email;
	/**
	 * Opening the keyboard hides the emoji and phrase panels and resets all four toolbar icons to
	 * green, so only one input area shows at a time.
	 */
	private SoftKeyBroadManager.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyBroadManager.SoftKeyboardStateListener() {

		@Override
		public void onSoftKeyboardOpened(int keyboardHeightInPx) {
			logger.e("open");
			if(emoLayout.getVisibility()==View.VISIBLE){
				emoLayout.setVisibility(View.GONE);
			}
			if(commonLayout.getVisibility()==View.VISIBLE){
				commonLayout.setVisibility(View.GONE);
			}
			termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
			addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
			cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
			pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
		}

		@Override
		public void onSoftKeyboardClosed() {
			logger.e("close");

		}
	};


	/** end ================================================== */

	private boolean isTranslatePanelShow = false;
	private LinearLayout translate_ll;
	private RelativeLayout translate_support_ll;
	private ProgressBar translate_progressBar;
	private TextView translate_status_tv;
	private TextView translate_result_tv;
	private TextView send_translate_btn;
	private Spinner language_sp;
	private TextView choose_language_btn;
	private List<LanguageSpinnerModel> spData;
	private String language = "English";
	private SharePreferencesUtil spUtil = SharePreferencesUtil.getInstance();
	//IMSocketManager
	private IMSocketManager imSocketManager = IMSocketManager.instance();
	//session manager
    private IMSessionManager imSessionManager = IMSessionManager.instance();


	/**
	 * Message.what codes used only by mHandler to route translation replies back to the main
	 * thread.
	 */
	private final int TRANSLATE_RESULT_SUCCESS = 50001;
	private final int TRANSLATE_RESULT_FAILED = 50002;
	private final int TRANSLATE_INIT_RESULT_SUCCESS = 50003;
	private final int TRANSLATE_INIT_RESULT_FAILED = 50004;

	/**
	 * Suffixes appended to currentSessionKey to form preference keys: the server-chosen default
	 * language and the language the user picked by hand.
	 */
	public static final String DEFAULT = "default";
	public static final String HAND = "hand";
	/**
	 * Opened in initViews on "ECHAT-SET", which holds the stored stock phrases.
	 */
	private SharedPreferences sp;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// findViews must run first, because initGetIntent already changes the visibility of
			// the call and group icons.
			setContentView(R.layout.activity_e_chat);
			findViews();

			View decorView = getWindow().getDecorView();
	
			// The manager watches the decor view to report keyboard open and close to the listener
			// above.
			softKeyBroadManager = new SoftKeyBroadManager(decorView);
	
			softKeyBroadManager.addSoftKeyboardStateListener(softKeyboardStateListener);
			// The intent must be read before initViews, since the adapter and the icon visibility
			// use pid and isGroup.
			initGetIntent();
			initViews();
			initAudioHandler();
			initSoftInputMethod();
	    	//初始化表情解析类
	        initEmo();
            
	    	initAlbumHelper();
	    	// Binding is asynchronous; data loading happens in onIMServiceConnected, not here.
	    	imServiceConnector.connect(this);
			// Registered with priority 100 so this screen receives bus events ahead of
			// lower-priority subscribers.
			EventBus.getDefault().register(this,100);
		}

	    /**
	     * Looks up the header and input-bar widgets; the translate panel widgets are looked up
	     * later in initViews.
	     */
	    private void findViews() {
			headerpic = (CharAvatarView) findViewById(R.id.header_pic);
			nameTv = (TextView)findViewById(R.id.name_tv);
	        backIv = (ImageView) findViewById(R.id.back_iv);

			voiceIv = (ImageView) findViewById(R.id.voice_iv);
			videoIv = (ImageView) findViewById(R.id.video_iv);
			groupIv = (ImageView) findViewById(R.id.group_iv);

			cameraIv = (ImageView) findViewById(R.id.carmera_iv);
			pictureIv = (ImageView) findViewById(R.id.pic_iv);
			termeryIv = (ImageView) findViewById(R.id.terminol_iv);
			commonLayout = (LinearLayout) findViewById(R.id.common_layout);
			commonLv = (ListView) findViewById(R.id.common_lv);

	        lvPTR = (PullToRefreshListView) findViewById(R.id.message_list);

	        addEmoBtn = (ImageView) findViewById(R.id.show_emo_btn);
	        sendBtn = (TextView) findViewById(R.id.send_message_btn);
	        messageEdt = (EditText) findViewById(R.id.message_text);

			emoLayout = (LinearLayout)findViewById(R.id.emo_layout);

			messageType = (ImageView)findViewById(R.id.message_type);
			loctaionTv = (TextView)findViewById(R.id.loctaion);

		}

		/**
		 * Resets the list and fills the header once the service is connected; it needs imService
		 * set and currentSessionKey read from the intent.
		 */
		private void initData(){
			historyTimes = 0;
			// Clears the adapter and the static image list so a reconnect does not show messages
			// twice.
			adapter.clearItem();
			ImageMessage.clearImageMessageList();
			loginUser = imService.getLoginManager().getLoginInfo();
			if (peerEntity == null) {
				// The session key splits into type and peer id; peerType is set only here,
				// together with the first PeerEntity.
				String[] strs = EntityChangeEngine.spiltSessionKey(currentSessionKey);
				peerType = Integer.parseInt(strs[0]);
				int toId = Integer.parseInt(strs[1]);
				// The anonymous subclass reads peerType on each call to getType instead of storing
				// a copy.
				peerEntity = new PeerEntity() {
					@Override
					public int getType() {
						return EChatActivity.this.peerType;
					}
				};
				peerEntity.setPeerId(toId);
			}
            adapter.setImService(imService,loginUser);
            if(imService!=null){
				// Marks the session's unread messages as read for this event id.
				imService.getUnReadMsgManager().readUnreadSessionByEventId(
						currentSessionKey, Integer.valueOf(eventId));
			}
			// Picks the source badge from the flag; any other flag leaves the badge unchanged.
			switch (flag){
				case 10000:
					messageType.setBackgroundResource(R.mipmap.sign_bbs);
					break;
				case 10004:
					messageType.setBackgroundResource(R.mipmap.sign_website);
					break;
				case 10006:
					messageType.setBackgroundResource(R.mipmap.sign_facebook);
					break;
			}

			// peerType 1 is a single peer and shows user details; every other value takes the
			// group branch below.
			if (peerType == 1){
				if (imService!=null
						&& imService.getDbInterface().openHelper!=null){
					// Reads the cached user from the local database; this needs the database
					// helper to be open.
					UserEntity userEntity = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
					if(userEntity!=null){
						// Only flag 10004 shows the location line, while the address text is
						// filled for every flag.
						if (flag == 10004){
							loctaionTv.setVisibility(View.VISIBLE);
						}
						if (!TextUtils.isEmpty(userEntity.getUserAddress())){
							loctaionTv.setText(userEntity.getUserAddress());
						} else {
							loctaionTv.setText("");
						}
						if (!TextUtils.isEmpty(userEntity.getAvatar())){
							// Glide decodes the avatar to a bitmap and wraps it in a circular
							// drawable before setting it on the header view.
							Glide.with(this).load(userEntity.getAvatar()).asBitmap().
									centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
								@Override
								protected void setResource(Bitmap resource){
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									headerpic.setImageDrawable(circularBitmapDrawable);
								}
							});
							// The name falls back from main name to real name to the literal
							// "unkonw", and any "#buyer" tag is then removed.
							if (!TextUtils.isEmpty(userEntity.getMainName())){
								nameTv.setText(userEntity.getMainName());
							} else if (!TextUtils.isEmpty(userEntity.getRealName())){
								nameTv.setText(userEntity.getRealName());
							} else {
								nameTv.setText("unkonw");
							}
							if (nameTv.getText().toString().contains("#buyer")){
								String str = nameTv.getText().toString().replace("#buyer", "");
								nameTv.setText(str);
							}
						} else {
							if (!TextUtils.isEmpty(userEntity.getMainName())){
								nameTv.setText(userEntity.getMainName());
							} else if (!TextUtils.isEmpty(userEntity.getRealName())){
								nameTv.setText(userEntity.getRealName());
							} else {
								nameTv.setText("unkonw");
							}
							// Without an avatar the header view draws letters from the name, set
							// here before the "#buyer" tag is removed.
							if (!TextUtils.isEmpty(nameTv.getText().toString())){
								headerpic.setText(nameTv.getText().toString());
							}
							if (nameTv.getText().toString().contains("#buyer")){
								String str = nameTv.getText().toString().replace("#buyer", "");
								nameTv.setText(str);
							}
						}
					}else {
						if (imService==null){
							return;
						}
						// The user is not cached, so details are requested; the reply comes back
						// as a UserInfoEvent that runs the same rendering.
						ArrayList<Integer> list = new ArrayList<>();
						list.add(Integer.valueOf(pid));
						// Flag 10006 uses the separate contact request, every other flag the
						// general one.
						if (flag == 10006){
							imService.getContactManager().getFbDetaillUsers(list);
						} else {
							imService.getContactManager().reqGetDetaillUsers(list);
						}
					}
				}
			} else {
				// Group name and icon come from the application-wide group map; with no entry the
				// header stays as laid out.
				GroupChat groupChat = LocalApplication.groupMap.get(pid);
				if (groupChat!=null){
					Glide.with(this).load(groupChat.getIcon()).asBitmap().
							centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
						@Override
						protected void setResource(Bitmap resource){
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							headerpic.setImageDrawable(circularBitmapDrawable);
						}
					});
					nameTv.setText(groupChat.getName());
				}



			}
		}
	/**
	 * Reads every extra the screen needs; chat_session_key must be present because it is split
	 * right away.
	 */
	private void initGetIntent() {
		Intent intent = getIntent();
		currentSessionKey = intent.getStringExtra("chat_session_key");
		pid = intent.getStringExtra("PeerId");

		if (intent.hasExtra("Eventid")) {
			eventId = intent.getStringExtra("Eventid");
		}

		flag = intent.getIntExtra("flag", 0);
		email = intent.getStringExtra("EMAIL");
		if (intent.hasExtra("Shieldstatus")) {
			shieldStatus = intent.getStringExtra("Shieldstatus");
		}


        // A key with three "_" parts and first part "1" is a single chat; keys of any other shape
        // leave isGroup false.
        String[] sessionKey = currentSessionKey.split("_");
        if(sessionKey!=null && sessionKey.length==3){
            if(sessionKey[0].equals("1")){
                isGroup =false;
				groupIv.setVisibility(View.GONE);
				videoIv.setVisibility(View.VISIBLE);
				voiceIv.setVisibility(View.VISIBLE);
            }else {
                isGroup = true;
				groupIv.setVisibility(View.VISIBLE);
				videoIv.setVisibility(View.GONE);
				voiceIv.setVisibility(View.GONE);
            }
        }
		// isfrompush and latestMsgId keep their defaults when the extras are absent.
		if (intent.hasExtra("isfrompush")) {
			isfrompush = intent.getBooleanExtra("isfrompush", false);
		}
		if (intent.hasExtra("latestMsgId")) {
			latestMsgId = intent.getStringExtra("latestMsgId");
		}

	}

	/**
	 * Asks for the newest cnt messages starting at offset 0; the reply arrives as
	 * GET_NEW_MSG_OBTAIN and replaces the list.
	 */
	private void getMsgs() {
		imService.getMessageManager().getNewMsgByEventId(Integer.valueOf(pid),
				peerType, cnt, 0, flag);
	}

    /**
     *  从本地数据库加载当前会话的历史消息记录
     */
    private void getGroupHistoryMsg(int sessionId,int type){
        // Loads up to 50 cached messages for the session key; a runtime failure is swallowed and
        // the list stays as it was.
        try{
            if(imService.getDbInterface()!=null){
                List<MessageEntity> listMsg = imService.getDbInterface().getHistoryMsg(currentSessionKey,50);
                // An empty result keeps whatever is already shown instead of clearing it.
                if(listMsg.size()!=0){
                    adapter.clearItem();
                    pushList(listMsg);
                    adapter.notifyDataSetChanged();
                    scrollToBottomListItem();
                }
            }

        }catch (RuntimeException e){
            e.getMessage();
        }
    }

	/**
	 * Wires the translate panel, the language spinner, the header, the pull-to-refresh list, the
	 * input bar and the stock-phrase panel, then creates the message adapter.
	 */
	private void initViews() {
		backIv.setOnClickListener((v)->{
			finish();
		});

		translate_ll = (LinearLayout) findViewById(R.id.translate_ll);
		translate_support_ll = (RelativeLayout) findViewById(R.id.translate_support_ll);
		translate_progressBar = (ProgressBar) findViewById(R.id.translate_progressBar);
		translate_status_tv = (TextView) findViewById(R.id.translate_status_tv);
		translate_result_tv = (TextView) findViewById(R.id.translate_result_tv);
		send_translate_btn = (TextView) findViewById(R.id.send_translate_btn);
		language_sp = (Spinner) findViewById(R.id.language_sp);
		choose_language_btn = (TextView) findViewById(R.id.choose_language_btn);
		translate_status_tv.setOnClickListener(this);
		send_translate_btn.setOnClickListener(this);
		choose_language_btn.setOnClickListener(this);

		spData = LanguageSpinnerModel.getList();
		// Entries with no display name are removed so spinner positions match the labels shown.
		for (Iterator<LanguageSpinnerModel> it = spData.iterator(); it.hasNext();) {
			LanguageSpinnerModel item = it.next();
			if (item == null || TextUtils.isEmpty(item.getCn())) {
				it.remove();
			}
		}
		CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, spData);
		// Outside a Chinese locale the spinner is widened to 250 pixels, not dp.
		if (!Locale.getDefault().getLanguage().equals("zh")) {
			ViewGroup.LayoutParams params1 = language_sp.getLayoutParams();
			params1.width = 250;
			language_sp.setLayoutParams(params1);
		}
		language_sp.setAdapter(customSpinnerAdapter);
		language_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				choose_language_btn.setText(spData.get(i).getCn());
				String languageStr = spData.get(i).getEn();
				// Nothing happens when the selection equals the current language; the restored
				// language is assigned before setSelection below, so that callback does not
				// translate again.
				if(!TextUtils.isEmpty(languageStr) && !language.equals(languageStr)){
					language = languageStr;
					// A pick is saved as the hand-chosen language and retranslated only when a
					// default exists and differs from it; otherwise only the field is updated.
					if(TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + DEFAULT))
							|| spUtil.getStringValue(currentSessionKey + DEFAULT).equals(languageStr)){
							//没有默认语言或与默认语言相同时只记录当前选择
					} else {
							//与默认语言不同时保存手动选择的语言,并重新翻译
							spUtil.savaKeyValue(currentSessionKey + HAND,language);
							toTranslate(messageEdt.getText().toString().trim(),language);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// The hand-chosen language wins over the stored default, and English is used when neither
		// is saved.
		if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + HAND))){
			language = spUtil.getStringValue(currentSessionKey + HAND);
		} else if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + DEFAULT))){
			language = spUtil.getStringValue(currentSessionKey + DEFAULT);
		} else {
			language = "English";
		}

		int languageIndex = LanguageSpinnerModel.getLanguageIndexByEn(language);
		language_sp.setSelection(languageIndex);




		// Single peers open a member page for flag 10000 and a chat-person page for any other
		// flag; groups open the detail page with request code 1000.
		headerpic.setOnClickListener(v -> {
			if (peerType==1){
				if (flag == 10000){
					Intent intent = new Intent(this, MemberDescActivity.class);
					intent.putExtra("uid",String.valueOf(pid));
					intent.putExtra("from","EchatActivity");
					startActivity(intent);
				} else {
					Intent intent1 = new Intent(this, ChatPersonActivity.class);
					intent1.putExtra("uid",Integer.valueOf(pid));
					intent1.putExtra("flag", flag);
					startActivity(intent1);
				}
			} else if (peerType==2){
				Intent intent2 = new Intent(this, QunZuDetailActivity.class);
				intent2.putExtra("GCID", pid);
				startActivityForResult(intent2, 1000);
			}
		});


	    //刷新消息处理
	    ListView lv2 = lvPTR.getRefreshableView();
	    LayoutInflater inflater = LayoutInflater.from(this);
	    // Adds a layout header to the inner list, which shifts item positions by one relative to
	    // adapter indices.
	    lv2.addHeaderView(inflater.inflate(R.layout.tt_messagelist_header, lvPTR.getRefreshableView(), false));
	    Drawable drawable = this.getResources().getDrawable(R.drawable.pull_to_refresh_indicator);
	    int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, this.getResources().getDisplayMetrics());
	    // The zero-width bounds offset the loading indicator by 10 dp.
	    drawable.setBounds(new Rect(0,topMargin,0,topMargin));
	    lvPTR.getLoadingLayoutProxy().setLoadingDrawable(drawable);
	    lvPTR.getRefreshableView().setCacheColorHint(getResources().getColor(R.color.liaoba_bg));
	    // The selector and cache hint match the chat background, so tapped rows show no highlight.
	    lvPTR.getRefreshableView().setSelector(new ColorDrawable(getResources().getColor(R.color.liaoba_bg)));
	    lvPTR.setShowIndicator(false);
		// Tapping the list closes the keyboard and the panels; the listener returns false so
		// scrolling still works.
		lvPTR.getRefreshableView().setOnTouchListener(lvPTROnTouchListener);

	    lvPTR.setOnRefreshListener(EChatActivity.this);

		messageEdt.setOnFocusChangeListener(msgEditOnFocusChangeListener);
        messageEdt.setOnClickListener(this);
	    messageEdt.addTextChangedListener(this);
	    // The keyboard send action follows the same path as the send button, except that empty
	    // text returns false and leaves the action to the system.
	    messageEdt
	    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // A blocked session shows a toast and the action is left unhandled.
                    if (shieldStatus != null && shieldStatus.equals("1")) {
                        Toast toast = Toast.makeText(EChatActivity.this,
                                "您已屏蔽了该会话", Toast.LENGTH_SHORT);
                        toast.setText("您已屏蔽了该会话");
                        toast.show();
                    } else {

                        if (TextUtils.isEmpty(messageEdt.getText().toString())) {
                            return false;
                        }
                        toPreSend();
                        return true;
                    }
                }
                return false;
	        }
	    });
	    addEmoBtn.setOnClickListener(this);
	    sendBtn.setOnClickListener(this);
		voiceIv.setOnClickListener(this);
		videoIv.setOnClickListener(this);
		cameraIv.setOnClickListener(this);
		pictureIv.setOnClickListener(this);
		termeryIv.setOnClickListener(this);

		// Repeats the visibility set in initGetIntent; both rely on isGroup.
		if (isGroup==true){
			voiceIv.setVisibility(View.GONE);
			videoIv.setVisibility(View.GONE);
			groupIv.setVisibility(View.VISIBLE);
		}  else {
			voiceIv.setVisibility(View.VISIBLE);
			videoIv.setVisibility(View.VISIBLE);
			groupIv.setVisibility(View.GONE);

		}
		groupIv.setOnClickListener(v -> {
			Intent intent = new Intent(this, QunZuDetailActivity.class);
			intent.putExtra("GCID", pid);

			startActivityForResult(intent, 1000);

		});

	    // keyboardHeight is still 0 during onCreate because initSoftInputMethod runs after this,
	    // so the panel keeps its layout height here.
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emoLayout.getLayoutParams();
	    if(keyboardHeight > 0){
		    layoutParams.height = keyboardHeight;
		    emoLayout.setLayoutParams(layoutParams);
	    }

	    emoGridView = (MaoytEmoGridView)findViewById(R.id.emo_gridview);
	    emoGridView.setOnEmoGridViewItemClick(onMaoytEmoGridViewItemClick);
	    emoGridView.setAdapter();
	    // Adds an overlay filling the content area with a 50-pixel bottom margin.
	    View progressLayout = LayoutInflater.from(this).inflate(R.layout.tt_progress_ly, null);
	    RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.MATCH_PARENT,
	            RelativeLayout.LayoutParams.MATCH_PARENT);
	    params.bottomMargin = 50;
	    this.addContentView(progressLayout,params);
	    // The adapter needs isGroup and a numeric pid from the intent, so this must follow
	    // initGetIntent.
	    adapter = new EchatAdapter(isGroup, EChatActivity.this, Integer.valueOf(pid),flag);
	    lvPTR.setAdapter(adapter);

		String[] str= getResources().getStringArray(R.array.chat_item);
		chatList= new ArrayList<>();
		chatList= Arrays.asList(str);

		terminologyList = new ArrayList<>();
		// Stock phrases are stored as JSON with an array under "CommonTerminoloyList" whose items
		// carry content, id and type.
		sp = getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);//私有数据
		String json =sp.getString("CommonTerminoloyList", "");
		// A missing or empty stored string throws JSONException and leaves the phrase list empty;
		// fields absent from an item keep the bean's defaults.
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");

			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				CommonTerminoloy terminoloy = new CommonTerminoloy();
				if(jo.has("content")){
					terminoloy.setContent(jo.getString("content"));
				}
				if(jo.has("id")){
					terminoloy.setId(jo.getInt("id"));
				}
				if(jo.has("type")){
					terminoloy.setType(jo.getInt("type"));
				}

				terminologyList.add(terminoloy);
			}
		} catch (JSONException e) {
			e.getMessage();
		}
		// The adapter holds the same list instance as terminologyList, so positions in the click
		// handler match the rows.
		if(terminologyAdapter == null){
			terminologyAdapter = new TerminologyAdapter(this,terminologyList);
		}
		commonLv.setAdapter(terminologyAdapter);
		// Picking a phrase replaces the input text, which also shows the send button through
		// onTextChanged, then closes the panel.
		commonLv.setOnItemClickListener((parent, view, position, id) -> {
			CommonTerminoloy terminoloy = terminologyList.get(position);
			messageEdt.setText(terminoloy.getContent());
			commonLayout.setVisibility(View.GONE);
			termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
			addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
			cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
			pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
		});
	}

	/**
	 * The handler moves received messages onto the main thread; it is built with the creating
	 * thread's looper, here the main one.
	 */
	protected void initAudioHandler() {
		uiHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(android.os.Message msg) {
				if (msg.what == 5) {
					onMsgRecv((MessageEntity)msg.obj);
				}
				return false;
			}
		});
	}

	/**
	 * Marks the message read, appends it, and scrolls only if the user was already at the bottom.
	 */
	private void onMsgRecv(MessageEntity entity){
		imService.getUnReadMsgManager().ackReadMsg(entity);
		pushList(entity);
		ListView lv = lvPTR.getRefreshableView();
		// The last visible position counts header rows, so it reaching the adapter count means the
		// bottom row was showing before the append.
		if (lv != null
				&& (lv.getLastVisiblePosition()) >= adapter.getCount()) {
			// 在最末尾
			scrollToBottomListItem(); // 滚动到底部
		}

	}

	/**
	 * Adds one message at the end through the adapter.
	 */
	public void pushList(MessageEntity entity) {
		adapter.addItem(entity);
	}
	
	/**
	 * Hands a batch to the adapter's history loader; callers call notifyDataSetChanged themselves.
	 */
	public void pushList(List<MessageEntity> list) {
		adapter.loadHistoryList(list);
	}

	/*************** 表情 ***************/
	private void initEmo() {
		// Creates the emoji parser early so the grid and the message rows can resolve emoji
		// phrases.
		Emoparser.getInstance(EChatActivity.this);
	    LocalApplication.gifRunning = true;
	}


	// 缺少相册或相机权限时发起申请并返回true
	public boolean checkPermissionREAD_EXTERNAL_STORAGE(
			Context context) {
		// API 23 to 32 need the two external-storage permissions plus camera; API 33 and later
		// need READ_MEDIA_IMAGES plus camera.
		String[] read = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		String[] newRead = new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.CAMERA};
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionUtil.requestPermissions(EChatActivity.this,MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE , read);
				return true;
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				PermissionUtil.requestPermissions(EChatActivity.this,MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE , newRead);
				return true;
			}
		}
		// Below API 23, or when everything is already granted, no request is made and false is
		// returned.
		return false;
	}

	/**
	 * Request code for the permission check run at startup; the camera and album buttons use code
	 * 1.
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;


	@Override
	public void onRequestPermissionsResult(int requestCodeU, String[] permissions, int[] grantResults) {
		switch (requestCodeU){
			// Code 1 comes from the camera or album buttons; only the first result is checked, and
			// a grant loads the album list.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					albumHelper = AlbumHelper.getHelper(this);
					albumList = albumHelper.getImagesBucketList(false);
					isCanSendPic = true;
				} else {
					isCanSendPic = false;
					Toast toast = Toast.makeText(this,
							"Refusal to take photos", Toast.LENGTH_SHORT);
					toast.setText("Refusal to take photos");
					toast.show();
				}
				break;
			// A startup grant only sets the flag; the album list loads later when the album button
			// is tapped.
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					isCanSendPic = true;
				} else {
					isCanSendPic = false;
				}
				break;
			default:super.onRequestPermissionsResult(requestCodeU, permissions, grantResults);
				break;
		}

	}

	//检查相册权限，发起权限申请时加载相册列表
	private void initAlbumHelper() {
		// Loads the bucket list only when the check has just launched a permission request; when
		// all were already granted nothing loads here.
		if (checkPermissionREAD_EXTERNAL_STORAGE(this)) {
			albumHelper = AlbumHelper.getHelper(this);
			albumList = albumHelper.getImagesBucketList(false);
		}
	}

	private void initSoftInputMethod() {
		// ADJUST_RESIZE shrinks the window for the keyboard until a known keyboard height switches
		// it to ADJUST_NOTHING.
		getWindow().setSoftInputMode(
	               WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		

	    // Watches input-method changes so the emoji panel height can follow the new keyboard.
	    receiver = new switchInputMethodReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
	    registerReceiver(receiver, filter);
	    SystemConfigSp.instance().init(this);
	    // The active input method id keys the saved keyboard height; 0 means no height has been
	    // saved for it.
	    currentInputMethod = Settings.Secure.getString(EChatActivity.this.getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD);
	    keyboardHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);
	}
	
	/*************************** onRefreshListener **************************************/
	@Override
	public void onPullDownToRefresh(
			final PullToRefreshBase<ListView> refreshView) {
        // Runs after 200 ms and finishes the refresh animation in both branches.
        refreshView.postDelayed(() -> {
                int start = lvPTR.getRefreshableView().getCount();
        		int endId = 0;
        		MessageEntity msg = adapter.getTopMsgEntity();
        		// Asks for 20 messages older than the top one; for example, a top message id of 41
        		// requests up to id 40, while message id 1 or an empty list shows a no-more toast.
        		if (msg!=null && msg.getMsgId()!=1) {
        			endId = msg.getMsgId()-1;
        			imService
        					.getMessageManager()
        					.reqHistoryMsgNet(Integer.valueOf(pid), peerType,
        							endId,
									20,Integer.valueOf(eventId),flag);
	        	} else {
					Toast toast = Toast.makeText(EChatActivity.this, "没有更多消息了", Toast.LENGTH_SHORT);
					toast.setText("没有更多消息了");
					toast.show();
	        	}
	        refreshView.onRefreshComplete();
        }, 200);
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {}

	/**
	 * Selects a position past the last message row, allowing for the header row, so the newest
	 * message is shown.
	 */
	private void scrollToBottomListItem() {
		ListView internalListView = lvPTR.getRefreshableView();
		if (internalListView != null) {
			internalListView.setSelection(adapter.getCount() + 1);
		}
	}
	
	/**
	 * Releases the service binding, the bus registration, the shared image list and the receiver
	 * registered in initSoftInputMethod.
	 */
	@Override
	protected void onDestroy() {
		historyTimes = 0;
		imServiceConnector.disconnect(this);
		EventBus.getDefault().unregister(this);
		adapter.clearItem();
		if(albumList != null){
		albumList.clear();
		}
		ImageMessage.clearImageMessageList();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Sorts returns from the screens this activity launched; cancelled results of codes 2000, 5
	 * and 3023 return before super is called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.e(requestCode + "  " + resultCode);
		switch (requestCode) {
		// Code 2000 closes this screen on a successful result.
		case 2000:
		    if (RESULT_OK != resultCode)
		        return;
            finish();
			break;
        // Group detail returning 1001 closes this screen and passes 3001 to the caller.
        case 1000:
            if(1001 == resultCode){
                setResult(3001);
                finish();
            }
            break;

		// The album picker result is only stored with setIntent; the chosen images arrive through
		// SelectEvent.
		case 5:
			if (RESULT_OK != resultCode)
				return;
			setIntent(data);

			break;
		// The photo is read from takePhotoSavePath, so that field must still hold the path set
		// when the camera was launched.
		case 3023:
			if (RESULT_OK != resultCode)
				return;
			handleTakePhotoData(data);
			
			break;
		// After a call ends the newest messages are fetched again.
		case ChatSingleActivity.REQUEST_CALL:
			getMsgs();
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*************************** on ActivityResult **************************************/
	private void handleTakePhotoData(Intent data) {
		// A blocked session only shows a toast; otherwise one image message is built from the
		// saved path, sent, and shown at once.
		if (shieldStatus != null && shieldStatus.equals("1")) {
			Toast toast = Toast.makeText(EChatActivity.this, "您已屏蔽了该会话",
					Toast.LENGTH_SHORT);
			toast.setText("您已屏蔽了该会话");
			toast.show();
		} else {
			// Built from the saved camera path with the current user, peer, event id and flag.
			ImageMessage imageMessage = ImageMessage.buildForSend(
					takePhotoSavePath, loginUser, peerEntity, Integer.valueOf(eventId),flag);

			List<ImageMessage> list = new ArrayList<ImageMessage>(1);
			list.add(imageMessage);
			imService.getMessageManager().sendImages(list, false);

			pushList(imageMessage);
			messageEdt.clearFocus();
		}
	}

	/**
	 * The picker posts the selection on the bus; an empty or null list is ignored.
	 */
	public void onEventMainThread(SelectEvent event) {
		List<ImageItem> imageList = event.getList();
		boolean isOriginal = event.isOrigle();
		if (imageList != null && imageList.size() > 0) {
			handleImagePickData(imageList, isOriginal);
		}
	}

    /**
     * 选择文件发送点击完成后,数据发送
     *
     * @param files
     */
    public void sendFile(List<FileInfo> files) {
        // A blocked session shows a toast; otherwise each file becomes a rich-text message shown
        // right away, and all of them are sent in one call at the end.
        if (shieldStatus != null && shieldStatus.equals("1")) {
            Toast toast = Toast.makeText(EChatActivity.this, "您已屏蔽了该会话",
                    Toast.LENGTH_SHORT);
            toast.setText("您已屏蔽了该会话");
            toast.show();
        } else {
            ArrayList<RichTextMessage> richTextMessages = new ArrayList<>();
            for (FileInfo file :
                    files) {
                String content = "";
                // The body is JSON with subType 4 and a content object holding name, size, an
                // empty url and a text/plain type; if building it fails, the message is still sent
                // with an empty body.
                JSONObject object = new JSONObject();
                try {
                    object.put("subType", 4);//文件类型为4
                    JSONObject contentObject = new JSONObject();
                    contentObject.put("name", file.getFileName());
					contentObject.put("size",file.getFileSize());
                    contentObject.put("url", "");
                    contentObject.put("filetype", "text/plain");
                    object.put("content", contentObject);
                    content = object.toString();
                } catch (JSONException e) {
                    e.getMessage();
                }
                //创建发送文件
                RichTextMessage richTextMessage = RichTextMessage.buildForSend(content,
                        file, loginUser, peerEntity, Integer.valueOf(eventId),flag);
                richTextMessages.add(richTextMessage);
                pushList(richTextMessage);
            }

            // Sent as one batch after every file has been added to the list.
            imService.getMessageManager().sendFile(richTextMessages);
        }
    }

	/**
	 * Runs on the posting thread, so only messages for this session key are passed to uiHandler
	 * for the main thread.
	 */
	public void onEvent(PriorityEvent event) {
		logger.e("PriorityEvent event=" + event.event);
	    switch (event.event){
	        case MSG_RECEIVED_MESSAGE:
	            MessageEntity entity = (MessageEntity) event.object;
	            //判断是否在当前的会话结面
	            if (currentSessionKey.equals(entity.getSessionKey())) {
					// what 5 is the code the uiHandler callback treats as a received message.
					android.os.Message message = android.os.Message.obtain();
	                message.what = 5;
	                message.obj = entity;
	                uiHandler.sendMessage(message);
	            }
	            break;
	    }
	}
	//用户信息更新后刷新头像和名称
	public void onEventMainThread(UserInfoEvent event) {
		// Refreshes the header after user details arrive; it applies only to single chats and
		// repeats initData's rendering.
		logger.e("UserInfoEvent " + event.event);
		switch (event.event) {
			// Both update events share one branch; a still-missing user triggers another detail
			// request.
			case USER_INFO_UPDATE:
			case FB_USER_INFO_UPDATE:
				if (peerType == 1){
					if (imService!=null
							&& imService.getDbInterface().openHelper!=null){
						UserEntity userEntity = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
						if(userEntity!=null){
							if (!TextUtils.isEmpty(userEntity.getAvatar())){
								Glide.with(this).load(userEntity.getAvatar()).asBitmap().
										centerCrop().into(new BitmapImageViewTarget(headerpic) {
									@Override
									protected void setResource(Bitmap resource){
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(getResources(), resource);
										circularBitmapDrawable.setCircular(true);
										headerpic.setImageDrawable(circularBitmapDrawable);
									}
								});
								if (!TextUtils.isEmpty(userEntity.getMainName())){
									nameTv.setText(userEntity.getMainName());
								} else if (!TextUtils.isEmpty(userEntity.getRealName())){
									nameTv.setText(userEntity.getRealName());
								} else {
									nameTv.setText("unkonw");
								}
								if (nameTv.getText().toString().contains("#buyer")){
									String str = nameTv.getText().toString().replace("#buyer", "");
									nameTv.setText(str);
								}
							} else {
								if (!TextUtils.isEmpty(userEntity.getMainName())){
									nameTv.setText(userEntity.getMainName());
								} else if (!TextUtils.isEmpty(userEntity.getRealName())){
									nameTv.setText(userEntity.getRealName());
								} else {
									nameTv.setText("unkonw");
								}
								if (!TextUtils.isEmpty(nameTv.getText().toString())){
									headerpic.setText(nameTv.getText().toString());
								}
								if (nameTv.getText().toString().contains("#buyer")){
									String str = nameTv.getText().toString().replace("#buyer", "");
									nameTv.setText(str);
								}
							}
						}else {
							if (imService==null){
								return;
							}
							ArrayList<Integer> list = new ArrayList<>();
							list.add(Integer.valueOf(pid));
							if (flag == 10006){
								imService.getContactManager().getFbDetaillUsers(list);
							} else {
								imService.getContactManager().reqGetDetaillUsers(list);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles send acks, upload results and history or newest-message replies on the main thread;
	 * the reply's flag is compared with this screen's flag.
	 */
	public void onEventMainThread(MessageEvent event) {
        MessageEvent.Event type = event.getEvent();
		int tempFlag = event.getFlag();
		logger.e("MessageEvent type " + type);
		switch (type) {
			case ACK_SEND_MESSAGE_OK:
				// 消息发送成功
				onMsgAck(event.getMessageEntity());
				break;
			// After a failure the socket reconnects unless the account was kicked out; the case
			// then falls through to the timeout case so the row's state is updated either way.
			case ACK_SEND_MESSAGE_FAILURE:
				if (imService!=null){
					if (imService.getLoginManager().isKickout()){
						logger.e("账号在别处登录");
					} else {
						imService.getSocketMgr().reconnectMsg();
					}
				}
			// Timeout and failure both refresh the row so it shows the failed state.
			case ACK_SEND_MESSAGE_TIME_OUT:
				onMsgUnAckTimeoutOrFailure(event.getMessageEntity());
				break; 
			case HANDLER_IMAGE_UPLOAD_SUCCESS:
			case HANDLER_IMAGE_UPLOAD_FAILD:
				ImageMessage imageMessage = (ImageMessage) event.getMessageEntity();
				adapter.updateItemState(imageMessage);
				break;
	     	// Older messages are put before the current list when the list is non-empty and the
	     	// flag matches; anything else shows a no-more toast.
	     	case HISTORY_MSG_OBTAIN:
	        	List<MessageEntity> hislist = event.getMsgListEventid();
                //设置列表流入(滚动条位置)位置
	        	ListView actualListView = lvPTR.getRefreshableView();
            	if (hislist.size() > 0 && tempFlag == flag) {
					adapter.loadHistoryList(hislist);
					// Posting the selection to the list keeps the view at the old top; loading 20
					// messages selects position 20 instead of jumping to the first.
					actualListView.post(() -> actualListView.setSelection(hislist.size()));
					adapter.notifyDataSetChanged();
            	} else {
					Toast toast = Toast.makeText(EChatActivity.this, "没有更多历史消息", Toast.LENGTH_SHORT);
					toast.setText("没有更多历史消息");
					toast.show();
            	}
				break;
	     	case GET_NEW_MSG_OBTAIN:
	     		/**
	     		 * 只处理当前消息来源的结果
	     		 */
	     		if (flag == tempFlag) {
	     			// The list is replaced, not merged, so local history from getGroupHistoryMsg
	     			// gives way to the server's newest page.
	     			adapter.clearItem();
     	     		pushList(event.getMsgListEventid());
     	     		adapter.notifyDataSetChanged();
     	     		scrollToBottomListItem(); // 滚动到底部
	     		}
	     		break;
	        case GET_NEW_MSG_OBTAIN_SECEND:
	            // 最多重试3次获取最新消息
	            if(tryTime < 3) {
	                // tryTime is never reset in this class, so there are at most three retries
	                // during the activity's life.
	                tryTime ++;
	                getMsgs();
	            }
	            break;
		}

	}
	
	/*************************** imageSelected **************************************/
	private void handleImagePickData(List<ImageItem> imageList,
			boolean isOrigin) {
		// Without a login user nothing is built, since every message needs a sender.
		if (loginUser == null) {
			return;
		}
		if (shieldStatus != null && shieldStatus.equals("1")) {
			Toast toast = Toast.makeText(EChatActivity.this, "您已屏蔽了该会话",
					Toast.LENGTH_SHORT);
			toast.setText("您已屏蔽了该会话");
			toast.show();
		} else {
			// Each image is shown as soon as it is built; all of them are sent together with the
			// original-size choice.
			List<ImageMessage> listMsg = new ArrayList<ImageMessage>();
			for (ImageItem image :
				 imageList) {
				ImageMessage imageMessage = ImageMessage.buildForSend(image,
						loginUser, peerEntity, Integer.valueOf(eventId),flag);
				listMsg.add(imageMessage);
				pushList(imageMessage);
			}
	
			imService.getMessageManager().sendImages(listMsg, isOrigin);
		}
	}

	/**
	 * Only the adapter row's state is refreshed from the acknowledged entity.
	 */
	private void onMsgAck(MessageEntity entity) {
		int msgId = entity.getMsgId();
		long pktId = entity.getId();
		adapter.updateItemState(entity);
	}


    private void onMsgUnAckTimeoutOrFailure(MessageEntity entity) {
    	adapter.updateItemState(entity);
    }

	@Override
	protected void onResume() {
		super.onResume();
		LocalApplication.gifRunning = true;
		historyTimes = 0;
		// On the first resume the service is usually not connected yet, so unread handling waits
		// for later resumes.
		if (imService != null) {
	        handleUnreadMsgs();
		}
		
	}
	
	/**
	 * With unread messages it clears their notifications and redraws at the bottom; no unread
	 * entry or a count of 0 does nothing.
	 */
	private void handleUnreadMsgs() {
		UnreadEntity entity = imService.getUnReadMsgManager().findUnread(
				currentSessionKey);
		if (entity == null
				|| entity.getUnReadCnt() <= 0) {
			return;
		}
		
		imService.getNotificationManager().cancelSessionNotifications(
				currentSessionKey);
		adapter.notifyDataSetChanged();
		scrollToBottomListItem();
	}
	
	/*************************** onClick **************************************/
	@Override
	public void onClick(View v) {
		// Routes taps from the input bar, the header call icons and the translate panel.
		switch (v.getId()) {
			case R.id.message_text:
				if (emoLayout.getVisibility() == View.VISIBLE) {
					emoLayout.setVisibility(View.GONE);
				}
				if(commonLayout.getVisibility() == View.VISIBLE){
					commonLayout.setVisibility(View.GONE);
				}

				break;
			// Toggles the emoji panel; opening it hides the keyboard and the phrase panel and
			// greys the other icons.
			case R.id.show_emo_btn:
				if (commonLayout.getVisibility() == View.VISIBLE){
					commonLayout.setVisibility(View.GONE);
				}
				if (emoLayout.getVisibility() == View.VISIBLE){
					emoLayout.setVisibility(View.GONE);
					termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
					addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
					cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
					pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
				} else if (emoLayout.getVisibility() == View.GONE){
					emoLayout.setVisibility(View.VISIBLE);
					inputManager.hideSoftInputFromWindow(messageEdt.getWindowToken(), 0);
					termeryIv.setImageResource(R.mipmap.chat_icon_terminol_grey);
					addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
					cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
					pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);
				}

				break;
			// The login user is fetched again if initData has not set it yet.
			case R.id.send_message_btn:
				if (shieldStatus != null && shieldStatus.equals("1")) {
					Toast toast = Toast.makeText(EChatActivity.this,
							"您已屏蔽了该会话", Toast.LENGTH_SHORT);
					toast.setText("您已屏蔽了该会话");
					toast.show();
				} else {
					String msg = messageEdt.getText().toString();

					if (loginUser == null) {
						loginUser = imService.getLoginManager().getLoginInfo();
					}
					toPreSend();
				}

				break;
			// Voice and video use the same path and differ only in the video flag; loginUser must
			// be set by then.
			case R.id.voice_iv:
				String webRTuUrl = Utils.wssUrl;
                callSingle(this,webRTuUrl, String.valueOf(loginUser.getPeerId()),false,email);
				break;
			case R.id.video_iv:
				webRTuUrl = Utils.wssUrl;
                callSingle(this,webRTuUrl, String.valueOf(loginUser.getPeerId()),true,email);
				break;
			case R.id.carmera_iv:
			// Missing permissions start a request with code 1 and stop here; the user must tap
			// again once they are granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] read = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
				String[] newRead = new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.CAMERA};
				// 判断这些权限是否都已经有了
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
					PermissionUtil.requestPermissions(EChatActivity.this, 1, read);
					return;
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)){
					PermissionUtil.requestPermissions(EChatActivity.this, 1, newRead);
					return;
				}
			}
				// Any exception while launching the camera, such as no external cache directory,
				// shows an error toast.
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The file name is the current time in milliseconds, so each photo gets a
					// fresh path in the external cache directory.
					takePhotoSavePath = getExternalCacheDir().getAbsolutePath()+ File.separator + String.valueOf(System.currentTimeMillis())+".jpg";
					// From API 24 a file URI given to another app throws, so a FileProvider
					// content URI is used; its authority must match the provider declared for the
					// app.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
					{
						File file = new File(takePhotoSavePath);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(LocalApplication.appContext, "com.obtania.forummaoyt.fileProvider", file));
					} else {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoSavePath)));
					}
					startActivityForResult(intent,
							3023);

			        messageEdt.clearFocus();
			        scrollToBottomListItem();
				} catch (Exception e) {
				    e.getMessage();
					Toast toast = Toast.makeText(EChatActivity.this, "Unable to open the camera", Toast.LENGTH_SHORT);
					toast.setText("Unable to open the camera");
					toast.show();
				}

			break;
			// Opens the album picker after the same permission check as the camera.
			case R.id.pic_iv:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] read = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
					String[] newRead = new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.CAMERA};
					// 判断这些权限是否都已经有了
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
						PermissionUtil.requestPermissions(EChatActivity.this, 1, read);
						return;
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)){
						PermissionUtil.requestPermissions(EChatActivity.this, 1, newRead);
						return;
					}
				}
				isCanSendPic = true;
				albumHelper = AlbumHelper.getHelper(this);
				albumList = albumHelper.getImagesBucketList(true);
				if(!isCanSendPic){
					Toast toast = Toast.makeText(EChatActivity.this, "Please allow access to the system album in the settings", Toast.LENGTH_SHORT);
					toast.setText("Please allow access to the system album in the settings");
					toast.show();
				}else {
					// A null list is loaded again; an empty album opens no picker.
					if (albumList==null){
						initAlbumHelper();
					}
					if(albumList == null || albumList.size() < 1 ){
						return;
					}

					// Request code 5 is handled in onActivityResult, and the picked images come
					// back through SelectEvent.
					Intent intent = new Intent(this, PickPhotoActivity.class);
					intent.putExtra("chat_session_key",currentSessionKey);

					startActivityForResult(intent,5);
					overridePendingTransition(R.anim.tt_album_enter, R.anim.tt_stay);

					messageEdt.clearFocus();
					scrollToBottomListItem();
				}
				break;

			// Toggles the phrase panel; opening it greys the other icons and hides the keyboard,
			// and the emoji panel is always closed.
			case R.id.terminol_iv:
				if (commonLayout.getVisibility() == View.GONE){
					commonLayout.setVisibility(View.VISIBLE);
					termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
					addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_grey);
					cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
					pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);
					inputManager.hideSoftInputFromWindow(messageEdt.getWindowToken(), 0);
				} else {
					commonLayout.setVisibility(View.GONE);
					termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
					addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
					cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
					pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
				}
				if (emoLayout.getVisibility() == View.VISIBLE){
					emoLayout.setVisibility(View.GONE);
				}

				break;
		case  R.id.choose_language_btn: //选择语言
			language_sp.performClick();
			break;
		// Tapping the failure text retries with the current language; empty input only resets the
		// status line.
		case R.id.translate_status_tv : //重新获取翻译
			translate_status_tv.setText(getResources().getString(R.string.im_translating));
			translate_status_tv.setTextColor(getResources().getColor(R.color.black1));
			translate_progressBar.setVisibility(View.VISIBLE);
			String content = messageEdt.getText().toString().trim();
			if(!TextUtils.isEmpty(content)){
				toTranslate(content,language);
			}
			break;
		// Sends the translation as the message text, with the original input as the second
		// argument.
		case R.id.send_translate_btn : //发送翻译文本
			String source = messageEdt.getText().toString().trim();
			String result = translate_result_tv.getText().toString().trim();
			if(!TextUtils.isEmpty(result)){
				toSendMsg(result,source);
			}
			break;
		}

	}

	/**
	 * 发送文本消息时的逻辑处理
	 */
	private void toPreSend() {
		// Empty text shows a prompt; no message is sent.
		String text = messageEdt.getText().toString();
		if (TextUtils.isEmpty(text)) {
			showToast(getResources().getString(R.string.im_send_msg_please));
			return;
		}
		// The panel opens only for a single chat whose text contains Chinese while the panel is
		// closed; a second send with the panel open sends the original text.
		if (!isGroup && !TextUtils.isEmpty(text) && StringUtil.hasZH_CN(text) && !isTranslatePanelShow) {
			isTranslatePanelShow = true;

			translate_ll.setVisibility(View.VISIBLE);
			translate_progressBar.setVisibility(View.VISIBLE);
			translate_status_tv.setVisibility(View.VISIBLE);
			translate_status_tv.setText(getResources().getString(R.string.im_translating));
			translate_status_tv.setTextColor(getResources().getColor(R.color.black1));
			translate_status_tv.setEnabled(false);
			translate_result_tv.setVisibility(View.GONE);
			translate_support_ll.setVisibility(View.VISIBLE);
			send_translate_btn.setEnabled(false);

			// With a stored default and no hand-picked language the server is asked to pick a
			// language first; otherwise the translation uses hand, then default, then English.
			if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + DEFAULT))
					&& TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + HAND))){
				//尚未手动选择过翻译,则不需选取语言自动获取翻译
				toInitTranslate(text);
			} else {
				if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + HAND))){
					//优先使用用户手动选择语言
					language = spUtil.getStringValue(currentSessionKey + HAND);
				} else if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + DEFAULT))){
					//没有手动选择使用默认语言
					language = spUtil.getStringValue(currentSessionKey + DEFAULT);
				} else {
					language = "English";
				}
				int languageIndex = LanguageSpinnerModel.getLanguageIndexByEn(language);
				language_sp.setSelection(languageIndex);
				language_sp.setVisibility(View.VISIBLE);
				toTranslate(text,language);
			}
		} else {
			// Group chats, text without Chinese, or a second press all send the raw text and close
			// the panel.
			isTranslatePanelShow = false;
			translate_ll.setVisibility(View.GONE);
			toSendMsg(text,"");
		}
	}

	//消息发送
	private void toSendMsg(String text, String translatedTxt) {
		// Blocked sessions only show a toast; otherwise the message is built, sent, shown, and the
		// input is cleared.
		if (shieldStatus != null && shieldStatus.equals("1")) {
			Toast toast = Toast.makeText(EChatActivity.this,
					"Chat Shield", Toast.LENGTH_SHORT);
			toast.setText("Chat Shield");
			toast.show();
		} else {
			if (loginUser == null) {
				loginUser = imService.getLoginManager().getLoginInfo();
			}
			// Built with the current user, peer, event id and flag; peerEntity must already exist
			// from initData.
			TextMessage msg = TextMessage.buildForSend(text,loginUser, peerEntity,Integer.valueOf(eventId),flag);
			// A non-empty second argument is stored on the message as its translated content and
			// marks it translated.
			if(!TextUtils.isEmpty(translatedTxt)){
				msg.setTraContent(translatedTxt);
				msg.setIsMsgDataTranslated(true);
			}
			if (imService!=null){
				imService.getMessageManager().sendText(msg);
			}
			// Clearing the input also hides the send button and the translate panel through
			// onTextChanged.
			messageEdt.setText("");
			pushList(msg);
			scrollToBottomListItem(); // 滚动到底部
		}
	}

	/**
	 * 第一次获取翻译，不指定语言
	 * 忽略返回结果
	 * 获取默认语言
	 * @param text
	 */
	private void toInitTranslate(String text){
		// Asks for a translation without a target language; the answer's language becomes the
		// session default, and the text itself is not used.
		int loginId = IMLoginManager.instance().getLoginId();

		// The peer id is used as both session ids, and the text is sent as UTF-8 bytes.
		IMMessage.IMTranslateReq translateReq = IMMessage.IMTranslateReq.newBuilder()
				.setUserId(loginId)
				.setSessionId(Integer.valueOf(pid))
				.setFromUserId(loginId)
				.setToSessionId(Integer.valueOf(pid))
				.setType(IMBaseDefine.TranslateType.TRANSLATE_TYPE_TEXT)
				.setMsgData(ByteString.copyFromUtf8(text))
				.build();
		// The reply arrives on a socket thread, so every result goes through mHandler to the main
		// thread.
		imSocketManager.sendRequest(translateReq,3,801,flag, new Packetlistener() {
			@Override
			public void onSuccess(Object response) {
				try {
					CodedInputStream input = (CodedInputStream) response;
					IMMessage.IMTranslateRsp translateRsp = IMMessage.IMTranslateRsp.parseFrom(input);
					if(translateRsp.getResultCode() != 0){ //失败
						translateFailed();
					} else {
						// An empty or Chinese target is saved as English, so Chinese input always
						// gets a different language.
						String defaultLang = translateRsp.getToLang();
						if(TextUtils.isEmpty(defaultLang) || defaultLang.equals("Chinese")){ //如果是中文就显示英文翻译
							defaultLang = "English";
						}
						//存储默认语言
						SharePreferencesUtil.getInstance().savaKeyValue(currentSessionKey + DEFAULT,defaultLang);
						// Success and failure both end in mHandler choosing a language and
						// starting the real translation.
						Message message = new Message();
						message.what = TRANSLATE_INIT_RESULT_SUCCESS;
						message.obj = defaultLang;
						mHandler.sendMessage(message);
					}
				} catch (Exception e){
					translateFailed();
				}
			}

			@Override
			public void onFaild() {
				translateFailed();
			}

			@Override
			public void onTimeout() {
				translateFailed();
			}

			private void translateFailed () {
				Message message = new Message();
				message.what = TRANSLATE_INIT_RESULT_FAILED;
				mHandler.sendMessage(message);
			}
		});
	}

	/***
	 * 获取翻译结果，指定语言
	 * @param text
	 * @param lang
	 */
	private void toTranslate(String text,String lang){
		// Asks for a translation into lang; on success the reply's language is saved as the
		// default and the text goes to mHandler.
		int loginId = IMLoginManager.instance().getLoginId();
		IMMessage.IMTranslateReq translateReq = IMMessage.IMTranslateReq.newBuilder()
				.setUserId(loginId)
				.setSessionId(Integer.valueOf(pid))
				.setFromUserId(loginId)
				.setToSessionId(Integer.valueOf(pid))
				.setToLang(lang)
				.setType(IMBaseDefine.TranslateType.TRANSLATE_TYPE_TEXT)
				.setMsgData(ByteString.copyFromUtf8(text))
				.build();
		// Any parse error, non-zero result code, failure or timeout posts TRANSLATE_RESULT_FAILED.
		imSocketManager.sendRequest(translateReq,3,801,flag, new Packetlistener() {
			@Override
			public void onSuccess(Object response) {
				try {
					CodedInputStream input = (CodedInputStream) response;
					IMMessage.IMTranslateRsp translateRsp = IMMessage.IMTranslateRsp.parseFrom(input);
					if(translateRsp.getResultCode() != 0){ //失败
						translateFailed();
					} else {
						// Applies the same empty-or-Chinese to English rule as toInitTranslate
						// before saving the default.
						String defaultLang = translateRsp.getToLang();
						if(TextUtils.isEmpty(defaultLang) || defaultLang.equals("Chinese")){ //如果是中文就显示英文翻译
							defaultLang = "English";
						}
						//存储默认语言
						SharePreferencesUtil.getInstance().savaKeyValue(currentSessionKey + DEFAULT,defaultLang);
						//处理获取结果
						String result = translateRsp.getMsgForTranslate().toStringUtf8();
						// An empty translation counts as a failure, so the send button stays
						// disabled.
						if(TextUtils.isEmpty(result)){
							translateFailed();
						} else {
							Message message = new Message();
							message.what = TRANSLATE_RESULT_SUCCESS;
							message.obj = result;
							mHandler.sendMessage(message);
						}
					}
				} catch (Exception e){
					translateFailed();
				}
			}

			@Override
			public void onFaild() {
				translateFailed();
			}

			@Override
			public void onTimeout() {
				translateFailed();
			}

			private void translateFailed () {
				Message message = new Message();
				message.what = TRANSLATE_RESULT_FAILED;
				mHandler.sendMessage(message);
			}
		});

	}

	/**
	 * Created while the activity is being built, so it runs on the main thread and may touch
	 * views.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			if (msg == null) return false;
			//处理翻译结果
			if (msg.what == TRANSLATE_RESULT_SUCCESS){
				// Success shows the result and enables the send-translation button.
				translate_progressBar.setVisibility(View.GONE);
				translate_status_tv.setVisibility(View.GONE);
				translate_result_tv.setVisibility(View.VISIBLE);
				translate_result_tv.setText(msg.obj.toString());
				send_translate_btn.setEnabled(true);
			} else if(msg.what == TRANSLATE_RESULT_FAILED){
				translate_progressBar.setVisibility(View.GONE);

				// The tail of the failure text is colored from "重" in Chinese locales, or from the
				// word "translate" otherwise, to mark the retry link.
				String str_first = getResources().getString(R.string.im_translat_failed);
				SpannableString ssb = new SpannableString(str_first);
				if (Locale.getDefault().getLanguage().equals("zh")){
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_bt)), str_first.indexOf("重"), str_first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_bt)), str_first.indexOf("translate"), str_first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				send_translate_btn.setEnabled(false);
				translate_status_tv.setText(ssb);
				translate_status_tv.setEnabled(true);
			} else if(msg.what == TRANSLATE_INIT_RESULT_FAILED || msg.what == TRANSLATE_INIT_RESULT_SUCCESS){
				if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + HAND))){
					//优先使用用户手动选择语言
					language = spUtil.getStringValue(currentSessionKey + HAND);
				} else if(!TextUtils.isEmpty(spUtil.getStringValue(currentSessionKey + DEFAULT))){
					//没有手动选择使用默认语言
					language = spUtil.getStringValue(currentSessionKey + DEFAULT);
				} else {
					language = "English";
				}

				int languageIndex = LanguageSpinnerModel.getLanguageIndexByEn(language);
				language_sp.setSelection(languageIndex);
				language_sp.setVisibility(View.VISIBLE);
				toTranslate(messageEdt.getText().toString().trim(),language);
			}

			return false;
		}
	});

    //翻译语言选择列表使用
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {
		private Context context;
		private List<LanguageSpinnerModel> data;

		/**
		 * No array is passed to ArrayAdapter; count and items come from the language list given
		 * here.
		 */
		public CustomSpinnerAdapter(Context context, List<LanguageSpinnerModel> data) {
			super(context, android.R.layout.simple_spinner_dropdown_item);
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public String getItem(int position) {
			return data.get(position).getCn();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
              // Reuses the row view; text is one line in gray.
              if(convertView == null) {
			 	convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
              }
			  TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			  textView.setMaxLines(1);
			  textView.setTextColor(context.getResources().getColor(R.color.textgray));
			  // Reads the outer spData, which is the list this adapter was built with.
			  textView.setText(spData.get(position).getCn());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Shows the send button only for non-empty text, and closes the translate panel on every edit
	 * so a stale translation is never sent.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    if (s.length() > 0) {
			sendBtn.setVisibility(View.VISIBLE);
		} else {
			sendBtn.setVisibility(View.GONE);
		}
	    // While the application marks the connection as broken, each edit asks the socket to
	    // reconnect.
	    if(LocalApplication.ecerimisbreak && imService!=null){
			imService.getSocketMgr().reconnectMsg();
		}
		//文字内容有变化时，关闭当前翻译结果
		translate_ll.setVisibility(View.GONE);
		isTranslatePanelShow = false;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

    /**
     * Once a keyboard height is known the window stops resizing on focus, so the emoji panel can
     * sit where the keyboard was.
     */
    private View.OnFocusChangeListener msgEditOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                if(keyboardHeight != 0){
                    getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        }
    };

	private MaoytEmoGridView.OnMaoytEmoGridViewItemClick onMaoytEmoGridViewItemClick =
	        new MaoytEmoGridView.OnMaoytEmoGridViewItemClick() {
		// Pages hold 27 cells and the delete key's index is the page's end, capped at the emoji
		// count; with 40 emojis, page 1 gives 54, capped to 40.
		@Override
	    public void onItemClick(int position, int page) {
	        // 每页27个表情，最后一项为删除键
	        int deletePosition = (page + 1) * 27;
	        int emoCount = Emoparser.getInstance(EChatActivity.this).getMAOYT_EMO_RES_IDS().length;
	        if (deletePosition > emoCount) {
	            deletePosition = emoCount;
	        }
	        if (deletePosition == position) {
				String content = messageEdt.getText().toString();
				if (content.isEmpty()) return;
				// Delete removes from the last "[" to the end; text without "[" stays as it is.
				if (content.contains("[")) {
					int start = content.lastIndexOf("[");
					content = content.substring(0, start);
				}
				messageEdt.setText(content);
	        } else {
	            int emotionId = Emoparser.getInstance(EChatActivity.this)
		            .getMAOYT_EMO_RES_IDS()[position];
				String emotionName = Emoparser
		                .getInstance(EChatActivity.this).getMaoytIdPhraseMap()
		                .get(emotionId);
	            int curentPosition = messageEdt.getSelectionStart();
	            Editable editableText = messageEdt.getEditableText();
				// A cursor inside the text inserts there; a cursor at the end appends.
				if (curentPosition >= 0 && curentPosition < editableText.length()) { //处在中间的位置
					if (emotionName != null){
						editableText.insert(curentPosition, emotionName);
					}
				} else if (emotionName != null){
					editableText.append(emotionName);
				}
	        }
			// The cursor is always moved to the end, even after an insert in the middle.
			Editable editable = messageEdt.getText();
			Selection.setSelection(editable, editable.length());


	    }
	};

	/**
	 * On an input-method change it saves the new method and loads its keyboard height.
	 */
	private class switchInputMethodReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
	            currentInputMethod = Settings.Secure.getString(EChatActivity.this.getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD);
	            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.DEFAULTINPUTMETHOD, currentInputMethod);
	            int height = SystemConfigSp.instance().getIntConfig(currentInputMethod);
	            // A different height closes both panels and goes back to resizing; the same height
	            // keeps the window fixed.
	            if(keyboardHeight != height){
	                keyboardHeight = height;
	                emoLayout.setVisibility(View.GONE);
					if(commonLayout.getVisibility() == View.VISIBLE){
						commonLayout.setVisibility(View.GONE);
					}
	                getWindow().setSoftInputMode(
				             WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	                messageEdt.requestFocus();
	            }else{
	                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	                messageEdt.requestFocus();
	            }
	        }
	    }
	}

	/**
	 * Touch-down on the list clears focus, closes the panels and the keyboard, and resets the
	 * icons.
	 */
	private View.OnTouchListener lvPTROnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				messageEdt.clearFocus();
				if (emoLayout.getVisibility() == View.VISIBLE) {
					emoLayout.setVisibility(View.GONE);
				}
				if(commonLayout.getVisibility() == View.VISIBLE){
					commonLayout.setVisibility(View.GONE);
				}
				termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
				addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
				cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
				pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
				inputManager.hideSoftInputFromWindow(messageEdt.getWindowToken(), 0);

			}
			return false;
		}
	};

	/**
	 * The service connects asynchronously after onCreate; initData must run first because the
	 * loads use peerType and the adapter's service.
	 */
	private IMServiceConnector imServiceConnector = new IMServiceConnector() {
		
		@Override
		public void onIMServiceConnected() {
			logger.e("EChatActivity#onIMServiceConnected");
			imService = imServiceConnector.getIMService();
			// Local history is shown first, then replaced by the server's newest page when it
			// arrives.
			initData();
            getGroupHistoryMsg(Integer.valueOf(latestMsgId),1);
			getMsgs();
		}
		
		@Override
		public void onServiceDisconnected() {}
	};

	/**
	 * Lists stored phrases with a view holder; a null list counts as empty.
	 */
	private class TerminologyAdapter extends BaseAdapter {

		private Context context;
		private List<CommonTerminoloy> list;
		public TerminologyAdapter(Context context,List<CommonTerminoloy> list){
			this.context = context;
			this.list = list;
		}
		@Override
		public int getCount() {
			return list==null?0:list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Inflated without a parent, so the row's layout params come from the list.
			if (view == null){
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_terminology,null);

				holder.contentTv = (TextView) view.findViewById(R.id.content);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			CommonTerminoloy item = list.get(i);
			holder.contentTv.setText(item.getContent());

			return view;
		}

		class ViewHolder{
			TextView contentTv;

		}
	}

	/**
	 * Starts a voice or video call to the current peer and opens the call screen for a result
	 * handled under REQUEST_CALL.
	 */
	private void callSingle(Activity activity, String url,String loginId, boolean isVideo,String email) {
		// An empty url falls back to the default socket address.
		if (TextUtils.isEmpty(url)){
			url = Utils.wssUrl;
		}
		if(imService!=null) {
			// The stream type is video unless isVideo is false.
			IMBaseDefine.StreamType streamType = IMBaseDefine.StreamType.VIDEO;
			if (!isVideo){
				streamType = IMBaseDefine.StreamType.AUDIO;
			}
			// The call request with status REQUEST is sent before the call screen opens. The
			// other side comes from peerEntity. Without the service, neither step happens.
			imService.getMessageManager().sendVideoCall(Integer.valueOf(loginId),Integer.valueOf(eventId),IMBaseDefine.SessionType.valueOf(peerEntity.getType()),
					peerEntity.getPeerId(), flag,IMBaseDefine.AVCallStatus.REQUEST,streamType);

			// The login id must be numeric, since it is parsed with Integer.parseInt.
			ChatSingleActivity.openForResultActivity(activity, isVideo,
					flag, Integer.valueOf(eventId),Integer.parseInt(loginId),peerEntity.getType(),peerEntity.getPeerId(), true,email);
		} else {
			Toast toast = Toast.makeText(EChatActivity.this, "Audio and video connection failed",
					Toast.LENGTH_SHORT);
			toast.setText("Audio and video connection failed");
			toast.show();

		}
	}

}
