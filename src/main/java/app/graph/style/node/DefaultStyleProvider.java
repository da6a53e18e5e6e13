package app.graph.style.node;

import app.binding.Endpoint2;
import app.binding.Lookup;
import app.util.Obfuscation;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;

import A.A.A.properties.Binding;

import javax.annotation.Nonnull;

/// 空的端点样式渲染器
@Binding(containers = {}, xmlNamespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Obfuscation(stripAfterObfuscation = false, exclude = true, applyToMembers = false)
public final class DefaultStyleProvider implements EndpointStyleRenderer {

    // Private so that INSTANCE is the only instance; the class holds no state, so every endpoint
    // can share it.
    private DefaultStyleProvider() {
    }

    @Nonnull
    @Binding(name = "Instance")
    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    public static final DefaultStyleProvider INSTANCE = new DefaultStyleProvider();

    // Built once and handed out by every getLookup call, so all endpoints share one lookup that
    // answers only InputFilter.
    private static final Lookup lookup = Lookup.of(InputFilter.VOID, InputFilter.class);

    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final Brush createRenderer(Endpoint2 item, ShapeHolder context) {
        // Draws nothing for any endpoint; item and context are never read.
        return EmptyRenderer.INSTANCE;
    }

    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final Geometry2 createSizer(Endpoint2 item, ShapeHolder context) {
        return Geometry2.VOID;
    }

    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final Handler createPositioner(Endpoint2 item, ShapeHolder context) {
        return Handler.VOID;
    }

    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final HitTester2 createLabelStyle(Endpoint2 item, ShapeHolder context) {
        // Returns ALWAYS instead of a VOID object, unlike the other factory methods here.
        return HitTester2.ALWAYS;
    }

    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final PopupFilter createEdgeStyle(Endpoint2 item, ShapeHolder context) {
        return PopupFilter.VOID;
    }


    @Obfuscation(stripAfterObfuscation = false, exclude = true)
    @Override
    public final Lookup getLookup(Endpoint2 item, ShapeHolder context) {
        // The same shared instance comes back for every item, never a new one.
        return lookup;
    }
}
