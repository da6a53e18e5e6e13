/*
 * Figure handle that gathers the handles of every selected item into one KeyedComposite and
 * forwards drag calls to it. attach rebuilds the composite from the ElementModel found in the tool
 * context, taking an item's FigureHandle where there is one and otherwise a plain Handle.
 * attachBounds and transformBounds forward their call and then empty the composite, while
 * updateBounds only forwards.
 */
package app.view.input;

import java.util.Iterator;

import app.binding.EditableItem;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.view.ElementModel;
import javax.annotation.Nonnull;

class CompositeFigureHandle implements FigureHandle {
   private final KeyedComposite<EditableItem> composite = new KeyedComposite<>();

   @Override
   public final AnchorLocation getLayout() {
      return this.composite.getLayout();
   }

   @Override
   public final void attach(@Nonnull ToolContext ctx) {
      // Clearing first keeps handles from an earlier attach out of this one.
      this.composite.clear();
      boolean strict = FeatureFlags.isStrictModeEnabled();
      ElementModel selection = ctx.lookup(ElementModel.class);
      if (selection != null) {
         Iterator iterator = selection.iterator();

         while(iterator.hasNext()) {
            EditableItem po = (EditableItem)iterator.next();
            // In strict mode the loop returns before collecting anything, so composite.attach is
            // skipped too.
            if (strict) {
               return;
            }

            // Each item the iterator returns is checked for membership in the selection again
            // before its handles are looked up.
            if (selection.contains(po)) {
               FigureHandle fh = po.lookup(FigureHandle.class);
               if (fh != null) {
                  this.composite.addDelegating(po, fh);
                  // Outside strict mode an item that has a FigureHandle is not also added as a
                  // nested Handle.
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

      // Reached even when no ElementModel is found, in which case an empty composite is attached.
      this.composite.attach(ctx);
   }

   @Override
   public final void attachBounds(@Nonnull ToolContext ctx, @Nonnull Point p) {
      // The collected handles are dropped after a canceled or finished drag, so attach must run again
      // before the next gesture.
      this.composite.attachBounds(ctx, p);
      this.composite.clear();
   }

   @Override
   public final void transformBounds(@Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Point p2) {
      this.composite.transformBounds(ctx, p, p2);
      this.composite.clear();
   }

   @Override
   public final void updateBounds(@Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Point p2) {
      this.composite.updateBounds(ctx, p, p2);
   }
}
