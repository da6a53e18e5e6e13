package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.LabelVisual;
import app.geometry.Insets;
import app.geometry.SizeD;
import app.graph.labels.NodeLayoutBuilder;

import org.junit.jupiter.api.Test;

/**
 * The default label style sizes a label to its text plus the style's insets when the label
 * refreshes its style.
 */
class LabelStyleTest {

    @Test
    void labelIsSizedToItsTextAndInsets() {
        LabelStyle style = new LabelStyle();
        style.setInsets(new Insets(0));
        LabelVisual label = new LabelVisual(null, "Label text", NodeLayoutBuilder.center);
        label.setStyle(style);
        label.refreshStyle();
        SizeD text = label.getPlacement();
        assertTrue(text.width > 0 && text.height > 0);

        style.setInsets(new Insets(4));
        label.refreshStyle();
        assertEquals(text.width + 8, label.getPlacement().width, 1e-9);
        assertEquals(text.height + 8, label.getPlacement().height, 1e-9);
    }
}
