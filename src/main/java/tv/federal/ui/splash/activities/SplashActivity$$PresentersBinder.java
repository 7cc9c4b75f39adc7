/*
 * Tells Moxy how to fill SplashActivity's presenter field. getPresenterFields returns a single
 * field description: its providePresenter builds the presenter through the activity's provide
 * method, and its bind stores the result in the activity's presenter field.
 */
package tv.federal.ui.splash.activities;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.splash.presenters.SplashPresenter;

public class SplashActivity$$PresentersBinder extends moxy.PresenterBinder<SplashActivity> {

    @NonNull
    @Override
    public List<PresenterField<? super SplashActivity>> getPresenterFields() {

        List<PresenterField<? super SplashActivity>> presenters = new ArrayList<>(1);

        PresenterField<SplashActivity> presenter;

        presenter = new PresenterBinder();
        presenters.add(presenter);

        return presenters;
    }

    /**
     * Presenter binder
     **/
    public class PresenterBinder extends PresenterField<SplashActivity> {

        public PresenterBinder() {
            super("presenter", null, SplashPresenter.class);
        }

        @Override
        public void bind(SplashActivity target, MvpPresenter presenter) {
            // The cast matches SplashPresenter.class, the type this field description passes to
            // super.
            target.presenter = (SplashPresenter) presenter;
        }

        @Override
        public MvpPresenter providePresenter(SplashActivity target) {
            return target.provide();
        }

    }
}
