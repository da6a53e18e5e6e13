/*
 * Port-like handle that forwards its edits to the host of its ViewState. Each edit is keyed by an
 * EditorKey built from whether this handle is the state's start and from the state's current
 * segment. The value is cached locally: setValue only forwards to the host, while storeValue
 * updates the cache. getPort exposes the handle as an Endpoint2 through a lazily created view that
 * delegates back to it.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.geometry.SizeD;
import app.graph.labeling.PathPropertiesFactory;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;

import app.util.ListEnumerable;
import javax.annotation.Nonnull;

@app.properties.Binding(mapper = PathPropertiesFactory.class)
final class PortHandle extends AbstractOwnedStyle {
	/**
	 * Must be set through setState first: createAction and apply throw IllegalStateException while
	 * it is null, and setValue, applyOwner and applyOwnerStyle also read it.
	 */
	private ViewState state;
	private Object value;
	private Node2 model;
	private PortHandleView wrapper;

	/**
	 * Used by clone: takes owner, owner style and value from another style but not its state or
	 * view wrapper, so a clone needs setState before use.
	 */
	PortHandle(@Nonnull AbstractOwnedStyle view, Node2 model) {
		super(view.getOwner(), view.getOwnerStyle());
		this.model = model;
		this.value = view.getValue();
	}

	PortHandle(@Nonnull Endpoint2 port, Node2 model) {
		super(port.getStyle(), port.getLocationParameter());
		this.model = model;
		this.value = port.getValue();
	}

	@Override
	public final PortHandle clone() {
		return new PortHandle(this, model);
	}

	final void setState(ViewState value) {
		this.state = value;
	}

	final ViewState getState() {
		return this.state;
	}

	final Node2 getModel() {
		return this.model;
	}

	@Override
	public PropertyBinding createAction(String text, Appearance style, NodeView view, @Nonnull SizeD size, Object value) {
		if (this.state == null) {
			throw new IllegalStateException("Port state is invalid.");
		}

		int index;
		PropertyBinding result;
		index = this.state.getHost()
						.insert(new EditorKey(isCurrent(), this.state.computeSegment()), view, text, style, size, value, true);
		// The index returned by the insert is then used to read back the created binding from
		// actions.
		result = this.actions().getAt(index);
		return result;
	}

	@Override
	public void apply(PropertyBinding port) {
		if (this.state == null) {
			throw new IllegalStateException("Port state is invalid.");
		}

		this.state.getHost().set(new EditorKey(isCurrent(), this.state.computeSegment()), port.getIndex(), true);
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public void setValue(Object value) {
		// Identity comparison, so an equal but distinct object is still forwarded; the cached
		// value is left as is here.
		if (this.value == value) {
			return;
		}

		// With no view attached, the change is dropped without any call to the host.
		if (this.state.getView() == null) {
			return;
		}

		this.state.getHost().set(new EditorKey(isCurrent(), this.state.computeSegment()), value, true);
	}

	final void storeValue(Object value) {
		this.value = value;
	}

	@Override
	void applyOwner(ShapeHolder shape) {
		this.state.getHost().set(new EditorKey(isCurrent(), this.state.computeSegment()), shape, true);
	}

	@Override
	void applyOwnerStyle(Overlay style) {
		this.state.getHost().set(new EditorKey(isCurrent(), this.state.computeSegment()), style, true);
	}

	private boolean isCurrent() {
		// Reference identity, not equals: true only when this very handle is the state's start.
		return this == this.state.getStart();
	}

	@Override
	public Endpoint2 getPort() {
		// Created on the first call and cached, so repeated calls return the same view object.
		if (wrapper == null) {
			wrapper = new PortHandleView(this);
		}

		return wrapper;
	}

	@app.properties.Binding(mapper = PathPropertiesFactory.class)
	private static class PortHandleView implements Endpoint2 {
		private final PortHandle owner;

		public PortHandleView(PortHandle owner) {
			this.owner = owner;
		}

		@Override
		public final ShapeHolder getStyle() {
			return owner.getOwner();
		}

		public final void setSource(ShapeHolder style) {
			owner.setOwner(style);
		}

		@Override
		public final Overlay getLocationParameter() {
			return owner.getOwnerStyle();
		}

		public final void setTarget(Overlay location) {
			owner.setOwnerStyle(location);
		}

		@Override
		public final Endpoint getOwner() {
			return owner.model;
		}

		@Override
		public final Object getValue() {
			return owner.getValue();
		}

		@Override
		public final void setValue(Object userObject) {
			owner.setValue(userObject);
		}

		/**
		 * Builds a new mapped view over actions on each call, turning each PropertyBinding into
		 * its view.
		 */
		@Override
		public final ListEnumerable<Binding> getItems() {
			return new MappedList<>(owner.actions(), new MappedList.Mapper<PropertyBinding, Binding>() {
				@Override
				public Binding map(PropertyBinding value) {
					return value.getView();
				}
			});
		}

		@Override
		@SuppressWarnings("unchecked")
		public final <TLookup> TLookup lookup(Class<TLookup> type) {
			// UserObjectHolder yields this view; AbstractOwnedStyle and PortHandle yield the
			// owning handle; any other type yields null.
			if (type == UserObjectHolder.class) {
				return (TLookup) this;
			} else if (type == AbstractOwnedStyle.class) {
				return (TLookup) owner;
			} else if (type == PortHandle.class) {
				return (TLookup) owner;
			}

			return null;
		}
	}
}
