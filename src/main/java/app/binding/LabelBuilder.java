package app.binding;

import A.A.A.properties.AccessMode;

import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A column of a table ({@link GraphContext}); columns nest like the rows ({@link Container2}).
 */
public interface LabelBuilder extends LabelNode {
    /**
     * Null for a column at the top, which has no parent.
     */
    @Nullable
    LabelBuilder getParent();

    /**
     * The columns nested in this one; never null.
     */
    @app.properties.Binding(access = AccessMode.CONTENT)
    @Nonnull
    QueryIterable<LabelBuilder> getChildren();
}
