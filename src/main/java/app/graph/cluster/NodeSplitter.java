/*
 * Builds a copy graph in which each node whose getSize() exceeds threshold becomes a ring of copy
 * nodes, one per incident edge, while smaller nodes get one copy each. It then transfers the
 * copy's coordinates and routes back to the original graph. run() does the building:
 * assignSweepMaps picks the copy at each edge end, createDummyNode links consecutive ring copies,
 * and the face enclosed by each ring is marked and sized under LayoutKeys.MARKED_FACES and
 * NODE_SIZE_KEY. applyCoordinates reads nodeMap, edgeMap, sourceMap, targetMap and embedding as
 * run() left them, so it must follow run(), and attach or setDiagram must precede both. The mode
 * chooses how routes come back: bend chains for MODE_SPLIT, exits spread around large nodes for
 * MODE_MERGE.
 */
package app.graph.cluster;

import java.util.Comparator;
import app.graph2.Cursor2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Placement;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Rectangle2;
import app.graph2.Sorting;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

class NodeSplitter implements Router {
	/**
	 * Key under which run() publishes sizes on the copy graph; its second registration, tandemMap,
	 * answers for both faces and copy nodes.
	 */
	public static final Key<Object> NODE_SIZE_KEY =
		new Key<Object>(Object.class,NodeSplitter.class,"FixedSizeNodeSplitter","NodeSizeDpKey");
	/**
	 * Only these two values make applyCoordinates set node centers and write routes; with any
	 * other mode it resizes copies and disposes maps but leaves original centers and routes
	 * unchanged.
	 */
	public static final short MODE_SPLIT = 2;
	public static final short MODE_MERGE = 3;
	/**
	 * Side indices for PointOrderComparator; they match the first index of the targets array in
	 * applyCoordinates.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_FIRST = 1;
	private static final int MODE_SECOND = 2;
	private static final int MODE_THIRD = 3;
	private int level;
	private Graph graph;
	private Diagram embedding;
	private EditableDiagram layout;
	/**
	 * Built by run(); the maps below are keyed by original elements and hold copy elements, except
	 * pathMap, which is keyed by copy nodes.
	 */
	private Graph copyGraph;

	/**
	 * For a node at or below threshold, its single copy node; for a larger node, first the last
	 * ring edge from createDummyNode, then the face of that edge after refresh().
	 */
	private NodeMap nodeMap;
	private EdgeMap edgeMap;
	/**
	 * sourceMap holds the copy node where an original edge starts; targetMap holds where it ends,
	 * read from the sourceMap entry of the reverse edge.
	 */
	private EdgeMap sourceMap;
	private EdgeMap targetMap;
	/**
	 * Sizes of single-copy nodes with positive width or height, exposed through DualKeyMapper.
	 */
	private NodeMap pathMap;
	private short mode;
	/**
	 * Nodes whose getSize() exceeds this value are split into rings.
	 */
	private int threshold;

	public NodeSplitter(){
		threshold=4;
	}

	@Override
	public void attach(Diagram embedding) {
		this.graph = (Graph) embedding.getGraph();
		this.layout = embedding;
	}

	private Point2 offset;

	@Override
	public void setOffset(Point2 offset) {
		this.offset = offset;
	}

	@Override
	public void setDiagram(Diagram embedding) {
		attach(embedding);
	}

	@Override
	public void setSpacing(int spacing) {
		setLevel(spacing);
	}

	@Override
	public void setSweep(Point2 sweep) {
		setOffset(sweep);
	}

	@Override
	public void route() {
		run();
	}

	@Override
	public Diagram result() {
		return getEmbedding();
	}

	@Override
	public void finish() {
		applyCoordinates();
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public Diagram getEmbedding() {
		return embedding;
	}
	    
	@Override
	public void run() {
		// The outer face is remembered by one of its edges so the matching copy face can be set as
		// outer after refresh().
		PathCandidate path = layout.getOuterFace();
		int[] flags = Diagram.flags();
			
		Edge savedEdge=path.iterator().currentEdge();
			
		copyGraph = new LayeredGraphImpl();
		embedding = new Diagram(copyGraph);
			
		nodeMap = Factory.nodeObjects(new Object[graph.nodeCount()]);
		edgeMap = Factory.edgeObjects(new Object[graph.edgeCount()]);
		// With threshold 4, a node of size 3 gets its copy here, while a node of size 6 gets six
		// ring copies later in getMappedNode.
		for (NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			Node2 objNode = nodIt.current2();
			if (flags==null) {
				break;
			}
			if(objNode.getSize() <= threshold) { //only low-degree nodes get a single copy
				Node2 copyNode = copyGraph.createNode();
				nodeMap.set(objNode, copyNode);
			}
		}

		sourceMap = Factory.edgeObjects(new Object[graph.edgeCount()]);
		targetMap = Factory.edgeObjects(new Object[graph.edgeCount()]);

		// Must follow the loop above, since getMappedNode reads nodeMap for unsplit sources.
		assignSweepMaps(sourceMap, targetMap);

		for (NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			Node2 objNode = nodIt.current2();
			
			// Size-zero nodes have no edges to walk and keep only the copy made above.
			if(objNode.getSize()==0)
				continue;
			
			EdgeIterator backCursor = objNode.backwardCursorFrom((Edge) null);
			Edge firstEdge = backCursor.currentEdge();
			
			// Starts from the copy of the first edge, so the final link closes the ring back to
			// it.
			Node2 lastSource = (Node2) sourceMap.read(firstEdge);
						
			// walk once around the node, starting behind the first edge
			for (backCursor.rewind();backCursor.hasNext(); ) {
				Edge edge = backCursor.currentEdge();

				Node2 newSource = (Node2) sourceMap.read(edge);
				Node2 newTarget = (Node2) targetMap.read(edge);

				// For an unsplit node both arguments are its single copy and createDummyNode
				// returns null, so no ring edge is added.
				Edge edgeAdded = createDummyNode(lastSource, newSource);
				if (flags==null) {
					break;
				}

				// Overwritten on each step; the last ring edge remains and is later used to find
				// the node's face.
				if(objNode.getSize()>threshold)
					nodeMap.set(objNode, edgeAdded);

				lastSource = (Node2) sourceMap.read(edge);

				// One copy edge per original edge; the next loop reads edgeMap for every edge, so
				// every edge must be reached here.
				Edge newEdge = copyGraph.createEdge(newSource, newTarget);
				edgeMap.set(edge, newEdge);

				if (edge == firstEdge) {
					break;
				}
				backCursor.rewind();
				
			}
		}
		
		for (EdgeIterator itEdge = graph.edges(); itEdge.hasNext(); itEdge.advance()) {
			Edge edge = itEdge.currentEdge();
			if (flags==null) {
				break;
			}
			// Edges that are reversed in the source diagram are added as direct edges, and each
			// copy edge is then linked with its reverse's copy.
			if(this.layout.isReversed(edge)) {
				((EditableDiagram)embedding).addDirectEdge((Edge) edgeMap.read(edge));
			}else{
				embedding.addEdge((Edge) edgeMap.read(edge));
			}
			Edge opposite=layout.reverseOf(edge);
			((EditableDiagram)embedding).linkEdges((Edge) edgeMap.read(edge), (Edge) edgeMap.read(opposite));
		}
		
		Dominators cyclePathMap = embedding.newSegmentMap();
		copyGraph.addDataProvider(LayoutKeys.MARKED_FACES,cyclePathMap);
		
		Dominators pathSizeMap = this.embedding.newSegmentMap();
		copyGraph.addDataProvider(NODE_SIZE_KEY,pathSizeMap);
		
		// Created on the embedding's graph and disposed at the end of applyCoordinates.
		this.pathMap=this.embedding.getGraph().createNodeMap();
		DualKeyMapper tandemMap = new DualKeyMapper(pathSizeMap,this.pathMap);
		// Registered under the same key as pathSizeMap, so readers get face sizes and node sizes
		// from one provider.
		copyGraph.addDataProvider(NODE_SIZE_KEY,tandemMap);
		
				
		// Rebuilds faces from the edges added above; faceOf and segments() below depend on it.
		embedding.refresh();
		
		Edge outerEdge=(Edge) edgeMap.read(savedEdge);
		((EditableDiagram)this.embedding).setOuterFace(this.embedding.faceOf(outerEdge));
				
		// Clears every face mark so that only the faces chosen in the next loop end up marked.
		for(SegmentIterator segs=embedding.segments(); segs.hasNext(); segs.advance()) { //all cycles/paths are inactive
			PathCandidate path2 = segs.currentSegment();
			cyclePathMap.mark(path2,false);
			if (flags==null) {
				break;
			}
		}
		
		for (NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) { //loop through all the nodes
			Node2 objNode = nodIt.current2();
			if(objNode.getSize()>threshold){
			  // the path around the copies of a high-degree node stands for the node
			  Edge nodeEdge=(Edge) nodeMap.read(objNode);
			  // From here nodeMap holds the face, not the edge, for a split node; applyCoordinates
			  // casts it to PathCandidate.
			  PathCandidate activePath=this.embedding.faceOf(nodeEdge);
			  nodeMap.set(objNode, activePath);
			  cyclePathMap.mark(activePath,true);
	          double nodeWidth=graph.getWidth(objNode); 
	          double nodeHeight=graph.getHeight(objNode);
	          // Sizes are truncated to int, so 30.7 by 20.2 is stored as {30, 20}.
	          pathSizeMap.put(activePath, new int[]{(int)(nodeWidth),(int)(nodeHeight)}); 
			}else{
				NodeSize sizRank = graph.getSize(objNode);
				// Unsplit nodes with zero width and height get no pathMap entry.
				if(sizRank.width>0||sizRank.height>0){
					Node2 newNod=((Node2)nodeMap.read(objNode));
					pathMap.set(newNod, graph.getSize(objNode));
				}
			}
			if (flags==null) {
				break;
			}
		}
		
		// Each edge of a marked face is added again with its reverse as a direct edge; the cursor
		// advances at the end of the body, not in the loop header.
		for(SegmentIterator segs=embedding.segments(); segs.hasNext();) {
			PathCandidate path2 = segs.current();
			if(cyclePathMap.isMarked(path2)){ //paths marked above
				EdgeIterator backCursor2=path2.iterator();
				while(backCursor2.hasNext()){
					Edge checkEdge=backCursor2.currentEdge();
					((EditableDiagram)embedding).addDirectEdge(embedding.reverseOf(checkEdge));
					embedding.addEdge(checkEdge);
					backCursor2.advance();
					if (flags==null) {
						break;
					}
				}
				
			}
			segs.advance();
			if (flags==null) {
				break;
			}
		}
	}
	
	/**
	 * Adds two opposite copy edges between ring copies, links them as reverses and returns the one
	 * from adjacentNode to nobleNode, or null when both arguments are the same node.
	 */
	private Edge createDummyNode(Node2 nobleNode, Node2 adjacentNode) {
		int[] flags = Diagram.flags();
		
		if(nobleNode.equals(adjacentNode)) {
			return null;
		}
		Edge edge = copyGraph.createEdge(nobleNode, adjacentNode);
		// If adjacentNode already has edges, the reverse edge is inserted before an existing edge
		// instead of being created without a position.
		EdgeIterator purView = adjacentNode.backwardCursorFrom((Edge) null);
		boolean hasEdges = purView.hasNext();
		
		Edge reverseEdge;
		Edge anchorEdge;
		if(!hasEdges){//no adjacent edges yet: plain reverse edge
			reverseEdge = copyGraph.createEdge(adjacentNode, nobleNode);
			if (flags==null) {
				purView.advance();
				anchorEdge = purView.currentEdge();
				reverseEdge = copyGraph.createEdge(adjacentNode, anchorEdge, nobleNode, null, Placement.BEFORE, Placement.fromValue(0));
			}
			
		}else{
			purView.advance();
			anchorEdge = purView.currentEdge();
			reverseEdge = copyGraph.createEdge(adjacentNode, anchorEdge, nobleNode, null, Placement.BEFORE, Placement.fromValue(0));
		}
		
		((EditableDiagram)this.embedding).linkEdges(edge, reverseEdge);
		
		return reverseEdge;
	}
	
	/**
	 * Source copies are filled for every edge first, then targets from reverses; the second pass
	 * needs the first to be complete, since a reverse may belong to a node visited later.
	 */
	private void assignSweepMaps(EdgeMap sourceMap, EdgeMap targetMap) {
		int[] flags = Diagram.flags();
		
		for(NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			EdgeIterator backCursor = nodIt.current2().backwardCursorFrom((Edge) null);
			if (flags==null) {
				break;
			}
			
			for(; backCursor.hasNext();) {
				Edge edge = backCursor.currentEdge();
				// Called once per edge, because each call for a split source creates a new copy
				// node.
				sourceMap.set(edge, getMappedNode(edge));
					
				backCursor.advance();
					
				if (flags==null) {
					break;
				}
			}
		}
		
		for(EdgeIterator itEdge = graph.edges(); itEdge.hasNext(); itEdge.advance()) {
			Edge edge = itEdge.currentEdge();

			Edge opposite = layout.reverseOf(edge);

			// Each pair is written from both of its edges with the same values, so visiting order
			// does not matter.
			targetMap.set(edge, sourceMap.read(opposite));
			targetMap.set(opposite, sourceMap.read(edge));
			
			if (flags==null) {
				break;
			}
		}

	}

	/**
	 * Returns the existing single copy for an unsplit source, otherwise a fresh copy node.
	 */
	private Node2 getMappedNode(Edge edge) {
		int[] flags = Diagram.flags();
		
		if(edge.source().getSize() <= threshold) { //low-degree sources reuse their single copy
			Node2 objNode = (Node2) nodeMap.read(edge.source());
			if (flags!=null) {
			  return objNode;
			}
		}
		return copyGraph.createNode();
	}

	/** Transfers the layout of the copy back to the original graph. */
	@Override
	public void applyCoordinates() {
		int[] flags = Diagram.flags();
		
		Graph checkGraph = graph;
		// Each copy node is shrunk to 10 by 10 about its center: the center is read before setSize
		// and restored after it.
		for (NodeIterator nodIt = copyGraph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			Point objPointOff = copyGraph.getCenter(nodIt.current2());
			copyGraph.setSize(nodIt.current2(),10.0,10.0);
			if (flags==null) {
				checkGraph = copyGraph;
				break;
			}
			
			copyGraph.setCenter(nodIt.current2(), objPointOff);
		}
		
		// Per original node, the list of copy centers it collects; disposed at the end of this
		// method.
		NodeMap connectionHelper = checkGraph.createNodeMap();
		for (NodeIterator nodeIterator = graph.nodes(); nodeIterator.hasNext(); nodeIterator.advance()) {
			Node2 currentNode = nodeIterator.current2();
						
			Guard pathPoints = new Guard();
			if (flags==null) {
				break;
			}
			
			//pool the centers of all copies that stand for the node
		    if(currentNode.getSize() > threshold) {
				// Every ring edge's source is one copy, so walking the face gathers each ring
				// copy's center.
				EdgeIterator parts=((PathCandidate) nodeMap.read(currentNode)).iterator();
				while(parts.hasNext()){
					Edge dummyEdge=parts.currentEdge();
					pathPoints.add(copyGraph.getCenter(dummyEdge.source()));
					parts.advance();
					if (flags==null) {
						break;
					}
				}
		    }else{
				Node2 copyNode=(Node2) nodeMap.read(currentNode);
				pathPoints.add(copyGraph.getCenter(copyNode));
		    }
		    
		    connectionHelper.set(currentNode, pathPoints);

		}

		for (NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			Node2 objNode = nodIt.current2();

		    // Bounding box of the copy centers; for one point, e.g. (50, 80), min and max coincide
		    // and the node is centered there.
		    int minX=Integer.MAX_VALUE;
		    int maxX=Integer.MIN_VALUE;
		    int minY=Integer.MAX_VALUE;
		    int maxY=Integer.MIN_VALUE;
		    
		    Guard pathPoints = (Guard) connectionHelper.read(objNode);
			if (flags==null) {
				break;
			}
		    for(Cursor2 parts=pathPoints.cursor(); parts.hasMore(); parts.advance()){
		    	Point objPoint=(Point) parts.current();
		    	if(objPoint.getX()<minX)
					minX=(int) objPoint.getX();
		    	if(objPoint.getY()<minY)
					minY=(int) objPoint.getY();
		    	if(objPoint.getX()>maxX)
					maxX=(int) objPoint.getX();
		    	if(objPoint.getY()>maxY)
					maxY=(int) objPoint.getY();
		    }
		    
		    if (this.mode==MODE_MERGE||this.mode==MODE_SPLIT) {
		    	graph.getWidth(objNode);
		    	graph.getHeight(objNode);
		    	NodeSize sizRank = graph.getSize(objNode);
		    	Guard linkBundles=new Guard();
		    	Guard linkBundlesRow=new Guard();
				Guard linkBundlesOutgoing=new Guard();
				Guard linkBundlesRowOutgoing=new Guard();
				
					// Copy centers on the box border feed the medians: x values from the top and
					// bottom rows, y values from the left and right columns.
					if(objNode.getSize()>threshold){

					  for(EdgeIterator parts=((PathCandidate) nodeMap.read(objNode)).iterator(); parts.hasNext(); parts.advance()) {				  
						  Edge dummyEdge = parts.currentEdge();
						  
						  Point inPoint=copyGraph.getCenter(dummyEdge.source());
						  if(inPoint.getX()>=minX&&inPoint.getX()<=maxX){
							  if(inPoint.getY()==minY)
							    linkBundles.add((int) inPoint.getX());
							  if(inPoint.getY()==maxY)
							    linkBundlesRow.add((int) inPoint.getX());
						  }
						  if(inPoint.getY()>=minY&&inPoint.getY()<=maxY){
							  if(inPoint.getX()==minX)
								linkBundlesOutgoing.add((int) inPoint.getY());
							  if(inPoint.getX()==maxX)
								linkBundlesRowOutgoing.add((int) inPoint.getY());
						  }
					  }
					  
					  // E.g. minX 0, maxX 100, width 40, border x values {10, 12}: median 12,
					  // clamped up to 20 so the node stays inside the box.
					  int centerX=computeClampedMedian(linkBundles, linkBundlesRow, minX, maxX, (int)sizRank.width);
					  int centerY=computeClampedMedian(linkBundlesOutgoing, linkBundlesRowOutgoing, minY, maxY, (int)sizRank.height);
					  
					  graph.setCenter(objNode,centerX, centerY);
					}else{
						// Integer division: minX 10 and maxX 15 give 12.
						graph.setCenter(objNode,(minX+maxX)/2, (minY+maxY)/2);
					}
			}
		}
		
		embedding.release();
		
		// Bends come from the copy edge; an end at a split node moves to the copy used by that
		// edge.
		if (this.mode==MODE_SPLIT) {

		Rectangle2 shield=new Rectangle2();

		for (EdgeIterator edgeIT = graph.edges(); edgeIT.hasNext(); edgeIT.advance()) {
			Edge currentEdge = edgeIT.currentEdge();
			Node2 relatedActive=currentEdge.source();
			
			Guard points = copyGraph.getBendPointChain((Edge) edgeMap.read(currentEdge));
			if (flags==null) {
				break;
			}

			if(relatedActive.getSize()> threshold){
				Node2 relatedOutNode=(Node2) sourceMap.read(currentEdge);
				Point outPoint=copyGraph.getCenter(relatedOutNode);

				// The node box grows by 1 on each side, so a copy lying on the border counts as
				// inside.
				shield.setRect(graph.getX(relatedActive)-1.0,graph.getY(relatedActive)-1.0, graph.getWidth(relatedActive)+2.0, graph.getHeight(relatedActive)+2.0);
				if(!shield.contains(outPoint.x, outPoint.y)){
					Point parentPoint=graph.getSourcePoint(currentEdge);
					// A copy outside the node becomes an extra first bend, added only when it is
					// not aligned with the current port on either axis; a copy inside becomes the
					// port itself.
					if(parentPoint.getX()!=outPoint.getX()&&parentPoint.getY()!=outPoint.getY())
						points.addFirst(outPoint);
					if (flags==null) {
						graph.setSourcePoint(currentEdge, outPoint);
					}
				}else{
					graph.setSourcePoint(currentEdge, outPoint);
				}
			}
			
			relatedActive=currentEdge.target();
			
			// Same handling at the target end, appending to the chain instead.
			if(relatedActive.getSize()> threshold){
				Node2 relatedOutNode=(Node2) targetMap.read(currentEdge);
				Point outPoint=copyGraph.getCenter(relatedOutNode);

				shield.setRect(graph.getX(relatedActive)-1.0,graph.getY(relatedActive)-1.0, graph.getWidth(relatedActive)+2.0, graph.getHeight(relatedActive)+2.0);
				if(!shield.contains(outPoint.x, outPoint.y)){
					Point parentPoint=graph.getTargetPoint(currentEdge);
					if(parentPoint.getX()!=outPoint.getX()&&parentPoint.getY()!=outPoint.getY())
						points.addLast(outPoint);
					if (flags==null) {
						graph.setTargetPoint(currentEdge, outPoint);
					}
				}else{
					graph.setTargetPoint(currentEdge, outPoint);
				}
			}
			
			graph.setBendPoints(currentEdge, points);
		}
		
		}else if(this.mode==MODE_MERGE){
		
		new Rectangle2();
		
		// Only edges that are not reversed are taken, since placeEdge also writes the reverse from
		// the same chain.
		for (EdgeIterator edgeIT = this.graph.edges(); edgeIT.hasNext(); edgeIT.advance()) {
			Edge routedEdge = edgeIT.currentEdge();
			
			Guard points = copyGraph.getRouteChain((Edge) edgeMap.read(routedEdge));
			if (flags==null) {
				break;
			}
			
			if(!layout.isReversed(routedEdge))
				placeEdge(routedEdge, points);
		}

		PointOrderComparator counch = new PointOrderComparator();
		counch.ordering = graph;
		
		for(NodeIterator nodIt = graph.nodes(); nodIt.hasNext(); nodIt.advance()) {
			Node2 objNode = nodIt.current2();
			
			double nodOutX=graph.getX(objNode);
			double nodOutY=graph.getY(objNode);
			double nodOutTX=nodOutX+graph.getWidth(objNode);
			double nodOutTY=nodOutY+graph.getHeight(objNode);
			if (flags==null) {
				break;
			}

			// Edges at split nodes are regrouped by the first segment of their current route and
			// their exits are moved.
			if(objNode.getSize()>threshold){
				ElementSet[][] targets = { new ElementSet[3], new ElementSet[3], new ElementSet[3], new ElementSet[3] };
				for(int i=0; i < targets.length; i++) {
					for(int j=0; j<targets[i].length; j++) {
						targets[i][j] = new ElementSet();
					}
				}

				// first index: side the edge leaves by (0 min y, 1 min x, 2 max y, 3 max x);
				// second index: 0 before the node's extent, 1 within it, 2 beyond it
				for(EdgeIterator leaveOrder = objNode.backwardCursorFrom((Edge) null); leaveOrder.hasNext(); leaveOrder.advance()) {
					Edge inEdge = leaveOrder.currentEdge();
					Guard route = graph.getRouteChain(inEdge);
					
					Point source = (Point) route.pollFirst();
					Point spine = (Point) route.pollFirst();
					// A first segment with x changing by under 0.1 is vertical: side 0 when it
					// heads toward smaller y, else 2, with slot 0, 1 or 2 for a port left of,
					// within or right of the node's x range.
					if(Math.abs(source.x - spine.x) < 0.1) {
						int slot = source.x<nodOutX ? 0 : source.x>nodOutTX ? 2 : 1;
						if(source.y>spine.y) {
							targets[0][slot].add(inEdge);
						}else{
							targets[2][slot].add(inEdge);
						}
					}else{
						int slot = source.y<nodOutY ? 0 : source.y>nodOutTY ? 2 : 1;
						if(source.x>spine.x) {
							targets[1][slot].add(inEdge);
						}else{
							targets[3][slot].add(inEdge);
						}
					}
				}
				
				// The comparator mode equals the side index, so side 0 is ordered by rising x, 1
				// by falling y, 2 by falling x, 3 by rising y.
				for(int i=0; i < targets.length; i++) {
					for(int j=0; j<targets[i].length; j++) {
						counch.mode = i;
						targets[i][j].sort(counch);
					}
				}
								
				// edges within the node's extent start straight at their side
				for(int j=0; j<targets.length; j++) {
					for(EdgeIterator leaveOrder = targets[j][1].newIterator(); leaveOrder.hasNext(); leaveOrder.advance()) {
						Edge inEdge = leaveOrder.currentEdge();
						Guard targetP = graph.getRouteChain(inEdge);
						// The old port is replaced by its projection onto the side: port (35, 60)
						// on side 0 with node top 40 gives (35, 40).
						Point source=(Point) targetP.pollFirst();
						
					    if(j==0)
						    targetP.pushFirst(new Point(source.x,nodOutY));
					    else if(j==1)
						    targetP.pushFirst(new Point(nodOutX,source.y));
					    else if(j==2)
						    targetP.pushFirst(new Point(source.x,nodOutTY));
					    else if(j==3)
						    targetP.pushFirst(new Point(nodOutTX,source.y));
					    
					    placeEdge(inEdge, targetP);
					}
				}
				
				// edges outside the extent are spread over the free part of a neighbouring side
				ElementSet emplace = targets[0][0];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[1][1];
					double span = nodOutTY - nodOutY;
					if(!boundaryinEdges.isEmpty())
						span = graph.getSourcePoint(boundaryinEdges.last()).y - nodOutY;
					double leaveSpace = span / emplace.size();
					double interest = nodOutY + span - 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollFirst();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(source.x,interest));
						targetP.pushFirst(new Point(nodOutX,interest));
						placeEdge(inEdge, targetP);
						// Each new port lies above the previous one, so appending keeps falling-y
						// order for the passes below.
						boundaryinEdges.addLast(inEdge);
						interest -= leaveSpace;
					}
				}

				// Upward edges right of the node move to the right side above its topmost edge,
				// the rightmost edge taking the lowest slot.
				emplace = targets[0][2];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[3][1];
					double span = nodOutTY - nodOutY;
					if(!boundaryinEdges.isEmpty())
						span = graph.getSourcePoint(boundaryinEdges.firstEdge()).y - nodOutY;
					double leaveSpace = span / emplace.size();
					double interest = nodOutY + span - 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollLast();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(source.x,interest));
						targetP.pushFirst(new Point(nodOutTX,interest));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addFirst(inEdge);
						interest -= leaveSpace;
					}
				}

				// Leftward edges above the node move to the top side, left of its leftmost edge,
				// filled from right to left.
				emplace = targets[1][0];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[0][1];
					double span = nodOutTX - nodOutX;
					if(!boundaryinEdges.isEmpty())
						span = graph.getSourcePoint(boundaryinEdges.firstEdge()).x - nodOutX;
					double leaveSpace = span / emplace.size();
					double interest = nodOutX + span - 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollLast();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(interest,source.y));
						targetP.pushFirst(new Point(interest,nodOutY));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addFirst(inEdge);
						interest -= leaveSpace;
					}
				}

				// Leftward edges below the node move to the bottom side, left of its leftmost
				// edge, last in falling-x order.
				emplace = targets[1][2];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[2][1];
					double span = nodOutTX - nodOutX;
					if(!boundaryinEdges.isEmpty())
						span = graph.getSourcePoint(boundaryinEdges.last()).x - nodOutX;
					double leaveSpace = span / emplace.size();
					double interest = nodOutX + span - 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollFirst();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(interest,source.y));
						targetP.pushFirst(new Point(interest,nodOutTY));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addLast(inEdge);
						interest -= leaveSpace;
					}
				}

				// Rightward edges above the node move to the top side, right of its rightmost
				// edge, filled from left to right.
				emplace = targets[3][0];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[0][1];
					double span = nodOutTX - nodOutX;
					if(!boundaryinEdges.isEmpty())
						span = nodOutTX - graph.getSourcePoint(boundaryinEdges.last()).x;
					double leaveSpace = span / emplace.size();
					double interest = nodOutTX - span + 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollFirst();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(interest,source.y));
						targetP.pushFirst(new Point(interest,nodOutY));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addLast(inEdge);
						interest += leaveSpace;
					}
				}

				// Rightward edges below the node move to the bottom side, right of its rightmost
				// edge, first in falling-x order.
				emplace = targets[3][2];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[2][1];
					double span = nodOutTX - nodOutX;
					if(!boundaryinEdges.isEmpty())
						span = nodOutTX - graph.getSourcePoint(boundaryinEdges.firstEdge()).x;
					double leaveSpace = span / emplace.size();
					double interest = nodOutTX - span + 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollLast();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(interest,source.y));
						targetP.pushFirst(new Point(interest,nodOutTY));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addLast(inEdge);
						interest += leaveSpace;
					}
				}

				// Downward edges left of the node move to the left side, below its bottommost
				// edge, first in falling-y order.
				emplace = targets[2][0];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[1][1];
					double span = nodOutTY - nodOutY;
					if(!boundaryinEdges.isEmpty())
						span = nodOutTY - graph.getSourcePoint(boundaryinEdges.firstEdge()).y;
					double leaveSpace = span / emplace.size();
					double interest = nodOutTY - span + 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollLast();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(source.x,interest));
						targetP.pushFirst(new Point(nodOutX,interest));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addLast(inEdge);
						interest += leaveSpace;
					}
				}

				// Downward edges right of the node move to the right side, below its bottommost
				// edge, last in rising-y order.
				emplace = targets[2][2];
				if(!emplace.isEmpty()) {
					ElementSet boundaryinEdges = targets[3][1];
					double span = nodOutTY - nodOutY;
					if(!boundaryinEdges.isEmpty())
						span = nodOutTY - graph.getSourcePoint(boundaryinEdges.last()).y;
					double leaveSpace = span / emplace.size();
					double interest = nodOutTY - span + 0.5 * leaveSpace;
					while(!emplace.isEmpty()) {
						Edge inEdge = (Edge) emplace.pollFirst();
						Guard targetP = graph.getRouteChain(inEdge);
						Point source = (Point) targetP.pollFirst();
						targetP.pushFirst(new Point(source.x,interest));
						targetP.pushFirst(new Point(nodOutTX,interest));
						placeEdge(inEdge, targetP);
						boundaryinEdges.addLast(inEdge);
						interest += leaveSpace;
					}
				}
			}
		}
		
		}
		
		graph.disposeNodeMap(connectionHelper);

		// Nulled after disposal so a second call does not dispose it again.
		if(pathMap != null) {
			embedding.getGraph().disposeNodeMap(pathMap);
			pathMap = null;
		}
	}

	/**
	 * Writes targetP for the edge and its reversed sequence for the reverse; targetP is reversed
	 * in place, so callers must not reuse it afterwards.
	 */
	void placeEdge(Edge edge, Guard targetP) {
		graph.setRoute(edge, targetP);
		
		Edge opposite=layout.reverseOf(edge);

		targetP.reverse();
		graph.setRoute(opposite, targetP);
	}
	
	/**
	 * Pools both lists; when both are empty it returns the midpoint, e.g. min 10 and max 30 give
	 * 20.
	 */
	private int computeMedian(Guard first, Guard second, int min,int max){
		
		Guard refBundle=new Guard();
		refBundle.addAll(first);
		refBundle.addAll(second);
		
		if(refBundle.size()==0)
			return (max+min)/2;
		
		refBundle.sortNatural();
		
		return medianOf(refBundle);
	}
	
	/**
	 * Returns the median moved so that half of minSize fits on each side within [min, max]; if
	 * minSize does not fit, e.g. min 0, max 30, minSize 40, it gives 20.
	 */
	private int computeClampedMedian(Guard first, Guard second,int min,int max,int minSize){
		int[] flags = Diagram.flags();
		
		if(minSize>=max-min)
			return min+minSize/2;
		
		int testValue=computeMedian(first,second,min,max);
		
		if(testValue-minSize/2<min){
			testValue=min+minSize/2;
			if (flags!=null) {
				return testValue;
			}
		}
		if(testValue+minSize/2>max)
			testValue=max-minSize/2;
		
		return testValue;
	}
	
	/**
	 * Steps size/2 times, giving the upper median for an even count: [3, 7, 9, 12] gives 9; the
	 * list must be non-empty, which computeMedian ensures.
	 */
	private int medianOf(Guard refBundle){
		refBundle.sort(new IntKeyComparator());
		int[] flags = Diagram.flags();
		
		Cursor2 walk=refBundle.cursor();
		for(int i=0;i<refBundle.size()/2;i++){
			if (flags==null) {
				break;
			}
			walk.advance();
		}
		
		return ((Number) walk.current()).intValue();
	}

	/**
	 * Read-only provider that answers face keys from the segment map and node keys from the node
	 * map; any other key type throws IllegalStateException.
	 */
	static class DualKeyMapper extends DefaultReader {

		Dominators primary;
		NodeMap secondary;

		DualKeyMapper(Dominators primary1, NodeMap secondary2) {
			this.primary = primary1;
			this.secondary = secondary2;
		}

		@Override
		public Object read(Object key) {
			try {
		        if(key instanceof PathCandidate) {
		        	return primary.read(key);
		        }
			} catch (IllegalStateException ex) {
				throw ex;
			}
			try {
				if(key instanceof Node2) {
					return secondary.read(key);
				}
			} catch(IllegalStateException ex) {
				throw ex;
			}
			throw new IllegalStateException("Illegal Type " + key);
		}
	}

	/**
	 * Orders edges by their source port as read from the enclosing graph field, not from ordering;
	 * modes outside 0 to 3 treat all edges as equal.
	 */
	class PointOrderComparator implements Comparator<Object> {
		Graph ordering;
		int mode;

		@Override
		public int compare(Object o1, Object o2) {
			Point p1 = graph.getSourcePoint((Edge) o1);
			int[] flags = Diagram.flags();
			Point p2 = graph.getSourcePoint((Edge) o2);

			switch(this.mode) {
			case MODE_NONE:
				if (flags!=null) {
					return Sorting.compareDoubles(p1.x,p2.x);
				}
				break;
			case MODE_FIRST:
				return Sorting.compareDoubles(p2.y,p1.y);
			case MODE_SECOND:
				if (flags!=null) {
					return Sorting.compareDoubles(p2.x,p1.x);
				}
				break;
			case MODE_THIRD:
				if (flags!=null) {
					return Sorting.compareDoubles(p1.y,p2.y);
				}
				break;
			default:
				return 0;
			}
			return Sorting.compareDoubles(p2.y,p1.y);
		}
	}
	
	/**
	 * Compares boxed Integer values; any other element type raises ClassCastException.
	 */
	static class IntKeyComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			int width1=((Integer) o1).intValue();
			int width2=((Integer) o2).intValue();
			return Sorting.compareInts(width1, width2);
		}	
	}
}
