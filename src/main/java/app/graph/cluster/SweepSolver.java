/*
 * Reduces crossings between two layers of clusters. apply lays out both distance matrices once,
 * then alternately sweeps the bottom and the top matrix until the crossing count stops dropping or
 * time runs out. A sweep turns each cluster of one matrix into a start and an end event at its
 * parent and child index and sorts them. It keeps the started clusters in an ordered active set,
 * and at each start it walks outward to the active neighbours to add weighted constraints. The
 * matrix is then relaxed or freed of overlaps according to the direction field. When
 * Diagram.flags() is null, apply runs one round and a sweep reads only the first event.
 */
package app.graph.cluster;

import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import java.util.Comparator;

/**
 *  Alternately sweeps the top and the bottom matrix while the crossing count decreases.
 */
class SweepSolver implements LayoutStep
{
    /**
     * The direction values pick the post-processing after a sweep: FORWARD relaxes edges, while
     * BACKWARD and NONE remove overlaps.
     */
    public static final int FORWARD = 0, BACKWARD = 1, NONE = 2;
    
	private int direction = NONE;
	private long limit = Long.MAX_VALUE;
	private long startTime;
	private CachedState timer;
	
	public SweepSolver()
	{
	}
	
	public int getDirection()
	{
		return direction;
	}
	
	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public long getLimit()
	{
		return limit;
	}
	
	public void setLimit(long limit)
	{
		this.limit = limit;
	}

	@Override
	public void apply(LayoutContext context, DistanceMatrix top, DistanceMatrix bottom)
	{
		startTime = System.currentTimeMillis();
		timer = CachedState.forGraph(context.getGraph());
		
		boolean noFlags = Diagram.flags()==null;

		// Streak 1 makes the first round sweep the bottom matrix; each case then sets up the other
		// one for the next round.
		int streak = 1;
		boolean improved = true;
		int lastscore = Integer.MAX_VALUE;
		
		LayoutBase layout = new LayoutBase(top, bottom);
		layout.apply(context);
		
		while (improved)
		{
			if (!withinTimeLimit(context.getGraph())) return;
			improved = false;
			
			int val = 0;
			
			switch (streak)
			{
				case 0:
				{
					streak = 1;
					sweep(context, top, NodeOrientation.NORTH);
					
					// The loop keeps going only while a sweep gives strictly fewer crossings than
					// the previous one. Scores 10, 7, 7 stop after the third sweep.
					if ((val = LayoutBase.countCrossings(context, top, bottom)) < lastscore) improved = true;
					lastscore = val;
					if (!noFlags) break;
				}
				// without flags the bottom sweep follows directly
				case 1:
				{
					streak = 0;
					sweep(context, bottom, NodeOrientation.SOUTH);

					if ((val = LayoutBase.countCrossings(context, top, bottom)) < lastscore) improved = true;
					lastscore = val;				
					break;
				}
			}
			if (noFlags) return;
		}
	}
	
	private boolean withinTimeLimit(Graph graph)
	{
		if (timer.isStopRequested()) return false;
		
		// Same rules as in the time check of the routing task: stop requests end the work, and
		// small graphs or an unset limit never time out.
		if (graph.nodeCount() < 20) return true;		
		
		if (limit == Long.MAX_VALUE) return true;
		
		long now = System.currentTimeMillis();
		return limit > (now - startTime);
	}

	/**
	 *  Walks the start and end events of the clusters and adds a constraint for every pair of overlapping clusters.
	 */
	public void sweep(LayoutContext context, DistanceMatrix dm, NodeOrientation orientation)
	{
		dm.reset();
		
		boolean noFlags = Diagram.flags()==null;
		
		Guard events = buildEvents(dm.clusters());
		Cursor2 cursor = events.cursor();
		
		ActiveSet active = new ActiveSet(dm);
		// Without flags mode takes the first event's kind, so START (0) leads to relaxing and END
		// (1) to overlap removal.
		int mode = direction;
		while (cursor.ok())
		{
			Event event = (Event) cursor.current();			
			int kind = event.getKind();
			
			// without flags the event kind selects the post processing
			if (noFlags)
			{
				mode = kind;
				break;
			}
			
			switch (kind)
			{
				case Kind.START: // start event
				{
					Cluster cluster = event.getCluster();
					ListNode node = active.insert(cluster);
					
					int c1 = cluster.getParent().getIndex();
					
					Cluster other;
					
					ListNode linode = node.next();
					while (linode != null)
					{
						other = (Cluster) linode.getValue();
						// Skips the cluster itself and clusters that canMerge joins with it;
						// reaching the end of the list ends the walk through the loop condition.
						while (other != null && (other.getIndex() == cluster.getIndex() || canMerge(cluster, other)))
						{
							linode = linode.next();
							other = linode != null ? (Cluster) linode.getValue() : null;
						}
						if (other == null) continue;
						
						if (!areLinked(context, other, cluster))
						{
							// Clusters sharing a parent or child get weight 1; otherwise weight is
							// 1 plus the left cluster's out weight plus the right one's in weight,
							// for example 1 + 2 + 3 = 6.
							int a = sharesEndpoint(other, cluster) ? 1 : 1 + other.getOutWeight() + cluster.getInWeight();
							dm.addConstraint(other, cluster, a);
						}
						
						// A neighbour whose parent and child indices strictly enclose the new
						// start index blocks everything beyond it, so the walk stops in this
						// direction.
						if (other.getParent().getIndex() < c1 && c1 < other.getChild().getIndex())
						{
							linode = null;
						}
						else
						{
							linode = linode.next();
						}
					}
					
					ListNode lnnode = node.prev();
					while (lnnode != null)
					{
						other = (Cluster) lnnode.getValue();
						while (other != null && (other.getIndex() == cluster.getIndex() || canMerge(cluster, other)))
						{
							lnnode = lnnode.prev();
							other = lnnode != null ? (Cluster) lnnode.getValue() : null;
						}
						if (other == null) continue;
						
						// Leftward neighbours are constrained with the new cluster as the first
						// argument, mirroring the rightward walk.
						if (!areLinked(context, cluster, other))
						{
							int a = sharesEndpoint(cluster, other) ? 1 : 1 + cluster.getOutWeight() + other.getInWeight();
							dm.addConstraint(cluster, other, a);
						}
						
						if (other.getParent().getIndex() < c1 && c1 < other.getChild().getIndex())
						{
							lnnode = null;
						}
						else
						{
							lnnode = lnnode.prev();
						}
					}
					
					break;
				}
				case Kind.END: // end event
				{
					active.remove(event.getCluster());
					
					break;
				}
			}
			cursor.next();
		}
		
		switch (mode)
		{
			case FORWARD:
			{
				new Relaxer().relaxEdges(dm);
				// Without flags, relaxing is followed by overlap removal.
				if (!noFlags) break;
			}
			// without flags the overlap removal follows as well
			case BACKWARD: case NONE:
			{
				OverlapRemover remover = new OverlapRemover();
				remover.setSuppressFallback(true);
				remover.processGraph(dm);
				break;
			}
		}
	}
	
	/**
	 *  Whether the end of the earlier cluster and the start of the later one lie at the same index and are attached to the same nodes.
	 */
	private static boolean canMerge(Cluster c1, Cluster c2)
	{
		// When both parent indices are equal, e1 is c2.
		Cluster e1 = c1.getParent().getIndex() < c2.getParent().getIndex() ? c1 : c2;
		Cluster e2 = e1 == c1 ? c2 : c1;
		
		Cluster x1 = e1.getChild();
		Cluster x2 = e2.getParent();
		
		if (x1.getIndex() == x2.getIndex())
		if (x1 != x2)
		if (x1.getMode()==2.0 && x2.getMode()==2.0)
		{
			Node2 o1 = e1.getFirstNode();
			Node2 o2 = e2.getLastNode();
			
			if ((x1.getFirstNode()==o1 && x2.getFirstNode()==o2 && x1.getParent()==x2.getParent()) || (x1.getLastNode()==o1 && x2.getLastNode()==o2 && x1.getChild()==x2.getChild()))
			return true;
		}		
		return false;
	}
	
	/**
	 *  Whether both clusters share their start or their end.
	 */
	private static boolean sharesEndpoint(Cluster c1, Cluster c2)
	{
		return c1.getParent() == c2.getParent() || c1.getChild() == c2.getChild();
	}
	
	protected Guard buildEvents(Cursor2 iterator)
	{
		boolean noFlags = Diagram.flags()==null;

		Guard buffer = new Guard();
		while (iterator.ok())
		{
			Cluster cluster = (Cluster) iterator.current();
			
			Event start = new Event(cluster.getParent().getIndex(), Kind.START, cluster);
			Event end = new Event(cluster.getChild().getIndex(), Kind.END, cluster);
			
			buffer.add(start);
			buffer.add(end);
			
			iterator.next();
			if (noFlags) return buffer;
		}
		// Sorting happens only after every cluster has added its two events; without flags the
		// single pair is returned unsorted.
		buffer.sort(new EntryComparator(this));
		
		return buffer;
	}
	
	public static class EntryComparator implements Comparator<Object>
	{
		private final SweepSolver owner;
		
		@Override
		public int compare(Object o1, Object o2)
		{
			Event first = (Event) o1;
			Event second = (Event) o2;
			
			// Events are ordered by position; at the same position starts come before ends, and
			// then lower cluster indices come first. A start and an end at index 4 therefore make
			// the ending cluster still active when the other starts.
			if (first.getPosition() < second.getPosition()) 
			return -1;
			
			if (first.getPosition() > second.getPosition()) 
			return 1;
			
			if (first.getKind() == 1 && second.getKind() == 0) 
			return 1;
			
			if (first.getKind() == 0 && second.getKind() == 1) 
			return -1;
			
			if (first.getCluster().getIndex() < second.getCluster().getIndex()) 
			return -1;
			
			if (first.getCluster().getIndex() > second.getCluster().getIndex()) 
			return 1;
			
			return 0;
		}
		
		EntryComparator(SweepSolver owner)
		{
			super();
			this.owner = owner;
		}
	}

	/**
	 * Checks only clusters that meet end to start; the link must be found from the earlier
	 * cluster's first node to the later one's last node.
	 */
	protected static final boolean areLinked(LayoutContext context, Cluster c1, Cluster c2)
	{
		if (c1.getChild() == c2.getParent()) return c1.getFirstNode().findPrimaryEntry(c2.getLastNode())!=null;
		if (c2.getChild() == c1.getParent()) return c2.getFirstNode().findPrimaryEntry(c1.getLastNode())!=null;
		
		return false;
	}
	
	static class Event
	{
		private double position;
		private int kind;
		private Cluster node;
		
		public Event(double position, int kind, Cluster cluster)
		{
			this.node = cluster;
			this.position = position;
			this.kind = kind;
		}
		
		public double getPosition()
		{
			return position;
		}

		public int getKind()
		{
			return kind;
		}
	
		public Cluster getCluster()
		{
			return node;
		}
		
		@Override
		public String toString()
		{
			if (kind == 0) return "S: " + position + " " + node;
			if (kind == 1) return "E: " + position + " " + node;
			// Kinds other than START and END print as null.
			return null;
		}
	}
	
	static class ActiveSet
	{
		DistanceMatrix context;
		
		ActiveSet(DistanceMatrix context)
		{
			super();
			this.context = context;
		}
		
		Guard active = new Guard();
		
		/**
		 * Walks from the head through prevNode while the stored cluster index is smaller than e's,
		 * and inserts e before the first node that is not smaller, or before null when the walk
		 * runs out. Without flags e goes before the head.
		 */
		public ListNode insert(Cluster e) 
		{
			boolean noFlags = Diagram.flags()==null;

			ListNode iter = active.head();
			while (iter != null)
			{
				if (noFlags) break;
				if (((Cluster) active.valueOf(iter)).getIndex() < e.getIndex())
				{
					iter = active.prevNode(iter);
				}
				else 
				{
					break;
				}
			}
			return active.insertBefore(e, iter);
		}

		public void remove(Cluster e)
		{
			active.remove(e);
		}
	}
	
	static class Kind
	{
		/**
		 * These values also match the literals 0 and 1 in EntryComparator and the FORWARD and
		 * BACKWARD modes chosen without flags.
		 */
		public static final int START = 0, END = 1;
	}
}
