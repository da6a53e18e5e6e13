/*
 * Wraps an UndoManager so that edits made through an EditorHost's ItemModel are recorded against
 * FoldingManager state. beginEdit sorts the given items: items that can be captured locally get a
 * ValueMapper and a stable id, and their current value is stored in a TripleKey, while the rest
 * are mapped to master items and handed to the delegate's own beginEdit. The result pairs the
 * delegate's Lifecycle with a ChangeRecorder over the captured entries, or is the recorder alone
 * when nothing went to the delegate. The overload without items captures what
 * ControlFlags.getAllItems returns for the editor graph and always opens a delegate edit as well.
 */
package app.binding;

import app.util.Errors;
import app.util.Symbol;

import java.util.ArrayList;
import java.util.Iterator;

class UndoableEditSupport implements UndoManager {
    static final Symbol genericLookupKey = Symbol.intern(
        "com.yworks.yfiles.graph.GraphUndoSupport#LookupMementoProvider(T)T"
    );
    static final Symbol itemLookupKey = Symbol.intern(
        "com.yworks.yfiles.graph.GraphUndoSupport#LookupMementoProvider(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem"
    );
    /**
     * Delegate that receives the master-side edits and every addEdit call.
     */
    UndoManager delegate;

    private final EditorHost editorContext;

    public UndoableEditSupport(UndoManager undoManager, EditorHost context) {
        delegate = undoManager;
        editorContext = context;
    }

    @Override
    public final <T> Lifecycle beginEdit(String undo, String redo, Iterable<T> items, Converter<T> descriptor) {
        // Without a converter, each item's mapper comes from LookupManager.findMapper.
        if (descriptor == null) {
            descriptor = createKeyMatcher(genericLookupKey);
        }

        ArrayList<T> ids = new ArrayList<>();
        ArrayList<TripleKey> values = collectUndoItems(items, ids, descriptor);
        // Example: two view nodes with valid entries add nothing to ids, so only a ChangeRecorder
        // is returned.
        if (ids.size() > 0) {
            Lifecycle inner = delegate.beginEdit(undo, redo, ids, descriptor);
            // The same undo and redo texts label both halves.
            ChangeRecorder outer = new ChangeRecorder(this, values, undo, redo);
            return new PairDisposable(inner, outer);
        } else {
            return new ChangeRecorder(this, values, undo, redo);
        }
    }

    static <T> Converter<T> createKeyMatcher(final Symbol key) {
        return new Converter<T>() {
            @Override
            public ValueMapper convert(T v) {
                try {
                    // The converter serves only genericLookupKey; a matcher built with any other
                    // symbol throws on its first use.
                    if (key == genericLookupKey) {
                        return LookupManager.findMapper(v);
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }

                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException passThrough(IllegalArgumentException e) {
                return e;
            }
        };
    }

    private <T> ArrayList<TripleKey> collectUndoItems(Iterable<T> items, ArrayList<T> ids, Converter<T> descriptor) {
        // ItemModel and FoldingManager are read once per call, so every item in the batch uses the
        // same ones.
        ItemModel model = editorContext.model;
        FoldingManager service = model.getManager();
        String token = ControlFlags.getGuardToken();
        ArrayList<TripleKey> entries = new ArrayList<>();
        Iterator iterator = items.iterator();
        String check = token;

        // A non-null token ends the loop after the first item.
        while (iterator.hasNext()) {
            Object o = iterator.next();
            itemBlock:
            {
                // Each EditableItem is sorted by kind, and each kind either gets a local accessor
                // and id or adds a master item to ids.
                if (o instanceof EditableItem) {
                    EditableItem item = (EditableItem) o;
                    ValueMapper accessor = null;
                    Object id = item;
                    kindBlock:
                    {
                        // A Node2 with a valid entry is captured under its entry node; with an
                        // invalid entry, that entry node goes to the delegate instead.
                        if (item instanceof Node2) {
                            ItemModel.Entry entry = model.entryFor((Node2) item);
                            if (entry.isValid()) {
                                accessor = service.nodeProvider(entry.node);
                                id = entry.node;
                            } else {
                                ids.add((T) entry.node);
                            }
                        } else if (item instanceof Component2) {
                            Component2 edge = (Component2) item;
                            ItemModel.Status status = model.statusOf(edge);
                            // An available Component2 is keyed by a fresh ItemRef rather than by
                            // the item itself; an unavailable one sends its status item to the
                            // delegate.
                            if (status.available) {
                                ItemRef ref = new ItemRef(model, edge);
                                id = ref;
                                accessor = service.edgeProvider(ref);
                            } else {
                                ids.add((T) status.getItem());
                            }
                        } else if (item instanceof Endpoint2) {
                            Endpoint2 port = (Endpoint2) item;
                            // A port with a master item is captured when its owner is in view and
                            // sent to the delegate otherwise; a port without a master item is
                            // keyed by the host's EditorKey.
                            Endpoint2 mapped = model.getMasterItem(port);
                            if (mapped != null) {
                                // The owner is cast to Node2, so this branch requires a port owned
                                // by a Node2.
                                if (model.isInView((Node2) port.getOwner())) {
                                    id = mapped;
                                    accessor = service.portProvider(mapped);
                                } else {
                                    ids.add((T) mapped);
                                }
                            } else {
                                EditorKey key = editorContext.portKeyFor(port);
                                id = key;
                                accessor = service.edgePortProvider(key);
                            }
                        } else if (item instanceof GraphNode) {
                            GraphNode bend = (GraphNode) item;
                            // When the owner is available, the GraphNode is keyed by its
                            // EditorHost.indexOf position plus an ItemRef to that owner; otherwise
                            // its master item goes to the delegate.
                            if (model.statusOf(bend.getOwner()).available) {
                                PortIndexKey key = new PortIndexKey(EditorHost.indexOf(bend), new ItemRef(model, bend.getOwner()));
                                id = key;
                                accessor = service.bendProvider(key);
                            } else {
                                ids.add((T) model.getMasterItem(bend));
                            }
                        } else {
                            // For any other kind that is not a Binding, a null guard token sends
                            // an item with a master item to the delegate; in every other case the
                            // invalid-argument error below is thrown.
                            if (!(item instanceof Binding)) {
                                EditableItem mapped = model.getMasterItem(item);
                                if (mapped != null) {
                                    ids.add((T) mapped);
                                    if (check == null) {
                                        break kindBlock;
                                    }
                                }
                                throw Errors.invalidArgument("Cannot edit " + item, "items");
                            }
                            Binding label = (Binding) item;
                            Binding mappedLabel = model.getMasterItem(label);
                            // With a null guard token, a Binding that has a master item goes to
                            // the delegate only; without a master item it is captured locally.
                            if (mappedLabel != null) {
                                ids.add((T) mappedLabel);
                                if (check == null) {
                                    break kindBlock;
                                }
                            }
                            // The key follows the owner: Node2 and Component2 owners get host-made
                            // keys, and any other owner is cast to Endpoint2 while the label
                            // itself serves as the id.
                            if (label.getOwner() instanceof Node2) {
                                ContextKey key = editorContext.nodeLabelKey(label);
                                id = key;
                                accessor = service.nodeLabelProvider(key);
                            } else if (label.getOwner() instanceof Component2) {
                                PortKey key = editorContext.edgeLabelKey(label);
                                id = key;
                                accessor = service.edgeLabelProvider(key);
                            } else {
                                id = label;
                                accessor = service.portLabelProvider(label, (Endpoint2) label.getOwner());
                            }
                        }
                    }

                    if (accessor != null) {
                        // The accessor's current value is read now, at the start of the edit, and
                        // stored with the accessor and the id.
                        entries.add(new TripleKey(accessor, id, accessor.convert(id)));
                    }
                    // With a null guard token, handled EditableItems skip the converter, and only
                    // other items are offered to it.
                    if (check == null) {
                        break itemBlock;
                    }
                }

                // A null mapper leaves the item unrecorded.
                ValueMapper mapper = descriptor.convert((T) o);
                if (mapper != null) {
                    entries.add(new TripleKey(mapper, o, mapper.convert(o)));
                }
            }

            if (check != null) {
                break;
            }
        }

        return entries;
    }

    @Override
    public final void addEdit(Keyed restored) {
        // Passed straight through; no local state is captured.
        this.delegate.addEdit(restored);
    }

    @Override
    public final Lifecycle beginEdit(String undoDescription, String redoDescription) {
        // The delegate edit opens before any items are captured.
        Lifecycle inner = this.delegate.beginEdit(undoDescription, redoDescription);
        // The ids gathered here go into a throwaway list and are not used any further.
        ArrayList<TripleKey> entries = this.collectUndoItems(ControlFlags.getAllItems(this.editorContext.graph), new ArrayList(), createItemKeyMatcher(itemLookupKey));
        ChangeRecorder outer = new ChangeRecorder(this, entries, undoDescription, redoDescription);
        return new PairDisposable(inner, outer);
    }

    static Converter<EditableItem> createItemKeyMatcher(final Symbol key) {
        return new Converter<EditableItem>() {
            @Override
            public ValueMapper convert(EditableItem v) {
                try {
                    // Serves only itemLookupKey, in the same way as createKeyMatcher does for its
                    // own key.
                    if (key == UndoableEditSupport.itemLookupKey) {
                        return LookupManager.findMapper(v);
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }

                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException passThrough(IllegalArgumentException e) {
                return e;
            }
        };
    }
}
