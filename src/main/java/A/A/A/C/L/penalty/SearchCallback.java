/*
 * Extends ExpansionObserver with onExpand and a no-argument onDone.
 */
package A.A.A.C.L.penalty;

public interface SearchCallback extends ExpansionObserver {
    void onExpand(SearchContext start, LineLayout node);
    void onDone();
}
