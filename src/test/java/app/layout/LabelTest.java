package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class LabelTest {

  @Test
  void aLabelTurnedToTheLeftCoversTheBoxOfItsShape() {
    // 30 wide and 10 high, its up vector pointing left: it spans 10 along x and 30 along y.
    Shape2 shape = new Shape2(100, 100, 30, 10, -1, 0);
    Label label = new Label(shape, "tag", new LayoutSettings());
    // The box must be the axis-aligned bounds of the turned shape, not the unturned 30 x 10 size.
    assertEquals(shape.getBoundingBox(), label.getBox());
  }
}
