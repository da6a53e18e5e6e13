package app.graph.style.node;

import app.properties.Binding;
import app.util.Attributes;

import javax.annotation.Nonnull;

/**
 * An edge style that renders nothing; it is available as a single shared instance.
 * @see VoidNodeStyle
 */
@Binding(name = "VoidEdgeStyle", namespace = "http://xml.vendor.example/graph-common/3.0")
@Attributes(nullable = false, required = true, deprecated = false)
public final class VoidEdgeStyle implements FillStyle {

    // The constructor is private, so INSTANCE is the only instance and identity comparison is
    // valid.
    private VoidEdgeStyle() {
    }

    /**
     * Provides the one and only instance of {@link VoidEdgeStyle}.
     */
    @Nonnull
    @Binding(name = "Instance")
    @Attributes(nullable = false, required = true)
    public static final VoidEdgeStyle INSTANCE = new VoidEdgeStyle();

    /**
     * Gets the style type.
     */
    @Override
    public final VoidNodeStyle getStyleProvider() {
        // The type reported is the shared instance of the node style.
        return VoidNodeStyle.INSTANCE;
    }

    /**
     * Returns this instance.
     */
    @Override
    public final VoidEdgeStyle clone() {
        // This class has no state, so the clone is the instance itself.
        return this;
    }
}
