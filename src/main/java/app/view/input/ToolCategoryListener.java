/*
 * Names a MoveConstraint over ItemCollectionProvider without adding members.
 */
package app.view.input;

import app.binding.ItemCollectionProvider;

public interface ToolCategoryListener extends MoveConstraint<ItemCollectionProvider> {
}
