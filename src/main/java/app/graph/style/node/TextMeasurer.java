/*
 * Lays out label text line by line for a line segmenter and collects the positioned text lines in
 * getLines. The caller asks fit for the next piece of text that fits a width, then passes the
 * returned TextSegment to place. place trims and may ellipsize that piece, aligns it and records
 * it, while the other place overload adds a single-space line. Every line is positioned relative
 * to originX and baseY.
 */
package app.graph.style.node;

import app.view.TextAlignment;
import app.view.TextTrimming;
import app.view.TextWrapping;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.ArrayList;

class TextMeasurer implements LineSegmenter<String> {

    private final double originX;
    private final double baseY;
    private final Font font;
    private final TextAlignment alignment;
    private final TextTrimming wrapMode;
    private final TextWrapping bounds;
    private final FontRenderContext renderContext;

    /**
     * Output in placement order; each place call appends one line.
     */
    private final ArrayList<TextWrapper.TextLine> lines;

    /**
     * Buffer filled by TextWrapper.addBreakingLines; fit removes only its first line on each call.
     */
    private final ArrayList<TextWrapper.TextLine> pendingSegments;

    public ArrayList<TextWrapper.TextLine> getLines() {
        return lines;
    }

    public TextMeasurer(double originX, double baseY, Font font, boolean fractional, TextAlignment alignment, TextTrimming wrapMode, TextWrapping bounds) {
        this.lines = new ArrayList<>(5);
        this.pendingSegments = new ArrayList<>(1);
        this.originX = originX;
        this.baseY = baseY;
        this.font = font;
        this.alignment = alignment;
        this.wrapMode = wrapMode;
        this.bounds = bounds;
        this.renderContext = TextWrapper.contextFor(fractional);
    }

    @Override
    public int segmentCount(String text) {
        return text.length();
    }

    @Override
    public double place(String text, double y) {
        // Adds a one-space line at y and returns the y below it, so empty text still takes up one
        // line's height.
        TextWrapper.TextLine space = new TextWrapper.TextLine(" ", font, renderContext, originX, baseY + y);
        lines.add(space);
        return y + space.getHeight();
    }

    @Override
    public double advance(String text) {
        // TextLayout rejects an empty string, so empty text is measured as a single space. The
        // height is ascent plus descent.
        TextLayout metrics = new TextLayout(text.length() > 0 ? text : " ", font, renderContext);
        return metrics.getAscent() + metrics.getDescent();
    }

    @Override
    public LabelPosition fit(String text, int start, double width, String s) {
        String reminder = text.substring(start);
        int cursor = TextWrapper.addBreakingLines(pendingSegments, reminder, font, renderContext, width, bounds, true);
        TextWrapper.TextLine segment = pendingSegments.isEmpty() ? new TextWrapper.TextLine("", font, renderContext) : pendingSegments.remove(0);
        // The segment is marked broken when s is non-null or the wrapped text stopped before the
        // end of the remainder; place uses this flag to decide on ellipsizing.
        boolean truncated = s != null || cursor < reminder.length();
        return new TextSegment(cursor, 0, segment, truncated);
    }

    @Override
    public boolean shouldRepeat() {
        return false;
    }

    @Override
    public double place(LabelPosition position, double x, double y, double width, double height, boolean newLine) {
        trimTrailingSpace(position, width, newLine);
        TextWrapper.TextLine line = ((TextSegment) position).line;
        double lineX = originX + x;
        // Aligns within the given width. With width 100 and a 60 wide line, RIGHT shifts the line
        // by 40 and CENTER by 20; other alignments stay at x.
        switch (alignment) {
            case RIGHT:
                lineX += width - line.width;
                break;
            case CENTER:
                lineX += (width - line.width) * 0.5;
                break;
            default:
                break;
        }
        line.x = lineX;
        line.y = baseY + y;
        lines.add(line);
        return y + line.getHeight();
    }

    private void trimTrailingSpace(LabelPosition pa, double availableWidth, boolean newLine) {
        TextSegment position = (TextSegment) pa;
        TextWrapper.TextLine segment = position.line;
        boolean changed = false;
        String text = segment.text;
        int cursor = text.length();
        // Drops trailing space characters, so "ab  " becomes "ab" and alignment uses only the
        // visible width.
        while (cursor > 0 && Character.isSpaceChar(text.charAt(cursor - 1))) {
            cursor--;
            changed = true;
        }
        if (changed) segment.text = text.substring(0, cursor);
        if (newLine && position.broken && wrapMode != TextTrimming.NONE) {
            TextWrapper.ellipsizeLine(segment, font, renderContext, availableWidth, wrapMode);
            changed = true;
        }

        // Width is re-measured only after a change, because the alignment in place reads it.
        if (changed) segment.width = TextWrapper.measureWidth(segment.text, font, renderContext);
    }

    static class TextSegment extends LabelPosition {

        private final TextWrapper.TextLine line;
        private final boolean broken;

        public TextSegment(int cursor, double x, TextWrapper.TextLine line, boolean broken) {
            super(cursor, x);
            this.line = line;
            this.broken = broken;
        }
    }

}
