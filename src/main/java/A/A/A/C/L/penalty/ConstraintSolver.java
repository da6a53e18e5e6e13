/*
 * Assigns one coordinate to each lane bundle of a Container2 so that bundles follow their list
 * order, stay inside their ranges where they can and keep spacing from nearby neighbours, then
 * writes the result back with setBound. Every solve starts in setEnabled: it rebuilds the conflict
 * graph (initNodes) and the bundle lengths (getPrev), then runs buildSolution in up to four modes
 * of rising strictness. Each mode places variables left to right through placeVariable and records
 * proposed reorderings as Swap entries. isEnabled searches those reorderings by editing the paths
 * list and re-solving, while refine turns a strict solution into final positions using a priority
 * queue over each bundle's remaining slack. spreadVariables is a separate static pass that pushes
 * MAX-kind and MIN-kind bundles as far as their neighbours allow.
 */
package A.A.A.C.L.penalty;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

class ConstraintSolver {

	/**
	 * When true, optimalPosition counts each open end (no slack-free bundle on that side) as an
	 * extra half level, which moves the interpolated position away from that end; setEnabled2
	 * writes it and getNext reads it.
	 */
	private boolean next;
	private final Container2 system;
	private final boolean circular;
	private static final double WEAK_PENALTY = 2.5;
	private static final double EPSILON = 1e-6;
	/**
	 * May be null; the shift flag is only set in a grid pass, and setEnabled only runs a grid pass
	 * when this is non-null, so the snap calls made for shifted states always have a grid.
	 */
	private final Grid clamp;
	private final SearchContext context;
	private final Adjacency adjacency;
	private final OrderTracker orderTracker;
	/**
	 * Set by commitPlacement to the needs-move result of the latest placement; findSwap reads it
	 * right after one placeVariable call, so no other placement may run in between.
	 */
	private boolean changed;
	/**
	 * Length of each bundle, refilled by getPrev on every setEnabled call; used as the spacing in
	 * strict mode.
	 */
	private double[] baseline;
	/**
	 * Conflict graph nodes in bundle order, rebuilt by initNodes on every setEnabled call; both
	 * Adjacency views read them.
	 */
	private IndexedNode[] nodes;
	private final CachedState budget;

	/**
	 * OrderTracker and each neighbour buffer are sized from the node count at this point.
	 */
	ConstraintSolver(Container2 system, SearchContext context) {
		this.next = true;
		this.system = system;
		this.context = context;
		this.circular = system.isCircular();
		this.clamp = context.getConfig().getLabelCalculator();
		this.adjacency = new Adjacency( this );
		this.orderTracker = new OrderTracker( this );
		this.budget = CachedState.of( context.getGraph() );
	}

	public boolean getNext() {
		return this.next;
	}

	public void setEnabled2(boolean next) {
		this.next = next;
	}

	/**
	 * Tries the moves recorded in the current solution one after another and keeps the first one that
	 * yields a better solution, until no move improves it or the time budget runs out.
	 */
	public Solution isEnabled() {
		// Moves are applied in place to this list and undone when they do not help.
		Guard segments = this.system.paths();
		Solution solution = this.setEnabled( false );
		boolean improved = true;

		// Stops when no entry proposes a move, when a whole pass over the history found no better
		// solution, or when the budget or the time runs out.
		while ( solution.hasAnySwap() && improved && !this.budget.isStopRequested() && this.context.remainingTime() != 0L ) {
			improved = false;
			Guard history = solution.history;
			// hasAnySwap guarantees a non-empty history here, so get(0) is valid; entries without
			// a move are skipped.
			Swap swap = (Swap) history.get( 0 );
			int cursor = 1;
			while ( swap != null && !swap.hasSwap() ) {
				swap = cursor < history.size() ? (Swap) history.get( cursor++ ) : null;
			}

			int swapCount = 0;
			while ( swap != null ) {
				++swapCount;
				// the time budget is only checked on every second move
				if ( swapCount % 2 == 0 && (this.budget.isStopRequested() || this.context.remainingTime() == 0L) ) {
					break;
				}

				int src = 0;
				int dst = 0;
				// An entry with no high move relocates pivot to target; otherwise the low-to-high
				// move is used, even when a target exists as well.
				if ( swap.high < 0 ) {
					src = swap.pivot;
					dst = swap.target;
				} else if ( swap.low < swap.high ) {
					src = swap.low;
					dst = swap.high;
				}

				// Removing then inserting moves one bundle to dst and shifts those in between by
				// one; setEnabled then rebuilds nodes and baseline before solving again.
				segments.add( dst, (LaneBundle) segments.remove( src ) );
				Solution cand = this.setEnabled( false );
				// First improvement wins: the outer loop restarts from the new solution's history.
				if ( cand.isBetterThan( solution ) ) {
					solution = cand;
					improved = true;
					break;
				}

				// undo the move
				segments.add( src, (LaneBundle) segments.remove( dst ) );

				swap = cursor < history.size() ? (Swap) history.get( cursor++ ) : null;
				while ( swap != null && !swap.hasSwap() ) {
					swap = cursor < history.size() ? (Swap) history.get( cursor++ ) : null;
				}
			}
		}

		return solution;
	}

	/**
	 * Chooses a solution by trying modes in order, relaxed, weak, strict, then strict with grid,
	 * and returning the first acceptable one. In the relaxed pass every non-pinned placement
	 * carries the left flag, which isAllowed rejects when weak is false, so its history is
	 * non-empty exactly when some variable overflowed its range; that result is returned at once.
	 * The strict argument, used by refine, makes several branches fall back to an earlier, less
	 * constrained result.
	 */
	private Solution setEnabled(boolean strict) {
		this.initNodes();
		this.getPrev();
		Solution relaxed = this.buildSolution( null, false, false );
		if ( relaxed.history.size() != 0 ) {
			return relaxed;
		} else {
			Solution neighbor = this.buildSolution( null, false, true );
			// feasible is set when any variable got the pin flag, that is, was placed past its
			// range maximum.
			if ( neighbor.feasible ) {
				return strict ? relaxed : neighbor;
			} else {
				Solution best = this.buildSolution( null, true, true );
				Solution grid;
				// The grid pass runs only when a grid exists and the ungridded strict pass had no
				// overflow; a strict caller keeps the ungridded result if the gridded one
				// overflows.
				if ( this.clamp != null && !best.feasible ) {
					grid = this.buildSolution( this.clamp, true, true );
					return strict && grid.feasible ? best : grid;
				} else if ( strict && best.feasible ) {
					return neighbor;
				} else {
					grid = best;
					return grid;
				}
			}
		}
	}

	/**
	 * Places every variable in order through the identity view with commit set, so each slot gets
	 * a new VarState; the score is the sum of per-variable ranks. Every variable accepted by
	 * isAllowed contributes one Swap to the history, computed against the states placed so far.
	 */
	private Solution buildSolution(Grid grid, boolean strict, boolean weak) {
		VarState[] vars = new VarState[this.system.nodeCount()];
		int score = 0;
		boolean feasible = false;
		Guard ranges = new Guard();

		for ( int i = 0 ; i < this.system.nodeCount() ; ++i ) {
			this.budget.isStopRequested();
			int val = this.placeVariable( i, vars, true, false, grid, strict, weak, this.adjacency );
			score += val;
			if ( vars[i].isPinned() ) {
				feasible = true;
			}

			if ( this.isAllowed( vars[i], grid, strict, weak ) ) {
				ranges.add( this.findSwap( i, vars, grid, strict, weak, val ) );
			}
		}

		// Mode rank: 0 relaxed, 1 weak, 2 strict with grid, 3 strict without grid; isBetterThan
		// prefers the higher rank before comparing scores.
		int rank = !weak ? 0 : (!strict ? 1 : (grid != null ? 2 : 3));
		return new Solution( vars, rank, score, feasible, ranges );
	}

	/**
	 * Decides which placed variables get a move proposal: every pinned one, plus unshifted ones
	 * whose spanning flag is allowed only in a grid pass for unfixed bundles, whose right flag
	 * only in strict mode and whose left flag only in weak mode.
	 */
	private boolean isAllowed(VarState state, Grid grid, boolean strict, boolean weak) {
		if ( state.isPinned() ) {
			return true;
		} else if ( !state.isShifted() && (!state.isSpanning() || grid != null && !state.isFixed()) && (!state.isRightLinked() || strict) && (!state.isLeftLinked() || weak) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the move proposal for variable index: a target position to move it back to, and an
	 * alternative that moves the variable at low forward to a later position. Each probe uses
	 * orderTracker to view the order with the move applied, so the list itself is never touched,
	 * and a move is kept only if it raises the summed rank over the affected range.
	 */
	private Swap findSwap(int index, VarState[] vars, Grid grid, boolean strict, boolean weak, int baseI) {
		Interval bound = this.system.getBundle( index ).getRange();
		int start = index;

		// start is the first earlier variable already at or above this bundle's range maximum, or
		// index itself if there is none.
		for ( int k = 0 ; k < index ; ++k ) {
			if ( vars[k].value >= bound.getMax() ) {
				start = k;
				break;
			}
		}

		int low = 0;
		int candidate;
		// Scans positions downward for the first one where this variable, placed there without
		// commit, ranks above baseI. If none qualifies, candidate ends at 0 and low stays 0.
		for ( candidate = start ; candidate >= 1 ; --candidate ) {
			this.orderTracker.swap( index, candidate );
			if ( this.placeVariable( candidate, vars, false, false, grid, strict, weak, this.orderTracker ) > baseI ) {
				low = candidate;
				// When the probe placement did not need lifting to its range minimum, low extends
				// down to the nearest earlier variable that was lifted that way, or to 0.
				if ( !this.changed ) {
					// extend down to the nearest variable that had to be moved
					for ( int k = candidate - 1 ; k >= 0 ; --k ) {
						low = k;
						if ( vars[k].strict ) {
							break;
						}
					}
				}
				break;
			}
		}

		int target;
		// target is the first position from low to candidate where moving the variable raises the
		// summed rank of positions target..index compared with the current order.
		for ( target = low ; target <= candidate ; ++target ) {
			this.budget.isStopRequested();
			this.orderTracker.swap( index, target );
			if ( this.placeRange( vars, target, index, grid, strict, weak, this.orderTracker ) > this.placeRange( vars, target, index, grid, strict, weak, this.adjacency ) ) {
				break;
			}
		}

		// -1 marks that no target move helps.
		if ( target > candidate ) {
			target = -1;
		}

		int lowScore = this.placeRange( vars, low, index, grid, strict, weak, this.adjacency );
		int high;
		// Alternative move: the variable at low is tried at each later position up to index, and
		// the first one that beats lowScore is kept, otherwise -1.
		for ( high = low + 1 ; high <= index ; ++high ) {
			this.orderTracker.swap( low, high );
			if ( this.placeRange( vars, low, index, grid, strict, weak, this.orderTracker ) > lowScore ) {
				break;
			}
		}

		if ( high > index ) {
			high = -1;
		}

		return new Swap( index, target, low, high );
	}

	/**
	 * Places the variables from..to on their temporary values, starting from the committed values
	 * before from, and returns the summed rank.
	 */
	private int placeRange(VarState[] vars, int from, int to, Grid grid, boolean strict, boolean weak, Adjacency order) {
		// Earlier positions are reset to their committed values because placeRange is called twice
		// per comparison with different orders, and each call overwrites tempValue.
		for ( int k = 0 ; k < from ; ++k ) {
			vars[k].tempValue = vars[k].value;
		}

		int sum = 0;
		for ( int k = from ; k <= to ; ++k ) {
			sum += this.placeVariable( k, vars, true, true, grid, strict, weak, order );
		}

		return sum;
	}

	/**
	 * Computes one variable's value and flags from its predecessor's value and its bundle range,
	 * and returns the rank of those flags. Relaxed mode only keeps order and range; weak mode also
	 * keeps a 2.5 gap above earlier graph neighbours; strict mode uses baseline lengths as the gap
	 * and may snap to the grid. With commit unset only the rank is returned; top reads and writes
	 * tempValue instead of value.
	 */
	private int placeVariable(int index, VarState[] vars, boolean commit, boolean top, Grid grid, boolean strict, boolean weak, Adjacency version) {
		// version maps the position to the bundle that sits there in its view, which is the same
		// bundle under the identity view.
		int remapped = version.mapIndex( index );
		LaneBundle bundle = this.system.getBundle( remapped );
		boolean fixed = isLocked( bundle );
		int val = fixed ? 1 : 0;
		double sameLayout = strict ? this.baseline[remapped] : (weak ? 2.5 : 0.0);
		double bottom = bundle.getRange().getMin();
		double top1 = bundle.getRange().getMax();
		// The predecessor's value is the lower bound; position 0 is unbounded below.
		double lowerBound = index > 0 ? (top ? vars[index - 1].tempValue : vars[index - 1].value) : -1.7976931348623157E308;
		// Overflow: the previous value is already above this range. A locked bundle within 1e-6 is
		// clamped to its maximum; every other bundle is pinned at the previous value.
		if ( lowerBound > top1 ) {
			byte flag;
			double val1;
			if ( fixed && lowerBound < top1 + 1.0E-6 ) {
				flag = (byte) (val | 2);
				val1 = top1;
			} else {
				flag = (byte) (val | 32);
				val1 = lowerBound;
			}

			return this.commitPlacement( index, vars, commit, top, flag, val1, false );
		}

		byte flag = (byte) (val | 2);
		// Relaxed mode, for example a previous value of 3 and range [4,20], gives 4 with needsMove
		// set.
		if ( !weak ) {
			boolean needsMove = bottom > lowerBound;
			double val4 = needsMove ? bottom : lowerBound;
			return this.commitPlacement( index, vars, commit, top, flag, val4, needsMove );
		}

		double floor = Math.max( lowerBound, bottom );
		double k2 = -1.7976931348623157E308;
		double c1 = -1.7976931348623157E308;
		// Successors here are graph neighbours at earlier positions: k2 is their largest value,
		// and c1 is the largest value plus the larger of the two spacings.
		IntList successors = version.getSuccessors( index );
		if ( successors != null && successors.size > 0 ) {
			for ( int i = 0 ; i < successors.size ; ++i ) {
				int idx = successors.items[i];
				int origIdx = version.unmapIndex( idx );
				double otherVal = vars[origIdx] != null ? (top ? vars[origIdx].tempValue : vars[origIdx].value) : 0.0;
				if ( otherVal > k2 ) {
					k2 = otherVal;
				}

				double constraint = otherVal + Math.max( strict ? this.baseline[idx] : (weak ? 2.5 : 0.0), sameLayout );
				if ( constraint > c1 ) {
					c1 = constraint;
				}
			}
		}

		// Weak spacing, for example a previous value of 3, range [4,20] and one neighbour at 5,
		// gives max(3, 7.5) = 7.5, so the right flag is added with rank 10.
		double val5 = Math.max( lowerBound, k2 + 2.5 );
		// If even the weak gap does not fit below the maximum, the variable falls back to the
		// order-only value with just the left flag.
		if ( val5 > top1 ) {
			return this.commitPlacement( index, vars, commit, top, flag, floor, false );
		}

		flag = (byte) (flag | 4);
		if ( !strict ) {
			return this.commitPlacement( index, vars, commit, top, flag, Math.max( bottom, val5 ), bottom > val5 );
		}

		double val6 = Math.max( val5, floor );
		double spaced = Math.max( lowerBound, c1 );
		// If the strict gap does not fit, the weak value is kept with left and right flags, rank
		// 10.
		if ( spaced > top1 ) {
			return this.commitPlacement( index, vars, commit, top, flag, val6, false );
		}

		boolean needsMove = bottom > spaced;
		flag = (byte) (flag | 8);
		// Locked bundles are never snapped. The snap searches upward from gridSnap, and if no grid
		// value fits below the maximum, the unsnapped value is used without the shift flag.
		if ( grid != null && !fixed ) {
			double gridSnap = Math.max( spaced, val6 );
			double gridVal = grid.snapWithin( gridSnap, new Interval( gridSnap, Double.MAX_VALUE ), this.circular );
			if ( gridVal > top1 ) {
				return this.commitPlacement( index, vars, commit, top, flag, gridSnap, needsMove );
			} else {
				return this.commitPlacement( index, vars, commit, top, (byte) (flag | 16), gridVal, needsMove );
			}
		}

		double finalVal = needsMove ? bottom : spaced;
		return this.commitPlacement( index, vars, commit, top, flag, finalVal, needsMove );
	}

	/**
	 * The strict argument carries the needs-move result into changed and into VarState.strict.
	 * With commit and top set, only tempValue of the existing state changes; with commit alone a
	 * new state replaces the slot; without commit nothing is stored.
	 */
	private int commitPlacement(int index, VarState[] vars, boolean commit, boolean top, byte flag, double val, boolean strict) {
		int val4 = VarState.rankOf( flag );
		if ( commit ) {
			if ( top ) {
				vars[index].tempValue = val;
				this.changed = strict;
				return val4;
			}

			vars[index] = new VarState( val, flag, strict, val4 );
		}

		this.changed = strict;
		return val4;
	}

	/**
	 * Builds the conflict graph: one node per bundle with index2 set to its position, and an edge
	 * from each earlier bundle j to a later bundle i when their bounds lie less than 2.5 apart,
	 * unless both are fixed.
	 */
	private void initNodes() {
		NodeFactory factory = new NodeFactory();
		this.nodes = new IndexedNode[this.system.nodeCount()];

		int i;
		for ( i = 0 ; i < this.system.nodeCount() ; ++i ) {
			IndexedNode node = factory.newNode();
			this.nodes[i] = node;
			node.index2 = i;
		}

		Interval[] spans = new Interval[this.system.nodeCount()];

		// connect bundles whose spans lie closer than the minimum distance
		for ( i = 0 ; i < this.system.nodeCount() ; ++i ) {
			LaneBundle bundle = this.system.getBundle( i );
			Interval span = bundle.getBounds();
			spans[i] = span;
			IndexedNode node = this.nodes[i];

			for ( int j = 0 ; j < i ; ++j ) {
				if ( span.gapTo( spans[j] ) < 2.5 && (!bundle.isFixed() || !this.system.getBundle( j ).isFixed()) ) {
					factory.connect( this.nodes[j], node );
				}
			}
		}
	}

	/**
	 * Moves every bundle to a position inside its free interval, processing the bundles with the
	 * smallest free interval first and narrowing the intervals of the others after each step.
	 */
	public void refine() {
		Solution solution = this.setEnabled( true );
		this.budget.isStopRequested();
		// Lower limits start at the solution's values, and upper limits come from propagateUpper
		// over the whole order.
		double[] lower = this.startValues( solution );
		double[] upper = this.endValues( solution );
		double[] prio = new double[this.system.nodeCount()];

		for ( int i = 0 ; i < this.system.nodeCount() ; ++i ) {
			double gap = upper[i] - lower[i];
			// A negative gap within 1e-6 collapses to a point; a larger one falls back to the
			// bundle's full range.
			if ( gap < 0.0 ) {
				if ( -gap < 1.0E-6 ) {
					upper[i] = lower[i];
					gap = 0.0;
				} else {
					Interval bound = this.system.getBundle( i ).getRange();
					lower[i] = bound.getMin();
					upper[i] = bound.getMax();
					gap = upper[i] - lower[i];
				}
			}

			prio[i] = Math.max( 0.0, gap );
		}

		this.budget.isStopRequested();
		BinaryHeap.HeapNode[] handles = new BinaryHeap.HeapNode[this.system.nodeCount()];
		// The comparator reads prio on each comparison, so every later change to prio is followed
		// by queue.update on that entry's handle.
		BinaryHeap queue = this.createQueue( prio, handles );

		while ( !queue.isEmpty() ) {
			BinaryHeap.HeapNode handle = queue.peek();
			queue.remove( handle );
			int index = ((Number) handle.getKey()).intValue();
			// A null handle marks a bundle as already placed, so it is not updated again.
			handles[index] = null;
			double along = this.optimalPosition( index, lower, upper, prio );
			LaneBundle bundle = this.system.getBundle( index );
			double target = this.refinedPosition( index, along, lower, upper, solution );
			Interval range = bundle.getRange();
			// A target more than 1e-6 outside the range is replaced by the range center.
			if ( range.getMin() > target + 1.0E-6 || range.getMax() + 1.0E-6 < target ) {
				target = range.getCenter();
			}

			this.system.setBound( bundle, target );
			upper[index] = target;
			lower[index] = target;
			prio[index] = 0.0;

			// Working on a copy lets the loop below tighten only entries that actually shrank and
			// reprioritise only those.
			double[] newUpper = new double[this.system.nodeCount()];
			for ( int k = 0 ; k < this.system.nodeCount() ; ++k ) {
				newUpper[k] = upper[k];
			}

			if ( index > 0 ) {
				this.propagateUpper( newUpper, index - 1, solution );

				for ( int m = 0 ; m < index ; ++m ) {
					if ( newUpper[m] < upper[m] ) {
						upper[m] = newUpper[m];
						prio[m] = upper[m] - lower[m];
						if ( handles[m] != null ) {
							queue.update( handles[m], Integer.valueOf( m ) );
						}
					}
				}
			}

			double[] newLower = new double[this.system.nodeCount()];
			for ( int k = 0 ; k < this.system.nodeCount() ; ++k ) {
				newLower[k] = lower[k];
			}

			if ( index < this.system.nodeCount() - 1 ) {
				// Bundles after the placed one get their lower limits raised; earlier ones had
				// their upper limits lowered just above.
				this.propagateLower( newLower, index + 1, solution );

				for ( int n = index + 1 ; n < this.system.nodeCount() ; ++n ) {
					if ( newLower[n] > lower[n] ) {
						lower[n] = newLower[n];
						prio[n] = upper[n] - lower[n];
						if ( handles[n] != null ) {
							queue.update( handles[n], Integer.valueOf( n ) );
						}
					}
				}
			}
		}
	}

	private void getPrev() {
		this.baseline = new double[this.system.nodeCount()];

		for ( int i = 0 ; i < this.system.nodeCount() ; ++i ) {
			this.baseline[i] = this.system.getBundle( i ).length();
		}
	}

	/**
	 * Fixed or sticky bundles count as locked: they get the fixed flag and are never snapped to
	 * the grid.
	 */
	private static boolean isLocked(LaneBundle n) {
		return n.isFixed() || n.isSticky();
	}

	private double[] startValues(Solution solution) {
		double[] start = new double[this.system.nodeCount()];

		for ( int i = 0 ; i < this.system.nodeCount() ; ++i ) {
			start[i] = solution.states[i].value;
		}

		return start;
	}

	private double[] endValues(Solution solution) {
		double[] target = new double[this.system.nodeCount()];
		// The fresh all-zero array is fine because propagateUpper writes each entry from the last
		// one down before reading the entry above it.
		this.propagateUpper( target, target.length - 1, solution );
		return target;
	}

	/**
	 * Walks from start down to 0. A fixed state takes its range maximum. Any other state takes the
	 * upper limit of the next position, lowered by spacing below later graph neighbours with the
	 * spanning flag, and capped at its own maximum. Shifted states then snap down onto the grid.
	 */
	private void propagateUpper(double[] upper, int start, Solution solution) {
		for ( int i = start ; i >= 0 ; --i ) {
			VarState state = solution.states[i];
			if ( state.isFixed() ) {
				upper[i] = this.system.getBundle( i ).getRange().getMax();
			} else {
				double childUpper = Double.MAX_VALUE;
				if ( i < this.system.nodeCount() - 1 ) {
					childUpper = this.lowerNeighbor( i, upper[i + 1], upper, solution );
				}

				double constraint = Math.min( childUpper, this.system.getBundle( i ).getRange().getMax() );
				if ( state.isShifted() ) {
					constraint = this.clamp.snapWithin( constraint, new Interval( -1.7976931348623157E308, constraint ), this.circular );
				}

				upper[i] = constraint;
			}
		}
	}

	/**
	 * Mirror of propagateUpper: walks upward, raising each lower limit to the previous position's
	 * limit, plus spacing above earlier neighbours if this state has the spanning flag, and to its
	 * own minimum; shifted states snap up.
	 */
	private void propagateLower(double[] lower, int start, Solution solution) {
		for ( int i = start ; i < this.system.nodeCount() ; ++i ) {
			VarState state = solution.states[i];
			if ( state.isFixed() ) {
				lower[i] = this.system.getBundle( i ).getRange().getMin();
			} else {
				double parentLower = -1.7976931348623157E308;
				if ( i > 0 ) {
					parentLower = this.upperNeighbor( i, lower[i - 1], lower, solution );
				}

				double constraint = Math.max( parentLower, this.system.getBundle( i ).getRange().getMin() );
				if ( state.isShifted() ) {
					constraint = this.clamp.snapWithin( constraint, new Interval( constraint, Double.MAX_VALUE ), this.circular );
				}

				lower[i] = constraint;
			}
		}
	}

	/**
	 * For a spanning state, raises the value to each earlier graph neighbour's limit plus the
	 * larger length. For example, a neighbour limit of 10 with lengths 3 and 4 gives at least 14.
	 */
	private double upperNeighbor(int index, double currentUpper, double[] upper, Solution solution) {
		if ( !solution.states[index].isSpanning() ) {
			return currentUpper;
		} else {
			double val = this.baseline[index];
			IntList childs = this.adjacency.getSuccessors( index );
			if ( childs == null ) {
				return currentUpper;
			} else {
				double val1 = currentUpper;

				for ( int i = 0 ; i < childs.size ; ++i ) {
					int child = childs.items[i];
					double constraint = upper[child] + Math.max( val, this.baseline[child] );
					val1 = Math.max( val1, constraint );
				}

				return val1;
			}
		}
	}

	/**
	 * Lowers the value to each later spanning graph neighbour's limit minus the larger of the two
	 * lengths; without later neighbours it is returned unchanged.
	 */
	private double lowerNeighbor(int index, double currentLower, double[] lower, Solution solution) {
		double val = this.baseline[index];
		IntList parents = this.adjacency.getPredecessors( index );
		if ( parents == null ) {
			return currentLower;
		} else {
			for ( int i = 0 ; i < parents.size ; ++i ) {
				int parent = parents.items[i];
				if ( solution.states[parent].isSpanning() ) {
					double constraint = lower[parent] - Math.max( val, this.baseline[parent] );
					currentLower = Math.min( currentLower, constraint );
				}
			}

			return currentLower;
		}
	}

	private BinaryHeap createQueue(double[] prio, BinaryHeap.HeapNode[] handles) {
		BinaryHeap queue = new BinaryHeap( this.system.nodeCount(), new ValueComparator( prio ) );

		for ( int i = 0 ; i < this.system.nodeCount() ; ++i ) {
			// Keys are bundle positions and carry the bundle; the handles let refine update or
			// identify entries later.
			handles[i] = queue.insert( Integer.valueOf( i ), this.system.getBundle( i ) );
		}

		return queue;
	}

	/**
	 * Interpolates a position for the bundle between the nearest fixed neighbours on both sides,
	 * proportional to the depth of the bundle in the conflict graph.
	 */
	private double optimalPosition(int index, double[] lower, double[] upper, double[] prio) {
		double from = lower[index];
		int min = index;
		int k;
		// Walks left until a bundle with no slack (prio at most 1e-6). If none is found, k ends at
		// -1 and from is lower[0]; the right walk mirrors this.
		for ( k = index - 1 ; k >= 0 ; --k ) {
			from = lower[k];
			min = k;
			if ( !(prio[k] > 1.0E-6) ) {
				break;
			}
		}

		boolean flag = k == -1;
		double to = upper[index];
		int max = index;
		int k2;
		for ( k2 = index + 1 ; k2 < this.system.nodeCount() ; ++k2 ) {
			to = upper[k2];
			max = k2;
			if ( !(prio[k2] > 1.0E-6) ) {
				break;
			}
		}

		boolean flag2 = k2 == this.system.nodeCount();
		int[] desired = new int[this.system.nodeCount()];

		// desired holds a depth per position: one more than the deepest graph neighbour at or
		// after min, made non-decreasing along the order.
		for ( int min2 = min ; min2 <= max ; ++min2 ) {

			for ( Edge n = this.nodes[min2].getSecondHead() ; n != null ; n = n.getNextForward() ) {
				int other = ((IndexedNode) n.getForwardNode()).index2;
				if ( other >= min ) {
					desired[min2] = Math.max( desired[min2], desired[other] + 1 );
				}
			}

			if ( min2 > 0 ) {
				desired[min2] = Math.max( desired[min2], desired[min2 - 1] );
			}
		}

		double val = desired[max];
		double val2 = desired[index];
		if ( this.next ) {
			val = val + (flag ? 0.5 : 0.0) + (flag2 ? 0.5 : 0.0);
			val2 += flag ? 0.5 : 0.0;
		}

		// With no depth at all the bundle goes to the midpoint.
		if ( val == 0.0 ) {
			return from + (to - from) / 2.0;
		}

		// For example, from 0, to 10, depth 4 at max and 2 at index gives 5; with next set and an
		// open left end it becomes 10/4.5*2.5, about 5.56.
		return from + (to - from) / val * val2;
	}

	/**
	 * A shifted state snaps ideal onto the grid inside its limits. Any other state clamps ideal to
	 * its limits, then to the spacing interval from its neighbours if that interval is not empty.
	 * Unless it is fixed, it then snaps to a grid level that findIndexWithin reports for that
	 * interval.
	 */
	private double refinedPosition(int index, double ideal, double[] lower, double[] upper, Solution solution) {
		VarState state = solution.states[index];
		Interval effective = new Interval( lower[index], upper[index] );
		if ( state.isShifted() ) {
			return this.clamp.snapWithin( ideal, effective, this.circular );
		} else {
			double val = effective.clamp( ideal );
			double left = this.upperNeighbor( index, val, lower, solution );
			double right = this.lowerNeighbor( index, val, upper, solution );
			if ( right >= left ) {
				effective = new Interval( left, right );
				val = effective.clamp( val );
			}

			if ( this.clamp != null && !state.isFixed() ) {
				int p = this.clamp.findIndexWithin( effective, this.circular, 2 );
				if ( p >= 0 ) {
					return this.clamp.snapWithinDepth( val, effective, this.circular, p );
				}
			}

			return val;
		}
	}

	/**
	 * Two passes over the bundle order. MAX-kind bundles, from last to first, move up to the
	 * lowest point that leaves the needed extent below every later nearby bundle; MIN-kind
	 * bundles, from first to last, move down symmetrically. The iteration order lets each bundle
	 * see neighbours that were already moved in the same pass.
	 */
	public static final void spreadVariables(Container2 system, SearchContext context) {
		boolean circular = system.isCircular();
		Settings settings = context.getConfig();
		Grid clamp = settings.getLabelCalculator();
		int n = system.nodeCount();

		for ( int i = n - 1 ; i >= 0 ; --i ) {
			LaneBundle pivot = system.getBundle( i );
			byte axis = (byte) pivot.getKind().getCode();
			byte fixedAxis = (byte) RouteTypes.MAX.getCode();
			if ( axis == fixedAxis ) {
				double bound = pivot.getRange().getMax();
				double pivotExtent = sizeOf( pivot, context );

				for ( int j = i + 1 ; j < n ; ++j ) {
					LaneBundle other = system.getBundle( j );
					double otherExtent = Math.max( pivotExtent, sizeOf( other, context ) );
					double gap = pivot.getBounds().gapTo( other.getBounds() );
					// A nearby bundle needs clearance equal to the larger of the two sizes.
					if ( gap < otherExtent ) {
						bound = Math.min( bound, system.getValue( other ) - otherExtent );
					}
				}

				double before = system.getValue( pivot );
				double candidate = bound;
				// With a grid, an unlocked bundle snaps within [before, bound] if the grid fits
				// there, and otherwise stays put.
				if ( clamp != null && !isLocked( pivot ) ) {
					candidate = clamp.fits( new Interval( before, bound ), circular ) ? clamp.snapWithin( bound, new Interval( before, bound ), circular ) : before;
				}

				// Only upward moves are applied in this pass; the second pass only applies
				// downward ones.
				if ( candidate > before ) {
					system.setBound( pivot, candidate );
				}
			}
		}

		for ( int i = 0 ; i < n ; ++i ) {
			LaneBundle pivot = system.getBundle( i );
			byte axis = (byte) pivot.getKind().getCode();
			byte fixedAxis = (byte) RouteTypes.MIN.getCode();
			if ( axis != fixedAxis ) {
				continue;
			}

			double bound = pivot.getRange().getMin();
			double pivotExtent = sizeOf( pivot, context );

			for ( int j = i - 1 ; j >= 0 ; --j ) {
				LaneBundle other = system.getBundle( j );
				double otherExtent = Math.max( pivotExtent, sizeOf( other, context ) );
				double gap = pivot.getBounds().gapTo( other.getBounds() );
				if ( gap < otherExtent ) {
					bound = Math.max( bound, system.getValue( other ) + otherExtent );
				}
			}

			double before = system.getValue( pivot );
			double candidate = bound;
			if ( clamp != null && !isLocked( pivot ) ) {
				candidate = clamp.fits( new Interval( before, bound ), circular ) ? clamp.snapWithin( bound, new Interval( before, bound ), circular ) : before;
			}

			if ( candidate < before ) {
				system.setBound( pivot, candidate );
			}
		}
	}

	private static double sizeOf(LaneBundle n, SearchContext h) {
		Settings settings = h.getConfig();
		// An owned bundle uses its layout's shift penalty; otherwise the largest penalty found in
		// its group tree is used.
		return n.owner() != null ? settings.lookupLayout( n.owner() ).getShiftPenalty() : groupExtent( n.getGroup(), h );
	}

	/**
	 * Depth-first walk with an explicit stack over nested groups, taking the largest shift penalty
	 * among owned segments; a null group gives 0.
	 */
	private static double groupExtent(EdgeGroup group, SearchContext h) {
		if ( group == null ) {
			return 0.0;
		} else {
			double maxExtent = 0.0;
			Settings settings = h.getConfig();
			ArrayList<EdgeGroup> queue = new ArrayList<EdgeGroup>();
			queue.add( group );

			while ( !queue.isEmpty() ) {
				EdgeGroup g = queue.remove( queue.size() - 1 );
				Iterator<?> iterator = g.getSegments().iterator();

				while ( iterator.hasNext() ) {
					LaneBundle seg = (LaneBundle) iterator.next();
					if ( seg.owner() != null ) {
						maxExtent = Math.max( maxExtent, settings.lookupLayout( seg.owner() ).getShiftPenalty() );
					} else if ( seg.getGroup() != null && seg.getGroup() != g ) {
						queue.add( seg.getGroup() );
					}
				}
			}

			return maxExtent;
		}
	}

	/**
	 * Move proposal for one variable: pivot is its position, target is where to move it or -1, and
	 * low/high describe an alternative move of position low to high, with -1 for none.
	 */
	static class Swap {
		int pivot;
		int target;
		int low;
		int high;

		Swap(int pivot, int target, int low, int high) {
			this.pivot = pivot;
			this.target = target;
			this.low = low;
			this.high = high;
		}

		boolean hasSwap() {
			return !(this.target == -1 && this.high == -1);
		}
	}

	/**
	 * Index mapping that simulates moving one variable to another position in the order.
	 */
	static class OrderTracker extends Adjacency {
		private final int[] nextIdx;
		private final int[] prevIdx;
		private final ConstraintSolver solver2;

		OrderTracker(ConstraintSolver solver) {
			super( solver );
			this.solver2 = solver;
			this.nextIdx = new int[this.solver2.system.nodeCount()];
			this.prevIdx = new int[this.solver2.system.nodeCount()];
		}

		/**
		 * Builds the view in which the element at p1 has been moved to p2 and everything in
		 * between shifts by one. mapIndex gives the original index at a position, unmapIndex gives
		 * the position of an original index. For example, p1=5 and p2=2 map positions 2,3,4,5 to
		 * originals 5,2,3,4.
		 */
		public void swap(int p1, int p2) {
			boolean goRight = p1 > p2;

			for ( int i = 0 ; i < this.solver2.system.nodeCount() ; ++i ) {
				if ( i < p1 && i < p2 || i > p1 && i > p2 ) {
					this.nextIdx[i] = i;
					this.prevIdx[i] = i;
				} else if ( i != p1 && i != p2 ) {
					this.nextIdx[i] = goRight ? i - 1 : i + 1;
					this.prevIdx[i] = goRight ? i + 1 : i - 1;
				}
			}

			this.nextIdx[p1] = goRight ? p1 - 1 : p1 + 1;
			this.prevIdx[p1] = p2;
			this.nextIdx[p2] = p1;
			this.prevIdx[p2] = goRight ? p2 + 1 : p2 - 1;
		}

		@Override
		public int mapIndex(int index) {
			return this.nextIdx[index];
		}

		@Override
		public int unmapIndex(int index) {
			return this.prevIdx[index];
		}
	}

	/**
	 * index2 is the bundle's position when initNodes ran.
	 */
	static final class IndexedNode extends Node2 {
		int index2;

		IndexedNode(Graph y) {
			super( y );
		}
	}

	static final class NodeFactory extends Graph {
		public final ConstraintSolver.IndexedNode newNode() {
			return new ConstraintSolver.IndexedNode( this );
		}
	}

	/**
	 * Growable int array: append doubles the capacity when full, and clear only resets size, so
	 * old items remain but are ignored.
	 */
	static final class IntList {
		int size;
		int[] items;

		IntList(int capacity) {
			this.items = new int[capacity];
		}

		final void append(int value) {
			if ( this.size == this.items.length ) {
				int[] expanded = new int[this.size * 2];
				System.arraycopy( this.items, 0, expanded, 0, this.items.length );
				this.items = expanded;
			}

			this.items[this.size] = value;
			this.size++;
		}

		final void clear() {
			this.size = 0;
		}
	}

	/**
	 * Identity view of the current order; subclasses override the two index maps to view a
	 * simulated order.
	 */
	static class Adjacency {
		private final IntList buffer;
		private final ConstraintSolver solver;

		public int mapIndex(int index) {
			return index;
		}

		public int unmapIndex(int index) {
			return index;
		}

		public IntList getSuccessors(int index) {
			return this.collectNeighbors( index, true );
		}

		public IntList getPredecessors(int index) {
			return this.collectNeighbors( index, false );
		}

		/**
		 * Collects the neighbours placed before (or after) the given index into the shared buffer;
		 * returns null if there are none.
		 */
		private IntList collectNeighbors(int index, boolean before) {
			IntList result = null;
			int mapped = this.mapIndex( index );
			IndexedNode node = this.solver.nodes[mapped];

			for ( Edge n = node.getSecondHead() ; n != null ; n = n.getNextForward() ) {
				int nbMapped = ((IndexedNode) n.getForwardNode()).index2;
				int nbUnmapped = this.unmapIndex( nbMapped );
				// The position check uses the view's order, but the stored values are bundle
				// indices, so callers unmap them to read vars. The returned list is this object's
				// buffer and is overwritten by the next call.
				if ( before && nbUnmapped < index || !before && nbUnmapped > index ) {
					if ( result == null ) {
						result = this.buffer;
						result.clear();
					}

					result.append( nbMapped );
				}
			}

			for ( Edge n = node.getHead() ; n != null ; n = n.nextPrimary() ) {
				int nbMapped = ((IndexedNode) n.target()).index2;
				int nbUnmapped = this.unmapIndex( nbMapped );
				if ( before && nbUnmapped < index || !before && nbUnmapped > index ) {
					if ( result == null ) {
						result = this.buffer;
						result.clear();
					}

					result.append( nbMapped );
				}
			}

			return result;
		}

		public Adjacency(ConstraintSolver solver) {
			this.solver = solver;
			this.buffer = new IntList( this.solver.system.nodeCount() * 5 );
		}
	}

	/**
	 * Placement result of one variable. Flag bits: 1 locked bundle, 2 kept order, 4 weak gap
	 * fitted, 8 strict gap fitted, 16 grid snap fitted, 32 overflowed its range.
	 */
	static final class VarState {
		static final byte PIN_FLAG = 32;
		static final byte FIXED_FLAG = 1;
		static final byte LEFT_FLAG = 2;
		static final byte RIGHT_FLAG = 4;
		static final byte SPAN_FLAG = 8;
		static final byte SHIFT_FLAG = 16;
		final double value;
		final byte flags;
		final int rank;
		final boolean strict;
		double tempValue;

		VarState(double value, byte flags, boolean strict, int rank) {
			this.value = value;
			this.flags = flags;
			this.rank = rank;
			this.strict = strict;
		}

		/**
		 * Only the highest set bit of pin, shift, spanning and right counts. For example, flags
		 * 1|2|4|8 give 15, and a pinned state gives -1000 regardless of other bits.
		 */
		public static final int rankOf(byte b) {
			return hasPinFlag( b ) ? -1000 : (hasShiftFlag( b ) ? 16 : (hasSpanFlag( b ) ? 15 : (hasRightFlag( b ) ? 10 : 0)));
		}

		public final boolean isPinned() {
			return hasPinFlag( this.flags );
		}

		public static final boolean hasPinFlag(byte flag) {
			return (flag & 32) != 0;
		}

		public final boolean isFixed() {
			return (this.flags & 1) != 0;
		}

		public final boolean isLeftLinked() {
			return (this.flags & 2) != 0;
		}

		public final boolean isRightLinked() {
			return hasRightFlag( this.flags );
		}

		public static final boolean hasRightFlag(byte flag) {
			return (flag & 4) != 0;
		}

		public final boolean isSpanning() {
			return hasSpanFlag( this.flags );
		}

		public static final boolean hasSpanFlag(byte flag) {
			return (flag & 8) != 0;
		}

		public final boolean isShifted() {
			return hasShiftFlag( this.flags );
		}

		public static final boolean hasShiftFlag(byte flag) {
			return (flag & 16) != 0;
		}
	}

	static final class Solution {
		final boolean feasible;
		final int score;
		final int rank;
		final Guard history;
		final VarState[] states;

		Solution(VarState[] states, int rank, int score, boolean feasible, Guard history) {
			this.states = states;
			this.score = score;
			this.feasible = feasible;
			this.history = history;
			this.rank = rank;
		}

		/**
		 * Compares mode rank first, then summed score, and on a full tie prefers the shorter
		 * history.
		 */
		public final boolean isBetterThan(Solution o) {
			if ( this.rank > o.rank ) {
				return true;
			} else if ( this.rank < o.rank ) {
				return false;
			} else if ( this.score > o.score ) {
				return true;
			} else if ( this.score < o.score ) {
				return false;
			} else {
				return this.history.size() < o.history.size();
			}
		}

		public final boolean hasAnySwap() {
			for ( int i = 0 ; i < this.history.size() ; ++i ) {
				boolean some = ((Swap) this.history.get( i )).hasSwap();
				if ( some ) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Orders heap keys, which are positions, by their current value in the shared array; values
	 * tie at 0.
	 */
	private static final class ValueComparator implements Comparator<Object> {
		private final double[] values;

		public ValueComparator(double[] values) {
			this.values = values;
		}

		@Override
		public final int compare(Object a, Object b) {
			int x = ((Number) a).intValue();
			int y = ((Number) b).intValue();
			double first = this.values[x];
			double second = this.values[y];
			if ( first < second ) {
				return -1;
			} else {
				return first > second ? 1 : 0;
			}
		}
	}
}
