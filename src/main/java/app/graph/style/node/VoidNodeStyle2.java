package app.graph.style.node;

import app.util.Obfuscation;

import A.A.A.properties.Binding;

import javax.annotation.Nonnull;

/// 不可见节点样式
@Binding(name = "VoidNodeStyle", containers = {}, xmlNamespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Obfuscation(stripAfterObfuscation = false, exclude = true, applyToMembers = false)
public final class VoidNodeStyle2 implements RenderNode {

    // Private so that INSTANCE is the only instance; the class holds no state.
    private VoidNodeStyle2() {
    }

    @Nonnull
    @Obfuscation(exclude = true, stripAfterObfuscation = false)
    @Binding(name = "Instance")
    public static final VoidNodeStyle2 INSTANCE = new VoidNodeStyle2();

    @Override
    public final NoShadow getRenderHint() {
        return NoShadow.INSTANCE;
    }

    @Override
    public final VoidNodeStyle2 clone() {
        // Returns itself rather than a copy, since the single instance has nothing to duplicate.
        return this;
    }
}
