package tv.federal.ui.subscriptions.presenters;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import moxy.InjectViewState;

import tv.federal.data.responses.Subscription;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;
import tv.federal.ui.subscriptions.views.SubscriptionsView;

@InjectViewState
public class SubscriptionsPresenter extends BasePresenter<SubscriptionsView> {

    private final List<Subscription> subscriptions;
    private List<SubscriptionViewModel> subscriptionViewModels;

    public SubscriptionsPresenter(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        subscriptionViewModels = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            subscriptionViewModels.add(new SubscriptionViewModel(subscription));
        }
        getViewState().onShowSubscriptions(subscriptionViewModels);
    }

    public void provideSubscribeClick(Activity activity, int pos) {
        // Guards against stale or -1 positions; with an empty list size() - 1 is -1, so every
        // position is rejected.
        if (pos >= 0 && pos <= subscriptionViewModels.size() - 1) {
            SubscriptionViewModel model = subscriptionViewModels.get(pos);
            // No app store billing is joined, so the purchase cannot start and nothing is marked
            // subscribed.
            getViewState().onShowError(R.string.fragment_subscriptions_purchase_unavailable);
        }
    }
}
