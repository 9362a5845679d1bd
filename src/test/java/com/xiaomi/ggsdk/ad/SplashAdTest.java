/*
 * Tests SplashAd and its views: a SplashAdView holding a logo, the ad image and a CountDownView
 * skip button, ticked by CountDownTask. loadAndShow adds the view at once, and events follow when
 * the load ends. A load slower than about two seconds fails with a timeout. Skip, tap and timeout
 * each produce a single dismiss. Some tests drive the view or the task directly, without any load.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.ad.ui.CountDownTask;
import com.xiaomi.ggsdk.ad.ui.CountDownView;
import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    @Rule
    public final AdHost host = new AdHost();

    /**
     * The view is in the container, with its logo container, right after loadAndShow returns,
     * before present arrives.
     */
    private SplashAdView loadAndShow() throws Exception {
        new SplashAd(host.activity, host.container, host.listener).loadAndShow();
        SplashAdView view = (SplashAdView) host.container.getChildAt(0);
        assertNotNull(view.logoContainer);
        AdHost.await(() -> host.events.contains("present"));
        return view;
    }

    /**
     * Finds the skip button by type rather than by index, and returns null when the view has no
     * CountDownView child.
     */
    private static CountDownView countdown(SplashAdView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof CountDownView) return (CountDownView) view.getChildAt(i);
        }
        return null;
    }

    @Test
    public void imageShowsWithCountdownAndSkipDismisses() throws Exception {
        SplashAdView view = loadAndShow();
        assertTrue(view.getChildAt(0) instanceof ImageView);
        // The default answer gives a countdown of 3 seconds.
        assertEquals(3, view.countdown);
        countdown(view).performClick();
        assertEquals(List.of("loaded", "present", "dismiss"), host.events);
        assertNull(view.getParent());
    }

    @Test
    public void skipStopsTheCountdownSoItDismissesOnce() throws Exception {
        // Built with no load and a null second argument, so only the countdown and its listener
        // wiring are exercised.
        SplashAdView view = new SplashAdView(host.activity, null);
        host.container.addView(view);
        List<String> dismissed = new ArrayList<>();
        view.setListener(new SplashAdView.SplashEventListener() {
            public void onAdClick() { }
            public void onAdDismiss() { dismissed.add("dismiss"); }
            public void onAdLoadFailed(String msg) { }
        });
        // With one second left, a countdown still running after skip would dismiss again during
        // the 1.5 s sleep. The single recorded dismiss rules that out.
        view.countdown = 1;
        view.showCountdown();
        countdown(view).performClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dismiss"), dismissed);
    }

    @Test
    public void loadThenShowCreatesTheSplashView() throws Exception {
        // load alone must not add the view. show afterwards builds it, with the image as first
        // child, and reports present.
        SplashAd splash = new SplashAd(host.activity, host.container, host.listener);
        splash.load();
        AdHost.await(splash::isReady);
        assertEquals(0, host.container.getChildCount());
        splash.show();
        assertTrue(((SplashAdView) host.container.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertEquals(List.of("loaded", "present"), host.events);
    }

    @Test
    public void imageTapOpensTheLink() throws Exception {
        SplashAdView view = loadAndShow();
        // Tapping the image reports click then dismiss, starts the store link and detaches the
        // view.
        view.getChildAt(0).performClick();
        assertEquals(List.of("loaded", "present", "click", "dismiss"), host.events);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.farm",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertNull(view.getParent());
    }

    @Test
    public void timeOutWinsOverALateLoadAndEachLoadFailsOnce() throws Exception {
        // The answer takes 2.5 s, longer than the timeout. So 2001 ms of looper time ends the
        // splash with a time out failure and a dismiss, and nothing is left in the container.
        host.server.delayMillis = 2500;
        new SplashAd(host.activity, host.container, host.listener).loadAndShow();
        AdHost.advance(2001);
        assertEquals(List.of("failed time out", "dismiss"), host.events);
        assertEquals(0, host.container.getChildCount());
        // Wait for the tracker log of the late fill, then idle again. The late answer must add no
        // second failure or present.
        AdHost.await(() -> ShadowLog.getLogsForTag("ggsdk-tracker").stream().anyMatch(log -> log.msg.contains("Ad_Splash_Fill")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed time out", "dismiss"), host.events);

        // Second case: a quick no fill answer fails first, and advancing past the timeout
        // afterwards must not add a time out failure.
        host.events.clear();
        host.server.delayMillis = 0;
        host.server.answers.put("/ad/splash", "{\"code\":3,\"reason\":\"no fill\"}");
        new SplashAd(host.activity, host.container, host.listener).loadAndShow();
        AdHost.await(() -> !host.events.isEmpty());
        AdHost.advance(2001);
        assertEquals(List.of("failed no fill", "dismiss"), host.events);
    }

    @Test
    public void countdownShowsSecondsAndReachesItsListenerOnce() {
        CountDownView view = new CountDownView(host.activity, null);
        host.container.addView(view);
        List<String> finished = new ArrayList<>();
        // Five runs in all. After the first the label reads "2 Skip", after the rest "1 Skip", and
        // the listener fired exactly once.
        view.seconds = 2;
        view.listener = () -> finished.add("finish");
        Timer timer = new Timer();
        // run is called by hand instead of being scheduled on timer, and idle flushes what it
        // hands to the main looper.
        CountDownTask task = new CountDownTask(view, "Skip", timer);
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 Skip", view.textView.getText().toString());
        for (int i = 0; i < 4; i++) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 Skip", view.textView.getText().toString());
        assertEquals(List.of("finish"), finished);
    }
}
