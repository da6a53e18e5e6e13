package app.binding;

import diagram.lib.core.annotations.PropertyBinding;
import app.geometry.SizeD;
import app.graph.style.node.NodeStyle;

import javax.annotation.Nonnull;

/**
 * Node defaults. Each getter and setter pair is bound to the property name given in its
 * annotation.
 */
public interface NodeProperties {
    @Nonnull
    @PropertyBinding(
        name = "Style"
    )
    NodeStyle getStyle();

    @PropertyBinding(
        name = "Style"
    )
    void setStyle(@Nonnull NodeStyle style);

    /**
     * Unlike getStyle, this carries no property binding.
     */
    @Nonnull
    NodeStyle getStyleInstance();

    @PropertyBinding(
        name = "ShareStyleInstance"
    )
    boolean isShareStyleInstance();

    @PropertyBinding(
        name = "ShareStyleInstance"
    )
    void setShareStyleInstance(boolean share);

    @Nonnull
    @PropertyBinding(
        name = "Ports"
    )
    BorderStyle getPorts();

    @PropertyBinding(
        name = "Ports"
    )
    void setPorts(@Nonnull BorderStyle ports);

    @Nonnull
    @PropertyBinding(
        name = "Labels"
    )
    StyleRules getLabels();

    @PropertyBinding(
        name = "Labels"
    )
    void setLabels(@Nonnull StyleRules labels);

    @PropertyBinding(
        name = "Size"
    )
    @Nonnull
    SizeD getSize();

    @PropertyBinding(
        name = "Size"
    )
    void setSize(@Nonnull SizeD size);
}
