/*
 * Shows a thread's posts as RecyclerView rows, each with a Fresco avatar, author, time, floor
 * label, moderation status and an HTML body in a WebView, and runs two sign-up flows that start
 * from those rows. Row 0 is treated as the opening post: its author id goes into uid, and later
 * rows by the same author get a marker icon. When a post's HTML holds the sign-up button markup, a
 * script is injected so a tap reaches EnrollObject through the injectedEnrollObject bridge, which
 * asks the server for a link and opens it in EnrollWebActivity. The other flow runs
 * checkUserEnrollState, an optional tip dialog, toEnroll, EnrollDialog, toSubmitEnroll, toJoinYXT
 * and then refresh. These calls share loadingDialog, enrollDialog, enrollState, hasTip and
 * needUpdatePosition, and refresh rewrites the stored HTML so the button reads as enrolled.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.ViewThread;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.EnrollWebActivity;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.activity.UserdataActivity;
import com.obtania.forummaoyt.ui.activity.WebActivity;
import com.obtania.forummaoyt.ui.widget.EnrollDialog;
import com.obtania.forummaoyt.ui.widget.EnrollOutDialog;
import com.obtania.forummaoyt.ui.widget.EnrollSuccessDialog;
import com.obtania.forummaoyt.ui.widget.EnrollTipDialog;
import com.obtania.forummaoyt.ui.widget.FullVideoForH5;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteDescVerticalAdapter extends RecyclerView.Adapter<NoteDescVerticalAdapter.VerticalViewHolder> {
    /**
     * Every dialog, toast and request callback casts this to Activity, so the adapter must be
     * built with an Activity context.
     */
    private Context context;
    /**
     * The caller's list is held by reference, and refresh() edits the item at needUpdatePosition
     * in place through setOrinalString.
     */
    private ArrayList<ViewThread> mdata;
    private Repalyinterface repalyinterface;
    //强制不给回复判断
    private String stop_reply = "1";
    /**
     * Marker searched for in a post's HTML. It is replaced by html_body_js only when the exact
     * sign-up button markup is also present.
     */
    private String html_body = "<body>";
    /**
     * Replaces the opening body tag. It defines apply(), which reads the value of the page element
     * with id serial_id and passes it as a string to the Java bridge named injectedEnrollObject.
     */
    private String html_body_js = "<body>\n" +
            "<script type=\"text/javascript\">\n" +
            "    //js调用java有参方法\n" +
            "    function apply(){\n" +
            "    var serialId = document.getElementById(\"serial_id\").value\n" +
            "    injectedEnrollObject.jsCallAndroidEnroll(serialId+'');\n" +
            "    }\n" +
            "</script>";
    /**
     * Must match the server's button markup character for character, because both onBindViewHolder
     * and refresh() find it with plain contains/replace. Both this div and after_enroll_div call
     * apply(), so only the label differs.
     */
    private String befor_enroll_div = "<div class=\"add-component\" onclick=\"apply()\"><span>我要报名</span></div>";
    private String after_enroll_div = "<div class=\"add-component\" onclick=\"apply()\"><span>已报名</span></div>";
    /**
     * Author id of the opening post. It is set when row 0 is bound and compared against each later
     * row's author id.
     */
    private String uid = "";
    private InputMethodManager imm;
    private MyStringObjectRequest stringRequest;
    private Dialog loadingDialog;
    private ManagerToast managerToast;
    /**
     * Set to true once the user confirms the tip dialog, so later successful checks in
     * checkUserEnrollState go straight to toEnroll. Cancelling resets it to false.
     */
    private boolean hasTip = false;
    /**
     * Index of the most recently bound row whose HTML carried the sign-up button. setEnrollState
     * and refresh() redraw only this row, and it stays 0 until such a row is bound.
     */
    private int needUpdatePosition = 0;
    private ResponseMeg responseMeg;
    /**
     * Helper of the row whose video is currently full screen, or null. onBackPress asks it to
     * leave full screen first.
     */
    private FullVideoForH5 tempFullVideoForH5 = null;
    /**
     * When this equals StringUtil.ENROLL_NO_STATE, the bound button shows the enrolled label and
     * jsCallAndroidEnroll returns without doing anything.
     */
    private int enrollState = 0;
    /**
     * Filled from the profile response in getStringRequestForUser. A key missing from that
     * response leaves the value from the previous response in place, and these values pre-fill
     * EnrollDialog.
     */
    private String mobile, cname, zname;
    EnrollDialog.OnclickListener onclickListener = null;
    EnrollDialog enrollDialog = null;

    /**
     * Bridge object that the injected apply() script calls. A WebView runs such methods on its own
     * background thread, so the work is posted to the UI thread before it touches dialogs or
     * starts activities.
     */
    class EnrollObject {
        @JavascriptInterface
        public void jsCallAndroidEnroll(String serialId) {
            ((Activity) context).runOnUiThread(() -> {
            // A logged-out user is sent to ActivityLogin instead of being signed up.
            if (Util.isLoinged()) {
                //不可报名时直接返回
                if (enrollState == StringUtil.ENROLL_NO_STATE) {
                    return;
                }
                //拿到邀请函的生成信息
                String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
                // Current Unix time in seconds. The same string is both hashed into key and sent
                // as the time parameter, so the two must come from this one value.
                String time = String.valueOf(System.currentTimeMillis() / 1000L);
                // Signature: MD5 of serial id, then a salt string, then the timestamp. With serial
                // id "7" and time "1700000000", the hashed text is "7" + salt + "1700000000".
                String key = StringUtil.md5(serialId + "<BBS_SIGN_SALT>" + time);
                int source = StringUtil.SOURCE_TYPE_BBS;
                MyStringObjectRequest myStringObjectRequest = toNegotiateAddReation(time, uid, serialId, key, source);
                myStringObjectRequest.setTag("NOTEDESCVERTICALADAPTERADDREATION");
                // Timeout of 10 000 ms, zero retries and backoff multiplier 1.0, so a slow server
                // never receives the request twice.
                myStringObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
                HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
            } else {
                Intent intent = new Intent(context, ActivityLogin.class);
                context.startActivity(intent);
            }
            });
        }
    }

    public NoteDescVerticalAdapter(Context context, ArrayList<ViewThread> mdata, Repalyinterface repalyinterface) {
        this.context = context;
        this.mdata = mdata;
        this.repalyinterface = repalyinterface;
    }

    /**
     * Only swaps the list reference. It does not notify the adapter, so the rows keep their old
     * content until a notify call is made.
     */
    public void setMdata(ArrayList<ViewThread> mdata) {
        this.mdata = mdata;
    }

    /**
     * Redraws only when the new state is ENROLL_NO_STATE. The rebind of needUpdatePosition then
     * replaces the button markup with the enrolled label.
     */
    public void setEnrollState(int enrollState) {
        this.enrollState = enrollState;
        if (enrollState == StringUtil.ENROLL_NO_STATE) {
            notifyItemChanged(needUpdatePosition);
        }
    }

    /**
     * Callback for a reply tap, given the tapped post and its adapter position.
     */
    public static interface Repalyinterface {
        public void huiFu(ViewThread viewThread, int position);
    }

    /**
     * Called only after the stop_reply check has passed. A logged-out user is sent to the login
     * screen instead.
     */
    public void onNDAReplyClick(int position) {
        if (Util.isLoinged()) {
            repalyinterface.huiFu(mdata.get(position), position);
        } else {
            //跳登陆页面
            Intent intent = new Intent(context, ActivityLogin.class);
            context.startActivity(intent);
        }
    }

    /**
     * Each holder builds its own WebChromeClient. That client holds a FullVideoForH5 tied to this
     * holder's WebView, so full-screen video belongs to the row that started it.
     */
    class VerticalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photo;
        private TextView name, time1, floor, master;
        private ImageView masterimage;
        private TextView time, yingyong;
        private WebView content;
        private LinearLayout reply;

        private LinearLayout check_ll;
        private ImageView check_iv;
        private TextView check_state_des;
        private TextView check_failed_des;

        public VerticalViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            time1 = itemView.findViewById(R.id.time1);
            name = itemView.findViewById(R.id.nametext);
            time = itemView.findViewById(R.id.time);
            floor = itemView.findViewById(R.id.floor);
            content = itemView.findViewById(R.id.content);
            content.setWebChromeClient(new WebChromeClient() {
                // Created once per holder when the client is constructed, not on each bind, so a
                // recycled holder keeps the same helper.
                private final FullVideoForH5 fullVideoForH5 = new FullVideoForH5((Activity) context, content);

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Records the active helper before entering full screen, so onBackPress can
                    // route the back key to it.
                    tempFullVideoForH5 = fullVideoForH5;
                    fullVideoForH5.onShowCustomView(view, callback);
                }

                @Override
                public void onHideCustomView() {
                    // Cleared before the view is hidden, so a later back press is no longer
                    // consumed by this row.
                    tempFullVideoForH5 = null;
                    fullVideoForH5.onHideCustomView();
                }
            });
            yingyong = itemView.findViewById(R.id.yingyong);
            masterimage = itemView.findViewById(R.id.masterimage);
            master = itemView.findViewById(R.id.master);
            reply = itemView.findViewById(R.id.replyimage);
            check_ll = itemView.findViewById(R.id.check_state_ll);
            check_iv = itemView.findViewById(R.id.tiezi_check_iv);
            check_state_des = itemView.findViewById(R.id.tiezi_check_state_des);
            check_failed_des = itemView.findViewById(R.id.tiezi_check_faild_des);
        }
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public static interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself. Passing parent
        // still lets the layout's params be resolved.
        return new VerticalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_replycopy, parent, false));
    }

    @Override
    public void onBindViewHolder(VerticalViewHolder holder, final int position) {
        // Marks the holder as reusable. The bind below resets every view it touches, which matters
        // because recycled holders keep their old state.
        holder.setIsRecyclable(true); //设置recycleView 可复用
        final ViewThread vt = mdata.get(position);

        //设置头像资源
        Uri uri = Uri.parse(vt.getMember_icon());
        // Progressive rendering is off, so the avatar appears only after it has fully downloaded.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(false)//下载过程中是否显示图片
                .build();
        // Passing the holder's current controller lets Fresco reuse it when a recycled row is
        // bound again.
        PipelineDraweeController controllerForBottom = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setOldController(holder.photo.getController()))
                .setImageRequest(imageRequest)
                .build();
        // A new hierarchy is built on every bind, with a fade time of 350 ms, focus-crop scaling
        // and a placeholder shown while loading.
        GenericDraweeHierarchy hierarchyForBottom = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(350)//淡入淡出动画
                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)//图片缩放方式
                .setPlaceholderImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))//加载中图片
                .build();
        holder.photo.setController(controllerForBottom);
        holder.photo.setHierarchy(hierarchyForBottom);
        //点击头像进入用户详情
        holder.photo.setOnClickListener(v -> {
            if (Util.isLoinged()) {
                String userorrealname = vt.getAuthor();
                String uid = vt.getAuthorid();
                Intent intent = new Intent(context, MemberDescActivity.class);
                intent.putExtra("userorrealname", userorrealname);
                intent.putExtra("uid", uid);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, ActivityLogin.class);
                context.startActivity(intent);
            }
        });

        holder.name.setText(vt.getAuthor());
        // Same target as the avatar tap, but nothing happens here when the user is logged out.
        holder.name.setOnClickListener(v -> {
            if (Util.isLoinged()) {
                String userorrealname = vt.getAuthor();
                String uid = vt.getAuthorid();
                Intent intent = new Intent(context, MemberDescActivity.class);
                intent.putExtra("userorrealname", userorrealname);
                intent.putExtra("uid", uid);
                context.startActivity(intent);
            }
        });
        // Visibility is set on every bind, so a recycled row never keeps a reply button from an
        // earlier stop_reply value.
        if (stop_reply.equals("1")) {
            holder.reply.setVisibility(View.GONE);
        } else {
            holder.reply.setVisibility(View.VISIBLE);
        }
        // stop_reply is read again when the button is tapped, so a value changed after binding
        // still blocks replies with a toast.
        holder.reply.setOnClickListener(v -> {
            if (Util.isLoinged()) {
                //如果该贴子屏蔽回复，去掉评论按钮，杜绝其直接点击评论按钮
                if (stop_reply.equals("1")) {
                    Toast.makeText(context, "该帖不允许回复", Toast.LENGTH_SHORT).show();
                } else {
                    onNDAReplyClick(position);
                }
            } else {
                //跳节登陆页面
                Intent intent = new Intent(context, ActivityLogin.class);
                context.startActivity(intent);
            }
        });
        // A null dateline becomes empty text so that Html.fromHtml always receives a string.
        String time = vt.getDateline();
        if (time == null) {
            time = "";
        }
        // The opening post shows its time in the time view and hides the quote line. Other rows
        // use time1 and may show the quoted name.
        if (position == 0) {
            holder.time.setText(Html.fromHtml(time));
            holder.time.setVisibility(View.VISIBLE);
            holder.time1.setVisibility(View.GONE);
            holder.yingyong.setVisibility(View.GONE);
        } else {
            holder.yingyong.setVisibility(View.VISIBLE);
            holder.time1.setText(Html.fromHtml(time));
            holder.time1.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.GONE);
            String text = vt.getYingyong();
            if (text == null || "".equals(text)) {
                holder.yingyong.setVisibility(View.GONE);
            } else {
                holder.yingyong.setVisibility(View.VISIBLE);
                // Joining the Spanned result to "@" turns it into a plain String. Any markup in
                // the quoted name is rendered as text with its styling dropped.
                holder.yingyong.setText("@" + Html.fromHtml(text));
            }
        }
        // Later rows compare against whatever value was stored last, which is row 0's author once
        // row 0 has been bound.
        if (position == 0) {
            uid = vt.getAuthorid();
        }
        if (position != 0) {
            // Floor label from the post's own position field. A value of 3 gives "3楼".
            String a = vt.getPosition() + "楼";
            holder.floor.setText(a);
            holder.floor.setVisibility(View.VISIBLE);
            // A reply written by the opening post's author shows masterimage. The master text view
            // is used only on row 0.
            if (uid.equals(vt.getAuthorid())) {
                holder.masterimage.setVisibility(View.VISIBLE);
                holder.master.setVisibility(View.GONE);
            } else {
                holder.masterimage.setVisibility(View.GONE);
                holder.master.setVisibility(View.GONE);
            }
        } else {
            holder.masterimage.setVisibility(View.GONE);
            holder.master.setVisibility(View.VISIBLE);
            holder.floor.setVisibility(View.GONE);
        }
        String check_state = vt.getCheck_state();
        // Falls back to a fixed "contact the administrator" text when the server gives no remark.
        String faildReason = TextUtils.isEmpty(vt.getCheck_remark()) ? "请联系管理员!" : vt.getCheck_remark();
        int state = 0;
        if (!TextUtils.isEmpty(check_state)) {
            // check_state must be empty or a decimal integer. Empty leaves 0, which reaches the
            // default branch and hides the status row.
            state = Integer.valueOf(check_state);
        }

            // 30 and any unlisted value hide the status row. 40 and 50 show the failed icon, red
            // text and the reason line. 10 and 20 show the pending icon and gray text with no
            // reason line.
            switch (state){
                case 30:{
                    holder.check_ll.setVisibility(View.GONE);
                    holder.check_failed_des.setVisibility(View.GONE);
                    break;
                }
                case 40:
                case 50:{
                    holder.check_ll.setVisibility(View.VISIBLE);
                    holder.check_failed_des.setVisibility(View.VISIBLE);
                    holder.check_iv.setImageDrawable(context.getResources().getDrawable(R.mipmap.tiezi_check_failed));
                    holder.check_state_des.setText(R.string.tiezi_check_failed);
                    holder.check_state_des.setTextColor(context.getResources().getColor(R.color.red1));
                    holder.check_failed_des.setText(faildReason);
                    break;
                }
                case 10:
                case 20:{
                    holder.check_ll.setVisibility(View.VISIBLE);
                    holder.check_failed_des.setVisibility(View.GONE);
                    holder.check_iv.setImageDrawable(context.getResources().getDrawable(R.mipmap.tiezi_checking));
                    holder.check_state_des.setText(R.string.tiezi_checking);
                    holder.check_state_des.setTextColor(context.getResources().getColor(R.color.gray_7));
                    break;
                }
                default:{
                    holder.check_ll.setVisibility(View.GONE);
                    holder.check_failed_des.setVisibility(View.GONE);
                    break;
                }
            }


        holder.content.setHorizontalScrollBarEnabled(false);//水平不显示
        holder.content.setVerticalScrollBarEnabled(false); //垂直不显示
        // Links into the forum's own hosts open NoteDescActivity with the last captured -word-
        // segment as TID. For "thread-123-1-1.html" only "-123-" matches, so TID is "123". Any
        // other non-empty URL opens WebActivity. Returning true means the row's WebView never
        // navigates by itself.
        holder.content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && (url.contains("://bbs.forum.example/") || url.contains("://xbbs.forum.example"))){
                    String regEx="-(\\w+)-";
                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher(url);
                    String tid = "";
                    // Loops to the last match, so when several segments match, the rightmost one
                    // wins. A URL with no match sends an empty TID.
                    while (m.find()) {
                        tid = m.group(1);
                    }
                    Intent intent = new Intent(context, NoteDescActivity.class);
                    intent.putExtra("TID", tid);
                    context.startActivity(intent);
                }else if (!TextUtils.isEmpty(url)){
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("URL", url);
                    Log.e("gopay",url);
                    context.startActivity(intent);
                }
                return true;
            }
        });
        // A null message loads an empty page, which clears the HTML a recycled holder was still
        // showing.
        if (mdata.get(position).getMessage() == null) {
            holder.content.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }else{
            holder.content.getSettings().setLoadsImagesAutomatically(true);
            WebSettings webSettings = holder.content.getSettings();
            // SINGLE_COLUMN makes content fit the screen width so the row's WebView does not
            // scroll sideways.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高网页渲染的优先级
            //设置支持JavaScript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBlockNetworkImage(false);
            // 允许混合内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setSupportMultipleWindows(true);

            // The rendered HTML comes from getOrinalString. getMessage is only checked for null
            // above.
            String a = mdata.get(position).getOrinalString();
            //含报名按钮时注入报名脚本
            if (!TextUtils.isEmpty(a) && a.contains(html_body) && a.contains(befor_enroll_div)) {
                a = a.replace(html_body, html_body_js);
                // Remembers this row so refresh() and setEnrollState can redraw it after sign-up.
                needUpdatePosition = position;
                if (enrollState == StringUtil.ENROLL_NO_STATE) {
                    // Once enrolled, the label is swapped at bind time, so rows rebound later also
                    // show the enrolled text.
                    String refresh = a.replace(befor_enroll_div, after_enroll_div);
                    a = refresh;
                }
            }
            // Wraps the whole post in a justified 17px paragraph. A null original string is
            // concatenated as the text "null".
            a = "<p style=text-align:justify;font-size:17px;>" + a + "</p>";
            // Both branches make the same call, so row 0 is loaded the same way as replies.
            if (position == 0) {
                holder.content.loadDataWithBaseURL(null, a, "text/html", "utf-8", null);
            } else {
                holder.content.loadDataWithBaseURL(null, a, "text/html", "utf-8", null);
            }
        }

        // The name must match injectedEnrollObject in html_body_js. A new EnrollObject is
        // registered on every bind.
        holder.content.addJavascriptInterface(new EnrollObject(), "injectedEnrollObject");

        // Click listeners are attached only if a listener was set before this bind. Rows bound
        // earlier get none.
        if (mOnItemClickLitener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(v -> {
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays correct after items move.
                int positiona = holder.getLayoutPosition();
                mOnItemClickLitener.onItemClick(holder.itemView, positiona);
            });

            holder.itemView.setOnLongClickListener(v -> {
                int pos = holder.getLayoutPosition();
                mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                // Returning false leaves the long press unconsumed, so a normal click may still
                // follow it.
                return false;
            });
        }

    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }


    /**
     * Returns true only when a row is in full-screen video and its helper handled the back press.
     * Otherwise the caller should handle back itself.
     */
    public boolean onBackPress() {
        if (tempFullVideoForH5 != null && tempFullVideoForH5.onBack()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the adapter's reference to the full-screen helper. The helper itself is not told to
     * exit.
     */
    public void onRelease() {
        tempFullVideoForH5 = null;
    }

    public String getStop_reply() {
        return stop_reply;
    }

    public void setStop_reply(String stop_reply) {
        this.stop_reply = stop_reply;
    }

    //报名提醒dialog
    public void showEnrollTipDialog(String serialId) {
        new EnrollTipDialog(context, false) {
            @Override
            public void dialogcancelclick() {
                hasTip = false;
            }

            @Override
            public void dialogcontinueclick() {
                hasTip = true;
                toEnroll(serialId);
            }
        };
    }

    //报名操作
    public void toEnroll(String serialId) {
        MyStringObjectRequest myStringObjectRequest = getStringRequestForUser(serialId);
        myStringObjectRequest.setTag("NOTEDESCVERTICALADAPTERSTRINGREQUEST");
        myStringObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }


    /**
     * Requests the logged-in user's profile, using the auth value and uid from the cache. Only
     * when result is 1 and data is present are the form fields filled and EnrollDialog shown. Any
     * parse exception is caught and only printed.
     */
    public MyStringObjectRequest getStringRequestForUser(final String serialId) {
        String url = "http://api.bbs.forum.example/index.php?r=userProfile/profile&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();


        MyStringObjectRequest request = new MyStringObjectRequest(url,
                response -> {
                    // Closes the loading dialog that checkUserEnrollState opened. The isFinishing
                    // check avoids touching a window of an activity that is closing.
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            if (jsonObject.getInt("result") == 1) {
                                if (jsonObject.has("data")) {
                                    JSONObject object = jsonObject.getJSONObject("data");
                                    if (object.has("mobile")) {
                                        mobile = object.getString("mobile");
                                    }
                                    if (object.has("cname")) {
                                        cname = object.getString("cname");
                                    }
                                    if (object.has("name")) {
                                        zname = object.getString("name");
                                    }
                                    //显示报名dialog
                                    enrollDialog = new EnrollDialog(context, false, cname, zname, mobile);
                                    // A new listener is built for each profile response, so it
                                    // captures the serialId of this request.
                                    onclickListener = null;
                                    if (onclickListener == null) {
                                        onclickListener = new EnrollDialog.OnclickListener() {
                                            @Override
                                            public void onEnrollClick(String cname, String name, String mobile) {
                                                // Submits only when canEnroll finds all three fields
                                                // filled. Otherwise canEnroll has already closed the
                                                // form and explained what is missing.
                                                if (canEnroll(cname, name, mobile)) {
                                                    //提交报名操作
                                                    int source = StringUtil.SOURCE_TYPE_BBS;
                                                    String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
                                                    String time = String.valueOf(System.currentTimeMillis() / 1000L);
                                                    // Same signature scheme as in jsCallAndroidEnroll:
                                                    // MD5 of serial id, salt, then seconds timestamp.
                                                    String key = StringUtil.md5(serialId + "<BBS_SIGN_SALT>" + time);
                                                    int is_intention = StringUtil.IS_INTENTION_YES;
                                                    toSubmitEnroll(source, serialId, uid, time, key, is_intention, cname, name, mobile);
                                                }

                                            }

                                            @Override
                                            public void onToAccountCenterClick() {
                                                if (enrollDialog != null && enrollDialog.isShowing()) {
                                                    enrollDialog.dismiss();
                                                }
                                                // Opens the account screen where company, name and
                                                // phone are edited, after closing the form if it is
                                                // showing.
                                                Intent intent = new Intent(context, UserdataActivity.class);
                                                context.startActivity(intent);
                                            }

                                            @Override
                                            public void onCancelClick() {
                                                if (enrollDialog != null && enrollDialog.isShowing()) {
                                                    enrollDialog.dismiss();
                                                }
                                            }
                                        };
                                    }
                                    enrollDialog.setOnClickListener(onclickListener);
                                    enrollDialog.show();
                                }

                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                },
                error -> {
                    // Network failure closes the loading dialog and shows a long toast. No form is
                    // shown.
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, "网络访问失败", Toast.LENGTH_LONG).show();
                }
        );

        return request;

    }

    //检查报名状态
    public MyStringObjectRequest checkUserEnrollState(String serialId) {

        //加载dialog
        loadingDialog = Util.creatloaddialog((Activity) context, "");
        if (!((Activity) context).isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        String url = StringUtil.CHECK_ENROLL_STATE + "&uid=" + uid + "&serial_id=" + serialId;
        MyStringObjectRequest request = new MyStringObjectRequest(url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("code")) {
                            // Success codes lead to sign-up. Any other code closes the loading
                            // dialog and shows the server's msg, or a fixed text when msg is
                            // missing.
                            if (jsonObject.getInt("code") == StringUtil.ENROLL_YES_STATE) {
                                //APP报名
                                if (!TextUtils.isEmpty(serialId)) {
                                    //显示报名dialog
                                    if (!hasTip) {
                                        //提示弹窗
                                        if (!((Activity) context).isFinishing() && loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        showEnrollTipDialog(serialId);
                                    } else {
                                        toEnroll(serialId);
                                    }
                                }

                            } else {
                                if (!((Activity) context).isFinishing() && loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                if (jsonObject.has("msg")) {
                                    toShowEnrollOutDialog(0, jsonObject.getString("msg"));
                                } else {
                                    toShowEnrollOutDialog(0, "未知错误，请联系管理员！");
                                }


                            }
                        }
                    } catch (JSONException e) {
                        if (!((Activity) context).isFinishing() && loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        e.printStackTrace();
                    }

                },
                error -> {
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, "网络访问失败", Toast.LENGTH_LONG).show();
                }
        );

        return request;

    }
    /**
     * Returns true only when all three values are non-empty. Otherwise it closes the form and
     * shows a label-1 dialog naming exactly which fields are empty, checking all three first, then
     * pairs, then single fields. For cname "A" with name and mobile empty, the name-and-phone
     * message is shown.
     */
    private boolean canEnroll(String cname, String name, String mobile) {
        if (!TextUtils.isEmpty(cname) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(mobile)) {
            //cname、name、mobile都有值，可以报名
            return true;
        } else {
            if (enrollDialog != null) {
                enrollDialog.dismiss();
            }
        }

        if (TextUtils.isEmpty(cname) && TextUtils.isEmpty(name) && TextUtils.isEmpty(mobile)) {
            //三个字段都没有值，提示需要前往设置页面填写信息
            toShowEnrollOutDialog(1, "请先前往账户中心完善公司名称、参会人姓名、参会人电话！");
        } else if (TextUtils.isEmpty(cname) && TextUtils.isEmpty(name)) {
            //公司、姓名为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善公司名称、参会人姓名！");
        } else if (TextUtils.isEmpty(cname) && TextUtils.isEmpty(mobile)) {
            //公司、电话为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善公司名称、参会人电话！");
        } else if (TextUtils.isEmpty(name) && TextUtils.isEmpty(mobile)) {
            //姓名、电话为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善参会人姓名、参会人电话！");
        } else if (TextUtils.isEmpty(cname)) {
            //公司为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善公司名称！");
        } else if (TextUtils.isEmpty(name)) {
            //姓名为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善参会人姓名！");
        } else if (TextUtils.isEmpty(mobile)) {
            //电话为空
            toShowEnrollOutDialog(1, "请先前往账户中心完善参会人电话！");
        }
        return false;
    }

    /**
     * Posts the sign-up form and keeps the loading dialog and the form open until a result
     * arrives. code equal to ENROLL_YES_STATE moves on to toJoinYXT, ENROLL_OUT_STATE shows the
     * expired dialog, and any other code shows the server's msg as a toast.
     */
    private void toSubmitEnroll(int source, String serialId, String uid, String time, String key, int is_intention, String cname, String name, String mobile) {
        HelperVolley helperVolley = HelperVolley.getInstance();
        RequestQueue requestQueue = helperVolley.getRequestQueue();
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager((Activity) context);
        responseMeg = new ResponseMeg();
        loadingDialog = Util.creatloaddialog((Activity) context, "");
        String url = StringUtil.ENROLL_ADD;
        if (!((Activity) context).isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        stringRequest = new MyStringObjectRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("code")) {
                            if (jsonObject.has("msg")) {
                                responseMeg.setMsg(jsonObject.getString("msg"));
                            }
                            // Both sides are compared as strings. getString returns a numeric JSON
                            // code as text, so the check holds whether the server sends 1 or "1".
                            if (String.valueOf(StringUtil.ENROLL_YES_STATE).equals(jsonObject.getString("code"))) {
                                //报名成功
                                toJoinYXT(uid);
                            } else if (String.valueOf(StringUtil.ENROLL_OUT_STATE).equals(jsonObject.getString("code"))) {
                                //该活动已失效
                                if (!((Activity) context).isFinishing() && loadingDialog != null) {
                                    enrollDialog.dismiss();
                                    loadingDialog.dismiss();
                                }
                                toShowEnrollOutDialog(0, responseMeg.getMsg());
                            } else {
                                if (!((Activity) context).isFinishing() && loadingDialog != null) {
                                    enrollDialog.dismiss();
                                    loadingDialog.dismiss();
                                }
                                managerToast.getCustomToast(responseMeg.getMsg()).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!((Activity) context).isFinishing() && loadingDialog != null) {
                            enrollDialog.dismiss();
                            loadingDialog.dismiss();
                        }
                        managerToast.getCustomToast("报名失败！").show();
                    }
                },
                error -> {
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        enrollDialog.dismiss();
                        loadingDialog.dismiss();
                    }
                    managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The parent's map is ignored and a fresh one is returned. en_company, website and
                // qq are always sent as empty strings.
                super.getParams();
                Map<String, String> map = new HashMap<>();
                map.put("source", source + "");
                map.put("serial_id", serialId);
                map.put("uid", uid);
                map.put("time", time);
                map.put("key", key);
                map.put("is_intention", is_intention + "");
                map.put("name", name);
                map.put("company", cname);
                map.put("en_company", "");
                map.put("website", "");
                map.put("phone", mobile);
                map.put("qq", "");
                return map;
            }
        };
        stringRequest.setTag("ENROLLADDREQUEST");
        // Disables Volley's cache, so every submission goes to the server.
        stringRequest.setShouldCache(false);//设置本次请求不使用缓存
        requestQueue.add(stringRequest);
    }


    //邀请函接口
    private MyStringObjectRequest toNegotiateAddReation(String time, String uid, String serialId, String key, int source) {
        loadingDialog = Util.creatloaddialog((Activity) context, "");
        if (!((Activity) context).isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        String url = StringUtil.ENROLL_ADD_REATION + "&time=" + time + "&uid=" + uid + "&serial_id=" + serialId + "&key=" + key + "&source=" + source;

        MyStringObjectRequest myStringRequest = new MyStringObjectRequest(url, response -> {
            if (!((Activity) context).isFinishing() && loadingDialog != null) {
                loadingDialog.dismiss();
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("code")) {
                    if (jsonObject.getInt("code") == StringUtil.ENROLL_YES_STATE) {

                        //跳转到视频页面
                        if (jsonObject.has("url") && !TextUtils.isEmpty(jsonObject.getString("url"))) {
                            Intent intent = new Intent(context, EnrollWebActivity.class);
                            intent.putExtra("url", jsonObject.getString("url"));
                            context.startActivity(intent);
                        } else {
                            toShowEnrollOutDialog(0, "视频洽谈会链接有误，请联系管理员！");
                        }


                    } else {
                        if (jsonObject.has("msg")) {
                            toShowEnrollOutDialog(0, jsonObject.getString("msg"));
                        } else {
                            toShowEnrollOutDialog(0, "未知错误，请联系管理员！");
                        }
                    }
                }
            } catch (JSONException e) {
                // A response that is not valid JSON gives a long toast instead of a dialog.
                Toast.makeText(context, "服务器错误，请联系管理员！", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }, error -> {
            if (!((Activity) context).isFinishing() && loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(context, "网络访问失败", Toast.LENGTH_LONG).show();
        });
        return myStringRequest;
    }

    /**
     * Second call made after a successful sign-up. Both the response and the error path close the
     * form and the loading dialog, then show a success dialog, because the sign-up itself has
     * already succeeded.
     */
    private void toJoinYXT(String uid) {
        HelperVolley helperVolley = HelperVolley.getInstance();
        RequestQueue requestQueue = helperVolley.getRequestQueue();
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager((Activity) context);
        responseMeg = new ResponseMeg();
        String url = StringUtil.ENROLL_GETALIECER;
        stringRequest = new MyStringObjectRequest(Request.Method.POST, url,
                response -> {
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        enrollDialog.dismiss();
                        loadingDialog.dismiss();
                    }
                    //刷新界面数据
                    refresh();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a status equal to ENROLL_YES_STATE together with a non-empty
                        // ec_domain gives the dialog that carries the domain. A missing key,
                        // another status or a JSON error gives the plain success dialog.
                        if (!jsonObject.has("status") || !jsonObject.has("ec_domain")) {
                            toShowEnrollSuccessDialog(0, "");
                        } else {
                            //状态成功，且存在租户域名
                            if (String.valueOf(StringUtil.ENROLL_YES_STATE).equals(jsonObject.getString("status")) && !TextUtils.isEmpty(jsonObject.getString("ec_domain"))) {
                                //只显示租户域名弹窗
                                toShowEnrollSuccessDialog(1, jsonObject.getString("ec_domain"));
                            } else {
                                toShowEnrollSuccessDialog(0, "");
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        toShowEnrollSuccessDialog(0, "");
                    }
                },
                error -> {
                    if (!((Activity) context).isFinishing() && loadingDialog != null) {
                        enrollDialog.dismiss();
                        loadingDialog.dismiss();
                    }

                    toShowEnrollSuccessDialog(0, "");
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> map = new HashMap<>();
                map.put("uc_uid", uid);
                // Signs with a fresh seconds timestamp taken when Volley reads the params: code is
                // the MD5 of that time followed by a salt string.
                String time = String.valueOf(System.currentTimeMillis() / 1000L);
                String code = StringUtil.md5(time + "<CRM_SIGN_SALT>");
                map.put("time", time);
                map.put("code", code);
                return map;
            }
        };
        stringRequest.setTag("JOINYXTREQUEST");
        stringRequest.setShouldCache(false);//设置本次请求不使用缓存
        requestQueue.add(stringRequest);
    }

    /**
     * Rewrites the stored HTML of needUpdatePosition to the enrolled label with the script
     * injected, then redraws that row. Setting ENROLL_NO_STATE afterwards makes later bridge taps
     * return early and keeps later binds on the enrolled label.
     */
    private void refresh() {
        String a = mdata.get(needUpdatePosition).getOrinalString();
        String refresh;
        // A row without the button markup is only redrawn, and its stored HTML is left unchanged.
        if (a.contains(befor_enroll_div)) {
            refresh = mdata.get(needUpdatePosition).getOrinalString().replace(befor_enroll_div, after_enroll_div);
            if (!TextUtils.isEmpty(a) && a.contains(html_body)) {
                a = refresh.replace(html_body, html_body_js);
                refresh = a;
            }
            mdata.get(needUpdatePosition).setOrinalString(refresh);
        }
        //当前条报名后更新
        notifyItemChanged(needUpdatePosition);
        enrollState = StringUtil.ENROLL_NO_STATE;
    }

    //labelState=1,说明需要设置内容(缺少信息)
    private void toShowEnrollOutDialog(int labelState, String message) {
        if (TextUtils.isEmpty(message)) {
            message = "暂无提示信息！";
        }
        if (labelState == 1) {
            // The dialog object is only constructed here and never stored or shown by this method.
            EnrollOutDialog enrollOutDialog = new EnrollOutDialog(context, true, message) {
                @Override
                public void dialogcontinueclick() {
                    if (enrollDialog != null && enrollDialog.isShowing()) {
                        enrollDialog.dismiss();
                    }
                    Intent intent = new Intent(context, UserdataActivity.class);
                    context.startActivity(intent);
                }
            };
        } else {
            EnrollOutDialog enrollOutDialog = new EnrollOutDialog(context, false, message) {
                @Override
                public void dialogcontinueclick() {
                }
            };
        }

    }

    //报名结果dialog
    private void toShowEnrollSuccessDialog(int state, String domain) {
        // State 1 uses the text that mentions a domain. Any other state uses the plain success
        // text with no domain.
        if (state == 1) {
            // The sample host text inside the resource string is replaced by the domain the server
            // returned.
            String enrollandopen_success = context.getResources().getString(R.string.enroll_tip_enrollandopen_success).replace("ceshi.forum.example", domain);
            EnrollSuccessDialog enrollSuccessDialog = new EnrollSuccessDialog(context, false, enrollandopen_success, state) {
                @Override
                public void dialogcontinueclick() {
                }
            };

        } else {
            String enroll_success = context.getResources().getString(R.string.enroll_tip_enroll_success);
            EnrollSuccessDialog enrollSuccessDialog = new EnrollSuccessDialog(context, false, enroll_success, state) {
                @Override
                public void dialogcontinueclick() {
                }
            };
        }
    }
}
