package tv.federal.ui.program.models;

/**
 * A full-width schedule entry with no data, shown as the loading row.
 */
public final class ProgramProgress implements IProgramItem {
    @Override
    public ViewType getViewType() {
        return ViewType.PROGRESS;
    }
}
