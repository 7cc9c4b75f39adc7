/*
 * Builds and holds the app's dependency graph. The builder collects the modules, initialize wires
 * each module's provider factory into a caching provider, and the inject methods hand the cached
 * objects to their targets. Providers are created in dependency order, because the files API and
 * ApiService factories take earlier providers as arguments. The HashSet of download listeners is
 * one shared instance: it goes both to the files API's download interceptor and to
 * SplashPresenter, so callbacks the presenter registers can see progress from downloads on that
 * client.
 */
package tv.federal.di.components;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.HashSet;

import javax.inject.Provider;

import tv.federal.di.modules.ApiModule;
import tv.federal.di.modules.ApiModule_ProvideApiServiceFactory;
import tv.federal.di.modules.ContextModule;
import tv.federal.di.modules.ContextModule_ProvideContextFactory;
import tv.federal.di.modules.ListenersModule;
import tv.federal.di.modules.ListenersModule_ProvideFileDownloadListenerFactory;
import tv.federal.di.modules.RetrofitModule;
import tv.federal.di.modules.RetrofitModule_ProvideApiFactory;
import tv.federal.di.modules.RetrofitModule_ProvideFilesApiFactory;
import tv.federal.di.modules.RetrofitModule_ProvideMediascopeApiFactory;
import tv.federal.di.services.ApiService;
import tv.federal.di.services.CoreServices;
import tv.federal.di.services.CoreServices_MembersInjector;
import tv.federal.ui.splash.presenters.SplashPresenter;
import tv.federal.ui.splash.presenters.SplashPresenter_MembersInjector;

public final class DaggerAppComponent implements AppComponent {
    private Provider<Context> provideContextProvider;

    private Provider<ApiService.Api> provideApiProvider;

    private Provider<ApiService.MediascopeApi> provideMediascopeApiProvider;

    /**
     * The download-listener set; this same cached set reaches the files client and
     * SplashPresenter.
     */
    private Provider<HashSet> provideFileDownloadListenerProvider;

    private Provider<ApiService.FilesApi> provideFilesApiProvider;

    private Provider<ApiService> provideApiServiceProvider;

    private DaggerAppComponent(Builder builder) {

        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * DoubleCheck wraps each factory so its provide method runs at most once per component, and
     * later get() calls return that first result. Order matters: a provider must be assigned
     * before it is passed into a later factory, or the later factory would hold null.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.provideContextProvider =
                DoubleCheck.provider(ContextModule_ProvideContextFactory.create(builder.contextModule));
        this.provideApiProvider =
                DoubleCheck.provider(RetrofitModule_ProvideApiFactory.create(builder.retrofitModule));
        this.provideMediascopeApiProvider =
                DoubleCheck.provider(
                        RetrofitModule_ProvideMediascopeApiFactory.create(builder.retrofitModule));
        this.provideFileDownloadListenerProvider =
                DoubleCheck.provider(
                        ListenersModule_ProvideFileDownloadListenerFactory.create(
                                builder.listenersModule));
        // Receives the listener provider itself, not the set, so the set is only fetched when the
        // files API is first built.
        this.provideFilesApiProvider =
                DoubleCheck.provider(
                        RetrofitModule_ProvideFilesApiFactory.create(
                                builder.retrofitModule, provideFileDownloadListenerProvider));
        this.provideApiServiceProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideApiServiceFactory.create(
                                builder.apiModule, provideApiProvider,
                                provideMediascopeApiProvider,
                                provideFilesApiProvider));
    }

    @Override
    public Context getContext() {
        return provideContextProvider.get();
    }

    @Override
    public void inject(CoreServices coreServices) {
        injectCoreServices(coreServices);
    }

    @Override
    public void inject(SplashPresenter splashPresenter) {
        injectSplashPresenter(splashPresenter);
    }

    /**
     * The first fetch from the cached provider builds the whole ApiService chain, including the
     * main, Mediascope and files APIs.
     */
    private CoreServices injectCoreServices(CoreServices instance) {
        CoreServices_MembersInjector.injectMApiService(instance, provideApiServiceProvider.get());
        return instance;
    }

    @SuppressWarnings("unchecked")
    private SplashPresenter injectSplashPresenter(SplashPresenter instance) {
        SplashPresenter_MembersInjector.injectDownloadProgressCallbacks(
                instance, provideFileDownloadListenerProvider.get());
        return instance;
    }

    /**
     * Only the context module can be supplied; build creates the other three modules with their
     * no-argument constructors.
     */
    public static final class Builder {
        private ContextModule contextModule;

        private RetrofitModule retrofitModule;

        private ListenersModule listenersModule;

        private ApiModule apiModule;

        private Builder() {
        }

        public AppComponent build() {
            // There is no default Context, so build fails fast with IllegalStateException if
            // contextModule was never called.
            if (contextModule == null) {
                throw new IllegalStateException(
                        ContextModule.class.getCanonicalName() + " must be set");
            }
            if (retrofitModule == null) {
                // Creating RetrofitModule here already builds its shared OkHttpClient, before any
                // API is requested.
                this.retrofitModule = new RetrofitModule();
            }
            if (listenersModule == null) {
                this.listenersModule = new ListenersModule();
            }
            if (apiModule == null) {
                this.apiModule = new ApiModule();
            }
            return new DaggerAppComponent(this);
        }

        public Builder contextModule(ContextModule contextModule) {
            // A null module throws NullPointerException here rather than at build time.
            this.contextModule = Preconditions.checkNotNull(contextModule);
            return this;
        }
    }
}
