/*
 * Writes a Graph as GraphML by building a WriterContext for each call and dispatching through
 * several handler chains. writeGraphML fires the write handlers and then takes one of two paths.
 * Without shared references it makes one pass with a GraphMLWriterBase. With them it makes two
 * passes that share a GraphMLWriterRef, so a SharedData block can be written. After-write handlers
 * fire only when writing succeeds. Context values and typed values stored on the writer are read
 * back through every WriterContext it creates. The element and graph chains are consulted by
 * serializeObject and serializeGraph, and the data chain is fed by the reference scope.
 */
package A.A.A.properties;

import app.binding.Graph;
import app.binding.TypeMap;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.DefaultValues;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.QueryIterable;
import app.util.SingleValueBase;
import app.util.Stream2;
import app.util.Symbol;
import app.util.Views;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphMLWriter{

	/**
	 * Called before a value is serialized
	 */
	public final void addElementHandler(@Nonnull final ChangeListener<ValueContext> handler) {
		// New handlers go in front of the existing chain, so the most recently added element
		// handler is asked first in fireElement.
		elementHandlers = ArrayUtil.add(ListenerChain.of(handler),
				ListenerChain.of(elementHandlers));
	}

	public final void removeElementHandler(@Nonnull final ChangeListener<ValueContext> handler) {
		elementHandlers = ArrayUtil.remove(
				ListenerChain.of(elementHandlers),
				ListenerChain.of(handler));
	}

	/**
	 * Element handlers are tried in order until one marks the ValueContext as changed.
	 */
	private ListenerChain<ValueContext> elementHandlers;

	/**
	 * Called with an element descriptor, to which handlers may add items
	 */
	public final void addGraphHandler(@Nonnull final ChangeListener<ElementDescriptor> handler) {
		graphHandlers = ArrayUtil.add(ListenerChain.of(handler),
				ListenerChain.of(graphHandlers));
	}

	public final void removeGraphHandler(@Nonnull final ChangeListener<ElementDescriptor> handler) {
		graphHandlers = ArrayUtil.remove(
				ListenerChain.of(graphHandlers),
				ListenerChain.of(handler));
	}

	/**
	 * Declared as a plain listener but holds the chain built by ArrayUtil.add; fireGraph invokes
	 * it as a single listener.
	 */
	private ChangeListener<ElementDescriptor> graphHandlers;
	/**
	 * Keyed by TypedKey and read by WriterContext.lookupKey, so values set here apply to every
	 * write this writer performs.
	 */
	private final HashMap<Object, Object> contextValues = new HashMap<Object, Object>();
	private final TypeMap typedValues = new TypeMap();

	private ListenerChain<Connector> dataHandlers;

	public final void addDataHandler(@Nonnull final ChangeListener<Connector> handler) {
		// Unlike element and graph handlers, data handlers are appended, so they are visited in
		// registration order.
		dataHandlers = ArrayUtil.add(dataHandlers, ListenerChain.of(handler));
	}

	public final void removeDataHandler(@Nonnull final ChangeListener<Connector> handler) {
		dataHandlers = ArrayUtil.remove(dataHandlers, ListenerChain.of(handler));
	}

	/**
	 * Its handlers are registered into each new context's own registry in createContext.
	 */
	private final WriteEventHub registry = new WriteEventHub();

	protected void fireElement(@Nonnull final ValueContext ctx) {
		// Stops at the first handler that marks the context changed, so a later handler never
		// overrides an earlier result; serializeObject treats no change as failure.
		if (elementHandlers != null)
			for (final ChangeListener<ValueContext> handler : elementHandlers.getListeners()) {
				handler.onChanged(this, ctx);
				if (ctx.isChanged())
					break;
			}
	}

	protected void fireGraph(@Nonnull final ElementDescriptor g) {
		if (graphHandlers != null)
			graphHandlers.onChanged(this, g);
	}

	protected void fireData(@Nonnull final Connector dc) {
		if (this.dataHandlers == null)
			return;
		final ChangeListener[] dataHandlers0 = this.dataHandlers.getListeners();
		for (@SuppressWarnings("unchecked")
		final ChangeListener<Connector> handler : dataHandlers0) {

			// Checked before each call, so a handler that cancels keeps every later handler from
			// seeing the connector.
			if (dc.isCancelled())
				break;

			handler.onChanged(this, dc);
		}
	}
	/**
	 * wrapHandler compares against these two symbols by reference to choose between the namespace
	 * writer and the schema-location writer.
	 */
	static final Symbol rootNamespaceEvent = Symbol
			.intern("com.yworks.yfiles.graphml.GraphMLWriter#RootNamespaceWriting(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
	static final Symbol schemaEvent = Symbol
			.intern("com.yworks.yfiles.graphml.GraphMLWriter#SchemaWriting(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");


	@Nonnull
	public Iterable<LabelContext> serializeGraph(@Nonnull final ViewContext ctx,
			@Nonnull final ElementKind2 elementType) {
		// Graph handlers add LabelContext items to the descriptor, and whatever they added is
		// returned.
		final ElementDescriptor desc = new ElementDescriptor(ctx, elementType);
		fireGraph(desc);
		return desc.getItems();
	}

	protected <T> void serializeObject(final Type declaredType, @Nonnull final ViewContext context,
			@Nullable final Object obj) throws WriteException {
		final ValueContext ctx = new ValueContext(context, obj, declaredType);
		fireElement(ctx);

		// No element handler marked the context changed, so the value is reported as
		// unserializable rather than silently skipped.
		if (!ctx.isChanged())
			throw new WriteException("Unable to serialize " + obj);
	}
	
	public <T> void setContextValue(@Nonnull final TypedKey<T> key, @Nullable final T value) {
		contextValues.put(key, value);
	}

	public <T> void removeContextValue(@Nonnull final TypedKey<T> key) {
		contextValues.remove(key);
	}

	@SuppressWarnings("unchecked")
    @Nullable
	public <T> T getContextValue(@Nonnull final TypedKey<T> key) {
		final Object value = contextValues.get(key);
		// isInstance is false for null, so a key mapped to null, or to a value of another type,
		// yields the key's default; for example, a Boolean-typed key holding a String returns its
		// default.
		if(key.getType().isInstance(value)){
			return (T)value;
		}
		return key.getDefaultValue();
	}
	
	public <T> void putTypedValue(final Class<T> key, @Nullable final T value) {
		typedValues.put(key, value);
	}

	public <T> void removeTypedValue(final Class<T> key) {
		typedValues.remove(key);
	}

	@Nullable
	protected Object getTypedValue(final Class key) {
		return typedValues.lookup(key);
	}


	@Nonnull
	protected WriterContext createContext(@Nonnull Graph graph, @Nonnull final GraphMLWriterChain serializer) {
		final WriterContext result = new WriterContext(this, serializer);
		// Copies this writer's registered handlers into the context's own settings before the
		// graph is attached.
		registry.registerHandlers(result.getSettings());
		result.setGraph(graph);
		return result;
	}
	
	@Nonnull
	public final GraphMLElementVisitor getRegistry() {
		return registry;
	}

	//write the given Graph (with the settings specified by the given serializer)
	public void writeGraphML(@Nonnull Graph graph, @Nonnull final GraphMLWriterChain options) throws IOException {
		final WriterContext context = createContext(graph, options);
		final GraphMLDocumentWriter writer = new GraphMLDocumentWriter();

		// This fires before any output is produced. fireAfterWrite at the end runs only if the write
		// finished without an exception.
		fireWrite(new GraphMLItem(context, null));
		try {

			// Shared-references mode: both passes use refScope, whose items feed the SharedData
			// element added during the second pass.
			if (context.lookupKey(SharedReferenceKeys.writeSharedReferences).booleanValue()) {

				final GraphMLWriterRef refScope = new GraphMLWriterRef();
				// Data events raised by the reference scope are forwarded to this writer's data
				// handlers.
				refScope.addHandler(new ChangeListener<Connector>() {
					@Override
					public void onChanged(Object sender, Connector dc) {
						fireData(dc);
					}
				});

				final GraphMLItemSerializer itemSerializer = new GraphMLItemSerializer(
						context, refScope);

				// Runs before the second serializer, its namespace copying and the SharedData
				// graph handler are set up, so none of them take part in this pass.
				writer.write(itemSerializer);

				final GraphMLSerializer serializer = new GraphMLSerializer(
						context, refScope);

				// When the second pass starts writing, every namespace declared in the first pass
				// is declared again on its mapper; this listener is added before the
				// root-namespace and schema listeners.
				serializer.getSettings().addWritingGraphMLListener(
						new ChangeListener<GraphMLItem>() {
							@Override
							public void onChanged(Object sender, GraphMLItem ia) {
								NamespaceManager mapper = ia.getContext().getSerializer().getNamespaceMapper();
								for (Map.Entry<String, String> e : itemSerializer.getSerializer()
									.getNamespaceMapper().getDeclaredNamespaces().entrySet()) {
									mapper.declareNamespace(e.getKey(), e.getValue());
								}
							}
						});
				serializer.getSettings().addWritingGraphMLListener(wrapHandler(rootNamespaceEvent));
				serializer.getSettings().addWritingGraphMLListener(wrapHandler(schemaEvent));

				// The second serializer is attached to the scope only after the first pass has
				// finished.
				refScope.addHandler(serializer);

				// The Holder lets the anonymous listener refer to itself so that it can
				// unregister.
				final Holder<ChangeListener<ElementDescriptor>> holder = new Holder<ChangeListener<ElementDescriptor>>(null);
				holder.value = new ChangeListener<ElementDescriptor>() {
					@Override
					public void onChanged(Object sender, ElementDescriptor obj) {
						// Only a GRAPHML descriptor receives the SharedData item, and the listener
						// removes itself after the first one so later writes by this writer don't
						// add it again.
						if (obj.getKind() == ElementKind2.GRAPHML) {

							obj.addItem(new SharedDataWriter(refScope
									.getItems()));
							removeGraphHandler(holder.value);
						}
					}
				};

				addGraphHandler(holder.value);

				writer.write(serializer);

			} else {

				final GraphMLWriterBase serializer = new GraphMLWriterBase(
						context);

				// Sets the current key scope to GRAPHML before the single pass.
				serializer.setProperty(WriterProperties.currentKeyScope, ElementKind2.GRAPHML);
				serializer.getSettings().addWritingGraphMLListener(wrapHandler(rootNamespaceEvent));
				serializer.getSettings().addWritingGraphMLListener(wrapHandler(schemaEvent));

				writer.write(serializer);
			}

		} catch (final IOException ex) {
			// IOExceptions pass through unchanged and runtime failures are wrapped, so callers
			// only handle IOException; in both cases fireAfterWrite is skipped.
			throw ex;
		} catch (final RuntimeException ex) {
			throw new IOException("An exception occurred during writing.", ex);
		}

		fireAfterWrite(new GraphMLItem(context, null));
	}

	static ListenerChain<GraphMLItem> wrapHandler(final Symbol symbol) {
		return new ListenerChain<GraphMLItem>(null, symbol, new ChangeListener<GraphMLItem>() {
			@Override
			public void onChanged(Object sender, GraphMLItem ia) {
				// Dispatch is by symbol identity; any other symbol fails when the event fires, not
				// when it is wrapped.
				if (symbol == schemaEvent) {
					writeSchemaLocation(sender, ia);
				} else if (symbol == rootNamespaceEvent) {
					writeNamespaces(sender, ia);
				} else {
					throw new IllegalArgumentException();
				}
			}
		});
	}

	protected void fireWrite(@Nonnull final GraphMLItem ia) {
		if (writeHandlers != null)
			writeHandlers.onChanged(this, ia);
	}
	private ListenerChain<GraphMLItem> writeHandlers;

	public final void addWriteHandler(@Nonnull final ChangeListener<GraphMLItem> handler) {
		writeHandlers = ArrayUtil.add(writeHandlers, ListenerChain.of(handler));
	}

	public final void removeWriteHandler(@Nonnull final ChangeListener<GraphMLItem> handler) {
		writeHandlers = ArrayUtil.remove(writeHandlers, ListenerChain.of(handler));
	}

	protected void fireAfterWrite(@Nonnull final GraphMLItem ia) {
		if (afterWriteHandlers != null)
			afterWriteHandlers.onChanged(this, ia);
	}
	private ListenerChain<GraphMLItem> afterWriteHandlers;

	public final void addAfterWriteHandler(@Nonnull final ChangeListener<GraphMLItem> handler) {
		afterWriteHandlers = ArrayUtil.add(afterWriteHandlers, ListenerChain.of(handler));
	}

	public final void removeAfterWriteHandler(@Nonnull final ChangeListener<GraphMLItem> handler) {
		afterWriteHandlers = ArrayUtil.remove(afterWriteHandlers, ListenerChain.of(handler));
	}

	@SuppressWarnings("unchecked")
	private static void writeNamespaces(Object sender, GraphMLItem ia) {
		Map<String, String> namespaces = ia.getContext().lookupKey(WriterProperties.toplevelNamespaces);
		NamespaceManager mapper = ia.getContext().getSerializer().getNamespaceMapper();
		// With no toplevelNamespaces map nothing is declared, not even the markup prefix.
		if (namespaces != null) {
			for (Map.Entry<String, String> entry : namespaces.entrySet()) {
				mapper.declareNamespace(entry.getKey(), entry.getValue());
			}
			// The markup namespace gets prefix x only when the caller didn't map it and a
			// PropertyAccessor in the context lists at least one item.
			if (!namespaces.containsKey("http://www.yworks.com/xml/yfiles-common/markup/3.0")) {
				final PropertyAccessor accessor = ia.getContext().lookupInContext(PropertyAccessor.class);
				if (accessor != null && Stream2.firstOrNull(accessor.listItems()) != null) {
					mapper.declareNamespace("http://www.yworks.com/xml/yfiles-common/markup/3.0", "x");
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void writeSchemaLocation(Object sender, GraphMLItem ia) {
		Map<String, String> schemaLocations = ia.getContext().lookupKey(WriterProperties.schemaLocations);
		// Each entry appends "key value " in map iteration order, so {A: a.xsd, B: b.xsd} can give
		// "A a.xsd B b.xsd " with a trailing space, written as xsi:schemaLocation.
		if (ia.getContext().lookupKey(WriterProperties.writeSchemaLocations) && schemaLocations != null) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, String> e : schemaLocations.entrySet()) {
				builder.append(e.getKey() + " " + e.getValue() + " ");
			}
			ia.getContext().getSerializer().writeQualifiedAttribute("xsi", "schemaLocation", "http://www.w3.org/2001/XMLSchema-instance", builder.toString());
		}
	}


	/**
	 * Context handed to the serializers during one write operation.
	 */
	private static final class WriterContext implements ViewContext {
		WriterContext(@Nonnull final GraphMLWriter writer, @Nonnull final GraphMLWriterChain options) {
			this.writer = writer;
			this.options = options;
		}

		private final GraphMLWriter writer;
		private final GraphMLWriterChain options;

		@Override
		@SuppressWarnings("unchecked")
        public final <TLookup> TLookup lookupInContext(Class<TLookup> lookup) {
			// Four fixed types are matched by class identity; any other class, including their
			// subtypes, falls through to the writer's typed values.
			if (lookup == WriteEventHub.class) {
				return (TLookup) lookupRegistry;
			}  else if (lookup == GraphMLWriter.class) {
				return (TLookup) this.writer;
			} else if (lookup == GraphMLWriterChain.class) {
				return (TLookup) this.options;
			} else if (lookup == ViewContext.class) {
				return (TLookup) this;
			} else {
				return (TLookup) this.writer.getTypedValue(lookup);
			}
		}

		@Override
		public final ListEnumerable<Object> getGraph() {
			// Always the same shared single-value list holding null.
			return emptyCache;
		}

		private static final ListEnumerable<Object> emptyCache = new SingleValueBase<Object>(null);


		@Override
		public final <T> T lookup(Class<T> serviceType) {
			// Services are not resolved here; each type gets whatever DefaultValues gives for it.
			return DefaultValues.defaultValue(serviceType);
		}


		/**
		 * Gets the element visitor registry
		 */
		@Override
		public final GraphMLElementVisitor getSettings() {
			return this.lookupRegistry;
		}

		/**
		 * Kept separate from the writer's registry; createContext fills it from there.
		 */
		private final WriteEventHub lookupRegistry = new WriteEventHub();

		/**
		 * Gets the actual GraphML serializer.
		 */
		@Override
		public final GraphMLWriterChain getSerializer() {
			return this.options;
		}

		/**
		 * Gets the actual graph.
		 */
		@Override
		public final Graph getContext() {
			return this.graph;
		}

		final void setGraph(Graph value) {
			this.graph = value;
		}

		private Graph graph;

		@Override
		public final <T> T lookupKey(TypedKey<T> key) {
			// Keys are resolved against the writer's context values, so every context of one
			// writer sees the same settings.
			return this.writer.getContextValue(key);
		}

		@Override
		public final void writeItem(Type type, ViewContext context, Object value) throws WriteException {
			// Routes nested values back through the writer's element handlers, failing with
			// WriteException if none handles them.
			this.writer.serializeObject(type, context, value);
		}

	}
	/**
	 * Writes one SharedData element holding every item of the reference scope, ordered before the
	 * graph's children.
	 */
	private static class SharedDataWriter implements LabelContext{
		@Nonnull private final Priority order;

		@Override
		@Nonnull
		public final Priority getPriority() {
			return order;
		}

		private final Iterable<WriteItem> items;

		public SharedDataWriter(Iterable<WriteItem> items) {
			this.items = items;

			this.order = Priority.BEFORE_CHILDREN;
		}

		@Override
		@SuppressWarnings("unchecked")
        public final QueryIterable<OwnedName> getKeyAttributes() {
			// Key attributes name the data SharedData and give its attr.uri.
			return Views.asQuery(Arrays.asList(
							new OwnedName(QualifiedName.of("attr.name", ""),"SharedData"),
							new OwnedName(QualifiedName.of("attr.uri","http://www.yworks.com/xml/yfiles-common/3.0")
								,"http://www.yworks.com/xml/yfiles-common/2.0/SharedData")));
		}

		@Override
		@SuppressWarnings("unchecked")
        public final QueryIterable<OwnedName> getDataAttributes() {
			return QueryIterable.EMPTY;
		}

		@Override
		public final boolean isDefaultValue(ViewContext context) {
			return context.getGraph().size() > 1;
		}

		@Override
		public final void writeValue(ViewContext context) throws WriteException {

			GraphMLWriterBase base = new GraphMLWriterBase(context);

			context.getSerializer()
					.startElement("y", "SharedData",
							"http://www.yworks.com/xml/yfiles-common/3.0");

			for (WriteItem item : items) {

				// Set before each item so that serializing it sees this value as the reference
				// currently being written.
				base.setProperty(SharedReferenceKeys.writingReference, item.getValue());

				// Each item is written as a TypedValue pairing its name with its value.
				ViewContextSupport.serialize(TypedValue.class, base, new TypedValue(item
						.getName(), item.getValue()));
			}

			context.getSerializer().endElement();
		}

		@Override
		public final void writeKeyDefinition(ViewContext context) {
		}
	}

}
