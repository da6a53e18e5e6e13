/*
 * Holds a node list with a HashSet copy for lookups, two edge sets, boundaryEdges and
 * internalEdges, and a state byte from the constants below. The two-argument constructor
 * classifies the edges at the nodes itself. The other constructors take given edge sets and copy
 * the internal ones through addInternal.
 */
package app.graph2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public final class PathSet {
	static final byte EMPTY = (byte) 0x00;
	static final byte INTERNAL = (byte) 0x01;
	static final byte BOUNDARY = (byte) 0x02;
	/**
	 * ALL is INTERNAL | BOUNDARY: 0x01 | 0x02 = 0x03.
	 */
	static final byte ALL = (byte) 0x03;
	
	static final byte OTHER = (byte) 0x04;
	
	private final byte state;
    private final NodeList2 nodes;
    private final HashSet nodeSet;

    private final ElementSet boundaryEdges;
    private final ElementSet internalEdges;

    PathSet(byte type, NodeList2 _nodes, ElementSet boundary, ElementSet internal) {
    	state = type;
    	
    	int[] context = Guard.getGuard();

        nodes = _nodes;
        nodeSet = new HashSet(nodes);

        // The boundary set is kept as given, not copied; internal must not be null, since its
        // iterator is read.
        boundaryEdges = boundary == null ? new ElementSet() : boundary;

	    internalEdges = new ElementSet();
	    EdgeIterator eit = internal.newIterator();
	    while (eit.hasNext()) {
	    	addInternal(eit.currentEdge());
	    	eit.advance();
	    	if (context == null) break;
	    }
    }
    
    PathSet(byte type, NodeList2 nodes, ElementSet boundary) {
    	this(type, nodes, boundary, new ElementSet());
    }

    PathSet(Graph graph) {
    	this(ALL, new NodeList2(graph.nodes()));
    }

	PathSet(byte type, NodeList2 nodes) {
		state = type;
		this.nodes = nodes;
        nodeSet = new HashSet(nodes);

        boundaryEdges = new ElementSet();

		int[] context = Guard.getGuard();
        internalEdges = new ElementSet();
        
    	Set seen = new HashSet();

        for (NodeIterator vit = nodes.iterator4(); vit.hasNext(); vit.advance()) {
        	Node2 vi = vit.current2();
            
        	for (EdgeIterator vei = vi.edges(); vei.hasNext(); vei.advance()) {
        		Edge e = vei.currentEdge();
        		
        		// Self-loops are skipped entirely, so they end up in neither edge set.
        		if (e.isSelfLoop()) continue;

        		// An edge between two listed nodes is met from both ends, and seen keeps it from
        		// being added twice. With nodes {a, b} and edges a-b and b-c, a-b lands once in
        		// boundaryEdges and b-c in internalEdges.
        		if (seen.add(e)) {
                    Node2 u = e.otherEnd(vi);
                    // edges between two nodes of the set go to boundaryEdges, all others to internalEdges
                    if (nodeSet.contains(u)) {
                        boundaryEdges.add(e);
                    } else addInternal(e);
                }
            }
        	if (context == null) break;
        }
    }
    
    final void addInternal(Edge e) {
    	internalEdges.add(e);
    }
    
    @Nonnull
    public final NodeList2 getNodes() {
        return nodes;
    }
    
    @Nonnull
    public final ElementSet getBoundaryEdges() {
        // Returns the field itself, so changes made by the caller show up in this PathSet.
        return boundaryEdges;
    }

    @Nonnull
    public final ElementSet getInternalEdges() {
        return internalEdges;
    }
}
