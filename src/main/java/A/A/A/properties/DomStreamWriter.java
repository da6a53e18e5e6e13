/*
 * Serializes XML through an XmlOutput, either from explicit start and end calls or by walking a
 * DOM Document node by node. A lazily created namespace manager keeps prefix bindings in a stack
 * of scopes. Each element start pushes a scope and each endElement pops it, so calls must be
 * balanced. The first element write opens the document if startDocument was not called. writeNode
 * registers an element's xmlns attributes before writing its other attributes and children, and
 * declaring a namespace writes the matching xmlns attribute back through this writer.
 */
package A.A.A.properties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import app.util.BooleanHolder;
import app.util.MapUtils;
import app.util.Strings;

public class DomStreamWriter implements GraphMLWriterChain {

	static final String	XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	static final String	XMLNS_PREFIX = "xmlns";
	static final String	XML_PREFIX = "xml";

	private XmlOutput		output;
	private NamespaceManager	namespaces;
	/**
	 * Set by startDocument and cleared by endDocument; the raw start methods check it to open the
	 * document on first use.
	 */
	private boolean			documentOpen;

	/**
	 * Pretty printing defaults to on for both the stream and the Writer constructors.
	 */
	public DomStreamWriter(@Nonnull OutputStream stream, @Nonnull Charset charset) {
		this(stream, charset, true);
	}

	/**
	 * Only the stream constructors put a charset into the encoding options; the Writer
	 * constructors never set one.
	 */
	public DomStreamWriter (@Nonnull OutputStream stream, @Nonnull Charset charset, boolean prettyPrint) {
		EncodingOptions options = new EncodingOptions();
		options.setEnabled(prettyPrint);
		options.setCharset(charset);
		output	= XmlOutput.forStream(stream, options);
	}

	public DomStreamWriter(@Nonnull Writer writer) {
		this(writer, true);
	}

	public DomStreamWriter (@Nonnull Writer writer, boolean prettyPrint) {
		EncodingOptions options = new EncodingOptions();
		options.setEnabled(prettyPrint);
		output	= createOutput(writer, options);
	}

	/**
	 * Leaves output and the namespace manager unset; output is assigned only by the public
	 * constructors.
	 */
	DomStreamWriter() {
	}

	@Nonnull
	protected NamespaceManager createNamespaceMapper() {
		return new NamespaceMapperImpl(this);
	}

	@Override
	public GraphMLWriterChain startDocument() {
		output.writeStartDocument();
		documentOpen = true;
		return this;
	}

	@Override
	public void flush() {
		// The IOException is wrapped in a RuntimeException, so callers of flush need not handle a
		// checked exception.
		try {
			output.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final NamespaceManager getNamespaceMapper() {
		// Created on first use rather than in the constructor, so an overridden
		// createNamespaceMapper runs only once the object is fully built.
		if (namespaces == null)
			namespaces = createNamespaceMapper();
		return namespaces;
	}

	@Override
	public GraphMLWriterChain writeText(String value) {
		output.writeText(value);
		return this;
	}

	@Override
	public GraphMLWriterChain writeComment(String string) {
		output.writeComment(string);
		return this;
	}

	@Override
	public void endDocument() {
		output.writeEndDocument();
		documentOpen = false;
	}

	@Override
	public GraphMLWriterChain startElement(String prefix, String localName, String namespaceUri) {
		NamespaceManager nsm = getNamespaceMapper();
		nsm.pushScope();
		startElementRaw(prefix, localName, namespaceUri);
		if (namespaceUri == null)
			return this;
		if (Strings.equal(prefix, XML_PREFIX))
			return this;		// xml namespace is pre-declared
		if (prefix == null)
			return this;		// default namespace requires no definition
		if (Strings.equal(nsm.getPrefix(namespaceUri), prefix))
			return this;		// the scoped namespace mapping is already correct
		nsm.declareNamespace(namespaceUri, prefix);
		return this;
	}

	void startElementRaw(String prefix, String localName, String namespaceUri) {
		// Lets a caller begin directly with an element; startDocument itself also sets the flag.
		if (!documentOpen) {
			startDocument();
			documentOpen = true;
		}
		output.writeStartElement(prefix, localName, namespaceUri);
	}

	/**
	 * Emits an unprefixed start tag through the output, opening the document first if needed.
	 */
	void writeAttributeRaw(String name, String value) {
		if (!documentOpen) {
			startDocument();
			documentOpen = true;
		}
		output.writeUnprefixedStartElement(name, value);
	}

	@Override
	public GraphMLWriterChain writeStartElement(String name, String value) {
		NamespaceManager nsm = getNamespaceMapper();
		nsm.pushScope();
		writeAttributeRaw(name, value);
		return this;
	}

	void writeRawAttribute(String qname, String prefix, String localName, String value) {
		output.writeAttribute(qname, prefix, localName, value);
	}

	@Override
	public GraphMLWriterChain writeQualifiedAttribute(String qname, String prefix, String localName, String value) {
		writeRawAttribute(qname, prefix, localName, value);
		if (qname == null)
			return this;
		if (localName == null)
			return this;
		if (Strings.equal(qname, XMLNS_PREFIX))
			return this;		// namespace declarations need no further mapping
		if (Strings.equal(qname, XML_PREFIX))
			return this;	// treat xml:foo as special so the namespace mapping doesn't need to exist
		NamespaceManager nsm = getNamespaceMapper();
		if (Strings.equal(nsm.getPrefix(localName), qname))
			return this;	// the scoped namespace mapping is already correct
		nsm.declareNamespace(localName, qname);
		return this;
	}

	@Override
	public GraphMLWriterChain writeDocument(Document document) {
		return writeDocumentTo(document, this);
	}

	/**
	 * Static and taking the chain as a parameter, it can drive any GraphMLWriterChain; it walks
	 * only the document's root child nodes, each through writeNode.
	 */
	static final GraphMLWriterChain writeDocumentTo(Document document, GraphMLWriterChain box) {
		for (Node node : DomHelper.rootChildNodes(document))
			writeNode(box, node);
		return box;
	}

	@Override
	public GraphMLWriterChain writeProcessingInstruction(String target, String content) {
		output.writeProcessingInstruction(target, content);
		return this;
	}

	@Override
	public GraphMLWriterChain writeCData(String value) {
		output.writeCData(value);
		return this;
	}

	void closeStartTag() {
		output.writeEndElement();
	}

	@Override
	public GraphMLWriterChain endElement() {
		// Writes the closing tag, then pops the scope pushed by startElement or writeStartElement.
		closeStartTag();
		getNamespaceMapper().popScope();
		return this;
	}

	/**
	 * Every node is wrapped in its own scope. For an element the scopes nest as writeNode push,
	 * element push, endElement pop, writeNode pop, so bindings made while handling the element
	 * vanish once it is done.
	 */
	static final void writeNode(GraphMLWriterChain box, Node node) {
		NamespaceManager nsm = box.getNamespaceMapper();
		nsm.pushScope();

		switch (DomHelper.nodeKindOf(node)) {
			case ATTRIBUTE:
				Attr attr = (Attr)node;
				String attributeUri = DomHelper.attributeNamespace(attr);
				String attributePrefix = DomHelper.attributePrefix(attr);
				String attributeLocalname = DomHelper.attributeLocalName(attr);
				String attributeContent = attr.getValue();
				if (Strings.equal(attributeLocalname, XMLNS_PREFIX) && "".equals(attributePrefix)) {
					// default namespace declarations are handled with their element
				} else if (Strings.equal(attributeUri, XMLNS_URI)) {
					// prefixed namespace declarations are handled with their element
				} else {
					// With a namespace, the arguments go in as prefix, local name, URI, which
					// writeQualifiedAttribute reads as the prefix and URI to declare.
					if (Strings.isEmpty(attributeUri))
						AttributeWriter.write(box, attributeLocalname, attributeContent);
					else
						box.writeQualifiedAttribute(attributePrefix, attributeLocalname, attributeUri, attributeContent);
				}
				break;
			case CDATA:
				CDATASection cdata = (CDATASection)node;
				box.writeCData(cdata.getNodeValue());
				break;
			case COMMENT:
				Comment comment = (Comment)node;
				box.writeComment(comment.getNodeValue());
				break;
			case ELEMENT:
				Element element = node instanceof Element ? (Element)node : null;
				String uri = DomHelper.elementNamespace(element);
				String elementPrefix = DomHelper.elementPrefix(node instanceof Element ? (Element)node : null);
				String elementLocalName = DomHelper.elementLocalName(node instanceof Element ? (Element)node : null);
				// A null prefix takes the unprefixed path, which declares nothing; a prefixed
				// element declares its URI unless the scope already has it.
				if (elementPrefix == null)
					box.writeStartElement(elementLocalName, uri);
				else
					box.startElement(elementPrefix, elementLocalName, uri);
				// register the element's namespace declarations before its attributes are written
				for (Attr elementAttr : DomHelper.attributeIterable(node instanceof Element ? (Element)node : null)) {
					// A default declaration is an attribute named xmlns with an empty prefix, and
					// a prefixed one is any attribute in the xmlns namespace. For xmlns:g="U", g
					// is bound to U; for xmlns="U", the empty prefix is.
					boolean isNameSpace = XMLNS_PREFIX.equals(DomHelper.attributeLocalName(elementAttr));
					if ((isNameSpace && "".equals(DomHelper.attributePrefix(elementAttr)))
							|| Strings.equal(DomHelper.attributeNamespace(elementAttr), XMLNS_URI)) {
						String nsUri = elementAttr.getValue();
						if ("".equals(DomHelper.attributePrefix(elementAttr))) {
							box.getNamespaceMapper().declareNamespace(nsUri, DomHelper.attributePrefix(elementAttr));
						} else {
							box.getNamespaceMapper().declareNamespace(nsUri, DomHelper.attributeLocalName(elementAttr));
						}
					}
				}
				// In this second pass the ATTRIBUTE case skips namespace declarations, so those
				// already emitted by declareNamespace are not written again.
				for (Attr elementAttrForUse : DomHelper.attributeIterable(node instanceof Element ? (Element)node : null)) {
					writeNode(box, elementAttrForUse);
				}
				final Iterable<Node> items = DomHelper.childNodesOf(node instanceof Element ? (Element)node : null);
				for (Node child : items)
					writeNode(box, child);
				box.endElement();
				break;
			case PROCESSING_INSTRUCTION:
				ProcessingInstruction pi = (ProcessingInstruction)node;
				box.writeProcessingInstruction(pi.getTarget(), pi.getData());
				break;
			case TEXT:
				Text textNode = (Text)node;
				box.writeText(textNode.getNodeValue());
				break;
			case DOCUMENT_FRAGMENT:
				box.writeDocument((Document)node);
		}

		nsm.popScope();
	}

	private static XmlOutput createOutput(Writer writer, EncodingOptions options) {
		return XmlOutput.forWriter(writer, options);
	}

	/**
	 * Bindings live in a NamespaceStack, and declaring one also writes the xmlns attribute through
	 * the owning writer. The two maps span all scopes and are not cleared by popScope.
	 */
	private static final class NamespaceMapperImpl implements NamespaceManager {

		private final NamespaceStack			scopes;
		private final GraphMLWriterChain				writer;
		/**
		 * Keyed by namespace URI, with the prefix as its value.
		 */
		private final Map<String, String>	prefixToUri		= new HashMap<String, String>();
		/**
		 * Keyed by prefix. It is set to false when a prefix is first seen with a new URI, and to
		 * true once that URI is recorded in prefixToUri.
		 */
		private final Map<String, Boolean>	uriDeclared		= new HashMap<String, Boolean>();

		public NamespaceMapperImpl(GraphMLWriterChain writer) {
			this.scopes = new NamespaceStack();
			this.writer = writer;
		}

		@Override
		public final String getPrefix(String uri) {
			return scopes.lookup(uri);
		}

		@Override
		public final String getNamespaceUri(String prefix) {
			return scopes.reverseLookup(prefix);
		}

		@Override
		public final String getOrCreatePrefix(String uri) {
			String currentPrefix = getPrefix(uri);
			if (!Strings.isEmpty(currentPrefix))
				return currentPrefix;
			for (int nsIt = 0; nsIt < Short.MAX_VALUE; ++nsIt) {
				String candidate = "x" + nsIt;
				if (Strings.isEmpty(getNamespaceUri(candidate)))
					return candidate;
			}
			throw new IllegalStateException("Unable to create unique mapping for namespace " + uri);
		}

		@Override
		public final void declareNamespace(String uri, String prefix) {
			// the xmlns and xml prefixes are never recorded
			if (!Strings.equal(prefix, DomStreamWriter.XMLNS_PREFIX) && !Strings.equal(prefix, DomStreamWriter.XML_PREFIX)) {
				boolean hasPrefixAlready = uriDeclared.containsKey(prefix);
				if (!hasPrefixAlready) {
					if (!Strings.isEmpty(uri) && !prefixToUri.containsKey(uri))
						uriDeclared.put(prefix, false);
				} else {
					BooleanHolder found = new BooleanHolder();
					MapUtils.lookupBoolean(uriDeclared, prefix, found);
					if (!found.value && !Strings.isEmpty(uri) && !prefixToUri.containsKey(uri)) {
						prefixToUri.put(uri, prefix);
						uriDeclared.put(prefix, true);
					}
				}
			}
			// The bookkeeping above runs before this check, so it happens even when the binding is
			// already in scope. An empty prefix writes a default xmlns attribute and is stored as
			// ""; a null URI still writes the attribute but adds no scope mapping.
			String currentPrefix = getPrefix(uri);
			if (Strings.equal(currentPrefix, prefix))
				return;
			if (Strings.isEmpty(prefix))
				AttributeWriter.write(writer, DomStreamWriter.XMLNS_PREFIX, uri);
			else
				writer.writeQualifiedAttribute(DomStreamWriter.XMLNS_PREFIX, prefix, DomStreamWriter.XMLNS_URI, uri);
			if (uri == null)
				return;
			scopes.addMapping(Strings.isEmpty(prefix) ? "" : prefix, uri);
		}

		@Override
		public final void bindNamespace(String uri, String prefix) {
			// Adds only a scope mapping; no xmlns attribute is written and the declared-namespace
			// maps are untouched.
			scopes.addMapping(prefix, uri);
		}

		@Override
		public final void pushScope() {
			scopes.pushScope();
		}

		@Override
		public final void popScope() {
			scopes.popScope();
		}

		@Override
		public final Map<String, String> getDeclaredNamespaces() {
			// Returns the live map, so callers see later declarations, and changes they make alter
			// this manager's record.
			return prefixToUri;
		}

	}

}
