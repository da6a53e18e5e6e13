package A.A.A.properties;

import app.binding.Edge;
import app.binding.EdgeSupport;
import app.binding.ExportFlags;
import app.binding.Graph;
import app.binding.GroupingSupport;
import app.binding.HashItemMapper;
import app.binding.ItemMapper;
import app.binding.Node;
import app.binding.Port;
import app.binding.PortOwner;
import app.binding.ServiceLocator;
import app.binding.SimpleNode;
import app.binding.SimplePort;
import app.binding.labels.LabelLists;
import app.geometry.Rect;
import app.util.EmptyIterable;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.ListUtils;
import app.util.MapUtils;
import app.util.NullSafeSet;
import app.util.Strings;
import app.util.VoidNodeStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

final class GraphMLDocumentWriter {

	private static final Object placeholder = new Object();

	private WriteState state;

	private NodeEntry currentEntry;

	private LabelOptions2 idProvider;

	private WriteEventHub listener;

	private Map<ItemKind, List<NodeEntry>> entriesByKind;

	/**
	 * Gathers the handlers of each item kind sorted by ascending priority, makes sure an id
	 * provider is registered in the context, then writes the whole document; the per-kind lists
	 * are cleared afterwards.
	 */
	final void write(@Nonnull ViewContext ctx) throws IOException {
		ItemCollectionProvider items = ServiceLocator.locate(ItemCollectionProvider.class,
															 ctx);

		entriesByKind = new HashMap<ItemKind, List<NodeEntry>>();

		for (ItemKind kind : collectKinds(ctx)) {
			if (kind == ItemKind.ALL) continue;

			Iterable<? extends LabelContext> iter = items.getItems(ctx,
																   kind);
			List<NodeEntry> entries = new ArrayList<NodeEntry>();

			for (LabelContext ntem : iter) {
				entries.add(new NodeEntry(ntem,
										  null));
			}

			// Priority order decides where data elements stand relative to the nested content:
			// entries above DEFAULT are written after the graph, node or port content.
			Collections.sort(entries,
							 new Comparator<NodeEntry>() {

				@Override
				public int compare(NodeEntry d1, NodeEntry d2) {
					// Subtraction compares correctly only while the priority values are small
					// enough that the difference does not overflow an int.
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

		LabelOptions2 labelOptions = ctx.lookup(LabelOptions2.class);

		if (labelOptions != null) {
			idProvider = labelOptions;
		} else {
			idProvider = new NodeStyle();

			ItemBuilder builder = new ItemBuilder(ctx);

			builder.register(LabelOptions2.class,
							 idProvider);

			ctx = builder;
		}

		listener = ServiceLocator.locate(WriteEventHub.class,
										 ctx);

		writeGraphDocument(ctx);

		entriesByKind.clear();
	}

	/**
	 * The order of this list is the order of the key declarations; ALL is only a marker and is
	 * skipped by the callers.
	 */
	private Iterable<ItemKind> collectKinds(ViewContext ctx) {
		List<ItemKind> kinds = new ArrayList<ItemKind>();

		kinds.add(ItemKind.ALL);

		ExportFlags flags = ctx.getProperty(WriterKeys.EXPORT_FLAGS);

		// Nodes, edges and ports are tested as separate bits of the flags, and edges and ports
		// depend on nodes being written.
		boolean writeNodes = !ExportFlags.OMIT_NODES.equals(flags.and(ExportFlags.OMIT_NODES));

		if (writeNodes) {
			kinds.add(ItemKind.NODE);
		}

		if (writeNodes && !ExportFlags.OMIT_EDGES.equals(flags.and(ExportFlags.OMIT_EDGES))) {
			kinds.add(ItemKind.EDGE);
		}

		kinds.add(ItemKind.GRAPH);

		if (writeNodes && !ExportFlags.OMIT_PORTS.equals(flags.and(ExportFlags.OMIT_PORTS))) {
			kinds.add(ItemKind.PORT);
		}

		kinds.add(ItemKind.GRAPHML);

		return kinds;
	}

	private void writeGraphDocument(@Nonnull ViewContext ctx) throws IOException {
		XmlWriter writer = ctx.getWriter();

		writer.startDocument();

		listener.onDocumentWriting(listener,
								   new GraphMLItem(ctx,
													  null));

		String comment = ctx.getProperty(WriterKeys.HEADER_COMMENT);

		if (!Strings.isEmpty(comment)) {
			writer.writeComment(comment);
		}

		// The state lives only for one document and is dropped even if writing fails, so later
		// calls cannot see edges of an earlier graph.
		state = new WriteState();

		try {
			writeGraphMLElement(ctx);
		} finally {
			state = null;
		}

		listener.onDocumentWritten(listener,
								   new GraphMLItem(ctx,
													  null));

		writer.endDocument();
	}

	private void writeGraphMLElement(ViewContext ctx) throws IOException {
		ctx.getWriter().startElement("graphml",
									 "http://graphml.graphdrawing.org/xmlns");

		listener.onGraphMLWriting(listener,
								  new GraphMLItem(ctx,
													 null));

		analyzeEdges(ctx);

		// Omitting edges or ports makes dummy nodes pointless, since they exist only to carry the
		// ports of edges.
		boolean noDummyNodes = ExportFlags.OMIT_EDGES.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_EDGES))
				|| ExportFlags.OMIT_PORTS.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_PORTS));

		// edges that end at other edges are written via dummy nodes, which reference their edge by a key
		if (!noDummyNodes && state.getEdgesWithPorts().size() > 0) {
			EdgeReferenceKeyHandler edgeReference = new EdgeReferenceKeyHandler();

			currentEntry = new NodeEntry(edgeReference,
										 null);
		} else {
			currentEntry = null;
		}

		writeKeyDefinitions(ctx);

		boolean graphWritten = false;

		// When every GRAPHML entry has a priority at or below DEFAULT, the graph is written after
		// all of them.
		for (NodeEntry entry : entriesByKind.get(ItemKind.GRAPHML)) {
			// the graph goes before the first data element of higher priority
			if (!graphWritten && entry.getEntity().getPriority().getValue() > KeyPriority.DEFAULT.getValue()) {
				writeGraph(ctx,
						   ctx.getGraph());

				graphWritten = true;
			}

			writeData(ctx,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		if (!graphWritten) {
			writeGraph(ctx,
					   ctx.getGraph());
		}

		listener.onGraphMLWritten(listener,
								  new GraphMLItem(ctx,
													 null));

		ctx.getWriter().endElement();

		currentEntry = null;
	}

	/**
	 * For a grouped graph, edges are listed under their nearest common ancestor so each nested
	 * graph writes its own edges; edges with ports or ending at an edge go under the null key,
	 * which is the top level.
	 */
	private void analyzeEdges(ViewContext ctx) {
		Graph graph = ctx.getGraph();

		if (GroupingSupport.get(graph).isGrouped()) {
			for (Edge edge : ctx.getGraph().getEdges()) {
				boolean hasPorts = edge.getPorts().size() > 0;

				Node source = EdgeSupport.getSourceNode(edge);
				Node target = EdgeSupport.getTargetNode(edge);

				boolean endsAtEdge = source == null || target == null;

				if (hasPorts) {
					state.getEdgesWithPorts().add(edge);
				}

				if (endsAtEdge) {
					state.setHasEdgeToEdge(true);
				}

				// edges are written in the graph of the nearest common ancestor of their nodes
				Node ancestor;

				if (hasPorts || endsAtEdge) {
					ancestor = null;
				} else {
					ancestor = GroupingSupport.get(graph).getNearestCommonAncestor(new Node[]{source, target});
				}

				// The list for an ancestor is created on first use, so a graph without edges has
				// no entry and the lookup later returns null.
				List<Edge> edgesOfAncestor = state.getEdgesByAncestor().getValue(ancestor);

				if (edgesOfAncestor == null) {
					edgesOfAncestor = new ArrayList<Edge>();

					state.getEdgesByAncestor().setValue(ancestor,
														edgesOfAncestor);
				}

				edgesOfAncestor.add(edge);
			}

			return;
		}

		for (Edge edge : ctx.getGraph().getEdges()) {
			if (edge.getPorts().size() > 0) {
				state.getEdgesWithPorts().add(edge);
			}

			Node source = EdgeSupport.getSourceNode(edge);
			Node target = EdgeSupport.getTargetNode(edge);

			if (source == null || target == null) {
				state.setHasEdgeToEdge(true);
			}
		}
	}

	private void writeKeyDefinitions(ViewContext ctx) throws IOException {
		int counter = 0;

		NullSafeSet<String> usedIds = new NullSafeSet<String>();

		// A handler shared between kinds keeps the id it got first, and its key element is written
		// only once.
		HashMap<LabelContext, String> idsByHandler = new HashMap<LabelContext, String>();

		for (ItemKind kind : collectKinds(ctx)) {
			if (kind == ItemKind.ALL) continue;

			List<NodeEntry> entries = entriesByKind.get(kind);

			// the dummy nodes need the edge reference key as well
			if (kind == ItemKind.NODE && currentEntry != null) {
				entries = ListUtils.copy(entries);

				entries.add(currentEntry);
			}

			for (NodeEntry entry : entries) {
				LabelContext handler = entry.getEntity();

				Holder<String> id = new Holder<String>();

				// a handler shared by several kinds is declared only once
				if (MapUtils.tryGetValue(idsByHandler,
										 handler,
										 id)) {
					entry.setKeyId(id.value);

					continue;
				}

				// Generated ids follow the pattern "d" plus the counter, so with keys taken as
				// "d0" and "d1" the next free one is "d2"; the counter rises until the id is
				// unused.
				id.value = "d" + counter;

				// an explicit id attribute wins over the generated one
				for (XmlAttribute attribute : entry.getEntity().getKeyAttributes()) {
					String namespace = attribute.getName().namespaceUri();

					if ((namespace == null || Strings.equal(attribute.getName().namespaceUri(),
															   "http://graphml.graphdrawing.org/xmlns"))
							&& Strings.equal("id",
												attribute.getName().localName())) {
						id.value = attribute.getValue();

						break;
					}
				}

				// An explicit id that collides with one already used is replaced by the next free
				// generated id.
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

				// The counter advances even when an explicit id was used, so generated ids can
				// skip numbers.
				counter++;
			}
		}
	}

	private void writeKey(ViewContext ctx, LabelContext handler, String keyId) throws IOException {
		ctx.getWriter().startElement("key",
									 "http://graphml.graphdrawing.org/xmlns");

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "id",
									 keyId);

		// Attribute prefixes come from a resolver in the context or else from the NAMESPACES
		// property; an unknown namespace yields a null prefix.
		NamespaceResolver resolver = getNamespaceResolver(ctx);

		for (XmlAttribute attribute : handler.getKeyAttributes()) {
			QualifiedName name = attribute.getName();

			// the id has been written already
			if (QualifiedName.areEqual(name,
								 QualifiedName.of("id",
											(String) null))) continue;

			if (QualifiedName.areEqual(name,
								 QualifiedName.of("id",
											"http://graphml.graphdrawing.org/xmlns"))) continue;

			String localName = name.localName();
			String namespace = name.namespaceUri();
			String value = attribute.getValue();
			String prefix = resolver.getPrefix(namespace);

			ctx.getWriter().writeAttribute(prefix,
										   localName,
										   namespace,
										   value);
		}

		listener.onKeyWriting(listener,
							  new GraphMLItem(ctx,
												 handler));

		handler.writeKeyDefinition(ctx);

		listener.onKeyWritten(listener,
							  new GraphMLItem(ctx,
												 handler));

		ctx.getWriter().endElement();
	}

	private void writeData(ViewContext ctx, String keyId, LabelContext handler) throws IOException {
		// Handlers that report the default value produce no data element at all.
		if (!handler.isDefaultValue(ctx)) {
			ctx.getWriter().startElement("data",
										 "http://graphml.graphdrawing.org/xmlns");

			WriterSupport.writeAttribute(ctx.getWriter(),
										 "key",
										 keyId);

			NamespaceResolver resolver = getNamespaceResolver(ctx);

			for (XmlAttribute attribute : handler.getDataAttributes()) {
				QualifiedName name = attribute.getName();

				// the key has been written already
				if (QualifiedName.areEqual(name,
									 QualifiedName.of("key",
												(String) null))) continue;

				if (QualifiedName.areEqual(name,
									 QualifiedName.of("key",
												"http://graphml.graphdrawing.org/xmlns"))) continue;

				String localName = name.localName();
				String namespace = name.namespaceUri();
				String value = attribute.getValue();
				String prefix = resolver.getPrefix(namespace);

				ctx.getWriter().writeAttribute(prefix,
											   localName,
											   namespace,
											   value);
			}

			listener.onDataWriting(listener,
								   new GraphMLItem(ctx,
													  handler));

			handler.writeValue(ctx);

			listener.onDataWritten(listener,
								   new GraphMLItem(ctx,
													  handler));

			ctx.getWriter().endElement();
		}
	}

	/**
	 * The child context is built for the context's graph rather than the parameter, and the item
	 * stack of that context decides which nodes are listed as children.
	 */
	private void writeGraph(ViewContext ctx, Graph graph) throws IOException {
		ItemBuilder child = new ItemBuilder(ctx,
											ctx.getGraph());

		child.setProperty(WriterKeys.ITEM_KIND,
						  ItemKind.GRAPH);

		child.getWriter().startElement("graph",
									   "http://graphml.graphdrawing.org/xmlns");

		String id = getIdProvider().getId(child,
										  graph);

		if (id != null) {
			WriterSupport.writeAttribute(child.getWriter(),
										 "id",
										 id);
		}

		listener.onGraphWriting(listener,
								new GraphMLItem(child,
												   graph));

		boolean contentWritten = false;

		for (NodeEntry entry : entriesByKind.get(ItemKind.GRAPH)) {
			if (!contentWritten && entry.getEntity().getPriority().getValue() > KeyPriority.DEFAULT.getValue()) {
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

		listener.onGraphWritten(listener,
								new GraphMLItem(child,
												   graph));

		child.getWriter().endElement();
	}

	private void writeGraphContent(ViewContext ctx) throws IOException {
		if (ExportFlags.OMIT_NODES.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_NODES))) {
			return;
		}

		Graph graph = ctx.getGraph();

		Node parent = null;

		boolean grouped = GroupingSupport.get(graph).isGrouped();

		Iterable nodes;

		if (grouped) {
			// A nested graph sits below its group node on the item stack, so a stack deeper than
			// two means this graph belongs to the node one below the top.
			if (ctx.getItemStack().size() > 2) {
				parent = (Node) ctx.getItemStack().peek(1);

				nodes = graph.getChildren(parent);
			} else {
				parent = null;

				nodes = graph.getChildren((Node) null);
			}
		} else {
			nodes = ctx.getGraph().getNodes();
		}

		for (Node node : (Iterable<Node>) nodes) {
			ItemBuilder child = new ItemBuilder(ctx,
												node);

			child.setProperty(WriterKeys.ITEM_KIND,
							  ItemKind.NODE);

			writeNode(child,
					  node);
		}

		if (ExportFlags.OMIT_EDGES.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_EDGES))) {
			return;
		}

		Iterable edges;

		if (!grouped) {
			edges = ctx.getGraph().getEdges();
		} else {
			// Groups without edges of their own get an empty sequence instead of null.
			edges = state.getEdgesByAncestor().getValue(parent);

			if (edges == null) {
				edges = EmptyIterable.INSTANCE;
			}
		}

		HashMap<Port, Port> portMap = new HashMap<Port, Port>();

		HashMap<Edge, Node> dummyMap = new HashMap<Edge, Node>();

		// edges with ports are represented by dummy nodes on the top level
		if (parent == null) {
			for (Edge edge : state.getEdgesWithPorts()) {
				Node dummy = getDummyNode(ctx,
										  edge,
										  portMap,
										  dummyMap);

				ItemBuilder child = new ItemBuilder(ctx,
													null);

				child.setProperty(WriterKeys.CURRENT_EDGE,
								  edge);

				writeDummyNode(child,
							   dummy,
							   edge);
			}
		}

		for (Object item : edges) {
			Edge edge = (Edge) item;

			if (state.hasEdgeToEdge()) {
				Port source = resolvePort(ctx,
										  edge.getSourcePort(),
										  portMap);

				Port target = resolvePort(ctx,
										  edge.getTargetPort(),
										  portMap);

				if (source == edge.getSourcePort() && target == edge.getTargetPort()) {
					writeEdge(ctx,
							  edge);
				} else if (source != null && target != null) {
					ItemBuilder child = new ItemBuilder(ctx,
														edge);

					child.setProperty(WriterKeys.ITEM_KIND,
									  ItemKind.EDGE);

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
	 * Ports owned by nodes are returned unchanged; ports owned by edges are looked up in the map
	 * filled by getDummyNode, and null means no dummy port exists yet for that port.
	 */
	private static Port resolvePort(ViewContext ctx, Port port, HashMap<Port, Port> portMap) {
		if (port.getOwner() instanceof Node) {
			return port;
		}

		// ports at edges are replaced by the ports of the dummy nodes
		if (port.getOwner() instanceof Edge) {
			Holder<Port> mapped = new Holder<Port>();

			if (MapUtils.tryGetValue(portMap,
									 port,
									 mapped)) {
				return mapped.value;
			}
		}

		return null;
	}

	/**
	 * Reuses one dummy node per edge through dummyMap, and gives it one port for each port of the
	 * edge that is not already in portMap, so calling it twice for the same edge adds nothing.
	 */
	private static Node getDummyNode(ViewContext ctx, Edge edge, HashMap<Port, Port> portMap, HashMap<Edge, Node> dummyMap) {
		Holder<Node> dummy = new Holder<Node>();

		if (!MapUtils.tryGetValue(dummyMap,
								  edge,
								  dummy)) {
			SimpleNode node = new SimpleNode();

			node.setTag(placeholder);

			node.setPorts(new ListEnumerable());

			node.setStyle(VoidNodeStyle.INSTANCE);

			node.setLayout(new Rect(0.0,
									0.0,
									0.0,
									0.0));

			node.setLabels(LabelLists.EMPTY);

			dummy.value = node;

			dummyMap.put(edge,
						 dummy.value);
		}

		for (Port port : edge.getPorts()) {
			Holder<Port> mapped = new Holder<Port>();

			if (!MapUtils.tryGetValue(portMap,
									  port,
									  mapped)) {
				// The cast relies on the dummy having been given a ListEnumerable above, whose
				// backing list is an ArrayList.
				ArrayList ports = (ArrayList) ((ListEnumerable) dummy.value.getPorts()).getList();

				SimplePort dummyPort = new SimplePort((PortOwner) dummy.value,
													  port.getLocationParameter());

				dummyPort.setTag(port.getTag());

				dummyPort.setStyle(port.getStyle());

				mapped.value = dummyPort;

				ports.add(mapped.value);

				portMap.put(port,
							mapped.value);
			}
		}

		return dummy.value;
	}

	private void writeEdge(ViewContext ctx, Edge edge) throws IOException {
		ItemBuilder child = new ItemBuilder(ctx,
											edge);

		child.setProperty(WriterKeys.ITEM_KIND,
						  ItemKind.EDGE);

		writeEdge(child,
				  edge,
				  edge.getSourcePort(),
				  edge.getTargetPort());
	}

	private void writeEdge(ViewContext ctx, Edge edge, Port sourcePort, Port targetPort) throws IOException {
		PortOwner sourceOwner = sourcePort.getOwner();

		Node sourceNode = sourceOwner instanceof Node ? (Node) sourceOwner : null;

		PortOwner targetOwner = targetPort.getOwner();

		Node targetNode = targetOwner instanceof Node ? (Node) targetOwner : null;

		// An edge whose end is still owned by an edge reaches this point only when no dummy node
		// stands for it, so it cannot be written.
		if (sourceNode == null || targetNode == null) {
			throw new IllegalArgumentException("Trying to write an edge-to-edge without dummy nodes");
		}

		boolean writePorts = !ExportFlags.OMIT_PORTS.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_PORTS));

		String sourceId;

		// a dummy node is identified together with the edge it stands for
		if (edge.getSourcePort() != null && sourcePort != edge.getSourcePort()) {
			ItemBuilder child = new ItemBuilder(ctx,
												sourcePort.getOwner());

			PortOwner owner = edge.getSourcePort().getOwner();

			child.setProperty(WriterKeys.CURRENT_EDGE,
							  owner instanceof Edge ? (Edge) owner : null);

			sourceId = getIdProvider().getId(child,
											 sourceNode);
		} else {
			sourceId = getIdProvider().getId(ctx,
											 sourceNode);
		}

		String targetId;

		if (edge.getTargetPort() != null && targetPort != edge.getTargetPort()) {
			ItemBuilder child = new ItemBuilder(ctx,
												targetPort.getOwner());

			PortOwner owner = edge.getTargetPort().getOwner();

			child.setProperty(WriterKeys.CURRENT_EDGE,
							  owner instanceof Edge ? (Edge) owner : null);

			targetId = getIdProvider().getId(child,
											 targetNode);
		} else {
			targetId = getIdProvider().getId(ctx,
											 targetNode);
		}

		String edgeId = getIdProvider().getId(ctx,
											  edge);

		ctx.getWriter().startElement("edge",
									 "http://graphml.graphdrawing.org/xmlns");

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "id",
									 edgeId);

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "source",
									 sourceId);

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "target",
									 targetId);

		if (writePorts) {
			String sourcePortId = getIdProvider().getId(ctx,
														edge.getSourcePort());

			WriterSupport.writeAttribute(ctx.getWriter(),
										 "sourceport",
										 sourcePortId);

			String targetPortId = getIdProvider().getId(ctx,
														edge.getTargetPort());

			WriterSupport.writeAttribute(ctx.getWriter(),
										 "targetport",
										 targetPortId);
		}

		listener.onEdgeWriting(listener,
							   new GraphMLItem(ctx,
												  edge));

		for (NodeEntry entry : entriesByKind.get(ItemKind.EDGE)) {
			writeData(ctx,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		listener.onEdgeWritten(listener,
							   new GraphMLItem(ctx,
												  edge));

		ctx.getWriter().endElement();
	}

	private void writeNode(ViewContext ctx, Node node) throws IOException {
		String id = getIdProvider().getId(ctx,
										  node);

		ctx.getWriter().startElement("node",
									 "http://graphml.graphdrawing.org/xmlns");

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "id",
									 id);

		listener.onNodeWriting(listener,
							   new GraphMLItem(ctx,
												  node));

		boolean contentWritten = false;

		for (NodeEntry entry : entriesByKind.get(ItemKind.NODE)) {
			if (!contentWritten && entry.getEntity().getPriority().getValue() > KeyPriority.DEFAULT.getValue()) {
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

		listener.onNodeWritten(listener,
							   new GraphMLItem(ctx,
												  node));

		ctx.getWriter().endElement();
	}

	/**
	 * Writes a node carrying only the edge reference data and the ports of the edge, with no
	 * further data of the NODE kind.
	 */
	private void writeDummyNode(ViewContext ctx, @Nonnull Node node, @Nonnull PortOwner owner) throws IOException {
		ItemBuilder child = new ItemBuilder(ctx,
											node);

		String id = getIdProvider().getId(child,
										  node);

		ctx.getWriter().startElement("node",
									 "http://graphml.graphdrawing.org/xmlns");

		WriterSupport.writeAttribute(ctx.getWriter(),
									 "id",
									 id);

		// currentEntry is set whenever edges with ports exist and dummy nodes are allowed, which
		// is the only case this method is reached from.
		writeData(ctx,
				  currentEntry.getKeyId(),
				  currentEntry.getEntity());

		writePorts(ctx,
				   owner);

		ctx.getWriter().endElement();
	}

	private void writeNodeContent(ViewContext ctx, Node node) throws IOException {
		// A group node contains its nested graph before its ports.
		if (ctx.getGraph().isGroupNode(node)) {
			writeGraph(ctx,
					   ctx.getGraph());
		}

		if (!ExportFlags.OMIT_PORTS.equals(ctx.getProperty(WriterKeys.EXPORT_FLAGS).and(ExportFlags.OMIT_PORTS))) {
			writePorts(ctx,
					   (PortOwner) node);
		}
	}

	private void writePorts(ViewContext ctx, PortOwner owner) throws IOException {
		for (Port port : owner.getPorts()) {
			writePort(ctx,
					  port);
		}
	}

	private void writePort(ViewContext ctx, Port port) throws IOException {
		ItemBuilder child = new ItemBuilder(ctx,
											port);

		// The kind is set before the id lookup, so the id provider sees this item as a port.
		child.setProperty(WriterKeys.ITEM_KIND,
						  ItemKind.PORT);

		String name = getIdProvider().getId(child,
											port);

		child.setProperty(WriterKeys.ITEM_KIND,
						  ItemKind.PORT);

		child.getWriter().startElement("port",
									   "http://graphml.graphdrawing.org/xmlns");

		WriterSupport.writeAttribute(child.getWriter(),
									 "name",
									 name);

		listener.onPortWriting(listener,
							   new GraphMLItem(child,
												  port));

		for (NodeEntry entry : entriesByKind.get(ItemKind.PORT)) {
			writeData(child,
					  entry.getKeyId(),
					  entry.getEntity());
		}

		listener.onPortWritten(listener,
							   new GraphMLItem(child,
												  port));

		child.getWriter().endElement();
	}

	private LabelOptions2 getIdProvider() {
		return idProvider;
	}

	private static NamespaceResolver getNamespaceResolver(ViewContext ctx) {
		NamespaceResolver resolver = ctx.lookup(NamespaceResolver.class);

		if (resolver != null) {
			return resolver;
		}

		return MapNamespaceResolver.create(ctx.getProperty(WriterKeys.NAMESPACES));
	}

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
		 * With a null or empty map, both directions share one empty map, so every lookup returns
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
	 * Key handler for dummy nodes whose value is the id of the edge the dummy stands for, read
	 * from CURRENT_EDGE.
	 */
	private static class EdgeReferenceKeyHandler extends TypedKeyHandler<Node, String> {

		public EdgeReferenceKeyHandler() {
			super(Node.class,
				  String.class,
				  "EdgeReference");

			setTypeUri("http://www.yworks.com/xml/yfiles-common/2.0/EdgeReference");

			setDefaultExists(false);
		}

		@Override
		public boolean isDefaultValue(ViewContext ctx) {
			// Ordinary nodes have no current edge, so they never get an edge reference data
			// element.
			return ctx.getProperty(WriterKeys.CURRENT_EDGE) == null;
		}

		@Override
		protected String getValue(ViewContext ctx, Node node) {
			Edge edge = ctx.getProperty(WriterKeys.CURRENT_EDGE);

			LabelOptions2 ids = ServiceLocator.locate(LabelOptions2.class,
													  ctx);

			ItemBuilder child = new ItemBuilder(ctx);

			child.setProperty(WriterKeys.CURRENT_EDGE,
							  edge);

			return ids.getId(child,
							 edge);
		}

		@Override
		protected void writeValueContent(ViewContext ctx, String value) {
			// Text that fails the check is written as CDATA rather than escaped plain text.
			if (TextChecks.NEEDS_CDATA.test(value)) {
				ctx.getWriter().writeCData(value);

				return;
			}

			ctx.getWriter().writeText(value);
		}
	}

	/**
	 * Edge analysis of one document: edges grouped by ancestor, edges that own ports, and whether
	 * any edge ends at another edge.
	 */
	private static class WriteState {

		private ItemMapper<Node, List<Edge>> edgesByAncestor = new HashItemMapper<>(List.class);

		private List<Edge> edgesWithPorts = new ArrayList<Edge>();

		private boolean hasEdgeToEdge;

		public final boolean hasEdgeToEdge() {
			return hasEdgeToEdge;
		}

		public final void setHasEdgeToEdge(boolean value) {
			hasEdgeToEdge = value;
		}

		public final ItemMapper<Node, List<Edge>> getEdgesByAncestor() {
			return edgesByAncestor;
		}

		public final List<Edge> getEdgesWithPorts() {
			return edgesWithPorts;
		}
	}

	/**
	 * Pairs a key handler with the key id given to it in writeKeyDefinitions; the id stays null
	 * until then.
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
