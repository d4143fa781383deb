/*
 * Lets the user write a new forum thread, or a reply to a given post when started with the flag
 * extra "REPLY", and attach optional pictures. Pressing the send icon copies the text fields. It
 * then either sends the thread or reply request at once, or starts one CompTask per picked image.
 * Each task decodes and compresses its image off the main thread and queues a multipart upload.
 * Each upload that answers with a numeric id adds it to aidArrayList, and the upload that makes
 * that list as long as arrayList builds and queues the text request with the joined ids. The
 * loading dialog, the request fields and both lists are shared by these callbacks, which run on
 * the main thread.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Views are bound in initView and the response holder is created in initDataObject. The forum and
 * thread ids, the flag and the quoted post come from the starting intent in onCreate.
 */
public class NoteNewActivity extends ParentActivity implements IViews,View.OnClickListener {
    private TextView connect;
    private ConnectionChangeReceiver myReceiver;
    private ResponseMeg responseMeg;
    private MultipartRequest multipartRequest;
    private MyStringObjectRequest stringRequest;
    private ImageView titleimage;
    private TextView titletext;
    private ImageView newnote;
    private EditText subject;
    private EditText content;
    private TextView notename;
    private ImageView imageview;
    private Dialog dialog;
    private ManagerToast managerToast;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Forum id from the intent; it is sent with new threads and with every image upload.
     */
    private String fid;
    private String fname;

    /**
     * Uris of the pictures picked for attachment, shown by GridViewAdapter. The list is created at
     * the end of onCreate, grown in onActivityResult and shrunk by the grid's close buttons.
     */
    private ArrayList<Uri> arrayList;
    private GridViewAdapter gridViewAdapter;

    /**
     * Attachment ids returned by the upload endpoint, in arrival order. The list is cleared on
     * each send, so ids from an earlier attempt are not sent again.
     */
    private ArrayList<String> aidArrayList = new ArrayList<>();

    /**
     * Snapshots of the subject and message taken when send is pressed; the request builders encode
     * these instead of reading the EditTexts again.
     */
    private String subjectstr;
    private String contentstr;

    private Uri uri;
    /**
     * Credit values read from a successful response: extcredits1 is shown in the toast, and
     * extcredits2 is only stored.
     */
    private String extcredits1;
    private String extcredits2;
    private CardView cardview;
    private SimpleDraweeView photo;
    private ImageView masterimage;
    private TextView master;
    private TextView time;
    private TextView floor;
    private TextView nametext;
    /**
     * Details of the post being replied to, passed in the intent and shown in the card above the
     * reply box.
     */
    private String floorcontent;
    private String floorname;
    private String floortime;
    private String floorurl;
    private String floornum;
    private WebView webcontent;
    /**
     * Mode switch: "REPLY" selects the reply layout and the postReply request; any other value,
     * including null, selects the new-thread request.
     */
    private String flag;
    /**
     * pid is sent as repquote and tid as the thread id of a reply; both stay null unless the
     * intent supplies them.
     */
    private String pid;
    private String tid;

    /**
     * Creates the holder that the response listeners fill with the server's result code and
     * message.
     */
    @Override
    public void initDataObject() {
        responseMeg=new ResponseMeg();
    }

    /**
     * Binds the layout's views and listeners and prepares the toast manager and a loading dialog.
     * onCreate uses these views right after this call, so it must run after setContentView.
     */
    @Override
    public void initView() {
        titleimage= (ImageView) findViewById(R.id.titleimage);
        titletext= (TextView) findViewById(R.id.titletext);
        newnote= (ImageView) findViewById(R.id.newnote);
        subject= (EditText) findViewById(R.id.subject);
        content= (EditText) findViewById(R.id.content);
        notename= (TextView) findViewById(R.id.notename);
        imageview= (ImageView) findViewById(R.id.imageview);
        connect=(TextView)findViewById(R.id.connect);

        cardview=(CardView)findViewById(R.id.card_view);
        photo = (SimpleDraweeView) findViewById(R.id.photo);
        masterimage= (ImageView) findViewById(R.id.masterimage);
        master=(TextView)findViewById(R.id.master);
        time=(TextView)findViewById(R.id.time);
        floor=(TextView)findViewById(R.id.floor);
        nametext=(TextView)findViewById(R.id.nametext);
        webcontent=(WebView)findViewById(R.id.webcontent);

        titleimage.setOnClickListener(this);
        newnote.setOnClickListener(this);
        imageview.setOnClickListener(this);

        managerToast=ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog=ManagerLodingDialog.getInstance();
        dialog=managerLodingDialog.createLoadingDialog(this);
        dialog.setCanceledOnTouchOutside(true);


        //push down keyboard
        titletext.setFocusable(true);
        // Giving focus to the non-editable title text keeps the subject and content fields from
        // taking focus when the screen opens.
        titletext.setFocusableInTouchMode(true);
        titletext.requestFocus();//获取焦点
        titletext.requestFocusFromTouch();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        // Handles the three clickable views: the picture picker, send, and back.
        switch (v.getId()){
            case R.id.imageview:
                // Starts picture selection; the chosen image comes back through onActivityResult.
                UtilPicture.pictrueSelect(this);
                break;
            case R.id.newnote:
                // A fresh loading dialog is made for each send and replaces the field, so later
                // dismiss calls act on the dialog shown here.
                managerLodingDialog=ManagerLodingDialog.getInstance();
                dialog=managerLodingDialog.createLoadingDialog(this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                if (subject.getText()!=null) {
                    subjectstr=subject.getText().toString();
                }
                if (content.getText()!=null){
                    contentstr=content.getText().toString();
                }
                aidArrayList.clear();
                // With pictures, sending waits for the uploads: each CompTask index selects one
                // uri, and the listener of the last successful upload sends the text request.
                // Without pictures, the text request goes out at once.
                if (arrayList.size()!=0){
                    for (int i=0;i<arrayList.size();i++){
                        new CompTask(i).execute();
                    }
                }else {
                    try {
                        if ("REPLY".equals(flag)){
                            stringRequest=initStringRequestReplyGet();
                            // A 5000 ms timeout, zero retries and a backoff of 1.0 mean the
                            // request is tried only once.
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                    0,
                                    1.0f));
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        }else {
                            stringRequest=initStringRequestGet();
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                    0,
                                    1.0f));
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.titleimage:
                // Back also reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Builds the new-thread GET request. Each id is joined with a leading comma, so
     * ["1234","1250"] becomes ",1234,1250", and an empty list gives an empty aid value. Subject
     * and message are URL-encoded as UTF-8, while the cached auth token and the cached user's
     * ec_uid are appended as they are. It must run after onClick has set subjectstr and
     * contentstr.
     */
    public MyStringObjectRequest initStringRequestGet() throws UnsupportedEncodingException {
        StringBuilder aidbuffer=new StringBuilder();
        if (aidArrayList!=null&&aidArrayList.size()!=0){
            for (int i = 0; i < aidArrayList.size(); i++) {
                aidbuffer.append(",");
                aidbuffer.append(aidArrayList.get(i));
            }
        }else {
            aidbuffer.append("");
        }

        return new MyStringObjectRequest(
                "http://api.forum.example/index.php?r=forum/newthread"
                        +"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")
                        +"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                        +"&fid="+fid
                        +"&aid="+aidbuffer.toString()
                        +"&subject="+ URLEncoder.encode(subjectstr,"utf-8")
                        +"&message="+ URLEncoder.encode(contentstr,"utf-8"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing, so it closes even when the body
                        // is not JSON.
                        dialog.dismiss();
                        try {
                            JSONObject responseobject=new JSONObject(response);
                            if (responseobject.has("result")){
                                responseMeg.setResult(responseobject.getString("result"));
                                if (responseobject.has("msg")){
                                    responseMeg.setMsg(responseobject.getString("msg"));
                                }

                                // Success is the string "1". The screen closes only when data
                                // holds both extcredits1 and extcredits2; for example,
                                // {"extcredits1":"2","extcredits2":"5"} shows a toast ending in 2
                                // and then finishes. A success without those keys leaves the
                                // screen open, and any other result shows the server's msg.
                                if ("1".equals(responseMeg.getResult())){
                                    if (responseobject.has("data")){
                                        JSONObject jsonObject=responseobject.getJSONObject("data");
                                        if (jsonObject.has("extcredits1")){
                                            extcredits1=jsonObject.getString("extcredits1");
                                            if (jsonObject.has("extcredits2")){
                                                extcredits2=jsonObject.getString("extcredits2");
                                                managerToast.getCustomToast("恭喜您，威望+"+extcredits1).show();
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        }
                                    }
                                }else {
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures and error status codes both end here and show the same
                // generic network toast.
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
    }

    /**
     * Builds the reply GET request. It uses the same aid joining as initStringRequestGet and adds
     * the thread id tid and the quoted post id pid as repquote. Only the message is sent, since
     * the subject field is hidden in reply mode.
     */
    public MyStringObjectRequest initStringRequestReplyGet() throws UnsupportedEncodingException {
        StringBuilder aidbuffer=new StringBuilder();
        if (aidArrayList!=null&&aidArrayList.size()!=0){
            for (int i = 0; i < aidArrayList.size(); i++) {
                aidbuffer.append(",");
                aidbuffer.append(aidArrayList.get(i));
            }
        }else {
            aidbuffer.append("");
        }

        return new MyStringObjectRequest(
                "http://api.forum.example/index.php?r=forum/postReply"
                        +"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")
                        +"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                        +"&tid="+tid
                        +"&aid="+aidbuffer.toString()
                        +"&repquote="+pid
                        +"&message="+ URLEncoder.encode(contentstr,"utf-8"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~"+response);
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            if (jsonObject.has("result")){
                                responseMeg.setResult(jsonObject.getString("result"));
                                if (jsonObject.has("msg")){
                                    responseMeg.setMsg(jsonObject.getString("msg"));
                                }
                                if ("1".equals(responseMeg.getResult())){
                                    // The toast text is built in this order: a reply prefix, the
                                    // server msg, then the credit prefix. extcredits1 is appended
                                    // only when both credit keys arrive.
                                    StringBuilder stringBuilder=new StringBuilder("回复");
                                    stringBuilder.append(responseMeg.getMsg());
                                    stringBuilder.append("  恭喜您，威望+");
                                    if (jsonObject.has("data")) {
                                        // getString returns the JSON text of data, so an empty
                                        // array reads as "[]". That case still counts as success
                                        // and finishes without a toast. A data object missing
                                        // either credit key leaves the screen open.
                                        if(!("[]".equals(jsonObject.getString("data")))) {
                                            JSONObject datajsonObject=jsonObject.getJSONObject("data");
                                            if (datajsonObject.has("extcredits1")){
                                                extcredits1=datajsonObject.getString("extcredits1");
                                                if (datajsonObject.has("extcredits2")){
                                                    extcredits2=datajsonObject.getString("extcredits2");
                                                    stringBuilder.append(extcredits1);
                                                    managerToast.getCustomToast(stringBuilder.toString()).show();
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }
                                        }else {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }else {
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
    }

    /**
     * Builds the upload of one image but does not queue it. Text parts carry the auth token, forum
     * id, user id and a version value. The image is decoded from the uri, shrunk by
     * UtilPicture.comp and sent as a PNG-typed file part. It returns null when the bitmap cannot
     * be read. Decoding runs on the calling thread, which is why CompTask calls this from
     * doInBackground.
     */
    public MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        MultipartRequest multipartRequest=new MultipartRequest(
                "http://api.forum.example/index.php?r=forum/uploadImg",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server answers either with JSON carrying result and msg, whose msg
                        // is shown, or with a bare number; the substring test checks for JSON
                        // first.
                        if (response.contains("result")){
                            try {
                                JSONObject responseobject=new JSONObject(response);
                                if (responseobject.has("result")) {
                                    responseMeg.setResult(responseobject.getString("result"));
                                }
                                if (responseobject.has("msg")) {
                                    responseMeg.setMsg(responseobject.getString("msg"));
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if (parseAid(response)>1000){
                            // a plain number above 1000 is the id of the uploaded attachment
                            managerToast.getCustomToast("上传成功！").show();
                            aidArrayList.add(response);
                            // Uploads finish in any order, and only the response that brings the
                            // id count up to the number of picked images sends the text request;
                            // with three images, the third stored id triggers it. A failed upload
                            // adds no id, so the count is never reached and the text request is
                            // not sent.
                            if (aidArrayList.size()==arrayList.size()){
                                try {
                                    if ("REPLY".equals(flag)){
                                        UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~回复帖子");
                                        stringRequest=initStringRequestReplyGet();
                                    }else {
                                        UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~新帖");
                                        stringRequest=initStringRequestGet();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The tag lets the request queue cancel this request by name.
                                stringRequest.setTag("NOTENEWACTIVITYSTRINGREQUEST");
                                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                        0,
                                        1.0f));
                                // The upload dialog is swapped for a new one shown during the text
                                // request; its listeners dismiss whichever dialog the field holds
                                // at that time.
                                dialog.dismiss();
                                managerLodingDialog=ManagerLodingDialog.getInstance();
                                dialog=managerLodingDialog.createLoadingDialog(NoteNewActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                            }
                        }else {
                            // A body that is neither JSON nor an id above 1000 is treated as a
                            // failed upload.
                            dialog.dismiss();
                            managerToast.getCustomToast("上传失败！").show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        // Parts are added to the request's own entity, so they are sent with it.
        MultipartEntity multipartEntity=multipartRequest.getMultiPartEntity();
        multipartEntity.addStringPart("ec_auth3",LocalApplication.cache.getAsString("EC_AUTH3"));
        multipartEntity.addStringPart("fid",fid);
        multipartEntity.addStringPart("ec_uid",((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multipartEntity.addStringPart("version","2.0");

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }
        bitmap = UtilPicture.comp(bitmap);
        multipartEntity.addBinaryPart("file","image/png", UtilPicture.Bitmap2Bytes(bitmap),"imagename.png");

        // Uploads get 10000 ms and no retries, twice the timeout of the text requests.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                1.0f));
        return multipartRequest;
    }

    /**
     * Runs initMultipartRequestUploadImg for one picked image on a background thread, because
     * decoding and compressing the bitmap is slow. It then queues the result on the main thread.
     * index is the position in arrayList read when the task runs.
     */
    private class CompTask extends AsyncTask<Void , Void , Void> {
        private int index;


        public CompTask(int index) {
            this.index = index;
        }

        private MultipartRequest request;

        @Override
        protected Void doInBackground(Void... voids) {
            request=initMultipartRequestUploadImg(arrayList.get(index));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Null means the image could not be decoded: the dialog closes and no request is
            // queued for this image.
            if (request == null) {
                dialog.dismiss();
                managerToast.getCustomToast("上传失败！").show();
                return;
            }
            // Kept in the field so onPause can see that an upload was started.
            multipartRequest=request;
            HelperVolley.getInstance().getRequestQueue().add(request);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            //用于调用系统的相机或者相册
            case 0://调用相机后返回
                if (resultCode == RESULT_OK) {
                    // A null intent is taken as a camera shot saved at UtilPicture.imageUri;
                    // otherwise the intent's data uri is used.
                    if (data!=null){
                        uri=data.getData();
                    }else {
                        uri=UtilPicture.imageUri;
                    }
                    arrayList.add(uri);
                    // The add button is disabled once five pictures are listed: sizes 0 to 4 keep
                    // it enabled, and 5 or more disable it.
                    if (arrayList.size()>4){
                        imageview.setEnabled(false);
                    }else {
                        imageview.setEnabled(true);
                    }
                    gridViewAdapter.notifyDataSetChanged();
                }
                break;
            case 9:
                uri=UtilPicture.pictrueCrop(this,data);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

        if(stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTEDESCACTIVITYSTRINGREQUEST");
        }
        if(multipartRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYMULTIPARTREQUEST");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver();//解除注册
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_note);

        registerReceiver();

        initView();
        initDataObject();
        initData();

        // Every extra is optional; a missing one leaves its field null and its view unchanged.
        Intent intent=getIntent();
        if (intent!=null){
            if (intent.getStringExtra("fid")!=null){
                fid=intent.getStringExtra("fid");
            }
            if (intent.getStringExtra("fname")!=null){
                fname=intent.getStringExtra("fname");
                notename.setText(fname);
            }
            if (intent.getStringExtra("flag")!=null){
                flag=intent.getStringExtra("flag");
                // Reply mode hides the subject, shows the quoted post card and the web content,
                // and keeps pid and tid for initStringRequestReplyGet.
                if ("REPLY".equals(flag)){
                    subject.setVisibility(View.GONE);
                    cardview.setVisibility(View.VISIBLE);
                    webcontent.setVisibility(View.VISIBLE);
                    content.setHint("回复内容");
                    if (intent.getStringExtra("TITLENAME")!=null){
                        titletext.setText(intent.getStringExtra("TITLENAME"));
                    }

                    if (intent.getStringExtra("pid")!=null){
                       pid=intent.getStringExtra("pid");
                   }
                    if (intent.getStringExtra("tid")!=null){
                        tid=intent.getStringExtra("tid");
                    }

                    if (intent.getStringExtra("floor")!=null){
                        floornum=intent.getStringExtra("floor");
                        // Floor "1" keeps the original-poster badge. Any other floor hides the
                        // badge and shows the number followed by a floor suffix.
                        if (!"1".equals(floornum)){
                            masterimage.setVisibility(View.GONE);
                            master.setVisibility(View.GONE);
                            floor.setText(floornum+"楼");
                        }
                    }
                    if (intent.getStringExtra("name")!=null){
                        floorname=intent.getStringExtra("name");
                        nametext.setText(floorname);
                    }
                    if (intent.getStringExtra("time")!=null){
                        floortime=intent.getStringExtra("time");
                        // The time may arrive as HTML; in that case the text of its span elements
                        // is shown, otherwise the raw string is shown.
                        if (floortime.contains("span")){
                            org.jsoup.nodes.Document document=Jsoup.parse(floortime);
                            time.setText(document.select("span").text());
                        }else {
                            time.setText(floortime);
                        }
                    }
                    if (intent.getStringExtra("content")!=null){
                        floorcontent=intent.getStringExtra("content");
                        //load postview html code
                        webcontent.getSettings().setLoadsImagesAutomatically(true); // set load image
                        WebSettings webSettings = webcontent.getSettings();
                        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                        webSettings.setJavaScriptEnabled(true); // support javascript
                        // setting cache util
                        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                        webSettings.setDomStorageEnabled(true);
                        // The post HTML goes through jsoup's relaxed safelist, which keeps common
                        // text and image markup and drops elements such as script. It is then
                        // loaded with no base URL.
                        webcontent.loadDataWithBaseURL(null, Jsoup.clean(floorcontent, Safelist.relaxed()), "text/html", "utf-8", null);
                    }else {
                        // Without content, the web view is cleared with an empty page.
                        webcontent.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    }
                    if (intent.getStringExtra("url")!=null){
                        floorurl=intent.getStringExtra("url");
                        // The poster's avatar loads through Fresco without progressive rendering,
                        // with a placeholder and focus-crop scaling; passing the old controller
                        // lets Fresco reuse it.
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(floorurl))
                                .setProgressiveRenderingEnabled(false)
                                .build();

                        PipelineDraweeController controller = (PipelineDraweeController)
                                Fresco.newDraweeControllerBuilder()
                                        .setOldController(photo.getController())
                                        .setImageRequest(imageRequest)
                                        .build();

                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                                .setFadeDuration(350)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                                .setPlaceholderImage(ContextCompat.getDrawable(this,R.drawable.imageloadicon))
                                .build();
                        photo.setController(controller);
                        photo.setHierarchy(hierarchy);
                    }
                }
            }
        }
        GridView gridView= (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(gridViewAdapter=new GridViewAdapter());

        arrayList=new ArrayList<>();
    }

    private void registerReceiver() {
        //注册广播接收者
        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver=new ConnectionChangeReceiver(){
            @Override
            public void noConnection() {
                super.noConnection();
                connect.setVisibility(View.VISIBLE);
            }

            @Override
            public void isConnection() {
                super.isConnection();
                connect.setVisibility(View.GONE);
            }
        };
        registerReceiver(myReceiver,filter);
    }
    private void unregisterReceiver() {
        //取消注册
        unregisterReceiver(myReceiver);
    }


    @Override
    protected void onResume() {
        // Resumes the analytics session that onPause pauses.
        super.onResume();

        MobclickAgent.onResume(this);
    }

    /**
     * Grid of the picked pictures, each with a remove button. It reads arrayList directly, so
     * every change to the list must be followed by notifyDataSetChanged.
     */
    private class GridViewAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            if (arrayList!=null){
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so 0 is returned for all of them.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder=new ViewHolder();
            convertView= LayoutInflater.from(NoteNewActivity.this).inflate(R.layout.item_picturegridview_layout,null);
            viewHolder.sdv= (SimpleDraweeView) convertView.findViewById(R.id.sdv);
            viewHolder.closeimage= (ImageView) convertView.findViewById(R.id.closeimage);
            viewHolder.closeimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arrayList.remove(position);
                    gridViewAdapter.notifyDataSetChanged();
                    if (arrayList.size()>4){
                        imageview.setEnabled(false);
                    }else {
                        imageview.setEnabled(true);
                    }
                }
            });
            // Thumbnails are requested at 300x300 to limit decode size, and a progress bar shows
            // until they load.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(arrayList.get(position))
                    .setResizeOptions(new ResizeOptions(300, 300))
                    .setProgressiveRenderingEnabled(false)
                    .build();

            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(viewHolder.sdv.getController())
                            .setImageRequest(imageRequest)
                            .build();
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            viewHolder.sdv.setController(controller);
            viewHolder.sdv.setHierarchy(hierarchy);
            // With more than five pictures, the image at position 5 (the sixth) is hidden, while
            // its close button stays visible.
            if (arrayList.size()>5){
                if (position==5){
                    viewHolder.sdv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Returns the number in s, or -1 when s is not an integer: "1500" gives 1500, and "ok" or a
     * value beyond int range gives -1.
     */
    private static int parseAid(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Per-row view references filled in GridViewAdapter.getView.
     */
    private class ViewHolder{
        private SimpleDraweeView sdv;
        private ImageView closeimage;
    }
}
