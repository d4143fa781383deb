/*
 * Opens a web page for the signed-in user inside a WebView and keeps the user in this screen until
 * they leave. initViews configures the WebView and starts the load using the cached auth value and
 * user id. onCreate then shows a loading dialog, which the page-finished callback or onDestroy
 * dismisses. Leaving by the back icon or the back key always sets result 1001 before finishing.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;

public class HitCardActivity extends ParentActivity {
    private ImageView backIV;
    private WebView dakaWebView;
    private Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hit_card);

        findViews();
        initViews();
        // The dialog is created only after initViews has started the load, so onPageFinished
        // checks for null before dismissing it.
        dialog = createLoadingDialog(this, "");
        dialog.show();
    }

    private void findViews() {
        backIV = (ImageView) findViewById(R.id.back);
        dakaWebView = (WebView) findViewById(R.id.daka_wv);
    }

    private void initViews() {
        backIV.setOnClickListener(view -> {
            setResult(1001);
            finish();
        });

        WebSettings webSettings = dakaWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        dakaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same WebView and returning true keeps navigation inside
                // the app instead of handing the URL to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, for example for each link followed, so
                // isShowing prevents dismissing an already closed dialog.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                super.onPageFinished(view, url);
            }
        });

        dakaWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Needs a User object cached under "USER" and an "EC_AUTH3" string in the cache; both
        // values are appended to the query as given.
        String urlString = "https://api.board.example/index.php?r=userInfo/clock"
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        dakaWebView.loadUrl(urlString);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the same 1001 result as the back icon, so the caller cannot tell which way the user
        // left; super.onKeyDown still runs after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1001);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids
        // leaking its window.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
