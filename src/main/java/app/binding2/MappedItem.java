package app.binding2;

import app.binding.Graph;
import app.util.ItemEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends {@link ItemEvent} with a data object.
 * @param <TItem> The type parameter of the items.
 * @param <TDataItem> The type parameter of the data objects.
 */
public class MappedItem <TItem, TDataItem>
    extends ItemEvent<TItem> {
  /**
   * The layout context of this event.
   */
  private Graph layoutContext;

  @Nonnull
  public final Graph getLayoutContext() {
    return layoutContext;
  }

  /**
   * The setters are private, so the constructor alone sets both values. The data item may be null.
   */
  private final void setLayoutContext(
      @Nonnull Graph layoutContext) {
    this.layoutContext = layoutContext;
  }

  private TDataItem dataItem;

  public final TDataItem getDataItem() {
    return dataItem;
  }

  private final void setDataItem(TDataItem dataItem) {
    this.dataItem = dataItem;
  }

  public MappedItem(@Nonnull Graph layoutContext,
      @Nonnull TItem item, @Nullable TDataItem dataItem) {
    super(item);
    setLayoutContext(layoutContext);
    setDataItem(dataItem);
  }
}
