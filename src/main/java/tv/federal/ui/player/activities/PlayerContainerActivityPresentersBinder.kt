/*
 * Connects PlayerContainerActivity to Moxy. It declares one presenter field named presenter;
 * providePresenter delegates to the activity's annotated factory, and bind assigns the resulting
 * instance to the activity's lateinit field.
 */
package tv.federal.ui.player.activities

import moxy.MvpPresenter
import moxy.presenter.PresenterField

import tv.federal.ui.player.presenters.PlayerContainerPresenter

class `PlayerContainerActivity$$PresentersBinder` : moxy.PresenterBinder<PlayerContainerActivity>() {
    override fun getPresenterFields(): List<PresenterField<in PlayerContainerActivity>> =
        arrayListOf(PresenterBinder())

    inner class PresenterBinder : PresenterField<PlayerContainerActivity>(
        "presenter", null, PlayerContainerPresenter::class.java
    ) {
        override fun bind(activity: PlayerContainerActivity, presenter: MvpPresenter<*>) {
            // The cast expects the presenter built by the activity's providePresenter.
            activity.presenter = presenter as PlayerContainerPresenter
        }

        override fun providePresenter(activity: PlayerContainerActivity): MvpPresenter<*> = activity.providePresenter()
    }
}
