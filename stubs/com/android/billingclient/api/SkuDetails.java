/* Stand-in for Google Play Billing (com.android.billingclient.api): one store product. */
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String price;
    private final String description;

    /**
     * The library builds this from JSON, but here it comes from three plain fields.
     */
    SkuDetails(String sku, String price, String description) {
        this.sku = sku;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
