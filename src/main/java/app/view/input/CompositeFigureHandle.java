package app.view.input;

import java.util.Iterator;

import app.binding.EditableItem;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import javax.annotation.Nonnull;

/**
 * Handle combining the handles of all included selected items, keyed by item.
 */
class CompositeFigureHandle implements FigureHandle {
   private final KeyedComposite<EditableItem> composite = new KeyedComposite<>();

   @Override
   public final AnchorLocation getAnchorLocation() {
      return this.composite.getAnchorLocation();
   }

   @Override
   public final void install(@Nonnull ToolContext ctx) {
      this.composite.clear();
      boolean strict = FeatureFlags.isStrictModeEnabled();
      ItemsSource selection = ctx.lookup(ItemsSource.class);
      if (selection != null && selection.getItems() != null) {
         // An item offering a FigureHandle uses it; only items without one fall back to a plain
         // Handle.
         Iterator iterator = selection.getItems().iterator();

         while(iterator.hasNext()) {
            EditableItem po = (EditableItem)iterator.next();
            // In strict mode the loop returns before collecting anything, so composite.install is
            // skipped too.
            if (strict) {
               return;
            }

            if (selection.isIncluded(po)) {
               FigureHandle fh = po.lookup(FigureHandle.class);
               if (fh != null) {
                  this.composite.addDelegating(po, fh);
                  if (!strict) {
                     continue;
                  }
               }

               Handle h = po.lookup(Handle.class);
               if (h != null) {
                  this.composite.addNested(po, h);
               }
            }

            if (strict) {
               break;
            }
         }
      }

      this.composite.install(ctx);
   }

   @Override
   public final void start(@Nonnull ToolContext ctx, @Nonnull Point p) {
      // The collected handles are dropped after start and after drag, so install must run again
      // before the next gesture.
      this.composite.start(ctx, p);
      this.composite.clear();
   }

   @Override
   public final void drag(@Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Point p2) {
      this.composite.drag(ctx, p, p2);
      this.composite.clear();
   }

   @Override
   public final void update(@Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Point p2) {
      this.composite.update(ctx, p, p2);
   }
}
