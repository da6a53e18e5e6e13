package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * Callback that receives an expansion together with its search node and a change kind.
 */
interface Penalizer 
{
    /**
     * Entry point for the callback.
     *
     * @param point         expansion
     * @param AttributeSet  search node
     * @param current       change kind
     */
    void apply(Expansion point, SearchState AttributeSet, @Nonnull ChangeKind current);
}
