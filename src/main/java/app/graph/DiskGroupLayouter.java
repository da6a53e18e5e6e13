package app.graph;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.Graph;
import app.layout.TreeShape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the nodes of a graph on a disk: the first node in the middle, the others in groups on
 * rings around it, and the rings one node diagonal plus the least distance apart (or closer where
 * the nodes fit), and the nodes on a ring as far apart at least. The sequence mode orders the nodes (0: as the graph holds them, else by degree,
 * highest first, so that hubs lie inside), reversed when set. The partition mode groups them
 * (0: by their edge distance from the first node, one ring a distance; else each ring filled with
 * as many as fit). Strict rings hold no more than fit at their distance and pass the rest
 * outward; others widen. A compact disk takes each ring as close as its nodes allow. In the
 * ray-like tree shape every ring starts at the same angle; otherwise each ring starts half a
 * place further than the one inside. The disk keeps the mean center of the nodes.
 */
class DiskGroupLayouter {
    private double minDistance = 30;
    private boolean preferCompact;
    private boolean reverseOrder;
    private TreeShape treeShape = TreeShape.RAY_LIKE;
    private byte partitionMode;
    private byte sequenceMode;
    private boolean strict = true;
    private Guard groups = new Guard();
    private Point center = new Point(0, 0);
    private double radius;

    void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    void setPreferCompact(boolean preferCompact) {
        this.preferCompact = preferCompact;
    }

    void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    void setTreeShape(TreeShape treeShape) {
        this.treeShape = treeShape;
    }

    void setPartitionMode(byte partitionMode) {
        this.partitionMode = partitionMode;
    }

    void setSequenceMode(byte sequenceMode) {
        this.sequenceMode = sequenceMode;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The groups of the last run (NodeList2), from the middle outward. */
    Guard getGroups() {
        return groups;
    }

    Point getCenter() {
        return center;
    }

    /** The radius of the disk of the last run, the outer nodes included. */
    double getRadius() {
        return radius;
    }

    void run(final Graph graph) {
        // Cleared first so a run on an empty graph leaves no groups and radius 0; center then
        // keeps its last value.
        groups = new Guard();
        radius = 0;
        List<Node2> sequence = new ArrayList<Node2>();
        double cx = 0, cy = 0, diagonal = 0;
        for (NodeIterator it = graph.nodes(); it.valid(); it.next()) {
            Node2 n = it.node();
            sequence.add(n);
            cx += graph.getCenterX(n);
            cy += graph.getCenterY(n);
            // One diagonal, the largest, spaces every ring, so a single large node widens the
            // whole disk.
            diagonal = Math.max(diagonal, Math.hypot(graph.getWidth(n), graph.getHeight(n)));
        }
        if (sequence.isEmpty()) {
            return;
        }
        // Taken before the sort, so the disk is centered on the mean of the nodes' positions
        // before the run.
        center = new Point(cx / sequence.size(), cy / sequence.size());
        if (sequenceMode != 0) {
            Collections.sort(sequence, new Comparator<Node2>() {
                @Override
                public int compare(Node2 a, Node2 b) {
                    // Collections.sort is stable, so nodes of equal degree keep the graph's order.
                    return b.degree() - a.degree();
                }
            });
        }
        if (reverseOrder) {
            Collections.reverse(sequence);
        }
        // For example, a largest diagonal of 50 and a least distance of 30 give a step of 80.
        double step = diagonal + minDistance;
        List<List<Node2>> rings = partitionMode == 0 ? layers(sequence) : new ArrayList<List<Node2>>();
        if (partitionMode != 0) {
            // Ring 0 is the first node alone and ring 1 holds all the others; the strict cut below
            // passes the overflow outward.
            rings.add(new ArrayList<Node2>(sequence.subList(0, 1)));
            rings.add(new ArrayList<Node2>(sequence.subList(1, sequence.size())));
        }
        double previous = 0;
        for (int k = 0; k < rings.size(); k++) {
            List<Node2> ring = rings.get(k);
            // An empty ring places nothing, but k still counts toward k * step for the next ring.
            if (ring.isEmpty()) {
                continue;
            }
            // Ring 1 at 80, an empty ring 2, then ring 3 with step 80: compact gives 160,
            // otherwise max(240, 160) = 240.
            double r = k == 0 ? 0 : preferCompact ? previous + step : Math.max(k * step, previous + step);
            // Each place takes a chord of length step: r = 80 and step = 80 give floor(π / (π/6))
            // = 6 places.
            int fit = k == 0 ? 1 : step >= 2 * r ? 1 : (int) Math.floor(Math.PI / Math.asin(step / (2 * r)));
            if ((strict || partitionMode != 0) && ring.size() > fit) {
                List<Node2> rest = new ArrayList<Node2>(ring.subList(fit, ring.size()));
                ring.subList(fit, ring.size()).clear();
                // The list grows while it is walked, so the overflow is placed on a new outer
                // ring.
                if (k + 1 == rings.size()) {
                    rings.add(new ArrayList<Node2>());
                }
                // Put in front so the passed nodes keep their sequence order, ahead of the ring's
                // own.
                rings.get(k + 1).addAll(0, rest);
            } else if (k > 0 && ring.size() > 1) {
                // Widens the ring so that neighbours lie step apart: 8 nodes and a step of 80 give
                // about 104.5.
                r = Math.max(r, step / (2 * Math.sin(Math.PI / ring.size())));
            }
            // Half a place further per ring: ring 1 of 6 nodes starts at π/6.
            double start = treeShape == TreeShape.RAY_LIKE ? 0 : k * Math.PI / Math.max(1, ring.size());
            for (int i = 0; i < ring.size(); i++) {
                double a = start + 2 * Math.PI * i / ring.size();
                graph.setCenter(ring.get(i), center.getX() + r * Math.cos(a), center.getY() + r * Math.sin(a));
            }
            groups.add(new NodeList2(ring.iterator()));
            previous = r;
            // Set for each placed ring, so it ends as the outermost ring's radius plus half the
            // diagonal.
            radius = r + diagonal / 2;
        }
    }

    /**
     * The nodes by their edge distance from the first, in sequence order; the nodes that no path
     * reaches join the last layer.
     */
    private static List<List<Node2>> layers(List<Node2> sequence) {
        Map<Node2, Integer> depth = new HashMap<Node2, Integer>();
        ArrayDeque<Node2> queue = new ArrayDeque<Node2>();
        // Starts from the first node of the sequence, taken after sorting and reversing.
        depth.put(sequence.get(0), 0);
        queue.add(sequence.get(0));
        int max = 0;
        while (!queue.isEmpty()) {
            Node2 v = queue.poll();
            for (NodeIterator it = v.neighbors(); it.valid(); it.next()) {
                if (!depth.containsKey(it.node())) {
                    // The depth is set when a node is queued, so each node enters the queue once.
                    depth.put(it.node(), depth.get(v) + 1);
                    max = Math.max(max, depth.get(v) + 1);
                    queue.add(it.node());
                }
            }
        }
        List<List<Node2>> layers = new ArrayList<List<Node2>>();
        // More than one node always gets a layer 1 for unreached nodes, even when the first node
        // has no neighbours; max 3 gives 4 layers.
        int count = sequence.size() > 1 ? Math.max(max, 1) + 1 : 1;
        for (int i = 0; i < count; i++) {
            layers.add(new ArrayList<Node2>());
        }
        // Walked in sequence order so that each layer keeps it.
        for (Node2 n : sequence) {
            Integer d = depth.get(n);
            layers.get(d == null ? Math.max(1, max) : d).add(n);
        }
        return layers;
    }
}
