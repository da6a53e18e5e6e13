package app.graph.style.node;

import A.A.A.properties.Binding;
import app.binding.Lookup;
import app.binding.GraphNode;
import app.util.Exported;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.BoundsProvider;
import app.view.Handler;
import app.view.input.HitTester;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

/**
 * A stateless renderer for which every role is a no-op or neutral. Hit testing always succeeds.
 */
@Binding(aliases = {}, namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Exported(nullable = false, required = true, inherit = false)
public final class NoShadow implements PathPainter {

  @Exported(nullable = false, required = true)
  @Nonnull
  @Binding(name = "Instance")
  public static final NoShadow INSTANCE;

  private static final Lookup NO_BINDING;

  static {
    INSTANCE = new NoShadow();
    // The lookup answers only InputFilter, with the empty filter.
    NO_BINDING = Lookup.of(InputFilter.EMPTY, InputFilter.class);
  }

  private NoShadow() {
  }

  @Override
  public final Clipper getDecorator(GraphNode context, RenderNode node) {
    // The empty clipper means there is no outline for clipping or edge anchoring.
    return VoidClipper.INSTANCE;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final Brush bindNodePainter(GraphNode aNode, RenderNode adapter) {
    return EmptyRenderer.INSTANCE;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final BoundsProvider bindNodeSizer(GraphNode aNode, RenderNode node) {
    return BoundsProvider.EMPTY;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final Handler bindNodeShape(GraphNode node, RenderNode adapter) {
    return Handler.EMPTY;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final HitTester bindNodeLabelModel(GraphNode aNode, RenderNode adapter) {
    return HitTester.ALWAYS;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final PopupFilter bindNodeLocator(GraphNode aNode, RenderNode adapter) {
    return PopupFilter.EMPTY;
  }

  @Override
  @Exported(nullable = false, required = true)
  public final Lookup bindNodeStyleProvider(GraphNode aNode, RenderNode adapter) {
    return NO_BINDING;
  }
}
