/*
 * Serializes a graph as a GraphML document through the serializer chain held by a view context.
 * write collects the data handlers for each element kind, sorted by priority, and picks or
 * installs an id provider; writeGraphDocument then writes the key definitions, followed by the
 * graph, whose nodes, ports and edges each carry data elements for the keys of their kind. A
 * per-document WriteState, filled by analyzeEdges before any key is written, records the edges
 * that own ports, whether some edge lacks a source or target node, and, for grouped graphs, which
 * nested graph each edge belongs to. Edges that own ports are written as dummy nodes carrying an
 * edge reference key, and edges attached to those ports are redirected to them. Writing and
 * written events on the event hub bracket every element except dummy nodes.
 */
package A.A.A.properties;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.GraphElementType;
import app.binding.Graph;
import app.binding.GroupGraph;
import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.binding.Endpoint2;
import app.binding.Endpoint;
import app.binding.Path;
import app.binding.Segment;
import app.binding.GroupNodeEnlarger;
import app.geometry.Bounds;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.ListUtils;
import app.util.MapUtils;
import app.util.NullSafeSet;
import app.util.Strings;
import app.graph.style.node.VoidNodeStyle2;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

final class GraphMLDocumentWriter {

	/**
	 * Value given to every dummy node that getDummyNode creates.
	 */
	private static final Object placeholder = new Object();

	/**
	 * Non-null only while writeGraphMLElement runs: writeGraphDocument creates it and clears it in
	 * a finally block. analyzeEdges and writeGraphContent read it, so they must run inside that
	 * window.
	 */
	private WriteState state;

	/**
	 * Entry for the edge reference key when dummy nodes will be written, otherwise null. While it
	 * is set, writeKeyDefinitions declares the key and writeGraphContent writes the dummy nodes.
	 */
	private NodeEntry currentEntry;

	/**
	 * Either the provider found in the context or a NameAssigner that write creates and registers.
	 */
	private IdProvider idProvider;

	/**
	 * Looked up after the context may have been wrapped, and used without a null check by every
	 * write method.
	 */
	private WriteEventHub listener;

	/**
	 * Maps each kind except ALL to its entries, sorted by ascending priority value. Filled by
	 * write and cleared when the document is done.
	 */
	private Map<ElementKind2, List<NodeEntry>> entriesByKind;

	/**
	 * Key ids stay null here and are assigned later by writeKeyDefinitions, once the dummy node
	 * handling is known.
	 */
	final void write(@Nonnull ViewContext ctx) throws IOException {
		GraphMLWriter items = ctx.lookupInContext(GraphMLWriter.class);

		entriesByKind = new HashMap<ElementKind2, List<NodeEntry>>();

		// ALL comes first in collectKinds but gets no entry list, so it is skipped here and again
		// in writeKeyDefinitions.
		for (ElementKind2 kind : collectKinds(ctx)) {
			if (kind == ElementKind2.ALL) continue;

			Iterable<? extends LabelContext> iter = items.serializeGraph(ctx,
																   kind);
			List<NodeEntry> entries = new ArrayList<NodeEntry>();

			for (LabelContext ntem : iter) {
				entries.add(new NodeEntry(ntem,
										  null));
			}

			// Sorts in ascending order of priority value. Collections.sort is stable, so handlers
			// with equal priority keep their serializer order. The write methods rely on this
			// order to insert nested content before the first entry above DEFAULT: with priorities
			// DEFAULT, DEFAULT and one higher, two data elements are written, then the content,
			// then the third.
			Collections.sort(entries,
							 new Comparator<NodeEntry>() {

				@Override
				public int compare(NodeEntry d1, NodeEntry d2) {
					return d1.getEntity()
							 .getPriority()
							 .getValue() - d2.getEntity()
											 .getPriority()
											 .getValue();
				}
			});

			entriesByKind.put(kind,
							  entries);
		}

		// A provider already in the context is reused. Otherwise the new one is registered in a
		// wrapping context, so later lookups such as EdgeReferenceKeyHandler.getValue find the
		// same instance.
		IdProvider labelOptions = ctx.lookupInContext(IdProvider.class);

		if (labelOptions != null) {
			idProvider = labelOptions;
		} else {
			idProvider = new NameAssigner();

			GraphMLWriterBase builder = new GraphMLWriterBase(ctx);

			builder.putInstance(IdProvider.class,
							 idProvider);

			// The rest of the document is written through the wrapping context, so it sees the
			// registered provider.
			ctx = builder;
		}

		listener = ctx.lookupInContext(WriteEventHub.class);

		writeGraphDocument(ctx);

		entriesByKind.clear();
	}

	/**
	 * Returns the kinds in a fixed order, ALL, NODE, EDGE, GRAPH, PORT, GRAPHML, which is also the
	 * order of the key elements. Disabling nodes drops NODE, EDGE and PORT, while GRAPH and
	 * GRAPHML are always present. For example, with only EDGE disabled the result is ALL, NODE,
	 * GRAPH, PORT, GRAPHML.
	 */
	private Iterable<ElementKind2> collectKinds(ViewContext ctx) {
		List<ElementKind2> kinds = new ArrayList<ElementKind2>();

		kinds.add(ElementKind2.ALL);

		GraphElementType flags = ctx.lookupKey(WriterProperties.disableItems);

		// Masking the flags with NODE gives NODE exactly when the node bit is set.
		boolean writeNodes = !GraphElementType.NODE.equals(flags.and(GraphElementType.NODE));

		if (writeNodes) {
			kinds.add(ElementKind2.NODE);
		}

		if (writeNodes && !GraphElementType.EDGE.equals(flags.and(GraphElementType.EDGE))) {
			kinds.add(ElementKind2.EDGE);
		}

		kinds.add(ElementKind2.GRAPH);

		if (writeNodes && !GraphElementType.PORT.equals(flags.and(GraphElementType.PORT))) {
			kinds.add(ElementKind2.PORT);
		}

		kinds.add(ElementKind2.GRAPHML);

		return kinds;
	}

	/**
	 * The order is fixed: document start, writing event, optional header comment, graphml element,
	 * written event, document end.
	 */
	private void writeGraphDocument(@Nonnull ViewContext ctx) throws IOException {
		GraphMLWriterChain writer = ctx.getSerializer();

		writer.startDocument();

		listener.fireWritingDocument(listener,
								   new GraphMLItem(ctx,
													  null));

		String comment = ctx.lookupKey(WriterProperties.headerComment);

		// An empty header comment writes nothing.
		if (!Strings.isEmpty(comment)) {
			writer.writeComment(comment);
		}

		state = new WriteState();

		try {
			writeGraphMLElement(ctx);
		} finally {
			state = null;
		}

		listener.fireWrittenDocument(listener,
								   new GraphMLItem(ctx,
													  null));

		writer.endDocument();
	}

	/**
	 * analyzeEdges must run before writeKeyDefinitions, because whether the edge reference key is
	 * declared depends on the edges with ports it finds.
	 */
	private void writeGraphMLElement(ViewContext ctx) throws IOException {
		ctx.getSerializer().writeStartElement("graphml",
									 "http://graphml.graphdrawing.org/xmlns");

		listener.fireWritingGraphML(listener,
								  new GraphMLItem(ctx,
													 null));

		analyzeEdges(ctx);

		// Dummy nodes are used only when both edges and ports are written, since they exist to
		// carry ports that edges refer to.
		boolean noDummyNodes = GraphElementType.EDGE.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.EDGE))
				|| GraphElementType.PORT.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.PORT));

		// edges that end at other edges are written via dummy nodes, which reference their edge by a key
		if (!noDummyNodes && state.getEdgesWithPorts().size() > 0) {
			// This handler is not part of entriesByKind. It receives its key id in
			// writeKeyDefinitions, where it is added to the NODE kind.
			EdgeReferenceKeyHandler edgeReference = new EdgeReferenceKeyHandler();

			currentEntry = new NodeEntry(edgeReference,
										 null);
		} else {
			currentEntry = null;
		}

		writeKeyDefinitions(ctx);

		boolean graphWritten = false;

		for (NodeEntry entry : entriesByKind.get(ElementKind2.GRAPHML)) {
			// the graph goes before the first data element of higher priority
			if (!graphWritten && entry.getEntity().getPriority().getValue() > Priority.DEFAULT.getValue()) {
				writeGraph(ctx,
						   ctx.getContext());

				graphWritten = true;
			}

			writeData(ctx,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		// When no graphml-level entry has a priority above DEFAULT, the graph comes after all of
		// that data.
		if (!graphWritten) {
			writeGraph(ctx,
					   ctx.getContext());
		}

		listener.fireWrittenGraphML(listener,
								  new GraphMLItem(ctx,
													 null));

		ctx.getSerializer().endElement();

		// Reset so that a later document does not reuse this document's edge reference entry.
		currentEntry = null;
	}

	/**
	 * Records in state which edges own ports and whether any edge lacks a source or target node.
	 * For grouped graphs it also files each edge under the node in whose nested graph it is
	 * written.
	 */
	private void analyzeEdges(ViewContext ctx) {
		Graph graph = ctx.getContext();

		// Grouping is detected by asking the graph for a GroupGraph.
		if (graph.lookup(GroupGraph.class) != null) {
			for (Component2 edge : ctx.getContext().getEdges()) {
				// The bindings of an edge are the ports it owns.
				boolean hasPorts = edge.getBindings().size() > 0;

				Node2 source = ControlFlags.getSourceNode(edge);
				Node2 target = ControlFlags.getTargetNode(edge);

				boolean endsAtEdge = source == null || target == null;

				if (hasPorts) {
					state.getEdgesWithPorts().add(edge);
				}

				if (endsAtEdge) {
					state.setHasEdgeToEdge(true);
				}

				// edges are written in the graph of the nearest common ancestor of their nodes
				Node2 ancestor;

				// Edges with ports, or without a source or target node, are filed under the null
				// key, which is the key writeGraphContent reads for the top-level graph.
				if (hasPorts || endsAtEdge) {
					ancestor = null;
				} else {
					ancestor = new GroupNodeEnlarger(graph).commonAncestor(new Node2[]{source, target});
				}

				List<Component2> edgesOfAncestor = state.getEdgesByAncestor().get(ancestor);

				// DefaultValueMap accepts the null key, so top-level edges use the same code path
				// as nested ones.
				if (edgesOfAncestor == null) {
					edgesOfAncestor = new ArrayList<Component2>();

					state.getEdgesByAncestor().put2(ancestor,
														edgesOfAncestor);
				}

				edgesOfAncestor.add(edge);
			}

			return;
		}

		// Flat graphs need no ancestor map, because writeGraphContent takes their edges straight
		// from getEdges.
		for (Component2 edge : ctx.getContext().getEdges()) {
			if (edge.getBindings().size() > 0) {
				state.getEdgesWithPorts().add(edge);
			}

			Node2 source = ControlFlags.getSourceNode(edge);
			Node2 target = ControlFlags.getTargetNode(edge);

			if (source == null || target == null) {
				state.setHasEdgeToEdge(true);
			}
		}
	}

	/**
	 * Gives every handler a unique key id and writes one key element per distinct handler. counter
	 * drives the generated ids, usedIds prevents collisions, and idsByHandler lets a handler
	 * shared between kinds reuse its id.
	 */
	private void writeKeyDefinitions(ViewContext ctx) throws IOException {
		int counter = 0;

		NullSafeSet<String> usedIds = new NullSafeSet<String>();

		HashMap<LabelContext, String> idsByHandler = new HashMap<LabelContext, String>();

		for (ElementKind2 kind : collectKinds(ctx)) {
			if (kind == ElementKind2.ALL) continue;

			List<NodeEntry> entries = entriesByKind.get(kind);

			// the dummy nodes need the edge reference key as well
			if (kind == ElementKind2.NODE && currentEntry != null) {
				// The list is copied so the edge reference entry never enters the stored NODE
				// list, which means ordinary nodes do not get its data element.
				entries = ListUtils.toArrayList(entries);

				entries.add(currentEntry);
			}

			for (NodeEntry entry : entries) {
				LabelContext handler = entry.getEntity();

				Holder<String> id = new Holder<String>();

				// a handler shared by several kinds is declared only once
				if (MapUtils.lookup(idsByHandler,
										 handler,
										 id)) {
					entry.setKeyId(id.value);

					continue;
				}

				// Trace: handler A declares the explicit id d1 while counter is 0, and counter
				// then becomes 1. Handler B first tries d1, finds it taken, moves to d2, and
				// leaves counter at 3.
				id.value = "d" + counter;

				// an explicit id attribute wins over the generated one
				for (OwnedName attribute : entry.getEntity().getKeyAttributes()) {
					String namespace = attribute.getOwner().namespaceUri();

					// An explicit id is accepted only from an attribute with no namespace or with
					// the GraphML namespace.
					if ((namespace == null || Strings.equal(attribute.getOwner().namespaceUri(),
															   "http://graphml.graphdrawing.org/xmlns"))
							&& Strings.equal("id",
												attribute.getOwner().localName())) {
						id.value = attribute.getName();

						break;
					}
				}

				// This also applies to explicit ids: an explicit id that is already in use is
				// replaced by the next free generated one.
				while (usedIds.contains(id.value)) {
					counter++;

					id.value = "d" + counter;
				}

				usedIds.add(id.value);

				entry.setKeyId(id.value);

				idsByHandler.put(handler,
								 id.value);

				writeKey(ctx,
						 entry.getEntity(),
						 id.value);

				counter++;
			}
		}
	}

	/**
	 * Writes the key element: the id attribute first, then the handler's other key attributes with
	 * prefixes from the namespace resolver, then the handler's own definition between the writing
	 * and written events.
	 */
	private void writeKey(ViewContext ctx, LabelContext handler, String keyId) throws IOException {
		ctx.getSerializer().writeStartElement("key",
									 "http://graphml.graphdrawing.org/xmlns");

		AttributeWriter.write(ctx.getSerializer(),
									 "id",
									 keyId);

		NamespaceResolver resolver = getNamespaceResolver(ctx);

		for (OwnedName attribute : handler.getKeyAttributes()) {
			QualifiedName name = attribute.getOwner();

			// the id has been written already
			if (QualifiedName.areEqual(name,
								 QualifiedName.of("id",
											(String) null))) continue;

			if (QualifiedName.areEqual(name,
								 QualifiedName.of("id",
											"http://graphml.graphdrawing.org/xmlns"))) continue;

			String localName = name.localName();
			String namespace = name.namespaceUri();
			String value = attribute.getName();
			// The prefix comes from the namespace resolver.
			String prefix = resolver.getPrefix(namespace);

			ctx.getSerializer().writeQualifiedAttribute(prefix,
										   localName,
										   namespace,
										   value);
		}

		listener.fireWritingKey(listener,
							  new GraphMLItem(ctx,
												 handler));

		handler.writeKeyDefinition(ctx);

		listener.fireWrittenKey(listener,
							  new GraphMLItem(ctx,
												 handler));

		ctx.getSerializer().endElement();
	}

	/**
	 * Writes nothing when the handler reports a default value for the element in ctx. Otherwise it
	 * writes the key attribute, any extra attributes and the handler's value, between events.
	 */
	private void writeData(ViewContext ctx, String keyId, LabelContext handler) throws IOException {
		if (!handler.isDefaultValue(ctx)) {
			ctx.getSerializer().writeStartElement("data",
										 "http://graphml.graphdrawing.org/xmlns");

			AttributeWriter.write(ctx.getSerializer(),
										 "key",
										 keyId);

			NamespaceResolver resolver = getNamespaceResolver(ctx);

			for (OwnedName attribute : handler.getDataAttributes()) {
				QualifiedName name = attribute.getOwner();

				// the key has been written already
				if (QualifiedName.areEqual(name,
									 QualifiedName.of("key",
												(String) null))) continue;

				if (QualifiedName.areEqual(name,
									 QualifiedName.of("key",
												"http://graphml.graphdrawing.org/xmlns"))) continue;

				String localName = name.localName();
				String namespace = name.namespaceUri();
				String value = attribute.getName();
				String prefix = resolver.getPrefix(namespace);

				ctx.getSerializer().writeQualifiedAttribute(prefix,
											   localName,
											   namespace,
											   value);
			}

			listener.fireWritingData(listener,
								   new GraphMLItem(ctx,
													  handler));

			handler.writeValue(ctx);

			listener.fireWrittenData(listener,
								   new GraphMLItem(ctx,
													  handler));

			ctx.getSerializer().endElement();
		}
	}

	/**
	 * Writes nested graph content inside a child context scoped to GRAPH. The graph parameter is
	 * used for the id and the events, while the child context is built from ctx.getContext().
	 */
	private void writeGraph(ViewContext ctx, Graph graph) throws IOException {
		GraphMLWriterBase child = new GraphMLWriterBase(ctx,
											ctx.getContext());

		child.setProperty(WriterProperties.currentKeyScope,
						  ElementKind2.GRAPH);

		child.getSerializer().writeStartElement("graph",
									   "http://graphml.graphdrawing.org/xmlns");

		String id = getIdProvider().nameFor(child,
										  graph);

		// A null id omits the id attribute entirely, unlike node and edge ids, which are always
		// written.
		if (id != null) {
			AttributeWriter.write(child.getSerializer(),
										 "id",
										 id);
		}

		listener.fireWritingGraph(listener,
								new GraphMLItem(child,
												   graph));

		boolean contentWritten = false;

		for (NodeEntry entry : entriesByKind.get(ElementKind2.GRAPH)) {
			if (!contentWritten && entry.getEntity().getPriority().getValue() > Priority.DEFAULT.getValue()) {
				writeGraphContent(child);

				contentWritten = true;
			}

			writeData(child,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		if (!contentWritten) {
			writeGraphContent(child);
		}

		listener.fireWrittenGraph(listener,
								new GraphMLItem(child,
												   graph));

		child.getSerializer().endElement();
	}

	/**
	 * Writes nodes, then dummy nodes, then edges, for the graph level selected by ctx. It returns
	 * before edges when nodes are disabled, and before dummy nodes and edges when edges are
	 * disabled.
	 */
	private void writeGraphContent(ViewContext ctx) throws IOException {
		if (GraphElementType.NODE.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.NODE))) {
			return;
		}

		Graph graph = ctx.getContext();

		Node2 parent = null;

		boolean grouped = graph.lookup(GroupGraph.class) != null;

		Iterable nodes;

		if (grouped) {
			// In a grouped graph, a context chain longer than two entries means a nested level:
			// the entry at index 1 is the group node whose children are written. Otherwise the
			// top-level children are written.
			if (ctx.getGraph().size() > 2) {
				parent = (Node2) ctx.getGraph().getAt(1);

				nodes = graph.getChildren(parent);
			} else {
				parent = null;

				nodes = graph.getChildren((Node2) null);
			}
		} else {
			nodes = ctx.getContext().getNodes();
		}

		for (Node2 node : (Iterable<Node2>) nodes) {
			GraphMLWriterBase child = new GraphMLWriterBase(ctx,
												node);

			child.setProperty(WriterProperties.currentKeyScope,
							  ElementKind2.NODE);

			writeNode(child,
					  node);
		}

		if (GraphElementType.EDGE.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.EDGE))) {
			return;
		}

		Iterable edges;

		if (!grouped) {
			edges = ctx.getContext().getEdges();
		} else {
			// Each edge appears in exactly one ancestor list, so it is written once, in the graph
			// of the level it was filed under.
			edges = state.getEdgesByAncestor().get(parent);

			if (edges == null) {
				edges = Collections.<Component2>emptyList();
			}
		}

		HashMap<Endpoint2, Endpoint2> portMap = new HashMap<Endpoint2, Endpoint2>();

		HashMap<Component2, Node2> dummyMap = new HashMap<Component2, Node2>();

		// edges with ports are represented by dummy nodes on the top level
		if (parent == null && currentEntry != null) {
			for (Component2 edge : state.getEdgesWithPorts()) {
				Node2 dummy = getDummyNode(ctx,
										  edge,
										  portMap,
										  dummyMap);

				GraphMLWriterBase child = new GraphMLWriterBase(ctx,
													null);

				child.setProperty(WriterProperties.representedEdge,
								  edge);

				writeDummyNode(child,
							   dummy,
							   edge);
			}
		}

		for (Object item : edges) {
			Component2 edge = (Component2) item;

			// When an edge lacks a source or target node, every endpoint goes through resolvePort.
			// An edge whose endpoints are unchanged is written normally, one whose endpoints were
			// remapped is written against the dummy ports, and one where either endpoint resolves
			// to null is not written.
			if (state.hasEdgeToEdge()) {
				Endpoint2 source = resolvePort(ctx,
										  edge.getHead(),
										  portMap);

				Endpoint2 target = resolvePort(ctx,
										  edge.getTail(),
										  portMap);

				if (source == edge.getHead() && target == edge.getTail()) {
					writeEdge(ctx,
							  edge);
				} else if (source != null && target != null) {
					GraphMLWriterBase child = new GraphMLWriterBase(ctx,
														edge);

					child.setProperty(WriterProperties.currentKeyScope,
									  ElementKind2.EDGE);

					writeEdge(child,
							  edge,
							  source,
							  target);
				}
			} else {
				writeEdge(ctx,
						  edge);
			}
		}
	}

	/**
	 * Returns node ports unchanged and ports owned by edges as their mapped dummy ports. An
	 * unmapped port, or a port with any other owner, gives null.
	 */
	private static Endpoint2 resolvePort(ViewContext ctx, Endpoint2 port, HashMap<Endpoint2, Endpoint2> portMap) {
		if (port.getOwner() instanceof Node2) {
			return port;
		}

		// ports at edges are replaced by the ports of the dummy nodes
		if (port.getOwner() instanceof Component2) {
			Holder<Endpoint2> mapped = new Holder<Endpoint2>();

			if (MapUtils.lookup(portMap,
									 port,
									 mapped)) {
				return mapped.value;
			}
		}

		return null;
	}

	/**
	 * The ports of a dummy node as a list; adding to it gives the dummy node the port.
	 */
	private static List<Endpoint2> dummyPorts(final Node2 dummy) {
		final List<Endpoint2> ports = ListUtils.toArrayList(dummy.getBindings());

		return new AbstractList<Endpoint2>() {
			@Override
			public Endpoint2 get(int index) {
				return ports.get(index);
			}

			@Override
			public int size() {
				return ports.size();
			}

			// Only this overload is overridden. AbstractList.add(E) delegates to add(size(), e),
			// so getDummyNode's plain add also ends here, and each add rewrites the dummy's
			// bindings from the copied list.
			@Override
			public void add(int index, Endpoint2 port) {
				ports.add(index, port);

				((Path) dummy).setBindings(ListEnumerable.from(ports));
			}
		};
	}

	/**
	 * Returns the single dummy node for edge, creating it on the first request. Each port of the
	 * edge is mirrored once as a port on the dummy, and portMap records the mapping from original
	 * port to dummy port.
	 */
	private static Node2 getDummyNode(ViewContext ctx, Component2 edge, HashMap<Endpoint2, Endpoint2> portMap, HashMap<Component2, Node2> dummyMap) {
		Holder<Node2> dummy = new Holder<Node2>();

		if (!MapUtils.lookup(dummyMap,
								  edge,
								  dummy)) {
			// The dummy has a void style, zero-size bounds at the origin and an empty action list.
			Path node = new Path();

			node.setValue(placeholder);

			node.setBindings(ListEnumerable.from(new ArrayList<Endpoint2>()));

			node.setViewModel(VoidNodeStyle2.INSTANCE);

			node.setGraphModel(new Bounds(0.0,
									0.0,
									0.0,
									0.0));

			node.setActions(ListEnumerable.EMPTY);

			dummy.value = node;

			dummyMap.put(edge,
						 dummy.value);
		}

		for (Endpoint2 port : edge.getBindings()) {
			Holder<Endpoint2> mapped = new Holder<Endpoint2>();

			// Ports that are already mapped are skipped, so repeated calls for the same edge add
			// no duplicate dummy ports.
			if (!MapUtils.lookup(portMap,
									  port,
									  mapped)) {
				List<Endpoint2> ports = dummyPorts(dummy.value);

				// The dummy port uses the original port's location parameter, and its value and
				// style are copied from the original.
				Segment dummyPort = new Segment((Endpoint) dummy.value,
													  port.getLocationParameter());

				dummyPort.setValue(port.getValue());

				dummyPort.setLayoutParameter(port.getStyle());

				mapped.value = dummyPort;

				ports.add(mapped.value);

				portMap.put(port,
							mapped.value);
			}
		}

		return dummy.value;
	}

	/**
	 * Writes an edge between its own head and tail ports, inside a child context scoped to EDGE.
	 */
	private void writeEdge(ViewContext ctx, Component2 edge) throws IOException {
		GraphMLWriterBase child = new GraphMLWriterBase(ctx,
											edge);

		child.setProperty(WriterProperties.currentKeyScope,
						  ElementKind2.EDGE);

		writeEdge(child,
				  edge,
				  edge.getHead(),
				  edge.getTail());
	}

	/**
	 * Both ports must belong to nodes, otherwise an IllegalArgumentException is thrown. Ports
	 * owned by edges must therefore already be replaced with dummy ports through resolvePort.
	 */
	private void writeEdge(ViewContext ctx, Component2 edge, Endpoint2 sourcePort, Endpoint2 targetPort) throws IOException {
		Endpoint sourceOwner = sourcePort.getOwner();

		Node2 sourceNode = sourceOwner instanceof Node2 ? (Node2) sourceOwner : null;

		Endpoint targetOwner = targetPort.getOwner();

		Node2 targetNode = targetOwner instanceof Node2 ? (Node2) targetOwner : null;

		if (sourceNode == null || targetNode == null) {
			throw new IllegalArgumentException("Trying to write an edge-to-edge without dummy nodes");
		}

		boolean writePorts = !GraphElementType.PORT.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.PORT));

		String sourceId;

		// a dummy node is identified together with the edge it stands for
		if (edge.getHead() != null && sourcePort != edge.getHead()) {
			GraphMLWriterBase child = new GraphMLWriterBase(ctx,
												sourcePort.getOwner());

			Endpoint owner = edge.getHead().getOwner();

			// The edge owning the original port becomes representedEdge, matching the context
			// writeDummyNode uses, so the id provider is asked about the dummy node under the same
			// edge.
			child.setProperty(WriterProperties.representedEdge,
							  owner instanceof Component2 ? (Component2) owner : null);

			sourceId = getIdProvider().nameFor(child,
											 sourceNode);
		} else {
			sourceId = getIdProvider().nameFor(ctx,
											 sourceNode);
		}

		String targetId;

		if (edge.getTail() != null && targetPort != edge.getTail()) {
			GraphMLWriterBase child = new GraphMLWriterBase(ctx,
												targetPort.getOwner());

			Endpoint owner = edge.getTail().getOwner();

			child.setProperty(WriterProperties.representedEdge,
							  owner instanceof Component2 ? (Component2) owner : null);

			targetId = getIdProvider().nameFor(child,
											 targetNode);
		} else {
			targetId = getIdProvider().nameFor(ctx,
											 targetNode);
		}

		String edgeId = getIdProvider().nameFor(ctx,
											  edge);

		ctx.getSerializer().writeStartElement("edge",
									 "http://graphml.graphdrawing.org/xmlns");

		AttributeWriter.write(ctx.getSerializer(),
									 "id",
									 edgeId);

		AttributeWriter.write(ctx.getSerializer(),
									 "source",
									 sourceId);

		AttributeWriter.write(ctx.getSerializer(),
									 "target",
									 targetId);

		// The port attributes name the edge's original head and tail ports, even when the
		// endpoints were remapped.
		if (writePorts) {
			String sourcePortId = getIdProvider().nameFor(ctx,
														edge.getHead());

			AttributeWriter.write(ctx.getSerializer(),
										 "sourceport",
										 sourcePortId);

			String targetPortId = getIdProvider().nameFor(ctx,
														edge.getTail());

			AttributeWriter.write(ctx.getSerializer(),
										 "targetport",
										 targetPortId);
		}

		listener.fireWritingEdge(listener,
							   new GraphMLItem(ctx,
												  edge));

		// Edges get only data elements, in priority order, with no nested content.
		for (NodeEntry entry : entriesByKind.get(ElementKind2.EDGE)) {
			writeData(ctx,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		listener.fireWrittenEdge(listener,
							   new GraphMLItem(ctx,
												  edge));

		ctx.getSerializer().endElement();
	}

	/**
	 * Writes the node element and its data. Nested content goes before the first entry above
	 * DEFAULT priority, or after all data when there is none.
	 */
	private void writeNode(ViewContext ctx, Node2 node) throws IOException {
		String id = getIdProvider().nameFor(ctx,
										  node);

		ctx.getSerializer().writeStartElement("node",
									 "http://graphml.graphdrawing.org/xmlns");

		AttributeWriter.write(ctx.getSerializer(),
									 "id",
									 id);

		listener.fireWritingNode(listener,
							   new GraphMLItem(ctx,
												  node));

		boolean contentWritten = false;

		for (NodeEntry entry : entriesByKind.get(ElementKind2.NODE)) {
			if (!contentWritten && entry.getEntity().getPriority().getValue() > Priority.DEFAULT.getValue()) {
				writeNodeContent(ctx,
								 node);

				contentWritten = true;
			}

			writeData(ctx,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		if (!contentWritten) {
			writeNodeContent(ctx,
							 node);
		}

		listener.fireWrittenNode(listener,
							   new GraphMLItem(ctx,
												  node));

		ctx.getSerializer().endElement();
	}

	/**
	 * currentEntry must be set. Apart from its id, the dummy node gets only the edge reference
	 * data and the ports of owner, the represented edge, so no NODE data or node events are
	 * written for it.
	 */
	private void writeDummyNode(ViewContext ctx, @Nonnull Node2 node, @Nonnull Endpoint owner) throws IOException {
		GraphMLWriterBase child = new GraphMLWriterBase(ctx,
											node);

		String id = getIdProvider().nameFor(child,
										  node);

		ctx.getSerializer().writeStartElement("node",
									 "http://graphml.graphdrawing.org/xmlns");

		AttributeWriter.write(ctx.getSerializer(),
									 "id",
									 id);

		writeData(ctx,
				  currentEntry.getKeyId(),
				  currentEntry.getEntity());

		writePorts(ctx,
				   owner);

		ctx.getSerializer().endElement();
	}

	/**
	 * A group node gets a nested graph written in the node's context, and writeGraphContent takes
	 * its parent from that context's chain. Ports follow unless ports are disabled.
	 */
	private void writeNodeContent(ViewContext ctx, Node2 node) throws IOException {
		if (ctx.getContext().isGroup(node)) {
			writeGraph(ctx,
					   ctx.getContext());
		}

		if (!GraphElementType.PORT.equals(ctx.lookupKey(WriterProperties.disableItems).and(GraphElementType.PORT))) {
			writePorts(ctx,
					   (Endpoint) node);
		}
	}

	private void writePorts(ViewContext ctx, Endpoint owner) throws IOException {
		for (Endpoint2 port : owner.getBindings()) {
			writePort(ctx,
					  port);
		}
	}

	/**
	 * The scope is set to PORT before the id lookup, so the id provider sees the port scope.
	 */
	private void writePort(ViewContext ctx, Endpoint2 port) throws IOException {
		GraphMLWriterBase child = new GraphMLWriterBase(ctx,
											port);

		child.setProperty(WriterProperties.currentKeyScope,
						  ElementKind2.PORT);

		String name = getIdProvider().nameFor(child,
											port);

		child.setProperty(WriterProperties.currentKeyScope,
						  ElementKind2.PORT);

		child.getSerializer().writeStartElement("port",
									   "http://graphml.graphdrawing.org/xmlns");

		AttributeWriter.write(child.getSerializer(),
									 "name",
									 name);

		listener.fireWritingPort(listener,
							   new GraphMLItem(child,
												  port));

		for (NodeEntry entry : entriesByKind.get(ElementKind2.PORT)) {
			writeData(child,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		listener.fireWrittenPort(listener,
							   new GraphMLItem(child,
												  port));

		child.getSerializer().endElement();
	}

	private IdProvider getIdProvider() {
		return idProvider;
	}

	/**
	 * A resolver found in the context is preferred. Otherwise one is built from the top-level
	 * namespace map.
	 */
	private static NamespaceResolver getNamespaceResolver(ViewContext ctx) {
		NamespaceResolver resolver = ctx.lookupInContext(NamespaceResolver.class);

		if (resolver != null) {
			return resolver;
		}

		return MapNamespaceResolver.create(ctx.lookupKey(WriterProperties.toplevelNamespaces));
	}

	/**
	 * Resolves prefixes through a namespace-to-prefix map and its inverse.
	 */
	private static final class MapNamespaceResolver implements NamespaceResolver {

		final Map<String, String> prefixesByNamespace;

		final Map<String, String> namespacesByPrefix;

		private MapNamespaceResolver(Map<String, String> prefixesByNamespace, Map<String, String> namespacesByPrefix) {
			this.prefixesByNamespace = prefixesByNamespace;
			this.namespacesByPrefix = namespacesByPrefix;
		}

		@Override
		public String getPrefix(String namespace) {
			return prefixesByNamespace.get(namespace);
		}

		@Override
		public String getNamespace(String prefix) {
			return namespacesByPrefix.get(prefix);
		}

		/**
		 * If two namespaces share a prefix, which one getNamespace returns depends on HashMap
		 * iteration order. A null or empty map gives a resolver for which every lookup returns
		 * null.
		 */
		static NamespaceResolver create(Map<String, String> prefixesByNamespace) {
			if (prefixesByNamespace != null && !prefixesByNamespace.isEmpty()) {
				HashMap<String, String> namespacesByPrefix = new HashMap<String, String>();

				for (Map.Entry<String, String> entry : prefixesByNamespace.entrySet()) {
					namespacesByPrefix.put(entry.getValue(),
										   entry.getKey());
				}

				return new MapNamespaceResolver(prefixesByNamespace,
												namespacesByPrefix);
			}

			HashMap<String, String> empty = new HashMap<String, String>(1);

			return new MapNamespaceResolver(empty,
											empty);
		}
	}

	/**
	 * Key handler for dummy nodes: its value is the id of the edge the dummy node represents.
	 */
	private static class EdgeReferenceKeyHandler extends TypedKeyHandler<Node2, String> {

		public EdgeReferenceKeyHandler() {
			super(Node2.class,
				  String.class,
				  "EdgeReference");

			setTypeUri("http://www.yworks.com/xml/yfiles-common/2.0/EdgeReference");

			setDefaultExists(false);
		}

		@Override
		public boolean isDefaultValue(ViewContext ctx) {
			// Only contexts that carry representedEdge, which are the dummy node contexts set up
			// in writeGraphContent, produce a data element for this key.
			return ctx.lookupKey(WriterProperties.representedEdge) == null;
		}

		@Override
		protected String getValue(ViewContext ctx, Node2 node) {
			// The edge id is asked for in a context that carries representedEdge, so it matches
			// the context writeEdge uses when it names the same edge's dummy nodes.
			Component2 edge = ctx.lookupKey(WriterProperties.representedEdge);

			IdProvider ids = ctx.lookupInContext(IdProvider.class);

			GraphMLWriterBase child = new GraphMLWriterBase(ctx);

			child.setProperty(WriterProperties.representedEdge,
							  edge);

			return ids.nameFor(child,
							 edge);
		}

		@Override
		protected void writeValueContent(ViewContext ctx, String value) {
			// Values rejected by the plain-text check are written as CDATA, all others as text.
			if (TextChecks.NEEDS_CDATA.test(value)) {
				ctx.getSerializer().writeCData(value);

				return;
			}

			ctx.getSerializer().writeText(value);
		}
	}

	/**
	 * Component2 analysis of one document: edges grouped by ancestor, edges that own ports, and whether
	 * any edge ends at another edge.
	 */
	private static class WriteState {

		/**
		 * The null key holds the edges written in the top-level graph.
		 */
		private KeyValueAccess<Node2, List<Component2>> edgesByAncestor = new DefaultValueMap<>();

		private List<Component2> edgesWithPorts = new ArrayList<Component2>();

		/**
		 * True when at least one edge lacks a source or target node. It switches writeGraphContent
		 * to resolving endpoints through portMap.
		 */
		private boolean hasEdgeToEdge;

		public final boolean hasEdgeToEdge() {
			return hasEdgeToEdge;
		}

		public final void setHasEdgeToEdge(boolean value) {
			hasEdgeToEdge = value;
		}

		public final KeyValueAccess<Node2, List<Component2>> getEdgesByAncestor() {
			return edgesByAncestor;
		}

		public final List<Component2> getEdgesWithPorts() {
			return edgesWithPorts;
		}
	}

	/**
	 * Pairs a data handler with the key id it is written under. The id stays null until
	 * writeKeyDefinitions assigns it.
	 */
	private static class NodeEntry {

		private LabelContext entity;

		private String keyId;

		public NodeEntry(LabelContext entity, String keyId) {
			setEntity(entity);
			setKeyId(keyId);
		}

		public final LabelContext getEntity() {
			return entity;
		}

		private final void setEntity(LabelContext entity) {
			this.entity = entity;
		}

		public final String getKeyId() {
			return keyId;
		}

		public final void setKeyId(String keyId) {
			this.keyId = keyId;
		}
	}

}
