package app.graph;

import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.Vector2D;
import app.layout.EdgeRoute;
import app.layout.Graph;

/**
 * The Label placer calculates the positions of the labels that are found on the outer area
 * of the radial graph.
 */
class LabelPlacer extends AbstractRingLayouter {

    /** The anchor desired for this model. */
    private Point anchor;
    /** The reader that will be used to access the labels of the graph. */
    private Reader labelContext;
    /** Determine if the ring shall be fliped to the outer side. */
    private boolean flipped;

    /**
     * The label placer is derived from a radial placer and places labels instead of nodes.
     * @param graph A reference to the graph that the labels are placed on (original graph).
     * @param spacing The desired spacing.
     * @param anchor The anchor point.
     * @param labelReader The reader that will access the label properties.
     * @param flipped <code>true</code> in case we want the labels at the outer positions of the
     * radial. <code>false</code> otherwise.
     */
    LabelPlacer(Graph graph, double spacing, Point anchor, Reader labelReader, boolean flipped) {
        super(graph, spacing);

        this.anchor = anchor;
        this.labelContext = labelReader;
        this.flipped = flipped;
    }

    /**
	 * Adjust the anchor of the placer.
	 * @param value The new anchor point of the placer
	 */
    public void setAnchor(Point value) {
        anchor = value;
    }

    /**
	 * Indication of whether the label is flipped or not.
	 * @return <code>true</code> in case the radial is on the outeer side of the graph. <code>false</code>
	 * otherwise.
	 */
    boolean isFlipped() {
        return flipped;
    }

    /**
	 * Set whether the labels are placed on the outer side.
	 * @param flipped The flipped attribute.
	 */
    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
	 * Compute the shapes that describe the labels of the graph. In case the flipped is set, the labels
	 * will reside on the outer radial of the graph.
	 */
    @Override
    Shape2[] computeSectors(Node2 node) {
        Point turboCenter = getLayoutContext().getCenter(node);
        double labelDim = labelContext.readDouble(node);
        Vector2D centerVector;

        // A node placed on the anchor has no direction towards it, so a fixed upward reference is
        // used instead.
        if(!turboCenter.equals(anchor)) {
            centerVector = new Vector2D(turboCenter, anchor);
        }
        else {
            centerVector = new Vector2D(anchor, (Point)null);
        }

        Vector2D refVector;
        // A centre vector with zero x uses a quarter-turn rotation instead of the perpendicular.
        if (centerVector.getX() != 0.0) {
            refVector = Vector2D.perpendicular(centerVector);
        }
        else {
            refVector = centerVector.rotate(-Math.PI / 2);
        }


        if( anchor.equals( turboCenter ) ){
            refVector = new Vector2D(0.0, -1.0);
        }

        // On a full circle the reference is turned to point upward, so labels in the lower half
        // are not upside down.
        if(isFullCircle() && (refVector.getY() > 0.0)) {
            refVector = refVector.rotate(Math.PI);
        }


        double navWith = totalWidth( node );
        double navHeight = maxRadius( node );
        EdgeRoute[] inPortal = getLayoutContext().getLabels((Object) node);

        double currentNavWidth = navWith / 2;

        Shape2[] shapes = new Shape2[ inPortal.length ];
        // the camera keeps its last offset position for the following labels
        Point navCamera = turboCenter;
        for (int i = 0; i < inPortal.length; i++) {

            Shape2 navShape = inPortal[i].getBox();
            //Align with the radial
            navShape.setUpVector(refVector.getX(), refVector.getY());

            centerVector.normalize();
            double offset = flipped ? labelDim / 2 + this.getSpacing() + navHeight / 2 : 0.0;
            // A shape shorter than the tallest label is moved inward by half the difference. If
            // the net offset is not positive, the camera stays where it was.
            offset -= (navHeight - navShape.getHeight()) / 2;
            if(offset > 0) {
                // scale multiplies the vector in place and is not applied again after normalising.
                // So each label's offset stands alone.
                centerVector.scale(offset);
                navCamera = Vector2D.translate(getLayoutContext().getCenter(node), centerVector);
            }
            //Offset from camera if appropriate
            Vector2D v = new Vector2D(refVector);
            double sign = currentNavWidth - navShape.getWidth()/2;

            if(sign != 0.00) {
                v.scale(sign);
                Point navCenter = Vector2D.translate(navCamera, v);
                navShape.setCenter(navCenter.getX(), navCenter.getY());
            }
            else {
                navShape.setCenter(navCamera.getX(), navCamera.getY());
            }
            // The slot moves across by the label width plus the spacing, so labels are laid out
            // side by side starting from half the total width.
            currentNavWidth = currentNavWidth - (navShape.getWidth()) - getSpacing();

            shapes[i] = navShape;
        }
        return shapes;
    }
}
