package app.graph.style.node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

import app.geometry.SizeD;
import app.view.Brush;
import app.view.Colour;
import app.view.Painter;
import app.view.RenderContext;

/**
 * Draws a toggle box: a horizontal bar always, plus a vertical bar only when not collapsed.
 */
public class ToggleStyle
        implements
        Brush
{

    private SizeD size;
    private boolean collapsed;

    /**
     * Initializes a new instance of the ToggleStyle class.
     * @param size the rendered size
     * @param collapsed a flag indicating whether it is collapsed
     */
    public ToggleStyle(SizeD size, boolean collapsed)
    {
        this.size = size;
        this.collapsed = collapsed;
    }

    /**
     * Gets a flag indicating whether it is collapsed.
     * @return the flag
     */
    public boolean isCollapsed()
    {
        return collapsed;
    }

    /**
     * Sets a flag indicating whether it is collapsed.
     * @param value the flag
     */
    public void setCollapsed(boolean value)
    {
        collapsed = value;
    }

    /**
     * Gets the rendered size.
     * @return the size
     */
    public SizeD getSize()
    {
        return size;
    }

    /**
     * Sets the rendered size.
     * @param value the size
     */
    public void setSize(SizeD value)
    {
        size = value;
    }

    @Override
    public Painter createNode(RenderContext context)
    {
        return new Drawer();
    }

    @Override
    public Painter updateNode(RenderContext context, Painter painter)
    {
        // Reuses any Drawer it is given. A Drawer reads size and collapsed when it paints, so
        // changes show without creating a new painter.
        return painter instanceof Drawer ? painter : createNode(context);
    }

    class Drawer
            implements
            Painter
    {

        @Override
        public void paint(RenderContext context, Graphics2D graphics)
        {
            // Paint and stroke are restored in finally, so the shared Graphics2D is left as it was
            // even if drawing throws.
            Paint oldPaint = graphics.getPaint();
            Stroke oldStroke = graphics.getStroke();

            try
            {
                int xc = 0;
                int yc = 0;
                // Sizes are truncated to int. For 16x16, the box is at 2,2 and is 12x12; the
                // horizontal bar is at 4,7 and is 8x2; the vertical bar is at 7,4 and is 2x8.
                int w = (int) getSize().getWidth();
                int h = (int) getSize().getHeight();
                graphics.setPaint(Color.LIGHT_GRAY);
                graphics.fillRect(xc + 2, yc + 2, w - 4, h - 4);
                Colour.preset08().apply(graphics);
                graphics.drawRect(xc + 2, yc + 2, w - 4, h - 4);
                graphics.setPaint(Color.BLACK);
                graphics.fillRect(xc + 4, (int) (yc + h * 0.5 - 1), w - 8, 2);
                if (!collapsed)
                {
                    graphics.fillRect((int) (xc + w * 0.5 - 1), yc + 4, 2, h - 8);
                }
            }
            finally
            {
                graphics.setPaint(oldPaint);
                graphics.setStroke(oldStroke);
            }
        }
    }
}
