/*
 * Tests the member tab and the VoIP tab of MainActivity. Each flow signs in with SignedIn.as and
 * opens MainActivity through MainActivityTest.open. It then switches tabs with tab and waits until
 * the tab has loaded the member's name or point balance. The flows cover the profile figures and
 * the screen each row opens, the coin refresh after a check-in, the promotion report reached
 * through a real login, avatar upload, logout through the settings screen, and dialing. Tabs fill
 * in from asynchronous requests, so every check waits with Harness.await first.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;
import com.obtania.forummaoyt.ui.fragment.FragmentSetting;
import com.obtania.forummaoyt.ui.fragment.FragmentVoip;
import com.obtania.forummaoyt.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Harness;
import stubserver.Store;

import static stubserver.StubServer.json;

/** The "me" and VoIP tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /** The view of the tab that page opens, once it shows. */
    private static View tab(MainActivity main, int page, Class<?> fragment) {
        // Clicks the tab button, then waits, because the fragment switch can finish after the
        // click returns.
        main.findViewById(page).performClick();
        Harness.await(() -> fragment.isInstance(MainActivityTest.shownTab(main)));
        return MainActivityTest.shownTab(main).getView();
    }

    private static MainActivity meTab() throws Exception {
        SignedIn.as("zhangwei");
        MainActivity main = MainActivityTest.open(new Intent()).get();
        View me = tab(main, R.id.settingpage, FragmentSetting.class);
        // Waiting for the member name ensures the profile request has been answered before callers
        // read other fields.
        Harness.await(() -> "zhangwei".equals(text(me, R.id.name)));
        return main;
    }

    @Test
    public void showsProfilePointsAndCoinsAndOpensEachEntry() throws Exception {
        MainActivity main = meTab();
        View me = MainActivityTest.shownTab(main).getView();
        // Stores maoytBase as JSON with result 1 and the member's current token under data.token;
        // the coin and point figures are then awaited.
        LocalApplication.cache.put("maoytBase", json("result", 1, "data", json("token",
                LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))).toString());
        Harness.await(() -> "120".equals(text(me, R.id.coins)) && "1260.50".equals(text(me, R.id.integral)));
        assertEquals("中级会员", text(me, R.id.level));
        assertEquals("旺站", text(me, R.id.text1));
        // rows and screens are parallel arrays: rows[i] must start screens[i], so keep them the
        // same length and order when adding an entry. Each getNextStartedActivity consumes its
        // intent, so every click is checked on its own.
        int[] rows = {R.id.re1, R.id.setting, R.id.jingbire, R.id.jifeng, R.id.bill, R.id.daka_layout, R.id.tail,
                R.id.certificationc_layout, R.id.colloects, R.id.bbs_friend_layout, R.id.gaikuang_layout,
                R.id.inqury_layout, R.id.tuiguang_layout, R.id.jishi_layout};
        Class<?>[] screens = {UserdataActivity.class, SsetingActivity.class, PointsActivity.class, BalanceActivity.class,
                Balance1Activity.class, HitCardActivity.class, HuifuActivity.class, CertificationActivity.class,
                CollectsActivity.class, BBSFriendActivity.class, MaoytMainActivity.class, MaoytEnquiryActivity.class,
                MaoytReportActivity.class, OnLineMarketingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void coinsCountedAfterACheckInAreShownInTenThousands() throws Exception {
        MainActivity main = meTab();
        View me = MainActivityTest.shownTab(main).getView();
        Harness.await(() -> "120".equals(text(me, R.id.coins)));
        // The server's coins go to 12345; a check-in result sent back with
        // GETCONISBYDAKA_RESILTCODE makes the tab reload them. 12345 / 10000 = 1.2345, shown as
        // "1.23" with the ten-thousand unit suffix.
        Store.find("users", "username", "zhangwei").put("coins", 12345);
        me.findViewById(R.id.daka_layout).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), FragmentIndex.GETCONISBYDAKA_RESILTCODE, null);
        Harness.await(() -> "1.23万".equals(text(me, R.id.coins)));
    }

    @Test
    public void afterLoginThePromotionReportShowsAndOpensTheMembersSite() throws Exception {
        SignedIn.as("zhangwei");
        // Removing the cached USER makes the member go through the real login screen.
        LocalApplication.cache.remove("USER");
        ActivityLogin login = SignedIn.start(ActivityLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.name)).setText("zhangwei");
        ((EditText) login.findViewById(R.id.password)).setText("zw123456");
        login.findViewById(R.id.go).performClick();
        // The login request is asynchronous; the screen finishes only once it succeeds.
        Harness.await(login::isFinishing);
        MainActivity main = MainActivityTest.open(new Intent()).get();
        // MainActivity caches the mobile site address from its own request, and the report needs
        // it, so the test waits before opening the tab.
        Harness.await(() -> LocalApplication.cache.getAsString(StringUtil.CACHEMOBILEURL) != null);
        tab(main, R.id.settingpage, FragmentSetting.class).findViewById(R.id.tuiguang_layout).performClick();
        MaoytReportActivity report = SignedIn.start(MaoytReportActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("zhangwei.shop.example", text(report, R.id.companydomain));
        report.findViewById(R.id.LogoLinearLayout).performClick();
        Intent site = shadowOf(report).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://m.zhangwei.shop.example", site.getStringExtra("URL"));
    }

    @Test
    public void aPickedPictureBecomesTheAvatar() throws Exception {
        MainActivity main = meTab();
        // An 8x8 PNG in the cache directory serves as the picked picture. It is delivered through
        // onActivityResult with request code 0 and RESULT_OK.
        File png = new File(main.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Harness.await(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The upload is stored under the uid string "1" of the signed-in member.
        assertTrue(Store.AVATARS.containsKey("1"));
    }

    @Test
    public void loggingOutClearsTheSessionAndAsksForALogin() throws Exception {
        MainActivity main = meTab();
        // yonghu is set before logging out so the test can check that logout keeps it while
        // removing USER.
        LocalApplication.cache.put("yonghu", "zhangwei");
        MainActivityTest.shownTab(main).getView().findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        SsetingActivity screen = Robolectric.buildActivity(SsetingActivity.class, settings).setup().get();
        screen.findViewById(R.id.quitnow).performClick();
        // Confirming the quit dialog makes the settings screen finish with result code 123.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogsubmit).performClick();
        assertEquals(123, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // The same intent and code 123 are fed back to MainActivity, which drops the session,
        // starts the login screen and, once the looper is idled, returns to the forum tab.
        shadowOf(main).receiveResult(settings, 123, new Intent());
        assertNull(LocalApplication.cache.getAsObject("USER"));
        assertEquals("zhangwei", LocalApplication.cache.getAsString("yonghu"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivityTest.shownTab(main) instanceof FragmentIndex);
    }

    /** The main screen on its VoIP tab, once the point balance is stored. */
    private static ActivityController<MainActivity> voipTab() throws Exception {
        SignedIn.as("zhangwei");
        // RECORD_AUDIO is granted before the VoIP tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> screen = MainActivityTest.open(new Intent());
        tab(screen.get(), R.id.enquirypage, FragmentVoip.class);
        SharedPreferences prefs = screen.get().getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE);
        // -1 marks an unset SP_Point; the wait ends when the FULLQUIT preferences hold the balance
        // 1260.
        Harness.await(() -> prefs.getInt(StringUtil.SP_Point, -1) == 1260);
        return screen;
    }

    @Test
    public void voipTabKeepsThePointBalanceAndDials() throws Exception {
        MainActivity main = voipTab().get();
        View voip = MainActivityTest.shownTab(main).getView();
        // Keys 1, 3 and 8 build "138", delete removes the 8 and 9 gives "139".
        for (int key : new int[]{R.id.dial1, R.id.dial3, R.id.dial8, R.id.dialdel, R.id.dial9}) {
            voip.findViewById(key).performClick();
        }
        assertEquals("139", text(voip, R.id.num));
        voip.findViewById(R.id.dial_bo).performClick();
        // The dial button starts DialstateActivity only after a server reply, so the test waits
        // for the intent.
        Harness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(DialstateActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("139", call.getStringExtra("num"));
    }

    @Test
    public void voipTabLeftBeforeTheAccountAnswersDialsNothing() throws Exception {
        ActivityController<MainActivity> screen = voipTab();
        View voip = MainActivityTest.shownTab(screen.get()).getView();
        voip.findViewById(R.id.dial1).performClick();
        // answeredAfter blocks server answers while the steps run, then waits for the
        // GETMAOYTTOKEN request to finish.
        MemberSession.answeredAfter("GETMAOYTTOKEN", () -> { // the server answers only after the main screen closed
            voip.findViewById(R.id.dial_bo).performClick();
            screen.pause().stop().destroy();
        });
        // The reply arrives after the activity is destroyed, and no call screen may be started
        // from it.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
