/*
 * Combines the main, Mediascope and files Retrofit interfaces into one ApiService; each call
 * builds a new ApiService.
 */
package tv.federal.di.modules;

import tv.federal.di.services.ApiService;

public class ApiModule {

    public ApiService provideApiService(ApiService.Api api,
                                        ApiService.MediascopeApi mediascopeApi,
                                        ApiService.FilesApi downloadApi) {
        return new ApiService(api, mediascopeApi, downloadApi);
    }
}
