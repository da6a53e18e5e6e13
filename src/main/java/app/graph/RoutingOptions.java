/*
 * Stores the source, target and curve styles as integer codes, turning them back into enum
 * constants on each get, plus an overlap flag. The setters check a code before storing it, and the
 * getters rely on fromValue, which throws for a code its enum lacks.
 */
package app.graph;

import app.graph2.Guard;
import javax.annotation.Nonnull;

/**
 * Holds the routing styles used for edges.
 */
public class RoutingOptions {
   /**
    * All three styles start at the STRAIGHT code of RoutingStyle, which is 0.
    */
   private int sourceStyle = RoutingStyle.STRAIGHT.getValue();

   private int targetStyle = RoutingStyle.STRAIGHT.getValue();

   private int curveStyle = RoutingStyle.STRAIGHT.getValue();

   private boolean avoidOverlap = false;

   @Nonnull
   public RoutingStyle getSourceStyle() {
      return RoutingStyle.fromValue(sourceStyle);
   }

   public void setSourceStyle(@Nonnull RoutingStyle i) {
      int[] guard = Guard.getGuard();
      // Codes 0, 1 and 2 are stored; RoutingStyle defines only 0 and 1, so every RoutingStyle
      // passes this check.
      switch (i.getValue()) {
         case 0:
         case 1:
         case 2:
            sourceStyle = i.getValue();
            if (guard == null)
               break;
            return;
         default:
            break;
      }
      throw new IllegalArgumentException("Invalid routing style " + i.getValue());
   }

   @Nonnull
   public Probe getCurveStyle() {
      return Probe.fromValue(curveStyle);
   }

   public void setCurveStyle(@Nonnull Probe style) {
      int[] guard = Guard.getGuard();
      // Only STRAIGHT, CURVED and ON_CIRCLE are stored; any other Probe constant reaches the
      // exception below.
      switch (style) {
         case STRAIGHT:
         case CURVED:
         case ON_CIRCLE:
            curveStyle = style.getValue();
            if (guard == null)
               break;
            return;
         default:
            break;
      }
      throw new IllegalArgumentException("Invalid routing style " + style.getValue());
   }

   @Nonnull
   public RoutingStyle getTargetStyle() {
      return RoutingStyle.fromValue(targetStyle);
   }

   public void setTargetStyle(@Nonnull RoutingStyle i) {
      int[] guard = Guard.getGuard();
      switch (i.getValue()) {
         case 0:
         case 1:
         case 2:
            targetStyle = i.getValue();
            if (guard == null)
               break;
            return;
         default:
            break;
      }
      throw new IllegalArgumentException("Invalid routing style " + i.getValue());
   }

   public boolean isAvoidOverlap() {
      return avoidOverlap;
   }

   public void setAvoidOverlap(boolean avoidOverlap) {
      this.avoidOverlap = avoidOverlap;
   }
}
