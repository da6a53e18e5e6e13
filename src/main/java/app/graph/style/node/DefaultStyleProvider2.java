/*
 * Supplies one shared, inert set of node collaborators. Every factory method ignores its context
 * and node arguments and returns a fixed shared constant, and measure reports an empty size. The
 * private constructor makes INSTANCE the only way to reach it.
 */
package app.graph.style.node;

import app.binding.Binding;
import app.binding.Lookup;
import app.geometry.SizeD;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

@app.properties.Binding(namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Attributes(
    nullable = false,
    required = true,
    deprecated = false
)
public final class DefaultStyleProvider2 implements VisualHandler {
  @Nonnull
  @app.properties.Binding(name = "Instance")
  @Attributes(
      nullable = false,
      required = true
  )
  public static final DefaultStyleProvider2 INSTANCE = new DefaultStyleProvider2();
  /**
   * Assigned in the static block, which runs after INSTANCE is created, so it is non-null only
   * once class initialization has finished.
   */
  private static final Lookup lookupKey;

  private DefaultStyleProvider2() {
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final Brush createEditor(Binding context, NodeView node) {
    // One shared renderer instance serves every node, so nothing is allocated per call.
    return EmptyRenderer.INSTANCE;
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final HitTester2 createMove(Binding context, NodeView node) {
    return HitTester2.NEVER;
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final Handler createDrag(Binding context, NodeView node) {
    return Handler.acceptNone;
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final Lookup createSelect(Binding context, NodeView node) {
    // Returns one lookup shared by all nodes, built in the static block below.
    return lookupKey;
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final PopupFilter createResize(Binding context, NodeView node) {
    return PopupFilter.NEVER;
  }

  @Override
  @Nonnull
  public final SizeD measure(Binding context, NodeView node) {
    // SizeD.EMPTY for every node, whatever its content.
    return SizeD.EMPTY;
  }

  @Override
  @Attributes(
      nullable = false,
      required = true
  )
  public final Geometry2 createHandle(Binding context, NodeView node) {
    return Geometry2.defaultResolver;
  }

  static {
    // The lookup is built from InputFilter.ALWAYS_TRUE, keyed by InputFilter.class.
    lookupKey = Lookup.of(InputFilter.class, InputFilter.ALWAYS_TRUE);
  }
}
