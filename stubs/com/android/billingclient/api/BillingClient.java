/*
 * Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient). No Play Store
 * exists here: setup finishes OK, a product query answers the products of the small table below,
 * and a purchase flow answers unpaid (USER_CANCELED, no purchase). Only a test's own call of
 * setNextPurchase makes the next flow answer that purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** The store's products: id, price text, description. */
    private static final String[][] PRODUCTS = {
            {"com.lornezo.onemonth", "$2.99", "Every alert for one month"},
            {"com.lornezo.oneyear", "$19.99", "Every alert for one year"},
            {"com.lornezo.threeyear", "$39.99", "Every alert for three years"},
            {"com.lornezo.lifetime", "$59.99", "Every alert for life"},
    };

    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the next purchase flow answers this purchase instead of USER_CANCELED. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /**
     * Setup always reports OK here, while the real library may fail to connect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Answers the ids found in PRODUCTS, in request order, always with OK. Unknown ids are
     * dropped, and no store is asked.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            for (String[] product : PRODUCTS) {
                if (product[0].equals(sku)) {
                    found.add(new SkuDetails(product[0], product[1], product[2]));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * No purchase screen is shown, and the activity and product are ignored. The call returns OK,
     * then the listener gets USER_CANCELED unless setNextPurchase set a purchase, which this one
     * flow uses up.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = nextPurchase;
        nextPurchase = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void endConnection() {
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
