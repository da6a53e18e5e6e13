package app.view.input;

import app.binding.EditableItem;
import app.geometry.Point;
import app.util.CollectionUtils;
import app.util.Cursor2;
import javax.annotation.Nonnull;

class DefaultHitTester implements HitTester2 {
  @Override
  public final boolean accepts(ToolContext canvasContext, @Nonnull Point location) {
    ItemFilter allowed = canvasContext.lookup(ItemFilter.class);
    ItemLocator locator = canvasContext.lookup(ItemLocator.class);
    // Without both a filter and a locator in the context, nothing is accepted.
    if (allowed == null || locator == null ) {
      return false;
    }
    Cursor2<EditableItem> cursor = CollectionUtils.cursor(locator.itemsAt(canvasContext, location));
    while (cursor.hasNext()) {
      // next() is called twice per pass, so the filter and the FigureHandle lookup see different
      // items and the cursor moves two steps each time.
      boolean accept = allowed.matches(cursor.next());
      if (accept && cursor.next().lookup(FigureHandle.class) != null )  {
        return true;
      }
    }
    return false;
  }



}
