package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class KeyedCompositeTest {

    @Test
    void aDragReachesEveryHandleOfTheComposite() {
        final List<Object[]> calls = new ArrayList<>();
        final KeyedComposite<String> composite = new KeyedComposite<>();
        composite.addDelegating("a", EdgeEndHandleTest.item(FigureHandle.class, Map.of("getLayout", new Point(0, 0)), calls));
        composite.addDelegating("b", EdgeEndHandleTest.item(FigureHandle.class, Map.of("getLayout", new Point(0, 0)), calls));

        // Each delegate records one call on attach and one on transformBounds, because getLayout
        // is answered. So the count goes to 2 and then to 4.
        composite.attach(null);
        assertEquals(2, calls.size());
        composite.transformBounds(null, new Point(0, 0), new Point(5, 5));
        assertEquals(4, calls.size());
    }
}
