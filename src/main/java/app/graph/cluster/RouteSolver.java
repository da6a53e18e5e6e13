package app.graph.cluster;

import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import java.util.HashMap;
import java.util.Map;

/** Maps nodes to element handles and keeps a head handle */
class RouteSolver extends SolverBase implements Context4 {

	protected Graph network;

    /**
     * Maps nodes to their handles; a later handle for the same node replaces the earlier one.
     */
    protected Map<Object,Object> nodeMap = new HashMap<Object,Object>();

	public RouteSolver() {

	}

	public RouteSolver(Graph network) {
		this();
		setNetwork(network);
	}
	
	public void onInit() {

	}

	/** Creates a handle for the given node */
    public ElementHandle createHandle(ElementHandle h, Node2 b) 
    {
    	return createHandle(h,null, b);
    }
    
	/** Creates the handle of a node put below the given handle; the caller links it there. */
    public ElementHandle attachNode(ElementHandle parent, Node2 node)
    {
    	return createHandle(parent, node);
    }

	/** Creates a handle and registers it for the node, if there is one */
    public ElementHandle createHandle(ElementHandle h, Guard element, Node2 n) 
    {
        ElementHandle r = new ElementHandle(h,element, n);
        // Handles without a node are not registered, so getNode cannot return them.
        if(n!=null) 
        	putNode(n, r);
        return r;
    }

    /** The head, where a walk over the tree starts. */
    @Override
    public Element2 getElement() {
        return root();
    }

    public void clearHead()
    {
    	head = null;
    }
    
	public void onFinish() {

	}

	public void setNetwork(Graph n) {
		network = n;
	}
	
	public void setHead(ElementHandle h) {
		int[] flags = Diagram.flags();
	
		/* create a new head */
		if(h==null)
		{
			// A null argument creates a fresh head with no guard and no node.
			head = createHandle(null, null, null);
			if(flags!=null)
				return;
		}
		head = h;
	}

	/** A new store of one value for each element of this tree. */
	public ElementStore createElementStore() {
		return new ElementStore(this);
	}

	/** Drops the values of a store from {@link #createElementStore()}. */
	public void disposeElementStore(ElementStore store) {
		store.clear();
	}

	public void putNode(Node2 o, ElementHandle n) {
		nodeMap.put(o, n);
	}

	/** Same as {@link #getNode(Node2)}. */
	public ElementHandle elementOf(Node2 o) {
		return getNode(o);
	}

	public ElementHandle getNode(Node2 o) {
		// Returns null for a node with no registered handle.
		return (ElementHandle) nodeMap.get(o);
	}

	public Node2 nodeOf(ElementHandle h) {
		return h.getNode();
	}

	@Override
	public String toString()
	{
		return Selector.describe(this);
	}
}
