package app.layout;

import app.graph2.Rect;
import app.graph2.Shape2;

/**
 * Plain holder for the state of one label; the box stays null until it is set, and getBounds()
 * needs a box.
 */
public class LabelHolder implements LabelState
{
    private Shape2 box;
    private Object tag;

    @Override
    public Shape2 getBox()
    {
        return box;
    }

    public void setBox(Shape2 box)
    {
        this.box = box;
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
