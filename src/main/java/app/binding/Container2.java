package app.binding;

import A.A.A.properties.AccessMode;
import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item with a parent and child containers.
 */
public interface Container2 extends LabelNode {
    /**
     * Gets the parent of this container, or {@code null}.
     */
    @Nullable
    Container2 getParent();

    /**
     * Returns the child containers of this container.
     */
    @app.properties.Binding(access = AccessMode.CONTENT)
    @Nonnull
    QueryIterable<Container2> getChildren();
}
