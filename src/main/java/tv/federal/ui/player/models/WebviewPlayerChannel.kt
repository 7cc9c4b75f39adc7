/*
 * Player page model for a channel whose chosen source opens in a web view.
 */
package tv.federal.ui.player.models

class WebviewPlayerChannel(override val id: Int, val channelName: String, val url: String) : IPlayerChannel
