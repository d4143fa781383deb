/*
 * Robolectric tests that drive the IM settings screens against the stub server. Each test logs a
 * seeded user into the forum and into a freshly built IMService, whose binder is registered so the
 * screens bind to that same instance. The test then acts on views. Harness.await polls until the
 * server Store or the service's own database shows the change. The im field carries the service
 * controller from login to tearDown, and result() feeds results into a screen as if a picker had
 * returned.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.service.IMService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.SignedIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static com.obtania.forummaoyt.ui.activity.SignedIn.start;

/** IM settings: friend verification, my IM profile, common phrases. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
    /**
     * Set only by login. It stays null when a test fails before the service is built, which is why
     * tearDown checks it.
     */
    private ServiceController<IMService> im;

    @After
    public void tearDown() {
        if (im != null) {
            // Runs the service's destroy lifecycle so one test's IM service does not outlive it.
            im.destroy();
        }
    }

    /** A fresh server, the forum login of a seeded user and his IM login, bound for the screens. */
    private IMService login(String username) throws Exception {
        // The returned user JSON supplies the uid that is passed to the IM login below.
        JSONObject u = SignedIn.as(username);
        // SystemConfigSp is initialised with the application before the login server address is
        // stored. Both happen before the service is created and logs in.
        SystemConfigSp.instance().init(RuntimeEnvironment.getApplication());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
        im = Robolectric.buildService(IMService.class).create();
        IMService s = im.get();
        // After this registration, any bindService for IMService from the screens connects to this
        // exact instance, so they share its managers and database.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), s.onBind(null));
        // The IM password is a fixed prefix followed by the username. The uid comes from the forum
        // login above.
        s.getLoginManager().login(username, "IM_PASSWORD_PREFIX_PLACEHOLDER" + username, u.getInt("uid"));
        // Login completes asynchronously, so the test blocks here until the login manager reports
        // it.
        Harness.await(() -> s.getLoginManager().isLogined());
        return s;
    }

    private static void result(Activity screen, int request, int code, Intent data) throws Exception {
        // onActivityResult is protected on Activity, so it is looked up as a declared method and
        // made accessible. The invoke still dispatches to the screen's own override.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(screen, request, code, data);
    }

    private static Adapter phrases(ListView list) {
        Adapter a = list.getAdapter();
        // A ListView that has header or footer views wraps its adapter in HeaderViewListAdapter.
        // Unwrapping it gives the phrase adapter itself, so its count and positions ignore those
        // extra rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void settingsShowMeAndSwitchFriendVerification() throws Exception {
        login("zhangwei");
        ChatSetActivity screen = start(ChatSetActivity.class, new Intent());
        ToggleButton verify = screen.findViewById(R.id.haoyou_verfy_toggle);
        // Waiting until the toggle has been set from the loaded setting keeps the click below from
        // racing the screen's load.
        Harness.await(verify::isChecked);
        assertEquals("zhangwei zhangwei@mail.example", text(screen, R.id.name_tv) + " " + text(screen, R.id.email_tv));
        verify.performClick();
        // optInt defaults to 1, so a missing field counts as still on. The wait ends only once the
        // server has stored 0 for uid 1.
        Harness.await(() -> Store.find("users", "uid", "1").optInt("verify", 1) == 0);
    }

    @Test
    public void myProfileStatusBirthdayAndAvatar() throws Exception {
        IMService s = login("zhangwei");
        PersonInfoActivity screen = start(PersonInfoActivity.class, new Intent().putExtra("uid", 1));
        Harness.await(() -> "zhangwei".equals(text(screen, R.id.name_tv)));
        assertEquals("online Male", text(screen, R.id.oline_status_tv) + " " + text(screen, R.id.gender_tv));

        // Request 1000 with result 1001 and status 2 feeds the screen a status choice. The label
        // must change at once, and the stored online status of user 1 must later become 2.
        result(screen, 1000, 1001, new Intent().putExtra("status", 2));
        assertEquals("departure", text(screen, R.id.oline_status_tv));
        Harness.await(() -> s.getDbInterface().getByLoginId(1).getOnlineStatus() == 2);

        screen.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the label reads 1990-05-06.
        picker.updateDate(1990, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains work posted to the main looper by the dialog's date callback before the label is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-06", text(screen, R.id.birthday_tv));

        // Writes a real 8x8 PNG into the cache directory so the Uri handed to the screen points at
        // a decodable image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 0 with RESULT_OK and a file Uri is the result the screen treats as a chosen
        // avatar image.
        result(screen, 0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Both conditions must hold: the server has received an avatar for uid 1, and the local
        // database entry for user 1 carries the avatar URL.
        Harness.await(() -> Store.AVATARS.containsKey("1")
                && "http://uc.bbs.example/uc/avatar.php?uid=1".equals(s.getDbInterface().getByLoginId(1).getAvatar()));
    }

    @Test
    public void commonPhraseAddedModifiedAndDeleted() throws Exception {
        login("lina2020");
        // The extras lable "add" and type 1 open the phrase screen for a new entry rather than an
        // edit.
        AddTerminologyActivity add = start(AddTerminologyActivity.class, new Intent().putExtra("lable", "add").putExtra("type", 1));
        ((EditText) add.findViewById(R.id.et)).setText("您好，请稍等");
        add.findViewById(R.id.add_layout).performClick();
        // The screen finishes itself once the save has gone through, so finishing marks
        // completion.
        Harness.await(add::isFinishing);

        CommonTerminologyActivity list = start(CommonTerminologyActivity.class, new Intent());
        ListView phrases = ((PullToRefreshListView) list.findViewById(R.id.pullToRefresh)).getRefreshableView();
        assertEquals(1, phrases(phrases).getCount());
        // The item click starts the edit screen for the single phrase. Click positions count any
        // header rows, while the count above comes from the unwrapped adapter.
        phrases.performItemClick(null, 1, 1);
        // The intent the list started is taken from the shadow and launched, so the edit screen
        // receives whatever extras the list put on it.
        AddTerminologyActivity modify = start(AddTerminologyActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) modify.findViewById(R.id.et)).setText("您好，马上回复您");
        modify.findViewById(R.id.add_layout).performClick();
        Harness.await(modify::isFinishing);

        CommonTerminologyActivity again = start(CommonTerminologyActivity.class, new Intent());
        ListView updated = ((PullToRefreshListView) again.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // Row 0 is built straight from the unwrapped adapter, which reaches the row's text and
        // delete button without laying out the list.
        View row = phrases(updated).getView(0, null, updated);
        assertEquals("您好，马上回复您", ((TextView) row.findViewById(R.id.common_content)).getText().toString());
        row.findViewById(R.id.Delete).performClick();
        // The delete button opens a confirmation dialog, and its yes button carries out the
        // removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The phrase list is kept in the ECHAT-SET preferences under this key. The wait ends once
        // the stored text contains an empty array.
        Harness.await(() -> again.getSharedPreferences("ECHAT-SET", 0).getString("CommonTerminoloyList", "").contains("[]"));
    }
}
