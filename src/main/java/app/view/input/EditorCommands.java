package app.view.input;

import javax.annotation.Nonnull;

import app.util.Requirement;

/**
 * Factory methods for the named editor commands.
 */
@Requirement(required = true, nullable = false)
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
  private static CommandCells action(String key) {
    // action and command currently do the same thing; only the name distinguishes the two groups.
    return CommandCells.of(key);
  }

  /**
   * Creates the command with the given name.
   *
   * @param key the command name.
   * @return the command.
   */
  private static CommandCells command(String key) {
    return CommandCells.of(key);
  }
  /**
   * Command to select an item.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil selectItem() {
    // The string key is the command's identity. Renaming a key changes which command is looked up.
    return action("SelectItem");
  }

  /**
   * Command to toggle the selection state of an item.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil toggleItemSelection() {
    return action("ToggleItemSelection");
  }

  /**
   * Command to deselect an item.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil deselectItem() {
    return action("DeselectItem");
  }

  /**
   * Command to edit a label.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil editLabel() {
    return action("EditLabel");
  }

  /**
   * Command to add a label.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil addLabel() {
    return action("AddLabel");
  }

  /**
   * Command to group the selection.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil groupSelection() {
    return action("GroupSelection");
  }

  /**
   * Command to adjust the size of a group node.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil adjustGroupNodeSize() {
    return action("AdjustGroupNodeSize");
  }

  /**
   * Command to ungroup the selection.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil ungroupSelection() {
    return action("UngroupSelection");
  }

  /**
   * Command to deselect all items.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil deselectAll() {
    return action("DeselectAll");
  }

  /**
   * Command to expand a group.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil expandGroup() {
    return action("ExpandGroup");
  }

  /**
   * Command to collapse a group.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil collapseGroup() {
    return action("CollapseGroup");
  }

  /**
   * Command to toggle the expansion state of a group.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil toggleExpansionState() {
    return action("ToggleExpansionState");
  }

  /**
   * Command to enter a group.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil enterGroup() {
    return action("EnterGroup");
  }

  /**
   * Command to exit a group.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil exitGroup() {
    return action("ExitGroup");
  }

  /**
   * Command to begin creating an edge.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil beginEdgeCreation() {
    return action("BeginEdgeCreation");
  }

  /**
   * Command to duplicate items.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil duplicate() {
    return action("Duplicate");
  }

  /**
   * Command to reverse an edge.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil reverseEdge() {
    // From here on, methods lack @Nonnull. Their Requirement annotation still declares nullable =
    // false.
    return action("ReverseEdge");
  }

  /**
   * Command to print the document.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil print() {
    return command("Print");
  }

  /**
   * Command to close the document.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil close() {
    return command("Close");
  }

  /**
   * Command to show help.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil help() {
    return command("Help");
  }

  /**
   * Command to show properties.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil properties() {
    return command("Properties");
  }

  /**
   * Command to create a new document.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil newDocument() {
    return command("New");
  }

  /**
   * Command to open a document.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil open() {
    return command("Open");
  }

  /**
   * Command to select all items.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil selectAll() {
    return command("SelectAll");
  }

  /**
   * Command to delete items.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil delete() {
    return command("Delete");
  }

  /**
   * Command to save a document.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil save() {
    return command("Save");
  }

  /**
   * Command to save a document under a new name.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil saveAs() {
    return command("SaveAs");
  }

  /**
   * Command to cut items.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil cut() {
    return command("Cut");
  }

  /**
   * Command to copy items.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil copy() {
    return command("Copy");
  }

  /**
   * Command to paste items.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil paste() {
    return command("Paste");
  }

  /**
   * Command to undo an action.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil undo() {
    return command("Undo");
  }

  /**
   * Command to redo an action.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil redo() {
    return command("Redo");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil printPreview() {
    return command("PrintPreview");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil scrollPageUp() {
    return command("ScrollPageUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil scrollPageDown() {
    return command("ScrollPageDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil scrollPageLeft() {
    return command("ScrollPageLeft");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil scrollPageRight() {
    return command("ScrollPageRight");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveLeft() {
    return command("MoveLeft");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveRight() {
    return command("MoveRight");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveUp() {
    return command("MoveUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveDown() {
    return command("MoveDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveToPageUp() {
    return command("MoveToPageUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveToPageDown() {
    return command("MoveToPageDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusBackward() {
    return command("MoveFocusBackward");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusForward() {
    return command("MoveFocusForward");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusUp() {
    return command("MoveFocusUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusDown() {
    return command("MoveFocusDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusPageUp() {
    return command("MoveFocusPageUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil moveFocusPageDown() {
    return command("MoveFocusPageDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil extendSelectionLeft() {
    return command("ExtendSelectionLeft");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil extendSelectionRight() {
    return command("ExtendSelectionRight");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil extendSelectionUp() {
    return command("ExtendSelectionUp");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil extendSelectionDown() {
    return command("ExtendSelectionDown");
  }

  @Requirement(required = true, nullable = false)
  static final ContextUtil selectToPageUp() {
    return command("SelectToPageUp");
  }

  @Requirement(required = true, nullable = false)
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
  @Requirement(required = true, nullable = false)
  static final ContextUtil setCurrentItem() {
    // Uses action(), although it sits among the command() view operations.
    return action("SetCurrentItem");
  }

  /**
   * Command to fit the graph bounds.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil fitGraphBounds() {
    return action("FitGraphBounds");
  }

  /**
   * Command to zoom to the current item.
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil zoomToCurrentItem() {
    return action("ZoomToCurrentItem");
  }
  
  /**
   * Built through command() rather than action().
   */
  @Requirement(required = true, nullable = false)
  static final ContextUtil fitContent() {
    return command("FitContent");
  }
  
  @Requirement(required = true, nullable = false)
  static final ContextUtil updateContentRect() {
    return command("UpdateContentRect");
  }

  /**
   * Command to raise the selection.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil raise() {
    // The z-order commands use action() and declare @Nonnull.
    return action("Raise");
  }

  /**
   * Command to lower the selection.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil lower() {
    return action("Lower");
  }

  /**
   * Command to bring the selection to the front.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil toFront() {
    return action("ToFront");
  }

  /**
   * Command to send the selection to the back.
   */
  @Nonnull @Requirement(required = true, nullable = false)
  static final ContextUtil toBack() {
    return action("ToBack");
  }

}
