/*
 * Places vpaid ad views over a video picture inside this view. setVideoResolution and setPositions
 * store the video size, stretch mode and relative ad box, then request layout. onMeasure and
 * onLayout each call calculate, which scales the video to the container with getStretched, then
 * centres it and applies the ad box with getCalculatedPosition. With stretch 0 the children just
 * fill the container. With any other mode they are neither measured nor placed until a resolution
 * has been set.
 */
package ru.valvoro.tvis.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Контейнер для отображения vpaid реклам. Корректно масштабирует их на основании заданных размеров.
 */
class TvisContainerView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private var videoResolution: Size? = null

    /**
     * Fractions of the stretched video: left and top offsets, width and height. The default covers
     * the whole video.
     */
    private var position: Position = Position(0f, 0f, 1f, 1f)

    /**
     * 0 fills the container, 1 fits the height, 2 fits the width and 3 picks by container shape.
     * Any other value uses the container size unchanged.
     */
    private var stretch: Int = 0

    fun setVideoResolution(width: Int, height: Int, stretch: Int) {
        this.stretch = stretch
        videoResolution = Size(width.toFloat(), height.toFloat())
        requestLayout()
        invalidate()
    }

    fun setPositions(left: Float, top: Float, width: Float, height: Float) {
        position = Position(left, top, width, height)
        requestLayout()
        invalidate()
    }

    private fun calculate(widthSize: Float, heightSize: Float): Position? {
        val videoResolution = videoResolution ?: return null

        val container = Size(widthSize, heightSize)
        val stretched = getStretched(container, videoResolution, stretch)

        return getCalculatedPosition(container, stretched, position)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children fill the container; their bounds are relative to the container itself.
        if (stretch == 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.layout(0, 0, right - left, bottom - top)
            }
            return
        }

        val widthSize = (right - left).toFloat()
        val heightSize = (bottom - top).toFloat()

        // Null means no resolution has been set yet, so the children are left unplaced.
        val position = calculate(widthSize, heightSize) ?: return

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(
                position.left.toInt(),
                position.top.toInt(),
                (position.left + position.width).toInt(),
                (position.top + position.height).toInt()
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (stretch == 0) {
            measureChildren(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec).toFloat()

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec).toFloat()

        val position = calculate(widthSize, heightSize)

        if (position != null) {
            // Children are sized exactly to the ad box, which can be larger than the container
            // when one axis overflows.
            measureChildren(
                MeasureSpec.makeMeasureSpec(position.width.toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(position.height.toInt(), MeasureSpec.EXACTLY)
            )
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    private data class Size(val width: Float, val height: Float)

    private data class Position(val left: Float, val top: Float, val width: Float, val height: Float)

    @Suppress("MagicNumber")
    private fun getStretched(containerSize: Size, videoSize: Size, stretch: Int): Size {
        /**
         * For 1920x1080 video, originRatio is 0.5625 and stretchedRatio is about 1.778. In a
         * 1000x1000 container, mode 1 gives 1778x1000 and mode 2 gives 1000x562.5. Mode 3 takes
         * the width branch because 1000/1000 is not above 1.
         */
        val originRatio = videoSize.height / videoSize.width
        val stretchedRatio = videoSize.width / videoSize.height

        return when (stretch) {
            1 -> Size(
                width = containerSize.height * stretchedRatio,
                height = containerSize.height
            )
            2 -> Size(
                width = containerSize.width,
                height = containerSize.width * originRatio
            )
            3 -> if (containerSize.width / containerSize.height > 1f) {
                Size(
                    width = containerSize.height * stretchedRatio,
                    height = containerSize.height
                )
            } else {
                Size(
                    width = containerSize.width,
                    height = containerSize.width * originRatio
                )
            }
            else -> Size(width = containerSize.width, height = containerSize.height)
        }
    }

    @Suppress("MagicNumber")
    private fun getCalculatedPosition(container: Size, stretched: Size, position: Position): Position {
        // Centres the stretched video: for 1000x562.5 inside 1000x1000, diffVertical is 218.75. A
        // position of (0, 0, 1, 1) then spans top 218.75 to 781.25, and a left of 0.5 starts at x
        // 500. The offsets go negative when the video is larger than the container.
        val diffHorizontal = container.width / 2f - stretched.width / 2f
        val diffVertical = container.height / 2f - stretched.height / 2f

        val left = diffHorizontal + stretched.width * position.left
        val top = diffVertical + stretched.height * position.top

        val pWidth = stretched.width * position.width
        val pHeight = stretched.height * position.height

        return Position(left, top, pWidth, pHeight)
    }

    companion object
}
