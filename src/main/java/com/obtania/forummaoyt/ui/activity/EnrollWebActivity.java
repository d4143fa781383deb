/*
 * Loads the page named by the extra "url" into a WebView with JavaScript and DOM storage turned
 * on, and puts each page title into the title bar. A file the page offers goes to the system
 * DownloadManager, which saves it in the app's external Downloads folder and notifies when done.
 * Back steps through the WebView history before it leaves the screen, and the WebView is destroyed
 * with the activity.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * The enrolled event's page (extra "url": the video meeting link the server hands out after
 * enrolment). A file the page offers is fetched with the DownloadManager; its id is kept in
 * requestId so that DownloadReceiver does not take it for the app update.
 */
public class EnrollWebActivity extends ParentActivity {
    /**
     * Id of the latest download queued here, or -1 before any. Each new download overwrites it, so
     * only the most recent one can be recognised.
     */
    public static long requestId = -1L;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);
        final TextView title = findViewById(R.id.titletext);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String text) {
                title.setText(text);
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype));
            requestId = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            showToast("开始下载");
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
