/*
 * Checks that with the guard token set, forItems still reports the kind of a single node as NODE.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Bounds;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/**
 * The kinds of graph items, alone and together.
 */
class GraphElementTypeTest {

    @Test
    void withTheGuardTokenSetItemsStillGiveTheirOwnKinds() {
        Node2 node = new DefaultGraphContext().createNode(new Bounds(0, 0, 30, 30));
        ControlFlags.setGuardToken("set");
        try {
            assertEquals(GraphElementType.NODE, GraphElementType.forItems(Collections.<EditableItem>singletonList(node)));
        } finally {
            // The reset sits in finally so the token never carries into later tests, even when the
            // assertion fails.
            ControlFlags.setGuardToken(null);
        }
    }
}
