package app.binding;

import javax.annotation.Nonnull;

import app.geometry.Insets;
import app.graph.style.node.TableOptions;
import app.properties.Binding;

/**
 * <p>This interface defines the bindable properties of a graph
 * element: insets, size, labels and style.
 * </p>
 */
public interface ElementProperties {
  /**
   * Get the insets.
   * @return the insets
   */
  @Binding(name = "Insets")
  @Nonnull
  Insets getInsets();
  /**
   * Set the inset values.
   * @param insets the new insets
   */
  @Binding(name = "Insets")
  void setInsets(@Nonnull Insets insets);

  /**
   * Get the size.
   * @return the size
   */
  @Binding(name = "Size")
  double getSize();

  /**
   * Set the size.
   * @param size the new size
   */
  @Binding(name = "Size")
  void setSize(double size);

  /**
   * Get the minimum size.
   * @return the minimum size
   */
  @Binding(name = "MinimumSize")
  double getMinimumSize();

  /**
   * Set the minimum size.
   * @param m the new minimum
   */
  @Binding(name = "MinimumSize")
  void setMinimumSize(double m);

  /**
   * Get the labels.
   * @return the labels
   */
  @Nonnull
  @Binding(name = "Labels")
  StyleRules getLabels();

  /**
   * Set the labels.
   * @param value the new labels
   */
  @Binding(name = "Labels")
  void setLabels(@Nonnull StyleRules value);

  /**
   * Get the style of the element.
   * @return the style of the element
   */
  @Nonnull
  @Binding(name = "Style")
  TableOptions getStyle();

  /**
   * Set the style of the element.
   * @param value the new style
   */
  @Binding(name = "Style")
  void setStyle(@Nonnull TableOptions value);

  /**
   * Return the share instance flag for the style.
   * @return the flag
   */
  @Binding(name = "ShareStyleInstance")
  boolean isShareStyleInstance();

  /**
   * Set the share instance flag for the style.
   * @param value the flag
   */
  @Binding(name = "ShareStyleInstance")
  void setShareStyleInstance(boolean value);

  /**
   * Return the default style.
   * @return the default style
   */
  @Nonnull
  TableOptions getDefaultStyle();
}
