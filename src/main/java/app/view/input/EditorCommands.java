package app.view.input;

import app.util.Attributes;

import javax.annotation.Nonnull;


/**
 * Factory methods for the named editor commands.
 */
@Attributes(required = true, nullable = false)
final class EditorCommands {

  /**
   * Private constructor prevents instantiation.
   */
  private EditorCommands() {}

  /**
   * Creates the command with the given name.
   *
   * @param key the command name.
   * @return the command.
   */
  private static LocalizedLabel action(String key) {
    // action and command currently do the same thing; only the name distinguishes the two groups.
    return LocalizedLabel.of(key);
  }

  /**
   * Creates the command with the given name.
   *
   * @param key the command name.
   * @return the command.
   */
  private static LocalizedLabel command(String key) {
    return LocalizedLabel.of(key);
  }
  /**
   * Command to select an item.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil selectItem() {
    // The string key is the command's identity. Renaming a key changes which command is looked up.
    return action("SelectItem");
  }

  /**
   * Command to toggle the selection state of an item.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil toggleItemSelection() {
    return action("ToggleItemSelection");
  }

  /**
   * Command to deselect an item.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil deselectItem() {
    return action("DeselectItem");
  }

  /**
   * Command to edit a label.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil editLabel() {
    return action("EditLabel");
  }

  /**
   * Command to add a label.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil addLabel() {
    return action("AddLabel");
  }

  /**
   * Command to group the selection.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil groupSelection() {
    return action("GroupSelection");
  }

  /**
   * Command to adjust the size of a group node.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil adjustGroupNodeSize() {
    return action("AdjustGroupNodeSize");
  }

  /**
   * Command to ungroup the selection.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil ungroupSelection() {
    return action("UngroupSelection");
  }

  /**
   * Command to deselect all items.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil deselectAll() {
    return action("DeselectAll");
  }

  /**
   * Command to expand a group.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil expandGroup() {
    return action("ExpandGroup");
  }

  /**
   * Command to collapse a group.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil collapseGroup() {
    return action("CollapseGroup");
  }

  /**
   * Command to toggle the expansion state of a group.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil toggleExpansionState() {
    return action("ToggleExpansionState");
  }

  /**
   * Command to enter a group.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil enterGroup() {
    return action("EnterGroup");
  }

  /**
   * Command to exit a group.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil exitGroup() {
    return action("ExitGroup");
  }

  /**
   * Command to begin creating an edge.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil beginEdgeCreation() {
    return action("BeginEdgeCreation");
  }

  /**
   * Command to duplicate items.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil duplicate() {
    return action("Duplicate");
  }

  /**
   * Command to reverse an edge.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil reverseEdge() {
    // From here on, methods lack @Nonnull. Their Requirement annotation still declares nullable =
    // false.
    return action("ReverseEdge");
  }

  /**
   * Command to print the document.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil print() {
    return command("Print");
  }

  /**
   * Command to close the document.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil close() {
    return command("Close");
  }

  /**
   * Command to show help.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil help() {
    return command("Help");
  }

  /**
   * Command to show properties.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil properties() {
    return command("Properties");
  }

  /**
   * Command to create a new document.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil newDocument() {
    return command("New");
  }

  /**
   * Command to open a document.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil open() {
    return command("Open");
  }

  /**
   * Command to select all items.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil selectAll() {
    return command("SelectAll");
  }

  /**
   * Command to delete items.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil delete() {
    return command("Delete");
  }

  /**
   * Command to save a document.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil save() {
    return command("Save");
  }

  /**
   * Command to save a document under a new name.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil saveAs() {
    return command("SaveAs");
  }

  /**
   * Command to cut items.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil cut() {
    return command("Cut");
  }

  /**
   * Command to copy items.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil copy() {
    return command("Copy");
  }

  /**
   * Command to paste items.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil paste() {
    return command("Paste");
  }

  /**
   * Command to undo an action.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil undo() {
    return command("Undo");
  }

  /**
   * Command to redo an action.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil redo() {
    return command("Redo");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil printPreview() {
    return command("PrintPreview");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil scrollPageUp() {
    return command("ScrollPageUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil scrollPageDown() {
    return command("ScrollPageDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil scrollPageLeft() {
    return command("ScrollPageLeft");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil scrollPageRight() {
    return command("ScrollPageRight");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveLeft() {
    return command("MoveLeft");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveRight() {
    return command("MoveRight");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveUp() {
    return command("MoveUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveDown() {
    return command("MoveDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveToPageUp() {
    return command("MoveToPageUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveToPageDown() {
    return command("MoveToPageDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusBackward() {
    return command("MoveFocusBackward");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusForward() {
    return command("MoveFocusForward");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusUp() {
    return command("MoveFocusUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusDown() {
    return command("MoveFocusDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusPageUp() {
    return command("MoveFocusPageUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil moveFocusPageDown() {
    return command("MoveFocusPageDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil extendSelectionLeft() {
    return command("ExtendSelectionLeft");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil extendSelectionRight() {
    return command("ExtendSelectionRight");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil extendSelectionUp() {
    return command("ExtendSelectionUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil extendSelectionDown() {
    return command("ExtendSelectionDown");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil selectToPageUp() {
    return command("SelectToPageUp");
  }

  @Attributes(required = true, nullable = false)
  static final ContextUtil selectToPageDown() {
    return command("SelectToPageDown");
  }

  /**
   * These zoom commands carry no Requirement annotation, unlike their neighbours.
   */
  static final ContextUtil increaseZoom() {
    return command("IncreaseZoom");
  }

  static final ContextUtil decreaseZoom() {
    return command("DecreaseZoom");
  }

  static final ContextUtil zoom() {
    return command("Zoom");
  }

  /**
   * Command to set the current item.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil setCurrentItem() {
    // Uses action(), although it sits among the command() view operations.
    return action("SetCurrentItem");
  }

  /**
   * Command to fit the graph bounds.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil fitGraphBounds() {
    return action("FitGraphBounds");
  }

  /**
   * Command to zoom to the current item.
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil zoomToCurrentItem() {
    return action("ZoomToCurrentItem");
  }
  
  /**
   * Built through command() rather than action().
   */
  @Attributes(required = true, nullable = false)
  static final ContextUtil fitContent() {
    return command("FitContent");
  }
  
  @Attributes(required = true, nullable = false)
  static final ContextUtil updateContentRect() {
    return command("UpdateContentRect");
  }

  /**
   * Command to raise the selection.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil raise() {
    // The z-order commands use action() and declare @Nonnull.
    return action("Raise");
  }

  /**
   * Command to lower the selection.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil lower() {
    return action("Lower");
  }

  /**
   * Command to bring the selection to the front.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil toFront() {
    return action("ToFront");
  }

  /**
   * Command to send the selection to the back.
   */
  @Nonnull @Attributes(required = true, nullable = false)
  static final ContextUtil toBack() {
    return action("ToBack");
  }

}
