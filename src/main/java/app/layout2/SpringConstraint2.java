/*
 * Adds a spring-like pull from a node's center toward anchor into the given ForceAccumulator and
 * returns that same accumulator. The vertical offset is divided by ratio/length before the
 * distance is measured, and the vertical force is multiplied back by that factor. As a result, the
 * pull is measured on a stretched vertical axis.
 */
package app.layout2;

class SpringConstraint2 implements StepFactory
{
    private double stiffness;
    private double length;
    private double ratio;
    private Vector2D anchor;
    
    public SpringConstraint2() {
        this.stiffness = 0.0d;
        this.length = 0.0d;
        this.ratio = 0.0d;
        this.anchor = new Point3F();
    }
    
    public SpringConstraint2(final Vector2D anchor, final double stiffness, final double length, final double ratio) {
        this.stiffness = 0.0d;
        this.length = 0.0d;
        this.ratio = 0.0d;
        this.anchor = new Point3F();
        this.stiffness = stiffness;
        this.length = length;
        this.ratio = ratio;
        this.anchor = anchor;
    }
    
    public double getStiffness() {
        return this.stiffness;
    }
    
    public void setStiffness(final double stiffness) {
        this.stiffness = stiffness;
    }
    
    public double getLength() {
        return this.length;
    }
    
    public void setLength(final double length) {
        this.length = length;
    }
    
    public double getRatio() {
        return this.ratio;
    }
    
    public void setRatio(final double ratio) {
        this.ratio = ratio;
    }
    
    public Vector2D getAnchor() {
        return this.anchor;
    }
    
    public void setAnchor(final Vector2D anchor) {
        this.anchor = anchor;
    }
    
    @Override
    public Vector2D create(final LayoutNode node, final LayoutContext context, final ForceAccumulator pool) {
        final Vector2D p = node.getCenter();
        // When length is zero, spring equals minus stiffness, so the guard returns before an
        // infinite or NaN rr can be used.
        final double rr = this.ratio / this.length;
        final double dx = this.anchor.getX() - p.getX();
        final double dy = (this.anchor.getY() - p.getY()) / rr;
        final double m = Math.sqrt(dx * dx + dy * dy);
        final double spring = this.length - this.stiffness;
        // No force is added when stiffness is not positive, the ratio is zero, length does not exceed
        // stiffness, or the distance is below length minus stiffness. This also keeps m nonzero below.
        if (this.stiffness <= 0.0d || rr == 0.0d || spring <= 0.0d || m < spring) {
            return pool;
        }
        // Example: with anchor (10,0), center (0,0), stiffness 2, length 6 and ratio 6, rr is 1, m
        // is 10 and spring is 4. That gives f = 3, fx = 3 and fy = 0.
        final double f = (m - spring) / this.stiffness;
        final double fx = dx / m * f;
        final double fy = dy / m * f * rr;
        // The two components are added in separate calls, and the third axis always receives zero.
        pool.add(fx, 0, 0);
        pool.add(0, fy, 0);
        pool.add(0, 0, 0.0d);
        return pool;
    }
}
