/*
 * A handle provider bound to one Box layout, with the Alignment.BORDER mode by default.
 * createState turns the provider's settings into a DragResizer working on that box.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Box;

public class LayoutBinding extends AbstractHandleProvider {
    private Box layout;

    @Nonnull
    protected final Box getLayout() { return layout; }

    private void setLayout(@Nonnull final Box value) {
        layout = value;
    }

    public LayoutBinding(@Nonnull final Box layout) {
        this(layout, Alignment.BORDER);
    }

    public LayoutBinding(@Nonnull final Box layout, @Nonnull final Alignment mode) {
        super();
        setLayout(layout);
        setMode(mode);
    }

    @Override
    public Handle createState(final ToolContext context, @Nonnull final Alignment mode) {
        // Each call builds a new resizer. Minimum and maximum size come from getMoveCursor and
        // getResizeCursor, and the lower and upper limits from getSpacing and getInsets.
        final DragResizer resizer = new DragResizer(mode, getLayout());
        resizer.setMinSize(getMoveCursor());
        resizer.setMaxSize(getResizeCursor());
        resizer.setLowerLimit(getSpacing());
        resizer.setUpperLimit(getInsets());
        return resizer;
    }
}
