/*
 * Tests for LabelStyle as used by LabelVisual. The size a label prefers is its text size plus the
 * style's insets, recomputed when refreshStyle is called. The second test renders a label into an
 * image and checks where its pixels land. Each test calls refreshStyle after setting or changing
 * the style before reading sizes or painting.
 */
package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.LabelVisual;
import app.binding.Path;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.NodeLayoutBuilder;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.ImageExporter;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The default label style sizes a label to its text plus the style's insets when the label
 * refreshes its style, and paints its text in that box.
 */
class LabelStyleTest {

    @Test
    void labelIsSizedToItsTextAndInsets() {
        LabelStyle style = new LabelStyle();
        // Zero insets make the preferred size the bare text size, which serves as the baseline
        // below.
        style.setInsets(new Insets(0));
        LabelVisual label = new LabelVisual(null, "Label text", NodeLayoutBuilder.center);
        label.setStyle(style);
        label.refreshStyle();
        SizeD text = label.getPreferredSize();
        assertTrue(text.width > 0 && text.height > 0);

        // Changing the insets does not change the size by itself; refreshStyle is called again
        // before the size is read.
        style.setInsets(new Insets(4));
        label.refreshStyle();
        // Insets of 4 on every side add 4 + 4 = 8 to both width and height.
        assertEquals(text.width + 8, label.getPreferredSize().width, 1e-9);
        assertEquals(text.height + 8, label.getPreferredSize().height, 1e-9);
    }

    @Test
    void plainTextIsPaintedInTheLabelsBox() {
        Path node = new Path();
        // The owning node covers 100 by 40, and the exporter below renders that same area.
        node.setGraphModel(new Bounds(0, 0, 100, 40));
        LabelVisual label = new LabelVisual(node, "Hello", NodeLayoutBuilder.center);
        LabelStyle style = new LabelStyle();
        label.setStyle(style);
        label.refreshStyle();
        Canvas canvas = new Canvas();
        canvas.getContentGroup().addObject(style.getArrowHead().createEditor(label, style), BrushFactory.LINEAR_BRUSH);
        ImageExporter exporter = new ImageExporter(new Bounds(0, 0, 100, 40));
        // With a white background, any pixel that is not pure white counts as painted by the
        // label.
        exporter.setBackground(Color.WHITE);
        BufferedImage image = exporter.renderImage(canvas);

        Bounds box = label.getExtent().getBounds();
        int inside = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                    // Tests the pixel's centre (x + 0.5, y + 0.5) against the label's box, so edge
                    // pixels are judged by where they mostly lie.
                    assertTrue(box.containsPoint(new Point(x + 0.5, y + 0.5)), x + "," + y + " outside " + box);
                    inside++;
                }
            }
        }
        // More than 20 painted pixels shows that text was drawn at all, not only that nothing fell
        // outside.
        assertTrue(inside > 20, inside + " text pixels");
    }
}
