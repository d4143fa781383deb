package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.AuthDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** The notice dialog screen and the consent dialog that login and registration show. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

    @Test
    public void noticeDialogShowsThePointsOfItsType() {
        CommonDialogActivity a = SignedIn.start(CommonDialogActivity.class,
                new Intent().putExtra("type", 2).putExtra("leftpoints", "30").putExtra("points", "50"));
        assertEquals("您当前余额为30积分,确认该条采购需要消费50积分,积分余额不足，请联系您的服务人员，进行积分充值!",
                ((TextView) a.findViewById(R.id.content_tv)).getText().toString());
        a.findViewById(R.id.confirm_bt).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void consentDialogLetsLoginGoOnOnlyWhenTicked() {
        CommonDialogActivity host = SignedIn.start(CommonDialogActivity.class, new Intent().putExtra("type", 1));
        AtomicBoolean agreed = new AtomicBoolean();
        AuthDialog dialog = new AuthDialog(host, "用户协议及隐私政策", "请阅读并同意后使用本应用。");
        dialog.setOnClickBottomListener(() -> agreed.set(dialog.isCheck()));
        dialog.show();
        assertEquals("用户协议及隐私政策", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(dialog.findViewById(R.id.login_com_btn).isEnabled());
        dialog.findViewById(R.id.auth_agree_cb).performClick();
        assertTrue(dialog.findViewById(R.id.login_com_btn).isEnabled());
        dialog.findViewById(R.id.login_com_btn).performClick();
        assertTrue(agreed.get());
    }
}
