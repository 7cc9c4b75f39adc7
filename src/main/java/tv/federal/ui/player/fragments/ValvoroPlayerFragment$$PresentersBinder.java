/*
 * Binds ValvoroPlayerFragment's presenter field for Moxy. It lists one PresenterField, tagged
 * "presenter" and typed ValvoroPlayerPresenter, that gets its instance from the fragment's
 * providePresenter and assigns it back into the fragment's package-private field.
 */
package tv.federal.ui.player.fragments;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.player.presenters.ValvoroPlayerPresenter;

public class ValvoroPlayerFragment$$PresentersBinder extends moxy.PresenterBinder<ValvoroPlayerFragment> {

    public class PresenterBinder extends PresenterField<ValvoroPlayerFragment> {
        public PresenterBinder() {
            super("presenter", null, ValvoroPlayerPresenter.class);
        }

        @Override
        public void bind(ValvoroPlayerFragment target, MvpPresenter presenter) {
            // The cast holds because providePresenter returns a ValvoroPlayerPresenter, the class
            // passed to the super constructor.
            target.presenter = (ValvoroPlayerPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(ValvoroPlayerFragment target) {
            return target.providePresenter();
        }
    }

    @Override
    public List<PresenterField<? super ValvoroPlayerFragment>> getPresenterFields() {
        List<PresenterField<? super ValvoroPlayerFragment>> list = new ArrayList<>(1);

        list.add(new PresenterBinder());

        return list;
    }
}
