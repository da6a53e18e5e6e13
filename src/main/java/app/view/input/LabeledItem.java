/*
 * A context holder that also carries a non-null label, set once in the constructor and exposed
 * read-only.
 */
package app.view.input;

import javax.annotation.Nonnull;

public class LabeledItem extends ContextHolder {
    private String label;

    @Nonnull
    public final String getLabel() {
        return label;
    }

    private void setLabel(@Nonnull final String value) {
        label = value;
    }

    public LabeledItem(@Nonnull final ToolContext context, @Nonnull final String label) {
        super(context);
        setLabel(label);
    }
}
