/*
 * Layers per-property overrides over a base NodeState. Each setter stores its value and raises a
 * matching has-flag; each getter returns the stored value while that flag is set and otherwise
 * asks the delegate on every call. Enum properties are held as their byte value and rebuilt
 * through fromValue. Penalty settings work differently: they are never delegated but are held in
 * this object's own LayeredParameters, built in the constructor from the base's weights.
 */
package A.A.A.C.L.penalty;

import java.util.List;

import javax.annotation.Nonnull;

import app.graph2.SlotNode;
import app.layout.Link;
import app.bus.routing.Owner;
import app.bus.routing.RouteMode;

class OverrideParams extends NodeState {
    /**
     * The base state that is read for every property whose flag is unset. It is set only in the
     * constructor.
     */
    private NodeState delegate;
    /**
     * Field names do not follow the properties they back: this field holds the bend penalty
     * override.
     */
    private double distanceOverride;
    private boolean hasDistanceOverride;

    /**
     * Holds the crossing penalty override.
     */
    private double penaltyOverride;
    private boolean hasPenaltyOverride;

    /**
     * Holds the shift penalty override.
     */
    private double costOverride;
    private boolean hasCostOverride;

    /**
     * Holds the reversal penalty override.
     */
    private double limitOverride;
    private boolean hasLimitOverride;

    /**
     * Holds the assignment mode as the byte value of an Owner.
     */
    private byte typeOverride;
    private boolean hasTypeOverride;

    /**
     * Holds the routing style as its byte value.
     */
    private byte shapeOverride;
    private boolean hasShapeOverride;

    /**
     * Holds the octilinear segment length override.
     */
    private double widthOverride;
    private boolean hasWidthOverride;

    /**
     * Holds the octilinear segment ratio override.
     */
    private double heightOverride;
    private boolean hasHeightOverride;

    /**
     * Holds the strict mode override.
     */
    private boolean enabledOverride;
    private boolean hasEnabledOverride;

    /**
     * Holds the curved links override.
     */
    private boolean flagOverride;
    private boolean hasFlagOverride;

    /**
     * Holds the u-turn symmetry override.
     */
    private double marginOverride;
    private boolean hasMarginOverride;

    /**
     * Assigned in the constructor and in setPenaltySettings; getPenaltySettings returns this
     * object itself.
     */
    private LayeredParameters routeSettings;

    /**
     * Holds the round trip override.
     */
    private boolean activeOverride;
    private boolean hasActiveOverride;

    /**
     * Holds the obstacle list exactly as it was passed to setObstacles.
     */
    private List<Object> itemsOverride;
    private boolean hasItemsOverride;

    /**
     * Holds the routing policy as the byte value of a RouteMode.
     */
    private byte anchorOverride;
    private boolean hasAnchorOverride;

    /**
     * Holds the curve style at the start as the byte value of a Link.
     */
    private byte startOverride;
    private boolean hasStartOverride;

    /**
     * Holds the curve style at the end as the byte value of a Link.
     */
    private byte endOverride;
    private boolean hasEndOverride;

    /**
     * Derives this layer's penalty settings from the base: a LayeredParameters is duplicated
     * through copy, and any other settings object is wrapped in a new LayeredParameters.
     */
    public OverrideParams(NodeState base) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();
        delegate = base;
        CostWeights weights = base.getPenaltySettings();

        if (weights instanceof LayeredParameters) {
            routeSettings = (LayeredParameters) weights.copy();

            if (buffers == null) {
                return;

            }
        }

        routeSettings = new LayeredParameters(weights);
    }

    /**
     * @see NodeState#getBendPenalty()
     */
    @Override
    public double getBendPenalty() {
        // After setBendPenalty(3.0) this returns 3.0 whatever the base holds; before any set, it
        // returns the base's value at the time of the call.
        return (hasDistanceOverride) ? distanceOverride : delegate.getBendPenalty();
    }

    /**
     * @see NodeState#setBendPenalty(double)
     */
    @Override
    public void setBendPenalty(double value) {
        distanceOverride = value;
        // Once raised, a flag stays raised; no method in this class clears an override.
        hasDistanceOverride = true;
    }

    /**
     * @see NodeState#getCrossingPenalty()
     */
    @Override
    public double getCrossingPenalty() {
        return (hasPenaltyOverride) ? penaltyOverride : delegate.getCrossingPenalty();
    }

    /**
     * @see NodeState#setCrossingPenalty(double)
     */
    @Override
    public void setCrossingPenalty(double value) {
        penaltyOverride = value;
        hasPenaltyOverride = true;
    }

    /**
     * @see NodeState#getShiftPenalty()
     */
    @Override
    public double getShiftPenalty() {
        return (hasCostOverride) ? costOverride : delegate.getShiftPenalty();
    }

    /**
     * @see NodeState#setShiftPenalty(double)
     */
    @Override
    public void setShiftPenalty(double value) {
        costOverride = value;
        hasCostOverride = true;
    }

    /**
     * @see NodeState#getReversalPenalty()
     */
    @Override
    public double getReversalPenalty() {
        return (hasLimitOverride) ? limitOverride : delegate.getReversalPenalty();
    }

    /**
     * @see NodeState#setReversalPenalty(double)
     */
    @Override
    public void setReversalPenalty(double value) {
        limitOverride = value;
        hasLimitOverride = true;
    }

    /**
     * @see NodeState#getAssignmentMode()
     */
    @Override
    @Nonnull
    public Owner getAssignmentMode() {
        // The stored byte is turned back into an Owner, so calling setAssignmentMode and then this
        // getter yields the constant with the same value.
        return Owner.fromValue((hasTypeOverride) ? typeOverride : (byte) delegate.getAssignmentMode().getValue());
    }

    /**
     * @see NodeState#setAssignmentMode(Owner)
     */
    @Override
    public void setAssignmentMode(@Nonnull Owner value) {
        typeOverride = (byte) value.getValue();
        hasTypeOverride = true;
    }

    /**
     * @see NodeState#getRoutingStyle()
     */
    @Override
    @Nonnull
    public RoutingStyle getRoutingStyle() {
        return RoutingStyle.fromValue((hasShapeOverride) ? shapeOverride : (byte) delegate.getRoutingStyle().getValue());
    }

    /**
     * @see NodeState#setRoutingStyle(RoutingStyle)
     */
    @Override
    public void setRoutingStyle(@Nonnull RoutingStyle value) {
        shapeOverride = (byte) value.getValue();
        hasShapeOverride = true;
    }

    /**
     * @see NodeState#getOctilinearSegmentLength()
     */
    @Override
    public double getOctilinearSegmentLength() {
        return (hasWidthOverride) ? widthOverride : delegate.getOctilinearSegmentLength();
    }

    /**
     * @see NodeState#setOctilinearSegmentLength(double)
     */
    @Override
    public void setOctilinearSegmentLength(double value) {
        widthOverride = value;
        hasWidthOverride = true;
    }

    /**
     * @see NodeState#getOctilinearSegmentRatio()
     */
    @Override
    public double getOctilinearSegmentRatio() {
        return (hasHeightOverride) ? heightOverride : delegate.getOctilinearSegmentRatio();
    }

    /**
     * @see NodeState#setOctilinearSegmentRatio(double)
     */
    @Override
    public void setOctilinearSegmentRatio(double value) {
        heightOverride = value;
        hasHeightOverride = true;
    }

    /**
     * @see NodeState#isStrictMode()
     */
    @Override
    public boolean isStrictMode() {
        return (hasEnabledOverride) ? enabledOverride : delegate.isStrictMode();
    }

    /**
     * @see NodeState#setStrictMode(boolean)
     */
    @Override
    public void setStrictMode(boolean value) {
        enabledOverride = value;
        hasEnabledOverride = true;
    }

    /**
     * @see NodeState#isCurvedLinks()
     */
    @Override
    public boolean isCurvedLinks() {
        return (hasFlagOverride) ? flagOverride : delegate.isCurvedLinks();
    }

    /**
     * @see NodeState#setCurvedLinks(boolean)
     */
    @Override
    public void setCurvedLinks(boolean value) {
        flagOverride = value;
        hasFlagOverride = true;
    }

    /**
     * @see NodeState#getUturnSymmetry()
     */
    @Override
    public double getUturnSymmetry() {
        return (hasMarginOverride) ? marginOverride : delegate.getUturnSymmetry();
    }

    /**
     * @see NodeState#setUturnSymmetry(double)
     */
    @Override
    public void setUturnSymmetry(double value) {
        marginOverride = value;
        hasMarginOverride = true;
    }

    /**
     * @see NodeState#getPenaltySettings()
     */
    @Override
    public CostWeights getPenaltySettings() {
        return routeSettings;
    }

    /**
     * @see NodeState#setPenaltySettings(CostWeights)
     */
    @Override
    public void setPenaltySettings(CostWeights value) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        // A LayeredParameters value is kept as the given object rather than copied as in the
        // constructor, so later changes to it are seen here; any other value is wrapped.
        if (value instanceof LayeredParameters) {
            routeSettings = (LayeredParameters) value;

            if (buffers == null) {
                return;

            }
        }

        routeSettings = new LayeredParameters(value);
    }

    /**
     * @see NodeState#isRoundTrip()
     */
    @Override
    public boolean isRoundTrip() {
        return (hasActiveOverride) ? activeOverride : delegate.isRoundTrip();
    }

    /**
     * @see NodeState#setRoundTrip(boolean)
     */
    @Override
    public void setRoundTrip(boolean value) {
        activeOverride = value;
        hasActiveOverride = true;
    }

    /**
     * @see NodeState#getObstacles()
     */
    @Override
    public List<Object> getObstacles() {
        // Returns the override list as stored, so callers see, and can change, the list passed to
        // setObstacles.
        return (hasItemsOverride) ? itemsOverride : delegate.getObstacles();
    }

    /**
     * @see NodeState#setObstacles(List)
     */
    @Override
    public void setObstacles(List<Object> value) {
        itemsOverride = value;
        hasItemsOverride = true;
    }

    /**
     * @see NodeState#getRoutingPolicy()
     */
    @Override
    @Nonnull
    public RouteMode getRoutingPolicy() {
        return RouteMode.fromValue((hasAnchorOverride) ? anchorOverride : (byte) delegate.getRoutingPolicy().getValue());
    }

    /**
     * @see NodeState#setRoutingPolicy(RouteMode)
     */
    @Override
    public void setRoutingPolicy(@Nonnull RouteMode value) {
        anchorOverride = (byte) value.getValue();
        hasAnchorOverride = true;
    }

    /**
     * @see NodeState#getCurveStyleStart()
     */
    @Override
    @Nonnull
    public Link getCurveStyleStart() {
        return Link.fromValue((hasStartOverride) ? startOverride : (byte) delegate.getCurveStyleStart().getValue());
    }

    /**
     * @see NodeState#setCurveStyleStart(Link)
     */
    @Override
    public void setCurveStyleStart(@Nonnull Link value) {
        startOverride = (byte) value.getValue();
        hasStartOverride = true;
    }

    /**
     * @see NodeState#getCurveStyleEnd()
     */
    @Override
    @Nonnull
    public Link getCurveStyleEnd() {
        return Link.fromValue((hasEndOverride) ? endOverride : (byte) delegate.getCurveStyleEnd().getValue());
    }

    /**
     * @see NodeState#setCurveStyleEnd(Link)
     */
    @Override
    public void setCurveStyleEnd(@Nonnull Link value) {
        endOverride = (byte) value.getValue();
        hasEndOverride = true;
    }

    /**
     * @see NodeState#copy()
     */
    @Override
    public NodeState copy() {
        // The copy wraps the same delegate, so its constructor rebuilds the penalty settings from
        // the delegate's weights before copyInto runs. The has-flags assigned below are then
        // carried over from this object.
        OverrideParams param = new OverrideParams(delegate);
        copyInto(this, param);
        param.hasDistanceOverride = this.hasDistanceOverride;
        param.hasPenaltyOverride = this.hasPenaltyOverride;
        param.hasCostOverride = this.hasCostOverride;
        param.hasLimitOverride = this.hasLimitOverride;
        param.hasTypeOverride = this.hasTypeOverride;
        param.hasShapeOverride = this.hasShapeOverride;
        param.hasEnabledOverride = this.hasEnabledOverride;
        param.hasActiveOverride = this.hasActiveOverride;
        param.hasItemsOverride = this.hasItemsOverride;
        param.hasStartOverride = this.hasStartOverride;
        param.hasEndOverride = this.hasEndOverride;
        param.hasAnchorOverride = this.hasAnchorOverride;
        param.hasHeightOverride = this.hasHeightOverride;
        param.hasWidthOverride = this.hasWidthOverride;

        return param;
    }

}
