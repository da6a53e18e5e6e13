/*
 * Declares bindable properties for a default style and layout parameter, with each getter and
 * setter pair sharing one binding name. It also declares factories that build new instances for a
 * given context.
 */
package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

import javax.annotation.Nonnull;

/**
 * Default style and layout parameter settings, with flags for sharing their instances.
 */
public interface StyleRules
{
  @Nonnull
  @app.properties.Binding(name = "Style")
  NodeView getStyle();

  @app.properties.Binding(name = "Style")
  void setStyle(@Nonnull NodeView newStyle);

  @app.properties.Binding(name = "AutoAdjustPreferredSize")
  boolean isAutoAdjustPreferredSize();

  @app.properties.Binding(name = "AutoAdjustPreferredSize")
  void setAutoAdjustPreferredSize(boolean enabled);
  
  /**
   * The getter is named isShareLayout but binds under the same name as
   * setShareLayoutParameterInstance, so the pair matches by binding name.
   */
  @app.properties.Binding(name = "ShareLayoutParameterInstance")
  boolean isShareLayout();

  @app.properties.Binding(name = "ShareLayoutParameterInstance")
  void setShareLayoutParameterInstance(boolean shareLayout);
  
  @app.properties.Binding(name = "ShareStyleInstance")
  boolean isShareStyle();

  @app.properties.Binding(name = "ShareStyleInstance")
  void setShareStyleInstance(boolean shareStyleInstance);
  
  /**
   * Takes the context to build for and must not return null; createLayoutParameter follows the
   * same contract.
   */
  @Nonnull
  NodeView createStyle(@Nonnull ItemCollectionProvider context);

  @Nonnull
  @app.properties.Binding(name = "LayoutParameter")
  Appearance getLayoutParameter();
  
  @app.properties.Binding(name = "LayoutParameter")
  void setLayoutParameter(@Nonnull Appearance layout);

  @Nonnull
  Appearance createLayoutParameter(@Nonnull ItemCollectionProvider context);
}
