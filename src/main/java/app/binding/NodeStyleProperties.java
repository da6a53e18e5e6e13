/*
 * Declares bindable node style settings: port style, label rules, the fill style, and whether that
 * fill style instance is shared. Each getter and setter pair carries the same Binding name, so
 * both map to one named property.
 */
package app.binding;

import app.graph.style.node.FillStyle;

import javax.annotation.Nonnull;

public interface NodeStyleProperties {
  @Nonnull
  @app.properties.Binding(
    name = "Ports"
  )
  BorderStyle getPorts();

  @app.properties.Binding(
    name = "Ports"
  )
  void setPorts(@Nonnull BorderStyle value);

  @Nonnull
  @app.properties.Binding(
    name = "Labels"
  )
  StyleRules getLabels();

  @app.properties.Binding(
    name = "Labels"
  )
  void setLabels(@Nonnull StyleRules value);

  @Nonnull
  @app.properties.Binding(
    name = "Style"
  )
  FillStyle getStyle();

  @app.properties.Binding(
    name = "Style"
  )
  void setStyle(@Nonnull FillStyle value);

  /**
   * Has no Binding annotation and no setter, unlike getStyle.
   */
  @Nonnull
  FillStyle getDefaultStyle();

  @app.properties.Binding(
    name = "ShareStyleInstance"
  )
  boolean isShareStyleInstance();

  @app.properties.Binding(
    name = "ShareStyleInstance"
  )
  void setShareStyleInstance(boolean value);
}
