package layout.routing;

import app.layout.Graph;
import app.graph2.TypeKey;
import app.graph2.Node2;
import app.graph2.Reader;

/**
 * Computes the gap between two neighboring nodes from optional border and minimum distance values.
 */
class LabelPosition implements OrderingPhase
{

  public static final TypeKey<Double> LEFT_BORDER_KEY = new TypeKey<Double>(Double.class, LabelPosition.class, "BorderBasedDDC", "LeftBorderDpKey");

  public static final TypeKey<Double> RIGHT_BORDER_KEY = new TypeKey<Double>(Double.class, LabelPosition.class, "BorderBasedDDC", "RightBorderDpKey");

  public static final TypeKey<Double> LEFT_MIN_DISTANCE_KEY = new TypeKey<Double>(Double.class, LabelPosition.class, "BorderBasedDDC", "LeftMinDistanceDpKey");

  public static final TypeKey<Double> RIGHT_MIN_DISTANCE_KEY = new TypeKey<Double>(Double.class, LabelPosition.class, "BorderBasedDDC", "RightMinDistanceDpKey");

  /**
   * Optional left border. If <code>null</code> the nodes have no left border.
   */
  private Reader leftBorder;

  /**
   * Optional right border. If <code>null</code> the nodes have no right border.
   */
  private Reader rightBorder;

  /**
   * Optional left minimum distance to the real node. If <code>null</code> the nodes have no left minimum distance.
   */
  private Reader leftMinDistance;

  /**
   * Optional right minimum distance to the real node. If <code>null</code> the nodes have no right minimum distance.
   */
  private Reader rightMinDistance;

  /**
   * <code>true</code> if at least one of the providers is set.
   */
  private boolean active;

  public LabelPosition()
  {
  }

  @Override
  public void applyPhase(Graph graph, EdgeSection s, Lookup lookup)
  {
    // The providers are looked up once per phase and kept for all measureGap calls in that phase.
    this.leftBorder = graph.getReader(LEFT_BORDER_KEY);
    this.rightBorder = graph.getReader(RIGHT_BORDER_KEY);
    this.leftMinDistance = graph.getReader(LEFT_MIN_DISTANCE_KEY);
    this.rightMinDistance = graph.getReader(RIGHT_MIN_DISTANCE_KEY);

    this.active =
      this.leftMinDistance != null || this.rightMinDistance != null || this.leftBorder != null
        || this.rightBorder != null;
  }

  @Override
  public void finishPhase(Graph graph, EdgeSection s, Lookup lookup)
  {
    // The references are cleared so they do not outlive the phase. measureGap then returns 0 until
    // the next applyPhase.
    this.leftMinDistance = null;
    this.rightMinDistance = null;
    this.leftBorder = null;
    this.rightBorder = null;
    this.active = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double measureGap(Graph phase, Branch group, Lookup ph, Node2 n1, Node2 n2)
  {
    if (!this.active)
    {
      return 0;
    }
    // n1 is the left node and n2 the right one. The borders that face each other add up, but the
    // minimum distances do not; the larger value wins. Right border 5 and left border 3 give 8,
    // minimum distances 6 and 10 give 10, so the gap is 10.
    double rightMargin = getLeftBorder(n2)+getRightBorder(n1);
    double deltaMargin = Math.max(getLeftMinDistance(n2), getRightMinDistance(n1));
    return Math.max(rightMargin, deltaMargin);
  }

  private double getLeftBorder(Node2 n)
  {
    if (this.leftBorder != null)
    {
      // A missing provider or a null node contributes 0 to the gap.
      if (n != null)
      {
        return this.leftBorder.readDouble(n);
      }

      return 0;
    }
    return 0;
  }

  private double getRightBorder(Node2 n)
  {
    if (this.rightBorder != null)
    {
      if (n != null)
      {
        return this.rightBorder.readDouble(n);
      }
      return 0;
    }
    return 0;
  }

  private double getLeftMinDistance(Node2 n)
  {
    if (this.leftMinDistance != null)
    {
      if (n != null)
      {
        return this.leftMinDistance.readDouble(n);
      }

      return 0;
    }
    return 0;
  }

  private double getRightMinDistance(Node2 n)
  {
    if (this.rightMinDistance != null)
    {
      if (n != null)
      {
        return this.rightMinDistance.readDouble(n);
      }
      return 0;
    }
    return 0;
  }
}
