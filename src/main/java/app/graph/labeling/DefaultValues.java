/*
 * Provides one shared NodeView whose clone yields itself and whose arrow head is always
 * DefaultStyleProvider2.INSTANCE, plus a center-positioned interior stretch label parameter, both
 * built once in the static initializer.
 */
package app.graph.labeling;

import app.util.Marker;
import app.util.Attributes;
import app.graph.labels.Appearance;
import app.graph.labels.InteriorStretchLabelModel;
import app.graph.style.node.DefaultStyleProvider2;
import app.graph.style.node.NodeView;
import app.graph.style.node.VisualHandler;

/**
 * Shared {@link NodeView}; {@link #clone()} returns the same instance.
 */
@Deprecated
@Marker
@Attributes(deprecated = false, required = true, nullable = true)
public final class DefaultValues implements NodeView {
  @Deprecated
  @Marker
  public static final Appearance CENTER_ALIGNMENT;
  @Deprecated
  @Marker
  public static final NodeView INSTANCE;

  public DefaultValues() {
  }

  @Override
  public final DefaultValues clone() {
    // Returning this means cloning never allocates, and a clone of INSTANCE still compares
    // identical to INSTANCE.
    return this;
  }

  @Override
  public final VisualHandler getArrowHead() {
    return DefaultStyleProvider2.INSTANCE;
  }

  static {
    // The model object is local and serves only to create CENTER_ALIGNMENT, which is assigned
    // before INSTANCE.
    InteriorStretchLabelModel proto = new InteriorStretchLabelModel();
    CENTER_ALIGNMENT = proto.createParameter(InteriorStretchLabelModel.InteriorStretchPosition.CENTER);
    INSTANCE = new DefaultValues();
  }
}
