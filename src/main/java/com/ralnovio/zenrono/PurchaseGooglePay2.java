/*
 * Wraps the Play Billing client for Unity callers, with every public operation posted to the main
 * looper and answered through an IPurchaseCallback. The constructor posts the client's creation
 * and connection, and connection results drive an exponential-backoff reconnect. querySkuDetails
 * must succeed for an id before purchase can use it, because purchase reads only the SkuDetails
 * cached by that query. purchase stores a single pending callback and SKU, which
 * onPurchasesUpdated resolves with the purchase token; consume then takes that token. Callbacks
 * get 0 on success, -1 for local failures such as bad input or exceptions, and the billing
 * response code otherwise.
 */
package com.ralnovio.zenrono;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is both the client's purchase listener and its connection listener, so purchase
 * results and setup results both land in this instance's state.
 */
public class PurchaseGooglePay2 implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Per-instance poster for billing operations and toasts; it shares the main looper with the
     * static reconnect handler.
     */
    protected Handler uiHandler;

    private Activity unityActivity;
    private Context context;
    private BillingClient billingClient;

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; // 15m
    /**
     * Static, so reconnect posts from every instance go through one main-looper handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Maps a product id to the SkuDetails from the latest successful query for it; only
     * querySkuDetails writes it and purchase reads it.
     */
    private Map<String, SkuDetails> skuDetailsLiveDataMap = new HashMap<>();

    /**
     * Set true only by a successful setup and false on disconnect.
     */
    private boolean billingSetupComplete = false;

    /**
     * Delay before the next reconnect attempt; it is reset to one second after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * The current delay is used before it doubles, so attempts wait 1, 2, 4 … 512 seconds and then
     * 900 seconds each, because 1024 s is capped at the 15-minute maximum.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The attempt's outcome comes back through onBillingSetupFinished, which either resets the
        // delay or calls this again.
        handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Creation is posted to the main looper, and later operations post to the same looper. So a
     * call made after construction runs after billingClient exists.
     */
    public PurchaseGooglePay2() {
        uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // start
                billingClient = BillingClient.newBuilder(getActivity())
                        .setListener(PurchaseGooglePay2.this)
                        .enablePendingPurchases()
                        .build();
                // Connection is asynchronous; its result arrives in onBillingSetupFinished, and a
                // later loss arrives in onBillingServiceDisconnected.
                billingClient.startConnection(PurchaseGooglePay2.this);
            }
        });
    }

    /**
     * Same reflection bridge as Main.callUnity, but it prints the message for the first three
     * failures. An InvocationTargetException still returns false silently.
     */
    boolean CallUnity(String _className, String _methodName, String _param) {
        try {
            Class<?> unityPlayer =  Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(unityPlayer, _className, _methodName, _param);
            return true;
        } catch (ClassNotFoundException ex) {
            System.out.println(ex.getMessage());
        } catch (NoSuchMethodException ex) {
            System.out.println(ex.getMessage());
        } catch (IllegalAccessException ex) {
            System.out.println(ex.getMessage());
        } catch (InvocationTargetException ex) {
        }
        return false;
    }

    public void PrintLog(String message) {
        PrintLog(message, false);
    }
    /**
     * Every message goes to logcat; a toast is shown on the main thread only when toast is true.
     */
    public void PrintLog(final String message, final Boolean toast) {
        Log.d("Purchase", message);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toast)
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Messages always target the Unity GameObject named "IAP".
     */
    public void SendUnityMessage(String method, String param) {
        String gameObject = "IAP";
        CallUnity(gameObject, method, param);
    }

    /**
     * Only one purchase is tracked at a time: purchase replaces this callback and skuCallback, and
     * onPurchasesUpdated clears the callback once it answers.
     */
    private IPurchaseCallback purchaseCallback;
    private String skuCallback;
    /**
     * Consumes a purchase token from a completed purchase. The callback gets the billing response
     * code and debug message, or -1 and the exception message if the request cannot be built or
     * sent.
     */
    public void consume(final String token, final IPurchaseCallback cb) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();

                    // The returned token is not used; only the result code and debug message are
                    // passed on.
                    billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                        cb.onCompleted(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    });
                } catch (Exception ex) {
                    cb.onCompleted(-1, ex.getMessage());
                }
            }
        });
    }

    /**
     * Like Main.getActivity, but the found activity is also stored as context, and failures are
     * printed instead of stack-traced.
     */
    Activity getActivity() {
        if (unityActivity == null) {
            try {
                Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                context = unityActivity = (Activity) unityPlayer.getDeclaredField("currentActivity").get(unityPlayer);
            } catch (ClassNotFoundException ex) {
                System.out.println(ex.getMessage());
            } catch (IllegalAccessException ex) {
                System.out.println(ex.getMessage());
            } catch (NoSuchFieldException ex) {
                System.out.println(ex.getMessage());
            }
        }
        return unityActivity;
    }

    /**
     * Connection is cleared and a reconnect scheduled with the current backoff delay.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Only called after onBillingSetupFinished(). Try connecting again
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int respCode = billingResult.getResponseCode();
        String debugMsg = billingResult.getDebugMessage();

        switch (respCode) {
            case BillingClient.BillingResponseCode.OK: // 0
                // A working connection resets the backoff so a later disconnect starts again at
                // one second.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                break;
            // No retry is scheduled for these two codes, so the client stays unconnected after
            // them.
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: // 2
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: // 3
                break;
            // Any other setup failure schedules another attempt with the next, doubled delay.
            default:
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int respCode = billingResult.getResponseCode();
        // Updates with no pending purchase are dropped, including ones for purchases not started
        // through purchase().
        if (purchaseCallback == null) return;
        switch (respCode) {
            case BillingClient.BillingResponseCode.OK: // 0
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // 7
                // An OK or already-owned result with a null list, or with no matching purchase,
                // leaves the callback pending.
                if (purchases != null) {
                    for (Purchase item : purchases) {
                        // Takes the first purchase in the PURCHASED state that has any SKU
                        // containing skuCallback as a substring. If none match, the callback stays
                        // pending.
                        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED && item.getSkus().stream().anyMatch(it -> it.contains(skuCallback))) {
                            // Success sends code 0 and the purchase token, which the caller needs
                            // for consume.
                            purchaseCallback.onCompleted(0, item.getPurchaseToken());
                            purchaseCallback = null;
                            break;
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED: // 1
                // A cancelled flow reports code 1 with the debug message and ends the pending
                // purchase.
                purchaseCallback.onCompleted(respCode, billingResult.getDebugMessage());
                purchaseCallback = null;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: // 5
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: // 3
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: // -1
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: // -2
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: // -3
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: // 4
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: // 8
            case BillingClient.BillingResponseCode.ERROR: // 6
            default:
                // Every other code, listed or not, is passed on as-is with the debug message, and
                // the pending purchase ends.
                purchaseCallback.onCompleted(respCode, billingResult.getDebugMessage());
                purchaseCallback = null;
                break;
        }
    }

    /**
     * Starts the purchase flow for an id already cached by querySkuDetails; the callback is
     * answered later by onPurchasesUpdated, or right away with -1 on a local failure.
     */
    public void purchase(final String sku, final IPurchaseCallback cb) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lookup is by the exact id string. For example, purchase("gem_pack", cb)
                    // before any successful query for it reports -1 with "Can not find
                    // SkuDetails:gem_pack".
                    SkuDetails details = skuDetailsLiveDataMap.get(sku);
                    if (details == null) {
                        cb.onCompleted(-1, "Can not find SkuDetails:" + sku);
                        return;
                    }
                    BillingFlowParams billingParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(details)
                                    .build();

                    billingClient.launchBillingFlow(getActivity(), billingParams);
                    // The pending callback and SKU are set only after the flow launches without
                    // throwing; an exception reports -1 and leaves the previous pending purchase
                    // in place.
                    purchaseCallback = cb;
                    skuCallback = sku;
                } catch (Exception ex) {
                    cb.onCompleted(-1, ex.getMessage());
                }
            }
        });
    }

    /**
     * Takes a JSON array of product ids such as ["a","b"], queries them as in-app products, caches
     * the returned details and reports them as a JSON array. Text that is not a JSON array reports
     * -1 with the parse message.
     */
    public void querySkuDetails(final String idsJson, final IPurchaseCallback cb) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> skuList = new ArrayList<>();
                    try {
                        JSONArray ids = new JSONArray(idsJson);
                        for (int i = 0; i < ids.length(); i++) {
                            skuList.add(ids.getString(i));
                        }
                    } catch (Exception ex) {
                        cb.onCompleted(-1, ex.getMessage());
                        return;
                    }

                    // Only the INAPP type is queried, so subscription ids come back with no
                    // details and are skipped.
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // A failed query reports its response code and debug message, and the
                            // cache is left unchanged.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Handle the error
                                cb.onCompleted(billingResult.getResponseCode(), billingResult.getDebugMessage());
                            } else {
                                JSONArray infoList = new JSONArray();
                                // Output follows the requested order, not the returned one. A
                                // duplicated id appears twice, and empty ids are skipped.
                                for (String id : skuList) {
                                    if (TextUtils.isEmpty(id)) {
                                        continue;
                                    }
                                    // Ids the store did not return are skipped silently rather
                                    // than reported.
                                    SkuDetails details = skuDetailsList.stream().filter(d -> d.getSku().equals(id)).findAny().orElse(null);
                                    if (details == null) {
                                        continue;
                                    }
                                    // A later query for the same id replaces the cached details.
                                    skuDetailsLiveDataMap.put(id, details);
                                    try {
                                        JSONObject fields = new JSONObject();
                                        fields.put("productId", id);
                                        fields.put("title", details.getTitle());
                                        fields.put("desc", details.getDescription());
                                        fields.put("price", details.getPrice());
                                        // Both price fields hold the same formatted price string.
                                        fields.put("formatPrice", details.getPrice());
                                        fields.put("priceCurrencyCode", details.getPriceCurrencyCode());
                                        fields.put("skuType", details.getType());

                                        infoList.put(fields);
                                    } catch (JSONException e) {
                                        // A JSON error stops the loop and reports -1, but ids
                                        // already processed stay cached.
                                        cb.onCompleted(-1, e.getMessage());
                                        return;
                                    }
                                }
                                // For example, ids ["a","","b"] where only "a" is returned give
                                // code 0 and a one-element array for "a".
                                cb.onCompleted(0, infoList.toString());
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Exceptions while building or sending the query also report -1 with the
                    // exception message.
                    cb.onCompleted(-1, ex.getMessage());
                }
            }
        });
    }
}
