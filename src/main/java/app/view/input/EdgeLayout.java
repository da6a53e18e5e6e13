package app.view.input;

import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.view.RenderContext;

/**
 * Draws the snap line of a snap line result as a dimension arrow '|&lt;----&gt;|' from the start
 * to the end of the line: the visual of lines that keep a distance (the arrow style of
 * {@link LegacyPainter}).
 */
final class EdgeLayout extends LegacyPainter {

  /** Results that are not snap line results, or have no snap line, leave the arrow as it was. */
  @Override
  public void paint(@Nonnull RenderContext context, @Nonnull PrioritizedOperation operation) {
    final EdgeLabelModelParameter param = operation instanceof EdgeLabelModelParameter ? (EdgeLabelModelParameter) operation : null;
    if (param == null || param.getLabel() == null) {
      return;
    }
    final Candidate line = param.getLabel();
    final Point start = pointOf(context, line.getLines().x, line.getLines().y);
    final Point end = pointOf(context, line.getExtraLines().x, line.getExtraLines().y);
    final List<java.awt.Shape> shapes = getShapes();
    // The shape list is replaced, not added to, so each paint shows one arrow only.
    shapes.clear();
    shapes.add(connector(start, end, getStrokeWidth()));
  }
}
