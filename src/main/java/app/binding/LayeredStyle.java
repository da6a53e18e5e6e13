/*
 * Implements AnchorProvider on top of an optional outer provider. Start and end anchors come only
 * from outer, and fall back to SizeD.ZERO and SizeD.INFINITE when outer is null. Bounds always
 * include the group bounds computed from the inner graph context, joined with outer's bounds when
 * outer exists.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.SizeD;
import app.view.input.AnchorProvider;

import javax.annotation.Nonnull;

class LayeredStyle implements AnchorProvider {

  public LayeredStyle(AnchorProvider outer, DefaultGraphContext inner) {
    this.outer = outer;
    this.inner = inner;
  }

  private final AnchorProvider outer;
  private final DefaultGraphContext inner;


  @Override
  @Nonnull
  public final SizeD createStartAnchor(Node2 node) {
    return this.outer != null ? this.outer.createStartAnchor(node) : SizeD.ZERO;
  }

  @Override
  @Nonnull
  public final SizeD createEndAnchor(Node2 node) {
    return this.outer != null ? this.outer.createEndAnchor(node) : SizeD.INFINITE;
  }

  @Override
  @Nonnull
  public final Bounds createBounds(Node2 node) {
    // The fully qualified name selects this package's Bounds helper rather than the imported
    // geometry Bounds type.
    Bounds bounds = app.binding.Bounds.wrap(this.inner).computeGroupBounds(node);

    if (this.outer != null) {
      return Bounds.unionOf(this.outer.createBounds(node), bounds);
    } else {
      return bounds;
    }
  }
}
