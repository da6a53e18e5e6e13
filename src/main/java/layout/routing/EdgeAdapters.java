/*
 * Wraps and builds the edge records that a layered routing step reads through EdgeLayout and
 * EdgeBuilder: direction, min length, priority, width, ports, port candidates, groups and two key
 * objects. Several adapters forward to a delegate and change one view, such as the type, one
 * number, or which side of the delegate is shown as source or target. Others hold their own values
 * and report them swapped while their reversed flag is set. createEdge is the common path for
 * assigning a port; many builders answer it either with a new PortedMutableEdge or
 * ReversibleGroupEdge copy that carries the port, or by storing the port on themselves and
 * returning this. The strictOrder and legacyOrder settings from LayoutFlags pick which branch of
 * the reversal logic runs, so the same call can give different results depending on them.
 */
package layout.routing;

import app.layout.Compass;
import app.layout.EdgeLabel;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.ObjectPair;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Only a namespace for the adapter classes below; the private constructor keeps it from being
 * instantiated, and every nested class is static, so none holds a reference to an outer instance.
 */
class EdgeAdapters {
    /**
     * Read-only view of a delegate edge that differs from it in two answers: its type is
     * REDIRECTED_GROUP_EDGE and its child is the edge given at construction. Every other getter,
     * and setLocked, goes straight to the delegate, so changes to the delegate show through at
     * once and locking this view locks the delegate. It defines no setReversed or createEdge of
     * its own.
     */
    static class RedirectedGroupEdge implements EdgeLayout {
        /**
         * Returned by getChild in place of the delegate's child; not final, so code in this
         * package can reassign it.
         */
        Edge startNode;
        EdgeLayout delegate;

        RedirectedGroupEdge(Edge start, EdgeLayout delegate) {
            startNode = start;
            this.delegate = delegate;
        }

        public double getMinLength() {
            return delegate.getMinLength();
        }

        public int getPriority() {
            return delegate.getPriority();
        }

        public double getWidth() {
            return delegate.getWidth();
        }

        @Nonnull
        public EdgeType getType() {
            return EdgeType.REDIRECTED_GROUP_EDGE;
        }

        public Node2 getNode() {
            return delegate.getNode();
        }

        public Edge getChild() {
            return startNode;
        }

        public EdgeLabel getSourcePort() {
            return delegate.getSourcePort();
        }

        public Object getPayload() {
            return delegate.getPayload();
        }

        public Object getExtra() {
            return delegate.getExtra();
        }

        public Collection<Object> getSourcePortCandidates() {
            return delegate.getSourcePortCandidates();
        }

        public EdgeLabel getTargetPort() {
            return delegate.getTargetPort();
        }

        public Collection<Object> getTargetPortCandidates() {
            return delegate.getTargetPortCandidates();
        }

        public Object getSourceGroup() {
            return delegate.getSourceGroup();
        }

        public Object getTargetGroup() {
            return delegate.getTargetGroup();
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public boolean isReversed() {
            return delegate.isReversed();
        }

        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        public RouterSettings getRouterSettings() {
            return delegate.getRouterSettings();
        }

        public boolean isLocked() {
            return delegate.isLocked();
        }

        public void setLocked(boolean locked) {
            delegate.setLocked(locked);
        }
    }

    /**
     * Bridges a EdgeLayout and a EdgeBuilder
     *
     */
    static class FlaggedEdge implements EdgeBuilder {
        /**
         * The wrapped edge; every answer except isEnabled comes from it on each call, so later
         * changes to it show through.
         */
        private final EdgeLayout delegate;
        /**
         * Returned by isEnabled in place of the delegate's own answer, and fixed for the life of
         * the wrapper.
         */
        private final boolean fixedDirection;

        FlaggedEdge(EdgeLayout delegate, boolean fixedDirection) {
            this.delegate = delegate;
            this.fixedDirection = fixedDirection;
        }

        public double getMinLength() {
            return delegate.getMinLength();
        }

        public int getPriority() {
            return delegate.getPriority();
        }

        public double getWidth() {
            return delegate.getWidth();
        }

        @Nonnull
        public EdgeType getType() {
            return delegate.getType();
        }

        public Node2 getNode() {
            return delegate.getNode();
        }

        public Edge getChild() {
            return delegate.getChild();
        }

        public EdgeLabel getSourcePort() {
            return delegate.getSourcePort();
        }

        public Collection<Object> getSourcePortCandidates() {
            return delegate.getSourcePortCandidates();
        }

        public EdgeLabel getTargetPort() {
            return delegate.getTargetPort();
        }

        public Collection<Object> getTargetPortCandidates() {
            return delegate.getTargetPortCandidates();
        }

        public Object getPayload() {
            return delegate.getPayload();
        }

        public Object getExtra() {
            return delegate.getExtra();
        }

        public Object getSourceGroup() {
            return delegate.getSourceGroup();
        }

        public Object getTargetGroup() {
            return delegate.getTargetGroup();
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public boolean isReversed() {
            return delegate.isReversed();
        }

        public boolean isEnabled() {
            return fixedDirection;
        }

        public RouterSettings getRouterSettings() {
            return delegate.getRouterSettings();
        }

        public boolean isLocked() {
            return delegate.isLocked();
        }

        public void setLocked(boolean flagged) {
            delegate.setLocked(flagged);
        }

        /**
         * Forwarded only when the delegate is itself an EdgeBuilder; for a plain EdgeLayout the
         * call is dropped and isReversed keeps reporting the delegate's flag.
         */
        public void setReversed(boolean reversed) {
            if (delegate instanceof EdgeBuilder) {
                ((EdgeBuilder) delegate).setReversed(reversed);
            }
        }

        /**
         * Returns the delegate's new edge, not this wrapper, so the fixedDirection answer does not
         * carry over to the result; the returned edge's isEnabled is whatever that edge computes.
         */
        public EdgeLayout createEdge(boolean isSource, EdgeLabel newPort) {
            if (delegate instanceof EdgeBuilder) {
                return ((EdgeBuilder) delegate).createEdge(isSource, newPort);
            }
            // A delegate that is not an EdgeBuilder cannot make a copy, so callers get null here
            // and have to handle it.
            return null;
        }
    }

    /**
     * Bridges a EdgeLayout and a EdgeBuilder
     *
     */
    static class PortedCopyEdge extends BaseEdge {
        /**
         * The child reported by this copy; every other value is taken from the source edge once,
         * in the constructor, so later changes to that edge are not seen.
         */
        private final Edge startNode;

        /**
         * The payload and extra of af are read through af's getters, which already swap when af is
         * reversed, and are stored as this copy's first and second keys. Calling setReversed with
         * af's flag then swaps them again on read. Example: af reversed with getPayload() A and
         * getExtra() B gives firstKey A and secondKey B, and this copy's getPayload() returns B.
         * Ports and candidates are not copied and stay null as in BaseEdge.
         */
        PortedCopyEdge(Edge n, EdgeLayout af) {
            super(af.getRouterSettings(), af.getMinLength(), af.getPayload(), af.getExtra(), af.getWidth(),
                    af.getPriority());

            startNode = n;
            setReversed(af.isReversed());
        }

        public Edge getChild() {
            return startNode;
        }
    }

    /**
     * Grouped edge with default lengths and priority
     *
     */
    static class DefaultGroupedEdge extends GroupedPairEdge {

        /**
         * Fixes both keys to null, min length to 0.0, width to 1.0 and priority to 100, so only
         * the settings and the two groups vary. The groups are stored as given while the edge is
         * not reversed; GroupedPairEdge.setReversed wraps them once reversal is turned on.
         */
        DefaultGroupedEdge(RouterSettings owner, Object sourceGroup, Object targetGroup) {
            super(owner, sourceGroup, targetGroup, null, null, 0.0, 1.0, 100);
        }

    }

    /**
     * Defaults for an edge without routing slots
     *
     */
    static class BaseEdge implements EdgeBuilder {
        // is the edge reversed?
        boolean reversed;
        /**
         * Fields are set once in the constructor; min length, priority, width and owner are final,
         * while the keys, the lock flag and the reversed flag can change later. With no ports,
         * groups or child, the getters for those report null.
         */
        final RouterSettings owner;
        /**
         * Stored in the orientation given to the constructor; getPayload and getExtra swap
         * firstKey and secondKey on read while reversed, and setReversed leaves these fields in
         * place. Example: firstKey A and secondKey B read back as payload B and extra A once
         * reversed.
         */
        Object firstKey;
        Object secondKey;
        /**
         * Backs isLocked and setLocked; isEnabled in this class returns it as well.
         */
        boolean flagged;
        final double minLength;
        final int priority;
        final double width;

        BaseEdge(RouterSettings owner, double minLength, Object firstKey, Object secondKey, double width,
                int priority) {
            this.owner = owner;
            this.firstKey = firstKey;
            this.minLength = minLength;
            this.secondKey = secondKey;
            this.width = width;
            this.priority = priority;
        }

        public double getMinLength() {
            return minLength;
        }

        public int getPriority() {
            return priority;
        }

        public double getWidth() {
            return width;
        }

        public RouterSettings getRouterSettings() {
            return owner;
        }

        public Edge getChild() {
            return null;
        }

        public Node2 getNode() {
            return null;
        }

        public Object getValueOf() {
            return null;
        }

        public Object getSourceGroup() {
            return null;
        }

        public Object getPayload() {
            return reversed ? secondKey : firstKey;
        }

        public Object getExtra() {
            return reversed ? firstKey : secondKey;
        }

        public Object getTargetGroup() {
            return null;
        }

        @Nonnull
        public EdgeType getType() {
            return EdgeType.NORMAL;
        }

        public boolean isReversed() {
            return reversed;
        }

        public void setReversed(boolean r) {
            reversed = r;
        }

        public EdgeLabel getSourcePort() {
            return null;
        }

        public Collection<Object> getSourcePortCandidates() {
            return null;
        }

        public EdgeLabel getTargetPort() {
            return null;
        }

        public Collection<Object> getTargetPortCandidates() {
            return null;
        }

        @Override
        public boolean isLocked() {
            return flagged;
        }

        @Override
        public void setLocked(boolean f) {
            flagged = f;
        }

        /**
         * With no ports to consult, the enabled answer falls back to the lock flag alone;
         * PortedMutableEdge replaces this with a port check.
         */
        public boolean isEnabled() {
            return isLocked();
        }

        /**
         * Returns a new PortedMutableEdge that carries the given label on one side and leaves this
         * edge unchanged; true puts the label on the source side. Child, settings, candidates,
         * keys and numbers are read through getters, so subclass overrides are what get copied,
         * and the lock flag is copied on either path.
         */
        public EdgeLayout createEdge(boolean sourceNotTarget, EdgeLabel label) {
            boolean strictOrder = LayoutFlags.strictOrder();
            PortedMutableEdge e = null;
            // The copy takes this edge's target-side values as its source fields and the keys in
            // swapped order, then is marked reversed. Its swapping getters then report the same
            // sides as this edge, with the label on the requested side. Example: source key A and
            // target key B give firstKey B and secondKey A, and the copy's getPayload() returns
            // A.
            if (isReversed()) {
                /*
                 * a reversed edge is created with swapped ports, labels and keys
                 */
                e = new PortedMutableEdge(getChild(), getRouterSettings(), (sourceNotTarget ? null : label),
                        getTargetPortCandidates(), (sourceNotTarget ? label : null), getSourcePortCandidates(), getExtra(),
                        getPayload(), getMinLength(), getWidth(), getPriority());
                e.setReversed(true);

                // With strictOrder off, the reversed copy is dropped and the plain copy below is
                // built and returned instead, so the result is then not marked reversed even when
                // this edge is.
                if (strictOrder) {
                    e.setLocked(isLocked());
                    return e;
                }
            }

            // Plain copy: the label goes to the source port when sourceNotTarget is true and to
            // the target port otherwise, and keys and candidates keep their order.
            e = new PortedMutableEdge(getChild(), getRouterSettings(), sourceNotTarget ? label : null, getSourcePortCandidates(),
                    sourceNotTarget ? null : label, getTargetPortCandidates(), getPayload(), getExtra(), getMinLength(),
                    getWidth(), getPriority());
            e.setLocked(isLocked());
            return e;
        }
    }

    /**
     * Adds a source and a target group to BaseEdge and keeps them in step with the reversed flag:
     * reversing wraps each group in an ObjectPair with a fixed prefix string and swaps the two
     * sides, and un-reversing takes the groups back out. createEdge produces a ReversibleGroupEdge
     * so the groups travel with the port copy.
     */
    static class GroupedPairEdge extends BaseEdge {
        /**
         * Hold the groups as currently reported; unlike the keys, they are rewritten by
         * setReversed rather than swapped on read.
         */
        Object sourceGroup;
        Object targetGroup;

        GroupedPairEdge(RouterSettings owner, Object sourceGroup, Object targetGroup, Object firstKey, Object secondKey,
                double minLength, double width, int priority) {
            super(owner, minLength, firstKey, secondKey, width, priority);
            this.sourceGroup = sourceGroup;
            this.targetGroup = targetGroup;
        }

        public Object getSourceGroup() {
            return sourceGroup;
        }

        public Object getTargetGroup() {
            return targetGroup;
        }

        /**
         * Leaves the groups alone when the flag already has the requested value. Example with
         * strictOrder on: groups S and T, reversing gives source pair(prefix, T) and target
         * pair(prefix, S); un-reversing takes the second element of each pair and gives S and T
         * again.
         */
        public void setReversed(boolean r) {
            boolean strictOrder = LayoutFlags.strictOrder();
            if (reversed != r) {
                Object ogs = sourceGroup;
                // Leaving the reversed state: each non-null group is expected to be an ObjectPair
                // made by the wrapping step below; any other non-null value fails the cast with a
                // ClassCastException.
                if (reversed) {
                    sourceGroup = targetGroup != null ? ((ObjectPair) targetGroup).second : null;
                    targetGroup = ogs != null ? ((ObjectPair) ogs).second : null;
                    // With strictOrder off, this branch does not return; the groups just taken out
                    // go on into the wrapping step below, with ogs reset to the new source group.
                    if (strictOrder) {
                        super.setReversed(r);
                        return;
                    }
                    ogs = sourceGroup;
                }
                // Entering the reversed state: the old target group, wrapped, becomes the source
                // group and the old source group, wrapped, becomes the target group; a null group
                // stays null.
                sourceGroup = targetGroup != null
                        ? ObjectPair.of("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", targetGroup)
                        : null;
                targetGroup = ogs != null ? ObjectPair.of("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", ogs)
                        : null;
            }
            // The base flag is updated after the groups, so getPayload and getExtra switch sides
            // in the same call.
            super.setReversed(r);
        }

        /**
         * Builds a ReversibleGroupEdge copy with the label on one side, as BaseEdge.createEdge
         * does, but also passes the groups. For this class the candidate getters come from
         * BaseEdge and return null.
         */
        public EdgeLayout createEdge(boolean sourceNotTarget, EdgeLabel label) {
            boolean strictOrder = LayoutFlags.strictOrder();
            ReversibleGroupEdge ibe = null;
            if (isReversed()) {
                // Reversed path: groups, labels and keys are passed in swapped order, while the
                // two candidate arguments keep their order.
                ibe = new ReversibleGroupEdge(getChild(), getRouterSettings(), getTargetGroup(), getSourceGroup(),
                        (sourceNotTarget ? null : label), getSourcePortCandidates(), (sourceNotTarget ? label : null),
                        getTargetPortCandidates(), getExtra(), getPayload(), getMinLength(), getWidth(), getPriority());
                // Runs the copy's own setReversed, which rewrites its groups again according to
                // its swapGroups flag, true from this constructor, and strictOrder.
                ibe.setReversed(true);
                // With strictOrder off, this copy is dropped and the plain copy below is returned,
                // not marked reversed.
                if (strictOrder) {
                    ibe.setLocked(isLocked());
                    return ibe;
                }
            }

            // Plain path: groups, candidates and keys in their reported order, and the label on
            // the side that sourceNotTarget picks.
            ibe = new ReversibleGroupEdge(getChild(), getRouterSettings(), getSourceGroup(), getTargetGroup(),
                    sourceNotTarget ? label : null, getSourcePortCandidates(), sourceNotTarget ? null : label,
                    getTargetPortCandidates(), getPayload(), getExtra(), getMinLength(), getWidth(), getPriority());
            ibe.setLocked(isLocked());
            return ibe;
        }
    }

    /**
     * PortedMutableEdge with a source and a target group that are rewritten when the reversed flag
     * changes; swapGroups picks between wrapping the groups in prefixed ObjectPairs and simply
     * exchanging them. Its createEdge changes this edge in place instead of copying it.
     */
    static class ReversibleGroupEdge extends PortedMutableEdge {
        /**
         * True unless the long constructor passes false; with false, setReversed exchanges the two
         * groups without wrapping or taking them out of pairs.
         */
        boolean swapGroups = true;
        Object swappedSource;
        Object swappedTarget;

        ReversibleGroupEdge(Edge node, RouterSettings owner, Object sourceGroup, Object targetGroup,
                EdgeLabel sourcePort, Collection<Object> sourceLabels, EdgeLabel targetPort,
                Collection<Object> targetLabels, Object sourceKey, Object targetKey, double minLength, double width,
                int priority) {
            super(node, owner, sourcePort, sourceLabels, targetPort, targetLabels, sourceKey, targetKey, minLength,
                    width, priority);
            swappedSource = sourceGroup;
            swappedTarget = targetGroup;
        }

        /**
         * Sets the reversed flag directly instead of calling setReversed, so the groups are stored
         * exactly as given and are not wrapped even when reversed is true; a later un-reversing
         * with swapGroups true then expects ObjectPair values.
         */
        ReversibleGroupEdge(Edge node, RouterSettings owner, Object sourceGroup, Object targetGroup,
                EdgeLabel sourcePort, Collection<Object> sourceLabels, EdgeLabel targetPort,
                Collection<Object> targetLabels, Object sourceKey, Object targetKey, double minLength, double width,
                int priority, boolean swapGroups, boolean reversed) {
            super(node, owner, sourcePort, sourceLabels, targetPort, targetLabels, sourceKey, targetKey, minLength,
                    width, priority);
            swappedSource = sourceGroup;
            swappedTarget = targetGroup;
            this.swapGroups = swapGroups;
            this.reversed = reversed;
        }

        public Object getSourceGroup() {
            return swappedSource;
        }

        public Object getTargetGroup() {
            return swappedTarget;
        }

        /**
         * Goes straight to the base setter without touching the groups when the flag already
         * matches. With strictOrder on, exactly one rewrite runs: un-reversing takes the groups
         * out of their pairs and swaps them when swapGroups is true, or only swaps otherwise;
         * reversing wraps and swaps, or only swaps. Example with swapGroups false: groups S and T
         * become T and S in either direction.
         */
        @Override
        public void setReversed(boolean r) {
            boolean strictOrder = LayoutFlags.strictOrder();
            if (reversed != r) {
                Object ogs = swappedSource;
                if (reversed) {
                    if (swapGroups) {
                        swappedSource = swappedTarget != null ? ((ObjectPair) swappedTarget).second : null;
                        swappedTarget = ogs != null ? ((ObjectPair) ogs).second : null;
                        // With strictOrder off, the code does not return here; it reassigns both
                        // groups and falls through to the reversing steps below, so more than one
                        // rewrite applies in one call.
                        if (strictOrder) {
                            super.setReversed(r);
                            return;
                        }
                        swappedSource = swappedTarget;
                        swappedTarget = ogs;
                    } else {
                        swappedSource = swappedTarget;
                        swappedTarget = ogs;
                        if (strictOrder) {
                            super.setReversed(r);
                            return;
                        }
                    }
                }
                // Reversing: ogs keeps the current source group before it is overwritten.
                ogs = swappedSource;
                if (swapGroups) {
                    swappedSource = swappedTarget != null
                            ? ObjectPair.of("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", swappedTarget)
                            : null;
                    swappedTarget = ogs != null ? ObjectPair.of("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", ogs)
                            : null;
                    // With strictOrder off, the groups are reassigned once more and the base
                    // setter runs at the end.
                    if (strictOrder) {
                        super.setReversed(r);
                        return;
                    }
                    swappedSource = swappedTarget;
                    swappedTarget = ogs;
                } else {
                    swappedSource = swappedTarget;
                    swappedTarget = ogs;
                    if (strictOrder) {
                        super.setReversed(r);
                        return;
                    }
                }
            }
            super.setReversed(r);
        }

        /**
         * Stores the port on this edge and returns this rather than a copy, so every holder of
         * this edge sees the change. Since the getters swap on reversed, a reversed edge keeps a
         * source-side label in the raw targetPort field. With strictOrder off, control falls
         * through, so both raw ports can end up holding the label.
         */
        public EdgeLayout createEdge(boolean sourceNotTarget, EdgeLabel newPort) {
            boolean strictOrder = LayoutFlags.strictOrder();
            if (sourceNotTarget) {
                if (reversed) {
                    targetPort = newPort;
                    if (strictOrder) {
                        return this;
                    }
                }
                sourcePort = newPort;
                if (strictOrder) {
                    return this;
                }
            }
            // Target-side request: a reversed edge keeps it in the raw sourcePort field, which
            // getTargetPort returns while reversed.
            if (reversed) {
                sourcePort = newPort;
                if (strictOrder) {
                    return this;
                }
            }
            targetPort = newPort;
            return this;
        }
    }

    /**
     * Edge with its own ports and port candidate collections, stored in the orientation given at
     * construction and swapped on read while reversed, like the keys in BaseEdge. It is the copy
     * type built by the createEdge methods of BaseEdge, PortedEdgeBase and the port swap edges,
     * and its own createEdge updates it in place.
     */
    static class PortedMutableEdge extends BaseEdge {
        /**
         * Raw fields: read them through the getters, which apply the reversed flag; for example,
         * while reversed getSourcePort returns targetPort.
         */
        EdgeLabel sourcePort;
        EdgeLabel targetPort;
        Collection<Object> sourceLabels;
        Collection<Object> targetLabels;
        /**
         * Returned by getChild; BaseEdge itself reports null.
         */
        Edge startNode;

        PortedMutableEdge(Edge node, RouterSettings owner, EdgeLabel sourcePort, Collection<Object> sourceLabels,
                EdgeLabel targetPort, Collection<Object> targetLabels, Object firstKey, Object secondKey,
                double minLength, double width, int priority) {
            super(owner, minLength, firstKey, secondKey, width, priority);
            startNode = node;
            this.targetLabels = targetLabels;
            this.sourceLabels = sourceLabels;
            this.sourcePort = sourcePort;
            this.targetPort = targetPort;
        }

        public Edge getChild() {
            return startNode;
        }

        public EdgeLabel getSourcePort() {
            return reversed ? targetPort : sourcePort;
        }

        public Collection<Object> getSourcePortCandidates() {
            return reversed ? targetLabels : sourceLabels;
        }

        public EdgeLabel getTargetPort() {
            return reversed ? sourcePort : targetPort;
        }

        public Collection<Object> getTargetPortCandidates() {
            return reversed ? sourceLabels : targetLabels;
        }

        /**
         * Writes the raw field, so on a reversed edge the collection given here is what
         * getTargetPortCandidates returns.
         */
        void setSourceLabels(Collection<Object> sourceLabels) {
            this.sourceLabels = sourceLabels;
        }

        void setTargetLabels(Collection<Object> targetLabels) {
            this.targetLabels = targetLabels;
        }

        /**
         * The source port is consulted first. A source port at the north gives true, and one at the south
         * gives false even if the target port is at the north. The target port decides only when
         * the source port is null or neither; the flag is the fallback.
         */
        public boolean isEnabled() {
            EdgeLabel srcPort = getSourcePort();
            EdgeLabel trgPort = getTargetPort();
            if (srcPort != null) {
                if (srcPort.isNorth()) {
                    return true;
                } else if (srcPort.isSouth()) {
                    return false;
                }
            }
            if (trgPort != null) {
                if (trgPort.isNorth()) {
                    return true;
                } else if (trgPort.isSouth()) {
                    return false;
                }
            }
            return isLocked();
        }

        /**
         * Same in-place update as the ReversibleGroupEdge override, but governed by legacyOrder:
         * with it off, exactly one raw port changes; with it on, the code falls through. Example
         * with legacyOrder on, not reversed and sourceNotTarget true: sourcePort and then
         * targetPort both get the label.
         */
        public EdgeLayout createEdge(boolean sourceNotTarget, EdgeLabel label) {
            boolean legacyOrder = LayoutFlags.legacyOrder();
            if (sourceNotTarget) {
                if (reversed) {
                    targetPort = label;
                    if (!legacyOrder)
                        return this;
                }
                sourcePort = label;
                if (!legacyOrder)
                    return this;
            }

            // A target-side request on a reversed edge goes to the raw sourcePort.
            if (reversed) {
                sourcePort = label;
                if (!legacyOrder)
                    return this;
            }
            targetPort = label;
            return this;
        }
    }

    /**
     * Base for views built from a delegate and a child edge: min length, priority, width,
     * settings, reversal and lock come from the delegate, and the rest reports null until a
     * subclass exposes one side of the delegate. createEdge turns whatever the subclass shows into
     * a standalone PortedMutableEdge.
     */
    static class PortedEdgeBase implements EdgeBuilder {
        final Edge startNode;
        /**
         * Read on every call, so the view follows later changes to the delegate; setLocked writes
         * through to it.
         */
        final EdgeLayout delegate;

        PortedEdgeBase(Edge n, EdgeLayout af) {
            this.startNode = n;
            delegate = af;
        }

        public double getMinLength() {
            return delegate.getMinLength();
        }

        public int getPriority() {
            return delegate.getPriority();
        }

        public double getWidth() {
            return delegate.getWidth();
        }

        public RouterSettings getRouterSettings() {
            return delegate.getRouterSettings();
        }

        public Edge getChild() {
            return startNode;
        }

        public Node2 getNode() {
            return null;
        }

        public Object getValueOf() {
            return null;
        }

        public Object getSourceGroup() {
            return null;
        }

        public Object getPayload() {
            return null;
        }

        public Object getExtra() {
            return null;
        }

        public EdgeLabel getSourcePort() {
            return null;
        }

        public Collection<Object> getSourcePortCandidates() {
            return null;
        }

        public EdgeLabel getTargetPort() {
            return null;
        }

        public Collection<Object> getTargetPortCandidates() {
            return null;
        }

        public Object getTargetGroup() {
            return null;
        }

        @Nonnull
        public EdgeType getType() {
            return EdgeType.NORMAL;
        }

        public boolean isReversed() {
            return delegate.isReversed();
        }

        @Override
        public boolean isLocked() {
            return delegate.isLocked();
        }

        @Override
        public void setLocked(boolean f) {
            delegate.setLocked(f);
        }

        @Override
        public boolean isEnabled() {
            return isLocked();
        }

        /**
         * The direction comes from the delegate, so it cannot be set here; PortSwapEdge and
         * ReversedPortSwapEdge override this to keep a flag of their own.
         */
        @Override
        public void setReversed(boolean r) {
            throw new UnsupportedOperationException();
        }

        /**
         * Same steps as BaseEdge.createEdge, with the boolean named sourcePort: true puts the
         * label on the source side. Because it reads the overridable getters, a subclass that
         * shows only the delegate's target side yields a copy whose source port is the new label
         * or null. The copy keeps no link to the delegate.
         */
        @Override
        public EdgeLayout createEdge(boolean sourcePort, EdgeLabel newPort) {
            boolean strictOrder = LayoutFlags.strictOrder();

            PortedMutableEdge e = null;

            if (isReversed()) {
                /*
                 * a reversed edge is created with swapped ports, labels and keys
                 */
                e = new PortedMutableEdge(getChild(), getRouterSettings(), sourcePort ? null : newPort, getTargetPortCandidates(),
                        sourcePort ? newPort : null, getSourcePortCandidates(), getExtra(), getPayload(), getMinLength(),
                        getWidth(), getPriority());
                e.setReversed(true);
                // With strictOrder off, the reversed copy is replaced by the plain copy below.
                if (strictOrder) {
                    e.setLocked(isLocked());
                    return e;
                }
            }

            e = new PortedMutableEdge(getChild(), getRouterSettings(), sourcePort ? newPort : null, getSourcePortCandidates(),
                    sourcePort ? null : newPort, getTargetPortCandidates(), getPayload(), getExtra(), getMinLength(),
                    getWidth(), getPriority());
            e.setLocked(isLocked());
            return e;
        }
    }

    /**
     * View of a delegate's source side: the source port, its candidates, the source group, the
     * payload and the value come from the delegate, while the target side stays null from
     * PortedEdgeBase.
     */
    static class GroupedEdge extends PortedEdgeBase {

        GroupedEdge(Edge n, EdgeLayout af) {
            super(n, af);
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public EdgeLabel getSourcePort() {
            return delegate.getSourcePort();
        }

        public Collection<Object> getSourcePortCandidates() {
            return delegate.getSourcePortCandidates();
        }

        public Object getSourceGroup() {
            return delegate.getSourceGroup();
        }

        public Object getPayload() {
            return delegate.getPayload();
        }

        /**
         * Looks only at the delegate's source port, since the target side is not shown: north
         * gives true, south gives false, and anything else or null falls back to the delegate's
         * lock flag.
         */
        @Override
        public boolean isEnabled() {
            EdgeLabel srcPort = delegate.getSourcePort();
            if (srcPort != null) {
                if (srcPort.isNorth()) {
                    return true;
                } else if (srcPort.isSouth()) {
                    return false;
                }
            }
            return isLocked();
        }
    }

    /**
     * Edge of type BORDER_EDGE from a fixed south port to a fixed north port, with only its width
     * set by the caller. Min length and priority are zero and there are no keys, groups, settings
     * or child; reversal and locking have no effect and isEnabled is false.
     */
    static class BorderEdge implements EdgeBuilder {
        /**
         * Static, so every border edge returns the same two label objects.
         */
        private static final EdgeLabel southStub = EdgeLabel.of(Compass.SOUTH, false);
        private static final EdgeLabel northStub = EdgeLabel.of(Compass.NORTH, false);

        private final double width;

        BorderEdge(double width) {
            this.width = width;
        }

        @Nonnull
        public EdgeType getType() {
            return EdgeType.BORDER_EDGE;
        }

        public double getMinLength() {
            return 0;
        }

        public int getPriority() {
            return 0;
        }

        public double getWidth() {
            return width;
        }

        public Node2 getNode() {
            return null;
        }

        public Edge getChild() {
            return null;
        }

        public EdgeLabel getSourcePort() {
            return southStub;
        }

        public Collection<Object> getSourcePortCandidates() {
            return null;
        }

        public EdgeLabel getTargetPort() {
            return northStub;
        }

        public Collection<Object> getTargetPortCandidates() {
            return null;
        }

        public Object getSourceGroup() {
            return null;
        }

        public Object getTargetGroup() {
            return null;
        }

        public Object getPayload() {
            return null;
        }

        public Object getExtra() {
            return null;
        }

        public Object getValueOf() {
            return null;
        }

        public boolean isReversed() {
            return false;
        }

        public boolean isEnabled() {
            return false;
        }

        public RouterSettings getRouterSettings() {
            return null;
        }

        public boolean isLocked() {
            return false;
        }

        public void setLocked(boolean f) {
        }

        public void setReversed(boolean r) {
        }

        /**
         * Ignores the label and returns this, so port assignment cannot change a border edge.
         */
        public EdgeLayout createEdge(boolean targetPort, EdgeLabel newPort) {
            return this;
        }
    }

    /**
     * Uses the target side of the delegate as its source side.
     */
    static class InvertedSourceEdge extends PortedEdgeBase {

        /**
         * Only one side is shown: the target side stays null from PortedEdgeBase.
         */
        InvertedSourceEdge(Edge n, EdgeLayout af) {
            super(n, af);
        }

        public EdgeLabel getSourcePort() {
            return delegate.getTargetPort();
        }

        public Collection<Object> getSourcePortCandidates() {
            return delegate.getTargetPortCandidates();
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public Object getSourceGroup() {
            return delegate.getTargetGroup();
        }

        /**
         * The delegate's extra becomes this view's payload, matching the exchange of sides.
         */
        public Object getPayload() {
            return delegate.getExtra();
        }

        /**
         * Checks the delegate's target port because it is this edge's source port. A port at the north gives
         * true, one at the south gives false, otherwise the flag decides.
         */
        @Override
        public boolean isEnabled() {
            EdgeLabel srcPort = delegate.getTargetPort();
            if (srcPort != null) {
                if (srcPort.isNorth()) {
                    return true;
                } else if (srcPort.isSouth()) {
                    return false;
                }
            }
            return isLocked();
        }

        /**
         * Negated because the view runs opposite to the delegate: a forward delegate gives a
         * reversed view, and the copy made by createEdge follows this flag.
         */
        public boolean isReversed() {
            return !delegate.isReversed();
        }
    }

    /**
     * ForwardTargetEdge whose reversed flag is its own instead of the delegate's. While the flag
     * is set and the delegate is not reversed, the delegate's target side is reported as this
     * edge's source side and the target side is empty; otherwise it shows the delegate's target
     * side and no source side.
     */
    static class PortSwapEdge extends ForwardTargetEdge {
        private final Edge startNode2;
        /**
         * Set from the delegate's flag in the constructor and later only by setReversed; it does
         * not follow later changes to the delegate.
         */
        private boolean flipped;

        PortSwapEdge(Edge n, EdgeLayout af) {
            super(n, af);
            startNode2 = n;
            // Since flipped then equals the delegate's flag, the condition flipped &&
            // !delegate.isReversed() starts false; the swap applies only after setReversed(true)
            // on an edge whose delegate is not reversed, or after the delegate is un-reversed.
            setReversed(af.isReversed());
        }

        public Edge getChild() {
            return startNode2;
        }

        public void setReversed(boolean r) {
            flipped = r;
        }

        public boolean isReversed() {
            return flipped;
        }

        @Override
        public EdgeLabel getTargetPort() {
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getTargetPort();
        }

        @Override
        public EdgeLabel getSourcePort() {
            // Under the swap condition the delegate's target port is moved to the source side;
            // otherwise no source port is shown.
            if (flipped && !delegate.isReversed()) {
                return delegate.getTargetPort();
            }
            return null;
        }

        /**
         * The delegate's extra follows the same move, from extra to payload.
         */
        @Override
        public Object getPayload() {
            if (flipped && !delegate.isReversed()) {
                return delegate.getExtra();
            }
            return null;
        }

        @Override
        public Object getExtra() {
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getExtra();
        }

        @Override
        public Collection<Object> getTargetPortCandidates() {
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getTargetPortCandidates();
        }

        @Override
        public Collection<Object> getSourcePortCandidates() {
            if (flipped && !delegate.isReversed()) {
                return delegate.getTargetPortCandidates();
            }
            return null;
        }

        /**
         * The boolean named targetPort picks the side: true puts the label on the source side and
         * keeps this edge's target port, false keeps the source port and puts the label on the
         * target side. The copy is built from this edge's swapped view, not from the delegate.
         */
        @Override
        public EdgeLayout createEdge(boolean targetPort, EdgeLabel label) {
            boolean legacyOrder = LayoutFlags.legacyOrder();

            // Example: not flipped, delegate target port P; calling with false gives
            // usedSourcePort null and usedTargetPort equal to the label, so P is replaced.
            EdgeLabel usedSourcePort = targetPort ? label : getSourcePort();
            EdgeLabel usedTargetPort = targetPort ? getTargetPort() : label;

            PortedMutableEdge e = null;
            if (isReversed()) {
                e = new PortedMutableEdge(getChild(), getRouterSettings(), usedTargetPort, getTargetPortCandidates(),
                        usedSourcePort, getSourcePortCandidates(), getExtra(), getPayload(), getMinLength(), getWidth(),
                        getPriority());
                e.setReversed(true);
                // Unlike the strictOrder checks elsewhere, this branch returns when legacyOrder is
                // off; with it on, the plain copy below replaces the reversed one.
                if (!legacyOrder) {
                    e.setLocked(isLocked());
                    return e;
                }
            }
            e = new PortedMutableEdge(getChild(), getRouterSettings(), usedSourcePort, getSourcePortCandidates(), usedTargetPort,
                    getTargetPortCandidates(), getPayload(), getExtra(), getMinLength(), getWidth(), getPriority());
            e.setLocked(isLocked());
            return e;
        }
    }

    /**
     * Delegating edge that reports a fixed width; every other answer, port assignment included,
     * goes through DelegatingEdge.
     */
    static class WidthOverrideEdge extends DelegatingEdge {
        private final double width;

        WidthOverrideEdge(EdgeLayout graph, double width) {
            super(graph);
            this.width = width;
        }

        public double getWidth() {
            return width;
        }
    }

    /**
     * Uses the source side of the delegate as its target side.
     */
    static class InvertedTargetEdge extends PortedEdgeBase {

        /**
         * Mirror of InvertedSourceEdge: the source side stays null from PortedEdgeBase.
         */
        InvertedTargetEdge(Edge n, EdgeLayout af) {
            super(n, af);
        }

        public EdgeLabel getTargetPort() {
            return delegate.getSourcePort();
        }

        public Collection<Object> getTargetPortCandidates() {
            return delegate.getSourcePortCandidates();
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public Object getTargetGroup() {
            return delegate.getSourceGroup();
        }

        /**
         * The delegate's payload is shown as this view's extra.
         */
        public Object getExtra() {
            return delegate.getPayload();
        }

        /**
         * Checks the delegate's source port because it is this edge's target port. A port at the north gives
         * true, one at the south gives false, otherwise the flag decides.
         */
        @Override
        public boolean isEnabled() {
            EdgeLabel trgPort = delegate.getSourcePort();
            if (trgPort != null) {
                if (trgPort.isNorth()) {
                    return true;
                } else if (trgPort.isSouth()) {
                    return false;
                }
            }
            return isLocked();
        }

        /**
         * Negated as in InvertedSourceEdge, so a forward delegate yields a reversed view.
         */
        public boolean isReversed() {
            return !delegate.isReversed();
        }

    }

    /**
     * Keeps the target side of the delegate.
     */
    static class ForwardTargetEdge extends PortedEdgeBase {

        /**
         * The source side stays null from PortedEdgeBase, and isReversed is the delegate's own
         * flag, unlike in the inverted views.
         */
        ForwardTargetEdge(Edge n, EdgeLayout af) {
            super(n, af);
        }

        public EdgeLabel getTargetPort() {
            return delegate.getTargetPort();
        }

        public Collection<Object> getTargetPortCandidates() {
            return delegate.getTargetPortCandidates();
        }

        public Object getValueOf() {
            return delegate.getValueOf();
        }

        public Object getTargetGroup() {
            return delegate.getTargetGroup();
        }

        public Object getExtra() {
            return delegate.getExtra();
        }

        /**
         * Decided by the delegate's target port alone: north gives true, south false, otherwise
         * the delegate's lock flag.
         */
        @Override
        public boolean isEnabled() {
            EdgeLabel trgPort = delegate.getTargetPort();
            if (trgPort != null) {
                if (trgPort.isNorth()) {
                    return true;
                } else if (trgPort.isSouth()) {
                    return false;
                }
            }
            return isLocked();
        }
    }

    /**
     * GroupedEdge with its own reversed flag, the mirror of PortSwapEdge: while the flag is set
     * and the delegate is not reversed, the delegate's source side is reported as the target side
     * and the source side is empty. The flag starts as the delegate's flag, so that state is not
     * in effect right after construction.
     */
    static class ReversedPortSwapEdge extends GroupedEdge {
        private final Edge startNode3;
        private boolean flipped;

        ReversedPortSwapEdge(Edge n, EdgeLayout af) {
            super(n, af);
            startNode3 = n;
            setReversed(af.isReversed());
        }

        public Edge getChild() {
            return startNode3;
        }

        public void setReversed(boolean r) {
            flipped = r;
        }

        public boolean isReversed() {
            return flipped;
        }

        @Override
        public EdgeLabel getSourcePort() {
            // Under the swap condition no source port is shown, because it has moved to the target
            // side.
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getSourcePort();
        }

        @Override
        public EdgeLabel getTargetPort() {
            if (flipped && !delegate.isReversed()) {
                return delegate.getSourcePort();
            }
            return null;
        }

        @Override
        public Object getPayload() {
            // The delegate's payload moves to extra under the same condition.
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getPayload();
        }

        @Override
        public Object getExtra() {
            if (flipped && !delegate.isReversed()) {
                return delegate.getPayload();
            }
            return null;
        }

        @Override
        public Collection<Object> getSourcePortCandidates() {
            if (flipped && !delegate.isReversed()) {
                return null;
            }
            return delegate.getSourcePortCandidates();
        }

        @Override
        public Collection<Object> getTargetPortCandidates() {
            if (flipped && !delegate.isReversed()) {
                return delegate.getSourcePortCandidates();
            }
            return null;
        }

        /**
         * Same copy steps as PortSwapEdge.createEdge, but the reversed copy is kept when
         * strictOrder is on rather than when legacyOrder is off. Under the swap the delegate's
         * source port arrives as the copy's target port unless the call puts the label on the
         * target side.
         */
        @Override
        public EdgeLayout createEdge(boolean targetPort, EdgeLabel label) {
            boolean strictOrder = LayoutFlags.strictOrder();

            EdgeLabel usedSourcePort = targetPort ? label : getSourcePort();
            EdgeLabel usedTargetPort = targetPort ? getTargetPort() : label;

            PortedMutableEdge e = null;
            if (isReversed()) {
                e = new PortedMutableEdge(getChild(), getRouterSettings(), usedTargetPort, getTargetPortCandidates(),
                        usedSourcePort, getSourcePortCandidates(), getExtra(), getPayload(), getMinLength(), getWidth(),
                        getPriority());
                e.setReversed(true);
                if (strictOrder) {
                    e.setLocked(isLocked());
                    return e;
                }
            }
            e = new PortedMutableEdge(getChild(), getRouterSettings(), usedSourcePort, getSourcePortCandidates(), usedTargetPort,
                    getTargetPortCandidates(), getPayload(), getExtra(), getMinLength(), getWidth(), getPriority());
            e.setLocked(isLocked());
            return e;
        }
    }

    /**
     * Edge that interconnects group nodes.
     *
     */
    static class GroupNodeConnector implements EdgeBuilder {

        /**
         * Values fixed at construction: setReversed throws and setLocked does nothing, so nothing
         * changes them later. The keys are reported as payload and extra without any swap because
         * the connector is never reversed.
         */
        private Object sourceGroup;
        private Object targetGroup;
        private Edge startNode;
        private RouterSettings owner;
        private double minLength;
        private double width;
        private int priority;
        private Object sourceKey;
        private Object targetKey;

        GroupNodeConnector(Object sourceGroup, Object targetGroup, Object sourceKey, Object targetKey, Edge node,
                RouterSettings owner, double minLength, double width, int priority) {
            this.owner = owner;
            this.sourceGroup = sourceGroup;
            this.targetGroup = targetGroup;
            this.sourceKey = sourceKey;
            this.targetKey = targetKey;
            this.startNode = node;
            this.minLength = minLength;
            this.width = width;
            this.priority = priority;

        }

        public double getMinLength() {
            return minLength;
        }

        public int getPriority() {
            return priority;
        }

        public double getWidth() {
            return width;
        }

        public RouterSettings getRouterSettings() {
            return owner;
        }

        public Edge getChild() {
            return startNode;
        }

        public Node2 getNode() {
            return null;
        }

        public Object getValueOf() {
            return null;
        }

        public EdgeLabel getSourcePort() {
            return null;
        }

        public Collection<Object> getSourcePortCandidates() {
            return null;
        }

        public Object getSourceGroup() {
            return sourceGroup;
        }

        public Object getPayload() {
            return sourceKey;
        }

        public Object getExtra() {
            return targetKey;
        }

        public EdgeLabel getTargetPort() {
            return null;
        }

        public Collection<Object> getTargetPortCandidates() {
            return null;
        }

        public Object getTargetGroup() {
            return targetGroup;
        }

        @Nonnull
        public EdgeType getType() {
            return EdgeType.GROUP_NODE_INTERCONNECTOR;
        }

        public boolean isReversed() {
            return false;
        }

        /**
         * The interconnector is never reversed
         */
        public void setReversed(boolean reversed) {
            throw new UnsupportedOperationException();
        }

        /**
         * isLocked is always false, so this is always false.
         */
        public boolean isEnabled() {
            return isLocked();
        }

        /**
         * Port constraints are refused outright, so port assignment must not be routed through a
         * group node connector.
         */
        public EdgeLayout createEdge(boolean targetPort, EdgeLabel newPort) {
            throw new UnsupportedOperationException("group node connector may not have portconstraints");
        }

        public boolean isLocked() {
            return false;
        }

        /**
         * Ignored, so isLocked stays false.
         */
        public void setLocked(boolean f) {
        }

    }

    /**
     * Delegating edge that reports DIRECT_SAME_LAYER_EDGE as its type and forwards everything
     * else. It starts with an EdgeBuilder delegate, so setReversed and createEdge reach it until
     * createEdge replaces the delegate with its result.
     */
    static class DirectSameLayerEdge extends DelegatingEdge {

        DirectSameLayerEdge(EdgeBuilder delegate) {
            super(delegate);
        }

        @Override
        @Nonnull
        public EdgeType getType() {
            return EdgeType.DIRECT_SAME_LAYER_EDGE;
        }
    }

    /**
     * Delegating edge that reports a fixed priority in place of the delegate's.
     */
    static class PriorityOverrideEdge extends DelegatingEdge {
        private final int priority;

        PriorityOverrideEdge(EdgeLayout graph, int priority) {
            super(graph);
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority;
        }
    }

    /**
     * Delegating edge that reports a fixed min length in place of the delegate's.
     */
    static class MinLengthOverrideEdge extends DelegatingEdge {

        private final double minLength;

        MinLengthOverrideEdge(EdgeLayout graph, double minLength) {
            super(graph);
            this.minLength = minLength;
        }

        @Override
        public double getMinLength() {
            return minLength;
        }
    }

    /**
     * Overwrites attributes of a given EdgeLayout
     * 
     *
     */
    static abstract class DelegatingEdge implements EdgeBuilder {

        /**
         * Not final: createEdge replaces it with the delegate's own result, so a subclass override
         * such as width or type survives port assignment while the ports come from the new
         * delegate.
         */
        private EdgeLayout delegate;

        DelegatingEdge(EdgeLayout edge) {
            this.delegate = edge;
        }

        @Override
        public double getMinLength() {
            return delegate.getMinLength();
        }

        @Override
        public int getPriority() {
            return delegate.getPriority();
        }

        @Override
        public double getWidth() {
            return delegate.getWidth();
        }

        @Override
        public RouterSettings getRouterSettings() {
            return delegate.getRouterSettings();
        }

        @Override
        @Nonnull
        public EdgeType getType() {
            return delegate.getType();
        }

        @Override
        public Node2 getNode() {
            return delegate.getNode();
        }

        @Override
        public Edge getChild() {
            return delegate.getChild();
        }

        @Override
        public EdgeLabel getSourcePort() {
            return delegate.getSourcePort();
        }

        @Override
        public Collection<Object> getSourcePortCandidates() {
            return delegate.getSourcePortCandidates();
        }

        @Override
        public EdgeLabel getTargetPort() {
            return delegate.getTargetPort();
        }

        @Override
        public Collection<Object> getTargetPortCandidates() {
            return delegate.getTargetPortCandidates();
        }

        @Override
        public Object getSourceGroup() {
            return delegate.getSourceGroup();
        }

        @Override
        public Object getTargetGroup() {
            return delegate.getTargetGroup();
        }

        @Override
        public Object getPayload() {
            return delegate.getPayload();
        }

        @Override
        public Object getExtra() {
            return delegate.getExtra();
        }

        @Override
        public Object getValueOf() {
            return delegate.getValueOf();
        }

        @Override
        public boolean isReversed() {
            return delegate.isReversed();
        }

        /**
         * Taken from the delegate as it stands, which after createEdge is the edge the old
         * delegate returned.
         */
        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        public boolean isLocked() {
            return delegate.isLocked();
        }

        @Override
        public void setLocked(boolean f) {
            delegate.setLocked(f);
        }

        /**
         * Dropped when the delegate is only an EdgeLayout.
         */
        @Override
        public void setReversed(boolean r) {
            if (delegate instanceof EdgeBuilder) {
                ((EdgeBuilder) delegate).setReversed(r);
            }
        }

        /**
         * Returns this, not the delegate's result, so callers keep the override wrapper. Example:
         * a WidthOverrideEdge of width 3 wrapping a BaseEdge gets a PortedMutableEdge copy as its
         * delegate and still reports width 3.
         */
        @Override
        public EdgeLayout createEdge(boolean sourcePort, EdgeLabel newPort) {

            if (delegate instanceof EdgeBuilder) {
                delegate = ((EdgeBuilder) delegate).createEdge(sourcePort, newPort);
            }
            return this;
        }
    }

    /**
     * Prevents instances; the class only groups the nested types.
     */
    private EdgeAdapters() {
    }
}
