/*
 * Drives the account screens under Robolectric: each test signs a seeded user in, starts a screen,
 * clicks and types into its views, then checks the next started intent, the toasts and dialogs,
 * and the records held in Store. Screens that fill themselves from the server are waited on with
 * Harness.await before any assertion. Two tests share the phone-code password flow in
 * passwordSetByPhoneCode, which waits until Store.CODES holds the SMS code and then types it back.
 * The user record returned by SignedIn.as is read after each flow to see what the screen stored.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Harness;
import stubserver.Store;

/** Account data, password, e-mail, mobile, trade e-mail and cancellation screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Replaces the text of the view with the given id; that view must be an EditText, or the cast
     * throws.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void accountDataShowsProfileAndUserCentreFields() throws Exception {
        SignedIn.as("zhangwei");
        UserdataActivity a = SignedIn.start(UserdataActivity.class, new Intent());
        // Waits until both the mobile number and a non-empty e-mail are shown, so the field
        // assertions below run only after the profile data has arrived.
        Harness.await(() -> text(a, R.id.mobile_tv).equals("13800000001") && text(a, R.id.emali).length() > 0);
        assertEquals("zhangwei@mail.example", text(a, R.id.emali));
        assertEquals("示例贸易有限公司", text(a, R.id.companyname_tv));
        assertEquals("sales@zhangwei.example", text(a, R.id.account_tv));
    }

    @Test
    public void aDismissedCameraPromptClosesThePhotoChoice() throws Exception {
        SignedIn.as("zhangwei");
        UserdataActivity a = SignedIn.start(UserdataActivity.class, new Intent());
        // re1 opens the photo-choice dialog, and the take-photo row is then clicked inside that
        // latest dialog.
        a.findViewById(R.id.re1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_layout).performClick();
        // Empty permission and result arrays play the part of a dismissed prompt; the photo-choice
        // dialog must no longer be showing afterwards.
        a.onRequestPermissionsResult(UserdataActivity.REQUEST_CAMERA_PEMISSION, new String[0], new int[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordChangesByPhoneCodeAndByEmail() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        // One set of extras enables both routes; each screen gets its own copy through new
        // Intent(extras), so extras added by one screen cannot reach the other.
        Intent extras = new Intent().putExtra("email", "zhangwei@mail.example").putExtra("emailEnable", "1")
                .putExtra("mobileEnable", "1").putExtra("phone", "13800000001");
        AlterPasswordByTelActivity tel = passwordSetByPhoneCode(new Intent(extras), "newpass99");
        assertEquals("newpass99", u.getString("password"));
        // A password changed by phone code sends the user on to the login screen.
        assertEquals("com.obtania.forummaoyt.ui.activity.ActivityLogin",
                shadowOf(tel).getNextStartedActivity().getComponent().getClassName());

        SignedIn.as("zhangwei");
        AlterPasswordByEmailActivity mail = SignedIn.start(AlterPasswordByEmailActivity.class, new Intent(extras));
        // Confirming on the e-mail route sends mail rather than changing the password here. The
        // first OUTBOX entry is read, so this must be the only mail sent in the test.
        mail.findViewById(R.id.confirm_bt).performClick();
        assertEquals("zhangwei@mail.example", SignedIn.next(mail, AlterPasswordByEmailResultActivity.class).getStringExtra("email"));
        assertTrue(Store.OUTBOX.get(0).startsWith("mail zhangwei@mail.example"));
    }

    @Test
    public void passwordByPhoneCodeKeepsItsPlusSign() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        // Only the phone extras are given. The plus sign must reach the server intact, so the
        // stored password has to equal the typed one character for character.
        passwordSetByPhoneCode(new Intent().putExtra("mobileEnable", "1").putExtra("phone", "13800000001"), "new+pass99");
        assertEquals("new+pass99", u.getString("password"));
    }

    /** Sets the password with the code sent to 13800000001; returns the screen once it says 修改成功. */
    private static AlterPasswordByTelActivity passwordSetByPhoneCode(Intent extras, String password) throws Exception {
        AlterPasswordByTelActivity tel = SignedIn.start(AlterPasswordByTelActivity.class, extras);
        tel.findViewById(R.id.get_code_bt).performClick();
        // The code exists only once the request has reached the server, so the helper waits for
        // Store.CODES to hold the number before reading it.
        Harness.await(() -> Store.CODES.containsKey("13800000001"));
        type(tel, R.id.code_et, Store.CODES.get("13800000001"));
        type(tel, R.id.password_et, password);
        // Both fields get the same value, so the confirmation check on the screen passes.
        type(tel, R.id.confirm_password_et, password);
        tel.findViewById(R.id.confirm_bt).performClick();
        // The success toast is the only sign that the change finished; the assertions that follow
        // depend on this wait.
        Harness.await(() -> "修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        return tel;
    }

    @Test
    public void bindEmailStoresTheNewAddressUnverified() throws Exception {
        JSONObject u = SignedIn.as("zhangwei");
        BindEmailActivity a = SignedIn.start(BindEmailActivity.class, new Intent().putExtra("email", "zhangwei@mail.example"));
        type(a, R.id.email_et, "not-an-email");
        a.findViewById(R.id.confirm_bt).performClick();
        // A malformed address is rejected with a toast, and no next screen is started.
        assertEquals("请输入正确邮箱", ShadowToast.getTextOfLatestToast());

        type(a, R.id.email_et, "zw@new.example");
        a.findViewById(R.id.confirm_bt).performClick();
        assertEquals("zw@new.example", SignedIn.next(a, BindEmailNextActivity.class).getStringExtra("email"));
        assertEquals("zw@new.example", u.getString("email"));
        // The new address is stored with email_enable 0, so it still counts as unverified until it
        // is confirmed.
        assertEquals(0, u.getInt("email_enable"));
    }

    @Test
    public void bindMobileWithSmsCode() throws Exception {
        JSONObject u = SignedIn.as("liuyang");
        // liuyang's current number goes in as an extra; the new number is typed into the form.
        BindingMobileActivity3 a = SignedIn.start(BindingMobileActivity3.class, new Intent().putExtra("mobile", "13800000004"));
        type(a, R.id.mobile_et, "13900000009");
        a.findViewById(R.id.get_code_bt).performClick();
        Harness.await(() -> Store.CODES.containsKey("13900000009"));
        // The code is looked up under the new number, which is the one the request was sent for.
        type(a, R.id.verification_code_et, Store.CODES.get("13900000009"));
        a.findViewById(R.id.submit_bt).performClick();
        assertEquals("13900000009", SignedIn.next(a, BindingMobileActivity4.class).getStringExtra("mobile"));
        assertEquals("13900000009", u.getString("mobile"));
        // A number bound by SMS code is stored with mobile_enable 1 right away, unlike the e-mail
        // above.
        assertEquals(1, u.getInt("mobile_enable"));
    }

    @Test
    public void tradeEmailIsSetOnce() throws Exception {
        JSONObject u = SignedIn.as("lina2020");
        AlterTradeEmailActivity a = SignedIn.start(AlterTradeEmailActivity.class,
                new Intent().putExtra("inquiryMail", "").putExtra("inquiryMailPassword", "pw"));
        type(a, R.id.email_et, "lina.trade");
        a.findViewById(R.id.confirm_bt).performClick();
        Harness.await(a::isFinishing);
        assertEquals("lina.trade@tradebox.example", u.getString("inquiry_mail_user"));
        // user_modify "1" records that the trade e-mail has been set.
        assertEquals("1", u.getString("user_modify"));
    }

    @Test
    public void cancellationIsAppliedForOnce() throws Exception {
        JSONObject u = SignedIn.as("wangfang");
        AccountManagerActivity manager = SignedIn.start(AccountManagerActivity.class, new Intent());
        manager.findViewById(R.id.account_unregister).performClick();
        // Robolectric records started activities instead of launching them, so the form is started
        // by hand on the next line.
        SignedIn.next(manager, AccountUnregisterActivity.class);

        AccountUnregisterActivity form = SignedIn.start(AccountUnregisterActivity.class, new Intent());
        form.findViewById(R.id.unregister_bt).performClick();
        // Without the agreement box ticked, the button only shows a toast and sends no request.
        assertEquals("请先勾选注销须知", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.agree_cb).performClick();
        form.findViewById(R.id.unregister_bt).performClick();
        Harness.await(form::isFinishing);
        // The form finishes with result code 123.
        assertEquals(123, shadowOf(form).getResultCode());
        // uid "3" is wangfang, the user signed in at the start of this test.
        assertEquals("3", Store.table("unregisters").get(0).getString("uid"));

        // A second tap on the same manager screen now shows an alert instead of opening the form,
        // because an application for this user already exists.
        manager.findViewById(R.id.account_unregister).performClick();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.message);
        assertEquals("您已提交账号注销申请，请不要重复提交。", message.getText().toString());
    }
}
