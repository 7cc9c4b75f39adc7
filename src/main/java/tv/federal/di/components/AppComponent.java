/*
 * Declares the app's dependency graph: it exposes the application Context and fills the injected
 * fields of CoreServices and SplashPresenter.
 */
package tv.federal.di.components;

import android.content.Context;

import tv.federal.di.services.CoreServices;
import tv.federal.ui.splash.presenters.SplashPresenter;

public interface AppComponent {

    Context getContext();

    void inject(CoreServices coreServices);

    /**
     * Inject method for Presenters
     */
    void inject(SplashPresenter splashPresenter);
}
