/*
 * Shows a web page in a WebView under a title bar: the title comes from the "lable" extra and the
 * page from the "address" extra. The page is loaded only when that extra is present. The plain
 * WebViewClient keeps link navigation inside this WebView rather than handing it to another app.
 * The back view closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Shows an agreement or privacy page: the "lable" extra as its title, the page at "address".
 */
public class PrivateActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);
        ((TextView) findViewById(R.id.titletext)).setText(getIntent().getStringExtra("lable"));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        String address = getIntent().getStringExtra("address");
        if (address != null) {
            webview.loadUrl(address);
        }
    }
}
