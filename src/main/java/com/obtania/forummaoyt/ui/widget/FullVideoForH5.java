/*
 * Moves a WebView page's full-screen video view into a black container over the activity's decor
 * view, and back again. A WebChromeClient forwarding its show and hide custom-view calls here,
 * plus the activity passing back presses to onBack, drives it. A non-null fullscreenContainer is
 * the one state that marks full screen.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Full-screen playback of an H5 video: the page's custom view covers the whole window until it is
 * hidden or the user presses back.
 */
public class FullVideoForH5 {

    private final Activity activity;
    private final WebView webView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public FullVideoForH5(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second show while already in full screen is refused by telling the page at once that
        // its view was hidden.
        if (fullscreenContainer != null) {
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        fullscreenContainer = new FrameLayout(activity);
        fullscreenContainer.setBackgroundColor(Color.BLACK);
        fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The container is added to the decor view so it covers the whole window, including the
        // activity's own content.
        decor.addView(fullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hides the status bar while the video is full screen.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        customViewCallback = callback;
        // INVISIBLE keeps the web view's layout in place while it is covered.
        webView.setVisibility(View.INVISIBLE);
    }

    public void onHideCustomView() {
        if (fullscreenContainer == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullscreenContainer);
        // Cleared so that later shows are accepted and onBack returns false again.
        fullscreenContainer = null;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView.setVisibility(View.VISIBLE);
        // The page is told once that its view is gone, and the callback is then dropped.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Leaves full screen if a video is shown there; returns whether the back press was used.
     */
    public boolean onBack() {
        // Returning false lets the caller handle back normally when nothing is full screen.
        if (fullscreenContainer == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
