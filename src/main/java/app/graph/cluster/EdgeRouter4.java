/*
 * Routes one edge through a planar embedding. A Planarization builds a network over the faces; a
 * new start terminal is linked at zero cost to segment nodes around the source, and segment nodes
 * around the target are linked to a new end terminal. A cheapest path is then found between the
 * terminals and mapped back to the layout edges it crosses. FaceSplitter splits the faces along
 * that path. When the path uses an outer-face link, the listener's first outgoing or incoming edge
 * at startNode or endNode is updated. Finally the layout is refreshed, its outer face is reset and
 * the planarization is released. Port maps must be set before route, because route hands them to
 * the planarization as testers.
 */
package app.graph.cluster;

import java.util.List;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.Candidate;

class EdgeRouter4
{

	private Diagram layout;
	private CrossingMinimizer listener;
	/**
	 * Twin outer-face links and listener updates happen only when the routed edge's source equals
	 * startNode, or its target equals endNode.
	 */
	private Node2 startNode;
	private Node2 endNode;
	/**
	 * Null until setStartPort or setEndPort is called; passed unchanged to the planarization.
	 */
	private EdgeMap startPort;
	private EdgeMap endPort;

	public EdgeRouter4(Diagram layout, CrossingMinimizer listener, Node2 startNode, Node2 endNode)
	{
		startPort = null;
		endPort = null;
		this.layout = layout;
		this.listener = listener;
		this.startNode = startNode;
		this.endNode = endNode;
	}

	public void setStartPort(EdgeMap ports)
	{
		startPort = ports;
	}

	public void setEndPort(EdgeMap ports)
	{
		endPort = ports;
	}

	protected ElementSet route(Edge edge, ElementSet elements, ElementSet reserved)
	{
		// These stay null unless an outer-face vector is found at startNode or endNode; they are
		// compared with the path's first and last edges after the search.
		Edge firstStartLink = null;
		Edge firstEndLink = null;
		Planarization planarization = new Planarization(layout, listener);
		planarization.setLeftTester(startPort);
		planarization.setRightTester(endPort);
		// The outer-face edges are inserted before the network and vertex indices are read.
		planarization.insertOuterFaceEdges(edge, elements);
		Graph network = planarization.getGraph();
		int startIndex = planarization.getVertexIndex(edge.source());
		// The target index is shifted down by one, so a target at index 5 is looked up at position
		// 4 in each face vector.
		int endIndex = planarization.getVertexIndex(edge.target()) - 1;
		Node2 start = network.createNode();
		int[] flags = Diagram.flags();
		planarization.setVertexLabel(start, "S" + startIndex);
		Node2 end = network.createNode();
		planarization.setVertexLabel(end, "E" + endIndex);
		// Maps each terminal link to the layout edge it was built around; the path's first and
		// last edges are read from it.
		EdgeMap original = network.createEdgeMap();

		// connect the start terminal to the segment nodes around the source
		EdgeIterator edgeiterator = edge.source().outEdges((Edge)null);
		while (edgeiterator.hasMore())
		{
			PathCandidate pathcandidate = layout.faceOf(edgeiterator.currentEdge());
			List vector = planarization.getFaceVector(edgeiterator.currentEdge());
			// A face vector covers ranks from its rank up to rank plus size minus one. Example:
			// rank 3 and size 4 cover ranks 3 through 6, so startIndex 5 links to offset 2.
			if (pathcandidate != null && planarization.getRank(pathcandidate) <= startIndex && planarization.getRank(pathcandidate) + vector.size() > startIndex)
			{
				int offset = startIndex - planarization.getRank(pathcandidate);
				Edge link = network.createEdge(start, (Node2)vector.get(offset));
				planarization.setCost(link, 0.0D);
				original.set(link, edgeiterator.currentEdge());
				// At startNode, an outer-face vector also gets a twin link to the other outer-face
				// vector at the same offset; firstStartLink keeps the latest such link.
				if (edge.source() == startNode && planarization.isOuterFaceVector(vector))
				{
					firstStartLink = link;
					Edge twinLink = network.createEdge(start, (Node2)planarization.otherOuterFaceVector(vector).get(offset));
					planarization.setCost(twinLink, 0.0D);
					original.set(twinLink, edgeiterator.currentEdge());
				}
			}
			edgeiterator.advance();
			if (flags == null)
				break;
		}

		// connect the segment nodes around the target to the end terminal
		EdgeIterator targetIterator = edge.target().outEdges((Edge)null);
		while (targetIterator.hasMore())
		{
			PathCandidate pathcandidate1 = layout.faceOf(targetIterator.currentEdge());
			List vector1 = planarization.getFaceVector(targetIterator.currentEdge());
			if (pathcandidate1 != null && planarization.getRank(pathcandidate1) <= endIndex && planarization.getRank(pathcandidate1) + vector1.size() > endIndex)
			{
				int offset = endIndex - planarization.getRank(pathcandidate1);
				Edge link = network.createEdge((Node2)vector1.get(offset), end);
				planarization.setCost(link, 0.0D);
				original.set(link, targetIterator.currentEdge());
				// Mirrors the start side: the twin link reaches the end terminal, and firstEndLink
				// keeps the latest such link.
				if (edge.target() == endNode && planarization.isOuterFaceVector(vector1))
				{
					firstEndLink = link;
					Edge twinLink = network.createEdge((Node2)planarization.otherOuterFaceVector(vector1).get(offset), end);
					planarization.setCost(twinLink, 0.0D);
					original.set(twinLink, targetIterator.currentEdge());
				}
			}
			targetIterator.advance();
			if (flags == null)
				break;
		}

		// The search is directed and uses the planarization's costs, so terminal links cost
		// nothing and only crossings add to the total.
		ElementSet path = Candidate.shortestPathByCostOnly(network, start, end, true, (Reader)planarization.getCosts());
		// The search lists the path from its end, so it is turned round to run from the start.
		path.reverse();
		ElementSet result = new ElementSet();
		EdgeIterator pathIterator = path.newIterator();
		while (pathIterator.hasMore())
		{
			// Path edges without a mapped layout edge are left out, so result holds only mapped
			// edges, in path order.
			Edge originalEdge = planarization.getMappedEdge(pathIterator.currentEdge());
			if (originalEdge != null)
				result.add(originalEdge);
			pathIterator.advance();
			if (flags == null)
				break;
		}

		FaceSplitter facesplitter = new FaceSplitter(layout);
		// The first path edge is a start link. Its layout edge lies on the face the path starts
		// in, and the face split begins next to it; the last link's edge likewise at the target.
		Edge firstLink = (Edge)original.read(path.firstEdge());
		EdgeIterator startIterator = edge.source().outEdges(firstLink);
		startIterator = edge.source().outEdges(layout.getNext(firstLink));
		Edge startEdge = firstLink;
		Edge lastLink = (Edge)original.read(path.last());
		EdgeIterator endIterator = edge.target().outEdges(lastLink);
		endIterator = edge.target().outEdges(layout.getNext(lastLink));
		// The split uses the mapped edges, the layout edges under the first and last links, and
		// the routed edge; the first and last split edges are read below.
		ElementSet split = facesplitter.splitFaceWith(result, startEdge, lastLink, edge);
		// Disposed here, after the last read of the link map.
		network.disposeEdgeMap(original);
		// This runs only if the path began at the recorded outer-face link. The split edge is used
		// as is when it leaves startNode; otherwise its reverse is used.
		if (path.firstEdge() == firstStartLink)
		{
			Edge splitEdge = split.firstEdge();
			if (splitEdge.source() == startNode)
			{
				listener.setFirstOutgoing(startNode, splitEdge);
				if (flags == null)
					listener.setFirstOutgoing(startNode, layout.reverseOf(splitEdge));
			} else
			{
				listener.setFirstOutgoing(startNode, layout.reverseOf(splitEdge));
			}
		}
		// This runs only if the path ended at the recorded outer-face link. The split edge is used
		// as is when its source is endNode; otherwise its reverse is used.
		if (path.last() == firstEndLink)
		{
			Edge splitEdge = split.last();
			if (splitEdge.source() == endNode)
			{
				listener.setFirstIncoming(endNode, splitEdge);
				if (flags == null)
					listener.setFirstIncoming(endNode, layout.reverseOf(splitEdge));
			} else
			{
				listener.setFirstIncoming(endNode, layout.reverseOf(splitEdge));
			}
		}
		// The layout is refreshed first so faceOf sees the split faces; the outer face then
		// becomes the face of startNode's first outgoing edge.
		layout.refresh();
		((EditableDiagram)layout).setOuterFace(layout.faceOf(listener.getFirstOutgoing(startNode)));
		// Released only after all reads of the network and its costs.
		planarization.release();
		return result;
	}
}
