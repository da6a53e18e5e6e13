/*
 * Hit test that succeeds when a selected item that has a FigureHandle in its lookup also has a
 * HitTester2 that accepts the point; an empty selection or a missing selection model gives false.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.geometry.Point;
import app.view.ElementModel;

class ChildHitTester implements HitTester2
{

  @Override
  public final boolean accepts(
    ToolContext owner,
    @Nonnull Point coordinates)
  {
    boolean selected;
    boolean strict = FeatureFlags.strict();
      ElementModel selection = owner.lookup(ElementModel.class);
      // Without a selection model nothing is hit.
      if (selection == null) {
        return false;
      } 
      for (EditableItem it : selection) {
        selected = selection.contains(it);
        // With FeatureFlags.strict() on, the first enumerated item decides: the result is only
        // whether the selection contains it, and no item hit tester runs.
        if (strict) {
          return selected;
        } 
        if (!selected) {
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
      return false;
    
  }

}
