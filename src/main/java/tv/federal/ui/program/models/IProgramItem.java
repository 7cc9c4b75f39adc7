/*
 * Gives each schedule list entry a view type that picks its layout and span.
 */
package tv.federal.ui.program.models;

public interface IProgramItem {

    ViewType getViewType();


    enum ViewType {
        TELECAST,
        CHANNEL,
        CHANNEL_BIG,
        PLACEHOLDER,
        PROGRESS
    }
}
