package app.view.input;

import app.view.Anchor;
import app.view.EmptyRenderer;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;

/**
 * Holds the current snap line result and builds a one-child render group whose renderer is picked by the
 * candidate's anchor.
 */
class ToolStateFactory implements StatefulInputMode
{

  private EdgeLabelModelParameter selection;

  @Override
  public final EdgeLabelModelParameter getState()
  {
    return selection;
  }

  @Override
  public final void setState(EdgeLabelModelParameter value)
  {
    selection = value;
  }

  @Override
  public final Painter createNode(RenderContext context)
  {
    EdgeLabelModelParameter sel = getState();
    // With no state or no candidate this returns null, not an empty renderer.
    if (sel == null)
      return null;
    Candidate handle = sel.getLabel();
    if (handle == null)
      return null;
    LegacyPainter leaf = null;
    Anchor mode = handle.getKey();
    if (mode == Candidate.fixedLineKey || mode == Candidate.gridFixedLineKey
        || mode == Candidate.variableLineKey || mode == Candidate.blankVariableLineKey || mode == Candidate.extendedVariableLineKey) {
      leaf = new EdgeSegmentHandler();
    }
    else {
      if (mode == Candidate.fixedDistanceKey) {
        leaf = new EdgeLayout();
      }
      else {
        if (mode == Candidate.centerBetweenBoundsKey || mode == Candidate.centerBetweenCentersKey
            || mode == Candidate.equalDistanceBetweenBoundsKey || mode == Candidate.equalDistanceBetweenCentersKey) {
          leaf = new ConnectorRouter();
        }
        else {
          if (mode == Candidate.edgeSegmentKey) {
            leaf = new SegmentHandleTool();
          }
        }
      }
    }
    // Anchors that match no branch get the shared empty renderer's tree.
    if (leaf == null) {
      return EmptyRenderer.INSTANCE.createNode(context);
    }
    // The renderer takes its shapes from the current result before it is added.
    leaf.paint(context, sel);
    RenderGroup group = new RenderGroup();
    group.getChildren().add(leaf);
    ToolStateFactory.attachTimestamp(context, group);
    return group;
  }

  @Override
  public Painter updateNode(RenderContext context, Painter node)
  {
    // A node that does not have the shape createNode produces is rebuilt from scratch. Otherwise
    // the same child renderer is re-applied to the current state.
    if (!(node instanceof RenderGroup)
        || ((RenderGroup)node).getChildren().size() != 1)
      return createNode(context);
    RenderGroup group = ((RenderGroup)node);
    ((LegacyPainter)group.getChildren().get(0)).paint(context, getState());
    ToolStateFactory.attachTimestamp(context, group);
    return group;
  }

  private static void attachTimestamp(RenderContext context, RenderGroup group)
  {
    group.setTransform(context.getIntermediateTransform());
  }

}
