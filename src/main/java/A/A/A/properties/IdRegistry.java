/*
 * Records the names given to graphs, nodes, components and endpoints as they are written, and
 * keeps each mapping in both directions so names can be resolved back to items. An endpoint is
 * resolved through its owner: the owner's name is looked up in the node table, then the port's
 * name is looked up in that owner's own table. decorate wraps another name provider so recorded
 * names win, and the wrapped provider is asked only about items not yet recorded.
 */
package A.A.A.properties;

import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.util.Holder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class IdRegistry implements ValueWriter, ElementLookup
{
    private final HashMap<Graph, String> graphNames;
    private final HashMap<Node2, String> nodeNames;
    private final HashMap<Component2, String> componentNames;
    private final HashMap<Endpoint2, String> endpointNames;
    private final HashMap<String, Graph> nameToGraph;
    private final HashMap<String, Node2> nameToNode;
    private final HashMap<String, Component2> nameToComponent;
    /**
     * Per-owner tables of endpoint names, so the same endpoint name can appear under different
     * owners without clashing; there is no single name-to-endpoint table.
     */
    private final HashMap<Endpoint, HashMap<String, Endpoint2>> portsByOwner;
    
    public IdRegistry() {
        this.graphNames = new HashMap<Graph, String>();
        this.nodeNames = new HashMap<Node2, String>();
        this.componentNames = new HashMap<Component2, String>();
        this.endpointNames = new HashMap<Endpoint2, String>();
        this.nameToGraph = new HashMap<String, Graph>();
        this.nameToNode = new HashMap<String, Node2>();
        this.nameToComponent = new HashMap<String, Component2>();
        this.portsByOwner = new HashMap<Endpoint, HashMap<String, Endpoint2>>();
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it are seen by decorated providers
     * but do not update the reverse table.
     */
    @Nonnull
    public final Map<Graph, String> getGraphNames() {
        return this.graphNames;
    }
    
    @Nonnull
    public final Map<Node2, String> getNodeNames() {
        return this.nodeNames;
    }
    
    @Nonnull
    public final Map<Component2, String> getComponentNames() {
        return this.componentNames;
    }
    
    @Nonnull
    public final Map<Endpoint2, String> getEndpointNames() {
        return this.endpointNames;
    }
    
    @Override
    public final void write(final SerializationContext context, final Graph key, final String s) {
        // Writing a second name for the same graph replaces its forward entry but leaves the old
        // name in the reverse table, still pointing at it; a name reused for another graph then
        // resolves to the newer graph.
        this.graphNames.put(key, s);
        this.nameToGraph.put(s, key);
    }
    
    @Override
    public final void write(final SerializationContext context, final Node2 key, final String s) {
        this.nodeNames.put(key, s);
        this.nameToNode.put(s, key);
    }
    
    @Override
    public final void write(final SerializationContext context, final Component2 key, final String s) {
        this.componentNames.put(key, s);
        this.nameToComponent.put(s, key);
    }
    
    @Override
    public final void write(final SerializationContext context, final Endpoint2 key, final String s) {
        this.endpointNames.put(key, s);
        final Holder<HashMap<String, Endpoint2>> holder = new Holder<HashMap<String, Endpoint2>>();
        // When the lookup reports no table for this owner, an empty one is created and stored
        // before the name is added.
        if (!MapUtils.lookup(this.portsByOwner, key.getOwner(), holder)) {
            holder.value = new HashMap<String, Endpoint2>();
            this.portsByOwner.put(key.getOwner(), holder.value);
        }
        holder.value.put(s, key);
    }
    
    @Nonnull
    public final IdProvider decorate(@Nonnull final IdProvider delegate) {
        return new DelegatingIdProvider(this, delegate);
    }
    
    @Override
    public final Node2 findNodeLabel(final SerializationContext context, final String s) {
        return this.nameToNode.get(s);
    }
    
    @Override
    public final Graph findStyle(final SerializationContext context, final String s) {
        return this.nameToGraph.get(s);
    }
    
    @Override
    public final Endpoint2 findPort(final SerializationContext context, final String s, final String s2) {
        // The first name is resolved through the node table to an owner, whose table then maps the
        // second name to the port; an unknown port name, or an owner with no recorded ports,
        // yields null.
        final HashMap<String, Endpoint2> ports = this.portsByOwner.get(this.findNodeLabel(context, s));
        return ports == null ? null : ports.get(s2);
    }
    
    @Override
    public final Component2 findGeometry(final SerializationContext context, final String s) {
        return this.nameToComponent.get(s);
    }
    
    /**
     * Name provider that answers from the registry's forward tables and falls back to the wrapped
     * provider; names obtained from the fallback are returned but not recorded.
     */
    private static class DelegatingIdProvider implements IdProvider
    {
        private final IdRegistry registry;
        private final IdProvider delegate;
        
        DelegatingIdProvider(final IdRegistry registry, final IdProvider delegate) {
            super();
            this.registry = registry;
            this.delegate = delegate;
        }
        
        @Override
        public final String nameFor(final ViewContext context, final Graph key) {
            final Holder<String> holder = new Holder<String>();
            // For example, a graph written under a name gets that name back here even if the
            // delegate would produce a different one.
            if (!MapUtils.lookup(this.registry.graphNames, key, holder)) {
                holder.value = this.delegate.nameFor(context, key);
            }
            return holder.value;
        }
        
        @Override
        public final String nameFor(final ViewContext context, final Node2 key) {
            final Holder<String> holder = new Holder<String>();
            if (!MapUtils.lookup(this.registry.nodeNames, key, holder)) {
                holder.value = this.delegate.nameFor(context, key);
            }
            return holder.value;
        }
        
        @Override
        public final String nameFor(final ViewContext context, final Component2 key) {
            final Holder<String> holder = new Holder<String>();
            if (!MapUtils.lookup(this.registry.componentNames, key, holder)) {
                holder.value = this.delegate.nameFor(context, key);
            }
            return holder.value;
        }
        
        @Override
        public final String nameFor(final ViewContext context, final Endpoint2 key) {
            final Holder<String> holder = new Holder<String>();
            if (!MapUtils.lookup(this.registry.endpointNames, key, holder)) {
                holder.value = this.delegate.nameFor(context, key);
            }
            return holder.value;
        }
    }
}
