/*
 * This binder gives Moxy a single presenter field for WebviewPlayerFragment. The field builds
 * WebviewPlayerPresenter through the fragment's providePresenter and writes it into the
 * package-private presenter field.
 */
package tv.federal.ui.player.fragments;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.presenter.PresenterField;

import tv.federal.ui.player.presenters.WebviewPlayerPresenter;

public class WebviewPlayerFragment$$PresentersBinder extends moxy.PresenterBinder<WebviewPlayerFragment> {

    public class PresenterBinder extends PresenterField<WebviewPlayerFragment> {
        public PresenterBinder() {
            // "presenter" matches the name of the field that bind assigns.
            super("presenter", null, WebviewPlayerPresenter.class);
        }

        @Override
        public void bind(WebviewPlayerFragment target, MvpPresenter presenter) {
            target.presenter = (WebviewPlayerPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(WebviewPlayerFragment target) {
            // The fragment's method reads the URL, id and name from its arguments. Those must
            // already be set by newInstance when Moxy asks.
            return target.providePresenter();
        }
    }

    @Override
    public List<PresenterField<? super WebviewPlayerFragment>> getPresenterFields() {
        List<PresenterField<? super WebviewPlayerFragment>> list = new ArrayList<>(1);

        list.add(new PresenterBinder());

        return list;
    }
}
