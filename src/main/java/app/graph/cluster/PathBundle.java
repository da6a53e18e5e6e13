/*
 * Groups edges under a level, keeping them as a set and as an array copy that each addEdge
 * rebuilds. The empty constructor leaves the array null until the first edge is added. Count and
 * weight are plain values set by callers.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;

class PathBundle
{
	public ElementSet edgeSet;
	public Edge[] edgeArray;
	public int level;
	public int count;
	public int weight = 0;

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;

	public PathBundle(int level) /*an empty bundle*/
	{
		edgeSet = new ElementSet();
		this.level = level;
	}

	public PathBundle(Edge edge, int level)
	{
		edgeSet = new ElementSet();
		this.level = level;
		edgeSet.add(edge);
		edgeArray = (Edge[])edgeSet.toArray(new Edge[1]);
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int value)
	{
		level = value;
	}

	public void addEdge(Edge edge){
		edgeSet.add(edge);
		edgeArray = (Edge[])edgeSet.toArray(new Edge[edgeSet.size()]);
	}

	public EdgeIterator edgeIterator(){
		return edgeSet.newIterator();
	}

	public Edge[] getEdges(){
		return edgeArray;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount( int n)
	{
		count = n;
	}

	/**
	 * Needs at least two edges unless the given edge is not first; compares by identity.
	 */
	public Edge otherEdge(Edge edge){
		return edgeArray[0] == edge ? edgeArray[1] : edgeArray[0];
	}
}
