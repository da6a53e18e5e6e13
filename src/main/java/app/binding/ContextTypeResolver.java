/*
 * Answers type requests for a Node2 cell. NodeStyle is returned straight from the cell; any other
 * request first goes to a lookup that the style's view state builds for the cell, and only when
 * that yields null does a fixed table of defaults apply. Types outside the table, and a
 * StateFactory request when the context has no DragHandler, go to the parent lookup.
 */
package app.binding;

import app.graph.style.node.Clipper;
import app.graph.style.node.NodeStyle;
import app.util.CollectionUtils;
import app.view.Highlighter;
import app.view.ItemCollection;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.AreaSection;
import app.view.input.AnchorProvider;
import app.view.input.AnchorSnapper;
import app.view.input.BoundsWrapper;
import app.view.input.DragHandler;
import app.view.input.FigureHandle;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.ItemFinder;
import app.view.input.ItemModelState;
import app.view.input.MarqueePainter;
import app.view.input.PathSource;
import app.view.input.PopupFilter;
import app.view.input.RenderCallback;
import app.view.input.SnapGuideRenderer;
import app.view.input.SnapLineProvider;
import app.view.input.SnapPoint;
import app.view.input.SnapVisitor;
import app.view.input.StateFactory;
import app.view.input.ToolContext;
import app.view.input.Alignment;

class ContextTypeResolver extends LookupHolder<Node2>
{

  public ContextTypeResolver() {
    super(Node2.class);
  }

  public ContextTypeResolver(Node2 parent) {
    super(Node2.class, parent);
  }

  @Override
  protected Object resolve(Node2 cell, Class type, Lookup context, Lookup parent) {
    if (type == NodeStyle.class) {
      return cell.getNodeStyle();
    }
    
    NodeStyle style = cell.getNodeStyle();
    // The style lookup is built anew on every request other than NodeStyle, and its non-null
    // answers take priority over every branch below.
    Lookup nodeLookup = style.getViewState().createLookup(cell, style);

    Object lookup = nodeLookup.lookup(type);
    if (lookup != null) {
      return lookup;
    }

    if (type == ViewItemMarker.class) {
      // Selection, focus and highlight decorations differ only in the template key handed to
      // Highlighter.
      return new Highlighter(cell.getPointView(), Highlighter.SELECTION_TEMPLATE_KEY);
    } else if (type == ItemCollection.class) {
      return new Highlighter(cell.getPointView(), Highlighter.FOCUS_TEMPLATE_KEY);
    } else if (type == ItemFinder.class) {
      return new NearestNodeFinder(cell);
    } else if (type == PopupFilter.class) {
      return cell.getNodeStyle().getViewState().createPopupFilter(cell, cell.getNodeStyle());
    } else if (type == InputFilter.class) {
      return InputFilter.nodeFilter(cell.getPointView());
    } else if (type == PathSource.class) {
      return new ContextElements(cell);
    } else if (type == ViewportListener.class) {
      return new Highlighter(cell.getPointView(), Highlighter.HIGHLIGHT_TEMPLATE_KEY);
    } else if (type == DragHandler.class) {
      ActionAdapter result = new ActionAdapter(cell);

      // The drag handler is wrapped in BoundsWrapper only when the cell offers a GraphContext;
      // otherwise it is returned bare.
      if (cell.lookup(GraphContext.class) != null) {
        return new BoundsWrapper(result, cell, cell.lookup(GraphContext.class));
      }

      return result;
    } else if (type == FigureHandle.class) {
      return new NodePositionHandler(cell);
    } else if (type == Clipper.class) {
      return style.getViewState().createClipper(cell, style);
    } else if (type == HitTester2.class) {
      return cell.getNodeStyle().getViewState().createHitTester(cell, cell.getNodeStyle());
    } else if (type == ValueMapper.class) {
      return PointCopier.INSTANCE;
    } else if (type == StateFactory.class) {
      // The drag handler and anchor provider are read from context, not from the cell; without a
      // drag handler the request goes to the parent.
      DragHandler draggable = context.lookup(DragHandler.class);
      if (draggable != null) {
        AnchorProvider provider = context.lookup(AnchorProvider.class);

        // The state always uses BORDER alignment; the anchor provider is attached only when the
        // context has one.
        ItemModelState snapTool = new ItemModelState(cell, draggable, Alignment.BORDER);
        if (provider != null) {
          snapTool.setHandler(provider);
        }

        return snapTool;
      } else {
        return parent.lookup(type);
      }
    } else if (type == MarqueePainter.class) {
      // These three types map to shared singleton instances rather than per-cell objects.
      return SnapGuideRenderer.INSTANCE;
    } else if (type == RenderCallback.class) {
      return SnapLineProvider.INSTANCE;
    } else if (type == SnapVisitor.class) {
      return AnchorSnapper.INSTANCE;
    } else {
      return parent.lookup(type);
    }
  }

  /**
   * Supplies snap points for the cell, choosing between the endpoint's own points and the cell's
   * points according to its bindings.
   */
  private static class ContextElements extends AreaSection
  {

    private final Node2 context;

    public ContextElements(Node2 context) {
      this.context = context;
    }

    @Override
    protected Iterable<SnapPoint> items(ToolContext context) {
      // With no bindings the cell's points are used directly.
      if (this.context.getBindings().size() == 0) {
        return PathSource.of(this.context).points(context);
      } else {
        // prefer the endpoint's own points when it has any
        PathSource source = PathSource.of((Endpoint)this.context);
        // The points are requested twice, once to test for emptiness and once to return them.
        if (source.points(context).iterator().hasNext()) {
          return source.points(context);
        } else {
          return PathSource.of(this.context).points(context);
        }
      }
    }
  }
}
