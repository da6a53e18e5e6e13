package A.A.A.C.L.penalty;

import app.graph2.Node2;
import app.layout.Attribute;

/**
   Holds a node together with its assigned attribute and a placed flag.
   
   */
class PlacedNode {
	
	/**
	 * The node is fixed at construction. The attribute and the flag start as null and false and
	 * change only through the setters.
	 */
	private final Node2 node;
	private Attribute layout;
	private boolean placed;
	
	/**
	   Creates a PlacedNode with the given node.
	   
	   @param node the node
	   */
	public PlacedNode(Node2 node) {
		this.node = node;
	}
	
	/**
	   Returns the node.
	   
	   @return the node
	   */
	public Node2 getNode() {
		return node;
	}
	
	/**
	   Returns the attribute assigned to the node.
	   
	   @return the attribute, null if none has been set
	   */
	public Attribute getLayout() {
		return layout;
	}
	
	/**
	   Sets the attribute assigned to the node.
	   
	   @param layout the attribute
	   */
	public void setLayout(Attribute layout) {
		this.layout = layout;
	}
	
	/**
	   Returns the placed flag.
	   
	   @return true if placed
	   */
	public boolean isPlaced() {
		return placed;
	}
	
	/**
	   Sets the placed flag.
	   
	   @param placed placed flag
	   */
	public void setPlaced(boolean placed) {
		this.placed = placed;
	}
}
