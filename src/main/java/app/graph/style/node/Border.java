package app.graph.style.node;

import app.geometry.SizeD;
import app.view.Brush;
import app.view.Painter;
import app.view.RenderContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nonnull;

/**
 * The button that a {@link WrappingBlock} draws on its group node: a small rounded box with a
 * minus sign while the group is open (visible content) and a plus sign while it is closed.
 */
public class Border implements Brush {

    private final SizeD size;
    private boolean visible;

    /**
     * The size is kept as given and serves as both the preferred size and the drawing area of the
     * painter.
     */
    public Border(@Nonnull SizeD size, boolean visible) {
        this.size = size;
        this.visible = visible;
    }

    /**
     * Whether the content of the group is shown; decides between the minus and the plus sign.
     */
    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The size of the button.
     */
    @Nonnull
    public final SizeD getPreferredSize() {
        return size;
    }

    @Override
    public Painter createNode(RenderContext context) {
        // Size and sign are copied into the painter when it is made, so a later setVisible changes
        // nothing until updateNode builds a new one.
        final double w = size.getWidth();
        final double h = size.getHeight();
        final boolean open = visible;
        return (ctx, g) -> paintButton(g, w, h, open);
    }

    @Override
    public Painter updateNode(RenderContext context, Painter node) {
        // Always rebuilds instead of reusing the old painter, which is what lets a changed visible
        // flag show.
        return createNode(context);
    }

    private static void paintButton(Graphics2D g, double w, double h, boolean open) {
        // Inset by half a pixel and shrunk by one, so the one-pixel outline is centred on pixel
        // edges and stays within w by h.
        RoundRectangle2D box = new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, 3, 3);
        g.setColor(Color.WHITE);
        g.fill(box);
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(1f));
        g.draw(box);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1.5f));
        // The bar spans the middle half: at 14 by 14 it runs from 3.5 to 10.5 at height 7. The
        // vertical bar is added only while closed.
        g.draw(new Line2D.Double(w * 0.25, h * 0.5, w * 0.75, h * 0.5));
        if (!open) {
            g.draw(new Line2D.Double(w * 0.5, h * 0.25, w * 0.5, h * 0.75));
        }
    }
}
