package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.geometry.Point;
import app.view.ElementModel;

/**
 * Accepts the point when any contained child item with a FigureHandle has a HitTester2 that
 * accepts it.
 */
class ChildHitTester implements HitTester2
{

  @Override
  public final boolean accepts(
    ToolContext owner,
    @Nonnull Point coordinates)
  {
    boolean like;
    boolean strict = FeatureFlags.strict();
      ElementModel box = owner.lookup(ElementModel.class);
      // Without a selection model nothing is hit.
      if (box == null) {
        return false;
      } 
      for (EditableItem it : box) {
        like = box.contains(it);
        // In strict mode only the first item's containment is checked, and it is returned straight
        // away.
        if (strict) {
          return like;
        } 
        if (!like) {
          if (strict) {
            break;
          } 
          continue;
        } 
        FigureHandle v = it.lookup(FigureHandle.class);
        if (v == null) {
          if (strict) {
            break;
          } 
          continue;
        } 
        HitTester2 ht = it.lookup(HitTester2.class);
        if ((ht != null) && (ht.accepts(owner, coordinates))) {
          return true;
        } 
        if (strict) {
          break;
        } 
      }
      like = false;
      return like;
    
  }

}
