/*
 * Wraps an IabHelper for Google Play in-app billing that is bound to Main's activity, and also
 * listens for the billing purchase-update broadcast. The constructor creates the helper and starts
 * its setup, which reports to the given callback. Inventory, SKU detail, purchase and consume
 * calls forward to the helper's methods. If the helper throws IabException, the error's response
 * code and message go synchronously to the same callback, so callers read both outcomes in one
 * place. onDestroy unregisters the receiver and disposes the helper.
 */
package com.ralnovio.zenrono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnovio.zenrono.trivialdrive.IPurchaseCallback;
import com.ralnovio.zenrono.trivialdrive.IabException;
import com.ralnovio.zenrono.trivialdrive.IabHelper;
import com.ralnovio.zenrono.trivialdrive.IabResult;
import com.ralnovio.zenrono.trivialdrive.Purchase;

import java.util.List;

public class PurchaseGooglePay extends BroadcastReceiver{
    /**
     * Set to null by onDestroy once it has been disposed.
     */
    IabHelper mHelper;
    /**
     * Set by registerReceiver and used by onReceive for broadcast notices.
     */
    IPurchaseCallback mReceiverCallback = null;


    public PurchaseGooglePay(String key, IPurchaseCallback callback) {
        mHelper = new IabHelper(Main.getActivity(), key);
        // The callback receives the outcome of setup.
        mHelper.startSetup(callback);
    }

    public void registerReceiver(IPurchaseCallback callback) {
        mReceiverCallback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.vending.billing.PURCHASES_UPDATED");
        // Android's unregisterReceiver throws for a receiver that was never registered, so this
        // call must come before onDestroy.
        Main.getActivity().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reports code 0 with an empty message for every matching broadcast and ignores the
        // intent's contents.
        mReceiverCallback.onCompleted(0, "");
    }

    public void queryInventory(IPurchaseCallback callback) {
        try {
            mHelper.queryInventoryAsync(callback);
        } catch (IabException e) {
            // The thrown IabResult is turned into a callback call; a result with response r and
            // message m becomes onCompleted(r, m).
            IabResult r = e.getResult();
            callback.onCompleted(r.getResponse(), r.getMessage());
        }
    }

    public void querySkuDetails(List<String> skuList, List<String> moreSkus, IPurchaseCallback callback) {
        try {
            mHelper.querySkuDetailsAsync(skuList, moreSkus, callback);
        } catch (IabException e) {
            IabResult r = e.getResult();
            callback.onCompleted(r.getResponse(), r.getMessage());
        }
    }

    public void purchase(String id, String payload, IPurchaseCallback callback) {
        try {
            mHelper.launchPurchaseFlow(Main.getActivity(), id, callback, payload);
        } catch (IabException e) {
            IabResult r = e.getResult();
            callback.onCompleted(r.getResponse(), r.getMessage());
        }
    }

    public void consume(String token, IPurchaseCallback callback) {
        try {
            mHelper.consumeAsync(token, callback);
        } catch (IabException e) {
            IabResult r = e.getResult();
            callback.onCompleted(r.getResponse(), r.getMessage());
        }
    }

    /** Accepts any developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    public void onDestroy() {
        Main.getActivity().unregisterReceiver(this);
        // Disposes the helper, then drops the reference.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }
}
