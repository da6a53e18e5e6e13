/*
 * Provides one shared render state whose factory methods ignore their node and style arguments and
 * return fixed shared objects. These are an empty clipper, renderer and geometry,
 * Handler.acceptNone, the NEVER hit tester and popup filter, and a lookup built once that maps
 * only InputFilter. Because the class holds no per-node data, the single INSTANCE can serve any
 * number of nodes at once.
 */
package app.graph.style.node;

import app.properties.Binding;
import app.binding.Lookup;
import app.binding.Node2;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

/**
 * A stateless renderer for which every role is a no-op or neutral. Hit testing never succeeds.
 */
@Binding(namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Attributes(nullable = false, required = true, inherited = false)
public final class NoShadow implements RenderState {

  @Attributes(nullable = false, required = true)
  @Nonnull
  @Binding(name = "Instance")
  public static final NoShadow INSTANCE;

  private static final Lookup NO_BINDING;

  static {
    INSTANCE = new NoShadow();
    // The lookup pairs the InputFilter type with InputFilter.ALWAYS_FALSE and is reused for every
    // node.
    NO_BINDING = Lookup.of(InputFilter.class, InputFilter.ALWAYS_FALSE);
  }

  /**
   * Private, so INSTANCE remains the only object of this class.
   */
  private NoShadow() {
  }

  @Override
  public final Clipper createClipper(Node2 context, NodeStyle node) {
    return EmptyClipper.INSTANCE;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final Brush createBrush(Node2 aNode, NodeStyle adapter) {
    return EmptyRenderer.INSTANCE;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final Geometry2 createGeometry(Node2 aNode, NodeStyle node) {
    return Geometry2.emptyResolver;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final Handler createHandler(Node2 node, NodeStyle adapter) {
    return Handler.acceptNone;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final HitTester2 createHitTester(Node2 aNode, NodeStyle adapter) {
    return HitTester2.NEVER;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final PopupFilter createPopupFilter(Node2 aNode, NodeStyle adapter) {
    return PopupFilter.NEVER;
  }

  @Override
  @Attributes(nullable = false, required = true)
  public final Lookup createLookup(Node2 aNode, NodeStyle adapter) {
    // Returns the same Lookup on every call; it was built once in the static block.
    return NO_BINDING;
  }
}
