/*
 * Hands out evenly spaced positions along a line. next returns offset, offset + spacing and so on,
 * restarting whenever reset, setOffset or setSpacing runs. getStart and getEnd derive the span
 * from the number of stored edges. Subclasses supply the geometry through pointAt, startAt and
 * endAt.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Point;

abstract class AbstractSpacedLayout
    implements SpacingModel {

  protected double offset;
  protected double spacing;
  /**
   * Zero until setSpacing, which gives it the same value as spacing; getEnd adds it past the last
   * slot.
   */
  protected double extraSpacing;
  
  private double nextPosition;
  private ElementSet items;
  

  AbstractSpacedLayout() {
    offset = 0.0d;
    spacing = 10.0d;

    reset();
  }


  @Override
  public double getStart() {
    int count;

    // With offset 0, spacing 10 and three entries this gives 20; getEnd gives 30 once
    // setSpacing(10) has run.
    count = size();
    if (count < 1) return offset;
    else return offset + ((count - 1) * spacing);
  }

  @Override
  public double getEnd() {
    int count;

    count = size();
    if (count < 1) return offset;
    else return offset + ((count - 1) * spacing) + extraSpacing;
  }

  @Override
  public double scale(double value) {
    // Caps a value at half the spacing, so 7 with spacing 10 gives 5.
    return Math.min(value, spacing * 0.5d);
  }

  public void reset() {
    nextPosition = offset;
  }

  @Override
  public double next() {
    double r;

    r = nextPosition;
    nextPosition += spacing;
    
    return r;
  }

  @Override
  public void setOffset(final double value) {
    offset = value;
    reset();
  }

  @Override
  public void setSpacing(final double value) {
    extraSpacing = spacing = value;
    reset();
  }


  @Override
  public void addEntry(final Edge item) {
    getList().add(item);
  }

  @Override
  public int size() {
    return items != null ? items.size() : 0;
  }

  @Override
  public ElementSet getList() {
    if (items == null)
      items = new ElementSet();

    return items;
  }

  @Override
  public Point range(final double d) {
    // The Point receives endAt first, then startAt.
    return new Point(endAt(d), startAt(d));
  }
  

  @Override
  public void removeEntry(final Edge item) {
    getList().remove(item);
  }

  @Override
  public abstract Point pointAt(final double d);

  @Override
  public abstract double endAt(final double d);

  @Override
  public abstract double startAt(final double d);
}
