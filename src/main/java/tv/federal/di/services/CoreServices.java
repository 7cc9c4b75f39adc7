/*
 * Carries the injected ApiService; getApiService returns null until the field has been injected.
 */
package tv.federal.di.services;

import javax.inject.Inject;

public class CoreServices {
    @Inject
    ApiService mApiService;

    public ApiService getApiService() {
        return mApiService;
    }
}
