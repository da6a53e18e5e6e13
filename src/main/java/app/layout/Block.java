package app.layout;

import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.GraphSnapshot;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.TypeKey2;
import app.graph2.Vector2D;

import javax.annotation.Nonnull;

/**
 * Preprocessor and postprocessor for edge labels.
 */
public class Block {

    static private final TypeKey2<StackLayout> defaultKey = StackLayout.ORIENTATION_KEY;
    
    static private final TypeKey2<StackLayout> preferredKey =
        new TypeKey2<StackLayout>(StackLayout.class, Block.class, "EdgeLabelOrientationSupport",
                "PreferredPlacementOrientationDpKey");
    
    /**
     * Holds an OrientationState for each context between updateLabel and restoreLabel.
     */
    private final GraphSnapshot stateMap;
    
    /**
     * Filled by applyLabelDescriptors and read by revertLabelDescriptors and resetLabel.
     */
    private final GraphSnapshot originalDescriptors;
    
    private boolean updating;
    

    // Constructors ----------------------------------------------------------

    public Block() {
        stateMap = new GraphSnapshot();
        originalDescriptors = new GraphSnapshot();
        updating = false;
    }
    
    
    // Private Methods -------------------------------------------------------

    /**
     * Returns the {@link Direction} of the given graph.
     * @param graph the graph to access.
     */
    private Direction getOrientation(final Graph graph) {
        // Used when the graph has no placement key.
        Direction orientation = Direction.TOP_TO_BOTTOM;
        final StackLayout placementKey = lookupPlacementKey(graph);
        if (placementKey != null) {
            orientation = placementKey.getOrientation();
        }
        return orientation;
    }

    /**
     * Returns <code>true</code>, if the placement key of the given
     * <code>graph</code> is mirrored, that is the corresponding flag returns
     * <code>true</code>; <code>false</code> otherwise.
     * @param graph the graph instance to access.
     */
    private boolean isMirrored(final Graph graph) {
        final StackLayout key = lookupPlacementKey(graph);
        // Only the flag for the key's own orientation counts as mirroring.
        return (key != null) && key.isFlagSetFor(key.getOrientation());
    }
    
    /**
     * Returns the placement flags for the given {@link Graph}. While a label
     * is being updated, the preferred key is consulted first.
     * @param graph the graph to access.
     * @return the corresponding flags as instance of {@link StackLayout}.
     */
    private StackLayout lookupPlacementKey(final Graph graph) {
        // The preferred key is consulted only while updateLabel runs; if it has no reader, the
        // default key is used.
        if (updating) {
            final Reader preferreds = graph.getReader(preferredKey);
            if (preferreds != null) {
                return (StackLayout) preferreds.read(graph);
            }
        }
        final Reader flags = graph.getReader(defaultKey);
        if (flags != null) {
            return (StackLayout) flags.read(graph);
        }
        return null;
    }

    
    // Public Methods --------------------------------------------------------

    /**
     * Traverses for each edge of the graph its label contexts and replaces
     * the descriptors of these labels by normalized copies. The normalized
     * descriptors can then be updated by the
     * {@link #updateLabel(Graph, ContextConfig, Alignment)} method. For
     * potential resets the originally set descriptors are stored in the 
     * {@link #originalDescriptors} map.
     * @param graph the {@link Graph} instance to access.
     * @see #originalDescriptors
     */
    public void applyLabelDescriptors(@Nonnull final Graph graph) {
        final Reader labelContexts = graph.getReader(PathKind.edgeLabelLayoutKey);
        if (labelContexts != null) {
            for (EdgeIterator it = graph.edges(); it.isValid(); it.next()) {
                final ContextConfig[] configs = (ContextConfig[]) 
                        labelContexts.read(it.currentEdge());
                if (configs != null) {
                    for (int i = 0; i < configs.length; i++) {
                        final ContextConfig context = configs[i];
                        final PathValue original = context.getDescriptor();
                        final PathValue normalized = adjustStyle(original);
                        // The original must be stored before the context's descriptor is replaced,
                        // or revertLabelDescriptors and resetLabel could not find it.
                        originalDescriptors.put(context, original);
                        context.setDescriptor(normalized);
                    }
                }
            }
        }
    }
    
    /**
     * Sets all descriptors of the edge labels back to the values stored by
     * the {@link #applyLabelDescriptors(Graph)} method.
     * @param graph the graph to access its labels.
     * @see #originalDescriptors
     * @see #applyLabelDescriptors(Graph)
     */
    public void revertLabelDescriptors(@Nonnull final Graph graph) {
        final Reader labelContexts = graph.getReader(PathKind.edgeLabelLayoutKey);
        if (labelContexts != null) {
            for (EdgeIterator it = graph.edges(); it.isValid(); it.next()) {
                final ContextConfig[] configs = (ContextConfig[])
                labelContexts.read(it.currentEdge());
                if (configs != null) {
                    for (int i = 0; i < configs.length; i++) {
                        final ContextConfig context = configs[i];
                        // Reads the values recorded by applyLabelDescriptors for each context.
                        final PathValue original = (PathValue) originalDescriptors.get(
                                context);
                        context.setDescriptor(original);
                    }
                }
            }
        }
    }
    
    /**
     * Updates the descriptor of the given label context for the specified
     * <code>side</code>. The quadrant, flow policy and angle of the new
     * descriptor are determined from the side, the graph's orientation and
     * its mirroring flags. Contexts that were already updated are skipped.
     * @param graph the graph to consider.
     * @param context the <code>ContextConfig</code> instance to update.
     * @param side the <code>Alignment</code> to determine the quadrant of
     * the label.
     */
    public void updateLabel(@Nonnull final Graph graph,
            @Nonnull final ContextConfig context, @Nonnull final Alignment side) {
        // A context is updated at most once until restoreLabel removes its entry, so repeated
        // calls for the same context leave its descriptor and shape untouched.
        if (!stateMap.containsKey(context)) {
            // While this flag is set, orientation and mirroring are read from the preferred key
            // before the default key, so this method and restoreLabel may see different
            // orientations.
            updating = true;
            final PathValue before = context.getDescriptor();
            final Alignment aSide = resolveSide(graph, side);
            // The stored descriptor is the context's own object, not a copy; resetLabel later
            // changes its style in place.
            stateMap.put(context, new OrientationState(before, aSide));
            PathValue descriptor = computeLabelPlacement(graph, adjustStyle(before), aSide);
            context.setDescriptor(descriptor);
            // Uses the side as passed, not the resolved one; the resolved side is only stored for
            // restoreLabel.
            applyPlacement(context, side);
            updating = false;
        }
    }
    
    /**
     * Normalizes the specified <code>PathValue</code>. For the given
     * <code>descriptor</code> the style, quadrant, flow policy, position
     * mode, rotation direction and span are each reduced to a single value
     * in a copy of the descriptor.
     * @param descriptor the <code>PathValue</code> instance to normalize.
     * @return the normalized <code>PathValue</code>.
     */
    /**
     * The descriptor a label's is replaced by while the labels are placed: the normalized one
     * ({@link #normalizeDescriptor(PathValue)}), which a subclass may adjust further.
     */
    protected @Nonnull PathValue adjustStyle(@Nonnull final PathValue descriptor) {
        return normalizeDescriptor(descriptor);
    }

    /** Same as {@link #applyLabelDescriptors(Graph)}. */
    public void init(@Nonnull final Graph graph) {
        applyLabelDescriptors(graph);
    }

    /** Same as {@link #updateLabel(Graph, ContextConfig, Alignment)}. */
    public void prepare(@Nonnull final Graph graph, @Nonnull final ContextConfig context, @Nonnull final Alignment side) {
        updateLabel(graph, context, side);
    }

    /** Same as {@link #restoreLabel(Graph, ContextConfig)}. */
    public void apply(@Nonnull final Graph graph, @Nonnull final ContextConfig context) {
        restoreLabel(graph, context);
    }

    /** Same as {@link #revertLabelDescriptors(Graph)}. */
    public void finish(@Nonnull final Graph graph) {
        revertLabelDescriptors(graph);
    }

    protected @Nonnull PathValue normalizeDescriptor(@Nonnull final PathValue descriptor) {
        // Normalize label style.
        final PathValue normalized = new PathValue(descriptor);
        // The checks run in order, so the first matching style wins, and a descriptor that matches
        // none of them becomes BELOW.
        if (descriptor.isCentered()) {
            normalized.setStyle(LabelStyle.CENTERED);
        } else if (descriptor.isLeading()) {
            normalized.setStyle(LabelStyle.LEADING);
        } else if (descriptor.isTrailing()) {
            normalized.setStyle(LabelStyle.TRAILING);
        } else if (descriptor.isAbove()) {
            normalized.setStyle(LabelStyle.ABOVE);
        } else {
            normalized.setStyle(LabelStyle.BELOW);
        }
        // Normalize label quadrant.
        if (descriptor.isNear()) {
            normalized.setQuadrant(LabelStyle.NEAR);
        } else if (descriptor.isFar()) {
            normalized.setQuadrant(LabelStyle.FAR);
        } else {
            // Neither near nor far falls back to MIDDLE.
            normalized.setQuadrant(LabelStyle.MIDDLE);
        }
        // Normalize label policy.
        if (descriptor.isFlowRelative()) {
            normalized.setFlowPolicy(FlowPolicy.RELATIVE_TO_EDGE_FLOW);
        } else if (descriptor.isLeftInNorth()) {
            normalized.setFlowPolicy(FlowPolicy.ABSOLUTE_WITH_LEFT_IN_NORTH);
        } else {
            // Anything that is neither flow-relative nor left-in-north is treated as
            // right-in-north.
            normalized.setFlowPolicy(FlowPolicy.ABSOLUTE_WITH_RIGHT_IN_NORTH);
        }
        // Normalize rotation of label position.
        if (descriptor.isPositionRelative()) {
            normalized.setPositionMode(PositionMode.RELATIVE_TO_EDGE_FLOW);
        } else {
            normalized.setPositionMode(PositionMode.ABSOLUTE);
        }
        // Set rotation direction.
        if (descriptor.isClockwise()) {
            normalized.setRotationDirection(RotationDirection.CLOCKWISE);
        } else {
            normalized.setRotationDirection(RotationDirection.COUNTER_CLOCKWISE);
        }
        // Normalize label span.
        if (descriptor.hasNoSpan()) {
            normalized.setSpan(Span.none);
        } else {
            // Every span other than "no span" collapses to semi.
            normalized.setSpan(Span.semi);
        }
        return normalized;
    }
    
    /**
     * Restores the descriptor of the specified label context to its 
     * state before updating it and transforms the offset of its shape.
     * @param graph the graph to consider.
     * @param context the <code>ContextConfig</code> instance to restore.
     */
    public void restoreLabel(@Nonnull final Graph graph, @Nonnull final ContextConfig context) {
        final Shape2 shape = context.getShape();
        final Point backup = shape.getAnchor();
        // Computed before the descriptor is restored and with the updating flag off, so only the
        // default key decides the transformation.
        final Point offset = transformOffset(graph, backup);
        final OrientationState backupState = (OrientationState) stateMap.get(context);
        if (backupState != null) {
            // applyPlacement reads the context's current descriptor, so the normalized copy must
            // be set first; the original is put back only afterwards.
            final PathValue normalized = normalizeDescriptor(backupState.descriptor);
            context.setDescriptor(normalized);
            applyPlacement(context, backupState.side);
            context.setDescriptor(backupState.descriptor);
            // Removing the entry lets a later updateLabel call handle this context again.
            stateMap.remove(context);
        }
        // The offset is written even when the context was never updated.
        context.getShape().setAnchor(offset.getX(), offset.getY());
    }

    private PathValue computeLabelPlacement(Graph graph, PathValue normalized, Alignment alignment) {
        final PathValue result = new PathValue(normalized);
        // Determine new quadrant.
        final byte quadrant = computeQuadrantCode(graph, normalized, alignment);
        result.setQuadrant(LabelStyle.fromCode(quadrant));
        // Determine new flow policy.
        result.setFlowPolicy(FlowPolicy.RELATIVE_TO_EDGE_FLOW);
        // Determine the angle.
        double angle = computeAngle(graph, normalized, alignment);
        // hasSideRotation is read from the normalized input, while the mirrored and flipped flags
        // are read from the copy.
        if (normalized.hasSideRotation()) {
            if (result.isSideRotationMirrored()) {
                // For example, an angle of PI/6 becomes 5*PI/6, and with the flip also applied it
                // becomes 11*PI/6. The result is not wrapped into [0, 2*PI).
                angle = Math.PI - angle;
            }
            if (result.isSideRotationFlipped()) {
                angle += Math.PI;
            }
        }
        result.setAngle(angle);
        // Determine position mode.
        result.setPositionMode(PositionMode.RELATIVE_TO_EDGE_FLOW);
        // Set rotation direction.
        result.setRotationDirection(RotationDirection.CLOCKWISE);
        // Determine span.
        result.setSpan(Span.none);
        return result;
    }

    /**
     * Computes the quadrant relative to the specified <code>Alignment</code>.
     * Thus the quadrant code obtained from the descriptor is manipulated 
     * dependent on the descriptor's flow policy and the given side as well as
     * the set flags for mirroring.
     * @param graph the graph to consider.
     * @param descriptor the <code>PathValue</code> instance to consider.
     * @param alignment the side of the label.
     * @return the new quadrant code.
     */
    private byte computeQuadrantCode(final Graph graph,
            final PathValue descriptor, final Alignment alignment) {
        byte result = (byte) descriptor.getQuadrant().getCode();
        if ((descriptor.isLeftInNorth() && (alignment == Alignment.DOWN || alignment == Alignment.LEFT)) ||
            (descriptor.isRightInNorth() && (alignment == Alignment.DOWN || alignment == Alignment.RIGHT))) {
            result = normalizeQuadrantCode(result);
        }
        // When both conditions hold, the mapping runs twice, the second time on the already mapped
        // code.
        if (isMirrored(graph)) {
            result = normalizeQuadrantCode(result);
        }
        return result;
    }

    private double computeAngle(Graph graph, PathValue descriptor, Alignment alignment) {
        // Calculate default angle based on side.
        double result = descriptor.getAngle();
        // A position-relative descriptor keeps its own angle whatever the side is; alignments not
        // listed below add nothing either.
        if (descriptor.isPositionRelative()) {
            result += 0.0;
        } else if (alignment == Alignment.RIGHT) {
            result += 0.0;
        } else if (alignment == Alignment.UP) {
            result += Math.PI / 2.0;
        } else if (alignment == Alignment.LEFT) {
            result += Math.PI;
        } else if (alignment == Alignment.DOWN) {
            result += Math.PI * (3.0 / 2.0);
        }
        // With angle 0 and side LEFT the sum is PI, which mirroring turns back into 0.
        if (isMirrored(graph)) {
            result = Math.PI - result;
        }
        return result;
    }

    /**
     * Maps the offset into the graph's orientation. Unmirrored LEFT_TO_RIGHT turns (3, 5) into (5,
     * -3); mirrored TOP_TO_BOTTOM turns it into (-3, 5).
     */
    private Point transformOffset(final Graph graph, final Point offset) {
        final Direction direction = getOrientation(graph);
        if (isMirrored(graph)) {
            switch (direction) {
            case TOP_TO_BOTTOM:
                return new Point(-offset.getX(), offset.getY());
            case LEFT_TO_RIGHT:
                return new Point(offset.getY(), offset.getX());
            case RIGHT_TO_LEFT:
                return new Point(-offset.getY(), -offset.getX());
            case BOTTOM_TO_TOP:
                return new Point(offset.getX(), -offset.getY());
            }
        } else {
            switch (direction) {
            case TOP_TO_BOTTOM:
                // Returns the same Point instance, not a copy.
                return offset;
            case LEFT_TO_RIGHT:
                return new Point(offset.getY(), -offset.getX());
            case RIGHT_TO_LEFT:
                return new Point(-offset.getY(), offset.getX());
            case BOTTOM_TO_TOP:
                return new Point(-offset.getX(), -offset.getY());
            }
        }
        // Reached only for orientation constants not listed above; the offset is then returned
        // unchanged.
        return offset;
    }

    /**
     * Resolves the given <code>Alignment</code> with respect to the
     * orientation of the graph and its mirroring flags.
     * @param graph the graph to consider.
     * @param alignment the <code>Alignment</code> to be considered.
     * @return the resolved <code>Alignment</code>.
     */
    private Alignment resolveSide(final Graph graph, final Alignment alignment) {
        // Mirroring swaps only horizontal sides, and it does so before the rotation for the
        // orientation is applied.
        final Alignment mirrorSide = isMirrored(graph) && alignment.isHorizontal() ?
                alignment.opposite() : alignment;
        switch (getOrientation(graph)) {
        case TOP_TO_BOTTOM:
            return mirrorSide;
        case LEFT_TO_RIGHT:
            return mirrorSide.turnRight();
        case RIGHT_TO_LEFT:
            return mirrorSide.turnLeft();
        case BOTTOM_TO_TOP:
            return mirrorSide.opposite();
        }
        // Orientations not listed above give null.
        return null;
    }
    
    /**
     * Maps the given <code>Alignment</code> for the given direction. The side
     * is mirrored first, if the given <code>PortSide</code> flags contain the
     * flag for the direction. Considering {@link Direction#TOP_TO_BOTTOM}, no
     * further mapping is performed, but it is done for any other
     * {@link Direction}.
     * @param side the <code>Alignment</code> to be mapped.
     * @param direction the direction to be considered.
     * @param portSide the or'ed combination of <code>PortSide</code>s.
     * @return the mapped <code>Alignment</code>.
     */
    static public final @Nonnull Alignment mapSideForFlags(@Nonnull final Alignment side,
            @Nonnull final Direction direction, @Nonnull final PortSide portSide) {
        // Same mapping as resolveSide, but mirroring is decided by the given port side flags
        // instead of the graph's placement key.
        final Alignment mirrorSide = hasFlag(direction, portSide) && side.isHorizontal() ?
                side.opposite() : side;
        switch (direction) {
        case TOP_TO_BOTTOM:
            return mirrorSide;
        case LEFT_TO_RIGHT:
            return mirrorSide.turnRight();
        case RIGHT_TO_LEFT:
            return mirrorSide.turnLeft();
        case BOTTOM_TO_TOP:
            return mirrorSide.opposite();
        }
        return null;
    }
    
    /**
     * Checks whether the specified flags contain or'ed flag for the given 
     * {@link Direction}.
     * @param direction the direction to consider.
     * @param portSide the or'ed sequence of port sides to match against.
     * @return <code>true</code> if the flag was found, or <code>false</code>.
     */
    static public final boolean hasFlag(@Nonnull final Direction direction,
            @Nonnull final PortSide portSide) {
        switch (direction) {
        case TOP_TO_BOTTOM:
            // True if the two indices share any bit, so a combined value matches every direction
            // whose bit it contains.
            return (PortSide.TOP_TO_BOTTOM.getIndex() 
                    & portSide.getIndex()) != 0;
        case LEFT_TO_RIGHT:
            return (PortSide.LEFT_TO_RIGHT.getIndex() 
                    & portSide.getIndex()) != 0;
        case RIGHT_TO_LEFT:
            return (PortSide.RIGHT_TO_LEFT.getIndex() 
                    & portSide.getIndex()) != 0;
        case BOTTOM_TO_TOP:
            return (PortSide.BOTTOM_TO_TOP.getIndex() 
                    & portSide.getIndex()) != 0;
        }
        return false;
    }
    
    /**
     * Maps the given quadrant <code>code</code> to the code of another
     * <code>LabelStyle</code> quadrant. Codes other than the two handled
     * ones map to the {@link LabelStyle#NEAR} quadrant.
     * @param code the quadrant code to map.
     * @return the mapped quadrant code.
     */
    private byte normalizeQuadrantCode(byte code) {
        // Only 64 and Byte.MIN_VALUE (-128) get their own targets; any other code, including an
        // unknown one, yields NEAR's code.
        switch (code) {
        case 64:
            return (byte) LabelStyle.MIDDLE.getCode();
        case Byte.MIN_VALUE:
            return (byte) LabelStyle.FAR.getCode();
        }
        return (byte) LabelStyle.NEAR.getCode();
    }
    
    /**
     * Applies the given placement flags to the <code>ContextConfig</code>. Now 
     * the direction of its shape is adjusted to correctly be 
     * placed at the specified <code>Alignment</code>.
     * @param context the <code>ContextConfig</code> instance to apply.
     * @param alignment the <code>Alignment</code> to be applied.
     */
    static public final void applyPlacement(@Nonnull final ContextConfig context, 
            @Nonnull final Alignment alignment) {
        // Reads the descriptor currently set on the context, so callers set the intended
        // descriptor before calling this.
        final Vector2D direction = computeRotationTransform(context.getDescriptor(), alignment);
        final Shape2 shape = context.getShape();
        shape.setUpVector(direction.getX(), 
                direction.getY());
        context.setShape(shape);
    }

    /**
     * Computes the direction <code>Vector2D</code> applied to the shape 
     * to correctly locate a <code>ContextConfig</code> instance.
     * @param descriptor the <code>PathValue</code> instance to access the flags.
     * @param alignment the <code>Alignment</code> to define the quadrant.
     * @return the corresponding direction <code>Vector2D</code>.
     */
    static public final @Nonnull Vector2D computeRotationTransform(
            @Nonnull final PathValue descriptor, 
            @Nonnull final Alignment alignment) {
        // Here DOWN adds PI/2 and UP adds 3*PI/2, the reverse of computeAngle, because rotationOf
        // measures clockwise from (0, -1).
        double rotationInitial = 0.0; // [rad]
        double angularOffset = 0.0; 
        if (descriptor.ignoresSide()) {
            rotationInitial += 0.0;
        } else if (Alignment.RIGHT.equals(alignment)) {
            rotationInitial += 0.0;
        } else if (Alignment.DOWN.equals(alignment)) {
            rotationInitial += 0.5 * Math.PI;
        } else if (Alignment.LEFT.equals(alignment)) {
            rotationInitial += Math.PI;
        } else if (Alignment.UP.equals(alignment)) {
            rotationInitial += 1.5 * Math.PI;
        }
        angularOffset = descriptor.getAngle();
        if (descriptor.hasSideRotation()) {
            if (descriptor.isSideRotationMirrored()) {
                // Unlike computeLabelPlacement, mirroring negates the offset and flipping
                // subtracts PI. PI/4 gives -PI/4, and with the flip -5*PI/4.
                angularOffset *= -1;
            }
            if (descriptor.isSideRotationFlipped()) {
                angularOffset -= Math.PI;
            }
        }
        return rotationOf(rotationInitial + angularOffset);
    }

    /** 
     * Provides the direction <code>Vector2D</code> for the specified 
     * <code>angle</code>. For <code>angle</code>s of zero, the <code>Vector2D</code>
     * is <code>(0, -1)</code>.
     * @param angle the angle to consider.
     * @return the corresponding direction vector.
     */
    static public final @Nonnull Vector2D rotationOf(final double angle) {
        // For example, PI/2 gives (1, about 0) and PI gives (about 0, 1).
        return new Vector2D(Math.sin(angle), -Math.cos(angle));
    }
    
    /**
     * Resets the style of the given <code>ContextConfig</code>'s descriptor
     * based on its original <code>PathValue</code>.
     * @param context the <code>ContextConfig</code> instance to reset.
     */
    public void resetLabel(@Nonnull final ContextConfig context) {
        final PathValue originalDescriptor = (PathValue) originalDescriptors.get(context);
        // resetLabel needs applyLabelDescriptors to have run on this context first.
        if (originalDescriptor == null) {
            throw new IllegalStateException("No original descriptor found.");
        }
        PathValue descriptor = context.getDescriptor();
        if (descriptor.isLeading()) {
            // LEADING becomes BELOW only when the original is below and not above. Every other
            // case, including both or neither, becomes ABOVE.
            if (originalDescriptor.isBelow() && !originalDescriptor.isAbove()) {
                descriptor.setStyle(LabelStyle.BELOW);
            } else {
                descriptor.setStyle(LabelStyle.ABOVE);
            }
        } else if (descriptor.isTrailing()) {
            // TRAILING becomes ABOVE only when the original is above and not below. Every other
            // case becomes BELOW.
            if (!originalDescriptor.isAbove() || originalDescriptor.isBelow()) {
                descriptor.setStyle(LabelStyle.BELOW);
            } else {
                descriptor.setStyle(LabelStyle.ABOVE);
            }
        }
        final OrientationState backupState = (OrientationState) stateMap.get(context);
        if (backupState != null) {
            // Copies the new style into the saved state so that a later restoreLabel brings it
            // back along with the rest of the descriptor.
            backupState.descriptor.setStyle(descriptor.getStyle());
        }
    }
    
      
    // Nested Types ----------------------------------------------------------

    /**
     * Holds the descriptor of a label before its update and the resolved
     * side of the label.
     */
    private static class OrientationState {
        
        /**
         * This is the context's descriptor itself, so changes to it show up when restoreLabel sets
         * it back.
         */
        final PathValue descriptor;
        
        final Alignment side;
        
        OrientationState(final PathValue descriptor, final Alignment side) {
            this.descriptor = descriptor;
            this.side = side;
        }
    }
    
}
