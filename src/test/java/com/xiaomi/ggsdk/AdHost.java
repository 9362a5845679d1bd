package com.xiaomi.ggsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.ad.AdListener;

import adserver.AdServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the game's part in the ad tests: an activity with a container, the ad service stand-in, a recording listener. */
public final class AdHost extends ExternalResource {
    public AdServer server;
    public Activity activity;
    public FrameLayout container;
    public final List<String> events = new ArrayList<>();
    public final AdListener listener = new AdListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdLoadFailed(String errorMessage) { events.add("failed " + errorMessage); }
        public void onAdPresent() { events.add("present"); }
        public void onAdClick() { events.add("click"); }
        public void onAdDismiss() { events.add("dismiss"); }
    };

    @Override
    protected void before() throws Exception {
        server = new AdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Override
    protected void after() {
        server.stop();
        Glide.tearDown();
    }

    /** Runs the main looper's due tasks until the condition holds; loads and downloads run on real threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for millis of its clock; an endless slideshow never leaves it idle. */
    public static void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (SystemClock.uptimeMillis() < end && !looper.getNextScheduledTaskTime().isZero()) {
            looper.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }
}
