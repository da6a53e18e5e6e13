/*
 * Mirrors a master port that is held only weakly. Style, location parameter and value are read
 * from the master on every call, and style and location changes are written through the
 * FoldingManager's graph. stateFor turns the master's labels into PropertyBinding states on demand
 * and caches them per Binding in labelStates, so the same label always yields the same state
 * object. LabelCollection and LabelIterator present those states in the master's item order. Once
 * the master has been collected, the accessors that check for it throw IllegalStateException.
 */
package app.binding;

import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.geometry.SizeD;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.ListUtils;
import app.util.QueryIterable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class MasterBoundState extends AbstractOwnedStyle {

    /**
     * Weak, so this state does not keep the master alive. getMaster turns a cleared reference into
     * null.
     */
    private final WeakReference masterRef;
    private FoldingManager owner;
    /**
     * Created lazily by stateFor. Null means no state has been handed out yet, which apply treats
     * as not contained.
     */
    private DefaultValueMap<Binding, PropertyBinding> labelStates;

    /**
     * The base class receives the master's style and location parameter as they are at
     * construction.
     */
    MasterBoundState(Endpoint2 master, FoldingManager owner) {
        super(master.getStyle(), master.getLocationParameter());
        this.masterRef = new WeakReference<>(master);
        this.owner = owner;
    }

    @Nullable
    final Endpoint2 getMaster() {
        try {
            Object master = masterRef.get();
            return master instanceof Endpoint2 ? (Endpoint2) master : null;
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
    }

    @Override
    public Overlay getOwnerStyle() {
        try {
            // The check runs on every access. wrapError hands the same exception back unchanged,
            // so callers see the plain IllegalStateException.
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        return getMaster().getLocationParameter();
    }

    @Override
    public void setOwnerStyle(Overlay value) {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        // The change goes through the graph's setPortLocationModelParameter, not into this state.
        owner.getGraph().setPortLocationModelParameter(getMaster(), value);
    }

    /**
     * Left empty because nothing is stored here: getOwnerStyle reads the master each time.
     */
    @Override
    void applyOwnerStyle(Overlay value) {
    }

    @Override
    public ShapeHolder getOwner() {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        return getMaster().getStyle();
    }

    @Override
    public void setOwner(ShapeHolder value) {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        // Like setOwnerStyle, this is routed through the graph, here via setPortStyle.
        owner.getGraph().setPortStyle(getMaster(), value);
    }

    @Override
    void applyOwner(ShapeHolder style) {
    }

    @Override
    public Object getValue() {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        return getMaster().getValue();
    }

    @Override
    public void setValue(Object value) {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        // Unlike style and location, the value is written straight onto the master.
        getMaster().setValue(value);
    }

    @Override
    public PropertyBinding createAction(String text, Appearance appearance, NodeView relativeTo, @Nonnull SizeD size, Object userData) {
        try {
            if (getMaster() == null) {
                throw new IllegalStateException("This view state is not bound to a master port anymore.");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }
        // The label is created on the master through the graph, and stateFor caches its new state
        // before it is returned.
        return stateFor(owner.getGraph().createLabel(getMaster(), text, appearance, relativeTo, size, userData));
    }

    /**
     * Removes the label whose state is labelState. The master's items are scanned in order and
     * their states compared by identity; the match is dropped from both the cache and the graph.
     * If no state was ever made, or none matches, the invalid-argument error is thrown.
     */
    @Override
    public void apply(PropertyBinding labelState) {
        String guard = ControlFlags.getGuardToken();

        try {
            if (labelStates == null) {
                throw Errors.invalidArgument("The label state is not contained in this port state.", "label");
            }
        } catch (IllegalStateException ex) {
            throw wrapError(ex);
        }

        Iterator iterator = getMaster().getItems().iterator();

        while (iterator.hasNext()) {
            Binding binding = (Binding) iterator.next();
            PropertyBinding state = labelStates.get(binding);

            try {
                if (state == labelState) {
                    labelStates.remove(binding);
                    owner.getGraph().removeItem(binding);
                    return;
                }
            } catch (IllegalStateException ex) {
                throw wrapError(ex);
            }

            if (guard != null) {
                break;
            }
        }

        throw Errors.invalidArgument("The label state is not contained in this port state.", "label");
    }

    @Override
    public ListEnumerable<PropertyBinding> actions() {
        return new MasterBoundState.LabelCollection(this);
    }

    @Override
    public void applyAll() {
        String guard = ControlFlags.getGuardToken();
        // Walks a copy of the master's items, so removing them through the graph does not change
        // the sequence being walked.
        Iterator iterator = ListUtils.toArrayList(getMaster().getItems()).iterator();

        while (iterator.hasNext()) {
            Binding binding = (Binding) iterator.next();
            owner.getGraph().removeItem(binding);
            if (guard != null) {
                break;
            }
        }

    }

    /**
     * Get-or-create: the first request for a binding makes a PropertyBinding and stores it, and
     * later requests return that same object. This is what lets apply compare states by identity.
     */
    private PropertyBinding stateFor(Binding binding) {
        String guard = ControlFlags.getGuardToken();
        PropertyBinding state;
        if (labelStates == null) {
            labelStates = new DefaultValueMap<>();
            state = null;
            if (guard != null) {
                state = labelStates.get(binding);
            }
        } else {
            state = labelStates.get(binding);
        }

        if (state == null) {
            state = new PropertyBinding(this, owner, binding);
            labelStates.put2(binding, state);
        }

        return state;
    }

    @Override
    public Endpoint2 getPort() {
        return this.getMaster();
    }

    /**
     * The manager whose graph the changes go to.
     */
    final FoldingManager getContext() {
        return owner;
    }

    /**
     * Returns its argument unchanged.
     */
    private static IllegalStateException wrapError(IllegalStateException error) {
        return error;
    }

    /**
     * A live view: size, getAt and iteration read the master's current items rather than a stored
     * copy.
     */
    private static class LabelCollection implements ListEnumerable<PropertyBinding>, QueryIterable<PropertyBinding> {
        private final MasterBoundState owner;

        public LabelCollection(MasterBoundState owner) {
            this.owner = owner;
        }

        @Override
        public final Cursor2<PropertyBinding> iterator2() {
            Endpoint2 master = owner.getMaster();

            try {
                // A cleared master, or one with no items, yields the shared empty cursor, so
                // LabelIterator is built only when the master exists.
                if (master == null || master.getItems().size() == 0) {
                    return Cursor2.EMPTY;
                }
            } catch (IllegalStateException ex) {
                throw wrapError(ex);
            }

            return new MasterBoundState.LabelIterator(owner);
        }

        @Override
        public final int size() {
            Endpoint2 master = owner.getMaster();

            try {
                // A cleared master reads as size 0, while getAt throws for it.
                return master != null ? master.getItems().size() : 0;
            } catch (IllegalStateException ex) {
                throw wrapError(ex);
            }
        }

        @Override
        public final PropertyBinding getAt(int index) {
            Endpoint2 master = owner.getMaster();

            try {
                if (master == null) {
                    throw new IllegalStateException("This folder node state is not bound to a master node anymore.");
                }
            } catch (IllegalStateException ex) {
                throw wrapError(ex);
            }

            // Creates the state on first access, so reading by index also fills the cache.
            return owner.stateFor(master.getItems().getAt(index));
        }

        private static IllegalStateException wrapError(IllegalStateException error) {
            return error;
        }
    }

    /**
     * Adapts a cursor over the master's items to both Cursor2 and Iterator, mapping each item to
     * its cached state.
     */
    private static final class LabelIterator implements Cursor2<PropertyBinding>, Iterator<PropertyBinding> {
        private final Cursor2<Binding> ports;
        private final MasterBoundState owner;
        /**
         * advanced is true when moveNext has already run for the element not yet returned;
         * hasNextFlag holds that call's result.
         */
        private boolean advanced;
        private boolean hasNextFlag;

        public LabelIterator(MasterBoundState owner) {
            this.owner = owner;
            // The cursor is taken here, so the master must still be present when the iterator is
            // built.
            this.ports = CollectionUtils.cursorOf(owner.getMaster().getItems());
        }

        @Override
        public final void dispose() {
            ports.dispose();
        }

        @Override
        public final boolean moveNext() {
            return ports.moveNext();
        }

        @Override
        public final void reset() {
            ports.reset();
        }

        public final Object nextLabel() {
            return current();
        }

        @Override
        public final PropertyBinding current() {
            return owner.stateFor(ports.current());
        }

        @Override
        public PropertyBinding next() {
            try {
                // Example: the calls hasNext, hasNext, next run moveNext only once. The flag stops
                // the second hasNext from skipping an element, and next clears it so the following
                // call advances again.
                if (!advanced) {
                    advanced = true;
                    hasNextFlag = moveNext();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            try {
                if (hasNextFlag) {
                    advanced = false;
                    return current();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            // Reached when the cursor is exhausted.
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            try {
                if (!advanced) {
                    advanced = true;
                    hasNextFlag = moveNext();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            return hasNextFlag;
        }

        /**
         * Labels are removed through apply instead.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private static NoSuchElementException wrapError(NoSuchElementException error) {
            return error;
        }
    }
}
