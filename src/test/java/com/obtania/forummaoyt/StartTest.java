/*
 * Walks the launch path a user takes, from FirstActivity through the agreement dialog and
 * WelcomeActivity into MainActivity, with Harness started and Store reset first. texts() gathers a
 * view tree's visible texts, show() prints them for each screen, and next() builds the next
 * activity from the intent the current one started. The walk ends when the main screen's tree
 * contains the forum heading.
 */
package com.obtania.forummaoyt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtania.forummaoyt.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.Harness;
import stubserver.Store;

/**
 * The start as a user opens the app (README's start command): the launcher from the manifest with the
 * replacement servers running, printing each screen it passes and the texts it shows, as far as the
 * forum home of MainActivity's first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Depth-first in child order, adding each visible TextView's non-empty text to out; an
     * invisible view's whole subtree is skipped, even children marked visible.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<String> show(String screen, View root) {
        List<String> shown = texts(root, new ArrayList<>());
        // Printed with a [start] prefix and the screen name, texts joined by " | ", so the walk
        // can be followed in the test output.
        System.out.println("[start] " + screen + ": " + String.join(" | ", shown));
        return shown;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent recorded on from's shadow, so each call moves one screen along.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherLeadsThroughTheAgreementToTheForumHome() throws Exception {
        Harness.start();
        Store.reset();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        show("FirstActivity", first.getWindow().getDecorView());
        View agreement = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        show("agreement dialog", agreement);
        agreement.findViewById(R.id.positive).performClick();

        Activity welcome = next(first, com.obtania.forummaoyt.ui.activity.WelcomeActivity.class);
        show("WelcomeActivity", welcome.getWindow().getDecorView());
        MainActivity main = next(welcome, MainActivity.class);
        View home = main.getWindow().getDecorView();
        // Awaited with the same texts() walk as the condition before the assertion below checks it
        // again.
        Harness.await(() -> texts(home, new ArrayList<>()).contains("最新帖子"));
        assertTrue(show("MainActivity, forum tab", home).contains("最新帖子"));
    }
}
