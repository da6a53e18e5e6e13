/*
 * Bindable property set of a node: style, a flag for sharing the style instance, ports, labels and
 * size. Each getter and setter pair carries the same Binding name, so both map to one property.
 * getStyleInstance carries no Binding tag and stays outside that mapping.
 */
package app.binding;

import app.geometry.SizeD;
import app.graph.style.node.NodeStyle;

import javax.annotation.Nonnull;

public interface NodeProperties {
    @Nonnull
    @app.properties.Binding(
        name = "Style"
    )
    NodeStyle getStyle();

    @app.properties.Binding(
        name = "Style"
    )
    void setStyle(@Nonnull NodeStyle style);

    @Nonnull
    NodeStyle getStyleInstance();

    @app.properties.Binding(
        name = "ShareStyleInstance"
    )
    boolean isShareStyleInstance();

    @app.properties.Binding(
        name = "ShareStyleInstance"
    )
    void setShareStyleInstance(boolean share);

    @Nonnull
    @app.properties.Binding(
        name = "Ports"
    )
    BorderStyle getPorts();

    @app.properties.Binding(
        name = "Ports"
    )
    void setPorts(@Nonnull BorderStyle ports);

    @Nonnull
    @app.properties.Binding(
        name = "Labels"
    )
    StyleRules getLabels();

    @app.properties.Binding(
        name = "Labels"
    )
    void setLabels(@Nonnull StyleRules labels);

    @app.properties.Binding(
        name = "Size"
    )
    @Nonnull
    SizeD getSize();

    @app.properties.Binding(
        name = "Size"
    )
    void setSize(@Nonnull SizeD size);
}
