/*
 * Holds a tool context and four caller-supplied BaseItem collections, each filled by its own add
 * method. The collections are stored by reference, so items added here appear directly in the
 * caller's collections. Nothing in this class reads, removes or null-checks their entries.
 */
package app.view.input;

import java.util.Collection;

import javax.annotation.Nonnull;

public class Layer extends ContextHolder {
  private final Collection<BaseItem> layer1;
  private final Collection<BaseItem> layer2;
  private final Collection<BaseItem> layer3;
  private final Collection<BaseItem> layer4;

  public Layer(@Nonnull ToolContext context, @Nonnull Collection<BaseItem> layer1, @Nonnull Collection<BaseItem> layer2, @Nonnull Collection<BaseItem> layer3, @Nonnull Collection<BaseItem> layer4) {
    super(context);
    this.layer1 = layer1;
    this.layer2 = layer2;
    this.layer3 = layer3;
    this.layer4 = layer4;
  }

  public final void addFirst(@Nonnull BaseItem item) {
    this.layer1.add(item);
  }

  public final void addSecond(@Nonnull BaseItem item) {
    this.layer2.add(item);
  }

  public final void addThird(@Nonnull BaseItem item) {
    this.layer3.add(item);
  }

  public final void addFourth(@Nonnull BaseItem item) {
    this.layer4.add(item);
  }
}
