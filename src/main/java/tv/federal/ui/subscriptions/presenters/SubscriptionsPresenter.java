package tv.federal.ui.subscriptions.presenters;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

import moxy.InjectViewState;

import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;
import tv.federal.ui.subscriptions.views.SubscriptionsView;

@InjectViewState
public class SubscriptionsPresenter extends BasePresenter<SubscriptionsView> {

    private List<SubscriptionViewModel> subscriptionViewModels;

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        // Starts empty, so the view first shows no rows.
        subscriptionViewModels = Collections.emptyList();
        getViewState().onShowSubscriptions(subscriptionViewModels);
    }

    public void provideSubscribeClick(Activity activity, int pos) {
        // Guards against stale or -1 positions; with an empty list size() - 1 is -1, so every
        // position is rejected.
        if (pos >= 0 && pos <= subscriptionViewModels.size() - 1) {
            SubscriptionViewModel model = subscriptionViewModels.get(pos);
            throw null;
        }
    }
}
