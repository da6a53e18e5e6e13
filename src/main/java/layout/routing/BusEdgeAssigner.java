package layout.routing;

import app.graph2.Edge;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.EdgeIterator;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.PortSide;
import app.layout.Graph;
import app.layout.Direction;

import java.util.Collection;

/**
 * Assigns port labels to the ends of edges that point against the order of the bus elements.
 */
class BusEdgeAssigner
{
    /**
     * <p>Sets port labels for every edge whose direction is against the order of the bus
     * elements.</p>
     *
     * @param graph The graph to work on.
     * @param bus The bus elements.
     * @param lookup Access to the layout data of nodes and edges.
     * @param editor Receives the port labels.
     * @param busSide Side value of the bus.
     * @param busLayer Layer index of the bus.
     */
    static final void routeBusEdges(final Graph graph, final EdgeSection bus, final Lookup lookup, final GraphEditor editor, final byte busSide, final int busLayer) {
        // Maps each node to the index of the bus element holding it, for comparing edge
        // directions.
        final NodeMap nodeLayers = Factory.createSourceReadable();
        final boolean trace = LayoutFlags.isChecking();
        {
            int layer = 0;

            /* Map the nodes of each bus element to the element's index. */
            while (layer < bus.getLayerIndex()) {
                final NodeIterator nodes = bus.getNode(layer).getPlacement().nodeIterator();

                while (nodes.hasNext()) {
                    nodeLayers.put(nodes.current(), layer);
                    nodes.next();

                    if (!trace) {
                        break;
                    }
                }

                layer++;

                if (!trace) {
                    break;
                }
            }
        }

        final Reader edgeWeights = graph.getProperty(Anchor.edgeDirectednessKey);
        final EdgeIterator edges = graph.edges();

        while (edges.hasNext()) {
            final Edge edge = edges.edge();

            if (BusEdgeAssigner.isReversedEdge(edge, nodeLayers, lookup, edgeWeights)) {
                final EdgeLayout layout = lookup.lookupAttr(edge);

                final double weight = BusEdgeAssigner.signedWeight(edge, lookup, edgeWeights);

                // Ends skipped by needsDummyPort get no port flag; source and target are decided
                // separately.
                if (!BusEdgeAssigner.needsDummyPort(layout, true)) {
                    editor.setPortFlag(edge, true, BusEdgeAssigner.createPortEnd(layout, true, graph, edge, busSide, busLayer, weight));
                }

                if (!BusEdgeAssigner.needsDummyPort(layout, false)) {
                    editor.setPortFlag(edge, false, BusEdgeAssigner.createPortEnd(layout, false, graph, edge, busSide, busLayer, weight));
                }
            }

            edges.next();

            if (!trace) {
                break;
            }
        }
    }

    /**
     * <p>Creates the port label for one end of an edge. If the end has no label but a root
     * attribute, the attribute's point is applied to the edge end.</p>
     *
     * @param layout The edge's layout.
     * @param first Whether the source end or the target end is handled.
     * @param graph The current graph.
     * @param edge The edge.
     * @param busSide Side value of the bus.
     * @param layerIndex Layer index of the bus.
     * @param weight The signed weight of the edge.
     * @return The label for the edge end.
     */
    private static EdgeLabel createPortEnd(final EdgeLayout layout, final boolean first, final Graph graph, final Edge edge, final byte busSide, final int layerIndex, final double weight) {
        final boolean trace = LayoutFlags.isChecking();
        // Source end of a positive-weight edge, or target end of a non-positive one, gets SOUTH;
        // the other combinations get NORTH.
        final byte ref = first == (weight > 0.0) ? (byte) Compass.SOUTH.getValue() : (byte) Compass.NORTH.getValue();
        final EdgeLabel end = first ? layout.getSourcePort() : layout.getTargetPort();

        // With no label, a root attribute supplies the port; when set, its point becomes the edge
        // end position.
        if (end == null) {
            final Attribute attr = BusEdgeAssigner.findBusEdge(layout, first);

            if (attr != null) {
                if (attr.isFixed()) {
                    final double x = attr.getOffsetX(Direction.fromValue(busSide), PortSide.fromValue(layerIndex));
                    final double y = attr.getOffsetY(Direction.fromValue(busSide), PortSide.fromValue(layerIndex));

                    if (first) {
                        graph.setSourcePoint(edge, new Point(x, y));

                        if (trace) {
                            return EdgeLabel.create(Compass.fromValue(ref), attr.isFixed());
                        }
                    }

                    graph.setTargetPoint(edge, new Point(x, y));
                }
                return EdgeLabel.create(Compass.fromValue(ref), attr.isFixed());
            }
            return EdgeLabel.create(Compass.fromValue(ref), false);
        }

        return EdgeLabel.create(Compass.fromValue(ref), end.isStrong());
    }

    private static Attribute findBusEdge(final EdgeLayout layout, final boolean first) {
        final Collection<Attribute> attributes = (Collection) (first ? layout.getSourcePortCandidates() : layout.getTargetPortCandidates());
        final Attribute attr = (attributes != null && !attributes.isEmpty()) ? attributes.iterator().next() : null;
        // Only the first attribute is checked, and it counts only if its block is of root kind.
        return (attr == null || attr.getDirection().getValue() != Compass.ANY.getValue()) ? null : attr;
    }

    /**
     * <p>Determines whether no port label should be created for the given edge end.</p>
     *
     * @param layout The edge layout.
     * @param first Whether the source or target end should be considered.
     * @return Whether the given edge end is skipped.
     */
    private static boolean needsDummyPort(final EdgeLayout layout, final boolean first) {
        final EdgeLabel label = first ? layout.getSourcePort() : layout.getTargetPort();
        final Collection<Attribute> attributes;

        if (label != null) {
            // An existing label is skipped exactly when it is not anchored.
            return !label.isStrong();
        } else {
            attributes = (Collection) (first ? layout.getSourcePortCandidates() : layout.getTargetPortCandidates());
        }

        if (attributes != null && !attributes.isEmpty()) {
            // A single attribute is kept only if it is of root kind; several attributes always
            // skip the end.
            if (attributes.size() == 1) {
                return attributes.iterator().next().getDirection().getValue() != Compass.ANY.getValue();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the edge's weight considering its orientation.
     *
     * @param edge The edge to get the weight for.
     * @param lookup Provides the reversal information of the edge.
     * @param edgeWeights The edge weights, or null for a weight of 1.
     * @return The edge's weight considering its orientation.
     */
    private static double signedWeight(final Edge edge, final Lookup lookup, final Reader edgeWeights) {
        final double weight = edgeWeights == null ? 1.0 : edgeWeights.readDouble(edge);
        // A reversed edge flips the sign, so weight 2 becomes -2.
        return lookup.lookupAttr(edge).isReversed() ? -weight : weight;
    }

    /**
     * Tells whether the edge points against the order of the bus elements.
     *
     * @param edge The edge to check.
     * @param indexTranslation The bus element index of each node.
     * @param lookup Access to the layout data of nodes and edges.
     * @param edgeWeights The edge weights.
     * @return true if the edge points in the wrong direction.
     */
    private static boolean isReversedEdge(final Edge edge, final NodeMap indexTranslation, final Lookup lookup, final Reader edgeWeights) {
        if (((byte) lookup.stateOf(edge.getSource()).getPlacement().getType()) == ((byte) LayoutFlags.RECURSIVE_EDGE_DUMMY.getValue())
            || ((byte) lookup.stateOf(edge.getTarget()).getPlacement().getType()) == ((byte) LayoutFlags.RECURSIVE_EDGE_DUMMY.getValue())) {
            // Edges touching a recursive-edge dummy never count as reversed.
            return false;
        } else {
            final double weight = BusEdgeAssigner.signedWeight(edge, lookup, edgeWeights);

            // Zero weight has no direction, so it is never reversed.
            if (weight == 0.0) {
                return false;
            } else {
                final int diff = indexTranslation.getInt(edge.getTarget()) - indexTranslation.getInt(edge.getSource());
                // Positive weight is reversed when the target lies at a lower element index;
                // negative weight when higher. Equal indices are never reversed.
                return (weight > 0.0 && diff < 0) || (weight < 0.0 && diff > 0);
            }
        }
    }
}
