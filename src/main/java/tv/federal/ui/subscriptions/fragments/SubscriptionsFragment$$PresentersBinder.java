package tv.federal.ui.subscriptions.fragments;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.subscriptions.presenters.SubscriptionsPresenter;

// Generated code from Moxy. Do not modify!
public class SubscriptionsFragment$$PresentersBinder extends moxy.PresenterBinder<SubscriptionsFragment> {
  @Override
  public List<PresenterField<? super SubscriptionsFragment>> getPresenterFields() {
    List<PresenterField<? super SubscriptionsFragment>> presenters = new ArrayList<>(1);


    presenters.add(new PresenterBinder());
    return presenters;
  }

  /**
   * Tells Moxy which field receives the presenter; the null tag and type mean a local presenter
   * bound to this fragment's lifecycle.
   */
  public class PresenterBinder extends PresenterField<SubscriptionsFragment> {
    public PresenterBinder() {
      super("presenter", null, SubscriptionsPresenter.class);
    }

    @Override
    public void bind(SubscriptionsFragment target, MvpPresenter presenter) {
      // Writes the package-private field directly, which is why that field cannot be private.
      target.presenter = (SubscriptionsPresenter) presenter;
    }

    @Override
    public MvpPresenter<?> providePresenter(SubscriptionsFragment target) {
      // Called only when Moxy has no stored presenter for this fragment, so state survives
      // configuration changes; the fragment builds it from its arguments.
      return target.providePresenter();
    }
  }
}
