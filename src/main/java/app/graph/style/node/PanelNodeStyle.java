package app.graph.style.node;

import app.properties.DefaultValue;
import app.geometry.Insets;
import app.util.Errors;
import app.util.Attributes;
import app.view.Defaults;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * A node style with a background color, a border color and border insets, painted by a
 * {@link PanelNodeStyleRenderer}.
 * <ul>
 * <li>The background color is used for the gradient fill of the node.</li>
 * <li>The border color is used to fill the bordering stripes of the node.</li>
 * <li>The insets define the widths of the bordering stripes.</li>
 * </ul>
 */
@Deprecated
@Attributes(nullable = false, required = true, deprecated = false)
public class PanelNodeStyle implements NodeStyle, Cloneable {
  /**
   * Creates a new instance that uses a new {@link PanelNodeStyleRenderer}.
   */
  public PanelNodeStyle() {
    // Each style created this way gets its own renderer. Its clones share that renderer.
    this(new PanelNodeStyleRenderer());
  }

  /**
   * Creates a new instance of this class with the specified renderer.
   * @param renderer the renderer
   * @see PanelNodeStyleRenderer PanelNodeStyleRenderer
   */
  public PanelNodeStyle(@Nonnull PanelNodeStyleRenderer renderer) {
    // This check runs despite @Nonnull, because that annotation is not enforced at runtime.
    if (renderer == null) {
      throw Errors.nullNamed("renderer");
    }
    this.renderer = renderer;
  }


  /**
   * The background color is used for the gradient fill of the node.
   */
  @DefaultValue(classValue = Color.class, stringValue = "Black")
  @Attributes(nullable = false, required = true)
  public final Color getBackgroundColor() {
    return backgroundColor;
  }


  /**
   * The background color is used for the gradient fill of the node.
   */
  @DefaultValue(classValue = Color.class, stringValue = "Black")
  @Attributes(nullable = false, required = true)
  public final void setBackgroundColor(Color value) {
    backgroundColor = value;
  }

  /**
   * The default is black, the bottom color of the gradient fill.
   */
  private Color backgroundColor = Defaults.BLACK;

  /**
   * The color defines the fill color of the bordering stripes of the node.
   */
  @DefaultValue(classValue = Color.class, stringValue = "LightGray")
  @Attributes(nullable = false, required = true)
  public final Color getBorderColor() {
    return borderColor;
  }


  /**
   * The color defines the fill color of the bordering stripes of the node.
   */
  @DefaultValue(classValue = Color.class, stringValue = "LightGray")
  @Attributes(nullable = false, required = true)
  public final void setBorderColor(Color value) {
    borderColor = value;
  }

  /**
   * The default is light gray. A color with alpha 0 turns off the border stripes entirely.
   */
  private Color borderColor = Defaults.LIGHT_GRAY;

  /**
   * The insets define the widths of the bordering stripes of the node.
   */
  @Nonnull
  @DefaultValue(classValue = Insets.class, stringValue = "5, 5, 5, 5")
  @Attributes(nullable = false, required = true)
  public final Insets getInsets() {
    return insets;
  }

  /**
   * The insets define the widths of the bordering stripes of the node.
   */
  @DefaultValue(classValue = Insets.class, stringValue = "5, 5, 5, 5")
  @Attributes(nullable = false, required = true)
  public final void setInsets(@Nonnull Insets value) {
    insets = value;
  }

  /**
   * The default is 5 on every side.
   */
  private Insets insets = Insets.create(5, 5, 5, 5);

  /**
   * Gets the renderer of this style, as given to the constructor.
   */
  @Override
  public final PanelNodeStyleRenderer getViewState() {
    return renderer;
  }

  /**
   * This field is final and copied by reference into clones, so every clone paints through the
   * same renderer instance.
   */
  private final PanelNodeStyleRenderer renderer;

  /**
   * Clones this instance of PanelNodeStyle.
   * The renderer is shared between the clone and this instance.
   */
  @Override
  public PanelNodeStyle clone() {
    try {
      // This is a shallow copy. Colors, insets and renderer are shared with the original. The
      // setters replace references, so later setter calls on one object do not affect the other.
      return (PanelNodeStyle) super.clone();
    } catch (CloneNotSupportedException unexpected) {
      // This cannot happen, because this class implements Cloneable.
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }
  }
}
