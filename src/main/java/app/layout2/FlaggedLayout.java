/*
 * Runs a GraphCache over the graph in prepare and passes it the reversed flag each time. When
 * enabled is set, a provider that returns zero EdgeType values for every element is registered
 * under EdgeType.KEY only around the cache's apply call. It is removed right after that call.
 */
package app.layout2;

import app.graph2.DefaultReader;
import app.layout.EdgeType;
import app.layout.Graph;

class FlaggedLayout extends AbstractGraphCopier
{
    private GraphCache cache;
    private boolean enabled;
    private boolean reversed;
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReversed() {
        return this.reversed;
    }
    
    public void setReversed(final boolean reversed) {
        this.reversed = reversed;
    }
    
    public FlaggedLayout() {
        super();
        this.cache = new GraphCache();
    }
    
    void setCacheScale(final double scale) {
        this.cache.setScale(scale);
    }
    
    GraphCache getCache() {
        return this.cache;
    }
    
    @Override
    protected void prepare(final Graph graph) {
        if (this.enabled) {
            this.addHook(graph);
        }
        // The flag is passed on every prepare, so setReversed takes effect on the next run rather
        // than at once.
        this.cache.setReversed(this.reversed);
        this.cache.apply(graph);
        if (this.enabled) {
            this.removeHook(graph);
        }
    }
    
    private void addHook(final Graph graph) {
        graph.addDataProvider(EdgeType.KEY, new ZeroValueTransform());
    }
    
    private void removeHook(final Graph graph) {
        graph.removeDataProvider(EdgeType.KEY);
    }
    
    // Reports the zero value for every element.
    private static final class ZeroValueTransform extends DefaultReader
    {
        @Override
        public Object read(final Object v) {
            return EdgeType.create(0.0d, 0.0d, 0.0d, 0.0d);
        }
    }
}
