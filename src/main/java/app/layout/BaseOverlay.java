/*
 * A Label subtype that adds no state or behaviour of its own: each constructor forwards its
 * arguments to a Label constructor.
 */
package app.layout;

import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

public class BaseOverlay extends Label {
   public BaseOverlay (@Nonnull Shape2 size, @Nonnull Object parent,
         @Nonnull EdgeRoute label) {
      // Delegates to the overload below, with floating set to false.
      this (size, parent, label, false);
   }

   public BaseOverlay (@Nonnull Shape2 size, @Nonnull Object parent,
         @Nonnull EdgeRoute label, boolean floating) {
      super (size, parent, label, floating);
   }

   public BaseOverlay (@Nonnull Point index, @Nonnull NodeSize offset,
         @Nonnull Object node, @Nonnull EdgeRoute label) {
      // Same as above for the point and size form: floating defaults to false.
      this (index, offset, node, label, false);
   }

   public BaseOverlay (@Nonnull Point loc, @Nonnull NodeSize anchor,
         @Nonnull Object node, @Nonnull EdgeRoute label,
         boolean floating) {
      super (loc, anchor, node, label, floating);
   }
}
