package app.bus.routing;

import app.layout.Attribute;
import app.layout.Block;
import app.layout.ChainLink;
import app.layout.Compass;
import app.layout.EdgeLabel2;
import app.diagram.core.layout.Graph;
import app.diagram.core.layout.PortConstraint;
import app.diagram.core.graph.Edge;
import app.diagram.core.graph.Node;
import app.graph2.Point;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Chooses candidate port sides for each end of an edge. Sources are tried in a fixed order (edge
 * lookup, edge port constraint, end-node lookup, layout orientation, defaults), and the first
 * non-null result wins.
 */
public class ConnectorRouter extends ChainLink {
    private final ArrayList defaultEdges;
    /**
     * Starts at NONE, so the orientation step in collectEdges is skipped until it is set to
     * HORIZONTAL or VERTICAL.
     */
    private byte orientation = (byte) EdgeCollector.NONE.getValue();
    private Reader leadingLookup;
    private Reader labelKey;
    private Reader leadingSpanLookup;
    private Reader targetPortKey;
    private Reader neighborLookup;

    private Collection<Object> collectEdges(Graph g, Edge e, boolean leading) {
        String mode = RoutingOptions.getMode();
        Collection<Object> items = null;

        // Candidates stored directly for the edge.
        Reader target = leading && mode != null ? this.leadingLookup : this.labelKey;
        if (target != null) {
            items = (Collection) target.read(e);
        } else {
            // Otherwise derive them from the edge's port constraint.
            target = leading && mode != null ? this.leadingSpanLookup : this.targetPortKey;
            if (target != null) {
                PortConstraint constraint = (PortConstraint) target.read(e);
                if (constraint != null) {
                    items = new ArrayList<>();
                    // A required constraint pins the candidate to the edge's stored end offset
                    // with weight 0.
                    int set = this.sidesMask(constraint.getSides());
                    Attribute candidate;
                    if (constraint.isRequired()) {
                        Point d;
                        if (leading) {
                            d = g.getSourceOffset(e);
                            if (mode == null) {
                                d = g.getTargetOffset(e);
                            }
                        } else {
                            d = g.getTargetOffset(e);
                        }
                        candidate = Attribute.create(d.x, d.y, Block.fromMask(set), 0.0D);
                        if (mode == null) {
                            candidate = Attribute.create(Block.fromMask(set));
                        }
                    } else {
                        candidate = Attribute.create(Block.fromMask(set));
                    }
                    items.add(candidate);
                }
            }
        }

        // The leading end is the first node and the other end is the second node.
        Node n1 = e.getFirstNode();
        Node n2 = e.getSecondNode();

        // Candidates stored for the end node.
        if (items == null) {
            Reader label = this.neighborLookup;
            if (label != null) {
                EdgeLabel2 value = (EdgeLabel2) label.read(leading ? n1 : n2);
                if (value != null) {
                    items = new ArrayList<>();
                    Iterator i$ = value.items();
                    while (i$.hasNext()) {
                        EdgeLabel2.Item i = (EdgeLabel2.Item) i$.next();
                        items.add(i.getValue());
                        if (mode == null) {
                            // without a mode only the first entry is taken
                            break;
                        }
                    }
                }
            }
        }

        // Candidates from the layout orientation.
        if (items == null) {
            if (this.orientation == (byte) EdgeCollector.HORIZONTAL.getValue() || this.orientation == (byte) EdgeCollector.VERTICAL.getValue()) {
                items = new ArrayList<>();
                // If the ends overlap on the relevant axis, items stays an empty list rather than
                // null. The later fallbacks are then skipped, and keepEdges falls back to
                // defaultEdges.
                if (this.orientation == (byte) EdgeCollector.VERTICAL.getValue() && !overlapsInX(g, e)) {
                    // When the second node comes earlier in order than the first, the leading end
                    // faces north and the other end faces south.
                    boolean sourceLeft = g.getOrder(n2) < g.getOrder(n1);
                    if (leading && sourceLeft || !leading && !sourceLeft) {
                        items.add(Attribute.create(Block.NORTH));
                        if (mode == null) {
                            items.add(Attribute.create(Block.SOUTH));
                        }
                    } else {
                        items.add(Attribute.create(Block.SOUTH));
                    }
                } else if (this.orientation == (byte) EdgeCollector.HORIZONTAL.getValue() && !overlapsInY(g, e)) {
                    boolean sourceLeftVert = g.getPosition(n1) > g.getPosition(n2);
                    if (leading && sourceLeftVert || !leading && !sourceLeftVert) {
                        items.add(Attribute.create(Block.WEST));
                        if (mode == null) {
                            items.add(Attribute.create(Block.EAST));
                        }
                    } else {
                        items.add(Attribute.create(Block.EAST));
                    }
                }
            }
        }

        if (items == null) {
            // This copies defaultEdges so that adding self-loop candidates never changes the
            // shared default list.
            items = new ArrayList<Object>(this.defaultEdges);
            if (e.isSelfLoop()) {
                // For a self-loop, candidates taken from the edges at that end's node are added to
                // the defaults.
                items.addAll(this.collectFromEdges(g.edgesOf(leading ? n1 : n2)));
            }
        }

        return this.keepEdges(items);
    }

    private int sidesMask(Compass sides) {
        String mode = RoutingOptions.getMode();
        // ANY and unknown side values map to all four sides.
        int all = Block.NORTH.getMask() | Block.EAST.getMask() | Block.SOUTH.getMask() | Block.WEST.getMask();
        switch (sides) {
            case NORTH:
                return mode != null ? Block.NORTH.getMask() : all;
            case EAST:
                return mode != null ? Block.EAST.getMask() : all;
            case SOUTH:
                return mode != null ? Block.SOUTH.getMask() : all;
            case WEST:
                return mode != null ? Block.WEST.getMask() : all;
            case ANY:
            default:
                return all;
        }
    }

    /**
     * Splits each candidate into one candidate per side it covers, in north, east, south, west
     * order. Position, fixed state and weight are kept. For example, a fixed NORTH|EAST candidate
     * at (3,4) with weight 1 becomes NORTH at (3,4) with weight 1 and EAST at (3,4) with weight 1.
     */
    private Collection<Object> keepEdges(Collection<Object> items) {
        String mode = RoutingOptions.getMode();
        Collection<Object> result = new ArrayList<>();

        if (items == null) {
            result = this.defaultEdges;
            if (mode != null) {
                return result;
            }
        }

        // Split each candidate into one candidate per side it covers.
        for (Attribute a : (Collection<Attribute>) (Collection) items) {
            int north = a.getBlock().getMask() & Block.NORTH.getMask();
            if (mode == null) {
                return north != 0 ? this.defaultEdges : result;
            }

            if (north == Block.NORTH.getMask()) {
                if (a.isFixed()) {
                    result.add(Attribute.create(a.getX(), a.getY(), Block.NORTH, a.getWeight()));
                } else {
                    result.add(Attribute.create(Block.NORTH, a.getWeight()));
                }
            }

            if ((a.getBlock().getMask() & Block.EAST.getMask()) == Block.EAST.getMask()) {
                if (a.isFixed()) {
                    result.add(Attribute.create(a.getX(), a.getY(), Block.EAST, a.getWeight()));
                } else {
                    result.add(Attribute.create(Block.EAST, a.getWeight()));
                }
            }

            if ((a.getBlock().getMask() & Block.SOUTH.getMask()) == Block.SOUTH.getMask()) {
                if (a.isFixed()) {
                    result.add(Attribute.create(a.getX(), a.getY(), Block.SOUTH, a.getWeight()));
                } else {
                    result.add(Attribute.create(Block.SOUTH, a.getWeight()));
                }
            }

            if ((a.getBlock().getMask() & Block.WEST.getMask()) == Block.WEST.getMask()) {
                if (a.isFixed()) {
                    result.add(Attribute.create(a.getX(), a.getY(), Block.WEST, a.getWeight()));
                } else {
                    result.add(Attribute.create(Block.WEST, a.getWeight()));
                }
            }
        }

        // An empty split returns the shared defaultEdges list itself, not a copy, so callers must
        // not modify it.
        if (result.isEmpty()) {
            result = this.defaultEdges;
        }

        return result;
    }
}
