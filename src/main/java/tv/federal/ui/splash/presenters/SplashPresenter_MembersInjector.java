/*
 * Sets the presenter's package-visible downloadProgressCallbacks field to the given set by plain
 * assignment; the method is static, so it needs no instance of this abstract class.
 */
package tv.federal.ui.splash.presenters;

import java.util.HashSet;

import tv.federal.di.services.IDownloadProgressCallback;

public abstract class SplashPresenter_MembersInjector {
  public static void injectDownloadProgressCallbacks(SplashPresenter instance,
      HashSet<IDownloadProgressCallback> downloadProgressCallbacks) {
    instance.downloadProgressCallbacks = downloadProgressCallbacks;
  }
}
