/*
 * A MoveInputMode that allows a drag only when it can find a Binding under the pointer and a
 * FigureHandle for it. The Acceptor installed as snap policy calls select, which stores the target
 * and its handle. fireDragStarted then promotes them to snap handler and candidate, and cancel or
 * abort clears them. Targets come from a NodeHoverFinder in recursive mode, or otherwise from the
 * single selected edge, and the optional filter predicate screens both.
 */
package app.view.input;

import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.properties.DefaultValue;
import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.graph.style.node.NodeView;
import app.geometry.Point;
import app.util.Stream2;
import app.view.ElementModel;

public class ShapeSelector extends MoveInputMode {

    private boolean recursive;
    private boolean selectable = true;
    private PreviewMode mode = PreviewMode.NONE;
    private Predicate<Binding> filter;
    /**
     * Set only from drag start until cancel or abort.
     */
    private Binding candidate;

    /**
     * The binding from the last successful select; it waits here until a drag starts.
     */
    private Binding target; 
    private FigureHandle handle;

    /**
     * Installing the Acceptor routes every hit test through select. The mode becomes DUMMY here,
     * matching its DefaultValue, although the field starts as NONE.
     */
    public ShapeSelector() {
        this.setSnapHandler((FigureHandle) null);
        this.setSnapPolicy(new Acceptor(this));
        this.setMode(PreviewMode.DUMMY);
    }

    public final boolean isRecursive() {
        return this.recursive;
    }

    public final void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    protected boolean select(@Nonnull ToolContext dc, @Nonnull Point cpos) {
        // Cleared first so a failed hit leaves no stale handle; target, by contrast, is only
        // replaced on success.
        this.handle = null;
        Binding b = this.findTarget(dc, cpos);
        boolean keepGoing;
        if (b != null) {
            this.handle = this.handleFor(b);
            keepGoing = this.handle != null;
        } else {
            keepGoing = false;
        }

        if (keepGoing) {
            this.target = b;
        }

        return keepGoing;
    }

    @Nullable
    protected Binding findTarget(@Nonnull ToolContext dc, @Nonnull Point cpos) {
        boolean str = FeatureFlags.isStrict();
        // In recursive mode the NodeHoverFinder from the context supplies candidates; without one,
        // nothing can be selected.
        if (this.isRecursive()) {
            NodeHoverFinder h = dc.lookup(NodeHoverFinder.class);
            if (h == null) {
                return null;
            } else {
                Iterator<Binding> iterator = h.locate(dc, cpos).iterator();

                Binding b;
                // In strict mode the loop body runs once, so only the first hit is tried and a
                // rejected first hit yields null; otherwise every hit is scanned until one passes
                // the filter.
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    b = iterator.next();
                    if (this.accepts(dc, b)) {
                        return b;
                    }
                } while(!str);

                return null;
            }
        } else {
            ElementModel model = this.getModel();
            // In non-recursive mode a target exists only when exactly one edge is selected, it
            // passes the filter, and its arrow head's move test accepts the pointer position.
            if (model != null && model.edgeSelection().getCount() == 1) {
                Binding b = Stream2.first(model.edgeSelection());
                if (this.accepts(dc, b)) {
                    NodeView view = b.getStyle();
                    if (view.getArrowHead().createMove(b, view).accepts(dc, cpos)) {
                        return b;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A null filter accepts every binding; dc is not consulted.
     */
    protected boolean accepts(@Nonnull ToolContext dc, @Nonnull Binding b) {
        return this.getFilter() != null ? this.getFilter()
                                                     .test(b) : true;
    }

    /**
     * Prefers a FigureHandle that the binding exposes through lookup; otherwise it builds one from
     * the current selectable and mode values, so later changes to them only affect handles built
     * afterwards.
     */
    @Nonnull
    protected FigureHandle handleFor(@Nonnull Binding b) {
        FigureHandle hh = b.lookup(FigureHandle.class);
        return hh != null ? hh 
                          : configureHandle(new HandleBuilder(b), this.isSelectable(), this.getMode());
    }

    private static HandleBuilder configureHandle(HandleBuilder hh, boolean selectable, PreviewMode mode) {
        hh.setSelectable(selectable);
        hh.setMode(mode);
        return hh;
    }

    @Override
    protected void fireDragStarted(ContextHolder mct) {
        // Set before super so that code run during the start notification already sees the new
        // handler and candidate.
        this.setSnapHandler(this.handle);
        this.setCandidate(this.target);
        super.fireDragStarted(mct);
    }

    @Override
    protected void fireDragCancelled(ContextHolder mct) {
        // super runs first, so the candidate is still readable during the cancel notification and
        // is cleared only afterwards.
        super.fireDragCancelled(mct);
        this.setSnapHandler((FigureHandle) null);
        this.setCandidate((Binding) null);
        this.target = null;
    }

    @Override
    protected void fireDragAborted(ContextHolder mct) {
        super.fireDragAborted(mct);
        this.setSnapHandler((FigureHandle) null);
        this.setCandidate((Binding) null);
        this.target = null;
    }

    @DefaultValue(
        booleanValue = true,
        type = DefaultValue.AttributeType.BOOLEAN_TYPE
    )
    public final boolean isSelectable() {
        return this.selectable;
    }

    @DefaultValue(
        booleanValue = true,
        type = DefaultValue.AttributeType.BOOLEAN_TYPE
    )
    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @DefaultValue(
        type = DefaultValue.AttributeType.ENUM_TYPE,
        classValue = PreviewMode.class,
        stringValue = "DUMMY"
    )
    @Nonnull
    public final PreviewMode getMode() {
        return this.mode;
    }

    @DefaultValue(
        type = DefaultValue.AttributeType.ENUM_TYPE,
        classValue = PreviewMode.class,
        stringValue = "DUMMY"
    )
    public final void setMode(@Nonnull PreviewMode mode) {
        this.mode = mode;
    }

    @Override
    AbstractInputMode2 findStateHandler() {
        return SnapDispatcher.findEditor(
                                                   this.getParentState(), 
                                                   this.getContext());
    }

    @Nullable
    public final Binding getCandidate() {
        return this.candidate;
    }

    private final void setCandidate(@Nullable Binding candidate) {
        this.candidate = candidate;
    }

    @Nullable
    public final ElementModel getModel() {
        // Null when there is no context; otherwise it is looked up through ControlFlags on every
        // call.
        return this.getContext() != null ? ControlFlags.findLabelHandler(this.getContext()) : null;
    }

    @Nullable
    public final Graph getGraph() {
        return this.getContext() != null ? ControlFlags.findGraph(this.getContext()) : null;
    }

    final Predicate<Binding> getFilter() {
        return this.filter;
    }

    final void setFilter(Predicate<Binding> filter) {
        this.filter = filter;
    }

    /**
     * Forwards hit tests to select, so each accept check also updates the owner's target and
     * handle.
     */
    private static class Acceptor implements HitTester2 {

        private final ShapeSelector owner;

        public Acceptor(ShapeSelector owner) {
            this.owner = owner;
        }

        @Override
        public final boolean accepts(ToolContext c, @Nonnull Point ppos) {
            return this.owner.select(c, ppos);
        }

    }

}
