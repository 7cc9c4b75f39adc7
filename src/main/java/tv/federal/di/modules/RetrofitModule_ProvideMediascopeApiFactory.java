/*
 * Wraps RetrofitModule.provideMediascopeApi as a Provider; each get() asks the module for a new
 * Retrofit interface and throws if it returns null.
 */
package tv.federal.di.modules;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.federal.di.services.ApiService;

public final class RetrofitModule_ProvideMediascopeApiFactory
        implements Provider<ApiService.MediascopeApi> {
    private final RetrofitModule module;

    public RetrofitModule_ProvideMediascopeApiFactory(RetrofitModule module) {
        this.module = module;
    }

    @Override
    public ApiService.MediascopeApi get() {
        // Every call builds a new Retrofit instance on the module's shared OkHttpClient; caching
        // is left to the component.
        return provideInstance(module);
    }

    public static ApiService.MediascopeApi provideInstance(RetrofitModule module) {
        return proxyProvideMediascopeApi(module);
    }

    public static RetrofitModule_ProvideMediascopeApiFactory create(RetrofitModule module) {
        return new RetrofitModule_ProvideMediascopeApiFactory(module);
    }

    public static ApiService.MediascopeApi proxyProvideMediascopeApi(RetrofitModule instance) {
        return Preconditions.checkNotNull(
                instance.provideMediascopeApi(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
