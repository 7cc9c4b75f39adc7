/*
 * Player-screen view contract: favorite state and scale callbacks.
 */
package tv.federal.ui.base.views;

public interface BasePlayerView extends BaseView{
    void setFavorite(boolean isFavorite);
    void onSetScale(Float scale);

}
