// Stand-in for the Play Billing Library's BillingClient (the app store's billing, which is not here): only the calls the app makes.
// Nothing is bought unless a test's own call marks a product bought; a purchase of any other product answers BILLING_UNAVAILABLE.
// Every answer comes on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    /** The products the store reports bought: only a test's own call adds one. */
    private static final Set<String> bought = new LinkedHashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** Test hook: from now on the store sells the product and reports it bought. */
    public static void testMarkBought(String sku) { bought.add(sku); }

    public static void reset() { bought.clear(); }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once, so calls made before setup is reported already succeed. The library
        // answers SERVICE_DISCONNECTED until its connection is up.
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { connected = false; }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        if (connected) for (String sku : bought) purchases.add(new Purchase(sku));
        main.post(() -> responseListener.onQueryPurchasesResponse(result(), purchases));
    }

    /** The stand-in has no catalogue: it knows each product it is asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if (connected) for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
        main.post(() -> responseListener.onSkuDetailsResponse(result(), details));
    }

    /** The flow starts; its outcome goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result();
        String sku = params.getSkuDetails().getSku();
        main.post(() -> {
            if (bought.contains(sku)) listener.onPurchasesUpdated(result(), Collections.singletonList(new Purchase(sku)));
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), null);
        });
        return result();
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing. The library's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
