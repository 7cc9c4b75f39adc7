/*
 * Moxy-generated binder that creates and attaches the ChannelsFragment presenter. It reports a
 * single presenter field named "presenter" of type ChannelsPresenter. Moxy obtains the instance
 * through the fragment's provider method and then assigns it straight into the fragment field.
 * Both the field and the method must therefore stay visible to this class in the same package.
 */
package tv.federal.ui.channels.fragments;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.channels.presenters.ChannelsPresenter;

// Presenter Binder Generator, don't change!
@SuppressWarnings("ALL")
public class ChannelsFragment$$PresentersBinder extends moxy.PresenterBinder<ChannelsFragment> {
    @Override
    public List<PresenterField<? super ChannelsFragment>> getPresenterFields() {
        List<PresenterField<? super ChannelsFragment>> result = new ArrayList<>(1);

        result.add(new PresenterBinder());

        return result;
    }

    public class PresenterBinder extends PresenterField<ChannelsFragment> {
        public PresenterBinder() {
            // A null presenter id is passed along with the "presenter" tag.
            super("presenter", null, ChannelsPresenter.class);
        }

        @Override
        public void bind(ChannelsFragment target, MvpPresenter presenter) {
            target.presenter = (ChannelsPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(ChannelsFragment target) {
            // Delegates to the fragment's ProvidePresenter method, which builds the presenter from
            // the fragment arguments.
            return target.providePresenter();
        }
    }
}
