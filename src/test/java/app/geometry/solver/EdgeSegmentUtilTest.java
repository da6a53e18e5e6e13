package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Point;
import app.graph2.Extent;

import org.junit.jupiter.api.Test;

class EdgeSegmentUtilTest {

    @Test
    void portMarginsMoveEachSideAlongItsOwnAxis() {
        // left and right run along y with x values, top and bottom along x with y values
        final ExtentSet set = new ExtentSet();
        set.setExtents(new Extent[]{new Extent(0, 10, 5), new Extent(0, 10, 5), new Extent(0, 10, 5), new Extent(0, 10, 5)});

        EdgeSegmentUtil.applyPortMargins(set, new Point(3, 7));

        for (int i = 0; i < 4; i++) {
            final Extent side = set.getExtents()[i];
            final boolean vertical = i < 2;
            assertEquals(vertical ? 7 : 3, side.first().getStart(), "side " + i);
            assertEquals(vertical ? 8 : 12, side.max(), "side " + i);
        }
    }
}
