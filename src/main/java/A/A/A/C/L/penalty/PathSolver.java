/*
 * Finds a route between start and goal constraints for the listener held by a PathSearch, in two
 * stages driven by solve. First, search runs a lane-by-lane search that either settles the request
 * or fails. On failure, constraints are flood-filled into groups that share an Integer value. The
 * groups become nodes of a graph with 0/1 edge costs, and the cheapest group paths are reported to
 * the listener with stepwise costs. The values map, the payload-set cache in edgeSets and the
 * group graph persist across solve calls and are discarded only when the penalty settings change.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;
import app.layout.EdgeRoute;
import app.layout.SpanProvider;
import app.graph2.AttributeMap;
import app.graph2.Candidate;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.SlotNode;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches a path between the listener's start and goal constraints over a
 * graph of constraint groups whose edges carry penalty-derived costs.
 */
class PathSolver {
    /**
     * Supplies the engine and model that computeWeights consults when deciding whether a node
     * payload counts toward the time limit.
     */
    private final SearchContext owner;
    /**
     * Routing state that gives each constraint's neighbouring lanes and related path nodes; every
     * traversal here walks it.
     */
    private final LineLayout graph;
    /**
     * Incremented for each unblocked neighbour that search examines and passed to the expander; it
     * is never reset, so it keeps growing across solve calls.
     */
    private int changeCount;
    /**
     * Search served by the current solve call; search, findRoots and the candidate-gathering steps
     * all read it.
     */
    private PathSearch currentState;
    /**
     * Maps each constraint to its group value, which is the Integer rank of the constraint that
     * seeded its group in expand; an absent entry means the constraint is not yet grouped.
     */
    private HashMap values;
    /**
     * Integer cost per group-graph edge: 1 when the edge enters a group whose flag marks it
     * weighted, else 0.
     */
    private EdgeMap costs;
    /**
     * Group value to group node.
     */
    private AttributeMap nodeMap;
    /**
     * Group node to the Guard of constraints that share its value.
     */
    private NodeMap groups;
    /**
     * Group graph built by initialize, with edges in both directions between groups whose members
     * are lane neighbours.
     */
    private Graph tree;
    /**
     * Constraint to the set of payloads that made it weighted, filled by computeWeights the first
     * time it sees the constraint; an empty set means unweighted.
     */
    private HashMap edgeSets;
    /**
     * Penalty settings of the previous solve, compared by metricsChanged to decide whether the
     * caches are stale.
     */
    private CostWeights metrics;
    /**
     * Starts true so that the first failing solve builds the group graph, because metricsChanged
     * reports no change while metrics is still null.
     */
    private boolean needsRebuild = true;

    /**
     * Only the routing state is taken from the context here; the metrics and the group graph are
     * set up lazily by solve.
     */
    PathSolver(SearchContext context) {
        owner = context;
        graph = context.getConfig().getRoutingState();
        edgeSets = new HashMap();
        values = new HashMap();
    }

    void solve(PathSearch state) {
        currentState = state;
        Listener2 listener = state.getListener();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        CostWeights newMetrics = state.getSearchState().getConfig().getPenaltySettings();
        // A change in any compared setting invalidates both caches, because payload sets and group
        // values depend on which payload kinds count as weighted.
        if (metricsChanged(newMetrics)) {
            edgeSets = new HashMap();
            clearValues();
            needsRebuild = true;
        }

        // Metrics must be stored before search runs, because computeWeights reads them.
        metrics = newMetrics;
        // A true result means search settled the request itself (it reached a target or had
        // nothing to do), so the group stage is skipped.
        boolean found = search(true);
        listener.setFound(found);
        if (found) {
            return;
        }

        // The group graph is reused while the metrics stay unchanged; findRoots also fills values,
        // which later search calls read through getValue.
        if (needsRebuild) {
            Guard roots = findRoots();
            initialize(roots);
            needsRebuild = false;
        }

        // Start and goal were set on the listener during search; their group values map them to
        // group nodes.
        Object startValue = getValue(listener.getStart());
        Object goalValue = getValue(listener.getGoal());
        app.graph2.Node2 startNode = (app.graph2.Node2) nodeMap.get(startValue);
        app.graph2.Node2 goalNode = (app.graph2.Node2) nodeMap.get(goalValue);
        List selectedGuards = new ArrayList();
        int bestCost = Integer.MAX_VALUE;

        // Requests up to 10 routes between the two groups over the 0/1 edge costs.
        Cursor2 cursor = Candidate.solveRouteList(tree, costs, startNode, goalNode, 10);

        // keeps the cheapest paths; stops at the first one that costs more
        while (cursor.hasNext()) {
            ElementSet path = (ElementSet) cursor.current();
            int totalCost = 0;
            if (buffers != null) {
                return;
            }

            EdgeIterator edgeIt = path.newIterator();
            while (edgeIt.hasNext()) {
                totalCost += costs.readInt(edgeIt.edge());
                edgeIt.advance();
                if (buffers != null)
                    break;
            }

            // bestCost starts at Integer.MAX_VALUE, so the first path is always kept; each later
            // path costing no more than the last kept one is kept too and becomes the new bar,
            // e.g. costs 2, 2, 3 keep the first two.
            if (totalCost > bestCost) break;
            bestCost = totalCost;
            selectedGuards.add(path);
            cursor.advance();
            if (buffers != null) break;
        }

        for (Iterator selectedIterator = selectedGuards.iterator(); selectedIterator.hasNext(); ) {
            ElementSet path = (ElementSet) selectedIterator.next();

            // Each pair of intermediate groups shares one cost level, counting down to the goal's
            // 0. Example with 4 edges: remaining is 2 for the start, then 1; the first two targets
            // get 1, the third gets 0, and the fourth target is the goal and is skipped.
            int remaining = path.size() / 2;
            listener.setCost(getValue(listener.getStart()), remaining);
            listener.setCost(getValue(listener.getGoal()), 0);
            --remaining;
            boolean toggle = false;

            for (EdgeIterator edgeIt = path.newIterator(); edgeIt.hasNext(); edgeIt.advance()) {
                app.graph2.Node2 node = edgeIt.edge().getTarget();
                if (buffers != null) break;
                if (node != goalNode) {
                    // Every constraint of an intermediate group is marked forward, has its related
                    // payloads recorded forward and gets the current cost level.
                    Iterator members = ((Guard) groups.get(node)).iterator();

                    while (members.hasNext()) {
                        Constraint con = (Constraint) members.next();
                        listener.addForward(con);
                        recordEdges(listener, con, true);
                        listener.setCost(getValue(con), remaining);
                        if (buffers != null)
                            break;
                    }

                    // remaining drops after every second edge, since toggle flips on each edge,
                    // including the one into the goal.
                    if (toggle)
                        --remaining;
                }

                toggle = !toggle;
            }

            if (buffers == null)
                continue;
            break;
        }
    }

    /**
     * Returns null for constraints not yet assigned to a group.
     */
    Object getValue(Constraint con) {
        return values.get(con);
    }

    private void setValue(Constraint con, Object value) {
        values.put(con, value);
    }

    private void clearValues() {
        values = new HashMap();
    }

    /**
     * Compares exactly the three settings that computeWeights reads; with no previous metrics it
     * reports no change.
     */
    private boolean metricsChanged(CostWeights newMetrics) {
        if (metrics != null) {
            if (newMetrics.getTimeLimit() != metrics.getTimeLimit())
                return true;
            if (newMetrics.getSteerCost() != metrics.getSteerCost())
                return true;
            if (newMetrics.getAccelCost() != metrics.getAccelCost()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds costs, nodeMap, groups and tree from scratch from the constraints findRoots
     * returned, so it must run after findRoots has assigned their values.
     */
    private void initialize(Guard roots) {
        costs = Factory.createSourceProperty();
        nodeMap = Factory.createHashMapWritable();
        groups = Factory.createSourceReadable();
        tree = new Graph();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        NodeMap nodeFlags = Factory.createSourceReadable();
        Iterator it = roots.iterator();

        // one tree node per distinct value, grouping the constraints that share it
        while (it.hasNext()) {
            Constraint con = (Constraint) it.next();
            Object value = getValue(con);
            app.graph2.Node2 node2 = (app.graph2.Node2) nodeMap.get(value);

            if (node2 == null) {
                node2 = tree.addNode();
                nodeMap.put(value, node2);
                Guard members = new Guard();
                groups.put(node2, members);
                members.add(con);
                // A group's flag comes from its first member only; expand lets only constraints of
                // the same weighted-ness share a value, so the first member stands for the group.
                nodeFlags.setFlag(node2, isConstrained(con));
            } else {
                ((Guard) groups.get(node2)).add(con);
            }

            if (buffers != null) break;
        }

        NodeIterator nodeIt = tree.nodeIterator();

        // connects groups whose constraints are neighbours
        while (nodeIt.hasNext()) {
            app.graph2.Node2 node = nodeIt.node();
            Guard members = (Guard) groups.get(node);
            // Within one group, each neighbouring value is handled once, and neighbours carrying
            // the member's own value are ignored.
            HashSet set1 = new HashSet();
            Iterator memberIt = members.iterator();

            while (true) {
                if (!memberIt.hasNext()) {
                    break;
                }
                Constraint con = (Constraint) memberIt.next();
                Iterator it2 = graph.listLanes(con).iterator();

                while (it2.hasNext()) {
                    Object o2 = getValue((Constraint) it2.next());

                    if (set1.add(o2) && !getValue(con).equals(o2)) {
                        app.graph2.Node2 node2 = (app.graph2.Node2) nodeMap.get(o2);

                        // Both directions are added together so routes through the group graph can
                        // run either way.
                        if (node2.findEntry(node) == null) {
                            tree.addEdge(node, node2);
                            tree.addEdge(node2, node);
                        }
                    }

                    if (buffers != null) {
                        break;
                    }
                }

                if (buffers != null) break;
            }

            nodeIt.advance();
        }

        EdgeIterator edgeIt = tree.edgeIterator();
        Edge edge2;

        while (edgeIt.hasNext()) {
            edge2 = edgeIt.edge();

            // Entering a weighted group costs 1 and an unweighted one costs 0, so route totals
            // count the weighted groups crossed; e.g. start, then an unweighted group, then a
            // weighted group, then an unweighted goal, costs 1.
            if (nodeFlags.getFlag(edge2.getTarget())) {
                costs.set(edge2, 1);
                if (buffers != null)
                    costs.set(edge2, 0);
            } else {
                costs.set(edge2, 0);
            }

            edgeIt.advance();

            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * Flood-fills group values outward from the search's first node and returns every constraint
     * that expand reached; constraints left in pending seed further groups.
     */
    private Guard findRoots() {
        Guard result = new Guard();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Constraint con = currentState.getNode(0);
        // caches the payload set of the first constraint
        isConstrained(con);
        setValue(con, Integer.valueOf(con.getRank()));
        Guard pending = new Guard();
        pending.add(con);

        while (!pending.isEmpty()) {
            if (buffers != null) {
                return pending;
            }
            Constraint con1 = (Constraint) pending.pop();
            // A constraint may be pushed several times from different expansions; the null check
            // skips those that got a value in the meantime, while the seed already has a value and
            // is let through by the equals test.
            if (getValue(con1) == null || con.equals(con1))
                expand(result, pending, con1);
            if (buffers != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Grows one group from con1 breadth-first, giving each compatible constraint con1's value;
     * set1 keeps any neighbour from being examined twice within one call.
     */
    private void expand(Guard result, Guard pending, Constraint con1) {
        Guard queue = new Guard();
        HashSet set1 = new HashSet();
        queue.add(con1);
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        set1.add(con1);
        Object value = getValue(con1);

        // A seed without a value takes its own rank as the group value, e.g. rank 7 gives Integer
        // 7 to everything this call absorbs.
        if (value == null) {
            value = Integer.valueOf(con1.getRank());
            setValue(con1, value);
        }

        // spreads the value to neighbours whose payload sets are compatible
        while (!queue.isEmpty()) {
            Constraint con3 = (Constraint) queue.pop();
            result.add(con3);
            boolean cons = isConstrained(con3);
            Iterator iter = graph.listLanes(con3).iterator();

            while (iter.hasNext()) {
                Constraint con4 = (Constraint) iter.next();

                if (!set1.add(con4))
                    continue;
                Object nb = getValue(con4);

                // Neighbours that already carry this value are walked through so the group can
                // extend past them; neighbours with another group's value are left alone.
                if (value.equals(nb)) {
                    queue.add(con4);
                } else if (nb == null) {
                    boolean sc = false;

                    // Two constraints without values are compatible when both are unweighted, or
                    // when both are weighted with equal payload sets; a weighted and an unweighted
                    // constraint never join.
                    if (isConstrained(con4)) {
                        if (cons && hasCommonSet(con3, con4))
                            sc = true;
                    } else if (!cons) {
                        sc = true;
                    }

                    if (sc) {
                        setValue(con4, value);
                        queue.add(con4);
                        if (buffers != null) {
                            pending.add(con4);
                        }
                    } else {
                        // Incompatible neighbours go to pending, where findRoots may later start a
                        // new group from them.
                        pending.add(con4);
                    }
                }

                if (buffers != null) {
                    break;
                }
            }
            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * True when the start or goal payload is a Marker, or when a tracker attribute from the list
     * for true matches the start node, or one from the list for false matches the goal node;
     * search then treats the request as settled.
     */
    private static boolean isSpecialPair(SearchState state) {
        PathNode start = state.getStart();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        PathNode goal = state.getGoal();

        if (isSentinel(start.getPayload()) || isSentinel(goal.getPayload())) {
            return true;
        }

        ClosedSet tracker = state.getTracker();

        for (Attribute attribute : (List<Attribute>) (List) tracker.getAttributes(true)) {
            if (Marker.matches(start.getNode(), attribute)) {
                return true;
            }
            if (buffers != null) {
                break;
            }
        }

        for (Attribute attribute : (List<Attribute>) (List) tracker.getAttributes(false)) {
            if (Marker.matches(goal.getNode(), attribute)) {
                return true;
            }
            if (buffers != null) {
                break;
            }
        }

        return false;
    }

    private static boolean isSentinel(Object obj) {
        return obj instanceof Marker;
    }

    /**
     * Decides whether a step from con1 to con2 is charged. It is false when the payload sets are
     * equal, when con2 has no recorded set, or when every element of con2's set is in con1's. It
     * is true when only con2 has a set, or when con2's set holds an element con1 lacks. Example:
     * {a} to {a,b} is charged; {a,b} to {a} is not.
     */
    private boolean needsSeparation(Constraint con1, Constraint con2) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        boolean flag = true;

        while (true) {
            if (!hasCommonSet(con1, con2)) {
                if (edgeSets.containsKey(con2)) {

                    if (!edgeSets.containsKey(con1)) {
                        break;
                    }
                    Set set1 = (Set) edgeSets.get(con1);

                    Set set2 = (Set) edgeSets.get(con2);

                    for (Iterator iter = set2.iterator(); iter.hasNext(); ) {
                        Object elem = iter.next();

                        if (!set1.contains(elem)) {
                            return true;
                        }

                        if (buffers != null) {
                            return flag;
                        }
                    }
                }
            } else {
                return false;
            }
            flag = false;
            break;
        }

        return flag;
    }

    /**
     * False unless both constraints have a cached payload set; two empty sets count as equal.
     */
    private boolean hasCommonSet(Constraint con1, Constraint con2) {
        return edgeSets.containsKey(con1) && edgeSets.containsKey(con2) ? sameElements((Set) edgeSets.get(con1), (Set) edgeSets.get(con2)) : false;
    }

    /**
     * Equal sizes plus containment of every set1 element in set2 prove the sets are equal.
     */
    private static boolean sameElements(Set<Object> set1, Set<Object> set2) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();

        if (set1.size() != set2.size()) {
            return false;
        } else {
            for (Iterator iter = set1.iterator(); iter.hasNext(); ) {
                Object elem = iter.next();
                boolean flag = set2.contains(elem);

                if (!flag) return false;

                if (buffers != null)
                    return flag;
            }

            return true;
        }
    }

    /**
     * Searches from the side nodes toward the targets picked by gatherCandidates, setting the
     * listener's goal and start along the way. Returns true when nothing more is needed here: the
     * search is finished, the pair is special, there are no targets, the options are done, nothing
     * is reachable, or a target was reached. Returns false only when the queue runs dry.
     */
    private boolean search(boolean isForward) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Listener2 listener = currentState.getListener();
        if (currentState.getSearchState().isFinished())
            return true;
        if (isSpecialPair(currentState.getSearchState()))
            return true;

        boolean[] hasPartition = new boolean[1];
        HashSet set0 = new HashSet();
        Guard targets = gatherCandidates(isForward, hasPartition, set0);

        if (targets.isEmpty())
            return true;

        // The first target becomes the listener's goal before any searching, so solve can look up
        // its group even when search fails.
        listener.setGoal((Constraint) targets.get(0));
        if (currentState.getOptions().isDone())
            return true;
        Constraint startCon = Constraint.fromPath(targets);
        AttributeMap priorities = Factory.createHashMapWritable();
        SearchQueue queue = new SearchQueue();
        HashSet set1 = null;

        // Only targets found directly, without the weighted fallback, contribute their group
        // values; reaching a constraint with one of these values counts as reaching a target.
        if (hasPartition[0]) {
            set1 = new HashSet();

            for (int i = 0; i < targets.size(); ++i) {
                Object obj = getValue((Constraint) targets.get(i));

                if (obj != null)
                    set1.add(obj);

                if (buffers != null) {
                    break;
                }
            }
        }

        Guard reached = new Guard();
        HashSet set2 = new HashSet();
        collectCandidates(queue, startCon, set2, reached, isForward);

        if (reached.isEmpty())
            return true;

        // The first seeded neighbour becomes the listener's start; solve later maps it to its
        // group.
        listener.setStart((Constraint) reached.get(0));
        boolean afterSep = false;

        while (true) {
            if (queue.isEmpty())
                return false;

            Expansion current = queue.pop();
            if (buffers != null) {
                return afterSep;
            }

            // afterSep turns true at the first unweighted constraint taken from the queue and then
            // stays true; from that point weighted neighbours are no longer queued.
            if (!afterSep)
                afterSep = !isConstrained(current.getConstraint());
            List list1;

            // When the expander can expand, the current expansion is aligned with its predecessor
            // and offered every constraint reached so far, tagged with changeCount.
            if (isForward && currentState.getExpander().canExpand(currentState, true)) {

                current.setAlignment(AttributeKeys.alignmentBetween(current.getPrevious(), current.getConstraint()));
                list1 = new ArrayList(reached.size());

                for (int i = 0; i < reached.size(); ++i) {
                    ((ArrayList) list1).add(new Expansion((Constraint) reached.get(i)));

                    if (buffers != null) {
                        break;
                    }
                }

                currentState.getExpander().expand(current, null, list1, null, currentState, null, new int[]{0}, changeCount, true);
            }

            list1 = graph.listLanes(current.getConstraint());

            Iterator iter = list1.iterator();

            while (iter.hasNext()) {
                Constraint nextCon = (Constraint) iter.next();

                if (isForward ? currentState.isForwardBlocked(nextCon) : currentState.isBackwardBlocked(nextCon))
                    continue;

                // changeCount counts every unblocked neighbour examined, including ones seen
                // before.
                ++changeCount;
                if (set2.add(nextCon)) {
                    reached.add(nextCon);
                    // set0 holds the targets, so meeting one ends the search successfully, after
                    // the expander has been given the final step.
                    if (set0.contains(nextCon)) {
                        if (isForward && currentState.getExpander().canExpand(currentState, true)) {

                            Expansion last = new Expansion(nextCon);
                            last.setPrevious(current);
                            last.setAlignment(AttributeKeys.alignmentBetween(current, last.getConstraint()));
                            currentState.getExpander().expand(last, null, null, null, currentState, null, new int[]{0}, changeCount, true);
                        }

                        return true;
                    }

                    if (set1 != null) {
                        Object val = getValue(nextCon);

                        // When targets have values, neighbours without a value are skipped, and
                        // neighbours with a value either end the search (on a match) or are
                        // skipped. When targets have no values, neighbours with a value are
                        // skipped and those without one go on to be queued.
                        if ((val == null && !set1.isEmpty()) || (val != null && set1.isEmpty())) {
                            continue;
                        }

                        if (val != null) {
                            if (set1.contains(val)) {
                                return true;
                            }
                            continue;
                        }
                    }

                    if (!afterSep || !isConstrained(nextCon)) {
                        Expansion next = new Expansion(nextCon);
                        next.setPrevious(current);
                        // Priority is the distance to startCon, the constraint built from the
                        // targets.
                        queue.push(next, distance(startCon, nextCon));
                    }
                }

                if (buffers != null) {
                    break;
                }
            }

            if (buffers != null) {
                break;
            }
        }

        return false;
    }

    /**
     * Seeds the queue with every unblocked, not yet seen neighbour of each side node, each linked
     * to an Expansion of its source so the first step can be aligned; set2 and reached record
     * them.
     */
    private void collectCandidates(SearchQueue queue, Constraint startCon, HashSet set2, Guard reached, boolean isForward) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();

        label:
        for (int i = 0; i < (isForward ? currentState.getGoalCount() : currentState.getStartCount()); ++i) {
            Constraint source = isForward ? currentState.getNode(i) : currentState.getSideNode(i);

            for (Iterator iter = graph.listLanes(source).iterator(); iter.hasNext(); ) {

                Constraint nextCon = (Constraint) iter.next();

                boolean isBlocked = isForward ? currentState.isForwardBlocked(nextCon) : currentState.isBackwardBlocked(nextCon);
                if (set2.contains(nextCon) || isBlocked) {
                    if (buffers != null)
                        break label;
                    continue;
                }
                Expansion next = new Expansion(nextCon);
                Expansion parent = new Expansion(source);
                next.setPrevious(parent);
                queue.push(next, distance(startCon, nextCon));

                set2.add(nextCon);
                reached.add(nextCon);
                if (buffers != null) {
                    break label;
                }
            }
            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * Passes on the layout objects behind a constraint's related path nodes: node payloads
     * directly, penalty entries as their edge route and weighted objects as their span provider,
     * skipping null routes and providers; isForward picks the listener's forward or backward list.
     */
    private void recordEdges(Listener2 listener, Constraint con, boolean isForward) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();

        for (Iterator iter = graph.getRelated(con).iterator(); iter.hasNext(); ) {

            Object payload = ((PathNode) iter.next()).getPayload();

            if (payload instanceof app.graph2.Node2) {

                if (isForward) {
                    listener.addForward(payload);
                    if (buffers != null)
                        listener.addBackward(payload);
                } else {
                    listener.addBackward(payload);
                }
            } else if (payload instanceof EdgeLabelProcessor.PenaltyEntry) {
                EdgeRoute route = ((EdgeLabelProcessor.PenaltyEntry) payload).getEdge();
                if (route != null)
                    if (isForward) {
                        listener.addForward(route);
                        if (buffers != null) {
                            listener.addBackward(route);
                        }
                    } else {
                        listener.addBackward(route);
                    }
            } else if (payload instanceof EdgeLabelPartitionLayer.WeightedObject) {
                SpanProvider provider = ((EdgeLabelPartitionLayer.WeightedObject) payload).getSpanOrNull();
                if (provider != null) {
                    if (isForward) {
                        listener.addForward(provider);
                        if (buffers != null) {
                            listener.addBackward(provider);
                        }
                    } else {
                        listener.addBackward(provider);
                    }
                }
            }

            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * Asks the search tracker about the pair key of c1 and c2 in the given direction;
     * gatherCandidates calls it with the direction opposite to the search.
     */
    private boolean checkPair(Constraint c1, Constraint c2, boolean forward) {
        ClosedSet tracker = currentState.getSearchState().getTracker();
        return tracker.check(AttributeKeys.pairKey(c1, c2), forward);
    }

    private static double distance(Constraint c1, Constraint c2) {
        return c2.getPosition().distanceTo(c1.getPosition());
    }

    /**
     * A constraint is weighted when its cached payload set is non-empty. The first query calls
     * computeWeights, which also fills the cache, so later answers come from the set. When all
     * three settings are zero, nothing is cached and the answer is false.
     */
    private boolean isConstrained(Constraint con) {
        if (edgeSets.containsKey(con))
            return !((Set) edgeSets.get(con)).isEmpty();

        return computeWeights(con) != null;
    }

    /**
     * Builds a three-slot penalty vector. Slot 0 holds the time limit if some related node payload
     * is outside the engine and is not a group node. Slot 1 holds the steer cost if a PenaltyEntry
     * is related, and slot 2 the accel cost if a WeightedObject is related. Slots hold the setting
     * itself, not a count: limit 2 with two such nodes and steer 0.5 with one entry give [2, 0.5,
     * 0]. Returns null when no slot was set.
     */
    private double[] computeWeights(Constraint con) {
        double limit = metrics.getTimeLimit();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        double steerCost = metrics.getSteerCost();
        double accelCost = metrics.getAccelCost();

        if (limit == 0.0D && steerCost == 0.0D && accelCost == 0.0D) {
            return null;
        }

        // the payload set is only collected the first time a constraint is seen
        HashSet elemSet;
        if (!edgeSets.containsKey(con)) {
            elemSet = new HashSet();
            edgeSets.put(con, elemSet);

            if (buffers != null) {
                elemSet = null;
            }
        } else {
            elemSet = null;
        }

        double[] ds = new double[3];
        boolean flag = false;
        Iterable pathNodes = graph.getRelated(con);
        Engine engine = owner.getEngine();
        Iterator iter = pathNodes.iterator();

        while (iter.hasNext()) {

            Object payload = ((PathNode) iter.next()).getPayload();
            if (buffers != null) {
                break;
            }

            // A setting of zero or less switches its payload kind off entirely.
            if (limit > 0.0D && payload instanceof app.graph2.Node2 && !engine.containsNode((app.graph2.Node2) payload)) {
                app.graph2.Node2 node = (app.graph2.Node2) payload;
                if (!owner.getModel().isGroupNode(node)) {
                    ds[0] = limit;
                    flag = true;

                    if (elemSet != null) {
                        elemSet.add(node);
                    }
                }
            } else if (steerCost > 0.0D && payload instanceof EdgeLabelProcessor.PenaltyEntry) {
                ds[1] = steerCost;
                flag = true;

                if (elemSet != null) {
                    elemSet.add(payload);
                }
            } else if (accelCost > 0.0D && payload instanceof EdgeLabelPartitionLayer.WeightedObject) {
                ds[2] = accelCost;
                flag = true;
                if (elemSet != null) {
                    elemSet.add(payload);
                }
            }
        }

        return flag ? ds : null;
    }

    /**
     * Sums a constraint's penalty vector and caches the vector in map. A null vector is stored but
     * counts as missing, so it is recomputed on the next call and its weight is 0. With [2, 0.5,
     * 0] the weight is 2.5.
     */
    private double weightOf(Constraint con, Map<Object, Object> map) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        double[] ds = null;

        if (map.get(con) != null) {
            ds = (double[]) map.get(con);

            if (buffers != null) {
                ds = computeWeights(con);
                map.put(con, ds);
            }

        } else {
            ds = computeWeights(con);
            map.put(con, ds);
        }

        double total = 0.0D;

        if (ds != null) {
            for (int i = 0; i < ds.length; ++i) {
                total += ds[i];

                if (buffers != null) {
                    break;
                }
            }
        }

        return total;
    }

    /**
     * Picks the target constraints for search. In the first pass, unblocked neighbours of each
     * side node that are unweighted and confirmed by checkPair become targets at once; all others
     * are deferred. If none qualifies, a weighted graph over the deferred constraints is searched
     * for its cheapest paths, and the constraints on them become targets. hasPartition reports
     * which pass produced them, and set0 receives every target.
     */
    private Guard gatherCandidates(boolean isForward, boolean[] hasPartition, HashSet set0) {
        Guard candidates = new Guard();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        // Assumed true until the fallback pass runs.
        hasPartition[0] = true;
        Guard deferred = new Guard();
        HashSet set1 = new HashSet();
        HashMap map = new HashMap();
        HashSet set2 = new HashSet();

        for (int i = 0; i < (isForward ? currentState.getStartCount() : currentState.getGoalCount()); ++i) {

            Constraint si = isForward ? currentState.getSideNode(i) : currentState.getNode(i);
            Iterator iter = graph.listLanes(si).iterator();

            DONE:
            while (iter.hasNext()) {

                Constraint ti = (Constraint) iter.next();
                boolean blocked = isForward ? currentState.isBackwardBlocked(ti) : currentState.isForwardBlocked(ti);

                if (set0.contains(ti) || blocked) {
                    if (buffers != null)
                        break;
                    continue DONE;
                }

                boolean weighted = weightOf(ti, map) > 0.0D;
                boolean paired = checkPair(si, ti, !isForward);

                // Paired neighbours are remembered so that the fallback can charge the others
                // extra.
                if (paired)
                    set2.add(ti);

                if (!weighted && paired) {
                    set0.add(ti);
                    candidates.add(ti);
                } else if (!set1.contains(ti)) {
                    deferred.add(ti);
                    set1.add(ti);
                    if (buffers != null) {
                        set0.add(ti);
                        candidates.add(ti);
                    }
                }

                if (buffers != null) {
                    break;
                }
            }

            if (buffers != null) {
                break;
            }
        }

        // Direct targets win; the fallback runs only when there are none.
        if (!candidates.isEmpty()) {
            return candidates;
        }

        hasPartition[0] = false;
        Listener2 listener = currentState.getListener();
        AttributeMap nodesByConstraint = Factory.createHashMapWritable();
        NodeMap nodeValues = Factory.createSourceReadable();
        EdgeMap weights = Factory.createSourceProperty();
        Graph searchGraph = new Graph();
        // The returned node is the extra root that buildTree links to constraints lying next to a
        // zero-weight neighbour.
        app.graph2.Node2 root = buildTree(searchGraph, deferred, nodesByConstraint, nodeValues, weights, map, isForward);
        Guard bestPaths = new Guard();
        double bestCost = Double.MAX_VALUE;
        NodeGroup hidden = new NodeGroup(searchGraph);
        Iterator iter2 = deferred.iterator();

        while (iter2.hasNext()) {

            Constraint constraint2 = (Constraint) iter2.next();
            app.graph2.Node2 target = (app.graph2.Node2) nodesByConstraint.get(constraint2);

            // Up to 16 paths are collected per target.
            int pathLimit = 16;
            ElementSet path = Candidate.shortestPathByCostOnly(searchGraph, root, target, true, weights);
            if (buffers != null) {
                break;
            }

            // collects equally cheap paths, hiding each found path before searching again
            PathLoop:
            for (int i = 0; i < pathLimit && !path.isEmpty(); ++i) {

                double cost = pathCost(path, weights);

                // Unpaired targets pay getMaxNodes on top, e.g. a path cost of 3 with a max-nodes
                // setting of 10 becomes 13.
                if (!set2.contains(constraint2))
                    cost += metrics.getMaxNodes();

                // bestCost is shared by all targets: a cheaper path resets bestPaths, an equal one
                // joins it, and a costlier one ends the search for the current target.
                if (cost < bestCost) {
                    bestCost = cost;
                    bestPaths.clear();
                    bestPaths.add(path);
                } else {
                    if (cost != bestCost)
                        break PathLoop;
                    bestPaths.add(path);
                }

                // The found path's edges are removed so that the next search cannot reuse them.
                hidden.removeEdgesFrom(path.edges());
                path = Candidate.shortestPathByCostOnly(searchGraph, root, target, true, weights);
            }

            hidden.flushPending();
        }

        for (Iterator iter3 = bestPaths.iterator(); iter3.hasNext(); ) {

            ElementSet bestPath = (ElementSet) iter3.next();

            for (EdgeIterator edgeIterator = bestPath.newIterator(); edgeIterator.hasNext(); edgeIterator.advance()) {

                Edge edge = edgeIterator.edge();
                // Every edge target maps back to a constraint, since the root only ever has
                // outgoing edges.
                Constraint pathPoint = (Constraint) nodeValues.get(edge.getTarget());

                if (set0.add(pathPoint)) {
                    candidates.add(pathPoint);
                    double[] arr = (double[]) map.get(pathPoint);

                    if (arr != null) {
                        // The listener keeps the largest value seen in each penalty slot.
                        listener.setMaxA(Math.max(listener.getMaxA(), arr[0]));
                        listener.setMaxB(Math.max(listener.getMaxB(), arr[1]));
                        listener.setMaxC(Math.max(listener.getMaxC(), arr[2]));
                    }

                    listener.addNode(pathPoint);
                    // Fallback targets are recorded in the backward direction.
                    recordEdges(listener, pathPoint, false);
                }

                if (buffers != null) {
                    break;
                }
            }

            if (buffers != null) {
                break;
            }
        }
        return candidates;
    }

    /**
     * Sums the double weights that buildTree assigned along the path.
     */
    private double pathCost(ElementSet path, EdgeMap edgeWeights) {
        double total = 0.0D;
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        EdgeIterator iter = path.newIterator();

        while (iter.hasNext()) {
            total += edgeWeights.readDouble(iter.edge());

            if (buffers != null) {
                break;
            }
            iter.advance();
        }

        return total;
    }

    /**
     * Spreads breadth-first from the deferred constraints through weighted neighbours, giving each
     * one a node in searchGraph, and creates one extra node that it returns. A constraint with at
     * least one zero-weight neighbour gets a single edge from the extra node, weighted by the
     * constraint's own weight, so shortest paths from the extra node start next to unweighted
     * space.
     */
    private app.graph2.Node2 buildTree(Graph searchGraph, List<Object> starts, AttributeMap nodesByConstraint, NodeMap map, EdgeMap edgeWeights,
                                       HashMap map2, boolean isForward) {
        Guard queue = new Guard();
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Iterator iter = starts.iterator();

        while (iter.hasNext()) {
            Constraint startCon = (Constraint) iter.next();
            if (nodesByConstraint.get(startCon) == null) {
                app.graph2.Node2 n2 = searchGraph.addNode();
                nodesByConstraint.put(startCon, n2);
                map.put(n2, startCon);
                queue.add(startCon);
            }

            if (buffers != null) {
                break;
            }
        }

        app.graph2.Node2 goalNode = searchGraph.addNode();

        // constraints with a zero-weight neighbour get one edge from the extra node
        while (!queue.isEmpty()) {

            Constraint consInQueue = (Constraint) queue.pop();
            app.graph2.Node2 queueNode = (app.graph2.Node2) nodesByConstraint.get(consInQueue);
            if (buffers != null) {
                return queueNode;
            }
            boolean directEdgePresent = false;

            for (Iterator iter2 = graph.listLanes(consInQueue).iterator(); iter2.hasNext(); ) {

                Constraint consbyExpand = (Constraint) iter2.next();
                // Blocking is checked in the direction opposite to the search, as in
                // gatherCandidates.
                boolean isPossible = isForward ? !currentState.isBackwardBlocked(consbyExpand) : !currentState.isForwardBlocked(consbyExpand);

                if (!isPossible) continue;
                double stepCost = weightOf(consbyExpand, map2);

                if (stepCost == 0.0D) {
                    // directEdgePresent limits this to one edge per constraint, even when a
                    // constraint has several zero-weight neighbours.
                    if (directEdgePresent) continue;
                    edgeWeights.set(searchGraph.addEdge(goalNode, queueNode), weightOf(consInQueue, (Map) map2));
                    directEdgePresent = true;
                } else {

                    app.graph2.Node2 newNode = (app.graph2.Node2) nodesByConstraint.get(consbyExpand);

                    if (newNode == null) {
                        newNode = searchGraph.addNode();
                        nodesByConstraint.put(consbyExpand, newNode);
                        map.put(newNode, consbyExpand);
                        queue.add(consbyExpand);
                    }

                    // Each edge between two weighted constraints is weighted by needsSeparation,
                    // so a step into a constraint costs that constraint's weight only if it brings
                    // payloads the previous one lacks; e.g. a step from {a} to {a,b} costs the
                    // weight of the {a,b} constraint.
                    if (newNode.findEntry(queueNode) == null) {
                        Edge e1 = searchGraph.addEdge(queueNode, newNode);

                        if (needsSeparation(consInQueue, consbyExpand)) {
                            edgeWeights.set(e1, stepCost);
                        }

                        Edge e2 = searchGraph.addEdge(newNode, queueNode);

                        if (needsSeparation(consbyExpand, consInQueue)) {
                            edgeWeights.set(e2, weightOf(consInQueue, (Map) map2));
                        }
                    }
                }

                if (buffers != null) {
                    break;
                }
            }
            if (buffers != null) {
                break;
            }
        }
        return goalNode;
    }
}
