package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.VoidNodeStyle2;
import app.util.ListEnumerable;
import app.util.Errors;
import app.util.Symbol;

import javax.annotation.Nullable;

/**
 * A mutable {@link Node2} implementation.
 */
public class Path implements Node2 {

    private ListEnumerable<Endpoint2> bindings;
    private ListEnumerable<Binding> actions;
    private PointView graphModel;
    private NodeStyle viewModel;
    private Object userData;
    private Lookup parent;

    /**
     * The symbol is interned so that other code asking for the same name gets this instance, which
     * wrapLookup compares by identity.
     */
    final static Symbol CONTEXT_LOOKUP_KEY = Symbol.intern("com.yworks.yfiles.graph.IContextLookup#Lookup(java.lang.Object,java.lang.Class)");

    /**
     * Wraps the given descriptor; only {@link #CONTEXT_LOOKUP_KEY} is accepted as key.
     */
    static StyleDescriptor wrapLookup(StyleDescriptor delegate, final Symbol key) {
        return new StyleDescriptor() {
                   @Override
                   public Object resolve(Object o, Class c1) {
                       // Keys are compared by identity. Any other key is accepted here, but every
                       // resolve on the wrapper then throws IllegalArgumentException.
                       if (key == CONTEXT_LOOKUP_KEY) {
                           return delegate.resolve(o, c1);
                       }
                       throw new IllegalArgumentException();
                   }

               };
    }

    /**
     * Creates a new instance.
     */
    public Path() {
        // The parent resolves with this node as its item, so the default context answers requests
        // about this node.
        this.setParent(new ObjectLookup(wrapLookup(DefaultGraphContext.create(), CONTEXT_LOOKUP_KEY), this));
        // The fields get non-null defaults so the getters return usable values right after
        // construction. setBindings and setActions reject null.
        this.setGraphModel(Bounds.EMPTY);
        this.setBindings(ListEnumerable.EMPTY);
        this.setActions(ListEnumerable.EMPTY);
        this.setViewModel(VoidNodeStyle2.INSTANCE);
    }

    /**
     * Gets the graph model.
     */
    @Override
    public final PointView getPointView() {
        return graphModel;
    }

    /**
     * Sets {@link  Node2#getPointView()}
     */
    public final void setGraphModel(PointView value) {
        this.graphModel = value;
    }

    /**
     * Gets the view model.
     */
    @Override
    public final NodeStyle getNodeStyle() {
        return viewModel;
    }

    /**
     * Sets the view model.
     *
     * @param value The new value.
     */
    public final void setViewModel(NodeStyle value) {
        this.viewModel = value;
    }

    /**
     * Gets the bindings of the node.
     */
    @Override
    public final ListEnumerable<Endpoint2> getBindings() {
        return bindings;
    }

    /**
     * Sets the bindings of the node.
     *
     * @throws RuntimeException if <code>value</code> is <code>null</code>.
     */
    public final void setBindings(ListEnumerable<Endpoint2> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        this.bindings = value;
    }

    /**
     * Gets the actions of the node.
     */
    @Override
    public final ListEnumerable<Binding> getItems() {
        return actions;
    }

    /**
     * Sets the actions of the node.
     *
     * @throws RuntimeException if <code>value</code> is <code>null</code>.
     */
    public final void setActions(ListEnumerable<Binding> value) {
        if (value == null) {
            throw Errors.nullArgument();
        }
        this.actions = value;
    }

    /**
     * Gets the data that belongs to the node.
     */
    @Override
    public final Object getValue() {
        return userData;
    }

    /**
     * Sets the data that belongs to the node.
     */
    @Override
    public final void setValue(Object value) {
        this.userData = value;
    }

    /**
     * Resolves the given type with the parent lookup, falling back to this node
     * and its graph model.
     */
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> Term) {
        boolean b = ControlFlags.getGuardToken() != null;
        Object r;
        // With no parent, the node itself is returned when it is an instance of Term.
        if (getParent() == null) {
            r = Term.isInstance(this) ? this : null;
            if (b) {
                r = getParent().lookup(Term);
            }
        } else {
            r = getParent().lookup(Term);
        }
        // The fallback runs only when nothing was found. A UserObjectHolder request yields this
        // node, and any other request yields the graph model if it is an instance of Term.
        if (r == null) {
            r = Term == UserObjectHolder.class ? this : (Term.isInstance(getPointView()) ? getPointView() : null);
        }
        return (TLookup) r;
    }

    /**
     * Gets the parent lookup of this item.
     */
    @Nullable
    public final Lookup getParent() {
        return parent;
    }

    /**
     * Sets {@link Path#getParent()}.
     */
    public final void setParent(@Nullable Lookup value) {
        this.parent = value;
    }
}
