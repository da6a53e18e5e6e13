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
  public final Painter buildTree(RenderContext b)
  {
    EdgeLabelModelParameter sel = getState();
    // With no state or no candidate this returns null, not an empty renderer.
    if (sel == null)
      return null;
    Candidate handle = sel.getLabel();
    if (handle == null)
      return null;
    EdgeRenderer leaf = null;
    Anchor mode = handle.getAnchor();
    if (mode == Candidate.K || mode == Candidate.I
        || mode == Candidate.Q || mode == Candidate.F || mode == Candidate.M) {
      leaf = new PolylineRouter();
    }
    else {
      if (mode == Candidate.G) {
        leaf = new EdgeLayout();
      }
      else {
        if (mode == Candidate.C || mode == Candidate.A_3
            || mode == Candidate.L || mode == Candidate.E) {
          leaf = new ConnectorRouter();
        }
        else {
          if (mode == Candidate.D) {
            leaf = new SegmentHandleTool();
          }
        }
      }
    }
    // Anchors that match no branch get the shared empty renderer's tree.
    if (leaf == null) {
      return EmptyRenderer.INSTANCE.buildTree(b);
    }
    // The root has to exist before apply fills in the handle items.
    leaf.setRoot(leaf.createRoot(b));
    leaf.apply(b, sel);
    RenderGroup group = new RenderGroup();
    group.getChildren().add(leaf);
    ToolStateFactory.attachTimestamp(b, group);
    return group;
  }

  @Override
  public Painter updateTree(RenderContext b, Painter node)
  {
    // A node that does not have the shape buildTree produces is rebuilt from scratch. Otherwise
    // the same child renderer is re-applied to the current state.
    if (!(node instanceof RenderGroup)
        || ((RenderGroup)node).getChildren().size() != 1)
      return buildTree(b);
    RenderGroup group = ((RenderGroup)node);
    ((EdgeRenderer)group.getChildren().get(0)).apply(b, getState());
    ToolStateFactory.attachTimestamp(b, group);
    return group;
  }

  private static void attachTimestamp(RenderContext b, RenderGroup group)
  {
    group.setTransform(b.getTransform());
  }

}
