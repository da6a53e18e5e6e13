package app.layout2;

class NodeOffsetAdjuster implements StepFactory
{
  private int offset;

  NodeOffsetAdjuster()
  {
    offset = 1;
  }

  /**
   * considerScale chooses the variant that also scales collapsed layouters.
   */
  public static final NodeOffsetAdjuster create(boolean considerScale)
  {
    return considerScale ? new NodeOffsetAdjuster.ScaledOffsetAdjuster() : new NodeOffsetAdjuster();
  }

  @Override
  public Vector2D create(LayoutNode layouter, LayoutContext targetContext, ForceAccumulator positionPrototype)
  {
    // Adds minus the layouter's center z along z, weighted by MathUtil.power of the target scale
    // and offset, so the nodes are flattened onto the plane as the run goes on. offset defaults to 1.
    positionPrototype.add(0, 0, -layouter.getCenter().getZ() * MathUtil.power(targetContext.getScale(), offset));
    return positionPrototype;
  }

  public int getOffset()
  {
    return offset;
  }

  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  public static class ScaledOffsetAdjuster extends NodeOffsetAdjuster
  {
    private double scale;

    public ScaledOffsetAdjuster()
    {
      super();
      scale = 1.0D;
    }

    @Override
    public Vector2D create(LayoutNode layouter, LayoutContext targetContext, ForceAccumulator positionPrototype)
    {
      // The base offset is applied first, and then the whole accumulator is scaled, but only for
      // collapsed layouters. The default scale of 1 leaves it unchanged.
      super.create(layouter, targetContext, positionPrototype);
      if(layouter.isCollapsed())
        positionPrototype.scale(scale);

      return positionPrototype;
    }

    public double getScale()
    {
      return scale;
    }

    public void setScale(double scale)
    {
      this.scale = scale;
    }
  }
}
