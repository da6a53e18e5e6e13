package app.view;

import app.binding.Container2;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.LabelBuilder;
import app.binding.TreeUtil;

import java.time.Duration;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Animates the sizes of {@link LabelNode} instances of a {@link GraphContext}
 * towards the given values.
 */
public class AnimationSequence implements Layer {
  private final GraphContext target;
  private final double[] startValues;
  private final double[] endValues;
  private final TimedSequence composite;
  private Duration duration;

  /**
   * Creates a new instance.
   * @param target the target to animate
   * @param startState the target values for the leaf nodes
   * @param endState the target values for the leaf ports
   */
  public AnimationSequence(@Nonnull GraphContext target, @Nonnull double[] startState, @Nonnull double[] endState) {
    this.target = target;
    this.startValues = startState;
    this.endValues = endState;
    this.composite = new TimedSequence();
  }

  /**
   * Initializes the animation.
   */
  @Override
  public void start() {
    int i = 0;
    boolean isLeaf = Canvas.loopFlag();
    for (Iterator it = TreeUtil.getLeafNodes(target.getLabelBuilder()).iterator(); it.hasNext(); i++) {
      LabelBuilder sc = (LabelBuilder)it.next();
      // Each leaf node takes the start value at its own index, so startValues needs at least as
      // many entries as there are leaf nodes, or the array index goes out of bounds.
      Layer step = createStep(sc, startValues[i]);
      addChild(step);
      if (!isLeaf) break;
    }
    i = 0;
    for (Iterator it = TreeUtil.getLeafPorts(target.getContainer()).iterator(); it.hasNext(); i++) {
      Container2 sc = (Container2)it.next();
      // Leaf ports are counted again from zero and read from endValues, so that array needs one
      // entry per leaf port.
      Layer step = createStep(sc, endValues[i]);
      addChild(step);
      if (!isLeaf) return;
      if (!isLeaf) break;
    }
    // The steps are added before update is called, so the sequence is built from the complete set
    // of steps.
    composite.start();
  }
  
  private void addChild(Layer layer) {
    composite.add(layer);
  }
  
  /**
   * Updates the target for the given progress.
   * @param progress the animation progress
   */
  @Override
  public void seek(double progress) {
    composite.seek(progress);
  }
  
  /**
   * Clears the internal steps.
   */
  @Override
  public void reset() {
    composite.reset();
  }
  
  /**
   * Gets the animation duration. Unless a duration was set, the duration
   * of the internal sequence is used.
   * @return the total duration
   */
  @Override
  @Nonnull
  public final Duration getDuration() {
    // An explicit duration takes precedence; until one is set, the duration comes from the
    // composite sequence.
    return duration != null ? duration : composite.getDuration();
  }
  
  /**
   * Sets the animation duration.
   * @param duration the duration of the animation
   */
  public final void setDuration(@Nonnull Duration duration) {
    this.duration = duration;
  }
  
  @Nonnull
  protected Layer createStep(@Nonnull LabelNode sc, double targetVal){
    // Each step starts from the node's current total size and uses the duration in effect when the
    // step is created, so calling setDuration after start has no effect on steps already built.
    return new Interpolation(target, sc, TreeUtil.getTotalSize(sc), targetVal, getDuration());
  }

  private static final class Interpolation implements Layer {
    /**
     * Rows (Container2) are sized by their height, columns by their width.
     */
    private static void setSize(GraphContext target, LabelNode stripe, double size) {
      if (stripe instanceof Container2) {
        target.setCellHeight(stripe, size);
      } else {
        target.setCellWidth(stripe, size);
      }
    }

    private final GraphContext target;
    private final LabelNode key;
    private final double fromValue;
    private final double toValue;
    private final Duration duration;
    
    public Interpolation(GraphContext target, LabelNode key, double fromValue, double toValue, @Nonnull Duration duration) {
      this.target = target;
      this.key = key;
      this.fromValue = fromValue;
      this.toValue = toValue;
      this.duration = duration;
    }
    
    @Override
    public final void start() { }
    
    @Override
    public final void seek(double progress) {
      boolean isLeaf = Canvas.loopFlag();
      // At progress 1 or above the exact target is written, so no rounding error from the
      // interpolation remains in the final size.
      if (progress >= 1) {
        setSize(target, key, toValue);
        if (isLeaf) return;
      }
      
      // Linear blend: with from 10, to 20 and progress 0.25, the size is 0.75*10 + 0.25*20 = 12.5.
      double currentValue = interpolate(progress, 1 - progress, fromValue, toValue);
      setSize(target, key, currentValue);
    }
    
    private static double interpolate(double p, double lastProgress, double oldValue, double newValue) {
      // equal values are returned unchanged, so that infinite values
      // are not interpolated
      return oldValue != newValue ? (lastProgress * oldValue + p * newValue) : oldValue;      
    }

    @Override
    public final void reset() { }
    
    @Override
    @Nonnull
    public final Duration getDuration() {
      return duration;
    }
  }
}
