/*
 * Layers per-property overrides on top of another CostWeights. Each getter returns the value last
 * passed to its setter on this object, and otherwise asks the delegate, so unset properties follow
 * any later change in the delegate. Each property is held in a value field and a boolean flag
 * whose names differ from the property's: heading weight in width/hasWidth, time limit in
 * originX/hasOriginX, and so on. Once set, a flag is never cleared. copy produces another
 * LayeredParameters over the same delegate object, with the same flags and override values.
 */
package A.A.A.C.L.penalty;

class LayeredParameters extends CostWeights {

    /**
     * Source for every property whose flag is false. It must be non-null by the time such a getter
     * runs, or the call throws NullPointerException.
     */
    private CostWeights delegate;

    // Overrides
    private double width;
    /**
     * Each value field matters only while its has-flag is true. Before that it holds the default
     * 0.0, and no getter reads it.
     */
    private boolean hasWidth;
    private double height;
    private boolean hasHeight;
    private double depth;
    private boolean hasDepth;
    private double originX;
    private boolean hasOriginX;
    private double originY;
    private boolean hasOriginY;
    private double originZ;
    private boolean hasOriginZ;
    private double minX;
    private boolean hasMinX;
    private double minY;
    private boolean hasMinY;
    private double minZ;
    private boolean hasMinZ;
    private double maxX;
    private boolean hasMaxX;
    private double maxY;
    private boolean hasMaxY;
    private double maxZ;
    private boolean hasMaxZ;
    private double radius;
    private boolean hasRadius;
    private double weight;
    private boolean hasWeight;
    private double scale;
    private boolean hasScale;
    private double offset;
    private boolean hasOffset;
    private double lower;
    private boolean hasLower;
    private double upper;
    private boolean hasUpper;
    private double mean;
    private boolean hasMean;
    private double variance;
    private boolean hasVariance;
    private double tolerance;
    private boolean hasTolerance;

    /**
     * Starts with all flags false, so every getter first returns the delegate's value.
     */
    public LayeredParameters(CostWeights delegate) {
        this.delegate = delegate;
    }

    /**
     * Every getter here follows this pattern: a set flag returns the local value, a clear flag
     * forwards the call. For example, after setHeadingWeight(2.5) this returns 2.5 whatever the
     * delegate holds.
     */
    @Override
    public double getHeadingWeight() {
        return hasWidth ? width : delegate.getHeadingWeight();
    }

    /**
     * A setter is the only way to turn an override on, and no method here turns one off. A set
     * property therefore stops tracking the delegate for the life of this object, and of copies
     * made after the call.
     */
    @Override
    public void setHeadingWeight(double width) {
        this.width = width;
        this.hasWidth = true;
    }

    @Override
    public double getLengthWeight() {
        return hasHeight ? height : delegate.getLengthWeight();
    }

    @Override
    public void setLengthWeight(double height) {
        this.height = height;
        this.hasHeight = true;
    }

    @Override
    public double getSmoothness() {
        return hasDepth ? depth : delegate.getSmoothness();
    }

    @Override
    public void setSmoothness(double depth) {
        this.depth = depth;
        this.hasDepth = true;
    }

    @Override
    public double getTimeLimit() {
        return hasOriginX ? originX : delegate.getTimeLimit();
    }

    @Override
    public void setTimeLimit(double originX) {
        this.originX = originX;
        this.hasOriginX = true;
    }

    @Override
    public double getMaxTime() {
        return hasOriginY ? originY : delegate.getMaxTime();
    }

    @Override
    public void setMaxTime(double originY) {
        this.originY = originY;
        this.hasOriginY = true;
    }

    @Override
    public double getSteerCost() {
        return hasOriginZ ? originZ : delegate.getSteerCost();
    }

    @Override
    public void setSteerCost(double originZ) {
        this.originZ = originZ;
        this.hasOriginZ = true;
    }

    /**
     * Accel cost lives in minX, while minY and minZ hold curve and pivot cost, and maxX, maxY and
     * maxZ hold turn, grid step and offset cost. When changing one property, keep its getter and
     * setter on the same pair of fields.
     */
    @Override
    public double getAccelCost() {
        return hasMinX ? minX : delegate.getAccelCost();
    }

    @Override
    public void setAccelCost(double minX) {
        this.minX = minX;
        this.hasMinX = true;
    }

    @Override
    public double getTurnCost() {
        return hasMaxX ? maxX : delegate.getTurnCost();
    }

    @Override
    public void setTurnCost(double maxX) {
        this.maxX = maxX;
        this.hasMaxX = true;
    }

    @Override
    public double getCurveCost() {
        return hasMinY ? minY : delegate.getCurveCost();
    }

    @Override
    public void setCurveCost(double minY) {
        this.minY = minY;
        this.hasMinY = true;
    }

    @Override
    public double getGridStep() {
        return hasMaxY ? maxY : delegate.getGridStep();
    }

    @Override
    public void setGridStep(double maxY) {
        this.maxY = maxY;
        this.hasMaxY = true;
    }

    @Override
    public double getPivotCost() {
        return hasMinZ ? minZ : delegate.getPivotCost();
    }

    @Override
    public void setPivotCost(double minZ) {
        this.minZ = minZ;
        this.hasMinZ = true;
    }

    @Override
    public double getOffsetCost() {
        return hasMaxZ ? maxZ : delegate.getOffsetCost();
    }

    @Override
    public void setOffsetCost(double maxZ) {
        this.maxZ = maxZ;
        this.hasMaxZ = true;
    }

    @Override
    public double getBoundaryCost() {
        return hasRadius ? radius : delegate.getBoundaryCost();
    }

    @Override
    public void setBoundaryCost(double radius) {
        this.radius = radius;
        this.hasRadius = true;
    }

    @Override
    public double getLaneCost() {
        return hasWeight ? weight : delegate.getLaneCost();
    }

    @Override
    public void setLaneCost(double weight) {
        this.weight = weight;
        this.hasWeight = true;
    }

    @Override
    public double getSpeedCost() {
        return hasScale ? scale : delegate.getSpeedCost();
    }

    @Override
    public void setSpeedCost(double scale) {
        this.scale = scale;
        this.hasScale = true;
    }

    /**
     * Max nodes is stored and returned as a double, like every other property in this class.
     */
    @Override
    public double getMaxNodes() {
        return hasOffset ? offset : delegate.getMaxNodes();
    }

    @Override
    public void setMaxNodes(double offset) {
        this.offset = offset;
        this.hasOffset = true;
    }

    @Override
    public double getGoalRadius() {
        return hasLower ? lower : delegate.getGoalRadius();
    }

    @Override
    public void setGoalRadius(double lower) {
        this.lower = lower;
        this.hasLower = true;
    }

    @Override
    public double getHeuristicWeight() {
        return hasUpper ? upper : delegate.getHeuristicWeight();
    }

    @Override
    public void setHeuristicWeight(double upper) {
        this.upper = upper;
        this.hasUpper = true;
    }

    @Override
    public double getSideMargin() {
        return hasMean ? mean : delegate.getSideMargin();
    }

    @Override
    public void setSideMargin(double mean) {
        this.mean = mean;
        this.hasMean = true;
    }

    @Override
    public double getReverseCost() {
        return hasVariance ? variance : delegate.getReverseCost();
    }

    @Override
    public void setReverseCost(double variance) {
        this.variance = variance;
        this.hasVariance = true;
    }

    @Override
    public double getStopPenalty() {
        return hasTolerance ? tolerance : delegate.getStopPenalty();
    }

    @Override
    public void setStopPenalty(double tolerance) {
        this.tolerance = tolerance;
        this.hasTolerance = true;
    }

    /**
     * Builds the copy in two steps: newInstance gives a fresh object over the same delegate, then
     * the base fields, the flags and the override values are transferred. The copy's later setters
     * do not affect this object.
     */
    @Override
    public CostWeights copy() {
        // The cast holds because newInstance below returns a LayeredParameters. A subclass
        // overriding newInstance with another type would make this line throw ClassCastException.
        final LayeredParameters copy = (LayeredParameters) newInstance();
        CostWeights.copyInto(this, copy);
        // Flags are copied first so the copy forwards exactly the same set of properties to the
        // shared delegate as this object does.
        copy.hasWidth = hasWidth;
        copy.hasHeight = hasHeight;
        copy.hasDepth = hasDepth;
        copy.hasOriginX = hasOriginX;
        copy.hasOriginY = hasOriginY;
        copy.hasOriginZ = hasOriginZ;
        copy.hasMinX = hasMinX;
        copy.hasMaxX = hasMaxX;
        copy.hasMinY = hasMinY;
        copy.hasMaxY = hasMaxY;
        copy.hasMinZ = hasMinZ;
        copy.hasMaxZ = hasMaxZ;
        copy.hasRadius = hasRadius;
        copy.hasWeight = hasWeight;
        copy.hasScale = hasScale;
        copy.hasOffset = hasOffset;
        copy.hasLower = hasLower;
        copy.hasUpper = hasUpper;
        copy.hasMean = hasMean;
        copy.hasVariance = hasVariance;
        copy.hasTolerance = hasTolerance;
        // copyInto fills only CostWeights' own fields, so the values behind the flags are copied
        // here too; otherwise a copied override reads 0.
        copy.width = width;
        copy.height = height;
        copy.depth = depth;
        copy.originX = originX;
        copy.originY = originY;
        copy.originZ = originZ;
        copy.minX = minX;
        copy.maxX = maxX;
        copy.minY = minY;
        copy.maxY = maxY;
        copy.minZ = minZ;
        copy.maxZ = maxZ;
        copy.radius = radius;
        copy.weight = weight;
        copy.scale = scale;
        copy.offset = offset;
        copy.lower = lower;
        copy.upper = upper;
        copy.mean = mean;
        copy.variance = variance;
        copy.tolerance = tolerance;
        return copy;
    }

    /**
     * Passes the current delegate reference, so a copy and its source read unset properties from
     * one shared CostWeights instance.
     */
    @Override
    protected CostWeights newInstance() {
        return new LayeredParameters(delegate);
    }
}
