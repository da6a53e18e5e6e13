package app.view;

import app.binding.Binding;
import app.graph.style.node.NodeView;
import app.util.Marker;
import app.view.input.HitTester2;

/**
 * Creates the brush, geometry, handler and hit tester of a {@link Binding}
 * by delegating to the arrow head of the binding's layout.
 */
@Marker
@Deprecated
public class ItemDescriptorLookup implements BrushFactory {

  /**
   * Creates the brush for the given {@link Binding}.
   * @param node the binding
   */
  @Override
  public final Brush wrapBrush(Object node) {
    // An argument that is not a Binding throws ClassCastException. Every factory method delegates
    // to the arrow head of the binding's layout and passes that layout back in.
    final Binding node1 = (Binding) node;
    NodeView renderer = node1.getStyle();
    return renderer.getArrowHead().createEditor(node1, renderer);
  }

  /**
   * Always returns <code>true</code>.
   * @param viewport the viewport
   * @param item the bounds
   */
  @Override
  public boolean accepts(Viewport viewport, CanvasObject item) {
    // Ignores both arguments, so no item is ever rejected here.
    return true;
  }

  /**
   * Creates the geometry for the given {@link Binding}.
   * @param node the binding
   */
  @Override
  public final Geometry2 createGradient(Object node) {
    final Binding node1 = (Binding) node;
    NodeView renderer = node1.getStyle();
    return renderer.getArrowHead().createHandle(node1, renderer);
  }

  /**
   * Creates the handler for the given {@link Binding}.
   * @param node the binding
   */
  @Override
  public final Handler createPattern(Object node) {
    final Binding node1 = (Binding) node;
    NodeView renderer = node1.getStyle();
    return renderer.getArrowHead().createDrag(node1, renderer);
  }

  /**
   * Creates the hit tester for the given {@link Binding}.
   * @param node the binding
   */
  @Override
  public final HitTester2 createTexture(Object node) {
    final Binding node1 = (Binding) node;
    NodeView renderer = node1.getStyle();
    return renderer.getArrowHead().createMove(node1, renderer);
  }
}
