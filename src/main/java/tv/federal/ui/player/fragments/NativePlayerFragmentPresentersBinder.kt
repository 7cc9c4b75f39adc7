/*
 * Connects Moxy to NativePlayerFragment's single presenter field. The instance comes from the
 * fragment's provide() and is written into the field by bind.
 */
package tv.federal.ui.player.fragments

import moxy.MvpPresenter
import moxy.presenter.PresenterField

import tv.federal.ui.player.presenters.NativePlayerPresenter

class `NativePlayerFragment$$PresentersBinder` : moxy.PresenterBinder<NativePlayerFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in NativePlayerFragment>> {
        return mutableListOf(PresenterBinder())
    }

    inner class PresenterBinder : PresenterField<NativePlayerFragment>(
        "presenter",
        null,
        NativePlayerPresenter::class.java
    ) {
        override fun bind(target: NativePlayerFragment, presenter: MvpPresenter<*>) {
            // Throws ClassCastException if Moxy passes another presenter type.
            target.presenter = presenter as NativePlayerPresenter
        }

        override fun providePresenter(target: NativePlayerFragment): MvpPresenter<*> {
            return target.provide()
        }
    }
}
