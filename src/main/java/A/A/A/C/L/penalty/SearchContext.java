package A.A.A.C.L.penalty;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;

/**
 * Context container for search algorithm configuration.
 * 
 * <p>SearchContext groups the data and dependencies needed for search
 * execution.</p>
 * 
 * <p><strong>Contained data:</strong></p>
 * <ul>
 * <li>Graph - Graph data structure with nodes and edges</li>
 * <li>CollisionIndex - Spatial indexing for collision detection</li>
 * <li>Settings - Search configuration parameters</li>
 * </ul>
 */
public class SearchContext {
    /**
     * Graph being searched.
     */
    private final Graph graph;
    /**
     * Spatial index for collision detection and spatial queries.
     */
    private final CollisionIndex model;
    /**
     * Search configuration parameters.
     */
    private final Settings config;
    /**
     * Attribute map of the graph holding the "VISITED" list, if the graph provides one.
     */
    AttributeMap visitedCache;
    /**
     * Timestamp when search started for time budget tracking.
     */
    private long startTime;
    /**
     * The routes registered for the edges of this search, made on first use.
     */
    private PathCache pathCache;

    /**
     * Constructs a new SearchContext with the specified configuration.
     * 
     * @param Graph Graph containing nodes and edges
     * @param Model CollisionIndex for spatial operations and collision detection
     * @param Config Settings controlling search behavior
     */
    public SearchContext( Graph Graph , CollisionIndex Model , Settings Config) {
        // visitedCache is set only when the graph's SEARCH_STATE data is an AttributeMap;
        // otherwise it stays null and callers must check for that.
        this.graph = Graph;
        
        // Use the graph's data only if it is an AttributeMap
        Reader attributes = Graph.getDataProvider(DataKeys.SEARCH_STATE);
        if (attributes instanceof AttributeMap) {
            this.visitedCache = (AttributeMap) attributes;
            // Initialize "VISITED" property if not present
            if (this.visitedCache.get("VISITED") == null) {
                // An existing "VISITED" list is kept, so several contexts built on the same graph
                // share one list.
                this.visitedCache.set("VISITED", new ArrayList());
            }
        }
        
        // Neither argument is checked for null; a null config fails later in remainingTime and
        // getEngine.
        this.model = Model;
        this.config = Config;
    }

    /**
     * Returns the graph containing nodes and edges.
     * 
     * @return Graph instance
     */
    public Graph getGraph() {
        return graph;
    }
    /**
     * Returns the spatial model for collision detection.
     * 
     * @return CollisionIndex instance
     */
    public CollisionIndex getModel() {
        return model;
    }
    /**
     * Returns the search configuration settings.
     * 
     * @return Settings instance with search parameters
     */
    public Settings getConfig() {
        return config;
    }

    /**
     * Sets the search start time for time budget tracking.
     * 
     * @param startTime Timestamp in milliseconds when search started
     */
    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns remaining time in search budget.
     * 
     * @return Milliseconds remaining, or 0 if time expired
     */
    public long remainingTime() {
        // startTime stays 0 until setStartTime is called, so before that the elapsed time covers
        // the whole epoch. Example: a limit of 5000 with 1200 elapsed gives 3800; 7000 elapsed
        // gives 0 because of the max.
        long elapsed = System.currentTimeMillis() - startTime;
        return Math.max(0L, config.getTimeLimit() - elapsed);
    }

    /**
     * Finds the paths of the given edge with the engine.
     * 
     * @param Edge Edge for which paths need to be found.
     * @return ClosedSet returned by the engine.
     */
    ClosedSet findPaths(Edge Edge) {
        // Looks the engine up from the settings on each call rather than caching it.
        return getEngine().getOrCreateHandler(Edge);
    }

    /**
     * Returns the engine of the settings.
     * 
     * @return Engine instance
     */
    Engine getEngine() {
        return config.getEngine();
    }

    /**
     * The routes registered for the edges of this search.
     */
    PathCache getPathCache() {
        if (pathCache == null) {
            pathCache = new PathCache(this);
        }
        return pathCache;
    }
}
