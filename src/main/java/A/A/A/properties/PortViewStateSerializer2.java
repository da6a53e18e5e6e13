/*
 * Writes the folding view state attached to a port whose owning node has one, as a ViewState
 * element that holds an id for the folding manager's graph together with a port. isDefaultValue
 * marks every other port as default. getValue reads the port's stored style from the node's view
 * state. When writing, the stored port is matched against the port currently being written, and a
 * placeholder segment stands in when no match is found.
 */
package A.A.A.properties;

import app.binding.AbstractOwnedStyle;
import app.binding.FoldingManager;
import app.binding.Endpoint2;
import app.binding.Node2;
import app.binding.Path;
import app.binding.Segment;
import app.util.Attributes;

import java.io.IOException;

class PortViewStateSerializer2 extends TypedKeyHandler<Endpoint2, AbstractOwnedStyle>
{
    @Override
    public boolean isDefaultValue(final ViewContext context) {
        // Non-default only when the current port belongs to a node and the folding manager found
        // for the context holds view state for that node.
        final Endpoint2 port = context.lookup(Endpoint2.class);
        if (port != null && port.getOwner() instanceof Node2) {
            final FoldingManager delegate = FoldingKeys.delegateFor(context);
            if (delegate != null && delegate.hasViewState((Node2)port.getOwner())) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    @Attributes(required = true, nullable = false)
    protected void writeValueContent(final ViewContext context, final AbstractOwnedStyle viewState) throws IOException {
        if (viewState != null) {
            context.getSerializer().writeStartElement("ViewState", "http://www.yworks.com/xml/yfiles-common/3.0");
            final FoldingManager delegate = FoldingKeys.delegateFor(context);
            // The id joins a fixed prefix with the id the folding keys assign to the manager's
            // graph.
            final String id = "c|" + FoldingKeys.idFor(context, delegate.getGraph());
            final Endpoint2 statePort = viewState.getPort();
            final Endpoint2 currentPort = context.lookup(Endpoint2.class);
            Endpoint2 endpoint2 = statePort;
            // With no current port in the context, the stored port is written unchanged.
            if (currentPort != null) {
                endpoint2 = PortResolver.resolvePort(statePort, currentPort);
                if (endpoint2 == null) {
                    final Segment port = new Segment(new Path(), NoOpStep.PUBLIC_INSTANCE);
                    port.setValue(FilterResult.NOT_SET);
                    port.setLayoutParameter(OffsetAssigner.DEFAULT);
                    endpoint2 = port;
                }
            }
            ViewContextSupport.serialize(TypedValue.class, context, new TypedValue(id, endpoint2));
            context.getSerializer().endElement();
        }
    }
    
    @Attributes(required = true, nullable = false)
    @Override
    protected AbstractOwnedStyle getValue(final ViewContext context, final Endpoint2 port) {
        final FoldingManager delegate = FoldingKeys.delegateFor(context);
        final Node2 node2 = (Node2)port.getOwner();
        if (delegate != null && delegate.hasViewState(node2)) {
            return delegate.getViewState(node2).getStyleFor(port);
        }
        return null;
    }
    
    public PortViewStateSerializer2() {
        super(Endpoint2.class, ElementKind2.PORT, "PortViewState", DataType.COMPLEX);
        // The key has no default, so the state of every port it is asked for is written.
        this.setDefaultExists(false);
        this.setTypeUri("http://www.yworks.com/xml/yfiles-common/2.0/folding/1.1/PortViewState");
    }
}
