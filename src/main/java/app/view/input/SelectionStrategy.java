/*
 * Snap operation that moves a SnapLocation onto a stored point along the axes picked by its
 * SnapType, and tests whether a location already matches that point; it also carries a priority, a
 * payload and a fixed brush.
 */
package app.view.input;

import app.geometry.Point;
import app.view.Brush;
import app.view.RenderContext;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class SelectionStrategy extends PrioritizedOperation {
   private final Point item;
   private final Brush mode;
   private final SnapType strategy;

   public SelectionStrategy(@Nonnull Point item, double priority, @Nullable Object payload, @Nonnull Brush mode, @Nonnull SnapType strategy) {
      this.item = item;
      this.setPriority(priority);
      this.setPayload(payload);
      this.mode = mode;
      this.strategy = strategy;
   }

   @Override
   public void execute(@Nonnull Point theRange, SnapLocation location) {
      boolean stricts = FeatureFlags.isStrictModeEnabled();
      // Type value 1 copies x, 2 copies y and 3 copies the whole point, and any other value leaves
      // the location unchanged; for example item (5, 8) with type 1 turns location (0, 0) into (5,
      // 0) outside strict mode.
      switch(this.strategy.getValue()) {
         case 1:
            location.setX(this.item.x);
            // In strict mode case 1 continues into the y step and the full copy, so the whole
            // point is copied.
            if (!stricts) {
               return;
            }

            break;
         case 2:
            break;
         case 3:
            location.setLocation(this.item);
            return;
         default:
            return;
      }

      location.setY(this.item.y);
      if (!stricts) {
         return;
      }

      location.setLocation(this.item);
   }

   @Override
   public boolean canExecute(@Nonnull Point theRange, SnapLocation location) {
      // Coordinates are compared with exact double equality, so 5.0 against 5.0000001 does not
      // match.
      switch(this.strategy.getValue()) {
         case 1:
            return location.getLocation().x == this.item.x;
         case 2:
            return location.getLocation().y == this.item.y;
         case 3:
            return Point.equalTo(location.getLocation(), this.item);
         default:
            return false;
      }
   }

   @Override
   public Brush create(RenderContext context) {
      return this.mode;
   }
}
