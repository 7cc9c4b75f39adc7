/*
 * Adapts ApiModule's ApiService method to a Provider: get() pulls one value from each of the three
 * API providers, passes them to the module and rejects a null result. The static create is what
 * the component uses; the component caches the result, while this factory alone builds a fresh
 * ApiService on every get().
 */
package tv.federal.di.modules;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.federal.di.services.ApiService;

public final class ApiModule_ProvideApiServiceFactory implements Provider<ApiService> {
    private final ApiModule module;

    private final Provider<ApiService.Api> apiProvider;

    private final Provider<ApiService.MediascopeApi> mediascopeApiProvider;

    private final Provider<ApiService.FilesApi> downloadApiProvider;

    public ApiModule_ProvideApiServiceFactory(
            ApiModule module,
            Provider<ApiService.Api> apiProvider,
            Provider<ApiService.MediascopeApi> mediascopeApiProvider,
            Provider<ApiService.FilesApi> downloadApiProvider) {
        this.module = module;
        this.apiProvider = apiProvider;
        this.mediascopeApiProvider = mediascopeApiProvider;
        this.downloadApiProvider = downloadApiProvider;
    }

    @Override
    public ApiService get() {
        return provideInstance(module, apiProvider, mediascopeApiProvider, downloadApiProvider);
    }

    public static ApiService provideInstance(
            ApiModule module,
            Provider<ApiService.Api> apiProvider,
            Provider<ApiService.MediascopeApi> mediascopeApiProvider,
            Provider<ApiService.FilesApi> downloadApiProvider) {
        // All three get() calls are resolved before the module is called, so a failure building
        // any one API propagates out of this call.
        return proxyProvideApiService(
                module, apiProvider.get(), mediascopeApiProvider.get(), downloadApiProvider.get());
    }

    public static ApiModule_ProvideApiServiceFactory create(
            ApiModule module,
            Provider<ApiService.Api> apiProvider,
            Provider<ApiService.MediascopeApi> mediascopeApiProvider,
            Provider<ApiService.FilesApi> downloadApiProvider) {
        return new ApiModule_ProvideApiServiceFactory(
                module, apiProvider, mediascopeApiProvider, downloadApiProvider);
    }

    public static ApiService proxyProvideApiService(
            ApiModule instance,
            ApiService.Api api,
            ApiService.MediascopeApi mediascopeApi,
            ApiService.FilesApi downloadApi) {
        // A null from the module throws NullPointerException with this message instead of entering
        // the graph.
        return Preconditions.checkNotNull(
                instance.provideApiService(api, mediascopeApi, downloadApi),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
