/*
 * Factory contract for an endpoint's parts: each method takes an Endpoint2 and a ShapeHolder and
 * returns one role object (brush, geometry, handler, hit tester, popup filter or lookup). All
 * results are marked non-null, so an implementation hands back a fallback object where it cannot
 * serve the holder, never null.
 */
package app.graph.style.node;

import app.binding.Endpoint2;
import app.binding.Lookup;
import app.util.Attributes;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

public interface Tool
{
   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   Brush createBrush(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);

   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   Geometry2 createGeometry(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);

   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   Handler createHandler(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);

   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   HitTester2 createHitTester(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);

   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   PopupFilter createPopupFilter(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);

   /**
    * The lookup role comes from resolve rather than a create method, but the same non-null rule
    * applies.
    */
   @Nonnull
   @Attributes(
      nullable = false,
      required = true
   )
   Lookup resolve(@Nonnull Endpoint2 endpoint, @Nonnull ShapeHolder holder);
}
