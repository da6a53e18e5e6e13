/*
 * A single shared endpoint style provider that gives every endpoint a presentation with no effect.
 * It draws nothing, has empty geometry, offers no handles, is never hit and never joins a popup.
 * Its lookup maps InputFilter to a filter that always answers false. Every method ignores its
 * arguments, so the result is the same for any item and context.
 */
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

import app.properties.Binding;

import javax.annotation.Nonnull;

/// 空的端点样式渲染器
@Binding(namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
public final class DefaultStyleProvider implements Tool {

    /**
     * The private constructor keeps INSTANCE the only instance, so callers share one stateless
     * object.
     */
    private DefaultStyleProvider() {
    }

    @Nonnull
    @Binding(name = "Instance")
    @Obfuscation(strip = false, exclude = true)
    public static final DefaultStyleProvider INSTANCE = new DefaultStyleProvider();

    /**
     * The lookup is built once when the class loads and is handed out unchanged by every resolve
     * call.
     */
    private static final Lookup lookup = Lookup.of(InputFilter.class, InputFilter.ALWAYS_FALSE);

    @Obfuscation(strip = false, exclude = true)
    @Override
    public final Brush createBrush(Endpoint2 item, ShapeHolder context) {
        return EmptyRenderer.INSTANCE;
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public final Geometry2 createGeometry(Endpoint2 item, ShapeHolder context) {
        return Geometry2.emptyResolver;
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public final Handler createHandler(Endpoint2 item, ShapeHolder context) {
        return Handler.acceptNone;
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public final HitTester2 createHitTester(Endpoint2 item, ShapeHolder context) {
        return HitTester2.NEVER;
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public final PopupFilter createPopupFilter(Endpoint2 item, ShapeHolder context) {
        return PopupFilter.NEVER;
    }


    @Obfuscation(strip = false, exclude = true)
    @Override
    public final Lookup resolve(Endpoint2 item, ShapeHolder context) {
        return lookup;
    }
}
