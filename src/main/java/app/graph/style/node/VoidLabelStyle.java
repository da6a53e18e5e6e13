/*
 * A stateless singleton label style: the arrow head is always the shared DefaultStyleProvider2
 * instance, and clone hands back the same object.
 */
package app.graph.style.node;

import app.properties.Binding;
import app.util.Attributes;

import javax.annotation.Nonnull;

/**
 * A NodeView that does not render a label.
 */
@Binding(name = "VoidLabelStyle", namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Attributes(nullable = false, required = true, strict = false)
public final class VoidLabelStyle implements NodeView {
    @Nonnull
    @Binding(name = "Instance")
    @Attributes(required = true, nullable = false)
    public static final VoidLabelStyle INSTANCE = new VoidLabelStyle();

    /**
     * Private so that INSTANCE stays the only instance, which is what lets clone return this
     * without sharing state by mistake.
     */
    private VoidLabelStyle() {
    }

    @Override
    public final VisualHandler getArrowHead() {
        return DefaultStyleProvider2.INSTANCE;
    }

    /**
     * Returns this instance instead of a copy.
     */
    @Override
    public final VoidLabelStyle clone() {
        return this;
    }
}
