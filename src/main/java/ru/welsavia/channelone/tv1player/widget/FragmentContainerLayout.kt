/*
 * Reports this layout's size to a callback each time it differs from the last size reported. Size
 * is checked after measuring and again at layout, and both passes share the same last-size fields,
 * so one change is reported once even when both passes see it. Since the fields start at 0, a
 * first size of 0 by 0 is not reported.
 */
package ru.welsavia.channelone.tv1player.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class FragmentContainerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private var beforeWidthSize = 0
    private var beforeHeightSize = 0

    /**
     * When null, sizes are still tracked but not reported; setting a callback later does not
     * report the current size.
     */
    var callback: ((width: Int, height: Int) -> Unit)? = null

    fun setChangeSizeListener(callback: (width: Int, height: Int) -> Unit) {
        this.callback = callback
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t

        // The laid-out size can differ from the measured one if the parent gives other bounds, so
        // it is checked again here, before the children are laid out.
        if (beforeWidthSize != w || beforeHeightSize != h) {
            beforeWidthSize = w
            beforeHeightSize = h

            callback?.invoke(w, h)
        }

        super.onLayout(changed, l, t, r, b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The measured size, not the spec's: under an at-most or unspecified spec that is not
        // the size the view gets.
        val widthSize = measuredWidth
        val heightSize = measuredHeight

        if (beforeWidthSize != widthSize || beforeHeightSize != heightSize) {
            beforeWidthSize = widthSize
            beforeHeightSize = heightSize

            callback?.invoke(widthSize, heightSize)
        }
    }
}
