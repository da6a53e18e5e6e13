/*
 * Holds the mutable status of a search over one graph: phase, depth, count, policy and
 * done/visited flags, plus a time budget. remainingTime reports zero once the cached state is
 * cancelled or the deadline has passed.
 */
package app.graph2;

class SearchState {
	private Graph graph;
	/**
	 * Milliseconds allowed after startTime. Long.MAX_VALUE means no limit.
	 */
	private long deadline = Long.MAX_VALUE;
	private long startTime;
	private CachedState cachedState;
	private byte phase;
	private int depth;
	private int count;
	private byte policy;
	private boolean done;
	private boolean visited;

	public SearchState(Graph graph) {
		policy = (byte) ClusterOption.IGNORE.value();
		startTime = System.currentTimeMillis();
		cachedState = CachedState.forGraph(graph);
		this.graph = graph;
	}

	Graph getGraph() {
		return graph;
	}

	boolean hasTimeLeft() {
		return remainingTime() > 0;
	}

	long remainingTime() {
		if (cachedState != null && cachedState.isCancelled())
			return 0L;
		if (deadline == Long.MAX_VALUE)
			return Long.MAX_VALUE;
		// Elapsed time is measured from construction, so a deadline of 500 after 200 ms elapsed
		// leaves 300. The result never goes below 0.
		return Math.max(0L, deadline - (System.currentTimeMillis() - startTime));
	}

	byte getPhase() {
		return phase;
	}

	void setPhase(byte phase) {
		this.phase = phase;
	}

	boolean isVisited() {
		return visited;
	}

	void setVisited(boolean visited) {
		this.visited = visited;
	}

	int getDepth() {
		return depth;
	}

	void setDepth(int depth) {
		this.depth = depth;
	}

	int getCount() {
		return count;
	}

	void setCount(int count) {
		this.count = count;
	}

	byte getPolicy() {
		return policy;
	}

	void setPolicy(byte type) {
		policy = type;
	}

	boolean isDone() {
		return done;
	}

	void setDone(boolean flag) {
		done = flag;
	}

	long getDeadline() {
		return deadline;
	}

	void setDeadline(long new_dl) {
		deadline = new_dl;
	}

	SearchState copy() {
		// The constructor's fresh start time and cached state are overwritten, so the copy shares
		// the original's clock and cancellation state.
		SearchState copy = new SearchState(graph);
		copy.startTime = startTime;
		copy.deadline = deadline;
		copy.cachedState = cachedState;
		copy.phase = phase;
		copy.depth = depth;
		copy.count = count;
		copy.policy = policy;
		copy.done = done;
		copy.visited = visited;
		return copy;
	}
}
