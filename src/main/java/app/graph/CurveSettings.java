package app.graph;

/**
 * Distance, angle and smoothness settings for routing curved edges.
 */
public class CurveSettings {
   /**
    * The exterior edge-to-edge distance.
    */
   private double exteriorDistance = 10;

   /**
    * The circle distance.
    */
   private double circleDistance = 20.0;

   /**
    * The preferred angle, in the interval [0,45].
    */
   private double preferredAngle = 10;

   /**
    * The preferred curve length.
    */
   private double preferredCurveLength = 20;

   /**
    * How smooth the edge is, between 0 and 1.
    */
   private double smoothness = 0.7;

   /**
    * Whether the curve settings are enabled.
    */
   private boolean enabled = false;

   /**
    * @return the exteriorDistance
    */
   public double getExteriorDistance() {
      return exteriorDistance;
   }

   /**
    * @param exteriorDistance the exteriorDistance to set, must not be negative
    */
   public void setExteriorDistance(double exteriorDistance) {
      // Zero is accepted. NaN fails the comparison and is stored as given, which holds for every
      // range check in this class.
      if (exteriorDistance < 0)
         throw new IllegalArgumentException("Negative exterior edge-to-edge distance: " + exteriorDistance);
      this.exteriorDistance = exteriorDistance;
   }

   /**
    * @return the preferredAngle
    */
   public double getPreferredAngle() {
      return preferredAngle;
   }

   /**
    * @param preferredAngle the preferredAngle to set. Must be in the interval [0,45].
    */
   public void setPreferredAngle(double preferredAngle) {
      // Both ends are inclusive, so 0 and 45 are accepted. On failure the previous angle is kept.
      if ((preferredAngle < 0) || (preferredAngle > 45))
         throw new IllegalArgumentException("Preferred angle must be in the interval [0,45]");
      this.preferredAngle = preferredAngle;
   }

   /**
    * @return the preferred curve length.
    */
   public double getPreferredCurveLength() {
      return preferredCurveLength;
   }

   /**
    * @param preferredCurveLength the preferred curve length to set, must not be negative
    */
   public void setPreferredCurveLength(double preferredCurveLength) {
      // Zero is accepted; a rejected value leaves the previous length in place.
      if (preferredCurveLength < 0)
         throw new IllegalArgumentException("Negative preferred curve length: " + preferredCurveLength);
      this.preferredCurveLength = preferredCurveLength;
   }

   /**
    * @return the circleDistance
    */
   public double getCircleDistance() {
      return circleDistance;
   }

   /**
    * @param circleDistance the circle distance to set, must not be negative
    */
   public void setCircleDistance(double circleDistance) {
      // Zero is accepted; a rejected value leaves the default of 20 or the last valid distance.
      if (circleDistance < 0)
         throw new IllegalArgumentException("Circle distance must not be negative: " + circleDistance);
      this.circleDistance = circleDistance;
   }

   /**
    * @return how smooth the edge is
    */
   public double getSmoothness() {
      return smoothness;
   }

   /**
    * @param smoothness the smoothness to set, must be in the interval [0,1]
    */
   public void setSmoothness(double smoothness) {
      // 0 and 1 themselves are valid; values outside that range throw and leave the previous
      // smoothness in place.
      if ((smoothness < 0) || (smoothness > 1))
         throw new IllegalArgumentException("The smoothness must be between 0 and 1, both inclusive");
      this.smoothness = smoothness;
   }

   /**
    * @return whether the curve settings are enabled
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * @param enabled whether the curve settings are enabled
    */
   public void setEnabled(boolean enabled) {
      // The other settings keep their values whether this flag is on or off.
      this.enabled = enabled;
   }
}
