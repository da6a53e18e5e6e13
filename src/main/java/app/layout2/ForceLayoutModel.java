/*
 * Sets up a force-directed layout for grouped graphs. install turns off the default stages and
 * wires in one ForceSet: its bounds visitor builds a CollisionIndex over the grouping and sizes
 * each group node, its size visitor keeps refining group extents, and its releaser disposes the
 * index. Per-node forces are SpringForce, which pulls a node toward its edge neighbours, and
 * RepulsionForce, which pushes it away from every non-fixed node. Two group forces are added
 * through Direction3. The ForceSet parts share the tree and root fields, so the size step and tree
 * force do nothing until the bounds step has filled them.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.layout.CollisionIndex;
import app.layout.Graph;

class ForceLayoutModel extends ForceLayoutSettings {	

	/**
	 * The strength that the group forces (the pull of a node toward its group and of a group
	 * toward its children) start with.
	 */
	private double nominalSize = 1;

	public double getNominalSize() {
		return nominalSize;
	}

	public void setNominalSize(double nominalSize) {
		this.nominalSize = nominalSize;
	}
	
	/**
	 * Registers the ForceSet's parts: bounds as a pre-stage, size as a main stage and the releaser
	 * as a late stage. Its edge and tree forces become two Direction3 forces that both start from
	 * the nominal size.
	 */
	@Override
	public void install(LayoutPipeline settings) {
		super.install(settings);
		
		settings.setUseDefaultStages(false);
		
		// One ForceSet serves all stages and forces below, so they all see the same collision
		// index.
		ForceSet forces = new ForceSet();
		settings.addPreStage(forces.getBoundsStep());
		settings.addMainStage(forces.getSizeStep());
		settings.addLateStage(forces.createTreeReleaser());
		
		double nominalSize = getNominalSize();
		
		settings.addForce(new Direction3(forces.getEdgeForce(), Direction3.DEFAULT_MODE, 0, 200, nominalSize));
		settings.addForce(new Direction3(forces.getTreeForce(), Direction3.DEFAULT_MODE, 0, 200, nominalSize));
	}
	
	/**
	 * Node repulsion is modelled by SpringForce and edge attraction by RepulsionForce. The mode
	 * accessors below cast the models to these same classes, so the returned types and the casts
	 * must change together.
	 */
	@Override
	StepFactory createNodeRepulsionModel() {
		return new SpringForce();
	}
	
	@Override
	StepFactory createEdgeAttractionModel() {
		return new RepulsionForce();
	}
	
	@Override
	public int getEdgeAttractionMode() {
		return ((RepulsionForce)edgeAttraction.getModel()).getExponent();
	}
	
	@Override
	public void setEdgeAttractionMode(int mode) {
		((RepulsionForce)edgeAttraction.getModel()).setExponent(mode);
	}
	
	@Override
	public int getNodeRepulsionMode() {
		return ((SpringForce)nodeRepulsion.getModel()).getExponent();
	}
	
	@Override
	public void setNodeRepulsionMode(int mode) {
		((SpringForce)nodeRepulsion.getModel()).setExponent(mode);
	}
	
	/**
	 * Sums, for one node, a pull toward each neighbour reached through headCursor edges, weighted
	 * by the layout edge's value. Self-loops and neighbours closer than 0.001 add nothing.
	 */
	static final class SpringForce implements StepFactory {
		private int exponent = 1;
		private int altExponent = 1;
		private double scale = 1;

		public final int getExponent() {
			return exponent;
		}
		public final void setExponent(int exponent) {
			this.exponent = exponent;
		}
		public final int getAltExponent() {
			return altExponent;
		}
		public final void setAltExponent(int altExponent) {
			this.altExponent = altExponent;
		}
		public final double getScale() {
			return scale;
		}
		public final void setScale(double scale) {
			this.scale = scale;
		}

		@Override
		public final Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator force) {
			Node2 v = node.getRefNode();
			int mode;
			
			Vector2D center = node.getCenter();
			double strength;
			
			LayoutNode aggV = node.getParent();

			// The accumulator passed in is also the result, so it is cleared before any edge is
			// added.
			force.reset();

			EDGES: for (EdgeIterator edgeIt = v.headCursor(); edgeIt.isValid(); edgeIt.advance()) {
				Edge edge = edgeIt.currentEdge();
				Node2 w = edge.opposite(v);
				if (v == w) continue;
				
				LayoutGraph graph = context.getLayoutGraph();
				LayoutNode lnode = graph.getNode(w);

				strength = context.getLayoutGraph().getEdge(edge).getValue();
				mode = exponent;

				// nodes with different parents use the alternative weighting
				if (aggV != lnode.getParent()) {
					// Example: edge value 4 with scale 0.5 gives strength 2, and altExponent
					// replaces exponent as the mode.
					strength *= scale;
					mode = altExponent;

					// no force acts between a compound node and its own descendants
					if (node.isCompound() || lnode.isCompound()) {
						// Drops the edge when this node is an ancestor of the neighbour, or the
						// neighbour an ancestor of this node. continue EDGES leaves the whole
						// edge, not just the inner loop.
						for (LayoutNode aggW = lnode.getParent(); aggW != null; aggW = aggW.getParent()) {
							if (aggW == node) continue EDGES;
						}

						for (LayoutNode aggW = aggV; aggW != null; aggW = aggW.getParent()) {
							if (aggW == lnode) continue EDGES;
						}
					}
				}

				Vector2D wcenter = lnode.getCenter();

				double dx = wcenter.getX() - center.getX();
				double dy = wcenter.getY() - center.getY();
				double dz = wcenter.getZ() - center.getZ();
				double r = Math.sqrt(dx*dx+dy*dy+dz*dz);
				if (r < 0.001) continue;
				double x;
				
				// A zero weight becomes 0.001 so the divisions stay finite, which makes the pull
				// very strong.
				if (strength == 0) strength = 0.001;

				// The pull's magnitude x*r is r/strength in mode 1 and r²/strength² in mode 2. For
				// example, r = 10 and strength 2 give 5 and 25. Other modes raise r/strength to
				// the exponent field's power.
				switch (mode) {
				case 1:
					x = 1.0 / strength;
					break;
				case 2:
					x = r / (strength * strength);
					break;
				default:
					x = MathUtil.power(r / strength, exponent) / r;
				}

				force.add(x*dx, x*dy, x*dz);
			}
			
			return force;
		}
	}

	/**
	 * Pushes a node away from every other non-fixed node. The push uses the gap between their
	 * surfaces (distance minus both radii, at least 0.001) and takes the context's node spacing as
	 * strength. Each call visits all graph nodes.
	 */
	static final class RepulsionForce implements StepFactory {
		private int exponent = 2;

		public final int getExponent() {
			return exponent;
		}
		public final void setExponent(int exponent) {
			this.exponent = exponent;
		}
	
		@Override
		public final Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator force) {
			Node2 v = node.getRefNode();
			double minDist, strength;
			
			Vector2D vcenter = node.getCenter();

			LayoutGraph graph = context.getLayoutGraph();
			strength = context.getNodeSpacing();
			minDist = node.getRadius();

			NODES: for (NodeIterator nodeIt = graph.getGraph().nodes(); nodeIt.isValid(); nodeIt.advance()) {
				Node2 w = nodeIt.node();

				if (v != w) {
					LayoutNode lnodeW = graph.getNode(w);

					if (lnodeW.isFixed()) continue;

					// no force acts between a compound node and its own descendants
					if (node.isCompound()) {
						for (LayoutNode a = lnodeW.getParent(); a != null; a = a.getParent()) {
							if (a == node) continue NODES;
						}
					}

					if (lnodeW.isCompound()) {
						for (LayoutNode a = node.getParent(); a != null; a = a.getParent()) {
							if (a == lnodeW) continue NODES;
						}
					}

					Vector2D wcenter = lnodeW.getCenter();

					double dx = vcenter.getX() - wcenter.getX();
					double dy = vcenter.getY() - wcenter.getY();
					double dz = vcenter.getZ() - wcenter.getZ();
					double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

					if (r == 0.0) continue;

					// Example: centers 30 apart with radii 10 and 5 give d = 15. Overlapping nodes
					// clamp d to 0.001, which makes the push very large.
					double d = Math.max(r - (minDist + lnodeW.getRadius()), 0.001);

					double x;

					// With spacing s, the magnitude x*r is s/d in mode 1 and s²/d² in mode 2. For
					// example, s = 20 and d = 10 give 2 and 4.
					switch (exponent) {

					case 1:
						x = strength / (d * r);
						break;

					case 2:
						x = (strength * strength) / (d * d * r);
						break;

					default:
						x = MathUtil.power(strength / d, exponent) / r;
					}

					force.add(x * dx, x * dy, x * dz);
				}
			}
			
			return force;
		}
	}
	
	/**
	 * Holds state shared by its visitors and forces: tree is the grouping's collision index and
	 * root the descendant list of its root. Both are null for an ungrouped graph and after
	 * release.
	 */
	static final class ForceSet {
		CollisionIndex tree;
		NodeList2 root;
		Visitor sizeCalculator = new SizeCalculator(this);
		Visitor boundsCalculator = new BoundsCalculator(this);
		StepFactory treeRepulsion = new TreeRepulsion(this);
		StepFactory edgeSpring = new EdgeSpring();
		
		public ForceSet() { }
		
		public final Visitor getSizeStep() {
			return sizeCalculator;
		}
		
		public final Visitor getBoundsStep() {
			return boundsCalculator;
		}
		
		public final StepFactory getEdgeForce() {
			return edgeSpring;
		}
		
		public final StepFactory getTreeForce() {
			return treeRepulsion;
		}
		
		public final Visitor createTreeReleaser() {
			return new TreeReleaser(this);
		}

        /**
         * Pulls a node toward its non-fixed parent once it lies farther than half the parent's
         * extent from the parent's center. Inside that distance it adds nothing.
         */
        static final class EdgeSpring implements StepFactory {

            @Override
            public final Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator force) {
            	LayoutNode parent = node.getParent();

            	if (parent != null && !parent.isFixed()) {
            		Vector2D center = node.getCenter();
            		Vector2D pcenter = parent.getCenter();

            		double dx = pcenter.getX() - center.getX();
            		double dy = pcenter.getY() - center.getY();
            		double dz = pcenter.getZ() - center.getZ();
            		double r = Math.sqrt(dx*dx+dy*dy+dz*dz);
            		double d = r - parent.getExtent() * 0.5;

            		if (d < 0.001) return force;

            		double w;
            		double strength = parent.getExtent() * 0.5;
            		
            		if (strength == 0.0) strength = 0.001;

            		// The switch on 1 selects w = d/(strength*r), so the magnitude is d/strength.
            		// For example, extent 100 and distance 80 give d = 30, strength 50 and
            		// magnitude 0.6.
            		switch(1) {
            		case 1:
            			w = d / (strength * r);
            			break;
            		case 2:
            			w = (d * d) / (strength * strength * r);
            			break;
            		default:
            			w = MathUtil.power(d / strength, 1) / r;
            		}

            		// Radius 200 with extent 50 doubles the pull.
            		if (parent.getRadius() > parent.getExtent()) w *= Math.sqrt(parent.getRadius() / parent.getExtent());

            		force.add(w*dx, w*dy, w*dz);
            	}

            	return force;
            }
        }
		
		/**
		 * Clears the shared state, then, for a grouped graph, builds a new CollisionIndex and
		 * marks nodes with children as compound. It links each node below a top-level group to its
		 * group's layout node and sets radius and extent for each non-fixed group. Top-level nodes
		 * get no layout parent and so feel no EdgeSpring pull.
		 */
		static final class BoundsCalculator implements Visitor {
			private final ForceSet outer;

			@Override
			public final void apply(LayoutContext context, GraphView graph) {
				// Clearing first leaves tree and root null for an ungrouped graph, which turns the
				// size step and tree force into no-ops.
				outer.tree = null;
				outer.root = null;

				Graph layoutGraph = graph.getGraph();

				if (!CollisionIndex.isGrouped(layoutGraph)) return;
				
				CollisionIndex tree = new CollisionIndex(layoutGraph);
				outer.tree = tree;
				
				for (NodeIterator nodeIt = layoutGraph.nodes(); nodeIt.isValid(); nodeIt.advance()) {
					Node2 v = nodeIt.node();
					
					GraphView.ScratchPool scratch = graph.getNode(v);
					if (tree.hasChildren(v)) scratch.setCompound(true);
											   
					if (tree.getParent(v) != tree.getRoot()) scratch.setParent(graph.getNode(tree.getParent(v)));
				}
				
				outer.root = tree.getDescendants(tree.getRoot());
				double d = context.getEdgeSpacing() * 0.5 + context.getNodeSpacing() * 0.5;
				
				for (ListNode it = outer.root.tail(); it != null; it = it.getPrev()) {
					Node2 v = (Node2)it.getValue();
					if (!tree.hasChildren(v)) continue;

					LayoutNode lnode = graph.getNode(v);

					if (lnode.isFixed()) continue;

					double x, y, z, r, sum, f, minX, maxX, minY, maxY, minZ, maxZ;
					NodeList2 subtree = tree.getChildren(v);

					minX = minY = minZ = Double.MAX_VALUE;
					maxX = maxY = maxZ = -Double.MAX_VALUE;
									
					sum = 0;
					for (ListNode sub = subtree.firstCell(); sub != null; sub = sub.getNext()) {
						lnode = graph.getNode((Node2)sub.getValue());

						r = lnode.getRadius();
						sum += r*r*3;

						x = lnode.getX();
						y = lnode.getY();
						z = lnode.getZ();
						r = lnode.getRadius();

						minX = Math.min(minX, x - r);
						maxX = Math.max(maxX, x + r);

						minY = Math.min(minY, y - r);
						maxY = Math.max(maxY, y + r);

						minZ = Math.min(minZ, z - r);
						maxZ = Math.max(maxZ, z + r);
					}

					// Example: two children of radius 10 and d = 20 (both spacings 20) give sum
					// 600 and r = sqrt(600/3) + 18 ≈ 32.1. That gives f = sqrt(32.1²·2)·0.5 + 20 ≈
					// 42.7 and a group radius of about 38.4.
					r = Math.sqrt(sum / (subtree.size() + 1)) + d * 0.9;
					f = Math.sqrt(r*r*subtree.size()) * 0.5 + d;

					GraphView.ScratchPool scratch = graph.getNode(v);
					scratch.setRadius(f * 0.9);
					// The extent is half the widest side of the children's bounding box, at least
					// 50.
					scratch.setExtent(Math.max(50, Math.max(Math.max((maxX - minX) / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0)));
				}
			}

			BoundsCalculator(ForceSet outer) {
				this.outer = outer;
			}
		}
		
		/**
		 * Recomputes each non-fixed group's extent from its children's current boxes but, unlike
		 * BoundsCalculator, leaves the radius unchanged. It returns at once when no tree exists.
		 */
		static final class SizeCalculator implements Visitor {
			private final ForceSet outer;

			@Override
			public final void apply(LayoutContext context, GraphView graph) {
				CollisionIndex tree = outer.tree;if (tree == null) return;

				for (ListNode it = outer.root.tail(); it != null; it = it.getPrev()) {
					Node2 v = (Node2)it.getValue();
					if (!tree.hasChildren(v)) continue;

					LayoutNode lnode = graph.getNode(v);

					if (lnode.isFixed()) continue;

					double minX, minY, minZ, maxX, maxY, maxZ, x, y, z, r;

					NodeList2 subtree = tree.getChildren(v);

					minX = minY = minZ = Double.MAX_VALUE;
					maxX = maxY = maxZ = -Double.MAX_VALUE;
					
					for (ListNode sub = subtree.firstCell(); sub != null; sub = sub.getNext()) {
						lnode = graph.getNode((Node2)sub.getValue());

						x = lnode.getX();
						y = lnode.getY();
						z = lnode.getZ();
						r = lnode.getRadius();

						minX = Math.min(minX, x - r);
						maxX = Math.max(maxX, x + r);

						minY = Math.min(minY, y - r);
						maxY = Math.max(maxY, y + r);

						minZ = Math.min(minZ, z - r);
						maxZ = Math.max(maxZ, z + r);
					}

					GraphView.ScratchPool scratch = graph.getNode(v);
					// m is half the widest side of the box, at least 50. The blend below gives,
					// for previous extent 100 and m = 200, 0.4·100 + 0.6·200 = 160.
					double m = Math.max(50, Math.max(Math.max((maxX - minX) / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0));
					
					// blend the previous extent with the current bounds
					scratch.setExtent(scratch.getExtent() * 0.4 + m * 0.6);
				}
			}

			SizeCalculator(ForceSet outer) {
				this.outer = outer;
			}
		}
		
		/**
		 * Pulls a group node toward each of its children with magnitude r/radius, using the
		 * group's own radius. Other nodes, and any node when no tree exists, get no force.
		 */
		static final class TreeRepulsion implements StepFactory {
			private final ForceSet outer;
			
			@Override
			public final Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator force) {

				CollisionIndex tree = outer.tree;
				Node2 v = node.getRefNode();

				if (tree != null && tree.hasChildren(v)) {
					double strength;
					Vector2D vcenter = node.getCenter();

					LayoutGraph graph = context.getLayoutGraph();
					strength = node.getRadius();

					for (ListNode it = tree.getChildren(v).firstCell(); it != null; it = it.getNext()) {
						Vector2D wcenter = graph.getNode((Node2)it.getValue()).getCenter();

						double dx = wcenter.getX() - vcenter.getX();
						double dy = wcenter.getY() - vcenter.getY();
						double dz = wcenter.getZ() - vcenter.getZ();
						double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

						if (r < 0.001) continue;

						if (strength == 0) strength = 0.001; // epsilon case

						double x;

						// The switch on 1 selects x = 1/strength. For example, a child 40 away
						// from a group of radius 20 pulls with magnitude 2.
						switch (1) {
						case 1:
							x = 1.0 / strength;
							break;
						case 2:
							x = r / (strength * strength);
							break;
						default:
							x = MathUtil.power(r / strength, 1) / r;
						}

						force.add(x*dx, x*dy, x*dz);
					}
				}
				
				return force;
			}

			TreeRepulsion(ForceSet outer) {
				this.outer = outer;
			}
		}
		
		/**
		 * Disposes and nulls the index, so the size step and tree force do nothing until the
		 * bounds step builds a new one.
		 */
		private static final class TreeReleaser implements Visitor {
			private final ForceSet outer;

			@Override
			public final void apply(LayoutContext context, GraphView graph) {
				if (outer.tree != null) {
					outer.tree.dispose();
					outer.tree = null;
				}
			}

			public TreeReleaser(ForceSet outer) {
				this.outer = outer;
			}
		}
	}
}
