/*
 * Selection tool limited to nodes that tunes the view state, lasso config and group options built
 * by PortSide, and either replaces or toggles the selection when an item is selected.
 */
package app.view.input;

import app.util.Attributes;

import app.binding.EditableItem;
import app.binding.GraphElementType;
import app.view.ElementModel;

@Attributes(nullable = false, required = true, deprecated = false)
public class DefaultSelectTool extends PortSide
{

  /**
   * Only nodes can be selected or dragged.
   */
  public DefaultSelectTool()
  {
    setSelectableTypes(GraphElementType.NODE);
    setDraggableTypes(GraphElementType.NODE);
  }

  @Override
  protected MarqueeSelectionMode createViewState()
  {
    MarqueeSelectionMode va = super.createViewState();
    va.setPriority(30);
    va.setSelectionInProgress(false);
    va.setPressHandler(InputState2.anyOf(InputState2.scroll, InputState2.keyUp));
    return va;
  }

  @Override
  protected LassoSelectionMode createConfig()
  {
    LassoSelectionMode b = super.createConfig();
    b.setTolerance(30);
    b.setValidPrepareCondition(InputState2.anyOf(InputState2.scroll, InputState2.keyUp));
    return b;
  }

  @Override
  protected GroupKind createOptions()
  {
    GroupKind o = super.createOptions();
    // The group kind from PortSide is made neither selectable nor draggable.
    o.setSelectable(false);
    o.setDraggable(false);
    return o;
  }

  /**
   * Without an element model nothing changes. If the canvas's last event does not match the strip
   * cache, the selection is replaced by the item alone inside a begin/finish pair on the context's
   * selection target; if it matches, the item's selected state is flipped against the current
   * element model.
   */
  @Override
  void selectItem(ToolContext context, EditableItem item)
  {
    boolean strict = FeatureFlags.strict();
      ElementModel sel = getElementModel();
      if (sel == null)
        return;
      boolean v = (context.getCanvas() != null) && (getStripCache().matches(context.getCanvas(), context.getCanvas().getLastEventArgs()));
      if (!v) {
        DefaultSelectTool.this.beginSelection(DefaultSelectTool.this.getSelectionTarget(context));
        DefaultSelectTool.this.clearSelection();
        DefaultSelectTool.this.setSelected(item, true);
        DefaultSelectTool.this.finishSelection(DefaultSelectTool.this.getSelectionTarget(context));
        // In strict mode the replacement is followed by the flip as well.
        if (!strict) {
          return;
        } 
      } 
      DefaultSelectTool.this.setSelected(item, !sel.contains(item));
    
  }

}
