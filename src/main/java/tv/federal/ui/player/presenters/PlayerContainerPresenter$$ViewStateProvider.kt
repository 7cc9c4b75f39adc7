/*
 * Gives moxy a new PlayerContainerView state object, which records commands sent to the view and
 * replays them to attached views.
 */
package tv.federal.ui.player.presenters

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

import tv.federal.ui.player.views.`PlayerContainerView$$State`

class `PlayerContainerPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `PlayerContainerView$$State`()
}
