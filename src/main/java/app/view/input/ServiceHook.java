package app.view.input;

import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Lifecycle;
import app.binding.UndoManager2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records everything that changes the graph between attach and detach as one undoable edit of the
 * graph's undo manager. Without a graph or an undo manager nothing is recorded.
 */
final class ServiceHook
{
  private final String undoName;
  private final String redoName;
  @Nullable
  private Lifecycle edit;

  ServiceHook(String undoName, String redoName)
  {
    this.undoName = undoName;
    this.redoName = redoName;
  }

  /** Opens the edit. */
  void attach(@Nonnull ToolContext context)
  {
    Graph graph = ControlFlags.findGraph(context);
    // Without a graph no undo manager is looked up. If either is missing, edit stays null and
    // release and detach do nothing.
    UndoManager2 undoManager = graph != null ? ControlFlags.getUndoManager(graph) : null;
    edit = undoManager != null ? undoManager.beginEdit(undoName, redoName) : null;
  }

  /** Cancels the edit: what it recorded is undone and nothing is added to the undo manager. */
  void release(@Nonnull ToolContext context)
  {
    if (edit != null)
    {
      // The field is cleared before the call, so a repeated or nested release or detach finds no
      // edit and does nothing.
      Lifecycle cancelled = edit;
      edit = null;
      cancelled.onStart();
    }
  }

  /** Commits the edit. */
  void detach(@Nonnull ToolContext context)
  {
    if (edit != null)
    {
      // The field is cleared first for the same reason: detach runs the edit's end at most once.
      Lifecycle done = edit;
      edit = null;
      done.onStop();
    }
  }
}
