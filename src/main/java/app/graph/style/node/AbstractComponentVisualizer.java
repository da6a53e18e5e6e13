package app.graph.style.node;

import app.binding.LabelNode;
import app.util.Exported;
import app.view.RenderContext;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Label visualizer that builds Swing components. The port-constraint source is supplied at
 * construction and returned as the binder.
 */
@Exported(nullable = false, inherit = false, required = true)
public abstract class AbstractComponentVisualizer
        extends Guard<LabelNode> implements TableOptions {

  private final PortConstraintSource state;

  protected AbstractComponentVisualizer(
          @Nonnull PortConstraintSource constrainedSource) {
    state = constrainedSource;
  }

  protected AbstractComponentVisualizer() {
    this(new PortConstraintSource());
  }

  @Override
  @Nonnull
  public final PortConstraintSource getBinder() {
    return state;
  }

  @Nonnull
  public abstract JComponent createComponent(@Nullable
          RenderContext context, @Nonnull LabelNode label);

  @Override
  protected void forEachComponent(
          @Nonnull RenderContext context,
          @Nonnull JComponent reference,
          @Nonnull BiConsumer<RenderContext, JComponent> consumer) {

    // Only delegates to the superclass; the override exists as an extension point.
    super.forEachComponent(context, reference, consumer);
  }

}
