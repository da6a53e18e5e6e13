package app.graph2;

import app.util.Marker;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A pairing of mappings with a set of vertices and a set of edges.
 */
@Deprecated
@Marker
public interface PointSource
{
   /** The vertices of the graph */
   @Nonnull
   Iterable<Object> vertices();

   /** The edges of the graph */
   @Nonnull
   Iterable<Object> edges();

   /** Maps the given element forward */
   Object forward(Object key);

   /** Maps the given element backward */
   Object backward(Object key);

   /** The weightings for the given key */
   @Nullable
   Reader weightsFor(@Nonnull Object key);

   /** All the elements of this source */
   @Nonnull
   Object[] allElements();
}
