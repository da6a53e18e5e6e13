/*
 * Contract for deriving a start anchor and an end anchor, both as SizeD, and a Bounds from a
 * Node2.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.SizeD;

public interface AnchorProvider
{

  @Nonnull
  SizeD createStartAnchor(@Nonnull Node2 node);

  @Nonnull
  SizeD createEndAnchor(@Nonnull Node2 node);

  @Nonnull
  Bounds createBounds(@Nonnull Node2 node);

}
