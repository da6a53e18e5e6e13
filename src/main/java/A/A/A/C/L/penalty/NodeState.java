/*
 * Holds the settings that a routing pass reads: four non-negative penalties, the assignment mode,
 * routing style and policy, curve options, octilinear limits, cost weights and an optional
 * obstacle list. Enum settings are stored as bytes taken from getValue and turned back into enums
 * by fromValue in each getter. A negative penalty silently resets to its default, while a bad
 * enum, range or null weight object throws IllegalArgumentException. copy and copyInto rebuild an
 * instance through the setters, so the same checks run on every copied value.
 */
package A.A.A.C.L.penalty;

import app.bus.routing.Owner;
import app.bus.routing.RouteMode;
import app.graph2.SlotNode;
import app.layout.Link;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeState {

   /**
    * These constants hold the same values that the penalty fields start with and that the penalty
    * setters restore on negative input.
    */
   private static final double DEFAULT_SHIFT_PENALTY = 5.0D;
   private static final double DEFAULT_CROSSING_PENALTY = 10.0D;
   private static final int DEFAULT_REVERSAL_SCALE = 3;
   private static final int DEFAULT_SHIFT_SCALE = 3;
   private double shiftPenalty = 5.0D;
   private double crossingPenalty = 10.0D;
   private double shiftPenaltyAlt = 3.0D;
   private double reversalPenalty = 3.0D;
   /**
    * The byte fields keep the getValue of an enum; the getters convert them back with fromValue.
    */
   private byte assignmentMode;
   private byte routingStyle;
   private byte routingPolicy;
   private boolean strictMode;
   private boolean curvedLinks;
   private double uturnSymmetry;
   private byte curveStyleStart;
   private byte curveStyleEnd;
   private double octilinearSegmentLength;
   private double octilinearSegmentRatio;
   private CostWeights penaltySettings;
   private boolean roundTrip;
   private List<Object> obstacles;

   /**
    * Sets defaults: assignment NONE, ORTHOGONAL style, ALWAYS policy and KEEP_PORT at both curve
    * ends, segment length 30 and ratio 0.3. The flags start false, u-turn symmetry starts at 0 and
    * obstacles start null.
    */
   public NodeState() {
      this.assignmentMode = (byte)Owner.NONE.getValue();
      this.routingStyle = (byte)RoutingStyle.ORTHOGONAL.getValue();
      this.routingPolicy = (byte)RouteMode.ALWAYS.getValue();
      this.curveStyleStart = (byte)Link.KEEP_PORT.getValue();
      this.curveStyleEnd = (byte)Link.KEEP_PORT.getValue();
      this.octilinearSegmentLength = 30.0D;
      this.octilinearSegmentRatio = 0.3D;
      this.penaltySettings = new CostWeights();
   }

   public double getBendPenalty() {
      return this.shiftPenalty;
   }

   /**
    * A negative value resets the penalty to 5.0 rather than failing, so -1 gives 5.0 while 0 is
    * kept as 0.
    */
   public void setBendPenalty(double bendPenalty) {
      if (bendPenalty < 0.0D) {
         this.shiftPenalty = 5.0D;
      } else {
         this.shiftPenalty = bendPenalty;
      }

   }

   public double getCrossingPenalty() {
      return this.crossingPenalty;
   }

   public void setCrossingPenalty(double crossingPenalty) {
      if (crossingPenalty < 0.0D) {
         this.crossingPenalty = 10.0D;
      } else {
         this.crossingPenalty = crossingPenalty;
      }

   }

   /**
    * Reads shiftPenaltyAlt, not the shiftPenalty field, which backs the bend penalty.
    */
   public double getShiftPenalty() {
      return this.shiftPenaltyAlt;
   }

   public void setShiftPenalty(double shiftPenalty) {
      if (shiftPenalty < 0.0D) {
         this.shiftPenaltyAlt = 3.0D;
      } else {
         this.shiftPenaltyAlt = shiftPenalty;
      }

   }

   /**
    * The value is never negative, since the setter replaces negative input with 3.0.
    */
   public double getReversalPenalty() {
      return this.reversalPenalty;
   }

   public void setReversalPenalty(double reversalPenalty) {
      if (reversalPenalty < 0.0D) {
         this.reversalPenalty = 3.0D;
      } else {
         this.reversalPenalty = reversalPenalty;
      }

   }

   @Nonnull
   public Owner getAssignmentMode() {
      return Owner.fromValue(this.assignmentMode);
   }

   public void setAssignmentMode(@Nonnull Owner assignmentMode) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      try {
         // The four listed modes are stored; the method returns right away when getSharedBuffers()
         // gives null.
         switch(assignmentMode) {
         case HORIZONTAL:
         case BOTH:
         case VERTICAL:
         case NONE:
            this.assignmentMode = (byte)assignmentMode.getValue();
            if (buffers == null) {
               return;
            }
            break;
         default:
            break;
         }
      } catch (IllegalArgumentException e) {
         // asException hands back the same exception, so it reaches the caller unchanged.
         throw asException(e);
      }

      // unknown modes fall back to NONE
      this.assignmentMode = (byte)Owner.NONE.getValue();
   }

   @Nonnull
   public RoutingStyle getRoutingStyle() {
      return RoutingStyle.fromValue(this.routingStyle);
   }

   public void setRoutingStyle(@Nonnull RoutingStyle routingStyle) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      try {
         // Values are compared as bytes, so any style with the same byte value as ORTHOGONAL,
         // OCTILINEAR or CURVED is accepted.
         if ((byte)routingStyle.getValue() == (byte)RoutingStyle.ORTHOGONAL.getValue()
                 || (byte)routingStyle.getValue() == (byte)RoutingStyle.OCTILINEAR.getValue()
                 || (byte)routingStyle.getValue() == (byte)RoutingStyle.CURVED.getValue()) {
            this.routingStyle = (byte)routingStyle.getValue();
            if (buffers == null) {
               return;
            }
         }

         // Reached for any other style, and the message carries its byte value.
         throw new IllegalArgumentException("Unknown routing style: " + (byte)routingStyle.getValue());
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }
   }

   @Nonnull
   public RouteMode getRoutingPolicy() {
      return RouteMode.fromValue(this.routingPolicy);
   }

   public void setRoutingPolicy(@Nonnull RouteMode routingPolicy) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      try {
         // Accepts ALWAYS, PATH_AS_NEEDED and SEGMENTS_AS_NEEDED, checked by byte value in the
         // same way as the routing style.
         if ((byte)routingPolicy.getValue() == (byte)RouteMode.ALWAYS.getValue()
                 || (byte)routingPolicy.getValue() == (byte)RouteMode.PATH_AS_NEEDED.getValue()
                 || (byte)routingPolicy.getValue() == (byte)RouteMode.SEGMENTS_AS_NEEDED.getValue()) {
            this.routingPolicy = (byte)routingPolicy.getValue();
            if (buffers == null) {
               return;
            }
         }

         throw new IllegalArgumentException("Unknown routing policy: " + (byte)routingPolicy.getValue());
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }
   }

   @Nonnull
   public CostWeights getPenaltySettings() {
      return this.penaltySettings;
   }

   public void setPenaltySettings(@Nonnull CostWeights penaltySettings) {
      try {
         // The explicit check is needed because @Nonnull is not enforced at run time.
         if (penaltySettings == null) {
            throw new IllegalArgumentException("penaltySettings must not be null");
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      // The reference is stored as given; only copyInto makes a separate copy.
      this.penaltySettings = penaltySettings;
   }

   public boolean isRoundTrip() {
      return this.roundTrip;
   }

   public void setRoundTrip(boolean roundTrip) {
      this.roundTrip = roundTrip;
   }

   /**
    * Null means no obstacle list is set.
    */
   @Nullable
   public List<Object> getObstacles() {
      return this.obstacles;
   }

   public void setObstacles(@Nullable List<Object> obstacles) {
      this.obstacles = obstacles;
   }

   public boolean isStrictMode() {
      return this.strictMode;
   }

   public void setStrictMode(boolean strictMode) {
      this.strictMode = strictMode;
   }

   public boolean isCurvedLinks() {
      return this.curvedLinks;
   }

   public void setCurvedLinks(boolean curvedLinks) {
      this.curvedLinks = curvedLinks;
   }

   public double getUturnSymmetry() {
      return this.uturnSymmetry;
   }

   /**
    * Allowed range is 0 to 1 inclusive: 1.0 is stored, 1.01 or -0.1 throws.
    */
   public void setUturnSymmetry(double uturnSymmetry) {
      try {
         if (uturnSymmetry < 0.0D) {
            throw new IllegalArgumentException("Curve u-turn symmetry must not be negative");
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      try {
         if (uturnSymmetry > 1.0D) {
            throw new IllegalArgumentException("Curve u-turn symmetry has to be less or equal to one");
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      this.uturnSymmetry = uturnSymmetry;
   }

   @Nonnull
   public Link getCurveStyleStart() {
      return Link.fromValue(this.curveStyleStart);
   }

   /**
    * Only KEEP_PORT and ORGANIC are accepted; the end-side setter applies the same rule.
    */
   public void setCurveStyleStart(@Nonnull Link curveStyleStart) {
      try {
         if ((byte)curveStyleStart.getValue() != (byte)Link.KEEP_PORT.getValue()
                 && (byte)curveStyleStart.getValue() != (byte)Link.ORGANIC.getValue()) {
            throw new IllegalArgumentException("Unknown curve connection style: " + (byte)curveStyleStart.getValue());
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      this.curveStyleStart = (byte)curveStyleStart.getValue();
   }

   @Nonnull
   public Link getCurveStyleEnd() {
      return Link.fromValue(this.curveStyleEnd);
   }

   public void setCurveStyleEnd(@Nonnull Link curveStyleEnd) {
      try {
         if ((byte)curveStyleEnd.getValue() != (byte)Link.KEEP_PORT.getValue()
                 && (byte)curveStyleEnd.getValue() != (byte)Link.ORGANIC.getValue()) {
            throw new IllegalArgumentException("Unknown curve connection style: " + (byte)curveStyleEnd.getValue());
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      this.curveStyleEnd = (byte)curveStyleEnd.getValue();
   }

   public double getOctilinearSegmentLength() {
      return this.octilinearSegmentLength;
   }

   /**
    * Zero is allowed; only negative lengths throw.
    */
   public void setOctilinearSegmentLength(double octilinearSegmentLength) {
      try {
         if (octilinearSegmentLength < 0.0D) {
            throw new IllegalArgumentException("The preferred octilinear segment length is negative: " + octilinearSegmentLength);
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      this.octilinearSegmentLength = octilinearSegmentLength;
   }

   public double getOctilinearSegmentRatio() {
      return this.octilinearSegmentRatio;
   }

   /**
    * Allowed range is 0 to 0.5 inclusive, so the default 0.3 passes and 0.6 throws.
    */
   public void setOctilinearSegmentRatio(double octilinearSegmentRatio) {
      try {
         if (octilinearSegmentRatio < 0.0D || octilinearSegmentRatio > 0.5D) {
            throw new IllegalArgumentException("The maximum octilinear segment ratio is negative or greater than 0.5: " + octilinearSegmentRatio);
         }
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }

      this.octilinearSegmentRatio = octilinearSegmentRatio;
   }

   @Nonnull
   public NodeState copy() {
      // A fresh instance with defaults is overwritten field by field through copyInto.
      NodeState copy = new NodeState();
      copyInto(this, copy);
      return copy;
   }

   /**
    * Copies every setting by calling the target's setters, so any value the source holds passes
    * the same checks again. Penalties come from getters that never return negatives, so no default
    * reset happens while copying.
    */
   static final void copyInto(NodeState source, NodeState target) {
      try {
         target.setBendPenalty(source.getBendPenalty());
         target.setCrossingPenalty(source.getCrossingPenalty());
         target.setShiftPenalty(source.getShiftPenalty());
         target.setReversalPenalty(source.getReversalPenalty());
         target.setAssignmentMode(source.getAssignmentMode());
         target.setRoutingStyle(source.getRoutingStyle());
         target.setRoutingPolicy(source.getRoutingPolicy());
         target.setStrictMode(source.isStrictMode());
         target.setCurvedLinks(source.isCurvedLinks());
         target.setUturnSymmetry(source.getUturnSymmetry());
         target.setCurveStyleStart(source.getCurveStyleStart());
         target.setCurveStyleEnd(source.getCurveStyleEnd());
         target.setOctilinearSegmentLength(source.getOctilinearSegmentLength());
         target.setOctilinearSegmentRatio(source.getOctilinearSegmentRatio());
         // The cost weights are duplicated with copy(), so the two states do not share one weights
         // object.
         target.setPenaltySettings(source.getPenaltySettings().copy());
         target.setRoundTrip(source.isRoundTrip());
         List obstacles;
         if (source.getObstacles() != null) {
            // A new list with the same elements, so adding to or removing from one list does not
            // change the other; null stays null.
            obstacles = new ArrayList(source.getObstacles());
         } else {
            obstacles = null;
         }

         target.setObstacles(obstacles);
      } catch (IllegalArgumentException e) {
         throw asException(e);
      }
   }

   /**
    * Returns its argument as it is, so every catch block rethrows the original exception.
    */
   private static IllegalArgumentException asException(IllegalArgumentException e) {
      return e;
   }
}
