/*
 * Checks the two web viewers. `PrivateActivity` must show its "lable" extra as the title and load
 * its "address" extra in the WebView. `WebActivity` loads a page address as a URL, wraps a picture
 * address in `img` HTML, and refuses the string "null" with a toast.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateActivityTest {

    /**
     * Used both as the extra that is sent and as the URL the WebView must have loaded.
     */
    private static final String AGREEMENT = "https://room.appmaker.example/privacy/agreement_yxw.html";

    @Test
    public void agreementPageShowsItsTitleAndLoadsItsAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateActivity.class);
        intent.putExtra("lable", "服务协议");
        intent.putExtra("address", AGREEMENT);
        // `setup()` runs create, start and resume, so the page load has already been requested
        // when the asserts run.
        PrivateActivity activity = Robolectric.buildActivity(PrivateActivity.class, intent).setup().get();

        assertEquals("服务协议", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
        assertEquals(AGREEMENT, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void webPageViewerLoadsPagesShowsPicturesAndRefusesEmptyAddresses() {
        WebActivity page = start("http://help.example/html/android.html");
        assertEquals("http://help.example/html/android.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        WebActivity picture = start("http://board.example/a.png");
        // A `.png` address goes through `loadData` with HTML rather than through `loadUrl`, so the
        // last loaded data is read instead of the last URL.
        String html = shadowOf((WebView) picture.findViewById(R.id.webview)).getLastLoadData().data;
        assertEquals(true, html.contains("<img src=\"http://board.example/a.png\""));

        // This is the four-letter text "null", not a null reference, and it must be answered with
        // the "无效地址" toast.
        start("null");
        assertEquals("无效地址", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts `WebActivity` through its full lifecycle with the address under the "URL" extra.
     */
    private WebActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("URL", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }
}
