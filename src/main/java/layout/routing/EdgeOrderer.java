/*
 * Moves degree-one leaf nodes out of the layering and then places them again around the node they
 * hang off. orderEdges picks leaves whose single edge has the value 0.0 under the directedness
 * reader and that pass every check in isEligible. It groups them by owner and hides them through a
 * NodeGroup. assignOrder must run next: it builds one EdgeGroup per owner, splits its leaves into
 * front, back, left and right lists, and moves left and right leaves to neighbouring normal
 * layers. applyOrder then balances and places the groups flagged reversed, and applyReversals
 * calls the reverser again on edges found pointing backward.
 */
package layout.routing;

import app.layout.CollisionIndex;
import app.layout.PathValue;
import app.layout.Analysis;
import app.layout.Attribute;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.FilterMode;
import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.NodeIterator;
import app.graph2.AttributeMap;
import app.graph2.NodeMap;
import app.graph2.NodeSet;
import app.graph2.Reader;
import app.graph2.ListNode;
import app.graph2.Cursor2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class EdgeOrderer
{
	/**
	 * Receives begin, finish and finishLayers calls once the leaves are placed again.
	 */
	private final RoutingState postProcessor;
	
	/**
	 * Set once orderEdges accepts at least one leaf. When it is false, assignOrder and applyOrder
	 * return at once.
	 */
	private boolean dirty;

	/**
	 * Owner nodes in the order their first leaf was accepted; assignOrder builds groups in this
	 * order.
	 */
	private NodeList2 groupKeys;

	/**
	 * Edges that applyGroup handed to the reverser. Created on first use and replayed by
	 * applyReversals.
	 */
	private ElementSet reversedEdges;

	private final EdgeRouteVisitor reverser;
	
	/**
	 * Gives per-edge layout data through lookupAttr and per-node layer state through stateOf.
	 */
	private final Lookup layerInfo;

	/**
	 * Keeps the collected leaves hidden between steps. Code that needs a leaf's edge unhides it
	 * briefly and hides it again.
	 */
	private NodeGroup sweepState;

	/**
	 * Maps each owner node to the NodeList2 of its accepted leaves.
	 */
	private NodeMap groupMap;

	/**
	 * Groups whose reversed flag is set after createEdgeGroup; assignOrder skips their front and
	 * back placement and leaves it to applyOrder.
	 */
	private Guard reversedList;

	/**
	 * Per-edge boolean read by passesFilter; null when the graph has no reader under the filter
	 * key.
	 */
	private Reader filter;

	/**
	 * Maps a keyOf key to the NodeNeighbors of a candidate leaf. It is null when neither
	 * constraint reader exists, and then both order checks pass.
	 */
	private AttributeMap portOrders;

	/**
	 * Keys of sequence-graph nodes with a Boolean head/tail value. violatesSideOrder reads it, and
	 * orderEdges clears it afterwards.
	 */
	private AttributeMap tracker;

	/**
	 * Set when any constraint of kind 2 is seen; together with an owner in layer 0 it restricts
	 * right-side placement.
	 */
	private boolean hasFirst;

	/**
	 * Set when any constraint of kind -2 is seen; together with an owner in the last layer it
	 * restricts left-side placement.
	 */
	private boolean hasLast;
	
	EdgeOrderer( EdgeRouteVisitor reverser, RoutingState postProcessor, Lookup layerInfo, Graph graph )
	{
		// The filter is read once here. If the graph has no such reader, passesFilter lets every
		// edge through.
		this.filter = graph.getReader( SubstituteLayerer.FILTER_KEY );
		this.reverser = reverser;
		this.postProcessor = postProcessor;
		
		this.layerInfo = layerInfo;
	}
	
	/**
	 * Chooses the leaves to reroute and parks them. It sets dirty, fills groupMap and groupKeys,
	 * and leaves the chosen nodes hidden in sweepState for assignOrder. It returns at once when
	 * the graph has no directedness reader, so dirty stays false and the later steps do nothing.
	 */
	void orderEdges( Graph graph, Reader layerAnalysis )
	{
		final boolean p = LayoutFlags.isAlternate();
		final Reader anchorKey = graph.getReader( Anchor.edgeDirectednessKey );
		if( anchorKey == null )
		{
			return;
		}
		// Answers group-node and parent queries for the checks below and is disposed before the
		// method returns.
		final CollisionIndex collisionIndex = new CollisionIndex( graph );

		final NodeList2 candidateNodes = new NodeList2();

		// collect the allowed nodes of degree 1
		boolean skip;
		// A node is a candidate only if it is not a group node, has exactly one edge, and that
		// edge passes isAllowed. skip becomes true when no node qualified.
		NodeIterator i1 = graph.nodes();
		while( true )
		{
			if( !i1.hasCurrent() )
			{
				skip = candidateNodes.isEmpty();
				break;
			}
			final Node2 node = i1.node();
			final int nodeDegree = node.degree();

			if( p )
			{
				skip = nodeDegree != 0;
				break;
			}
			final Edge edge = ( nodeDegree > 0 ) ? node.edges().edge() : null;
			if( !collisionIndex.isGroupNode( node ) && nodeDegree == 1 )
			{
				if( isAllowed( edge, anchorKey ) )
				{
					candidateNodes.add( node );
				}
			}
			i1.next();
		}
		// Without candidates, sweepState, groupMap and groupKeys are never created; the unset
		// dirty flag keeps assignOrder and applyOrder away from them.
		if( !skip )
		{
			final Reader contextKey = graph.getReader( Analysis.partitionCellIdKey );
			final Reader anchorSideKey = graph.getReader( LayoutConstants.portAssignmentKey );
			final Reader layerKey = graph.getReader( FilterMode.nodeIdKey );
			final Reader labelKey = graph.getReader( EdgeLabel2.NODE_CANDIDATES_KEY );
			final Reader positionKey = graph.getReader( app.layout.Keys.SOURCE_PORT_KEY );
			final Reader heightKey = graph.getReader( app.layout.Keys.TARGET_PORT_KEY );

			// Port orders must exist before the eligibility loop, because violatesUpOrder and
			// violatesSideOrder read portOrders and tracker.
			initPortOrders( graph, candidateNodes, layerKey );
			sweepState = new NodeGroup( graph );

			groupMap = Factory.createSourceReadable();
			groupKeys = new NodeList2();

			NodeList2 collected = new NodeList2();

			// check if all candidate nodes are still eligible
			for( NodeIterator iter = candidateNodes.nodeIterator(); iter.hasCurrent(); iter.next() )
			{
				final Node2 node = iter.node();
				if( p )
				{
					break;
				}
				if( isEligible( node, collisionIndex, layerKey, contextKey, anchorSideKey, layerAnalysis, labelKey, positionKey, heightKey ) )
				{
					collected.add( node );
					// The single neighbour is the owner. Its list is created the first time one of
					// its leaves is accepted, so each owner appears once in groupKeys.
					final Node2 owner = node.neighbors().node();
					NodeList2 l = (NodeList2) groupMap.get( owner );
					if( l == null )
					{
						l = new NodeList2();
						groupMap.set( owner, l );
						groupKeys.add( owner );
					}
					l.add( node );

					dirty = true;
				}
			}
			// Hiding waits until after the loop, so every eligibility check still sees the full
			// graph.
			this.sweepState.hideAll( collected );
		}
		collisionIndex.dispose();

		// Only violatesSideOrder reads tracker, during the loop above, so it is dropped here.
		tracker = null;
	}
	
	/**
	 * Returns false if any context configuration that layoutOptions reports for the leaf's edge
	 * has a near or far descriptor. Returns true when there are none or the array is null. The
	 * leaf is expected to be hidden: it is unhidden only to read its edge and query the contexts,
	 * then hidden again.
	 */
	private boolean hasNoAnchorConflict( final Graph graph, final LayoutOptions2 layoutOptions, final Node2 node )
	{
		this.sweepState.unhideNode( node, true );

		final boolean p = LayoutFlags.isAlternate();

		final Edge edge = node.edges().edge();
		final ContextConfig[] ctxConfs = layoutOptions.getContexts( graph, edge, true );
		this.sweepState.hideNode( node );

		if( ctxConfs != null )
		{
			for( int i = 0; i < ctxConfs.length; i++ )
			{
				final PathValue value = ctxConfs[ i ].getDescriptor();
				final boolean strict = value.isNear();
				if( p )
				{
					return strict;
				}
				if( strict || value.isFar() )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds portOrders with one NodeNeighbors per candidate leaf, keyed by keyOf, from two
	 * optional sources. Per-key constraint lists under the constraint reader fill up links, flags,
	 * hasFirst and hasLast. A separate sequence graph under the options reader fills down and
	 * other links and tracker.
	 */
	private void initPortOrders( final Graph graph, NodeList2 nodes, Reader layerKey )
	{
		final Reader constraintKey = graph.getReader( Keys.NOOP_LISTENER );
		final boolean p = LayoutFlags.isDefault();
		Reader optionsKey = graph.getReader( EmptyHolder.EMPTY_LIST );
		
		if( constraintKey == null && optionsKey == null )
		{
			return;
		}
		
		this.portOrders = Factory.createHashMapWritable();
		boolean scanConstraints = true;
		for( NodeIterator ni = nodes.nodeIterator(); ni.hasCurrent(); ni.next() )
		{
			Node2 node = ni.node();
			this.portOrders.set( keyOf( node, layerKey ), new NodeNeighbors() );
			if( !p )
			{
				scanConstraints = false;
				break;
			}
		}

		Object portOrderSource;
		lookup:
		{
			if( scanConstraints && constraintKey != null )
			{
				// The value is a Reader from a node key to that node's list of constraints; only
				// EdgeAnnotation entries are used.
				final Reader constraints = (Reader) constraintKey.get( graph );
				if( constraints != null )
				{
					for( NodeIterator ni = graph.nodes(); ni.hasCurrent(); ni.next() )
					{
						Node2 node = ni.node();
						Object key = keyOf( node, layerKey );
						Guard eas = (Guard) constraints.get( key );
						if( !p )
						{
							portOrderSource = eas;
							break lookup;
						}
						if( eas != null )
						{
							for( Cursor2 li = eas.cursor(); li.hasCurrent(); li.next() )
							{
								Ranked constraint = (Ranked) li.current();
								if( constraint instanceof EdgeAnnotation )
								{
									EdgeAnnotation context = (EdgeAnnotation) constraint;
									// The names are crossed: targetNN belongs to the node being
									// scanned and sourceNN to the key the annotation is attached
									// to.
									Object targetKey = context.getAttachedObject();
									NodeNeighbors targetNN = (NodeNeighbors) this.portOrders.get( key );
									NodeNeighbors sourceNN = (NodeNeighbors) this.portOrders.get( targetKey );
									// Kinds 2 and -2 are noted even when neither side is a
									// candidate, because createEdgeGroup reads hasFirst and
									// hasLast for every group.
									if( context.getKind() == 2 )
									{
										this.hasFirst = true;
									}
									if( context.getKind() == -2 )
									{
										this.hasLast = true;
									}
									// A constraint between two non-candidate keys adds nothing to
									// the map.
									if( targetNN == null && sourceNN == null )
									{
										continue;
									}
									boolean record = true;
									// A non-zero kind flags each candidate side, and
									// violatesUpOrder later rejects a flagged leaf. Such a
									// constraint records no up link when the attached key has no
									// entry. Kind 0 records up links on both sides.
									if( context.getKind() != 0 )
									{
										if( targetNN != null )
										{
											targetNN.flagged = true;
										}
										if( sourceNN != null )
										{
											sourceNN.flagged = true;
											record = !p;
										}
										else
										{
											record = false;
										}
									}
									if( record )
									{
										if( targetNN != null )
										{
											// Up links are stored in both directions. Each side
											// records the other side's key: the target entry gets
											// targetKey, and the source entry gets the node's key.
											targetNN.addUp( targetKey );
										}
										if( sourceNN != null )
										{
											sourceNN.addUp( key );
										}
									}
								}
							}
						}
					}
				}
			}
			if( optionsKey == null )
			{
				return;
			}
			// Reached only when the constraint pass runs to its end. The options value is a
			// separate graph describing the sequence.
			portOrderSource = optionsKey.get( graph );
		}
		app.graph2.Graph portOrdersGraph = (app.graph2.Graph) portOrderSource;

		if( portOrdersGraph == null )
		{
			return;
		}

		// The ID2NODE map takes a node key to its node in the sequence graph. revNodeMap inverts
		// it for every layout node, so sequence edges can be turned back into keys.
		Map nodeMap = (Map) portOrdersGraph.getReader( SequenceConstraintKeys.ID2NODE_DP_KEY )
				.get( portOrdersGraph );
		Reader sideMappings = portOrdersGraph.getReader( SequenceConstraintKeys.HEAD_TAIL_DP_KEY );

		HashMap revNodeMap = new HashMap();
		for( NodeIterator ni = graph.nodes(); ni.hasCurrent(); ni.next() )
		{
			final Object key = keyOf( ni.node(), layerKey );
			revNodeMap.put( nodeMap.get( key ), key );
			if( !p )
			{
				return;
			}
		}

		// For a sequence edge s→t, the entry of s gets t in its other list and the entry of t gets
		// s in its down list. Keys without an entry are skipped.
		for( EdgeIterator ei = portOrdersGraph.edges(); ei.hasCurrent(); ei.next() )
		{
			Edge edge = ei.edge();

			final Object source = revNodeMap.get( edge.source() );
			final Object target = revNodeMap.get( edge.target() );

			final NodeNeighbors sourceNN = (NodeNeighbors) this.portOrders.get( source );
			if( !p )
			{
				return;
			}
			if( sourceNN != null )
			{
				sourceNN.addNeighbor( target, false );
			}
			final NodeNeighbors targetNN = (NodeNeighbors) this.portOrders.get( target );
			if( targetNN != null )
			{
				targetNN.addNeighbor( source, true );
			}
		}

		// A sequence node whose head/tail value is a Boolean marks its key in tracker.
		// violatesSideOrder then rejects any leaf or owner with such a key.
		if( sideMappings != null )
		{
			for( NodeIterator ni = portOrdersGraph.nodes(); ni.hasCurrent(); ni.next() )
			{
				Node2 node = ni.node();
				Object side = sideMappings.get( node );

				if( Boolean.TRUE.equals( side ) || Boolean.FALSE.equals( side ) )
				{
					if( this.tracker == null )
					{
						this.tracker = Factory.createHashMapWritable();
					}
					this.tracker.setBool( revNodeMap.get( node ), true );
				}
				if( !p )
				{
					break;
				}
			}
		}
	}

	/**
	 * Checks that a candidate leaf can be detached from its owner, the single neighbour. It is
	 * rejected when the owner is itself a leaf or a group node, or lies in another parent. It is
	 * also rejected when the edge carries ports, port candidates or labels, or the partition cell
	 * or port assignment differs. Finally, it is rejected when portOrders links the leaf to
	 * anything other than its owner.
	 */
	private boolean isEligible( Node2 node, CollisionIndex collisionIndex,
			Reader layerKey, Reader contextKey, Reader anchorSideKey,
			Reader layerAnalysis, Reader labelKey, Reader positionKey, Reader heightKey )
	{
		final Edge edge = node.edges().edge();
		final Node2 target = edge.opposite( node );

		if( target.degree() == 1 )
		{
			return false;
		}
		if( collisionIndex.isGroupNode( target ) )
		{
			return false;
		}
		if( collisionIndex.getParent( node ) != collisionIndex.getParent( target ) )
		{
			return false;
		}
		if( hasSameSideLabels( edge ) )
		{
			return false;
		}
		if( hasAnnotations( edge ) )
		{
			return false;
		}
		if( layerAnalysis != null )
		{
			// With a layer analysis present, a leaf without an entry is rejected, as is one whose
			// kind byte differs from the incremental rule.
			final LayoutConstants.LayerInfo info = (LayoutConstants.LayerInfo) ( layerAnalysis
					.get( node ) );
			if( info == null )
			{
				return false;
			}
			if( info.kind != (byte) PlacementRule.LAYER_INCREMENTALLY.getValue() )
			{
				return false;
			}
		}
		final boolean hasLabel = hasEdgeLabels( edge, positionKey )
				|| hasEdgeLabels( edge, heightKey ) || hasNodeLabels( node, labelKey );
		if( hasLabel )
		{
			return false;
		}
		if( hasDifferentAnchor( node, target, contextKey ) )
		{
			return false;
		}
		if( differsInLayout( node, target, anchorSideKey ) )
		{
			return false;
		}
		if( violatesUpOrder( node, target, layerKey ) )
		{
			return false;
		}
		if( violatesSideOrder( node, target, layerKey ) )
		{
			return false;
		}
		return true;
	}

	private boolean hasSameSideLabels( Edge edge )
	{
		// The edge's layout data is expected to exist; it is read without a null check.
		final EdgeLayout edgeInfo = this.layerInfo.lookupAttr( edge );
		final EdgeLabel sourceLabel = edgeInfo.getSourcePort();
		final EdgeLabel targetLabel = edgeInfo.getTargetPort();
		// A missing annotation at either end gives false.
		if( sourceLabel == null || targetLabel == null )
		{
			return false;
		}
		else if( ( sourceLabel.isEast() && targetLabel.isEast() )
				|| ( sourceLabel.isWest() && targetLabel.isWest() ) )
		{
			// both labels on the east side or both on the west side
			return true;
		}
		return false;
	}
	
	private boolean violatesSideOrder( Node2 node, Node2 target, Reader layerKey )
	{
		boolean p = LayoutFlags.isAlternate();
		if(this.portOrders != null)
		{
			Object sourceKey = keyOf( node, layerKey );
			NodeNeighbors sourceNN = (NodeNeighbors) this.portOrders.get( sourceKey );
			if(sourceNN != null)
			{
				Object targetKey = keyOf( target, layerKey );
				if(this.tracker != null)
				{
					if(this.tracker.getBool( targetKey ) || this.tracker.getBool( sourceKey ))
					{
						return true;
					}
				}
				
				Guard down = sourceNN.getDown();
				if(down != null)
				{
					for( Cursor2 ei = down.cursor(); ei.hasCurrent(); ei.next())
					{
						Object obj = ei.current();
						if(p)
						{
							return false;
						}
						
						// Keys are compared by identity. A leaf passes only when each sequence
						// neighbour is the very object keyOf returned for the owner.
						if( obj != targetKey )
						{
							return true;
						}
					}
				}
				Guard other = sourceNN.getOther();
				if(other != null)
				{
					for( Cursor2 ei = other.cursor(); ei.hasCurrent(); ei.next())
					{
						if(ei.current() != targetKey)
						{
							return true;
						}
						if(p)
						{
							break;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rejects a leaf flagged by a non-zero constraint kind, or one whose up list holds a key that
	 * is not the owner's key object. For example, up list [owner] passes, while [owner, X] fails
	 * at X. A leaf without an entry passes.
	 */
	private boolean violatesUpOrder( Node2 node, Node2 target,
			Reader layerKey )
	{
		boolean p = LayoutFlags.isDefault();
		if(this.portOrders != null)
		{
			Object sourceKey = keyOf( node, layerKey );
			NodeNeighbors sourceNN = (NodeNeighbors) this.portOrders.get( sourceKey );
			if(sourceNN != null)
			{
				if(sourceNN.flagged)
				{
					return true;
				}
				Object targetKey = keyOf( target, layerKey );
				
				Guard nNs = sourceNN.getUp();
				if(nNs != null)
				{
					for( Cursor2 ei = nNs.cursor(); ei.hasCurrent(); ei.next())
					{
						if(targetKey != ei.current())
						{
							return true;
						}
						if(!p)
						{
							break;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * A port or port-candidate setting at either end rejects the leaf.
	 */
	private boolean hasAnnotations( Edge edge )
	{
		final EdgeLayout info = this.layerInfo.lookupAttr( edge );
		// do not mess with annotations
		return info.getSourcePort() != null
				|| info.getTargetPort() != null
				|| info.getSourcePortCandidates() != null
				|| info.getTargetPortCandidates() != null;
	}

	/**
	 * The leaf differs when its port-assignment info compares unequal to the owner's, or when the
	 * owner has none. A leaf without info, or a missing reader, never differs.
	 */
	private static boolean differsInLayout( final Node2 node1,
			final Node2 node2, final Reader nodeKey )
	{
		if( nodeKey != null )
		{
			final LayoutNode nodeInfo1 = (LayoutNode) nodeKey.get( node1 );
			final LayoutNode nodeInfo2 = (LayoutNode) nodeKey.get( node2 );

			if( nodeInfo1 != null )
			{
				if( nodeInfo2 != null )
				{
					return nodeInfo1.compareTo( nodeInfo2 ) != 0;
				}
				else
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares partition cell values by identity. Only a leaf that has a value can differ, so a
	 * leaf without one matches any owner.
	 */
	private static boolean hasDifferentAnchor( final Node2 node1,
			final Node2 node2, final Reader nodeKey )
	{
		if( nodeKey != null )
		{
			final Object anchor1 = nodeKey.get( node1 );
			final Object anchor2 = nodeKey.get( node2 );
			if( anchor1 != null )
			{
				return anchor1 != anchor2;
			}
		}
		return false;
	}

	/**
	 * Only edges whose value under the directedness reader is exactly 0.0 are allowed.
	 */
	private static boolean isAllowed( final Edge edge, final Reader weightKey )
	{
		return weightKey.getDouble( edge ) == 0.0d;
	}

	/**
	 * An edge has labels when the reader exists and maps it to a non-empty collection.
	 */
	private static boolean hasEdgeLabels( final Edge edge, final Reader labelMap )
	{
		return labelMap != null && labelMap.get( edge ) != null
				&& !( (Collection) labelMap.get( edge ) ).isEmpty();
	}

	/**
	 * A node has label candidates when its EdgeLabel2 reports a positive count.
	 */
	private static boolean hasNodeLabels( final Node2 node, final Reader labelMap )
	{
		return labelMap != null && labelMap.get( node ) != null
				&& ( (EdgeLabel2) labelMap.get( node ) ).getCount() > 0;
	}

	/**
	 * Builds an edge group for every collected group node, assigns the
	 * neighbouring normal layers to the groups and moves the grouped nodes
	 * into their layers.
	 */
	void assignOrder( final Graph graph, final EdgeSection layerInfo )
	{
		boolean p = LayoutFlags.isAlternate();
		// Nothing was collected, so reversedList stays unset; applyOrder checks dirty before
		// reading it.
		if( !this.dirty )
		{
			return;
		}

		final Guard edgeGroups = new Guard();
		
		this.reversedList = new Guard();

		// This is the same key reader that orderEdges used, so keyOf produces the keys stored in
		// portOrders.
		final Reader portCapacityKey = graph.getReader( FilterMode.nodeIdKey );
		
		final LayoutOptions2 layoutOptions = LayoutOptions2.of( graph );

		EdgeGroup edgeGroup = null;
		boolean needsHash = false;
		boolean needsTail = false;
		for( NodeIterator leftNodes = this.groupKeys.nodeIterator(); leftNodes
				.hasCurrent(); leftNodes.next() )
		{
			final Node2 node = leftNodes.node();
			final NodeList2 group = (NodeList2) this.groupMap.get( node );

			if( group != null )
			{
				edgeGroup = createEdgeGroup( graph, layerInfo, layoutOptions,
						portCapacityKey, node, group );
				// The owner's layer is found from the owner's index. assignRanks looks for the
				// normal layers before and after it, for right and left leaves.
				edgeGroup.assignRanks( layerInfo,
						layerInfo.getNode( edgeGroup.edgeInfo.getIndex() ) );

				// Right leaves go to headRank and left leaves to tailRank. A null rank means no
				// normal layer exists on that side, so a new layer is needed.
				if( !edgeGroup.rightEdges.isEmpty() && edgeGroup.headRank == null )
				{
					needsHash = true;
				}
				if( !edgeGroup.leftEdges.isEmpty() && edgeGroup.tailRank == null)
				{
					needsTail  = true;
				}
				edgeGroups.add( edgeGroup );
				if( edgeGroup.reversed )
				{
					this.reversedList.add( edgeGroup );
				}
			}
			if( p )
			{
				break;
			}
		}
		Branch leftmostRank = null;
		if( needsHash )
		{
			 final int weakestImaginableRank = 0;
			// A single new normal layer with weight 0 serves every group that lacks a normal layer
			// before its owner.
			leftmostRank = layerInfo.addNode( LayoutKey.NORMAL, weakestImaginableRank );
		}
		Branch rightmostRank = null;
		if(needsTail)
		{
			// A single new normal layer, weighted by the current layer index value, serves every
			// group that lacks a normal layer after its owner.
			final int weakestImaginableRank = layerInfo.getLayerIndex();
			rightmostRank = layerInfo.addNode( LayoutKey.NORMAL, weakestImaginableRank );
		}
		Cursor2 edgeGroupsIterator;
		boolean continueForward = false;
		distribute:
		{
			// Only null ranks are replaced; groups that found existing normal layers keep them.
			if( needsHash || needsTail )
			{
				for( edgeGroupsIterator = edgeGroups.cursor(); edgeGroupsIterator
						.hasCurrent(); edgeGroupsIterator.next() )
				{
					edgeGroup = (EdgeGroup) edgeGroupsIterator.current();
					if(p)
					{
						continueForward = true;
						break distribute;
					}
					if( edgeGroup != null )
					{
						if( edgeGroup.headRank == null )
						{
							edgeGroup.headRank = leftmostRank;
						}
						if( edgeGroup.tailRank == null )
						{
							edgeGroup.tailRank = rightmostRank;
						}
					}
				}
			}
			// First, every group moves its left and right leaves into their ranks.
			edgeGroupsIterator = edgeGroups.cursor();
			while( edgeGroupsIterator.hasCurrent() )
			{
				( (EdgeGroup) edgeGroupsIterator.current() ).apply( graph );
				edgeGroupsIterator.next();
				if( p )
				{
					break distribute;
				}
			}
			edgeGroupsIterator = edgeGroups.cursor();
		}
		// Then each non-reversed group places its front and back leaves in the owner's layer. The
		// null recorder is read only for reversed groups, which are left for applyOrder.
		while( true )
		{
			if(continueForward)
			{
				if( !edgeGroup.reversed )
				{
					edgeGroup.applyWithOrder( graph, layerInfo, null );
				}
				edgeGroupsIterator.next();
				if(p)
				{
					break;
				}
				continueForward = false;
				continue;
			}
			
			if( edgeGroupsIterator.hasCurrent())
			{
				edgeGroup = (EdgeGroup) edgeGroupsIterator.current();
				if(p)
				{
					return;
				}
				continueForward = true;
				continue;
			}
			break;
		}
		this.postProcessor.begin( layerInfo );
		this.postProcessor.finish( layerInfo );
		this.postProcessor.finishLayers( layerInfo );
	}

	/**
	 * Second placement pass for the groups whose front and back leaves had no anchor conflict.
	 * Each group is balanced, then its leaves are placed next to the owner and their edges
	 * recorded. It must follow assignOrder, which creates reversedList; the dirty test comes
	 * first, so an unset list is never read.
	 */
	void applyOrder( final Graph graph, final EdgeSection layerInfo,
			SegmentRecorder recorder )
	{
		final boolean p = LayoutFlags.isDefault();
		if( !this.dirty || this.reversedList.isEmpty() )
		{
			return;
		}
		Cursor2 edgeGroupsIterator = this.reversedList.cursor();
		while( edgeGroupsIterator.hasCurrent() )
		{
			EdgeGroup edgeGroup = (EdgeGroup) edgeGroupsIterator.current();
			edgeGroup.balance();
			edgeGroup.applyWithOrder( graph, layerInfo,
					recorder );
			
			edgeGroupsIterator.next();
			if( !p )
			{
				return;
			}
		}
		this.postProcessor.finish( layerInfo );
		this.postProcessor.finishLayers( layerInfo );
	}

	private boolean passesFilter(Edge edge)
	{
		if(this.filter == null)
		{
			return true;
		}
		return this.filter.getBool(edge);
	}
	
	/**
	 * Splits an owner's leaves over the four lists of a new EdgeGroup. A first pass places leaves
	 * bound by portOrders links or port annotations. A second pass puts one filtered leaf in front
	 * and one in back, then spreads the rest over left and right. reversed stays true only if no
	 * front or back leaf has a near or far context.
	 */
	private EdgeGroup createEdgeGroup( final Graph graph, final EdgeSection layerInfo,
			final LayoutOptions2 layoutOptions, final Reader portCapacityKey,
			final Node2 node, final NodeList2 group )
	{
		EdgeGroup edgeGroup = new EdgeGroup( this, node, layerInfo );

		final boolean p = LayoutFlags.isAlternate();
		final int targetRank = edgeGroup.edgeInfo.getIndex();
		// Left or right placement is restricted only for an owner in the last layer after a kind
		// -2 constraint was seen. The same holds for an owner in layer 0 after a kind 2
		// constraint.
		boolean needsLeftOrder = this.hasLast && targetRank == layerInfo.getLayerIndex() - 1;
		boolean needsRightOrder = this.hasFirst && targetRank == 0;

		final NodeSet processedNodes = new NodeSet();

		NodeIterator sourceNodes = group.nodeIterator();

		Node2 sourceNode = null;
		Edge edge = null;

		NodeNeighbors downNn = null;
		boolean edgeFilterResult = false;

		for( ; sourceNodes.hasCurrent(); sourceNodes.next() )
		{
			sourceNode = sourceNodes.node();
			// Each leaf stays hidden between steps. It is unhidden here only to read its single
			// edge, and hidden again at the end of the iteration.
			this.sweepState.unhideNode( sourceNode, true );
			edge = sourceNode.edges().edge();
			
			if( p )
			{
				if( !this.hasNoAnchorConflict( graph, layoutOptions, sourceNode ) )
				{
					edgeGroup.reversed = false;
				}
				return edgeGroup;
			}
			downNn = this.portOrders != null ? (NodeNeighbors) this.portOrders
					.get( keyOf( sourceNode, portCapacityKey ) )
					: null;
			edgeFilterResult = this.passesFilter( edge );
			// An up link to the owner puts the leaf on the shorter of back and front, or on front
			// when they tie. Three such leaves go front, back, front.
			if( isUpNeighbor( node, portCapacityKey, downNn ) )
			{
				if( edgeGroup.backEdges.size() < edgeGroup.frontEdges.size() )
				{
					edgeGroup.backEdges.add( sourceNode );
				}
				else
				{
					edgeGroup.frontEdges.add( sourceNode );
				}
				processedNodes.add( sourceNode );
			}
			
			else if( edgeFilterResult && this.isOtherNeighbor( node, portCapacityKey, downNn ))
			{
				edgeGroup.backEdges.add( sourceNode );
				processedNodes.add( sourceNode );
				edgeGroup.markFixed( sourceNode );
			}
			else if(edgeFilterResult && isDownNeighbor( node, portCapacityKey, downNn) )
			{
				edgeGroup.frontEdges.add( sourceNode );
				processedNodes.add( sourceNode );
				edgeGroup.markFixed( sourceNode );
			}
			else if(this.placeByAnnotation( sourceNode, edgeGroup, needsRightOrder, needsLeftOrder, edgeFilterResult))
			{
				processedNodes.add( sourceNode );
			}
			this.sweepState.hideNode( sourceNode );
		}

		// nodes that were not placed above are distributed over the lists
		sourceNodes = group.nodeIterator();
		while( true )
		{
			if(!sourceNodes.hasCurrent())
			{
				break;
			}
			sourceNode = sourceNodes.node();
			final boolean processed = processedNodes.contains( sourceNode );
			if( processed )
			{
				sourceNodes.next();
				continue;
			}
			this.sweepState.unhideNode( sourceNode, true );
			edge = sourceNode.edges().edge();
			this.sweepState.hideNode( sourceNode );
			edgeFilterResult = this.passesFilter( edge );
			// While front or back is still empty, a filtered leaf fills it, so this pass adds at
			// most one leaf to each of them.
			if( edgeFilterResult && edgeGroup.frontEdges.isEmpty() )
			{
				edgeGroup.frontEdges.add( sourceNode );
				sourceNodes.next();
				continue;
			}
			if( edgeFilterResult && edgeGroup.backEdges.isEmpty() )
			{
				edgeGroup.backEdges.add( sourceNode );
				sourceNodes.next();
				continue;
			}
			if( needsLeftOrder && needsRightOrder )
			{
				edgeGroup.frontEdges.add( sourceNode );
				sourceNodes.next();
				continue;
			}
			if( needsLeftOrder )
			{
				edgeGroup.rightEdges.add( sourceNode );
				sourceNodes.next();
				continue;
			}
			if( needsRightOrder )
			{
				edgeGroup.leftEdges.add( sourceNode );
				sourceNodes.next();
				continue;
			}
			// Remaining leaves go right only when left is longer. Three leaves end as left, right,
			// left.
			if( edgeGroup.leftEdges.size() > edgeGroup.rightEdges.size() )
			{
				edgeGroup.rightEdges.add( sourceNode );
			}
			else
			{
				edgeGroup.leftEdges.add( sourceNode );
			}
			sourceNodes.next();
		}
		edgeGroup.reversed = true;
		// A conflict in back returns at once; front is checked only when back had none.
		for( sourceNodes = edgeGroup.backEdges.nodeIterator(); sourceNodes.hasCurrent(); sourceNodes.next() )
		{
			if( !this.hasNoAnchorConflict( graph, layoutOptions, sourceNodes.node() ) )
			{
				edgeGroup.reversed = false;
				return edgeGroup;
			}
		}
		for( sourceNodes = edgeGroup.frontEdges.nodeIterator(); sourceNodes.hasCurrent(); sourceNodes.next() )
		{
			if( !this.hasNoAnchorConflict( graph, layoutOptions, sourceNodes.node() ) )
			{
				edgeGroup.reversed = false;
				break;
			}
		}
		return edgeGroup;
	}
	
	/**
	 * Places a leaf by the port annotations on its edge and ignores annotations that allow any
	 * side. The source side is the end at the owner, and the target side is the end at the leaf.
	 * Returns false, leaving the leaf to the second pass, when neither end is annotated or no rule
	 * matches.
	 */
	private boolean placeByAnnotation( final Node2 node,
			final EdgeGroup edgeGroup, boolean needsRightOrder,
			boolean needsLeftOrder, final boolean edgeFilterResult )
	{
		final Edge edge = node.edges().edge();
		final EdgeLayout edgeInfo = this.layerInfo.lookupAttr( edge );
		final EdgeLabel sourceAnnotation = edge.source() == node ? edgeInfo
				.getTargetPort() : edgeInfo.getSourcePort();
		final EdgeLabel targetAnnotation = edge.source() == node ? edgeInfo
				.getSourcePort() : edgeInfo.getTargetPort();
		final boolean hasSourceAnnotation = ( sourceAnnotation != null && !sourceAnnotation
				.isAnySide() );
		final boolean hasTargetAnnotation = ( targetAnnotation != null && !targetAnnotation
				.isAnySide() );

		if( !hasSourceAnnotation && !hasTargetAnnotation )
		{
			return false;
		}
		// Only the leaf end is annotated, and north or south counts only when the filter passes.
		// East goes right and west goes left unless the order need blocks that side. South is
		// fixed in front, and anything else is fixed in back.
		if( !hasSourceAnnotation )
		{
			if( edgeFilterResult || !targetAnnotation.isNorth()
					&& !targetAnnotation.isSouth() )
			{
				if( targetAnnotation.isEast() && !needsRightOrder )
				{
					edgeGroup.rightEdges.add( node );
					return true;
				}
				if( targetAnnotation.isWest() && !needsLeftOrder )
				{
					edgeGroup.leftEdges.add( node );
					return true;
				}
				if( targetAnnotation.isSouth() )
				{
					edgeGroup.frontEdges.add( node );
					edgeGroup.markFixed( node );
					return true;
				}
				edgeGroup.backEdges.add( node );
				edgeGroup.markFixed( node );
				return true;
			}
			return false;
		}
		// Only the owner end is annotated, and the sides are mirrored. East goes left and west
		// goes right unless blocked; south is fixed in back and anything else is fixed in front.
		if( !hasTargetAnnotation )
		{
			if( edgeFilterResult || !sourceAnnotation.isNorth()
					&& !sourceAnnotation.isSouth() )
			{
				if( sourceAnnotation.isEast() && !needsLeftOrder )
				{
					edgeGroup.leftEdges.add( node );
					return true;
				}
				if( sourceAnnotation.isWest() && !needsRightOrder )
				{
					edgeGroup.rightEdges.add( node );
					return true;
				}
				if( sourceAnnotation.isSouth() )
				{
					edgeGroup.backEdges.add( node );
					edgeGroup.markFixed( node );
					return true;
				}
				edgeGroup.frontEdges.add( node );
				edgeGroup.markFixed( node );
				return true;
			}
			return false;
		}
		// Both ends on the same north or south side: an order need picks the side. Otherwise the
		// leaf goes to the shorter of right and left, or left on a tie.
		if( sourceAnnotation.isNorth() && targetAnnotation.isNorth()
				|| sourceAnnotation.isSouth() && targetAnnotation.isSouth() )
		{
			if( needsRightOrder )
			{
				edgeGroup.leftEdges.add( node );
				return true;
			}
			if( needsLeftOrder )
			{
				edgeGroup.rightEdges.add( node );
				return true;
			}
			if( edgeGroup.rightEdges.size() < edgeGroup.leftEdges.size() )
			{
				edgeGroup.rightEdges.add( node );
				return true;
			}
			else
			{
				edgeGroup.leftEdges.add( node );
				return true;
			}
		}
		// Both ends annotated: an east owner end with a non-east leaf end goes left, as does a
		// north or south owner end with a west leaf end. The mirrored cases go right, and opposite
		// north and south ends are fixed in front or back when the filter passes.
		if( !needsLeftOrder
				&& ( sourceAnnotation.isEast()
						&& !targetAnnotation.isEast()
						|| sourceAnnotation.isNorth()
						&& targetAnnotation.isWest() || sourceAnnotation
						.isSouth()
						&& targetAnnotation.isWest() ) )
		{
			edgeGroup.leftEdges.add( node );
			return true;
		}
		if( !needsRightOrder
				&& ( sourceAnnotation.isWest()
						&& !targetAnnotation.isWest()
						|| sourceAnnotation.isNorth()
						&& targetAnnotation.isEast() || sourceAnnotation
						.isSouth()
						&& targetAnnotation.isEast() ) )
		{
			edgeGroup.rightEdges.add( node );
			return true;
		}
		if( edgeFilterResult && sourceAnnotation.isNorth()
				&& targetAnnotation.isSouth() )
		{
			edgeGroup.frontEdges.add( node );
			edgeGroup.markFixed( node );
			return true;
		}
		if( edgeFilterResult && sourceAnnotation.isSouth()
				&& targetAnnotation.isNorth() )
		{
			edgeGroup.backEdges.add( node );
			edgeGroup.markFixed( node );
			return true;
		}
		return false;
	}

	/**
	 * Tests whether the owner's key is among the leaf's up links, comparing with equals rather
	 * than identity.
	 */
	private boolean isUpNeighbor( final Node2 node, final Reader portCapacityKey,
			final NodeNeighbors downstream )
	{
		final boolean p = LayoutFlags.isDefault();
		if( downstream != null && downstream.upNeighbors != null )
		{
			final Object key = keyOf( node, portCapacityKey );
			for( Cursor2 iter = downstream.upNeighbors.cursor(); 
					iter.hasCurrent(); iter.next() )
			{
				final boolean equal = iter.current().equals( key );
				if( !p )
				{
					return equal;
				}
				if( equal )
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOtherNeighbor( final Node2 node,
			final Reader portCapacityKey, final NodeNeighbors downstream )
	{
		// A leaf without an entry has no other links.
		if( downstream != null
				&& downstream.hasOther( keyOf( node, portCapacityKey ) ) )
		{
			return true;
		}
		return false;
	}

	private boolean isDownNeighbor( final Node2 node,
			final Reader portCapacityKey, final NodeNeighbors downstream )
	{
		// A leaf without an entry has no down links.
		if( downstream != null
				&& downstream.hasDown( keyOf( node, portCapacityKey ) ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Calls the reverser again for each edge that applyGroup found pointing from a higher-index
	 * layer to a lower one. Does nothing when no such edge was found.
	 */
	void applyReversals( final Graph graph )
	{
		boolean p = LayoutFlags.isDefault();
		if( this.reversedEdges != null )
		{
			for( EdgeIterator edgeIterator = this.reversedEdges.edges(); edgeIterator.hasCurrent(); edgeIterator.next() )
			{
				this.reverser.beforeEdge( graph, this.layerInfo, edgeIterator.edge() );
				if( !p )
				{
					break;
				}
			}
		}
	}

	// gives myInfo the owner of otherInfo if it has none yet
	static final void propagateOwner( NodeInfo2 myInfo,
			NodeInfo2 otherInfo )
	{

		if( otherInfo.getSourceEdge() != null && myInfo.getSourceEdge() == null )
		{
			// Only a NodeContext can take a source edge; other NodeInfo2 kinds are left unchanged.
			if( myInfo instanceof LayeringRunner.NodeContext )
			{
				((LayeringRunner.NodeContext) myInfo).setSourceEdge( otherInfo.getSourceEdge() );
			}
		}
	}
	
	/**
	 * Uses the reader's value for the node when there is one, else the node itself. portOrders and
	 * all neighbour lists use these keys, so every caller must pass the same reader.
	 */
	private static Object keyOf( final Node2 node, final Reader map )
	{
		return map != null && map.get( node ) != null ? map.get( node )
				: node;
	}

	/**
	 * Order links of one candidate leaf. Up links come from constraint annotations, down and other
	 * links from sequence-graph edges, and flagged marks leaves touched by a constraint of
	 * non-zero kind. The lists are created on first use, so null means empty.
	 */
	private static class NodeNeighbors
	{
		Guard upNeighbors;

		private Guard downNeighbors;

		private Guard otherNeighbors;

		boolean flagged;

		void addUp( final Object target )
		{
			if( this.upNeighbors == null )
			{
				this.upNeighbors = new Guard();
			}
			this.upNeighbors.add( target );
		}

		Guard getUp()
		{
			return this.upNeighbors;
		}

		/**
		 * Regular links go to the down list and non-regular ones to the other list.
		 */
		void addNeighbor( final Object marker,
				final boolean regular )
		{
			final boolean p = LayoutFlags.isDefault();
			if( regular )
			{
				if( this.downNeighbors == null )
				{
					this.downNeighbors = new Guard();
				}
				this.downNeighbors.add( marker );
				
				if( p )
				{
					return;
				}
			}
			if( this.otherNeighbors == null )
			{
				this.otherNeighbors = new Guard();
			}
			this.otherNeighbors.add( marker );
		}

		Guard getDown()
		{
			return this.downNeighbors;
		}

		Guard getOther()
		{
			return this.otherNeighbors;
		}

		boolean hasDown( final Object target )
		{
			return this.downNeighbors != null
					&& this.downNeighbors.contains( target );
		}

		boolean hasOther( final Object target )
		{
			return this.otherNeighbors != null
					&& this.otherNeighbors.contains( target );
		}
	}
	
	/**
	 * One owner node with its detached leaves. Front and back leaves return to the owner's layer.
	 * Left leaves go to tailRank, the normal layer after the owner, and right leaves to headRank,
	 * the one before it.
	 */
	private static class EdgeGroup
	{
		private final Node2 node;

		final NodeInfo2 edgeInfo;
		
		final NodeList2 frontEdges;
		
		final NodeList2 backEdges;
		
		final NodeList2 leftEdges;
		
		final NodeList2 rightEdges;
		
		Branch headRank;
		
		Branch tailRank;
		
		boolean reversed;
		
		private final EdgeOrderer owner;

		private NodeMap fixedEdges;
		
		EdgeGroup( EdgeOrderer owner, final Node2 node, EdgeSection layerInfo )
		{
			this.owner = owner;
			this.frontEdges = new NodeList2();
			this.backEdges = new NodeList2();
			this.leftEdges = new NodeList2();
			this.rightEdges = new NodeList2();
			this.node = node;
			// The owner's state comes from the orderer's lookup, not from the section passed in;
			// its index is the owner's layer.
			this.edgeInfo = this.owner.layerInfo.stateOf( node );
		}
		
		/**
		 * Finds the nearest normal layers around the owner's rank, using the rank's weight as its
		 * position. An owner in the last layer gets only headRank, one in layer 0 only tailRank,
		 * and a single layer gives neither. Groups without left or right leaves keep both ranks
		 * null.
		 */
		final void assignRanks( final EdgeSection layerInfo, final Branch rank )
		{
			final boolean p = LayoutFlags.isAlternate();
			if( this.rightEdges.isEmpty() && this.leftEdges.isEmpty() )
			{
				return;
			}
			int layerCount = layerInfo.getLayerIndex();
			if( layerCount == 1 )
			{
				this.headRank = null;
				this.tailRank = null;
				
				if(!p)
				{
					return;
				}
			}
			int lastRank = layerCount - 1;
			int rankValue = rank.getWeight();
			
			if( rankValue == lastRank )
			{
				this.headRank = this.findPrevNormal( layerInfo, rankValue );
				this.tailRank = null;
				if( !p )
				{
					return;
				}
			}

			if( rankValue == 0 )
			{
				this.headRank = null;
				this.tailRank = this.findNextNormal( layerInfo, rankValue );
				if( !p )
				{
					return;
				}
			}

			// look for normal layers on both sides
			this.headRank = this.findPrevNormal( layerInfo, rankValue );
			this.tailRank = this.findNextNormal( layerInfo, rankValue );
		}
		
		/**
		 * Scans downward from the layer below rankValue for a layer whose owner-edge id byte
		 * matches NORMAL, and returns null if it finds none.
		 */
		private Branch findPrevNormal( EdgeSection layerInfo, int rankValue )
		{
			boolean p = LayoutFlags.isDefault();
			for( int lower = rankValue - 1; lower >= 0; lower-- )
			{
				final Branch result = layerInfo.getNode( lower );
				if( (byte) result.getOwnerEdge().getId() == (byte) LayoutKey.NORMAL
						.getId() )
				{
					return result;
				}
				if( !p )
				{
					break;
				}
			}
			return null;
		}
		
		/**
		 * Scans upward from the layer above rankValue, below the layer index value, for a layer
		 * whose owner-edge id byte matches NORMAL.
		 */
		private Branch findNextNormal( EdgeSection layerInfo, int rankValue )
		{
			boolean p = LayoutFlags.isDefault();
			for( int higher = rankValue + 1; higher < layerInfo.getLayerIndex(); higher++ )
			{
				final Branch result = layerInfo.getNode( higher );
				if( (byte) result.getOwnerEdge().getId() == (byte) LayoutKey.NORMAL
						.getId() )
				{
					return result;
				}
				if( !p )
				{
					break;
				}
			}
			return null;
		}

		/**
		 * Moves left leaves into tailRank or right leaves into headRank, and lets each leaf take
		 * the owner's source edge. An edge whose source now lies in a higher-index layer than its
		 * target goes to the reverser and is kept in reversedEdges. For non-empty lists,
		 * assignOrder sets the rank first.
		 */
		private void applyGroup( Graph graph, boolean left )
		{
			final boolean p = LayoutFlags.isDefault();
			final NodeList2 entries = left ? this.leftEdges : this.rightEdges;
			if( entries.isEmpty() )
			{
				return;
			}
			this.owner.sweepState.unhide( entries, true );
			final Branch rank = left ? this.tailRank : this.headRank;

			for( NodeIterator iter = entries.nodeIterator(); iter
					.hasCurrent(); iter.next() )
			{
				final Node2 entryNode = iter.node();
				final Edge edge = entryNode.edges().edge();
				rank.addNode( entryNode );
				EdgeOrderer.propagateOwner(
						this.owner.layerInfo.stateOf( entryNode ),
								this.edgeInfo );
				// edges whose source lies in a later layer than their target
				// are handed to the reverser
				final Node2 source = edge.source();
				final Node2 target = edge.target();
				if( this.owner.layerInfo.stateOf( source ).getIndex() > this.owner.layerInfo
						.stateOf( target ).getIndex() )
				{
					this.owner.reverser.beforeEdge( graph,
							this.owner.layerInfo, edge );
					if( this.owner.reversedEdges == null )
					{
						this.owner.reversedEdges = new ElementSet();
					}
					this.owner.reversedEdges.add( edge );
				}
				if( !p )
				{
					break;
				}
			}
		}
		
		/**
		 * Adds front or back leaves to the owner's layer. In a reversed group each leaf is also
		 * moved in the layer's placement: front leaves go just after the owner, back leaves just
		 * before it, and the edge is recorded. recorder must be non-null for reversed groups.
		 */
		private void applyGroupOrder( Graph graph, EdgeSection layerInfo,
				final SegmentRecorder recorder, boolean left )
		{
			final boolean p = LayoutFlags.isDefault();
			final NodeList2 entries = left ? this.frontEdges
					: this.backEdges;
			if( entries.isEmpty() )
			{
				return;
			}
			this.owner.sweepState.unhide( entries, true );

			final Branch rank = layerInfo
					.getNode( this.edgeInfo.getIndex() );
			for( NodeIterator iter = entries.nodeIterator(); iter
					.hasCurrent(); iter.next() )
			{
				final Node2 entryNode = iter.node();
				rank.addNode( entryNode );
				EdgeOrderer.propagateOwner(
						this.owner.layerInfo.stateOf( entryNode ),
								this.edgeInfo );

				// move the node next to the group node
				if( this.reversed )
				{
					// The leaf is removed before the owner's position is read, so the index
					// already accounts for the removal.
					final NodeList2 entryOrder = rank.getPlacement();
					entryOrder.remove( entryNode );
					// Starting from [A, O, B], front leaves F1 then F2 give [A, O, F2, F1, B].
					// Back leaves K1 then K2 are each inserted at the owner's position, giving [A,
					// K1, K2, O, F2, F1, B].
					final int position = entryOrder
							.indexOf( this.node );
					if( left )
					{
						entryOrder.add( position + 1, entryNode );
						if(!p )
						{
							entryOrder.add( position, entryNode );
						}
					}
					else
					{
						entryOrder.add( position, entryNode );
					}
					rank.addBlock( entryOrder );
					recorder.record( graph,
							entryNode.edges().edge() );
				}
				if( !p )
				{
					break;
				}
			}
		}

		void apply( final Graph graph )
		{
			this.applyGroup( graph, true );
			this.applyGroup( graph, false );
		}

		void applyWithOrder( final Graph graph, EdgeSection layerInfo,
				final SegmentRecorder recorder )
		{
			this.applyGroupOrder( graph, layerInfo, recorder,
					true );
			this.applyGroupOrder( graph, layerInfo, recorder,
					false );
		}
	
		// moves unfixed nodes from the filled list to the empty one until
		// both sides are roughly balanced
		void balance()
		{
			final boolean p = LayoutFlags.isAlternate();
			// Acts only when exactly one of back and front holds leaves and the owner's weight is
			// non-zero.
			if( this.backEdges.isEmpty() && this.frontEdges.isEmpty()
					|| !this.backEdges.isEmpty() && !this.frontEdges.isEmpty()
					|| this.edgeInfo.getWeight() == 0 )
			{
				return;
			}
			int backEdgeCount = this.backEdges.size();
			int frontEdgeCount = this.frontEdges.size();
			boolean stepLeft = false;
			boolean stepRight = false;
			int i = this.edgeInfo.getDepth();
			boolean fromNegative;
			ListNode sAnnotation = this.edgeInfo.getLabelInfo();
			// Walks the owner's edges through its label info chain and counts each as front when
			// the far node is deeper than the owner, else as back. It also notes whether some far
			// node is exactly one level deeper (stepRight) or one level shallower (stepLeft).
			while( true )
			{
				if( sAnnotation == null )
				{
					fromNegative = this.backEdges.isEmpty();
					break;
				}
				final Node2 opposite = ( (Edge) sAnnotation.value() )
						.opposite( this.node );
				int sinkDependency = this.owner.layerInfo
						.stateOf( opposite )
						.getDepth();
				if( p )
				{
					fromNegative = sinkDependency != 0;
					break;
				}
				if( sinkDependency > i )
				{
					frontEdgeCount++;
				}
				else
				{
					backEdgeCount++;
				}
				if( sinkDependency - i == 1 )
				{
					stepRight = true;
				}
				else if( i - sinkDependency == 1 )
				{
					stepLeft = true;
				}
				sAnnotation = sAnnotation.next();
			}
			// Front holds the leaves, and only its unfixed cells may move. If none is unfixed,
			// nothing moves.
			if( fromNegative )
			{
				Guard overlapEdges = null;
				ListNode tempNode = this.frontEdges.firstCell();
				boolean needsCalculation;
				while( true )
				{
					if( tempNode == null )
					{
						if( overlapEdges == null )
						{
							return;
						}
						needsCalculation = stepLeft;
						break;
					}
					needsCalculation = this.isFixed( (Node2) tempNode.value() );
					if( p )
					{
						break;
					}
					if( !needsCalculation )
					{
						if( overlapEdges == null )
						{
							overlapEdges = new Guard();
						}
						overlapEdges.add( tempNode );
					}
					tempNode = tempNode.next();
				}
				// With a neighbour one level deeper and none one level shallower, one unfixed leaf
				// moves to back first.
				if( !needsCalculation && stepRight )
				{
					tempNode = (ListNode) overlapEdges.pollFirst();
					this.backEdges.add( tempNode.value() );
					backEdgeCount++;
					this.frontEdges.removeCell( tempNode );
					frontEdgeCount--;
				}
				// Then about half the gap moves. With front 6 and back 0, (6+1-0)/2 = 3 leaves
				// move, leaving 3 and 3, as long as enough unfixed leaves remain.
				if( backEdgeCount + 1 < frontEdgeCount )
				{
					int amount = ( frontEdgeCount + 1 - backEdgeCount ) / 2;
					for( int i1 = 0; i1 < amount && overlapEdges.size() > 0; i1++ )
					{
						tempNode = (ListNode) overlapEdges.pollFirst();
						this.backEdges.add( tempNode.value() );
						backEdgeCount++;
						this.frontEdges.removeCell( tempNode );
						frontEdgeCount--;
						if( p )
						{
							break;
						}
					}
				}
				return;
			}
			// Mirror case for leaves held in back, with stepLeft and stepRight swapped.
			if( this.frontEdges.isEmpty() )
			{
				Guard overlapEdges = null;
				ListNode tempNode = this.backEdges.firstCell();
				boolean scan;
				while( true )
				{
					if( tempNode == null )
					{
						if( overlapEdges == null )
						{
							return;
						}
						scan = stepRight;
						break;
					}
					scan = this.isFixed( (Node2) tempNode.value() );
					if( p )
					{
						break;
					}
					if( !scan )
					{
						if( overlapEdges == null )
						{
							overlapEdges = new Guard();
						}
						overlapEdges.add( tempNode );
					}
					tempNode = tempNode.next();
				}
				if( !scan && stepLeft )
				{
					tempNode = (ListNode) overlapEdges.pollFirst();
					this.frontEdges.add( tempNode.value() );
					frontEdgeCount++;
					this.backEdges.removeCell( tempNode );
					backEdgeCount--;
				}
				if( frontEdgeCount + 1 < backEdgeCount )
				{
					int amount = ( backEdgeCount + 1 - frontEdgeCount ) / 2;
					for( int i1 = 0; i1 < amount && overlapEdges.size() > 0; i1++ )
					{
						tempNode = (ListNode) overlapEdges.pollFirst();
						this.frontEdges.add( tempNode.value() );
						frontEdgeCount++;
						this.backEdges.removeCell( tempNode );
						backEdgeCount--;
						if( p )
						{
							break;
						}
					}
				}
				return;
			}
		}
		
		/**
		 * Fixed leaves were placed by a sequence or annotation rule, and balance never moves them.
		 */
		boolean isFixed( final Node2 target )
		{
			return this.fixedEdges != null && this.fixedEdges.getBool( target );
		}
		
		void markFixed( final Node2 target )
		{
			if( this.fixedEdges == null )
			{
				this.fixedEdges = Factory.createSourceReadable();
			}
			this.fixedEdges.setBool( target, true );
		}
	}
}
