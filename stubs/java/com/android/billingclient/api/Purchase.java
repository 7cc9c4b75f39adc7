// Stand-in for the Play Billing Library's Purchase: a bought product (the stand-in has no pending purchases).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;

    Purchase(String sku) { this.sku = sku; }

    public ArrayList<String> getSkus() { return new ArrayList<>(Collections.singletonList(sku)); }

    /**
     * Always PURCHASED here; the real Purchase can also report PENDING.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
