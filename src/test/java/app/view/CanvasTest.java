/*
 * Checks the Canvas view: conversion between world and view coordinates under zoom and view point,
 * zoom limits and fitting, and pointer dispatch to listeners and to the current input mode. It
 * also covers image export of the content group, an animation along a path through Layer, and
 * TiledPrinter. Most tests build their canvas with sized, which sets the size and runs doLayout
 * before use.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Path;
import app.geometry.Point;
import app.view.input.ConcurrencyController;
import app.view.input.FocusGuardInputMode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CanvasTest
{
  /**
   * The tests expect the canvas to be laid out at the given size before they convert coordinates
   * or zoom.
   */
  private static Canvas sized(int width, int height)
  {
    Canvas canvas = new Canvas();
    canvas.setSize(width, height);
    canvas.doLayout();
    return canvas;
  }

  @Test
  void worldAndViewCoordinatesFollowZoomAndViewPoint()
  {
    Canvas canvas = sized(200, 100);
    canvas.setViewPoint(new Point(10, 20));
    canvas.setZoom(2);
    Point world = new Point(30, 40);
    Point view = canvas.toViewCoordinates(world);
    // Converting to view coordinates and back must return the world point within 1e-9.
    Point back = canvas.toWorldCoordinates(view);
    assertEquals(world.x, back.x, 1e-9);
    assertEquals(world.y, back.y, 1e-9);
    assertEquals(2, canvas.getZoom(), 1e-9);
  }

  @Test
  void zoomKeepsTheCenterAndStaysInItsLimits()
  {
    Canvas canvas = sized(200, 100);
    Point center = canvas.getCenter();
    canvas.setZoom(4);
    assertEquals(center.x, canvas.getCenter().x, 1e-9);
    assertEquals(center.y, canvas.getCenter().y, 1e-9);
    // Lowering the maximum below the current zoom of 4 pulls the zoom down to 3, and later
    // requests above 3 are clamped as well.
    canvas.setMaximumZoom(3);
    assertEquals(3, canvas.getZoom(), 1e-9);
    canvas.setZoom(1000);
    assertEquals(3, canvas.getZoom(), 1e-9);
  }

  @Test
  void zoomToBoundsFitsTheRectangle()
  {
    Canvas canvas = sized(200, 100);
    canvas.zoomTo(new Bounds(0, 0, 50, 50));
    // A 50 by 50 rectangle in a 200 by 100 canvas fits at zoom 2, limited by the height: 100 / 50
    // = 2.
    assertEquals(2, canvas.getZoom(), 1e-9);
    Bounds viewport = canvas.getViewport();
    // The viewport must cover the rectangle horizontally, from 0 to 50.
    assertTrue(viewport.minX <= 0 && viewport.minX + viewport.width >= 50);
  }

  @Test
  void pointerEventsReachTheirListeners()
  {
    Canvas canvas = sized(200, 100);
    List<KindHolder> pressed = new ArrayList<>();
    canvas.addPointerListener(PointerEventType.PRESSED, (sender, event) -> pressed.add(event));
    KindHolder event = new KindHolder(PointerEventType.PRESSED, new Point(5, 6), MouseButton.LEFT, Key.NONE, MouseButton.LEFT, Key.NONE, false);
    canvas.dispatchPressed(event);
    // The released dispatch must not reach the PRESSED listener, so only one entry is logged.
    canvas.dispatchReleased(event);
    assertEquals(1, pressed.size());
    assertSame(event, canvas.getLastEventArgs());
  }

  @Test
  void pointerEventsReachTheCurrentInputMode()
  {
    Canvas canvas = sized(200, 100);
    // The local subclass exposes the protected getController so the asserts can read it.
    class Guard extends FocusGuardInputMode
    {
      ConcurrencyController controller() { return getController(); }
    }
    Guard guard = new Guard();
    canvas.setCurrentInputMode(guard);
    KindHolder event = new KindHolder(PointerEventType.ENTERED, new Point(5, 6), MouseButton.NONE, Key.NONE, MouseButton.NONE, Key.NONE, false);
    canvas.dispatchEntered(event);
    // Entering the canvas locks the guard's controller, pressing unlocks it, and removing the
    // input mode leaves the guard with no controller.
    assertTrue(guard.controller().isLocked());
    canvas.dispatchPressed(event);
    assertFalse(guard.controller().isLocked());
    canvas.setCurrentInputMode(null);
    assertNull(guard.controller());
  }

  @Test
  void exportPaintsTheRenderTreeIntoAnImage()
  {
    Canvas canvas = sized(100, 100);
    Painter red = (context, g) -> {
      g.setColor(Color.RED);
      g.fill(new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10));
    };
    Brush brush = new Brush()
    {
      @Override public Painter createNode(RenderContext rc) { return red; }
      @Override public Painter updateNode(RenderContext rc, Painter node) { return red; }
    };
    // The brush returns the same red painter for both creation and update.
    canvas.getContentGroup().addObject(brush, BrushFactory.LINEAR_BRUSH);
    BufferedImage image = new ImageExporter(new Bounds(0, 0, 10, 10)).renderImage(canvas);
    // The export of world bounds (0, 0) to (10, 10) must show the red fill at pixel (5, 5).
    assertEquals(Color.RED.getRGB(), image.getRGB(5, 5));
  }

  @Test
  void anAnimationAlongAPathWithoutLengthEndsOnItsPoint()
  {
    Path path = new Path();
    path.moveTo(40, 30);
    // The line ends at its own start, so the path has zero length.
    path.lineTo(40, 30);
    GeoPoint target = new GeoPoint();
    Layer animation = Layer.fromUnit(path, target, Duration.ofMillis(100));
    animation.start();
    // Seeking to 1 ends the animation, and the target must then sit on the path's only point, (40,
    // 30).
    animation.seek(1);
    assertEquals(40, target.getX(), 1e-9);
    assertEquals(30, target.getY(), 1e-9);
  }

  @Test
  void aPrinterWithoutACanvasPrintsAnEmptyPage() throws Exception
  {
    BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_ARGB);
    java.awt.Graphics2D graphics = page.createGraphics();
    // Page 0 must exist even though there is no canvas to print.
    assertEquals(Printable.PAGE_EXISTS, new TiledPrinter().print(graphics, new PageFormat(), 0));
    graphics.dispose();
  }
}
