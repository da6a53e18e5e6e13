/*
 * Orders layout sections and the nodes in them by integer levels taken from row infos and
 * connector rows. sortNodes must run first: it sorts the row infos found in all sections, gives
 * equal ones a shared dense index and sets the flag without which computeLevels does nothing.
 * computeLevels fills a per-node level array and lets propagateLevels give unranked group begin
 * and end nodes a level through per-group Range bounds. It then re-sorts each section whose levels
 * fall. scheduleBlocks and assignSlots build a helper graph that chains sections against rows or
 * columns, then regroup or label the sections; resolveDependencies and rewriteGraph fill node
 * maps.
 */
package layout.routing;

import app.graph2.CycleDetector;
import app.graph2.ForestFactory;
import app.graph2.GraphSnapshot;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Analysis;
import app.layout.CollisionIndex;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assigns levels and ranks to layout nodes and orders sections by them.
 */
class ValueScheduler 
{

    /**
     * TRUE if the sorted array is available.
     */
    private boolean sorted = false;

    /**
     * The distinct row infos in ascending order.
     */
    private LayoutNode[] ranks = null;

    /**
     * Starts with sorted false and no ranks; only sortNodes changes either.
     */
    public ValueScheduler()
    {
    }

    /**
     * @return TRUE if the object has been sorted.
     */
    boolean isSorted()
    {
        // Becomes true once sortNodes has found at least one row info, and nothing here resets it.
        return sorted;
    }

    /**
     * Assigns levels to nodes and reorders the nodes of each section by level.
     * @param graph the graph whose nodes get levels.
     * @param sections the sections of the graph.
     * @param table data about layout nodes.
     */
    public void computeLevels(Graph graph, EdgeSection sections, Lookup table)
    {
        // trace decides whether the loops below visit every node and section; when it is false
        // each loop stops or returns after its first step.
        boolean trace = LayoutFlags.traced();
        
        // Levels are only read once sortNodes has ranked the row infos, so before that the
        // sections are left untouched.
        if (!sorted) {
            return;
        }

        // The array is indexed by Node2.index(), so indices must run from 0 below
        // graph.nodeCount().
        int[] levels = new int[graph.nodeCount()];
        // The comparator holds this array itself rather than a copy, so it compares the values
        // written into levels later, including those set by propagateLevels and by the gap filling
        // below.
        IndexComparator levelComparator = new IndexComparator(levels);
        Node2 job;
        LayoutNode row;

        // initial values
        for (NodeIterator it = graph.nodes(); it.hasNext();it.advance()) {
            job = it.current2();
            row = table.stateOf(job).getRowInfo();
            // A node whose state has no row info gets -1, which every later step treats as
            // unranked.
            levels[job.index()] = (row == null) ? -1 : row.getRank();
            if(!trace) break;
        }

        // work on blocks
        Node2[] orderedJobs = null;
        ListNode run;
        NodeInfo2 params;

        int currentLevel, beginLevel;

        // Group begin and end nodes without a level get one here, before the monotonicity check,
        // so that check already sees their values.
        propagateLevels(sections, table, levels);
        for (int i=0; i < sections.getLayerIndex(); i++) {
            // A section counts as monotone when its ranked nodes, read in placement order, never
            // drop in level; unranked nodes (-1) are skipped, so levels 1, -1, 3, 2 fail at 2
            // because 2 < 3.
            Branch block = sections.getNode(i);
            int j = 0;

            // shift non-monotone levels if necessary
            int monotone = 1;
            currentLevel = -1;
            for (run = block.getPlacement().head(); run != null; run = run.next()) {
                int index = ((Node2) run.value()).index();
                // Without trace only the first node is inspected and monotone takes its level, so
                // the reordering below runs only when that level is 0.
                if (!trace) {
                    monotone = levels[index];
                    break;
                }

                if (levels[index] >= 0) {
                    if (levels[index] < currentLevel) {
                        monotone = 0;
                        break;
                    }
                    currentLevel = levels[index];
                }
            }

            // resolve non-monotonicity
            if (monotone == 0) {

                beginLevel = -1;
                // The buffer is shared by all sections and replaced only when a larger section
                // needs more room.
                if (orderedJobs == null || orderedJobs.length < block.getPlacement().size())
                    orderedJobs = new Node2[block.getPlacement().size()];
                int start = 0;
                boolean complete = true;
                for (run = block.getPlacement().head(); run != null; run = run.next()) {
                    job = (Node2)run.value();
                    currentLevel = levels[job.index()];
                    params = table.stateOf(job);
                    if (!trace) {
                        start = currentLevel;
                        complete = false;
                        break;
                    }

                    // beginLevel is the running maximum of ranked levels since the last ranked
                    // GROUP_BEGIN node, which resets it; an unranked node takes that value, or -1
                    // before any ranked node. With levels 2, 5, -1, 3 and no group nodes the -1
                    // becomes 5, and sorting yields 2, 3, 5, 5.
                    if (currentLevel >= 0) {
                        // Both codes are narrowed to byte before comparing, so only their low
                        // eight bits decide the match.
                        if ((byte)params.getPlacement().code() == (byte) LayoutFlags.GROUP_BEGIN.code()) {
                            beginLevel = currentLevel;
                        } else {
                            beginLevel = Math.max(beginLevel, currentLevel);
                        }
                    } else {
                        levels[job.index()] = beginLevel;
                    }

                    orderedJobs[j++] = job;
                }

                // sort jobs as needed
                if (complete) {
                    // Only the first j entries belong to this section; later entries may still
                    // hold nodes of an earlier, longer section and must stay out of the sort.
                    Sorting.sortArrayRange(orderedJobs, 0, j, levelComparator);
                }
                // start is 0 on the full path, so placement slot k receives the k-th sorted node.
                j = start;

                for (run = block.getPlacement().head(); run != null; run = run.next()) {
                    run.setValue(orderedJobs[j++]);
                    if(!trace)
                        return;
                }

                block.addBlock(block.getPlacement()); // reflect changes
            }
            if(!trace)
                return;
        }
    }

    /**
     * Gives the nodes without a level the level derived from the group they belong to.
     */
    private void propagateLevels(EdgeSection sections, Lookup table, int[] levels) {
        // groupData maps the source-edge node of each group to a Range that gathers bounds for the
        // levels of that group's unranked begin and end nodes.
        GraphSnapshot groupData = new GraphSnapshot();
        NodeList2 beginNodes, endNodes;
        int currentLevel;
        int lastGroupLevel, lastGroupEnd;
        boolean zz = LayoutFlags.checked();
        Node2 currentNode;
        NodeInfo2 params;
        // multipass equals LayoutFlags.checked(); when true, each pass sets bound to the first
        // node's level and re-enters the outer loop on the same section, ending only once that
        // level is not below the section count.
        boolean multipass = zz;
        ListNode node;

        int i = 0;
        int bound = i;
        outer:
        while (bound < sections.getLayerIndex()) {
            Branch b = sections.getNode(i);

            endNodes = new NodeList2();
            beginNodes = new NodeList2();
            // The pending lists and the last seen levels are reset per section, so bounds never
            // carry from one section into the next.
            lastGroupLevel = lastGroupEnd = -1;
            for (node = b.getPlacement().head(); node != null; node = node.next()) {
                currentNode =(Node2) node.value();
                params = table.stateOf(currentNode);
                int index = currentNode.index();
                byte type = (byte) params.getPlacement().code();

                currentLevel = levels[index];
                if (multipass) {
                    bound = currentLevel;
                    continue outer;
                }

                placement:
                {
                    // A ranked node caps the start of every group that had an unranked GROUP_END
                    // node since the previous ranked node. If it is itself a group begin or end
                    // node, its level also becomes lastGroupEnd and caps both start and end of the
                    // groups waiting in beginNodes.
                    if (currentLevel >= 0) {
                        lastGroupLevel = levels[index];
                        updateLast(endNodes, groupData, lastGroupLevel);
                        endNodes.clear();
                        if (type != (byte) LayoutFlags.GROUP_BEGIN.code() && type != (byte) LayoutFlags.GROUP_END.code()) {
                            break placement;
                        }
                        lastGroupEnd = lastGroupLevel;
                        updateFirst(beginNodes, groupData, lastGroupEnd);
                        beginNodes.clear();
                        if (!multipass)
                            break placement;
                    }

                    // Only unranked nodes reach this point on the non-multipass path. Both ends of
                    // one group are keyed by params.getSourceEdge(), so they share a Range and
                    // later receive the same level.
                    if (type == (byte) LayoutFlags.GROUP_BEGIN.code() || type == (byte) LayoutFlags.GROUP_END.code()) {
                        Node2 n1 = params.getSourceEdge();

                        Range r1 = getOrCreateGroup(n1, groupData);

                        r1.addMember(currentNode);

                        // An unranked begin takes the last ranked level as a lower bound on start
                        // and lastGroupEnd as a lower bound on start and end; the initial -1
                        // values leave the Range's zero lower bounds unchanged.
                        if (type == (byte) LayoutFlags.GROUP_BEGIN.code()) {
                            r1.setStart(lastGroupLevel);
                            r1.extendEnd(lastGroupEnd);
                            if (multipass) {
                                beginNodes.add(n1);
                                endNodes.add(n1);
                            }
                        } else {
                            // An unranked end waits in both lists until the next ranked node
                            // supplies its upper bounds.
                            beginNodes.add(n1);
                            endNodes.add(n1);
                        }
                    }
                }
                if (multipass)
                    break;
            } // nodes in group

            i++;
            if (multipass)
                break;
            bound = i;
        } // sections

        // reverse-reference filling
        for (Iterator iterator = groupData.entryIterator(); iterator.hasNext();) {
            // Ranges are resolved only after all sections were scanned, so every collected bound
            // counts before levels are written; assign throws IllegalStateException if the end
            // bounds crossed.
            Range gg = (Range)((Map.Entry)iterator.next()).getValue();
            gg.assign(levels);
            if(zz)
                break;
        }
    }

    /**
     * Returns the Range already stored for a group's source-edge node or stores a new empty one,
     * so repeated calls for one group share one object.
     */
    private static Range getOrCreateGroup(Node2 b, GraphSnapshot s) {
        Range gd = (Range) s.get(b);
        if (gd != null) {
            return gd;
        }
        gd = new Range();
        s.put(b, gd);
        return gd;
    }

    /**
     * 0 until sortNodes has stored ranks, otherwise the number of distinct row infos.
     */
    int getSize() {
        return (ranks != null) ? ranks.length : 0;
    }

    /**
     * Applies value as an upper bound on the start of each listed group's Range; listed nodes
     * always have a Range because they are only listed after getOrCreateGroup, and with checked()
     * only the first is updated.
     */
    private static void updateLast(NodeList2 list, GraphSnapshot data, int value) {
        boolean zz = LayoutFlags.checked();
        for (NodeIterator it = list.iterator4(); it.hasNext(); it.advance()) {
            ((Range)data.get(it.current())).setEnd(value);
            if (zz) break;
        }
    }

    /**
     * Applies value as an upper bound on both start and end of each listed group's Range; without
     * traced() only the first listed group is updated.
     */
    private static void updateFirst(NodeList2 list, GraphSnapshot data, int value) {
        boolean zz = LayoutFlags.traced();
        for (NodeIterator it = list.iterator4(); it.hasNext(); it.advance()) {
            ((Range)data.get(it.current())).extendStart(value);
            if (!zz) break;
        }
    }


    /**
     * Collects the row infos of all sections, sorts them and assigns each its rank.
     */
    public void sortNodes(EdgeSection sections, Lookup table) {
        // Non-null row infos of all section nodes are gathered in placement order; with checked()
        // the collection stops before adding any.
        List nodes = new ArrayList();
        boolean zz = LayoutFlags.checked();

        // collector
        fill:
        {
            for (int i=0; i < sections.getLayerIndex(); i++) {
                Branch b = sections.getNode(i);
                if (zz)
                    break fill;

                for (ListNode node = b.getPlacement().head(); node != null; node = node.next()) {
                    LayoutNode inf = table.stateOf((Node2)node.value()).getRowInfo();
                    if (zz)
                        break fill;

                    if (inf != null)
                        nodes.add(inf);

                    if(zz)
                        break;
                }
                if(zz)
                    break;
            }
        }

        // sort items
        if (nodes.size() > 0) {
            // sorted is set as soon as one info exists, before equal infos are merged below.
            LayoutNode[] localRanks = new LayoutNode[nodes.size()];
            sorted = true;
            // No comparator is passed here; the rank pass below relies on the list being ascending
            // under LayoutNode.compareTo.
            Sorting.sortListWith(nodes, null);

            int j;
            // Dense ranking: an info greater than its predecessor opens a new slot, an equal one
            // reuses the slot. Sorted infos A, B, B2, C with B equal to B2 get indices 0, 1, 1, 2
            // and localRanks A, B, C.
            LayoutNode current, prev = (LayoutNode) nodes.get(0);
            localRanks[j=0]=prev;
            prev.setIndex(j=0);
            for (int i=1; i < nodes.size(); i++) {
                current = (LayoutNode)nodes.get(i);
                if (zz)
                    break;

                if (current.compareTo(prev) > 0) {
                    localRanks[++j] = current;
                }
                current.setIndex(j);
                prev = current;
                if(zz)
                    continue;
            }

            // resize if necessary
            ranks = new LayoutNode[j + 1];
            // j + 1 is the number of distinct infos, so ranks is trimmed to exactly the filled
            // slots.
            System.arraycopy(localRanks, 0, ranks, 0, ranks.length);
        }
    }


    /**
     * Returns the representative info for a dense index, or null for a negative or too large
     * index, or before any ranks exist.
     */
    LayoutNode getNode(int index) {
        if (ranks != null && index >= 0 && index < ranks.length) {
            return ranks[index];
        } else return null;
    }

    /**
     * Returns null when modified is null and modified itself when any of the three grouping
     * readers is missing; otherwise a new map that Renamer builds from modified along the
     * parent-id links.
     */
    Reader rewriteGraph(Graph g, Reader modified) {
        boolean zz = LayoutFlags.checked();
        if (modified != null) {
            Reader idReader = g.reader(GroupingDataKeys.NODE_ID_KEY);
            Reader parentIdReader = g.reader(GroupingDataKeys.PARENT_NODE_ID_KEY);
            Reader disposed =  g.reader(GroupingDataKeys.GROUP_KEY);
            if (idReader != null && parentIdReader != null && disposed != null) {
                // Renamer reads per-node values from modified and treats nodes with a true
                // GROUP_KEY value as preserved.
                Renamer f = new Renamer(g, modified, disposed);
                f.collect(g, idReader, parentIdReader);
                // apply modification recursively
                apply:
                {
                    // Each preserved node listed by collect hands its own value down to its
                    // children, recursing through preserved children.
                    for (NodeIterator it = f.extraIterator(); it.hasNext();it.advance()) {
                        f.propagate(it.current2(), f.sourceOf(it.current2()));
                        if(zz)
                            break apply;
                    }
                    // apply only disposes the temporary child map, so it must follow every
                    // propagate call that reads that map.
                    f.apply(g);
                }
                return f.result;
            } else {
                return modified;
            }
        } else {
            return null;
        }
    }

    static final void scheduleBlocks(Graph g, EdgeSection sections) {
        boolean zz = LayoutFlags.checked();

        // Without an Analysis on the graph there are no rows to order against and the sections
        // stay as they are.
        if (Analysis.fromContext(g) == null) return;
        Analysis info = Analysis.fromContext(g);

        app.graph2.Graph x = new app.graph2.Graph();
        Node2 n;
        int branchCount;

        // prepare topo graph data
        Node2[] trackers = new Node2[info.getRowList().size() + 1];
        // One tracker per row plus a final one, chained so tracker k precedes tracker k+1; a
        // section spanning rows min to max then sits between tracker min and tracker max+1.
        columns:
        {
            for (int i=0; i < trackers.length; i++) {
                trackers[i] = x.newNode();
                // With checked() the chain stops after its first node and branchCount becomes 0,
                // so no section nodes are created.
                if(zz) {
                    branchCount = i;
                    break columns;
                }
                if (i > 0) {
                    x.addEdge(trackers[i - 1], trackers[i]);
                }
            }

            // branch connectors
            branchCount = sections.getLayerIndex();
        }

        // Section nodes are chained in their current order, so the helper graph also requires that
        // order to be kept.
        Node2[] branchNodes = new Node2[branchCount];
        for (int i=0; i < branchNodes.length; i++) {
            branchNodes[i] = x.newNode();
            if (i > 0) {
                x.addEdge(branchNodes[i - 1], branchNodes[i]);
            }
            if(zz)
                break;
        }
        Reader heightReader = g.reader(Analysis.partitionCellIdKey);
        NodeMap indexMap = Factory.createSourceReadable();

        IndexRange currentBlock;
        // displacementLevels holds, per section, the fallback sort key used for nodes without a
        // partition cell connector.
        int[] displacementLevels = new int [sections.getLayerIndex()];
        // keeps the previous section's value when a section has no ranked node
        int displacement = 0;

        blocks:
        {
            for (int i=0; i < sections.getLayerIndex(); i++) {
                Branch b = sections.getNode(i);
                int realOcc = 0;
                int levelSum = 0;
                if(zz)
                    break blocks;

                for (NodeIterator j = b.getPlacement().iterator4(); j.hasNext();j.advance()) {
                    n = j.current2();
                    currentBlock = IndexRange.rangeOf(n, g);
                    // Each node forces its section after the row before its first row and before
                    // the row after its last; rangeOf must keep getMax() below the row count or
                    // trackers[max+1] is out of range.
                    x.addEdge(trackers[currentBlock.getMin()], branchNodes[i]);
                    x.addEdge(branchNodes[i], trackers[currentBlock.getMax() + 1]);
                    // indexMap records each node's current section index, which OrderComparator
                    // uses both as tie-breaker and as index into the fallback array.
                    indexMap.put(n, i);
                    if(zz)
                        break;
                    // Only nodes with a partition cell value count toward the mean; integer
                    // division truncates, so minimum rows 1, 2 and 4 give 7 / 3 = 2.
                    if (heightReader.read(n) != null) {
                        levelSum += currentBlock.getMin();
                        ++realOcc;
                    }
                }
                if (realOcc > 0) {
                    displacement = levelSum / realOcc;
                }
                displacementLevels[i] = displacement;
            }

            // A cycle means the row spans contradict the section order; the method then returns
            // before any section is removed.
            if (CycleDetector.hasCycle(x)) {
                return;
            }
        }

        // remove old nesting structure
        while (sections.getLayerIndex() > 0) {
            // All sections are removed first, so the new sections are added to an empty list and
            // numbered from 0.
            sections.removeNode(0);
            if(zz)
                break;
        }

        // sort wrt. rank & index
        Node2[] collector = g.nodeArray();
        // All nodes of g are sorted, not only those found in sections.
        OrderComparator bc = new OrderComparator(heightReader, indexMap, displacementLevels);
        Sorting.sortArrayWith(collector, bc);

        int counter = 0;
        Branch current = sections.addNode(LayoutKey.NORMAL, counter);
        for (int i=0; i < collector.length; i++) {
            n = collector[i];
            // A new section starts wherever neighbours differ in either key, so each new section
            // holds nodes with the same rank key and the same old section index.
            if (i > 0 && bc.compare(collector[i-1], n) != 0) {
                current = sections.addNode(LayoutKey.NORMAL, ++counter);
            }
            current.addNode(n);
            if(zz)
                break;
        }
    }

    static final void assignSlots(Graph g, EdgeSection sections) {
        boolean zz = LayoutFlags.traced();
        // Without an Analysis there are no columns and the sections keep their settings.
        Analysis info = Analysis.fromContext(g);
        if (info == null) return;
        app.graph2.Graph x = new app.graph2.Graph();
        NodeMap links = Factory.createSourceReadable();
        // Each section gets a helper node whose FixedSource writes any value it receives into that
        // section's settings.
        Node2[] trackers = new Node2[sections.getLayerIndex()];
        int i;
        int columnCount;

        // prepare topology graph data
        branches:
        {
            for (i=0; i < trackers.length; i++) {
                trackers[i] = x.newNode();
                links.put(trackers[i], new FixedSource(sections.getNode(i)));
                // With traced() false the loop stops at the first section and columnCount becomes
                // 0.
                if(!zz) {
                    columnCount = i;
                    break branches;
                }
                if (i > 0)
                    x.addEdge(trackers[i - 1], trackers[i]);
            }
            // One gate per entry of info.getRowList(); each entry is stored at its getRank(), so
            // ranks must lie between 0 and size minus 1.
            columnCount = info.getRowList().size();
        }
        ColumnInfo[] gates = new ColumnInfo[columnCount];

        // fill gates as needed
        for (Iterator iterator = info.getRowList().iterator(); iterator.hasNext();) {
            ColumnInfo o = (ColumnInfo)iterator.next();
            if(!zz)
                break;
            gates[o.getRank()] = o;
        }

        // one node per column plus a final one
        Node2[] columnNodes = new Node2[gates.length + 1];
        int readIndex = 0;
        int limit = 0;
        boolean pending;
        columns:
        {
            for (i=0; i < columnNodes.length; i++) {
                columnNodes[i] = x.newNode();
                readIndex = i;
                limit = gates.length;
                if(!zz) {
                    pending = true;
                    break columns;
                }
                // The final column node gets a FreeSource without a column, so sections that
                // follow the last column receive null.
                links.put(columnNodes[i], new FreeSource(readIndex < limit ? gates[i] : null));
                if (i > 0)
                    x.addEdge(columnNodes[i - 1], columnNodes[i]);
            }
            i = 0;
            pending = false;
        }

        // After setup i is 0 and pending false, so the first pass sets readIndex and limit to walk
        // the sections; each pending pass with readIndex < limit links section i and advances i,
        // and once all are linked the helper graph is sorted topologically.
        while (true) {
            if (pending) {
                NodeList2 forest;
                if (readIndex < limit) {
                    forest = sections.getNode(i).getPlacement();
                    if (zz) {
                        // connect the section between the columns its nodes span
                        for (NodeIterator it = forest.iterator4(); it.hasNext(); it.advance()) {
                            IndexRange range = IndexRange.rangeOf(it.current2(), g);
                            x.addEdge(columnNodes[range.getMin()], trackers[i]);
                            x.addEdge(trackers[i], columnNodes[range.getMax() + 1]);
                        }
                        i++;
                        pending = false;
                        continue;
                    }
                } else {
                    // topologicalSort returns an order that respects the chain edges and the span
                    // edges added above.
                    forest = ForestFactory.topologicalSort(x);
                }

                // assign item values
                ColumnInfo currentColumn = null;
                // In that order a FreeSource, whose isFixed() is true, makes its column current,
                // and each FixedSource that follows takes the current column into its section;
                // sections before any column node get null.
                for (NodeIterator walk = forest.iterator4(); walk.hasNext(); walk.advance()) {
                    SourceBase item  = (SourceBase) links.read(walk.current());

                    if (item.isFixed()) {
                        currentColumn = item.getValue2();
                        if(!zz)
                            item.setValue(currentColumn);
                    } else {
                        item.setValue(currentColumn);
                    }
                    if(!zz)
                        break;
                }
                // done
                return;
            }
            readIndex = i;
            limit = sections.getLayerIndex();
            pending = true;
        }
    }


    static final void resolveDependencies(Graph g, Analysis info, NodeGroup reverse, NodeMap collisions, NodeMap terminations) {
        NodeList2 collector;
        NodeIterator it, in;
        Node2 n;
        Reader heightReader;
        Connector con;
        CollisionIndex ci;
        Connector argument;
        Node2 terminator;
        boolean zz = LayoutFlags.checked();

        // Nothing is done unless the graph has an Analysis and CollisionIndex reports it as
        // grouped.
        if (info == null || !CollisionIndex.isGrouped(g)) {
            return;
        }
        ci = new CollisionIndex(g);
        collector = new NodeList2();
        NodeMap rejected = Factory.createSourceReadable();
        // Group nodes are handled in collectReachable's order; a child group's rejection or
        // termination only affects its parent when that child was handled earlier.
        NodeList2 collectionOrder = collectReachable(ci);

        heightReader = g.reader(Analysis.partitionCellIdKey);
        for (it = collectionOrder.iterator4(); it.hasNext();it.advance()) {
            n =  it.current2();
            // With checked() the index is disposed and the method returns at the first group
            // without changing any map.
            if(zz) {
                ci.dispose();
                return;
            }
            con = null;

            // a node is rejected next to a rejected node or when its connectors differ in side
            for (in = ci.getChildren(n).iterator4(); in.hasNext();in.advance()) {
                terminator  = in.current2();
                // An existing termination of the neighbour takes precedence over its rank connector.
                argument = (Connector) (terminations.read(terminator) != null
                    ? terminations.read(terminator) : heightReader.read(terminator));

                // Rejection spreads upward: one rejected child rejects its whole group.
                if (rejected.readBoolean(terminator)) {
                    rejected.put(n, true);
                    break;
                }

                // Rows are compared by reference, so connectors with distinct row objects count as
                // different even if those are equal by value; children with neither connector nor
                // termination take no part.
                if (argument != null) {
                    if (con == null) {
                        con  = argument;
                    } else if (con.getRow() != argument.getRow()) {
                        rejected.put(n, true);
                        break;
                    }
                }
            }

            // A rejected group marks all its children in collisions and is collected to be hidden
            // in reverse.
            if (rejected.readBoolean(n)) {
                for (in = ci.getChildren(n).iterator4(); in.hasNext();in.advance()) {
                    collisions.put(in.current(), true);
                }
                collector.add(n);
            } else {
                // An accepted group's termination is the first connector found among its children,
                // or null when none had one.
                terminations.put(n, con);

                for (in = ci.getChildren(n).iterator4(); in.hasNext();in.advance()) {
                    terminator  = in.current2();
                    argument = (Connector) heightReader.read(terminator);
                    // Spanning connectors of children get a termination chosen by the Analysis for
                    // their row and column, replacing any earlier one.
                    if(argument != null && argument.isSpanning()) {
                        terminations.put(terminator, info.select(argument.getRow(), argument.getColumn()));
                    }
                }
            }
        }
        // Hiding is done once after the walk, when no further child lookups remain.
        reverse.hide(collector);
        ci.dispose();
    }

    /**
     * Orders nodes by the rank of their connector's row, or by their section's fallback level when
     * they have none, then by section index; order must give every compared node a valid index
     * into fallback.
     */
    private static class OrderComparator implements Comparator<Object> {

        private Reader values;
        private Reader order;
        private int[] fallback;

        OrderComparator(Reader values, Reader order, int[] fallback) {
            this.values = values;
            this.order = order;
            this.fallback = fallback;
        }

        @Override
        public int compare(Object o1, Object o2) {
            int i1 = order.readInt(o1);
            int i2 = order.readInt(o2);

            Connector r1 = (Connector) values.read(o1);
            Connector r2 = (Connector) values.read(o2);

            // A node in section 2 without connector and fallback[2] = 3 ties with a node of row
            // rank 3 in section 0, and the tie puts section 0 first.
            int result = Sorting.compareInts(
                r1 != null ? r1.getRow().getRank() : fallback[i1],
                r2 != null ? r2.getRow().getRank() : fallback[i2]
            );

            if (result != 0) {
                return result;
            } else {
                return Sorting.compareInts(i1, i2);
            }
        }
    }

    /**
     * Compares nodes by the levels entry at their index; the array is held, not copied, so later
     * writes change the order.
     */
    private static class IndexComparator implements Comparator<Object> {

        private final int[] ranks;

        public IndexComparator(int ranks[]) {
            this.ranks = ranks;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            return Sorting.compareInts(ranks[((Node2) o1).index()], ranks[((Node2) o2).index()]);
        }
    }

    /**
     * Collects bounds for one group: lowestStart and highestStart bound a start level, lowestEnd
     * and highestEnd an end level. Lower bounds start at 0, so negative values never lower them;
     * upper bounds start at Integer.MAX_VALUE.
     */
    private static class Range {
        private int lowestStart = 0, highestStart = Integer.MAX_VALUE;
        private int lowestEnd = 0, highestEnd = Integer.MAX_VALUE;
        private NodeList2 members = new NodeList2();

        void addMember(Node2 n) {
        	members.add(n);
        }

        /**
         * Raises the lower start bound only if value does not exceed the upper start bound; a
         * value that would cross it is ignored.
         */
        void setStart(int value) {
        	if(highestStart >= value) {
        		lowestStart = Math.max(lowestStart, value);
        	}
        }

        /**
         * Lowers the upper start bound only if value is not below the lower start bound.
         */
        void setEnd(int value) {
        	if(lowestStart <= value) {
        		highestStart = Math.min(highestStart, value);
        	}
        }

        /**
         * Also raises the lower end bound, ignoring a value above highestEnd.
         */
        void extendEnd(int value) {
        	setStart(value);
        	if(highestEnd >= value) {
        		lowestEnd = Math.max(lowestEnd, value);
        	}
        }

        /**
         * Also lowers the upper end bound unless value is below lowestEnd.
         */
        void extendStart(int value) {
        	setEnd(value);
        	if(lowestEnd <= value) {
        		highestEnd = Math.min(highestEnd, value);
        	}
        }

        /**
         * Assigns the level chosen from the collected bounds to all members.
         */
        void assign(int[] targets) {
        	boolean zz = LayoutFlags.checked();
        	// The guarded setters keep lowestEnd at or below highestEnd, so this check states that
        	// invariant before a level is chosen.
        	if(highestEnd < lowestEnd) throw new IllegalStateException();
        	int refValue;
            // lowestStart is used when it lies within the end bounds, highestEnd when it lies
            // above them, lowestEnd otherwise; ends 2 to 5 give 3 for lowestStart 3, 5 for
            // lowestStart 7 and 2 for lowestStart 1. With checked() lowestEnd is always used.
            if(!zz && lowestEnd <= lowestStart && lowestStart <= highestEnd) {
        		refValue = lowestStart;
        	} else
            if(!zz && lowestStart > highestEnd) {
        		refValue = highestEnd;
        	} else {
        		refValue = lowestEnd;
        	}

        	for(NodeIterator it = members.iterator4();it.hasNext();it.advance()) {
        		targets[it.current2().index()] = refValue;

        		if(zz)
        			break;
        	}
        }
    }


    /**
     * Holds the column assigned to a helper-graph node in assignSlots; isFixed() decides whether
     * the walk reads this value or writes it.
     */
    private static abstract class SourceBase {

        private ColumnInfo value;

        public ColumnInfo getValue2() {
            return value;
        }

        public void setValue(ColumnInfo c) {
            value = c;
        }

        public abstract boolean isFixed();
    }

    /**
     * Wraps a section: isFixed() is false, so it receives the current column, and setValue also
     * stores that column as the section's settings.
     */
    private static class FixedSource extends SourceBase {

        private Branch block;
        FixedSource(Branch block) {
            this.block = block;
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public void setValue(ColumnInfo c) {
            super.setValue(c);
            block.setSettings(c);
        }
    }

    /**
     * Wraps a column node: it starts with its column, or null for the final node, and with
     * isFixed() true supplies that column to the walk.
     */
    private static class FreeSource extends SourceBase {

        FreeSource(ColumnInfo initialValue) {
            setValue(initialValue);
        }

        @Override
        public boolean isFixed() {
            return true;
        }

    }


    /**
     * Builds a result map from per-node values in source and from parent ids, letting nodes marked
     * in preserved hand their values down to their children.
     */
    private static final class Renamer {

        private final Reader source;
        final NodeMap result;
        private final NodeList2 extra;
        /**
         * children maps a parent node to the NodeList2 of nodes whose group id matches its tree
         * id; it is a graph node map that apply disposes.
         */
        private final NodeMap children;
        private final Reader preserved;

        Renamer(Graph g, Reader source, Reader preserved) {
            this.source = source;
            this.result = Factory.createSourceReadable();
            this.preserved = preserved;
            this.extra = new NodeList2();
            this.children = g.createNodeMap();
        }

        final LayoutNode sourceOf(Node2 n) {
            return (LayoutNode) source.read(n);
        }

        final void store(Node2 dest, LayoutNode d) {
            result.put(dest, d);
        }

        final NodeIterator extraIterator() {
            return extra.iterator4();
        }

        final NodeIterator childrenOf(Node2 node) {
            return ((NodeList2) children.read(node)).iterator4();
        }

        final boolean isPreserved(Node2 n) {
            return preserved.readBoolean(n);
        }

        /**
         * Collects information about graph node linking.
         */
        final void collect(Graph g, Reader treeIdReader, Reader groupIdReader) {
            // idMapping turns a tree id into its node so each node's group id can be resolved to a
            // parent.
            Map idMapping = new HashMap();
            boolean zz = LayoutFlags.traced();

            NodeIterator it;
            it = g.nodes();

            // linking information
            Node2 n;
            scan:
            {
                while (it.hasNext()) {
                    // With traced() false only the first node is mapped and the iterator is not
                    // restarted, so the linking loop resumes at the second node.
                    idMapping.put(treeIdReader.read(it.current()), it.current());
                    it.advance();
                    if (!zz)
                        break scan;
                }
                it = g.nodes();
            }

            // Each node is appended to its parent's child list, creating the list on first use; a
            // group id with no matching node leaves the node without a parent.
            while(it.hasNext()) {
                n = (Node2) idMapping.get(groupIdReader.read(it.current()));
                linking:
                {
                    if (n != null) {
                        NodeList2 list = (NodeList2) children.read(n);
                        if (list == null) {
                            list = new NodeList2();
                            children.put(n, list);
                        }
                        list.add(it.current());
                        // On the traced path a node that found a parent is never put in extra, so
                        // only preserved nodes without a parent start propagation.
                        if(zz)
                            break linking;
                    }

                    if (isPreserved(it.current2()))
                        extra.add(it.current());
                }

                ownList:
                {
                    // Non-preserved nodes copy their own source value into result; preserved ones
                    // get theirs in propagate and receive an empty child list if they have none,
                    // so childrenOf works on them.
                    if (!isPreserved(it.current2())) {
                        result.put(it.current(), source.read(it.current()));
                        if(zz)
                            break ownList;
                    }

                    if (children.read(it.current()) == null)
                        children.put(it.current(), new NodeList2());
                }

                it.advance();
                if(!zz)
                    break;
            }
        }

        /**
         * Applies information to the given graph.
         */
        final void apply(Graph g) {
            g.disposeNodeMap(children);
        }

        /**
         * A preserved node without children stores the inherited value for itself; otherwise each
         * child stores its own source value or, lacking one, the parent's, and preserved children
         * recurse with that value. Without checked() a preserved child that has children gets no
         * entry of its own.
         */
        final void propagate(Node2 parent, LayoutNode pinfo) {
            boolean zz = LayoutFlags.checked();
            NodeIterator it = childrenOf(parent);
            if (it.size() == 0) {
                store(parent, pinfo);
                if(!zz)
                    return;
            }

            // visit children
            while (it.hasNext()) {
                Node2 node = it.current2();
                LayoutNode info = sourceOf(node);
                if (info == null) {
                    info = pinfo;
                }

                if (isPreserved(node)) {
                    propagate(node, info);
                    if(zz)
                        store(node, info);
                }
                else {
                    store(node, info);
                }

                it.advance();
                if(zz)
                    break;
            }

        }
    }

    /**
     * Walks from the CollisionIndex root, keeping group nodes in visited and adding their children
     * to the work list; non-group nodes are dropped without looking at their children. With
     * traced() false the root's child list is returned instead.
     */
    private static NodeList2 collectReachable(CollisionIndex ci) {
        NodeList2 visited = new NodeList2();

        boolean zz = LayoutFlags.traced();
        NodeList2 collector = ci.getChildren(ci.getRoot());
        while (!collector.isEmpty()) {
            if(!zz)
                return collector;

            Node2 current = (Node2) collector.pop();
            if (ci.isGroupNode(current)) {
                visited.addLast(current);
                collector.addAll(ci.getChildren(current));
            }
        }
        return visited;
    }
}
