/*
 * Checks that an AffineMatrix converts back to the AffineTransform it was built from, that a
 * default AffineMatrix converts to the identity, and that a default TransformData converts to
 * TransformAttribute.IDENTITY itself.
 */
package app.paint.wrap.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

class TransformMarkupTest {

    @Test
    void matricesAndTransformAttributesRoundTrip() {
        // All six matrix entries differ, so a swapped shear or translation entry would change the
        // result and fail the check.
        final AffineTransform sheared = new AffineTransform(1, 0.5, 0.25, 2, 3, 4);
        assertEquals(sheared, new AffineMatrix(sheared).convert(null));
        assertEquals(new AffineTransform(), new AffineMatrix().convert(null));

        final TransformData data = new TransformData();
        assertSame(TransformAttribute.IDENTITY, data.convert(null));
    }
}
