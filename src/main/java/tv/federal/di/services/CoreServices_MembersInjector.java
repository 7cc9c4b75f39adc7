/*
 * Sets CoreServices.mApiService directly, which works because the field is package-private in this
 * same package.
 */
package tv.federal.di.services;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public abstract class CoreServices_MembersInjector {
  public static void injectMApiService(CoreServices instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }
}
