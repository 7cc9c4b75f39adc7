// Stand-in for the Play Billing Library's SkuDetails: the store's entry for a product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) { this.sku = sku; }

    String getSku() { return sku; }
}
