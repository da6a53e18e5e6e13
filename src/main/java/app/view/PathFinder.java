/*
 * Keeps a tree of canvas objects under one RootGroup, where each group holds its children in a
 * doubly linked list with a count and indices that are renumbered only when needed. Leaf items
 * (CachedObject) pair a data object with a BrushFactory; rendering asks the factory for a Brush
 * and then creates or updates a Painter node, keeping the old painter strongly or through a
 * WeakReference according to the canvas cache mode. prepare sends each render through one shared
 * LookupContext, which forwards to the caller's context but answers NodeAcceptor and
 * ChangeListener lookups with the item's WeakEntryMap. Structural edits such as insert, reorder
 * and remove go through the owning PathFinder, and each one repaints the whole canvas. compare
 * orders two items by finding their first differing ancestors and asking the shared group to
 * compare them. When a detached item still has a cache map, releasing its painter waits in
 * pendingCache until releasePending runs.
 */
package app.view;

import java.awt.geom.AffineTransform;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.util.Cursor2;
import app.util.Errors;
import app.util.QueryIterable;
import app.util.Attributes;

class PathFinder{
    @Nonnull
    private final Canvas canvas;
    /**
     * Created in the constructor and never replaced; compare treats it as the stopping point when
     * climbing ancestors, and the no-argument iterators start from it.
     */
    private final ObjectGroup root;
    /**
     * Set to true by moveToRoot; nothing in this class resets it.
     */
    public boolean modified;
    /**
     * View context built from the canvas, used for detaching and for releasePending; prepare uses
     * the context its caller passes instead.
     */
    private final RenderContext context;
    /**
     * Single reused wrapper: each prepare call overwrites its delegate and cache, so a nested
     * prepare would replace the outer call's settings.
     */
    private LookupContext contextWrapper = new LookupContext();
    /**
     * Null while nothing is pending; addPending creates it and releasePending sets it back to
     * null.
     */
    private ArrayList<CachedObject> pendingCache;

    /**
     * Walks the whole tree from the root in ascending order; descendingIterator does the same with
     * the descending flag set.
     */
    public final QueryIterable<CanvasObject> iterator(){
        return iterator(getRoot());
    }

    public final QueryIterable<CanvasObject> iterator(CanvasObjectGroup group){
        return new TreeWalkIterable(group, false);
    }

    public final QueryIterable<CanvasObject> descendingIterator(){
        return descendingIterator(getRoot());
    }

    public final QueryIterable<CanvasObject> descendingIterator(CanvasObjectGroup group){
        return new TreeWalkIterable(group, true);
    }

    /**
     * The context is built before the root group, and the root receives this finder as its owner
     * so its children share it.
     */
    public PathFinder(@Nonnull Canvas canvasArg){
        canvas = canvasArg;
        context = new ViewTransformContext(canvasArg);
        root = new RootGroup(this);
    }

    public final CanvasObjectGroup getRoot(){
        return root;
    }

    /**
     * Returns the item's current painter, or null for objects that do not extend TreeObject and
     * for items not rendered yet.
     */
    final Painter getNodeOf(CanvasObject item){
        return item instanceof TreeObject ? ((TreeObject)item).node : null;
    }

    /**
     * Both arguments must be CachedObject instances, so passing a group fails the cast; each item
     * must also belong to this finder, or IllegalArgumentException is thrown.
     */
    public final int compare(CanvasObject item1, CanvasObject item2){
        TreeObject o1   = (CachedObject)item1;
        var guard = Canvas.primaryGuard();
        TreeObject o2  = (CachedObject)item2;

        if(o1.owner != this) throw new IllegalArgumentException("o1 not a part of this tree!");
        if(o2.owner != this) throw new IllegalArgumentException("o2 not a part of this tree!");

        if(o1 == o2) return 0;
        // Siblings need no ancestor search, because their shared group can order them directly.
        if(o1.parent == o2.parent) return o1.parent.compare(o1, o2);

        // Collect the ancestors of both items, then compare the first ancestors that differ.
        ArrayList<TreeObject> path1 = new ArrayList<>();
        path1.add(o1);

        while(o1.parent != root){
            path1.add(o1.parent);
            // Climbs one level per pass; if the ancestor reached is item2 itself, item2 contains
            // item1, and the method returns -1 when the primary guard is false.
            while(true){
                o1 = o1.parent;
                if(o1 != item2) break;
                if(!guard) return -1;
            }
        }

        ArrayList<TreeObject> path2 = new ArrayList<>();
        path2.add(o2);

        // Builds the same kind of chain for item2; if item1 turns out to be its ancestor and the
        // guard is false, the result is 1.
        while(o2.parent != root){
            path2.add(o2.parent);
            while(true){
                o2 = o2.parent;
                if(o2 != item1) break;
                if(!guard) return 1;
            }
        }

        // Compares the two paths from their root ends, where matching entries are common
        // ancestors; for [x,B,A] and [y,C,A], i=1 matches A and i=2 picks B and C.
        int i = 1;
        while(true){
            if(path1.get(path1.size() - i) == path2.get(path2.size() - i)){
                i++;
                if(guard) break;
                continue;
            }
            o1 = path1.get(path1.size() - i);
            o2 = path2.get(path2.size() - i);
            break;
        }

        // The two chosen ancestors are siblings, so their shared parent decides the order.
        return o1.parent.compare(o1, o2);
    }

    /**
     * The item is ignored: any change repaints the whole canvas.
     */
    public final void repaintItem(CanvasObject item){
        canvas.repaint();
    }

    /**
     * Detaches the item from its parent and releases its painters; an item owned by another
     * finder, or one that is already detached, raises IllegalStateException.
     */
    public final void moveToRoot(CanvasObject item){
        var node = (TreeObject)item;
        do{
            if(node.owner == this){
                if(node.parent == null) break;
                // Repaints before and after the removal, so both the old and the new state are
                // drawn.
                repaintItem(node);

                node.removeAndRender(context);
                modified = true;

                repaintItem(node);
                return;
            }
        }while(false);
        throw new IllegalStateException("ICanvasObject not part of this CanvasObjectTree!");
    }

    /**
     * Creates the list on first use, then appends; an item added twice is released twice.
     */
    private void addPending(CachedObject pending){
        do{
            if(pendingCache == null) pendingCache = new ArrayList<>();
            else break;
        }while(true);
        pendingCache.add(pending);
    }

    /**
     * Releases each deferred painter with computeNode(context, false), which also drops the item's
     * cache map; the list is then cleared so each item is released once per batch.
     */
    final void releasePending(){
        var guard = Canvas.secondaryGuard();
        if(pendingCache != null){
            for(CachedObject item : pendingCache){
                item.computeNode(context, false);
                if(!guard) return;
            }
            pendingCache = null;
        }
    }

    /**
     * Points the shared wrapper at ctx and at the item's cache map before rendering;
     * CachedObject.render casts its context to LookupContext in its finally block, so it must be
     * reached through this method.
     */
    public final void prepare(RenderContext ctx, CanvasObject item, boolean flag){
        var node = (TreeObject)item;
        contextWrapper.delegate = ctx;
        contextWrapper.setCache(node.cacheHolder);
        node.render(contextWrapper, flag);
    }

    /**
     * RenderContext that forwards everything to delegate except two lookups, which it answers with
     * the cache map of the item being rendered.
     */
    private static class LookupContext implements RenderContext{
        RenderContext delegate;
        private WeakEntryMap cache;

        final WeakEntryMap getCache(){
            return cache;
        }

        final void setCache(WeakEntryMap cache){
            this.cache = cache;
        }

        /**
         * A NodeAcceptor lookup creates the map if it is missing, so a painter built during this
         * render can register entries; a ChangeListener lookup returns the current map without
         * creating one, so it can be null.
         */
        @Override public final <TLookup> TLookup lookup(Class<TLookup> type){
            if(type == NodeAcceptor.class){
                if(getCache() == null)
                    setCache(new WeakEntryMap());
                return (TLookup)getCache();
            }
            if(type == ChangeListener.class){
                return (TLookup)getCache();
            }
            return delegate.lookup(type);
        }

        /**
         * This getter and the ones after it just forward to delegate.
         */
        @Override public final double getZoom(){
            return delegate.getZoom();
        }

        @Override public final double getScale(){
            return delegate.getScale();
        }

        @Override public final Canvas getCanvas(){
            return delegate.getCanvas();
        }

        @Override @Nonnull public final app.geometry.Bounds getViewBounds(){
            return delegate.getViewBounds();
        }

        @Override public final AffineTransform getViewTransform(){
            return delegate.getViewTransform();
        }

        @Override public final AffineTransform getModelTransform(){
            return delegate.getModelTransform();
        }

        @Override public final AffineTransform getDeviceTransform(){
            return delegate.getDeviceTransform();
        }

        @Override public final AffineTransform getPaintTransform(){
            return delegate.getPaintTransform();
        }

        @Override @Nonnull public final Point toViewPoint(@Nonnull Point point){
            return delegate.toViewPoint(point);
        }

        @Override @Nonnull public final Point toDevicePoint(@Nonnull Point point){
            return delegate.toDevicePoint(point);
        }

        @Override @Nonnull public final Point toModelPoint(@Nonnull Point point){
            return delegate.toModelPoint(point);
        }
    }

    /**
     * Leaf item that builds a Painter from its brush and reuses an earlier painter when the brush
     * object is unchanged.
     */
    private static class CachedObject extends TreeObject{
        /**
         * Brush that produced the current node; render compares it by identity with a fresh
         * wrapBrush result to choose between updating and recreating.
         */
        private Brush cachedStyle;
        // Painter kept after rendering, held directly or through a WeakReference depending on the cache mode.
        private Object cachedResult;

        /**
         * Starts with no painter, so the first render with flag true has to create one.
         */
        CachedObject(Object data, BrushFactory layer, PathFinder owner){
            super(data, layer, owner);
            node = null;
        }

        /**
         * Flushes the cache map with the current node, then clears node; when flag is false and an
         * older painter is still kept (strongly, or through a WeakReference whose referent is
         * alive), the map's entries are restored.
         */
        final Painter computeNode(RenderContext context, boolean flag){
            var guard = Canvas.primaryGuard();
            Painter node = null;
            if(cacheHolder != null){
                node = cacheHolder.flush(context, this.node, flag);
            }
            this.node = null;
            if(!flag && cachedResult != null && cacheHolder != null){
                var weakReference = cachedResult instanceof WeakReference
                        ? (WeakReference<Painter>)cachedResult : null;
                if(weakReference != null){
                    if(weakReference.get() != null){
                        cacheHolder.restore();
                        if(guard) cacheHolder.restore();
                    }
                }else cacheHolder.restore();
            }

            // A painter returned by flush is kept together with its cache map only when flag is
            // true; otherwise both are dropped.
            if(flag && node != null) return node;
            cacheHolder = null;

            // Clearing the wrapper's cache stops render's finally block from storing the dropped
            // map back into cacheHolder.
            if(context instanceof LookupContext){
                ((LookupContext)context).setCache(null);
            }
            return null;
        }

        /**
         * flag false releases the node and keeps it for reuse; flag true builds or updates it from
         * the current brush.
         */
        @Override void render(RenderContext context, boolean flag){
            var guard = Canvas.secondaryGuard();
            try{
                Painter image = node;
                if(!flag){
                    if(image == null) return;

                    // Under ReferenceStrength.NEVER the flush runs with flag false, so nothing is
                    // returned and nothing is kept; STRONG stores the painter itself, and any
                    // other mode stores a WeakReference to it.
                    image = computeNode(context, context.getCanvas().getCacheMode() != ReferenceStrength.NEVER);
                    if(image != null){
                        cachedResult = context.getCanvas().getCacheMode() == ReferenceStrength.STRONG
                                ? image
                                : new WeakReference<>(image);
                    }
                    return;
                }

                // A build clears the dirty mark whether or not a painter results.
                dirty = false;

                // Only visible items that are still attached get a painter.
                if(visible && parent != null){
                    var style = layer.wrapBrush(data);
                    // Same brush and a live node: the painter is updated in place instead of
                    // rebuilt.
                    if(cachedStyle == style && image != null){
                        node = style.updateNode(context, image);
                        if(guard){
                            cachedStyle = style;
                            cachedResult = null;
                            return;
                        }
                    }
                    // Same brush but only a kept painter from an earlier release: refreshWith
                    // tries to revive it.
                    if(cachedStyle == style && cachedResult != null){
                        refreshWith(context, style);
                        if(!guard){
                            computeNode(context, false);
                            node = style.createNode(context);
                        }
                    }else{
                        // Brush changed or nothing kept: old state is released and a fresh painter
                        // is created.
                        computeNode(context, false);
                        node = style.createNode(context);
                    }

                    // The new painter now lives in node, so the kept copy is dropped.
                    cachedStyle = style;
                    cachedResult = null;
                    return;
                }

                // Hidden or detached items forget their brush, so the next visible render creates
                // a new painter.
                cachedStyle = null;
                computeNode(context, false);
            }finally{
                // Only a non-empty map replaces cacheHolder, so an empty map made by a
                // NodeAcceptor lookup is never kept.
                if(((LookupContext)context).getCache() != null
                   && !((LookupContext)context).getCache().isEmpty()){
                    cacheHolder = ((LookupContext)context).getCache();
                }
            }
        }

        /**
         * For a weakly kept painter, a live referent is updated with the brush after the cache map
         * is restored, and a collected one leads to a new painter; a strongly kept painter is
         * passed straight to updateNode.
         */
        private void refreshWith(RenderContext context, Brush style){
            var guard = Canvas.secondaryGuard();
            var weakReference = cachedResult instanceof WeakReference
                    ? (WeakReference<Painter>)cachedResult : null;
            if(weakReference != null){
                Object referent = weakReference.get();
                var image = referent instanceof Painter ? (Painter)referent : null;
                if(image != null){
                    if(cacheHolder != null) cacheHolder.restore();
                    node = style.updateNode(context, image);
                    if(!guard){
                        cacheHolder = null;
                        node = style.createNode(context);
                    }
                }else{
                    cacheHolder = null;
                    node = style.createNode(context);
                }
                if(guard) return;
            }
            node = style.updateNode(context, (Painter)cachedResult);
        }

        /**
         * Clearing the brush and marking the item dirty makes a later reinsertion rebuild its
         * painter instead of reusing one.
         */
        @Override void removeAndRender(RenderContext context){
            super.removeAndRender(context);
            cachedStyle = null;
            dirty = true;
        }

        /**
         * An item with a cache map waits in the owner's pendingCache; one without a map is
         * released at once.
         */
        @Override void renderChildren(RenderContext context){
            var guard = Canvas.secondaryGuard();
            PathFinder owner = this.owner;
            if(cacheHolder != null){
                owner.addPending(this);
                if(guard) return;
            }
            computeNode(context, false);
        }
    }

    /**
     * Shared base for leaves and groups: holds the sibling links, the parent and the render state.
     */
    private abstract static class TreeObject implements CanvasObject{
        boolean         visible = true;
        PathFinder      owner;
        ObjectGroup     parent;
        /**
         * Position within the parent; it is reliable only while the parent's orderValid is true,
         * and it is -1 before the first attach.
         */
        int             index;
        TreeObject      next;
        TreeObject      previous;
        Object          data;
        BrushFactory    layer;
        Painter         node;
        boolean         dirty;
        /**
         * Cache map captured during rendering; null when the item has none.
         */
        WeakEntryMap    cacheHolder;

        @Override public final boolean isDirty(){
            return dirty;
        }

        @Override public final void setDirty(boolean dirty){
            this.dirty = dirty;
        }

        /**
         * Starts dirty with index -1, so a new item counts as unrendered and unplaced until a
         * group attaches it.
         */
        protected TreeObject(Object dataArg, BrushFactory layerArg, PathFinder ownerArg){
            data    = dataArg;
            owner   = ownerArg;

            layer   = layerArg;
            index   = -1;
            dirty = true;
        }

        abstract void render(RenderContext context, boolean flag);

        @Override public BrushFactory getLayer(){
            return layer;
        }

        /**
         * Rejects null and ignores the layer already set; a different layer marks the item dirty
         * so the next render asks the new factory for a brush.
         */
        @Override public void setLayer(BrushFactory layerArg){
            var guard = Canvas.secondaryGuard();
            if(layerArg == null) throw Errors.nullArgument();
            if(layer == layerArg) return;
            layer = layerArg;
            dirty = true;
            if(!guard) throw Errors.nullArgument();
        }

        @Override public CanvasObject getPrevious(){
            return parent != null ? parent.getPrevious(this) : null;
        }

        @Override public CanvasObject getNext(){
            return parent != null ? parent.getNext(this) : null;
        }

        @Override public Object getData(){
            return data;
        }

        /**
         * Compares by identity, so an equal but distinct data object still marks the item dirty.
         */
        @Override public void setData(Object dataArg){
            if(data != dataArg){
                data = dataArg;
                dirty = true;
            }
        }

        @Override public CanvasObjectGroup getParent(){
            return parent;
        }

        /**
         * Rejects a null target, ignores a move to the current parent, then walks up from the
         * target to make sure this item is not one of its ancestors.
         */
        @Override public void moveToGroup(CanvasObjectGroup group){
            var guard = Canvas.primaryGuard();
            if(group == null) throw Errors.illegalNamed("value", "Cannot move to null group");

            if(group == parent) return;

            if(parent != null){
                var g = (ObjectGroup)group;
                CanvasObjectGroup p = g;
                while(p != null){
                    if(p != this) p = p.getParent();
                    else throw new UnsupportedOperationException("Cannot make this item a child of "
                                                                 +  "itself!");
                    if(guard) break;
                }

                // The item lands at the head of the target group with index 0; detached items
                // raise UnsupportedOperationException.
                parent.unlink(this);
                g.prependChild(this);
                owner.repaintItem(this);

                if(!guard) return;
            }
            throw new UnsupportedOperationException("Removed CanvasObjects cannot be moved to "
                                                    + "another group");
        }

        @Override public boolean isVisible(){
            return visible;
        }

        /**
         * Hidden or shown items are marked dirty and repainted only while attached.
         */
        @Override public void setVisible(boolean value){
            if(visible != value){
                visible = value;
                if(parent != null){
                    dirty = true;
                    owner.repaintItem(this);
                }
            }
        }

        /**
         * Unlinks first and then releases painters down the subtree; a detached item raises
         * IllegalStateException.
         */
        void removeAndRender(RenderContext context){
            do{
                if(parent == null) throw new IllegalStateException("Child not currently inserted");
                parent.unlink(this);
                renderChildren(context);
            }while(false);
        }

        abstract void renderChildren(RenderContext context);

        /**
         * This item must be attached, because its own parent unlinks it before the reference's
         * group splices it in ahead of the reference.
         */
        @Override public CanvasObject insertBefore(CanvasObject reference){
            if(reference == this) throw new IllegalStateException("Cannot insert before self!");
            if(reference == null) throw Errors.nullNamed("reference");
            var node = (TreeObject)reference;
            if(node.parent == null) throw new IllegalStateException("Cannot insert before root group.");
            parent.unlink(this);
            node.parent.insertBefore(this, node);
            owner.repaintItem(this);
            return this;
        }

        @Override public CanvasObject insertAfter(CanvasObject reference){
            if(reference == this) throw new IllegalStateException("Cannot insert after self!");
            if(reference == null) throw Errors.nullNamed("reference");
            var node = (TreeObject)reference;
            if(node.parent == null) throw new IllegalStateException("Cannot insert after root group.");
            parent.unlink(this);
            node.parent.insertAfter(this, node);
            owner.repaintItem(this);
            return this;
        }

        /**
         * moveToFront swaps the item with its previous sibling, moving it one place toward the
         * head; an item already first stays put.
         */
        @Override public CanvasObject bringToFront(){
            do{
                if(parent == null) throw new IllegalStateException("Child not currently inserted");
                parent.moveToFront(this);
                owner.repaintItem(this);
            }while(false);
            return this;
        }

        /**
         * moveToBack moves the item one place toward the tail.
         */
        @Override public CanvasObject sendToBack(){
            do{
                if(parent == null) throw new IllegalStateException("Child not currently inserted");
                parent.moveToBack(this);
                owner.repaintItem(this);
            }while(false);
            return this;
        }

        /**
         * With a previous sibling present, moveToLast moves the item all the way to the head of
         * the list.
         */
        @Override public CanvasObject moveBackward(){
            do{
                if(parent == null) throw new IllegalStateException("Child not currently inserted");
                var prev = getPrevious();
                do{
                    if(prev != null){
                        parent.moveToLast(this);
                        owner.repaintItem(this);
                    }
                }while(false);
            }while(false);
            return this;
        }

        /**
         * With a next sibling present, moveToFirst moves the item all the way to the tail.
         */
        @Override public CanvasObject moveForward(){
            do{
                if(parent == null) throw new IllegalStateException("Child not currently inserted");
                do{
                    if(getNext() != null){
                        parent.moveToFirst(this);
                        owner.repaintItem(this);
                    }
                }while(false);
            }while(false);
            return this;
        }

        /**
         * Attached items are detached through the owner; an item that is already detached raises
         * IllegalStateException.
         */
        @Override public void removeFromTree(){
            var guard = Canvas.primaryGuard();
            if(parent != null){
                owner.moveToRoot(this);
                if(!guard) return;
            }
            throw new IllegalStateException("Item not part of a tree at the moment.");
        }
    }

    /**
     * Top of the tree: it has no parent or siblings, and every move method throws.
     */
    private static class RootGroup extends ObjectGroup{
        RootGroup(PathFinder owner){
            super(owner);
        }

        @Override public CanvasObject insertAfter(CanvasObject reference){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObject insertBefore(CanvasObject reference){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObjectGroup getParent(){
            return null;
        }

        @Override public void moveToGroup(CanvasObjectGroup group){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObject bringToFront(){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObject moveBackward(){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObject moveForward(){
            throw new IllegalStateException("The root cannot be moved!");
        }

        @Override public CanvasObject getNext(){
            return null;
        }

        @Override public CanvasObject getPrevious(){
            return null;
        }

        @Override public CanvasObject sendToBack(){
            throw new IllegalStateException("The root cannot be moved!");
        }
    }

    /**
     * Group whose children form a linked list from first to last, with count kept in step by every
     * attach and unlink.
     */
    private static class ObjectGroup extends TreeObject implements CanvasObjectGroup{
        private TreeObject  first;
        private TreeObject  last;
        private int         count;
        /**
         * False after any splice or prepend that leaves child indices stale; updateIndices
         * renumbers them and sets it back to true.
         */
        private boolean     orderValid = true;

        ObjectGroup(PathFinder owner){
            // Groups carry no data and use SOLID_BRUSH; their render only clears the dirty mark.
            super(null, BrushFactory.SOLID_BRUSH, owner);
        }

        @Override public final int size(){
            return count;
        }

        /**
         * Walks from whichever end is nearer: with count 10, index 7 starts at last and steps back
         * twice; out-of-range indices throw IndexOutOfBoundsException.
         */
        @Override public final CanvasObject getAt(int index){
            var guard = Canvas.primaryGuard();
            if(index >= count || index < 0) throw new IndexOutOfBoundsException();
            TreeObject o;
            if(index > count / 2){
                o = last;
                for(var i = count - 1; i != index; i--){
                    o = o.previous;
                    if(guard) return o;
                }
                return o;
            }

            o = first;
            for(var i = 0; i != index; i++){
                o = o.next;
                if(guard) return o;
            }
            return o;
        }

        /**
         * Appends at the tail; an index equal to the old count keeps the numbering valid without
         * renumbering; a child that is already attached is rejected.
         */
        private void attachChild(TreeObject child){
            var guard = Canvas.secondaryGuard();
            if(child.parent != null)
                throw new IllegalStateException("Child already part of group!");

            var p = child.getParent();
            while(p != null){
                if(p == this) throw new IllegalStateException("Cannot add child to itself!");
                p = p.getParent();
                if(!guard) break;
            }

            do{
                if(last == null){
                    last = child;
                    first = child;
                    if(guard) break;
                }
                last.next = child;
                child.previous = last;
                last = child;
            }while(2 <= 1);
            child.index = count;
            count++;
            child.parent = this;
        }

        /**
         * Numbers children 0, 1, 2 ... from first, and only when orderValid is false.
         */
        private void updateIndices(){
            var guard = Canvas.secondaryGuard();
            if(!orderValid){
                int  i = 0;
                var o = first;
                while(o != null){
                    o.index = i;
                    o = o.next;
                    i++;
                    if(!guard) return;
                }
                orderValid = true;
            }
        }

        @Override public CanvasObject getFirst(){
            return first;
        }

        @Override public CanvasObject getLast(){
            return last;
        }

        /**
         * A null layer defaults to RADIAL_BRUSH; the new leaf is appended at the tail.
         */
        @Override public final CanvasObject addObject(Object data, BrushFactory layer){
            if(layer == null) layer = BrushFactory.RADIAL_BRUSH;

            var item = new CachedObject(data, layer, owner);
            attachChild(item);
            owner.repaintItem(item);
            return item;
        }

        @Override public final CanvasObjectGroup addGroup(){
            var item = new ObjectGroup(owner);
            attachChild(item);
            owner.repaintItem(item);
            return item;
        }

        @Override void render(RenderContext context, boolean flag){
            dirty = false;
        }

        final TreeObject getNext(TreeObject item){
            return item.next;
        }

        final TreeObject getPrevious(TreeObject item){
            return item.previous;
        }

        /**
         * Repairs first, last and the neighbour links; emptying the list marks the order valid,
         * other cases mark it stale; the removed item keeps its old index.
         */
        final void unlink(TreeObject existing){
            var guard = Canvas.primaryGuard();
            do{
                if(existing.previous == null){
                    first = existing.next;
                    if(!guard) break;
                }
                existing.previous.next = existing.next;
            }while(false);

            do{
                if(existing.next == null){
                    last = existing.previous;

                    if(last != null) break;
                    orderValid = true;
                    if(!guard) break;
                }
                orderValid = false;
                existing.next.previous = existing.previous;
            }while(false);
            count--;
            existing.previous = null;
            existing.next = null;
            existing.parent = null;
        }

        /**
         * Releases painters for each child, recursing into child groups.
         */
        @Override void renderChildren(RenderContext context){
            var guard = Canvas.primaryGuard();
            for(var item : this){
                if(item instanceof TreeObject) ((TreeObject)item).renderChildren(context);
                if(guard) break;
            }
        }

        /**
         * Puts the child at the head with index 0; the existing children's indices become stale,
         * so orderValid is cleared.
         */
        final void prependChild(TreeObject child){
            var guard = Canvas.secondaryGuard();
            do{
                do{
                    if(first == null){
                        last = child;
                        if(guard) break;
                    }
                    orderValid = false;
                    child.next = first;
                    first.previous = child;
                }while(false);
                do{
                    first = child;
                    child.index = 0;
                    count++;
                    child.parent = this;
                }while(false);
            }while(false);
        }

        /**
         * Despite the name, this appends at the tail, giving the item index count.
         */
        private void attachFirst(TreeObject item){
            var guard = Canvas.secondaryGuard();
            do{
                do{
                    if(last == null){
                        first = item;
                        orderValid = true;
                        if(guard) break;
                    }
                    item.previous = last;
                    last.next = item;
                }while(false);
                do{
                    last = item;
                    item.index = count;
                    count++;
                    item.parent = this;
                }while(false);
            }while(false);
        }

        /**
         * A null reference appends at the tail and a head reference prepends; otherwise the item
         * is spliced before the reference without setting its index, which is left to
         * updateIndices.
         */
        final void insertBefore(TreeObject xis, TreeObject reference){
            var guard = Canvas.primaryGuard();
            if(reference == null){
                attachFirst(xis);
                if(!guard) return;
            }
            if(reference.previous == null){
                prependChild(xis);
                if(!guard) return;
            }
            reference.previous.next = xis;
            xis.previous = reference.previous;
            xis.next = reference;
            reference.previous = xis;
            orderValid = false;
            count++;
            xis.parent = this;
        }

        /**
         * A null reference prepends and a tail reference appends; otherwise the item is spliced
         * after the reference and the order marked stale.
         */
        final void insertAfter(TreeObject xis, TreeObject reference){
            var guard = Canvas.secondaryGuard();
            if(reference == null){
                prependChild(xis);
                if(guard) return;
            }
            if(reference.next == null){
                attachFirst(xis);
                if(guard) return;
            }
            reference.next.previous = xis;
            xis.next = reference.next;
            xis.previous = reference;
            reference.next = xis;
            orderValid = false;
            count++;
            xis.parent = this;
        }

        /**
         * Moves the node one place toward the head by reinserting it before its old previous
         * sibling.
         */
        final void moveToFront(TreeObject node){
            var reference = node.previous;
            do{
                do{
                    if(reference != null){
                        unlink(node);
                        insertBefore(node, reference);
                    }
                }while(false);
            }while(false);
        }

        /**
         * Moves the node one place toward the tail by reinserting it after its old next sibling.
         */
        final void moveToBack(TreeObject node){
            var reference = node.next;
            do{
                do{
                    if(reference != null){
                        unlink(node);
                        insertAfter(node, reference);
                    }
                }while(false);
            }while(false);
        }

        /**
         * Moves the node to the head unless it is already there.
         */
        final void moveToLast(TreeObject node){
            do{
                if(node.previous != null){
                    unlink(node);
                    prependChild(node);
                }
            }while(false);
        }

        /**
         * Moves the node to the tail unless it is already there.
         */
        final void moveToFirst(TreeObject node){
            do{
                if(node.next != null){
                    unlink(node);
                    attachFirst(node);
                }
            }while(false);
        }

        @Override @Attributes(nullable = false, required = true) public final Cursor2<CanvasObject> iterator2(){
            return new NodeIterator(this);
        }

        /**
         * An earlier sibling compares greater: o1 at the head, or directly before o2, gives 1;
         * with indices 2 and 5 the result is 5 - 2 = 3.
         */
        public final int compare(TreeObject o1, TreeObject o2){
            if(o1 == o2) return 0;
            if(o1 == first) return 1;
            if(o2 == last) return 1;
            if(o2 == first) return -1;
            if(o1 == last) return -1;
            if(o2.previous == o1) return 1;
            if(o1.previous == o2) return -1;

            // Renumbers first, because splices leave index values stale.
            updateIndices();
            return o2.index - o1.index;
        }

    }
}
