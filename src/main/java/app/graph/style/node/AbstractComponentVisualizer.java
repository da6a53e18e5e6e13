/*
 * Keeps one BaseNodeStyle per visualizer and returns it unchanged as the node style provider. The
 * style is either passed to the constructor or created fresh. Subclasses supply the Swing
 * component for a label node through createComponent. configureComponent adds nothing and forwards
 * straight to the Guard implementation.
 */
package app.graph.style.node;

import app.binding.LabelNode;
import app.util.Attributes;
import app.view.RenderContext;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

@Attributes(nullable = false, inherited = false, required = true)
public abstract class AbstractComponentVisualizer
        extends Guard<LabelNode> implements TableOptions {

  private final BaseNodeStyle state;

  protected AbstractComponentVisualizer(
          @Nonnull BaseNodeStyle constrainedSource) {
    state = constrainedSource;
  }

  /**
   * Creates a fresh BaseNodeStyle, so every instance owns its own provider.
   */
  protected AbstractComponentVisualizer() {
    this(new BaseNodeStyle());
  }

  @Override
  @Nonnull
  public final BaseNodeStyle getNodeStyleProvider() {
    return state;
  }

  @Nonnull
  public abstract JComponent createComponent(@Nullable
          RenderContext context, @Nonnull LabelNode label);

  @Override
  protected void configureComponent(
          @Nonnull RenderContext context,
          @Nonnull JComponent reference,
          @Nonnull BiConsumer<RenderContext, JComponent> consumer) {

    super.configureComponent(context, reference, consumer);
  }

}
