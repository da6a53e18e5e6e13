/*
 * Holds a segment from one node to another, with start and end indices and a NodeOrientation, all
 * set once in the constructor and read only through getters. NONE, FIRST and SECOND give the int
 * codes 0, 1 and 2.
 */
package app.graph.cluster;

import app.graph2.Node2;

class Segment
{

	public static final int NONE = 0;
	public static final int FIRST = 1;
	public static final int SECOND = 2;
	private Node2 from;
	private Node2 to;
	private int startIndex;
	private int endIndex;
	private NodeOrientation direction;

	public Segment(Node2 from, Node2 to, int startIndex, int endIndex, NodeOrientation direction)
	{
		this.from = from;
		this.to = to;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.direction = direction;
	}

	public Node2 getFrom()
	{
		return from;
	}

	public Node2 getTo()
	{
		return to;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public NodeOrientation getDirection()
	{
		return direction;
	}

}
