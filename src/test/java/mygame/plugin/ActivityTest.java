/*
 * Checks the two game activities in Robolectric: both keep the screen on, and the launcher
 * activity logs a touch before passing it on to the window's views.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import mygame.plugin.activity.MyMessagingUnityPlayerActivity;
import mygame.plugin.activity.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private static void assertKeepsScreenOn(Activity ac) {
        // Masks the window flags with FLAG_KEEP_SCREEN_ON; a non-zero result means the flag is
        // set.
        assertNotEquals(0, ac.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void gameWindowKeepsScreenOn() {
        assertKeepsScreenOn(Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get());
    }

    @Test
    public void launcherKeepsScreenOnAndReportsEachTouchBeforeTheGameGetsIt() {
        Context cx = RuntimeEnvironment.getApplication();
        Intent launch = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
        // The launch intent comes from the manifest's launcher entry, so this pins
        // MyMessagingUnityPlayerActivity as the activity Android starts.
        assertEquals(MyMessagingUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        Activity ac = Robolectric.buildActivity(MyMessagingUnityPlayerActivity.class, launch).setup().get();
        assertKeepsScreenOn(ac);

        List<String> seen = new ArrayList<>();
        ac.getWindow().getDecorView().setOnTouchListener((v, e) -> {
            // The listener records how many DetectTouchUtils log entries exist when the touch
            // reaches the view, so "reported 1" shows that exactly one entry was written before
            // the view saw the event.
            seen.add("reported " + ShadowLog.getLogsForTag("DetectTouchUtils").size());
            return true;
        });
        // A single ACTION_DOWN at x 100, y 300; dispatch returns true because the listener
        // consumes the event.
        assertTrue(ac.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0)));
        assertEquals(List.of("reported 1"), seen);
    }
}
