package app.graph.style.node;

import app.binding.GraphItem;
import app.binding.Lookup;
import app.geometry.SizeD;
import app.properties.Binding;
import app.util.PropertyFlags;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

@Binding(
    uses = {},
    namespace = "http://www.yworks.com/xml/yfiles-common/3.0"
)
@PropertyFlags(
    nullable = false,
    required = true,
    deprecated = false
)
public final class DefaultStyleProvider2 implements VisualHandler {
  // This is the only instance, because the constructor is private. Every factory method below
  // ignores its context and node and returns a shared fixed object.
  @Nonnull
  @Binding(
      name = "Instance"
  )
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public static final DefaultStyleProvider2 INSTANCE = new DefaultStyleProvider2();
  // Built once in the static initializer, so all nodes get the same lookup object.
  private static final Lookup lookupKey;

  private DefaultStyleProvider2() {
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final Brush createEditor(GraphItem context, NodeView node) {
    return EmptyRenderer.INSTANCE;
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final HitTester2 createMove(GraphItem context, NodeView node) {
    return HitTester2.ALWAYS;
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final Handler createDrag(GraphItem context, NodeView node) {
    return Handler.acceptNone;
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final Lookup createSelect(GraphItem context, NodeView node) {
    return lookupKey;
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final PopupFilter createResize(GraphItem context, NodeView node) {
    return PopupFilter.ALWAYS;
  }

  @Override
  @Nonnull
  public final SizeD getPreferredLocation(GraphItem context, NodeView node) {
    // No preferred location is given; callers receive SizeD.EMPTY.
    return SizeD.EMPTY;
  }

  @Override
  @PropertyFlags(
      nullable = false,
      required = true
  )
  public final Geometry2 createHandle(GraphItem context, NodeView node) {
    return Geometry2.defaultResolver;
  }

  static {
    // The lookup is built from InputFilter.ALWAYS, keyed by InputFilter.class.
    lookupKey = Lookup.of(InputFilter.ALWAYS, InputFilter.class);
  }
}
