/*
 * Chooses which ends of a route are resolved to master items before connecting them. Each end's
 * boolean argument selects the vertical or horizontal flag. An end whose flag is set is looked up
 * through the context from the layout's head or tail. An end whose flag is clear goes to connect
 * as null.
 */
package app.binding;

public class EndpointAdjuster extends StyleBase
{
  private boolean horizontalFlag;

  public final boolean isHorizontalFlag()
  {
    return horizontalFlag;
  }

  public final void setHorizontalFlag(boolean horizontalFlag)
  {
    this.horizontalFlag = horizontalFlag;
  }
  private boolean verticalFlag;

  public final boolean isVerticalFlag()
  {
    return verticalFlag;
  }

  public final void setVerticalFlag(boolean verticalFlag)
  {
    this.verticalFlag = verticalFlag;
  }

  // an end is resolved when the flag matching its boolean argument is set: vertical for true, horizontal for false
  @Override
  public Component2 computeRoute(ElementConnector sourceNode, GraphEditorContext model, Component2 sourceLayout, Node2 edgePath, boolean targetNode, Node2 edge, boolean styleDescriptor)
  {
    boolean sourceOrientation = targetNode && this.isVerticalFlag()
                                || !targetNode && this.isHorizontalFlag();
    boolean targetOrientation = styleDescriptor && this.isVerticalFlag()
                                || !styleDescriptor && this.isHorizontalFlag();
    // Example: with only horizontalFlag set and the first end's argument true, sourceOrientation
    // is false, so source stays null.
    final Endpoint2 source = sourceOrientation 
                                ? model.getMasterItem(sourceLayout.getHead())
                                : null;
    final Endpoint2 target = targetOrientation 
                                ? model.getMasterItem(sourceLayout.getTail())
                                : null;
    return sourceNode.connect(source, target);
  }
}
