/*
 * Callbacks for a SelectionState2 being added or removed.
 */
package app.view.input;

import javax.annotation.Nonnull;

public interface ElementVisitor
{

  void onElementRemoved(@Nonnull SelectionState2 item);

  void onElementAdded(@Nonnull SelectionState2 item);

}
