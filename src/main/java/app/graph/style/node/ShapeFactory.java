package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Path;

/** 
Factory methods for creating node shape paths.
Most shapes are built within the bounds (x, y, w, h), with their corners cut back by 'corner'.
 *
 */
final class ShapeFactory {
    private ShapeFactory() { }

    /**
     * 1/(2+√2) ≈ 0.293. As both insets of a square this makes every edge √2−1 long: the straight
     * sides are 1−2·0.293 and the cut edges are 0.293·√2. The result is a regular octagon.
     */
    private static final double cornerRatio = 1d/(2 + Math.sqrt(2));
    final static double smallSize = 5;
    final static double largeSize = 10;

	/**
	 * These unit shapes are built once, in the unit square with no corner cut-back.
	 */
	final static Path unitHalfRoundRight = halfRoundRight(0, 0, 1, 1, 0);
	
	final static Path unitHalfRoundLeft = halfRoundLeft(0, 0, 1, 1, 0);
	
	final static Path fivePetals = petals(5, 0);
	final static Path fivePetalsRotated = petals(5, Math.PI);
	final static Path sixPetals = petals(6, 0);

	final static Path eightPetals = petals(8, 0);
	
	final static Path unitCornerTabLeft = cornerTabLeft(0, 0, 1, 1, 0);
	final static Path unitCornerTabRight = cornerTabRight(0, 0, 1, 1, 0);
	final static Path unitBottomTab = bottomTab(0, 0, 1, 1, 0);
	final static Path unitTopTab = topTab(0, 0, 1, 1, 0);

	final static Path unitNotchedRect = notchedRect(0, 0, 1, 1, 0);
    final static Path unitTabShape = tabShape(0, 0, 1, 1, 0);
	final static Path unitWideTabShape = wideTabShape(0, 0, 1, 1, 0);
	final static Path unitSquareNotchShape = squareNotchShape(0, 0, 1, 1, 0);

	final static Path builtFivePetals = fivePetals.clone();
	final static Path builtFivePetalsRotated = fivePetalsRotated.clone();
	final static Path builtSixPetals = sixPetals.clone();

	final static Path arrowRight;
	static {
		// The tip sits at (1.0, 0.5), and a notch 0.1 deep sits at the left middle.
		Path arrow = new Path(6);
		arrow.moveTo(0.0, 0.0);
		arrow.lineTo(0.9, 0.0);
		arrow.lineTo(1.0, 0.5);
		arrow.lineTo(0.9, 1.0);
		arrow.lineTo(0.0, 1.0);
		arrow.lineTo(0.1, 0.5);
		arrow.close();
		arrowRight = arrow;
	}

	final static Path notchedRight;
	static {
		// This mirrors arrowRight, with the notch on the right and the point on the left.
		Path arrow = new Path(6);
		arrow.moveTo(0.1, 0.0);
		arrow.lineTo(1.0, 0.0);
		arrow.lineTo(0.9, 0.5);
		arrow.lineTo(1.0, 1.0);
		arrow.lineTo(0.1, 1.0);
		arrow.lineTo(0.0, 0.5);
		arrow.close();
		notchedRight = arrow;
	}

	final static Path ribbon;
	static {
		Path p = new Path(6);
		p.moveTo(0.0, 0.2);
		p.quadTo(0.5, -0.2, 1.0, 0.2); // curved top edge
		p.lineTo(1.0, 0.8);
		p.quadTo(0.5, 1.2, 0.0, 0.8); // curved bottom edge
		p.close();
		ribbon = p;
	}
	final static Path halfRoundRight(double x, double y, double w, double h, double corner) {
	    return roundedPath(0.5f, false, false, true, true, x, y, w, h, corner);
	}

	final static Path halfRoundLeft(double x, double y, double w, double h, double corner) {
        return roundedPath(0.5f, true, true, false, false, x, y, w, h, corner);
	}

	final static Path petals(int count, double angle) {
		// Each petal adds two points: an outer tip at radius 0.5 and an inner point at radius 0.3,
		// half a step further round.
		Path path = new Path(count * 2);
		for (int k = 0; k < count; k++) {
			double a = angle + k * 2 * Math.PI / count;
			// Sine gives x and cosine gives y, so angle 0 starts at (0.5, 1) and angle π starts at
			// (0.5, 0).
			float s1 = (float) (0.5f + 0.5f * Math.sin(a));
			float c1 = (float) (0.5f + 0.5f * Math.cos(a));
			if (k==0) {
				path.moveTo(s1, c1);
			}
			else {
				path.lineTo(s1, c1);
			}
			a += Math.PI / count;
			float s2 = (float) (0.5f + 0.3 * Math.sin(a));
			float c2 = (float) (0.5f + 0.3 * Math.cos(a));
			path.lineTo(s2, c2);
		}
        path.close();
        return path;
	}

	final static Path cornerTabLeft(double x, double y, double w, double h, double corner) {
        return roundedPath(0.2, true, false, true, false, x, y, w, h, corner);
	}

	final static Path cornerTabRight(double x, double y, double w, double h, double corner) {
        return roundedPath(0.2, false, true, false, true, x, y, w, h, corner);
	}

	final static Path bottomTab(double x, double y, double w, double h, double corner) {
        return roundedPath(0.2, false, false, true, true, x, y, w, h, corner);
	}

	final static Path topTab(double x, double y, double w, double h, double corner) {
        return roundedPath(0.2, true, true, false, false, x, y, w, h, corner);
	}

	final static Path notchedRect(double x, double y, double w, double h, double corner) {
		return notchedPath(cornerRatio, cornerRatio, x, y, w, h, corner);
	}

	/**
	 * Returns a notched shape whose notch tips lie at half the height.
	 * @return The shape path.
	 */
	final static Path tabShape(double x, double y, double w, double h, double arc) {
		return notchedPath(0.25f, 0.5f, x, y, w, h, arc);
	}

	/**
	 * Returns a notched shape whose notch corners lie at half the width.
	 * @return The shape path.
	 */
	final static Path wideTabShape(double x, double y, double w, double h, double arc) {
		return notchedPath(0.5f, 0.25f, x, y, w, h, arc);
	}

	/**
	 * Returns a notched shape whose insets are half the shorter side.
	 * @return The shape path.
	 */
	final static Path scaledNotchShape(double x, double y, double w, double h, double arc) {
	    // This uses the same absolute inset on both axes. For w=4, h=2 the inset is 1, so rx=0.25
	    // and ry=0.5.
	    double rx = Math.min(w, h) * 0.5f;
	    return notchedPath(rx / w, rx / h, x, y, w, h, arc);
	}


	private static Path roundedPath(double yScale, boolean tlCurved, boolean trCurved, boolean brCurved, boolean blCurved, double x, double y, double w, double h, double corner) {
		double right = x + w;
		double bottom = y + h;
		double topLeft = x + yScale * w;
		double topRight = right - yScale * w;
		// m is the slope of the slanted sides: height over the horizontal run yScale·w.
		double m = h / (yScale * w);
		if (corner > 0) {
			// This is the horizontal shift that keeps a slanted side 'corner' away from the
			// original one. For m=2 it is corner·(1+√5)/2 ≈ 1.618·corner.
			double c = corner / m * (1 + Math.sqrt(m*m+1));
	        x += c;
	        y += corner;
	        right -= c;
	        bottom -= corner;

			// The run is recomputed from the reduced height so the slanted sides keep slope m
			// after the cut-back.
			double xStep = (bottom - y) / m;
			topLeft = x + xStep;
			topRight = right - xStep;
		}

        final double tlx = tlCurved ? topLeft : x;
        final double trx = trCurved ? topRight : right;
        final double brx = brCurved ? topRight : right;
        final double blx = blCurved ? topLeft : x;

        // Once the slanted sides meet or cross before reaching the top, the top edge collapses to
        // a point.
        final boolean curveTop = tlx >= trx; 
        final boolean curveBottom = blx >= brx;

        Path path = new Path(4);
        if (curveTop && curveBottom) {
        	// Both edges have collapsed, so the shape degenerates to a line between the two
        	// midpoints.
        	path.moveTo((tlx + trx) * 0.5f, y);
        	path.lineTo((blx + brx) * 0.5f, bottom);
        } else if (curveTop) {
        	double dx = (brx - blx) * 0.5f;
        	// The apex sits midway along the bottom edge and rises dx·m, where the two slanted
        	// sides meet.
        	path.moveTo(blx + dx, bottom - dx * m);
        	path.lineTo(brx, bottom);
        	path.lineTo(blx, bottom);
        } else if (curveBottom) {
        	double dx = (trx - tlx) * 0.5f;
        	// The apex sits midway along the top edge and drops dx·m, where the two slanted sides
        	// meet.
        	double dy = dx * m;
        	path.moveTo(tlx, y);
        	path.lineTo(trx, y);
        	path.lineTo(tlx + dx, y + dy);
        } else {
        	path.moveTo(tlx, y);
        	path.lineTo(trx, y);
        	path.lineTo(brx, bottom);
        	path.lineTo(blx, bottom);
        }
        path.close();
        return path;
    }

    /**
	 * @param rx - horizontal inset of the notch relative to width of the shape ('w')
	 * @param ry - vertical inset of the notch relative to height of the shape ('h')
	 * @return The shape path.
	 */
	final static Path notchedPath(double rx, double ry, double x, double y, double w, double h, double corner) {
		double left = x;
		double right = x + w;
		double notchLeft = x + rx * w;
		double notchRight = right - rx * w;
		double top = y;
		double bottom = y + h;
		double notchTop = y + ry * h;
		double notchBottom = bottom - ry * h;

		if (corner > 0) {
			// slope of notched side
			double m = -(h * ry) / (w * rx);
			// horizontal offset before rounded corner starts
			double s = corner / (-(1 + Math.sqrt(m*m+1)) / m);
	        double c = 0.5f * w; // half width
	        // The shifted notch corners would pass the horizontal centre. They are clamped there,
	        // and top and bottom take the extra vertical offset instead.
	        if (notchLeft + s > x + c) {
	        	// vertical offset of the shifted corner from centre
	        	double dy = (x + c - (notchLeft + s)) * m;
	        	// shift edge flanges to meet centre
	    		notchRight = notchLeft = x + c;
	    		// reduce perimeter by vertical offset from centre
	    		top += corner + dy;
	    		bottom -= corner + dy;
	        }
	        else {
	        	// share perimeter corner equally
	    		notchLeft += s;
	    		notchRight -= s;
	    		// reduce perimeter by vertical offset for corner
	    		top += corner;
	    		bottom -= corner;
	        }
	        c = 0.5f * h; // half height
			// height of the notch tip along the notched side
			double notchY = top + (x + corner - notchLeft) * m;
	        // If the notch tips would pass the vertical centre, they are clamped there and the
	        // sides move in by the matching horizontal offset.
	        if (notchY > y + c) {
	        	// heighten the notched corner to meet centre
	    		notchTop = y + c;
	    		notchBottom = y + c;
	    		// reduce perimeter by horizontal offset from centre
	    		double dx = (y + c - notchY) / m;
	    		left += corner + dx;
	    		right -= corner + dx;
	        }
	        else {
				// share perimeter corner equally
				notchTop = notchY;
				notchBottom = y + c + (y + c - notchY); // 2*y + h - notchTop
	    		// reduce perimeter by horizontal offset for corner
	    		left += corner;
	    		right -= corner;
	        }
		}

		Path path = new Path(8);
		path.moveTo(notchLeft, top);
		// When the notch corners coincide, the zero-length top edge is skipped. The same applies
		// to the other three checks below.
		if (notchLeft < notchRight) {
			path.lineTo(notchRight, top);
		}
		path.lineTo(right, notchTop);
		if (notchTop < notchBottom) {
			path.lineTo(right, notchBottom);
		}
		path.lineTo(notchRight, bottom);
		if (notchLeft < notchRight) {
			path.lineTo(notchLeft, bottom);
		}
		path.lineTo(left, notchBottom);
		if (notchTop < notchBottom) {
			path.lineTo(left, notchTop);
		}
		path.close();
		return path;
	}
	
	/**
	 * A square-based notched shape.
	 * @return The shape path.
	 */
	final static Path squareNotchShape(double x, double y, double w, double h, double corner) {
		return notchedPath(0.5f, 0.5f, x, y, w, h, corner);
	}
	
	/**
	 * Returns a rounded-rectangle whose radius is half the shorter side.
	 * @return The shape path.
	 */
	final static Path pillShape(double x, double y, double w, double h, double corner) {
        // A radius of half the shorter side makes the short ends fully round.
        return roundedRectangleShape(0.5 * Math.min(w, h), x, y, w, h, corner);
	}

    /** Returns a rounded-rectangle at the specified location. */
    final static Path roundedRectangle(double radius, double x, double y, double w, double h, double inset) {
        return roundedRectangleShape(radius, x, y, w, h, inset);
    }

    /** Returns a rounded-rectangle at the specified location. */
    final static Path roundedRectangleShape(double radius, double x, double y, double w, double h, double inset) {
        double x2 = x + inset;
        double y2 = y + inset;
        double w2 = w - 2 * inset;
        double h2 = h - 2 * inset;
        // The radius shrinks with the inset so the outline stays parallel to the un-inset one.
        // When it reaches zero or below, the corners are square.
        double r2 = radius - inset;
        return (r2 <= 0) ? rectanglePath(x2, y2, w2, h2) : Path.createRoundRect(x2, y2, w2, h2, r2);
    }

    /** Returns the ellipse inscribed in the box, shrunk by the inset. */
    final static Path ellipse(double x, double y, double w, double h, double inset) {
        final Path p = new Path(8);
        p.appendEllipse(new Bounds(x + inset, y + inset, w - 2 * inset, h - 2 * inset), false);
        return p;
    }

    /**
     * Returns the hexagon of a label: its left and right ends are points at half the height, with
     * sides at 45 degrees.
     */
    final static Path hexagonLabel(double x, double y, double w, double h, double inset) {
        return notchedPath(w > 0 ? Math.min(0.5, 0.5 * h / w) : 0.5, 0.5, x, y, w, h, inset);
    }

    /** Returns a rectangle at the specified location. */
    private static Path rectanglePath(double x, double y, double w, double h) {
        double x2 = x + w;
        double y2 = y + h;

        Path p = new Path(4);
        p.moveTo(x, y);
        p.lineTo(x2, y);
        p.lineTo(x2, y2);
        p.lineTo(x, y2);
        p.close();
        return p;
    }
    
    public final static Path frameWithHole(double x, double y, double w, double h, double inset) {
    	final Path p = new Path(16);
    	p.appendRectangle(new Bounds(x, y, w, h), false);
    	p.appendRectangle(new Bounds(x + inset, y + inset, w - 2 * inset, h - 2 * inset), false);
    	return p;
    }
}
