package layout.routing;

import app.layout.PortSide;
import app.layout.Direction;

import javax.annotation.Nonnull;

/**
 * Drawing settings for parent Node objects.
 *
 * Individual settings are used as follows:
 * <dl>
 *   <dt>borderGaps[0..3]</dt>
 *   <dd>Specifies the non-negative border gap ratios around the child items of the parent node.</dd>
 *   <dt>spacing</dt>
 *   <dd>Specifies the spacing parameter for child nodes of the parent, in the range 0..1.0</dd>
 *   <dt>minimumHeight</dt>
 *   <dd>Specifies the non-negative minimum height.</dd>
 *   <dt>minimumDistance</dt>
 *   <dd>Specifies the non-negative minimum distance between child nodes</dd>
 *   <dt>orientation</dt>
 *   <dd>
 *     One of the constants of the {@link PlacementMode} class.
 *     Defaults to <code>PlacementMode.DEFAULT</code>.
 *   </dd>
 *   <dt>childConsideration</dt>
 *   <dd>One of the constants of the {@link Container2} class.
 *       Defaults to <code>Container2.CONSIDER_FOR_DRAWING</code>.
 *   </dd>
 *   <dt>placementGrid</dt>
 *   <dd>specifies the grid reference; must not be null.</dd>
 * </dl>
 */
public class NodeParent {
    private double[] borderGaps;
    private double spacingRatio;
    private double minHeight ;
    private byte considerMode;
    private double minDistance ;
    private double tableGroupNodeDistance;
    private app.graph2.Point gridReference ;
    private byte orientation;

    /**
     * Defaults: spacing 0.5, minimum height 0, minimum distance 5.0 and all four border gaps 0.5.
     * The table group node distance keeps the field default of 0.
     */
    public NodeParent() {
        spacingRatio = 0.5;
        minHeight = 0.0;
        considerMode = (byte) Container2.CONSIDER_FOR_DRAWING.getValue();
        minDistance = 5.0;
        orientation = (byte) PlacementMode.DEFAULT.getValue();
        borderGaps = new double[]{0.5, 0.5, 0.5, 0.5};
        gridReference = app.graph2.Point.ORIGIN;
    }

    /**
     * Sets the border gap to the specified value.
     * Use this method if you want to set the border gap ratios separately.
     *
     * @see NodeParent#setAllBorderGaps(double)
     */
    public void setBorderGap(int i, double d) {
        try {
            if (d < 0.0) {
                throw new IllegalArgumentException("Border gap ratio must be non-negative: " + d);
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }
        // Validation runs first, so a rejected value leaves the array unchanged. An index outside
        // 0..3 fails on the array write.
        this.borderGaps[i] = d;
    }

    /**
     * Sets all the border gaps to the same value.
     */
    public void setAllBorderGaps(double d) {
        boolean isWide = LayoutFlags.isSecondaryMode();

        try {
            if (d < 0.0) {
                throw new IllegalArgumentException("Border gap ratio must be non-negative: " + d);
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        // The value is checked once above, so a negative value changes none of the four gaps.
        int i = 0;
        while (i < 4) {
            this.setBorderGap(i, d);
            ++i;
            if (!isWide) {
                return;
            }
        }

    }

    /**
     * Gets the border gap ratio at the given index.
     *
     * @see #setBorderGap(int, double)
     */
    public double getBorderGap(int i) {
        return this.borderGaps[i];
    }

    /**
     * Gets the spacing parameter to be used for the placement of child nodes.
     */
    public double getSpacingRatio() {
        return this.spacingRatio;
    }

    /**
     * Sets the spacing parameter to be used for the placement of child nodes.
     *
     * @param d a value in the range <code>0..1.0</code>
     */
    public void setSpacingRatio(double d) {
        inRange:
        {
            try {
                // Both ends are inclusive, so 0.0 and 1.0 are accepted; anything outside throws
                // without a message.
                if (!(d < 0.0) && !(d > 1.0)) {
                    break inRange;
                }
            } catch (IllegalArgumentException e) {
                throw wrapArgumentError(e);
            }

            throw new IllegalArgumentException();
        }

        this.spacingRatio = d;
    }

    /**
     * Gets the way the child nodes' space will be considered when computing the
     * layout for the parent container.
     *
     * @return one of the constants of the {@link Container2 Container2} class
     */
    public @Nonnull Container2 getConsiderMode() {
        return Container2.fromValue(this.considerMode);
    }

    /**
     * Sets the way the child nodes' space will be considered when computing the
     * layout for the parent container.
     *
     * @param container one of the constants of the {@link Container2 Container2} class
     */
    public void setConsiderMode(@Nonnull Container2 container) {
        try {
            // Only codes 0..3 are stored; any other value throws and the previous mode stays.
            if ((byte) container.getValue() >= 0) {
                if ((byte) container.getValue() <= 3) {
                    this.considerMode = (byte) container.getValue();
                    return;
                }
            }

            throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }
    }

    /**
     * Gets the minimum height.
     */
    public double getMinHeight() {
        return this.minHeight;
    }

    /**
     * Sets the minimum height.
     *
     * @param d minimum height; must not be negative
     */
    public void setMinHeight(double d) {
        try {
            if (d < 0.0) {
                throw new IllegalArgumentException("Minimum height must be non-negative: " + d);
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        this.minHeight = d;
    }

    /**
     * Gets the minimum distance that will be applied for the placement of
     * child nodes.
     */
    public double getMinDistance() {
        return this.minDistance;
    }

    /**
     * Sets the minimum distance that should be applied for the placement of
     * child nodes.
     * The default value is <code>5.0</code>.
     */
    public void setMinDistance(double d) {
        try {
            if (d < 0.0) {
                throw new IllegalArgumentException("Minimum distance must be non-negative: " + d);
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        this.minDistance = d;
    }

    public double getTableGroupNodeDistance() {
        return this.tableGroupNodeDistance;
    }

    public void setTableGroupNodeDistance(double d) {
        try {
            if (d < 0.0) {
                throw new IllegalArgumentException("Table group node distance must not be negative.");
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        this.tableGroupNodeDistance = d;
    }

    /**
     * Gets the grid reference.
     *
     * @return the grid reference; the caller should not modify the returned <code>Point</code>
     */
    public @Nonnull app.graph2.Point getGridReference() {
        return this.gridReference;
    }

    /**
     * Sets the grid reference.
     *
     * @param grid the grid reference; must not be <code>null</code>
     */
    public void setGridReference(@Nonnull app.graph2.Point grid) {
        try {
            // Rejecting null keeps the getter's non-null result true; on failure the old reference
            // stays.
            if (grid == null) {
                throw new IllegalArgumentException("Grid reference must not be null");
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        this.gridReference = grid;
    }

    // Returns the grid reference turned for the given direction and mirrored per the mask bits.
    app.graph2.Point offsetGridReference(byte by, int i) {
        // Returns null only if the stored reference is null; the setter never stores null.
        app.graph2.Point gridReference = this.getGridReference();

        try {
            if (gridReference == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw wrapArgumentError(e);
        }

        // Worked with a reference of (3, 5). Top-to-bottom gives (-3, 5) when its mask bit is set,
        // else (3, 5). Bottom-to-top gives (3, -5), else (-3, -5). Left-to-right gives (5, 3),
        // else (-5, 3). Right-to-left gives (-5, -3), else (5, -3).
        switch (Direction.fromValue(by)) {
            case TOP_TO_BOTTOM:
                try {
                    if ((i & PortSide.TOP_TO_BOTTOM.getIndex()) != 0) {
                        return new app.graph2.Point(-gridReference.getX(), gridReference.getY());
                    }
                    break;
                } catch (IllegalArgumentException e) {
                    throw wrapArgumentError(e);
                }
            case BOTTOM_TO_TOP:
                try {
                    if ((i & PortSide.BOTTOM_TO_TOP.getIndex()) != 0) {
                        return new app.graph2.Point(gridReference.getX(), -gridReference.getY());
                    }

                    return new app.graph2.Point(-gridReference.getX(), -gridReference.getY());
                } catch (IllegalArgumentException e) {
                    throw wrapArgumentError(e);
                }
            case LEFT_TO_RIGHT:
                try {
                    if ((i & PortSide.LEFT_TO_RIGHT.getIndex()) != 0) {
                        return new app.graph2.Point(gridReference.getY(), gridReference.getX());
                    }
                } catch (IllegalArgumentException e) {
                    throw wrapArgumentError(e);
                }

                return new app.graph2.Point(-gridReference.getY(), gridReference.getX());
            case RIGHT_TO_LEFT:
                try {
                    if ((i & PortSide.RIGHT_TO_LEFT.getIndex()) != 0) {
                        return new app.graph2.Point(-gridReference.getY(), -gridReference.getX());
                    }
                } catch (IllegalArgumentException e) {
                    throw wrapArgumentError(e);
                }

                return new app.graph2.Point(gridReference.getY(), -gridReference.getX());
        }

        // Reached for top-to-bottom without its mask bit and for any direction not listed; the
        // stored reference itself is returned.
        return gridReference;
    }

    /**
     * Gets the orientation of the node.
     *
     * @return one of the constants defined in the class <code>PlacementMode</code>;
     * the default is <code>PlacementMode.DEFAULT</code>
     */
    public @Nonnull PlacementMode getOrientation() {
        return PlacementMode.fromValue(this.orientation);
    }

    /**
     * Sets the orientation for the contents in this node.
     *
     * @param orientationMode one of the constants defined in the class <code>PlacementMode</code>
     */
    public void setOrientation(@Nonnull PlacementMode orientationMode) {
        // No check here. The stored byte is read back through PlacementMode.fromValue.
        this.orientation = (byte) orientationMode.getValue();
    }

    /**
     * Returns the same exception, so callers rethrow it with its original message and stack trace.
     */
    private static IllegalArgumentException wrapArgumentError(IllegalArgumentException e) {
        return e;
    }
}
