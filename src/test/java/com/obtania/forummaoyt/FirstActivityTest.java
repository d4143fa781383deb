/*
 * Tests FirstActivity's first-launch agreement dialog under Robolectric. launch() builds a fresh
 * activity after clearing recorded dialogs, and agreement() returns the view of the dialog that
 * must be showing. The tests click the dialog's two links and its decline and accept buttons, then
 * follow the recorded intents to PrivateActivity, WelcomeActivity and MainActivity. Whether the
 * dialog appears depends on what an earlier launch in the same test did, so the order of launches
 * within a test matters.
 */
package com.obtania.forummaoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.obtania.forummaoyt.ecerim.ui.dialog.CommonDialog;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: the agreement on the first launch, then WelcomeActivity hands over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private static FirstActivity launch() {
        // Cleared so getLatestDialog only sees dialogs from this launch; otherwise a dialog from
        // an earlier launch could satisfy the checks.
        ShadowDialog.reset();
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    private static View agreement() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a CommonDialog that is still showing; the decor view
        // is returned so the button and link ids can be found in it.
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void firstLaunchAsksForTheAgreementWhoseLinksOpenBothPages() {
        FirstActivity first = launch();
        // text1 starts PrivateActivity with the first page's label; text2, below, starts a second
        // page whose address extra is StringUtil.privacy_url.
        agreement().findViewById(R.id.text1).performClick();
        Intent page = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("服务协议", page.getStringExtra("lable"));
        agreement().findViewById(R.id.text2).performClick();
        page = shadowOf(first).getNextStartedActivity();
        assertEquals("隐私政策", page.getStringExtra("lable"));
        assertEquals(StringUtil.privacy_url, page.getStringExtra("address"));
        // Following a link leaves FirstActivity open, so the dialog can still be answered.
        assertFalse(first.isFinishing());
    }

    @Test
    public void decliningClosesTheAppAndAsksAgainNextTime() {
        FirstActivity first = launch();
        agreement().findViewById(R.id.negtive).performClick();
        assertTrue(first.isFinishing());
        // Declining finishes the activity without starting any other screen.
        assertNull(shadowOf(first).getNextStartedActivity());
        // A second launch in the same test shows the dialog again, so declining kept no
        // acceptance.
        launch();
        agreement();
    }

    @Test
    public void acceptingOpensWelcomeThenMainAndTheNextLaunchSkipsTheAgreement() {
        FirstActivity first = launch();
        agreement().findViewById(R.id.positive).performClick();
        Intent welcome = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The intent FirstActivity started is handed to WelcomeActivity, which must start
        // MainActivity and finish itself.
        WelcomeActivity router = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
        assertTrue(router.isFinishing());

        // After acceptance a new launch shows no dialog and goes straight to WelcomeActivity, so
        // the acceptance lasts across launches.
        FirstActivity again = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
