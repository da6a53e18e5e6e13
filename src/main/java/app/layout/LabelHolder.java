package app.layout;

import app.graph2.NodeSize;
import app.graph2.Rect;
import app.graph2.Shape2;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for the state of one label; the box stays null until it is set, and getBounds()
 * needs a box.
 */
public class LabelHolder implements LabelState
{
    private Shape2 box;
    private Object tag;
    private final List<Shape2> extraShapes = new ArrayList<Shape2>();

    @Override
    public Shape2 getBox()
    {
        return box;
    }

    public void setBox(Shape2 box)
    {
        this.box = box;
    }

    /** The size of the label's box. */
    public NodeSize getSize()
    {
        return box.getSize();
    }

    /** Keeps the shape as an extra candidate of the label, beside those of its model. */
    public void addShape(Shape2 shape)
    {
        extraShapes.add(shape);
    }

    /** The extra candidates, in the order they were added. */
    public List<Shape2> getExtraShapes()
    {
        return extraShapes;
    }

    @Override
    public Rect getBounds()
    {
        return box.getBoundingBox();
    }

    public void setBounds(Rect rect)
    {
        // Wraps the rect in a new shape; whatever box was set before is replaced, not changed in
        // place.
        box = new Shape2(rect);
    }

    @Override
    public Object getValue()
    {
        return tag;
    }

    @Override
    public void setValue(Object tag)
    {
        this.tag = tag;
    }
}
