/*
 * Groups graph edges that leave the same source node with the same line key, and makes every edge
 * of a group report one shared bend penalty by wrapping its node state in a DelegatingNode.
 * setContext builds the groups and wrappers. setState then fixes each group's score once and
 * collects the bucket expansions of its unpinned edges. onEnter picks the current group and clears
 * the per-group caches when the group changes. onVisit replaces members whose domain disagrees
 * with their link by domain-carrying copies, remembered in replacements. onLeave swaps recorded
 * copies in buckets for their originals, copies domains back onto the originals and clusters edges
 * whose first expansions match.
 */
package A.A.A.C.L.penalty;

import app.bus.routing.Owner;
import app.bus.routing.RouteMode;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Factory;
import app.graph2.SlotNode;
import app.layout.Graph;
import app.layout.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stage for grouping edges that share a source node and a line key.
 * 
 * <p>Edges of one group share a single score through {@link DelegatingNode}, and the
 * expansions collected for a group are offered to all of its edges. Expansions whose
 * domain differs from the one found for the current edge are replaced by copies
 * carrying that domain.</p>
 */
class GroupingStage extends SearchStage {

    /**
     * Group of the edge of the state currently entered.
     * Set during {@link #onEnter(SearchState)}.
     */
    private Group currentGroup;

    /**
     * Group of the previously entered state.
     * Used to detect when the group has changed.
     */
    private Group previousGroup;

    /**
     * Copied from the engine in setContext; when false, every hook returns at once and edgeMap is
     * never built.
     */
    private boolean enabled;
    /**
     * Maps each grouped edge to its Group; edges with no line or an ignored line have no entry,
     * which is how the other methods tell grouped edges from ungrouped ones.
     */
    private EdgeMap edgeMap;
    /** Replacement expansion to the original expansion it replaces. */
    private final HashMap replacements = new HashMap();
    /** Bucket to the replacement expansions found in it. */
    private final HashMap membersByBucket = new HashMap();

    public GroupingStage() {}

    /**
     * Builds the group lookup tables if grouping is enabled.
     * @param state search context providing access to data structures
     */
    @Override
    protected void setContext(SearchContext state) {
        // Must run first, because buildGroups reads the graph and engine through getContext().
        super.setContext(state);
        this.enabled = state.getEngine().isGroupingEnabled();
        if (enabled) {
            // Created before buildGroups, since both of its passes and the DelegatingNode
            // constructor read and write this map.
            this.edgeMap = Factory.createSourceProperty();
            this.buildGroups();
        }
    }
    /**
     * Resets the stage for reuse.
     */
    @Override
    protected void reset() {
        // The caches and map exist only when grouping was enabled; the base reset then drops
        // context and state last.
        if (enabled) {
            this.clearCaches();
            this.edgeMap = null;
            this.previousGroup = this.currentGroup = null;
        }
        super.reset();
    }

    /**
     * Assigns each edge of the graph to its group and installs a
     * {@link DelegatingNode} for every grouped edge.
     */
    private void buildGroups() {
        final Graph graph = this.getContext().getGraph();
        // Use HashMap with equals/hashCode implemented in Group class
        HashMap groups = new HashMap();
        Group range;
        NodeState config;
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        final Engine engine = this.getContext().getEngine();
        EdgeIterator ei = graph.edges();
        while (ei.ok()) {
            Edge edge = ei.edge();
            LineInfo line = engine.getLine(edge);
            if (sharedBuffer != null) break;
            if (line != null && !line.isIgnored()) {
                // Group identity is source node plus line key (reversed is always false here), so
                // edges a->x and a->y with key K share one group while b->x with key K forms
                // another.
                Group code = new Group(edge.getSource(), line.getKey(), false);
                // Check if group already exists
                if (!groups.containsKey( code)) {
                    // The first edge of a key stores its own Group; later edges fetch that stored
                    // instance so all items gather in one object.
                    range = code;
                    groups.put( code, code);
                }
                else {
                    range = (Group)groups.get( code);
                    if (sharedBuffer != null) {
                        groups.put( code, 
                            range );
                    }
                }
                // Each edge is recorded in its group and mapped back to it, so edgeMap and items
                // agree.
                range.items.add( edge);
                this.edgeMap.set( edge, range);
            }
            ei.next();
        }

        if (sharedBuffer == null) {
            // The first pass exhausted the iterator, so it restarts for the second pass.
            ei = graph.edges();
        }
        while (ei.ok()) {
            Edge edge = ei.edge();
            // The edge's existing node state becomes the wrapper's delegate, whose own bend
            // penalty setState later reads.
            config = this.getContext().getConfig().lookupLayout( edge);
            if (this.edgeMap.get( edge) != null) {
                // The wrapper is installed only in this second pass, because its constructor reads
                // edgeMap and needs the edge's group already there; setState later casts each
                // grouped edge's layout to DelegatingNode.
                engine.setPort( edge, 
                    new DelegatingNode( this, config, edge));
            }
            ei.next();
            if (sharedBuffer != null) break;
        }
    }

    /**
     * Sets the state and, for every group of its edges that is not done yet,
     * computes the shared score and collects the member expansions.
     * 
     * @param state state being set
     */
    @Override
    protected void setState(SearchState state) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        // Stored first so that getState() answers in later hooks.
        super.setState(state);
        if (!this.enabled) return;
        
        final Graph graph = this.getContext().getGraph();

        if (this.edgeMap != null) {
            // The set removes duplicate groups, and the list keeps them in the order their first
            // edge was met.
            HashSet groups = new HashSet();
            ArrayList interested = new ArrayList(2);
            EdgeIterator edges = state.getEdges();
            while (edges.ok()) {
                Edge edge = edges.edge();
                Group group = (Group)this.edgeMap.get( edge);
                if (sharedBuffer != null) return;
                if (group != null && groups.add( group)) {
                    interested.add(group);
                }
                edges.next();
            }
            Iterator itGroups = interested.iterator();
            while (itGroups.hasNext()) {
                Group group = (Group)itGroups.next();
                // done ensures that score and members are computed once per group for as long as
                // this group table lives.
                if (!group.done) {
                    // Score is the largest delegate bend penalty, floored at 0: penalties 2.0, 5.0
                    // and 3.5 give 5.0, and every member's wrapper then reports 5.0. It reads the
                    // delegate, not the wrapper, so the shared score is not read back into itself.
                    double maxScore = 0.0;
                    for (int i = 0; i < group.items.size(); ++i) {
                        Edge item;
                        if (sharedBuffer == null) {
                            item = (Edge)group.items.get(i);
                            maxScore = Math.max( maxScore, 
                                (( DelegatingNode)this.getContext().getConfig().lookupLayout( item)).delegate.getBendPenalty());
                        }
                        if (sharedBuffer != null) {
                            group.score = maxScore;
                            break;
                        }
                    }
                    group.score = maxScore;
                    for (int i = 0; i < group.items.size(); ++i) {
                        Edge item = (Edge)group.items.get(i);
                        // Pinned edges contribute no expansions to the group.
                        if (!this.getContext().getConfig().isPinned( item, graph)) {
                            Slot slot = state.getRegistry().getOrCreate( item);
                            // A slot may have no bucket yet, in which case the edge adds nothing.
                            if (slot != null && slot.bucket != null) {
                                Guard work = 
                                    slot.bucket.getNodes();
                                for (int k = 0; k < work.size(); ++k) {
                                    Expansion work_item = 
                                        (Expansion)work.get(k);
                                    // Expansions whose constraint lists this edge's target are
                                    // left out; addMember further drops those with a null domain
                                    // and duplicates.
                                    if (!this.isExcluded( work_item.getConstraint(), 
                                        item.getTarget())) {
                                        group.addMember( work_item);
                                    }
                                    if (sharedBuffer != null) break;
                                }
                            }
                        }
                    }
                    group.done = true;
                }
                if (sharedBuffer != null) return;
            }
        }
    }

    /**
     * Checks if target node is in one of the exclusion lists of the source constraint.
     * 
     * @param source Source constraint
     * @param target Target node
     * @return true if target should be excluded
     */
    private boolean isExcluded(Constraint source, Node2 target) {
        // Both the node list and the edge list of the constraint are searched for the target; a
        // null list counts as no match.
        List exclusionRules = Constraint.getNodes(source);
        if (exclusionRules != null && exclusionRules.contains( target)) {
            return true;
        }
        List groupRules = Constraint.getEdges(source);
        return groupRules != null && groupRules.contains( target);
    }

    /**
     * Establishes the current group and clears the caches if it has changed.
     * 
     * @param state state being entered
     */
    @Override
    protected void onEnter(SearchState state) {
        super.onEnter(state);
        if (!this.enabled) return;
        // Find the group of the state's edge
        this.currentGroup = (Group)this.edgeMap.get( state.getEdge());
        // Invalidate caches if group has changed
        if (this.previousGroup == null || !this.previousGroup.equals( this.currentGroup)) {
            this.clearCaches();
        }
        // Update the group's previous reference
        this.previousGroup = this.currentGroup;
    }

    private void clearCaches() {
        this.replacements.clear();
        this.membersByBucket.clear();
    }

    /**
     * Adjusts the expansions of the current group.
     *
     * @param state state being visited
     */
    @Override
    protected void onVisit(SearchState state) {
        if (!this.enabled) return;
        // Ungrouped edges have nothing to adjust.
        if (this.currentGroup == null) return;
        this.adjustWeights( state);
    }

    /**
     * Writes the replacements into the buckets of the groups of the state's edges,
     * propagates their domains and merges candidates with matching expansions.
     * 
     * @param state state being left
     */
    @Override
    protected void onLeave(SearchState state) {
        if (!this.enabled) return;
        // The order matters: assignWeights uses the copies gatherNodes recorded during visits, and
        // propagateWeights sets domains before mergeCandidates compares them.
        List<Object> groups = this.collectGroups( state);
        this.assignWeights( groups);
        this.propagateWeights( groups);
        this.mergeCandidates( state, groups);
    }

    private List<Object> collectGroups(SearchState state) {
        Collection groupSet = new HashSet();
        ArrayList processedGroups = new ArrayList(2);
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        EdgeIterator ei = state.getEdges();
        while (ei.ok()) {
            Edge edge = ei.edge();
            // Deduplicates groups the same way setState does, keeping first-seen order.
            if (this.edgeMap != null && this.edgeMap.get( edge) != null && 
                groupSet.add( this.edgeMap.get( edge))) {
                processedGroups.add( this.edgeMap.get( edge));
            }
            ei.next();
            if (sharedBuffer != null) break;
        }
        return processedGroups;
    }

    private void assignWeights(List<Object> groups) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        
        for (Object value : groups) {
            Group group = (Group)value;
            for (int i = 0, size = group.items.size(); i < size; ++i) {
                Edge edge = (Edge)group.items.get( i);
                Bucket weight = this.getState().getBucket( edge);
                // Only buckets in which gatherNodes recorded copies need rewriting.
                if (weight != null && this.membersByBucket.containsKey( weight)) {
                    Iterator p = ((List)this.membersByBucket.get( weight)).iterator();
                    while (p.hasNext()) {
                        Expansion wa = (Expansion)p.next();
                        Expansion wb = 
                            (Expansion)this.replacements.get( wa);
                        // Each recorded copy is replaced at its index by the expansion it was made
                        // from. For bucket [e0, c1, e2] with c1 a copy of o1, the result is [e0,
                        // o1, e2].
                        int ndx = weight.indexOf( wa);
                        weight.setNode( ndx, wb);
                        if (sharedBuffer != null) break;
                        // The last node has no successor; otherwise the next node's previous link
                        // is moved to the restored expansion so the chain stays consistent, here
                        // e2.previous = o1.
                        if (weight.size() <= ndx + 1) continue;
                        weight.getNode( ndx + 1).setPrevious( wb);
                    }
                }
                if (sharedBuffer == null) continue;
                return;
            }
        }
    }

    private void propagateWeights(List<Object> groups) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        
        for (Object value : groups) {
            Group group = (Group)value;
            if (!group.memberList.isEmpty()) {
                Iterator i = group.memberList.iterator();
                while (i.hasNext()) {
                    Expansion member = (Expansion)i.next();
                    // Only members that are copies have an entry; their domain is written onto the
                    // original they stand for.
                    if (this.replacements.containsKey( member)) {
                        // Update source in place
                        ((Expansion)this.replacements.get( member)).setDomain( member.getDomain());
                    }
                    if (sharedBuffer == null) continue;
                    break;
                }
            }
            if (sharedBuffer != null) break;
        }
    }

    private void mergeCandidates(SearchState state, List<Object> groups) {
        // Handed to every SearchFrame built for clustering.
        final Grid owner = this.getContext().getConfig().getLabelCalculator();
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        Iterator itGroups = groups.iterator();
        while (itGroups.hasNext()) {
            Group group = (Group)itGroups.next();
            ArrayList work = 
                new ArrayList(group.items.size());
            for (int i = 0; i < group.items.size(); ++i) {
                Edge edge = (Edge)group.items.get( i);
                Bucket dst = state.getBucket( edge);
                if (sharedBuffer != null) return;
                // When the state holds no bucket for the edge, the registry's direct bucket is
                // used; edges with neither take no part.
                if (dst == null) {
                    dst = state.getRegistry().getDirect( edge);
                }
                if (dst != null) {
                    work.add( 
                        new Candidate( this, 
                        edge, dst));
                }
            }
            // Each round takes the first remaining candidate's first expansion as root and gathers
            // every candidate that matches it. A match is equality, or the same constraint with
            // the identical alignment reference; when the alignment is non-null, the domains must
            // also be approximately equal.
            while (!work.isEmpty()) {
                Expansion root = null;
                ArrayList subset = new ArrayList( work.size());
                ArrayList finished = new ArrayList( work.size());
                // Collect the candidates whose first expansion matches the first candidate's
                for (int ndx = 0; ndx < work.size(); ++ndx) {
                    Candidate candidate = (Candidate)work.get( ndx);
                    Expansion check = candidate.bucket.getNode( 0);
                    if (root == null) {
                        root = check;
                        subset.add( 
                            candidate);
                        finished.add( 
                            state.getRegistry().getOrCreate( candidate.edge));
                    } else if (root.equals( check) || 
                        root.getConstraint().equals( check.getConstraint()) && 
                        root.getAlignment() == check.getAlignment() && (root.getAlignment() == null || 
                        root.getDomain().approxEquals( check.getDomain()))) {
                        finished.add( 
                            state.getRegistry().getOrCreate( candidate.edge));
                        subset.add( 
                            candidate);
                    }
                }
                // Clustering needs at least two slots; a lone candidate is simply removed.
                if (finished.size() > 1) {
                    Guard processingList = new Guard();
                    processingList.add( new SearchFrame( finished, 
                        0, owner ));
                    // Worklist: each frame's buildClusters yields child frames, which are appended
                    // until none remain.
                    while (!processingList.isEmpty()) {
                        SearchFrame node = (SearchFrame)processingList.remove( 0);
                        Guard next = node.buildClusters();
                        if (next.size() > 0) {
                            processingList.appendList( next);
                        }
                    }
                }
                // The root candidate is always in subset, so every round shrinks work and the loop
                // ends. For work [A, B, C] with B matching A, round one takes [A, B] and round two
                // takes [C] alone.
                if (work.size() == subset.size()) {
                    work.clear();
                } else {
                    work.removeAll( subset);
                }
            }
            if (sharedBuffer != null) {
                break;
            }
        }
    }
    /**
     * Penalizes expansions that are not members of the current group.
     *
     * @param edge the expansion being evaluated
     * @return penalty value
     */
    @Override
    protected double computePenalty( Expansion edge) {
        // Members cost nothing, and so does every expansion when the group has collected none.
        // Otherwise, while grouping is active, a non-member costs the goal radius: with members
        // {m1, m2}, x pays the radius and m1 pays 0.
        if (this.currentGroup != null && this.getState().isGroupingActive() &&
            !this.currentGroup.memberList.isEmpty() && 
            !this.currentGroup.memberSet.contains( 
            edge)) {
            return this.getState().getConfig().getPenaltySettings().getGoalRadius();
        }
        return 0.0;
    }

    /**
     * Adds the members of the current group to the given list.
     *
     * @param g is a List of Items where member Items will be added.
     */
    @Override
    protected void collectItems(List<Object> g) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        // Members are offered only when the search's current source is the source of the state's
        // edge, which is the node the group shares.
        if (this.enabled && this.currentGroup != null && 
            this.getState().getCurrent().getSource() == this.getState().getEdge().getSource()) {
            Iterator ls = this.currentGroup.memberList.iterator();
            while (ls.hasNext()) {
                Expansion w = (Expansion)ls.next();
                // Members whose constraint is closed or blocked are held back; a missing listener
                // blocks nothing.
                if (!this.getState().isClosed( w.getConstraint()) && 
                    (this.getState().getListener() == null
                        || !this.getState().getListener().isBlocked( w.getConstraint()))) {
                    // The mark is cleared before the member is handed to the caller's list.
                    w.marked = false;
                    g.add( w);
                }
                if (sharedBuffer == null) continue;
                break;
            }
        }
    }

    private void adjustWeights(final SearchState state) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        // Get the bucket of the state's edge
        final Bucket current = state.getBucket( state.getEdge());
        // Without a bucket for the state's edge, the current group is left as it is.
        if (current == null) return;

        final List process = new ArrayList( current.size()); // Expansions to examine.
        final HashMap progressMap = new HashMap<>(); // Examined expansion to the expansion in the bucket.
        // Fills process with bucket expansions resolved to their originals, and progressMap with
        // each resolved expansion mapped to the bucket entry it came from.
        this.gatherNodes( state, process, progressMap);

        for (int i = 0; i < process.size(); ++i) {
            Expansion wa = (Expansion)process.get( i);
            Expansion wb = (Expansion)progressMap.get( wa);
            // Get the domain to use for the placeholder
            LaneLink entry = 
                this.findValue( state.getEdge(), current, wa);
            // the way's first expansion has no link
            Domain e = entry != null ? entry.endEdge() : null;

            // Keep the expansion if its domain fits, else replace it by a copy with the link's domain.
            if (e == null || e.approxEquals( wb.getDomain())) {
                // The bucket's own entry stays a member as it is.
                this.currentGroup.addMember( wb);
            } else {

                // The copy is taken from the resolved original and keyed to it in replacements, so
                // later visits and assignWeights can map it back.
                Expansion wc = new Expansion( wa);
                wc.setDomain( e);
                this.replacements.put( wc, wa);
                // The copy takes the bucket entry's place in the group, so computePenalty and
                // collectItems see the copy instead.
                this.currentGroup.removeMember( wb);
                this.currentGroup.addMember( wc);
            }
            if (sharedBuffer == null) continue;
            break;
        }
    }

    /**
     * Tries a direct link first, then looks through this bucket's recorded entries for a copy of
     * original.
     */
    private LaneLink findValue(Edge edge, Bucket bucket, Expansion original) {
        Slot slot = this.getState().getRegistry().getOrCreate( edge);
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        // A link stored directly for the original is preferred.
        LaneLink entry = slot.getLink( original);

        if (entry != null) {
            return entry;
        }
        // Look the link up through a replacement of the expansion
        if (!this.membersByBucket.containsKey( bucket)) {
            return null;
        }
        Iterator it = ((List)this.membersByBucket.get( bucket)).iterator();
        while (it.hasNext()) {
            Expansion copy = (Expansion)it.next();
            // Every recorded copy has a replacements entry, because gatherNodes records only keys
            // of that map and both caches are cleared together, so this lookup is not null.
            if (this.replacements.get( copy).equals( original)) {
                return slot.getLink( copy);
            }
            if (sharedBuffer == null) continue;
            break;
        }
        return null;
    }

    private void gatherNodes(SearchState state, List<Object> paths, HashMap cache) {
        final SlotNode[] sharedBuffer = SearchStage.getSharedBuffers();
        // Get the bucket of the state's edge
        final Bucket current = state.getBucket( state.getEdge());
        if (current == null) return;

        for (int x = 0, y = current.size(); x < y; ++x) {
            Expansion wa = current.getNode( x);
            // Every bucket expansion's cost is reset, including those skipped below.
            wa.setCost( 0.0);
            Constraint edge = wa.getConstraint();
            // Skip blocked and closed constraints.
            if (!state.getListener().isBlocked( edge) && !state.isClosed( edge)) {
                // A copy found in the bucket is resolved to the expansion it was made from.
                Expansion wb = this.replacements.containsKey( wa) ? 
                    (Expansion)this.replacements.get( wa) : wa;
                // Remember the replacements found in this bucket.
                if (wa != wb) {
                    // Copies are listed per bucket so that assignWeights and findValue can find
                    // them.
                    List mb = (List)this.membersByBucket.get( current);
                    if (mb == null) {
                        mb = new ArrayList( 3);
                        this.membersByBucket.put( current, mb);
                    }
                    mb.add( wa);
                }
                // Maps the resolved expansion back to the bucket entry so adjustWeights can
                // compare domains against the entry.
                cache.put( wb, wa);
                paths.add( wb);
            }
            if (sharedBuffer != null) break;
        }
    }

    /**
     * Holds the grouped edges in items. It keeps members twice, in a set for lookups and a list
     * for order, and both change only through addMember and removeMember. It also carries the
     * shared score and the done flag used by setState.
     */
    static final class Group {
        private final Node2 key;
        private final Object target;
        private final boolean reversed;
        final ArrayList items;
        final HashSet memberSet;
        final List<Object> memberList;
        boolean done;
        double score;

        Group(Node2 node, Object domain, boolean direction) {
            this.key = node;
            this.target = domain;
            this.reversed = direction;
            this.items = new ArrayList( 5);
            this.memberSet = new HashSet();
            this.memberList = new Guard();
        }

        /**
         * Rejects expansions with no domain and duplicates; the list gains an entry only when the
         * set did.
         */
        public final boolean addMember(Expansion expansion) {
            if (expansion.getDomain() == null) {
                return false;
            }
            boolean result = this.memberSet.add( expansion);
            if (result) {
                this.memberList.add( expansion);
            }
            return result;
        }

        /**
         * Removes from the list only what the set held, keeping both in step.
         */
        public final boolean removeMember(Expansion expansion) {
            boolean result = this.memberSet.remove( expansion);
            if (result) {
                this.memberList.remove( expansion);
            }
            return result;
        }

        public final ArrayList getItems() {
            return this.items;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || this.getClass() != obj.getClass()) return false;
            Group groupB = (Group)obj;
            if (this.reversed != groupB.reversed) return false;
            if (this.target != null ? !this.target.equals( groupB.target) : 
                groupB.target != null) return false;
            if (this.key != null ? !this.key.equals( groupB.key) : 
                groupB.key != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal groups hash alike in
            // buildGroups' map.
            int result = this.key != null ? this.key.hashCode() : 0;
            result = 31 * result + (this.target != null ? this.target.hashCode() : 0);
            result = 31 * result + (this.reversed ? 1 : 0);
            return result;
        }
    }

    /**
     * Reads and writes of the bend penalty go to the score shared by the group; every other property
     * forwards to the edge's own node state.
     */
    private static class DelegatingNode extends NodeState {
        /**
         * Unwrapped node state, kept apart from the group score; setState reads its bend penalty
         * to compute the score.
         */
        final NodeState delegate;
        private final Group group;
        private final GroupingStage owner;

        /**
         * Needs edgeMap to hold the edge's group already; otherwise group is null and getBendPenalty
         * throws.
         */
        DelegatingNode(GroupingStage stage, NodeState state, Edge edge) {
            this.owner = stage;
            this.delegate = state;
            this.group = (Group)stage.edgeMap.get( 
                edge);
        }

        @Override
        public double getBendPenalty() {
            return this.group.score; // shared across all members
        }

        @Override
        public void setBendPenalty(double value) {
            // Writing through any member's wrapper changes the penalty seen by all edges of the
            // group.
            this.group.score = value;
        }

        @Override
        public double getCrossingPenalty() {
            return this.delegate.getCrossingPenalty();
        }

        @Override
        public void setCrossingPenalty(double value) {
            this.delegate.setCrossingPenalty( value);
        }

        @Override
        public double getShiftPenalty() {
            return this.delegate.getShiftPenalty();
        }

        @Override
        public void setShiftPenalty(double value) {
            this.delegate.setShiftPenalty( value);
        }

        @Override
        public double getReversalPenalty() {
            return this.delegate.getReversalPenalty();
        }

        @Override
        public void setReversalPenalty(double value) {
            this.delegate.setReversalPenalty( value);
        }

        @Override
        @Nonnull
        public Owner getAssignmentMode() {
            return this.delegate.getAssignmentMode();
        }

        @Override
        public void setAssignmentMode(@Nonnull Owner parent) {
            this.delegate.setAssignmentMode( parent);
        }

        @Override
        @Nonnull
        public RoutingStyle getRoutingStyle() {
            return this.delegate.getRoutingStyle();
        }

        @Override
        public void setRoutingStyle(@Nonnull RoutingStyle range) {
            this.delegate.setRoutingStyle( range);
        }

        @Override
        public boolean isStrictMode() {
            return this.delegate.isStrictMode();
        }

        @Override
        public void setStrictMode(boolean fixed) {
            this.delegate.setStrictMode( fixed);
        }

        @Override
        public boolean isCurvedLinks() {
            return this.delegate.isCurvedLinks();
        }

        @Override
        public void setCurvedLinks(boolean active) {
            this.delegate.setCurvedLinks( active);
        }

        @Override
        public double getUturnSymmetry() {
            return this.delegate.getUturnSymmetry();
        }

        @Override
        public void setUturnSymmetry(double cost) {
            this.delegate.setUturnSymmetry( cost);
        }

        @Override
        @Nonnull
        public Link getCurveStyleStart() {
            return this.delegate.getCurveStyleStart();
        }

        @Override
        public void setCurveStyleStart(@Nonnull Link link) {
            this.delegate.setCurveStyleStart( link);
        }

        @Override
        @Nonnull
        public Link getCurveStyleEnd() {
            return this.delegate.getCurveStyleEnd();
        }

        @Override
        public void setCurveStyleEnd(@Nonnull Link link) {
            this.delegate.setCurveStyleEnd( link);
        }

        @Override
        @Nonnull
        public RouteMode getRoutingPolicy() {
            return this.delegate.getRoutingPolicy();
        }

        @Override
        public void setRoutingPolicy(@Nonnull RouteMode kind) {
            this.delegate.setRoutingPolicy( kind);
        }

        @Override
        public double getOctilinearSegmentLength() {
            return this.delegate.getOctilinearSegmentLength();
        }

        @Override
        public void setOctilinearSegmentLength(double margin) {
            this.delegate.setOctilinearSegmentLength( margin);
        }

        @Override
        public double getOctilinearSegmentRatio() {
            return this.delegate.getOctilinearSegmentRatio();
        }

        @Override
        public void setOctilinearSegmentRatio(double slack) {
            this.delegate.setOctilinearSegmentRatio( slack);
        }

        @Override
        public CostWeights getPenaltySettings() {
            return this.delegate.getPenaltySettings();
        }

        @Override
        public void setPenaltySettings(CostWeights data) {
            this.delegate.setPenaltySettings( data);
        }

        @Override
        public boolean isRoundTrip() {
            return this.delegate.isRoundTrip();
        }

        @Override
        public void setRoundTrip(boolean visible) {
            this.delegate.setRoundTrip( visible);
        }

        @Override
        public List<Object> getObstacles() {
            return this.delegate.getObstacles();
        }

        @Override
        public void setObstacles(List<Object> path) {
            this.delegate.setObstacles( path);
        }
    }

    /**
     * Pairs a grouped edge with the bucket whose first expansion mergeCandidates uses to match
     * edges.
     */
    private static class Candidate {
        Edge edge;
        Bucket bucket;
        private final GroupingStage owner;

        public Candidate(GroupingStage stage, Edge e, Bucket p) {
            this.owner = stage;
            this.edge = e;
            this.bucket = p;
        }
    }
}
