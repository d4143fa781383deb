/*
 * Screen for writing a reply, a new thread or an edit of an existing thread; the flag extra picks
 * the mode and it defaults to reply. Each picked image goes into the text box as an ImageSpan
 * whose text is the local file path, and its upload starts at once. A returned attachment id is
 * stored in map under that path, while uploading tracks unfinished uploads. On send, getEditText
 * turns the spans back into text: uploaded images become [attach] markers, images from the loaded
 * thread become their original img tags, and any others are dropped. The text then goes by GET
 * request to the reply, new-thread or edit-save endpoint, and a success response closes the
 * screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.dialog.BanKuaiPopWindow;
import com.obtania.forummaoyt.ui.widget.htmltext.HtmlImageLoader;
import com.obtania.forummaoyt.ui.widget.htmltext.HtmlText;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复或编辑等入口
 */
public class ActivityEditor extends ParentActivity {

    private EditText subjectEdit, contentEdit;
    private ScrollView scrollView;
    private ImageView belowImage;
    private SpannableString msp;
    /**
     * Rebuilt on each send from the images still in the text that finished uploading.
     * initStringRequestReplyGet reads it to build the aid parameter, so it must be set before that
     * call.
     */
    private ArrayList<String> ids; //已上传图片的id
    /**
     * Maps a local image path, which is also the text under its ImageSpan, to the attachment id
     * its upload returned. Upload responses fill it; the send click and getEditText read it.
     */
    private ConcurrentHashMap<String, String> map; //临时的
    /**
     * A path is added when its upload starts and removed on that upload's response or error. Send
     * is refused while any image in the text is still listed here.
     */
    private ArrayList<String> uploading = new ArrayList<>(); //正在上传的图片
    private RequestQueue requestQueue;
    private Dialog dialog;
    private LinearLayout backLayout;
    private TextView send, titleText, bankauiTv;
    private InputMethodManager imm;//输入法管理器
    /**
     * Filled from intent extras of the same names. pid stays empty unless passed and is the post
     * id sent when saving an edit; requet is sent as repquote with a reply.
     */
    private String fid, tid, requet, hintext, pid = "";
    /**
     * Any value other than these three keeps the default layout, and sendAll then sends nothing.
     */
    private String flag = "reply"; //reply 回复,newnote新帖,alternote编辑帖子
    private RelativeLayout righttoptextLayout, bankuaiLayout;
    private ArrayList<String> imagelist;
    private String fname = "";
    /**
     * Parallel to existsIds: both are filled by getImageUrlsIncludeImg when a thread is loaded for
     * editing. This one holds the full img tags of the message, and existsIds holds each tag's
     * offset in the message with all earlier tags removed.
     */
    private ArrayList<String> existsImage;  //编辑发的时候存储原来的图片
    private ArrayList<Integer> existsIds;  //存储原图片的位置
    private ImageView bnankuaiIv;
    private BanKuaiPopWindow banKuaiPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before initData runs, because initData reads the intent and configures
        // those views for the chosen mode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layouteditor);
        initViews();
        initData();
    }

    /**
     * Binds the views and wires the listeners. The forum popup is created here, but initData later
     * decides whether the forum row is shown at all.
     */
    private void initViews() {
        //顶部的回退按钮和发表按钮
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        send = (TextView) findViewById(R.id.right_tv);
        contentEdit = (EditText) findViewById(R.id.edit);
        belowImage = (ImageView) findViewById(R.id.chooseimage);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        subjectEdit = (EditText) findViewById(R.id.subject);
        titleText = (TextView) findViewById(R.id.title);
        //版块
        bankuaiLayout = (RelativeLayout) findViewById(R.id.bankaui_layout);
        bankauiTv = (TextView) findViewById(R.id.bnankuai_tv);
        bnankuaiIv = (ImageView) findViewById(R.id.bnankuai_iv);
        righttoptextLayout = (RelativeLayout) findViewById(R.id.right_top_text_layout); //发表按钮

        //选择图片监听
        belowImage.setOnClickListener(onClickListener);
        //输入框外层，用来弹起键盘
        scrollView.setOnClickListener(onClickListener);
        //后退
        backLayout.setOnClickListener(onClickListener);
        //发表、回复、编辑帖子
        send.setOnClickListener(onClickListener);
        //触摸输入框外层时弹出软键盘
        scrollView.setOnTouchListener((v, event) -> {
            contentEdit.requestFocus(); //EditText获取焦点
            imm.showSoftInput(contentEdit, 0); //显示出输入键盘
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls and
            // still receives its click.
            return false;
        });

        banKuaiPopWindow = new BanKuaiPopWindow(this);
        // Choosing a forum in the popup sets fid, which is then used by a new thread and by image
        // uploads.
        banKuaiPopWindow.setOnClickBack(forum -> {
            fid = forum.getFid();
            bankauiTv.setText(forum.getName());
        });

        bankuaiLayout.setOnClickListener(v -> {
            // The popup toggles only in new-thread mode. The arrow turns to 0 while the popup
            // shows, and the dismiss listener turns it back to 180.
            if ("newnote".equals(flag)) {
                if (banKuaiPopWindow.isShowing()) {
                    banKuaiPopWindow.dismiss();
                } else {
                    banKuaiPopWindow.showAsDropDown(bankuaiLayout);
                    bnankuaiIv.setRotation(0);
                }
            }
        });
        banKuaiPopWindow.setOnDismissListener(() -> {
            bnankuaiIv.setRotation(180);
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Reads the extras first, then sets up the request queue, loading dialog and keyboard
        // manager before branching on flag. The alternote branch calls getThread, which needs
        // requestQueue and dialog to be set already.
        Intent intent = getIntent();
        //获取传递过来的值
        if (intent.hasExtra("fid")) {
            fid = intent.getStringExtra("fid");
        }
        if (intent.hasExtra("tid")) {
            tid = intent.getStringExtra("tid");
        }
        if (intent.hasExtra("requet")) {
            requet = intent.getStringExtra("requet");
        }
        if (intent.hasExtra("flag")) {
            flag = intent.getStringExtra("flag");
        }
        if (intent.hasExtra("hintext")) {
            hintext = intent.getStringExtra("hintext");
        }
        if (intent.hasExtra("pid")) {
            pid = intent.getStringExtra("pid");
        }
        if (intent.hasExtra("fname")) {
            fname = intent.getStringExtra("fname");
        }
        //初始化网络访问对象
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        //显示正在加载的效果
        dialog = Util.creatloaddialog(this, "");
        //获取整个屏幕尺寸的对象
        DisplayMetrics displayMetrics = new DisplayMetrics();
        //获取默认的屏幕对象
        Display display = getWindowManager().getDefaultDisplay();
        //获取度量信息给matrics赋值
        display.getMetrics(displayMetrics);
        //初始化输入法管理器
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hintext != null) {
            contentEdit.setHint(hintext);
        }

        //存储添加图片和id
        map = new ConcurrentHashMap<>();
        //存储编辑中图片来判断是否替换
        existsImage = new ArrayList<>();
        //存储编辑中图片的位置
        existsIds = new ArrayList<>();

        // Mode decides the title text and whether the subject field and forum row are shown;
        // sendAll later branches on the same values.
        if ("reply".equals(flag)) {//回复
            titleText.setText("回复");
            subjectEdit.setVisibility(View.GONE);
            bankuaiLayout.setVisibility(View.GONE);
        } else if ("newnote".equals(flag)) {//新帖
            titleText.setText("发表新帖");
            subjectEdit.setVisibility(View.VISIBLE);
            bankuaiLayout.setVisibility(View.VISIBLE);
            // New-thread mode overrides any fid and fname passed in and disables the forum row.
            fid = "187";
            fname = "外贸旺站";
            bankuaiLayout.setEnabled(false);
            if (!TextUtils.isEmpty(fname))
                bankauiTv.setText(fname);
            else bankauiTv.setText("请选择板块");
        } else if ("alternote".equals(flag)) {//帖子编辑
            titleText.setText("发表新帖");
            subjectEdit.setVisibility(View.VISIBLE);
            bankuaiLayout.setVisibility(View.VISIBLE);
            // Edit mode hides the arrow, and getThread fills the title, forum and body from the
            // server.
            bnankuaiIv.setVisibility(View.INVISIBLE);
            getThread(tid);
        }

        //发送按钮显示
        send.setText("发表");
        send.setTextColor(getResources().getColor(R.color.login_bt));
        righttoptextLayout.setVisibility(View.VISIBLE);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * One handler serves the back, send and image buttons, dispatched by view id. The scroll view
     * also has this handler, but its id matches no case.
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.back_layout: //返回键
                finish();
                break;
            case R.id.right_tv: //发送按钮
                //隐藏键盘
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                String title = subjectEdit.getText().toString();
                String content = contentEdit.getText().toString();
                // A title is required only when the title field is visible, which is the case for
                // new threads and edits.
                if (subjectEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(title)) {
                    Toast.makeText(this, "主题为空不能发送噢~", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "内容为空不能发送噢~", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sending is refused while any image still in the text is uploading, so its id
                // cannot be missing from ids. Images already removed from the text do not block
                // sending.
                for (String path : getImagePath(contentEdit)) {
                    if (uploading.contains(path)) {
                        Toast.makeText(this, "图片正在上传，请稍候~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // ids is rebuilt from the images now in the text, in the order getSpans returns
                // them. Images with no map entry, because their upload failed or returned no
                // usable id, are left out. Example: two images in the text, only the first
                // uploaded with id 5012, gives ids [5012].
                ids = new ArrayList<>();
                imagelist = getImagePath(contentEdit);
                for (String path : imagelist) {
                    if (map.containsKey(path)) //已上传的图片加入id集合
                        ids.add(map.get(path));
                }
                sendAll(); //发送帖子
                break;
            case R.id.chooseimage: //选择图片按钮
                // When permissions are still needed, onRequestPermissionsResult opens the picker
                // later, and only if every requested permission was granted.
                if (!PermissionUtil.isNeedRequestPermission(ActivityEditor.this)) {
                    selectPic();
                }
                break;
        }
    };

    //发送并更新帖子
    private void sendAll() {
        //将图片替换为附件标记后的内容
        String content = getEditText(contentEdit, ids);
        // The text is converted once, then routed by flag: reply and newnote both go through
        // initStringRequestReplyGet, and alternote goes through saveThread. The encoding exception
        // those calls may throw is caught here and only printed.
        try {
            String title = null;
            if ("reply".equals(flag)) { //回复
                //回复时上传文字和图片
                initStringRequestReplyGet(content);
            } else if ("newnote".equals(flag)) { //新帖
                // An empty fid stops the send with a prompt, before any request is made.
                if (TextUtils.isEmpty(fid)) {
                    Toast.makeText(this, "请选择板块", Toast.LENGTH_SHORT).show();
                    return;
                }
                initStringRequestReplyGet(content);
            } else if ("alternote".equals(flag)) { //编辑帖子
                title = subjectEdit.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checked again because content here is the converted text. A body made only of
                // images that have neither an id nor a source becomes empty after conversion.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "帖子内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveThread(pid, content, title); //保存帖子
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取帖子所有文本
     */
    private void getThread(String tid) {
        // Loads the thread by tid using the cached auth value and user id. The loading dialog
        // shown here is dismissed on both the response and the error path.
        if (dialog != null && !isFinishing()) dialog.show();
        StringBuilder stringBuilder = new StringBuilder(UtilString.GET_MY_THREAD);
        stringBuilder.append("&tid=").append(tid)
                .append("&ec_auth3=").append(LocalApplication.cache.getAsString("EC_AUTH3"))
                .append("&ec_uid=").append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest myStringRequest = new MyStringObjectRequest(stringBuilder.toString(), response -> {
            if (dialog != null && !isFinishing()) dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Only result 1 with data updates the form. Any other response leaves the form as
                // it was and shows no message.
                if (jsonObject.has("result") && 1 == jsonObject.optInt("result")) {
                    if (jsonObject.has("data")) {
                        jsonObject = jsonObject.optJSONObject("data");
                        if (jsonObject.has("fid")) {
                            fid = jsonObject.optString("fid");
                        }
                        if (jsonObject.has("forum_name")) {
                            bankauiTv.setText(jsonObject.optString("forum_name"));
                        }
                        if (jsonObject.has("subject")) {
                            subjectEdit.setText(jsonObject.optString("subject"));
                        }
                        if (jsonObject.has("message")) {
                            String content = jsonObject.optString("message");
                            // Records the original img tags and their positions before the message
                            // is rendered, so getEditText can later restore the tags of images
                            // still in the text.
                            existsImage = getImageUrlsIncludeImg(content);
                            HtmlImageLoader htmlImageLoader = new HtmlImageLoader() {
                                @Override
                                public void loadImage(String url, final Callback callback) {
                                    // Every occurrence of https in the URL becomes http, then
                                    // Glide loads it as a bitmap and the callback receives either
                                    // the bitmap or a failure.
                                    url = url.replace("https", "http");
                                    Glide.with(ActivityEditor.this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            callback.onLoadComplete(bitmap);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            callback.onLoadFailed();
                                        }
                                    });
                                }

                                @Override
                                public Drawable getDefaultDrawable() {
                                    return null;
                                }


                                @Override
                                public Drawable getErrorDrawable() {
                                    return null;
                                }

                                @Override
                                public boolean fitWidth() {
                                    return false;
                                }

                                @Override
                                public int getMaxWidth() {
                                    return 0;
                                }
                            };
                            // HtmlText renders the HTML, images included, into the body field.
                            HtmlText.from(content)
                                    .setImageLoader(htmlImageLoader)
                                    .into(contentEdit);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing the response or filling the form shows a
                // load-failure toast.
                e.getMessage();
                Toast.makeText(ActivityEditor.this, "帖子加载失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // A network error only closes the dialog, so the form stays unfilled.
            if (dialog != null && !isFinishing()) dialog.dismiss();
        });
        myStringRequest.setShouldCache(false);
        myStringRequest.setTag("getThraed");
        requestQueue.add(myStringRequest);
    }

    //获取文本中所有图片标签，并记录其位置
    private ArrayList<String> getImageUrlsIncludeImg(String html) {
        // Returns each full img tag in order. It also appends to existsIds each tag's offset with
        // all earlier tags removed: the first tag keeps its own index, and each later tag gets its
        // index minus the summed length of the earlier tags. Example: in "ab<img x>cd<img y>" the
        // first tag is at 2 with length 7, and the second is at 11, stored as 11 - 7 = 4, its
        // position in "abcd".
        List<String> imgUrls = new ArrayList<>();
        // Matches img or IMG, then whitespace, then any characters up to the first >.
        String regex = "<(img|IMG)\\s+([^>]*)>";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(html);
        int index = 1;
        int tempLength = 0;
        while (m.find()) {
            String temp = m.group(0).trim();
            imgUrls.add(temp);
            if (index == 1) {
                int indexH = html.indexOf(temp);
                existsIds.add(indexH);
                tempLength = temp.length();
            } else {
                int indexh = html.indexOf(temp) - tempLength;
                tempLength += temp.length();
                existsIds.add(indexh);
            }
            index++;
        }
        return (ArrayList<String>) imgUrls;
    }

    /**
     * 替换尾部图片和地址
     */
    private String getLastAlterNoteContent(String s) {
        // Undoes the tag removal on plain text by inserting each stored tag at its stored offset,
        // shifted by the length already inserted. Example: s "abcd", offsets [2, 4], tags of
        // length 7: the first goes in at 2, the second at 4 + 7 = 11, the end. Returns s
        // unmodified when s, the offsets or the tags are empty, or when an offset exceeds the
        // length of s.
        String tempS = "";
        if (TextUtils.isEmpty(s))
            return s;
        if (existsIds == null || existsIds.size() <= 0)
            return s;
        if (existsImage == null || existsImage.size() <= 0)
            return s;
        int tempLenth = 0;
        for (int i = 0; i < existsIds.size(); i++) {
            int index = existsIds.get(i);
            if (s.length() < index)
                return s;
            String t = existsImage.get(i);
            if (i == 0) {
                tempS = s.substring(0, index) + t + s.substring(index);
            } else {
                tempS = tempS.substring(0, index + tempLenth) + t + tempS.substring(index + tempLenth);
            }
            tempLenth += t.length();
        }
        return tempS;
    }

    // 获取EditText中图片的全路径
    private ArrayList<String> getImagePath(EditText et_content) {
        // Returns the text under each ImageSpan; for images added by appendImage that text is the
        // local file path. Used both for the upload check and to collect ids.
        Editable text = et_content.getText();
        ArrayList<String> paths = new ArrayList<>();

        int start = 0;
        int end = text.length();
        ImageSpan[] imageSpans = text.getSpans(start, end, ImageSpan.class);
        for (ImageSpan imageSpan : imageSpans) {
            int s = text.getSpanStart(imageSpan);
            int e = text.getSpanEnd(imageSpan);
            String imagePath = text.toString().substring(s, e);
            paths.add(imagePath);
        }
        return paths;
    }

    // 获取EditText中的字符串内容，图片替换为附件标记或原图片标签
    public String getEditText(EditText et_content, ArrayList<String> ids) {

        // 获取EditText内容
        Editable text = et_content.getText();
        // Builds the text to send. A span text found in map becomes [attach]id[/attach], replacing
        // every occurrence of that text. Otherwise a span with a source is swapped for the
        // original tag in existsImage, once for each stored tag containing that source, and a span
        // without a source is deleted. Example: span text /sdcard/a.png mapped to 5012 becomes
        // [attach]5012[/attach].
        String content = text.toString();

        // 分析文本中包含的所有图片,替换为附件标记
        ImageSpan[] imageSpans = text.getSpans(0, text.length(), ImageSpan.class);
        for (ImageSpan imageSpan : imageSpans) {
            int s = text.getSpanStart(imageSpan);
            int e = text.getSpanEnd(imageSpan);
            String path = text.toString().substring(s, e);//获取路径
            // getSource is the source string the span was built with. Spans made by appendImage
            // use the drawable-only constructor and have none, so an unuploaded local image falls
            // to the deletion branch.
            String s1 = imageSpan.getSource();//获取地址原图
            if (map.containsKey(path)) {//找到路径
                String id = map.get(path);
                content = content.replace(path, "[attach]" + id + "[/attach]");
            } else {
                if (!TextUtils.isEmpty(s1)) {
                    for (int i = 0; i < existsImage.size(); i++) {
                        String eir = existsImage.get(i);
                        if (eir.contains(s1)) {
                            content = content.replaceFirst(path, eir);
                        }
                    }
                } else content = content.replace(path, "");//替换为空
            }
        }
        return content;
    }

    /**
     * 保存帖子
     */
    private void saveThread(String pid, String content, String title) throws UnsupportedEncodingException {
        // Sends the edit as a single GET URL with message and subject URL-encoded as UTF-8. Result
        // 1 closes the screen, any other result shows the server msg, and a network error only
        // hides the dialog.
        if (dialog != null && !isFinishing()) dialog.show();
        StringBuilder stringBuilder = new StringBuilder(UtilString.POST_EDIT_SAVE);
        stringBuilder.append("&pid=").append(pid)
                .append("&message=").append(URLEncoder.encode(content, "utf-8"))
                .append("&subject=").append(URLEncoder.encode(title, "utf-8"))
                .append("&ec_auth3=").append(LocalApplication.cache.getAsString("EC_AUTH3"))
                .append("&ec_uid=").append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest myStringRequest = new MyStringObjectRequest(stringBuilder.toString(), s -> {
            if (dialog != null && !isFinishing()) dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.optInt("result")) {
                        finish();
                    } else {
                        Toast.makeText(ActivityEditor.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, volleyError -> {
            if (dialog != null && !isFinishing()) dialog.dismiss();
        });
        myStringRequest.setShouldCache(false);
        myStringRequest.setTag("saveThread");
        requestQueue.add(myStringRequest);
    }

    /**
     * 通过提交方式上传文字   //发送回复
     */
    public void initStringRequestReplyGet(String content) throws UnsupportedEncodingException {
        // Sends a reply when flag is reply and a new thread otherwise. Both go as GET URLs
        // carrying the cached auth value, the user id, the joined attachment ids and the UTF-8
        // encoded message.
        if (dialog != null && !isFinishing()) dialog.show(); //开启加载对话框
        // Joins ids with commas: [5012, 5013] gives 5012,5013, and no ids gives an empty aid.
        String aids = "";
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (i > 0) id = "," + id;
            aids += id;
        }
        MyStringObjectRequest myStringRequest;
        if ("reply".equals(flag)) { //回复
            StringBuilder stringBuilder = new StringBuilder("https://api.forum.example/index.php?r=forum/postReply");
            stringBuilder.append("&ec_auth3=").append(LocalApplication.cache.getAsString("EC_AUTH3"))
                    .append("&ec_uid=").append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid())
                    .append("&tid=").append(tid)
                    .append("&repquote=").append(requet)
                    .append("&aid=").append(aids)
                    .append("&message=").append(URLEncoder.encode(content, "utf-8"));

            // On result 1 a reply toast is built and the screen usually closes with result code
            // 123. Any other result toasts the server msg and leaves the screen open.
            myStringRequest = new MyStringObjectRequest(stringBuilder.toString(), response -> {
                if (dialog != null && !isFinishing()) dialog.dismiss(); //关闭加载对话框
                ResponseMeg vo = new ResponseMeg();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        vo.setResult(jsonObject.optString("result"));
                        if (jsonObject.has("msg")) {
                            vo.setMsg(jsonObject.optString("msg"));
                        }
                        if ("1".equals(vo.getResult())) {//发表成功
                            StringBuilder s = new StringBuilder("回复");
                            s.append(vo.getMsg()).append("  ");
                            // A data value other than an empty array can add the credit gain to
                            // the toast and can carry addgroup. Addgroup 1 with gcid returns gcid
                            // to the caller; addgroup 1 without gcid leaves the screen open; every
                            // other case finishes with an empty result intent.
                            if (jsonObject.has("data") && !"[]".equals(jsonObject.optString("data"))) {
                                jsonObject = jsonObject.optJSONObject("data");
                                if (jsonObject.has("extcredits1")) {
                                    String g = jsonObject.optString("extcredits1");
                                    if (jsonObject.has("extcredits2")) {
                                        String hy = jsonObject.optString("extcredits2");
                                        // The gain is appended only when both extcredits1 and
                                        // extcredits2 are present, and only extcredits1 is shown.
                                        s.append("恭喜您，威望+").append(g);
                                    }
                                }
                                if (jsonObject.has("addgroup")) {
                                    if (jsonObject.optString("addgroup").equals("1")) {
                                        if (jsonObject.has("gcid")) {
                                            String qid = jsonObject.optString("gcid");
                                            Toast.makeText(ActivityEditor.this, s.toString(), Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent();
                                            intent.putExtra("gcid", qid);
                                            setResult(123, intent);
                                            finish();
                                        }
                                    } else {
                                        Toast.makeText(ActivityEditor.this, s.toString(), Toast.LENGTH_SHORT).show();
                                        setResult(123, new Intent());
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(ActivityEditor.this, s.toString(), Toast.LENGTH_SHORT).show();
                                    setResult(123, new Intent());
                                    finish();
                                }
                            } else {
                                Toast.makeText(ActivityEditor.this, s.toString(), Toast.LENGTH_SHORT).show();
                                setResult(123, new Intent());
                                finish();
                            }
                        } else {
                            Toast.makeText(ActivityEditor.this, vo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace(); //发表失败
                }
            }, error -> {
                if (dialog != null && !isFinishing()) dialog.dismiss(); //关闭加载对话框
            });
        } else { //发表帖子
            // The title is read again from the field and sent together with fid, which holds the
            // chosen or preset forum.
            String title = subjectEdit.getText().toString();
            StringBuilder stringBuilder = new StringBuilder("https://api.forum.example/index.php?r=forum/newthread");
            stringBuilder.append("&ec_auth3=").append(LocalApplication.cache.getAsString("EC_AUTH3"))
                    .append("&ec_uid=").append(((User) (LocalApplication.cache.getAsObject("USER"))).getEc_uid())
                    .append("&fid=").append(fid)
                    .append("&aid=").append(aids)
                    .append("&subject=").append(URLEncoder.encode(title, "utf-8"))
                    .append("&message=").append(URLEncoder.encode(content, "utf-8"));
            myStringRequest = new MyStringObjectRequest(stringBuilder.toString(), response -> {
                ResponseMeg vo = new ResponseMeg();
                if (dialog != null && !isFinishing()) dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        vo.setResult(jsonObject.optString("result"));
                        if (jsonObject.has("msg")) {
                            vo.setMsg(jsonObject.optString("msg"));
                        }
                        if ("1".equals(vo.getResult())) { //发表成功
                            // Success with a data object toasts a credit message when both credit
                            // fields exist, then opens the thread page if addgroup or tid is
                            // present. Success without a data object leaves the screen open and
                            // shows no message.
                            if (jsonObject.optJSONObject("data") != null) {
                                jsonObject = jsonObject.optJSONObject("data");
                                if (jsonObject.has("extcredits1")) {
                                    String g = jsonObject.optString("extcredits1");
                                    if (jsonObject.has("extcredits2")) {
                                        String hy = jsonObject.optString("extcredits2");
                                        String s = "帖子审核未通过！";
                                        // check_state 30 gives the direct credit message, and 10
                                        // or 20 give the message that credit follows approval. Any
                                        // other value, including a missing one, keeps the
                                        // not-approved message.
                                        if (jsonObject.has("check_state")) {
                                            if (30 == jsonObject.optInt("check_state")) {
                                                s = "恭喜您，威望+" + g;
                                            } else if (10 == jsonObject.optInt("check_state") || 20 == jsonObject.optInt("check_state")) {
                                                s = "发帖ok，审核通过后威望+" + g;
                                            }
                                        }
                                        Toast.makeText(ActivityEditor.this, s, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // When addgroup exists the detail page opens regardless of its
                                // value, but the gcid and TID extras are added only when addgroup
                                // is 1.
                                if (jsonObject.has("addgroup")) {
                                    String s = jsonObject.optString("addgroup");
                                    Intent intent = new Intent(ActivityEditor.this, NoteDescActivity.class);
                                    if (s.equals("1")) {
                                        if (jsonObject.has("gcid")) {
                                            String qid = jsonObject.optString("gcid");
                                            intent.putExtra("gcid", qid);
                                        }
                                        if (jsonObject.has("tid")) {
                                            String tid = jsonObject.optString("tid");
                                            intent.putExtra("TID", tid);
                                        }
                                    }
                                    startActivity(intent);
                                    finish();
                                } else if (jsonObject.has("tid")) {
                                    String tid = jsonObject.optString("tid"); //帖子id，打开帖子详情
                                    Intent intent = new Intent(ActivityEditor.this, NoteDescActivity.class);
                                    intent.putExtra("TID", tid);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } else {
                            Toast.makeText(ActivityEditor.this, vo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                if (dialog != null && !isFinishing()) dialog.dismiss();
            });
        }
        // Caching is off and both branches share one request tag.
        myStringRequest.setShouldCache(false);
        myStringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
        requestQueue.add(myStringRequest);
    }

    /*
     * 发送图片给服务器
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 66 carries the chosen paths in outputList. Each path is inserted into the
        // text and marked as uploading before its upload is queued, so a send made mid-upload is
        // refused.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 66: //相册选择完成碼
                    List<String> paths = (List<String>) data.getSerializableExtra("outputList");
                    for (String path : paths) {
                        appendImage(contentEdit, path); //将图片添加到编辑框
                        uploading.add(path);
                        MultipartRequest multipartRequest = initMultipartRequestUploadImg(path); //上传图片
                        multipartRequest.setShouldCache(false);
                        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //添加图片到EditText
    private void appendImage(EditText et, String str) {

        // 获取一个图片对象
        ImageLoader imageLoader = ImageLoader.getInstance();
        Bitmap bmp = imageLoader.loadImageSync("file://" + str);
        // 获取资源图片
        Resources res = getApplicationContext().getResources();
        // 获取图片资源
        Drawable drawable = new BitmapDrawable(res, bmp);
        // The span covers the whole path string, making the path the span text that getImagePath
        // and getEditText read back.
        msp = new SpannableString(str);
        int widthPixels = et.getWidth(); //其中的图片大小
        if (bmp != null) {
            // Bounds are 300 by 450 whether or not the bitmap loaded; the span is then inserted at
            // the cursor.
            drawable.setBounds(0, 0, 300, 450);
        } else {
            drawable.setBounds(0, 0, 300, 450);
        }
        ImageSpan span = new ImageSpan(drawable);
        msp.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.getEditableText().insert(et.getSelectionStart(), msp);
    }

    /**
     * 发送图片到服务器
     */
    public MultipartRequest initMultipartRequestUploadImg(String str) {
        // Builds the upload request for one local path; the caller adds it to the queue.
        MultipartRequest multipartRequest = new MultipartRequest("https://api.forum.example/index.php?r=forum/uploadImg",
                response -> {
                    // The path leaves uploading first on every response and on every error, so a
                    // finished upload never blocks sending.
                    uploading.remove(str);
                    // A body containing result is treated as a JSON message and stores no id. Any
                    // other body is expected to be the bare id.
                    if (response.contains("result")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")) {
                                String result = jsonObject.optString("result");
                                if (jsonObject.has("msg")) {
                                    String result1 = jsonObject.optString("msg");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("id", response);
                        int imageId;
                        try {
                            imageId = Integer.valueOf(response); //服务器成功返回id才加载到页面
                        } catch (NumberFormatException e) {
                            imageId = 0;
                        }
                        // Only a numeric id above 1000 is stored: body 5012 maps the path to
                        // "5012", while a non-numeric body becomes 0 and is only logged.
                        if (imageId > 1000) {
                            map.put(str, response); //添加到图片集合
                        } else {
                            Log.e("id", "图片上传失败");
                        }
                    }
                    UtilLog.e("response:" + response);
                },
                error -> {
                    uploading.remove(str);
                    Toast.makeText(ActivityEditor.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                });
        MultipartEntity multipartEntity = multipartRequest.getMultiPartEntity();
        // The form parts carry the cached auth value, fid when it is set, the user id and a fixed
        // version field.
        multipartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        if (fid != null) {
            multipartEntity.addStringPart("fid", fid);
        }
        multipartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multipartEntity.addStringPart("version", "2.0");
        // 压缩
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + str);
        // The file is loaded again, compressed by UtilPicture.comp, and sent as PNG bytes in the
        // part named file.
        Bitmap bitmap1 = UtilPicture.comp(bitmap);
        // 参数文件名，文件流，图片上传到服务器文件名，
        multipartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(bitmap1), "imagename.png");
        // A 10 second timeout with no retries, so a slow upload fails once and releases its path.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        return multipartRequest;
    }

    /**
     * Opens the picker only when every result is granted. With an empty permissions array the loop
     * never runs, so the picker opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { //不成功跳出循环
                granted = false;
                break;
            }
        }
        if (granted) {
            selectPic(); //执行对应操作
        }
    }

    //上传图片操作
    private void selectPic() {
        ImageSelectorActivity.start(this, 4, 1, true, true, false);
    }

    /**
     * Back closes the screen here, and the event is still passed on to the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); //模拟点击返回按钮
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A dialog still showing is dismissed on destroy, so its window is not left attached to the
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
