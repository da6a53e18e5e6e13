package app.graph.style.node;

import app.serialization.Binding;
import app.util.Requirement;
import app.view.EmptyRenderer;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.binding.Component2;
import app.binding.Lookup;

import javax.annotation.Nonnull;

/**
 * A style whose aspects all do nothing.
 */
@Binding(
        namespace = "http://www.yworks.com/xml/yfiles-common/3.0",
        properties = {})
@Requirement(nullable = false, required = true, strict = false)
public final class VoidNodeStyle implements Side2 {
    // Shared singleton; the private constructor prevents other instances.
    @Binding(name = "Instance")
    @Nonnull
    @Requirement(nullable = false, required = true)
    public static final VoidNodeStyle INSTANCE = new VoidNodeStyle();

    // Shared by every node; it answers only InputFilter lookups, with InputFilter.ALWAYS.
    private static final Lookup defaultLookup = Lookup.of(InputFilter.ALWAYS, InputFilter.class);

    private VoidNodeStyle() {
    }

    @Override
    public final PointSource getDecorator(Component2 component, FillStyle context) {
        return NullStyle.INSTANCE;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final Brush bindNodeShape(Component2 component, FillStyle style) {
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final Geometry2 bindNodePainter(Component2 component, FillStyle style) {
        return Geometry2.EMPTY;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final Handler bindNodeLocator(Component2 component, FillStyle style) {
        return Handler.NONE;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final HitTester2 bindNodeLabelModel(Component2 component, FillStyle style) {
        return HitTester2.ALWAYS;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final PopupFilter bindNodeStyleProvider(Component2 component, FillStyle style) {
        return PopupFilter.ALWAYS;
    }

    @Override
    @Requirement(required = true, nullable = false)
    public final Lookup bindNodeSizer(Component2 component, FillStyle style) {
        // The sizer aspect returns the shared lookup rather than an empty one.
        return defaultLookup;
    }
}
