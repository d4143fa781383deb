/*
 * Shows the registration agreement page in a WebView under a fixed title, with a back button that
 * closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * The user agreement that the phone registration links to.
 */
public class ActivityAgrements extends ParentActivity {
    /**
     * Package-private, so other classes in this package can use the same address.
     */
    static final String AGREEMENT_URL = "https://room.appmaker.example/privacy/agreement_yxw.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);
        ((TextView) findViewById(R.id.titletext)).setText("用户注册协议");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        WebView webview = (WebView) findViewById(R.id.webview);
        // Keeps link clicks inside this WebView instead of handing them to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(AGREEMENT_URL);
    }
}
