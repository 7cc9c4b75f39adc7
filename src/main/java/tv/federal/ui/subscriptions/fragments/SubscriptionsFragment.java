/*
 * Screen that lists the available subscriptions. It reads the channel data passed to newInstance
 * and hands its subscription list to a Moxy-managed presenter. It then shows whatever rows the
 * presenter pushes through onShowSubscriptions. Taps on a card's subscribe button go back to the
 * presenter, along with the activity needed to start a purchase.
 */
package tv.federal.ui.subscriptions.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import tv.federal.data.responses.Channels;
import tv.federal.online.R;
import tv.federal.ui.base.adapters.BaseAdapter;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.subscriptions.adapters.SubscriptionsRVAdapter;
import tv.federal.ui.subscriptions.models.SubscriptionViewModel;
import tv.federal.ui.subscriptions.presenters.SubscriptionsPresenter;
import tv.federal.ui.subscriptions.views.SubscriptionsView;

public class SubscriptionsFragment extends BaseFragment implements SubscriptionsView, BaseAdapter.OnItemClickListener {

    @InjectPresenter
    SubscriptionsPresenter presenter;
    private SubscriptionsRVAdapter adapter;

    /**
     * Moxy calls this only when it has no stored presenter for this fragment. It needs the
     * arguments set by newInstance, because without them getArguments() is null.
     */
    @ProvidePresenter
    SubscriptionsPresenter providePresenter() {
        Channels channels = getArguments().getParcelable("key_channels");
        return new SubscriptionsPresenter(channels.getSettings().getSubscriptions());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the same adapter and its rows outlive a
        // recreated view while the fragment lives.
        adapter = new SubscriptionsRVAdapter();
        adapter.setOnItemClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_subscriptions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each new view reattaches to the existing adapter, which still holds the last rows the
        // presenter sent.
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onClick(View view, int pos) {
        // Only the subscribe button starts a purchase; any other click id is ignored.
        if (view.getId() == R.id.btn_subscribe) {
            presenter.provideSubscribeClick(getActivity(), pos);
        }
    }

    @Override
    public void onShowSubscriptions(List<SubscriptionViewModel> subscriptionViewModels) {
        adapter.update(subscriptionViewModels);
    }

    /**
     * The bundle key must match the one providePresenter reads back.
     */
    public static SubscriptionsFragment newInstance(Channels channels) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_channels", channels);
        fragment.setArguments(args);
        return fragment;
    }
}
