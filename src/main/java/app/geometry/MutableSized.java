/*
 * Adds width and height setters to Dimension2. Its setLocation and setPoint defaults pass this
 * object to SizeUtils, together with either two numbers or another Dimension2.
 */
package app.geometry;

public interface MutableSized extends Dimension2
{
    @Override
    double getWidth();

    void setWidth(double width);

    @Override
    double getHeight();

    void setHeight(double height);

    default void setLocation(double x, double y)
    {
        SizeUtils.setLocation(this, x, y);
    }

    default void setPoint(Dimension2 point)
    {
        SizeUtils.setLocation(this, point);
    }
}
