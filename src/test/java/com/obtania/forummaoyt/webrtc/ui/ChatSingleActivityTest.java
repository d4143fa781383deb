/*
 * Tests an incoming voice call on ChatSingleActivity, signalled through the IM server. The test
 * registers itself on the default EventBus and collects every IMAudioVideoCall it hears into
 * heard. It logs in caller 1 and callee 2, and binds the callee's service, so the call screen acts
 * as user 2. Accepting must send ACCEPT from user 2. A HANGUP from the caller must then close the
 * screen with a toast.
 */
package com.obtania.forummaoyt.webrtc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.TextView;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.obtania.forummaoyt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import stubserver.Harness;

/** The call screen signals the call through the IM server. */
@RunWith(RobolectricTestRunner.class)
public class ChatSingleActivityTest {
    /**
     * Events can arrive on another thread while the test thread polls, so the list must tolerate
     * concurrent add and read.
     */
    private final List<IMMessage.IMAudioVideoCall> heard = new CopyOnWriteArrayList<>();

    /**
     * EventBus finds this handler by its public name onEvent; renaming it stops delivery.
     */
    public void onEvent(MessageEvent event) {
        if (event.object instanceof IMMessage.IMAudioVideoCall) {
            heard.add((IMMessage.IMAudioVideoCall) event.object);
        }
    }

    @After
    public void tearDown() {
        // Unregistering stops this instance from receiving events after its test.
        EventBus.getDefault().unregister(this);
    }

    private static IMService login(String name, int uid) {
        IMService s = Robolectric.buildService(IMService.class).create().get();
        s.getLoginManager().login(name, "IM_PASSWORD_PREFIX_PLACEHOLDER" + name, uid);
        // Login finishes asynchronously, so the service is returned only once it reports being
        // logged in.
        Harness.await(() -> s.getLoginManager().isLogined());
        return s;
    }

    @Test
    public void calleeAcceptsThenTheCallerHangsUp() {
        Harness.start();
        // The login server address must be configured before either service logs in.
        SystemConfigSp.instance().init(RuntimeEnvironment.getApplication());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
        // Registering before the logins ensures no call event is missed.
        EventBus.getDefault().register(this);
        IMService caller = login("zhangwei", 1);
        IMService callee = login("lina2020", 2);
        // Any bind to IMService now gets the callee's binder, so the call screen signals as user
        // 2.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), callee.onBind(null));
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        // openActivity only starts an intent from screen; the test takes that intent and builds
        // the real activity from it. The same 10004 is passed again in the hangup below.
        ChatSingleActivity.openActivity(screen, false, 10004, 0, 1, 1, 1, false, "张伟");
        ChatSingleActivity call = Robolectric.buildActivity(ChatSingleActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("张伟", ((TextView) call.findViewById(R.id.chat_single_name)).getText().toString());
        assertEquals("邀请你进行语音通话", ((TextView) call.findViewById(R.id.chat_single_state)).getText().toString());

        call.findViewById(R.id.chat_single_accept).performClick();
        // ACCEPT is expected as the first call event heard.
        Harness.await(() -> !heard.isEmpty());
        assertEquals(IMBaseDefine.AVCallStatus.ACCEPT, heard.get(0).getStatus());
        assertEquals(2, heard.get(0).getFromUserId());
        assertEquals("通话中", ((TextView) call.findViewById(R.id.chat_single_state)).getText().toString());

        caller.getMessageManager().sendVideoCall(1, 0, IMBaseDefine.SessionType.SESSION_TYPE_SINGLE, 2, 10004,
                IMBaseDefine.AVCallStatus.HANGUP, IMBaseDefine.StreamType.AUDIO);
        // The screen finishes only after the caller's HANGUP reaches it, so the test waits for
        // that before checking the toast.
        Harness.await(call::isFinishing);
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
    }
}
