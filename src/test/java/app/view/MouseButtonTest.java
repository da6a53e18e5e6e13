/*
 * Checks that each AWT button constant, turned into a flag by toFlag and read back by fromValue,
 * gives the matching MouseButton, with NOBUTTON mapping to NONE rather than failing.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class MouseButtonTest
{
  @Test
  void awtButtonsMapToTheirFlags()
  {
    assertSame(MouseButton.LEFT, MouseButton.fromValue(MouseButton.toFlag(MouseEvent.BUTTON1)));
    assertSame(MouseButton.MIDDLE, MouseButton.fromValue(MouseButton.toFlag(MouseEvent.BUTTON2)));
    assertSame(MouseButton.RIGHT, MouseButton.fromValue(MouseButton.toFlag(MouseEvent.BUTTON3)));
    assertSame(MouseButton.NONE, MouseButton.fromValue(MouseButton.toFlag(MouseEvent.NOBUTTON)));
  }
}
