/*
 * Tests the signature-checking billing wrapper built on IabHelper. A fresh RSA key pair supplies
 * the Base64 public key passed to the wrapper and the private key that signs test purchases.
 * Without Play, setup reports billing unavailable and every call is refused with -1; once setup is
 * marked finished by hand, calls reach the library, which answers service-disconnected. Purchases
 * are reported only when their signature verifies and their SKU matches the pending one, a dispose
 * turns later calls into -1 refusals, and onDestroy stops the purchases-updated broadcast from
 * being reported.
 */
package com.ralnovio.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralnovio.zenrono.trivialdrive.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGooglePayTest {
    private Activity activity;
    private KeyPair keys;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Signatures made with this pair's private key are checked by the wrapper against the
        // public key passed in start.
        keys = generator.generateKeyPair();
    }

    private PurchaseGooglePay start() {
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // The callback records the setup result, and idling lets setup run and report before the
        // test continues.
        PurchaseGooglePay pay = new PurchaseGooglePay(publicKey, (code, msg) -> results.add("setup " + code + " " + msg));
        idle();
        return pay;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void record(String name, int code, String msg) {
        results.add(name + " " + code + " " + msg);
    }

    @Test
    public void everyCallReachesItsCallback() {
        PurchaseGooglePay pay = start();
        // Setup reports code 3 with the unavailable message, which leaves the helper not set up.
        assertEquals("setup 3 Billing service unavailable on device.", results.get(0));

        // billing is unavailable, so the helper is not set up and every call is refused
        pay.queryInventory((c, m) -> record("inventory", c, m));
        pay.querySkuDetails(List.of("gem"), List.of(), (c, m) -> record("details", c, m));
        pay.purchase("gem", "payload", (c, m) -> record("purchase", c, m));
        pay.consume("token", (c, m) -> record("consume", c, m));
        assertEquals("inventory -1 IAB helper is not set up, cannot queryInventory.", results.get(1));
        assertEquals("details -1 IAB helper is not set up, cannot querySkuDetails.", results.get(2));
        assertEquals("purchase -1 IAB helper is not set up, cannot launchPurchaseFlow.", results.get(3));
        assertEquals("consume -1 IAB helper is not set up, cannot consume.", results.get(4));

        // The registered callback hears the purchases-updated broadcast as code 0 with an empty
        // message.
        pay.registerReceiver((c, m) -> record("updated", c, m));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals("updated 0 ", results.get(5));

        pay.onDestroy();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        // After onDestroy the same broadcast reaches no callback, so the count stays at six.
        assertEquals(6, results.size());
    }

    @Test
    public void afterSetupCallsGoToTheLibraryAndAfterDisposeThrow() {
        PurchaseGooglePay pay = start();
        // Calling the helper's setup callback with OK by hand marks it set up without a Play
        // connection.
        pay.mHelper.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
        pay.queryInventory((c, m) -> record("inventory", c, m));
        pay.querySkuDetails(List.of("gem"), List.of("vip"), (c, m) -> record("details", c, m));
        pay.consume("token", (c, m) -> record("consume", c, m));
        idle();
        String disconnected = BillingResponseCode.SERVICE_DISCONNECTED + " Service connection is disconnected.";
        assertEquals(List.of("inventory " + disconnected, "details " + disconnected, "consume " + disconnected),
                results.subList(1, results.size()));

        IabHelper helper = pay.mHelper;
        helper.disposeWhenFinished();
        pay.consume("token", (c, m) -> record("disposed", c, m));
        // After disposal, consume is refused at once with -1.
        assertEquals("disposed -1 IabHelper was disposed of, cannot consume.", results.get(4));
    }

    private Purchase signed(String json, boolean valid) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // An invalid purchase signs the JSON plus a trailing space, so the signature is genuine
        // but does not match the JSON the purchase carries.
        signer.update((valid ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void purchaseWithBadSignatureIsNotReported() throws Exception {
        PurchaseGooglePay pay = start();
        pay.mHelper.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        String json = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";
        // Play would have answered the SKU's details; without it they are put where the helper keeps them
        Field details = IabHelper.class.getDeclaredField("mSkuDetails");
        details.setAccessible(true);
        ((Map<String, SkuDetails>) details.get(pay.mHelper)).put("gem", new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\"}"));

        pay.purchase("gem", "", (c, m) -> record("bad", c, m));
        pay.mHelper.onPurchasesUpdated(ok, List.of(signed(json, false)));
        // The bad signature fails the pending purchase with -1 naming the SKU.
        assertEquals("bad -1 Signature verification failed for sku gem", results.get(1));

        pay.purchase("gem", "", (c, m) -> record("good", c, m));
        pay.mHelper.onPurchasesUpdated(ok, List.of(signed("{\"productId\":\"coin\"}", true)));
        // An update for another SKU is ignored and leaves the "good" purchase waiting.
        assertEquals(2, results.size());
        pay.mHelper.onPurchasesUpdated(ok, List.of(signed(json, true)));
        // A valid signature for the pending SKU reports code 0 with the original purchase JSON.
        assertEquals("good 0 " + json, results.get(2));
        // the library's own answer to the launched flows arrives with no purchase pending
        idle();
        assertEquals(3, results.size());

        pay.purchase("gem", "", (c, m) -> record("disconnected", c, m));
        idle();
        // With nothing pending, a new purchase of "gem" gets the library's disconnected answer
        // once the looper runs.
        assertTrue(results.get(3), results.get(3).startsWith("disconnected " + BillingResponseCode.SERVICE_DISCONNECTED));
        // an SKU Play does not know ends the flow at the details query
        pay.purchase("coin", "", (c, m) -> record("unknown", c, m));
        assertTrue(results.get(4), results.get(4).startsWith("unknown " + BillingResponseCode.SERVICE_DISCONNECTED));
    }
}
