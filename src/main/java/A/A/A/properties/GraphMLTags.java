/*
 * Gathers GraphML element and attribute names, plus the names of extension data keys, as string
 * constants shared within this package. The private constructor leaves the class usable only as a
 * constant holder.
 */
package A.A.A.properties;

final class GraphMLTags
{
	/**
	 * Names of the core GraphML elements, along with the KeyMetadata and default element names.
	 */
	public static final String GRAPHML = "graphml"; //$NON-NLS-1$
	public static final String GRAPH = "graph"; //$NON-NLS-1$
	public static final String EDGE = "edge"; //$NON-NLS-1$
	public static final String NODE = "node"; //$NON-NLS-1$
	public static final String PORT = "port"; //$NON-NLS-1$
	public static final String KEY = "key"; //$NON-NLS-1$
	public static final String DATA = "data"; //$NON-NLS-1$
	public static final String KEY_METADATA = "KeyMetadata"; //$NON-NLS-1$
	public static final String DEFAULT = "default";

	/**
	 * Attribute names for element ids, edge endpoints, the ports at each endpoint, and the name
	 * attribute.
	 */
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String SOURCE = "source"; //$NON-NLS-1$
	public static final String TARGET = "target"; //$NON-NLS-1$
	public static final String SOURCE_PORT = "sourceport"; //$NON-NLS-1$
	public static final String TARGET_PORT = "targetport"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$

	/**
	 * Attributes of a key element: its declared value type, name, URI and the element kind it
	 * applies to.
	 */
	public static final String ATTR_TYPE = "attr.type"; //$NON-NLS-1$
	public static final String ATTR_NAME = "attr.name"; //$NON-NLS-1$
	public static final String ATTR_URI = "attr.uri"; //$NON-NLS-1$
	public static final String FOR = "for"; //$NON-NLS-1$

	/**
	 * Names of the data keys for node, edge and port geometry, style and labels, plus graph
	 * settings, user tags, edge references and port location parameters.
	 */
	public static final String NODE_GEOMETRY = "NodeGeometry"; //$NON-NLS-1$
	public static final String NODE_STYLE = "NodeStyle"; //$NON-NLS-1$
	public static final String GRAPH_SETTINGS = "GraphSettings"; //$NON-NLS-1$
	public static final String USER_TAGS = "UserTags"; //$NON-NLS-1$
	public static final String NODE_LABELS = "NodeLabels"; //$NON-NLS-1$
	public static final String EDGE_STYLE = "EdgeStyle"; //$NON-NLS-1$
	public static final String PORT_STYLE = "PortStyle"; //$NON-NLS-1$
	public static final String PORT_LABELS = "PortLabels"; //$NON-NLS-1$
	public static final String EDGE_LABELS = "EdgeLabels"; //$NON-NLS-1$
	public static final String EDGE_GEOMETRY = "EdgeGeometry"; //$NON-NLS-1$
	public static final String EDGE_REFERENCE = "EdgeReference"; //$NON-NLS-1$
	public static final String PORT_LOCATION_PARAMETER = "PortLocationParameter"; //$NON-NLS-1$

	private GraphMLTags()
	{
	}
}
