/*
 * Callbacks for an ad overlay's playback, buffering, size and user actions; every method is
 * abstract, so a subclass must implement all eight.
 */
package tv.valvoro.ads.listeners;

public abstract class AdOverlayTrackingListener {

    abstract public void onTimeUpdate(int Second);
    abstract public void onPlay();
    abstract public void onClose();
    abstract public void onBuffering(boolean State);
    abstract public void onGoTo();
    abstract public void onSkip();
    abstract public void onSizeChanged(double X, double Y, double Width, double Height);
    /**
     * The interactive overlay was expanded by the viewer.
     */
    abstract public void onExpanded();

}
