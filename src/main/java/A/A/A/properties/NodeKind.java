package A.A.A.properties;

import app.util.Marker;

/**
 * The kinds of XML nodes.
 */
@Deprecated
 @Marker
public enum NodeKind {
	/**
	 * An Element node, may have attributes and children.
	 */
	ELEMENT,
	/**
	 * An Attribute node.
	 */
	ATTRIBUTE,
	/**
	 * A Text node.
	 */
	TEXT,
	/**
	 * A Cdata section.
	 */
	CDATA,
	/**
	 * An entity reference.
	 */
	ENTITY_REFERENCE,
	/**
	 * An entity definition.
	 */
	ENTITY,
	/**
	 * A Processing instruction.
	 */
	PROCESSING_INSTRUCTION,
	/**
	 * A comment node.
	 */
	COMMENT,
	/**
	 * A document node.
	 */
	DOCUMENT,
	/**
	 * An xml dtd header.
	 */
	DOCUMENT_TYPE,
	/**
	 * A document fragment.
	 */
	DOCUMENT_FRAGMENT,
	/**
	 * A notation definition.
	 */
	NOTATION,
	/**
	 * Insignificant whitespace.
	 */
	WHITESPACE,
	/**
	 * Significant whitespace.
	 */
	SIGNIFICANT_WHITESPACE
}
