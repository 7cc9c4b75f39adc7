/*
 * Requires implementers to expose a read-only integer id.
 */
package tv.federal.ui.player.models

interface IPlayerChannel {
    val id: Int
}
