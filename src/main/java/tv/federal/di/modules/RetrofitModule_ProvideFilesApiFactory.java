/*
 * Wraps RetrofitModule.provideFilesApi as a Provider whose input, the download-listener set, comes
 * from another Provider. Each get() fetches the set and builds a new files client, so the
 * component caches the result to keep one client.
 */
package tv.federal.di.modules;

import dagger.internal.Preconditions;

import java.util.HashSet;

import javax.inject.Provider;

import tv.federal.di.services.ApiService;

public final class RetrofitModule_ProvideFilesApiFactory implements Provider<ApiService.FilesApi> {
    private final RetrofitModule module;

    /**
     * Held as a Provider so the set is resolved at each get(), not when the factory is created.
     */
    private final Provider<HashSet>
            downloadProgressCallbacksProvider;

    public RetrofitModule_ProvideFilesApiFactory(
            RetrofitModule module,
            Provider<HashSet> downloadProgressCallbacksProvider) {
        this.module = module;
        this.downloadProgressCallbacksProvider = downloadProgressCallbacksProvider;
    }

    @Override
    public ApiService.FilesApi get() {
        return provideInstance(module, downloadProgressCallbacksProvider);
    }

    public static ApiService.FilesApi provideInstance(
            RetrofitModule module,
            Provider<HashSet> downloadProgressCallbacksProvider) {
        // In the component this provider is cached, so the set passed here is the same one
        // SplashPresenter receives.
        return proxyProvideFilesApi(module, downloadProgressCallbacksProvider.get());
    }

    public static RetrofitModule_ProvideFilesApiFactory create(
            RetrofitModule module,
            Provider<HashSet> downloadProgressCallbacksProvider) {
        return new RetrofitModule_ProvideFilesApiFactory(
                module, downloadProgressCallbacksProvider);
    }

    public static ApiService.FilesApi proxyProvideFilesApi(
            RetrofitModule instance,
            HashSet downloadProgressCallbacks) {
        return Preconditions.checkNotNull(
                instance.provideFilesApi(downloadProgressCallbacks),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
