package app.graph.style.node;

import app.properties.XmlType;
import app.util.Requirements;

import javax.annotation.Nonnull;

/**
 * An edge style that renders nothing; it is available as a single shared instance.
 * @see VoidNodeStyle
 */
@XmlType(name = "VoidEdgeStyle", aliases = {},
        namespace = "http://xml.vendor.example/graph-common/3.0")
@Requirements(nullable = false, required = true, deprecated = false)
public final class VoidEdgeStyle implements FillStyle {

    // The constructor is private, so INSTANCE is the only instance and identity comparison is
    // valid.
    private VoidEdgeStyle() {
    }

    /**
     * Provides the one and only instance of {@link VoidEdgeStyle}.
     */
    @Nonnull
    @XmlType(name = "Instance")
    @Requirements(nullable = false, required = true)
    public static final VoidEdgeStyle INSTANCE = new VoidEdgeStyle();

    /**
     * Gets the style type.
     */
    @Override
    public final VoidNodeStyle getStyleType() {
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
