package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;

@RunWith(RobolectricTestRunner.class)
public class OnLineMarketingActivityTest {

    @Test
    public void showsTheSiteChatConsoleToMembersOnly() throws Exception {
        SignedIn.as("zhangwei");
        OnLineMarketingActivity member = SignedIn.start(OnLineMarketingActivity.class, new Intent());
        WebView console = member.findViewById(R.id.online_marketing_web);
        Harness.await(() -> shadowOf(console).getLastLoadedUrl() != null);
        assertEquals(LocalApplication.cache.getAsString("WEBIM"), shadowOf(console).getLastLoadedUrl());
        assertTrue(shadowOf(console).getLastLoadedUrl().startsWith("https://webim.forum.example/"));

        SignedIn.as("wangfang");
        OnLineMarketingActivity plain = SignedIn.start(OnLineMarketingActivity.class, new Intent());
        assertEquals("升级宜选通或旺站后可使用即时营销。", text(plain, R.id.online_marketing_tip));
    }
}
