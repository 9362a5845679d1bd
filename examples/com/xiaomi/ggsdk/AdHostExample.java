/*
 * Exercises the ad SDK's icon, interstitial, folder, splash and square ad types from the host side
 * under Robolectric. One resumed activity holds a FrameLayout that each ad is attached to. An
 * AdServer object is created first, and its answers and delayMillis fields are changed between
 * steps. Every listener callback is printed and also appended to events, so later steps can wait
 * for an exact event. Results that arrive after a call returns are waited for with await(), and
 * time is moved with idleFor(). Outcomes are read from view trees, started intents and the events
 * list.
 */
package com.xiaomi.ggsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ggsdk.ad.AdListener;
import com.xiaomi.ggsdk.ad.FolderAd;
import com.xiaomi.ggsdk.ad.IconAd;
import com.xiaomi.ggsdk.ad.InterstitialAd;
import com.xiaomi.ggsdk.ad.SplashAd;
import com.xiaomi.ggsdk.ad.ui.FolderAdEntryView;
import com.xiaomi.ggsdk.ad.ui.SplashAdView;
import com.xiaomi.ggsdk.ad.ui.SquareAdView;
import com.xiaomi.ggsdk.ad.ui.SquareGroupAdView;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's part for the GG SDK's ads: its activity hosts the ad containers, and the ad
 * service is the stand-in adserver.AdServer. Each result is printed.
 * Run with: mvn -q test -Dtest='*Example' -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdHostExample {
    /**
     * Concatenation prints null values as "null" instead of failing.
     */
    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }

    /**
     * Each callback is stored as "label: event", so a step can wait for an exact string such as
     * "server error: onAdLoadFailed no fill for this position".
     */
    private final List<String> events = new java.util.ArrayList<>();

    /**
     * All five callbacks go through event with the given label, which keeps apart ads loaded side
     * by side.
     */
    private AdListener listener(String label) {
        return new AdListener() {
            public void onAdLoaded() { event(label, "onAdLoaded"); }
            public void onAdLoadFailed(String errorMessage) { event(label, "onAdLoadFailed " + errorMessage); }
            public void onAdPresent() { event(label, "onAdPresent"); }
            public void onAdClick() { event(label, "onAdClick"); }
            public void onAdDismiss() { event(label, "onAdDismiss"); }
        };
    }

    private void event(String label, String event) {
        print(label, event);
        events.add(label + ": " + event);
    }

    /**
     * Polls for at most ten seconds of wall time. Between checks it runs ten milliseconds of
     * looper time and sleeps ten real milliseconds so other threads can post. On time-out it
     * returns without error.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(10);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper's tasks for millis of its clock; the endless slideshows never leave it idle. */
    private static void idleFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one by one while the clock is before end. A zero next-task time means the
        // queue is empty, which ends the loop early.
        while (SystemClock.uptimeMillis() < end && !looper.getNextScheduledTaskTime().isZero()) {
            looper.runOneTask();
        }
        // Whatever span is left after the queue empties is idled in one step; for example, millis
        // 6500 with the queue empty after 2000 ms idles the last 4500 ms.
        if (SystemClock.uptimeMillis() < end) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity game = shadowOf(activity);
        FrameLayout container = new FrameLayout(activity);
        // The container becomes the activity's content view, so ad views added to it sit in the
        // window's view tree.
        activity.setContentView(container);

        // icon ad
        IconAd iconAd = new IconAd(activity, container, listener("icon"));
        // show() is called before any load, inside a catch for IllegalStateException, so a
        // rejection prints its message.
        try {
            iconAd.show();
        } catch (IllegalStateException e) {
            print("show before ready", e.getMessage());
        }
        iconAd.loadAndShow();
        await(() -> container.getChildCount() > 0);
        // The icon view is taken two levels down, as the first child of the container's first
        // child.
        ViewGroup icon = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        // Waits for both images, which can arrive after the view itself is attached.
        await(() -> ((ImageView) icon.findViewById(R.id.frame_view)).getDrawable() != null
                && ((ImageView) icon.findViewById(R.id.icon_view)).getDrawable() != null);
        print("in the container", container.getChildAt(0).getClass().getSimpleName() + " with icon "
                + (((ImageView) icon.findViewById(R.id.icon_view)).getDrawable() != null) + ", frame "
                + (((ImageView) icon.findViewById(R.id.frame_view)).getDrawable() != null));
        icon.performClick();
        Intent iconIntent = game.getNextStartedActivity();
        // The tap's intent is read back, and its target class and ad_type extra are printed.
        print("tap opens", iconIntent.getComponent().getShortClassName() + " ad_type=" + iconIntent.getStringExtra("ad_type"));
        iconAd.hide();
        // answers maps a request path to the body returned for it. The next icon load reads this
        // body, and the wait below expects its reason text in onAdLoadFailed.
        server.answers.put("/ad/icon", "{\"code\":3,\"reason\":\"no fill for this position\"}");
        IconAd noFill = new IconAd(activity, container, listener("server error"));
        noFill.load();
        await(() -> events.contains("server error: onAdLoadFailed no fill for this position"));

        // the icon ad's screen
        ActivityController<IconsAdActivity> screen = Robolectric.buildActivity(IconsAdActivity.class, iconIntent).setup();
        ViewGroup apps = screen.get().findViewById(R.id.apps);
        // Reads the names of the first two rows, so the screen must list at least two apps.
        print("shows", apps.getChildCount() + " apps: " + ((TextView) apps.getChildAt(0).findViewById(R.id.name)).getText()
                + ", " + ((TextView) apps.getChildAt(1).findViewById(R.id.name)).getText());
        apps.getChildAt(1).performClick();
        print("tap opens", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        // An ad extra with an empty items array checks that the screen finishes when it has
        // nothing to show.
        IconsAdActivity invalid = Robolectric.buildActivity(IconsAdActivity.class,
                new Intent(activity, IconsAdActivity.class).putExtra("ad", "{\"items\":[]}").putExtra("ad_type", "icon_ad")).setup().get();
        print("invalid ad finishes", invalid.isFinishing());

        // interstitial
        InterstitialAd interstitial = new InterstitialAd(activity, listener("interstitial"));
        interstitial.load();
        // Waits for isReady before show(), so the interstitial is shown only after its load
        // completes.
        await(interstitial::isReady);
        interstitial.show();
        Intent interstitialIntent = game.getNextStartedActivity();
        print("show opens", interstitialIntent.getComponent().getShortClassName() + " ad_type="
                + interstitialIntent.getStringExtra("ad_type") + ", fades in " + (game.getPendingTransitionEnterAnimationResourceId() == R.anim.mi_gg_fade_in));
        IconsAdActivity shown = Robolectric.buildActivity(IconsAdActivity.class, interstitialIntent).setup().get();
        shown.onBackPressed();
        print("back", "finishing " + shown.isFinishing() + ", fades out " + (shadowOf(shown).getPendingTransitionExitAnimationResourceId() == R.anim.mi_gg_fade_out));

        // folder ad
        FrameLayout folderContainer = new FrameLayout(activity);
        // Gives the folder container a fixed 300×300 size inside the main container.
        container.addView(folderContainer, new FrameLayout.LayoutParams(300, 300));
        FolderAd folderAd = new FolderAd(activity, folderContainer, listener("folder"));
        folderAd.loadAndShow();
        await(() -> folderContainer.getChildCount() > 0);
        FolderAdEntryView entry = (FolderAdEntryView) folderContainer.getChildAt(0);
        print("entry view shows", entry.ads.size() + " apps (own package dropped)");
        // Runs 6500 ms of looper time so the slideshow can advance; adIndex shows where it
        // stopped.
        idleFor(6500);
        print("slideshow moved to app", entry.adIndex);
        entry.getChildAt(0).performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The grid overlay is taken as the decor view's last child, the view added to the window
        // most recently.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        GridView grid = overlay.findViewById(R.id.gridView);
        print("tap opens the grid with", grid.getAdapter().getCount() + " apps");
        // Clicks position 1 with id 1, using a view built by the adapter for that position.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        print("grid tap opens", game.getNextStartedActivity().getDataString());
        // Allows 300 ms for the overlay to leave the window, then 6500 ms more to see whether the
        // slideshow moves on again.
        idleFor(300);
        print("overlay gone", overlay.getParent() == null);
        idleFor(6500);
        print("slideshow resumed at app", entry.adIndex);
        for (String name : new String[]{"com.example.farm", "com.example.racer"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            // Installs both packages in the shadow PackageManager, so the next folder load sees
            // them as present, and the wait expects the "no new app!" failure.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        FolderAd allInstalled = new FolderAd(activity, new FrameLayout(activity), listener("all installed"));
        allInstalled.load();
        await(() -> events.contains("all installed: onAdLoadFailed no new app!"));

        // splash: an image with its countdown, a tap, then a time-out
        FrameLayout splashContainer = new FrameLayout(activity);
        container.addView(splashContainer);
        SplashAd splash = new SplashAd(activity, splashContainer, listener("splash"));
        splash.loadAndShow();
        SplashAdView splashView = (SplashAdView) splashContainer.getChildAt(0);
        // Read straight after loadAndShow and before any wait, so it shows what is in place before
        // the image loads.
        print("logo at once", splashView.logoContainer != null);
        await(splash::isReady);
        print("image shown", splashView.getChildAt(0) instanceof ImageView);
        await(() -> events.contains("splash: onAdDismiss"));
        print("after the countdown", "view removed " + (splashView.getParent() == null));
        SplashAd tapped = new SplashAd(activity, splashContainer, listener("tapped splash"));
        tapped.loadAndShow();
        await(tapped::isReady);
        ((SplashAdView) splashContainer.getChildAt(0)).getChildAt(0).performClick();
        print("tap opens", game.getNextStartedActivity().getDataString());
        // delayMillis holds back the server's answers. After 2100 ms of looper time the container
        // is expected to be empty, and the delay is reset so later steps are not slowed.
        server.delayMillis = 3000;
        SplashAd late = new SplashAd(activity, splashContainer, listener("stalled server"));
        late.loadAndShow();
        idleFor(2100);
        print("view removed", splashContainer.getChildCount() == 0);
        server.delayMillis = 0;

        // square views
        SquareAdView square = new SquareAdView(activity);
        container.addView(square, new FrameLayout.LayoutParams(200, 200));
        // The image URLs are built from the ggsdk.api.base system property; if it is unset they
        // start with "null".
        String base = System.getProperty("ggsdk.api.base");
        square.setup(3, List.of(base + "/img/promo_1.png", base + "/img/promo_2.png"));
        await(() -> square.frontView.getDrawable() != null);
        print("square shows the first image", square.frontView.getDrawable() != null);
        // Runs 8500 ms of looper time, then prints currentIndex to show how far the square's
        // images advanced.
        idleFor(8500);
        print("square slid to image", square.currentIndex);
        SquareGroupAdView group = new SquareGroupAdView(activity);
        // Three 10×10 children are measured and laid out in an exact 1000×300 box. The printed
        // bounds show where the group places them, whatever their own sizes are.
        for (int i = 0; i < 3; i++) group.addView(new View(activity), new FrameLayout.LayoutParams(10, 10));
        group.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 1000, 300);
        StringBuilder squares = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View child = group.getChildAt(i);
            squares.append(" [").append(child.getLeft()).append(",").append(child.getTop()).append(" ")
                    .append(child.getWidth()).append("x").append(child.getHeight()).append("]");
        }
        print("group lays out", squares);
        // Stops the server once all ad types have run.
        server.stop();
    }
}
