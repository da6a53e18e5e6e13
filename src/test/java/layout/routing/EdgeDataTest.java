/*
 * Builds edge data objects directly and checks what their accessors report. While reversed, a
 * PortedMutableEdge swaps its reported ports and key strings. Its isEnabled result depends on
 * north or south ports or else on its locked flag. A GroupedPairEdge wraps its groups in
 * ObjectPairs while reversed. A NodeParent rejects negative border gaps without changing the gaps
 * it already has.
 */
package layout.routing;

import app.graph2.ObjectPair;
import app.layout.Compass;
import app.layout.EdgeLabel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The edge data of the layered layout: reversal swaps the reported ends, and the ports decide the
 * direction of a same-layer edge.
 */
class EdgeDataTest {

    /**
     * Ports go in as the third and fifth arguments and the key strings as the seventh and eighth.
     * Every other argument is fixed, so tests vary only the ports.
     */
    private static EdgeAdapters.PortedMutableEdge edge(EdgeLabel sourcePort, EdgeLabel targetPort) {
        return new EdgeAdapters.PortedMutableEdge(null, new RouterSettings(), sourcePort, null, targetPort, null,
                "source-key", "target-key", 1.0, 2.0, 3);
    }

    @Test
    void reversedEdgeReportsItsEndsSwapped() {
        EdgeLabel north = EdgeLabel.create(Compass.NORTH, true);
        EdgeLabel south = EdgeLabel.create(Compass.SOUTH, false);
        EdgeAdapters.PortedMutableEdge data = edge(north, south);
        data.setReversed(true);
        assertTrue(data.isReversed());
        assertSame(south, data.getSourcePort());
        assertSame(north, data.getTargetPort());
        // While reversed, the payload is the target key and the extra value is the source key.
        assertEquals("target-key", data.getPayload());
        assertEquals("source-key", data.getExtra());

        // a port given for the reported source side lands on that side while reversed
        EdgeLabel east = EdgeLabel.create(Compass.EAST, false);
        // createEdge returns the same object. The given port replaces the reported source port,
        // and the reported target port stays north.
        assertSame(data, data.createEdge(true, east));
        assertSame(east, data.getSourcePort());
        assertSame(north, data.getTargetPort());
    }

    @Test
    void portsAtNorthOrSouthFixTheDirection() {
        // A strong north port at the source alone gives true. A south source with a north target
        // gives false.
        assertTrue(edge(EdgeLabel.create(Compass.NORTH, true), null).isEnabled());
        assertFalse(edge(EdgeLabel.create(Compass.SOUTH, true), EdgeLabel.create(Compass.NORTH, true)).isEnabled());
        // without a port at north or south the flag decides
        EdgeAdapters.PortedMutableEdge free = edge(null, null);
        assertFalse(free.isEnabled());
        // An edge without ports starts as not enabled, and setting the locked flag alone makes it
        // enabled.
        free.setLocked(true);
        assertTrue(free.isEnabled());
    }

    @Test
    void groupsOfAReversedEdgeAreSwappedAndTagged() {
        EdgeAdapters.GroupedPairEdge data = new EdgeAdapters.GroupedPairEdge(new RouterSettings(), "g1", "g2", "a", "b",
                1.0, 1.0, 1);
        data.setReversed(true);
        // While reversed, each group comes back as an ObjectPair. Its second field holds the other
        // end's group, and its first field holds the same value in both pairs.
        ObjectPair source = (ObjectPair) data.getSourceGroup();
        ObjectPair target = (ObjectPair) data.getTargetGroup();
        assertEquals("g2", source.second);
        assertEquals("g1", target.second);
        assertEquals(source.first, target.first);

        // turning the reversal off gives the plain groups back
        data.setReversed(false);
        assertEquals("g1", data.getSourceGroup());
        assertEquals("g2", data.getTargetGroup());
    }

    @Test
    void rejectedBorderGapLeavesTheOthers() {
        NodeParent descriptor = new NodeParent();
        // Only gap 2 is set, to 1.5.
        descriptor.setBorderGap(2, 1.5);
        assertThrows(IllegalArgumentException.class, () -> descriptor.setBorderGap(1, -1.0));
        assertThrows(IllegalArgumentException.class, () -> descriptor.setAllBorderGaps(-0.5));
        double[] gaps = new double[4];
        for (int i = 0; i < 4; i++) {
            gaps[i] = descriptor.getBorderGap(i);
        }
        // Both rejected calls leave the gaps as they were: 0.5 at indexes 0, 1 and 3, and 1.5 at
        // index 2. The call to setAllBorderGaps with a negative value does not reset any of them.
        assertArrayEquals(new double[] {0.5, 0.5, 1.5, 0.5}, gaps);
    }
}
