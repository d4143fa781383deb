/*
 * Runs the login, phone registration, password reset and older e-mail flows under Robolectric,
 * with no signed-in user at the start. Each test types into fields, clicks, then follows the chain
 * of screens that each screen starts. started reads the next started intent and checks its class;
 * next starts that screen the same way. SMS codes and picture codes are read back from Store.CODES
 * and ForumPosts.CAPTCHAS. Results are checked in Store, in LocalApplication.cache and in the IM
 * login state.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ForumPosts;
import stubserver.Harness;
import stubserver.Store;

/** Login, phone registration, password reset and the old e-mail flows, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {

    @Before
    public void loggedOut() {
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        LocalApplication.sActivityStack.clear();
        // Robolectric delivers a binder from bindService only when one is registered for the
        // component; registering IMService's binder lets login reach IMLoginManager.
        IMService im = Robolectric.buildService(IMService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), im.onBind(new Intent()));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * String.valueOf turns a missing toast into "null" instead of throwing, so the wait just keeps
     * polling.
     */
    private static void toast(String text) {
        Harness.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The intent of the next screen a started, checked against expected. */
    private static Intent started(Activity a, Class<?> expected) {
        // peek does not consume the intent while polling; get then consumes it, so a second call
        // on the same activity sees its next start.
        Harness.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next screen a started, started the way a starts it. */
    private static <T extends Activity> T next(Activity a, Class<T> expected) {
        return SignedIn.start(expected, started(a, expected));
    }

    private static void typeSmsCode(VerifyCodeActivity v, String mobile) {
        // The code shows up in Store.CODES under the mobile number only after it has been sent,
        // and each of the six fields gets one character. For example, a code of 482913 puts 4 in
        // tel_et1 and 3 in tel_et6. A code shorter than six characters would make substring throw.
        Harness.await(() -> Store.CODES.containsKey(mobile));
        String code = Store.CODES.get(mobile);
        int[] ids = {R.id.tel_et1, R.id.tel_et2, R.id.tel_et3, R.id.tel_et4, R.id.tel_et5, R.id.tel_et6};
        for (int i = 0; i < 6; i++) {
            type(v, ids[i], code.substring(i, i + 1));
        }
    }

    @Test
    public void loginRefusesWrongPasswordThenLogsInSavesAccountAndLogsIntoIm() throws Exception {
        ActivityLogin a = SignedIn.start(ActivityLogin.class, new Intent());
        type(a, R.id.name, "zhangwei");
        type(a, R.id.password, "wrong123");
        a.findViewById(R.id.go).performClick();
        toast("密码错误");
        // A wrong password leaves the login screen open after the toast.
        assertTrue(!a.isFinishing());

        type(a, R.id.password, "zw123456");
        a.findViewById(R.id.go).performClick();
        started(a, MainActivity.class);
        assertTrue(a.isFinishing());
        // The token cached on login must equal the one stored for uid 1.
        assertEquals(Store.find("users", "uid", "1").getString("ec_auth3"), LocalApplication.cache.getAsString("EC_AUTH3"));
        // IM login completes after the screen has finished, through the service bound in the setup
        // method.
        Harness.await(() -> IMLoginManager.instance().isLogined());

        ActivityLogin again = SignedIn.start(ActivityLogin.class, new Intent());
        assertEquals("zhangwei", ((TextView) again.findViewById(R.id.name)).getText().toString());
        // After a successful login, a fresh login screen shows the saved name and has pulldown
        // visible (0 is View.VISIBLE).
        assertEquals(0, again.findViewById(R.id.pulldown).getVisibility());
    }

    @Test
    public void loginAsksForConsentWhenTheServerDoes() throws Exception {
        ActivityLogin a = SignedIn.start(ActivityLogin.class, new Intent());
        type(a, R.id.name, "liuyang");
        type(a, R.id.password, "ly123456");
        a.findViewById(R.id.go).performClick();
        // The wait checks for a dialog that holds the consent checkbox, so any other dialog shown
        // first does not end it.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.auth_agree_cb) != null);
        Dialog auth = ShadowDialog.getLatestDialog();
        // Confirming without checking the box is refused with a toast and does not finish the
        // screen.
        auth.findViewById(R.id.login_com_btn).performClick();
        toast("同意后，才可登录！");
        ((CheckBox) auth.findViewById(R.id.auth_agree_cb)).setChecked(true);
        auth.findViewById(R.id.login_com_btn).performClick();
        Harness.await(a::isFinishing);
        assertEquals(1, Store.find("users", "username", "liuyang").getInt("agreed"));
    }

    @Test
    public void phoneRegistrationChecksNumberSendsCodeAndLandsInMain() throws Exception {
        RegistActivity r = SignedIn.start(RegistActivity.class, new Intent());
        type(r, R.id.tel_et, "13900000009");
        r.findViewById(R.id.code_bt).performClick();
        VerifyCodeActivity v = next(r, VerifyCodeActivity.class);
        assertEquals("手机快速注册", ((TextView) v.findViewById(R.id.title)).getText().toString());
        typeSmsCode(v, "13900000009");
        RegistInfoActivity info = next(v, RegistInfoActivity.class);
        type(info, R.id.password_et, "abc12345");
        type(info, R.id.nickname_et, "12bad");
        info.findViewById(R.id.save_bt).performClick();
        // The nickname check runs locally and at once, so its message is read without waiting;
        // 12bad fails because it begins with a digit.
        assertEquals("昵称须字母开头，由6~16个字母、数字、下划线组成", ((TextView) info.findViewById(R.id.nickname_tail)).getText().toString());

        type(info, R.id.nickname_et, "newtrader01");
        info.findViewById(R.id.save_bt).performClick();
        // A new registration also has to pass the consent dialog before MainActivity starts.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.auth_agree_cb) != null);
        Dialog auth = ShadowDialog.getLatestDialog();
        ((CheckBox) auth.findViewById(R.id.auth_agree_cb)).setChecked(true);
        auth.findViewById(R.id.login_com_btn).performClick();
        started(info, MainActivity.class);
        JSONObject u = Store.find("users", "username", "newtrader01");
        assertEquals("13900000009", u.getString("mobile"));
        // The password is stored exactly as typed.
        assertEquals("abc12345", u.getString("password"));
    }

    @Test
    public void findPasswordResetsItByCode() throws Exception {
        FindPasswordActivity f = SignedIn.start(FindPasswordActivity.class, new Intent());
        type(f, R.id.tel_et, "13900000555");
        f.findViewById(R.id.code_bt).performClick();
        // An unregistered number stops at a toast, and no code screen is started.
        toast("该手机号未注册");

        type(f, R.id.tel_et, "13800000002");
        f.findViewById(R.id.code_bt).performClick();
        VerifyCodeActivity v = next(f, VerifyCodeActivity.class);
        assertEquals("找回登陆密码", ((TextView) v.findViewById(R.id.title)).getText().toString());
        typeSmsCode(v, "13800000002");
        NewPasswordActivity n = next(v, NewPasswordActivity.class);
        type(n, R.id.tel_et, "lina2024");
        n.findViewById(R.id.save_password_bt).performClick();
        // Saving the new password leads back to ActivityLogin, and the new password is stored for
        // uid 2.
        started(n, ActivityLogin.class);
        assertEquals("lina2024", Store.find("users", "uid", "2").getString("password"));
    }

    @Test
    public void oldFindPasswordFlowUsesPictureCodeAndSms() throws Exception {
        ActivityFindword1 f1 = SignedIn.start(ActivityFindword1.class, new Intent());
        // ueid is set once the picture code has loaded; CAPTCHAS keyed by it gives the answer to
        // type.
        Harness.await(() -> f1.ueid != null);
        type(f1, R.id.phnum, "13800000003");
        type(f1, R.id.checkword, ForumPosts.CAPTCHAS.get(f1.ueid));
        f1.findViewById(R.id.next).performClick();
        ActivityFindword2 f2 = next(f1, ActivityFindword2.class);
        // The second step shows the forum nickname linked to the phone number typed in the first.
        assertEquals("论坛昵称  wangfang", ((TextView) f2.findViewById(R.id.name)).getText().toString());
        f2.findViewById(R.id.sendshortmessage).performClick();
        ActivityrRegis2 sms = next(f2, ActivityrRegis2.class);
        Harness.await(() -> Store.CODES.containsKey("13800000003"));
        type(sms, R.id.code_et, Store.CODES.get("13800000003"));
        sms.findViewById(R.id.next_bt).performClick();
        ActivityFindword3 f3 = next(sms, ActivityFindword3.class);
        type(f3, R.id.text1, "wf654321");
        type(f3, R.id.text2, "wf654321");
        f3.findViewById(R.id.sendshortmessage).performClick();
        toast("修改密码成功");
        assertEquals("wf654321", Store.find("users", "uid", "3").getString("password"));
    }

    @Test
    public void oldEmailRegistrationRefusesAWrongPictureCodeThenRegisters() throws Exception {
        // Seeding ueid1 with 4321 makes code 1111 fail and 4321 pass; each start copies extras
        // into a new Intent, so the two code extras do not mix.
        ForumPosts.CAPTCHAS.put("ueid1", "4321");
        Intent extras = new Intent().putExtra("num", "13900000011").putExtra("ueid", "ueid1");
        SignedIn.start(ActivityrRegis2.class, new Intent(extras).putExtra("code", "1111"));
        toast("图片验证码错误");

        ActivityrRegis2 sms = SignedIn.start(ActivityrRegis2.class, new Intent(extras).putExtra("code", "4321"));
        Harness.await(() -> Store.CODES.containsKey("13900000011"));
        type(sms, R.id.code_et, Store.CODES.get("13900000011"));
        sms.findViewById(R.id.next_bt).performClick();
        ActivityRegis3 reg = next(sms, ActivityRegis3.class);
        type(reg, R.id.email, "trade@mail.example");
        type(reg, R.id.password, "pass1234");
        type(reg, R.id.cpassword, "pass1234");
        type(reg, R.id.nickname, "mailtrader");
        reg.findViewById(R.id.registerbutton).performClick();
        // E-mail registration ends by starting Register2Activity, and the row is found by nickname
        // with the typed e-mail.
        started(reg, Register2Activity.class);
        assertEquals("trade@mail.example", Store.find("users", "username", "mailtrader").getString("email"));
    }

    @Test
    public void oldLoginScreenAsksForTheAccountAndLeadsToEmailRegistration() {
        // The flag extra is handed on to RegisterActivity unchanged, as the check on main shows.
        LoginActivity a = SignedIn.start(LoginActivity.class, new Intent().putExtra("flag", "main"));
        a.findViewById(R.id.loginbutton).performClick();
        // An empty account is refused at once, so the toast is read without waiting.
        assertEquals("请输入账号后，再登录！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.register).performClick();
        RegisterActivity reg = SignedIn.start(RegisterActivity.class, started(a, RegisterActivity.class));
        assertEquals("main", reg.getIntent().getStringExtra("flag"));
        type(reg, R.id.email, "trade@mail.example");
        type(reg, R.id.password, "pass1234");
        type(reg, R.id.cpassword, "pass1234");
        type(reg, R.id.nickname, "mailtrader");
        reg.findViewById(R.id.registerbutton).performClick();
        // This path sends and types no SMS code, and the test expects the registration to stop at
        // this toast instead of starting a screen.
        toast("验证码错误");
    }
}
