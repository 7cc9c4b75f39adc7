package tv.federal.ui.player.models;

/**
 * Implemented by anything the player can show, identified only by its integer id.
 */
public interface IPlayerChannel {
    int getId();
}
