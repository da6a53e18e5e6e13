package app.layout;

import A.A.A.C.L.penalty.Settings;
import app.graph2.Key;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Holds the edge-bundling settings: strength and quality, each limited to [0,1], and a default
 * descriptor that is never null.
 */
public class Keys {
   @Nonnull
   public static final Key<LayoutFlags> EDGE_BUNDLE_DESCRIPTOR_KEY = new Key<LayoutFlags>(LayoutFlags.class, Keys.class, "EdgeBundling", "EdgeBundleDescriptorDpKey");

   /** The port constraint (an EdgeLabel) of each edge's source end. */
   @Nonnull
   public static final Key<EdgeLabel> SOURCE_PORT_CONSTRAINT_KEY = new Key<EdgeLabel>(EdgeLabel.class, Keys.class, "PortConstraintKeys", "SourcePortConstraintDpKey");

   /** The port constraint (an EdgeLabel) of each edge's target end. */
   @Nonnull
   public static final Key<EdgeLabel> TARGET_PORT_CONSTRAINT_KEY = new Key<EdgeLabel>(EdgeLabel.class, Keys.class, "PortConstraintKeys", "TargetPortConstraintDpKey");

   /** The port candidates (a Collection) of each edge's source end. */
   @Nonnull
   public static final Key<Collection> SOURCE_PORT_KEY = new Key<Collection>(Collection.class, Keys.class, "PortCandidate", "SourcePortCandidateListDpKey");

   /** The port candidates (a Collection) of each edge's target end. */
   @Nonnull
   public static final Key<Collection> TARGET_PORT_KEY = new Key<Collection>(Collection.class, Keys.class, "PortCandidate", "TargetPortCandidateListDpKey");

   /** The id of the group that each edge's source end belongs to; ends of one group share their port. */
   @Nonnull
   public static final Key<Object> SOURCE_GROUP_KEY = new Key<Object>(Object.class, Keys.class, "PortConstraintKeys", "SourceGroupIdDpKey");

   /** The id of the group that each edge's target end belongs to. */
   @Nonnull
   public static final Key<Object> TARGET_GROUP_KEY = new Key<Object>(Object.class, Keys.class, "PortConstraintKeys", "TargetGroupIdDpKey");

   /** The port group id of each edge's source end: the key that the routing search reads. */
   @Nonnull
   public static final Key<Object> SOURCE_PORT_GROUP = Settings.SOURCE_PORT_GROUP_KEY;

   /** The port group id of each edge's target end: the key that the routing search reads. */
   @Nonnull
   public static final Key<Object> TARGET_PORT_GROUP = Settings.TARGET_PORT_GROUP_KEY;

   /** The port group of the source ends, as the label postprocessing reads it. */
   @Nonnull
   public static final Key<Object> PRIMARY_KEY = SOURCE_PORT_GROUP;

   /** The port group of the target ends, as the label postprocessing reads it. */
   @Nonnull
   public static final Key<Object> SECONDARY_KEY = TARGET_PORT_GROUP;

   /** The node bounds data of each node, as the curve routing pass reads it. */
   @Nonnull
   public static final Key<Object> NODE_BOUNDS = new Key<Object>(Object.class, Keys.class, "CurveRouting", "NodeBoundsDpKey");

   /** The node costs data of each node, as the curve routing pass reads it. */
   @Nonnull
   public static final Key<Object> NODE_COSTS = new Key<Object>(Object.class, Keys.class, "CurveRouting", "NodeCostsDpKey");

   /**
    * Per-edge route values that EdgeRouter2 hands, while it splits edges at group borders, to the
    * last segment of a split edge only (with Attribute.TARGET_ROUTE).
    */
   public static final Key<Object> SOURCE_ROUTE = new Key<Object>(Object.class, Keys.class, "EdgeRouting", "SourceRouteDpKey");
   public static final Key<Object> REVERSE_ROUTE = new Key<Object>(Object.class, Keys.class, "EdgeRouting", "ReverseRouteDpKey");

   /** The items of a FilterableList, its secondary items and the collection its flags are written to. */
   public static final Key<Boolean> FILTERS = new Key<Boolean>(Boolean.class, Keys.class, "FilterableList", "FiltersDpKey");
   public static final Key<Boolean> SECONDARY_FILTERS = new Key<Boolean>(Boolean.class, Keys.class, "FilterableList", "SecondaryFiltersDpKey");
   public static final Key<Object> EXTRAS = new Key<Object>(Object.class, Keys.class, "FilterableList", "ExtrasDpKey");

   private double strength;
   private double quality;
   private LayoutFlags defaultDescriptor;

   public Keys() {
      strength = 0.95d;
      quality = 0.5d;
      defaultDescriptor = new LayoutFlags();
   }

   /**
    * Calls this() first so the default descriptor exists; either setter throws if its value is
    * outside [0,1].
    */
   public Keys(double strength, double qual) {
      this();
      setStrength(strength);
      setQuality(qual);
   }


   public double getQuality() {
      return quality;
   }

   /**
    * Both ends are allowed, so 0 and 1 are valid; anything outside throws and leaves the old
    * value.
    */
   public void setQuality(double quality) {
      if (quality < 0 || quality > 1) {
         throw new IllegalArgumentException("Bundling quality must be within [0,1].");
      }
      this.quality = quality;
   }


   public double getStrength() {
      return strength;
   }

   public void setStrength(double strength) {
      if (strength < 0 || strength > 1) {
         throw new IllegalArgumentException("Invalid bundling strength.\n Value needs to be within [0,1].");
      }
      this.strength = strength;
   }


   @Nonnull
   public LayoutFlags getDefaultDescriptor() {
      return defaultDescriptor;
   }

   /**
    * Rejects null at runtime as well, so getDefaultDescriptor() can keep its non-null contract.
    */
   public void setDefaultDescriptor(@Nonnull LayoutFlags defaultDescriptor) {
      if (defaultDescriptor == null) {
         throw new IllegalArgumentException("Default descriptor may not be null");
      }
      this.defaultDescriptor = defaultDescriptor;
   }
}
