/*
 * Represents one label-like binding whose label, appearance, node view, preferred size and value
 * are either read from a wrapped source Binding or held in local fields. Getters prefer the source
 * when one is set. Setters do not write the local fields; they route the change to the graph when
 * both source and context are set, or else to a FoldingManager chosen by the first of four
 * owner-type resolvers that matches. The store methods are what write the local value fields
 * directly. A lazily created BindingView exposes the same state through the Binding interface.
 */
package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.Holder;
import app.util.IntHolder;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property binding definition
 */
public final class PropertyBinding {
	
	/**
	 * Decides which resolver matches in the setters and which list getIndex scans; replaced
	 * through setOwner.
	 */
	private UndoStack owner;
	private NodeView fallbackRef;
	private String label;
	private SizeD handle;
	private Appearance valueType;
	private Object value;
    /**
     * Created on the first getView call and reused afterwards.
     */
    private BindingView view;
	/**
	 * Set only by the source-copying constructor; when it and source are both non-null, setters go
	 * straight to its graph.
	 */
	private FoldingManager context;
	/**
	 * When non-null, every getter reads from it instead of the local fields.
	 */
	private Binding source;

	/**
	 * Copies the source's current values into the local fields before recording source and
	 * context, so the fields hold a snapshot even though getters then read the source.
	 */
	PropertyBinding(UndoStack owner, FoldingManager context, Binding source) {
		this(owner, source.getName(), source.getLayoutParameter(), source.getStyle(), source.getPreferredSize(), source.getValue());
		this.context = context;
		this.source = source;
	}

	/**
	 * No source is set here, so getters return exactly these fields until a store method replaces
	 * them.
	 */
	PropertyBinding(UndoStack owner, String label, Appearance valueType, NodeView fallbackRef, @Nonnull SizeD handle, Object value) {
		this.fallbackRef = fallbackRef;
		this.owner = owner;
		this.label = label;
		this.handle = handle;
		this.valueType = valueType;
		this.value = value;
	}

    /**
     * Null for bindings built with explicit values rather than from a source.
     */
    final Binding getSource() {
        return this.source;
    }

	// Resolves the key and context when the owner is a node owner with a source node.
	private boolean resolveCollection(@Nonnull Holder<ContextKey> key, Holder<FoldingManager> context) {
        // The key carries this binding's index, so getIndex runs here and throws if the binding is
        // not in the owner's actions. On failure the holders get an empty key and a null context,
        // and callers read them only after a true result.
        final NodeViewState owner = this.owner instanceof NodeViewState ? (NodeViewState) this.owner : null;

		if (owner != null && owner.getSourceNode() != null) {
            key.value = new ContextKey(this.getIndex(), owner.getSourceNode());
            context.value = owner.getContext();
            return true;
		}

        key.value = new ContextKey();
        context.value = null;
        return false;
	}

	// Resolves the key and context when the owner is an edge owner with a source edge.
	private boolean resolveBlock(@Nonnull Holder<PortKey> key, Holder<FoldingManager> context) {
        // Same contract as resolveCollection, but the key pairs the index with the segment the
        // edge owner computes, and the context is the owner's host.
        final ViewState valueOwner = this.owner instanceof ViewState ? (ViewState) this.owner : null;

		if (valueOwner != null && valueOwner.getSourceEdge() != null) {
            key.value = new PortKey(this.getIndex(), valueOwner.computeSegment());
			context.value = valueOwner.getHost();
            return true;
		}

        key.value = new PortKey();
        context.value = null;
        return false;
	}

	// Resolves the handle, index and context when the owner is a port handle.
	private boolean resolveSpan(Holder<Endpoint2> key, IntHolder index, Holder<FoldingManager> context) {
        // Any MasterBoundState matches, with no further check on a source; on failure the key
        // becomes null and the index -1.
        final MasterBoundState linked = this.owner instanceof MasterBoundState ? (MasterBoundState) this.owner : null;

        if (linked != null) {
            index.value = this.getIndex();
            key.value = linked.getMaster();
            context.value = linked.getContext();
            return true;
        }

        key.value = null;
        index.value = -1;
        context.value = null;
        return false;
	}
    
    // Resolves the key, index and context when the owner is an item handle.
    private boolean resolveRange(@Nonnull Holder<EditorKey> key, IntHolder index, Holder<FoldingManager> context) {
        final PortHandle portHandle = this.owner instanceof PortHandle ? (PortHandle) this.owner : null;

        if (portHandle != null) {
            index.value = this.getIndex();
            // The first key part is true only when this handle is, by reference, the start handle
            // of its state, which tells the two ends of the segment apart.
            key.value = new EditorKey(portHandle == portHandle.getState().getStart(), portHandle.getState().computeSegment());
            context.value = portHandle.getState().getHost();
            return true;
        }

        key.value = new EditorKey();
        index.value = -1;
        context.value = null;
        return false;
    }

	public final @Nonnull NodeView getFallbackRef() {
        // A wrapped source's style wins over the locally stored node view.
        if (this.source != null) {
            return this.source.getStyle();
        };
        
        return this.fallbackRef;
	}

	public final void setFallbackRef(@Nonnull NodeView value) {
    	boolean isSet = false;
		// Null is rejected before any routing, so neither the graph nor a manager receives it.
		if (value == null) throw Errors.nullNamed("value");
        // With a source but no context, control does not stop here but falls through to the owner
        // resolvers below.
        if (this.source != null) {
            if (this.context != null) {
                this.context.getGraph().setLabelStyle(this.source, value);
                return;
            }
        }

		ContextKey ckey;
        final Holder<ContextKey> ckeyHolder = new Holder<>();
		final Holder<FoldingManager> context = new Holder<>();
		PortKey bkey;
        final Holder<PortKey> bkeyHolder = new Holder<>();
		EditorKey ikey;
        final Holder<EditorKey> ikeyHolder = new Holder<>();
		Endpoint2 span;
        final Holder<Endpoint2> spanHolder = new Holder<>();
        final IntHolder index = new IntHolder();
        
		// Resolvers are tried in a fixed order: node owner, edge owner, master-bound owner, port
		// handle; isSet makes the first match win and skips the rest. If none matches, the call
		// does nothing and the local field keeps its value.
		if (this.resolveCollection(ckeyHolder, context)) {
			ckey = ckeyHolder.value;
            context.value.apply(ckey, value, true);
            isSet = true;
        }

		if (!isSet && this.resolveBlock(bkeyHolder, context)) {
			bkey = bkeyHolder.value;
            context.value.apply(bkey, value, true);
            isSet = true;
        }

		// Span and range keys need the position as a separate argument, so these calls pass
		// index.value alongside the key.
		if (!isSet && this.resolveSpan(spanHolder, index, context)) {
			span = spanHolder.value;
            context.value.apply(span, index.value, value, true);
			isSet = true;
        }
        
		if (!isSet && this.resolveRange(ikeyHolder, index, context)) {
			ikey = ikeyHolder.value;
            context.value.apply(ikey, index.value, value, true);
			isSet = true;
        }
	}

    /**
     * Writes the field directly with no routing; setFallbackRef never changes this field itself.
     */
    final void storeFallbackRef(NodeView value) {
		this.fallbackRef = value;
    }

	public final @Nonnull SizeD getHandle() {
        // A wrapped source's preferred size wins over the stored one.
        if (this.source != null) {
            return this.source.getPreferredSize();
        };
        
        return this.handle;
	}

	/**
	 * Follows the same routing order as setFallbackRef, but each branch returns right after its
	 * apply instead of setting isSet.
	 */
	public final void setHandle(@Nonnull SizeD value) {
        boolean isSet = false;

        if (this.source != null) {
            if (this.context != null) {
                this.context.getGraph().setLabelPreferredSize(this.source, value);
                return;
            }
        }

        ContextKey ckey;
        final Holder<ContextKey> ckeyHolder = new Holder<>();
		final Holder<FoldingManager> context = new Holder<>();
		PortKey bkey;
        final Holder<PortKey> bkeyHolder = new Holder<>();
		EditorKey ikey;
        final Holder<EditorKey> ikeyHolder = new Holder<>();
		Endpoint2 span;
        final Holder<Endpoint2> spanHolder = new Holder<>();
        final IntHolder index = new IntHolder();
        
		if (this.resolveCollection(ckeyHolder, context)) {
			ckey = ckeyHolder.value;
            context.value.apply(ckey, value, true);
			return;
        }

        if (!isSet && this.resolveBlock(bkeyHolder, context)) {
			bkey = bkeyHolder.value;
            context.value.apply(bkey, value, true);
            return;
        }

		if (!isSet && this.resolveSpan(spanHolder, index, context)) {
			span = spanHolder.value;
            context.value.apply(span, index.value, value, true);
            return;
        }

		if (!isSet && this.resolveRange(ikeyHolder, index, context)) {
			ikey = ikeyHolder.value;
            context.value.apply(ikey, index.value, value, true);
            return;
        }
    }

    final void storeHandle(@Nonnull SizeD value) {
		this.handle = value;
    }

	final UndoStack getOwner() { return this.owner; }
	/**
	 * Changing the owner changes which resolver matches and which list getIndex scans.
	 */
	final void setOwner(UndoStack value) { this.owner = value; }

	public final @Nonnull String getLabel() {
        if (this.source != null) {
            return this.source.getName();
        };
        
        return this.label;
	}

	public final void setLabel(@Nonnull String value) {
    	boolean isSet = false;
		// Null is rejected up front, as in setFallbackRef.
		if (value == null) throw Errors.nullNamed("value");
        if (this.source != null) {
            if (this.context != null) {
                // The text change goes through the graph's setLabelText rather than through the
                // source object itself.
                this.context.getGraph().setLabelText(this.source, value);
                return;
            }
        }

        ContextKey ckey;
        final Holder<ContextKey> ckeyHolder = new Holder<>();
		final Holder<FoldingManager> context = new Holder<>();
		PortKey bkey;
        final Holder<PortKey> bkeyHolder = new Holder<>();
		EditorKey ikey;
        final Holder<EditorKey> ikeyHolder = new Holder<>();
		Endpoint2 span;
        final Holder<Endpoint2> spanHolder = new Holder<>();
        final IntHolder index = new IntHolder();

		// Same first-match order as in setFallbackRef, tracked with isSet.
		if (this.resolveCollection(ckeyHolder, context)) {
			ckey = ckeyHolder.value;
            context.value.apply(ckey, value, true);
            isSet = true;
        }

		if (!isSet && this.resolveBlock(bkeyHolder, context)) {
			bkey = bkeyHolder.value;
            context.value.apply(bkey, value, true);
            isSet = true;
        }

		if (!isSet && this.resolveSpan(spanHolder, index, context)) {
			span = spanHolder.value;
            context.value.apply(span, index.value, value, true);
            isSet = true;
        }
        
        if (!isSet && this.resolveRange(ikeyHolder, index, context)) {
            ikey = ikeyHolder.value;
            context.value.apply(ikey, index.value, value, true);
            isSet = true;
        }
    }

    final void storeLabel(String value) {
		this.label = value;
    }

	public final @Nonnull Appearance getValueType() {
        // A wrapped source's layout parameter wins over the stored appearance.
        if (this.source != null) {
            return this.source.getLayoutParameter();
        };

        return this.valueType;
	}

	public final void setValueType(@Nonnull Appearance value) {
 		boolean isSet = false;
		// Null is rejected before the graph or any resolver is reached.
		if (value == null) throw Errors.nullNamed("value");

        if (this.source != null) {
            if (this.context != null) {
                this.context.getGraph().setLabelAppearance(this.source, value);
                return;
            }
        }

        ContextKey ckey;
        final Holder<ContextKey> ckeyHolder = new Holder<>();
		final Holder<FoldingManager> context = new Holder<>();
		PortKey bkey;
        final Holder<PortKey> bkeyHolder = new Holder<>();
		EditorKey ikey;
        final Holder<EditorKey> ikeyHolder = new Holder<>();
		Endpoint2 span;
        final Holder<Endpoint2> spanHolder = new Holder<>();
        final IntHolder index = new IntHolder();
            
		// First matching resolver applies the value and returns, so later resolvers are never
		// tried.
		if (this.resolveCollection(ckeyHolder, context)) {
			ckey = ckeyHolder.value;
            context.value.apply(ckey, value, true);
			return;
        }
		
        if (!isSet && this.resolveBlock(bkeyHolder, context)) {
			bkey = bkeyHolder.value;
            context.value.apply(bkey, value, true);
            return;
        }

		if (!isSet && this.resolveSpan(spanHolder, index, context)) {
			span = spanHolder.value;
            context.value.apply(span, index.value, value, true);
            return;
        }

		if (!isSet && this.resolveRange(ikeyHolder, index, context)) {
			ikey = ikeyHolder.value;
            context.value.apply(ikey, index.value, value, true);
            return;
        }
    }

	final void storeValueType(Appearance value) { this.valueType = value; }

	public final @Nullable Object getValue() { 
        if (this.source != null) {
            return this.source.getValue();
        };
		return this.value; 
	}

	
	public final void setValue(@Nullable Object value) {
        boolean isSet = false;
        
        // The comparison is by reference, so an equal but distinct object still goes through,
        // while null against a null current value returns early.
        if (this.getValue() == value) {
        	return;
        }

        // Unlike the other setters, a wrapped source is updated through its own setValue even when
        // context is null, and the resolvers are never reached.
        if (this.source != null) {
            this.source.setValue(value);
            return;
        }

        ContextKey ckey;
        final Holder<ContextKey> ckeyHolder = new Holder<>();
		final Holder<FoldingManager> context = new Holder<>();
		PortKey bkey;
        final Holder<PortKey> bkeyHolder = new Holder<>();
		EditorKey ikey;
        final Holder<EditorKey> ikeyHolder = new Holder<>();
		Endpoint2 span;
        final Holder<Endpoint2> spanHolder = new Holder<>();
        final IntHolder index = new IntHolder();

		// Without a source, the value is routed by the same resolver order as the other setters.
		if (this.resolveCollection(ckeyHolder, context)) {
			ckey = ckeyHolder.value;
            context.value.apply(ckey, value, true);
			return;
        }

		if (!isSet && this.resolveBlock(bkeyHolder, context)) {
			bkey = bkeyHolder.value;
            context.value.apply(bkey, value, true);
            return;
        }

		if (!isSet && this.resolveSpan(spanHolder, index, context)) {
			span = spanHolder.value;
            context.value.apply(span, index.value, value, true);
            return;
        }

		if (!isSet && this.resolveRange(ikeyHolder, index, context)) {
			ikey = ikeyHolder.value;
            context.value.apply(ikey, index.value, value, true);
            return;
        }         
	}

	/**
	 * Writes the local field directly; setValue never does.
	 */
	final void storeValue(Object value) {
		this.value = value;
	}

	// Position of this binding within its owner's bindings.
	final int getIndex() { 
		// Counts entries in the owner's actions until this binding is found by reference; as the
		// third entry it returns 2.
		int result= 0;            
		
		// Needs a non-null owner; a null owner fails on this call.
		for (PropertyBinding binding : this.getOwner().actions()) {
			if (binding == this) return result;
			result += 1;
		}

		// Reached only when this binding is absent from its owner's list; each resolver that calls
		// getIndex passes this exception on to the setter's caller.
		throw new IllegalArgumentException();
	}  

    public final @Nonnull Binding getView() {
        // Cached after creation, so repeated calls return the same view instance.
        if (this.view == null) {
            this.view = new BindingView(this);
        }

        return this.view;
    }

    /**
     * Adapts the binding to the Binding interface; every read and write forwards to the wrapped
     * PropertyBinding, so writes take the same routing as calling its setters directly.
     */
    private static class BindingView implements Binding {
        private final PropertyBinding property;
        
        public BindingView(PropertyBinding property) {
            this.property = property;
        }

        @Override
        public final NodeView getStyle() {
            return this.property.getFallbackRef();
        }

        public final void setFallbackRef(NodeView value) {
            this.property.setFallbackRef(value);
        }

        @Override
        public final @Nonnull SizeD getPreferredSize() {
            return this.property.getHandle();
        }

        public final void setHandle(@Nonnull SizeD value) {
            this.property.setHandle(value);
        }

        @Override
        public final ItemCollectionProvider getOwner() {
            UndoStack owner;
            // Each check rereads the owner; the first type match picks the result, where node and
            // edge owners give their item provider and an owned style gives its port.
            UndoStack nodeCandidate = owner = this.property.getOwner();
            NodeViewState nodeOwner = nodeCandidate instanceof NodeViewState ? (NodeViewState) owner : null;

            if (nodeOwner != null) {
                return nodeOwner.getItemProvider();
            }

            UndoStack edgeCandidate = owner = this.property.getOwner();
            ViewState edgeOwner = edgeCandidate instanceof ViewState ? (ViewState) owner : null;

            if (edgeOwner != null) {
                return edgeOwner.getItemProvider();
            }

            UndoStack guideCandidate = owner = this.property.getOwner();
            AbstractOwnedStyle guideOwner = guideCandidate instanceof AbstractOwnedStyle ? (AbstractOwnedStyle) owner : null;

            if (guideOwner != null) {
                return guideOwner.getPort();
            }

            // Any other owner type, including a null owner, ends here.
            throw new IllegalStateException("Unknown owner");
        }

        @Override
        public final String getName() {
            return this.property.getLabel();
        }

        public final void setLabel(String value) {
            this.property.setLabel(value);
        }

        @Override
        public final Appearance getLayoutParameter() {
            return this.property.getValueType();
        }

        public final void setValueType(Appearance value)
        {
            this.property.setValueType(value);
        }

        @Override
        public final Object getValue() {
            return this.property.getValue();
        }

        @Override
        public final void setValue(Object value) {
            this.property.setValue(value);
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type)
        {
            // Exact class equality is used, so only these two types are answered and any other
            // type, even a subtype, gets null.
            if (type == Binding.class) {
                return (TLookup) this;
            }

            if (type == PropertyBinding.class) {
                return (TLookup) this.property;
            }

            return null;
        }
    }
}
