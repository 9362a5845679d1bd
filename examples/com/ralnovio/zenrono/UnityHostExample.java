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
    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws java.io.IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // J5 system facts and vibration
        LXSystemPlugin system = LXSystemPlugin.getSingleton();
        print("J5 build", system.buildManufacturer() + " " + system.buildModel() + " SDK " + system.buildSDKLevel()
                + " release " + system.buildReleaseDesc());
        print("J5 package", system.packageName() + " " + system.packageVersion() + " (" + system.packageVersionCode() + ")");
        VibrateUtil vibrate = system.makeVibrateUtil();
        print("J5 vibrate start", vibrate.start(100, 50, -1));
        print("J5 vibrating", shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
        vibrate.stop();
        print("J5 vibrating after stop", shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());

        // J7 purchases on the product-details API
        com.zenrono.purchase.PurchaseGooglePay pay = new com.zenrono.purchase.PurchaseGooglePay();
        idle();
        pay.queryProductDetails("[\"gem_pack\"]", "inapp", (json, error) -> print("J7 queryProductDetails", json + " / " + error));
        pay.queryPurchases("inapp", (json, error) -> print("J7 queryPurchases", json + " / " + error));
        pay.queryPurchaseHistory("inapp", (json, error) -> print("J7 queryPurchaseHistory", json + " / " + error));
        pay.purchase("gem_pack", 0, (json, error) -> print("J7 purchase", json + " / " + error));
        pay.consume("token-1", (json, error) -> print("J7 consume", json + " / " + error));
        idle();

        // J8 purchases on the SKU API
        PurchaseGooglePay2 pay2 = new PurchaseGooglePay2();
        idle();
        pay2.querySkuDetails("[\"gem_pack\"]", (code, data) -> print("J8 querySkuDetails", code + " " + data));
        pay2.querySkuDetails("not json", (code, data) -> print("J8 querySkuDetails bad JSON", code + " " + data));
        pay2.purchase("gem_pack", (code, data) -> print("J8 purchase", code + " " + data));
        pay2.consume("token-1", (code, data) -> print("J8 consume", code + " " + data));
        idle();

        // J9 purchases through the in-app billing helper
        PurchaseGooglePay iab = new PurchaseGooglePay("bm90IGEga2V5", (code, msg) -> print("J9 setup", code + " " + msg));
        idle();
        iab.queryInventory((code, msg) -> print("J9 queryInventory", code + " " + msg));
        iab.querySkuDetails(java.util.List.of("gem_pack"), java.util.List.of(), (code, msg) -> print("J9 querySkuDetails", code + " " + msg));
        iab.purchase("gem_pack", "payload", (code, msg) -> print("J9 purchase", code + " " + msg));
        iab.consume("token-1", (code, msg) -> print("J9 consume", code + " " + msg));
        iab.registerReceiver((code, msg) -> print("J9 purchases updated", code + " '" + msg + "'"));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        iab.onDestroy();
        print("J9 destroyed", "receiver unregistered, helper disposed");

        // J1, J2 toast, config, web view
        Main.SendTip("Welcome back!");
        print("J1 toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        print("J1 country / id", "'" + Main.GetCountryCode() + "' / '" + Main.GetID() + "'");
        Main.StartWebView("https://example.org", (code, data) -> print("J2 web view", code + " '" + data + "'"));
        idle();

        // J3 rating dialog: 5 stars to the store, 2 stars to feedback
        Main.Rating("Enjoying the game?", "Tap a star", "app-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("J3 dialog", text(dialog, R.id.titleTv) + " / " + text(dialog, R.id.contentTv) + " cancelable=" + shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.score5).performClick();
        idle();
        print("J3 5 stars opens", shadowOf(activity).getNextStartedActivity());
        Main.Rating("Enjoying the game?", "Tap a star", "app-1");
        ShadowDialog.getLatestDialog().findViewById(R.id.score2).performClick();
        idle();
        print("J3 2 stars opens", shadowOf(activity).getNextStartedActivity());

        // J4 notification
        AndroidNotificator.ShowNotification("Game", "Come back", "Your gems are ready", 5, false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        print("J4 alarm in", (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms");
        // Android makes the receiver that the alarm's intent resolves to, at the time it fires
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        String receiverName = activity.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        print("J4 alarm reaches", receiverName);
        try {
            ((BroadcastReceiver) Class.forName(receiverName).getConstructor().newInstance()).onReceive(activity, fired);
        } catch (ReflectiveOperationException e) {
            print("J4 receiver", e);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(0);
        print("J4 posted", posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + " on " + posted.getChannelId() + ", lastID " + AndroidNotificator.lastID);
        AndroidNotificator.ClearNotification();
        print("J4 after clear", shadowOf(notifications).size() + " notifications");
        try {
            AndroidNotificator.ShowNotification("Game", "t", "c", -1, false);
        } catch (IllegalArgumentException e) {
            print("J4 negative delay", e.getMessage());
        }

        // J6 rate-us plugin
        UnityRateUSPlugin.setAppKey("key-1");
        UnityRateUSPlugin rateUs = UnityRateUSPlugin.getSingleton();
        rateUs.showDialog("Rate us", "Five stars?");
        dialog = ShadowDialog.getLatestDialog();
        print("J6 first option visible", dialog.findViewById(R.id.firstOption).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.score4).performClick();
        print("J6 rating", rateUs.getRatingStarValue());
        idle();
        rateUs.activityResult(UnityRateUSPlugin.FEEDBACK_NONE_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("content", "hard"));
        rateUs.showDialog("Rate us");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.secondOption).performClick();
        print("J6 Close dismisses", !dialog.isShowing());

        // J10 feedback screen against the ad service stand-in
        AdServer server = new AdServer();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        print("J10 counter", text(feedback, R.id.textCountTv) + " submit enabled=" + feedback.findViewById(R.id.submitBtn).isEnabled());
        ((EditText) feedback.findViewById(R.id.suggestionEt)).setText("Level 3 is too hard");
        ((EditText) feedback.findViewById(R.id.emailEt)).setText("player@example.org");
        print("J10 counter", text(feedback, R.id.textCountTv) + " submit enabled=" + feedback.findViewById(R.id.submitBtn).isEnabled());
        feedback.findViewById(R.id.submitBtn).performClick();
        await(feedback::isFinishing);
        print("J10 server got", server.feedback);
        print("J10 result", shadowOf(feedback).getResultCode() + " " + shadowOf(feedback).getResultIntent().getExtras());
        server.stop();
        FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) offline.findViewById(R.id.suggestionEt)).setText("hello?");
        offline.findViewById(R.id.submitBtn).performClick();
        await(() -> offline.findViewById(R.id.submitBtn).isClickable());
        print("J10 server down", org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ", button clickable again");
    }

    private static String text(Object owner, int id) {
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void await(java.util.function.BooleanSupplier condition) {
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
