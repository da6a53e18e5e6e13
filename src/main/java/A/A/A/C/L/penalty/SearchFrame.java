/*
 * Resolves one level of a layered grouping of Slot items. buildClusters first has partitionByOwner
 * split the items by the direction of their bundle at this depth and sort each part by interval.
 * mergeSimilar and then linkAcross turn those parts into Cluster objects, merging equal and nested
 * intervals and adding clusters for overlaps. It then maps each slot to the list nodes of the
 * clusters holding it, and repeatedly resolves the cheapest remaining cluster with splitCluster.
 * That step groups the cluster's bundles into an EdgeGroup, strips its members from the other
 * clusters, and gathers the slots that go on to depth + 1. Every cluster built on a frame records
 * its centroid in seenCentroids.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.SlotNode;
import app.graph2.Node2;
import app.graph2.Sorting;
import app.layout.Alignment;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One level of the clustering: groups the items by the interval of their bundle on this level
 * and collects the items that continue into frames for the next level.
 */
class SearchFrame {
    /**
     * May be null; then no cluster gets the crossing penalty in updateCost.
     */
    final Grid filter;
    final int depth;
    /**
     * Must be non-empty and hold only Slot objects: the constructor reads element 0 and every
     * method casts items to Slot.
     */
    final List<Object> items;
    /**
     * Holds the centroid of every Cluster built for this frame; both Cluster constructors add to
     * it, and linkAcross reads it.
     */
    final HashSet seenCentroids = new HashSet();
    /**
     * Taken from the first item only and passed to filter.fits for every cluster of this frame.
     */
    final boolean isLeaf;

    SearchFrame(List<Object> nodesOnCurrentLevel, int level, Grid filter) {
        this.items = nodesOnCurrentLevel;
        this.depth = level;
        this.filter = filter;
        // An empty list throws IndexOutOfBoundsException here, which is why splitCluster only
        // builds a frame for two or more continuing slots.
        this.isLeaf = !((Slot) nodesOnCurrentLevel.get(0)).getBundle(level).isVertical();
    }

    /**
     * Builds the clusters of this level, resolves them cheapest first and returns the frames
     * for the next level.
     */
    Guard buildClusters() {
        Guard frames = new Guard();
        SlotNode[] flags = SearchStage.getSharedBuffers();
        // Clusters may share slots, since intersection clusters copy members from the clusters
        // they were made from.
        Guard clusters = partitionByOwner();
        // Maps each slot to a list of the ListNodes of the clusters containing it. splitCluster
        // uses it to find the clusters that lose members and to unlink them in place.
        HashMap lanes_reserved = new HashMap();
        ListNode clusterNode = clusters.head();
        while (clusterNode != null) {
            Cluster cluster = (Cluster) clusterNode.getValue();
            // Costs must be current before findMinCost compares them; after this, only
            // removeMembers recomputes a cost.
            cluster.updateCost();
            Iterator it = cluster.members.iterator();
            if (flags != null) {
                SearchFrame frame = splitCluster(cluster, clusters, lanes_reserved);
                if (frame != null) {
                    frames.add(frame);
                }
                return frames;
            }
            while (it.hasNext()) {
                Slot reservation = (Slot) it.next();
                List nodes;
                if (lanes_reserved.containsKey(reservation)) {
                    nodes = (List) lanes_reserved.get(reservation);
                } else {
                    nodes = new Guard();
                    lanes_reserved.put(reservation, nodes);
                }
                // The list node, not the cluster, is stored so the cluster can later be unlinked
                // from clusters without a search.
                nodes.add(clusterNode);
            }
            clusterNode = clusterNode.getPrev();
        }
        // Greedy loop. Example: A={s1,s2} costs 0.5 and B={s2,s3} costs 1.2. A is picked; s2 is
        // removed from B, whose cost is recomputed; then B={s3} is picked. The loop ends once
        // removals and unlinks empty the list.
        while (clusters.size() > 0) {
            ListNode pivot = findMinCost(clusters);
            Cluster cluster = (Cluster) pivot.getValue();
            // Unlinked first so it cannot be chosen again or be unlinked a second time by
            // splitCluster.
            clusters.unlink(pivot);
            SearchFrame frame = splitCluster(cluster, clusters, lanes_reserved);
            if (frame != null) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /**
     * A set of slots sharing one centroid interval, scored by cost; the lowest cost is resolved
     * first.
     */
    static class Cluster {
        /* Cost metric weights */
        private static final double CROSSING_PENALTY = 1.0;
        private static final double SIZE_WEIGHT = 5.0;

        Guard members;

        /**
         * Duplicate guard for members: addMember only appends a slot that this set did not contain
         * yet.
         */
        Set<Object> memberKeys;

        Interval centroid;

        double cost;

        private final SearchFrame owner;

        /**
         * Single-slot cluster whose centroid is that slot's bundle range at the frame's depth.
         */
        Cluster(SearchFrame frame, Slot lane_reserved) {
            this.owner = frame;
            this.members = new Guard();
            this.memberKeys = new HashSet();
            this.members.add(lane_reserved);
            this.memberKeys.add(lane_reserved);
            this.centroid = lane_reserved.getBundle(frame.depth).getRange();
            frame.seenCentroids.add(this.centroid);
        }

        /**
         * Members are the union of both clusters' members, with duplicates dropped through
         * addMember. The centroid is the given interval, typically their intersection.
         */
        Cluster(SearchFrame frame, Cluster cluster_1, Cluster cluster_2, Interval combinedInterval) {
            this.owner = frame;
            this.members = new Guard(cluster_1.members);
            this.memberKeys = new HashSet(cluster_1.memberKeys);
            addMembers(cluster_2.members);
            this.centroid = combinedInterval;
            frame.seenCentroids.add(this.centroid);
        }

        public void addMember(Slot lane_reserved) {
            if (this.memberKeys.add(lane_reserved)) {
                this.members.add(lane_reserved);
            }
        }

        public void addMembers(Guard members) {
            SlotNode[] flags = SearchStage.getSharedBuffers();
            Iterator it = members.iterator();
            while (it.hasNext()) {
                addMember((Slot) it.next());
                if (flags != null) {
                    return;
                }
            }
        }

        /**
         * Unlike addMember, this appends the other member list without checking memberKeys first.
         */
        public void absorb(Cluster other) {
            this.members.appendList(other.members);
            this.memberKeys.addAll(other.memberKeys);
        }

        public double getCost() {
            return this.cost;
        }

        /**
         * Recomputes the cost from the cluster size, whether the filter rejects the centroid,
         * and the mean relative distance of the centroid from the members' interval ends.
         */
        final void updateCost() {
            double size = (double) this.members.size();
            SlotNode[] flags = SearchStage.getSharedBuffers();
            // Favors large clusters. With 10 items, a 4-member cluster costs 5 * (10/4 - 1) = 7.5,
            // and one holding all 10 costs 0.
            double size_cost = SIZE_WEIGHT * ((((double) this.owner.items.size()) / size) - 1.0d);
            // Adds 1.0 when the filter rejects the centroid.
            double crossTrackCost = this.owner.filter != null
                    && !this.owner.filter.fits(this.centroid, this.owner.isLeaf) ? CROSSING_PENALTY : 0.0d;
            double costs = 0.0d;
            double numerator;
            double denominator;

            Iterator it = this.members.iterator();
            while (true) {
                if (it.hasNext()) {
                    LaneBundle node_reserved = ((Slot) it.next()).getBundle(this.owner.depth);
                    Interval interval = node_reserved.getRange();
                    double total_cost = interval.getLength();
                    if (flags != null) {
                        numerator = total_cost;
                        denominator = 0.0d;
                        break;
                    }
                    // Zero-length intervals add nothing, but still count in the divisor at the
                    // end, lowering the mean.
                    if (total_cost != 0.0d) {
                        byte type = (byte) node_reserved.getKind().getCode();
                        // MIN-kind bundles measure the centroid against their lower end and
                        // MAX-kind against their upper end, relative to interval length. If
                        // distanceTo gives 2 for a length-10 interval, the member adds 0.2; other
                        // kinds add 0.
                        if (type == (byte) RouteTypes.MIN.getCode()) {
                            costs += this.centroid.distanceTo(interval.getMin()) / interval.getLength();
                        } else if (type == (byte) RouteTypes.MAX.getCode()) {
                            costs += this.centroid.distanceTo(interval.getMax()) / interval.getLength();
                        }
                    }
                } else {
                    numerator = costs;
                    denominator = (double) this.members.size();
                    break;
                }
            }
            // On the normal path the divisor is the member count, which is at least 1 here because
            // clusters start with one member and removeMembers never recomputes an empty one.
            double mean = numerator / denominator;
            this.cost = size_cost + crossTrackCost + mean;
        }

        public boolean removeMembers(Guard members) {
            this.members.removeAll(members);
            // An emptied cluster returns before keys and cost are touched; the caller unlinks it,
            // so those values are not used again.
            if (this.members.size() == 0) {
                return true;
            }
            this.memberKeys.removeAll(members);
            updateCost();
            return false;
        }
    }

    /**
     * This class allows to sort lane links by their start point; on equal starts the later end comes first.
     */
    private static final class CentroidOrder implements Comparator<Object> {
        private final SearchFrame outer;

        public CentroidOrder(SearchFrame level) {
            this.outer = level;
        }

        /**
         * Orders by lower end ascending, then upper end descending, so [0,5] sorts before [0,3],
         * which sorts before [1,2]. Equal intervals compare 0.
         */
        public final int compare(Object current_c, Object comp_c) {
            Interval current_interval = ((Slot) current_c).getBundle(outer.depth).getRange();
            double lb_left = current_interval.getMin();
            Interval compInterval = ((Slot) comp_c).getBundle(outer.depth).getRange();
            double lb_right = compInterval.getMin();
            if (lb_left < lb_right) {
                return -1;
            }
            if (lb_left > lb_right) {
                return 1;
            }
            double ub_left = current_interval.getMax();
            double ub_right = compInterval.getMax();
            if (ub_left > ub_right) {
                return -1;
            }
            return ub_left < ub_right ? 1 : 0;
        }
    }

    /**
     * Splits the items into those whose bundle on this level has the same owner as the first item's
     * and the rest, sorts both parts, builds clusters for each and links them.
     */
    private Guard partitionByOwner() {
        SlotNode[] flags = SearchStage.getSharedBuffers();
        Alignment owner = null;
        ArrayList<Slot> partition1 = new ArrayList<>(this.items.size());
        ArrayList<Slot> partition2 = new ArrayList<>(this.items.size());
        Iterator<Object> it = this.items.iterator();
        while (true) {
            boolean addToP1 = true;
            if (!it.hasNext()) {
                break;
            }
            Slot reservation = (Slot) it.next();
            // Items are split by this direction value, with the first item's direction defining
            // the first part.
            Alignment reservationOwner = reservation.getBundle(this.depth).getDirection();

            if (owner == null) {
                owner = reservationOwner;
            }
            // Directions are compared by reference, not with equals.
            if (owner != reservationOwner) {
                addToP1 = false;
            }
            if (addToP1) {
                partition1.add(reservation);
                if (flags != null) {
                    partition2.add(reservation);
                }
            } else {
                partition2.add(reservation);
            }
            if (flags != null) break;
        }
        // Sorting puts equal intervals next to each other, which mergeSimilar's single pass relies
        // on to group them into one cluster.
        Comparator comparator = new CentroidOrder(this);
        Sorting.sortListWith(partition1, comparator);
        Sorting.sortListWith(partition2, comparator);
        return linkAcross(mergeSimilar(partition1), mergeSimilar(partition2));
    }

    /**
     * Builds one cluster per distinct interval of the sorted items. Each cluster then takes the members
     * of the earlier clusters it encloses, and for each overlap an intersection cluster is inserted
     * in order unless one with that interval already follows.
     */
    private Guard mergeSimilar(ArrayList list) {
        Guard clusters = new Guard();
        SlotNode[] flags = SearchStage.getSharedBuffers();
        Cluster last_cluster = null;
        for (int i = 0; i < list.size(); i++) {
            Slot element = (Slot) list.get(i);
            // Compares both ends within 1e-6, so items differing by less stay in the current
            // cluster.
            if (last_cluster == null || !last_cluster.centroid.approxEquals(
                    element.getBundle(this.depth).getRange(), 1.0E-6d)) {
                last_cluster = new Cluster(this, element);
                clusters.add(last_cluster);
            } else {
                last_cluster.addMember(element);
            }
            if (flags != null) {
                break;
            }
        }
        ListNode iterator_2 = clusters.head();
        while (iterator_2 != null) {
            Cluster clusterNode = (Cluster) iterator_2.getValue();
            Interval nodeInterval = clusterNode.centroid;
            if (flags != null) {
                return clusters;
            }
            // Compares the current cluster with each cluster visited before it in the same walk.
            ListNode it2 = clusters.head();
            while (it2 != iterator_2) {
                Cluster cluster = (Cluster) it2.getValue();
                Interval previousLaneBundle = cluster.centroid;
                if (!nodeInterval.encloses(previousLaneBundle, 1.0E-6d)) {
                    if (nodeInterval.overlapsWithin(previousLaneBundle, 1.0E-6d)) {
                        // Example: current [2,8] and previous [0,5] overlap without either
                        // enclosing the other, giving an intersection [2,5] with the members of
                        // both.
                        Interval intersection = Interval.intersect(nodeInterval, previousLaneBundle);
                        boolean addedMatch = false;
                        // Searches the clusters after the current one for one whose interval
                        // already matches the intersection, so the same overlap is not added
                        // twice.
                        ListNode iterator = iterator_2.getPrev();
                        while (iterator != null) {
                            Interval candidate = ((Cluster) iterator.getValue()).centroid;
                            // stop at the first cluster that lies past the intersection in sort order
                            if (candidate.getMin() > intersection.getMin() + 1.0E-6d
                                    || candidate.getMax() < intersection.getMax() - 1.0E-6d) {
                                break;
                            }
                            if (candidate.approxEquals(intersection, 1.0E-6d)) {
                                addedMatch = true;
                                break;
                            }
                            iterator = iterator.getPrev();
                        }
                        // A new cluster goes where the search stopped, or at the end, which keeps
                        // the sort order. The outer walk reaches it later and compares it in turn.
                        if (!addedMatch) {
                            Cluster intersectingCluster = new Cluster(this, clusterNode, cluster, intersection);
                            if (iterator == null) {
                                clusters.addLast(intersectingCluster);
                            } else {
                                clusters.insertBefore(intersectingCluster, iterator);
                            }
                        }
                    }
                } else {
                    clusterNode.addMembers(cluster.members);
                }
                it2 = it2.getPrev();
            }
            iterator_2 = iterator_2.getPrev();
        }
        return clusters;
    }

    /**
     * Links the clusters of the second part with those of the first: a cluster with an equal interval
     * is absorbed, an enclosing cluster takes the other's members, and overlapping clusters yield a new
     * cluster for their intersection if that interval was not seen yet.
     *
     * @param sweepLineMember1 clusters of the first part
     * @param sweepLineMember2 clusters of the second part
     * @return the resulting clusters followed by those of the first part
     */
    private Guard linkAcross(Guard sweepLineMember1, Guard sweepLineMember2) {
        Guard clusters = new Guard();
        SlotNode[] flags = SearchStage.getSharedBuffers();
        // For each cluster of the second part, the inner walk over the first part either merges
        // it, makes it take members, or adds intersection clusters.
        ListNode splittingObject = sweepLineMember2.tail();
        while (splittingObject != null) {
            Cluster LocalSweepLine2 = (Cluster) splittingObject.getValue();
            Interval currentLocalSweepline2 = LocalSweepLine2.centroid;
            if (flags != null) {
                return sweepLineMember1;
            }
            ListNode tail = sweepLineMember1.tail();
            while (tail != null) {
                Cluster sweepLine1 = (Cluster) tail.getValue();
                Interval sweepLineMember1Interval = sweepLine1.centroid;
                // An equal interval moves the second-part cluster into the first-part one, and the
                // second-part cluster is not added to the result.
                if (sweepLineMember1Interval.approxEquals(currentLocalSweepline2, 1.0E-6d)) {
                    sweepLine1.absorb(LocalSweepLine2);
                    break;
                }

                // When the second-part cluster encloses this one, it takes its members and is
                // added once; the walk stops.
                if (currentLocalSweepline2.encloses(sweepLineMember1Interval, 1.0E-6d)) {
                    LocalSweepLine2.addMembers(sweepLine1.members);
                    clusters.add(LocalSweepLine2);
                    break;
                }

                if (sweepLineMember1Interval.encloses(currentLocalSweepline2, 1.0E-6d)) {
                    sweepLine1.addMembers(LocalSweepLine2.members);
                } else if (sweepLineMember1Interval.overlapsWithin(currentLocalSweepline2, 1.0E-6d)) {
                    Interval combinedSwiplineInterval = Interval.intersect(sweepLineMember1Interval, currentLocalSweepline2);
                    // The check uses Interval's equals and hashCode, not the 1e-6 tolerance, so
                    // only an exactly equal interval is skipped.
                    if (!this.seenCentroids.contains(combinedSwiplineInterval)) {
                        clusters.add(new Cluster(this, sweepLine1, LocalSweepLine2, combinedSwiplineInterval));
                    }
                }
                tail = tail.getNext();
                // Reaching the end without a match or an enclosing break keeps the second-part
                // cluster as a cluster of its own.
                if (tail == null) {
                    clusters.add(LocalSweepLine2);
                }
            }
            splittingObject = splittingObject.getNext();
        }
        // First-part clusters are kept after the second-part results.
        clusters.appendList(sweepLineMember1);
        return clusters;
    }

    /**
     * Returns the list node of the cluster with the lowest cost, or null if the list is empty.
     */
    private ListNode findMinCost(Guard clusters) {
        double min_cost = Double.MAX_VALUE;
        SlotNode[] flags = SearchStage.getSharedBuffers();
        ListNode result = null;
        ListNode IterativeClusterNode = clusters.head();
        while (IterativeClusterNode != null) {
            if (flags != null) {
                return IterativeClusterNode;
            }
            double cost = ((Cluster) IterativeClusterNode.getValue()).getCost();
            // Strict comparison keeps the first cluster visited among equal costs.
            if (cost < min_cost) {
                min_cost = cost;
                result = IterativeClusterNode;
            }
            IterativeClusterNode = IterativeClusterNode.getPrev();
        }
        return result;
    }

    /**
     * Resolves the given cluster: groups its bundles on this level, removes its members from all other
     * clusters that share them (unlinking clusters left empty) and collects the members that continue
     * on the next level.
     *
     * @param reserved_slots the cluster to resolve
     * @param clusters       the remaining clusters
     * @param conflict       the list nodes of the clusters containing each item
     * @return the frame for the next level, or null if fewer than two members continue
     */
    private SearchFrame splitCluster(Cluster reserved_slots, Guard clusters, HashMap conflict) {
        SearchFrame newFrame;
        // Deduplicates by ListNode, so a cluster sharing several slots with the resolved one is
        // handled once.
        HashSet seenInfluencedClusterKeys = new HashSet();
        SlotNode[] flags = SearchStage.getSharedBuffers();
        ArrayList influencedClusterNodes = new ArrayList();
        ArrayList nextLayerLanes = new ArrayList();
        List segments = new ArrayList(5);
        // The segments list is filled after construction, and buildGroup is called once it is
        // complete.
        EdgeGroup intersectionField = new EdgeGroup(reserved_slots.centroid, segments);
        // True when no two members' edges join the same pair of nodes; it changes how many levels
        // a slot needs to continue.
        boolean hasHeadOnConflict = !SearchFrame.hasDuplicateId(reserved_slots);
        int groupSize;
        Iterator it = reserved_slots.members.iterator();
        while (true) {
            if (!it.hasNext()) {
                groupSize = intersectionField.getSegments().size();
                break;
            }
            Slot reservation = (Slot) it.next();
            LaneBundle laneBundle = reservation.getBundle(this.depth);
            groupSize = reserved_slots.members.size();
            if (flags != null) {
                break;
            }
            // A single-member cluster groups nothing and passes no slot on, though its member is
            // still removed from other clusters below.
            if (groupSize > 1) {
                segments.add(laneBundle);
                laneBundle.setGroup(intersectionField);
                // Only link ends attached to this depth are pointed at the group.
                for (LaneLink link : reservation.getLinks()) {
                    if (link.startEdge() != null && link.startSegmentIndex() == this.depth) {
                        link.setSourceGroup(intersectionField);
                    }
                    if (link.endEdge() != null && link.endSegmentIndex() == this.depth) {
                        link.setTargetGroup(intersectionField);
                    }
                }
                // A slot continues when levelCount - 1 exceeds depth, or depth + 1 when members
                // repeat a node pair. For example, at depth 1 with 3 levels, 2 > 1 continues, but
                // 2 > 2 does not.
                if ((reservation.getLevelCount() - 1) > (hasHeadOnConflict ? this.depth : this.depth + 1)) {
                    nextLayerLanes.add(reservation);
                }
            }
            // Every member must have an entry in the map built by buildClusters, or this loop
            // throws NullPointerException.
            for (ListNode connectedLanePool : (List<ListNode>) conflict.get(reservation)) {
                Cluster connectedClusterNode = (Cluster) connectedLanePool.getValue();
                if (connectedClusterNode != reserved_slots && seenInfluencedClusterKeys.add(connectedLanePool)) {
                    influencedClusterNodes.add(connectedLanePool);
                }
            }
        }
        // When no segments were collected, no group is built.
        if (groupSize > 0) {
            intersectionField.buildGroup();
        }
        for (int i = 0; i < influencedClusterNodes.size(); i++) {
            ListNode influencedClusterNode = (ListNode) influencedClusterNodes.get(i);
            // Removing the resolved members may empty a cluster; it is then unlinked so
            // findMinCost never picks it.
            if (((Cluster) influencedClusterNode.getValue()).removeMembers(reserved_slots.members)) {
                clusters.unlink(influencedClusterNode);
            }
        }
        // One continuing slot forms no group, and the constructor needs a non-empty list, so fewer
        // than two gives null.
        if (nextLayerLanes.size() > 1) {
            newFrame = new SearchFrame(nextLayerLanes, this.depth + 1, this.filter);
        } else {
            newFrame = null;
        }
        return newFrame;
    }

    /**
     * Returns whether two members of the cluster belong to edges joining the same pair of nodes.
     */
    private static boolean hasDuplicateId(Cluster cluster) {
        HashSet existingIntersectionNodeIds = new HashSet();
        SlotNode[] flags = SearchStage.getSharedBuffers();
        Iterator it = cluster.members.iterator();
        while (it.hasNext()) {
            // The edge's direction is ignored, so edges 3→7 and 7→3 both give key (3,7) and count
            // as a repeat.
            boolean added = existingIntersectionNodeIds.add(new PairKey(((Slot) it.next()).getEdge()));
            if (flags != null) {
                return added;
            }
            if (!added) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unordered pair of node indices; two keys are equal when they join the same two nodes.
     */
    private static class PairKey {

        private int low;

        private int high;

        PairKey(Edge edge) {
            this(edge.getSource(), edge.getTarget());
        }

        PairKey(Node2 source, Node2 target) {
            // Sorting the two indices makes the key independent of edge direction.
            this.low = Math.min(source.getIndex(), target.getIndex());
            this.high = Math.max(source.getIndex(), target.getIndex());
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            PairKey pairKey = (PairKey) obj;
            if (this.low != pairKey.low) {
                return false;
            }
            if (this.high != pairKey.high) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // For key (3,7) this gives 3 * 31 + 7 = 100; equal keys always share a hash.
            return (this.low * 31) + this.high;
        }
    }
}
