/*
 * Stores a MarkerStyle next to the LabelSlot state it builds on. Each constructor first lets
 * LabelSlot set up the slot, then records the style, and for a non-null style overwrites the
 * slot's start offset, end offset and progress from it.
 */
package app.layout;

import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label slot that keeps the marker style it was created with. A non-null style
 * also sets the slot's offsets and progress.
 */
public class LayoutOverrideNode extends LabelSlot {
   /**
    * Set only during construction through setLayoutSpec; it may stay null.
    */
   private app.graph.labels.MarkerStyle layoutSpec;

   public LayoutOverrideNode (@Nonnull Point loc, @Nonnull NodeSize size, @Nonnull Object owner,
         @Nonnull SpanProvider spanProvider, @Nullable app.graph.labels.MarkerStyle specs) {
      // This overload always passes false as the flipped flag.
      super (loc, size, owner, spanProvider, false);
      setLayoutSpec (specs);
      // With a null style, the offsets and progress stay as LabelSlot's constructor set them.
      if (specs != null) {
         // The names do not line up: ratio feeds the start offset, distance the end offset and the
         // style's offset the progress; all three constructors use this same mapping.
         super.setStartOffset (specs.getRatio());
         super.setEndOffset (specs.getDistance());
         super.setProgress (specs.getOffset());
      }
   }

   public LayoutOverrideNode (@Nonnull Shape2 root, @Nonnull Object owner, @Nonnull SpanProvider spanProvider, boolean flipped,
         @Nullable app.graph.labels.MarkerStyle specs) {
      super (root, owner, spanProvider, flipped);
      setLayoutSpec (specs);
      if (specs != null) {
         super.setStartOffset (specs.getRatio());
         super.setEndOffset (specs.getDistance());
         super.setProgress (specs.getOffset());
      }
   }

   public LayoutOverrideNode (@Nonnull Point loc, @Nonnull NodeSize size, @Nonnull Object owner,
         @Nonnull SpanProvider spanProvider, boolean flipped, @Nullable app.graph.labels.MarkerStyle specs) {
      super (loc, size, owner, spanProvider, flipped);
      setLayoutSpec (specs);
      if (specs != null) {
         super.setStartOffset (specs.getRatio());
         super.setEndOffset (specs.getDistance());
         super.setProgress (specs.getOffset());
      }
   }

   /**
    * Returns the marker style given at construction, or <code>null</code>.
    */
   @Nullable
   final public app.graph.labels.MarkerStyle getLayoutSpec () {
      return layoutSpec;
   }

   final private void setLayoutSpec (@Nullable app.graph.labels.MarkerStyle spec) {
      this.layoutSpec = spec;
   }
}
