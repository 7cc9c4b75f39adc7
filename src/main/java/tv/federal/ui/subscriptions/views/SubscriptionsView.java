/*
 * Moxy view contract through which the presenter pushes the subscription rows to display.
 */
package tv.federal.ui.subscriptions.views;

import java.util.List;

import tv.federal.ui.base.views.BaseView;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;

public interface SubscriptionsView extends BaseView {

    void onShowSubscriptions(List<SubscriptionViewModel> subscriptionViewModels);

}
