/*
 * Shows a web page or a single image in a WebView, taking the address from the URL extra and the
 * title from the COMPANYDOMAIN extra. One loading dialog is shown when each page starts and
 * dismissed when it finishes, with a guard against a closing activity. http and https links stay
 * inside the WebView and tel links go to the dialer. Back steps through the page history before it
 * closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;

public class WebActivity extends ParentActivity {

	private WebView webview;
	private Dialog pd;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		TextView titleTv = (TextView) findViewById(R.id.titletext);
        LinearLayout backLl = (LinearLayout) findViewById(R.id.back);
        backLl.setOnClickListener((view)->{
            finish();
        });
		
        webview = (WebView) findViewById(R.id.webview);
        WebSettings mWebSettings = webview.getSettings();  
        mWebSettings.setJavaScriptEnabled(true);  
		mWebSettings.setLoadsImagesAutomatically(true);
		// Mixed content is allowed only on versions after Lollipop; older versions keep their
		// default.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mWebSettings.setBlockNetworkImage(false);
		// Cached copies are used whenever they exist, even if expired, and the network is used
		// only when nothing is cached.
		mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebSettings.setUseWideViewPort(false);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.supportMultipleWindows();
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setNeedInitialFocus(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.setLoadWithOverviewMode(true);
		// This later call overrides the false set above, so the wide viewport works together with
		// overview mode; the repeated layout algorithm call sets the same value again.
		mWebSettings.setUseWideViewPort(true);

        // Created once and reused for every page load; onDestroy dismisses and clears it.
        pd = ParentActivity.createLoadingDialog(WebActivity.this, "");
        pd.setCanceledOnTouchOutside(true);

        webview.setWebViewClient(new WebViewClient() {
	        	
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                // Showing or dismissing a dialog that belongs to a finishing or destroyed
	                // activity can throw, so both callbacks check first.
	                if (!WebActivity.this.isFinishing() && !WebActivity.this.isDestroyed()) {
		                if (pd != null) {
		        			pd.show();
		        		}
	                }               
	                super.onPageStarted(view, url, favicon);
	            }
	 
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	if (!WebActivity.this.isFinishing() && !WebActivity.this.isDestroyed()) {
	            		if (pd != null) {
	        				pd.dismiss();
	        			}
	            	}               
	                super.onPageFinished(view, url);
	            }
	 
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	// Returning true for every URL means the WebView never navigates on its own:
	            	// tel links open the dialer, http and https are loaded here, and any other
	            	// scheme is ignored.
	            	if (url.startsWith("tel:")) {
	            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		WebActivity.this.startActivity(intent);
	            	}else if (url.startsWith("http:") || url.startsWith("https:")) {
	                	view.loadUrl(url);
	                }
                    return true;
	           }
	          
	            @Override
	            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	            	/*证书校验失败时取消加载*/
	                handler.cancel();
	            }
	        });
        
        webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
            }
        });
        
        Intent intent = getIntent();
        if (intent != null) {
        	String url = intent.getStringExtra("URL");
        	String title = intent.getStringExtra("COMPANYDOMAIN");
        	
        	// The literal string "null" is treated like a missing address.
        	if (url != null && !"".equals(url) && !"null".equals(url)) {
        		if (isImagePath(url)) {
        			webview.loadData(imageHtml(url), "text/html", "UTF-8");
				}else {
					webview.loadUrl(url);
				}
            }else {
				Toast toast = Toast.makeText(this, "无效地址", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
        	
        	if (title != null && !"".equals(title) && !"null".equals(title)) {
        		titleTv.setText(title);
            }
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK :
			// With history, back goes one page back and consumes the key. Without history the
			// activity finishes and the case falls through to default, so super still receives the
			// key.
			if (webview.canGoBack()) {
				webview.goBack();
                return true;
			} else {
				finish();
			}
                
        default:
            break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		
		// Stops any load in progress before releasing the WebView; the field is then cleared so no
		// later call reaches the destroyed view.
		if (webview != null) {
			webview.stopLoading();
			webview.destroy();
		}
		webview = null;
	}
	
	private boolean isImagePath(String url){
        return (url.startsWith("https://") || url.startsWith("http://")) && (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".bmp") || url.endsWith(".gif"));
    }

	/**
	 * Wraps the image in a minimal page at 500 pixels wide. htmlEncode escapes quotes, ampersands
	 * and angle brackets in the address, so it stays inside the src attribute.
	 */
	private String imageHtml(String url){
		return "<!DOCTYPE html>\n" +
                "\n" +
                "<html>\n" +
                "\n" +
                "    <head>\n" +
                "\n" +
                "        <meta charset=\"utf-8\">\n" +
                "\n" +
                "    </head>\n" +
                "\n" +
                "    <body>\n" +
                "\n" +
                "        <img src=\""+TextUtils.htmlEncode(url)+"\" width=\"500\" />\n" +
                "\n" +
                "    </body>\n" +
                "\n" +
                "</html>";
	}
}
