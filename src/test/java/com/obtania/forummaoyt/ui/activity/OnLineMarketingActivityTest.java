/*
 * Checks the tip of OnLineMarketingActivity for two members. The first has site chat open; its tip
 * comes from an asynchronous request, and WEBIM is then cached as "1". The second lacks it and
 * sees the upgrade prompt at once, with no wait.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;

@RunWith(RobolectricTestRunner.class)
public class OnLineMarketingActivityTest {

    @Test
    public void showsWhetherTheSiteChatIsOpen() throws Exception {
        SignedIn.as("zhangwei");
        OnLineMarketingActivity member = SignedIn.start(OnLineMarketingActivity.class, new Intent());
        Harness.await(() -> text(member, R.id.online_marketing_tip).startsWith("即时营销已开通"));
        assertEquals("1", LocalApplication.cache.getAsString("WEBIM"));

        // Clearing the cache stops the first member's WEBIM flag and session from carrying over to
        // the second member.
        LocalApplication.cache.clear();
        SignedIn.as("wangfang");
        OnLineMarketingActivity plain = SignedIn.start(OnLineMarketingActivity.class, new Intent());
        assertEquals("升级宜选通或旺站后可使用即时营销。", text(plain, R.id.online_marketing_tip));
    }
}
