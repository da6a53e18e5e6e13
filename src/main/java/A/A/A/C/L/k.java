package A.A.A.C.L;

import A.A.A.C.$C;
import A.A.A.D.CC;
import A.A.A.D.DC;
import A.A.A.D.FC;
import A.A.A.D.NA;
import A.A.A.D.QB;
import A.A.A.D.bA;
import A.A.A.D.fA;
import A.A.A.D.gA;
import A.A.A.D.hA;
import A.A.A.D.jB;
import A.A.A.D.kB;
import A.A.A.D.tB;
import A.A.A.D.yB;
import A.A.A.D.zB;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class k {
	@Nonnull
	public static final fA<Object> B;
	@Nonnull
	public static final fA<Object> A_3;

	// Ordered set that keeps the list cell of each element for quick removal.
	private static class _A {
		final Map<Object, Object> B = new HashMap<Object, Object>();
		final A.A.A.D.d A = new A.A.A.D.d();

		_A() {
		}

		void A() {
			this.B.clear();
			this.A.clear();
		}

		/**
		 * Adding an item already present does nothing, so its position comes from the first add.
		 */
		void B(Object item) {
			if (!this.B.containsKey(item)) {
				NA cell = this.A.J(item);
				this.B.put(item, cell);
			}

		}

		/**
		 * Removing an absent item does nothing.
		 */
		void A(Object item) {
			if (this.B.containsKey(item)) {
				NA cell = (NA) this.B.remove(item);
				this.A.F(cell);
			}

		}

		Iterator C() {
			return this.A.iterator();
		}

		boolean B() {
			return this.B.isEmpty();
		}
	}

	// Copies the edges of a template graph into a target graph, reusing the end nodes found at the same points.
	private static class _C {
		private A.A.A.C.fA G;
		private A.A.A.C.fA E;
		private Map<Object, Object> D;
		private final Map<Object, Object> F = new HashMap<Object, Object>();
		private A.A.A.D.K B;
		private A.A.A.D.v C;
		private FC A_3;

		_C() {
		}

		private void A(A.A.A.C.fA graph, A.A.A.C.fA template, Map<Object, Object> oldToBend) {
			this.G = template;
			this.E = graph;
			this.D = oldToBend;
			this.A_3 = new FC();
			this.B = graph.i();
			this.C = null;
		}

		private void A() {
			this.F.clear();
			this.E.A(this.B);
			this.C = null;
			this.G = null;
			this.E = null;
			this.D = null;
		}

		/**
		 * Returns every created edge, including the extra connector edges. Ids are written only
		 * when both id keys hold writable maps and newToOldBend is given.
		 */
		FC A(A.A.A.C.fA graph, A.A.A.C.fA template, Map<Object, Object> oldToBend, Map<Object, Object> newToOldBend) {
			String flag = Q.A();
			this.A(graph, template, oldToBend);
			A.A.A.D.N sourceIds;
			A.A.A.D.N targetIds;
			if (this.E.G(k.B) instanceof A.A.A.D.N && this.E.G(k.A_3) instanceof A.A.A.D.N) {
				sourceIds = (A.A.A.D.N) this.E.G(k.B);
				targetIds = (A.A.A.D.N) this.E.G(k.A_3);
				if (flag == null) {
					sourceIds = null;
					targetIds = null;
				}
			} else {
				sourceIds = null;
				targetIds = null;
			}

			yB templateEdges = template.f();
			while (templateEdges.C()) {
				A.A.A.D.$A templateEdge = templateEdges.K();
				A.A.A.D.B source = this.A(templateEdge.I());
				A.A.A.D.B target = this.A(templateEdge.K());
				A.A.A.D.$A edge = graph.A(source, target);
				this.A_3.add(edge);
				if (flag == null) {
					return this.A_3;
				}

				// Only edges meeting a reused original end node get the template point as their
				// end, and only those pass the old id on through newToOldBend.
				if (this.B.B(source)) {
					QB point = template.O(templateEdge.I());
					graph.C(edge, point);
					if (newToOldBend != null && sourceIds != null) {
						sourceIds.A(edge, newToOldBend.get(point));
					}
				}

				if (this.B.B(target)) {
					QB point = template.O(templateEdge.K());
					graph.A(edge, point);
					if (newToOldBend != null && targetIds != null) {
						targetIds.A(edge, newToOldBend.get(point));
					}
				}

				templateEdges.B();
			}

			this.A();
			return this.A_3;
		}

		/**
		 * At the point of an original end node, a degree-one template node becomes that end node
		 * itself. A template node with more edges becomes a shared new node, joined to the end
		 * node by an extra edge that carries the point and goes into the result.
		 */
		private A.A.A.D.B A(A.A.A.D.B templateNode) {
			QB point = this.G.O(templateNode);
			if (this.D != null && this.D.containsKey(point)) {
				if (templateNode.c() == 1) {
					A.A.A.D.B endNode = (A.A.A.D.B) this.D.get(point);
					this.B.A(endNode, true);
					return endNode;
				} else if (this.F.containsKey(point)) {
					return (A.A.A.D.B) this.F.get(point);
				} else {
					A.A.A.D.B node = this.B(templateNode);
					A.A.A.D.B endNode = (A.A.A.D.B) this.D.get(point);
					A.A.A.D.$A edge = this.E.A(node, endNode);
					this.E.A(edge, point);
					this.A_3.add(edge);
					return node;
				}
			} else {
				return this.B(templateNode);
			}
		}

		/**
		 * One graph node per template point, so template nodes sharing a point share the created
		 * node.
		 */
		private A.A.A.D.B B(A.A.A.D.B templateNode) {
			QB point = this.G.O(templateNode);
			if (this.F.containsKey(point)) {
				return (A.A.A.D.B) this.F.get(point);
			} else {
				A.A.A.D.B node = this.E.l();
				this.E.B(node, point);
				this.F.put(point, node);
				return node;
			}
		}
	}

	// Routes edges along the paths of a template graph.
	static class _B {
		private A.A.A.C.fA C;
		private A.A.A.C.fA K;
		private DC E;
		private Map<Object, Object> A_3;
		private Map<Object, Object> H;
		private k._A J;
		private A.A.A.D.K F;
		private FC B;
		private boolean G = true;
		private A.A.A.D.K D;
		private DC I;
		private DC L;

		_B() {
		}

		boolean D() {
			return this.G;
		}

		void A(boolean enabled) {
			this.G = enabled;
		}

		FC E() {
			return this.B;
		}

		void A(yB edges, A.A.A.C.fA template, DC sourceEdges, DC targetEdges, DC excluded) {
			String flag = Q.A();
			if (edges.F() == 0) {
				return;
			}
			edges.E();
			// Only the first edge's graph is checked, and all edges are taken to lie in it.
			if (!(edges.K().E() instanceof A.A.A.C.fA)) {
				throw new IllegalStateException("Edges must be part of a LayoutGraph.");
			}

			this.C = (A.A.A.C.fA) edges.K().E();
			this.K = template;
			this.I = sourceEdges;
			this.L = targetEdges;
			this.C();
			this.B();

			yB templateEdges = template.f();
			while (templateEdges.C()) {
				A.A.A.D.$A templateEdge = templateEdges.K();
				if (excluded == null || !excluded.B(templateEdge)) {
					this.J.B(templateEdge);
				}

				templateEdges.B();
				if (flag == null) {
					break;
				}
			}

			edges.E();

			while (edges.C()) {
				this.A(edges.K());
				edges.B();
				if (flag == null) {
					break;
				}
			}

			DC parentEdges = this.A(template, this.H);

			while (this.G && !this.J.B()) {
				this.A((A.A.A.D.$A) this.J.C().next(), this.H, parentEdges);
				if (flag == null) {
					break;
				}
			}

			this.A();
		}

		/**
		 * Maps each template edge to the edge one layer closer to a root that lies on a routed
		 * path, with layers found by a search from that root. The result is empty when no template
		 * point lies on a routed path.
		 */
		private DC A(A.A.A.C.fA template, Map<Object, Object> pointEdges) {
			bA parentEdges = tB.C();
			A.A.A.D.K layerIds = tB.B();
			String flag = Q.A();
			A.A.A.D.B root = B(template, pointEdges);
			if (root == null) {
				return parentEdges;
			} else {
				gA[] layers = jB.A(template, new gA(root), false, layerIds, 0);
				int layer = 1;

				while (layer < layers.length) {
					A.A.A.D.KA nodes = layers[layer].w();

					while (nodes.C()) {
						A.A.A.D.B node = nodes.J();
						A.A.A.D.$A parentEdge = B(node, layerIds);
						if (flag == null) {
							break;
						}

						if (parentEdge != null) {
							FC childEdges = A(node, layerIds);
							yB children = childEdges.z();

							while (children.C()) {
								A.A.A.D.$A child = children.K();
								parentEdges.A(child, parentEdge);
								children.B();
								if (flag == null) {
									break;
								}
							}
						}

						nodes.B();
					}

					++layer;
					if (flag == null) {
						break;
					}
				}

				return parentEdges;
			}
		}

		/**
		 * Returns the first template node whose point is on a routed path, or null if there is
		 * none.
		 */
		private static A.A.A.D.B B(A.A.A.C.fA graph, Map<Object, Object> points) {
			String flag = Q.A();
			A.A.A.D.KA nodes = graph.R();

			while (nodes.C()) {
				A.A.A.D.B node = nodes.J();
				if (points.containsKey(graph.O(node))) {
					return node;
				}

				nodes.B();
				if (flag == null) {
					break;
				}
			}

			return null;
		}

		/**
		 * Returns an edge to a lower layer, or null for the root.
		 */
		private static A.A.A.D.$A B(A.A.A.D.B node, DC layerIds) {
			int layer = layerIds.A(node);
			String flag = Q.A();
			yB edges = node.___2();

			while (edges.C()) {
				A.A.A.D.$A edge = edges.K();
				int otherLayer = layerIds.A(edge.B(node));
				if (otherLayer < layer) {
					return edge;
				}

				edges.B();
				if (flag == null) {
					break;
				}
			}

			return null;
		}

		/**
		 * Returns the edges to higher layers, i.e. the node's children.
		 */
		private static FC A(A.A.A.D.B node, DC layerIds) {
			FC children = new FC();
			String flag = Q.A();
			int layer = layerIds.A(node);
			yB edges = node.___2();

			while (edges.C()) {
				A.A.A.D.$A edge = edges.K();
				int otherLayer = layerIds.A(edge.B(node));
				if (otherLayer > layer) {
					children.add(edge);
				}

				edges.B();
				if (flag == null) {
					break;
				}
			}

			return children;
		}

		private void C() {
			this.D = this.K.i();
			this.F = this.K.i();
			this.A_3 = new HashMap<Object, Object>();
			this.H = new HashMap<Object, Object>();
			// Within _B, the name _A means the nested degree-one test, so the ordered set of
			// unused template edges needs k._A.
			this.J = new k._A();
			this.B = new FC();
			this.E = new _A();
		}

		private void A() {
			this.K.A(this.F);
			this.K.A(this.D);
			this.J = null;
			this.H = null;
			this.I = null;
			this.L = null;
			this.K = null;
		}

		private void A(A.A.A.D.$A edge) {
			String flag = Q.A();

			A.A.A.D.d path;
			try {
				A.A.A.D.B first = ((A.A.A.D.$A) this.I.D(edge)).K();
				A.A.A.D.B second = ((A.A.A.D.$A) this.L.D(edge)).K();
				if (first.equals(second)) {
					// A route whose ends meet at one template node goes out to the source of that
					// node's first edge and back: node, source, source, node.
					path = this.A(first);
					if (flag == null) {
						path = this.A(first, second);
					}
				} else {
					path = this.A(first, second);
				}

				// Every path point is mapped to the edge so that detours can find the routed path
				// they touch.
				this.C.B(edge, path);
				A.A.A.D.GA points = path.r();

				while (points.C()) {
					QB point = (QB) points.D();
					this.H.put(point, edge);
					points.B();
					if (flag == null) {
						return;
					}
				}
			} catch (IllegalStateException e) {
				// A failed edge keeps its old path and is listed in E().
				this.B.add(edge);
			}

		}

		// Adds a detour to an already routed path that the edge touches; otherwise its parent edge is handled first.
		private void A(A.A.A.D.$A edge, Map<Object, Object> pointEdges, DC parentEdges) {
			String flag = Q.A();
			if (!pointEdges.containsKey(this.K.O(edge.I())) && !pointEdges.containsKey(this.K.O(edge.K()))) {
				A.A.A.D.$A parent = (A.A.A.D.$A) parentEdges.D(edge);
				if (parent != null) {
					// The parent is attached first so that this edge may then touch a routed path.
					// Each call removes at least one edge from the unused set, so the loop in the
					// caller ends.
					this.A(parent, pointEdges, parentEdges);
					this.A(edge, pointEdges, parentEdges);
					if (flag != null) {
						return;
					}
				}
				// With no parent and no end on a routed path, the edge is dropped without being
				// attached.
				this.J.A(edge);
			} else {
				QB reached;
				QB detour;
				if (pointEdges.containsKey(this.K.O(edge.I()))) {
					reached = this.K.O(edge.I());
					detour = this.K.O(edge.K());
					if (flag == null) {
						reached = this.K.O(edge.K());
						detour = this.K.O(edge.I());
					}
				} else {
					reached = this.K.O(edge.K());
					detour = this.K.O(edge.I());
				}

				A.A.A.D.$A routedEdge = (A.A.A.D.$A) pointEdges.get(reached);
				pointEdges.put(detour, routedEdge);
				this.J.A(edge);
				// Splices a there-and-back detour into the routed edge's points at the reached
				// point. For example, points [a, r, b] reached at r become [a, r, d, r, b], two
				// points longer. The reached point must be one of the routed edge's points.
				QB[] points = DA.B(this.C.N(routedEdge).I());
				QB[] newPoints = new QB[points.length + 2];
				int index = 0;
				QB reachedPoint = DA.A(reached);

				while (!points[index].equals(reachedPoint)) {
					newPoints[index] = points[index];
					++index;
					if (flag == null) {
						break;
					}
				}

				newPoints[index] = reachedPoint;
				newPoints[index + 1] = detour;

				while (index < points.length) {
					newPoints[index + 2] = points[index];
					++index;
					if (flag == null) {
						return;
					}
				}

				this.C.A(routedEdge, new kB(newPoints));
			}

		}

		private A.A.A.D.d A(A.A.A.D.B node) {
			A.A.A.D.d path = new A.A.A.D.d();
			path.add(this.K.O(node));
			path.add(this.K.O(node.W().I()));
			path.add(this.K.O(node.W().I()));
			path.add(this.K.O(node));
			this.J.A(node.W());
			return path;
		}

		/**
		 * Climbs the parent edges of the level tree from both nodes until they meet, always moving
		 * the deeper node first and marking each climbed edge as used. For example, first at level
		 * 3 and second at level 2, both below a common node at level 1, give four points: first,
		 * first's parent, the common node, second. Level 0 means the search in B() never reached
		 * the node. The IllegalStateException thrown then is caught by the caller, which lists the
		 * edge in E().
		 */
		private A.A.A.D.d A(A.A.A.D.B first, A.A.A.D.B second) {
			int firstLevel = this.F.A(first);
			int secondLevel = this.F.A(second);
			if (firstLevel == 0 || secondLevel == 0) {
				throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
			} else {
				if (secondLevel < firstLevel) {
					A.A.A.D.$A parent = (A.A.A.D.$A) this.D.D(first);
					if (parent == null) {
						throw new IllegalStateException("No parent edge for node 'point1' found.");
					}

					this.J.A(parent);
					A.A.A.D.d path = this.A(parent.B(first), second);
					path.J(this.K.O(first));
					return path;
				} else if (firstLevel < secondLevel) {
					A.A.A.D.$A parent = (A.A.A.D.$A) this.D.D(second);
					if (parent == null) {
						throw new IllegalStateException("No parent edge for node 'point2' found.");
					}

					this.J.A(parent);
					A.A.A.D.d path = this.A(first, parent.B(second));
					path.G(this.K.O(second));
					return path;
				} else if (first.equals(second)) {
					A.A.A.D.d path = new A.A.A.D.d();
					path.add(this.K.O(first));
					return path;
				} else {
					A.A.A.D.$A firstParent = (A.A.A.D.$A) this.D.D(first);
					if (firstParent == null) {
						throw new IllegalStateException("No parent edge for node 'point1' found.");
					} else {
						this.J.A(firstParent);
						A.A.A.D.$A secondParent = (A.A.A.D.$A) this.D.D(second);
						if (secondParent == null) {
							throw new IllegalStateException("No parent edge for node 'point2' found.");
						} else {
							this.J.A(secondParent);
							A.A.A.D.d path = this.A(firstParent.B(first), secondParent.B(second));
							path.J(this.K.O(first));
							path.G(this.K.O(second));
							return path;
						}
					}
				}
			}
		}

		// Assigns levels by a breadth-first search from degree-one nodes, recording the parent edges;
		// degree-one nodes are not expanded further.
		private void B() {
			// Levels start at 1 on each degree-one node. A degree-one neighbour gets a level and a
			// parent edge but is not queued, so leaves end the search. Nodes not reachable this
			// way keep level 0.
			gA queue = new gA();
			String flag = Q.A();
			A.A.A.D.KA nodes = this.K.R();

			while (nodes.C()) {
				A.A.A.D.B node = nodes.J();
				if (this.F.A(node) <= 0 && this.E.B(node)) {
					this.F.A(node, 1);
					this.A_3.put(this.K.O(node), node);
					queue.G(node);

					while (!queue.isEmpty()) {
						A.A.A.D.B current = queue.u();
						int level = this.F.A(current) + 1;
						yB edges = current.___2();

						while (edges.C()) {
							A.A.A.D.$A edge = edges.K();
							A.A.A.D.B opposite = edge.B(current);
							int oppositeLevel = this.F.A(opposite);
							if (oppositeLevel == 0) {
								this.D.A(opposite, edge);
								this.F.A(opposite, level);
								this.A_3.put(this.K.O(opposite), opposite);
								if (!this.E.B(opposite)) {
									queue.G(opposite);
								}
							}

							edges.B();
							if (flag == null) {
								break;
							}
						}

						if (flag == null) {
							break;
						}
					}
				}

				nodes.B();
				if (flag == null) {
					break;
				}
			}

		}

		private static final class _A extends CC {
			public _A() {
			}

			@Override
			public Object D(Object item) {
				return B(item);
			}

			/**
			 * True only for nodes of degree one. D returns the same test boxed.
			 */
			@Override
			public boolean B(Object item) {
				return item instanceof A.A.A.D.B && ((A.A.A.D.B) item).c() == 1;
			}
		}
	}

	// Groups the edges: an edge without an end in the given nodes forms its own group, the others are
	// collected per component that is connected through those nodes.
	@Nonnull
	public static final FC[] A(@Nonnull zB graph, @Nonnull DC busNodes) {
		A.A.A.D.d groups = new A.A.A.D.d();
		A.A.A.D.K visited = graph.i();
		String flag = Q.A();
		yB edges = graph.f();

		while (edges.C()) {
			A.A.A.D.$A edge = edges.K();
			// An edge with no end in busNodes forms a group by itself.
			if (!busNodes.B(edge.I()) && !busNodes.B(edge.K())) {
				FC group = new FC();
				group.add(edge);
				groups.add(group);
			}

			edges.B();
			if (flag == null) {
				break;
			}
		}

		A.A.A.D.KA nodes = graph.R();

		while (nodes.C()) {
			if (busNodes.B(nodes.J()) && !visited.B(nodes.J())) {
				FC group = new FC();
				gA queue = new gA();
				queue.add(nodes.J());

				// The queue can hold a node twice, hence the visited test on removal. An edge
				// between two bus nodes is added only from the side visited first, and a self-loop
				// on a bus node is never added.
				while (!queue.isEmpty()) {
					A.A.A.D.B node = queue.u();
					if (visited.B(node)) {
						continue;
					}

					visited.A(node, true);
					yB nodeEdges = node.___2();

					while (nodeEdges.C()) {
						A.A.A.D.B opposite = nodeEdges.K().B(node);
						if (!busNodes.B(opposite)) {
							group.add(nodeEdges.K());
						} else if (!visited.B(opposite)) {
							queue.G(opposite);
							group.add(nodeEdges.K());
						}

						nodeEdges.B();
						if (flag == null) {
							break;
						}
					}

					if (flag == null) {
						break;
					}
				}

				// A bus node without edges gives an empty group, which is skipped.
				if (!group.isEmpty()) {
					groups.add(group);
				}
			}

			nodes.B();
			if (flag == null) {
				break;
			}
		}

		graph.A(visited);
		return (FC[]) groups.toArray(new FC[groups.size()]);
	}

	@Nonnull
	public static final FC A(@Nonnull A.A.A.C.fA graph, @Nonnull DC busNodes, @Nonnull A.A.A.D.N acceptor) {
		// Every edge counts as unmarked.
		return B(graph, A(graph, busNodes), busNodes, A.A.A.D.R.A(Boolean.valueOf(false)), acceptor);
	}

	@Nonnull
	public static final FC B(@Nonnull A.A.A.C.fA graph, @Nonnull FC[] groups, @Nonnull DC busNodes,
			@Nonnull DC edgeMarks, @Nonnull A.A.A.D.N acceptor) {
		// No groups give an empty result.
		if (groups.length == 0) {
			return new FC();
		}
		return A(graph, groups, busNodes, edgeMarks, acceptor);
	}

	// Connects the end nodes of each group pairwise and routes the new edges along a copy of the group;
	// the given nodes that were part of a group are removed afterwards.
	private static FC A(A.A.A.C.fA graph, FC[] groups, DC busNodes, DC edgeMarks, A.A.A.D.N acceptor) {
		DC sourceIds = graph.G(B);
		String flag = Q.A();
		DC targetIds = graph.G(A_3);
		A.A.A.D.N sourceIdAcceptor;
		A.A.A.D.N targetIdAcceptor;
		if (sourceIds instanceof A.A.A.D.N && targetIds instanceof A.A.A.D.N) {
			sourceIdAcceptor = (A.A.A.D.N) sourceIds;
			targetIdAcceptor = (A.A.A.D.N) targetIds;
			if (flag == null) {
				sourceIdAcceptor = null;
				targetIdAcceptor = null;
			}
		} else {
			sourceIdAcceptor = null;
			targetIdAcceptor = null;
		}

		bA firstOriginals = graph.h();
		bA secondOriginals = graph.h();
		A.A.A.D.G hider = new A.A.A.D.G(graph);
		hider.D();
		FC result = new FC();
		gA allBusNodes = new gA();
		int groupIndex = 0;

		while (groupIndex < groups.length) {
			FC group = groups[groupIndex];
			Integer groupId = groupIndex;
			hider.A(group);
			if (flag == null) {
				break;
			}

			if (!group.isEmpty()) {
				gA groupBusNodes = new gA();
				gA endNodes = new gA();
				A.A.A.D.KA nodes = graph.R();

				while (nodes.C()) {
					A.A.A.D.B node = nodes.J();
					// With only the current group shown, a non-zero degree marks a node of this
					// group.
					if (node.c() != 0) {
						if (busNodes.B(node)) {
							groupBusNodes.add(node);
						} else {
							endNodes.add(node);
						}
					}

					nodes.B();
					if (flag == null) {
						break;
					}
				}

				allBusNodes.addAll(groupBusNodes);
				// With fewer than two end nodes there is nothing to connect. The group's bus nodes
				// are hidden again and removed at the end.
				if (endNodes.size() < 2) {
					hider.A(groupBusNodes.w());
				} else if (group.size() == 1) {
					A.A.A.D.$A edge = group.¢();
					result.add(edge);
					acceptor.A(edge, new F(groupId, edgeMarks.B(edge), Integer.valueOf(0), Integer.valueOf(0)));
					hider.A(edge);
				} else {
					A.A.A.D.B[] endNodeArray = endNodes.v();
					FC[] endNodeEdges = new FC[endNodeArray.length];
					int index = 0;

					while (index < endNodeArray.length) {
						// The edge lists are copied before connections are added, since those
						// connections also touch the end nodes.
						endNodeEdges[index] = new FC(endNodeArray[index].___2());
						++index;
						if (flag == null) {
							break;
						}
					}

					FC connections = new FC();

					// Creates one connection per pair of edges on different end nodes, running
					// from the first edge's end point to the second's. For example, three end
					// nodes with one edge each give three connections, and two end nodes with two
					// edges each give four. The indices in F count edges within each end node's
					// list.
					for (int first = 0; first < endNodeArray.length; ++first) {
						A.A.A.D.B firstNode = endNodeArray[first];
						int firstEdgeIndex = 0;
						yB firstEdges = endNodeEdges[first].z();

						while (firstEdges.C()) {
							A.A.A.D.$A firstEdge = firstEdges.K();
							boolean firstIsSource = firstNode.equals(firstEdge.I());
							QB firstPoint;
							if (firstIsSource) {
								firstPoint = graph.O(firstEdge);
							} else {
								firstPoint = graph.Q(firstEdge);
							}

							for (int second = first + 1; second < endNodeArray.length; ++second) {
								A.A.A.D.B secondNode = endNodeArray[second];
								int secondEdgeIndex = 0;
								yB secondEdges = endNodeEdges[second].z();

								while (secondEdges.C()) {
									A.A.A.D.$A secondEdge = secondEdges.K();
									boolean secondIsSource = secondNode.equals(secondEdge.I());
									QB secondPoint;
									if (secondIsSource) {
										secondPoint = graph.O(secondEdge);
									} else {
										secondPoint = graph.Q(secondEdge);
									}

									A.A.A.D.$A connection = graph.A(firstNode, secondNode);
									graph.D(connection, firstPoint);
									graph.B(connection, secondPoint);
									// A connection is marked only if both of its original edges
									// are marked.
									boolean marked = edgeMarks.B(firstEdge) && edgeMarks.B(secondEdge);
									acceptor.A(connection, new F(groupId, marked, Integer.valueOf(firstEdgeIndex),
											Integer.valueOf(secondEdgeIndex)));
									firstOriginals.A(connection, firstEdge);
									secondOriginals.A(connection, secondEdge);
									connections.add(connection);
									if (sourceIdAcceptor != null) {
										Object firstId;
										if (firstIsSource) {
											firstId = sourceIds.D(firstEdge);
										} else {
											firstId = targetIds.D(firstEdge);
										}
										Object secondId;
										if (secondIsSource) {
											secondId = sourceIds.D(secondEdge);
										} else {
											secondId = targetIds.D(secondEdge);
										}
										sourceIdAcceptor.A(connection, firstId);
										targetIdAcceptor.A(connection, secondId);
									}

									secondEdges.B();
									++secondEdgeIndex;
									if (flag == null) {
										break;
									}
								}
							}

							firstEdges.B();
							++firstEdgeIndex;
							if (flag == null) {
								break;
							}
						}
					}

					result.addAll(connections);
					// Connections are hidden while copying so the template holds only the group's
					// edges. The originals maps are then moved to the copied segments, whose
					// targets the router reads as route ends.
					hider.B(connections);
					bA copiedEdges = graph.h();
					A.A.A.C.fA copy = B(graph, busNodes, copiedEdges);
					hider.A(connections);
					yB connectionCursor = connections.z();

					while (connectionCursor.C()) {
						A.A.A.D.$A connection = connectionCursor.K();
						firstOriginals.A(connection, copiedEdges.D(firstOriginals.D(connection)));
						secondOriginals.A(connection, copiedEdges.D(secondOriginals.D(connection)));
						connectionCursor.B();
						if (flag == null) {
							break;
						}
					}

					_B router = new _B();
					// Without detours, unused template edges are not spliced onto the connections.
					router.A(false);
					router.A(connections.z(), copy, firstOriginals, secondOriginals, null);
					hider.A(groupBusNodes.w());
					hider.D();
				}
			}

			++groupIndex;
			if (flag == null) {
				break;
			}
		}

		// Bus nodes are removed only after every group is done.
		hider.J();
		A.A.A.D.KA removedNodes = allBusNodes.w();

		while (removedNodes.C()) {
			graph.H(removedNodes.J());
			removedNodes.B();
			if (flag == null) {
				return result;
			}
		}

		graph.A(firstOriginals);
		graph.A(secondOriginals);
		return result;
	}

	/**
	 * Routes the group's edges through a path graph built from segments, the current edge paths
	 * and the group's end points. An edge is routed only if both end points map to nodes that have
	 * an edge, and the rest are returned. Template edges in pathBuilder.C never become detours.
	 */
	static final FC A(DA._G group, FC edges, Collection<Object> segments) {
		A.A.A.C.fA graph = group.E();
		String flag = Q.A();
		DA._A pathBuilder = new DA._A();
		if (segments != null) {
			Iterator<Object> iterator = segments.iterator();

			while (iterator.hasNext()) {
				hA segment = (hA) iterator.next();
				pathBuilder.A(segment.ň(), segment.Ń(), true);
				if (flag == null) {
					break;
				}
			}
		}

		yB cursor = edges.z();

		while (cursor.C()) {
			pathBuilder.A(DA.B(graph.N(cursor.K()).I()));
			cursor.B();
			if (flag == null) {
				break;
			}
		}

		cursor = group.H();

		while (cursor.C()) {
			A.A.A.D.$A edge = cursor.K();
			pathBuilder.B(group.C(edge).H());
			pathBuilder.B(group.A(edge).H());
			cursor.B();
			if (flag == null) {
				break;
			}
		}

		pathBuilder.I();
		bA sourceEdges = graph.h();
		bA targetEdges = graph.h();
		FC unrouted = new FC();
		FC routed = new FC();
		cursor = group.C();

		while (cursor.C()) {
			A.A.A.D.$A edge = cursor.K();
			A.A.A.D.B sourceNode = (A.A.A.D.B) pathBuilder.E.get(group.C(edge).H());
			A.A.A.D.B targetNode = (A.A.A.D.B) pathBuilder.E.get(group.A(edge).H());
			if (sourceNode != null && sourceNode.W() != null && targetNode != null && targetNode.W() != null) {
				routed.add(edge);
				sourceEdges.A(edge, sourceNode.W());
				targetEdges.A(edge, targetNode.W());
			} else {
				unrouted.add(edge);
			}

			cursor.B();
			if (flag == null) {
				break;
			}
		}

		_B router = new _B();
		router.A(true);
		router.A(routed.z(), pathBuilder.D, sourceEdges, targetEdges, pathBuilder.C);
		graph.A(sourceEdges);
		graph.A(targetEdges);
		return unrouted;
	}

	/**
	 * Maps each edge's source end point to its source node and its target end point to its target
	 * node. An end point shared by two edges keeps the node put there last.
	 */
	private static Map<Object, Object> A(A.A.A.C.fA graph, yB edges) {
		Map<Object, Object> endNodes = new HashMap<Object, Object>();
		String flag = Q.A();

		for (edges.E(); edges.C(); edges.B()) {
			A.A.A.D.$A edge = edges.K();
			endNodes.put(DA.A(graph.T(edge)), edge.I());
			if (flag == null) {
				return endNodes;
			}
			endNodes.put(DA.A(graph.U(edge)), edge.K());
		}

		return endNodes;
	}

	public static final void B(@Nonnull A.A.A.C.fA graph, @Nonnull yB edges, @Nullable DC filter, @Nullable A.A.A.D.N acceptor) {
		A(graph, edges, filter, acceptor);
	}

	/**
	 * Replaces each group's edges by a bus built from the union of their paths. Ids are tracked
	 * only when both id keys hold writable maps.
	 */
	private static void A(A.A.A.C.fA graph, yB edges, DC filter, A.A.A.D.N acceptor) {
		DC sourceIds = graph.G(B);
		String flag = Q.A();
		DC targetIds = graph.G(A_3);
		Map<Object, Object> pointIds;
		if (sourceIds instanceof A.A.A.D.N && targetIds instanceof A.A.A.D.N) {
			pointIds = new HashMap<Object, Object>();
		} else {
			pointIds = null;
		}
		DA._G[] groups = DA.A(graph, edges, filter);
		Map<Object, Object> createdEdges = new HashMap<Object, Object>();
		// Records the nodes present beforehand, so that a failure can remove every node created
		// since.
		A.A.A.D.K originalNodes = graph.i();
		A.A.A.D.KA nodes = graph.R();

		while (nodes.C()) {
			originalNodes.A(nodes.J(), true);
			nodes.B();
			if (flag == null) {
				break;
			}
		}

		A.A.A.D.G hider = new A.A.A.D.G(graph);

		try {
			try {
				int groupIndex = 0;

				while (groupIndex < groups.length) {
					DA._G group = groups[groupIndex];
					Map<Object, Object> endNodes = A(graph, group.H());
					DA._A pathBuilder = new DA._A();
					yB groupEdges = group.H();

					while (groupEdges.C()) {
						A.A.A.D.$A edge = groupEdges.K();
						QB[] points = DA.B(graph.N(edge).I());
						pathBuilder.A(points);
						pathBuilder.B(points[0]);
						pathBuilder.B(points[points.length - 1]);
						if (pointIds != null) {
							// pointIds is shared by all groups, so a point used by two groups
							// keeps the later id.
							pointIds.put(points[0], sourceIds.D(edge));
							pointIds.put(points[points.length - 1], targetIds.D(edge));
						}

						groupEdges.B();
						if (flag == null) {
							break;
						}
					}

					// The group's original edges stay hidden until every group is built. They are
					// then deleted, or shown again on failure.
					hider.A(group.H());
					pathBuilder.I();
					FC busEdges = new _C().A(graph, pathBuilder.D, endNodes, pointIds);
					createdEdges.put(group.F(), busEdges);
					if (acceptor != null) {
						yB busCursor = busEdges.z();

						while (busCursor.C()) {
							acceptor.A(busCursor.K(), group.F());
							busCursor.B();
							if (flag == null) {
								break;
							}
						}
					}

					++groupIndex;
					if (flag == null) {
						break;
					}
				}

				hider.J();
				groupIndex = 0;

				// The original edges of all groups are removed once every group has been replaced.
				while (groupIndex < groups.length) {
					yB groupEdges = groups[groupIndex].H();

					while (groupEdges.C()) {
						graph.D(groupEdges.K());
						groupEdges.B();
						if (flag == null) {
							break;
						}
					}

					++groupIndex;
					if (flag == null) {
						break;
					}
				}
			} catch (IllegalStateException e) {
				// Undo the created edges and nodes before passing the failure on.
				Iterator<Object> iterator = createdEdges.values().iterator();

				while (iterator.hasNext()) {
					yB created = ((FC) iterator.next()).z();

					while (created.C()) {
						graph.D(created.K());
						created.B();
						if (flag == null) {
							break;
						}
					}

					if (flag == null) {
						break;
					}
				}

				A.A.A.D.KA allNodes = graph.R();

				while (allNodes.C()) {
					A.A.A.D.B node = allNodes.J();
					if (!originalNodes.B(node)) {
						graph.H(node);
					}

					allNodes.B();
					if (flag == null) {
						break;
					}
				}

				hider.J();
				throw e;
			}
		} finally {
			// The node marks are released whether the groups succeed or fail.
			graph.A(originalNodes);
		}

	}

	/**
	 * Bus nodes are copied with their size and position. Every other edge end and every bend gets
	 * its own 10 x 10 node, so those nodes are never shared. Each edge with a non-bus end is
	 * mapped in edgeAcceptor to its copied segment at that end. The first segment is passed
	 * through copy.H before being stored, because the router takes the stored segment's target as
	 * the route end. Edges between two bus nodes get no entry.
	 */
	private static A.A.A.C.fA B(A.A.A.C.fA graph, DC busNodes, A.A.A.D.N edgeAcceptor) {
		A.A.A.C.fA copy = new $C();
		String flag = Q.A();
		A.A.A.D.K nodeCopies = graph.i();
		A.A.A.D.c pointSize = new A.A.A.D.c(10.0D, 10.0D);
		A.A.A.D.KA nodes = graph.R();

		while (nodes.C()) {
			A.A.A.D.B node = nodes.J();
			if (busNodes.B(node)) {
				A.A.A.D.B nodeCopy = copy.l();
				copy.A(nodeCopy, graph.M(node));
				copy.A(nodeCopy, graph.P(node));
				nodeCopies.A(node, nodeCopy);
			}

			nodes.B();
			if (flag == null) {
				break;
			}
		}

		yB edges = graph.f();

		while (edges.C()) {
			A.A.A.D.$A edge = edges.K();
			A.A.A.D.B source;
			if (busNodes.B(edge.I())) {
				source = (A.A.A.D.B) nodeCopies.D(edge.I());
				if (flag == null) {
					source = copy.l();
					copy.A(source, pointSize);
					copy.B(source, DA.A(graph.T(edge)));
				}
			} else {
				source = copy.l();
				copy.A(source, pointSize);
				copy.B(source, DA.A(graph.T(edge)));
			}

			A.A.A.D.B target;
			if (busNodes.B(edge.K())) {
				target = (A.A.A.D.B) nodeCopies.D(edge.K());
				if (flag == null) {
					target = copy.l();
					copy.A(target, pointSize);
					copy.B(target, DA.A(graph.U(edge)));
				}
			} else {
				target = copy.l();
				copy.A(target, pointSize);
				copy.B(target, DA.A(graph.U(edge)));
			}

			QB[] points = graph.N(edge).I();
			FC path = new FC();
			A.A.A.D.B previous = source;

			for (int index = 1; index < points.length - 1; ++index) {
				A.A.A.D.B bend = copy.l();
				copy.A(bend, pointSize);
				copy.B(bend, DA.A(points[index]));
				path.add(copy.A(previous, bend));
				previous = bend;
				if (flag == null) {
					break;
				}
			}

			path.add(copy.A(previous, target));
			if (!busNodes.B(edge.I())) {
				A.A.A.D.$A firstSegment = path.¢();
				copy.H(firstSegment);
				edgeAcceptor.A(edge, firstSegment);
			} else if (!busNodes.B(edge.K())) {
				edgeAcceptor.A(edge, path.¥());
			}

			edges.B();
			if (flag == null) {
				return copy;
			}
		}

		return copy;
	}

	private k() {
	}

	static {
		// Keys under which a graph can hold source and target ids. Ids are copied onto new edges
		// only when both keys hold writable maps.
		B = new fA<Object>(Object.class, k.class, "BusRepresentations", "SourceIdDpKey");
		A_3 = new fA<Object>(Object.class, k.class, "BusRepresentations", "TargetIdDpKey");
	}
}
