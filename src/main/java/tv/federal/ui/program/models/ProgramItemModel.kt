/*
 * Programme entry for the TELECAST row: the response's start string is parsed into time, while
 * start and end are also kept as raw strings.
 */
package tv.federal.ui.program.models

import java.text.SimpleDateFormat
import java.util.Date

import tv.federal.data.responses.ProgramItemResponse

class ProgramItemModel(programItemResponse: ProgramItemResponse, dateFormat: SimpleDateFormat, var showDesc: Boolean, var showProgress: Boolean, var progress: Float)
    : IProgramItem {
    /**
     * A null parse result is turned into IllegalStateException.
     */
    val time: Date = dateFormat.parse(programItemResponse.start)
        ?: throw IllegalStateException("Time must not be null")
    val title = programItemResponse.title
    val desc = programItemResponse.description
    val startDate = programItemResponse.start
    val endDate = programItemResponse.end

    override  fun getViewType(): IProgramItem.ViewType = IProgramItem.ViewType.TELECAST
}
