/*
 * Orders edges by a rank of the key that the reader gives for each edge's target node. The
 * constructor ranks the distinct keys by how many nodes share them, the most common first with
 * rank 1, and a key first met later takes the next free rank. Normally the delegate decides and
 * ranks only break its ties; reversed, ranks decide and the delegate breaks ties. Nodes with no
 * key share one sentinel key. resolveAmbiguous can cache an inherited key for such a node, and
 * valueOf prefers that cached key.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.AttributeMap;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

class OrderComparator implements Comparator<Object>
{
    OrderComparator(Graph graph, Reader reader, Comparator<Object> cmp) {
        super();
        source = reader;
        
        delegate = cmp;
        computeRanks(graph);
    }

    // Accessors -------------------------------------------------------------

    Comparator<Object> getDelegate() {
        return delegate;
    }

    void setDelegate(Comparator<Object> delegate) {
        this.delegate = delegate;
    }

    void setReversed(boolean value) {
        this.reversed = value;
    }
    
    // Comparator interface implementation ------------------------------------
    
    @Override
    public int compare(Object a, Object b) {
        // The ordering of ranks is NOT up to the delegate!
        int del = delegate == null ? 0 : delegate.compare(a, b);
        
        if (reversed) {
            // Both arguments are cast to Edge, so anything else passed in throws
            // ClassCastException.
            Object srcA = valueOf(((Edge) a).target());
            Object srcB = valueOf(((Edge) b).target());
            
            // For example, with A on three nodes and B on one, A has rank 1 and B rank 2, so an
            // edge to an A node sorts first.
            int order = Sorting.compareInts(rankOf(srcA), rankOf(srcB));

            return order == 0 ? del : order;
        }
        else {
            if (del == 0) {
                Object srcA = valueOf(((Edge) a).target());
                Object srcB = valueOf(((Edge) b).target());
                
                return Sorting.compareInts(rankOf(srcA), rankOf(srcB));
            }
            else
                return del;
        }
    }
    
    // Internal ops ----------------------------------------------------------
    
    Object valueOf(Node2 node) {
        boolean strict = AbstractLayouter.isStrictMode();
        Object value;
        
        if (valueCache != null && valueCache.get(node) != null) {
            value = valueCache.get(node);

            // In strict mode the cached key is ignored and the reader is asked again.
            if (strict)
                value = source.read(node);
        }
        else
            value = source.read(node);
        
        // Mapping null to one shared sentinel gives all keyless nodes the same rank and keeps null
        // out of the rank map.
        return value == null ? NULL_KEY : value;
    }
    
    private void cacheValue(Node2 node, Object value) {
        if (valueCache == null)
            valueCache = Factory.createSourceReadable();
        valueCache.set(node, value);
    }
    
    private int rankOf(Object key) {
        // Before a rank map exists every key ranks as 0, so ranks alone cannot order anything.
        if (rankMap == null)
            return 0;
        // A key missing from the precomputed ranks gets the next rank after all of them, in the
        // order compare first meets it.
        if (rankMap.get(key) == null)
            rankMap.setInt(key, nextRank++);
        return rankMap.getInt(key);
    }
    
    private void computeRanks(Graph graph) {
        ArrayList<Object> list = new ArrayList<>();
        boolean lenient = AbstractLayouter.isLenient();
        // Build a rank order map for the node keys:
        // - First count the nodes with the same key
        // - Then sort the distinct keys in descending order of their frequency
        AttributeMap seen = Factory.createHashMapWritable();
        NodeIterator it = graph.nodes();
        
        while (true) {
            if (it.valid()) {
                Object key = valueOf(it.node());
                
                if (!lenient)
                    break;
                
                // A repeated key only raises its count; the list gets each distinct key once.
                if (seen.get(key) != null) {
                    seen.setInt(key, seen.getInt(key) + 1);
                    
                    if (!lenient) {
                        list.add(key);
                        seen.setInt(key, 1);
                    }
                }
                else {
                    list.add(key);
                    seen.setInt(key, 1);
                }
                it.next();
                
                if (lenient)
                    continue;
            }

            Sorting.sortListWith(list, new ReverseRankComparator(seen));
            
            rankMap = Factory.createHashMapWritable();
            // Ranks start at 1, so the most frequent key, first after the descending sort, gets
            // rank 1.
            nextRank = 1;
            break;
        }
        
        for (Object key: list) {
            rankMap.setInt(key, nextRank++);
            if (!lenient)
                break;
        }
    }
           
    /* Nodes without a key take over the key of their children when all keyed
       children share the same one; the key is then passed on to the parent. */
    void resolveAmbiguous(Node2 root) {
        NodeList2 worklist = TreeWalk.collect(root);
        boolean lenient = AbstractLayouter.isLenient();
        HashMap<Node2, HashSet<Object>> index = new HashMap<>();

        for (NodeIterator ws = worklist.nodes(); ws.valid();) {
            Node2 node = ws.node();
            Object key = valueOf(node);
            
            check: {
                // A node with its own key reports that key to its parent.
                if (key != NULL_KEY) {
                    recordChild(node, key, index);
                    
                    if (lenient)
                        break check;
                }
                
                // A keyless node looks at the keys its children reported. Only keyed or already
                // resolved children report, so keyless children are ignored.
                if (node.outDegree() > 0 && index.containsKey(node)) {
                    HashSet<Object> protected_ = index.get(node);
                    
                    // For example, children reporting {A, A} leave one key, so the node takes A
                    // and passes it up; {A, B} leaves it keyless.
                    if (protected_.size() == 1) {
                        Object base = protected_.iterator().next();

                        cacheValue(node, base);
                        recordChild(node, base, index);
                    }
                }
            }
            ws.next();
            
            if (!lenient)
                break;
        }
    }
    
    private void recordChild(Node2 node, Object key, HashMap<Node2, HashSet<Object>> index) {
        // The source of the first in-edge counts as the parent, so a node with no in-edges reports
        // nothing.
        Node2 next = node.inDegree() > 0 ? node.firstInEdge().source() : null;
        if (next == null)
            return;
        
        if (!index.containsKey(next))
            index.put(next, new HashSet<>());
        index.get(next).add(key);
    }
    
    // Fields ----------------------------------------------------------------

    private static final Object NULL_KEY = new Object();
    
    private final Reader source;
    /**
     * Holds the keys inherited in resolveAmbiguous; it is created on first use, so it stays null
     * until a key is cached.
     */
    private NodeMap valueCache;
    private AttributeMap rankMap;
    private int nextRank;

    /**
     * When set, ranks take priority over the delegate instead of only breaking its ties.
     */
    private boolean reversed = false;

    // Delegate comparator
    private Comparator<Object> delegate;
    
    
    
    /**
     * A comparator to sort by descending rank.
     */
    private static final class ReverseRankComparator implements Comparator<Object>
    {
        // Constructors ---------------------------------------------------
        
        public ReverseRankComparator(AttributeMap rank)
        {
            super();
            this.rank = rank;
        }
        
        // Comparator interface implementation ---------------------------------
        
        @Override
        public final int compare(Object a, Object b)
        {
            // The counts from computeRanks are compared, then negated so that keys on more nodes
            // sort first.
            int order = Sorting.compareInts(rank.getInt(a), rank.getInt(b));
            // Sort by descending rank (hence, reversed order)
            return -order;
        }
        
        // Fields ----------------------------------------------------------
        
        private final AttributeMap rank;
    }
}
