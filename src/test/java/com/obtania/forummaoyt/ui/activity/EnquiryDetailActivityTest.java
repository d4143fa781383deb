/*
 * Runs the enquiry detail screen as member 1 and follows each of its buttons into the screen that
 * button starts. detail builds the screen from the IID and lable extras and returns only once the
 * topic is filled. follow clicks a button, checks which activity the next started Intent names,
 * and builds that activity from the same Intent, so the new screen gets exactly what the click
 * sent. Results between screens are passed by hand with receiveResult. Several tests end by
 * reading the Store row the action should have changed, so they check the server side as well as
 * the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.receiver.PushReceiver1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.jpush.android.api.JPushInterface;

import stubserver.Harness;
import stubserver.Store;

/** A member's enquiry and what is done from it: allot, refuse, read as mail, chat history (user 1). */
@RunWith(RobolectricTestRunner.class)
public class EnquiryDetailActivityTest {

    /**
     * Runs before every test, so each screen opens with member 1's session already in place.
     */
    @Before
    public void setUp() throws Exception {
        MemberSession.login(1);
    }

    /**
     * The tests pass lable 2 with the purchase intent id 5 and lable 1 with the enquiry id 2.
     * isPush is always false here; the push test instead takes the Intent that the push receiver
     * started.
     */
    private static EnquiryDetailActivity detail(String iid, int lable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnquiryDetailActivity.class)
                .putExtra("IID", iid).putExtra("lable", lable).putExtra("isPush", false);
        EnquiryDetailActivity a = Robolectric.buildActivity(EnquiryDetailActivity.class, intent).setup().get();
        // The wait ends only when the topic is non-empty, which the assertions treat as the sign
        // the detail is ready; reading earlier could see blank fields.
        Harness.await(() -> !text(a, R.id.topic).isEmpty());
        return a;
    }

    /** Starts the screen that the click on button started, with the Intent it was given. */
    private static <T extends ParentActivity> T follow(ParentActivity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        // getNextStartedActivity removes the Intent from the shadow's queue, so each click can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void purchaseIntentShowsItsBuyerAndIsMarkedRead() throws Exception {
        EnquiryDetailActivity a = detail("5", 2);
        assertEquals("Solar panels 450W", text(a, R.id.topic));
        assertEquals("Wanjiru Otieno(wanjiru@buyer.example)", text(a, R.id.sender));
        assertEquals("未分配", text(a, R.id.assignee));
        assertEquals(View.VISIBLE, a.findViewById(R.id.refuse_btn).getVisibility());
        // Opening the detail is the only step in this test, so the isread value of 1 on row 5
        // comes from that open.
        assertEquals(1, Store.find("enquiries", "id", "5").getInt("isread"));
    }

    @Test
    public void allottedColleagueIsStoredAndShown() throws Exception {
        EnquiryDetailActivity a = detail("2", 1);
        // The allot screen lists two staff rows; clicking row 0 puts UID 2 into its result Intent.
        AllotActivity allot = follow(a, R.id.allot_btn, AllotActivity.class);
        ListView staff = allot.findViewById(R.id.allotstaffeslistview);
        assertEquals(2, staff.getAdapter().getCount());
        staff.performItemClick(null, 0, 0);
        assertEquals("2", shadowOf(allot).getResultIntent().getStringExtra("UID"));

        // The result is delivered to the detail screen by hand, paired with the Intent it started
        // for a result, with result code 0 and the allot screen's result Intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, shadowOf(allot).getResultIntent());
        // The assignee text changes only after the assignment is saved, and then it names
        // lina2020; the Store row must hold the same name.
        Harness.await(() -> "已分配给：lina2020".equals(text(a, R.id.assignee)));
        assertEquals("lina2020", Store.find("enquiries", "id", "2").getString("assignee"));
    }

    @Test
    public void purchaseIntentIsRefusedWithTheChosenReasons() throws Exception {
        RefuseMsgActivity refuse = follow(detail("5", 2), R.id.refuse_btn, RefuseMsgActivity.class);
        // Confirming before any reason is picked must first produce the toast asking for a reason.
        refuse.findViewById(R.id.ensure).performClick();
        Harness.await(() -> "请选择拒绝原因".equals(ShadowToast.getTextOfLatestToast()));

        ((ListView) refuse.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((EditText) refuse.findViewById(R.id.edittext)).setText("样品太贵");
        // Reason row 0 and the typed text are both stored in tag_msg, each followed by a
        // semicolon, in that order, as the last assertion shows.
        refuse.findViewById(R.id.ensure).performClick();
        Harness.await(refuse::isFinishing);
        // A completed refusal finishes the screen with result code 2 and sets tag 2 on the row.
        assertEquals(2, shadowOf(refuse).getResultCode());
        assertEquals(2, Store.find("enquiries", "id", "5").getInt("tag"));
        assertEquals("价格不合适;样品太贵;", Store.find("enquiries", "id", "5").getString("tag_msg"));
    }

    @Test
    public void purchaseIntentOpenedFromAPushIsRefusedThroughTheUserCentre() throws Exception {
        // The push payload carries notifytype 101 and inquiry id 5. The receiver starts the detail
        // screen from the application context, so its Intent is read from the application's shadow
        // and not from an activity's.
        new PushReceiver1().onReceive(RuntimeEnvironment.getApplication(), new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"notifytype\":\"101\",\"inquiry_id\":\"5\",\"inquiry_type\":\"12\"}"));
        EnquiryDetailActivity a = Robolectric.buildActivity(EnquiryDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Harness.await(() -> !text(a, R.id.topic).isEmpty());
        RefuseMsgActivity refuse = follow(a, R.id.refuse_btn, RefuseMsgActivity.class);
        ((ListView) refuse.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        refuse.findViewById(R.id.ensure).performClick();
        Harness.await(() -> "你已拒绝该条采购意向!".equals(ShadowToast.getTextOfLatestToast()));
        // Only the list reason is picked, so tag_msg holds one item with its trailing semicolon.
        assertEquals("价格不合适;", Store.find("enquiries", "id", "5").getString("tag_msg"));
    }

    @Test
    public void enquiryMailDownloadsItsAttachment() throws Exception {
        EmailDetailActivity mail = follow(detail("2", 1), R.id.mail_btn, EmailDetailActivity.class);
        assertEquals("查看询盘-买家", text(mail, R.id.titletext));
        assertEquals("Ali Hassan(ali@buyer.example)", text(mail, R.id.sendermail));
        File file = new File(Environment.getExternalStorageDirectory(), "tile-spec.txt");
        // The file is deleted first so that the later read proves this download wrote it. The
        // media permission is granted before the click that needs it.
        file.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ListView files = mail.findViewById(R.id.fujian_lv);
        // getView is called on the adapter directly, so the row exists without the list being laid
        // out.
        View row = files.getAdapter().getView(0, null, files);
        assertEquals("tile-spec.txt", text(row, R.id.fujian_name_tv));
        assertEquals("下载", text(row, R.id.fujian_download_tv));

        row.findViewById(R.id.fujian_download_tv).performClick();
        Harness.await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes are read back as UTF-8 and must match the attachment's text.
        assertEquals("600x600 mm, 2 x 40HQ, CIF Dubai", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void attachmentGoneFromTheServerIsNotSavedAsDownloaded() throws Exception {
        EmailDetailActivity mail = follow(detail("2", 1), R.id.mail_btn, EmailDetailActivity.class);
        File file = new File(Environment.getExternalStorageDirectory(), "tile-spec.txt");
        file.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Removing attachments from row 2 after the mail screen has already listed the file makes
        // the download fail while the row still offers it.
        Store.find("enquiries", "id", "2").remove("attachments");
        ListView files = mail.findViewById(R.id.fujian_lv);
        files.getAdapter().getView(0, null, files).findViewById(R.id.fujian_download_tv).performClick();
        // Any toast ends the wait, so the exact failure text is checked next; the missing file
        // shows that a failed download leaves nothing saved.
        Harness.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }

    @Test
    public void chatHistoryShowsBuyerProductAndMessages() {
        LishiDiatelActivity chat = follow(detail("2", 1), R.id.history_btn, LishiDiatelActivity.class);
        // The chat adapter is set only once the history has arrived, so a null adapter means the
        // screen is not ready.
        Harness.await(() -> ((ListView) chat.findViewById(R.id.chat_list)).getAdapter() != null);
        assertEquals("消息(Ali Hassan)", text(chat, R.id.title_center_tv));
        assertEquals("Ceramic tile 600x600", text(chat, R.id.productname));
        ListView messages = chat.findViewById(R.id.chat_list);
        // There are three messages: position 1 is drawn in the member's own view
        // (chatlist_text_me) and position 2 is the notice that the buyer has left.
        assertEquals(3, messages.getAdapter().getCount());
        assertEquals("买家已离开", text(messages.getAdapter().getView(2, null, messages), R.id.text));
        assertTrue(text(messages.getAdapter().getView(1, null, messages), R.id.chatlist_text_me).startsWith("Sure"));
    }
}
