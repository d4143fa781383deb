/*
 * Backs a chat message list: getView inflates a new row for each position from the layout that
 * dynamicCreateView picks by getItemViewType, and never reuses convertView. Helper methods build
 * Volley requests to the forum API, each carrying the auth token and uid read from
 * LocalApplication.cache. They return the request to the caller instead of queuing it, except that
 * a successful user-info response queues a relation request, and that response opens
 * MemberDescActivity. Other helpers scale, subsample and save bitmaps, copy text to the clipboard
 * and stop the shared voice player.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ChatMessageBean;
import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
    /**
     * View-type codes matched by the switch in dynamicCreateView; the file and video codes have no
     * layout of their own and fall through to the default row layout.
     */
    public static final int TYPE_TEXT_SEND = 0;
    public static final int TYPE_TEXT_RECV = 1;
    public static final int TYPE_IMAGE_SEND = 2;
    public static final int TYPE_IMAGE_RECV = 3;
    public static final int TYPE_FILE_SEND = 4;
    public static final int TYPE_FILE_RECV = 5;
    public static final int TYPE_SOUND_SEND = 6;
    public static final int TYPE_SOUND_RECV = 7;
    public static final int TYPE_GROUP_TIPS = 8;
    public static final int TYPE_VIDEO_SEND = 9;
    public static final int TYPE_VIDEO_RECV = 10;
    private static final int TYPE_HONGBAO_SEND = 11;
    private static final int TYPE_HONGBAO_RECV = 12;
    public static final int SELLER = 1;
    private Context context = null;
    private ArrayList<ChatMessageBean> timList;
    private LayoutInflater inflater;
    private MyStringObjectRequest stringRequest;
    private Activity activity;
    public static Bitmap bitmapstat;
    /**
     * Static, so one player is shared by every adapter instance; stopCurrentPttMedia stops it,
     * releases it and sets it back to null.
     */
    public static MediaPlayer mPlayer;
    private AnimationDrawable currentAnimation;
    private boolean mIsVoicePalying = false;
    private ImageView currentPalyingIV;
    private int playPos = 0;
    private boolean isGroup=false;
    private ArrayList<Image> images;
    private Bitmap thumbitmap;
    private String uuidori;
    private String uuidthum;
    Bitmap bitmapornal = null;
    private ArrayList<String> imageulists;
    ArrayList<Bitmap> bitmaplist;
    HashMap<String, Bitmap> orilbitmaps;
    HashMap<String, Bitmap> thumbitmaps;

    /**
     * Leaves images null, so setImageList must not be called on an adapter built with this
     * constructor.
     */
    public ChatAdapter(Context context, ArrayList<ChatMessageBean> tim, Activity activity) {
        this.context = context;
        timList = tim;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        imageulists = new ArrayList<String>();
        bitmaplist = new ArrayList<>();
        orilbitmaps = new HashMap<>();
        thumbitmaps = new HashMap<>();
    }

    /**
     * Same setup as the three-argument constructor, plus the group flag and a non-null images
     * list.
     */
    public ChatAdapter(Context context, ArrayList<ChatMessageBean> tim, Activity activity,boolean isGroup) {
        this.context = context;
        timList = tim;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        this.isGroup=isGroup;
        imageulists = new ArrayList<String>();
        bitmaplist = new ArrayList<>();
        orilbitmaps = new HashMap<>();
        thumbitmaps = new HashMap<>();
        images = new ArrayList<>();
    }

    /**
     * Only swaps the list reference and does not notify observers, so the list view is not
     * refreshed until notifyDataSetChanged is called.
     */
    public void setTimList(ArrayList<ChatMessageBean> timList) {
        this.timList = timList;
    }



    @Override
    public int getCount() {
        return timList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return timList.get(position);
    }

    /**
     * Returns -1 for every position, so no case in dynamicCreateView matches and each row falls
     * back to the chat_listitem_other layout.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        timList.get(position).getType();

        ChatMessageBean entity = timList.get(position);

        // The returned row is freshly inflated on every call, and convertView is not used.
        return dynamicCreateView(position);
    }

    /**
     * Puts the text on the clipboard as plain text with no label, then shows a short toast.
     */
    private void copyText(String message) {
        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        c.setPrimaryClip(ClipData.newPlainText(null, message));
        Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
    }


    class ViewHolder {
        public LinearLayout hongbaolayout;
        public SimpleDraweeView imageView = null;
        public ImageView imageViewRing = null;//铃铛
        public TextView textView = null;

        public TextView name = null;

        public TextView time = null;

        public LinearLayout voiceLaout = null;

        public ImageView voiceImage = null;

        public TextView voiceLength = null;

        public ImageView callIcon = null;

        public ImageView callTypeIcon = null;
        public ImageView imageforsend = null;

        private TextView hongbaodesc;

    }

    /**
     * Writes the bitmap as PNG into the camera folder under bitName. A file that already exists is
     * left untouched.
     */
    private void saveBitmap(Bitmap bitmap, String bitName) throws IOException {
        File file = new File("/sdcard/DCIM/Camera/" + bitName);

        // The write branch runs only when the file does not exist and has zero length; in every
        // other case nothing is written.
        if (file.exists() || file.length() != 0) {
        } else {
            try {
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // The quality argument of 90 has no effect because PNG is lossless, and flush
                    // runs only when compress reports success.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout)) {

                        fout.flush();

                    }
                } finally {
                    // Closing in finally releases the stream even if compress throws; the outer
                    // catch then only logs the error.
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("图片加载成功,文件长度是：" + file.length());

        }

    }

    /**
     * Saves the bitmap as a full-quality JPEG named bitName plus ".jpg" and returns its absolute
     * path. It returns null when the bitmap is null or the output stream cannot be opened. The
     * path is still returned if compress, flush or close fails, because those failures are only
     * logged.
     */
    public String saveMyBitmap(Bitmap b, String bitName) {

        File f = new File("/sdcard/ecer/" + bitName + ".jpg");
        FileOutputStream fOut = null;
        if (b == null) {
            Toast.makeText(context, "b为空", Toast.LENGTH_LONG).show();
            return null;
        }
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f.getAbsolutePath();
    }


    /**
     * Returns a new bitmap scaled by 1.5 on each axis with filtering, for example 100x200 becomes
     * 150x300; the input bitmap is not changed.
     */
    private static Bitmap big(Bitmap bitmap) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postScale(1.5f, 1.5f);//长和宽放大缩小的比例
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return result;
    }

    /**
     * Returns a new bitmap scaled by 0.3 on each axis, for example 100x200 becomes 30x60.
     */
    private static Bitmap small(Bitmap bitmap) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postScale(0.3f, 0.3f);
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return result;
    }

    /**
     * Builds, but does not queue, a request for a member's avatar URL. The cached "USER" object
     * must be present, because its uid is read while the URL is built. A response with result "1"
     * and data.icon stores the URL in the cache under the username and loads it into imageView
     * with no disk caching, showing the adminuser drawable on error.
     */
    public MyStringObjectRequest initSearchMembers(final String username, final SimpleDraweeView imageView) {
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/getMemberIcon&username=" + URLEncoder.encode(username) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("ChatAdapter", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result") && "1".equals(jsonObject.getString("result"))) {
                                if (jsonObject.has("data")) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                    if (jsonObject1.has("icon")) {
                                        String iconUrl = jsonObject1.getString("icon");
                                        // Caching the URL under the username key lets later
                                        // lookups skip this request.
                                        LocalApplication.cache.put(username, iconUrl);
                                        // Glide is bound to the application context, so the load
                                        // is not tied to the activity's lifecycle.
                                        Glide
                                                .with(LocalApplication.appContext)
                                                .load(iconUrl)
                                                .centerCrop()
                                                .error(R.drawable.adminuser)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .into(imageView);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures are only logged, so the view keeps whatever it showed before.
                UtilLog.e("网络错误");
            }
        });
        return stringRequest;
    }

    /**
     * Same request and handling as initSearchMembers, but for a plain ImageView, and it also logs
     * the username query.
     */
    public MyStringObjectRequest initSearchMembers1(final String username, final ImageView imageView) {
        Log.e("GETUSERPHOTO", "http://api.forum.example/index.php?r=userInfo/getMemberIcon&username=" + URLEncoder.encode(username));
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/getMemberIcon&username=" + URLEncoder.encode(username) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("ChatAdapter", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result") && "1".equals(jsonObject.getString("result"))) {
                                if (jsonObject.has("data")) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                    if (jsonObject1.has("icon")) {
                                        String iconUrl = jsonObject1.getString("icon");
                                        LocalApplication.cache.put(username, iconUrl);
                                        Glide
                                                .with(LocalApplication.appContext)
                                                .load(iconUrl)
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .error(R.drawable.adminuser)
                                                .into(imageView);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("网络错误");
            }
        });
        return stringRequest;
    }

    /**
     * 压缩图片
     */
    public Bitmap getBitmappress(String picPath) {
        // Decodes the image at picPath subsampled to fit about 60 dp wide by 100 dp tall. The
        // first pass reads only the dimensions; the second decodes pixels with the larger of the
        // two integer ratios as inSampleSize. For example, at density 2 the box is 120x200 px, so
        // a 1200x1600 image gives ratios 10 and 8, sample 10, and a decode of about 120x160.
        Bitmap bmp;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, opt);
        int bmpWidth = opt.outWidth;
        int bmpHeight = opt.outHeight;
        int maxSize = 60;
        int maxSizeHeight = 100;
        int widthRatio = bmpWidth / dip2px(context, maxSize);
        int heightRatio = bmpHeight / dip2px(context, maxSizeHeight);
        // When the image is smaller than the box, both ratios are 0, and BitmapFactory treats a
        // sample of 1 or less as no subsampling.
        int sample = 0;
        if (widthRatio > heightRatio) {
            sample = widthRatio;
        } else {
            sample = heightRatio;
        }
        opt.inSampleSize = sample;
        opt.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded.
        bmp = BitmapFactory.decodeFile(picPath, opt);
        return bmp;
    }

    /**
     * Converts dp to pixels and rounds to the nearest integer for positive input; for example, 60
     * dp at density 2.0 gives 120.5, which truncates to 120.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public MyStringObjectRequest getStringRequest() {
        return stringRequest;
    }

    /**
     * Stops and releases the shared player if one exists, stops the voice animation, resets the
     * icon and clears the playing flag. currentAnimation and currentPalyingIV must already be set,
     * because both are used without a null check. receivemessage selects the white icon for
     * received messages and the green icon for sent ones.
     */
    private void stopCurrentPttMedia(boolean receivemessage) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        currentAnimation.stop();
        if (receivemessage) {
            currentPalyingIV.setImageResource(R.drawable.chat_ico_voice_white_3);
        } else {
            currentPalyingIV.setImageResource(R.drawable.chat_ico_voice_green_3);
        }


        mIsVoicePalying = false;
    }

    /**
     * Builds, but does not queue, a request for the relation between the current user and uid. On
     * result "1", relation "0" opens MemberDescActivity as MEMBER, "1" as DEAL, and "2" or "3" as
     * FRIEND, each with request code 801 so the host activity gets the result. Any other relation
     * value, or a missing field, opens nothing.
     */
    public MyStringObjectRequest initStringRequestrelationsheap(final String uid, final String username) {
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/getrelation&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + uid,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result") && "1".equals(jsonObject.getString("result"))) {

                                if (jsonObject.has("relation")) {
                                    String relation = jsonObject.getString("relation");
                                    if ("0".equals(relation)) {
                                        Intent intent = new Intent(context, MemberDescActivity.class);
                                        intent.putExtra("userorrealname", username);
                                        intent.putExtra("flag", "MEMBER");
                                        intent.putExtra("isfromGp", true);
                                        activity.startActivityForResult(intent, 801);
                                    } else if ("1".equals(relation)) {

                                        Intent intent = new Intent(context, MemberDescActivity.class);
                                        intent.putExtra("userorrealname", username);
                                        intent.putExtra("flag", "DEAL");
                                        intent.putExtra("isfromGp", true);
                                        activity.startActivityForResult(intent, 801);
                                    } else if ("2".equals(relation)) {

                                        Intent intent = new Intent(context, MemberDescActivity.class);
                                        intent.putExtra("userorrealname", username);
                                        Log.e("传递的参数是：", username);
                                        intent.putExtra("flag", "FRIEND");
                                        intent.putExtra("isfromGp", true);
                                        activity.startActivityForResult(intent, 801);
                                    } else if ("3".equals(relation)) {
                                        Intent intent = new Intent(context, MemberDescActivity.class);
                                        intent.putExtra("userorrealname", username);
                                        intent.putExtra("flag", "FRIEND");
                                        intent.putExtra("isfromGp", true);
                                        activity.startActivityForResult(intent, 801);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("网络错误");
            }
        });
        return stringRequest;
    }


    /**
     * Builds the user-info request for username; the caller must queue it. On a response with
     * result "1" and data.uid, it builds the relation request for that uid and queues it on the
     * shared Volley queue, so a single call chains into opening MemberDescActivity.
     */
    public MyStringObjectRequest initStringRequestUserInfo(String username) {
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/userInfo&username=" + URLEncoder.encode(username) + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("MemberDesc", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The result is checked only after data is present, so a response
                            // without data is ignored whatever its result.
                            if (jsonObject.has("result")) {
                                if (jsonObject.has("data")) {
                                    ResponseMeg responseMeg = new ResponseMeg();
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                    responseMeg.setResult(jsonObject.getString("result"));
                                    if (jsonObject.has("msg")) {
                                        responseMeg.setMsg(jsonObject.getString("msg"));
                                    }
                                    if ("1".equals(responseMeg.getResult())) {
                                        if (jsonObject1.has("uid")) {

                                            final String toeuid = jsonObject1.getString("uid");
                                            MyStringObjectRequest stringREquest = initStringRequestrelationsheap(toeuid, username);
                                            // The tag lets the owner cancel this chained request
                                            // by tag on the shared queue.
                                            stringREquest.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
                                            //设置重试次数
                                            stringREquest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                                            HelperVolley.getInstance().getRequestQueue().add(stringREquest);


                                        }


                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UtilLog.e("亲，网络不给力哟。。");
            }
        });
        return stringRequest;
    }


    /**
     * Clears images in place; this throws if the adapter was built with the three-argument
     * constructor, which leaves images null.
     */
    private void setImageList() {
        images.clear();
    }


    /**
     * 动态生成节点
     */
    private View dynamicCreateView(int position) {
        // Each branch inflates with a null parent, so root layout params from the XML are not
        // applied until the list attaches the row.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_TEXT_RECV:
                return inflater.inflate(R.layout.chat_listitem_other, null);
            case TYPE_TEXT_SEND:
                return inflater.inflate(R.layout.chat_listitem_me, null);
            case TYPE_IMAGE_RECV:
                return inflater.inflate(R.layout.chat_item_pic_left, null);
            case TYPE_IMAGE_SEND:
                return inflater.inflate(R.layout.chat_item_pic_right, null);
            case TYPE_FILE_RECV:
                break;
            case TYPE_FILE_SEND:
                break;
            case TYPE_SOUND_RECV:
                return inflater.inflate(R.layout.chat_listitem_sound_other, null);
            case TYPE_SOUND_SEND:
                return inflater.inflate(R.layout.chat_listitem_sound_me, null);
            case TYPE_GROUP_TIPS:
                return inflater.inflate(R.layout.group_tips, null);
            case TYPE_VIDEO_RECV:
                break;
            case TYPE_VIDEO_SEND:
                break;
            case TYPE_HONGBAO_SEND:
                return inflater.inflate(R.layout.chat_hongbao_me, null);
            case TYPE_HONGBAO_RECV:
                return inflater.inflate(R.layout.chat_hongbao_other, null);
        }
        // Reached for the file and video types, their break cases and any unknown code, including
        // the -1 that getItemViewType returns.
        return inflater.inflate(R.layout.chat_listitem_other, null);
    }

}
