/*
 * Gives the rest of the package static shortcuts over the W3C DOM API for reading names,
 * namespaces, attributes and children, and for building, inserting, cloning and removing nodes.
 * Most methods forward to a single DOM call, while others walk the tree: sibling scans for
 * significant or named children, and ancestor scans that resolve namespace declarations from xmlns
 * attributes. The three nested iterable classes walk NodeList and NamedNodeMap objects, and the
 * child and descendant helpers return them. The whitespace pattern is shared by the blank-text
 * checks.
 */
package A.A.A.properties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Pattern;

import app.util.CollectionUtils;
import app.util.Stream2;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Helper methods and classes for working with DOM nodes.
 */
final class DomHelper {
	/**
	 * Matches a whole string made only of whitespace, including an empty string because \s* allows
	 * zero characters; " \n\t" matches, " a " does not.
	 */
	private static final Pattern whitespaceOnly = Pattern.compile(
			"^\\s*$");

	private DomHelper() {
	}

	static final String elementNamespace(Element e) {
		return e.getNamespaceURI();
	}

	static final Element documentElement(Document doc) {
		return doc.getDocumentElement();
	}

	static final Document ownerDocumentOf(Node n) {
		return n.getOwnerDocument();
	}

	static final Attr createPrefixedAttribute(Document ownerDocument,
			String prefix, String localName, String namespaceUri) {
		return ownerDocument.createAttributeNS(namespaceUri, prefix + ":"
				+ localName);
	}

	static final Element createPrefixedElement(Document ownerDocument,
			String prefix, String localName, String namespaceUri) {
		return ownerDocument.createElementNS(namespaceUri, prefix + ":"
				+ localName);
	}

	static final Node firstNodeOf(Iterable<Node> nodes) {
		return Stream2.first(nodes);
	}

	static final void setAttributeNode2(Element element, Attr attr) {
		element.setAttributeNode(attr);
	}

	static final String textContentOf(Node n) {
		return n.getTextContent();
	}

	static final String elementPrefix(Element e) {
		return e.getPrefix();
	}

	static final Iterable<Attr> attributesOf(Element e) {
		return attributeIterable(e);
	}

	static final String attributePrefix(Attr a) {
		return a.getPrefix();
	}

	static final String attributeLocalName(Attr a) {
		return a.getLocalName();
	}

	static final String elementLocalName(Element e) {
		return e.getLocalName();
	}

	static final String elementText(Element e) {
		return e.getTextContent();
	}

	/**
	 * The iterable walks the sibling chain from the first child, so every direct child is visited
	 * in document order, including text and comments.
	 */
	static final Iterable<Node> childNodesOf(Element e) {
		return new NodeIterable(e.getChildNodes());
	}

	static final int childCount(Element e) {
		return e.getChildNodes().getLength();
	}

	static final Node firstChildOf(Element e) {
		return e.getFirstChild();
	}

	static final Attr getAttributeNS(Node node, String name, String namespace) {
		return (Attr) node.getAttributes().getNamedItemNS(namespace, name);
	}

	static final Attr getAttribute(Node node, String name) {
		return (Attr) node.getAttributes().getNamedItem(name);
	}

	static final Element parentElementOf(Element child) {
		return (Element) child.getParentNode();
	}

	public static Iterable<Attr> attributeIterable(Element element) {
		return new AttributeIterable(element.getAttributes());
	}

	static final void appendChildElement(Element parent, Element child) {
		parent.appendChild(child);
	}

	static final Element cloneElement(Element element, boolean deep) {
		return (Element) element.cloneNode(deep);
	}

	static final int rootChildCount(Document doc) {
		return doc.getDocumentElement().getChildNodes().getLength();
	}

	static final void removeChildElement(Element parent, Element child) {
		parent.removeChild(child);
	}

	static final void removeAttributeNode(Element e, Attr a) {
		e.removeAttributeNode(a);
	}

	static final String attributeNamespace(Attr a) {
		return a.getNamespaceURI();
	}

	static final Iterable<Node> rootChildNodes(Document doc) {
		return new NodeIterable(doc.getDocumentElement().getChildNodes());
	}

	/**
	 * Compares the full qualified name from getName, so "p:id" does not match "id"; the first
	 * match in iteration order wins.
	 */
	static final Attr findAttribute(Iterable<Attr> attributes, String name) {
		for (Attr attr : attributes) {
			if (attr.getName().equals(name))
				return attr;
		}
		return null;
	}

	static final <T extends Enum> T[] enumConstants(Class<T> enumClass) {
		return enumClass.getEnumConstants();
	}

	/**
	 * Returns the first child that is not a comment, processing instruction
	 * or whitespace-only text, or null if there is no such child
	 */
	public static Node firstSignificantChild(Node o) {
		NodeList nl = o.getChildNodes();

		// Starts from item 0 and then follows next-sibling links, skipping comments, processing
		// instructions and blank text; an element or any non-blank text stops the walk.
		Node aChild = (nl.getLength() > 0 ? nl.item(0) : null);
		while (aChild != null
				&& (aChild.getNodeType() == Node.COMMENT_NODE
						|| aChild.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE || (aChild
						.getNodeType() == Node.TEXT_NODE && whitespaceOnly
						.matcher(aChild.getNodeValue()).matches()))) 
		{
			aChild = aChild.getNextSibling();
		}
		return aChild;
	}

	public static boolean isBlankText(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			String value = node.getNodeValue();
			// Only text made up entirely of whitespace counts as blank here; only text nodes can
			// be blank.
			return (whitespaceOnly
					.matcher(value).matches());
		}
		return false;
	}

	/**
	 * Maps each of the twelve DOM node type codes to its NodeKind; any other code falls through to
	 * the exception.
	 */
	public static NodeKind nodeKindOf(Node node) {
		switch (node.getNodeType()) {

		case Node.ATTRIBUTE_NODE:
			return NodeKind.ATTRIBUTE;
		case Node.CDATA_SECTION_NODE:
			return NodeKind.CDATA;
		case Node.COMMENT_NODE:
			return NodeKind.COMMENT;
		case Node.DOCUMENT_FRAGMENT_NODE:
			return NodeKind.DOCUMENT_FRAGMENT;
		case Node.DOCUMENT_NODE:
			return NodeKind.DOCUMENT;
		case Node.DOCUMENT_TYPE_NODE:
			return NodeKind.DOCUMENT_TYPE;
		case Node.ELEMENT_NODE:
			return NodeKind.ELEMENT;
		case Node.ENTITY_NODE:
			return NodeKind.ENTITY;
		case Node.ENTITY_REFERENCE_NODE:
			return NodeKind.ENTITY_REFERENCE;
		case Node.NOTATION_NODE:
			return NodeKind.NOTATION;
		case Node.PROCESSING_INSTRUCTION_NODE:
			return NodeKind.PROCESSING_INSTRUCTION;
		case Node.TEXT_NODE:
			return NodeKind.TEXT;

		}
		throw new IllegalArgumentException();
	}

	/**
	 * Only the local name and namespace URI are kept, so the prefix does not take part in later
	 * name comparisons.
	 */
	public static QualifiedName qualifiedNameOf(Element e) {
		return new QualifiedName(e.getLocalName(), e.getNamespaceURI());
	}

	public static Iterable<Node> childNodesIterable(Node el) {
		return new NodeIterable(el.getChildNodes());
	}

	public static Attr findAttributeByName(Element element, QualifiedName name)
	{
		// A null or empty namespace uses the non-namespace lookup, so names without a namespace
		// are matched as written rather than through getAttributeNodeNS.
		if (name.namespaceUri() == null || name.namespaceUri().length() == 0)
			return element.getAttributeNode(name.localName());
		else 
			return element.getAttributeNodeNS(name.namespaceUri(),
					name.localName());

	}

	public static QualifiedName qualifiedNameOfAttr(Attr a) {
		return new QualifiedName(a.getLocalName(), a.getNamespaceURI());
	}

	/**
	 * Only prefixed declarations such as xmlns:p count; a plain default "xmlns" attribute returns
	 * false.
	 */
	public static boolean isNamespaceDeclaration(Attr a) {
		return a.getName().startsWith("xmlns:");
	}

	public static Iterable<Element> childElements(Element element) {
		return new ElementIterable(element.getChildNodes());
	}

	public static Iterable<Element> rootChildElements(Document doc) {
		return new ElementIterable(doc.getDocumentElement().getChildNodes());
	}

	public static Iterable<Element> elementChildren(Node parent) {
		return new ElementIterable(parent.getChildNodes());
	}

	public static Iterable<Element> findChildElements(Node parent,
			final QualifiedName name) {

		// Keeps only element children whose local name and namespace URI form a QualifiedName
		// equal to the requested one; non-element children are already skipped by ElementIterable.
		Iterable<Element> it = Stream2.where(new ElementIterable(parent.getChildNodes()), (Function<Element, Boolean>) new Function<Element, Boolean>() {
			public Boolean apply(Element element) {
				return qualifiedNameOf(element).equals(name);
			}
		});
		return it;
	}

	/**
	 * Scans siblings from the first child and returns on the first element found, so text-only or
	 * empty elements give false.
	 */
	public static boolean hasElementChild(Element n) {
		for (Node node = n.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			switch (node.getNodeType()) {

			case Node.ELEMENT_NODE:
				return true;
			default:
			}
		}
		return false;
	}

	public static Element firstChildNamed(Element parent, QualifiedName name) {
		return Stream2.first(findChildElements(parent, name));
	}

	/**
	 * UTF-8 is a charset every Java runtime must support, so the catch only satisfies the checked
	 * exception; for example "a b&c" becomes "a+b%26c".
	 */
	public static String urlEncode(String content) {
		try {
			return URLEncoder.encode(content, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new InternalError();
		}
	}

	/**
	 * Walks from the context element up through its ancestors and returns the prefix of the
	 * nearest matching xmlns:p declaration; substring(6) strips "xmlns:", so xmlns:p="urn:x"
	 * yields "p". A prefixed match on an element is returned even if a default declaration of the
	 * same URI appears on that element too; if none is found at any level, the method throws.
	 */
	public static String lookupPrefixFor(Element context, XmlNamespace namespace) {
		for (Element el = context; el != null; el = (Element) el
				.getParentNode()) {
			boolean defaultDeclared = false;
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (a.getName().equals("xmlns")
						&& a.getValue().equals(namespace.uri()))
					defaultDeclared = true;
				else if (a.getName().startsWith("xmlns:")
						&& a.getValue().equals(namespace.uri()))
					return a.getName().substring(6);

			}
			// the namespace is the default one here, so it needs no prefix
			if (defaultDeclared)
				return null;
		}
		throw new IllegalArgumentException("Undeclared prefix for namespace "
				+ namespace + " at element " + context);
	}

	/**
	 * Returns the value of the nearest xmlns attribute found while walking from the element up
	 * through its ancestors.
	 */
	public static QualifiedName defaultNamespace(Element element) {
		for (Element el = element; el != null; el = (Element) el
				.getParentNode()) {
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (a.getName().equals("xmlns"))
					return QualifiedName.valueOf(a.getValue());
			}
		}
		throw new IllegalArgumentException(
				"Undeclared default namespace for element " + element);
	}

	/**
	 * Walks the ancestors looking for an exact "xmlns:"+prefix attribute, and stops when the
	 * parent is no longer an element, such as the Document node.
	 */
	public static XmlNamespace namespaceForPrefix(Element context, String prefix) {

		String name = "xmlns:" + prefix;
		for (Element el = context; el != null;) {
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (a.getName().equals(name))
					return new XmlNamespace(a.getValue());
			}
			Node parent = el.getParentNode();
			el = parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent
					: null;
		}
		throw new IllegalArgumentException("Undeclared prefix " + prefix
				+ " for element " + context);
	}

	/**
	 * Gives the same result as firstChildNamed, but with a direct sibling loop and no iterable in
	 * between.
	 */
	public static Element firstChildElementNamed(Node parent, QualifiedName name) {
		Node child = parent.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& qualifiedNameOf((Element) child).equals(name))
				return (Element) child;
			child = child.getNextSibling();
		}
		return null;
	}

	public static Element createQualifiedElement(Document ownerDocument,
			QualifiedName qn) {
		// Without a namespace a plain element is created; otherwise the document's lookupPrefix is
		// asked for a prefix bound to the URI, and if there is none the element is put in the
		// namespace without a prefix.
		if (qn.namespaceUri() == null || "".equals(qn.namespaceUri()))
			return ownerDocument.createElement(qn.localName());

		String prefix = ownerDocument.lookupPrefix(qn.namespaceUri());
		if (prefix == null || prefix.length() == 0)
			return ownerDocument.createElementNS(qn.namespaceUri(), qn.localName());
		else
			return ownerDocument.createElementNS(qn.namespaceUri(), prefix + ":" + qn.localName());

	}

	public static Element parentElementOrNull(Node e) {
		Node p = e.getParentNode();
		return p == null || p.getNodeType() != Node.ELEMENT_NODE ? null : (Element) p;
	}

	/**
	 * The reference node is captured once before the loop, and each new node is inserted before
	 * it, so the nodes keep argument order right after self: for A,self,B and arguments X,Y the
	 * result is A,self,X,Y,B. When self is the last child the reference is null and insertBefore
	 * appends.
	 */
	public static void insertAfter(Node self, Node... newNodes) {
		if (newNodes == null || newNodes.length <= 0)
			return;

		Node parent = self.getParentNode();
		if (parent == null)
			throw new IllegalStateException("self has noparent");

		Node referenceNode = self.getNextSibling();

		for (Node newNode : newNodes)
			parent.insertBefore(newNode, referenceNode);
	}

	/**
	 * Each node goes directly before self, so argument order is kept: X,Y give X,Y,self.
	 */
	public static void insertBefore(Node self, Node... newNodes) {
		if (newNodes == null || newNodes.length <= 0)
			return;

		Node parent = self.getParentNode();
		if (parent == null)
			throw new IllegalStateException("self has noparent");

		for (Node newNode : newNodes)
			parent.insertBefore(newNode, self);
	}

	/**
	 * Children are collected into a list first because a removed node has no next sibling, which
	 * would end a loop that removes while it walks.
	 */
	public static void removeChildren(Node n) {
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
			nodes.add(child);
		for (Node node : nodes)
			n.removeChild(node);
	}

	public static Text createTextNode(Document doc, String value) {
		return doc.createTextNode(value);
	}

	public static Attr createStringAttribute(Document doc, QualifiedName qn,
			String value) {
		Attr attr = doc.createAttribute(qn.toString());
		attr.setValue(value);
		return attr;
	}

	public static Attr createIntAttribute(Document doc, QualifiedName qn,
			int value) {
		// The int is turned into its decimal string, so 42 becomes "42", then it goes through the
		// string path.
		return createStringAttribute(doc, qn, value + "");
	}

	public static Element deepCopy(Element node) {
		return (Element) node.cloneNode(true);
	}

	public static void removeAllAttributes(Element n) {
		/* the names are collected first because removing shrinks the live NodeMap */
		NamedNodeMap nnm = n.getAttributes();
		String[] nodeNames = new String[nnm.getLength()];
		for (int i = 0; i < nodeNames.length; i++)
			nodeNames[i] = nnm.item(i).getNodeName();
		for (int i = 0; i < nodeNames.length; i++)
			nnm.removeNamedItem(nodeNames[i]);
	}

	public static Iterable<Element> findDescendants(Element self,
			QualifiedName filter) {
		NodeList nl;
		// A null filter selects every descendant element with "*"; a filter without a namespace
		// uses the non-namespace tag lookup, and any other filter matches on namespace URI and
		// local name.
		if (filter == null)
			nl = self.getElementsByTagName("*");
		else if (filter.namespaceUri() == null || "".equals(filter.namespaceUri()))
			nl = self.getElementsByTagName(filter.toString());
		else
			nl = self.getElementsByTagNameNS(filter.namespaceUri(),
					filter.localName());

		return new ElementIterable(nl);

	}

	/**
	 * Copies the result into a list with self first, so the returned collection does not follow
	 * later changes to the tree.
	 */
	public static Iterable<Element> selfAndDescendants(Element self) {
		ArrayList<Element> nodes = new ArrayList<Element>();
		nodes.add(self);
		CollectionUtils.addAll(nodes, findDescendants(self, null));
		return nodes;
	}

	public static void appendAll(Node self, Node... newNodes) {
		if (newNodes == null || newNodes.length <= 0)
			return;

		// Attribute nodes cannot be appended as children, so they are set on self, which must then
		// be an Element; every other node is appended as the last child.
		for (int i = 0; i < newNodes.length; i++)
			if (newNodes[i].getNodeType() == Node.ATTRIBUTE_NODE)
				((Element) self).setAttributeNode((Attr) newNodes[i]);
			else
				self.appendChild(newNodes[i]);

	}

	public static void appendTextNodes(Node self, String... newNodes) {
		if (newNodes == null || newNodes.length <= 0)
			return;
		Document doc = self.getOwnerDocument();
		for (int i = 0; i < newNodes.length; i++)
			self.appendChild(createTextNode(doc, newNodes[i]));
	}

	/**
	 * Removes by qualified name from the attribute's current owner element.
	 */
	public static void removeAttribute2(Attr a) {
		Element owner = a.getOwnerElement();
		owner.removeAttribute(a.getName());
	}

	/**
	 * Empties the element of attributes and children; the element itself stays attached to its
	 * parent.
	 */
	public static void removeElement(Element e) {
		removeAllAttributes(e);
		removeChildren(e);
	}

	public static void detachNode(Node n) {
		Node p = n.getParentNode();
		if (p != null)
			p.removeChild(n);
	}

	public static Node importAndAppend(Node into, Node srcNode1) {
		// A Document has no owner document, so it is used directly; importNode with deep=true
		// copies the source subtree into this document, and the copy is appended and returned
		// while the source is left unchanged.
		Document ownerDocument = into instanceof Document ? (Document) into
				: into.getOwnerDocument();
		return into.appendChild(ownerDocument.importNode(srcNode1, true));
	}

	public static void insertAsFirstChild(Node body, Element child) {
		// Inserting before the current first child puts the new element first; with no child it
		// is simply appended.
		body.insertBefore(child, body.getFirstChild());
	}

	/**
	 * Serves as both the Iterable and its own iterator: iterator() builds a fresh instance
	 * starting from the list's first item, so the iterable can be walked many times, but an
	 * instance used directly is consumed once.
	 */
	public static class NodeIterable implements Iterable<Node>,
			Iterator<Node> {
		private Node nextNode;

		private NodeList nodes;

		public NodeIterable(NodeList nl) {
			nodes = nl;

			nextNode = (nl.getLength() > 0 ? nl.item(0) : null);
		}

		public Iterator<Node> iterator() {
			return new NodeIterable(nodes);
		}

		public boolean hasNext() {
			return nextNode != null;
		}

		public Node next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Node ret = nextNode;
			// Advances through next-sibling links rather than by list index.
			nextNode = nextNode.getNextSibling();
			return ret;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Works like NodeIterable but skips every node that is not an Element; for example, in "text,
	 * comment, element" the first call to next returns the element.
	 */
	public static class ElementIterable implements Iterable<Element>,
			Iterator<Element> {
		private Element nextElement;

		private NodeList nodes;

		public ElementIterable(NodeList nl) {
			nodes = nl;

			skipToElement(nl.getLength() > 0 ? nl.item(0) : null);
		}

		public Iterator<Element> iterator() {
			return new ElementIterable(nodes);
		}

		public boolean hasNext() {
			return nextElement != null;
		}

		public Element next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Element ret = nextElement;
			skipToElement(nextElement.getNextSibling());
			return ret;
		}

		/**
		 * Leaves nextElement null when no element remains, and hasNext relies on that to end the
		 * walk.
		 */
		private void skipToElement(Node n) {
			while (n != null && !(n instanceof Element))
				n = n.getNextSibling();
			nextElement = (Element) n;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Iterates by index over the map as it stands at each call, so removing attributes while
	 * iterating shifts the remaining entries; each call to iterator() starts again at index 0.
	 */
	public static class AttributeIterable implements Iterable<Attr>,
			Iterator<Attr> {
		private NamedNodeMap attributes;

		private int index;

		public AttributeIterable(NamedNodeMap attributes) {
			this.attributes = attributes;
		}

		public Iterator<Attr> iterator() {
			return new AttributeIterable(attributes);
		}

		public boolean hasNext() {
			return index < attributes.getLength();
		}

		public Attr next() {
			if (!hasNext())
				throw new NoSuchElementException();
			return (Attr) attributes.item(index++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
