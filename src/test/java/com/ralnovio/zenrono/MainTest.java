/*
 * Tests the static Unity-facing entry points: a short toast, an empty country code and id, a
 * web-view call whose result comes back on the main thread, and the rating dialog. A five-star tap
 * on that dialog leads to the Play Store listing, and fewer stars lead to the feedback screen.
 */
package com.ralnovio.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
    }

    @Test
    public void sendTipShowsShortToastAndConfigIsEmpty() {
        Main.SendTip("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("", Main.GetCountryCode());
        assertEquals("", Main.GetID());
    }

    @Test
    public void startWebViewCallsBackOnUiThread() {
        List<String> calls = new ArrayList<>();
        // The callback records the code, the data and whether it ran on the main looper; after
        // idling, the single call is code -1 with empty data on that looper.
        Main.StartWebView("https://example.org", (code, data) ->
                calls.add(code + "[" + data + "]" + (Looper.myLooper() == Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-1[]true"), calls);
    }

    /**
     * Opens the rating dialog and taps star number star, 1 to 5, so rate(4) taps score4; the 500
     * ms idle lets the work a tap schedules run before the caller asserts.
     */
    private Dialog rate(int star) {
        Main.Rating("Like it?", "Rate us", "app-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] stars = {R.id.score1, R.id.score2, R.id.score3, R.id.score4, R.id.score5};
        dialog.findViewById(stars[star - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dialog;
    }

    @Test
    public void ratingShowsDialogAndFiveStarsOpensPlayStore() {
        Main.Rating("Like it?", "Rate us", "app-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The third argument to Rating is kept as the SDK's app id.
        assertEquals("app-1", MiGlobalGameSdk.getAppId());
        assertEquals("Like it?", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Rate us", ((TextView) dialog.findViewById(R.id.contentTv)).getText().toString());
        assertTrue(dialog.findViewById(R.id.score5) instanceof ImageView);
        // The dialog is not cancelable, so the back key cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.dismiss();

        dialog = rate(5);
        assertFalse(dialog.isShowing());
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Five stars open the store page built from the activity's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), play.getDataString());
    }

    @Test
    public void ratingBelowAcceptableStarsOpensFeedbackOnce() {
        Dialog dialog = rate(4);
        assertFalse(dialog.isShowing());
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // Four stars already count as too low and lead to the in-app feedback screen.
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // a second tap on the same dialog is ignored
        dialog.findViewById(R.id.score1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Feedback opens once per dialog, so the later tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
