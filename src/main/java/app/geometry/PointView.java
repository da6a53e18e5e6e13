/*
 * Adds default methods to any type that has a location and a size. Each query passes this to a
 * static Geometry helper. The conversions build a Rectangle2D.Double or a Rect from getX, getY,
 * getWidth and getHeight.
 */
package app.geometry;

import app.graph2.Rect;

import java.awt.geom.Rectangle2D;

/**
 * 位置とサイズを持つ領域のビュー。
 *
 */
public interface PointView extends Dimension2, AnchorLocation {

    @Override
    default public SizeD getSize() {
        return Geometry.sizeOf(this);
    }

    /**
     * @param b 他
     */
    default public boolean isEqualTo(AnchorLocation b) {
        // Answers through Geometry.containsPosition with this and b.
        return Geometry.containsPosition(this, b);
    }

    /**
     * @param b 座標
     */
    default public boolean containsPoint(Point b) {
        return Geometry.containsPoint(this, b);
    }

    default public Bounds getQuadrant() {
        return Geometry.toRect(this);
    }

    default public Point getPoint() {
        return Geometry.topLeft(this);
    }

    /**
     * The result comes from Geometry.bottomLeft.
     */
    default public Point getRounded() {
        return Geometry.bottomLeft(this);
    }

    /**
     * The result comes from Geometry.center.
     */
    default public Point getFloored() {
        return Geometry.center(this);
    }

    /**
     * The result comes from Geometry.maxX.
     */
    default public double getLength() {
        return Geometry.maxX(this);
    }

    default public boolean isEmpty() {
        return Geometry.isEmpty(this);
    }

    /**
     * The result comes from Geometry.maxY.
     */
    default public double getAngle() {
        return Geometry.maxY(this);
    }

    /**
     * The result comes from Geometry.topRight.
     */
    default public Point getMidpoint() {
        return Geometry.topRight(this);
    }

    /**
     * The result comes from Geometry.bottomRight.
     */
    default public Point getNegated() {
        return Geometry.bottomRight(this);
    }

    /**
     * Java変換。
     */
    public default Rectangle2D toRectangle2D() {
        return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Rectに変換。
     */
    public default Rect toRectangle() {
        return new Rect(getX(), getY(), getWidth(), getHeight());
    }

}// interface
