/*
 * Tests the Play Billing wrapper without a Play Store, where the billing library answers every
 * request as service-disconnected. It checks that each call reports either that answer or the
 * wrapper's own -1 error. Purchase updates must reach the pending purchase's callback only when a
 * purchased state for that SKU arrives or the update carries an error. Reconnect attempts must
 * back off from one second, doubling up to a fifteen-minute cap.
 */
package com.ralnovio.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGooglePay2Test {
    private PurchaseGooglePay2 pay;
    private final List<String> results = new ArrayList<>();
    /**
     * Results are recorded as "code data", so "0 t3" means code 0 with purchase token t3.
     */
    private final IPurchaseCallback record = (code, data) -> results.add(code + " " + data);

    @Before
    public void setUp() {
        // The activity is set before the wrapper is built, and the idle lets the work the
        // constructor queues run before each test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        pay = new PurchaseGooglePay2();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    @Test
    public void callsReportTheLibraryAnswerOrTheirOwnChecks() {
        pay.querySkuDetails("[\"gem\"]", record);
        // A body that is not a valid JSON array gets -1 from the wrapper itself instead of
        // reaching the library.
        pay.querySkuDetails("{\"gem\"", record);
        // Purchase needs the SKU's details already cached, so with none it fails with -1 naming
        // the SKU.
        pay.purchase("gem", record);
        pay.consume("token", record);
        idle();

        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED + " Service connection is disconnected.", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("-1 "));
        assertEquals("-1 Can not find SkuDetails:gem", results.get(2));
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED + " Service connection is disconnected.", results.get(3));
    }

    @SuppressWarnings("unchecked")
    private void cacheSku(String sku) throws Exception {
        Field details = PurchaseGooglePay2.class.getDeclaredField("skuDetailsLiveDataMap");
        details.setAccessible(true);
        ((Map<String, SkuDetails>) details.get(pay)).put(sku,
                new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$1\"}"));
    }

    /** Runs only the purchase call, so the library's own answer is still queued. */
    private void pendingPurchase(String sku) {
        pay.purchase(sku, record);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * purchaseState 0 marks a completed purchase and 4 a pending one, as the library reads them.
     */
    private static Purchase purchase(String sku, int state, String token) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    @Test
    public void purchaseUpdatesRouteToThePendingCallbackOnce() throws Exception {
        cacheSku("gem");
        pay.purchase("gem", record);
        idle();
        // without a Play Store the library answers the billing flow through onPurchasesUpdated
        assertEquals(List.of(BillingResponseCode.SERVICE_DISCONNECTED + " Service connection is disconnected."), results);
        results.clear();

        // With no purchase pending, even a purchased update is not reported.
        pay.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gem", 0, "t0")));
        assertTrue(results.isEmpty());

        pendingPurchase("gem");
        // a pending (state 4) purchase and another SKU leave the callback waiting
        pay.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("gem", 4, "t1"), purchase("coin", 0, "t2")));
        assertTrue(results.isEmpty());
        // ITEM_ALREADY_OWNED with a purchased "gem" still completes the pending purchase,
        // reporting code 0 and the token.
        pay.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), List.of(purchase("gem", 0, "t3")));
        idle();
        assertEquals(List.of("0 t3"), results);

        pendingPurchase("gem");
        pay.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        idle();
        pendingPurchase("gem");
        pay.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        idle();
        // Failed updates report the library's response code and debug message, here 1 for a user
        // cancel and 6 for an error.
        assertEquals(List.of("0 t3", "1 code 1", "6 code 6"), results);
    }

    @Test
    public void reconnectDelayDoublesUpToFifteenMinutes() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long expected = 1000;
        for (int i = 0; i < 12; i++) {
            pay.onBillingServiceDisconnected();
            // The gap between the next scheduled task and now is the current retry delay.
            assertEquals(expected, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            looper.idleFor(Duration.ofMillis(expected));
            // Delays run 1000, 2000, up to 512000 ms, then 1024000 is capped to 900000 ms, so the
            // last two rounds check the cap.
            expected = Math.min(expected * 2, 15 * 60 * 1000);
        }
        // setup answers that are not retried leave nothing scheduled; other errors retry
        looper.idle();
        pay.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        pay.onBillingSetupFinished(result(BillingResponseCode.ERROR));
        // The error retry uses the delay reached so far, still fifteen minutes.
        assertEquals(15 * 60 * 1000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        pay.onBillingSetupFinished(result(BillingResponseCode.OK));
        looper.idleFor(Duration.ofMinutes(15));
        pay.onBillingServiceDisconnected();
        // A successful setup resets the backoff, so the next disconnect waits one second again.
        assertEquals(1000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }
}
