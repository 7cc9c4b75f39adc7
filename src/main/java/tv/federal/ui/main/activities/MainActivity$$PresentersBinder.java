package tv.federal.ui.main.activities;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.main.presenters.MainPresenter;

/**
 * Moxy binder that creates the single MainPresenter and writes it into MainActivity.presenter.
 */
public class MainActivity$$PresentersBinder extends moxy.PresenterBinder<MainActivity> {

    @NonNull
    @Override
    public List<PresenterField<? super MainActivity>> getPresenterFields() {

        // Only one presenter field is bound, so the list is sized for one entry.
        List<PresenterField<? super MainActivity>> presenters = new ArrayList<>(1);

        PresenterField<MainActivity> presenter;

        presenter = new PresenterBinder();
        presenters.add(presenter);

        return presenters;
    }

    public class PresenterBinder extends PresenterField<MainActivity> {

        public PresenterBinder() {
            // The name matches the activity's presenter field, the one bind writes below.
            super("presenter", null, MainPresenter.class);
        }

        @Override
        public void bind(MainActivity target, MvpPresenter presenter) {
            // The cast holds because presenters for this field come from MainActivity.provide,
            // which builds a MainPresenter.
            target.presenter = (MainPresenter) presenter;
        }

        @Override
        public MvpPresenter providePresenter(MainActivity target) {
            // The presenter takes the channels and the channel id from the launch intent.
            return target.provide();
        }

    }
}
