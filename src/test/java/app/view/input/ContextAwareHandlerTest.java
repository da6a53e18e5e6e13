/*
 * Checks that a ContextAwareHandler given a DefaultGraphContext sets a new label on a port to the
 * very appearance that the graph's node-port label defaults create.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertSame;

import app.binding.DefaultGraphContext;
import app.binding.Path;
import app.binding.Segment;
import app.diagram.ports.location.Constants;
import app.graph.labels.Appearance;
import org.junit.jupiter.api.Test;

/** The defaults a new label takes from the graph's label rules of its owner. */
class ContextAwareHandlerTest {

    @Test
    void aLabelAddedToANodesPortTakesTheNodePortLabelDefaults() {
        DefaultGraphContext graph = new DefaultGraphContext();
        Appearance portDefault = graph.getNodeDefaults().getPorts().getLabels().createLayoutParameter(new Path());
        ContextAwareHandler handler = new ContextAwareHandler();
        handler.setContext(graph);
        SelectionState2 state = new SelectionState2(ToolContext.createWithStyle(null, null),
            new Segment(new Path(), Constants.DEFAULT_POSITION), null);

        handler.onElementAdded(state);

        // assertSame demands the same object, not an equal one, so a copy of the default
        // appearance would fail here.
        assertSame(portDefault, state.getAppearance());
    }
}
