/*
 * Holds the weights, costs and limits that a route search reads, with four shared presets built
 * from the defaults. Each setter replaces a negative value with that field's default, except the
 * three pre-router costs, which clamp a negative value to 0 instead. Nothing here combines the
 * values; each is stored and returned as is. copy builds a new instance through the overridable
 * newInstance and fills it with copyInto, so a subclass copies into its own type.
 */
package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

public class CostWeights {
    /**
     * Built with no setter calls, so it holds each field's initial value; like the other presets
     * it is one shared, mutable object, and copy gives an independent instance to change.
     */
    @Nonnull
    public static final CostWeights DEFAULT = new CostWeights();
    /**
     * CAUTIOUS, RELAXED and AGGRESSIVE are assigned in the static block below; only the fields set
     * there differ from DEFAULT.
     */
    @Nonnull
    public static final CostWeights CAUTIOUS;
    @Nonnull
    public static final CostWeights RELAXED;
    @Nonnull
    public static final CostWeights AGGRESSIVE;

    static {
        // The setters can run here although the DEFAULT_* constants are declared further down:
        // they are compile-time constants, so their values are fixed before any static code runs.
        // None of the values set is negative, so each is stored as given; RELAXED, for example,
        // keeps heading weight 2.0 and length weight 3.0 while smoothness becomes 5.0 and reverse
        // cost 10.0.
        CAUTIOUS = new CostWeights();
        CAUTIOUS.setLengthWeight(6.0);
        CAUTIOUS.setSmoothness(0.5);
        CAUTIOUS.setReverseCost(3.0);
        RELAXED = new CostWeights();
        RELAXED.setSmoothness(5.0);
        RELAXED.setReverseCost(10.0);
        AGGRESSIVE = new CostWeights();
        AGGRESSIVE.setLengthWeight(1.0);
        AGGRESSIVE.setHeadingWeight(100.0);
    }

    /**
     * The initial values equal the DEFAULT_* constants below, which the setters fall back to; the
     * two sets must be changed together to stay equal.
     */
    private double headingWeight = 2.0;
    private double lengthWeight = 3.0;
    private double sideMargin = 4.5;
    private double smoothness = 1.0;
    private double reverseCost = 7.0;
    private double stopPenalty = 50.0;

    private double timeLimit = 3000.0;
    private double maxTime = 60.0;

    private double lateralCost = 13.0;
    private double steerCost = 13.0;
    private double accelCost = 13.0;
    private double turnCost = 10.0;
    private double curveCost = 10.0;
    private double gridStep = 5.0;
    private double pivotCost = 6.0;
    private double offsetCost = 12.0;
    private double boundaryCost = 10.0;
    private double laneCost = 14.0;
    private double speedCost = 7.0;
    /**
     * A count kept as a double like every other value here; the setter only rejects negatives, so
     * a fractional value is stored as given.
     */
    private double maxNodes = 10000.0;
    private double goalRadius = 25.0;
    private double heuristicWeight = 9.0;
    /**
     * The pre-router's costs ({@link MazeRouter}): a step between cells of different node sets
     * (at most the heading weight), a side crossed by more links than the spacing fits, and a side
     * of an end that its port candidates do not allow. They are 0, so not charged, until set.
     */
    private double sharedCost;
    private double crowdingCost;
    private double fixedSideCost;

    /**
     * Package-visible, unlike the other defaults, which are private.
     */
    static final double DEFAULT_SIDE_MARGIN = 4.5;
    private static final double DEFAULT_HEADING_WEIGHT = 2.0;
    private static final double DEFAULT_LENGTH_WEIGHT = 3.0;
    private static final double DEFAULT_SMOOTHNESS = 1.0;
    private static final double DEFAULT_REVERSE_COST = 7.0;
    private static final double DEFAULT_STOP_PENALTY = 50.0;
    private static final double DEFAULT_TIME_LIMIT = 3000.0;
    private static final double DEFAULT_MAX_TIME = 60.0;
    private static final double DEFAULT_STEER_COST = 13.0;
    private static final double DEFAULT_ACCEL_COST = 13.0;
    private static final double DEFAULT_LATERAL_COST = 13.0;
    private static final double DEFAULT_TURN_COST = 10.0;
    private static final double DEFAULT_CURVE_COST = 10.0;
    private static final double DEFAULT_GRID_STEP = 5.0;
    private static final double DEFAULT_PIVOT_COST = 6.0;
    private static final double DEFAULT_OFFSET_COST = 12.0;
    private static final double DEFAULT_BOUNDARY_COST = 10.0;
    private static final double DEFAULT_LANE_COST = 14.0;
    private static final double DEFAULT_SPEED_COST = 7.0;
    private static final double DEFAULT_MAX_NODES = 10000.0;
    private static final double DEFAULT_GOAL_RADIUS = 25.0;
    private static final double DEFAULT_HEURISTIC_WEIGHT = 9.0;

    /**
     * Protected: outside the package and its subclasses, instances come only from the presets or
     * from copy.
     */
    protected CostWeights() {
    }

    public double getSideMargin() {
        return this.sideMargin;
    }

    public void setSideMargin(double margin) {
        // A negative margin falls back to 4.5, while 0 is kept: setSideMargin(-1) stores 4.5 and
        // setSideMargin(0) stores 0. The other setters down to setHeuristicWeight follow the same
        // rule with their own defaults.
        this.sideMargin = margin < 0.0 ? DEFAULT_SIDE_MARGIN : margin;
    }

    public double getHeadingWeight() {
        return this.headingWeight;
    }

    public void setHeadingWeight(double weight) {
        this.headingWeight = weight < 0.0 ? DEFAULT_HEADING_WEIGHT : weight;
    }

    public double getLengthWeight() {
        return this.lengthWeight;
    }

    public void setLengthWeight(double weight) {
        this.lengthWeight = weight < 0.0 ? DEFAULT_LENGTH_WEIGHT : weight;
    }

    public double getSmoothness() {
        return this.smoothness;
    }

    public void setSmoothness(double val) {
        this.smoothness = val < 0.0 ? DEFAULT_SMOOTHNESS : val;
    }

    public double getReverseCost() {
        return this.reverseCost;
    }

    public void setReverseCost(double val) {
        this.reverseCost = val < 0.0 ? DEFAULT_REVERSE_COST : val;
    }

    public double getStopPenalty() {
        return this.stopPenalty;
    }

    public void setStopPenalty(double val) {
        this.stopPenalty = val < 0.0 ? DEFAULT_STOP_PENALTY : val;
    }

    public double getTimeLimit() {
        return this.timeLimit;
    }

    public void setTimeLimit(double val) {
        this.timeLimit = val < 0.0 ? DEFAULT_TIME_LIMIT : val;
    }

    public double getLateralCost() {
        return this.lateralCost;
    }

    public void setLateralCost(double val) {
        this.lateralCost = val < 0.0 ? DEFAULT_LATERAL_COST : val;
    }

    public double getMaxTime() {
        return this.maxTime;
    }

    public void setMaxTime(double val) {
        this.maxTime = val < 0.0 ? DEFAULT_MAX_TIME : val;
    }

    public double getSteerCost() {
        return this.steerCost;
    }

    public void setSteerCost(double val) {
        this.steerCost = val < 0.0 ? DEFAULT_STEER_COST : val;
    }

    /** The weight of one bend: the turn cost. */
    public double getBendWeight() {
        // Has no field of its own, so setTurnCost also changes the bend weight, and copyInto
        // carries it along with turnCost.
        return getTurnCost();
    }

    public double getAccelCost() {
        return this.accelCost;
    }

    public void setAccelCost(double val) {
        this.accelCost = val < 0.0 ? DEFAULT_ACCEL_COST : val;
    }

    public double getTurnCost() {
        return this.turnCost;
    }

    public void setTurnCost(double val) {
        this.turnCost = val < 0.0 ? DEFAULT_TURN_COST : val;
    }

    public double getCurveCost() {
        return this.curveCost;
    }

    public void setCurveCost(double val) {
        this.curveCost = val < 0.0 ? DEFAULT_CURVE_COST : val;
    }

    public double getGridStep() {
        return this.gridStep;
    }

    public void setGridStep(double val) {
        this.gridStep = val < 0.0 ? DEFAULT_GRID_STEP : val;
    }

    public double getPivotCost() {
        return this.pivotCost;
    }

    public void setPivotCost(double val) {
        this.pivotCost = val < 0.0 ? DEFAULT_PIVOT_COST : val;
    }

    public double getOffsetCost() {
        return this.offsetCost;
    }

    public void setOffsetCost(double val) {
        this.offsetCost = val < 0.0 ? DEFAULT_OFFSET_COST : val;
    }

    public double getBoundaryCost() {
        return this.boundaryCost;
    }

    public void setBoundaryCost(double val) {
        this.boundaryCost = val < 0.0 ? DEFAULT_BOUNDARY_COST : val;
    }

    public double getLaneCost() {
        return this.laneCost;
    }

    public void setLaneCost(double val) {
        this.laneCost = val < 0.0 ? DEFAULT_LANE_COST : val;
    }

    public double getSpeedCost() {
        return this.speedCost;
    }

    public void setSpeedCost(double val) {
        this.speedCost = val < 0.0 ? DEFAULT_SPEED_COST : val;
    }

    public double getMaxNodes() {
        return this.maxNodes;
    }

    public void setMaxNodes(double val) {
        this.maxNodes = val < 0.0 ? DEFAULT_MAX_NODES : val;
    }

    public double getGoalRadius() {
        return this.goalRadius;
    }

    public void setGoalRadius(double radius) {
        this.goalRadius = radius < 0.0 ? DEFAULT_GOAL_RADIUS : radius;
    }

    public double getHeuristicWeight() {
        return this.heuristicWeight;
    }

    public void setHeuristicWeight(double weight) {
        this.heuristicWeight = weight < 0.0 ? DEFAULT_HEURISTIC_WEIGHT : weight;
    }

    public double getSharedCost() {
        return this.sharedCost;
    }

    public void setSharedCost(double val) {
        // Unlike the setters above, a negative value becomes 0 rather than a default: -3 stores 0,
        // and 2.5 stores 2.5. setCrowdingCost and setFixedSideCost work the same way.
        this.sharedCost = Math.max(0.0, val);
    }

    public double getCrowdingCost() {
        return this.crowdingCost;
    }

    public void setCrowdingCost(double val) {
        this.crowdingCost = Math.max(0.0, val);
    }

    public double getFixedSideCost() {
        return this.fixedSideCost;
    }

    public void setFixedSideCost(double val) {
        this.fixedSideCost = Math.max(0.0, val);
    }

    @Nonnull
    public CostWeights copy() {
        // newInstance is overridable, so a subclass's copy is of its own type; copyInto fills only
        // the fields declared here.
        CostWeights clone = this.newInstance();
        CostWeights.copyInto(this, clone);
        return clone;
    }

    /**
     * Reads through the public getters, so a subclass that overrides one copies the overridden
     * value into the plain field of the target.
     */
    static final void copyInto(CostWeights source, CostWeights target) {
        // Assigns fields directly, so setter fallbacks are not applied again; every weight field
        // is copied.
        target.headingWeight = source.getHeadingWeight();
        target.lengthWeight = source.getLengthWeight();
        target.smoothness = source.getSmoothness();
        target.timeLimit = source.getTimeLimit();
        target.maxTime = source.getMaxTime();
        target.lateralCost = source.getLateralCost();
        target.steerCost = source.getSteerCost();
        target.accelCost = source.getAccelCost();
        target.turnCost = source.getTurnCost();
        target.curveCost = source.getCurveCost();
        target.gridStep = source.getGridStep();
        target.pivotCost = source.getPivotCost();
        target.offsetCost = source.getOffsetCost();
        target.boundaryCost = source.getBoundaryCost();
        target.laneCost = source.getLaneCost();
        target.speedCost = source.getSpeedCost();
        target.maxNodes = source.getMaxNodes();
        target.goalRadius = source.getGoalRadius();
        target.heuristicWeight = source.getHeuristicWeight();
        target.sideMargin = source.getSideMargin();
        target.reverseCost = source.getReverseCost();
        target.stopPenalty = source.getStopPenalty();
        // The three pre-router costs are copied too, so a copy keeps them even while they are
        // still 0.
        target.sharedCost = source.getSharedCost();
        target.crowdingCost = source.getCrowdingCost();
        target.fixedSideCost = source.getFixedSideCost();
    }

    @Nonnull
    protected CostWeights newInstance() {
        return new CostWeights();
    }
}
