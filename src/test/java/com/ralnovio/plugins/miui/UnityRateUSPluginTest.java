/*
 * Runs the rate-us plugin end to end. The app key set before getSingleton reaches the game SDK,
 * and the two-text dialog can be closed from its second option. On the one-text dialog, tapping a
 * star stores the rating and, after a delay, opens the feedback screen for a result.
 */
package com.ralnovio.plugins.miui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralnovio.zenrono.UnityHost;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityRateUSPluginTest {
    @Test
    public void pluginLoadsWithKeyShowsDialogAndKeepsTheRating() throws Exception {
        Activity activity = UnityHost.start();
        UnityRateUSPlugin.setAppKey("key-1");
        UnityRateUSPlugin plugin = UnityRateUSPlugin.getSingleton();
        // Repeated getSingleton calls must return the same instance.
        assertSame(plugin, UnityRateUSPlugin.getSingleton());
        assertEquals("UnityRateUSPlugin", plugin.getPluginName());
        assertEquals("key-1", MiGlobalGameSdk.getAppKey());

        plugin.showDialog("Rate", "Please");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The two-argument dialog hides its first option.
        assertEquals(View.GONE, dialog.findViewById(R.id.firstOption).getVisibility());
        dialog.findViewById(R.id.secondOption).performClick();
        assertFalse(dialog.isShowing());

        plugin.showDialog("Rate");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.score3).performClick();
        assertEquals(3, plugin.getRatingStarValue());
        // The feedback screen opens only after delayed main-looper work, so one second of looper
        // time passes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult feedback = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.xiaomi.ggsdk.ui.FeedbackActivity", feedback.intent.getComponent().getClassName());
        assertEquals(UnityRateUSPlugin.FEEDBACK_NONE_REQUEST_CODE, feedback.requestCode);

        // The test requires only that handing back a feedback result with a "content" extra
        // completes without throwing.
        plugin.activityResult(UnityRateUSPlugin.FEEDBACK_NONE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("content", "too hard"));
    }
}
