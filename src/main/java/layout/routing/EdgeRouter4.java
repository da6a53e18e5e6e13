/*
 * Bundles edges that share a source-group key (the payload) or a target-group key (the extra)
 * through chains of dummy group nodes in newly inserted layers, then folds the dummy routes back
 * onto the original edges. route comes first. For each layer it merges outgoing edges with the
 * same payload into one group node in a layer inserted after it, and merges incoming edges of the
 * following layer with the same extra into a group node in a second inserted layer. It links group
 * nodes of equal key across layers and removes the originals. restoreEdges reinserts each
 * original, joins the points of its replacement edges and deletes the group nodes. It reads the
 * chains, indexes and replacement maps that route fills, so cleanUp, which drops them, must come
 * last. refineBends rewrites the bundled octilinear and polyline routes so their corners are cut
 * diagonally.
 */
package layout.routing;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.GraphSnapshot;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeSet;
import app.graph2.Point;
import app.graph2.PortAssignment;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.PathValue;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EdgeRouter4
{
	/**
	 * Largest coordinate difference still treated as straight. In isVertical, (0,0)-(0.5,10) is
	 * vertical but (0,0)-(0.6,10) is not.
	 */
	private static final double STRAIGHTNESS_TOLERANCE = 0.51d;
	
	private static final double UNIT_SPACING = 1.0d;
	/**
	 * Divides the edge width in refineBends to get the diagonal corner offset.
	 */
	private static final double SQRT_TWO = Math.sqrt(2);

	/**
	 * Every source-group chain created by route, in creation order. restoreEdges reads it to
	 * rebuild edges and then delete the group nodes.
	 */
	private Guard horizontalChains;
	/**
	 * Every target-group chain created by route, in creation order.
	 */
	private Guard verticalChains;
	/**
	 * Maps each source-group node to its chain. nextSourceChainEdge reads it, and
	 * previousTargetChainEdge uses it to stop where a source chain begins.
	 */
	private GraphSnapshot horizontalIndex;
	/**
	 * Maps each target-group node to its chain. previousTargetChainEdge uses it to walk backwards.
	 */
	private GraphSnapshot verticalIndex;

	/**
	 * Gives the track for a computed position. It is read only when route post-processes group
	 * node positions.
	 */
	private ValueScheduler profile;
	/**
	 * Maps each replacement edge to the set of original edges merged into it. It is rebuilt on
	 * every route call.
	 */
	private EdgeMap edgeBends;
	
	void setProfile(ValueScheduler profile) 
	{
		this.profile = profile;
	}
	
	
	/**
	 * True only when every edge of the chain has layer info whose placement equals
	 * SEQUENCE_INCREMENTALLY. A missing map or any edge without info gives false.
	 */
	private static boolean isSequential(RouteChain chain, EdgeMap layerMap)
	{
		if (layerMap == null) return false;
		
		for (Cursor2 ec = chain.edges.cursor(); ec.hasMore(); ec.advance())
		{
			LayoutConstants.LayerInfo info = (LayoutConstants.LayerInfo) layerMap.get(ec.current());
			
			if (info == null) return false;
			else if ((byte) info.getPlacement().getValue() != (byte) PlacementRule.SEQUENCE_INCREMENTALLY.getValue())
			{
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * Creates the set for target lazily on first use, so a replacement edge has an entry only once
	 * something was merged into it.
	 */
	private void addToEdgeSet(Edge target, Edge source)
	{
		ElementSet sources = (ElementSet) edgeBends.get(target);

		if (sources == null)
		{
			edgeBends.put(target, sources = new ElementSet());
		}
		
		sources.add(source);
	}
	
	
	/**
	 * Returns null before route has run, after cleanUp, or for an edge that replaced nothing.
	 */
	ElementSet getBends(Edge edge)
	{
		return edgeBends != null ? (ElementSet) edgeBends.get(edge) : null;
	}

	
	/**
	 * Each key is handled in two phases per layer. Source groups come first and fill
	 * horizontalChainsByKey with chains that still hold pending edges. The target-group phase of
	 * the same or a later layer then links those chains. So source bundling for a layer must
	 * happen before its target bundling.
	 */
	public void route(Graph graph, EdgeSection section, Lookup attributes, GraphEditor editor,
			EdgeMap bends, PortAssignment ports, EdgeMap layers, ScoreObserver scoreObserver) 
	{
		Reader monitorProperty = graph.getProperty(LayoutConstants.ROUTING_STATE_KEY);
		RoutingState monitor = monitorProperty != null ? (RoutingState) monitorProperty.read(graph) : null;

		// Track placement of group nodes is computed only when a routing state is present and
		// active and a profile was set.
		boolean postProcess = monitor != null && monitor.isActive() && profile != null;
		
		PortGroupIndex portGroups = PortGroupIndex.of(graph);
		boolean usePortGroups = portGroups != null && portGroups.isActive();

		horizontalIndex = new GraphSnapshot();
		verticalIndex = new GraphSnapshot();

		// A fresh map per run, so sets from an earlier run never mix in.
		this.edgeBends = Factory.createSourceProperty();
		
		final int QUEUE_SIZE = 255;
		// Original edges to remove at the end. Removal waits so that the edges can still be read
		// while later layers are bundled.
		ArrayList rerouteChains = new ArrayList(QUEUE_SIZE);
		
		// Keeps an edge that is in both a source group and a target group from being queued twice
		// for removal.
		NodeSet modifiedEdges = new NodeSet();
		
		horizontalChains = new Guard();
		verticalChains = new Guard();

		// Per key, the latest source-group chain that still holds pending edges, which are edges
		// whose target side is also bundled. Entries persist across layers until their last
		// pending edge is linked.
		Map horizontalChainsByKey = new HashMap();
		// Per key, the latest target-group chain, used to chain group nodes of equal key across
		// layers.
		Map verticalChainsByKey = new HashMap();
		
		// Rebuilt per layer and per phase, so keys only group edges of the same layer pair.
		Map chainsByKey = new HashMap();
		ArrayList rerouteQueue = new ArrayList(QUEUE_SIZE);

		// Bends for the edge into a group node, for the edge out of it, and for the remainder.
		ArrayList fore_bends = new ArrayList();
		ArrayList back_bends = new ArrayList();
		ArrayList mix_bends = new ArrayList();

		// the layer count grows while group layers are inserted
		for (int gi = 0; gi < section.getLayerIndex() - 1; gi++)
		{
			// Layer gi is the current original layer. gi is bumped past each inserted group layer.
			// For example, at gi 0 with both kinds of groups, the source layer goes to index 1 and
			// the target layer to index 2. Layer 1 moves to index 3, and the loop increment lands
			// exactly on it.
			Branch e = section.getNode(gi);
			// Captured before any insertion, so it keeps pointing at the original next layer even
			// after group layers shift indices.
			Branch next = section.getNode(gi + 1);
			
			chainsByKey.clear();
			rerouteQueue.clear();
			
			for (ListNode placements = e.getPlacement().head(); placements != null; placements = placements.getPrev())
			{
				for (Edge edge = ((Node2) placements.getValue()).getHead();
						edge != null; edge = edge.nextOutEdge())
				{
					if (attributes.stateOf(edge.targetNode()).getIndex() <= e.getWeight())
					{
						// only edges leading to a later layer are bundled
						continue;
					}
					else if (usePortGroups && portGroups.contains(edge))
					{
						// port-grouped edges are not bundled
						continue;
					}

					Object key = attributes.lookupAttr(edge).getPayload();
					
					if (key != null)
					{
						RouteChain chain = (RouteChain) chainsByKey.get(key);
	
						if (chain == null)
						{
							chainsByKey.put(key, chain = new RouteChain(key));
							rerouteQueue.add(chain);
						}
						
						chain.edges.add(edge);
					}
				}
			}

			// The source-group layer goes directly after layer e and takes e's depth setting.
			if (chainsByKey.size() > 0)
			{
				gi++;
				Branch groupLayer = section.addNode(LayoutKey.SOURCE_GROUP_NODES, gi);
				groupLayer.setSettings(e.getDepth());

				// Walks the queue from its end, so group nodes are created in reverse order of
				// first key appearance.
				for (int j = rerouteQueue.size() - 1; j >= 0; j--)
				{
					RouteChain chain = (RouteChain) rerouteQueue.get(j);
					boolean sequential = isSequential(chain, layers);
					horizontalChains.add(chain);
					Node2 groupNode = editor.addEdgeValue(groupLayer, chain.key);
					chain.node = groupNode;
					horizontalIndex.put(groupNode, chain);
					RouteChain previous = (RouteChain) horizontalChainsByKey.get(chain.key);

					// A chain of the same key from an earlier layer still has pending edges. This
					// is the only case where a previous chain is found, since chains are stored at
					// 374 only when pending is non-empty.
					if (previous != null)
					{
						// link the group node of the previous layer with this one and hand over its pending edges
						Edge template = previous.pending.isEmpty() ? null : (Edge) previous.pending.iterator().next();
						// Uses the first pending edge as template if there is one, or none
						// otherwise.
						Edge link = editor.attachEdge(previous.node, groupNode, template);

						// The link takes the largest attribute values among all out-edges of the
						// previous group node. That includes the link itself, which changes
						// nothing since a value is never larger than itself.
						for (EdgeIterator ic = previous.node.outEdges((Edge) null); ic.hasMore(); ic.advance())
						{
							Edge other = ic.currentEdge();
							copyMinLength(link, other, attributes, editor);
							copyWeight(link, other, attributes, editor);
							copyPriority(link, other, attributes, editor);
						}

						if (sequential)
						{
							layers.put(link, LayoutConstants.LayerInfo.INCREMENTAL);
						}

						chain.inLink = link;
						previous.outLink = link;
						chain.previous = previous;
						previous.next = chain;

						// Hands all pending edges over to the new chain, deduplicated by
						// pendingSet, and records each as merged into the link. After this the
						// newest chain alone holds them.
						for (Edge pendingEdge : (List<Edge>) (List) previous.pending)
						{
							addToEdgeSet(link, pendingEdge);
							if (!chain.pendingSet.contains(pendingEdge))
							{
								chain.pendingSet.add(pendingEdge);
								chain.pending.add(pendingEdge);
							}
						}

						// The previous chain is no longer a holder of pending edges. Its lists are
						// dropped, and the map entry is replaced at 374 because the new chain now
						// has pending edges.
						previous.pending.clear();
						previous.pending = null;
						previous.pendingSet.clear();
						previous.pendingSet = null;
					}

					LayoutNode minSourceTrack = null;
					LayoutNode maxSourceTrack = null;
					LayoutNode minTargetTrack = null;
					LayoutNode maxTargetTrack = null;
					Edge groupEdge = null;
					// fore_bends collects the bends for the current shared in-edge and is flushed
					// whenever the source node changes.
					fore_bends.clear();

					// Edges arrive grouped by source node because they were collected per node at
					// 130. Consecutive edges from one source therefore share a single edge into
					// the group node.
					for (ListNode removeList = chain.edges.head(); removeList != null; removeList = removeList.getPrev())
					{
						Edge edge = (Edge) removeList.getValue();
						mix_bends.clear();
						Node2 source = edge.sourceNode();

						if (groupEdge == null || source != groupEdge.sourceNode())
						{
							if (fore_bends.size() > 0 && groupEdge != null)
							{
								bends.put(groupEdge, fore_bends.toArray(new ContextConfig[fore_bends.size()]));
								fore_bends.clear();
							}

							// New source, so a new edge source to group node is made. The edge
							// takes the original's attributes, and bends collected for the prior
							// source are flushed first.
							groupEdge = editor.moveEdge(source, groupNode, edge, true, false);
							copyMinLength(groupEdge, edge, attributes, editor);
							copyWeight(groupEdge, edge, attributes, editor);
							copyPriority(groupEdge, edge, attributes, editor);
							addToEdgeSet(groupEdge, edge);

							if (sequential)
							{
								layers.put(groupEdge, LayoutConstants.LayerInfo.INCREMENTAL);
							}

							if (postProcess)
							{
								NodeInfo2 info = attributes.stateOf(source);

								if (info != null)
								{
									LayoutNode track = info.getRowInfo();

									if (track != null)
									{
										int position = track.getIndex();

										if (minSourceTrack == null || minSourceTrack.getIndex() > position)
										{
											minSourceTrack = track;
										}

										if (maxSourceTrack == null || maxSourceTrack.getIndex() < position)
										{
											maxSourceTrack = track;
										}
									}
								}
							}
						}
						else
						{
							copyMinLength(groupEdge, edge, attributes, editor);
							copyWeight(groupEdge, edge, attributes, editor);
							copyPriority(groupEdge, edge, attributes, editor);
							addToEdgeSet(groupEdge, edge);
						}

						if (bends != null)
						{
							// Each port config of the original edge is sorted by side. The near
							// side, or the far side when the edge is reversed, goes on the
							// in-edge. All others go on the out-edge.
							ContextConfig[] configs = (ContextConfig[]) ports.get(edge);

							if (configs != null && configs.length > 0)
							{
								for (int c = configs.length - 1; c >= 0; c--)
								{
									boolean reversed = attributes.lookupAttr(edge).isReversed();
									PathValue side = configs[c].getDescriptor();

									if (!reversed && side.isNear()
											|| reversed && side.isFar())
									{
										fore_bends.add(configs[c]);
									}
									else
									{
										mix_bends.add(configs[c]);
									}
								}
							}
						}

						// Without a target-group key the edge ends here. A new edge from the group
						// node to the original target replaces the tail and takes the original's
						// layer info.
						if (attributes.lookupAttr(edge).getExtra() == null)
						{
							Edge outEdge = editor.moveEdge(groupNode, edge.targetNode(), edge, false, true);
							copyMinLength(outEdge, edge, attributes, editor);
							copyWeight(outEdge, edge, attributes, editor);
							copyPriority(outEdge, edge, attributes, editor);
							addToEdgeSet(outEdge, edge);
							chain.replacements.put(edge, outEdge);

							if (layers != null)
							{
								layers.put(outEdge, (LayoutConstants.LayerInfo) layers.get(edge));
							}

							if (mix_bends.size() > 0)
							{
								bends.put(outEdge, mix_bends.toArray(new ContextConfig[mix_bends.size()]));
							}
						}
						else if (!chain.pendingSet.contains(edge))
						{
							// the edge continues into a target group and is linked there
							chain.pendingSet.add(edge);
							// Pending edges are linked later, in the target-group phase, at 645 to
							// 695.
							chain.pending.add(edge);
						}

						if (postProcess)
						{
							NodeInfo2 info = attributes.stateOf(edge.targetNode());

							if (info != null)
							{
								LayoutNode track = info.getRowInfo();

								if (track != null)
								{
									int position = track.getIndex();

									if (minTargetTrack == null || minTargetTrack.getIndex() > position)
									{
										minTargetTrack = track;
									}

									if (maxTargetTrack == null || maxTargetTrack.getIndex() < position)
									{
										maxTargetTrack = track;
									}
								}
							}
						}

						// Each original edge is queued for removal exactly once.
						if (!modifiedEdges.contains(edge))
						{
							modifiedEdges.add(edge);
							rerouteChains.add(edge);
						}
					}

					// Flushes the bends of the last source seen in this chain.
					if (fore_bends.size() > 0 && groupEdge != null)
					{
						bends.put(groupEdge, fore_bends.toArray(new ContextConfig[fore_bends.size()]));
						fore_bends.clear();
					}

					if (!chain.pending.isEmpty())
					{
						horizontalChainsByKey.put(chain.key, chain);
					}

					// Places the group node at the middle track of its targets, clamped into the
					// range of its sources. For example, targets on tracks 2 and 8 give 5, and
					// sources on tracks 6 to 7 clamp it to 6. With no targets the lowest source
					// track is used. With neither, no track is set.
					if (postProcess)
					{
						int position;

						if (minTargetTrack != null)
						{
							// Integer division rounds toward zero, so tracks 3 and 4 give 3.
							position = (minTargetTrack.getIndex() + maxTargetTrack.getIndex()) / 2;

							if (minSourceTrack != null)
							{
								if (position < minSourceTrack.getIndex())
								{
									position = minSourceTrack.getIndex();
								}
								else if (position > maxSourceTrack.getIndex())
								{
									position = maxSourceTrack.getIndex();
								}
							}
						}
						else if (minSourceTrack != null)
						{
							position = minSourceTrack.getIndex();
						}
						else
						{
							position = -1;
						}

						if (position > -1)
						{
							LayoutNode track = profile.getNode(position);

							if (track != null)
							{
								((LayeringRunner.NodeContext) attributes.stateOf(groupNode)).setMetrics(track);
							}
						}
					}
				}
			}

			chainsByKey.clear();
			rerouteQueue.clear();

			// Same collection as for the source phase, but over in-edges of the next layer keyed
			// by extra.
			for (ListNode updatePlacements = next.getPlacement().head(); updatePlacements != null; updatePlacements = updatePlacements.getPrev())
			{
				for (Edge edge1 = ((Node2) updatePlacements.getValue()).firstInEdge(); edge1 != null; edge1 = edge1.nextInEdge())
				{
					if (attributes.stateOf(edge1.sourceNode()).getIndex() >= next.getWeight())
					{
						// only edges coming from an earlier layer are bundled
						continue;
					}
					else if (usePortGroups && portGroups.contains(edge1))
					{
						// port-grouped edges are not bundled
						continue;
					}
					
					Object key = attributes.lookupAttr(edge1).getExtra();

					if (key != null)
					{
						RouteChain chain = (RouteChain) chainsByKey.get(key);

						if (chain == null)
						{
							chainsByKey.put(key, chain = new RouteChain(key));
							rerouteQueue.add(chain);
						}
						
						chain.edges.add(edge1);
					}
				}
			}

			// The target-group layer goes after the source-group layer if one was inserted, so it
			// sits right before next.
			if (chainsByKey.size() > 0)
			{
				gi++;
				Branch groupLayer = section.addNode(LayoutKey.TARGET_GROUP_NODES, gi);
				groupLayer.setSettings(e.getDepth());

				for (int j = rerouteQueue.size() - 1; j >= 0; j--)
				{
					RouteChain chain = (RouteChain) rerouteQueue.get(j);
					boolean sequential = isSequential(chain, layers);
					verticalChains.add(chain);
					Node2 groupNode = editor.addEdgeValue(groupLayer, chain.key);
					chain.node = groupNode;
					verticalIndex.put(groupNode, chain);
					// Only the chain pointers are linked here. The edge between the two group
					// nodes is created lazily at 623, when an edge really passes through.
					RouteChain previous = (RouteChain) verticalChainsByKey.get(chain.key);

					if (previous != null)
					{
						previous.next = chain;
						chain.previous = previous;
					}

					// Unlike the source phase, the latest target chain is always stored, whether
					// or not it has pending work.
					verticalChainsByKey.put(chain.key, chain);

					LayoutNode minSourceTrack = null;
					LayoutNode maxSourceTrack = null;
					LayoutNode minTargetTrack = null;
					LayoutNode maxTargetTrack = null;
					Edge groupEdge = null;
					back_bends.clear();

					// Edges arrive grouped by target node, so consecutive edges to one target
					// share a single edge from the group node.
					for (ListNode removeList = chain.edges.head(); removeList != null; removeList = removeList.getPrev())
					{
						mix_bends.clear();
						fore_bends.clear();
						Edge edge = (Edge) removeList.getValue();
						Node2 target = edge.targetNode();

						if (groupEdge == null || target != groupEdge.targetNode())
						{
							if (back_bends.size() > 0 && groupEdge != null)
							{
								bends.put(groupEdge, back_bends.toArray(new ContextConfig[back_bends.size()]));
								back_bends.clear();
							}

							groupEdge = editor.moveEdge(groupNode, target, edge, false, true);
							copyMinLength(groupEdge, edge, attributes, editor);
							copyWeight(groupEdge, edge, attributes, editor);
							copyPriority(groupEdge, edge, attributes, editor);
							addToEdgeSet(groupEdge, edge);

							if (sequential)
							{
								layers.put(groupEdge, LayoutConstants.LayerInfo.INCREMENTAL);
							}

							if (postProcess)
							{
								NodeInfo2 info = attributes.stateOf(target);

								if (info != null)
								{
									LayoutNode track = info.getRowInfo();

									if (track != null)
									{
										int position = track.getIndex();

										if (minTargetTrack == null || minTargetTrack.getIndex() > position)
										{
											minTargetTrack = track;
										}

										if (maxTargetTrack == null || maxTargetTrack.getIndex() < position)
										{
											maxTargetTrack = track;
										}
									}
								}
							}
						}
						else
						{
							copyMinLength(groupEdge, edge, attributes, editor);
							copyWeight(groupEdge, edge, attributes, editor);
							copyPriority(groupEdge, edge, attributes, editor);
							addToEdgeSet(groupEdge, edge);
						}

						// Sorts the port configs three ways. The far side, or the near side when
						// reversed, goes on the group's out-edge. The other sides are kept apart
						// so that they can be merged or split at 591 and 660.
						if (bends != null)
						{
							ContextConfig[] configs = (ContextConfig[]) ports.get(edge);

							if (configs != null && configs.length > 0)
							{
								for (int c = configs.length - 1; c >= 0; c--)
								{
									boolean reversed = attributes.lookupAttr(edge).isReversed();
									PathValue side = configs[c].getDescriptor();

									if (!reversed && side.isFar()
											|| reversed && side.isNear())
									{
										back_bends.add(configs[c]);
									}
									else if (!reversed && side.isNear()
											|| reversed && side.isFar())
									{
										fore_bends.add(configs[c]);
									}
									else
									{
										mix_bends.add(configs[c]);
									}
								}
							}
						}

						Object sourceKey = attributes.lookupAttr(edge).getPayload();
						RouteChain current = chain;

						// The source side is not bundled, so the original source connects straight
						// into the target group node.
						if (sourceKey == null)
						{
							Edge inEdge = editor.moveEdge(edge.sourceNode(), current.node, edge, true, false);
							copyMinLength(inEdge, edge, attributes, editor);
							copyWeight(inEdge, edge, attributes, editor);
							copyPriority(inEdge, edge, attributes, editor);
							addToEdgeSet(inEdge, edge);

							if (layers != null)
							{
								layers.put(inEdge, (LayoutConstants.LayerInfo) layers.get(edge));
							}

							current.replacements.put(edge, inEdge);

							// The in-edge gets fore and mix configs together, or whichever of the
							// two is non-empty.
							if (mix_bends.size() > 0)
							{
								if (fore_bends.size() > 0)
								{
									fore_bends.addAll(mix_bends);
									bends.put(inEdge, fore_bends.toArray(new ContextConfig[fore_bends.size()]));
								}
								else
								{
									bends.put(inEdge, mix_bends.toArray(new ContextConfig[mix_bends.size()]));
								}
							}
							else if (fore_bends.size() > 0)
							{
								bends.put(inEdge, fore_bends.toArray(new ContextConfig[fore_bends.size()]));
							}
						}
						else
						{
							// connect the source group chain with the earliest target group chain below it
							RouteChain sourceChain = (RouteChain) horizontalChainsByKey.get(sourceKey);
							// Layer index of the source group node. Target chains in later layers
							// are passed through on the way back.
							int sourceIndex = attributes.stateOf(sourceChain.node).getIndex();

							// Walks back over target chains of this key whose layer is after the
							// source group. It creates or widens the in-link of each one. For
							// example, with the source group at layer 3 and target chains at 5, 7
							// and 9, it walks from 9 to 7 to 5 and stops there, because 5 has no
							// previous chain after layer 3.
							while (current.previous != null)
							{
								if (attributes.stateOf(current.previous.node).getIndex() <= sourceIndex)
								{
									break;
								}

								if (current.inLink == null)
								{
									current.inLink = current.previous.outLink = editor.attachEdge(current.previous.node, current.node, edge);
									copyMinLength(current.inLink, edge, attributes, editor);
									copyWeight(current.inLink, edge, attributes, editor);
									copyPriority(current.inLink, edge, attributes, editor);
									addToEdgeSet(current.inLink, edge);

									if (sequential)
									{
										layers.put(current.inLink, LayoutConstants.LayerInfo.INCREMENTAL);
									}
								}
								else
								{
									copyMinLength(current.inLink, edge, attributes, editor);
									copyWeight(current.inLink, edge, attributes, editor);
									copyPriority(current.inLink, edge, attributes, editor);
									addToEdgeSet(current.inLink, edge);
								}

								current = current.previous;
							}

							// One link per pair of source group node and target chain node. A
							// second edge of the same bundle widens the existing link instead of
							// adding a parallel one.
							Edge link = sourceChain.node.edgeTo(current.node);

							if (link == null)
							{
								link = editor.attachEdge(sourceChain.node, current.node, edge);
								copyMinLength(link, edge, attributes, editor);
								copyWeight(link, edge, attributes, editor);
								copyPriority(link, edge, attributes, editor);
								addToEdgeSet(link, edge);

								if (sequential)
								{
									layers.put(link, LayoutConstants.LayerInfo.INCREMENTAL);
								}

								if (mix_bends.size() > 0)
								{
									bends.put(link, mix_bends.toArray(new ContextConfig[mix_bends.size()]));
								}
							}
							else
							{
								copyMinLength(link, edge, attributes, editor);
								copyWeight(link, edge, attributes, editor);
								copyPriority(link, edge, attributes, editor);
								addToEdgeSet(link, edge);

								// Bends already on the link are appended after the new ones, so
								// earlier bundled edges keep theirs.
								if (mix_bends.size() > 0)
								{
									ContextConfig[] existing = (ContextConfig[]) bends.get(link);

									if (existing != null)
									{
										for (int c = existing.length - 1; c >= 0; c--)
										{
											mix_bends.add(existing[c]);
										}
									}

									bends.put(link, mix_bends.toArray(new ContextConfig[mix_bends.size()]));
								}
							}

							// Both chains record the link as the edge's replacement.
							// nextSourceChainEdge then ends the source walk there, and
							// previousTargetChainEdge starts its backward walk from it.
							sourceChain.replacements.put(edge, link);
							current.replacements.put(edge, link);
							sourceChain.pending.remove(edge);
							sourceChain.pendingSet.remove(edge);

							// Once its last pending edge is linked, the source chain leaves the
							// map, so later layers of the same key start fresh.
							if (sourceChain.pending.isEmpty())
							{
								horizontalChainsByKey.remove(sourceKey);
							}
						}

						if (postProcess)
						{
							NodeInfo2 info = attributes.stateOf(edge.sourceNode());

							if (info != null)
							{
								LayoutNode track = info.getRowInfo();

								if (track != null)
								{
									int position = track.getIndex();

									if (minSourceTrack == null || minSourceTrack.getIndex() > position)
									{
										minSourceTrack = track;
									}

									if (maxSourceTrack == null || maxSourceTrack.getIndex() < position)
									{
										maxSourceTrack = track;
									}
								}
							}
						}

						if (!modifiedEdges.contains(edge))
						{
							modifiedEdges.add(edge);
							rerouteChains.add(edge);
						}
					}

					if (back_bends.size() > 0 && groupEdge != null)
					{
						bends.put(groupEdge, back_bends.toArray(new ContextConfig[back_bends.size()]));
						back_bends.clear();
					}

					// Mirror of 377: the middle of the source tracks, clamped into the target
					// tracks.
					if (postProcess)
					{
						int position;

						if (minSourceTrack != null)
						{
							position = (minSourceTrack.getIndex() + maxSourceTrack.getIndex()) / 2;

							if (minTargetTrack != null)
							{
								if (position < minTargetTrack.getIndex())
								{
									position = minTargetTrack.getIndex();
								}
								else if (position > maxTargetTrack.getIndex())
								{
									position = maxTargetTrack.getIndex();
								}
							}
						}
						else if (minTargetTrack != null)
						{
							position = minTargetTrack.getIndex();
						}
						else
						{
							position = -1;
						}

						if (position > -1)
						{
							LayoutNode track = profile.getNode(position);

							if (track != null)
							{
								((LayeringRunner.NodeContext) attributes.stateOf(groupNode)).setMetrics(track);
							}
						}
					}
				}
			}
		}
		
		// the bundled original edges are taken out of the graph until the layout is restored
		for (int k = rerouteChains.size() - 1; k >= 0; k--)
		{
			// Removal happens in reverse order of queuing, and only after every layer is bundled.
			graph.removeEdge((Edge) rerouteChains.get(k));
		}
	}


	/**
	 * Writes through setPortX only when the source's minimum length is strictly larger than the
	 * target's. Calling it once per merged edge therefore never lowers the target's value.
	 */
	private static void copyMinLength(Edge target, Edge source, Lookup attributes, GraphEditor editor)
	{
		double value = attributes.lookupAttr(source).getMinLength();

		if (value > attributes.lookupAttr(target).getMinLength())
		{
			editor.setPortX(target, value);
		}
	}


	/**
	 * Same rule as copyMinLength for width, written through setPortY.
	 */
	private static void copyWeight(Edge target, Edge source, Lookup attributes, GraphEditor editor)
	{
		double value = attributes.lookupAttr(source).getWidth();

		if (value > attributes.lookupAttr(target).getWidth())
		{
			editor.setPortY(target, value);
		}
	}


	/**
	 * Same rule as copyMinLength for priority, written through setPortIndex.
	 */
	private static void copyPriority(Edge target, Edge source, Lookup attributes, GraphEditor editor)
	{
		int value = attributes.lookupAttr(source).getPriority();

		if (value > attributes.lookupAttr(target).getPriority())
		{
			editor.setPortIndex(target, value);
		}
	}


	/**
	 * False when there are no attributes, no layout info or no router settings, so such edges are
	 * not refined.
	 */
	private static boolean isOctilinearOrPolyline(Lookup attributes, Edge edge)
	{
		if (attributes != null && attributes.lookupAttr(edge) != null && attributes.lookupAttr(edge).getRouterSettings() != null)
		{
			byte style = (byte) attributes.lookupAttr(edge).getRouterSettings().getRoutingStyle().getEdgeStyle().getValue();
			return style == (byte) EdgeStyle.OCTILINEAR.getValue() || style == (byte) EdgeStyle.POLYLINE.getValue();
		}

		return false;
	}


	/**
	 * Source chains must be walked before target chains. An edge in both kinds of group is
	 * reinserted and filled by the first pass. The second pass then finds it in the graph, keeps
	 * its points and appends the target side after them.
	 */
	void restoreEdges(Graph graph)
	{
		// Buffer of points reused for every edge. It is cleared before each walk.
		ArrayList points = new ArrayList(50);

		// source groups: walk from the original source through the chain of group nodes
		for (ListNode cell = horizontalChains.head(); cell != null; cell = cell.getPrev())
		{
			RouteChain chain = (RouteChain) cell.getValue();

			for (ListNode edgeCell = chain.edges.head(); edgeCell != null; edgeCell = edgeCell.getPrev())
			{
				Edge edge = (Edge) edgeCell.getValue();
				PointList layout;

				// First visit reinserts the edge and clears its stale points. A later visit keeps
				// what earlier walks wrote.
				if (!graph.containsEdge(edge))
				{
					graph.reinsertEdge(edge);
					layout = graph.getPointList(edge);
					layout.clear();
				}
				else
				{
					layout = graph.getPointList(edge);
				}

				// Starts at the edge from the original source into this chain's group node.
				Edge part = chain.node.findSecondaryEntry(edge.sourceNode());
				points.clear();

				// Follows the replacement edges forward. Where a part touches the original source
				// or target, its end point becomes the edge's own port point. Inner ends become
				// bends.
				while (part != null)
				{
					PointList partLayout = graph.getPointList(part);

					if (part.sourceNode() == edge.sourceNode())
					{
						graph.setSourcePoint(edge, graph.getSourcePoint(part));
					}
					else
					{
						points.add(graph.getSourcePoint(part));
					}

					for (int p = 0; p < partLayout.getCount(); p++)
					{
						points.add(partLayout.getPoint(p));
					}

					if (part.targetNode() == edge.targetNode())
					{
						graph.setTargetPoint(edge, graph.getTargetPoint(part));
					}
					else
					{
						points.add(graph.getTargetPoint(part));
					}

					// Returns null at the original target or at a node that is not a source-group
					// node, which ends the walk.
					part = nextSourceChainEdge(part.targetNode(), edge);
				}

				// Consecutive equal points are dropped, and so is a first point equal to the
				// source point.
				Point last = graph.getSourcePoint(edge);

				for (int p = 0; p < points.size(); p++)
				{
					Point point = (Point) points.get(p);

					if (!last.equals(point))
					{
						layout.addPoint(point.x, point.y);
					}

					last = point;
				}
			}
		}

		// target groups: walk backwards from the original target
		for (ListNode cell = verticalChains.head(); cell != null; cell = cell.getPrev())
		{
			RouteChain chain = (RouteChain) cell.getValue();

			for (ListNode edgeCell = chain.edges.head(); edgeCell != null; edgeCell = edgeCell.getPrev())
			{
				Edge edge = (Edge) edgeCell.getValue();
				PointList layout;

				if (!graph.containsEdge(edge))
				{
					graph.reinsertEdge(edge);
					layout = graph.getPointList(edge);
					layout.clear();
				}
				else
				{
					layout = graph.getPointList(edge);
				}

				// Starts at the edge from this chain's group node to the original target and walks
				// backwards.
				Edge part = chain.node.edgeTo(edge.targetNode());
				points.clear();

				while (part != null)
				{
					PointList partLayout = graph.getPointList(part);

					if (part.targetNode() == edge.targetNode())
					{
						graph.setTargetPoint(edge, graph.getTargetPoint(part));
					}
					else
					{
						points.add(graph.getTargetPoint(part));
					}

					// Each part's bends are read in reverse, so the whole buffer runs from target
					// to source and is replayed backwards at 963.
					for (int p = partLayout.getCount() - 1; p >= 0; p--)
					{
						points.add(partLayout.getPoint(p));
					}

					if (part.sourceNode() == edge.sourceNode())
					{
						graph.setSourcePoint(edge, graph.getSourcePoint(part));
					}
					else
					{
						points.add(graph.getSourcePoint(part));
					}

					part = previousTargetChainEdge(part.sourceNode(), edge);
				}

				// Continues after points left by the source pass, or from the source point when
				// the layout is empty.
				Point last = layout.getCount() > 0 ? layout.getPoint(layout.getCount() - 1) : graph.getSourcePoint(edge);

				for (int p = points.size() - 1; p >= 0; p--)
				{
					Point point = (Point) points.get(p);

					if (!last.equals(point))
					{
						layout.addPoint(point.x, point.y);
					}

					last = point;
				}
			}
		}

		// Group nodes are removed only after all edges are restored, since the walks read their
		// edges.
		for (ListNode cell = horizontalChains.head(); cell != null; cell = cell.getPrev())
		{
			Node2 node = ((RouteChain) cell.getValue()).node;

			if (graph.containsNode(node))
			{
				graph.removeNode(node);
			}
		}

		for (ListNode cell = verticalChains.head(); cell != null; cell = cell.getPrev())
		{
			Node2 node = ((RouteChain) cell.getValue()).node;

			if (graph.containsNode(node))
			{
				graph.removeNode(node);
			}
		}
	}


	/**
	 * Strictly upward means vertical with y falling, as y grows downward in this comparison.
	 */
	private static boolean isUpward(Point first, Point second)
	{
		return isVertical(first, second) && first.y > second.y;
	}


	private static boolean isDownward(Point first, Point second)
	{
		return isVertical(first, second) && first.y < second.y;
	}


	private static boolean isVertical(Point first, Point second)
	{
		// Vertical needs dx below the tolerance and smaller than dy. A zero-length segment
		// therefore is neither vertical nor horizontal.
		double dx = Math.abs(first.getX() - second.getX());
		return dx < Math.abs(first.getY() - second.getY()) && dx < STRAIGHTNESS_TOLERANCE;
	}


	private static boolean isHorizontal(Point first, Point second)
	{
		double dx = Math.abs(first.getX() - second.getX());
		double dy = Math.abs(first.getY() - second.getY());
		return dx > dy && dy < STRAIGHTNESS_TOLERANCE;
	}


	/**
	 * Refines only edges that span layers, are not self-loops, carry a source or target key, and
	 * use octilinear or polyline style.
	 */
	void refineBends(Graph graph, Lookup attributes, SpacingModel spacing)
	{
		for (EdgeIterator ic = graph.edges(); ic.hasMore(); ic.advance())
		{
			Edge edge = ic.currentEdge();
			EdgeLayout info = attributes.lookupAttr(edge);

			if (!edge.isSelfLoop() && !isSameLayer(edge, attributes)
					&& (info.getPayload() != null || info.getExtra() != null) && isOctilinearOrPolyline(attributes, edge))
			{
				refineBends(edge, graph, attributes, spacing);
			}
		}
	}


	private static boolean isSameLayer(Edge edge, Lookup attributes)
	{
		return attributes.stateOf(edge.sourceNode()).getIndex() == attributes.stateOf(edge.targetNode()).getIndex();
	}


	/**
	 * Skips a point equal to the last one, so repeated corners collapse into one.
	 */
	private static void appendDistinct(Guard points, Point point)
	{
		if (points.isEmpty() || !points.peekLastValue().equals(point))
		{
			points.add(point);
		}
	}


	/**
	 * Same as appendDistinct but compares raw coordinates and builds the point only when it is
	 * new.
	 */
	private static void appendCoordinates(Guard points, double x, double y)
	{
		Point last = (Point) points.peekLastValue();

		if (last == null || last.x != x || last.y != y)
		{
			points.add(new Point(x, y));
		}
	}


	/**
	 * Rebuilds the route as a sliding window. current is the last committed point and first,
	 * second and third look ahead. Each step either commits points or leaves them for a later
	 * step. The tail is flushed on the last step, and the result replaces the route.
	 */
	private static void refineBends(Edge edge, Graph graph, Lookup attributes, SpacingModel spacing)
	{
		Point[] path = graph.getRoute(edge).toArray();

		// With fewer than four points the window never fits, so the route stays as is.
		if (path.length < 4)
		{
			return;
		}

		// Half-diagonal offset. Width 2 gives 2 divided by about 1.414, roughly 1.41, before the
		// spacing scale.
		double offset = spacing.scale(attributes.lookupAttr(edge).getWidth() / SQRT_TWO);
		Guard result = new Guard();
		Point current = path[0];
		Point carried = null;
		boolean useCarried = false;

		for (int i = 1; i + 2 < path.length; i++)
		{
			// A point carried over from a run of horizontal segments stands in for path[i] for
			// exactly one step.
			Point first = useCarried ? carried : path[i];
			Point second = path[i + 1];
			Point third = path[i + 2];
			useCarried = false;
			boolean handled = false;

			handling:
			{
				// Two vertical segments in a row: a straight run downward advances current, and a
				// downward-then-up turn only commits current.
				if (isVertical(current, first) && isVertical(first, second))
				{
					if (isDownward(current, first) && isDownward(first, second))
					{
						appendDistinct(result, current);
						current = first;
					}
					else if (isDownward(current, first) && isUpward(first, second))
					{
						appendDistinct(result, current);
					}

					handled = true;
					break handling;
				}

				// Three collinear horizontal points: first is deferred, so the next step measures
				// from it and not from the middle point.
				if (isHorizontal(first, second) && isHorizontal(second, third))
				{
					carried = first;
					useCarried = true;
					handled = true;
					break handling;
				}

				// A vertical-then-horizontal corner. When going down, it first tries to turn a
				// down, across, down step into a detour before falling back to a diagonal cut.
				if (isVertical(current, first) && isHorizontal(first, second))
				{
					stepped:
					if (isDownward(current, first))
					{
						Point fourth = i + 3 < path.length ? path[i + 3] : null;

						// A down, across, up, down zigzag is treated as one step by jumping to the
						// fourth point and skipping an index.
						if (isUpward(second, third) && fourth != null && isDownward(third, fourth))
						{
							third = fourth;
							i++;
						}

						// min is the shorter of the two vertical legs and width is the horizontal
						// leg, and together they set how much room the step has.
						double min = Math.min(Math.abs(current.y - first.y), Math.abs(second.y - third.y));
						double width = Math.abs(first.x - second.x);

						if (isDownward(second, third))
						{
							// A full detour needs width at least 2·offset+1 and both legs at least
							// offset+1. With offset 2: width 5 and legs 3 suffice.
							if (width >= 2.0 * offset + 1.0 && min >= offset + 1.0)
							{
								appendDistinct(result, current);
								current = appendDetour(result, first, second, offset);
								handled = true;
								i++;
								break stepped;
							}

							double half = width / 2.0;

							// Otherwise a single diagonal of half the width fits when both legs
							// are at least that long. For example, width 4 and min 3 cut 2 from
							// each side.
							if (half <= min)
							{
								appendDistinct(result, current);
								appendCoordinates(result, first.x, first.y - half);
								current = new Point(second.x, second.y + half);
								handled = true;
								i++;
								break stepped;
							}

							// As a last try, it uses a smaller offset that fits inside both the
							// width and the legs. Width 4 and min 3 give reduced 1 and offset 0.5.
							if (min > 2.0 && width > 2.0)
							{
								double reduced = Math.min(width / 2.0 - 1.0, min - 1.0);
								appendDistinct(result, current);
								current = appendDetour(result, first, second, reduced / 2.0);
								handled = true;
								i++;
							}
						}
					}

					// The diagonal corner cut needs a vertical leg of at least 2·offset and a
					// horizontal leg of at least 3·offset.
					if (handled || !(Math.abs(current.y - first.y) >= 2.0 * offset) || !(Math.abs(first.x - second.x) >= 3.0 * offset))
					{
						break handling;
					}

					// cut the corner with a diagonal segment
					appendDistinct(result, current);

					// Example with offset 2: current (0,0), first (0,10) and second (10,10)
					// produce (0,8), and current moves to (2,10).
					if (current.y < first.y)
					{
						appendCoordinates(result, first.x, first.y - offset);
					}
					else
					{
						appendCoordinates(result, first.x, first.y + offset);
					}

					if (first.x < second.x)
					{
						current = new Point(first.x + offset, first.y);
					}
					else
					{
						current = new Point(first.x - offset, first.y);
					}

					appendDistinct(result, current);
					handled = true;
					break handling;
				}

				// The mirrored corner, horizontal then vertical, uses strict limits: more than
				// 2·offset across and more than 3·offset down.
				if (isHorizontal(current, first) && isVertical(first, second)
						&& Math.abs(current.x - first.x) > 2.0 * offset && Math.abs(first.y - second.y) > 3.0 * offset)
				{
					appendDistinct(result, current);

					if (current.x < first.x)
					{
						appendCoordinates(result, first.x - offset, first.y);
					}
					else
					{
						appendCoordinates(result, first.x + offset, first.y);
					}

					if (first.y < second.y)
					{
						current = new Point(first.x, first.y + offset);
					}
					else
					{
						current = new Point(first.x, first.y - offset);
					}

					appendDistinct(result, current);
					handled = true;
				}
			}

			// No rule applied, so current is committed and first becomes the new current.
			if (!handled)
			{
				appendDistinct(result, current);
				current = first;
			}

			// Last step: the remaining look-ahead points are flushed. The index may have moved
			// inside the step, so the bound on path[i + 2] is checked again.
			if (i + 3 >= path.length)
			{
				appendDistinct(result, current);

				if (useCarried)
				{
					appendDistinct(result, carried);
				}
				appendDistinct(result, path[i + 1]);

				if (i + 2 < path.length)
				{
					appendDistinct(result, path[i + 2]);
				}
			}
		}

		graph.setRoute(edge, result);
	}


	/**
	 * Replaces a step by a stair with two diagonals. From (0,10) to (20,10) with offset 2 it adds
	 * (0,8), (2,10) and (18,10) and returns (20,12) as the new current.
	 */
	private static Point appendDetour(Guard points, Point from, Point to, double offset)
	{
		appendCoordinates(points, from.x, from.y - offset);

		if (from.x < to.x)
		{
			appendCoordinates(points, from.x + offset, from.y);
			appendCoordinates(points, to.x - offset, to.y);
		}
		else
		{
			appendCoordinates(points, from.x - offset, from.y);
			appendCoordinates(points, to.x + offset, to.y);
		}

		Point end = new Point(to.x, to.y + offset);
		appendDistinct(points, end);
		return end;
	}


	/**
	 * Next part after reaching node on the forward walk. The chain's own replacement for the edge
	 * comes first, which is the link out of the source group or the edge to the target. Otherwise
	 * the walk follows the chain's link to the next group node.
	 */
	private Edge nextSourceChainEdge(Node2 node, Edge edge)
	{
		if (node == edge.targetNode())
		{
			return null;
		}

		RouteChain chain = (RouteChain) horizontalIndex.get(node);

		if (chain == null)
		{
			return null;
		}

		Edge next = (Edge) chain.replacements.get(edge);

		if (next == null)
		{
			next = chain.outLink;
		}

		return next;
	}


	/**
	 * Backward counterpart of nextSourceChainEdge, using the chain's replacement or else its
	 * in-link.
	 */
	private Edge previousTargetChainEdge(Node2 node, Edge edge)
	{
		if (node == edge.sourceNode())
		{
			return null;
		}

		RouteChain chain = (RouteChain) verticalIndex.get(node);

		if (chain == null)
		{
			return null;
		}

		Edge previous = (Edge) chain.replacements.get(edge);

		if (previous == null)
		{
			previous = chain.inLink;
		}

		// the source group chains are walked separately
		if (previous != null && horizontalIndex.containsKey(previous.sourceNode()))
		{
			return null;
		}

		return previous;
	}


	/**
	 * Drops the state used by getBends and restoreEdges, so both must run before this.
	 */
	public void cleanUp()
	{
		horizontalIndex = null;
		verticalIndex = null;
		horizontalChains = null;
		verticalChains = null;
		edgeBends = null;
	}


	/**
	 * One group node for one key in one layer, plus its links to the chains of the same key in
	 * other layers.
	 */
	static final class RouteChain
	{
		public Object key;
		/**
		 * Original edges merged at this group node, in collection order.
		 */
		public Guard edges = new Guard();
		/**
		 * Source-group only: original edges still awaiting a link to a target group. They are kept
		 * in order, pendingSet guards against duplicates, and both are nulled once handed over.
		 */
		public List<Object> pending = new ArrayList<>();
		public NodeSet pendingSet = new NodeSet();
		/**
		 * The group node created for this chain in its inserted layer.
		 */
		public Node2 node;
		/**
		 * Edge from this chain's group node to the next chain's group node. It may stay null for
		 * target chains no edge passed through.
		 */
		public Edge outLink;
		public Edge inLink;
		public RouteChain previous;
		public RouteChain next;
		/**
		 * Maps an original edge to the edge that replaces its part at this group node.
		 */
		public GraphSnapshot replacements = new GraphSnapshot();

		public RouteChain(Object key)
		{
			this.key = key;
		}
	}
}
