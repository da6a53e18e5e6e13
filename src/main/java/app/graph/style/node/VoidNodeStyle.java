/*
 * A stateless singleton that answers every request for a node or stripe aspect with a shared
 * do-nothing object: no shape, no rendering, empty geometry, a handler that accepts nothing, hit
 * testing and popup filtering that never match, and lookups that are empty or yield only an
 * always-true input filter. Each method ignores its arguments and returns a static constant, so
 * nothing is allocated per node.
 */
package app.graph.style.node;

import app.properties.Binding;
import app.util.Attributes;
import app.view.EmptyRenderer;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.binding.Component2;
import app.binding.LabelNode;
import app.binding.Lookup;

import javax.annotation.Nonnull;

/**
 * A style whose aspects all do nothing.
 */
@Binding(namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Attributes(nullable = false, required = true, strict = false)
public final class VoidNodeStyle implements StyleProvider, NodeStyleProvider {
    @Binding(name = "Instance")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final VoidNodeStyle INSTANCE = new VoidNodeStyle();

    // Shared by every node; it answers only InputFilter lookups, with InputFilter.ALWAYS_TRUE.
    private static final Lookup defaultLookup = Lookup.of(InputFilter.class, InputFilter.ALWAYS_TRUE);

    /**
     * Private so that INSTANCE is the only instance the binding exposes.
     */
    private VoidNodeStyle() {
    }

    @Override
    public final ShapeFactory2 createHandler(Component2 component, FillStyle context) {
        return NullStyle.INSTANCE;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final Brush handleDrag(Component2 component, FillStyle style) {
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final Geometry2 handleClick(Component2 component, FillStyle style) {
        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final Handler handleHover(Component2 component, FillStyle style) {
        return Handler.acceptNone;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final HitTester2 handleResize(Component2 component, FillStyle style) {
        // NEVER rather than ALWAYS, so a node with this style is never hit; GroupNodeStyle's
        // createHitTester instead falls back to HitTester2.ALWAYS.
        return HitTester2.NEVER;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final PopupFilter handleMove(Component2 component, FillStyle style) {
        return PopupFilter.NEVER;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final Lookup handleSelect(Component2 component, FillStyle style) {
        return defaultLookup;
    }

    // As the renderer of the void stripe style it draws nothing either.
    @Override
    public final Brush createGeometry(LabelNode stripe, TableOptions style) {
        return EmptyRenderer.INSTANCE;
    }

    @Override
    public final Lookup createRenderable(LabelNode stripe, TableOptions style) {
        // Unlike handleSelect, a void stripe answers no lookup at all, not even an InputFilter.
        return Lookup.EMPTY;
    }
}
