/*
 * Wraps RetrofitModule.provideApi as a Provider; every get() builds a new Gson and Retrofit
 * instance, so the component caches the result to keep one.
 */
package tv.federal.di.modules;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import tv.federal.di.services.ApiService;

public final class RetrofitModule_ProvideApiFactory implements Provider<ApiService.Api> {
    private final RetrofitModule module;

    public RetrofitModule_ProvideApiFactory(RetrofitModule module) {
        this.module = module;
    }

    @Override
    public ApiService.Api get() {
        return provideInstance(module);
    }

    public static ApiService.Api provideInstance(RetrofitModule module) {
        return proxyProvideApi(module);
    }

    public static RetrofitModule_ProvideApiFactory create(RetrofitModule module) {
        return new RetrofitModule_ProvideApiFactory(module);
    }

    public static ApiService.Api proxyProvideApi(RetrofitModule instance) {
        // Rejects a null API with a NullPointerException carrying this message.
        return Preconditions.checkNotNull(
                instance.provideApi(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
