/*
 * Reports whether a canvas location holds at least one item that the context's item filter allows
 * and that also exposes a figure handle.
 */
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
    // Both services are needed to test anything, so a context lacking either rejects every
    // location.
    if (allowed == null || locator == null ) {
      return false;
    }
    Cursor2<EditableItem> cursor = CollectionUtils.cursorOf(locator.itemsAt(canvasContext, location));
    while (cursor.moveNext()) {
      boolean accept = allowed.isSelectable(cursor.current());
      if (accept && cursor.current().lookup(FigureHandle.class) != null )  {
        return true;
      }
    }
    return false;
  }



}
