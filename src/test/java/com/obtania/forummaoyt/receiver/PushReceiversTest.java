/*
 * Robolectric tests of the push receivers, each fed the object its SDK would deliver. Clicks from
 * JPush and Xiaomi either open a screen directly or go through WelcomeActivity, which forwards its
 * extras to MainActivity. Xiaomi's register command and Huawei's new-token callback upload the
 * device token together with a brand code. opened() consumes started intents in order, so each
 * check must read them in the order the code starts them.
 */
package com.obtania.forummaoyt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.FirstActivity;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.ImUsers;
import com.obtania.forummaoyt.ui.activity.EnquiryDetailActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubserver.Harness;
import stubserver.Store;

/** Each push receiver, given what its SDK delivers, opens the screen the payload names or uploads the token. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes the next started intent from the application's queue and checks which screen it
     * targets.
     */
    private Intent opened(String screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen, next.getComponent().getClassName());
        return next;
    }

    /** The intent WelcomeActivity, opened by a receiver, hands MainActivity. */
    private Intent throughWelcome() {
        // Launches WelcomeActivity with the intent a receiver started. That screen must finish and
        // hand a MainActivity intent on, which is returned for its extras.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, opened(WelcomeActivity.class.getName()))
                .setup().get();
        assertTrue(welcome.isFinishing());
        return opened(MainActivity.class.getName());
    }

    private void jpush(BroadcastReceiver receiver, String payload) {
        // Simulates a tap on a JPush notification, with the payload JSON placed in EXTRA_EXTRA.
        receiver.onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, payload));
    }

    @Test
    public void jpushClicksOpenTheScreenTheirPayloadNames() {
        jpush(new PushReceiver1(), "{\"notifytype\":\"3\",\"notifyid\":\"4\"}");
        Intent main = throughWelcome();
        // notifytype reaches MainActivity as notifyType, and notifyid arrives as fid. No sub id is
        // added when the payload has none.
        assertEquals("3", main.getStringExtra("notifyType"));
        assertEquals("4", main.getStringExtra("fid"));
        assertFalse(main.hasExtra("notifySubId"));
        jpush(new PushReceiver1(), "{\"page\":\"2\",\"tid\":\"1\",\"pid\":\"3\"}");
        // A payload with page, tid and pid opens the thread screen directly, with tid passed as
        // TID.
        assertEquals("1", opened(NoteDescActivity.class.getName()).getStringExtra("TID"));
        jpush(new PushReceiver(), "{\"inquiry_id\":\"2\",\"inquiry_type\":\"12\"}");
        Intent enquiry = opened(EnquiryDetailActivity.class.getName());
        assertEquals("2", enquiry.getStringExtra("IID"));
        // Inquiry type 12 opens the enquiry detail with the id as IID and lable 2.
        assertEquals(2, enquiry.getIntExtra("lable", 0));
        jpush(new PushReceiver(), "{\"inquiry_type\":\"imnotify\"}");
        // The imnotify type goes through WelcomeActivity and ends with flag NOTIFICATION.
        assertEquals("NOTIFICATION", throughWelcome().getStringExtra("flag"));
    }

    /**
     * Builds the message's extra map from alternating key and value arguments, so an odd count
     * would run past the array. The map is then written straight into the message's field.
     */
    private static MiPushMessage mi(String... keyValues) {
        Map<String, String> extra = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            extra.put(keyValues[i], keyValues[i + 1]);
        }
        MiPushMessage message = new MiPushMessage();
        ReflectionHelpers.setField(message, "extra", extra);
        return message;
    }

    @Test
    public void xiaomiClicksOpenTheCallOrTheNotice() {
        // A call payload in msg_data reaches MainActivity as a call: from_user_id 4 becomes toid
        // 4, and videoEnable is set.
        new XiaoMiReceiver().onNotificationMessageClicked(app, mi("msg_data", "{\"av_app_id\":1,\"room_id\":\"4\","
                + "\"stream_type\":2,\"from_user_id\":4,\"from_user_name\":\"liuyang\",\"app_id\":10004}"));
        Intent call = throughWelcome();
        assertEquals("typevodice", call.getStringExtra("typevodice"));
        assertEquals(4, call.getIntExtra("toid", 0));
        assertTrue(call.getBooleanExtra("videoEnable", false));
        new XiaoMiReceiver().onNotificationMessageClicked(app, mi("notifytype", "101", "inquiry_id_new", "3"));
        Intent notice = throughWelcome();
        // notifytype 101 arrives as notifyType, and inquiry_id_new arrives as id.
        assertEquals("101", notice.getStringExtra("notifyType"));
        assertEquals("3", notice.getStringExtra("id"));
    }

    @Test
    public void xiaomiNotificationWithoutExtrasCountsNoReply() {
        app.getSharedPreferences("hfshuliang", 0).edit().putInt("num", 3).commit();
        new XiaoMiReceiver().onNotificationMessageArrived(app, new MiPushMessage());
        // The count seeded as 3 is unchanged after a message with no extras arrives.
        assertEquals(3, app.getSharedPreferences("hfshuliang", 0).getInt("num", 0));
    }

    @Test
    public void xiaomiThreadPushStartsTheAppWhichThenOpensTheThread() throws Exception {
        // Resets EventBus, the stub server, the store and app startup, then caches uid 1 the way a
        // login would.
        ImUsers.reset();
        User user = new User();
        user.setEc_uid("1");
        user.setEc_username("zhangwei");
        LocalApplication.cache.put("USER", user);
        LocalApplication.cache.put("EC_AUTH3", Store.find("users", "uid", "1").getString("ec_auth3"));
        ServiceController<IMService> im = Robolectric.buildService(IMService.class).create();
        // The IM service is bound for the screens but never logged in here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), im.get().onBind(null));
        new XiaoMiReceiver().onNotificationMessageClicked(app, mi("tid", "1", "page", "0"));
        // The thread push first opens FirstActivity, and confirming its dialog lets the app
        // continue starting.
        Robolectric.buildActivity(FirstActivity.class, opened(FirstActivity.class.getName())).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Robolectric.buildActivity(MainActivity.class, throughWelcome()).setup();
        // MainActivity opens the thread asynchronously. peek waits without consuming, so opened()
        // below still sees the intent.
        Harness.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("1", opened(NoteDescActivity.class.getName()).getStringExtra("TID"));
        im.destroy();
    }

    @Test
    public void newPushTokensAreUploaded() throws Exception {
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(app);
        JSONObject u = Store.find("users", "username", "zhangwei");
        User user = new User();
        user.setEc_uid("1");
        LocalApplication.cache.put("USER", user);
        LocalApplication.cache.put("EC_AUTH3", u.getString("ec_auth3"));

        // The manufacturer is set before each token arrives. The upload then records brand 2 for
        // Xiaomi and 1 for HUAWEI.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        MiPushCommandMessage registered = new MiPushCommandMessage();
        ReflectionHelpers.setField(registered, "command", "register");
        ReflectionHelpers.setField(registered, "commandArguments", Collections.singletonList("mi-reg-1"));
        new XiaoMiReceiver().onCommandResult(app, registered);
        // u is the store's own row, so the wait reads the server-side value once the upload has
        // changed it.
        Harness.await(() -> "mi-reg-1".equals(u.optString("devicetoken")));
        assertEquals("2", u.getString("devicebrand"));

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        new HuaweiReceiver().onNewToken("hw-token-1", new Bundle());
        Harness.await(() -> "hw-token-1".equals(u.optString("devicetoken")));
        assertEquals("1", u.getString("devicebrand"));
    }
}
