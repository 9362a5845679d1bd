/*
 * Connects Google Play Billing to a Unity host and reports results back as strings through
 * ICallback. The constructor builds the BillingClient on the main looper and keeps reconnecting
 * with a doubling delay. Each public operation goes through safeRun, which waits on the main
 * looper until the setup callback has fired at least once. queryProductDetails caches
 * ProductDetails in productDetailsMap, and purchase reads that cache, filling it first with an
 * INAPP query and then a SUBS query when the product is missing. Purchase results reach the caller
 * through the client's single listener, which forwards them to a one-shot purchaseCallback set by
 * purchase.
 */
package com.zenrono.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PurchaseGooglePay {
    private Activity unityActivity;

    private BillingClient billingClient;
    /**
     * Set to true by the first onBillingSetupFinished whatever its response code, and never reset,
     * so once setup has reported at all, safeRun stops waiting even after a failed setup or a
     * later disconnect.
     */
    private boolean billingSetupComplete = false;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one pending purchase handler; a second purchase call overwrites the first
     * one's handler, and the handler clears itself on the first update it receives.
     */
    private IPurchasesUpdated purchaseCallback;

    /**
     * Keyed by product id; entries are added or overwritten by every successful
     * queryProductDetails, and purchase needs an entry for its product before it can build the
     * flow params.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * On success json is set and error is null; on failure json is null and error carries the
     * billing debug message or an exception message.
     */
    public interface ICallback { void onResult(String json, String error); }
    private interface IPurchasesUpdated { void onUpdated(BillingResult billingResult, List<Purchase> purchases); }
    private interface IRunnable { void run() throws Exception; }

    public PurchaseGooglePay() {
        // The client is built inside a posted runnable, so billingClient stays null right after
        // construction; safeRun's flag check is what keeps callers from using it too early.
        uiHandler.post(() -> {
            billingClient = BillingClient.newBuilder(getActivity())
                .setListener((r, p) -> {
                    PrintLog("BillingResult [" + r.getResponseCode() + ":" + r.getDebugMessage() + "] " + (p != null ? p.toString() : "null"));
                    // Updates that arrive when no purchase is waiting are only logged.
                    if (purchaseCallback == null) return;
                    purchaseCallback.onUpdated(r, p);
                })
                .enablePendingPurchases()
                .build();

            billingClient.startConnection(new BillingClientStateListener() {
                // The reconnect delay starts at 1 s and doubles after each scheduled retry, capped
                // at 15 min (900000 ms); for example, it goes 1000, 2000, 4000 ms, and after ten
                // doublings 1024000 is cut to 900000.
                private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
                private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
                private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    billingSetupComplete = true;

                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            // A successful connection resets the backoff so a later disconnect
                            // retries after 1 s again.
                            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                            break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            // Billing API 버전이 지원되지 않는 경우는 처리하지 않음
                            break;
                        // Neither unavailable code schedules a retry, so the client stays
                        // unconnected until something else reconnects it.
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            break;
                        default:
                            // Any other failure code goes through the same backoff path as a
                            // dropped connection.
                            onBillingServiceDisconnected();
                            break;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The same listener instance is reused, so the delay state carries over
                    // between attempts; the current delay is used first and only then doubled.
                    handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
                    reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
                }
            });
        });
    }

    /**
     * Only exceptions thrown synchronously by callable are reported through callback; errors
     * raised later inside the billing client's async callbacks are not caught here. While setup
     * has not finished, the runnable reposts itself every 200 ms with no limit.
     */
    private void safeRun(ICallback callback, IRunnable callable) {
        // 보장이 안되면 200ms 간격으로 다시 시도
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingSetupComplete) callable.run();
                    else uiHandler.postDelayed(this, 200);
                } catch (Exception ex) {
                    callback.onResult(null, ex.getMessage());
                }
            }
        };
        uiHandler.post(command);
    }

    public void PrintLog(String msg, Boolean isToast) {
        Log.d("Purchase", msg);
        // Toasts must be shown on the main thread, so the check and the toast run in a posted
        // runnable.
        uiHandler.post(() -> {
            if (isToast) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        });
    }
    public void PrintLog(String msg) {
        this.PrintLog(msg, false);
    }

    public void SendUnityMessage(String name, String value) {
        CallUnity("IAP", name, value);
    }

    /**
     * UnitySendMessage is static, so the receiver passed to invoke is ignored; any reflection
     * failure is printed and turned into false.
     */
    boolean CallUnity(String target, String name, String value) {
        try {
            Class unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            method.invoke(unityClass, target, name, value);
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * The activity is looked up by reflection on first use and cached; if the lookup fails, null
     * is returned and the lookup is tried again on the next call.
     */
    Activity getActivity() {
        if (unityActivity == null) {
            try {
                Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field unityCurrent = unityClass.getDeclaredField("currentActivity");
                unityActivity = (Activity)unityCurrent.get(unityClass);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        return unityActivity;
    }

    /**
     * Expects a JSON array of product id strings; for example, '["gem_10","vip"]' with SUBS
     * appends two SUBS products. A null array leaves the list unchanged, and malformed JSON throws
     * JSONException, which safeRun reports through the callback.
     */
    private static void buildQueryProductList(List<QueryProductDetailsParams.Product> list, final String jsonArray, final String billingPeriod) throws JSONException {
        if (jsonArray == null) return;

        JSONArray products = new JSONArray(jsonArray);
        for (int i = 0; i < products.length(); i++) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(products.getString(i))
                .setProductType(billingPeriod)
                .build());
        }
    }

    // typeof(billingPeriod) = ProductType = BillingClient.ProductType.[INAPP | SUBS]
    public void queryProductDetails(String productsJsonArray, String billingPeriod, ICallback callback) {
        safeRun(callback, () -> {
            List<QueryProductDetailsParams.Product> queryProductsList = new ArrayList<>();
            buildQueryProductList(queryProductsList, productsJsonArray, billingPeriod);
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(queryProductsList).build(), (r, l) -> {
                if (r.getResponseCode() != BillingResponseCode.OK) {
                    callback.onResult(null, r.getDebugMessage());
                    return;
                }

                // The result is each ProductDetails.toString() joined with commas inside brackets,
                // so two products give "[a,b]" and none gives "[]"; each product is cached as a
                // side effect.
                List<String> list = new ArrayList<>();
                for (ProductDetails details : l) {
                    list.add(details.toString());
                    productDetailsMap.put(details.getProductId(), details);
                }
                callback.onResult("[" + String.join(",", list) + "]", null);
            });
        });
    }

    // typeof(billingPeriod) = ProductType = BillingClient.ProductType.[INAPP | SUBS]
    public void queryPurchases(String billingPeriod, ICallback callback) {
        safeRun(callback, () -> {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(billingPeriod).build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, (r, l) -> {
                if (r.getResponseCode() != BillingResponseCode.OK) {
                    callback.onResult(null, r.getDebugMessage());
                    return;
                }

                // Each purchase's original JSON is joined into one bracketed array string.
                List<String> list = new ArrayList<>();
                for (Purchase purchase : l) {
                    list.add(purchase.getOriginalJson());
                }
                callback.onResult("[" + String.join(",", list) + "]", null);
            });
        });
    }

    // typeof(billingPeriod) = ProductType = BillingClient.ProductType.[INAPP | SUBS]
    public void queryPurchaseHistory(String billingPeriod, ICallback callback) {
        safeRun(callback, () -> {
            QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(billingPeriod).build();
            billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, (r, l) -> {
                if (r.getResponseCode() != BillingResponseCode.OK) {
                    callback.onResult(null, r.getDebugMessage());
                    return;
                }

                List<String> list = new ArrayList<>();
                for (PurchaseHistoryRecord record : l) {
                    list.add(record.getOriginalJson());
                }
                callback.onResult("[" + String.join(",", list) + "]", null);
            });
        });
    }

    /**
     * offerIndex picks a subscription offer; it is ignored when the product has no subscription
     * offers or the index is out of range.
     */
    public void purchase(String productId, int offerIndex, ICallback callback) {
        IRunnable purchaseRunnable = () -> {
            // 구매 요청
            ProductDetails productDetails = productDetailsMap.get(productId);
            ProductDetailsParams.Builder builder = ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

            List<SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            // For example, with two offers, index 1 uses the second offer's token, while -1 or 2
            // sets no token.
            if (offers != null && (offerIndex >= 0 && offerIndex < offers.size())) {
                builder.setOfferToken(offers.get(offerIndex).getOfferToken());
            }

            billingClient.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(builder.build())).build());
            // The handler is assigned after launchBillingFlow returns and clears itself on its
            // first call, so only the next purchase update is treated as this purchase's result.
            purchaseCallback = (r, l) -> {
                purchaseCallback = null;

                int responseCode = r.getResponseCode();
                // ITEM_ALREADY_OWNED counts as success here; pending purchases are skipped, and
                // the first PURCHASED entry whose original JSON contains productId as a substring
                // is returned.
                if ((responseCode == BillingResponseCode.OK || responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) && l != null) {
                    for (Purchase purchase : l) {
                        if (purchase.getPurchaseState() != PurchaseState.PURCHASED) continue;
                        if (!purchase.getOriginalJson().contains(productId)) continue;

                        callback.onResult(purchase.getOriginalJson(), null);
                        return;
                    }
                }
                // Reached when the response failed or no matching purchased entry was found, even
                // if the response code was OK.
                callback.onResult(null, r.getDebugMessage());
            };
        };

        // With cached details the flow starts directly; otherwise the id is looked up as INAPP
        // first and then as SUBS.
        if (productDetailsMap.get(productId) != null) {
            // 상품 정보 인 경우 즉시 구매 팝업 호출
            safeRun(callback, purchaseRunnable);
        } else {
            // 상품 정보가 바로 보장이 되지 않으면 InApp, Subscript 모두 조회
            queryProductDetails("[" + productId + "]", BillingClient.ProductType.INAPP, (inAppDetails, inAppError) -> {
                // A successful INAPP query only counts if it actually cached this id, because an
                // unknown id still returns OK with an empty list.
                if (inAppError == null && productDetailsMap.get(productId) != null) {
                    safeRun(callback, purchaseRunnable);
                    return;
                }
                // SUBS 구매 모듈 조회
                queryProductDetails("[" + productId + "]", BillingClient.ProductType.SUBS, (subDetails, subsError) -> {
                    if (subsError == null) {
                        safeRun(callback, purchaseRunnable);
                        return;
                    }
                    // 어디서도 찾을 수 없는 경우
                    callback.onResult(null, inAppError);
                });
            });
        }    
    }

    public void consume(String purchasesJson, ICallback callback) {
        safeRun(callback, () -> {
            // The whole purchasesJson string is used as the purchase token, so callers must pass
            // the token itself rather than the purchase JSON; on OK the callback receives the
            // consumed token.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchasesJson).build();
            billingClient.consumeAsync(consumeParams, (r, token) -> {
                if (r.getResponseCode() != BillingResponseCode.OK) {
                    callback.onResult(null, r.getDebugMessage());
                    return;
                }
                callback.onResult(token, null);
            });
        });
    }
}
