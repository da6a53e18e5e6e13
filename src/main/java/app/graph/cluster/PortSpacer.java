/*
 * Turns per-edge spacing data and minimum group node sizes into integer port offsets and
 * extra-space requests on the port manager, then hands over to the inherited spacePorts. The first
 * pass reads optional NodeSpacing and SideOffsets values for each edge that is not excluded. It
 * takes the component for the edge's side, rounds it up to units of scale and writes it to the
 * edge and its reverse. The second pass groups such edges by the group node stored for them, and
 * for each group with a minimum size compares that size with the group's insets to add width and
 * height requests. Both passes share the inherited box, portManager and scale.
 */
package app.graph.cluster;

class PortSpacer extends ItemEvent {
	/**
	 * Zero insets used when a group has no inset value, so the size arithmetic never sees null.
	 */
	private static final app.graph2.NodeSpacing EMPTY_SIDES = app.graph2.NodeSpacing.create(0.0, 0.0, 0.0, 0.0);

	// turns edge spacings and minimum group node sizes into port offsets and requests
	@Override
	public void spacePorts() {
		int[] flags;
		{
			app.graph2.Reader spacings = this.box.readerFor(Checker.NODE_SPACING_KEY);
			flags = Diagram.flags();
			
			app.graph2.Reader nodeOrientation = this.box.readerFor(Checker.EDGE_TYPE_KEY);
			// Either reader may be absent; the pass runs when at least one exists, and a missing
			// one contributes 0.0 to its value.
			if ((spacings != null) || (nodeOrientation != null)) {
				app.graph2.EdgeIterator edgeIt = this.box.edges();
				while (edgeIt.hasNext()) {
					app.graph2.Edge edge = edgeIt.currentEdge();
					if (flags == null) {
						break;
					}
					// Excluded edges get no offsets in this pass.
					if (!this.portManager.isExcluded(edge)) {
						app.graph2.NodeSpacing sides = spacings == null ? null : (app.graph2.NodeSpacing)spacings.read(edge);
						SideOffsets bend = nodeOrientation == null ? null : (SideOffsets)nodeOrientation.read(edge);
						
						if ((sides != null) || (bend != null)) {
							// The side decides which of the four components of each value is used;
							// an edge on none of the listed sides keeps both values at 0.0.
							NodeOrientation side = this.portManager.sideOf(edge);
								double distance = 0.0;
								double offset = 0.0;
								// only the first matching side applies
								sideSelection: {
									if (NodeOrientation.WEST.sameAs(side)) {
										distance = sides == null ? 0.0 : sides.left;
										offset = bend == null ? 0.0 : bend.west;
										if (flags != null) {
											break sideSelection;
										}
									} 
									if (NodeOrientation.NORTH.sameAs(side)) {
										distance = sides == null ? 0.0 : sides.top;
										offset = bend == null ? 0.0 : bend.north;
										if (flags != null) {
											break sideSelection;
										}
									} 
									if (NodeOrientation.EAST.sameAs(side)) {	
										distance = sides == null ? 0.0 : sides.right;
										offset = bend == null ? 0.0 : bend.east;
										if (flags != null) {
											break sideSelection;
										}
									} 
									if (NodeOrientation.SOUTH.sameAs(side)) {
										distance = sides == null ? 0.0 : sides.bottom;
										offset = bend == null ? 0.0 : bend.south;
									}
								}
								// round up the desired outside space to a integral distance to the port border
								double vo = Math.ceil(distance / this.scale);
								// For example, with scale 10 a distance of 25 becomes ceil(2.5) =
								// 3, while an offset of 0 stays 0.
								double ho = Math.ceil(offset / this.scale);
								// The reverse edge receives the same values so both directions of
								// the edge agree.
								this.portManager.setVerticalOffset(edge, (int)ho);
								this.portManager.setVerticalOffset(this.portManager.reverseOf(edge), (int)ho);
								this.portManager.setHorizontalOffset(edge, (int)vo);
								this.portManager.setHorizontalOffset(this.portManager.reverseOf(edge), (int)vo);
							}
						}
					edgeIt.next();
					if (flags == null) {
						break;
					}
				}
			}
		}
		
		// handle minimum group node sizes
		{
			app.graph2.Reader minimumGroupSizes = this.box.readerFor(app.layout.GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
			app.graph2.Reader groups = this.box.readerFor(Checker.NODE_KEY);
			
			// Without both the minimum sizes and the edge-to-group data the whole group pass is
			// skipped.
			if ((minimumGroupSizes != null) && (groups != null)) {
				// A group enters this list only when its edge set is first created, so the later
				// loop sees each group once, in first-seen order.
				app.graph2.NodeList2 visitedGroups = new app.graph2.NodeList2();
				// stores edges for which ports need to be treated by groups which contain them
				app.graph2.NodeMap edgeMap = this.box.newNodeMap();
				
				// collect the edges of each group
				{
					app.graph2.EdgeIterator edgeIt = this.box.edges();
					while (edgeIt.hasNext()) {
						app.graph2.Edge edge = edgeIt.currentEdge();
						app.graph2.Node2 group = (app.graph2.Node2)groups.read(edge);
						if (flags == null) {
							break;
						}
						if (!this.portManager.isExcluded(edge)) {
							if (group != null) {
								app.graph2.ElementSet s = (app.graph2.ElementSet)edgeMap.read(group);
								if (s != null) {
									s.add(edge);
								} else {
									// The first edge of a group creates its set; later edges of
									// the same group are added to it.
									edgeMap.set(group, new app.graph2.ElementSet(edge));
									visitedGroups.add(group);
								}
							}							
						}
						edgeIt.next();
						if (flags == null) {
							break;
						}
					}
				}
				
				// Insets are optional; portSidesOf falls back to zero spacing.
				app.graph2.Reader specialInsets = this.box.readerFor(app.layout.GroupingDataKeys.GROUP_NODE_INSETS_KEY);
				//iterate over all groups that needed to be taken with extra spacing
				app.graph2.NodeIterator it = visitedGroups.iterator4();
				while (it.hasNext()) {
					app.graph2.Node2 group = it.current2();
					app.graph2.ElementSet edges = (app.graph2.ElementSet)edgeMap.read(group);
					app.graph2.NodeSize minimumGroupSize = (app.graph2.NodeSize)minimumGroupSizes.read(group);
					if (flags == null) {
						return;
					}
					// A group with no minimum size adds no request.
					if (minimumGroupSize != null) {
						PortSides portSides = this.collectPortSides(edges);
						app.graph2.NodeSpacing spacing = this.portSidesOf(group, specialInsets);
						// west, east
						int width = this.extraWidth(minimumGroupSize, spacing);
						// Only a positive shortfall becomes a request; zero or negative extra
						// width adds nothing.
						if (width > 0) {
							this.portManager.addRequest(new Segment(portSides.east, portSides.north, width, 1, NodeOrientation.NORTH));
						}
						// north, south
						int height = this.extraHeight(minimumGroupSize, spacing);
						if (height > 0) {
							this.portManager.addRequest(new Segment(portSides.east, portSides.north, height, 1, NodeOrientation.EAST));
						}
					}
					it.next();
					if (flags == null) {
						break;
					}
				}
				// The temporary node map obtained from newNodeMap is handed back to the box once
				// the groups are handled.
				this.box.release(edgeMap);
			}
		}
		
		// Offsets and requests from both passes are registered before the inherited spacing runs.
		super.spacePorts();
	}
	
	/**
	 * Each term is rounded up separately: with scale 10, width 95, left 12 and right 8 the result
	 * is 10 - 2 - 1 = 7.
	 */
	private int extraWidth(app.graph2.NodeSize minimumSize, app.graph2.NodeSpacing spacing) {
		return (int)Math.ceil(minimumSize.getWidth() / this.scale) - (int)Math.ceil(spacing.left / this.scale) - (int)Math.ceil(spacing.right / this.scale);
	}
	
	/**
	 * Same per-term rounding as extraWidth, using height, top and bottom.
	 */
	private int extraHeight(app.graph2.NodeSize minimumSize, app.graph2.NodeSpacing spacing) {
		return (int)Math.ceil(minimumSize.getHeight() / this.scale) - (int)Math.ceil(spacing.top / this.scale) - (int)Math.ceil(spacing.bottom / this.scale);
	}
	
	/**
	 * Returns EMPTY_SIDES when there is no inset reader or no value for the group, so callers
	 * never receive null.
	 */
	private static app.graph2.NodeSpacing portSidesOf(app.graph2.Node2 group, app.graph2.Reader specialInsets) {
		app.graph2.NodeSpacing portSides = specialInsets == null ? null : (app.graph2.NodeSpacing)specialInsets.read(group);
		if (portSides == null) {
			return EMPTY_SIDES ;
		}
		return portSides;
	}
	
	/**
	 * For each edge, takes its source node and concatenates the sides of all its incident edges.
	 * The result is matched against fixed two-side patterns accepted in either order, and a match
	 * stores the node in the corresponding field. A later edge's match overwrites an earlier one.
	 */
	private PortSides collectPortSides(app.graph2.ElementSet edges) {
		PortSides portSides = new PortSides();
		int[] flags = Diagram.flags();
		app.graph2.EdgeIterator it = edges.newIterator();
		while (it.hasNext()) {
			app.graph2.Node2 n = it.currentEdge().getSource();
			
			// order restarts empty for each source node.
			String order = "";
			app.graph2.EdgeIterator incIt = n.incidentEdges((app.graph2.Edge)null);
			while (true) {
				westCheck: {
					eastCheck: {
						if (incIt.hasNext()) {
							app.graph2.Edge e = incIt.currentEdge();
							NodeOrientation sideOfE = this.portManager.sideOf(e);
							order += sideOfE;
							incIt.next();
							if (flags == null) {
								break eastCheck;
							}
							continue;
						}
						// A string that matches neither east pattern skips to the west, south and
						// north checks.
						if (!(order.equals(">_")) && !(order.equals("_>"))) {
							break westCheck;
						}
						// EAST
						portSides.east = n;
					}
					if (flags != null) {
						break;
					}
				}
				if ((order.equals("<_")) || (order.equals("_<"))){
					portSides.west = n;
					if (flags != null) {
						break;
					}
				}
				if ((order.equals(">^")) || (order.equals("^>"))){
					portSides.south = n;
					if (flags != null) {
						break;
					}
				}
				if ((order.equals("<^")) || (order.equals("^<"))){
					portSides.north = n;
				}
				// Ends the loop once the pattern checks are done, so each source node is
				// classified at most once.
				break;
			}
			it.next();
			if (flags == null) {
				return portSides;
			}
		}
		return portSides;
	}
	
	/**
	 * Fields stay null when no source node matched that side.
	 */
	static class PortSides {
		app.graph2.Node2 east;
		app.graph2.Node2 west;
		app.graph2.Node2 north;
		app.graph2.Node2 south;
	}
	
	
}
