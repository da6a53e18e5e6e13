package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.VoidLabelStyle;
import app.util.Errors;

import javax.annotation.Nonnull;

/**
 * Default settings for new labels: their style and layout parameter, and whether new labels share
 * these instances or get copies of them.
 */
public class LabelProperties implements StyleRules
{
  /**
   * Starts as the void style, so a style is present before setStyle is ever called.
   */
  private NodeView style = VoidLabelStyle.INSTANCE;
  /**
   * Null until setLayoutParameter is called.
   */
  private Appearance layoutParameter;
  private boolean autoAdjustPreferredSize;
  /**
   * Sharing is on by default: new labels get these very instances until it is turned off.
   */
  private boolean shareLayout = true;
  private boolean shareStyle = true;

  @Override
  public NodeView getStyle()
  {
    return style;
  }

  @Override
  public void setStyle(@Nonnull NodeView newStyle)
  {
    // Checked at run time too, because the annotation alone does not stop null.
    if (newStyle == null)
      throw Errors.nullArgument();
    this.style = newStyle;
  }

  @Override
  public boolean isAutoAdjustPreferredSize()
  {
    return autoAdjustPreferredSize;
  }

  @Override
  public void setAutoAdjustPreferredSize(boolean enabled)
  {
    this.autoAdjustPreferredSize = enabled;
  }

  @Override
  public boolean isShareLayout()
  {
    return shareLayout;
  }

  @Override
  public void setShareLayoutParameterInstance(boolean shareLayout)
  {
    this.shareLayout = shareLayout;
  }

  @Override
  public boolean isShareStyle()
  {
    return shareStyle;
  }

  @Override
  public void setShareStyleInstance(boolean shareStyleInstance)
  {
    this.shareStyle = shareStyleInstance;
  }

  /**
   * The shared style, or a copy of it when styles are not shared.
   */
  @Override
  public NodeView createStyle(@Nonnull ItemCollectionProvider context)
  {
    // With sharing every label holds this one instance; otherwise each label gets its own clone.
    return shareStyle ? style : (NodeView) style.clone();
  }

  @Override
  public Appearance getLayoutParameter()
  {
    return layoutParameter;
  }

  @Override
  public void setLayoutParameter(@Nonnull Appearance layout)
  {
    if (layout == null)
      throw Errors.nullArgument();
    this.layoutParameter = layout;
  }

  /**
   * The shared layout parameter, or a copy of it when layout parameters are not shared.
   */
  @Override
  public Appearance createLayoutParameter(@Nonnull ItemCollectionProvider context)
  {
    // With sharing every label holds this one instance; otherwise each label gets its own clone.
    return shareLayout ? layoutParameter : (Appearance) layoutParameter.clone();
  }
}
