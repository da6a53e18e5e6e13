package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

import javax.annotation.Nonnull;

/**
 * Default style and layout parameter settings, with flags for sharing their instances.
 */
public interface StyleRules
{
  /**
   * Each getter shares its binding name with the matching setter, and the two are paired that way.
   * isShareLayout is bound to "ShareLayoutParameterInstance".
   */
  @Nonnull
  @app.properties.Binding(value = "Style")
  NodeView getStyle();

  @app.properties.Binding(value = "Style")
  void setStyle(@Nonnull NodeView newStyle);

  @app.properties.Binding(value = "AutoAdjustPreferredSize")
  boolean isAutoAdjustPreferredSize();

  @app.properties.Binding(value = "AutoAdjustPreferredSize")
  void setAutoAdjustPreferredSize(boolean enabled);
  
  @app.properties.Binding(value = "ShareLayoutParameterInstance")
  boolean isShareLayout();

  @app.properties.Binding(value = "ShareLayoutParameterInstance")
  void setShareLayoutParameterInstance(boolean shareLayout);
  
  @app.properties.Binding(value = "ShareStyleInstance")
  boolean isShareStyle();

  @app.properties.Binding(value = "ShareStyleInstance")
  void setShareStyleInstance(boolean shareStyleInstance);
  
  /**
   * Must return a non-null style for the given context. createLayoutParameter has the same
   * contract.
   */
  @Nonnull
  NodeView createStyle(@Nonnull ItemCollectionProvider context);

  @Nonnull
  @app.properties.Binding(value = "LayoutParameter")
  Appearance getLayoutParameter();
  
  @app.properties.Binding(value = "LayoutParameter")
  void setLayoutParameter(@Nonnull Appearance layout);

  @Nonnull
  Appearance createLayoutParameter(@Nonnull ItemCollectionProvider context);
}
