/*
 * Copies a chosen subset of one graph's nodes, labels, ports, edges and bends into another graph,
 * shifting coordinates by an offset and optionally keeping nesting and folding view state. The
 * main copyGraph walks nodes first, parents before children when recursive, and creates each
 * accepted node under the nearest copied ancestor, then copies its labels and ports.
 * Source-to-copy pairs are kept in local maps, and edges come afterwards in repeated passes until
 * both end ports have copies. Styles, parameters and tags go through copyValue, which clones or
 * shares them by two CloneTypes masks and keeps each result in an identity memo that reset clears
 * at the start and end of a run. An optional Factory found in the source graph can supply owners,
 * parents and parameters for items whose owner was not copied, and created items are reported to a
 * callback and typed listener chains.
 */
package app.binding;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.CollectionUtils;
import app.util.Combiner;
import app.util.Copyable;
import app.util.Errors;
import app.util.Holder;
import app.util.ListUtils;
import app.util.MapUtils;
import app.util.ObservableLinkedList;
import app.util.Stream2;
import app.util.Symbol;
import app.util.Cursor2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.diagram.ports.location.Overlay;
import app.view.input.ToolContext;
import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class copies parts from a graph into another graph.
 */

public class GraphCopier {

    /**
     * The annotation's default text names the same mask the cloneTypes field starts with: every
     * flag except TAGS, so tags are passed through by reference and not cloned unless this is
     * changed.
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CloneTypes.class, stringValue = "CloneTypes.All&~CloneTypes.Tags")
    @Nonnull
    public final CloneTypes getCloneTypes() {
        return cloneTypes;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CloneTypes.class, stringValue = "CloneTypes.All&~CloneTypes.Tags")
    public final void setCloneTypes(@Nonnull CloneTypes value) {
        // Takes effect for later copyValue calls only; values already memoized in copies keep
        // their earlier clone-or-share result until reset runs.
        this.cloneTypes = value;
    }

    /**
     * Returns the copy to use for a style, parameter or tag of one category. Two masks act
     * separately: defaultCloneTypes decides whether results are memoized and reused per original
     * object, and cloneTypes decides whether a Copyable value is cloned or passed through
     * unchanged. With the initial masks, a node style shared by two source nodes is cloned once
     * and both node copies get that same clone, while a tag is returned as the original object.
     */
    @Nullable
    private <T> T copyValue(Class<T> clz, @Nonnull CloneTypes cloneType, @Nullable T value) {

        Holder copy = new Holder();
        // Reuse path: when the category is memoized and an earlier call already produced a copy
        // for this exact object, that copy is returned and no object event fires again. tryGetCopy
        // can report success with a null result when the stored copy is not an instance of clz.
        if (defaultCloneTypes.and(cloneType).equals(cloneType) && tryGetCopy(clz, value, copy)) {
            return (T) copy.value;
        }

        // The and of a mask with one flag equals that flag only when its bit is set: with the
        // initial mask 0xbf, NODE_STYLE gives 0x01, which forCode maps back to NODE_STYLE, while
        // TAGS gives 0, which does not equal TAGS. Values that are not Copyable are shared
        // whatever the mask says.
        if (cloneTypes.and(cloneType).equals(cloneType) && value instanceof Copyable) {

            copy.value = ((Copyable) value).clone();
        }
        else {

            copy.value = value;
        }

        // Shared values are recorded too, so a later lookup for this object returns the same
        // reference without testing cloneTypes again.
        if (defaultCloneTypes.and(cloneType).equals(cloneType)) {
            rememberCopy(value, (T) copy.value);
        }

        // Reference comparison, so object listeners hear only about real clones, never about
        // values that were passed through as they are.
        if (copy.value != value) {
            fireObjectCopied(new Pair<Object>(value, copy.value));
        }

        return (T) copy.value;
    }


    /**
     * Sends the original/copy pair to the object listener chain, and does nothing while no
     * listener is registered.
     */
    protected void fireObjectCopied(@Nonnull Pair<Object> copied) {
        if (objectListeners != null) {
            objectListeners.onChanged(this, copied);
        }
    }

    /**
     * Memo from originals to their copies, compared by reference identity, so two equal but
     * distinct objects each get their own copy. Filled by rememberCopy and emptied by reset.
     */
    private final Map<Object, Object> copies = new IdentityHashMap<>();

    /**
     * Categories whose copies are memoized and reused within one run; initially every flag.
     */
    private CloneTypes defaultCloneTypes = CloneTypes.ALL;

    /**
     * Categories whose Copyable values are cloned; initially all but TAGS, so tag objects are
     * shared between source and target.
     */
    private CloneTypes cloneTypes = CloneTypes.ALL.and(CloneTypes.TAGS.not());

    // the copy registered for a null original
    private Object nullCopy;
    /**
     * Needed beside nullCopy so that a stored null copy for a null original can be told apart from
     * no entry at all.
     */
    private boolean hasNullCopy;


    /**
     * Looks up a memoized copy. A null original is answered from nullCopy/hasNullCopy, any other
     * from the identity map. It returns true whenever an entry exists, even when the stored copy
     * is not an instance of clz, in which case copy.value is set to null. With no entry,
     * copy.value is cleared and false is returned.
     */
    protected <T> boolean tryGetCopy(Class<T> clz, @Nullable T value, @Nullable Holder<T> copy) {
        Holder ref = new Holder();
        if (value == null) {
            copy.value = clz.isInstance(nullCopy) ? (T) nullCopy : null;
            return hasNullCopy;
        }

        if (MapUtils.lookup(copies, value, ref)) {
            copy.value = clz.isInstance(ref.value) ? (T) ref.value : null;
            return true;
        }

        copy.value = null;
        return false;
    }


    /**
     * Stores the copy for an original and replaces any earlier entry; a null original goes into
     * the two null fields and not into the map.
     */
    protected <T> void rememberCopy(@Nullable T value, @Nullable T copy) {
        if (value == null) {
            nullCopy = copy;
            hasNullCopy = true;
        }
        else {
            copies.put(value, copy);
        }
    }


    /**
     * Edge style through copyValue under EDGE_STYLE; the edge's settings object is the value that
     * is looked up, cloned or shared. copyEdgePorts also calls this for folding view states.
     */
    @Nonnull
    public FillStyle createEdgeStyleCopy(@Nonnull Graph graph, @Nonnull Component2 edge) {
        return this
                .<FillStyle>copyValue(FillStyle.class, CloneTypes.EDGE_STYLE, edge.getSettings());
    }


    /**
     * Port style under PORT_STYLE; used for ports created in target and for port entries of
     * folding view states in copyPort, copyEdgePorts and copyNodeLayout.
     */
    @Nonnull
    public ShapeHolder createPortStyleCopy(@Nonnull Graph graph, @Nonnull Endpoint2 port) {
        return this.<ShapeHolder>copyValue(ShapeHolder.class, CloneTypes.PORT_STYLE, port.getStyle());
    }

    /**
     * Node style under NODE_STYLE; copyNodeLayout also uses it for the style held by a node's view
     * state.
     */
    @Nonnull
    public NodeStyle createNodeStyleCopy(@Nonnull Graph graph, @Nonnull Node2 node) {
        return this.<NodeStyle>copyValue(NodeStyle.class, CloneTypes.NODE_STYLE, node.getNodeStyle());
    }

    /**
     * Label style under LABEL_STYLE; every label path calls it, including labels created through
     * view-state createAction calls.
     */
    @Nonnull
    public NodeView createLabelStyleCopy(@Nonnull Graph graph, @Nonnull Binding label) {
        return this.<NodeView>copyValue(NodeView.class, CloneTypes.LABEL_STYLE, label.getStyle());
    }

    /**
     * Label layout parameter under LABEL_MODEL_PARAMETER; createLabel uses it only when the source
     * graph has no Factory, and the view-state label paths use it directly.
     */
    @Nonnull
    public Appearance createLabelModelParameterCopy(@Nonnull Graph graph, @Nonnull Binding label) {
        return this
                .<Appearance>copyValue(Appearance.class, CloneTypes.LABEL_MODEL_PARAMETER, label.getLayoutParameter());
    }

    /**
     * Port location parameter under PORT_LOCATION_MODEL_PARAMETER; createPort uses it only when
     * the source graph has no Factory.
     */
    @Nonnull
    public Overlay createPortLocationParameterCopy(@Nonnull Graph graph, @Nonnull Endpoint2 port) {
        return this
                .<Overlay>copyValue(Overlay.class, CloneTypes.PORT_LOCATION_MODEL_PARAMETER, port.getLocationParameter());
    }

    /**
     * Clearing a flag here turns off memoization for that category, so each occurrence of a shared
     * value is handled on its own: cloned again or passed through, as cloneTypes decides.
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CloneTypes.class, stringValue = "ALL")
    @Nonnull
    public final CloneTypes getDefaultCloneTypes() {
        return defaultCloneTypes;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CloneTypes.class, stringValue = "ALL")
    public final void setDefaultCloneTypes(@Nonnull CloneTypes types) {
        this.defaultCloneTypes = types;
    }

    /**
     * When true, nodes are visited parents first and recreated with their nesting; when false,
     * each node is created at the top level through createNode and nodeMap gets no entry for the
     * null key.
     */
    private boolean recursive = true;

    public final boolean isRecursive() {
        return recursive;
    }

    public final void setRecursive(boolean value) {
        recursive = value;
    }

    /**
     * When true, copyGraph looks for a FoldingManager in both graphs and copies node and edge view
     * states; the layout step is skipped when either graph lacks one.
     */
    private boolean copyLayout = true;

    public final boolean isCopyLayout() {
        return copyLayout;
    }

    public final void setCopyLayout(boolean value) {
        copyLayout = value;
    }


    /**
     * Copies everything: the predicate accepts every item, there is no target root, the offset is
     * Point.ORIGIN and the callback does nothing.
     */
    public void copyGraph(@Nonnull Graph source, @Nonnull Graph target) {
        copyGraph(source, new Predicate<EditableItem>() {
                @Override
                public boolean test(EditableItem item) {
                    return true;
                }
            },
            target, (Node2) null, Point.ORIGIN, new PairAction() {
                @Override
                public void accept(EditableItem source, EditableItem copy) {
                }
            });
    }


    /**
     * Overload with no callback; nodes go to the top level of target because the delegate passes a
     * null root.
     */
    public final void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph target,
                                @Nonnull Point targetLocation) {
        copyGraph(source, predicate, target, targetLocation, (PairAction) null);
    }


    /**
     * Same as above, with a default-constructed Point as offset.
     */
    public final void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph targetGraph) {
        copyGraph(source, predicate, targetGraph, new Point(), (PairAction) null);
    }


    public void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph target,
                          @Nonnull Point targetLocation, @Nullable PairAction onItemCopied) {
        // Delegates to the full method with a null targetRoot, so copies are placed where the null
        // key of nodeMap points.
        copyGraph(source, predicate, target, (Node2) null, targetLocation, onItemCopied);
    }

    // collects all nodes depth-first, starting with the top level nodes
    private static Iterable<Node2> findChildNodes(@Nonnull Graph graph) {
        // Uses an explicit stack, and children are pushed in reverse so the first child is popped
        // first. Trace: top level A, B, with A holding A1, A2. The stack is B, A; popping A pushes
        // A2, A1; then A1, A2 and B pop, giving A, A1, A2, B. Each parent thus comes before its
        // descendants, which the node loop needs to find parent copies.
        ArrayList nodes = new ArrayList<>();
        ArrayList nodesToVisit = new ArrayList<>();

        CollectionUtils.addAll(nodesToVisit, Stream2.reverse(graph.getChildren((Node2) null)));

        while (nodesToVisit.size() > 0) {
            Node2 currentNode = (Node2) nodesToVisit.get(nodesToVisit.size() - 1);
            nodesToVisit.remove(nodesToVisit.size() - 1);

            nodes.add(currentNode);

            // A node the graph does not report as contained is still listed, but its children are
            // not expanded.
            if (graph.containsItem(currentNode) && graph.getChildren(currentNode).size() > 0) {
                CollectionUtils.addAll(nodesToVisit, Stream2.reverse(graph.getChildren(currentNode)));
            }
        }

        return nodes;
    }


    public final void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph target,
                                @Nullable Node2 targetRoot, @Nonnull Point targetLocation) {
        // Overload with a target root and no callback; the root must already be in target.
        copyGraph(source, predicate, target, targetRoot, targetLocation, (PairAction) null);
    }


    public final void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph targetGraph,
                                @Nullable Node2 targetRoot) {
        // Overload with a target root, a default-constructed Point as offset and no callback.
        copyGraph(source, predicate, targetGraph, targetRoot, new Point(), (PairAction) null);
    }

    public void copyGraph(@Nonnull Graph source, @Nonnull Predicate<EditableItem> predicate, @Nonnull Graph target,
                          @Nullable Node2 targetRoot, @Nonnull Point targetLocation,
                          @Nullable PairAction onItemCopied) {
        // A non-null targetRoot must already belong to target; otherwise the method throws before
        // any state is touched.
        if (targetRoot != null && !target.containsItem((EditableItem) targetRoot)) {
            throw Errors.invalidArgument("Target root node is not in target graph.", "targetRootNode");
        }
        // Drops memoized copies from any earlier run or copyOrCompute call, so values are never
        // shared across separate copy operations.
        reset();

        // Local maps from source items to their copies for this run: ports, so edges can be
        // connected; nodes, for parents and view-state ends; edges; and extra node pairs learned
        // when the Factory creates edge ends. A read that finds nothing returns null, and the code
        // treats null as not copied.
        KeyValueAccess portMap = new DefaultValueMap<>(Endpoint2.class);
        KeyValueAccess nodeMap = new DefaultValueMap<>(Node2.class);
        KeyValueAccess edgeMap = new DefaultValueMap<>(Component2.class);
        KeyValueAccess mappedNodes = new DefaultValueMap<>(EditableItem.class);

        FoldingManager sourceGraphHelper = null;
        FoldingManager targetGraphHelper = null;

        if (isCopyLayout()) {
            sourceGraphHelper = lookupSourceHelper(source);
            targetGraphHelper = lookupTargetHelper(target);
        }

        // Layout copying needs both helpers, so if either is missing both are dropped, and later
        // code tests only sourceGraphHelper.
        if (sourceGraphHelper == null || targetGraphHelper == null) {
            targetGraphHelper = null;
            sourceGraphHelper = null;
        }

        // Recursive mode takes the parents-first order from findChildNodes; flat mode takes the
        // graph's own node order.
        Iterable copiedNodes = isRecursive() ? findChildNodes(source) : source.getNodes();

        if (isRecursive()) {
            if (target.containsItem((EditableItem) targetRoot)) {

                // The null key stands for the source top level: top-level nodes, and ancestor
                // searches that run past the root, resolve to targetRoot when target contains it,
                // or else to null.
                nodeMap.put2(null, targetRoot);
            } else {

                nodeMap.put2(null, null);
            }
        }

        // previousExpandedPredicate saves target's predicate so the finally block can restore it;
        // flag carries the expansion state of the node being created at that moment.
        Predicate previousExpandedPredicate = null;
        PredicateFlag flag = new PredicateFlag();

        KeyValueAccess expandedStateMap = null;
        // Optional source-side mapper from nodes to a Boolean expansion state, looked up under a
        // fixed key; without it the target predicate is left as it is.
        FunctionUtils mappingRegistry = source.lookup(FunctionUtils.class);
        if (mappingRegistry != null) {
            expandedStateMap = mappingRegistry
                    .lookupMapper(Node2.class, Boolean.class, "yWorks.yFiles.UI.Model.GraphClipboard.DefaultExpansionState");
        }

        if (targetGraphHelper != null) {
            previousExpandedPredicate = targetGraphHelper.getExpandedPredicate();

            if (expandedStateMap != null) {
                // While nodes are created the target manager asks flag::accepts, which answers
                // with whatever flag.matched was last set to, so matched must be assigned right
                // before each createNodeInGroup call.
                targetGraphHelper.setExpandedPredicate(flag::accepts);
            }
        }

        // childrenProvider can add labels, ports and bends beyond an item's own lists;
        // sourceGraphFactory supplies owners, parents, edges and parameters when the real ones
        // were not copied.
        ItemChildrenProvider childrenProvider = source
                .lookup(ItemChildrenProvider.class);
        Factory sourceGraphFactory = source.lookup(Factory.class);
        try {

            // Target parents that came from the Factory and not from nodeMap; after all nodes
            // exist, applyLayoutOrder enlarges them to fit their new children.
            HashSet possiblyAffectedGroups = new HashSet<>();

            for (Node2 node : (Iterable<Node2>) copiedNodes) {
                if (predicate.test(node)) {

                    Node2 copy = null;
                    if (isRecursive()) {
                        Node2 parent = source.getParent(node);
                        Node2 copyParent = (Node2) nodeMap.get(parent);

                        if (parent != null) {
                            // walk up the ancestors until one with a known copy is found
                            Node2 findParent = parent;
                            // Climbs until an ancestor with a copy is found. Chain A > B > C with
                            // only A and C accepted: B has no copy, so the search reaches A and C
                            // is created inside A's copy. Storing B to A's copy at the next step
                            // lets B's other children skip the climb. Past the top, the null key
                            // gives targetRoot or null.
                            while (copyParent == null && findParent != null) {
                                findParent = source.getParent(findParent);
                                copyParent = (Node2) nodeMap.get(findParent);
                            }
                            nodeMap.put2(parent, copyParent);
                        }

                        Node2 targetParent = copyParent;
                        // With no copied ancestor and no usable root, the Factory may pick an
                        // existing target node as parent.
                        if (copyParent == null && sourceGraphFactory != null) {
                            targetParent = sourceGraphFactory.normalize(node);
                        }

                        // A node the source does not report as contained is created as a group
                        // node in target; contained nodes become ordinary children of
                        // targetParent, with the expansion flag set first.
                        if (!source.containsItem(node)) {
                            copy = createNodeWithGroup(source, target, node, targetParent, targetLocation);
                        }
                        else {
                            if (expandedStateMap != null) {
                               flag.matched = (Boolean) expandedStateMap.get(node);
                            }
                            copy = createNodeInGroup(source, target, node, targetParent, targetLocation);
                        }
                        // Only parents supplied by the Factory are recorded; a parent that is
                        // itself a fresh copy is not.
                        if (copyParent == null & targetParent != null) {
                            possiblyAffectedGroups.add(targetParent);
                        }
                    }
                    else {
                        // Flat mode: the node is created at the top level and its source nesting
                        // is ignored.
                        copy = createNode(source, target, node, targetLocation);
                    }

                    if (copy != null) {
                        // The copy is recorded before labels and ports, so children visited later
                        // find it as their parent.
                        nodeMap.put2(node, copy);

                        // Iterates a snapshot of the node's labels; each goes through copyLabel,
                        // which applies the predicate again per label.
                        for (Binding toCopy : ListUtils
                                .toArrayList(node.getItems())) {
                            copyLabel(copy, toCopy, source, target, predicate, onItemCopied, sourceGraphFactory);
                        }

                        for (Endpoint2 port : ListUtils
                                .toArrayList(node.getBindings())) {
                            // Ports copied here enter portMap, and edges later connect only to
                            // ports found there or created by the Factory.
                            copyPort(copy, port, portMap, source, target, predicate, onItemCopied, sourceGraphFactory);
                        }

                        if (childrenProvider != null) {

                            for (EditableItem itemToCopy : childrenProvider
                                    .childrenOfItem(node)) {
                                if (itemToCopy instanceof Binding) {
                                    copyLabel(copy, (Binding) itemToCopy, source, target, predicate, onItemCopied,
                                            sourceGraphFactory);
                                }

                                else if (itemToCopy instanceof Endpoint2) {
                                    copyPort(copy, (Endpoint2) itemToCopy, portMap, source, target, predicate, onItemCopied,
                                            sourceGraphFactory);
                                }
                            }
                        }

                        // Copies the source node's folding view state (style, layout, labels and
                        // port entries) onto the copy's state in the target manager, shifted by
                        // targetLocation.
                        if (sourceGraphHelper != null && sourceGraphHelper.hasViewState(node)) {
                            copyNodeLayout(targetGraphHelper, copy, sourceGraphHelper.getViewState(node),
                                    onItemCopied, targetLocation);
                        }

                        // The callback and node event come after the node's labels, ports and view
                        // state are copied, so handlers see the finished node.
                        if (onItemCopied != null) {
                            onItemCopied.accept(node, copy);
                        }
                        fireNodeCopied(node, copy);
                    }
                }

                else {
                    // Rejected node: its labels and ports are still offered one by one with a null
                    // owner, so an accepted one can be placed on an owner the Factory resolves;
                    // with no Factory they are dropped.
                    for (Binding positionLayoutFModel : ListUtils
                            .toArrayList(node.getItems())) {
                        copyLabel(null, positionLayoutFModel, source, target, predicate, onItemCopied, sourceGraphFactory);
                    }

                    for (Endpoint2 port : ListUtils
                            .toArrayList(node.getBindings())) {
                        copyPort(null, port, portMap, source, target, predicate, onItemCopied, sourceGraphFactory);
                    }

                    if (childrenProvider != null) {

                        for (EditableItem itemToCopy : childrenProvider.childrenOfItem(node)) {
                            if (itemToCopy instanceof Binding) {
                                copyLabel(null, (Binding) itemToCopy, source, target, predicate, onItemCopied, sourceGraphFactory);
                            }

                            else if (itemToCopy instanceof Endpoint2) {
                                copyPort(null, (Endpoint2) itemToCopy, portMap, source, target, predicate, onItemCopied, sourceGraphFactory);
                            }
                        }
                    }
                }
            }

            // Runs inside the try, before the expanded predicate is restored; the ToolContext
            // comes from the Factory when there is one.
            applyLayoutOrder(target, possiblyAffectedGroups,
                    sourceGraphFactory != null ? sourceGraphFactory.getToolContext() : null);
        }
        finally {
            // Restores the earlier predicate even when node creation throws; edges are then copied
            // with the original predicate in place.
            if (targetGraphHelper != null) {
                targetGraphHelper.setExpandedPredicate(previousExpandedPredicate);
            }
        }


        // Working list of source edges; rejected and copied edges are unlinked, and edges still
        // left when a pass copies nothing are never copied.
        ObservableLinkedList edgesToCopy = new ObservableLinkedList(
                source.getEdges());

        // Starts true so the retry loop runs at least once.
        boolean edgeCopied = true;

        for (app.util.Node2 iterator = edgesToCopy.headNode(); iterator != null; ) {
            app.util.Node2 node = iterator;
            // The iterator moves on before the current list node may be unlinked, so removal
            // cannot break the traversal.
            iterator = iterator.getNext();
            Component2 edge = (Component2) node.getValue();

            // Rejected edge: like a rejected node, its labels, bends and ports are still offered
            // with a null owner. The Factory may substitute another edge through withPosition, and
            // a null result falls back to the edge itself.
            if (!predicate.test(edge)) {

                edgesToCopy.unlink(node);

                Component2 renamedEdge = sourceGraphFactory != null ? sourceGraphFactory.withPosition(edge, null) : edge;
                Component2 edgeToCheck = renamedEdge != null ? renamedEdge : edge;

                for (Binding label : ListUtils
                        .toArrayList(edgeToCheck.getItems())) {
                    copyLabel(null, label, source, target, predicate, onItemCopied, sourceGraphFactory);
                }

                // Bends of the edge get their positions 0, 1, 2 and so on; bends from
                // childrenProvider use -1, which copyBend turns into appending.
                int bendIndex = 0;

                for (GraphNode bend : ListUtils
                        .toArrayList(edgeToCheck.getChildren())) {
                    copyBend(null, bend, bendIndex++, source, target, predicate, targetLocation, onItemCopied, sourceGraphFactory);
                }

                for (Endpoint2 port : ListUtils
                        .toArrayList(edgeToCheck.getBindings())) {
                    copyPort(null, port, portMap, source, target, predicate, onItemCopied, sourceGraphFactory);
                }

                if (childrenProvider != null) {

                    for (EditableItem itemToCopy : childrenProvider.childrenOfItem(edge)) {
                        if (itemToCopy instanceof Binding) {
                            copyLabel(null, (Binding) itemToCopy, source, target, predicate, onItemCopied,
                                    sourceGraphFactory);
                        }

                        else if (itemToCopy instanceof Endpoint2) {
                            copyPort(null, (Endpoint2) itemToCopy, portMap, source, target, predicate, onItemCopied,
                                    sourceGraphFactory);
                        }

                        else if (itemToCopy instanceof GraphNode) {
                            copyBend(null, (GraphNode) itemToCopy, -1, source, target, predicate, targetLocation,
                                    onItemCopied, sourceGraphFactory);
                        }
                    }
                }
            }
        }

        // edges are retried until a pass copies none of the remaining ones
        while (edgesToCopy.size() > 0 && edgeCopied) {
            // Cleared per pass and set when any edge is created. Retrying is needed because an
            // edge can end at a port owned by another edge, and that port enters portMap only when
            // its owner is copied. With E1 ending on a port of E2 and E2 listed after E1, pass one
            // skips E1 and copies E2 with the port, and pass two copies E1.
            edgeCopied = false;

            for (app.util.Node2 iterator = edgesToCopy.headNode(); iterator != null; ) {
                app.util.Node2 node = iterator;
                iterator = iterator.getNext();
                Component2 edge = (Component2) node.getValue();
                // getHead is the source-side end and getTail the target-side end, matching the
                // true and false passed to createPosition below.
                Endpoint2 copiedSourcePort = (Endpoint2) portMap.get(edge.getHead());
                Endpoint2 copiedTargetPort = (Endpoint2) portMap.get(edge.getTail());

                if (copiedSourcePort == null && sourceGraphFactory != null) {
                    // When the head port has no copy, the Factory may provide one in target; the
                    // two owners are then paired in mappedNodes for the view-state mapping further
                    // down.
                    copiedSourcePort = sourceGraphFactory.createPosition(edge, true);

                    if (copiedSourcePort != null) {

                        mappedNodes
                                .put2(edge.getHead().getOwner(), copiedSourcePort.getOwner());

                        Node2 originalNode = edge.getHead().getOwner() instanceof Node2 ? (Node2) edge
                                .getHead().getOwner() : null;
                        Node2 copiedNode = copiedSourcePort
                                .getOwner() instanceof Node2 ? (Node2) copiedSourcePort.getOwner() : null;
                        // Pairs source ancestors with target ancestors step by step. If the copied
                        // owner sits under target node X, the source parent H maps to X and H's
                        // parent maps to X's parent; once target has no more parents, every
                        // remaining source ancestor maps to the topmost target node reached.
                        if (originalNode != null && copiedNode != null && isRecursive()) {
                            while (true) {
                                originalNode = source.getParent(originalNode);

                                if (originalNode == null) {
                                    break;
                                }
                                Node2 copiedParent = target.getParent(copiedNode);
                                copiedNode = copiedParent != null ? copiedParent : copiedNode;
                                mappedNodes.put2(originalNode, copiedNode);
                            }
                        }
                    }
                }

                if (copiedTargetPort == null && sourceGraphFactory != null) {
                    // Mirror of the head-side block for the tail end, passing false and walking
                    // the tail owner's ancestors.
                    copiedTargetPort = sourceGraphFactory.createPosition(edge, false);

                    if (copiedTargetPort != null) {

                        mappedNodes
                                .put2(edge.getTail().getOwner(), copiedTargetPort.getOwner());

                        Node2 originalNode = edge.getTail().getOwner() instanceof Node2 ? (Node2) edge
                                .getTail().getOwner() : null;
                        Node2 copiedNode = copiedTargetPort
                                .getOwner() instanceof Node2 ? (Node2) copiedTargetPort.getOwner() : null;
                        if (originalNode != null && copiedNode != null && isRecursive()) {
                            while (true) {
                                originalNode = source.getParent(originalNode);

                                if (originalNode == null) {
                                    break;
                                }
                                Node2 copiedParent = target.getParent(copiedNode);
                                copiedNode = copiedParent != null ? copiedParent : copiedNode;
                                mappedNodes.put2(originalNode, copiedNode);
                            }
                        }
                    }
                }

                // An edge is created only when both ends exist in target; otherwise it stays in
                // the list for the next pass.
                if (copiedSourcePort != null && copiedTargetPort != null) {
                    Component2 edgeToCopy = edge;

                    if (sourceGraphFactory != null) {
                        // The Factory may supply a replacement whose style, tag, labels, bends and
                        // ports are copied in place of the original's; a null result keeps the
                        // original.
                        edgeToCopy = sourceGraphFactory.withPosition(edge, null);
                    }

                    if (edgeToCopy == null) {
                        edgeToCopy = edge;
                    }

                    Component2 copy = createEdge(source, target, edgeToCopy, copiedSourcePort,
                            copiedTargetPort);

                    if (copy != null) {
                        edgeCopied = true;
                        // edgeMap and the callbacks are keyed by the original edge, not by any
                        // substitute.
                        edgeMap.put2(edge, copy);

                        for (Binding toCopy : ListUtils.toArrayList(edgeToCopy.getItems())) {
                            copyLabel(copy, toCopy, source, target, predicate, onItemCopied, sourceGraphFactory);
                        }

                        int nextBendIndex = 0;

                        for (GraphNode bend : ListUtils.toArrayList(edgeToCopy.getChildren())) {
                            copyBend(copy, bend, nextBendIndex++, source, target, predicate, targetLocation,
                                    onItemCopied, sourceGraphFactory);
                        }

                        for (Endpoint2 port : ListUtils.toArrayList(edgeToCopy.getBindings())) {
                            copyPort(copy, port, portMap, source, target, predicate, onItemCopied, sourceGraphFactory);
                        }

                        // Unlinking marks the edge done; its ports were just added to portMap, so
                        // edges later in this same pass can already attach to them.
                        edgesToCopy.unlink(node);

                        if (childrenProvider != null) {


                            for (EditableItem itemToCopy : childrenProvider.childrenOfItem(edge)) {
                                if (itemToCopy instanceof Binding) {
                                    copyLabel(copy, (Binding) itemToCopy, source, target, predicate, onItemCopied,
                                            sourceGraphFactory);
                                }

                                else if (itemToCopy instanceof Endpoint2) {
                                    copyPort(copy, (Endpoint2) itemToCopy, portMap, source, target, predicate, onItemCopied,
                                            sourceGraphFactory);
                                }

                                else if (itemToCopy instanceof GraphNode) {
                                    copyBend(copy, (GraphNode) itemToCopy, -1, source, target, predicate, targetLocation,
                                            onItemCopied, sourceGraphFactory);
                                }
                            }
                        }

                        // Copies each folding view state of the source edge. Both end nodes are
                        // translated through nodeMap first and then through mappedNodes, and a
                        // state is skipped if either end has no counterpart in target.
                        if (sourceGraphHelper != null) {
                            for (Map.Entry<ConnectionPair, ViewState> link : sourceGraphHelper
                                    .getEdgeStates(edge)) {
                                Node2 sourceVertex = link.getKey().getSource();
                                Node2 targetVertex = (Node2) nodeMap.get(sourceVertex);

                                if (targetVertex == null) {
                                    EditableItem mappedSource = (EditableItem) mappedNodes.get(sourceVertex);
                                    targetVertex = mappedSource instanceof Node2 ? (Node2) mappedSource : null;
                                }

                                Node2 sourceVertex2 = link.getKey().getTarget();
                                Node2 targetVertex2 = (Node2) nodeMap.get(sourceVertex2);

                                if (targetVertex2 == null) {
                                    EditableItem mappedTargetVertex = (EditableItem) mappedNodes.get(sourceVertex2);
                                    targetVertex2 = mappedTargetVertex instanceof Node2 ? (Node2) mappedTargetVertex : null;
                                }

                                if (targetVertex != null && targetVertex2 != null) {
                                    // The new pair is keyed by the copied edge with the mapped
                                    // ends and the same bound flags; copyDest is the edge whose
                                    // layout is read, taken from the Factory or from the state's
                                    // view edge.
                                    ConnectionPair ptbDest = new ConnectionPair(copy, targetVertex,
                                            link.getKey().isSourceBound(), targetVertex2,
                                            link.getKey().isTargetBound());
                                    Component2 stateEdge = (link.getValue()).getView();
                                    Component2 copyDest = sourceGraphFactory != null ?
                                            sourceGraphFactory.withPosition(edge, link.getKey()) : stateEdge;

                                    if (copyDest == null) {
                                        copyDest = stateEdge;
                                    }

                                    copyEdgePorts(targetGraphHelper, ptbDest, copyDest, onItemCopied,
                                            targetLocation);
                                }
                            }
                        }

                        if (onItemCopied != null) {
                            onItemCopied.accept(edge, copy);
                        }

                        fireEdgeCopied(edge, copy);
                    }
                }
            }
        }

        // The graph event fires once after all nodes and edges; the following reset drops memoized
        // copies so no later run reuses them.
        fireGraphCopied(source, target);

        reset();
    }

    /**
     * Enlarges each given group node, inner groups before their ancestors, so the result does not
     * depend on the set's iteration order. Nodes that neither precedes compare as equal. An empty set does
     * nothing.
     */
    private void applyLayoutOrder(@Nonnull final Graph source, @Nonnull Iterable<Node2> copiedNodes, @Nullable ToolContext context) {
        if (!Stream2.any(copiedNodes)) {
            return;
        }

        // The set is copied into a list so it can be sorted by the comparator below.
        ArrayList nodesToApply = ListUtils.toArrayList(copiedNodes);

        Collections.sort(nodesToApply, new Comparator<Node2>() {
            @Override
            public int compare(Node2 node, Node2 node1) {
                if ((Bounds.wrap(source)).haveCommonParent(node, node1)) {
                    return -1;
                }else if ((Bounds.wrap(source)).haveCommonParent(node1, node)) {
        return 1;
      }
                return 0;
            }
        });

        for (Node2 node : (ArrayList<Node2>) nodesToApply) {
            // With a ToolContext the group-specific enlargement is used, and without one the plain
            // node enlargement.
            if (context != null) {
                (Bounds.wrap(source)).enlargeGroupNode(context, node, true);
            }
            else {
                (Bounds.wrap(source)).enlargeNode(node, true);
            }
        }
    }


    /**
     * Builds a node predicate that reads the shared flag; only the EXPANDED_PREDICATE_KEY symbol
     * is accepted, and for any other key the test throws IllegalArgumentException.
     */
    static Predicate<Node2> flagPredicate(final PredicateFlag flag,
                                          final Symbol key) {
        return new Predicate<Node2>() {
            @Override
            public boolean test(Node2 node) {
                if (key == GraphCopier.EXPANDED_PREDICATE_KEY) {
                    return flag.accepts(node);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Mutable holder for one boolean. accepts ignores its node and returns the last value stored,
     * so its answer fits only the node created right after matched is set.
     */
    private static class PredicateFlag {
        boolean matched;

        public final boolean accepts(Node2 node2) {
            return matched;
        }

    }

    /**
     * Puts a copy of a bend on the copied edge or, when the edge was not copied, on an edge the
     * Factory names through wrapView. In that case the bend is appended to the end of that edge's
     * ViewState bends, shifted by targetLocation. A bend failing the predicate is skipped
     * entirely.
     */
    private void copyBend(Component2 copy, GraphNode itemToCopy,
                          int originalBendIndex, Graph source, Graph target,
                          Predicate<EditableItem> predicate, @Nonnull Point targetLocation,
                          @Nullable PairAction onItemCopied, Factory sourceGraphFactory) {
        if (!predicate.test(itemToCopy)) {
            return;
        }

        if (copy == null && sourceGraphFactory != null) {
            copy = sourceGraphFactory.wrapView(itemToCopy);

            if (copy != null) {
                ViewState tbCopy = copy.lookup(ViewState.class);

                if (tbCopy != null) {
                    Point sourceTagPoint = PointUtils.toPoint(itemToCopy.getLocation());
                    GraphNode bendCopy = tbCopy
                            .addBendAt(Point.add(sourceTagPoint, targetLocation), tbCopy.getBends().size())
                            .getBend();

                    if (onItemCopied != null) {
                        onItemCopied.accept(itemToCopy, bendCopy);
                    }
                    fireBendCopied(itemToCopy, bendCopy);
                    return;
                }
            }
        }

        // Index -1, used for bends from childrenProvider, appends after the current bends: an edge
        // copy already holding two bends gets index 2.
        if (copy != null) {
            GraphNode bendCopy = createBend(source, target, copy, itemToCopy, targetLocation,
                    originalBendIndex > -1 ? originalBendIndex : copy.getChildren().size());

            if (bendCopy != null) {
                if (onItemCopied != null) {
                    onItemCopied.accept(itemToCopy, bendCopy);
                }

                fireBendCopied(itemToCopy, bendCopy);
            }
        }
    }

    /**
     * Copies a port onto the given owner or, with a null owner, onto an owner the Factory
     * resolves. The result is recorded in portMap so edges can connect to it, and then the port's
     * labels follow.
     */
    private void copyPort(Endpoint copy, Endpoint2 itemToCopy,
                          KeyValueAccess<Endpoint2, Endpoint2> portMap, Graph source, Graph target,
                          Predicate<EditableItem> predicate, @Nullable PairAction onItemCopied,
                          Factory sourceGraphFactory) {
        // A rejected port is not created, but each of its labels is still offered with a null
        // owner.
        if (!predicate.test(itemToCopy)) {
            // the port is skipped, but its labels may still be copied
            for (Binding label : ListUtils.toArrayList(itemToCopy.getItems())) {
                copyLabel(null, label, source, target, predicate, onItemCopied, sourceGraphFactory);
            }
            return;
        }

        if (copy == null && sourceGraphFactory != null) {
            copy = sourceGraphFactory.resolveRange(itemToCopy);
        }

        // With no owner given and none resolved, the port is dropped and no label is tried.
        if (copy == null) {
            return;
        }

        // Picks the item that will own the new port: for an edge view state, the edge of its
        // ConnectionPair; for a node view state, its port owner; otherwise the given or resolved
        // owner itself.
        ViewState inHandle = copy.lookup(ViewState.class);
        NodeViewState secondHandle = copy.lookup(NodeViewState.class);

        Endpoint copyLocation = inHandle != null ?
                copy.lookup(ConnectionPair.class).getEdge() : secondHandle != null ?
                secondHandle.getPortOwner() : copy;

        Endpoint2 portCopy = createPort(source, target, copyLocation, itemToCopy);

        if (portCopy != null) {
            portMap.put2(itemToCopy, portCopy);

            for (Binding label : ListUtils.toArrayList(itemToCopy.getItems())) {
                copyLabel(portCopy, label, source, target, predicate, onItemCopied, sourceGraphFactory);
            }

            // When the owner has a node view state, the matching entry in that state's port list
            // gets the location parameter, style and labels of the source port as well.
            if (secondHandle != null) {
                Cursor2 copyCursor = CollectionUtils.cursorOf(secondHandle.getPorts());
                try {
                    Cursor2 originalCursor = CollectionUtils
                            .cursorOf(portCopy.getOwner().getBindings());
                    try {
                        // both cursors advance together; the state entry at the copied port's position is updated
                        while (originalCursor.moveNext()) {
                            if (!copyCursor.moveNext()) {
                                break;
                            }
                            // The two lists are paired by position. With owner ports p0, p1 and
                            // the new port, the third view-state entry is updated; if the
                            // view-state list is shorter the loop ends with no update.
                            if (originalCursor.current() != portCopy) {
                                continue;
                            }

                            AbstractOwnedStyle currentCopyStyle = (AbstractOwnedStyle) copyCursor.current();
                            currentCopyStyle.setOwnerStyle(
                                    sourceGraphFactory.createSelection(this, target, itemToCopy, portCopy.getOwner()));
                            currentCopyStyle.setOwner(createPortStyleCopy(target, itemToCopy));

                            for (Binding label : itemToCopy.getItems()) {
                                currentCopyStyle
                                        .createAction(label.getName(), label.getLayoutParameter(), label.getStyle(),
                                                label.getPreferredSize(), label.getValue());
                            }
                        }
                    }
                    finally {
                        if (originalCursor != null) {
                            originalCursor.close();
                        }
                    }
                }
                finally {
                    if (copyCursor != null) {
                        copyCursor.close();
                    }
                }
            }

            // Callback and port event fire after the port's labels and any view-state entry are
            // done.
            if (onItemCopied != null) {
                onItemCopied.accept(itemToCopy, portCopy);
            }

            fireEndpointCopied(itemToCopy, portCopy);
        }
    }

    /**
     * Copies a label onto the given owner or, with a null owner, onto one the Factory resolves.
     * When the resolved owner carries a view state, the label is created through that state with a
     * Factory-made layout parameter; otherwise it is created directly in target. Each path ends in
     * the callback and label event.
     */
    private void copyLabel(ItemCollectionProvider copy, Binding itemToCopy,
                           Graph source, Graph target,
                           Predicate<EditableItem> predicate, @Nullable PairAction onItemCopied,
                           Factory sourceGraphFactory) {
        if (!predicate.test(itemToCopy)) {
            return;
        }

        if (copy == null && sourceGraphFactory != null) {
            copy = sourceGraphFactory
                    .resolveTarget(itemToCopy);

            if (copy != null) {
                // Node owners: the label goes into the node's view state when one is present.
                if (copy instanceof Node2) {
                    NodeViewState secondHandle = copy.lookup(NodeViewState.class);

                    if (secondHandle != null) {
                        Binding labelCopy = secondHandle
                                .createAction(itemToCopy.getName(),
                                        sourceGraphFactory.createChange(this, target, itemToCopy, copy),
                                        createLabelStyleCopy(target, itemToCopy), itemToCopy.getPreferredSize(),
                                        copyAttribute(itemToCopy, itemToCopy.getValue())).getView();
                        if (onItemCopied != null) {
                            onItemCopied.accept(itemToCopy, labelCopy);
                        }

                        fireLabelCopied(itemToCopy, labelCopy);
                        return;
                    }
                }

                // Edge owners: the label goes into the edge's ViewState when one is present.
                if (copy instanceof Component2) {
                    ViewState inHandle = copy.lookup(ViewState.class);

                    if (inHandle != null) {
                        Binding labelCopy = inHandle
                                .createAction(itemToCopy.getName(),
                                        sourceGraphFactory.createChange(this, target, itemToCopy, copy),
                                        createLabelStyleCopy(target, itemToCopy), itemToCopy.getPreferredSize(),
                                        copyAttribute(itemToCopy, itemToCopy.getValue())).getView();

                        if (onItemCopied != null) {
                            onItemCopied.accept(itemToCopy, labelCopy);
                        }

                        fireLabelCopied(itemToCopy, labelCopy);
                        return;
                    }
                }

                // Port owners: a PortHandle state is tried first and a MasterBoundState second.
                if (copy instanceof Endpoint2) {
                    AbstractOwnedStyle secondHandle = copy.lookup(PortHandle.class);

                    if (secondHandle == null) {
                        secondHandle = copy.lookup(MasterBoundState.class);
                    }

                    if (secondHandle != null) {
                        Binding labelCopy = secondHandle
                                .createAction(itemToCopy.getName(),
                                        sourceGraphFactory.createChange(this, target, itemToCopy, copy),
                                        createLabelStyleCopy(target, itemToCopy), itemToCopy.getPreferredSize(),
                                        copyAttribute(itemToCopy, itemToCopy.getValue())).getView();
                        if (onItemCopied != null) {
                            onItemCopied.accept(itemToCopy, labelCopy);
                        }

                        fireLabelCopied(itemToCopy, labelCopy);
                        return;
                    }
                }
            }
        }

        // Reached with a given owner, or with a resolved one that has none of the view states; the
        // label is then created in target.
        if (copy != null) {
            Binding labelCopy = createLabel(source, target, copy, itemToCopy);

            if (labelCopy != null) {
                if (onItemCopied != null) {
                    onItemCopied.accept(itemToCopy, labelCopy);
                }

                fireLabelCopied(itemToCopy, labelCopy);
            }
        }
    }


    /**
     * Protected hooks; an override returning null turns off layout copying even when copyLayout is
     * true.
     */
    @Nullable
    protected FoldingManager lookupTargetHelper(@Nonnull Graph target) {
        return target.lookup(FoldingManager.class);
    }

    @Nullable
    protected FoldingManager lookupSourceHelper(@Nonnull Graph source) {
        return source.lookup(FoldingManager.class);
    }


    /**
     * Clears the memo and the null entry; copyGraph calls it both before and after a run.
     */
    protected void reset() {
        nullCopy = null;
        hasNullCopy = false;
        copies.clear();
    }


    /**
     * Places the bend at its source location plus targetLocation, at index idx of the target edge.
     * The tag goes through copyAttribute only when the new bend's value is not already the same
     * reference as the source bend's.
     */
    @Nullable
    protected GraphNode createBend(@Nonnull Graph source, @Nonnull Graph target,
                                   @Nonnull Component2 targetEdge,
                                   @Nonnull GraphNode sourceBend,
                                   @Nonnull Point targetLocation, int idx) {
        Point pointCopy = PointUtils.toPoint(sourceBend.getLocation());
        GraphNode newBend = target.createBend(targetEdge,
                Point.add(pointCopy, targetLocation), idx);

        if (newBend.getValue() != sourceBend.getValue()) {
            newBend.setValue(copyAttribute(sourceBend, sourceBend.getValue()));
        }

        return newBend;
    }


    /**
     * The edge style and tag are copied from sourceEdge, which may be a Factory substitute, and
     * the ends are the already copied ports.
     */
    @Nullable
    protected Component2 createEdge(@Nonnull Graph source, @Nonnull Graph target,
                                    @Nonnull Component2 sourceEdge,
                                    @Nonnull Endpoint2 startPort,
                                    @Nonnull Endpoint2 endPort) {
        return target.createEdge(startPort, endPort, createEdgeStyleCopy(source, sourceEdge),
                copyAttribute(sourceEdge, sourceEdge.getValue()));
    }


    /**
     * The Factory is looked up again from source here; when present it supplies the location
     * parameter, otherwise a copy of the source port's parameter is used.
     */
    @Nullable
    protected Endpoint2 createPort(@Nonnull Graph source, @Nonnull Graph target,
                                   @Nonnull Endpoint newOwner,
                                   @Nonnull Endpoint2 port) {
        Factory factory = source.lookup(Factory.class);
        return target.createPort(newOwner,
                factory != null ? factory.createSelection(this, target, port, newOwner) : createPortLocationParameterCopy(source, port),
                createPortStyleCopy(source, port),
                copyAttribute(port, port.getValue()));
    }


    /**
     * Label layout parameter from the source Factory when present, otherwise a copy of the label's
     * own parameter; name and preferred size are taken as they are.
     */
    @Nullable
    protected Binding createLabel(@Nonnull Graph source, @Nonnull Graph target,
                                  @Nonnull ItemCollectionProvider newOwner,
                                  @Nonnull Binding label) {
        Factory factory = source.lookup(Factory.class);
        Appearance layoutModel = factory != null ?
                factory.createChange(this, target, label, newOwner) : createLabelModelParameterCopy(source, label);

        return target.createLabel(newOwner, label.getName(), layoutModel, createLabelStyleCopy(source, label),
                label.getPreferredSize(), copyAttribute(label, label.getValue()));
    }


    /**
     * Bounds are the source node's rectangle shifted by location: a node at (10, 20) with location
     * (100, 0) is created at (110, 20) with the same size.
     */
    @Nullable
    protected Node2 createNode(@Nonnull Graph source, @Nonnull Graph target,
                               @Nonnull Node2 node,
                               @Nonnull Point location) {
        return target.createNode(Geometry.toRect(node.getPointView()).translate(location),
                createNodeStyleCopy(source, node), copyAttribute(node, node.getValue()));
    }


    /**
     * Same bounds rule as createNode, created as a child of groupNode, which may be null.
     */
    @Nullable
    protected Node2 createNodeInGroup(@Nonnull Graph source, @Nonnull Graph target,
                                      @Nonnull Node2 node,
                                      @Nullable Node2 groupNode,
                                      @Nonnull Point location) {
        return target.createChildNode(groupNode, Geometry.toRect(node.getPointView()).translate(location),
                createNodeStyleCopy(source, node),
                copyAttribute(node, node.getValue()));
    }


    /**
     * Same bounds rule, but created as a group node under groupNode.
     */
    @Nullable
    protected Node2 createNodeWithGroup(@Nonnull Graph source, @Nonnull Graph target,
                                        @Nonnull Node2 node,
                                        @Nullable Node2 groupNode,
                                        @Nonnull Point location) {
        return target.createGroupNode(groupNode, Geometry.toRect(node.getPointView()).translate(location),
                createNodeStyleCopy(source, node), copyAttribute(node, node.getValue()));
    }


    /**
     * Each typed overload forwards to the EditableItem version, so overriding that one changes tag
     * copying for every item kind.
     */
    @Nullable
    protected Object copyAttribute(@Nonnull Binding label,
                                   @Nullable Object attribute) {
        return copyAttribute((EditableItem) label, attribute);
    }


    @Nullable
    protected Object copyAttribute(@Nonnull Component2 edge,
                                   @Nullable Object attribute) {
        return copyAttribute((EditableItem) edge, attribute);
    }


    @Nullable
    protected Object copyAttribute(@Nonnull Endpoint2 port,
                                   @Nullable Object attribute) {
        return copyAttribute((EditableItem) port, attribute);
    }


    @Nullable
    protected Object copyAttribute(@Nonnull Node2 node,
                                   @Nullable Object attribute) {
        return copyAttribute((EditableItem) node, attribute);
    }


    /**
     * Tags use the TAGS flag: with the initial masks they are memoized but passed through as the
     * same objects, not cloned.
     */
    @Nullable
    protected Object copyAttribute(@Nonnull EditableItem item,
                                   @Nullable Object attribute) {
        return copyValue(Object.class, CloneTypes.TAGS, attribute);
    }


    /**
     * Memoized copy through a custom creator: within one run the creator is called at most once
     * per original, and its result is stored even when it is null. A memo entry that is not an
     * instance of clz yields null without calling the creator.
     */
    @Nullable
    public final <T> T copyOrCompute(Class<T> clz, @Nullable T value,
                                     @Nonnull Function<T, T> creator) {
        Holder existing = new Holder();
        if (tryGetCopy(clz, value, existing)) {
            return (T) existing.value;
        }
        existing.value = creator.apply(value);
        rememberCopy(value, existing.value);
        return (T) existing.value;
    }


    /**
     * Builds a folding state for the copied edge from the layout of another edge. The ends passed
     * as master ports are the copied edge's head and tail only where the read edge's own state
     * marks them as master ports. The new state is then cleared and filled with style, tag, port
     * settings, bends and labels.
     */
    private void copyEdgePorts(FoldingManager graphHelper,
                               ConnectionPair ptbDest,
                               Component2 copy,
                               @Nullable PairAction onItemCopied,
                               @Nonnull Point location) {
        ViewState inDestination = copy.lookup(ViewState.class);
        ViewState outDestination = graphHelper.createEdgeState(ptbDest,
                (inDestination.getStartKind() == PortType.MASTER_PORT) ? ptbDest.getEdge().getHead() : null,
                (inDestination.getEndKind() == PortType.MASTER_PORT) ? ptbDest.getEdge().getTail() : null);

        // The new state is cleared and emptied of bends first, so only what is copied below
        // remains.
        outDestination.reset();
        outDestination.clearBends();
        outDestination.setStyle(createEdgeStyleCopy(graphHelper.getGraph(), copy));
        // The tag is assigned as it is, without copyAttribute.
        outDestination.setValue(copy.getValue());

        // Non-master ends get the read edge's port tag, style, location parameter and labels; a
        // dummy edge port is also reported to the callback and port listeners.
        if (outDestination.getStartKind() != PortType.MASTER_PORT) {
            outDestination.getStart().setValue((copy.getHead()).getValue());
            outDestination.getEnd().setValue((copy.getTail()).getValue());

            outDestination.getStart().setOwner(createPortStyleCopy(graphHelper.getGraph(), copy.getHead()));
            outDestination.getStart().setOwnerStyle(createPortLocationParameterCopy(graphHelper.getGraph(), copy.getHead()));
            copyLabelsTo(graphHelper, copy.getHead(), outDestination.getStart(), onItemCopied);

            if (outDestination.getStartKind() == PortType.DUMMY_EDGE_PORT) {
                if (onItemCopied != null) {
                    onItemCopied.accept(copy.getHead(),
                            (outDestination.getStart().getPort()));
                }

                fireEndpointCopied(copy.getHead(),
                        (outDestination.getStart().getPort()));
            }
        }

        if (outDestination.getEndKind() != PortType.MASTER_PORT) {
            outDestination.getEnd().setOwner(createPortStyleCopy(graphHelper.getGraph(), copy.getTail()));
            outDestination.getEnd().setOwnerStyle(createPortLocationParameterCopy(graphHelper.getGraph(), copy.getTail()));
            copyLabelsTo(graphHelper, copy.getTail(), outDestination.getEnd(), onItemCopied);

            if (outDestination.getEndKind() == PortType.DUMMY_EDGE_PORT) {
                if (onItemCopied != null) {
                    onItemCopied.accept(copy.getTail(),
                            (outDestination.getEnd().getPort()));
                }
                fireEndpointCopied(copy.getTail(),
                        (outDestination.getEnd().getPort()));
            }
        }

        // Bends are added in the same order, each shifted by location, and reported one by one.
        for (int i = 0; i < copy.getChildren().size(); i++) {
            GraphNode sourceBend = copy.getChildren().getAt(i);
            GraphNode bendCopy = outDestination.addBendAt(
                    Point.add(PointUtils.toPoint(sourceBend.getLocation()), location),
                    i).getBend();

            if (onItemCopied != null) {
                onItemCopied.accept(sourceBend, bendCopy);
            }

            fireBendCopied(sourceBend, bendCopy);
        }

        copyLabelsTo(graphHelper, copy, outDestination, onItemCopied);
    }

    /**
     * Recreates every label of an item on the given label holder, with copied layout parameter,
     * style and tag and the same name and preferred size, firing the callback and label event for
     * each.
     */
    private void copyLabelsTo(FoldingManager graphHelper,
                              ItemCollectionProvider copy,
                              UndoStack labelProvider,
                              PairAction onItemCopied) {
        for (Binding binding2 : copy.getItems()) {
            SizeD portSize = binding2.getPreferredSize();
            Binding boundCopy = labelProvider
                    .createAction(binding2.getName(),
                            createLabelModelParameterCopy(graphHelper.getGraph(),
                                    binding2), createLabelStyleCopy(graphHelper.getGraph(), binding2),
                            portSize, copyAttribute(binding2, binding2.getValue())).getView();

            if (onItemCopied != null) {
                onItemCopied.accept(binding2, boundCopy);
            }

            fireLabelCopied(binding2, boundCopy);
        }
    }

    /**
     * Fills the target view state of sourceNode, which callers pass as the node copy, from the
     * given source view state: reset, style, layout shifted by location, labels, then port
     * entries.
     */
    private void copyNodeLayout(FoldingManager graphHelper2,
                                Node2 sourceNode,
                                NodeViewState sourceGraphHelper,
                                @Nullable PairAction onItemCopied,
                                @Nonnull Point location) {
        NodeViewState targetGraphHelper = graphHelper2
                .getViewState(sourceNode);

        targetGraphHelper.reset();
        targetGraphHelper
                .setStyle(createNodeStyleCopy(graphHelper2.getGraph(), sourceGraphHelper.getNode()));
        targetGraphHelper.setLayout(
                (PointView) Geometry.toRect(sourceGraphHelper.getLayout()).translate(location));

        for (PropertyBinding nodeLabel : sourceGraphHelper.actions()) {
            Binding label = nodeLabel.getView();
            SizeD labelSize = nodeLabel.getHandle();
            Binding labelModelCopy = targetGraphHelper
                    .createAction(nodeLabel.getLabel(),
                            createLabelModelParameterCopy(graphHelper2.getGraph(), label),
                            createLabelStyleCopy(graphHelper2.getGraph(), label), labelSize,
                            copyAttribute(label, nodeLabel.getValue())).getView();

            if (onItemCopied != null) {
                onItemCopied.accept(label, labelModelCopy);
            }
            fireLabelCopied(label, labelModelCopy);
        }

        Cursor2 targetCursor = CollectionUtils
                .cursorOf(targetGraphHelper.getPorts());
        try {
            Cursor2 sourceCursor = CollectionUtils
                    .cursorOf(sourceGraphHelper.getPorts());
            try {
                // Ports are paired by position and stop at the shorter list: with three source
                // entries and two target entries, the third is skipped.
                while (sourceCursor.moveNext() && targetCursor.moveNext()) {
                    AbstractOwnedStyle sourceNodePort = (AbstractOwnedStyle) sourceCursor.current();
                    AbstractOwnedStyle copyNodePort = (AbstractOwnedStyle) targetCursor
                            .current();

                    copyNodePort.setOwnerStyle(createPortLocationParameterCopy(graphHelper2.getGraph(), sourceNodePort.getPort()));
                    copyNodePort.setOwner(createPortStyleCopy(graphHelper2.getGraph(), sourceNodePort.getPort()));
                    copyLabelsTo(graphHelper2, sourceNodePort.getPort(), copyNodePort, onItemCopied);
                }
            }
            finally {
                if (sourceCursor != null) {
                    sourceCursor.close();
                }
            }
        }
        finally {
            if (targetCursor != null) {
                targetCursor.close();
            }
        }
    }

    /**
     * The chain field is null before any listener is added, and fireNodeCopied checks for that.
     */
    public final void addNodeListener(@Nonnull ChangeListener<Pair<Node2>> listener) {
        nodeListeners = ArrayUtil.add(nodeListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeNodeListener(@Nonnull ChangeListener<Pair<Node2>> listener) {
        nodeListeners = ArrayUtil.remove(nodeListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Node2>> nodeListeners;

    public final void addBendListener(@Nonnull ChangeListener<Pair<GraphNode>> listener) {
        bendListeners = ArrayUtil.add(bendListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeBendListener(@Nonnull ChangeListener<Pair<GraphNode>> listener) {
        bendListeners = ArrayUtil.remove(bendListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<GraphNode>> bendListeners;

    public final void addObjectListener(@Nonnull ChangeListener<Pair<Object>> listener) {
        objectListeners = ArrayUtil.add(objectListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeObjectListener(@Nonnull ChangeListener<Pair<Object>> listener) {
        objectListeners = ArrayUtil.remove(objectListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Object>> objectListeners;

    public final void addEdgeListener(@Nonnull ChangeListener<Pair<Component2>> listener) {
        edgeListeners = ArrayUtil.add(edgeListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeEdgeListener(@Nonnull ChangeListener<Pair<Component2>> listener) {
        edgeListeners = ArrayUtil.remove(edgeListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Component2>> edgeListeners;

    public final void addPortListener(@Nonnull ChangeListener<Pair<Endpoint2>> listener) {
        portListeners = ArrayUtil.add(portListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removePortListener(@Nonnull ChangeListener<Pair<Endpoint2>> listener) {
        portListeners = ArrayUtil.remove(portListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Endpoint2>> portListeners;

    public final void addLabelListener(@Nonnull ChangeListener<Pair<Binding>> listener) {
        labelListeners = ArrayUtil.add(labelListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeLabelListener(@Nonnull ChangeListener<Pair<Binding>> listener) {
        labelListeners = ArrayUtil.remove(labelListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Binding>> labelListeners;

    public final void addGraphListener(@Nonnull ChangeListener<Pair<Graph>> listener) {
        graphListeners = ArrayUtil.add(graphListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    public final void removeGraphListener(@Nonnull ChangeListener<Pair<Graph>> listener) {
        graphListeners = ArrayUtil.remove(graphListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<Pair<Graph>> graphListeners;


    /**
     * Each fire method builds its pair only when its chain is present, so unheard events cost no
     * allocation.
     */
    protected void fireNodeCopied(@Nonnull Node2 sourceNode,
                                  @Nonnull Node2 targetNode) {
        if (nodeListeners != null) {
            nodeListeners.onChanged(this, new Pair(sourceNode, targetNode));
        }
    }


    protected void fireBendCopied(@Nonnull GraphNode sourceBend,
                                  @Nonnull GraphNode targetBend) {
        if (bendListeners != null) {
            bendListeners.onChanged(this, new Pair(sourceBend, targetBend));
        }
    }


    protected void fireEdgeCopied(@Nonnull Component2 sourceEdge,
                                  @Nonnull Component2 targetEdge) {
        if (edgeListeners != null) {
            edgeListeners.onChanged(this, new Pair(sourceEdge, targetEdge));
        }
    }


    protected void fireLabelCopied(@Nonnull Binding sourceLabel,
                                   @Nonnull Binding targetLabel) {
        if (labelListeners != null) {
            labelListeners.onChanged(this, new Pair(sourceLabel, targetLabel));
        }
    }


    protected void fireEndpointCopied(@Nonnull Endpoint2 sourcePort,
                                      @Nonnull Endpoint2 portCopy) {
        if (portListeners != null) {
            portListeners.onChanged(this, new Pair(sourcePort, portCopy));
        }
    }


    protected void fireGraphCopied(@Nonnull Graph source,
                                   @Nonnull Graph target) {
        if (graphListeners != null) {
            graphListeners.onChanged(this, new Pair(source, target));
        }
    }

    /**
     * The only key flagPredicate accepts, interned once per class load.
     */
    static final Symbol EXPANDED_PREDICATE_KEY = Symbol
            .intern("com.yworks.yfiles.graph.GraphCopier.ExpandedPredicateHelper#Predicate(com.yworks.yfiles.graph.INode)yWorks.Graph.INode");

    /**
     * Bit flags, one per copied category, combined through Combiner's and and not; ALL has code
     * 0xff.
     */
    public static final class CloneTypes extends Combiner<CloneTypes> {


        public static final CloneTypes NODE_STYLE = new CloneTypes(0x01, "NODE_STYLE");


        public static final CloneTypes EDGE_STYLE = new CloneTypes(0x02, "EDGE_STYLE");


        public static final CloneTypes PORT_STYLE = new CloneTypes(0x04, "PORT_STYLE");


        public static final CloneTypes LABEL_STYLE = new CloneTypes(0x08, "LABEL_STYLE");


        public static final CloneTypes LABEL_MODEL_PARAMETER = new CloneTypes(0x10,
                "LABEL_MODEL_PARAMETER");


        public static final CloneTypes PORT_LOCATION_MODEL_PARAMETER = new CloneTypes(0x20,
                "PORT_LOCATION_MODEL_PARAMETER");


        public static final CloneTypes TAGS = new CloneTypes(0x40, "TAGS");


        public static final CloneTypes ALL = new CloneTypes(0xff, "ALL");

        private CloneTypes(int code, String name) {
            super(code, name);
        }

        /**
         * Maps combined codes back to instances, so a single-flag result is the shared constant
         * and compares equal to it.
         */
        @Override
        protected final CloneTypes byValue(int code) {
            return CloneTypes.forCode(code);
        }

        /**
         * Known single codes and 0xff return their constants; any other code, such as 0x03 for
         * NODE_STYLE with EDGE_STYLE, gives a new unnamed instance on each call.
         */
        public static final CloneTypes forCode(int code) {
            switch (code) {
            case 0x01:
                return NODE_STYLE;
            case 0x02:
                return EDGE_STYLE;
            case 0x04:
                return PORT_STYLE;
            case 0x08:
                return LABEL_STYLE;
            case 0x10:
                return LABEL_MODEL_PARAMETER;
            case 0x20:
                return PORT_LOCATION_MODEL_PARAMETER;
            case 0x40:
                return TAGS;
            case 0xff:
                return ALL;
            default:
                return new CloneTypes(code, null);
            }
        }

        /**
         * Case-insensitive match against the toString of the eight named values; returns null when
         * none matches.
         */
        public static final CloneTypes fromName(String name) {
            for (CloneTypes value : CloneTypes.VALUES) {
                if (value.toString().compareToIgnoreCase(name) == 0) {
                    return value;
                }
            }

            return null;
        }

        private static final CloneTypes VALUES[] = { NODE_STYLE, EDGE_STYLE,
                PORT_STYLE, LABEL_STYLE, LABEL_MODEL_PARAMETER, PORT_LOCATION_MODEL_PARAMETER, TAGS, ALL };

        @Override
        protected final CloneTypes[] getValues() {
            return CloneTypes.VALUES;
        }

        /**
         * Returns the integer code held by Combiner, for example 0x40 for TAGS.
         */
        public int getCode() {
            return getValue();
        }
    }
}
