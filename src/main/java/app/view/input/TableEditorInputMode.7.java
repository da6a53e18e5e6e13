package app.view.input;

import app.binding.Binding;
import app.binding.Container2;
import app.binding.EditableItem;
import app.binding.GraphContext;
import app.binding.ItemCollectionProvider;
import app.binding.LabelNode;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.NodeRecord;
import app.binding.Path;
import app.binding.SelectionMode;
import app.binding.TableLayouts;
import app.binding.TreeUtil;
import app.binding.TypedEntry;
import app.graph.labels.Appearance;
import app.graph.labels.StripeLabelModel;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.style.node.VoidLabelStyle;
import app.util.ChangeListener;
import app.util.Stream2;
import app.util.Strings;
import app.util.Symbol;
import app.view.Bounds;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.DualListModel;
import app.view.Geometry2;
import app.view.Handler;
import app.view.ItemModel;
import app.view.KeyedItemCache;
import app.view.LockableItem;
import app.view.Viewport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TableEditorInputMode extends FeatureFlags {
    static final Symbol ON_EXECUTE_COMMAND_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnExecuteCommand(java.lang.Object,com.yworks.yfiles.view.input.ExecutedRoutedEventArgs)yWorks.Controls.Input.ExecutedRoutedEventArgs");
    static final Symbol CLICK_INPUT_MODE_CLICKED = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");

    private SelectionMode hitContext = SelectionMode.ALL;
    private CompositeStripeSelection selection;
    private boolean dirty;

    static final Symbol ON_ITEM_CLICKED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");
    private ChangeListener.ListenerChain<ItemEventArgs<EditableItem>> itemEventHandler;

    private static class StripeLabelSelectionModelManager extends KeyedItemCache<Binding> {
        private final TableEditorInputMode owner;
        private ItemModel<Binding> selectionModel;
        static final Symbol ITEM_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeLabelSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.ILabel>");

        public StripeLabelSelectionModelManager(TableEditorInputMode editor) {
            super(Binding.class);
            owner = editor;
        }

        /**
         * Dispatch is on the key's identity; any key other than the label selection key throws
         * when the first event arrives, not when the chain is built.
         */
        static ChangeListener.ListenerChain<LockableItem<Binding>> createSelectionHandler(final StripeLabelSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<Binding>>(manager, key,
                    new ChangeListener<LockableItem<Binding>>() {
                        @Override
                        public void onChanged(Object sender, LockableItem<Binding> event) {

                            if (key == ITEM_SELECTION_CHANGED_KEY) {
                                manager.handleSelectionChanged(sender, event);
                                return;
                            }

                            throw new IllegalArgumentException();
                        }
                    }
            );
        }

        public final ItemModel<Binding> getSelectionModel() {
            return selectionModel;
        }

        public final void setSelectionModel(ItemModel<Binding> model) {
            if (selectionModel != model) {
                if (selectionModel != null) {
                    // Cached entries of the old model are dropped before the model is swapped, so
                    // no brush from the previous selection outlives it.
                    removeAll(selectionModel);
                    // Removal builds a new chain from the same manager and key rather than keeping
                    // the one that was added, so it only detaches the earlier listener if chains
                    // with equal manager and key count as the same listener.
                    selectionModel.removeListener(createSelectionHandler(this, ITEM_SELECTION_CHANGED_KEY));
                }

                selectionModel = model;
                if (selectionModel != null) {
                    // The listener is attached before putAll so that changes after the initial
                    // fill still reach the cache.
                    selectionModel.addListener(createSelectionHandler(this, ITEM_SELECTION_CHANGED_KEY));
                    putAll(selectionModel);
                }
            }
        }

        /**
         * With the patch flag off, a label on a LabelNode is cached when its event is locked and
         * removed otherwise, and nothing else runs.
         */
        private <T extends Binding> void handleSelectionChanged(Object sender, LockableItem<T> event) {
            boolean patched = FeatureFlags.isPatchEnabled();
            if (event.getItem().getTarget() instanceof LabelNode) {
                if (event.isLocked()) {
                    put3(event.getItem());
                    if (!patched) {
                        return;
                    }
                }

                remove(event.getItem());
                if (!patched) {
                    return;
                }
            }

            // A label whose target is null is removed only if this manager added it through put3,
            // so untracked labels never reach remove.
            if (event.getItem().getTarget() == null && addedItems.contains(event.getItem())) {
                remove(event.getItem());
            }
        }

        /**
         * Records every binding added through put3 and forgets it in remove, so it mirrors what
         * this manager has put into the cache.
         */
        private final HashSet<Binding> addedItems = new HashSet<Binding>();

        @Override
        public void put3(Binding binding) {
            addedItems.add(binding);
            super.put3(binding);
        }

        @Override
        public void remove(Binding binding) {
            addedItems.remove(binding);
            super.remove(binding);
        }

        /**
         * Tries the cache first, then scans selected stripe labels for one whose cached value is
         * this exact bounds instance; null if none matches.
         */
        @Override
        public Binding keyOf(Bounds bounds) {
            boolean fastPath = FeatureFlags.isFastPathEnabled();
            Binding found = super.keyOf(bounds);
            if (found != null) {
                return found;
            }

            for (Binding candidate : Stream2.where(getSelectionModel(), new Function<Binding, Boolean>() {
                @Override
                public Boolean apply(Binding c) {
                    return c.getTarget() instanceof LabelNode;
                }
            })) {
                if (get(candidate) == bounds) {
                    return candidate;
                }
                // With the fast-path flag off, the scan stops after the first stripe label, so
                // only that one is compared.
                if (!fastPath) {
                    break;
                }
            }

            return null;
        }

        /**
         * The binding's target must be a LabelNode, or the cast throws. Returns null when the
         * stripe has no owner node or the binding offers no PolicyFactory.
         */
        @Override
        protected BrushFactory factoryFor(Binding binding) {
            Node2 ownerNode = owner.findOwnerNode(((LabelNode)binding.getTarget()).getGraphContext());
            if (ownerNode != null) {
                PolicyFactory policyFactory = binding.lookup(PolicyFactory.class);
                if (policyFactory != null) {
                    Brush brush = policyFactory.create(owner.getContext(), ownerNode, Context2.SELECTION);
                    // A brush that is already a BrushFactory is used as is; any other brush is
                    // wrapped so it can serve as a factory.
                    BrushFactory factory = brush instanceof BrushFactory ? (BrushFactory)brush : null;
                    if (factory != null) {
                        return factory;
                    }
                    return new FixedModeAdapter(brush);
                }
            }
            return null;
        }
    }

    /**
     * Serves one fixed brush for every item, accepts every viewport and bounds, and supplies an
     * empty gradient, an accept-all pattern and an always-true texture.
     */
    private static class FixedModeAdapter implements BrushFactory {
        private final Brush selectionHolder;

        public FixedModeAdapter(@Nonnull Brush brush) {
            selectionHolder = brush;
        }

        @Override
        public final Brush wrapBrush(Object item) {
            return selectionHolder;
        }

        @Override
        public final boolean accepts(Viewport viewport, Bounds bounds) {
            return true;
        }

        @Override
        public final Geometry2 createGradient(Object item) {
            return Geometry2.emptyResolver;
        }

        @Override
        public final Handler createPattern(Object item) {
            return Handler.acceptAll;
        }

        @Override
        public final HitTester2 createTexture(Object item) {
            return HitTester2.ALWAYS;
        }
    }

    /**
     * Caches brushes for selected stripes; the left list of the dual model carries rows and the
     * right list columns, matching the two listener keys.
     */
    private static class StripeSelectionModelManager extends KeyedItemCache<LabelNode> {
        static final Symbol ROW_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IRow>");
        static final Symbol COLUMN_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IColumn>");

        private final TableEditorInputMode owner;
        private DualListModel selectionModel;

        /**
         * Row events are dispatched only under the row key; any other key throws on the first
         * event.
         */
        static ChangeListener.ListenerChain<LockableItem<Container2>> createItemHandler(final StripeSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<Container2>>(manager, key, new ChangeListener<LockableItem<Container2>>() {
                @Override
                public void onChanged(Object sender, LockableItem<Container2> event) {

                   if (key == ROW_SELECTION_CHANGED_KEY) {
                        manager.handleItemSelectionChanged(sender, event);
                        return;
                    }

                    throw new IllegalArgumentException();
                }
            });
        }

        /**
         * Column events are dispatched only under the column key; any other key throws on the
         * first event.
         */
        static ChangeListener.ListenerChain<LockableItem<NodeRecord>> createColumnHandler(final StripeSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<NodeRecord>>(manager, key,
                    new ChangeListener<LockableItem<NodeRecord>>() {
                        @Override
                        public void onChanged(Object sender, LockableItem<NodeRecord> event) {

                            if (key == COLUMN_SELECTION_CHANGED_KEY) {
                                manager.handleItemSelectionChanged(sender, event);
                                return;
                            }

                            throw new IllegalArgumentException();
                        }
                    }
            );
        }

        public final DualListModel getSelectionModel() {
            return selectionModel;
        }

        /**
         * Same order as the label manager: detach both lists and clear the cache before switching,
         * attach both lists before refilling.
         */
        public final void setSelectionModel(DualListModel model) {
            if (selectionModel != model) {
                if (selectionModel != null) {
                    removeAll(selectionModel);
                    selectionModel.getLeftList().removeListener(createItemHandler(this, ROW_SELECTION_CHANGED_KEY));
                    selectionModel.getRightList().removeListener(createColumnHandler(this, COLUMN_SELECTION_CHANGED_KEY));
                }

                selectionModel = model;
                if (selectionModel != null) {
                    selectionModel.getLeftList().addListener(createItemHandler(this, ROW_SELECTION_CHANGED_KEY));
                    selectionModel.getRightList().addListener(createColumnHandler(this, COLUMN_SELECTION_CHANGED_KEY));
                    putAll(selectionModel);
                }
            }
        }

        /**
         * With the fast-path flag on, a locked event caches the stripe and an unlocked one removes
         * it.
         */
        private <T extends LabelNode> void handleItemSelectionChanged(Object sender, LockableItem<T> event) {
            boolean fastPath = FeatureFlags.isFastPathEnabled();
            if (event.isLocked()) {
                put3(event.getItem());
                if (fastPath) {
                    return;
                }
            }

            remove(event.getItem());
        }

        /**
         * After a cache miss the selection model must be set, or the scan throws. Matches are by
         * identity of the cached bounds.
         */
        @Override
        public LabelNode keyOf(Bounds bounds) {
            boolean patched = FeatureFlags.isPatchEnabled();
            LabelNode found = super.keyOf(bounds);
            if (found != null) {
                return found;
            }

            // Columns are searched first, then rows.
            Object key = null;
            // A phase of 1 means key holds a row still to be compared; 0 means the next row must
            // be fetched from the iterator.
            int phase;
            Iterator iterator = getSelectionModel().getRightList().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    NodeRecord record = (NodeRecord) iterator.next();
                    key = get(record);
                    if (patched) {
                        phase = 1;
                        break;
                    }

                    // With the patch flag off, every selected column is compared before the rows
                    // are scanned.
                    if (key == bounds) {
                        return record;
                    }
                    if (!patched) {
                        continue;
                    }
                }

                iterator = getSelectionModel().getLeftList().iterator();
                phase = 0;
                break;
            }

            while (true) {
                if (phase != 0) {
                    // key is a Container2

                    Container2 container = (Container2) key;
                    if (get(container) == bounds) {
                        return container;
                    }
                    // With the patch flag off, each compared row drops back to phase 0 so the next
                    // row is fetched; the loop ends with null once rows run out.
                    if (!patched) {
                        phase = 0;
                        continue;
                    }
                }
                else if (iterator.hasNext()) {
                    key = iterator.next();
                    phase = 1;
                    continue;
                }

                return null;
            }
        }

        public StripeSelectionModelManager(TableEditorInputMode editor) {
            super(LabelNode.class);
            owner = editor;
        }

        /**
         * Unlike the label manager, the brush is always wrapped, even when it is already a
         * BrushFactory. Returns null with no owner node or no PolicyFactory.
         */
        @Override
        protected BrushFactory factoryFor(LabelNode labelNode) {
            Node2 ownerNode = owner.findOwnerNode(labelNode.getGraphContext());
            if (ownerNode != null) {
                PolicyFactory policyFactory = labelNode.lookup(PolicyFactory.class);
                if (policyFactory != null) {
                    Brush brush = policyFactory.create(owner.getContext(), ownerNode, Context2.SELECTION);
                    return new FixedModeAdapter(brush);
                }
            }

            return null;
        }
    }

    /**
     * Hit testing is decided entirely by the owning editor's canClickAt.
     */
    private static class HitFilter implements HitTester2 {
        private final TableEditorInputMode owner;

        public HitFilter(TableEditorInputMode editor) {
            owner = editor;
        }

        @Override
        public final boolean accepts(ToolContext context, @Nonnull Point point) {
            return owner.canClickAt(context, point);
        }
    }

    private static class EditorCallbacks extends NavigationController {
        private final TableEditorInputMode owner;
        static final Symbol SHOULD_EDIT_LABEL_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");
        static final Symbol SHOULD_ADD_LABEL_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldAddLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");

        @Override
        protected void onBlur(final Binding label) {
            owner.fireEditRequested(new TypedEntry(label, label.getTarget() ));
        }

        @Override
        protected void onFocus(final Binding label) {
            owner.fireItemClicked( new TypedEntry(label, label.getTarget()));
        }

        /**
         * Returns the label unchanged when its style accepts it or its target is not a stripe.
         * Otherwise wraps it so its target becomes a path that carries the stripe's offset bounds
         * relative to the owner node and the stripe's user data.
         */
        private Binding findLabelOwner(final Binding label, ItemCollectionProvider target) {
            if (label.getStyle().acceptsLabel(label)) {
                return label;
            }

            LabelNode stripe = target instanceof LabelNode ? (LabelNode) target : null;
            if (stripe == null) {
                return label;
            }

            GraphContext graph = stripe.getGraphContext();

            Node2 ownerNode = owner.findOwnerNode(graph);

            Path path = new Path();
            path.setParent(Lookup.of(stripe, LabelNode.class));
            path.setViewModel(TreeUtil.getOffsetBounds(stripe, ownerNode));
            path.setUserData(stripe.getUserData());

            return new WrappedLabelItem(path, label);
        }

        static Predicate<EditableItem> createLabelFilter(TableEditorInputMode editor, Symbol key) {
            return new Predicate<EditableItem>() {
                @Override
                public boolean test(EditableItem item) {

                    // Adding asks acceptsEdit, editing asks acceptsLabelEdit; any other key throws
                    // on the first test.
                    if (key == SHOULD_ADD_LABEL_KEY)
                        return editor.acceptsEdit(item);
                    if (key == SHOULD_EDIT_LABEL_KEY)
                        return editor.acceptsLabelEdit(item);

                    throw new IllegalArgumentException();
                }
            };
        }

        public EditorCallbacks(TableEditorInputMode editor) {
            owner = editor;
            selectionFilter = createLabelFilter(editor, SHOULD_EDIT_LABEL_KEY);
            containerFilter = createLabelFilter(editor, SHOULD_ADD_LABEL_KEY);
            // Labels on a stripe pass only when the stripe has no owner node; labels on anything
            // else always pass.
            itemFilter = new Predicate<Binding>() {
                @Override
                public boolean test(Binding label) {
                    ItemCollectionProvider target;
                    LabelNode stripe = (target = label.getTarget()) instanceof LabelNode ? (LabelNode) target : null;
                    if (stripe != null) {
                        return editor.findOwnerNode(stripe.getGraphContext()) == null;
                    }
                    return true;
                }
            };
        }

        /**
         * For a stripe with an owner node, the layout is shifted by the node's location. For
         * example, a layout at (10, 5) on a node at (100, 200) becomes (110, 205); the other four
         * values are passed on unchanged.
         */
        @Override
        protected OrientedRect getLayout(Binding label) {
            Binding ownerLabel = findLabelOwner(label, label.getTarget());
            ItemCollectionProvider target;
            LabelNode stripe = (target = ownerLabel.getTarget()) instanceof LabelNode ? (LabelNode) target : null;
            if (stripe != null) {
                Node2 ownerNode = owner.findOwnerNode(stripe.getGraphContext());
                if (ownerNode != null) {
                    OrientedRect layout = super.getLayout(ownerLabel);
                    return new OrientedRect2(
                            layout.getX() + ownerNode.getLocation().getX3(),
                            layout.getY() + ownerNode.getLocation().getY3(),
                            layout.getX2(), layout.getY2(), layout.getCos(), layout.getSin());
                }
            }

            return super.getLayout(ownerLabel);
        }

        @Override
        protected NodeView getView() {
            // A FocusFeature found on the screen supplies the view; without one the owner's
            // default selection is used.
            FocusFeature focusFeature = getScreen().lookup(FocusFeature.class);
            return focusFeature != null ? focusFeature.getView() : owner.getDefaultSelection();
        }

        @Override
        protected void onLabelChanged(Binding label, String text) {
            owner.beginLabelEdit(label, text);
        }

        @Override
        protected void onSelection(TextRequest request) {
            owner.fireTextChanged(request);
        }

        @Override
        protected ToolContext getScreen() {
            return owner.getContext();

        }

        @Override
        protected Appearance createAppearance(ItemCollectionProvider target) {
            // The target must be a LabelNode. A stripe with no graph context gets the north
            // position here and the void style below.
            LabelNode stripe = (LabelNode) target;
            if (stripe.getGraphContext() == null) {
                return StripeLabelModel.northPosition;
            }

            return TableLayouts.appearanceFor(stripe.getGraphContext(), stripe);
        }

        @Override
        protected app.graph.style.node.NodeView createBehavior(ItemCollectionProvider target) {
            LabelNode stripe = (LabelNode) target;
            if (stripe.getGraphContext() == null) {
                return VoidLabelStyle.INSTANCE;
            }
            return TableLayouts.nodeStyleFor(stripe.getGraphContext(), stripe);
        }

        @Override
        protected ToolContext getContext() {
            return owner.getHostContext();
        }

        /**
         * Returns null unless the target is a stripe in a graph. Editing is allowed only when the
         * owner is editable and any controller also allows it.
         */
        @Override
        protected Binding createNode(ItemCollectionProvider target, String text, @Nullable SizeD size, Appearance appearance, app.graph.style.node.NodeView style, Object tag) {
            Binding created = null;
            boolean editable = owner.isEditable();
            FocusFeature focusFeature = owner.findController();
            if (focusFeature != null) {
                editable &= focusFeature.allowsEditing();
            }

            LabelNode stripe = target instanceof LabelNode ? (LabelNode) target : null;
            if (stripe != null) {
                // Empty text creates nothing while editing is allowed; when it is not, a label is
                // created even with empty text.
                if (text.length() > 0 || !editable) {
                    GraphContext graph = stripe.getGraphContext();
                    if (graph != null) {
                        // A given size is used as is; without one the size is computed from the
                        // table layout for this text and style.
                        created = size != null ?
                                graph.createLabel(stripe, text, appearance, style, size, tag)
                                :
                                graph.createLabel(stripe, text, appearance, style, TableLayouts.sizeFor(graph, stripe, style, appearance, text, tag), tag);
                    }
                }
            }
            return created;
        }

        @Override
        void onChildLabel(Binding label, String text) {
            // For a stripe with no owner node the text goes straight onto a LabelVisual; with the
            // patch flag off, handling stops there.
            boolean patched = FeatureFlags.isPatchEnabled();
            ItemCollectionProvider target;
            LabelNode stripe = (target = label.getTarget()) instanceof LabelNode ? (LabelNode) target : null;
            boolean flag = false;
            if (stripe != null) {
                flag = owner.findOwnerNode(stripe.getGraphContext()) == null;
            }

            if (flag) {
                LabelVisual labelVisual = label instanceof LabelVisual ? (LabelVisual) label : null;
                if (labelVisual != null) {
                    labelVisual.setLabel(text);
                    onExit(new TypedEntry(label, stripe));
                }
                if (!patched) {
                    return;
                }
            }

            ItemCollectionProvider candidate;
            stripe = (candidate = label.getTarget()) instanceof LabelNode ? (LabelNode) candidate : null;
            boolean editable = owner.isEditable();
            FocusFeature focusFeature = owner.findController();
            if (focusFeature != null) {
                editable &= focusFeature.allowsEditing();
            }

            if (stripe != null) {
                // Text equal to the current name changes nothing and fires no events.
                if (!Strings.areEqual(label.getName(), text)) {
                    GraphContext graph = stripe.getGraphContext();

                    if (graph != null) {
                        // Empty text removes the label while editing is allowed; otherwise even
                        // empty text is stored as the label's text.
                        if (text.length() < 1 && editable) {
                            graph.removeLabel(label);
                            owner.notifyItemChanged(label);
                        }
                        else {
                            graph.setLabelText(label, text);
                            // Columns (NodeRecord) check the node store's model and other stripes
                            // the label store's. The size is recomputed through the wrapped owner
                            // label and written only when it differs.
                            if ((stripe instanceof NodeRecord ? graph.getNodeStore() : graph.getLabelStore()).getModel().isEnabled()) {
                                SizeD size = sizeOf(findLabelOwner(label, label.getTarget()));
                                if (SizeD.areNotEqual(size, label.getPlacement())) {
                                    graph.setLabelSize(label, size);
                                }
                            }
                            onExit(new TypedEntry(label, stripe));

                            owner.fireLabelChanged();
                        }
                    }
                }
            }
        }

        /**
         * The size comes from the label's own layout style, through that style's getArrowHead().
         */
        @Nonnull
        public static final SizeD sizeOf(Binding label) {
            app.graph.style.node.NodeView style = label.getLayout();
            return style.getArrowHead().computeSize(label, style);
        }

        @Override
        protected void onPreparing(SelectionState2 state) {
            owner.fireEditStarting(state);
        }

        @Override
        protected void onPrepared(SelectionState2 state) {
            owner.fireEditFinished(state);
        }

        @Override
        protected void onEnter(TypedEntry entry) {
            owner.fireSelectionChanged(entry);
        }

        @Override
        protected void onExit(TypedEntry entry) {
            owner.fireCellSelection(entry);
        }

        /**
         * With the patch flag off, selected labels whose target is a stripe are collected first.
         * Items from the state provider are always appended, and they are the only items when
         * there is no selection.
         */
        @Override
        protected Iterable<EditableItem> getChildren() {
            boolean patched = FeatureFlags.isPatchEnabled();
            ArrayList list = new ArrayList();
            if (owner.selection != null) {
                Iterator iterator = owner.selection.edgeSelection().iterator();
                while (iterator.hasNext()) {
                    Binding label = (Binding) iterator.next();
                    if (patched) {
                        return list;
                    }
                    if (label.getTarget() instanceof LabelNode) {
                        list.add(label);
                    }
                    if (!patched) {
                        continue;
                    }
                    break;
                }
            }

            owner.getStateProvider().forEach(list::add);
            return list;
        }

        /**
         * Delegates every member to the wrapped label except getTarget, which returns the table
         * context. setUserData writes through to the wrapped label.
         */
        private static class WrappedLabelItem implements Binding {
            private final ItemCollectionProvider tableContext;
            private final Binding wrappedItem;

            public WrappedLabelItem(ItemCollectionProvider tableContext, Binding wrappedItem) {
                this.tableContext = tableContext;
                this.wrappedItem = wrappedItem;
            }

            @Override
            public final <TLookup> TLookup lookup(Class<TLookup> type) {
                return wrappedItem.lookup(type);
            }

            @Override
            public final Object getUserData() {
                return wrappedItem.getUserData();
            }

            @Override
            public final void setUserData(Object userData) {
                wrappedItem.setUserData(userData);
            }

            @Override
            public final app.graph.style.node.NodeView getLayout() {
                return wrappedItem.getLayout();
            }

            @Override
            @Nonnull
            public final SizeD getPlacement() {
                return wrappedItem.getPlacement();
            }

            @Override
            public final ItemCollectionProvider getTarget() {
                return tableContext;
            }

            @Override
            public final String getName() {
                return wrappedItem.getName();
            }

            @Override
            public final Appearance getStyle() {
                return wrappedItem.getStyle();
            }
        }
    }

}
