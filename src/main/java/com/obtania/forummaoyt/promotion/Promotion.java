/*
 * Manages a promotion entry point made of a floating button on activities and a full-screen dialog
 * that shows a promotion web page in a WebView. A single shared instance asks the server whether
 * the promotion is open and combines that answer with a locally stored close time, which hides the
 * entry for one hour after the user closes it. When the reply or a failure arrives, it either
 * attaches floating views or releases them. Activity lifecycle calls add, refresh, hide and remove
 * views kept in a map keyed by activity identity. A tap on a view opens the dialog, whose WebView
 * first loads a token page with prepared cookies, captures the resulting cookies, and then loads
 * the promotion page, with a timeout, a retry button and a JavaScript bridge.
 */
package com.obtania.forummaoyt.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.Util;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cookie;

import org.json.JSONObject;

public class Promotion {

    /**
     * Lazily created shared instance; release() sets it back to null so the next getInstance
     * builds a new one.
     */
    private static Promotion mInstance;

    //是否可以参与 由服务器控制
    private boolean isPromotionAvailableFromServer = false;
    //关闭抽奖入口的时间戳，关闭会保持一段时间，超过这个时间戳就会再显示
    //例如：如果设定10分钟后重新显示，则，在 closeTimestamp +  10分钟 后，isPromotionAvailable() 返回true
    private long closeTimestamp = -1;

    /**
     * Floating views per activity, keyed by getKey; entries leave on onActivityDestroy or all at
     * once in releaseAll.
     */
    private final Map<Integer, FloatingView> map = new HashMap<>();

    /**
     * A MainActivity that called onActivityCreate while the promotion was unavailable, plus its
     * requested position. onAvailableResponse consumes these once and resets them to null and -1;
     * -1 means no position was given.
     */
    private Activity mainActivity = null;
    private int posInMainActivityX = -1;
    private int posInMainActivityY = -1;

    /**
     * The first call also starts the server query. Until that reply arrives, the server flag stays
     * false, so isPromotionAvailable returns false.
     */
    public static Promotion getInstance() {
        if (mInstance == null) {
            synchronized (Promotion.class) {
                if (mInstance == null) {
                    mInstance = new Promotion();
                    mInstance.updatePromotionState();
                }
            }
        }
        return mInstance;
    }

    /**
     * Tears down the current instance's views, dialog and preload WebView. It then drops the
     * instance and the captured token cookie, so the next use queries the server again and fetches
     * the token again.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance.releaseAll();
        }
        mInstance = null;
        bbsToken = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    private void getPromotionStateFromServer() {

        final String URL = "http://api.bbs.sample-portal.example/index.php?r=forum/lottery&version=2.0";
        MyJsonObjectRequest jsonObjectRequest =
                new MyJsonObjectRequest(URL, null,
                        response -> {
                            Log.e("test","---promotion: " + response);
                            try {
                                JSONObject data = response.optJSONObject("data");
                                if (data != null) {
                                    String status = data.optString("app_lottery_status");
                                    if (status != null && status.length() > 0) {
                                        isPromotionAvailableFromServer = "open".equals(status);
                                    } else {
                                        isPromotionAvailableFromServer = "open".equals(data.optString("lottery_status"));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Exception", e.getMessage());
                            }
                            onAvailableResponse();
                        },
                        error -> onAvailableResponse());
        jsonObjectRequest.setTag("EnquiryPromotion");
        // Each attempt waits 3 seconds, with up to 3 retries; the backoff multiplier of 1 keeps
        // every attempt at 3 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The stored close time is read from the cache only once; a negative value means it has not
     * been read yet. A missing or unparsable value becomes 0, which makes the entry available.
     */
    private boolean isPromotionAvailableFromLocal() {
        if (closeTimestamp < 0) {
            String strTime = LocalApplication.cache.getAsString("closePromotionTime");
            if (strTime != null && strTime.length() > 0) {
                try {
                    closeTimestamp = Long.parseLong(strTime);
                } catch (Exception e) {
                    closeTimestamp = 0;
                    e.printStackTrace();
                }
            } else {
                closeTimestamp = 0;
            }
        }
        // 60 * 60 * 1000 = 3,600,000 ms. If the entry was closed at time T, this returns true from
        // T + 3,600,001 ms. With closeTimestamp 0 the difference is the whole epoch time, which is
        // far above the limit.
        return (System.currentTimeMillis() - closeTimestamp) > (60 * 60 * 1000);
    }

    /**
     * The server flag and the local one-hour rule must both allow the entry.
     */
    private boolean isPromotionAvailable() {
        return isPromotionAvailableFromServer && isPromotionAvailableFromLocal();
    }

    public void updatePromotionState() {
        getPromotionStateFromServer();
    }

    /**
     * Runs after every server reply or failure. Clearing the pending MainActivity at the end means
     * a deferred view is created at most once. If no MainActivity is pending, onActivityCreate
     * returns at its null check.
     */
    private void onAvailableResponse() {
        //在某个页面上创建的状态错误时，进行更新
        if (isPromotionAvailable()) {
            // A MainActivity that arrived before the server said "open" gets its view now. A
            // missing position defaults X to 0 and Y to 3/5 of the screen height, divided first: 1920 px
            // gives 384 * 3 = 1152.
            if (mainActivity != null && (-1 == posInMainActivityX || -1 == posInMainActivityY)) {
                posInMainActivityX = 0;
                posInMainActivityY = mainActivity.getResources().getDisplayMetrics().heightPixels;
                posInMainActivityY = posInMainActivityY / 5 * 3;
            }
            onActivityCreate(mainActivity, posInMainActivityX, posInMainActivityY);
        } else {
            releaseAll();
        }
        mainActivity = null;
        posInMainActivityX = posInMainActivityY = -1;
    }

    /**
     * Dismissing the dialog runs its pre-dismiss listener, which destroys the dialog's WebView.
     * The map is cleared only after the loop finishes, so it is never modified while being
     * iterated.
     */
    private void releaseAll() {
        if (promotionDialog != null) promotionDialog.dismiss();
        promotionDialog = null;
        for (FloatingView floatingView : map.values()) {
            floatingView.release();
        }
        map.clear();
        mainActivity = null;
        if(preloadWebView != null){
            preloadWebView.stopLoading();
            preloadWebView.destroy();
        }
        preloadWebView = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private FloatingView createFloatingView(Activity activity, int key) {
        // The key parameter is not used when building the view.
        FloatingView floatingView = new FloatingView(activity);
        floatingView.CircleImageView().setImageResource(R.mipmap.icon_promotion_float_entry);
        floatingView.setOnClickListener2(new FloatingView.OnClickListener() {
            @Override
            public void onCloseClicked() {
                // The close time is kept in the field and in the cache, so the one-hour hide also
                // applies after a restart. releaseAll then removes the views from every activity,
                // not just this one.
                closeTimestamp = System.currentTimeMillis();
                LocalApplication.cache.put("closePromotionTime", "" + closeTimestamp);
                releaseAll();
            }

            @Override
            public void onContentClicked(Context context) {
                showPromotion(context);
            }
        });
        // While a new-version tip is showing, views created for MainActivity start invisible;
        // setTipNewVersionState toggles them later.
        if(isNewVersionShow && (activity instanceof MainActivity)){
            floatingView.setVisibility(View.INVISIBLE);
        }
        return floatingView;
    }

    private int getKey(Activity activity) {
        // Identity hash, so overrides of equals or hashCode on an activity have no effect on the
        // key.
        return System.identityHashCode(activity);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private static class FullDialog extends Dialog {

        public FullDialog(Context context) {
            // The title feature has to be requested before content is set, which is why it happens
            // in the constructor.
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if (window != null) {
                // A transparent window background and a match-parent layout let the page and its
                // overlay views cover the whole screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * onPreDismiss runs before every dismiss. onBackPress returns true when it has handled the
         * back key itself.
         */
        public interface PreDismissListener {
            void onPreDismiss();

            boolean onBackPress();
        }

        private PreDismissListener mPreDismissListener;

        public void setPreDismissListener(PreDismissListener preDismissListener) {
            mPreDismissListener = preDismissListener;
        }

        @Override
        public void dismiss() {
            // The listener runs before super.dismiss. This covers the close icon, the JavaScript
            // bridge, releaseAll, and back-press cancel, since cancel calls dismiss.
            if (mPreDismissListener != null) mPreDismissListener.onPreDismiss();
            super.dismiss();
        }

        @Override
        public void onBackPressed() {
            // Back closes the dialog only when there is no listener or the listener does not
            // consume the key.
            if (mPreDismissListener == null || !mPreDismissListener.onBackPress() ) {
                super.onBackPressed();
            }
        }
    }

    /**
     * The open dialog; its dismiss listener sets this back to null.
     */
    private FullDialog promotionDialog;

    private void showPromotion(final Context context) {
        // A user who is not logged in is sent to the login screen and no dialog is built.
        if (!Util.isLoinged()) {
            context.startActivity(new Intent(context, ActivityLogin.class));
            return;
        }
        // Any earlier dialog is dismissed first, which destroys its WebView.
        if (promotionDialog != null) promotionDialog.dismiss();

        // Sizes are rounded after scaling, so with density 2.75 the 33-unit spinner is about 91 px.
        float density = context.getResources().getDisplayMetrics().density;

        // Children are added in this order: WebView, centered spinner, centered retry button, then
        // the close icon. Later children draw on top.
        FrameLayout frameLayout = new FrameLayout(context);
        //progress
        ProgressBar progressBar = new ProgressBar(context);
        //error retry
        final TextView tvRetry = new TextView(context);
        tvRetry.setBackgroundResource(R.drawable.button_click);
        tvRetry.setGravity(Gravity.CENTER);
        tvRetry.setText("重试");
        tvRetry.setTextColor(Color.WHITE);

        // Loading starts inside this call, so the spinner and retry views must exist before it.
        WebView webView = createPromotionWebView(progressBar, tvRetry, "https://bbs.sample-portal.example/index-lottery.htm");

        frameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(density * 33), Math.round(density * 33));
            params.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, params);
        }
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(density * 80), Math.round(density * 48));
            params.gravity = Gravity.CENTER;
            frameLayout.addView(tvRetry, params);
        }

        promotionDialog = new FullDialog(context);

        ImageView ivClose = new ImageView(context);
        ivClose.setImageResource(R.mipmap.icon_promotion_dialog_close);
        // A 38-unit box with 5 units of padding on each side leaves 28 units for the icon, placed
        // 10 units from the top and right edges.
        ivClose.setPadding(Math.round(density * 5), Math.round(density * 5), Math.round(density * 5), Math.round(density * 5));
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(density * 38), Math.round(density * 38));
            params.gravity = Gravity.RIGHT;
            params.setMargins(0, Math.round(density * 10), Math.round(density * 10), 0);
            frameLayout.addView(ivClose, params);
        }
        ivClose.setOnClickListener(v -> {
            if (promotionDialog != null) promotionDialog.dismiss();
        });

        // Back can cancel the dialog, but touches outside it cannot.
        promotionDialog.setCancelable(true);
        promotionDialog.setContentView(frameLayout);
        promotionDialog.setCanceledOnTouchOutside(false);
        promotionDialog.setPreDismissListener(new FullDialog.PreDismissListener() {
            @Override
            public void onPreDismiss() {
                webView.removeCallbacks(tempRunnableHolder); //remove timeout
                tempRunnableHolder = null;
                // The WebView is stopped and destroyed before the window goes away.
                webView.stopLoading();
                webView.destroy();
            }

            @Override
            public boolean onBackPress() {
                // Back steps through the WebView history, except on the promotion page itself.
                // There it returns false so the dialog closes, rather than stepping back to the
                // token page loaded before it.
                if (webView.canGoBack()) {
                    String url = webView.getUrl();
                    if ("https://bbs.sample-portal.example/index-lottery.htm".equals(url)) return false;
                    tvRetry.setVisibility(View.GONE);
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        // The listener is detached so a later dismiss call does not reach the destroyed WebView.
        promotionDialog.setOnDismissListener(dialog -> {
            if (promotionDialog != null) {
                promotionDialog.setPreDismissListener(null);
            }
            promotionDialog = null;
        });
        promotionDialog.create();
        promotionDialog.show();
    }

    /////////////////////////////////////////////////////////////////////////////

    private static final String[] CALC_BBS_TOKEN_URLS = {
            "https://uc.sample-portal.example",
            "https://uc.sample-portal.example/",
            "https://uc.sample-portal.example/home/index",
            "https://uc.sample-portal.example/home/index/"
    };

    /**
     * The slash-terminated form is the URL that gets loaded, and the one whose cookies are read as
     * the token.
     */
    private static final String BBS_TOKEN_ROOT_URL = CALC_BBS_TOKEN_URLS[1];

    /**
     * Timeout runnable of the most recently built dialog WebView, kept so the dialog's pre-dismiss
     * can cancel it.
     */
    private Runnable tempRunnableHolder = null;
    /**
     * Set by a timeout or by a failure of the promotion URL itself. While it is true, a finished
     * token page does not chain to the promotion page and the web view is not shown. Each retry
     * resets it.
     */
    private boolean error = false;
    /**
     * Cookie string captured from the token page. It is static, so it outlives individual dialogs,
     * and only release() clears it.
     */
    private static String bbsToken;

    private WebView preloadWebView = null;

    /**
     * volatile because bridge methods run on a background thread while the WebView client writes
     * this on the UI thread.
     */
    private volatile String promotionPageUrl = null;

    private static boolean isPromotionOrigin(String pageUrl, String promotionUrl) {
        if (pageUrl == null || promotionUrl == null) return false;
        Uri page = Uri.parse(pageUrl);
        String host = Uri.parse(promotionUrl).getHost();
        return "https".equalsIgnoreCase(page.getScheme()) && host != null && host.equalsIgnoreCase(page.getHost());
    }

    private static boolean matchBBSUrl(String url) {
        // Exact string equality, so a query string or any other path never counts as the token
        // page; the list holds both slash variants.
        for (String str : CALC_BBS_TOKEN_URLS) {
            if (str.equals(url)) return true;
        }
        return false;
    }

    private WebView createPromotionWebView(final View progressBar, final View tvRetry, final String promotionUrl) {
        // Retry stays hidden during the first load. Clearing promotionPageUrl makes the bridge
        // return null until a page has started.
        tvRetry.setVisibility(View.INVISIBLE);
        promotionPageUrl = null;
        final Context context = progressBar.getContext();
        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setNeedInitialFocus(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebChromeClient(new WebChromeClient());

        // Runs if loading does not finish in time: it marks the error, stops loading and offers
        // retry.
        final Runnable timeoutRunnable = () -> {
            error = true;
            webView.stopLoading();
            progressBar.setVisibility(View.GONE);
            tvRetry.setVisibility(View.VISIBLE);
            print("--------timeout-------");
        };
        tempRunnableHolder = timeoutRunnable;
        webView.setWebViewClient(new WebViewClient() {

            // Set when the promotion URL is loaded right after the token page; the view then
            // appears 38 ms after the finish instead of at once.
            private boolean firstLoadPromotion = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded so the bridge can check the origin of the current page.
                promotionPageUrl = url;
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On a finished token page, the cookies are captured and the promotion page is
                // loaded. The timeout keeps running, so one 20-second window covers both loads.
                if (!error && matchBBSUrl(url)) {
                    bbsToken = CookieManager.getInstance().getCookie(BBS_TOKEN_ROOT_URL);
                    print("---------cookie received");
                    print("----------load target url-----------");
                    firstLoadPromotion = true;
                    webView.loadUrl(promotionUrl);
                    return;
                }
                // Any other finished page ends the timeout. The web view was hidden while the
                // token page loaded, so it is shown again here.
                view.removeCallbacks(timeoutRunnable); // remove timeout
                progressBar.setVisibility(View.GONE);
                if (!error) {
                    tvRetry.setVisibility(View.GONE);
                    if (firstLoadPromotion) {
                        webView.postDelayed(() -> {
                            webView.setVisibility(View.VISIBLE);
                        }, 38);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                    firstLoadPromotion = false;
                }
                print("-----Page finished-----");
            }

            // All three error callbacks funnel into onError; codes 2, 3 and 4 only record which
            // callback fired.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                onError(2, request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                onError(3, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onError(4, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is refused on any certificate error.
                handler.cancel();
            }

            private void onError(int errorCode, String failingUrl) {
                // Only failures of the exact promotion URL count. Failures of subresources or the
                // token page are only logged, which leaves the timeout to catch a stalled token
                // load.
                if (!promotionUrl.equals(failingUrl)) {
                    Log.e("promotion", "---promotion error <ignore>--- " + errorCode);
                    return;
                }
                webView.removeCallbacks(timeoutRunnable);//remove timeout
                progressBar.setVisibility(View.GONE);
                tvRetry.setVisibility(View.VISIBLE);
                error = true;
                Log.e("promotion", "---promotion error --- " + errorCode);
            }
        });

        tvRetry.setOnClickListener(v -> {
            // Without a token, the cached login cookies are set and the token page is loaded
            // hidden, with a 20-second timeout. Otherwise the promotion page loads directly with a
            // 10-second timeout.
            int delay = 1; // multiples of 10 seconds
            if (bbsToken == null || bbsToken.length() <= 0) {
                delay = 2;
                configLoginInfo(webView, BBS_TOKEN_ROOT_URL);
                webView.loadUrl(BBS_TOKEN_ROOT_URL);
                webView.setVisibility(View.INVISIBLE);
                print("-------First get bbs token--------");
            } else {
                print("-------Immediate load target url--------");
                webView.loadUrl(promotionUrl);
            }
            // The error flag is cleared before the new load so that callbacks from this attempt
            // are acted on.
            error = false;
            progressBar.setVisibility(View.VISIBLE);
            tvRetry.setVisibility(View.GONE);
            webView.postDelayed(timeoutRunnable, delay * 10 * 1000); //timeout 10 seconds, 20 when the token is fetched first
        });

        // Exposed to page scripts as jsBridge. Its methods run off the UI thread, so they post any
        // dialog work to the WebView.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public String getLoginToken() {
                // The cached login token is returned only while the current page passes
                // isPromotionOrigin; otherwise the result is null.
                if (!isPromotionOrigin(promotionPageUrl, promotionUrl)) return null;
                return LocalApplication.cache.getAsString("EC_AUTH3");
            }

            @JavascriptInterface
            public void openBBSThread(String TID, String pid) {
                // Opens the thread screen at page 0 with the given ids, then closes the dialog on
                // the UI thread.
                Intent i = new Intent(context, NoteDescActivity.class);
                i.putExtra("page", 0);
                i.putExtra("TID", TID);
                i.putExtra("pid", pid);
                webView.getContext().startActivity(i);
                webView.post(() -> {
                    if (promotionDialog != null) promotionDialog.dismiss();
                });
            }

            @JavascriptInterface
            public void dismiss() {
                webView.post(() -> {
                    if (promotionDialog != null) promotionDialog.dismiss();
                });
            }
        }, "jsBridge");

        // The first load goes through the same path as a retry.
        tvRetry.performClick();

        return webView;
    }

    private void print(String msg) {
        Log.e("promotion", msg);
    }

    /*
     * parser login token
     * */
    private String getEcAuth3(String cookie) {
        // Input with no ';' returns "". Otherwise the last segment containing ec_auth3 wins and
        // has its prefix removed. Example: "a=1; ec_auth3=xyz" gives " xyz", because the space
        // after ';' is kept.
        if (!cookie.contains(";")) {
            return "";
        }
        String[] cookies = cookie.split(";");
        String ec_auth3 = "";
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].contains("ec_auth3")) {
                ec_auth3 = cookies[i].replace("ec_auth3=", "");
            }
        }
        if (!TextUtils.isEmpty(ec_auth3)) {
            return ec_auth3;
        } else {
            return "";
        }
    }

    private String makeCookie(String key, String value) {
        Date date = new Date();
        long time = date.getTime();
        // Expiry is three days ahead: 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms. The date is
        // written using Date.toString.
        date.setTime(time + (1000L * 60 * 60 * 24 * 3));
        return (key + "=" + value + ";expires=" + date + ";domain=.sample-portal.example;path=/");
    }

    private void configBbsCookie(Map<String, String> cookies, String bbsCookie) {
        // Splits on "; " and keeps _ueid, userid and bbs_token. Each value is the text between the
        // first and second '=', so "userid=42; x=1" maps userid to "42". A null or empty string
        // adds nothing.
        if (bbsCookie != null && bbsCookie.length() > 0) {
            String[] strings = bbsCookie.split("; ");
            for (String str : strings
                    ) {
                if (str.startsWith("_ueid=")) {
                    cookies.put("_ueid", str.split("=")[1]);
                } else if (str.startsWith("userid=")) {
                    cookies.put("userid", str.split("=")[1]);
                } else if (str.startsWith("bbs_token=")) {
                    cookies.put("bbs_token", str.split("=")[1]);
                }
            }
        }

    }

    private void configLoginInfo(WebView webView, String targetUrl) {
        // Exceptions are printed, and any cookies already set remain.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String ec_auth3 = getEcAuth3(LocalApplication.cache.getAsString("UC_COOKIE"));
            // The map holds the login token from the cached cookie, a fixed device marker, and
            // values from any earlier captured token cookie; that cookie is read before the store
            // is wiped.
            Map<String, String> cookies = new HashMap<>();
            cookies.put("ec_auth3", ec_auth3);
            cookies.put("ecer_equipment", "app");
            configBbsCookie(cookies, bbsToken);
            cookieManager.setAcceptCookie(true);
            CookieManager.setAcceptFileSchemeCookies(true);
            // Wiping the whole store means the WebView starts from only the values set below.
            cookieManager.removeAllCookies(null);

            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                URI uri = new URI(targetUrl);
                // Only the name and value of the built cookie reach makeCookie.
                Cookie cookie = new Cookie.Builder().hostOnlyDomain(uri.getHost()).name(name).value(value).secure().build();
                cookieManager.setCookie(targetUrl, makeCookie(cookie.name(), cookie.value()));
            }

            // Writes the cookie store to persistent storage.
            cookieManager.flush();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the token page in a WebView that is never attached to a layout, so bbsToken is ready
     * before a dialog opens. It does nothing when a token is already known or the user is not
     * logged in. A new call destroys the previous preload view. Unlike the dialog, it never chains
     * to the promotion page and has no timeout.
     */
    public void preLoadBbsLoginToken(Context context) {
        if (bbsToken != null && bbsToken.length() > 0) return;
        if (!Util.isLoinged()) return;
        if(preloadWebView != null){
            preloadWebView.stopLoading();
            preloadWebView.destroy();
        }
        WebView webView = new WebView(context);
        preloadWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setNeedInitialFocus(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the exact slash form is captured here.
                if (BBS_TOKEN_ROOT_URL.equals(url)) {
                    bbsToken = CookieManager.getInstance().getCookie(BBS_TOKEN_ROOT_URL);
                    print("---------preload cookie received");
                }
            }

        });
        configLoginInfo(webView, BBS_TOKEN_ROOT_URL);
        webView.loadUrl(BBS_TOKEN_ROOT_URL);
        print("---------preload bbs token...");
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    //创建对应activity 的 floatView
    public void onActivityCreate(Activity activity) {
        onActivityCreate(activity, -1, -1);
    }

    /**
     * While the promotion is unavailable, only a MainActivity request is remembered, and the
     * latest call wins; other activities get nothing until onActivityResume runs. When available,
     * a view is created and shown at the given position, or at the view's default position if
     * either coordinate is -1.
     */
    public void onActivityCreate(Activity activity, int posInMainActivityX, int posInMainActivityY) {
        if (activity == null) return;
        if (!isPromotionAvailable()) {
            if (activity instanceof MainActivity) {
                this.posInMainActivityX = posInMainActivityX;
                this.posInMainActivityY = posInMainActivityY;
                mainActivity = activity;
            }
            return;
        }
        int key = getKey(activity);
        //create view
        FloatingView floatingView = createFloatingView(activity, key);
        if (-1 != posInMainActivityX && -1 != posInMainActivityY) {
            floatingView.showFloat(posInMainActivityX, posInMainActivityY);
        } else {
            floatingView.showFloat();
        }
        //keep the view so it can be released when the activity is destroyed
        map.put(key, floatingView);
    }

    //恢复view显示
    public void onActivityResume(Activity activity) {
        // An activity without a view gets one, at x 0 and y = 3/5 of the screen height, if the
        // promotion is now available. An existing view is refreshed if it is showing, or shown
        // again if the promotion is available.
        if (activity == null) return;
        int key = getKey(activity);
        FloatingView floatingView = map.get(key);
        if (floatingView == null) {
            if (isPromotionAvailable()) {
                int posY = activity.getResources().getDisplayMetrics().heightPixels;
                posY = posY / 5 * 3;
                onActivityCreate(activity, 0, posY);
            }
        } else {
            if (floatingView.isShow()) {
                floatingView.refresh();
            } else if (isPromotionAvailable()) {
                floatingView.showFloat();
            }
        }
    }

    //销毁对应activity的view
    public void onActivityDestroy(Activity activity) {
        if (activity == null) return;
        // remove both looks up and drops the entry, so a second destroy call finds nothing.
        FloatingView floatingView = map.remove(getKey(activity));
        if (floatingView != null) floatingView.release();
    }

    //隐藏view
    public void hide(Activity activity) {
        // The view is only hidden; its entry stays so that show or onActivityResume can bring it
        // back.
        if (activity == null) return;
        int key = getKey(activity);
        FloatingView floatingView = map.get(key);
        if (floatingView != null) {
            floatingView.dismissFloatView();
        }
    }

    //展示view
    public void show(Activity activity) {
        if (activity == null) return;
        int key = getKey(activity);
        FloatingView floatingView = map.get(key);
        if (floatingView != null) {
            floatingView.showFloat();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isNewVersionShow = false;
    public void setTipNewVersionState(Activity activity, boolean show) {
        // The flag is stored before the null check, so it also affects views created later for
        // MainActivity. Only the given activity's existing view is toggled.
        isNewVersionShow = show;
        if (activity == null) return;
        int key = getKey(activity);
        FloatingView floatingView = map.get(key);
        if (floatingView != null) {
            floatingView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

}
