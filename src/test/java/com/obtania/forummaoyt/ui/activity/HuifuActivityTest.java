/*
 * Checks that HuifuActivity lists the signed-in user's thread replies newest first. Opening one
 * starts NoteDescActivity with the thread and post ids, and sets this screen's result code.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;

@RunWith(RobolectricTestRunner.class)
public class HuifuActivityTest {

    @Test
    public void repliesInMyThreadsAreListedNewestFirstAndOpenTheirThread() throws Exception {
        SignedIn.as("zhangwei");
        HuifuActivity replies = SignedIn.start(HuifuActivity.class, new Intent());
        ListView list = replies.findViewById(R.id.huifu_list);
        // Two replies are expected; row 0 is the newest.
        Harness.await(() -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("wangfang", text(newest, R.id.huifu_author));
        assertEquals("回复了你的主题：如何判断询盘的真实性", text(newest, R.id.huifu_subject));

        // Clicking a row starts NoteDescActivity with TID and pid as string extras, and sets the
        // replies screen's result to 124.
        list.performItemClick(newest, 0, 0);
        Intent thread = shadowOf(replies).getNextStartedActivity();
        assertEquals(NoteDescActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("1", thread.getStringExtra("TID"));
        assertEquals("2", thread.getStringExtra("pid"));
        assertEquals(124, shadowOf(replies).getResultCode());
    }
}
