package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Holder;
import app.view.TextTrimming;
import app.view.TextWrapping;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Intermediate class for splitting text into
 * lines that are wrapped around a path.
 */
final class TextWrapper
{
	/**
	 * Minimum width of a segment that is used for placing text.
	 */
	private static final double EPSILON = 0.00001;
	
	/**
	 * Tolerance for comparing the measured height with the requested height.
	 */
	private static final double TOLERANCE = 0.001;
	
	/**
	 * The Unicode codepoint of the ellipis character.
	 */
	private static final char ELLIPSIS_CHAR = '\u2026';

	/**
	 * String of a single ellipis character.
	 */
	private static final String ELLIPSIS = Character.toString(ELLIPSIS_CHAR);
	
	/**
	 * String to replace tabs by.
	 */
	private static final String TAB_REPLACEMENT = "    ";
	
	/**
	 * Cached default FontRenderContext.
	 */
	private static final FontRenderContext CONTEXT = new FontRenderContext(new AffineTransform(), false, false);
	/**
	 * Same as CONTEXT but with fractional metrics, so widths are not rounded to whole pixels.
	 */
	private static final FontRenderContext FRACTIONAL_CONTEXT = new FontRenderContext(new AffineTransform(), false, true);

	private TextWrapper()
	{
	}

	static final <TLineType> void layoutAroundShape(@Nonnull LineSegmenter<TLineType> lineSegmenter, @Nonnull TLineType[] lines,
		@Nonnull SizeD size,
		@Nonnull Path path)
	{
		// With no lines there is nothing to lay out, so the path is never intersected.
		if (lines == null || lines.length == 0)
		{
			return;
		}
					
		// The bounds are read once here, and the sampler below reuses them for every row.
		Holder<Bounds> holder = new Holder<Bounds>(path.getBounds());

		double x = holder.value.minX;
		// Width and height are limited to the bounds of the path, so text never runs outside the
		// shape.
		double width = Math.min(size.width, holder.value.getWidth());
		double height = Math.min(size.height, holder.value.getHeight());

		PathSampler sampler = new PathSampler()
		{
			@Override
			public Interval<Double, Double> sample(double y)
			{
				// Rows below the clamped height are reported as having no room, which ends the
				// layout.
				if (y > height)
				{
					return null;
				}
														
				// We have pre-initialized the holder.
				Bounds containerBounds = holder.value;

				double min = intersectLeft(path, x, y, containerBounds.width);
				double max = intersectRight(path, x, y, containerBounds.width);

				// A left edge beyond the usable width means the row has no room inside the layout
				// area.
				if (min > width)
				{
					return null;
				}

				// The interval is clamped to the range from 0 to width; a left edge past the right
				// edge means the row misses the shape.
				return (min > max) ? null
					: new Interval<Double, Double>(Math.max(0, min), Math.min(max, width));
			}
		};

		layoutItems(lineSegmenter, lines, new SizeD(width, height), sampler);

		// Lay out the text again if requested.
		if (lineSegmenter.shouldRepeat())
		{
			layoutItems(lineSegmenter, lines, new SizeD(width, height), sampler);
		}
	}

	/**
	 * Lays out the given lines along the intervals of the given sampler.
	 * 
	 * @param size Maximum size of the layout area.
	 * @param sampler Path sampler instance for lapping the lines around this layout.
	 */
	static final <TLineType> void layoutItems(@Nonnull LineSegmenter<TLineType> lineSegmenter, @Nonnull TLineType[] lines,
			@Nonnull SizeD size,
			@Nonnull PathSampler sampler)
	{
		double y = 0.0;
		int i = 0;
		
		double maxY = size.height;
		Interval<Double, Double> cache = null;

		while (i < lines.length)
		{
			if (y > maxY)
			{
				return;
			}
			
			TLineType line = lines[i];
			TLineType nextLine = ((i + 1 < lines.length)) ? lines[i + 1] : null;

			double lineHeight = lineSegmenter.advance(line);
			
			int segmentOffset = 0;
			int lineSegments = lineSegmenter.segmentCount(line);

			// Fit the line to the polygon path
			while (true)
			{
				// The interval sampled at the bottom of the previous line is reused as the top of
				// this one, which saves one path intersection per line.
				Interval<Double, Double> interval = (cache != null) ? cache : sampler.sample(y);

				if (interval != null)
				{
					double y1 = y + lineHeight;
					
					// A line is placed only if the path is also open at its bottom edge; once the
					// sample there is null, nothing further can fit and layout stops.
					cache = sampler.sample(y1);
					
					if (cache == null)
					{
						return;
					}
													
					// The interval sampled at the top edge and the one at the bottom edge are
					// combined, so the text fits the shape along the whole height of the line.
					double lastY = Math.max(interval.getUpper(), cache.getUpper());
					double w = Math.min(interval.getLower(), cache.getLower()) - lastY;
					
					// Skip too small segments
					if (w > EPSILON)
					{
						LabelPosition position = lineSegmenter.fit(line, segmentOffset, w, nextLine);
						double lineWidth = position.getWidth();
						
						// Adds the number of segments placed in this line
						int numSegmentsPlaced = Math.min(lineSegments, position.getCount());
						boolean lastSegmentIncomplete = false;
						
						// Marks the line as incomplete if the remaining segments or
						// the next line will not fit into the remaining height
						if (lineSegments > numSegmentsPlaced)
						{
							// With segments still left over, the line is marked incomplete when
							// one more row of this line would pass the maximum height.
							lastSegmentIncomplete = ((y1 + lineHeight) > maxY);
						}
						else if (nextLine != null)
						{
							// With the line complete, it is marked incomplete when the following
							// line would no longer fit below it.
							lastSegmentIncomplete = ((y1 + lineSegmenter.advance(nextLine)) > maxY);
						}
						
						// Places the fitted segments
						if (numSegmentsPlaced > 0 || lastSegmentIncomplete)
						{
							// The segmenter returns the new y, so the height of each placed row is
							// decided by the segmenter and not by this loop.
							y = lineSegmenter.place(position, lastY, y, w, lineHeight, lastSegmentIncomplete);
							segmentOffset += numSegmentsPlaced;
							lineSegments -= numSegmentsPlaced;
							
							if (lineSegments <= 0)
							{
								break;
							}
							
							// The remaining segments of the same line are fitted into the next
							// row, reusing the cached bottom sample.
							continue;
						}
					}
				}
				
				// This is reached when the row has no usable interval or nothing fitted, so the
				// whole line is placed in one piece at the current y.
				y = lineSegmenter.place(line, y);
				// do not use the cache for this line since sub-lines are wrapped from scratch.
				cache = null;
				
				if (y > maxY)
				{
					return;
				}
				
				if (lineSegments <= 0)
				{
					break;
				}
			}
			
			i++;
		}
	}

	/**
	 * Returns the leftmost bounds of the intersection of the line at the given y position with
	 * this shape.
	 * 
	 * @param path Path to be intersecting with.
	 * @param x X-coordinate for the upper left in the static coordinate system of this item.
	 * @param y Y-coordinate for the upper left in the dynamic coordinate system of this item.
	 * @return Returns the leftmost point of the intersection or Double.POSITIVE_INFINITY if no intersection
	 * is found. 
	 */
	private static double intersectLeft(@Nonnull Path path, double x, double y, double extent)
	{
		// The probe runs from one unit left of the bounds to one unit right of them, so its length
		// is extent + 2 and an edge lying exactly on the bounds is still crossed.
		double pct = path.findRayIntersection(new Point(x - 1, y), new Point(x + extent + 1, y), 0.0);

		// The result maps the fraction along the probe back to x; for x = 10, extent = 100 and pct
		// = 0.5 this gives 9 + 102 * 0.5 = 60.
		return (Double.isInfinite(pct)) ? Double.POSITIVE_INFINITY : (x - 1 + (extent + 2) * pct);
	}

	/**
	 * Returns the rightmost bounds of the intersection of the line at the given y position with
	 * this shape.
	 * 
	 * @param path Path to be intersecting with.
	 * @param x X-coordinate for the upper left in the static coordinate system of this item.
	 * @param y Y-coordinate for the upper left in the dynamic coordinate system of this item.
	 * @return Returns the rightmost point of the intersection or Double.NEGATIVE_INFINITY if no intersection
	 * is found. 
	 */
	private static double intersectRight(@Nonnull Path path, double x, double y, double extent)
	{
		// The probe runs right to left here, so the first hit found is the rightmost crossing of
		// the path.
		double pct = path.findRayIntersection(new Point(x + extent + 1, y), new Point(x - 1, y), 0.0);

		// Because the probe is reversed, the fraction is measured from the right end; 1 - pct
		// turns it back into a left-based x.
		return (Double.isInfinite(pct)) ? Double.NEGATIVE_INFINITY : (x - 1 + (extent + 2) * (1 - pct));
	}
	
	/**
	 * Wraps the given lines to the given width and truncates them to the given
	 * height if trimming is active.
	 *
	 * Returns wrapped text as {@link List}
	 */
  static ArrayList<TextLine> wrapText(String[] lines, Font font, boolean useFractionalCSSMetrics, TextWrapping textWrapping, TextTrimming textTrimming, double width, double height)
  {
    FontRenderContext context = contextFor(useFractionalCSSMetrics);
		
		// Replaces tabs by spaces and breaks at word boundaries
    ArrayList<TextLine> tempLines = splitLines(lines, font, context, textWrapping, textTrimming, width, height);
		
		// Truncates the lines if trimming is active
    if (textTrimming != TextTrimming.NONE)
    {
    	truncateLines(tempLines, font, context, width, height, textTrimming);
    }
		
		return tempLines;
  }

	private static ArrayList<TextLine> splitLines(String[] lines, Font font, FontRenderContext context,
    TextWrapping textWrapping, TextTrimming textTrimming, double width, double height)
	{
		// Lines are returned in input order, and each input line may produce several wrapped
		// lines.
		ArrayList<TextLine> ret = new ArrayList<TextLine>(5);

		for (String line : lines)
		{
			addWrappedLine(ret, line, width, font, context, textWrapping, textTrimming);
		}

		return ret;
	}
	
	/**
	 * Measures the given text after wrapping it to the specified parameters.
	 *
	 * @param text - lines of the text
	 * @param font - {@link Font} to measure the text in
	 * @param useFractionalMetrics - whether to use fractional CSS metrics
	 * @param textWrapping - text wrapping ({@link TextWrapping#WRAP} or {@link TextWrapping#NO_WRAP})
	 * @param textTrimming - text trimming ({@link TextTrimming#NONE}, {@link TextTrimming#WORD_ELLIPSIS} or {@link TextTrimming#CHARACTER_ELLIPSIS})
	 * @param requestedWidth - requested width for the text box
	 * @param requestedHeight -  requested height for the text box
	 * @return measured width and height of the text as {@link SizeD}
	 */
	static SizeD measureText(String[] text, Font font, boolean useFractionalMetrics, 
    TextWrapping textWrapping, TextTrimming textTrimming, double requestedWidth, double requestedHeight)
	{
		FontRenderContext context = contextFor(useFractionalMetrics);
    ArrayList<TextLine> lines = splitLines(text, font, context, textWrapping, textTrimming, requestedWidth, requestedHeight);
		double width = 0;
		double textHeight = 0;
		
		for (TextLine line : lines)
		{
			if (line.width > width)
			{
				width = line.width;
			}
			
			textHeight += line.ascent + line.descent;
		}
		
		// The tolerance keeps rounding in the measured heights from trimming text that just fits.
		if (textHeight > requestedHeight + TOLERANCE && textTrimming != TextTrimming.NONE)
		{
			// Truncates the lines to fit only height and trim
			truncateLines(lines, font, context, requestedWidth, requestedHeight, textTrimming);
			// After trimming, the reported height is the requested height and the width is
			// measured again from the remaining lines.
			textHeight = requestedHeight;
			width = 0;
			
			// Finds new max width
			for (TextLine line : lines)
			{
				if (line.width > width)
				{
					width = line.width;
				}
			}
		}
		
		return new SizeD(width, textHeight);
	}
    
	/**
	 * Makes sure that the given lines will fit into the given bounds and appends
	 * ellipsis if required.
	 */
	static void truncateLines(List<TextLine> lines, Font font, FontRenderContext context, double width, double height, TextTrimming textTrimming)
	{
		// idx ends up as the number of leading lines whose total height still fits.
		int idx = 0;
		double yOffset = 0;
		
		// Verifies that the lines fit the height
		for (TextLine line : lines)
		{
			// For example, with three lines 12 high and a height of 30, the first two fit (24),
			// the third reaches 36 and is cut off, and the second line gets the ellipsis.
			yOffset += line.getHeight();
			
			if (yOffset > height)
			{
				break;
			}
			
			idx++;
		}
		
		if (idx != lines.size())
		{
			// Clears the current line and everything below
			lines.subList(idx, lines.size()).clear();
			
			// Adds ellipsis to the last line
			idx--;
			
			// Checks if there are any lines remaining at all in rare cases when
			// the first line begins in the box but exceeds the height
			if (lines.isEmpty())
			{
				return;
			}
			
			TextLine line = lines.get(idx);
			
			if (textTrimming != TextTrimming.NONE)
			{
				ellipsizeLine(line, font, context, width, textTrimming);
			}
		}
	}
	
	/**
	 * Appends an ellipsis if it fits after the line and the line does not
	 * already end in one, otherwise shortens the line to make room for it.
	 */
	static void ellipsizeLine(TextLine line, Font font, FontRenderContext context, double width, TextTrimming textTrimming)
	{
		// Adds ellipsis if line is shorter and doesn't end with ellipsis
		double ellipsisWidth = measureEllipsisWidth(font, context);
		
		// The ellipsis is simply appended only when it fits beside the full text; otherwise the
		// text is shortened first.
		if (line.width + ellipsisWidth < width && !endsWithEllipsis(line.text))
		{
			line.text = line.text + ELLIPSIS;
			line.width = measureWidth(line.text, font, context);
			return;
		}
		
		ellipsizeWithMode(line, font, context, width, ellipsisWidth, textTrimming);
	}

	/**
	 * Shortens the line at a word or character position depending on the trimming.
	 */
	private static void ellipsizeWithMode(TextLine line, Font font, FontRenderContext context, double width, double ellipsisWidth, TextTrimming textTrimming)
	{
		// Optionally breaks the line at the last word-break
		if (textTrimming == TextTrimming.WORD_ELLIPSIS)
		{
			ellipsizeAtWordBreak(line, font, context, width, ellipsisWidth);
		}
		else
		{
			char[] chars = line.text.toCharArray();
			ellipsizeAtChar(line, chars, font, context, width, ellipsisWidth);
		}
	}
	
	/**
	 * Cuts the line at the last word boundary where an ellipsis
	 * still fits.
	 */
	private static void ellipsizeAtWordBreak(TextLine line, Font font, FontRenderContext context, double width, double ellipsisWidth)
	{
		char[] chars = line.text.toCharArray();
		boolean found = false;
		BreakIterator breakIterator = BreakIterator.getWordInstance();
		
		breakIterator.setText(line.text);
		// The search starts at the end of the text and moves back one word boundary at a time
		// until the prefix plus the ellipsis fits.
		int end = breakIterator.last();
		int begin = 0;
		
		// Breaks the line at its last word boundary
		while (begin < end)
		{
			double len = measureChars(chars, begin, end, font, context) + ellipsisWidth;
			
			if (len > width)
			{
				end = breakIterator.previous();
			}
			else
			{
				found = true;
				
				// Ignores last line if it would only
				// contain the ellipsis (fallback)
				if (!endsWithEllipsisAt(chars, end - 1))
				{
					// Appends ellipsis to break line
					line.text = new String(chars, begin, end) + ELLIPSIS;
					line.width = measureWidth(line.text, font, context);
				}
				
				break;
			}
		}
		
		// Not enough space for word-based ellipsis, so split at char in the word
		if (!found)
		{
			ellipsizeAtChar(line, chars, font, context, width, ellipsisWidth);
		}
	}

	/**
	 * Adds ellipsis at the last character position that wouldn't cause a string wider than the
	 * given width. Otherwise leaves the line unchanged.
	 */
	private static void ellipsizeAtChar(TextLine line, char[] chars, Font font, FontRenderContext context, double width, double ellipsisWidth)
	{
		int end = chars.length;
		
		// Tries to find the largest prefix of line where prefix + ellipsis fits the width
		while (end > 0)
		{
			double len = measureChars(chars, 0, end, font, context) + ellipsisWidth;
			
			if (len <= width)
			{
				if (!endsWithEllipsisAt(chars, end - 1))
				{
					line.text = new String(chars, 0, end) + ELLIPSIS;
					line.width = measureWidth(line.text, font, context);
				}
				
				return;
			}
			
			--end;
		}
	}

	private static boolean endsWithEllipsis(String text)
	{
		int i = text.length();
		
		// Trailing characters with codes of 32 or lower, such as spaces and control characters,
		// are skipped before the last visible character is compared.
		while (i-- > 0)
		{
			char ch = text.charAt(i);
			
			if (ch > 32)
			{
				return ch == ELLIPSIS_CHAR;
			}
		}
		
		return false;
	}

	private static boolean endsWithEllipsisAt(char[] chars, int start)
	{
		int i = start;
		
		// The check begins at start - 1 and moves left, skipping characters with codes of 32 or
		// lower.
		while (i-- > 0)
		{
			char ch = chars[i];
			
			if (ch > 32)
			{
				return ch == ELLIPSIS_CHAR;
			}
		}

		return false;
	}

	/**
	 * Adds the given line to the given collection after replacing tabs, wrapping or
	 * trimming it if it is wider than the given width.
	 */
  static void addWrappedLine(Collection<TextLine> lines, String line, double width, Font font, FontRenderContext context, TextWrapping textWrapping, TextTrimming textTrimming)
	{
		// Replaces tabs by spaces
		String temp = line.replaceAll("\t", TAB_REPLACEMENT);
		double len = measureWidth(temp, font, context);
		
		// Avoids expensive linebreak algorithm for short lines
		if (len > width)
		{
			// Handles NO_WRAP by applying trimming for the line
			if (textWrapping == TextWrapping.NO_WRAP)
			{
				TextLine segment = new TextLine(temp, font, context);
				double ellipsisWidth = measureEllipsisWidth(font, context);
				
				// Any other trimming value leaves the line at full width even though it overflows.
				switch (textTrimming)
				{
				// Adds an ellipsis to the final line or
				// splits it up if the last word would be partially visible
				case CHARACTER_ELLIPSIS:
				case WORD_ELLIPSIS:
				  ellipsizeWithMode(segment, font, context, width, ellipsisWidth, textTrimming);
					break;
				}
				
				lines.add(segment);
			}
			else
			{
				addBreakingLines(lines, temp, font, context, width, textWrapping, false);
			}
		}
		else
		{
			lines.add(new TextLine(temp, font, context));
		}
	}
	
	/**
	 * Adds word-linebreaks for the specified width using the given linebreak policy.
	 * 
	 * @return Returns the character position in the given line where wrapping stopped.
	 */
  static int addBreakingLines(Collection<TextLine> result, String line, Font font, FontRenderContext context, double width,
    TextWrapping textWrapping, boolean breakSegment)
	{
		// A negative width adds no lines and reports position 0.
		if (width < 0)
		{
			return 0;
		}
		
		// Skips leading spaces
		int offset = 0;
		
		// Leading spaces are dropped; offset keeps the returned position relative to the original
		// string.
		while (line.length() > offset && Character.isSpaceChar(line.charAt(offset)))
		{
			offset++;
		}
		
		line = (offset == 0) ? line : line.substring(offset);
		
		char[] chars = line.toCharArray();
		BreakIterator breakIterator = BreakIterator.getLineInstance();
		
		breakIterator.setText(line);
		
		int begin = breakIterator.first();
		int end = begin;
		int lastBreak = begin;
		int next = breakIterator.next();
		
		while (next != -1)
		{
			double len = measureChars(chars, begin, next, font, context);
			
			// The text from begin up to the next break opportunity no longer fits, so the line is
			// broken here.
			if (len > width)
			{
				// Emits the words before the overflowing one as a line
				if (end > begin)
				{
					TextLine segment = new TextLine(line.substring(begin, end), font, context);
					
					result.add(segment);
			
					// With breakSegment set, only the first line is produced and the caller
					// continues from the returned position.
					if (breakSegment)
					{
						return offset + end;
					}
					
					begin = end;
					
					// The overflowing word becomes the start of the next line if it fits on its
					// own.
					if (measureChars(chars, begin, next, font, context) <= width)
					{
						end = next;
					}
				}
				
				// Breaks words that are too long at character positions
				if (textWrapping == TextWrapping.WRAP)
				{
					// Only WRAP splits a word inside itself; a single character is never split
					// further even if it is wider than the width.
					while (next - begin > 1 && measureChars(chars, begin, next, font, context) > width)
					{
						int tmp = begin;
						
						// Squeeze as many characters as possible into each line
						while (tmp < next)
						{
							// The prefix grows one character at a time; the first character that
							// overflows starts a new line.
							double len2 = measureChars(chars, begin, ++tmp, font, context);

							if (len2 > width)
							{
								TextLine segment = new TextLine(line.substring(begin, tmp - 1), font, context);
								result.add(segment);
	
								if (breakSegment)
								{
									return offset + tmp - 1;
								}
								
								begin = tmp - 1;
							}
						}
					}
				}
			}
			else
			{
				end = next;
			}
			
			lastBreak = next;
			next = breakIterator.next();
		}
		
		// The text after the last emitted line, up to the final break, is added as the last line.
		if (lastBreak > begin)
		{
			TextLine segment = new TextLine(line.substring(begin, lastBreak), font, context);
			result.add(segment);
		}
		
		// The returned value counts from the start of the original string, including skipped
		// leading spaces.
		return offset + lastBreak;
	}
	
	/**
	 * Returns the width of an ellipsis.
	 */
	private static double measureEllipsisWidth(Font font, FontRenderContext context)
	{
		TextLayout layout = new TextLayout(ELLIPSIS, font, context);
		
		return layout.getBounds().getWidth();
	}
	
	/**
	 * Measures the given string.
	 */
	static double measureWidth(String text, Font font, FontRenderContext context)
	{
    return font.getStringBounds(text, context).getWidth();
	}
	
	/**
	 * Measures the given characters.
	 */
	private static double measureChars(char[] text, int start, int end, Font font, FontRenderContext context)
	{
    Rectangle2D bounds = font.getStringBounds(text, start, end, context);
		
		return bounds.getWidth();
	}
	
	/**
	 * Returns the cached render context with or without fractional metrics.
	 */
	static FontRenderContext contextFor(boolean useFractionalMetrics)
	{
	  // Both contexts are shared static instances, so no new context is created per call.
	  if (useFractionalMetrics)
	    return FRACTIONAL_CONTEXT;
	  return CONTEXT;
	}
	
	/**
	 * Provides a helper class for holding the information of a wrapped label.
	 */
	static final class TextLine
	{
		/**
		 * Holds the text for this line.
		 */
		String text;
		
		/**
		 * Holds the absolute x-coordinate of this line.
		 */
		double x;
		
		/**
		 * Holds the absolute y-coordinate of this line.
		 */
		double y;

		double spare;

		/**
		 * Holds the latest physical width of the label in relative un-scaled coordiantes.
		 */
		double width;

		/**
		 * Holds the ascent of the font after layout.
		 */
		float ascent;

		/**
		 * Holds the descent of the font after layout.
		 */
		float descent;

		/**
		 * Constructs a new label wrapper.
		 */
		/**
		 * The height of this line: its ascent plus its descent.
		 */
		double getLineHeight()
		{
			return ascent + descent;
		}

		TextLine(String text, Font font, FontRenderContext context)
		{
			this(text, font, context, 0, 0);
		}
		
		/**
		 * Constructs a new label wrapper.
		 */
		TextLine(String text, Font font, FontRenderContext context, double x, double y)
		{
			this.text = text;
			this.x = x;
			this.y = y;
			
			this.width = measureWidth(this.text, font, context);
						
			// Creates a text layout to get the ascent and descent of the line;
			// an empty line is measured as a single space.
			TextLayout layout = new TextLayout((("".equals(text)) ? " " : text), font, context);
			
			ascent = layout.getAscent();
			descent = layout.getDescent();
		}
		
		public double getHeight()
		{
			return ascent + descent;
		}
	}
}
