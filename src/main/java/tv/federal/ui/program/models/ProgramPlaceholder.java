package tv.federal.ui.program.models;

/**
 * A full-width schedule entry that carries one int, stored and returned unchanged, for the
 * placeholder row's content.
 */
public final class ProgramPlaceholder implements IProgramItem {

    private final int text;

    @Override
    public ViewType getViewType() {
        return ViewType.PLACEHOLDER;
    }


    public ProgramPlaceholder(int text) {
        super();
        this.text = text;
    }

    public final int getText() {
        return text;
    }



}
