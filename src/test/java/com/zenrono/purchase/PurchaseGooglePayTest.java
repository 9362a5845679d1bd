/*
 * Checks that PurchaseGooglePay, run under Robolectric where its service connection stays
 * disconnected, answers each call through its callback with null JSON and an error text. The test
 * sets UnityPlayer.currentActivity before building the object, drains the main looper, makes six
 * calls, drains again, and then checks both callback arguments for each call.
 */
package com.zenrono.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGooglePayTest {
    @Test
    public void everyCallAnswersWithTheLibrarysError() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseGooglePay pay = new PurchaseGooglePay();
        // Runs the main-looper work queued so far, including any the constructor started, so the
        // calls below meet the state it leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Map<String, String> results = new LinkedHashMap<>();
        Map<String, String> json = new LinkedHashMap<>();
        pay.queryProductDetails("[\"gem\"]", "inapp", (j, e) -> { json.put("details", j); results.put("details", e); });
        pay.queryPurchases("inapp", (j, e) -> { json.put("purchases", j); results.put("purchases", e); });
        pay.queryPurchaseHistory("subs", (j, e) -> { json.put("history", j); results.put("history", e); });
        // unknown product: looked up as in-app, then as subscription, then reported
        pay.purchase("gem", 0, (j, e) -> { json.put("purchase", j); results.put("purchase", e); });
        pay.consume("token", (j, e) -> { json.put("consume", j); results.put("consume", e); });
        pay.queryProductDetails("not json", "inapp", (j, e) -> { json.put("bad", j); results.put("bad", e); });
        // Callbacks may arrive through the main looper; without this second idle the maps could
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Six distinct keys show that each callback ran at least once; a second run would
        // overwrite its entry rather than add one.
        assertEquals(6, results.size());
        for (String key : new String[]{"details", "purchases", "history", "purchase", "consume"}) {
            assertNull(json.get(key));
            assertEquals(key, "Service connection is disconnected.", results.get(key));
        }
        assertNull(json.get("bad"));
        // Unlike the others, this call fails on the malformed product list rather than on the
        // connection, and its text is org.json's parse message.
        assertEquals("Value not of type java.lang.String cannot be converted to JSONArray", results.get("bad"));
    }
}
