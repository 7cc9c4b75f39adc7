/*
 * Merges the server-supplied subscription list with the purchases Google Play Billing reports. On
 * first view attach it shows every row as not subscribed, connects to billing, then queries active
 * subscriptions and rebuilds the rows. A finished purchase flow triggers the same query again. A
 * subscribe tap looks up the product's details and launches the purchase flow, and shows an error
 * if any step fails. The billing connection stays open until onDestroy ends it.
 */
package tv.federal.ui.subscriptions.presenters;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import moxy.InjectViewState;

import tv.federal.BaseApplication;
import tv.federal.data.responses.Subscription;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;
import tv.federal.ui.subscriptions.views.SubscriptionsView;

@InjectViewState
public class SubscriptionsPresenter extends BasePresenter<SubscriptionsView> implements PurchasesUpdatedListener {

    private final List<Subscription> subscriptions;
    /**
     * Each showSubscriptions call rebuilds this list, and provideSubscribeClick indexes it by
     * position; it is null until onFirstViewAttach runs.
     */
    private List<SubscriptionViewModel> subscriptionViewModels;
    /** The app store's billing: the subscriptions it reports bought show as subscribed. */
    private final BillingClient billingClient;

    public SubscriptionsPresenter(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
        // The presenter is the purchase listener, so onPurchasesUpdated receives each purchase
        // flow result. Pending purchases are allowed, but they count as subscribed only once
        // PURCHASED.
        billingClient = BillingClient.newBuilder(BaseApplication.getAppComponent().getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        // Shows every row as unsubscribed right away, so the screen has content while billing
        // connects or if setup fails.
        showSubscriptions(Collections.emptyList());
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a non-OK setup the rows stay unsubscribed, and a later disconnect does
                // nothing here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryPurchases() {
        // The callback passes the reported purchases straight to showSubscriptions to rebuild the
        // rows.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> showSubscriptions(purchases));
    }

    /** The rows, each subscribed when the store reports its product bought. */
    private void showSubscriptions(List<Purchase> purchases) {
        // Only PURCHASED entries count, and one purchase may cover several SKUs. For example, "a"
        // purchased and "b" pending, against subscriptions a, b and c, mark only a as subscribed.
        Set<String> bought = new HashSet<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                bought.addAll(purchase.getSkus());
            }
        }
        subscriptionViewModels = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            subscriptionViewModels.add(new SubscriptionViewModel(subscription, bought.contains(subscription.getProductID())));
        }
        getViewState().onShowSubscriptions(subscriptionViewModels);
    }

    public void provideSubscribeClick(Activity activity, int pos) {
        // Rejects any position outside the current rows, including -1 from a holder that has left
        // the adapter.
        if (pos >= 0 && pos <= subscriptionViewModels.size() - 1) {
            SubscriptionViewModel model = subscriptionViewModels.get(pos);
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(model.getProductId()))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                // The || chain short-circuits, so launchBillingFlow runs only after an OK lookup
                // returned at least one detail. A failed lookup, an empty result or a refused
                // launch all show the same error.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()
                        || billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build())
                        .getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    getViewState().onShowError(R.string.fragment_subscriptions_purchase_unavailable);
                }
            });
        }
    }

    /** The purchase flow's outcome: bought, the rows are built again from what the store reports. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK result shows the purchase error, a user cancelling the flow included. On
        // success the store is queried again rather than using the list passed in.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            queryPurchases();
        } else {
            getViewState().onShowError(R.string.fragment_subscriptions_purchase_unavailable);
        }
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection before Moxy tears down the presenter.
        billingClient.endConnection();
        super.onDestroy();
    }
}
