/*
 * Checks the dialog screen that SignedIn.start opens with type 2 and the leftpoints and points
 * extras: its text must include both numbers, and confirm must close it.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notice dialog screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

    @Test
    public void noticeDialogShowsThePointsOfItsType() {
        CommonDialogActivity a = SignedIn.start(CommonDialogActivity.class,
                new Intent().putExtra("type", 2).putExtra("leftpoints", "30").putExtra("points", "50"));
        // The expected text holds the leftpoints value 30 and the points value 50 from the Intent,
        // so changing either extra changes this string.
        assertEquals("您当前余额为30积分,确认该条采购需要消费50积分,积分余额不足，请联系您的服务人员，进行积分充值!",
                ((TextView) a.findViewById(R.id.content_tv)).getText().toString());
        a.findViewById(R.id.confirm_bt).performClick();
        assertTrue(a.isFinishing());
    }
}
