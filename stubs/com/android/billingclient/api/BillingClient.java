// Stand-in for Play Billing (library 1.x), with no store behind it: the connection succeeds, each purchase
// flow is written to the log under tag "Billing" and answers unpaid (USER_CANCELED, no purchases), unless a
// test's own call to queuePurchase has put a purchase in line; consuming succeeds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> queued = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, where the library's builder needs it to bind the client to the
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the next purchase flow answers OK with this purchase. */
    public static void queuePurchase(Purchase purchase) {
        queued.add(purchase);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = queued.isEmpty() ? null : new ArrayList<>(queued);
        queued.clear();
        Log.i("Billing", params.getSkuType() + " " + params.getSku() + (purchases == null ? ": unpaid" : ": paid"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(purchases == null ? BillingResponse.USER_CANCELED : BillingResponse.OK, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
            }
        });
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // This builds even without a listener, and a purchase flow then fails with a
            // NullPointerException when it answers; the library's build throws
            // IllegalArgumentException instead.
            return new BillingClient(listener);
        }
    }
}
