/*
 * Robolectric tests of FloatingView, the entry placed over an activity through its window manager.
 * The first test checks that a tap reports the host context and that the close child reports
 * closing and removes the view. The second checks the entry's horizontal position after it settles
 * when shown near the right edge.
 */
package com.obtania.forummaoyt.promotion;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating promotion entry: shown over the screen, a tap opens it, the close mark removes it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest {

    @Test
    public void tapOpensAndCloseRemoves() {
        Activity host = Robolectric.setupActivity(Activity.class);
        List<String> calls = new ArrayList<>();
        FloatingView entry = new FloatingView(host);
        entry.setOnClickListener2(new FloatingView.OnClickListener() {
            public void onCloseClicked() {
                calls.add("close");
            }

            public void onContentClicked(Context context) {
                // Records whether the context handed to the listener is the host activity itself.
                calls.add("open " + (context == host));
            }
        });
        entry.showFloat();
        // showFloat adds the view to the window manager, and idling the main looper lets the
        // attach finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isShow() && entry.isAttachedToWindow());
        entry.performClick();
        // Child index 1 is the close mark in the entry's layout.
        entry.getChildAt(1).performClick();
        assertEquals("[open true, close]", calls.toString());
        // After close, the entry is neither flagged as shown nor attached to any window.
        assertFalse(entry.isShow() || entry.isAttachedToWindow());
    }

    @Test
    public void aNewEntryAtARememberedRightSidePositionSnapsToTheRightEdge() {
        Activity host = Robolectric.setupActivity(Activity.class);
        int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        FloatingView entry = new FloatingView(host);
        // Shown with its x ten pixels left of the screen's right edge.
        entry.showFloat(screenWidth - 10, 200);
        // Two seconds of looper time let any delayed or animated repositioning run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) entry.getLayoutParams();
        // The window's left edge sits at screenWidth minus its own width, so its right edge meets
        // the screen edge. For example, on a 320-pixel screen with a 60-pixel entry, x ends at
        // 260.
        assertEquals(screenWidth - window.width, window.x);
        entry.release();
    }
}
