/*
 * Presenter for the web view player: after the base presenter's onFirstViewAttach, it asks the
 * view once to load the url it was built with.
 */
package tv.federal.ui.player.presenters

import moxy.InjectViewState

import tv.federal.ui.base.presenters.BasePlayerPresenter
import tv.federal.ui.player.views.WebviewPlayerView

@InjectViewState
class WebviewPlayerPresenter(private val url: String, channelID: Int, channelName: String) : BasePlayerPresenter<WebviewPlayerView>(channelID, channelName) {
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.launchWebView(url)
    }
}
