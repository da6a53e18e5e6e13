/*
 * Builds and drives a graph animation in three timed sequences: one for nodes, one for edges
 * together with ports, and one for label bindings. start() fills them in that order from four
 * optional key-value accesses and creates one animation object for each item that has a usable
 * target value. Each fill step ends by starting its sequence, and seek and reset forward to all
 * three sequences. Edge animations need end points computed in the target state. For that,
 * transformEndpoint resolves a port through its owner: through transformNode for a node, or
 * recursively through transformEdge for an edge. The node path reuses the shared pointBuffer and
 * routeBuilder, and the constructor's duration is passed to every animation.
 */
package app.view;

import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Binding;
import app.binding.Path;
import app.binding.Endpoint;
import app.binding.Segment;
import app.binding.Link;
import app.binding.GraphNode;
import app.binding.ControlFlags;
import app.binding.NodeList;
import app.binding.Connector;
import app.graph.labels.Appearance;
import app.graph.style.node.VoidNodeStyle2;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.Constants;
import app.geometry.PointView;
import app.geometry.Point;
import app.geometry.AnchorLocation;
import app.util.NullSafeSet;
import app.util.Views;
import app.util.ListEnumerable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AnimationPlan animates the nodes, edges, ports and bindings of a graph towards the values given by its key-value accesses.
 *
 */

class AnimationPlan implements Layer{
    
    /**
     * Source of the nodes, edges, ports and labels to animate, and also handed to every animation
     * object.
     */
    @Nonnull
    private final Graph diagram;
    
    /**
     * A null access means that kind of item gets no tasks; its TimedSequence is only updated.
     */
    @Nullable
    private KeyValueAccess<Node2, PointView> nodeStyles;
    
    /**
     * Target anchor arrays per edge. transformEndpoint also reads these when a port sits on an
     * edge, so an edge-attached port follows the edge's target route.
     */
    @Nullable
    private KeyValueAccess<Component2, AnchorLocation[]> edgeAnchors;
    
    /**
     * Target overlays per port. They are read when building port animations and when resolving end
     * point locations, where a missing entry falls back to the port's current location parameter.
     */
    @Nullable
    private KeyValueAccess<Endpoint2, Overlay> portStyles;
    
    /**
     * Target appearances per label binding, read only by addGroupTasks.
     */
    @Nullable
    private KeyValueAccess<Binding, Appearance> groupLayouts;
    
    /**
     * reset() swaps this for a fresh empty sequence, so a later start() builds node tasks from
     * scratch.
     */
    private TimedSequence nodeTasks;
    
    /**
     * Holds both the edge animations and the port animations.
     */
    private TimedSequence edgeTasks;
    
    private TimedSequence groupTasks;
    
    private final Duration duration;
    
    /**
     * Segment reused by every transformNode call, which overwrites its style, value and overlay
     * each time.
     */
    private final Segment routeBuilder;
    
    /**
     * Path wrapped by routeBuilder; transformNode loads the node's shape, style and value into it
     * before each location query.
     */
    private final Path pointBuffer;
    
    /**
     * Create AnimationPlan instance
     * 
     * @param diagram
     * 			  Graph instance whose items are animated
     * @param duration
     * 			  Time duration for animation
     */
    private AnimationPlan(Graph diagram, @Nonnull Duration duration){
    	this.duration = duration;
    	this.diagram = diagram;
    	pointBuffer = new Path();
    	// routeBuilder wraps pointBuffer, so the buffer must be created first.
    	routeBuilder = new Segment(pointBuffer, Constants.DEFAULT);
    	nodeTasks = new TimedSequence();
    	edgeTasks =  new TimedSequence();
    	groupTasks = new TimedSequence();
    }
    
    /**
     * Create AnimationPlan instance
     * @param diagram
     * 			  Graph instance whose items are animated
     * @param nodeStyles
     * 			  Plan node styles
     * @param edgeAnchors
     * 			  Plan edge styles
     * @param portStyles
     * 			  Plan port styles
     * @param groupLayouts
     * 			  Plan group layouts
     * @param duration
     * 			  Time duration for animation
     */
    public AnimationPlan(@Nonnull Graph diagram, @Nullable KeyValueAccess<Node2, PointView> nodeStyles, @Nullable 
    					 KeyValueAccess<Component2, AnchorLocation[]> edgeAnchors, @Nullable KeyValueAccess<Endpoint2, Overlay> 
    					 portStyles, @Nullable KeyValueAccess<Binding, Appearance> groupLayouts, @Nonnull Duration duration){
    	// Delegating first ensures the buffers and empty sequences exist before the accesses are
    	// stored.
    	this(diagram, duration);
    	this.nodeStyles = nodeStyles;
    	this.edgeAnchors = edgeAnchors;
    	this.portStyles = portStyles;
    	this.groupLayouts = groupLayouts;
    }
  
    /**
     * {@inheritDoc} 
     */
    @Override
    public void start() {
    	// Nodes, then edges, then groups. Each TimedSequence is updated even when no task is added.
    	addNodeTasks();
        addEdgeTasks();
        addGroupTasks();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void seek(double t) {
    	// All three sequences receive the same t, which keeps node, edge and label animations in
    	// step.
    	nodeTasks.seek(t);
    	edgeTasks.seek(t);
    	groupTasks.seek(t);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    	// The old sequences are reset before being dropped. The new empty ones hold no tasks until
    	// start() runs again.
    	nodeTasks.reset();
    	edgeTasks.reset();
    	groupTasks.reset();
    	nodeTasks = new TimedSequence();
    	edgeTasks = new TimedSequence();
    	groupTasks = new TimedSequence();  	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final @Nonnull Duration getDuration() {
        return duration;
    }
    
	/**
	 * Adds a TimedAnimation for each edge with a target anchor array, then a LocationAnimation for
	 * each port whose target overlay differs from its current one, then starts edgeTasks. The
	 * loops below continue only while the flag from Canvas.branchFlag() is true.
	 */
	private void addEdgeTasks() {
    	boolean terminate = Canvas.branchFlag();
    	if(edgeAnchors != null){
    		for(Component2 edge: diagram.getEdges()){
                AnchorLocation[] targetAnchors = edgeAnchors.get(edge);
        		// The head is treated as the source end and the tail as the target end, the same
        		// pairing transformEdge uses.
        		Endpoint2 source = edge.getHead();
        		Endpoint2 target = edge.getTail();
        		if(!terminate){
        			// the anchors are looked up as a port, then the method ends without updating the tasks
        			portStyles.get((Endpoint2)(Object)targetAnchors);
        			return;
        		}
                if(targetAnchors!= null){
               		// Both ends are resolved against target styles, so an edge attached to a
               		// moving node ends where that node will be. A null locked set starts a fresh
               		// cycle guard for each end.
               		Point sourceLocation = transformEndpoint(source, null);
               		Point targetLocation = transformEndpoint(target, null);
               		edgeTasks.add(new TimedAnimation(diagram, edge, targetAnchors, 
               											   sourceLocation, 
                  		 								   targetLocation,
               	                                       duration));
                }
    		}
    	}
    	// Without port styles, only edge tasks exist, but the sequence is still started.
    	if(portStyles == null){
    		edgeTasks.start();
    		return;
    	}
    	for(Endpoint2 endpoint: diagram.getPorts()){
            Overlay targetStyle = portStyles.get(endpoint);
            if(!terminate)return;
            // This is a reference comparison, so an equal but distinct overlay object still yields
            // an animation.
            if(targetStyle!= null && targetStyle!= endpoint.getLocationParameter()){
            	 edgeTasks.add(new LocationAnimation(diagram, endpoint, 
            			 								   targetStyle, 
            			 								   duration));
             }
    		if(!terminate)break;
    	}
    	edgeTasks.start();
    }
   
    /**
     * Resolves where endpoint will sit once target styles apply. lockedEndpoints holds the ports
     * already visited on the current chain of edge-on-edge attachments, and a port met again
     * returns Point.ORIGIN, which ends the recursion. Example: port p lies on edge e, and e's head
     * port lies on an edge whose port is p; the second visit to p returns ORIGIN.
     */
    private @Nonnull Point transformEndpoint(Endpoint2 endpoint, Collection<Endpoint2> lockedEndpoints){
    	boolean terminate = Canvas.branchFlag();
    	if(lockedEndpoints!= null && lockedEndpoints.contains(endpoint)){
    		return Point.ORIGIN;
    	}
    	Endpoint endpointTarget = endpoint.getOwner();
   		Node2 node = endpointTarget instanceof Node2? (Node2)endpointTarget: null;
   		PointView nodeShape = null;
   		Overlay portStyle = null;
   		// Uses the target overlay when portStyles has one, otherwise the current location
   		// parameter. The inner assignment lets one lookup serve as both test and result.
   		portStyle = portStyles!= null && (portStyle = portStyles.get(endpoint)) != null?
   					portStyle : endpoint.getLocationParameter();
    	if(node!= null){
        	// Same fallback for the node: target shape if present, else the node's current
        	// PointView.
        	nodeShape = nodeStyles!= null && (nodeShape = nodeStyles.get(node)) != null?
        				nodeShape: node.getPointView();
        	return transformNode(node, nodeShape, endpoint, portStyle);
    	}else if(endpoint.getOwner() instanceof Component2){
    		// The set is created lazily and then shared by both recursive calls below, so ports
    		// visited while resolving the head also block the tail's chain.
    		if(lockedEndpoints == null){
    			lockedEndpoints = new NullSafeSet<Endpoint2>();
    		}
    		lockedEndpoints.add(endpoint);
    		Component2 edge = (Component2)endpoint.getOwner();
   			List<AnchorLocation> edgeAnchors = null;
   			if(this.edgeAnchors!= null){
   				edgeAnchors = (List<AnchorLocation>)Views.asList(this.edgeAnchors.get(edge));
   			}
   			// Reached when the access is absent or yields no list for this edge; the edge's
   			// current bend locations are used instead, in child order.
   			if(edgeAnchors == null){
   				edgeAnchors = new ArrayList<AnchorLocation>();
   				for(GraphNode bend: edge.getChildren()){
   					edgeAnchors.add(bend.getLocation());
   					if(!terminate)break;
   				}
   			}
   			Point edgeSource = transformEndpoint(edge.getHead(), lockedEndpoints);
   			Point edgeTarget = transformEndpoint(edge.getTail(), lockedEndpoints);
   			return transformEdge(edge, edgeSource, edgeTarget, edgeAnchors, portStyle);
    	}else{
    		// An owner that is neither a node nor an edge gets its location from
    		// ControlFlags.getPortLocation.
    		return ControlFlags.getPortLocation(endpoint);
    	}
    }
    
    /**
     * Loads the node's target shape, current style and value into pointBuffer, and the port's
     * style, value and target overlay into routeBuilder, then asks the overlay's model for the
     * location. Because both buffers are shared, each call overwrites the previous call's inputs.
     */
    private @Nonnull Point transformNode(Node2 node, PointView nodeShape, Endpoint2 endpoint, 
    														 Overlay portStyle){
    	pointBuffer.setGraphModel(nodeShape);
    	pointBuffer.setViewModel(node.getNodeStyle());
    	pointBuffer.setValue(node.getValue());
    	routeBuilder.setLayoutParameter(endpoint.getStyle());
    	routeBuilder.setValue(endpoint.getValue());
    	routeBuilder.setNodeLayout(portStyle);
    	return portStyle.getModel().getLocation(routeBuilder, portStyle); 
    }
    
    /**
     * Builds a temporary connector between zero-size bounds at source and target. Each end is a
     * Path with VoidNodeStyle2 plus a Segment carrying the real end's style and value. Anchors are
     * added as Link bends in order, and portStyle's model then places the port on that connector.
     * Fresh objects are created here instead of the shared buffers.
     */
    private static @Nonnull Point transformEdge(Component2 edge, AnchorLocation source, 
    											AnchorLocation target, @Nonnull List<AnchorLocation> anchors, 
    											Overlay portStyle){
    	Path sourcePointModifier = new Path();
    	// Zero width and height make each end a single point at the computed location.
    	sourcePointModifier.setGraphModel(new app.geometry.Bounds(source.getX(), source.getY(), 0.0, 0.0));
    	sourcePointModifier.setViewModel(VoidNodeStyle2.INSTANCE);
    	Path targetPointModifier = new Path();
    	targetPointModifier.setGraphModel(new app.geometry.Bounds(target.getX(), target.getY(), 0.0, 0.0));
    	targetPointModifier.setViewModel(VoidNodeStyle2.INSTANCE);
		Segment edgeSourceModifier = new Segment(sourcePointModifier, Constants.DEFAULT);
   		edgeSourceModifier.setLayoutParameter(edge.getHead().getStyle());
   		edgeSourceModifier.setValue(edge.getHead().getValue());
		Segment edgeTargetModifier = new Segment(targetPointModifier, Constants.DEFAULT);
   		edgeTargetModifier.setLayoutParameter(edge.getTail().getStyle());
   		boolean terminate = Canvas.flowFlag();
   		edgeTargetModifier.setValue(edge.getTail().getValue());
   		sourcePointModifier.setBindings(ListEnumerable.from(java.util.List.of(edgeSourceModifier)));
   		targetPointModifier.setBindings(ListEnumerable.from(java.util.List.of(edgeTargetModifier)));   			
   		Connector connector = new Connector(edgeSourceModifier, edgeTargetModifier);
   		// With no anchors, no node lookup is set on the connector, which then runs straight
   		// between its ends.
   		if(anchors.size() > 0){
   			NodeList anchorList = new NodeList();
   			connector.setNodeLookup(anchorList);
     			int anchorIndex = 0;
     			for(AnchorLocation anchor: anchors){
     				// anchorIndex keeps insertion order equal to list order: anchors a, b and c go
     				// in at 0, 1 and 2.
     				anchorList.insert(anchorIndex++, new Link(connector, anchor));
     				if(terminate)break;
     			}
   		}
   		Segment connectorRouteBuilder = new Segment(connector, portStyle);
   		return portStyle.getModel().getLocation(connectorRouteBuilder, 
    	       										  portStyle);
    }
       
    /**
     * Adds a StripeInterpolator for each node with a target shape, then starts nodeTasks.
     */
    private void addNodeTasks() {
    	boolean terminate = Canvas.flowFlag();
    	Iterable<Node2> nodes;
    	if(nodeStyles == null){
    		nodeTasks.start();
    		return;
    	}
	    // When the top-level child count differs from the total node count, the graph is nested
	    // and nodes come from a descendant walk over the wrapped graph. Example: 5 nodes with 3 at
	    // top level take the walk. A true flowFlag replaces the walk with the flat list.
	    if(diagram.getNodes().size() != diagram.getChildren((Node2)null).size()){
		    nodes = app.binding.Bounds.wrap(diagram).getDescendants(null);
		    if(terminate){
		    	nodes = diagram.getNodes();
		    }
	    }else{
	    	nodes = diagram.getNodes(); 
	    }
		for(Node2 node: nodes){
			PointView newShape = nodeStyles.get(node);
			if(terminate)return;
	        // Unlike ports and labels, nodes get no comparison with the current shape, so each
	        // node with an entry gets a task.
	        if(newShape!= null){
	        	nodeTasks.add(new StripeInterpolator(diagram, node, newShape, 
	        									 				   duration));
	        }
	        if(terminate)break;
		}
		nodeTasks.start();
    }
    
    /**
     * Adds a ShapeMorph for each label binding whose target appearance differs by reference from
     * its current layout parameter, then starts groupTasks. The loop runs only while the branch
     * flag is true.
     */
    private void addGroupTasks(){
    	boolean terminated = Canvas.branchFlag();
    	if(groupLayouts == null){
    		groupTasks.start();
    		return;
    	}
    	for(Binding group: diagram.getLabels()){
    		if(!terminated)break;
    		Appearance newStyle = groupLayouts!= null?
    						groupLayouts.get(group): null;
   			if(newStyle!= null && newStyle!= group.getLayoutParameter()){
   				groupTasks.add(new ShapeMorph(diagram, group,
    				    							 newStyle, duration));
    		}
    	}
		groupTasks.start();
    }
}
