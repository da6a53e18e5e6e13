/*
 * Lays out a component by running a DiskGroupLayouter on the graph with this sub-layouter's
 * settings, then lays out the last of its node groups and reports a radius. Each run is recorded
 * as a PeripheralSequence, so that layoutAll can later place edge-route labels around each
 * sequence's centre with LabelPlacer. Node size reaches that placer through NodeRadiusProvider.
 * nodeBounds widens node boxes by their placed labels when preferCompact or reverseOrder is set.
 */
package app.graph;

import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.TreeShape;
import app.graph2.DefaultReader;
import app.graph2.EntryStore;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.util.Marker;

class CompactDiskSubLayouter extends SubLayouter {
    private boolean preferCompact;
    private boolean reverseOrder;
    private byte layoutStyle;
    private Guard sequences = new Guard();
    /**
     * Gives LabelPlacer the larger of a node's width and height, for example 40 for a 40x25 node.
     */
    Reader nodeRadiusProvider = new NodeRadiusProvider(this);
    private static final Object PERIPHERAL_SEQUENCE_KEY = "y.layout.circular.CompactDiskSubLayouter.PERIPHERAL_SEQUENCE_DPKEY";

    public CompactDiskSubLayouter() {
    }

    void setPreferCompact(boolean preferCompact) {
        this.preferCompact = preferCompact;
    }

    void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    void setLayoutStyle(byte style) {
        layoutStyle = style;
    }

    /**
     * Lays out the current component and returns its radius.
     */
    @Override
    @Deprecated
    @Marker
	public double layout(NodeIterator ni, double minRadius) {
        DiskGroupLayouter ou = new DiskGroupLayouter();
        Graph gp = getGraph();

        ou.setMinDistance(getMinDistance());
        ou.setPreferCompact(preferCompact);
        ou.setReverseOrder(reverseOrder);
        ou.setTreeShape(TreeShape.fromValue(layoutStyle));
        ou.setPartitionMode(getPartitionMode());
        ou.setSequenceMode(getSequenceMode());
        ou.setStrict(false);
        ou.run(gp);

        //remember the peripheral sequence
        PeripheralSequence seq = new PeripheralSequence(this,ou);
        // Sequences accumulate over calls to layout and are consumed only by layoutAll.
        sequences.add(seq);

        applyPeripheralSequence();
        // do the layout
        NodeList2 outerGroup = (NodeList2) ou.getGroups().get(ou.getGroups().size() - 1);
        layoutGroup(outerGroup);

        // The radius is the distance from the layouter's centre to the farthest outer-group node
        // centre, at least minRadius, or the layouter's own radius if that is larger.
        return Math.max(maxCenterDistance(outerGroup, ou.getCenter(),minRadius), ou.getRadius());
    }

    void layoutSequence(PeripheralSequence seq,double spacings){
        // groupCount is the graph's node count at the time the sequence was recorded; with zero or
        // one node there is nothing to place.
        if(0 == seq.groupCount){
            return;
        }

        Graph gp = getGraph();

        if(1 == seq.groupCount){
            //take care of single nodes
            return;
        }
        LabelPlacer labelPlacer =new LabelPlacer(gp, spacings,seq.computeCenter(),nodeRadiusProvider, true);
        labelPlacer.placeGraphNodes(seq.getOuterGroup());
        // In the ray-like style the labels of every group except the last are placed as well,
        // unflipped; the outer group was already placed above.
        if(layoutStyle == (byte) TreeShape.RAY_LIKE.getValue()){
            Guard sequence = seq.getSequence();
            labelPlacer.setFlipped(false);
            for(int i = 0 ; i < sequence.size() - 1; ++i){
                labelPlacer.placeGraphNodes(seq.getGroup(i));
            }
        }
    }

    void layoutAll(double spacings) {
        for (int i = 0; i < sequences.size(); ++i) {
            this.layoutSequence((PeripheralSequence) sequences.get(i),spacings);
        }
    }

    static class PeripheralSequence {
        private final CompactDiskSubLayouter owner;
        Guard sequence;
        int groupCount;
        Point center;

        PeripheralSequence(CompactDiskSubLayouter owner,DiskGroupLayouter ou) {
            this.owner = owner;
            sequence = ou.getGroups();
            // Holds the node count of the whole graph at construction, not the number of groups.
            groupCount = owner.getGraph().nodeCount();
        }

        NodeList2 getGroup(int i) {
            return (NodeList2) sequence.get(i);
        }

        public Guard getSequence() {
            return sequence;
        }

        public Point getCenter() {
            return center;
        }

        public void setCenter(Point center) {
            this.center = center;
        }

        public Point computeCenter() {
            if(null == sequence || sequence.size() <=0 ){
                return null;
            }
            // The centre is the mean position of the nodes in the first group, and an empty first
            // group gives (0,0); the result is also stored in center.
            NodeList2 l = (NodeList2) sequence.get(0);
            double x = 0;
            double y = 0;
            if(l.size() > 0){
                Graph graph = owner.getGraph();
                for(NodeIterator ni = l.nodes() ; ni.valid();ni.next()){
                    Node2 n = ni.node();
                    x += graph.getX(n);
                    y += graph.getY(n);
                }
                x/= l.size();
                y/=l.size();
            }
            center = new Point(x,y);
            return center;
        }

        public NodeList2 getOuterGroup(){
            if(null == sequence || sequence.size() <=0){
                return null;
            }
            return  (NodeList2)sequence.get(sequence.size() - 1);
        }
    }

    private double maxCenterDistance(NodeList2 n,Point center,double minValue){
        Graph gp = getGraph();
        // An empty list leaves the value at -MAX_VALUE, so minValue is returned.
        double value = -Double.MAX_VALUE;

        for(NodeIterator ni = n.nodes();ni.valid();ni.next()){
            Node2 nt = ni.node();
            Rect nb = nodeBounds(gp,nt,includesRoutes());
            // Distance is measured to the centre of each node's bounds, including placed labels
            // when includesRoutes holds.
            value = Math.max(value, center.distanceTo(new Point(nb.x+nb.width/2,nb.y + nb.height /2)));
        }
        value =  Math.max(value,minValue);
        return  value;
    }

    private static final class NodeRadiusProvider extends DefaultReader {
        private final CompactDiskSubLayouter owner;

        public NodeRadiusProvider(CompactDiskSubLayouter compactDiskSubLayouter) {
            owner = compactDiskSubLayouter;
        }

        @Override
        public double readDouble(Object e) {
            Node2 n = (Node2) e;
            return Math.max(owner.getGraph().getWidth(n),owner.getGraph().getHeight(n));
        }
    }

    @Override
    double nodeDiagonal(Node2 node) {
        Rect bounds = nodeBounds(getGraph(), node, includesRoutes());
        // Length of the bounds' diagonal: 30 by 40 gives 50.
        return Math.sqrt(bounds.width * bounds.width  + bounds.height * bounds.height);
    }

    static final Rect nodeBounds(Graph graph, Node2 n, boolean includeRoutes) {

        Rect node = graph.getBounds(n);
        if (includeRoutes) {
            double x = node.x;
            double y = node.y;
            double maxx = node.x + node.width;
            double maxy = node.y + node.height;

            EdgeRoute[] r = graph.getLabels((Object) n);
            for (int i = 0; i < r.length; i++) {
                EdgeRoute current = r[i];
                // Each label is placed by its label placer from the label box's bounds, the node's
                // bounds and the route's current value, and the result widens the box.
                Rect currentBounds = current.getLabelPlacer().createNode(current.getBox().getBounds(), graph.getNodeBounds(n), current.getValue()).getBounds();
                x = Math.min(x, currentBounds.x);
                y = Math.min(y, currentBounds.y);
                maxx = Math.max(maxx, currentBounds.x + currentBounds.width);
                maxy = Math.max(maxy, currentBounds.y + currentBounds.height);
            }
            return new Rect(x, y, maxx - x, maxy - y);
        } else {
            return node;
        }
    }

    private void applyPeripheralSequence() {
        Graph gp = getGraph();

        Reader entryStore = gp.getReader(PERIPHERAL_SEQUENCE_KEY);
        // The component's nodes are stored only when the reader registered under the key is an
        // EntryStore; otherwise nothing happens.
        if (entryStore instanceof EntryStore) {
            EntryStore es = (EntryStore) entryStore;
            es.put(gp, new NodeList2(getComponent().nodes()));
        }

    }

    private boolean includesRoutes() {
        // Label bounds count toward node size whenever either preferCompact or reverseOrder is
        // set.
        return preferCompact || reverseOrder;
    }

    @Override
    public boolean isCompactDisk() {
         return true;
    }
}
