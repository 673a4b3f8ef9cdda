/* Stand-in for Google Play Billing (com.android.billingclient.api): a purchase and its receipt. */
package com.android.billingclient.api;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final int purchaseState;

    /**
     * The library reads the state from the JSON, but here it is passed in separately and the JSON
     * is never parsed.
     */
    public Purchase(String originalJson, String signature, int purchaseState) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseState = purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
