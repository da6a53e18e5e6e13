/*
 * Merges the branches of one edge section into another, following a MergePolicy stored as a byte
 * code. route turns the policy into a starting offset in the target section and a direction flag.
 * shiftRow then walks the middle section's branches. Each branch is either appended past the end
 * of the target or has its placement list folded into the target branch at the matching offset.
 * Both loops treat getLayerIndex as a section's branch count and getNode as access by index.
 */
package layout.routing;

import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;

import javax.annotation.Nonnull;

public class MergeStrategy implements EdgeRouter {

    /**
     * With no argument the policy is ADD_RIGHT_TOP_ALIGNED.
     */
    public MergeStrategy() {
        this(MergePolicy.ADD_RIGHT_TOP_ALIGNED);
    }

    public MergeStrategy(@Nonnull MergePolicy policy) {
        setPolicy(policy);
    }

    @Nonnull
    public MergePolicy getPolicy() {
        return MergePolicy.fromCode(policy);
    }

    /**
     * All eight listed policies are stored; any other constant throws, with its byte code in the
     * message.
     */
    public void setPolicy(@Nonnull MergePolicy policy) {
        boolean first = LayoutFlags.isSet();

        switch (policy) {
            case ADD_ABOVE:
            case ADD_BELOW:
            case ADD_RIGHT_TOP_ALIGNED:
            case ADD_RIGHT_CENTER_ALIGNED:
            case ADD_RIGHT_BOTTOM_ALIGNED:
            case ADD_LEFT_BOTTOM_ALIGNED:
            case ADD_LEFT_CENTER_ALIGNED:
            case ADD_LEFT_TOP_ALIGNED:
                this.policy = (byte) policy.getCode();

                if (!first) {
                    break;
                }

                // with the flag set the policy is rejected after being stored
            default:
                throw new IllegalArgumentException("Invalid merging policy: " + (byte) policy.getCode());
        }
    }

    /**
     * Each policy picks the index in edge where middle's first branch lands, and whether each
     * branch's nodes are walked from head backward (true) or from tail forward (false). With 6
     * branches in edge and 2 in middle, ADD_ABOVE gives -2, top-aligned gives 0, bottom-aligned
     * gives 4 and center-aligned gives (6-2)/2 = 2.
     */
    @Override
    public void route(app.layout.Graph g, Lookup lookup, EdgeSection middle, EdgeSection edge) {
        boolean first = LayoutFlags.isSet();

        // with the flag set, each case continues into the next one
        switch (getPolicy()) {
            // ADD_BELOW has no case of its own and lands here. An offset equal to edge's branch
            // count puts every middle branch past the end, so each one is appended.
            default:
                shiftRow(middle, edge, edge.getLayerIndex(), true);
                if (!first) {
                    break;
                }
            case ADD_ABOVE:
                shiftRow(middle, edge, -middle.getLayerIndex(), true);
                if (!first) {
                    break;
                }
            case ADD_RIGHT_TOP_ALIGNED:
                shiftRow(middle, edge, 0, true);
                if (!first) {
                    break;
                }
            case ADD_LEFT_TOP_ALIGNED:
                shiftRow(middle, edge, 0, false);
                if (!first) {
                    break;
                }
            case ADD_RIGHT_BOTTOM_ALIGNED:
                shiftRow(middle, edge, edge.getLayerIndex() - middle.getLayerIndex(), true);
                if (!first) {
                    break;
                }
            case ADD_LEFT_BOTTOM_ALIGNED:
                shiftRow(middle, edge, edge.getLayerIndex() - middle.getLayerIndex(), false);
                if (!first) {
                    break;
                }
            case ADD_RIGHT_CENTER_ALIGNED:
                shiftRow(middle, edge, (edge.getLayerIndex() - middle.getLayerIndex()) / 2, true);
                if (!first) {
                    break;
                }
            case ADD_LEFT_CENTER_ALIGNED:
                shiftRow(middle, edge, (edge.getLayerIndex() - middle.getLayerIndex()) / 2, false);
                break;
        }
    }

    /**
     * limit is the index in edge that middle's branch 0 maps to; middle branch i maps to limit +
     * i.
     */
    private void shiftRow(EdgeSection middle, EdgeSection edge, int limit, boolean reverse) {
        boolean first = LayoutFlags.isSet();
        int index = 0;

        // insert leading branches while the offset is negative
        while (limit < 0) {
            // Each step prepends the owner edge of the next leading middle branch at position 0,
            // so limit -2 prepends branches 0 and 1 and brings limit to 0.
            edge.addNode(middle.getNode(index).getOwnerEdge(), 0);
            index++;
            limit++;

            if (first) {
                break;
            }
        }

        index = 0;

        while (index < middle.getLayerIndex()) {
            Branch add = middle.getNode(index);
            int shift = limit + index;

            while (true) {
                // When the target index is at or past edge's last branch, the middle branch's
                // owner edge is appended at the end instead of merged, and the check is then
                // repeated.
                if (edge.getLayerIndex() <= shift) {
                    edge.addNode(add.getOwnerEdge(), edge.getLayerIndex());

                    if (first) {
                        break;
                    }

                    continue;
                }

                Branch b = edge.getNode(shift);

                merged:
                {
                    appended:
                    {
                        // In reverse mode the nodes of add's placement are copied into b, starting
                        // at head and following getPrev.
                        if (reverse) {
                            ListNode node = add.getPlacement()
                                    .head();

                            while (node != null) {
                                b.addNode((Node2) node.getValue());
                                node = node.getPrev();

                                if (first) {
                                    break merged;
                                }
                            }

                            if (!first) {
                                break appended;
                            }
                        }

                        // Otherwise the nodes are taken from tail following getNext. After each
                        // addNode, the last node of b's list is unlinked and relinked at the
                        // front, so every copied node moves ahead of b's existing nodes.
                        Guard list = b.getPlacement();
                        ListNode next = add.getPlacement()
                                .tail();

                        while (next != null) {
                            b.addNode((Node2) next.getValue());
                            ListNode node = list.tail();
                            list.unlink(node);
                            list.linkFirst(node);
                            next = next.getNext();

                            if (first) {
                                break merged;
                            }
                        }
                    }

                    // The index advances only after a merge, so appending a branch does not skip
                    // it.
                    index++;
                }

                if (first) {
                    return;
                }

                break;
            }
        }
    }

    /**
     * Byte code of the current MergePolicy, decoded again on every getPolicy call.
     */
    private byte policy;
}
