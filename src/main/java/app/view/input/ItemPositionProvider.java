/*
 * Supplies insets for a given node model; the result must not be null.
 */
package app.view.input;

import app.binding.Node2;
import app.geometry.Insets;
import javax.annotation.Nonnull;

@SuppressWarnings("rawtypes")
public interface ItemPositionProvider {

  @Nonnull
  Insets provide(@Nonnull Node2 model);
}
