package layout.routing;

import javax.annotation.Nonnull;

/**
 * Settings for the edge router.
 */
public class RouterSettings {
    
    private double minFirstSegmentLength = 10;
    
    private double minLastSegmentLength = 15;

    private double minLength = 20;
    
    private double minDistance = 10;

    private double minSlope = 0.2;
    
    private boolean straightRouting = false;
    
    private boolean preserveEdges = false;

    /**
     * Creates settings with a polyline routing style.
     */
    public RouterSettings() {
        // A new instance always starts with a polyline style without the extra flag; copy replaces
        // it afterwards.
        routingStyle = new RoutingStyle(EdgeStyle.POLYLINE, false);
    }

    /**
     * Create a copy of this object.
     * 
     * @return the copy
     */
    @Nonnull
    public RouterSettings copy(){
        // Each value goes through its setter, so the copy keeps the range checks;
        // setRecursiveEdgeStyle throws when the bypass flag is set.
        RouterSettings rc = new RouterSettings();
        rc.setRoutingStyle(this.getRoutingStyle());
        rc.setMinDistance(this.getMinDistance());
        rc.setMinLength(this.getMinLength());
        rc.setMinSlope(this.getMinSlope());
        rc.setMinSegmentLength(this.getMinSegmentLength());
        rc.setMinFirstSegmentLength(this.getMinFirstSegmentLength());
        rc.setMinLastSegmentLength(this.getMinLastSegmentLength());
        rc.setStraightRouting(this.isStraightRouting());
        // The avoid overlap setting is copied as well.
        rc.setAvoidOverlap(this.isAvoidOverlap());
        rc.setPreserveEdges(this.isPreserveEdges());
        rc.setRecursiveEdgeStyle(this.getRecursiveEdgeStyle());
        return rc;
    }
        
    /**
     * Returns the copy of this descriptor that the layouter routes with: curved edges are routed
     * as polylines, the curves are fitted to their bends afterwards.
     */
    @Nonnull
    public RouterSettings getRoutingStyleValue() {
        final RouterSettings rc = copy();
        final RoutingStyle style = getRoutingStyle();
        final RoutingStyle routed = new RoutingStyle(EdgeStyle.POLYLINE, style.isCurveShortcuts());
        if (style.getEdgeStyle() != EdgeStyle.CURVED) {
            routed.setEdgeStyle(style.getEdgeStyle());
        }
        rc.setRoutingStyle(routed);
        return rc;
    }

    /**
     * Returns the minimum length of first segments.
     *
     * @return the minimum length of first segments
     */
    public double getMinFirstSegmentLength() {
        return minFirstSegmentLength;
    }
    
    /**
     * Sets the minimum length of first segments.
     *
     * @param length
     *            the length to set; must be non-negative
     */
    public void setMinFirstSegmentLength(double length) {
        // Zero is allowed; negative values are rejected and leave the old value.
        if (length < 0)
            throw new IllegalArgumentException("Minimum first segment length must be non-negative: " + length);
        minFirstSegmentLength = length;
    }

    /**
     * Returns the minimum length of last segments.
     *
     * @return the minimum length of last segments
     */
    public double getMinLastSegmentLength() {
        return minLastSegmentLength;
    }
    
    /**
     * Sets the minimum length of last segments.
     *
     * @param length
     *            the length to set; must be non-negative
     */
    public void setMinLastSegmentLength(double length) {
        if (length < 0)
            throw new IllegalArgumentException("Minimum last segment length must be non-negative: " + length);
        minLastSegmentLength = length;
    }

    /**
     * Returns the minimum length.
     * 
     * @return the minimum length
     */
    public double getMinLength() {
        return minLength;
    }
    
    /**
     * Sets the minimum length.
     *
     * @param length
     *            the length to set; must be non-negative
     */
    public void setMinLength(double length) {
        if (length < 0)
            throw new IllegalArgumentException("Minimum length must be non-negative: " + length);
        minLength = length;
    }

    /**
     * Returns the minimum distance.
     * 
     * @return the minimum distance
     */
    public double getMinDistance() {
        return minDistance;
    }

    /**
     * Sets the minimum distance.
     * 
     * @param distance
     *            the minimum distance to set; must be non-negative
     */
    public void setMinDistance(double distance) {
        if (distance < 0)
            throw new IllegalArgumentException("Minimum distance must be non-negative: " + distance);
        minDistance = distance;
    }
    
    /**
     * Returns the minimum slope of edge segments.
     * 
     * @return the minimum slope of edge segments
     */
    public double getMinSlope() {
        return minSlope;
    }
    
    /**
     * Sets the minimum slope of edge segments.
     * 
     * @param slope
     *            the minimum slope; must be non-negative
     */
    public void setMinSlope(double slope) {
        // Zero is allowed, which permits flat segments.
        if (slope < 0)
            throw new IllegalArgumentException("Negative minimum slope: " + slope);
        minSlope = slope;
    }
    
    /**
     * Returns whether edges should be routed in straight lines. The default
     * is {@code false}.
     * 
     * @return {@code true} to route edges in straight lines
     */
    public boolean isStraightRouting() {
        return straightRouting;
    }
    
    /**
     * Sets whether edges should be routed in straight lines.
     * 
     * @param straight
     *            {@code true} to route edges in straight lines
     */
    public void setStraightRouting(boolean straight) {
        straightRouting = straight;
    }
    
    /**
     * Returns whether edge routings may be kept. The default is
     * {@code false}.
     * 
     * @return {@code true} if edge routings may be kept
     */
    public boolean isPreserveEdges() {
        return preserveEdges;
    }
    
    /**
     * Sets whether edge routings may be kept.
     * 
     * @param preserve
     *            {@code true} to allow preserving edge routings
     */
    public void setPreserveEdges(boolean preserve) {
        preserveEdges = preserve;
    }
    
    /**
     * Returns the routing style.
     * 
     * @return the routing style
     */
    @Nonnull
    public RoutingStyle getRoutingStyle() {
		return routingStyle;
	}
    
    /**
     * Sets the routing style. By default a polyline routing style is used.
     * 
     * @param style the routing style to use; must not be {@code null}
     */
	public void setRoutingStyle(@Nonnull RoutingStyle style) {
		// The annotation alone does not stop null at run time, so the check is kept.
		if (style == null) {
			throw new IllegalArgumentException("Routing style must not be null");
		}
		
		this.routingStyle = style;
	}

	/**
	 * Set in the constructor, so it is never null after construction.
	 */
	private RoutingStyle routingStyle;
    
	/**
	 * Independent of minLength even though both default to 20.
	 */
	private double minSegmentLength = 20; 

    /**
     * Returns the minimum segment length.
     * 
     * @return the minimum segment length
     */
	public double getMinSegmentLength() {
		return minSegmentLength;
	}
 
    /**
     * Sets the minimum segment length.
     * 
     * @param length
     *            the length to set; must be non-negative
     */
	public void setMinSegmentLength(double length) {
        if (length < 0)
            throw new IllegalArgumentException("Minimum length must be non-negative: " + length);
        minSegmentLength = length;
	}
	
	/**
	 * Stored as the numeric value and turned back into the style on each read.
	 */
	private int recursiveEdgeStyle = RecursiveEdgeStyle.OFF.getValue();
	
	/**
	 * Returns the recursive edge style.
	 */
	@Nonnull
	public RecursiveEdgeStyle getRecursiveEdgeStyle() {
		return RecursiveEdgeStyle.fromValue(recursiveEdgeStyle);
	}
	
	/**
	 * Sets the recursive edge style.
	 * 
	 * @param style the recursive edge style
	 */
	public void setRecursiveEdgeStyle(@Nonnull RecursiveEdgeStyle style) {
		boolean bypass = LayoutFlags.bypassEnabled();
		// Only these three styles are stored; any other style throws without changing the value.
		switch (style) {
		case OFF:
		case DIRECTED:
		case UNDIRECTED:
			recursiveEdgeStyle = style.getValue();
			// With the bypass flag set, the style is still stored but the call then throws.
			if (!bypass)
				return;
			break;
		default:
			break;
		}
		throw new IllegalArgumentException("Unknown recursive edge style: " + style.getValue());
	}
	
	/**
	 * Returns whether overlaps are avoided. The default is {@code false}.
	 */
	public boolean isAvoidOverlap() {
	    return avoidOverlap;
	}

    /**
     * Sets whether overlaps are avoided.
     */
	public void setAvoidOverlap(boolean value) {
	    this.avoidOverlap = value;
	}

	private boolean avoidOverlap = false;
}
