/*
 * Wraps another reference resolver so that nodes, edges and ports created during deserialization
 * receive the folding view state stored in the context's creation properties. Each resolve method
 * reads its entry (NodeViewState, EdgeViewState or PortViewState) and temporarily installs a
 * decorating phase processor, edge router or expanded predicate on the folding manager. It then
 * delegates the actual creation, applies any state the callbacks did not already apply, and
 * restores the previous setting in a finally block. When creation properties or a folding manager
 * are missing, calls go straight to the delegate; for edges and ports this also happens when no
 * stored state exists.
 */
package A.A.A.properties;

import app.geometry.Geometry;
import app.geometry.PointUtils;
import app.util.NullSafeSet;
import app.util.Stream2;
import app.binding.AbstractOwnedStyle;
import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.ConnectionPair;
import app.binding.FoldingManager;
import app.binding.EdgeRouter;
import app.binding.ElementConnector;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphEditorContext;
import app.binding.GraphNode;
import app.binding.Node2;
import app.binding.PhaseProcessor;
import app.binding.ViewState;
import app.binding.NodeViewState;
import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayFactory;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * <code>ReferenceResolver</code> that reads the view state decoration information from the attached
 * creation properties and updates the deserialized nodes, edges and ports accordingly.
 */
class ViewStateDecorator
        implements ReferenceResolver
{
  /**
   * Performs the actual creation. This class only adjusts folding state around its calls.
   */
  private final ReferenceResolver delegate;

  public ViewStateDecorator( @Nonnull ReferenceResolver delegate ) {
    this.delegate = delegate;
  }

  @Override
  public final Node2 resolveNode( SerializationContext context ) {
    final CreationProperties creationProperties = context.lookup(CreationProperties.class);
    if (creationProperties != null)
    {
      // A value that is not a FolderNodeState, including null, gives a null state. That path still
      // installs the expanded predicate but skips the updater.
      final Object nodeViewState = creationProperties.get("NodeViewState");
      final FolderNodeState viewState = nodeViewState instanceof FolderNodeState ? (FolderNodeState) nodeViewState : null;
      final FoldingManager viewTree = getViewTree(context);
      if (viewTree != null) {
        // Only an explicit Boolean.FALSE collapses the node. A missing entry (null) or any other
        // value gives expanded = true.
        final boolean expanded = !Boolean.FALSE.equals(creationProperties.get("Expanded"));

        // The current predicate is saved so that the outer finally restores it on every return or
        // exception.
        final Predicate filter = viewTree.getExpandedPredicate();
        try {
          if (viewState != null) {
            // Saved so that the inner finally can reinstall it. The updater forwards the apply
            // phase to it.
            final PhaseProcessor delegeteHandler = viewTree.getPhaseProcessor();
            NodeStyleUpdater updater = new NodeStyleUpdater(delegeteHandler, viewState);
            // While installed, the updater records through its flags which callbacks were reached
            // during the delegate's resolution.
            viewTree.setPhaseProcessor(updater);
            // Every node tested during this resolution gets the same expanded flag taken from the
            // creation properties.
            viewTree.setExpandedPredicate(new Predicate<Node2>() {
              @Override
              public boolean test(Node2 n) {
                return expanded;
              }
            });
            try {
              final Node2 result = delegate.resolveNode(context);
              // If the styleNode callback never ran, the stored state and expanded flag are
              // applied here so that they are not lost.
              if(!updater.labelsUpdated) {
                NodeStyleUpdater.applyNodeStyle(viewTree, viewState, viewTree.getGraph(), result);
                viewTree.setExpanded(result, expanded);
              }
              // finishNode is called here only when the apply callback was not reached during
              // resolution.
              if (!updater.stylesUpdated) {
                viewTree.finishNode(result);
              }
              return result;
            } finally {
              viewTree.setPhaseProcessor(delegeteHandler);
            }
          } else {
            viewTree.setExpandedPredicate(new Predicate<Node2>() {
              @Override
              public boolean test(Node2 n) {
                return expanded;
              }
            });
            return delegate.resolveNode(context);
          }
        }
        finally {
          viewTree.setExpandedPredicate(filter);
        }
      }
    }
    // Reached when creation properties or the folding manager are absent.
    return delegate.resolveNode(context);
  }

  /**
   * Returns the view tree that is stored in the context under <code>FoldingKeys.VIEW_TREE_KEY</code>.
   */
  private FoldingManager getViewTree(SerializationContext context)
  {
    // Each caller treats a null result as having no folding manager and delegates unchanged.
    return context.<FoldingManager>getProperty(FoldingKeys.VIEW_TREE_KEY);
  }

  @Override
  public final Component2 resolveEdge( SerializationContext context, Node2 source, Endpoint2 sourcePort, Node2 target, Endpoint2 targetPort ) {
    final CreationProperties creationProperties = context.lookup(CreationProperties.class);
    if (creationProperties != null)
    {
      final Object edgeViewStates = creationProperties.get("EdgeViewState");
      @SuppressWarnings("unchecked")
      final List<Map.Entry<ConnectionPair, FoldingEdgeState>> viewStates = (List<Map.Entry<ConnectionPair, FoldingEdgeState>>) (edgeViewStates instanceof List ? edgeViewStates : null);

      final FoldingManager viewTree = getViewTree(context);
      // An empty list also passes straight to the delegate.
      if (viewStates != null && viewTree != null && viewStates.size()>0)
      {
        EdgeRouter delegeteRouter = viewTree.getEdgeRouter();
        // The decorator holds this same list and removes each state it uses in arrangeEdgesCloned.
        // The loop below therefore sees only the states the router did not consume.
        EdgeStyleDecorator router = new EdgeStyleDecorator(delegeteRouter, viewStates);
        // install the decorator as edge router while the edge is resolved
        viewTree.setEdgeRouter( router );
        try {
          Component2 result = delegate.resolveEdge(context, source, sourcePort, target, targetPort);

          for(final Map.Entry<ConnectionPair, FoldingEdgeState> viewState : viewStates)
          {
            // Rebuilds the key around the newly created edge, keeping the stored source, target
            // and bound flags.
            ConnectionPair newKey = new ConnectionPair(result, viewState.getKey().getSource(), viewState.getKey().isSourceBound(), viewState.getKey().getTarget(), viewState.getKey().isTargetBound());
            // Each remaining state is applied to the edge state that createEdgeState returns for
            // the new key.
            EdgeStyleDecorator.applyEdgeStyles(viewTree.createEdgeState(newKey, null, null), viewState.getValue(), newKey, viewTree);
          }

          // finish the edge here if the router was never invoked
          if(!router.wasUpdated) {
            viewTree.finishEdge(result);
          }

          return result;
        }
        finally {
          // Reinstalls the original router even when the delegate throws.
          viewTree.setEdgeRouter(delegeteRouter);
        }
      }
    }
    return delegate.resolveEdge(context, source, sourcePort, target, targetPort);
  }

  @Override
  public final Endpoint2 resolveEndpoint( SerializationContext context, Endpoint port ) {
    final CreationProperties creationProperties = context.lookup(CreationProperties.class);
    if (creationProperties != null)
    {
      final Object portViewStateValue = creationProperties.get("PortViewState");
      final Endpoint2 portViewState = portViewStateValue instanceof Endpoint2 ? (Endpoint2) portViewStateValue : null;
      final FoldingManager viewTree = getViewTree(context);

      if (portViewState != null && viewTree != null)
      {
        PhaseProcessor delegeteHandler = viewTree.getPhaseProcessor();
        // The owner handed to the updater is the port object itself, cast to Node2.
        Node2 owner = (Node2)port;
        // Holds the bindings known before resolution. The updater treats a binding absent from
        // this set as the new port.
        NullSafeSet<Endpoint2> endpoints = new NullSafeSet<>(port.getBindings());
        viewTree.setPhaseProcessor(new PortStyleUpdater(delegeteHandler, owner, endpoints, portViewState));
        try {
          final Endpoint2 result = delegate.resolveEndpoint(context, port);
          // Applies the stored state to the returned port's style entry after the delegate
          // finishes, whether or not the updater already did.
          PortStyleUpdater.applyPortStyle(viewTree.getViewState(owner).getStyleFor(result) , owner, portViewState);
          return result;
        } finally {
          viewTree.setPhaseProcessor(delegeteHandler);
        }
      }
    }
    return delegate.resolveEndpoint(context, port);
  }

  /**
   * Phase processor that applies the stored port view state to the first port of the owner
   * that was not present before the port was resolved.
   */
  private static final class PortStyleUpdater implements PhaseProcessor {
    private final PhaseProcessor parentHandler;
    private final Node2 nodeState;
    private final NullSafeSet<Endpoint2> allowedPorts;
    /**
     * Stored port state. It is set to null after the first matching apply call, so later calls
     * only forward.
     */
    private Endpoint2 port;

    public PortStyleUpdater(PhaseProcessor parent, Node2 viewState, NullSafeSet<Endpoint2> ports, Endpoint2 portViewState)
    {
      parentHandler = parent;
      nodeState = viewState;
      allowedPorts = ports;
      port = portViewState;

    }

    @Override
    public final void apply(NodeViewState styleRenderer, GraphEditorContext editorContext, Node2 owner, Node2 node) {
      // Acts only for the owner given at construction, and only once.
      if(this.port != null && nodeState == owner)
      {
        for(Endpoint2 port: owner.getBindings())
        {
          // Example: bindings before were {p1, p2} and the owner now has {p1, p2, p3}. p3 is the
          // first binding not in the set and receives the stored style.
          if(!allowedPorts.contains(port)) {
            Endpoint2 portState = editorContext.getViewItem(this.port);
            // Without a view item for the stored state nothing is applied, yet the state is still
            // consumed below.
            if(portState != null)
            {
              applyPortStyle(styleRenderer.getStyleFor(port), styleRenderer.getNode(), this.port);
            }
            // only the first new port is handled
            break;
          }
        }
        this.port = null;
      }
      // The parent processor is called in every case, whether or not a style was applied.
      parentHandler.apply(styleRenderer, editorContext, owner, node);
    }

    @Override
    public final void styleNode(NodeViewState styleRenderer, GraphEditorContext editorContext, Node2 owner, Node2 node) throws CloneNotSupportedException {
      parentHandler.styleNode(styleRenderer, editorContext, owner, node);
    }

    static final void applyPortStyle(AbstractOwnedStyle portStyleEntry, Node2 owner, Endpoint2 port)
    {
      // OffsetAssigner.DEFAULT marks an unset style and leaves the entry's owner unchanged.
      if(port.getStyle() != OffsetAssigner.DEFAULT) {
        portStyleEntry.setOwner(port.getStyle());
      }

      Overlay location = port.getLocationParameter();
      OverlayFactory model = location.getModel();

      // Location parameters or models marked as unset by the NoOpStep instances are skipped.
      if ( location != NoOpStep.PUBLIC_INSTANCE &&
           model != NoOpStep.DEFAULT_INSTANCE ) {

        // parameters of the PortLocationModelProvider are recreated for the owner node
        if (model == PortViewStateSerializer.PortLocationModelProvider.INSTANCE
                && location instanceof PortViewStateSerializer.PortLocationModelProvider.ModelParameter) {
          final PortViewStateSerializer.PortLocationModelProvider.ModelParameter modelParameter
                  = (PortViewStateSerializer.PortLocationModelProvider.ModelParameter) location;
          // Only the stored location value is kept. The parameter is rebuilt with the default
          // model so that it refers to this owner.
          location = Constants.DEFAULT_MODEL.createParameter( owner, modelParameter.location );
          portStyleEntry.setOwnerStyle( location );
        } else {
          portStyleEntry.setOwnerStyle(location);
        }
      }

      // Actions are created only when the entry has none yet. A second call on the same entry, as
      // resolveEndpoint may make after the updater, therefore adds no duplicates.
      if(portStyleEntry.actions().size() == 0)
      {
        for(Binding binding: port.getItems())
        {
          portStyleEntry.createAction(binding.getName(), binding.getLayoutParameter(), binding.getStyle(), binding.getPreferredSize(), binding.getValue());
        }
      }
    }
  }

  /**
   * Edge router decorator that applies the stored folding edge states to cloned edges.
   */
  private static class EdgeStyleDecorator implements EdgeRouter
  {
    private final EdgeRouter delegate;
    private final List<Map.Entry<ConnectionPair, FoldingEdgeState>> edgeStyles;
    /**
     * Set when arrangeEdges reaches this router. resolveEdge then skips its own finishEdge call.
     */
    boolean wasUpdated;

    public EdgeStyleDecorator(EdgeRouter delegate, List<Map.Entry<ConnectionPair, FoldingEdgeState>> edgeStyles)
    {
      this.delegate = delegate;
      this.edgeStyles = edgeStyles;
    }

    @Override
    public final Component2 computeRoute(ElementConnector layout, GraphEditorContext editorContext, Component2 edge, Node2 source, boolean sourcePort, Node2 target, boolean targetPort)
    {
      // Route computation is left entirely to the delegate. Stored states affect only arrangement.
      return delegate.computeRoute(layout, editorContext, edge, source, sourcePort, target, targetPort);
    }

    @Override
    public final void arrangeEdges(ViewState arrangement, GraphEditorContext editorContext, Component2 edge, List<Component2> parallelEdges)
    {
      wasUpdated = true;
      delegate.arrangeEdges(arrangement, editorContext, edge, parallelEdges);
    }

    @Override
    public final void arrangeEdgesCloned(ViewState arrangement, GraphEditorContext editorContext, Component2 edge, List<Component2> clonedParallelEdges) throws CloneNotSupportedException {
      Node2 sourceNode = ControlFlags.getSourceNode(edge);
      Node2 targetNode = ControlFlags.getTargetNode(edge);
      // Without both end nodes there is nothing to match against, so the delegate handles the
      // edge.
      if(sourceNode == null || targetNode == null) {
        delegate.arrangeEdgesCloned(arrangement, editorContext, edge, clonedParallelEdges);
        return;
      }

      Node2 source = editorContext.resolveNode(sourceNode);
      Node2 target = editorContext.resolveNode(targetNode);

      // manually test if the styles should be applied on this edge's route
      boolean sourceNotGrouped = editorContext.getViewItem(sourceNode) == null;
      // A node without a view item counts as not grouped. A stored state matches only when its
      // bound flags equal these two values; for example, sourceBound = true needs a source without
      // a view item.
      boolean targetNotGrouped = editorContext.getViewItem(targetNode) == null;
      for(Map.Entry<ConnectionPair, FoldingEdgeState> edgeStyle : edgeStyles)
      {
        if(edgeStyle.getKey().isSourceBound() == sourceNotGrouped && edgeStyle.getKey().isTargetBound() == targetNotGrouped)
        {
          // Compares by identity with the resolved nodes, not with equals.
          if(edgeStyle.getKey().getSource() == source &&
             edgeStyle.getKey().getTarget() == target) {

            // apply the style and don't call the original implementation
            FoldingEdgeState edgeStyleValue = edgeStyle.getValue();
            ConnectionPair key = edgeStyle.getKey();

            if(key.getEdge() == null) {
              //also fill in the edge if it is null
              Component2 newEdge = Stream2.firstOrNull(clonedParallelEdges);
              // firstOrNull gives null for an empty list, so the key may still carry no edge.
              key = new ConnectionPair(newEdge, key.getSource(), key.isSourceBound(), key.getTarget(), key.isTargetBound());
            }
            applyEdgeStyles(arrangement, edgeStyleValue, key, editorContext.getManager());

            // each stored state is used only once
            this.edgeStyles.remove(edgeStyle);
            // Returning right after the removal stops the for-each over the modified list, and the
            // delegate is not called for this edge.
            return;
          }
        }
      }
      //If we got here no style was defined for this connection
      delegate.arrangeEdgesCloned(arrangement, editorContext, edge, clonedParallelEdges);
    }

    /**
     * The edge state is reset and its bends cleared first, so the result depends only on the
     * descriptor. FilterResult.NOT_SET, EdgeDefaults.NONE, OffsetAssigner.DEFAULT and the NoOpStep instances
     * mark unset values and are skipped.
     */
    static final void applyEdgeStyles(ViewState edgeStyle, FoldingEdgeState descriptor, ConnectionPair connection, FoldingManager viewTree)
    {
      // first reset the style then apply all properties from the serialized edge style
      edgeStyle.reset();
      edgeStyle.clearBends();

      if(descriptor.getTag() != FilterResult.NOT_SET) {
        edgeStyle.setValue(descriptor.getTag());
      }
      if(descriptor.getStyle() != null && descriptor.getStyle() != ViewStateSupport.EdgeDefaults.NONE) {
        edgeStyle.setStyle(descriptor.getStyle());
      }
      if(descriptor.getSourcePort() != null) {
        final AbstractOwnedStyle sourceStyle = edgeStyle.getStart();

        if(descriptor.getSourcePort().getStyle() != OffsetAssigner.DEFAULT) {
          sourceStyle.setOwner(descriptor.getSourcePort().getStyle());
        }

        if(descriptor.getSourcePort().getValue() != FilterResult.NOT_SET) {
          sourceStyle.setValue(descriptor.getSourcePort().getValue());
        }

        for(Binding binding: descriptor.getSourcePort().getItems())
        {
          sourceStyle.createAction(binding.getName(), binding.getLayoutParameter(), binding.getStyle(), binding.getPreferredSize(), binding.getValue());
        }

        Overlay location = descriptor.getSourcePort().getLocationParameter();
        OverlayFactory providerProvider = location.getModel();
        if ( location != NoOpStep.PUBLIC_INSTANCE &&
             providerProvider != NoOpStep.DEFAULT_INSTANCE) {

          if (providerProvider == PortViewStateSerializer.PortLocationModelProvider.INSTANCE
                  && location instanceof PortViewStateSerializer.PortLocationModelProvider.ModelParameter) {
            // For a bound source, the node comes from the folding manager's view state of the
            // stored source. Otherwise the stored source node is used directly.
            Node2 sourceNode = connection.isSourceBound() ? viewTree.getViewState(connection.getSource()).getNode() : connection.getSource();
            location = Constants.DEFAULT_MODEL.createParameter( sourceNode, ( (PortViewStateSerializer.PortLocationModelProvider.ModelParameter) location ).location );
          }
          sourceStyle.setOwnerStyle( location );
        }
      }
      if(descriptor.getTargetPort() != null) {
        final AbstractOwnedStyle targetStyle = edgeStyle.getEnd();

        if(descriptor.getTargetPort().getStyle() != OffsetAssigner.DEFAULT) {
          targetStyle.setOwner(descriptor.getTargetPort().getStyle());
        }

        if(descriptor.getTargetPort().getValue() != FilterResult.NOT_SET) {
          targetStyle.setValue(descriptor.getTargetPort().getValue());
        }

        for(Binding binding: descriptor.getTargetPort().getItems())
        {

          targetStyle.createAction(binding.getName(), binding.getLayoutParameter(), binding.getStyle(), binding.getPreferredSize(), binding.getValue());
        }

        Overlay location = descriptor.getTargetPort().getLocationParameter();
        OverlayFactory model = location.getModel();
        if ( location != NoOpStep.PUBLIC_INSTANCE &&
             model != NoOpStep.DEFAULT_INSTANCE) {

          // parameters of the PortLocationModelProvider are recreated for the target node
          if (model == PortViewStateSerializer.PortLocationModelProvider.INSTANCE
                  && location instanceof PortViewStateSerializer.PortLocationModelProvider.ModelParameter) {
            // Same choice as for the source: a bound target is replaced by the node of its view
            // state.
            Node2 targetNode = connection.isTargetBound() ? viewTree.getViewState(connection.getTarget()).getNode() : connection.getTarget();
            final PortViewStateSerializer.PortLocationModelProvider.ModelParameter modelParameter
                    = (PortViewStateSerializer.PortLocationModelProvider.ModelParameter) location;
            location = Constants.DEFAULT_MODEL.createParameter( targetNode, modelParameter.location );
            targetStyle.setOwnerStyle( location );
          } else {
            targetStyle.setOwnerStyle(location);
          }
        }
      }
      // Bends are inserted at indices 0, 1, 2 and so on. Since clearBends emptied the list, they
      // keep the stored order.
      int i = 0;
      for ( final GraphNode bend : descriptor.getBends() ) {
        edgeStyle.addBendAt(PointUtils.toPoint(bend.getLocation()), i++);
      }

      // Labels are applied against the edge that the caller placed in the connection key.
      ViewStateSupport.applyLabels(edgeStyle, descriptor.getLabels(), viewTree.getGraph(), connection.getEdge());
    }
  }

  /**
   * Phase processor that applies the stored node view state to the resolved node.
   */
  private static class NodeStyleUpdater implements PhaseProcessor {
    private final PhaseProcessor delegate;
    private final FolderNodeState nodeState;
    /**
     * Set to <code>true</code> once the style phase has been passed to the delegate.
     */
    boolean stylesUpdated;
    /**
     * Set to <code>true</code> once the label phase has applied the stored node state.
     */
    boolean labelsUpdated;

    public NodeStyleUpdater(PhaseProcessor delegate, FolderNodeState viewState)
    {
      this.delegate = delegate;
      this.nodeState = viewState;
    }

    /**
     * Passes the style phase on to the delegate <code>PhaseProcessor</code>.
     */
    @Override
    public final void apply(NodeViewState styleRenderer, GraphEditorContext editorContext, Node2 owner, Node2 node)
    {
      // resolveNode reads this flag and calls finishNode itself only when it stayed false.
      stylesUpdated = true;
      delegate.apply(styleRenderer, editorContext, owner, node);
    }

    /**
     * Applies the stored node state to the owner instead of calling the delegate.
     */
    @Override
    public final void styleNode(NodeViewState labelRenderer, GraphEditorContext editorContext, Node2 owner, Node2 node) {
      // resolveNode reads this flag and applies the stored state and expanded flag itself only
      // when it stayed false.
      labelsUpdated = true;
      // The folding manager used here comes from the editor context, not the one resolveNode read
      // from the serialization context.
      applyNodeStyle(editorContext.getManager(), nodeState, editorContext.getManager().getGraph(), owner);
    }

    static final void applyNodeStyle(FoldingManager viewTree, FolderNodeState state, Graph graph, Node2 node)
    {
        NodeViewState nodeStyle = viewTree.getViewState ( node );
        // Reset comes first, so anything the stored state leaves unset ends at its reset value
        // rather than keeping an earlier one.
        nodeStyle.reset();
        // An empty stored layout keeps the layout produced by the reset.
        if ( !Geometry.isEmpty( state.getLayout() ) ) {
          nodeStyle.setLayout( Geometry.toRect( state.getLayout() ) );
        }
        // NodeDefaults.NONE marks that no style was stored, so the reset style stays.
        if ( state.getStyle() != ViewStateSupport.NodeDefaults.NONE ) {
          nodeStyle.setStyle( state.getStyle() );
        }
        ViewStateSupport.applyLabels( nodeStyle, state.getLabels(), graph, node );
    }
  }
}
