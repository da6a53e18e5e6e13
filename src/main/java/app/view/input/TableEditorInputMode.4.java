package app.view.input;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;
import app.binding.Binding;
import app.binding.Container2;
import app.binding.EditableItem;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.graph.LabelType;
import app.binding.Lookup;
import app.binding.Lookups;
import app.binding.NodeRecord;
import app.binding.SelectionMode;
import app.binding.TreeUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.MouseButton;

public class TableEditorInputMode extends FeatureFlags {
    // Event keys
    static final Symbol CLICK_INPUT_MODE_CLICKED = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");

    static final Symbol DOUBLE_CLICK_INPUT_MODE = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");

    static final Symbol shouldClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");

    static final Symbol shouldDoubleClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDoubleClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");

    // whether the own stripe selection is used instead of the state provider
    private boolean active2 = true;

    private CompositeStripeSelection selection;

    /**
     * Builds the listener chain that routes the click and double-click events of the inner click
     * mode to this instance.
     */
    static ChangeListener.ListenerChain<HitEvent> createDispatcher(final TableEditorInputMode owner, final Symbol key) {
        return new ChangeListener.ListenerChain<HitEvent>(owner, key, new ChangeListener<HitEvent>() {
            @Override
            public void onChanged(Object sender, HitEvent args) {
                // Only the two click event keys are dispatched; any other key throws when the
                // event arrives.
                if (key == DOUBLE_CLICK_INPUT_MODE) {
                    owner.processDoubleClick(sender, args);
                }
                else if (key == CLICK_INPUT_MODE_CLICKED) {
                    owner.processClick(sender, args);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
        });
    }

    @Nonnull
    protected ClickInputMode createClickInputMode() {
        return new ClickInputMode();
    }

    /**
     * Processes a click event.
     */
    protected void processClick(@Nonnull Object sender, @Nonnull HitEvent args) {
        // An event already handled elsewhere is left untouched.
        if (args.isHandled()) {
            return;
        }

        // try to handle click-targets; mark event as handled, if so.
        var handled = handleClickTargets(args.getContext(), args, args.getLocation());
        args.setHandled(handled);
    }

    /**
     * Offers the hit candidates at the given location to the click handling until one of them handles it.
     */
    private boolean handleClickTargets(Context context, HitEvent args, @Nonnull Point location) {
        var canLookMore = isCheckingEnabled();
        // A fresh event with the owner context keeps the handled flag of the candidates apart from
        // the incoming event. Only the boolean result is carried back.
        var args2 = new HitEvent(getOwnerContext(), args.getLocation(), args.getHit(), args.getButton(), args.getOptions());
        final Iterable<HitResult> targets = findHitCandidates(context, location, createHitFilter(this, shouldClickKey));

        for (final var target : targets) {
            // process the hit candidate directly
            processHit(target, args2);

            // Stops at the first candidate that handles the event. With checking disabled it stops
            // after the first candidate regardless.
            if (args2.isHandled() || !canLookMore) {
                return args2.isHandled();
            }
        }
        return false;
    }

    static Predicate<HitResult> createHitFilter(final TableEditorInputMode owner, final Symbol key) {
        return new Predicate<HitResult>() {
            @Override
            public boolean test(HitResult candidate) {
                // The double-click filter goes through canClick, so overriding canClick changes
                // only double-click filtering. Single-click filtering keeps using shouldClickHit.
                if (key == shouldDoubleClickKey) {
                    return owner.canClick(candidate);
                }
                else if (key == shouldClickKey) {
                    return owner.shouldClickHit(candidate);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    /**
     * Notifies the click listeners for the given hit, selects a hit label node and marks the event as handled.
     */
    private boolean handleHit(final HitResult hitTestResult, @Nonnull final ModelWithHitTest<EditableItem> hitArgs) {
        var context = hitArgs.getContext();
        var canLookMore = isLegacyBehaviorEnabled();

        var controller = findController();
        // Without a controller the veto check falls back to getStage; with one it goes through the
        // controller's resolver.
        var controllerDefaulted = controller == null; // default label resolution if no controller exists

        if (shouldClickHit(hitTestResult)) {
            boolean checkRightButton = true;
            // containsButton returns the matching flag or something else, so equality with LEFT
            // tests whether the left button is part of the combination.
            if (MouseButton.LEFT.equals(hitArgs.getButton().containsButton(MouseButton.LEFT))) {
                firePreListeners(hitArgs);
                // When left is pressed, capture listeners for the right button also fire only in
                // legacy mode. Without left, they fire whenever right is pressed.
                checkRightButton = canLookMore;
            }
            if (checkRightButton && MouseButton.RIGHT.equals(hitArgs.getButton().containsButton(MouseButton.RIGHT))) {
                fireCaptureListeners(hitArgs);
            }
            fireClickListeners(hitArgs);
        }

        // handle the click; once done, mark as handled
        if (!hitArgs.isHandled()
                && (MouseButton.NONE.equals(hitArgs.getButton()) || MouseButton.LEFT.equals(hitArgs.getButton().containsButton(MouseButton.LEFT)))
                && isNodeHit(hitTestResult)) {
            // For non-label items node stays null, the handled flag is not set here, and
            // cancelIfDefaulted stays true.
            var node = (hitTestResult.getItem() instanceof LabelNode) ? (LabelNode)hitTestResult.getItem() : null;
            boolean cancelIfDefaulted = true;

            if (node != null) {
                // Replace-selection rule: an existing selection is cleared before the hit node is
                // added, unless the stage or resolver vetoes it. The count is read from whichever
                // store is authoritative: the stripe selection when active2 is set, otherwise the
                // state provider.
                if (active2 ? selection.getCount() > 0 : getStateProvider().getCount() > 0) {
                    // With no graph the veto check receives a null event.
                    EventArgs evt = context.getGraph() != null ? context.getGraph().getEventArgs() : null;
                    boolean isVeto = controllerDefaulted
                            ? getStage().matches(context.getGraph(), evt)
                            : controller.getResolver().matches(context.getGraph(), evt);
                    if (!isVeto) {
                        if (active2) {
                            selection.clear();
                        }
                        if (!active2 || canLookMore) {
                            getStateProvider().clear();
                        }
                    }
                }
                if (active2) {
                    selection.setSelected(node, true);
                }
                // In legacy mode the state provider mirrors the stripe selection, so both stores
                // are cleared and set together.
                if (!active2 || canLookMore) {
                    getStateProvider().setSelected(node, true);
                }
                hitArgs.setHandled(true);
                // A selected node suppresses cancelEdit, except in legacy mode. There it still
                // runs when no controller exists.
                cancelIfDefaulted = canLookMore;
            }
            if (cancelIfDefaulted && controllerDefaulted) {
                cancelEdit();
                hitArgs.setHandled(true);
            }
        }
        // return whether the event has been marked as handled
        return hitArgs.isHandled();
    }

    private boolean isNodeHit(HitResult hitTestResult) {
        // Label bindings never count as node hits, so they never reach the selection path in
        // handleHit.
        if (hitTestResult.getItem() instanceof Binding) {
            return false;
        }

        if (hitTestResult.getItem() instanceof Container2) {
            if (!canEditTable(hitTestResult.getHandler())) {
                return false;
            }
            // True only when the header owner of the handler's node is that node itself.
            return (getHeaderPosition().getOwner(hitTestResult.getHandler().getNode()).equals(hitTestResult.getHandler().getNode()));
        }

        else if (hitTestResult.getItem() instanceof NodeRecord) {
            if (!canEditTable(hitTestResult.getHandler())) {
                return false;
            }
            return (getHeaderPosition().getOwner(hitTestResult.getHandler().getNode()).equals(hitTestResult.getHandler().getNode()));
        }
        else {
            return false;
        }
    }

    /**
     * Processes the given hit and marks the event as handled if the hit was handled.
     */
    protected void processHit(@Nonnull final HitResult hitTestResult, @Nonnull final HitEvent args) {
        final var hitArgs = new ModelWithHitTest<EditableItem>(hitTestResult.getItem(), hitTestResult.getHandler(), hitTestResult.getSource(),
            args.getContext(),
            args.getLocation(),
            args.getHit(),
            args.getButton(),
            args.getOptions()
        );
        if (handleHit(hitTestResult, hitArgs)) {
            args.setHandled(true);
        }
    }

    /**
     * Offers the hit candidates at the given location to the double-click handling until one of them handles it.
     */
    private boolean handleDoubleClickTargets(Context context, EventArgs eventArgs, @Nonnull Point location) {
        // The event must be a HitEvent; any other type fails on the cast.
        var args = (HitEvent)eventArgs;

        var canLookMore = isCheckingEnabled();

        var args2 = new HitEvent(getOwnerContext(), args.getLocation(), args.getHit(), args.getButton(), args.getOptions());

        // gather interesting hit targets
        final Iterable<HitResult> targets = findHitCandidates(context, location, createHitFilter(this, shouldDoubleClickKey));

        for (final var target : targets) {
            // process the hit candidate directly
            processDoubleClickHit(target, args2);

            if (args2.isHandled() || !canLookMore) {
                return args2.isHandled();
            }
        }
        return false;
    }

    /**
     * Whether we shall open the given hit item on single click
     */
    protected boolean shouldClickHit(@Nonnull HitResult hitTestResult) {
        if (hitTestResult.getItem() instanceof Binding) {
            var controller = findController();
            // A Binding is never clickable without a controller. A non-clickable Binding falls
            // through to the container and record checks.
            if (controller == null) return false;
            if (LabelType.CLICKABLE.equals(controller.getLabelType().containsType(LabelType.CLICKABLE)))
            {
                // open by default
                return true;
            }
        }

        if (hitTestResult.getItem() instanceof Container2) {
            if (!SelectionMode.ROW.equals(getClickSelectionMode().containsMode(SelectionMode.ROW))) {
                return false;
            }
            // A row container opens only when row clicking is enabled and its node is its own
            // footer owner.
            return getFooterPosition().getOwner(hitTestResult.getHandler().getNode()).equals(hitTestResult.getHandler().getNode());
        }

        else if (hitTestResult.getItem() instanceof NodeRecord) {
            // Records follow the same rule as containers, gated by column mode instead of row
            // mode.
            if (!SelectionMode.COLUMN.equals(getClickSelectionMode().containsMode(SelectionMode.COLUMN))) {
                return false;
            }
            return getFooterPosition().getOwner(hitTestResult.getHandler().getNode()).equals(hitTestResult.getHandler().getNode());
        }
        else {
            // close by default
            return false;
        }
    }

    protected boolean canClick(@Nonnull HitResult hitTestResult) {
        // Separate hook for double-click filtering; by default it applies the single-click rule.
        return shouldClickHit(hitTestResult);
    }

    /**
     * Finds the hit candidates of the table owner at the given location in the given context.
     */
    private Iterable<HitResult> findHitCandidates(@Nonnull final Context context, @Nonnull final Point location, @Nullable final Predicate<HitResult> predicate) {
        var node = findOwnerNode(getHitContext(), context, location);
        if (node != null) {
            // collect the labels of the owner's items that are hit at the given location
            final Iterable<HitResult> otherTargets = Stream2.where(
                    Stream2.select(
                        Stream2.selectMany(
                            Stream2.concat(
                                TreeUtil.getAllPorts(Lookups.lookup(GraphContext.class, node).getPorts()),
                                TreeUtil.getAllNodes(Lookups.lookup(GraphContext.class, node).getNodes())
                            ),
                            new Function<LabelNode, Iterable<Binding>>() {
                                @Override
                                public Iterable<Binding> apply(LabelNode labelNode) {
                                    return labelNode.getItems();
                                }
                            }),
                        new Function<Binding, HitResult>() {
                            @Override
                            public HitResult apply(Binding binding) {
                                // Label candidates carry no link; only cell candidates get one.
                                return new HitResult(node, binding, null);
                            }
                        }
                    ),
                    new Function<HitResult, Boolean>() {
                        @Override
                        public Boolean apply(HitResult candidate) {
                            // Label candidates must pass the geometric hit test as well as the
                            // optional predicate.
                            return isHit(context, candidate, location) && (predicate == null || predicate.test(candidate));
                        }
                    }
            );

            // add the cells that the owner's lookup reports at the given location
            final CellIterable cells = ((Lookup)node.getOwner().getLookup()).lookup(CellIterable.class);

            // Without a CellIterable in the owner's lookup, only label candidates are offered.
            Iterable<HitResult> markedTargets = QueryIterable.EMPTY;
            if (cells != null) {
                markedTargets = Stream2.where(
                        Stream2.select(
                            cells.cells(getInputModeContext(), location, node),
                            new Function<NodeLink, HitResult>() {
                                @Override
                                public HitResult apply(NodeLink link) {
                                    return new HitResult(node, link.getNode(), link);
                                }
                            }
                        ),
                        new Function<HitResult, Boolean>() {
                            @Override
                            public Boolean apply(HitResult candidate) {
                                // Cells come from a location-based lookup already, so only the
                                // predicate is applied here.
                                return predicate == null || predicate.test(candidate);
                            }
                        }
                );
            }

            // Labels come before cells, so a label at the same spot is offered first.
            return Stream2.concat(otherTargets, markedTargets);
        }
        else {
            // No owner node under the location means no candidates, and the click stays unhandled.
            return QueryIterable.EMPTY;
        }
    }
}
