/*
 * Lays out a graph one connected component at a time. execute splits the graph into components and
 * their edge sets, then lays out a component on its own and stores a Bounds under that component's
 * first node in positions. It then hides the other nodes, so the first node stands in for the
 * whole component. performLayout must run afterwards: it unhides everything, then rotates and
 * shifts each component's nodes from the stored bounds, and finally clears the shared fields, so
 * each execute supports a single performLayout.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph.layout.options.LayoutOptions;
import app.graph2.Bounds;
import app.graph2.EdgeIterator;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.layout.Graph;

class LayoutTask {
    Graph graph;
    NodeMap positions;
    ElementSet[] forces;
    NodeList2[] components;
    NodeGroup engine;
    boolean started = false;

    LayoutTask(Graph graph) {
        this.graph = graph;
    }

    void execute() {
        int[] flags = Guard.getGuard();
        positions = this.graph.createNodeMap();
        this.engine = new NodeGroup(this.graph);
        components = Graphs.connectedComponents(this.graph);
        forces = Graphs.componentEdges(this.graph, components);
        LayoutOptions options = new LayoutOptions();
        if (components.length == 1 && components[0].size() == this.graph.nodeCount()) {
            options.setAngle(360);
            if (flags == null) {
                options.setAngle(360);
            }
        } else {
            options.setAngle(360);
        }
        engine.removeAllNodes();
        // Lay out each component on its own, then remember the bounds of its first node.
        for (int i = 0; i < forces.length; i++) {
            // Puts the component's nodes and edges back into the graph so that doLayout sees only
            // this component.
            addMissingNodes(forces[i].newIterator());
            options.doLayout(graph);
            Node2 startNode = components[i].firstNode();
            // The size is read before the resize. The node then takes the box's width and height,
            // while the stored bounds keep the box's position with the node's old size, truncated
            // to int. For example, a 30x20 node and a 200x150 box give a 200x150 node and 30x20
            // bounds.
            NodeSize size = graph.getSize(startNode);
            Bounds bounds = graph.getBoundingBox();
            this.graph.setSize(startNode, bounds.width, bounds.height);
            bounds.setSize((int) size.getWidth(), (int) size.getHeight());
            if (flags == null) {
                break;
            }
            positions.set(startNode, bounds);
            // Empties the graph so the next component is laid out without this one.
            while (!graph.isEmpty()) {
                this.graph.hideNode(graph.firstNode());
            }
        }
        this.engine.unhideAll();
        // Hide every node but the first one of each component.
        for (int i = 0; i < this.components.length; i++) {
            NodeIterator it = this.components[i].nodes();
            if (it.ok()) {
                it.node();
                it.next();
                while (it.ok()) {
                    this.engine.hide(it.node());
                    it.next();
                    if (flags == null) break;
                }
            }
            if (flags == null) break;
        }
    }

    void release() {
        if (this.engine != null) {
            this.engine.unhideAll();
        }
    }

    void performLayout() {
        this.release();
        int[] flags = Guard.getGuard();
        // Indexed by node index, so every node index must be below nodeCount. Ids start at 1,
        // which leaves the array's default of 0 for nodes outside every component.
        int[] componentIds = new int[graph.nodeCount()];
        if (flags != null) {
            for (int i = 0; i < this.components.length; i++) {
                NodeIterator it = components[i].nodes();
                while (it.ok()) {
                    componentIds[it.node().index()] = i + 1;
                    it.next();
                }
            }
        }
        for (int i = 0; i < this.components.length; i++) {
            NodeList2 component = components[i];
            Node2 root = component.firstNode();
            Point rootPos = graph.getCenter(root);
            Bounds rect = (Bounds) positions.get(root);
            NodeSize size = graph.getSize(root);
            // The offset is taken before the root is resized and moved. For example, a center at
            // (100,80) with size 200x150 gives a top-left corner of (0,5); against rect at
            // (-40,-10) that is dx 40 and dy 15.
            double x = rootPos.getX() - size.getWidth() / 2.0;
            double y = rootPos.getY() - size.getHeight() / 2.0;
            double dx = x - rect.xPos;
            double dy = y - rect.yPos;
            // Gives the root back its own size, which execute stored in the bounds, and centres it
            // at the origin so the rotation below turns about it.
            graph.setSize(root, rect.width, rect.height);
            graph.setCenter(root, 0.0, 0.0);
            int componentId = componentIds[root.index()];
            double ex = 0.0;
            double ey = 0.0;
            if (flags == null) {
                return;
            }
            // Sum the unit directions towards neighbours in other components.
            EdgeIterator it = root.edges();
            // Adds the unit vectors pointing from each neighbour in another component towards the
            // root.
            while (it.ok()) {
                Edge e = it.edge();
                Node2 m = e.opposite(root);
                int neighbourId = componentIds[m.index()];
                if (neighbourId != componentId) {
                    double rx = rootPos.getX() - graph.getCenterX(m);
                    double ry = rootPos.getY() - graph.getCenterY(m);
                    double len = Math.sqrt(rx * rx + ry * ry);
                    double nx = rx / len;
                    double ny = ry / len;
                    ex += nx;
                    ey += ny;
                }
                it.next();
            }
            // The normalised sum is passed as the cosine and sine of the rotation angle.
            if (ex != 0.0 && ey != 0.0) {
                double len = Math.sqrt(ex * ex + ey * ey);
                this.transform(component.nodes(), ex / len, ey / len);
            }
            NodeIterator it2 = component.nodes();
            while (it2.ok()) {
                Node2 node = it2.node();
                graph.translate(node, dx, dy);
                it2.next();
            }
        }
        // The fields are nulled here, so performLayout cannot run again until execute has rebuilt
        // them.
        this.graph.releaseNodeMap(this.positions);
        this.forces = null;
        this.components = null;
        this.engine = null;
    }

    /**
     * Rotates node centres about the origin; for example, cosPhi 0 and sinPhi 1 move (2,0) to
     * (0,2).
     */
    void transform(NodeIterator it, double cosPhi, double sinPhi) {
        int[] flags = Guard.getGuard();
        for (it.toFirst(); it.ok(); ) {
            Node2 node = it.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            graph.setCenter(it.node(), x * cosPhi - sinPhi * y, x * sinPhi + cosPhi * y);
            it.next();
            if (flags == null) break;
        }
    }

    /**
     * Reinserts both endpoints before the edge, since an edge needs its nodes present; the
     * contains checks skip anything already in the graph.
     */
    void addMissingNodes(EdgeIterator it) {
        int[] flags = Guard.getGuard();
        for (it.toFirst(); it.ok(); ) {
            Edge e = it.edge();
            if (!this.graph.containsNode(e.source())) {
                graph.reinsertNode(e.source());
            }
            if (!this.graph.containsNode(e.target())) {
                graph.reinsertNode(e.target());
            }
            if (!graph.containsEdge(e)) {
                graph.reinsertEdge(e);
            }
            it.next();
            if (flags == null) break;
        }
    }
}
