/*
 * Callback for reporting download progress as an int value.
 */
package tv.federal.di.services;

public interface IDownloadProgressCallback {
    void downloadUpdate(int progress);
}
