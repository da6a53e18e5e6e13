/*
 * Lays out a graph of nested groups level by level. A group with no edges of its own has its
 * contents moved into a lower level, which the wrapped layouter lays out alone, and that drawing
 * is then placed back inside the group. countLevels and countDescendants write each node's level
 * into a NodeMap. layoutGraph hides the whole graph and reinserts one level at a time for
 * super.layoutGraph, sizing that level's root group to the level's grid-centered box. It then
 * restores all nodes and edges and hands the lower levels to layoutLevel, from the highest down.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GridLayouter extends AbstractLayouter {

    /**
     * Hierarchy index of the graph being laid out, created at the start of layoutGraph and
     * disposed at its end; countLevels, countDescendants and isLinkedInside read it, so they may
     * only run in between.
     */
    private CollisionIndex layoutState;
    /**
     * Built with the group-node insets data key; its positionNode gives the box of a root group
     * around its children, which layoutGraph then grows onto the grid.
     */
    private PathNode edgeRouter = new FeatureFlags(GroupingDataKeys.GROUP_NODE_INSETS_KEY, null);

    public GridLayouter() {
        this((Layouter) null);
    }

    public GridLayouter(@Nullable Layouter layouter) {
        super(layouter);
    }

    /**
     * Writes a level for the nodes into graphHierarchy and returns the level count. Each group in
     * the reversed descendant list that passes the test below, and still has unassigned children,
     * opens a level holding them; what stays unassigned becomes one last level. Example: the root
     * holds an edge-free group G with a and b, plus a node c. If getChildren(null) yields G and c,
     * G opens level 0 for a and b, then G and c fill level 1, giving 2.
     */
    protected int countLevels(@Nonnull Graph graph, @Nonnull NodeMap graphHierarchy) {
        NodeList2 list = layoutState.getDescendants(layoutState.getRoot());
        String marker = Graph.getKey();
        // The walk order decides which group claims a node first, because countDescendants takes
        // only nodes that are still unassigned.
        list.reverse();

        NodeIterator nodes = graph.nodeIterator();
        while (nodes.hasNext()) {
            // -1 marks a node as unassigned; countDescendants claims only negative entries, so
            // every node has to start there.
            graphHierarchy.put(nodes.node(), -1);
            nodes.advance();
            if (marker == null) {
                break;
            }
        }

        int levels = 0;
        NodeIterator nodes1 = list.nodes();
        int found;

        while (true) {
            if (nodes1.hasNext()) {
                Node2 view = nodes1.node();
                found = layoutState.isGroupNode(view) ? 1 : 0;
                if (marker == null) {
                    break;
                }

                // A level opens only at a group node with no incoming or outgoing edges that still
                // has unassigned descendants and no edge of its own to a node inside it (isLinkedInside).
                if (found != 0 && layoutState.getEdgesGoingOut(view).isEmpty() && layoutState.getEdgesGoingIn(view).isEmpty() && !this.isLinkedInside(view) && this.countDescendants(graph, view, graphHierarchy, levels) > 0) {
                    ++levels;
                }

                nodes1.advance();
                if (marker != null) {
                    continue;
                }
            }

            // What is still unassigned below getChildren(null), including the groups that opened
            // the lower levels, goes into one more level with index levels; found is the number of
            // nodes claimed.
            found = this.countDescendants(graph, null, graphHierarchy, levels);
            break;
        }

        // That last level is counted only when it claimed a node, so no empty level is made.
        if (found > 0) {
            ++levels;
        }

        return levels;
    }

    /**
     * True where an edge of the group node ends at a node inside it: the group's level could not
     * be laid out alone, since the edge would join it to the next one.
     */
    private boolean isLinkedInside(@Nonnull Node2 group) {
        for (EdgeIterator it = group.edges(); it.ok(); it.next()) {
            if (layoutState.isDescendant(it.edge().opposite(group), group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives level current to each unassigned child of parent and recurses into unassigned group
     * children, returning how many nodes it claimed in total. An assigned child is skipped without
     * descending, since its unassigned descendants were claimed in the same call that claimed it.
     */
    int countDescendants(Graph graph, Node2 parent, NodeMap graphHierarchy, int current) {
        int levels = 0;
        String marker = Graph.getKey();
        NodeIterator nodes = layoutState.getChildren(parent).nodes();
        int level;

        while (nodes.hasNext()) {
            Node2 node = nodes.node();
            level = graphHierarchy.getInt(node);
            if (marker == null) {
                return level;
            }

            // unassigned nodes join the current level, together with their own children
            if (level < 0) {
                graphHierarchy.put(node, current);
                ++levels;
                if (layoutState.isGroupNode(node)) {
                    levels += this.countDescendants(graph, node, graphHierarchy, current);
                }
            }

            nodes.advance();
            if (marker == null) {
                break;
            }
        }

        return levels;
    }

    /**
     * An empty graph is left as it is and no layoutState is built. Every node needs a level from
     * countLevels, because the hierarchy value indexes the per-level arrays directly.
     */
    @Override
    public void layoutGraph(@Nonnull Graph graph) {
        String marker = Graph.getKey();

        if (graph.isEmpty()) {
            return;
        }

        this.layoutState = new CollisionIndex(graph);
        NodeMap nodeHierarchy = graph.createNodeMap();
        int levelCount = this.countLevels(graph, nodeHierarchy);
        // All four arrays are indexed by level; levelRoots and levelBounds stay null for a level
        // whose nodes have no parent at a higher level, such as the top one.
        NodeList2[] levelNodes = new NodeList2[levelCount];
        ElementSet[] levelEdges = new ElementSet[levelCount];
        Rect[] levelBounds = new Rect[levelCount];
        Node2[] levelRoots = new Node2[levelCount];
        int level = 0;

        while (true) {
            if (level < levelCount) {
                levelNodes[level] = new NodeList2();
                levelEdges[level] = new ElementSet();
                ++level;
                if (marker == null) {
                    break;
                }
                continue;
            }

            // group the edges by the level of their source and hide them
            EdgeIterator edges = graph.edgeIterator();
            while (true) {
                if (edges.hasNext()) {
                    Edge edge = edges.edge();
                    // An edge is filed under its source's level, so an edge between levels is
                    // shown and laid out together with its source's level.
                    levelEdges[nodeHierarchy.getInt(edge.getSource())].add(edge);
                    if (marker == null) {
                        break;
                    }
                    graph.removeEdge(edge);
                    edges.advance();
                    continue;
                }
                break;
            }

            // group the nodes by their level and hide them
            NodeIterator nodes = graph.nodeIterator();
            int added;
            while (true) {
                if (nodes.hasNext()) {
                    Node2 node = nodes.node();
                    added = levelNodes[nodeHierarchy.getInt(node)].add(node) ? 1 : 0;
                    if (marker == null) {
                        break;
                    }
                    graph.removeNode(nodes.node());
                    nodes.advance();
                    continue;
                }
                added = 0;
                break;
            }

            // The node loop leaves added at 0, which resets level to 0 for the layout pass.
            level = added;
            break;
        }

        NodeIterator pending = null;
        boolean restoring;

        levels:
        while (true) {
            if (level < levelCount) {
                pending = levelNodes[level].nodes();
                if (marker == null) {
                    restoring = true;
                    break;
                }

                // show the nodes and edges of this level and lay them out
                NodeIterator nodeIt = pending;
                while (true) {
                    if (nodeIt.hasNext()) {
                        graph.reinsertNode(nodeIt.node());
                        nodeIt.advance();
                        if (marker == null) {
                            break;
                        }
                        continue;
                    }

                    EdgeIterator edgeIt = levelEdges[level].edges();
                    while (true) {
                        if (edgeIt.hasNext()) {
                            graph.reinsertEdge(edgeIt.edge());
                            edgeIt.advance();
                            if (marker == null) {
                                break;
                            }
                            continue;
                        }
                        // Only this level's nodes and edges are visible here, so the core layouter
                        // arranges them alone.
                        super.layoutGraph(graph);
                        break;
                    }

                    nodeIt = graph.nodeIterator();
                    break;
                }

                // find the group node that stands for this level in the next one
                Node2 root;
                while (true) {
                    findRoot:
                    {
                        if (nodeIt.hasNext()) {
                            Node2 anchor = this.layoutState.getParent(nodeIt.node());
                            root = anchor;
                            if (marker == null) {
                                break;
                            }

                            // The root is the first parent at a higher level; a parent in this
                            // same level is a group laid out here together with its children.
                            if (root != null && nodeHierarchy.getInt(anchor) > level) {
                                levelRoots[level] = anchor;
                                if (marker != null) {
                                    break findRoot;
                                }
                            }

                            nodeIt.advance();
                            if (marker != null) {
                                continue;
                            }
                        }
                    }
                    root = levelRoots[level];
                    break;
                }

                if (root != null) {
                    // The root is hidden at this point, being in a higher level, while its
                    // children in this level are visible with their fresh coordinates.
                    Rectangle2 bounds = this.edgeRouter.positionNode(graph, levelRoots[level], this.layoutState.getChildren(levelRoots[level]));
                    // dx and dy shift the box center to the nearest grid point; both are 0 when
                    // the grid size is 0.
                    double dx = this.snapToGrid(bounds.getCenterX()) - bounds.getCenterX();
                    double dy = this.snapToGrid(bounds.getCenterY()) - bounds.getCenterY();

                    // grow the bounds so that their center lies on the grid
                    adjustX:
                    {
                        if (dx < 0.0D) {
                            // Growing one side by twice the shift moves the center by the shift
                            // and keeps the laid-out nodes inside: grid 10, x 13, width 20, center
                            // 23 and dx -3 give x 7, width 26, center 20.
                            bounds.setRect(bounds.getX() + 2.0D * dx, bounds.getY(), bounds.getWidth() - 2.0D * dx, bounds.getHeight());
                            if (marker != null) {
                                break adjustX;
                            }
                        }
                        if (dx > 0.0D) {
                            // With center 18 and dx 2 the width grows by 4 on the right, putting
                            // the center at 20.
                            bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth() + 2.0D * dx, bounds.getHeight());
                        }
                    }

                    adjustY:
                    {
                        if (dy < 0.0D) {
                            bounds.setRect(bounds.getX(), bounds.getY() + 2.0D * dy, bounds.getWidth(), bounds.getHeight() - 2.0D * dy);
                            if (marker != null) {
                                break adjustY;
                            }
                        }
                        if (dy > 0.0D) {
                            bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() + 2.0D * dy);
                        }
                    }

                    // The level was laid out in the group's box (insets and grid growth
                    // included), the box the root stands for in the next level.
                    levelBounds[level] = new Rect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
                    // The hidden root now has the level's size, so the next level's layout
                    // reserves room for the whole nested drawing.
                    graph.setSize(levelRoots[level], bounds.getWidth(), bounds.getHeight());
                }

                // hide this level again
                EdgeIterator hiddenEdges = levelEdges[level].edges();
                while (hiddenEdges.hasNext()) {
                    graph.removeEdge(hiddenEdges.edge());
                    hiddenEdges.advance();
                    if (marker == null) {
                        continue levels;
                    }
                    if (marker == null) {
                        break;
                    }
                }

                NodeIterator hiddenNodes = levelNodes[level].nodes();
                while (true) {
                    if (hiddenNodes.hasNext()) {
                        graph.removeNode(hiddenNodes.node());
                        hiddenNodes.advance();
                        if (marker == null) {
                            break;
                        }
                        continue;
                    }
                    ++level;
                    break;
                }

                if (marker != null) {
                    continue;
                }
            }

            level = 0;
            restoring = false;
            break;
        }

        // show all nodes again
        while (true) {
            // Alternates between loading one level's nodes into pending and reinserting them, so
            // nodes return level by level in ascending order.
            if (restoring) {
                NodeIterator nodeIt = pending;
                while (true) {
                    if (!nodeIt.hasNext()) {
                        ++level;
                        break;
                    }
                    graph.reinsertNode(nodeIt.node());
                    nodeIt.advance();
                    if (marker == null) {
                        break;
                    }
                    if (marker == null) {
                        ++level;
                        break;
                    }
                }
                if (marker != null) {
                    restoring = false;
                    continue;
                }
            } else if (level < levelCount) {
                pending = levelNodes[level].nodes();
                restoring = true;
                continue;
            }
            break;
        }

        // show all edges again
        int edgeLevel = 0;
        // Edges come back only after all nodes are visible, since an edge filed under its source's
        // level can end at a node of another level.
        while (edgeLevel < levelCount) {
            EdgeIterator edges = levelEdges[edgeLevel].edges();
            while (true) {
                if (!edges.hasNext()) {
                    ++edgeLevel;
                    break;
                }
                graph.reinsertEdge(edges.edge());
                edges.advance();
                if (marker == null) {
                    break;
                }
                if (marker == null) {
                    ++edgeLevel;
                    break;
                }
            }
            if (marker == null) {
                break;
            }
        }

        // Without a positive grid, each lower level gets its root's final center as target point.
        // Levels run from levelCount-2 down because a root lies in a higher level, which is then
        // already placed; the top level stays where the core layouter put it.
        if (this.getGridSize() <= 0.0D) {
            int i = levelCount - 2;
            while (i >= 0) {
                Node2 root1 = levelRoots[i];
                this.layoutLevel(graph, levelNodes[i], levelEdges[i], graph.getCenter(root1), levelBounds[i]);
                --i;
                if (marker == null) {
                    return;
                }
                if (marker == null) {
                    break;
                }
            }
            if (marker != null) {
                this.layoutState.dispose();
                graph.disposeNodeMap(nodeHierarchy);
                return;
            }
        }

        // place the levels at grid-aligned offsets from their bounds
        int i = levelCount - 2;
        while (i >= 0) {
            Node2 root1 = levelRoots[i];
            // The target point lies a grid multiple from the level box's corner, nearest to the
            // root center: box x 7, root center x 52 and grid 10 give snapToGrid(45) = 50 and x =
            // 57.
            double dx = this.snapToGrid(graph.getCenterX(root1) - levelBounds[i].getX());
            double dy = this.snapToGrid(graph.getCenterY(root1) - levelBounds[i].getY());
            double x = levelBounds[i].getX() + dx;
            double y = levelBounds[i].getY() + dy;
            this.layoutLevel(graph, levelNodes[i], levelEdges[i], new Point(x, y), levelBounds[i]);
            --i;
            if (marker == null) {
                return;
            }
            if (marker == null) {
                break;
            }
        }

        // Releases the index and the level map; the next call builds both anew.
        this.layoutState.dispose();
        graph.disposeNodeMap(nodeHierarchy);
    }

    /**
     * Rounds to the nearest multiple of the grid size, halves going up as Math.round does: with
     * grid 10, 25 maps to 30 and -25 to -20. A zero grid returns the value unchanged.
     */
    private double snapToGrid(double value) {
        double grid = this.getGridSize();
        if (grid == 0.0D) {
            return value;
        } else {
            long ipart = Math.round(value / grid);
            return (double)ipart * grid;
        }
    }
}
