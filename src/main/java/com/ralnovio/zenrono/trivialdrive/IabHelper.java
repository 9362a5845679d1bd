/*
 * Wraps the Play Billing client for one activity. startSetup opens the connection, and each query,
 * purchase and consume call first checks that setup succeeded and the helper is not disposed,
 * throwing IabException otherwise. Every async answer from the client is passed to an
 * IPurchaseCallback, and purchase JSON is checked against the RSA public key before it is
 * reported. A purchase has two stages: launchPurchaseFlow stores the callback and sku, then
 * onPurchasesUpdated matches the returned purchases to that sku and clears the pending state
 * through finishPurchase. disposeWhenFinished sets a flag that each client listener checks first,
 * so late answers are dropped.
 */
package com.ralnovio.zenrono.trivialdrive;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing helper over the Play Billing library. Results reach the IPurchaseCallback as
 * (0, JSON data) on success, (-1, message) on a local failure, else (billing response code,
 * debug message). Purchases whose signature does not verify against the app's public key are
 * not reported.
 */
public class IabHelper implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "IabHelper";

    private final Activity mActivity;
    private final String mSignatureBase64;
    private BillingClient mBillingClient;
    /**
     * True only between an OK setup result and a disconnect or dispose; checkReady refuses each
     * operation while it is false.
     */
    private boolean mSetupDone = false;
    /**
     * Nothing here clears it once set; each client listener returns at once when it is true.
     */
    private boolean mDisposed = false;
    private IPurchaseCallback mSetupCallback;

    /**
     * Together with mPurchaseSku this holds the single purchase in flight: launchPurchaseFlow sets
     * both and finishPurchase clears both, so a second launch before the first finishes replaces
     * the first one's callback.
     */
    private IPurchaseCallback mPurchaseCallback;
    private String mPurchaseSku;
    /**
     * Details by sku, filled by every successful detail query, including ones made only to list
     * products; launchPurchaseFlow needs an entry here to build its billing flow.
     */
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    public IabHelper(Activity activity, String base64PublicKey) {
        mActivity = activity;
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(IPurchaseCallback callback) {
        mSetupCallback = callback;
        // This helper receives both the purchase updates and the connection events of the client
        // built here.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (mDisposed) return;
        int code = result.getResponseCode();
        // Any response other than OK leaves the helper unready, but the callback still gets that
        // code and its debug message.
        mSetupDone = code == BillingResponseCode.OK;
        if (mSetupCallback != null) {
            // The callback is cleared before it is called, so only the first setup result reaches
            // it.
            IPurchaseCallback callback = mSetupCallback;
            mSetupCallback = null;
            callback.onCompleted(code, result.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Operations throw from now on until startSetup builds a new client and its setup reports
        // OK.
        mSetupDone = false;
    }

    /**
     * Returns normally only when set up and not disposed; the message names the operation, for
     * example "cannot consume.".
     */
    private void checkReady(String operation) throws IabException {
        if (mDisposed) throw new IabException(-1, "IabHelper was disposed of, cannot " + operation + ".");
        if (!mSetupDone) throw new IabException(-1, "IAB helper is not set up, cannot " + operation + ".");
    }

    /** Reports the owned in-app purchases as a JSON array of their purchase JSON. */
    public void queryInventoryAsync(IPurchaseCallback callback) throws IabException {
        checkReady("queryInventory");
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (mDisposed) return;
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        callback.onCompleted(result.getResponseCode(), result.getDebugMessage());
                        return;
                    }
                    JSONArray owned = new JSONArray();
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        // Purchases that fail verification are left out silently, so a list where
                        // all fail still reports code 0 with "[]".
                        if (verifyPurchase(purchase)) owned.put(json(purchase.getOriginalJson()));
                    }
                    callback.onCompleted(0, owned.toString());
                });
    }

    /** Reports the details of skus (in-app) and moreSkus (subscriptions) as one JSON array. */
    public void querySkuDetailsAsync(List<String> skus, List<String> moreSkus, IPurchaseCallback callback) throws IabException {
        // The in-app lookup runs first and its completion starts the subscription lookup; the
        // callback gets the shared array only after both finish. A failing lookup reports its own
        // code and the chain stops there, so the callback is called once.
        checkReady("querySkuDetails");
        JSONArray found = new JSONArray();
        querySkuDetails(BillingClient.SkuType.INAPP, skus, found, () ->
                querySkuDetails(BillingClient.SkuType.SUBS, moreSkus, found,
                        () -> callback.onCompleted(0, found.toString()), callback), callback);
    }

    private void querySkuDetails(String type, List<String> skus, JSONArray found, Runnable next, IPurchaseCallback callback) {
        // A null or empty list skips the request but still runs next to keep the chain moving;
        // with both lists empty the caller gets "[]" at once, on the calling thread.
        if (skus == null || skus.isEmpty()) {
            next.run();
            return;
        }
        mBillingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skus)).setType(type).build(),
                (result, details) -> {
                    if (mDisposed) return;
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        callback.onCompleted(result.getResponseCode(), result.getDebugMessage());
                        return;
                    }
                    if (details != null) {
                        for (SkuDetails detail : details) {
                            mSkuDetails.put(detail.getSku(), detail);
                            found.put(json(detail.getOriginalJson()));
                        }
                    }
                    next.run();
                });
    }

    /**
     * Starts the purchase of sku; its result comes back through onPurchasesUpdated. The Play
     * Billing library carries no developer payload, so payload is not sent.
     */
    public void launchPurchaseFlow(Activity activity, String sku, IPurchaseCallback callback, String payload) throws IabException {
        checkReady("launchPurchaseFlow");
        mPurchaseCallback = callback;
        mPurchaseSku = sku;
        // Lookup failures go through finishPurchase, so they also clear the pending purchase
        // state.
        IPurchaseCallback failed = this::finishPurchase;
        List<String> one = new ArrayList<>();
        one.add(sku);
        Runnable launch = () -> {
            SkuDetails details = mSkuDetails.get(sku);
            // The lookup can succeed without returning this sku; that case reports
            // ITEM_UNAVAILABLE instead of launching.
            if (details == null) {
                finishPurchase(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown SKU: " + sku);
                return;
            }
            // the library reports a flow that could not start through onPurchasesUpdated too
            mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        };
        // A cached sku launches at once; otherwise a one-sku in-app lookup fills the cache and
        // then runs the same launch step.
        if (mSkuDetails.containsKey(sku)) {
            launch.run();
        } else {
            querySkuDetails(BillingClient.SkuType.INAPP, one, new JSONArray(), launch, failed);
        }
    }

    private void finishPurchase(int code, String message) {
        IPurchaseCallback callback = mPurchaseCallback;
        mPurchaseCallback = null;
        mPurchaseSku = null;
        // callback is null when no purchase is pending, for example after disposal.
        if (callback != null) callback.onCompleted(code, message);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Updates that arrive while no purchase is pending are ignored.
        if (mDisposed || mPurchaseCallback == null) return;
        int code = result.getResponseCode();
        // ITEM_ALREADY_OWNED is handled like OK, so a matching purchase in the list is still
        // reported as a success.
        if (code != BillingResponseCode.OK && code != BillingResponseCode.ITEM_ALREADY_OWNED) {
            finishPurchase(code, result.getDebugMessage());
            return;
        }
        // With a null list the purchase stays pending and the callback is not called.
        if (purchases == null) return;
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Only a purchase holding the pending sku counts, and the first match ends the flow:
            // -1 on a bad signature, else 0 with the purchase JSON.
            if (!purchase.getSkus().contains(mPurchaseSku)) continue;
            if (!verifyPurchase(purchase)) {
                finishPurchase(-1, "Signature verification failed for sku " + mPurchaseSku);
            } else {
                finishPurchase(0, purchase.getOriginalJson());
            }
            return;
        }
    }

    public void consumeAsync(String token, IPurchaseCallback callback) throws IabException {
        checkReady("consume");
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, outToken) -> {
            if (mDisposed) return;
            int code = result.getResponseCode();
            // On OK the callback gets the consumed purchase token; on any other code it gets the
            // debug message.
            callback.onCompleted(code, code == BillingResponseCode.OK ? outToken : result.getDebugMessage());
        });
    }

    /** Ends the connection; callbacks still to come are dropped. */
    public void disposeWhenFinished() {
        // The flag is set before the connection ends, so any listener that still fires sees it and
        // returns.
        mDisposed = true;
        mSetupDone = false;
        mPurchaseCallback = null;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private boolean verifyPurchase(com.android.billingclient.api.Purchase purchase) {
        String data = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // An empty key, purchase JSON or signature fails without trying, so with no key set no
        // purchase passes.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is Base64 of an X.509-encoded RSA public key and is decoded and parsed on
            // each call. The signature covers the UTF-8 bytes of the purchase JSON exactly as
            // received.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Text that does not parse as an object is added to the array as a plain string, so the built
     * array is still valid JSON.
     */
    private static Object json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return text;
        }
    }
}
