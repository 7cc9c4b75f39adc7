/*
 * Draws one programme row straight onto the canvas, without child views: a bold start time on the
 * left, and to its right the title, an optional progress bar and an optional description, stacked
 * top to bottom. bind turns a ProgramItemModel into cached StaticLayouts and flags, then calls
 * requestLayout. onMeasure adds up the same stacked heights into an exact height, and onDraw
 * translates the canvas to each block in that order. Text and bar widths are bounded by the
 * display width minus fixed paddings and the time column, not by the width the parent measures.
 */
package tv.federal.ui.program.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Locale

import tv.federal.online.R
import tv.federal.ui.program.models.ProgramItemModel
import tv.federal.utils.Utils

class ProgramItemCell(context: Context) : View(context) {
    private val startPadding = Utils.convertDpToPx(context, 8)
    private val endPadding = Utils.convertDpToPx(context, 8)
    private val topPadding = Utils.convertDpToPx(context, 6)
    private val bottomPadding = Utils.convertDpToPx(context, 6)

    private val progressBarHeight = Utils.convertDpToPx(context, 3)

    private val descTopMargin = Utils.convertDpToPx(context, 4)

    private val progressTopMargin = Utils.convertDpToPx(context, 7)
    private val progressBottomMargin = Utils.convertDpToPx(context, 3)

    private val timeToTitleMargin = Utils.convertDpToPx(context, 12)

    private val timePaint: TextPaint
    private val titlePaint: TextPaint
    private val descPaint: TextPaint
    private val programTimePattern = "HH:mm"
    private val timeFormatter = SimpleDateFormat(programTimePattern, Locale.getDefault())

    private lateinit var timeLayout: StaticLayout
    private lateinit var titleLayout: StaticLayout
    private var descLayout: StaticLayout? = null
    /**
     * Used as a percentage of the bar width; setProgress keeps it within 1..100.
     */
    private var progress = 0f // [0; 100]
    private var showDesc = false
    private var showProgress = false

    private val progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressBackgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val italicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
    private val normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)

    private val rvPadding = Utils.convertDpToPx(context, 8)
    private val kostylMargin = Utils.convertDpToPx(context, 8)

    init {
        timePaint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = Utils.convertSpToPx(context, 16)
                color = Color.BLACK
                typeface = Typeface.DEFAULT_BOLD
            }

        titlePaint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = Utils.convertSpToPx(context, 16)
                color = Color.BLACK
                typeface = Typeface.SANS_SERIF
            }

        descPaint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = Utils.convertSpToPx(context, 14)
                color = Color.BLACK
            }

        progressPaint.apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.FILL
        }

        progressBackgroundPaint.apply {
            color = ContextCompat.getColor(context, R.color.grey_300)
            style = Paint.Style.FILL
        }
    }

    /**
     * Values below 1 become 1 and values above 100 become 100, so 0 is stored as 1 and 150 as 100,
     * and the filled part never outgrows the bar.
     */
    private fun setProgress(progress: Float) {
        this.progress = when {
            progress < 1f -> 1f
            progress > 100f -> 100f
            else -> progress
        }
    }

    /**
     * The time layout is built first because its measured width decides how much room the title
     * and description get. The description layout is only rebuilt when it will be shown; an older
     * one may stay cached, but onMeasure and onDraw ignore it while showDesc is false.
     * requestLayout is needed because the row height depends on the flags and layout heights.
     */
    fun bind(programItem: ProgramItemModel) {
        val timeStr = timeFormatter.format(programItem.time)
        createTimeLayout(timeStr)
        val timeWidth = timePaint.measureText(timeStr).toInt()
        createTitleLayout(programItem.title, getMaxTitleWidth(timeWidth))
        programItem.also {
            if (it.showDesc)
                createDescLayout(it.desc, getMaxDescWidth(timeWidth))
            setProgress(it.progress)
            showDesc = it.showDesc
            showProgress = it.showProgress
        }
        requestLayout()
    }

    /**
     * Height is forced to EXACTLY the paddings plus the title height, plus the description and
     * progress blocks when enabled, so it must stay in step with the offsets onDraw uses. Width
     * comes from the parent spec via super. Before the first bind, only the paddings count.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var minHeight = topPadding.toInt() + bottomPadding.toInt()

        minHeight += if (::titleLayout.isInitialized) titleLayout.height else 0

        if (showDesc) {
            minHeight += descTopMargin.toInt() + (descLayout?.height ?: 0)
        }

        if (showProgress) {
            minHeight += progressTopMargin.toInt() + progressBottomMargin.toInt() + progressBarHeight.toInt()
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY))
    }

    /**
     * Each block is drawn inside its own save/translate/restore pair, so translations do not add
     * up. Title, progress and description share the x offset startPadding + time width +
     * timeToTitleMargin. Their y offsets stack the title height, then the progress block, then
     * descTopMargin.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(startPadding, topPadding)

        if (::timeLayout.isInitialized)
            timeLayout.draw(canvas)

        canvas.restore()

        canvas.save()
        val timeWidth = if (::timeLayout.isInitialized) timeLayout.width else 0
        canvas.translate(startPadding + timeWidth + timeToTitleMargin, topPadding)
        if (::titleLayout.isInitialized)
            titleLayout.draw(canvas)

        canvas.restore()

        if (showProgress) {
            canvas.save()

            val width = getProgressWidth(timeWidth).toFloat()
            // For example, progress 25 on an 800 px bar fills 200 px and leaves 600 px for the
            // background.
            val completedProgressWidth = progress / 100 * width

            canvas.translate(startPadding + timeWidth + timeToTitleMargin, topPadding + (if (::titleLayout.isInitialized) titleLayout.height else 0) + progressTopMargin.toInt())

            canvas.drawRect(0f, 0f, completedProgressWidth, progressBarHeight, progressPaint)

            // At 100 the filled part already covers the whole bar, so no background is drawn.
            if (progress < 100f) {
                canvas.translate(completedProgressWidth, 0f)
                canvas.drawRect(0f, 0f, width - completedProgressWidth, progressBarHeight, progressBackgroundPaint)
            }

            canvas.restore()
        }

        if (showDesc) {
            descLayout?.also {
                canvas.save()

                val progressHeight = if (showProgress) progressTopMargin.toInt() + progressBottomMargin.toInt() + progressBarHeight.toInt() else 0

                canvas.translate(startPadding + timeWidth + timeToTitleMargin, topPadding + (if (::titleLayout.isInitialized) titleLayout.height else 0) + progressHeight + descTopMargin)

                it.draw(canvas)

                canvas.restore()
            }
        }
    }

    /**
     * Reuses the layout when the text is unchanged. The layout is exactly as wide as the measured
     * text, so it is one line and its width matches the timeWidth computed in bind.
     */
    private fun createTimeLayout(time: String) {
        if (::timeLayout.isInitialized
            && time == timeLayout.text
        )
            return

        timeLayout =
            @Suppress("DEPRECATION")
            StaticLayout(time,
                timePaint, timePaint.measureText(time).toInt(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
    }

    /**
     * Skips rebuilding when the title text is unchanged. The layout is as wide as the full title,
     * so it stays on one line, and TruncateAt.END with maxWidth shortens it with an ellipsis where
     * it would pass the available room.
     */
    private fun createTitleLayout(title: String, maxWidth: Int) {
        if (::titleLayout.isInitialized
            && title == titleLayout.text
        )
            return

        titleLayout =
            @Suppress("DEPRECATION")
            StaticLayout(title, 0, title.length,
                titlePaint, titlePaint.measureText(title).toInt(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false,
                TextUtils.TruncateAt.END, maxWidth)
    }

    /**
     * An empty description is shown as a placeholder string in italics; the typeface is set on the
     * shared descPaint before the layout is built because the layout reads that paint. The width
     * is the text width capped at maxWidth: a description measuring 900 px with maxWidth 600 wraps
     * into 600 px lines, while a shorter one keeps its own width.
     */
    private fun createDescLayout(desc: String, maxWidth: Int) {
        if (descLayout != null
            && desc == descLayout!!.text
        )
            return

        val descStr: String
        if (desc.isEmpty()) {
            descPaint.typeface = italicTypeface
            descStr = context.getString(R.string.fragment_telecast_item_desc_placeholder)
        } else {
            descPaint.typeface = normalTypeface
            descStr = desc
        }

        var preferredWidth = descPaint.measureText(descStr).toInt()
        if (preferredWidth > maxWidth)
            preferredWidth = maxWidth

        descLayout =
            @Suppress("DEPRECATION")
            StaticLayout(descStr,
            descPaint,
            preferredWidth,
            Layout.Alignment.ALIGN_NORMAL,
            1f,
            0f,
            false)
    }

    /**
     * The title, description and progress bar all use the same bound: display width minus start
     * and end padding, the time column, timeToTitleMargin, twice rvPadding and kostylMargin. With
     * 8 dp as 24 px, 12 dp as 36 px, a 1080 px display and a 120 px time, it gives 1080 − 24 − 24
     * − 120 − 36 − 48 − 24 = 804 px.
     */
    private fun getMaxTitleWidth(timeWidth: Int): Int = context.resources.displayMetrics.widthPixels - startPadding.toInt() - endPadding.toInt() - timeWidth - timeToTitleMargin.toInt() - rvPadding.toInt() * 2 - kostylMargin.toInt()
    private fun getMaxDescWidth(timeWidth: Int): Int = context.resources.displayMetrics.widthPixels - startPadding.toInt() - endPadding.toInt() - timeWidth - timeToTitleMargin.toInt() - rvPadding.toInt() * 2 - kostylMargin.toInt()
    private fun getProgressWidth(timeWidth: Int): Int = context.resources.displayMetrics.widthPixels - startPadding.toInt() - endPadding.toInt() - timeWidth - timeToTitleMargin.toInt() - rvPadding.toInt() * 2 - kostylMargin.toInt()
}
