/*
 * Factory for a Handle for a component within a tool context; the result may be null.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;

public interface SelectionFactory
{

  @Nullable
  Handle createSelection(
    @Nonnull ToolContext owner,
    @Nonnull Component2 component,
    boolean free);

}
