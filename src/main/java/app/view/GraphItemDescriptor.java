/*
 * Builds the painting, geometry, handler and hit-test parts of a graph item's canvas object by
 * asking the item's own style. Each of the four factory methods tests the object against Node2,
 * Component2, Binding and Endpoint2 and hands the item, with its style, to that style's provider.
 * An object of none of these types gets a fixed fallback. The class holds no state, so the single
 * INSTANCE is shared by every canvas object that DragContext installs for preview items.
 */
package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Node2;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.view.input.HitTester2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the canvas objects of graph items: nodes, edges, labels and ports are painted,
 * measured, culled and hit tested by the renderer of their own style.
 */
final class GraphItemDescriptor implements BrushFactory
{
  static final GraphItemDescriptor INSTANCE = new GraphItemDescriptor();

  /**
   * Private so that INSTANCE stays the only descriptor.
   */
  private GraphItemDescriptor()
  {
  }

  /**
   * An item needs a fresh painter only when its canvas object was marked dirty.
   */
  @Override
  public boolean accepts(@Nonnull Viewport port, @Nonnull CanvasObject item)
  {
    return item.isDirty();
  }

  @Override
  @Nonnull
  public Brush wrapBrush(@Nullable Object obj)
  {
    // The tests run node, edge, label, port, and the first one that passes wins, so an object of
    // several of these types is treated as the earliest.
    if (obj instanceof Node2)
    {
      Node2 node = (Node2) obj;
      // The style is read anew at each call, so a style set on the node since the last call is the
      // one used for the new brush.
      NodeStyle style = node.getNodeStyle();
      return style.getViewState().createBrush(node, style);
    }
    if (obj instanceof Component2)
    {
      Component2 edge = (Component2) obj;
      FillStyle style = edge.getSettings();
      return style.getStyleProvider().handleDrag(edge, style);
    }
    if (obj instanceof Binding)
    {
      Binding label = (Binding) obj;
      NodeView style = label.getStyle();
      return style.getArrowHead().createEditor(label, style);
    }
    if (obj instanceof Endpoint2)
    {
      Endpoint2 port = (Endpoint2) obj;
      ShapeHolder style = port.getStyle();
      return style.getShape().createBrush(port, style);
    }
    // Null and any other object get the empty renderer, so the canvas object still has a non-null
    // brush.
    return EmptyRenderer.INSTANCE;
  }

  /**
   * Same dispatch order as wrapBrush, here for the geometry part.
   */
  @Override
  @Nonnull
  public Geometry2 createGradient(@Nullable Object obj)
  {
    if (obj instanceof Node2)
    {
      Node2 node = (Node2) obj;
      NodeStyle style = node.getNodeStyle();
      return style.getViewState().createGeometry(node, style);
    }
    if (obj instanceof Component2)
    {
      Component2 edge = (Component2) obj;
      FillStyle style = edge.getSettings();
      return style.getStyleProvider().handleClick(edge, style);
    }
    if (obj instanceof Binding)
    {
      Binding label = (Binding) obj;
      NodeView style = label.getStyle();
      return style.getArrowHead().createHandle(label, style);
    }
    if (obj instanceof Endpoint2)
    {
      Endpoint2 port = (Endpoint2) obj;
      ShapeHolder style = port.getStyle();
      return style.getShape().createGeometry(port, style);
    }
    // The fallback for null and for objects that are no graph item.
    return Geometry2.defaultResolver;
  }

  /**
   * Same dispatch order as wrapBrush, here for the handler part.
   */
  @Override
  @Nonnull
  public Handler createPattern(@Nullable Object obj)
  {
    if (obj instanceof Node2)
    {
      Node2 node = (Node2) obj;
      NodeStyle style = node.getNodeStyle();
      return style.getViewState().createHandler(node, style);
    }
    if (obj instanceof Component2)
    {
      Component2 edge = (Component2) obj;
      FillStyle style = edge.getSettings();
      return style.getStyleProvider().handleHover(edge, style);
    }
    if (obj instanceof Binding)
    {
      Binding label = (Binding) obj;
      NodeView style = label.getStyle();
      return style.getArrowHead().createDrag(label, style);
    }
    if (obj instanceof Endpoint2)
    {
      Endpoint2 port = (Endpoint2) obj;
      ShapeHolder style = port.getStyle();
      return style.getShape().createHandler(port, style);
    }
    // Any other object, null included, gets Handler.acceptAll.
    return Handler.acceptAll;
  }

  /**
   * Same dispatch order as wrapBrush, here for the hit tester.
   */
  @Override
  @Nonnull
  public HitTester2 createTexture(@Nullable Object obj)
  {
    if (obj instanceof Node2)
    {
      Node2 node = (Node2) obj;
      NodeStyle style = node.getNodeStyle();
      return style.getViewState().createHitTester(node, style);
    }
    if (obj instanceof Component2)
    {
      Component2 edge = (Component2) obj;
      FillStyle style = edge.getSettings();
      return style.getStyleProvider().handleResize(edge, style);
    }
    if (obj instanceof Binding)
    {
      Binding label = (Binding) obj;
      NodeView style = label.getStyle();
      return style.getArrowHead().createMove(label, style);
    }
    if (obj instanceof Endpoint2)
    {
      Endpoint2 port = (Endpoint2) obj;
      ShapeHolder style = port.getStyle();
      return style.getShape().createHitTester(port, style);
    }
    // Any other object, null included, gets HitTester2.ALWAYS.
    return HitTester2.ALWAYS;
  }
}
