/*
 * A single shared node style that shows nothing. Its view state is the shared NoShadow instance
 * and clone returns the same object, so every use shares INSTANCE.
 */
package app.graph.style.node;

import app.util.Obfuscation;

import app.properties.Binding;

import javax.annotation.Nonnull;

/// 不可见节点样式
@Binding(name = "VoidNodeStyle", namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
public final class VoidNodeStyle2 implements NodeStyle {

    private VoidNodeStyle2() {
    }

    @Nonnull
    @Obfuscation(exclude = true, strip = false)
    @Binding(name = "Instance")
    public static final VoidNodeStyle2 INSTANCE = new VoidNodeStyle2();

    @Override
    public final NoShadow getViewState() {
        return NoShadow.INSTANCE;
    }

    @Override
    public final VoidNodeStyle2 clone() {
        // Returning this instead of a copy works because the class has no instance fields.
        return this;
    }
}
