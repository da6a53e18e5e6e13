package app.graph.labels;

import app.binding.Binding;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.SizeD;
import app.graph.style.node.BoxRenderer;
import app.graph.style.node.ShapeNodeStyle3;
import app.util.Attributes;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A label model for group nodes drawn by a group node style ({@link ShapeNodeStyle3}): its default
 * parameter places the label in the style's tab, the alternate one in the free part of the
 * header beside the tab. The label takes the height of that area and at most its width, starting
 * at its leading end.
 */
@app.properties.Binding(name = "GroupNodeLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class GroupNodeLabelModel implements LabelModel, LabelParameterProvider {

  /**
   * Both parameters are made once per model and handed out as they are, so every label of this
   * model shares them.
   */
  private final Appearance tabParameter = new OwnerLabelParameter(this, true);
  private final Appearance backgroundParameter = new OwnerLabelParameter(this, false);

  /**
   * The parameter that places the label in the tab.
   */
  @Override
  @Nonnull
  public Appearance createDefaultPosition() {
    return tabParameter;
  }

  /**
   * The parameter that places the label in the header beside the tab.
   */
  @Nonnull
  public Appearance createAlternateParameter() {
    return backgroundParameter;
  }

  @Override
  @Nonnull
  public final OrientedRect computeBounds(@Nonnull Binding label, @Nonnull Appearance parameter) {
    OwnerLabelParameter p = (OwnerLabelParameter) parameter;
    Node2 node = (Node2) label.getOwner();
    ShapeNodeStyle3 style = p.lookupConfig(node);
    if (style == null) {
      // An owner without the group style gets the identity rectangle instead of an error.
      return OrientedRect.IDENTITY;
    }
    OrientedRect area = ((BoxRenderer) style.getViewState()).getTabBounds(node, style, true, p.isEdgeRelativeAngle());
    SizeD size = label.getPreferredSize();
    // Only the width adapts to the label. An 80-wide label in a 60-wide tab gets 60, while its
    // height always equals the area's height.
    return new OrientedRect2(area.getAnchorX(), area.getAnchorY(), Math.min(size.width, area.getWidth()),
        area.getHeight(), area.getCos(), area.getSin());
  }

  @Override
  @Nonnull
  public Lookup getVisibility(@Nonnull Binding label, @Nonnull Appearance parameter) {
    // Every candidate is reported as lying inside its owner.
    return LabelCandidateDescriptor.internalLookup;
  }

  @Override
  @Nonnull
  public QueryIterable<Appearance> getParameters(@Nonnull Binding label, @Nonnull LabelModel model) {
    GroupNodeLabelModel m = (GroupNodeLabelModel) model;
    ArrayList<Appearance> result = new ArrayList<>();
    // The default parameter comes first, so it wins a tie in LabelBuilder.
    result.add(m.createDefaultPosition());
    result.add(m.createAlternateParameter());
    return Views.asQuery(result);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type == LabelParameterProvider.class) {
      return (TLookup) this;
    }
    if (type == LabelPlacer.class) {
      return (TLookup) LabelBuilder.INSTANCE;
    }
    return null;
  }
}
