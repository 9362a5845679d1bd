package com.ralnovio.zenrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnovio.lxutil.LXSystemPlugin;
import com.ralnovio.lxutil.VibrateUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Plays the Unity engine's part: starts the game's activity, hands it to the plugin through
 * UnityPlayer.currentActivity, calls the plugin's public calls and prints what comes back.
 * Run with: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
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
    public void run() {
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
    }
}
