/*
 * Drives MainActivity end to end against the harness server, with the store reset for each test.
 * Guest flows begin with loggedOut, and member flows with SignedIn.as. open builds the screen and
 * runs it up to resumed, and shownTab reports which tab fragment is visible. IM flows create
 * IMService instances through im. Only the first instance is bound to the application, so it has
 * to exist before MainActivity opens. tearDown destroys every instance. Server replies and IM
 * events arrive asynchronously, so most checks wait with Harness.await before asserting.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.Harness;
import stubserver.Store;
import stubserver.im.ImServer;

/** The main screen: tabs, the version check, push routing and what the IM connection shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context shared by the bind registration, the broadcast and the checks on
     * activities started from the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every IMService controller made by im, in creation order; the first entry is the one
     * MainActivity binds to.
     */
    private final List<ServiceController<IMService>> services = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroys every service created in the test, including those for other users that were
        // never bound, so none outlives its test.
        for (ServiceController<IMService> c : services) {
            c.destroy();
        }
    }

    /**
     * setClass replaces any component already set on the intent, so callers pass bare intents that
     * carry only extras. setup runs create, start and resume, so the returned controller holds a
     * resumed, visible activity.
     */
    static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    /**
     * Returns the first fragment, in fragment manager order, that is added and not hidden, or null
     * if none is. This treats the visible tab fragment as the current tab, which holds as long as
     * tab switches hide the tabs not shown.
     */
    static Fragment shownTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /** An IM service for uid; the first one made is the one MainActivity binds. */
    private IMService im(String name, int uid, boolean login) {
        // Created only through onCreate; the service is never bound to by this code, only its
        // binder is handed out below.
        ServiceController<IMService> c = Robolectric.buildService(IMService.class).create();
        services.add(c);
        // Only the first controller registers its binder for the IMService component, so
        // MainActivity's bindService connects to it. Later services stand apart as other clients,
        // such as a second user sending a message or a second login under the same uid.
        if (services.size() == 1) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), c.get().onBind(null));
        }
        // With login false, logging in is left to MainActivity's own flow; with true, this service
        // logs itself in directly.
        if (login) {
            c.get().getLoginManager().login(name, "IM_PASSWORD_PREFIX_PLACEHOLDER" + name, uid);
        }
        return c.get();
    }

    /**
     * The order matters: the harness starts and the store is emptied before
     * LocalApplication.onCreate, so the application initialises against fresh data.
     */
    private static void loggedOut() {
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
    }

    @Test
    public void forumTabFirstAndTheOtherTabsNeedALogin() throws Exception {
        loggedOut();
        MainActivity guest = open(new Intent()).get();
        // A guest lands on the forum tab; the settings tab button starts ActivityLogin instead of
        // switching tabs.
        assertTrue(shownTab(guest) instanceof FragmentIndex);
        guest.findViewById(R.id.settingpage).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestClosesTheCheckInNotice() throws Exception {
        loggedOut();
        View home = shownTab(open(new Intent()).get()).getView();
        // The close button on the home tab hides the whole notice layout, not just the button.
        home.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.notice).getVisibility());
    }

    @Test
    public void aGuestWhoseNetworkComesBackStaysOnTheForumTab() throws Exception {
        loggedOut();
        MainActivity guest = open(new Intent()).get();
        // The connectivity broadcast only reaches the receiver once the main looper is idled, so
        // the tab check runs after the receiver has reacted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTab(guest) instanceof FragmentIndex);
    }

    @Test
    public void offersTheNewerVersionAndDownloadsIt() throws Exception {
        loggedOut();
        MainActivity main = open(new Intent()).get();
        // The version check is an asynchronous request, so the test waits for the banner before
        // reading the offered version.
        Harness.await(() -> main.findViewById(R.id.main_version_layout).getVisibility() == View.VISIBLE);
        assertEquals("v3.0.0", text(main, R.id.new_version));
        // The two-character sequence backslash-t must not appear, so escape sequences in the
        // server's text are not shown raw.
        assertFalse(text(main, R.id.new_version_text).contains("\\t"));
        main.findViewById(R.id.new_version_btn).performClick();
        // The download finishes off the main thread, so the test waits until an install intent has
        // been queued.
        Harness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("yxw.apk"));
        // The latest toast must not be the install failure message, whether or not any toast was
        // shown.
        assertFalse("安装失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOlderServerVersionShowsNoBanner() throws Exception {
        loggedOut();
        // Setting the first app_versions row below the app's version makes the check report up to
        // date. The banner starts hidden, so its visibility alone can't show the check finished;
        // the test waits on the private is_latest_version field through reflection instead.
        Store.table("app_versions").get(0).put("version", "1.9.9");
        MainActivity main = open(new Intent()).get();
        Harness.await(() -> "yes".equals(ReflectionHelpers.getField(main, "is_latest_version")));
        assertFalse(main.findViewById(R.id.main_version_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pushExtrasOpenTheScreensTheyName() throws Exception {
        SignedIn.as("zhangwei");
        ActivityController<MainActivity> main = open(new Intent());
        // Each row pairs a push intent, made only of extras, with the activity class it must
        // start; newIntent delivers each one to the running screen through onNewIntent.
        Object[][] pushes = {
                {new Intent().putExtra("notifyType", "1").putExtra("fid", "2").putExtra("notifySubId", "1"), MainNextActivity.class},
                {new Intent().putExtra("notifyType", "2"), NewFsActivity.class},
                {new Intent().putExtra("notifyType", "3").putExtra("fid", "4"), MemberDescActivity.class},
                {new Intent().putExtra("notifyType", "5"), UserdataActivity.class},
                {new Intent().putExtra("notifyType", "7"), MaoytEnquiryActivity.class},
                {new Intent().putExtra("notifyType", "100"), HitCardActivity.class},
                {new Intent().putExtra("notifyType", "101").putExtra("id", "3"), XunpanDetailsActivity.class},
                {new Intent().putExtra("TID", "1").putExtra("page", "1"), NoteDescActivity.class},
                {new Intent().putExtra("IID", "2").putExtra("lable", 2), EnquiryDetailActivity.class}};
        List<Intent> opened = new ArrayList<>();
        for (Object[] push : pushes) {
            main.newIntent((Intent) push[0]);
            // getNextStartedActivity consumes the queued intent, so each push is matched only
            // against the activity it started itself.
            opened.add(shadowOf(main.get()).getNextStartedActivity());
            assertEquals(((Class<?>) push[1]).getName(), opened.get(opened.size() - 1).getComponent().getClassName());
        }
        // Row 0 forwards its fid string unchanged; its index arrives as the int 1, while the push
        // carried notifySubId as the string "1".
        assertEquals("2", opened.get(0).getStringExtra("fid"));
        assertEquals(1, opened.get(0).getIntExtra("index", 0));
        // The fid of the notifyType 3 push reaches MemberDescActivity under the key uid.
        assertEquals("4", opened.get(2).getStringExtra("uid"));
        // The notifyType 7 push opens MaoytEnquiryActivity with the int index 2.
        assertEquals(2, opened.get(4).getIntExtra("index", 0));
        // The string id "3" of the notifyType 101 push arrives as an int.
        assertEquals(3, opened.get(6).getIntExtra("id", 0));
        assertEquals("1", opened.get(7).getStringExtra("TID"));
        assertEquals(2, opened.get(8).getIntExtra("lable", 0));
    }

    @Test
    public void aCallPushOpensTheCallScreenOnceTheImLoginIsDone() throws Exception {
        SignedIn.as("zhangwei");
        // The first service is left logged out, so MainActivity binds to it and performs the IM
        // login itself; the call screen must wait for that login to finish.
        im("zhangwei", 1, false);
        MainActivity main = open(new Intent().putExtra("typevodice", "typevodice").putExtra("roomId", 4)
                .putExtra("videoEnable", true).putExtra("sessiontype", 1).putExtra("toid", 4)
                .putExtra("name", "liuyang").putExtra("appid", 10004)).get();
        Harness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatSingleActivity.class.getName(), call.getComponent().getClassName());
        // The call screen gets the push's toid as toId and opens as the side being called
        // (isCaller false).
        assertEquals(4, call.getIntExtra("toId", 0));
        assertTrue(call.getBooleanExtra("videoEnable", false));
        assertFalse(call.getBooleanExtra("isCaller", true));
        // The IM login has registered a device token for uid 1 on the server.
        assertEquals("android:1", ImServer.DEVICE_TOKENS.get(1));
    }

    @Test
    public void unreadMessagesShowOnTheMessagesTab() throws Exception {
        SignedIn.as("zhangwei");
        IMService zhang = im("zhangwei", 1, false);
        MainActivity main = open(new Intent()).get();
        // The first service is logged in by MainActivity; a second service then logs in as uid 2
        // by itself to act as the sender.
        Harness.await(() -> zhang.getLoginManager().isLogined());
        IMService lina = im("lina2020", 2, true);
        Harness.await(() -> lina.getLoginManager().isLogined());
        // An anonymous PeerEntity whose getType returns 1, addressed by peerId 1 to the first
        // user, the one logged in through MainActivity.
        PeerEntity peer = new PeerEntity() {
            @Override
            public int getType() {
                return 1;
            }
        };
        peer.setPeerId(1);
        lina.getMessageManager().sendText(TextMessage.buildForSend("样品什么时候到？", lina.getLoginManager().getLoginInfo(), peer, 10000));
        // The unread badge appears only once the message has travelled through the IM server, and
        // then counts the single message.
        Harness.await(() -> main.findViewById(R.id.message_unread_layout).getVisibility() == View.VISIBLE);
        assertEquals("1", text(main, R.id.message_unread_tv));
    }

    @Test
    public void aSecondLoginElsewhereLogsThisOneOut() throws Exception {
        SignedIn.as("zhangwei");
        IMService zhang = im("zhangwei", 1, false);
        open(new Intent());
        Harness.await(() -> zhang.getLoginManager().isLogined());
        // A second service logs in with the same name and uid while the first session is live.
        im("zhangwei", 1, true);
        // The kick-out clears the cached USER, so the test waits on that before checking the
        // toast, the login screen and EC_AUTH3.
        Harness.await(() -> LocalApplication.cache.getAsObject("USER") == null);
        assertEquals("亲，您的账号已在异地强制登陆！", ShadowToast.getTextOfLatestToast());
        // The login screen is started from the application context, not from MainActivity, so the
        // application's shadow is queried.
        assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(LocalApplication.cache.getAsString("EC_AUTH3"));
    }
}
