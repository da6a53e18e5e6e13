/*
 * Turns a subclass's createVisual and updateVisual into the NodeStyleProvider, Brush and Lookup
 * roles through one private Binder per visualizer. A caller first calls createRenderable or
 * createGeometry with a label and this visualizer. The Binder records both and returns itself.
 * Later createNode, updateNode and lookup calls run against the pair recorded most recently.
 */
package app.graph.style.node;

import app.binding.LabelNode;
import app.binding.Lookup;
import app.view.Brush;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Factory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractNodeVisualizer implements TableOptions, Cloneable {

  private final Binder binder;

  protected AbstractNodeVisualizer() {
    binder = new Binder();
  }

  @Override
  public final NodeStyleProvider getNodeStyleProvider() {
    return binder;
  }

  @Nullable
  protected abstract Painter createVisual(@Nonnull RenderContext context,
                                          @Nonnull LabelNode label);

  @Nullable
  protected Painter updateVisual(@Nonnull RenderContext context,
                                 @Nonnull Painter oldVisual,
                                 @Nonnull LabelNode label) {
    Factory.fireNodeEvent(context, oldVisual);
    return createVisual(context, label);
  }

  @Nullable
  protected Object lookup(@Nonnull LabelNode label, @Nonnull Class type) {
    if (type == NodeStyleProvider.class) {
      return binder;
    }
    return null;
  }

  @Override
  public AbstractNodeVisualizer clone() {
    try {
      return (AbstractNodeVisualizer) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }
  }

  /**
   * Its label and owner fields change on every bind, so when two labels are bound one after
   * another, the later bind wins. The cast throws ClassCastException if instance is not an
   * AbstractNodeVisualizer.
   */
  private static final class Binder implements NodeStyleProvider, Brush, Lookup {

    private LabelNode context;
    private AbstractNodeVisualizer owner;

    @Override
    public final Lookup createRenderable(LabelNode context, TableOptions instance) {
      this.context = context;
      this.owner = (AbstractNodeVisualizer) instance;
      return this;
    }

    @Override
    public final Brush createGeometry(LabelNode context, TableOptions instance) {
      this.context = context;
      this.owner = (AbstractNodeVisualizer) instance;
      return this;
    }

    @Override
    public final Painter createNode(RenderContext context) {
      return owner.createVisual(context, this.context);
    }

    @Override
    public final Painter updateNode(RenderContext context, Painter old) {
      return owner.updateVisual(context, old, this.context);
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      return (TLookup) owner.lookup(this.context, type);
    }
  }
}
