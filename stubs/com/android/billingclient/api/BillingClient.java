// Stand-in for the Play Billing client: nothing can be bought on this machine, so every purchase
// flow ends as cancelled and no purchase is owned; callbacks are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // This stub reports OK at once, whereas Play Billing first binds to the Play Store
        // service, which may fail.
        post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // A ready client with a sku always gets USER_CANCELED and no purchases, whereas Play
        // Billing shows its purchase screen.
        int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : params == null || params.getSku() == null ? BillingResponse.DEVELOPER_ERROR
                : BillingResponse.USER_CANCELED;
        post(() -> listener.onPurchasesUpdated(code, null));
        return code;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : purchaseToken == null || purchaseToken.isEmpty() ? BillingResponse.DEVELOPER_ERROR
                : BillingResponse.OK;
        post(() -> consumeListener.onConsumeResponse(code, purchaseToken));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
