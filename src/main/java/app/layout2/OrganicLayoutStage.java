/*
 * Removes node overlaps after the next layouter in the chain has run. It builds a LayoutPlan from
 * the graph using the minimum node distance and any circular-node flags, and hides all edges until
 * the end. Phase one repeats triangulate, update every spring edge, then relax, until relax
 * reports no positive energy, the time budget runs out, or the cached state asks to stop. Phase
 * two sweeps the plan's cells for overlapping pairs and connects them. It then relaxes again, and
 * it repeats while new overlaps are found. The stopped flag, the start time and the iteration
 * count are shared between layout and relax, and they tie both phases to the one time budget.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.TypeKey;
import app.graph2.CachedState;
import app.graph2.NodeGroup;
import app.graph2.Reader;
import app.graph2.Sorter;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OrganicLayoutStage extends ChainLink {
	@Nonnull
	public static final TypeKey<Boolean> fixedNodeKey = new TypeKey<>(Boolean.class,
			OrganicLayoutStage.class, "OrganicRemoveOverlapsStage", "FixedNodeDpKey");
	/**
	 * Looked up on the graph in layout and handed to the plan exactly as returned, so a graph
	 * without this provider passes null.
	 */
	static final TypeKey<Boolean> circularNodeKey = new TypeKey<>(Boolean.class,
			OrganicLayoutStage.class, "OrganicRemoveOverlapsStage", "CircularNodeDpKey");
	private static final double EPSILON = 1.0E-4;
	static final double padding = 0.1;
	/**
	 * Passed into the LayoutPlan at the start of layout; set through setMinNodeDistance, which
	 * rejects negatives.
	 */
	private double minNodeDistance = 10.0;
	/**
	 * Milliseconds measured against System.currentTimeMillis from startTime; the default leaves
	 * the time check effectively unbounded.
	 */
	private long maxDuration = Long.MAX_VALUE;
	private long startTime;
	/**
	 * Counts relax search rounds across successive relax calls, so the clock check is spread over
	 * the whole run; it is reset to zero each time it reaches the limit.
	 */
	private int iterations;
	/**
	 * Set by relax once time runs out or the cached state asks to stop; both phases and any later
	 * relax search end on it.
	 */
	private boolean stopped;

	public OrganicLayoutStage() {
		this(null);
	}

	public OrganicLayoutStage(@Nullable Layouter layouter) {
		super(layouter);
	}

	public long getMaxDuration() {
		return this.maxDuration;
	}

	/**
	 * Zero is accepted, so the first time check stops the run as soon as at least one millisecond
	 * has passed.
	 */
	public void setMaxDuration(long maxDuration) {
		try {
			if (maxDuration < 0L) {
				throw new IllegalArgumentException("Maximum duration is negative: " + maxDuration);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		this.maxDuration = maxDuration;
	}

	public double getMinNodeDistance() {
		return this.minNodeDistance;
	}

	/**
	 * Zero is accepted; only negative values are rejected.
	 */
	public void setMinNodeDistance(double minNodeDistance) {
		try {
			if (minNodeDistance < 0.0) {
				throw new IllegalArgumentException("Negative minimum node distance: " + minNodeDistance);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		this.minNodeDistance = minNodeDistance;
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		int[] scratch = Guard.getGuard();
		try {
			if (this.getNext() != null) {
				// The next layouter runs first, so overlap removal works on its result.
				this.getNext().layout(graph);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		// Run state is reset on every call so one instance can lay out several graphs.
		this.startTime = System.currentTimeMillis();
		this.stopped = false;
		this.iterations = 0;
		NodeGroup group = new NodeGroup(graph);
		// Every edge is hidden for the whole run; group.flushPending at the end restores them.
		group.removeEdgesFrom(graph.edgeIterator());
		Reader circularNodes = graph.getDataProvider(circularNodeKey);
		LayoutPlan plan = new LayoutPlan(graph, this.minNodeDistance, circularNodes);
		// Starts at the largest double so the first pass of phase one is not skipped by the
		// positive-energy test.
		double lastValue = Double.MAX_VALUE;
		CachedState cached = CachedState.of(graph);
		boolean finished;

		// Phase one: each pass triangulates the plan, refreshes each spring edge, then stores the
		// relax result in lastValue. The loop ends on stopped, on a non-positive lastValue
		// (including the zero-energy sentinel), or when the cached state says stop.
		outer: while (true) {
			block49: {
				if (!cached.shouldStop()) {
					try {
						finished = this.stopped;
						if (scratch == null) {
							break;
						}

						if (finished || !(lastValue > 0.0)) {
							break block49;
						}
					} catch (IllegalArgumentException e) {
						try {
							throw rethrow(e);
						} catch (IllegalArgumentException nested) {
							throw rethrow(nested);
						}
					}

					Triangulator.triangulate(plan);
					int index = 0;

					while (true) {
						inner: {
							if (index < plan.getEdgeCount()) {
								try {
									plan.springEdgeAt(index).update();
									++index;
									if (scratch == null) {
										break inner;
									}

									if (scratch != null) {
										continue;
									}
								} catch (IllegalArgumentException e) {
									throw rethrow(e);
								}
							}

							lastValue = this.relax(plan, cached);
						}

						if (scratch == null) {
							break;
						}
						continue outer;
					}
				}
			}

			finished = true;
			break;
		}

		// On the usual exits from phase one finished is true, so phase two enters its loop unless
		// stopped or told to stop.
		boolean progressing = finished;

		// Phase two: each round triangulates, then lets Sorter hand pairs of plan cells to an
		// EdgeCollector. If no overlapping pair was connected, progressing turns false and the
		// loop ends. Otherwise the springs are refreshed and relax runs once; a zero-energy result
		// ends the phase.
		improving: while (!cached.shouldStop()) {
			try {
				if (this.stopped || !progressing) {
					break;
				}
			} catch (IllegalArgumentException e) {
				throw rethrow(e);
			}

			Triangulator.triangulate(plan);
			EdgeCollector collector = new EdgeCollector(plan);
			Sorter.sort(plan.cells(), collector);
			progressing = collector.hasMoved();
			if (progressing) {
				int index = 0;

				while (true) {
					if (index < plan.getEdgeCount()) {
						try {
							plan.springEdgeAt(index).update();
							++index;
							if (scratch == null) {
								break;
							}

							if (scratch != null) {
								continue;
							}
						} catch (IllegalArgumentException e) {
							throw rethrow(e);
						}
					}

					try {
						// This is -Double.MAX_VALUE, the value relax returns when the plan's total
						// is zero.
						if (this.relax(plan, cached) == -1.7976931348623157E308) {
							break improving;
						}
						break;
					} catch (IllegalArgumentException e) {
						throw rethrow(e);
					}
				}
			}

			if (scratch == null) {
				break;
			}
		}

		// The plan is flushed before the hidden edges are restored.
		plan.flush();
		group.flushPending();
	}

	// Returns -Double.MAX_VALUE when the plan has no energy left to reduce.
	private double relax(LayoutPlan plan, CachedState cached) {
		int[] scratch = Guard.getGuard();
		double energy = plan.computeTotal();
		try {
			if (energy == 0.0) {
				return -1.7976931348623157E308;
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		// Doubling makes the first convergence test pass. For energy 10, upper is 20, and 20 - 10
		// = 10 exceeds 1e-4 * 20 = 0.002.
		double upper = 2.0 * energy;
		ArrayList nodes = plan.getPendingList();
		int limit;
		try {
			// More than 5000 pending nodes lowers the round count between clock checks from 1500
			// to 500.
			limit = nodes.size() > 5000 ? 500 : 1500;
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		double current;
		// Each round keeps its starting energy in upper, and the loop continues only while energy
		// stays positive and the last round lowered it by more than 0.01 percent. For example,
		// upper 100 with energy 99.995 is a drop of 0.005, which is below 0.01, so the search
		// ends.
		search: while (!this.stopped) {
			try {
				current = energy;
				if (scratch == null) {
					return current;
				}

				if (!(current > 0.0) || !(upper - energy > 1.0E-4 * upper)) {
					break;
				}
			} catch (IllegalArgumentException e) {
				try {
					throw rethrow(e);
				} catch (IllegalArgumentException nested) {
					throw rethrow(nested);
				}
			}

			++this.iterations;
			upper = energy;
			int nodeIndex = 0;

			while (true) {
				int count;
				scan:
				{
					if (nodeIndex < nodes.size()) {
						NodeInfo node = (NodeInfo) nodes.get(nodeIndex);
						IllegalArgumentException e;
						try {
							double force = node.getForce();
							// Only nodes with positive force that are not yet marked moved are
							// relocated in this round.
							count = force > 0.0 ? 1 : (force == 0.0 ? 0 : -1);
							if (scratch == null) {
								break scan;
							}
						} catch (IllegalArgumentException caught) {
							try {
								throw rethrow(caught);
							} catch (IllegalArgumentException nested) {
								e = nested;
								throw rethrow(e);
							}
						}

						edgeScan:
						{
							try {
								if (count <= 0 || node.isMoved()) {
									break edgeScan;
								}
							} catch (IllegalArgumentException caught) {
								e = caught;
								throw rethrow(e);
							}

							// The node moves to the stiffness-weighted average of the points each
							// spring proposes. Each point lies at the spring's ideal length from
							// the other end, along the direction toward this node. Example: other
							// end at (0,0), node at (3,4) and ideal length 10 give distance 5,
							// scale 2 and the proposal (6,8).
							double sumX = 0.0;
							double sumY = 0.0;
							double sumW = 0.0;
							// Tracks the largest y among circular neighbours; it stays at the
							// lowest double when there are none.
							double maxY = -1.7976931348623157E308;
							int k = 0;

							while (true) {
								int flag;
								gather:
								{
									if (k < node.getEdgeCount()) {
										SpringEdge spring = node.getEdge(k);
										NodeInfo other = spring.otherEnd(node);
										double otherX = other.getX();
										double otherY = other.getY();
										try {
											flag = other.isCircular() ? 1 : 0;
											if (scratch == null) {
												break gather;
											}

											if (flag != 0 && otherY > maxY) {
												maxY = otherY;
											}
										} catch (IllegalArgumentException caught) {
											try {
												throw rethrow(caught);
											} catch (IllegalArgumentException nested) {
												throw rethrow(nested);
											}
										}

										double dx = node.getX() - otherX;
										double dy = node.getY() - otherY;
										double scale = spring.getIdealLength() / Math.sqrt(dx * dx + dy * dy);
										double stiffness = spring.getStiffness();
										sumX += stiffness * (otherX + scale * dx);
										sumY += stiffness * (otherY + scale * dy);
										sumW += stiffness;
										++k;
										if (scratch != null) {
											continue;
										}
									}

									node.setX(sumX / sumW);
									node.setY(sumY / sumW);
									flag = 0;
								}

								int edgeIndex = flag;

								int sign;
								while (true) {
									if (edgeIndex < node.getEdgeCount()) {
										SpringEdge spring = node.getEdge(edgeIndex);
										// Compares each spring's stored energy with a fresh
										// computation after the move. A non-zero difference is
										// added to the running total and to the force of both
										// endpoints.
										double start = spring.getEnergy();
										double end = spring.computeEnergy();
										double span = end - start;
										NodeInfo other = spring.otherEnd(node);
										checkEdge:
										{
											IllegalArgumentException error;
											try {
												sign = other.isCircular() ? 1 : 0;
												if (scratch == null) {
													break;
												}

												// A circular neighbour whose spring energy is
												// positive and did not drop marks this node as
												// moved, which keeps it out of later moves through
												// the check above.
												if (sign == 0 || !(end >= start) || !(end > 0.0)) {
													break checkEdge;
												}
											} catch (IllegalArgumentException caught) {
												try {
													throw rethrow(caught);
												} catch (IllegalArgumentException rethrown) {
													try {
														throw rethrow(rethrown);
													} catch (IllegalArgumentException again) {
														try {
															throw rethrow(again);
														} catch (IllegalArgumentException last) {
															error = last;
															throw rethrow(error);
														}
													}
												}
											}

											try {
												node.setMoved(true);
												break checkEdge;
											} catch (IllegalArgumentException caught) {
												error = caught;
											}

											throw rethrow(error);
										}

										if (span != 0.0) {
											energy += span;
											spring.getFrom().addForce(span);
											spring.getTo().addForce(span);
										}

										++edgeIndex;
										if (scratch != null) {
											continue;
										}
									}

									double forceNow = node.getForce();
									double prevForce = node.getPrevForce();
									// sign compares the node's current force with its previous
									// force.
									sign = forceNow > prevForce ? 1 : (forceNow == prevForce ? 0 : -1);
									break;
								}

								try {
									try {
										// The node is only marked moved in this pass when it has a
										// circular neighbour, so maxY is then a real coordinate.
										// Its displacement limit is raised just above that
										// neighbour's y.
										if (sign < 0 || !node.isMoved()) {
											break;
										}
									} catch (IllegalArgumentException caught) {
										throw rethrow(caught);
									}

									node.raiseMaxDisplacement(maxY + 0.1);
									break;
								} catch (IllegalArgumentException caught) {
									throw rethrow(caught);
								}
							}
						}

						++nodeIndex;
						if (scratch != null) {
							continue;
						}
					}

					// After all nodes are swept, the shared round count decides whether the clock
					// is checked.
					count = this.iterations;
				}

				if (count >= limit) {
					this.iterations = 0;
					long elapsed = System.currentTimeMillis() - this.startTime;
					IllegalArgumentException e;
					checkDone:
					{
						try {
							// Either a stop request from the cached state or an elapsed time past
							// maxDuration sets stopped and returns the current energy; otherwise
							// the search goes on.
							if (cached.shouldStop()) {
								break checkDone;
							}

							if (elapsed > this.maxDuration) {
								break checkDone;
							}
						} catch (IllegalArgumentException caught) {
							try {
								throw rethrow(caught);
							} catch (IllegalArgumentException nested) {
								e = nested;
								throw rethrow(e);
							}
						}

						if (scratch == null) {
							break;
						}
						continue search;
					}

					try {
						this.stopped = true;
						return energy;
					} catch (IllegalArgumentException caught) {
						e = caught;
					}

					throw rethrow(e);
				}
				continue search;
			}
			break;
		}

		// Callers in layout treat a non-positive result as the end of phase one.
		current = energy;
		return current;
	}

	/**
	 * Returns its argument unchanged, so each catch block rethrows the original exception.
	 */
	private static IllegalArgumentException rethrow(IllegalArgumentException e) {
		return e;
	}

	/**
	 * Receives candidate pairs of plan cells from Sorter. An overlapping pair is connected in the
	 * plan unless both nodes are circular, and any such connection sets moved, which tells phase
	 * two to run another round.
	 */
	private static class EdgeCollector implements Sorter.PairCallback {
		private final LayoutPlan layout;
		private boolean moved;

		EdgeCollector(LayoutPlan layout) {
			this.layout = layout;
		}

		public boolean hasMoved() {
			return this.moved;
		}

		@Override
		public void accept(Object firstItem, Object secondItem) {
			NodeInfo first = (NodeInfo) firstItem;
			NodeInfo second = (NodeInfo) secondItem;
			if (NodeInfo.overlaps(first, second) && (!first.isCircular() || !second.isCircular())) {
				this.layout.connect(first, second);
				this.moved = true;
			}
		}
	}
}
