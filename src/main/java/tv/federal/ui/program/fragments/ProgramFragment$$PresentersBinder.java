/*
 * Lets the Moxy library create and inject the fragment's presenter. The single presenter field
 * asks the fragment's own factory for a new ProgramPresenter and stores the result in the
 * fragment's package-private presenter field.
 */
package tv.federal.ui.program.fragments;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.program.presenters.ProgramPresenter;

public class ProgramFragment$$PresentersBinder extends moxy.PresenterBinder<ProgramFragment> {

    public class PresenterBinder extends PresenterField<ProgramFragment> {
        @Override
        public void bind(ProgramFragment target, MvpPresenter presenter) {
            // The cast matches the ProgramPresenter.class passed to the constructor, so the
            // library only hands over presenters of that type.
            target.presenter = (ProgramPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(ProgramFragment target) {
            return target.provideProgramPresenter();
        }

        public PresenterBinder() {
            super("presenter", null, ProgramPresenter.class);
        }
    }

    @Override
    public List<PresenterField<? super ProgramFragment>> getPresenterFields() {
        List<PresenterField<? super ProgramFragment>> presenters = new ArrayList<>(1);
        // The list holds exactly one field because the fragment injects a single presenter.
        presenters.add(new PresenterBinder());
        return presenters;
    }

}
