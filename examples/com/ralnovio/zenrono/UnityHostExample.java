/*
 * Drives the game plugin's Java side from a JUnit test under Robolectric, the way the engine
 * would. It builds one resumed Activity, stores it in UnityPlayer.currentActivity, then calls each
 * group of plugin entry points in turn and prints every result or callback. All groups share that
 * activity and the main looper. Tasks the code posts to the looper wait until idle() or await()
 * runs them, so each step goes call, then run the looper, then read. Dialogs, toasts, started
 * intents, alarms and notifications are read back through Robolectric shadows.
 */
package com.ralnovio.zenrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovio.lxutil.LXSystemPlugin;
import com.ralnovio.lxutil.VibrateUtil;
import com.ralnovio.plugins.miui.UnityRateUSPlugin;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.FeedbackActivity;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Plays the Unity engine's part: starts the game's activity, hands it to the plugin through
 * UnityPlayer.currentActivity, calls the plugin's public calls and prints what comes back.
 * Run with: mvn -q test -Dtest='*Example' -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Concatenation turns a null result into the text "null" instead of failing, so every step
     * prints something.
     */
    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }

    /**
     * Advances the main looper clock by one second and runs every task due in that span, so
     * callbacks posted with a delay under a second also fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws java.io.IOException {
        // setup() takes the activity through create, start and resume, so it has a live window for
        // the dialogs and toasts the plugin shows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin classes reach the activity only through this static field, so it must be set
        // before any plugin call below.
        UnityPlayer.currentActivity = activity;

        // system facts and vibration
        LXSystemPlugin system = LXSystemPlugin.getSingleton();
        print("build", system.buildManufacturer() + " " + system.buildModel() + " SDK " + system.buildSDKLevel()
                + " release " + system.buildReleaseDesc());
        print("package", system.packageName() + " " + system.packageVersion() + " (" + system.packageVersionCode() + ")");
        VibrateUtil vibrate = system.makeVibrateUtil();
        print("vibrate start", vibrate.start(100, 50, -1));
        // The shadow Vibrator is read once after start and again after stop, so the two lines show
        // whether stop ends the pattern.
        print("vibrating", shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
        vibrate.stop();
        print("vibrating after stop", shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());

        // purchases on the product-details API
        com.zenrono.purchase.PurchaseGooglePay pay = new com.zenrono.purchase.PurchaseGooglePay();
        // Runs the looper once after the constructor so any work it posted finishes before the
        // queries are made.
        idle();
        // Each call answers through a (json, error) callback, so its line may print during the
        // idle() below rather than at the call.
        pay.queryProductDetails("[\"gem_pack\"]", "inapp", (json, error) -> print("queryProductDetails", json + " / " + error));
        pay.queryPurchases("inapp", (json, error) -> print("queryPurchases", json + " / " + error));
        pay.queryPurchaseHistory("inapp", (json, error) -> print("queryPurchaseHistory", json + " / " + error));
        pay.purchase("gem_pack", 0, (json, error) -> print("purchase", json + " / " + error));
        pay.consume("token-1", (json, error) -> print("consume", json + " / " + error));
        idle();

        // purchases on the SKU API
        PurchaseGooglePay2 pay2 = new PurchaseGooglePay2();
        idle();
        pay2.querySkuDetails("[\"gem_pack\"]", (code, data) -> print("querySkuDetails", code + " " + data));
        // A string that is not JSON is passed here, so the printed code and data show how the call
        // reports input it cannot parse.
        pay2.querySkuDetails("not json", (code, data) -> print("querySkuDetails bad JSON", code + " " + data));
        pay2.purchase("gem_pack", (code, data) -> print("purchase", code + " " + data));
        pay2.consume("token-1", (code, data) -> print("consume", code + " " + data));
        idle();

        // purchases through the in-app billing helper
        PurchaseGooglePay iab = new PurchaseGooglePay("bm90IGEga2V5", (code, msg) -> print("setup", code + " " + msg));
        idle();
        iab.queryInventory((code, msg) -> print("queryInventory", code + " " + msg));
        iab.querySkuDetails(java.util.List.of("gem_pack"), java.util.List.of(), (code, msg) -> print("querySkuDetails", code + " " + msg));
        iab.purchase("gem_pack", "payload", (code, msg) -> print("purchase", code + " " + msg));
        iab.consume("token-1", (code, msg) -> print("consume", code + " " + msg));
        iab.registerReceiver((code, msg) -> print("purchases updated", code + " '" + msg + "'"));
        // The receiver is registered first, then this broadcast is sent from the activity;
        // delivery goes through the main looper, so the callback prints during idle().
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        iab.onDestroy();
        // This line is a fixed label printed after onDestroy, not a value read back from the
        // helper.
        print("destroyed", "receiver unregistered, helper disposed");

        // toast, config, web view
        Main.SendTip("Welcome back!");
        print("toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The quotes make an empty country code or id visible in the output.
        print("country / id", "'" + Main.GetCountryCode() + "' / '" + Main.GetID() + "'");
        Main.StartWebView("https://example.org", (code, data) -> print("web view", code + " '" + data + "'"));
        idle();

        // rating dialog: 5 stars to the store, 2 stars to feedback
        Main.Rating("Enjoying the game?", "Tap a star", "app-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("dialog", text(dialog, R.id.titleTv) + " / " + text(dialog, R.id.contentTv) + " cancelable=" + shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.score5).performClick();
        idle();
        // getNextStartedActivity removes and returns the oldest started intent not yet read, so
        // each print shows what the star click just before it launched, or null if nothing was
        // started.
        print("5 stars opens", shadowOf(activity).getNextStartedActivity());
        Main.Rating("Enjoying the game?", "Tap a star", "app-1");
        ShadowDialog.getLatestDialog().findViewById(R.id.score2).performClick();
        idle();
        print("2 stars opens", shadowOf(activity).getNextStartedActivity());

        // notification
        AndroidNotificator.ShowNotification("Game", "Come back", "Your gems are ready", 5, false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Printed as the distance from the current elapsedRealtime; for example, a trigger at
        // 12000 ms with the clock at 7000 ms prints 5000 ms.
        print("alarm in", (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms");
        // Android makes the receiver that the alarm's intent resolves to, at the time it fires
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The PendingIntent's saved intent is resolved to the first matching receiver declared in
        // the manifest, and its class name is kept for the reflective call below.
        String receiverName = activity.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        print("alarm reaches", receiverName);
        // The shadow AlarmManager only records the alarm, so the receiver is built through its
        // no-argument constructor and onReceive is called directly. A class that cannot be loaded
        // or built is printed instead.
        try {
            ((BroadcastReceiver) Class.forName(receiverName).getConstructor().newInstance()).onReceive(activity, fired);
        } catch (ReflectiveOperationException e) {
            print("receiver", e);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // getNotification looks up the posted notification by id 0; its title and text come from
        // the notification extras.
        Notification posted = shadowOf(notifications).getNotification(0);
        print("posted", posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + " on " + posted.getChannelId() + ", lastID " + AndroidNotificator.lastID);
        AndroidNotificator.ClearNotification();
        print("after clear", shadowOf(notifications).size() + " notifications");
        try {
            // A negative delay is passed inside a catch for IllegalArgumentException, so a
            // rejection prints its message instead of ending the run.
            AndroidNotificator.ShowNotification("Game", "t", "c", -1, false);
        } catch (IllegalArgumentException e) {
            print("negative delay", e.getMessage());
        }

        // rate-us plugin
        UnityRateUSPlugin.setAppKey("key-1");
        UnityRateUSPlugin rateUs = UnityRateUSPlugin.getSingleton();
        rateUs.showDialog("Rate us", "Five stars?");
        dialog = ShadowDialog.getLatestDialog();
        // Checks the first option's visibility straight after showDialog and before any star is
        // clicked.
        print("first option visible", dialog.findViewById(R.id.firstOption).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.score4).performClick();
        print("rating", rateUs.getRatingStarValue());
        idle();
        // Calls activityResult directly with the feedback request code, RESULT_OK and a "content"
        // extra, in place of a result arriving from a real screen.
        rateUs.activityResult(UnityRateUSPlugin.FEEDBACK_NONE_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("content", "hard"));
        rateUs.showDialog("Rate us");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.secondOption).performClick();
        // isShowing is false once the dialog is dismissed, so true here means the second option
        // closed it.
        print("Close dismisses", !dialog.isShowing());

        // feedback screen against the ad service stand-in
        AdServer server = new AdServer();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Printed once before and once after the text is typed, so the counter and the submit
        // button's enabled state can be compared.
        print("counter", text(feedback, R.id.textCountTv) + " submit enabled=" + feedback.findViewById(R.id.submitBtn).isEnabled());
        ((EditText) feedback.findViewById(R.id.suggestionEt)).setText("Level 3 is too hard");
        ((EditText) feedback.findViewById(R.id.emailEt)).setText("player@example.org");
        print("counter", text(feedback, R.id.textCountTv) + " submit enabled=" + feedback.findViewById(R.id.submitBtn).isEnabled());
        feedback.findViewById(R.id.submitBtn).performClick();
        // await polls isFinishing and runs looper tasks between checks, so results posted back
        // from other threads can run. It gives up after ten seconds, and the prints follow either
        // way.
        await(feedback::isFinishing);
        print("server got", server.feedback);
        print("result", shadowOf(feedback).getResultCode() + " " + shadowOf(feedback).getResultIntent().getExtras());
        // stop() comes before the second screen is built, so its submit runs with the server
        // stopped.
        server.stop();
        FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) offline.findViewById(R.id.suggestionEt)).setText("hello?");
        offline.findViewById(R.id.submitBtn).performClick();
        await(() -> offline.findViewById(R.id.submitBtn).isClickable());
        print("server down", org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ", button clickable again");
    }

    /**
     * Looks the id up in a Dialog, or otherwise in an Activity. Any other owner fails the cast,
     * and the view must be a TextView.
     */
    private static String text(Object owner, int id) {
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        // Polls for at most ten seconds of wall time. Between checks it runs the looper and sleeps
        // 10 ms so other threads can post results. On time-out or interrupt it returns silently,
        // and the caller's next print shows the state.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
