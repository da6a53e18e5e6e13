package app.bus.routing;

import app.binding.Component2;
import app.binding.Node2;
import app.binding.KeyValueAccess;
import app.graph2.TypeKey;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeLabel;
import app.layout.EntryList;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Eigenschaften für Verbinder.
 */
public class ConnectorProperties extends Bindings {
	
	/**
	 * All four holders stay null until their getter first creates them. configure reads the fields
	 * directly, so any holder never fetched or set reaches the binding calls as null.
	 */
	private EntryList<Component2> nodeProperties;
	private EntryList<Node2> edgeProperties;
	
	private CapacityMap<Component2, EdgeLabel> nodeStyles;
	private CapacityMap<Component2, EdgeLabel> edgeStyles;

	/**
	 * Initializes a EntryList.
	 * 
	 * @param list List that should be initialized
	 * @param defaultKey Default value of Flag
	 * @return The initialized List
	 */
	private static EntryList<Component2> initNodeProperties( EntryList<Component2> list, TypeKey<Boolean> defaultKey )
	{
		// Sets the flag on the list passed in and returns that same instance.
		list.setFlag( defaultKey );
		return list;
	}
	
	/**
	 * Return an EntryList that stores stores values for filtering element list.
	 * 
	 * @return An EntryList for Nodes
	 */
	public final @Nonnull EntryList<Component2> getNodeProperties() 
	{
		if( nodeProperties != null )
			return nodeProperties;
		EntryList<Component2> list = new EntryList<Component2>();
		// The node list is flagged with FilterMode.affectedEdgesKey, and configure binds it under
		// that same key. Keep the two in step.
		nodeProperties = initNodeProperties( list, FilterMode.affectedEdgesKey );
		return nodeProperties;
	}
	
		
	/**
	 * Sets the EntryList which stores values for filtering element list.
	 * 
	 * @param properties List that should be set
	 */
	public final void setNodeProperties( @Nonnull EntryList<Component2> properties )
	{
		// Replaces the whole list. Filters, predicates and elements added to the previous list are
		// not carried over.
		nodeProperties = properties;
	}
	
	/**
	 * Adds a filter for a EntryList that stores stores values for filtering element list.
	 * 
	 * @param filter Filer that should be added
	 */
	public final void addNodeFilter( @Nullable KeyValueAccess<Component2, Boolean> filter )
	{
		// Every add method goes through the getter, so the first add creates the list.
		getNodeProperties().setMatcher( filter );
	}
	
	/**
	 * Adds a the supplier for a EntryList that stores stores values for filtering
	 * element list.
	 * 
	 * @param predicate Supplier to add
	 */
	public final void addNodePredicate( @Nullable Predicate<Component2> predicate )
	{
		getNodeProperties().setPredicate( predicate );
	}
	
	/**
	 * Adds a EntryList that stores stores values for filtering element lists
	 * 
	 * @param list Iterable to add
	 */
	public final void addNodes( @Nullable Iterable<Component2> list )
	{
		getNodeProperties().setIterable( list );
	}
	
	/**
	 * Bindet eine Node an eine Property
	 * 
	 * @param node Node to add
	 */
	public final void addNode(@Nullable Component2 node )
	{
		getNodeProperties().setItem( node );
	}
	
	/**
	 * Initializes a EntryList.
	 * 
	 * @param list List that should be initialized
	 * @param defaultKey Default value for flag
	 * @return Initialized list
	 */
	private static EntryList<Node2> initEdgeProperties(EntryList<Node2> list, TypeKey<Boolean> defaultKey )
	{
		// Sets the flag on the list passed in and returns that same instance.
		list.setFlag( defaultKey );
		return list;
	}
	
	/**
	 * Returns the EntryList which stores values for filtering element list.
	 * 
	 * @return List that is get
	 */
	public final @Nonnull EntryList<Node2> getEdgeProperties()
	{
		if( edgeProperties != null )
			return edgeProperties;
		EntryList<Node2> list = new EntryList<>();
		// The edge list is flagged with FilterMode.affectedNodesKey, and configure binds it under
		// that same key. Keep the two in step.
		edgeProperties = initEdgeProperties( list, FilterMode.affectedNodesKey );
		return edgeProperties;
	}
	
	/**
	 * Store a EntryList which stores values for filtering element list.
	 * 
	 * @param properties List that should be stored
	 */
	public final void setEdgeProperties( @Nonnull EntryList<Node2> properties )
	{
		// Replaces the whole list. Filters, predicates and elements added to the previous list are
		// not carried over.
		edgeProperties = properties;
	}
	
	/**
	 * Adds a Filter which stores values for filtering element list.
	 * 
	 * @param filter Filter that should be added
	 */
	public final void addEdgeFilter( @Nullable KeyValueAccess<Node2, Boolean> filter )
	{
		getEdgeProperties().setMatcher( filter );
	}
	
	/**
	 * Adds a Supplier for a EntryList that stores values for filtering element list
	 * 
	 * @param predicate Supplier to add
	 */
	public final void addEdgePredicate( @Nullable Predicate<Node2> predicate )
	{
		getEdgeProperties().setPredicate( predicate );
	}
	
	/**
	 * Adds a EntryList to an EntryList that stores values for filtering an element list.
	 * 
	 * @param list List to add
	 */
	public final void addEdges( @Nullable Iterable<Node2> list )
	{
		getEdgeProperties().setIterable( list );
	}
	
	/**
	 * Add a Element to an Entry List.
	 * 
	 * @param edge Edge to add
	 */
	public final void addEdge( @Nullable Node2 edge )
	{
		getEdgeProperties().setItem( edge );
	}
	
	/**
	 * Gibt die CapacityMap zurück mit einer Default Zuordung zu <code>EdgeLabel.class</code>.
	 * In dieser wird die Zuordnung von Knoten und Knoten Label gespeichert.
	 * 
	 * @return Zuordnungs Map
	 */
	public final @Nonnull CapacityMap<Component2, EdgeLabel> getNodeStyles()
	{
		if( nodeStyles != null )
			return nodeStyles;
		
		// Created on first use with EdgeLabel.class as its value type. setNodeStyles replaces it
		// wholesale.
		nodeStyles = new CapacityMap<Component2, EdgeLabel>( EdgeLabel.class );
		return nodeStyles;

	}
	
	
	/**
	 * Überschreibt die aktuelle Zuordnung von Knoten und Knoten Label
	 * 
	 * @param labels
	 *            Zu speichernde Zuordnung von Knoten und Knoten Label
	 */
	public final void setNodeStyles( @Nonnull CapacityMap<Component2, EdgeLabel> labels )
	{
		nodeStyles = labels;
	}
	
	/**
	 * Setzt einen Übersetzer für einen Knoten zu einem Knoten Label im aktuellen Objekt überschreiben.
	 * 
	 * @param function
	 *            Zu verwendender Übersetzer
	 */
	public final void setNodeStyleFunction( @Nullable Function<Component2, ? extends EdgeLabel> function)
	{
		// The cast only drops the wildcard; the function still returns EdgeLabel subtypes.
		getNodeStyles().setFunction( (Function<Component2, EdgeLabel>)function );
	}
	
	/**
	 * Ordnet die Werte dieses Übersetzers als Knoten Label zu den ihnen entsprechenden Knoten zu.
	 * 
	 * @param map
	 *            Zu verwendene Zuordnung
	 */
	public final void setNodeStyleFilter( @Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map )
	{
		getNodeStyles().setMapper( (KeyValueAccess<Component2, EdgeLabel>)map );
	}
	
	
	/**
	 * Ordnet Daten einem Knoten Value zu
	 * 
	 * @param label
	 *            Zuordnung von Daten zum Knoten
	 */
	public final void addNodeStyle( @Nullable EdgeLabel label )
	{
		getNodeStyles().setValue( label );
	}
	
	/**
	 * Speichert eine Zuordnung von Knoten und Knoten Label
	 * 
	 * @param map
	 *            Zu verwendende Zuordnung zwischen Knoten und Knoten Label
	 */
	public final void setNodeStyleMap( @Nullable Map<Component2, ? extends EdgeLabel> map )
	{
		// The map is handed over as given, null included.
		getNodeStyles().setMap( (Map<Component2, EdgeLabel>)map );
	}
	
	
	/**
	 * Gibt die Map zurück, die den Knoten eine Art und Weise zuordnet, wie gezeichnet werden muss.
	 * 
	 * @return Zuordnungs Map
	 */
	public final @Nonnull CapacityMap<Component2, EdgeLabel> getEdgeStyles()
	{
		if( edgeStyles != null )
			return edgeStyles;
		
		// Created on first use with EdgeLabel.class as its value type. Like the node styles, it is
		// keyed by Component2.
		edgeStyles = new CapacityMap<Component2, EdgeLabel>( EdgeLabel.class );
		return edgeStyles;

	}
	
	
	/**
	 * Überschreibt die aktuelle Zuordnung von Knoten und Knoten Label
	 * 
	 * @param labels
	 *            Zu speichernde Zuordnung von Knoten und Knoten Label
	 */
	public final void setEdgeStyles( @Nonnull CapacityMap<Component2, EdgeLabel> labels )
	{
		edgeStyles = labels;
	}
	
	/**
	 * Setzt einen Übersetzer für einen Knoten zu einem Knoten Label im aktuellen Objekt überschreiben.
	 * 
	 * @param function
	 *            Zu verwendender Übersetzer
	 */
	public final void setEdgeStyleFunction( @Nullable Function<Component2, ? extends EdgeLabel> function)
	{
		// The cast only drops the wildcard; the function still returns EdgeLabel subtypes.
		getEdgeStyles().setFunction( (Function<Component2, EdgeLabel>)function );
	}
	
	/**
	 * Ordnet die Werte dieses Übersetzers als Knoten Label zu den ihnen entsprechenden Knoten zu.
	 * 
	 * @param map
	 *            Zu verwendene Zuordnung
	 */
	public final void setEdgeStyleFilter( @Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map )
	{
		getEdgeStyles().setMapper( (KeyValueAccess<Component2, EdgeLabel>)map );
	}
	
	
	/**
	 * Ordnet Daten einem Knoten Value zu
	 * 
	 * @param label
	 *            Zuordnung von Daten zum Knoten
	 */
	public final void addEdgeStyle( @Nullable EdgeLabel label )
	{
		getEdgeStyles().setValue( label );
	}
	
	/**
	 * Speichert eine Zuordnung von Knoten und Knoten Label
	 * 
	 * @param map
	 *            Zu verwendende Zuordnung zwischen Knoten und Knoten Label
	 */
	public final void setEdgeStyleMap( @Nullable Map<Component2, ? extends EdgeLabel> map )
	{
		// The map is handed over as given, null included.
		getEdgeStyles().setMap( (Map<Component2, EdgeLabel>)map );
	}
	
	
	
	
	/**
	 * Bindet alle Dynamic Property Zurordnungen
	 * 
	 * @see app.layout.Bindings#configure(Output,
	 *      app.layout.LayoutAlgorithm, app.layout.NodeCopier)
	 */
	@Override
	@Deprecated
	@Marker
	protected void configure( Output g, Layouter layouter, NodeCopier copier )
	{		
		// bind Nodes and Edges
		bindWithDefault( g, FilterMode.affectedEdgesKey, nodeProperties );
		// Each list is bound under the same key that its getter sets as its flag.
		bindWithDefault( g, FilterMode.affectedNodesKey, edgeProperties );
		
		bindMapping( g, Keys.SOURCE_PORT_CONSTRAINT_KEY, nodeStyles );
		bindMapping( g, Keys.TARGET_PORT_CONSTRAINT_KEY, edgeStyles );
		
	}
}
