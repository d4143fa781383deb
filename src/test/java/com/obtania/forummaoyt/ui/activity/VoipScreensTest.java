/*
 * Checks the VoIP screens against the stub server. Placing a call records it and changes the
 * balance. A screen hung up or recreated before the token answer must not enter the call state.
 * Picking a history row returns its number. Setting a caller number leads to activation, and the
 * country list returns a dialling code. `MemberSession.login` signs a member in, and the
 * "USERINFO" cache entry supplies the caller's own number or name.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.contry.CountryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Harness;
import stubserver.Store;

import static stubserver.StubServer.json;

/** VoIP: a call with its upload, the call history, activation and the country codes. */
@RunWith(RobolectricTestRunner.class)
public class VoipScreensTest {

    /**
     * Aims the intent at the given screen and runs it through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void dialledCallIsUploadedAndHungUp() throws Exception {
        MemberSession.login(1);
        // The cached "tel" becomes the call's "from" number.
        LocalApplication.cache.put("USERINFO", json("tel", "13800000001"));
        ActivityController<DialstateActivity> screen = Robolectric.buildActivity(DialstateActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), DialstateActivity.class).putExtra("num", "555-0100").putExtra("code", "+1").putExtra("name", "Bob"));
        DialstateActivity call = screen.setup().get();
        // The number is shown as the code in full-width brackets, followed by the number.
        assertEquals("（+1）555-0100", text(call, R.id.number));
        // The call row is written only once the server has handled the request, so the test polls.
        // "to" is the code and the number joined by a space.
        Harness.await(() -> Store.table("voip_calls").size() == 1);
        JSONObject made = Store.table("voip_calls").get(0);
        assertEquals("13800000001", made.getString("from"));
        assertEquals("+1 555-0100", made.getString("to"));
        // The stored balance is compared with zero tolerance, so any other charge fails the test.
        assertEquals(1259.5, Store.find("payaccounts", "uid", "1").getDouble("leftpoints"), 0);
        assertEquals("挂断", text(call, R.id.guaduantext));
        // Only the orientation changes. `assertSame` then requires the activity to handle the
        // change itself rather than be recreated.
        Configuration turned = new Configuration(call.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertSame(call, screen.get());

        call.findViewById(R.id.guaduan).performClick();
        assertTrue(call.isFinishing());
        // Ends the lifecycle so the call screen releases its resources before the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aScreenClosedOrTurnedBeforeTheCallIsAuthorisedPlacesNoCall() throws Exception {
        MemberSession.login(1);
        LocalApplication.cache.put("USERINFO", json("tel", "13800000001"));
        AtomicInteger answered = new AtomicInteger();
        // Counts every finished request for a capability token, whatever its outcome.
        RequestQueue.RequestFinishedListener<Object> tokenAnswered = r -> {
            if (r.getUrl().contains("voip/capabilityToken")) {
                answered.incrementAndGet();
            }
        };
        HelperVolley.getInstance().getRequestQueue().addRequestFinishedListener(tokenAnswered);
        Intent dial = new Intent(RuntimeEnvironment.getApplication(), DialstateActivity.class).putExtra("num", "555-0100");
        ActivityController<DialstateActivity> hungUp = Robolectric.buildActivity(DialstateActivity.class, dial);
        ActivityController<DialstateActivity> turned = Robolectric.buildActivity(DialstateActivity.class, dial);
        DialstateActivity beforeTurn;
        // Three token requests are expected: one from the hung-up screen, one from the turned
        // screen, and one from its recreated instance.
        synchronized (Store.class) { // the server answers only after the hang-up and the turn
            hungUp.setup().get().findViewById(R.id.guaduan).performClick();
            hungUp.pause().stop().destroy();
            beforeTurn = turned.setup().get();
            turned.recreate();
        }
        // All three answers must arrive before the texts are read. Otherwise the check could pass
        // only because the answers were still pending.
        Harness.await(() -> answered.get() == 3);
        // The request queue is a shared singleton, so the listener is removed to keep it from
        // counting in later tests.
        HelperVolley.getInstance().getRequestQueue().removeRequestFinishedListener(tokenAnswered);
        // Both screens still show the waiting text, so no answer moved them into a call.
        assertEquals("正在获取通话授权...", text(hungUp.get(), R.id.time));
        assertEquals("正在获取通话授权...", text(beforeTurn, R.id.time));
        turned.pause().stop().destroy();
    }

    @Test
    public void historyReturnsTheNumberToCall() throws Exception {
        MemberSession.login(1);
        // Seeds one call of member 1, which is the only row the history list is expected to show.
        Store.insert("voip_calls", "id", json("uid", 1, "callsid", "CA1", "from", "13800000001", "to", "+49 301234", "time", "2024-05-20 10:00"));
        VoipHistoryActivity history = start(VoipHistoryActivity.class, new Intent());
        ListView calls = history.findViewById(R.id.voip_history_lv);
        Harness.await(() -> calls.getAdapter().getCount() == 1);
        calls.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // The clicked row's "to" value comes back under "tocall".
        assertEquals("+49 301234", shadowOf(history).getResultIntent().getStringExtra("tocall"));
    }

    @Test
    public void callerNumberThenActivationEnableVoip() throws Exception {
        MemberSession.login(2);
        LocalApplication.cache.put("USERINFO", json("username", "lina2020"));
        // The `voip` extra switches the screen to the activation title, and "未设置" is the current
        // number shown as unset.
        ChangePhoneActivity phone = start(ChangePhoneActivity.class, new Intent().putExtra("phone", "未设置").putExtra("voip", true));
        assertEquals("VoIP电话激活", text(phone, R.id.title_center_tv));
        EditText number = phone.findViewById(R.id.changename_edittext);
        // A number containing letters is rejected with a format toast before anything is saved.
        number.setText("12ab");
        phone.findViewById(R.id.changename_btn).performClick();
        Harness.await(() -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        number.setText("13900000002");
        phone.findViewById(R.id.changename_btn).performClick();
        Harness.await(phone::isFinishing);
        // After a valid number is saved, the screen finishes and opens activation.
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(VoipActiveActivity.class.getName(), next.getComponent().getClassName());

        VoipActiveActivity active = Robolectric.buildActivity(VoipActiveActivity.class, next).setup().get();
        // Activation must set the user's "voip" flag to 1 and show the success message. The number
        // must be stored as the member's "tel".
        Harness.await(() -> Store.find("users", "uid", "2").optInt("voip") == 1);
        Harness.await(() -> text(active, R.id.dialog_msg).startsWith("激活成功"));
        assertEquals("13900000002", Store.find("maoyt", "uid", "2").getString("tel"));
    }

    @Test
    public void callerNumberKeepsItsCountryCode() throws Exception {
        MemberSession.login(2);
        LocalApplication.cache.put("USERINFO", json("username", "lina2020"));
        // Without the `voip` extra, the number is saved as typed, including its "+49" prefix, and
        // the success toast is shown.
        ChangePhoneActivity phone = start(ChangePhoneActivity.class, new Intent().putExtra("phone", "未设置"));
        ((EditText) phone.findViewById(R.id.changename_edittext)).setText("+4930123456");
        phone.findViewById(R.id.changename_btn).performClick();
        Harness.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("+4930123456", Store.find("maoyt", "uid", "2").getString("tel"));
    }

    @Test
    public void countryPickerAnswersTheDiallingCode() {
        CountryActivity country = start(CountryActivity.class, new Intent());
        ListView codes = country.findViewById(R.id.country_lv);
        // Keeps the index of the last row whose code is "+49", or -1 if no row has it.
        int germany = -1;
        for (int i = 0; i < codes.getAdapter().getCount(); i++) {
            germany = "+49".equals(((Map<?, ?>) codes.getAdapter().getItem(i)).get("code")) ? i : germany;
        }
        codes.performItemClick(null, germany, germany);
        // The picked row's code comes back under "countryNumber".
        assertEquals("+49", shadowOf(country).getResultIntent().getStringExtra("countryNumber"));
    }
}
