/*
 * Checks the settings screen and the feedback form. The notification test creates a real IM
 * service, binds it to the app, and logs it in. It listens on EventBus for confirmed push-setting
 * changes while the toggles are clicked. The other tests check that each settings row opens the
 * expected screen, and that feedback ends up in the server store.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.FilingInfoDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import stubserver.Harness;
import stubserver.Store;

/** Settings and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class SsetingActivityTest {
    /**
     * A thread-safe list, because events are added by EventBus while the test thread polls the
     * list.
     */
    private final List<PushEvent> pushed = new CopyOnWriteArrayList<>();
    private ServiceController<IMService> im;

    /**
     * Subscriber method found by EventBus by its name. Only confirmed push-setting changes are
     * kept, so other push events don't shift the indexes asserted later.
     */
    public void onEvent(PushEvent event) {
        if (event.getEvent() == PushEvent.Event.SET_PUSH_NOTIFY_SUCCESS) {
            pushed.add(event);
        }
    }

    /**
     * Unregisters so this instance receives no events after its test, and destroys the service
     * only if a test created it.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (im != null) {
            im.destroy();
        }
    }

    @Test
    public void notificationSwitchesAreSavedOnTheServerAndTheImServer() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        // The config store is initialised before the login server address is written, which the IM
        // login reads.
        SystemConfigSp.instance().init(RuntimeEnvironment.getApplication());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
        im = Robolectric.buildService(IMService.class).create();
        // Routes the app's `bindService` for `IMService` to this service's binder, so the settings
        // screen talks to the instance created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), im.get().onBind(null));
        im.get().getLoginManager().login("zhangwei", "IM_PASSWORD_PREFIX_PLACEHOLDERzhangwei", 1);
        Harness.await(() -> im.get().getLoginManager().isLogined());
        // Registered before the settings screen starts, so its push events are captured.
        EventBus.getDefault().register(this);
        SsetingActivity settings = SignedIn.start(SsetingActivity.class, new Intent());
        ToggleButton bbs = settings.findViewById(R.id.bbs_notify);
        // The BBS switch turns on only once the current setting has loaded, and clicking it
        // earlier would act on stale state.
        Harness.await(bbs::isChecked);
        bbs.performClick();
        // `optInt` defaults to 1, so a missing field counts as still on until the server stores 0.
        Harness.await(() -> u.optInt("bbs_msg_set", 1) == 0);

        ((ToggleButton) settings.findViewById(R.id.togglesound)).performClick();
        Harness.await(() -> !pushed.isEmpty());
        // Turning sound off must be confirmed with sound 0.
        assertEquals(0, pushed.get(0).getSound());
        ((ToggleButton) settings.findViewById(R.id.togglenotify)).performClick();
        // The notify switch asks for confirmation, and only OK sends the change, which must be
        // confirmed with shield 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Harness.await(() -> pushed.size() == 2);
        assertEquals(1, pushed.get(1).getShield());
    }

    @Test
    public void entriesOpenFeedbackAccountPagesAndFilingInfo() throws Exception {
        SignedIn.as("zhangwei");
        SsetingActivity settings = SignedIn.start(SsetingActivity.class, new Intent());
        // The three arrays run in parallel: the row clicked, the screen expected and its "lable"
        // extra. The label is null for screens opened without one.
        int[] rows = {R.id.feedback, R.id.account_manager, R.id.textview1, R.id.textview2, R.id.notify_web};
        Class<?>[] screens = {FeedbackActivity.class, AccountManagerActivity.class, PrivateActivity.class,
                PrivateActivity.class, PrivateActivity.class};
        String[] labels = {null, null, "服务协议", "隐私政策", "使用帮助"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(labels[i], next.getStringExtra("lable"));
        }
        settings.findViewById(R.id.filings_info_rl).performClick();
        // The filing row opens a dialog instead of a screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FilingInfoDialog);
    }

    @Test
    public void feedbackIsSentAndKept() throws Exception {
        SignedIn.as("zhangwei");
        FeedbackActivity form = SignedIn.start(FeedbackActivity.class, new Intent());
        // Submit stays disabled until the feedback text is filled in.
        assertFalse(form.findViewById(R.id.submit).isEnabled());
        ((EditText) form.findViewById(R.id.content)).setText("帖子里有广告");
        ((EditText) form.findViewById(R.id.contact)).setText("13800000001");
        form.findViewById(R.id.submit).performClick();
        Harness.await(form::isFinishing);
        assertEquals("提交成功，感谢您的反馈!", ShadowToast.getTextOfLatestToast());
        // The message and contact must both be stored in the first feedback row.
        JSONObject kept = Store.table("feedback").get(0);
        assertEquals("帖子里有广告", kept.getString("message"));
        assertEquals("13800000001", kept.getString("contact"));
    }
}
