/*
 * Callbacks for an expansion observer being added or removed.
 */
package A.A.A.C.L.penalty;

public interface Listener {
    void onAdded( ExpansionObserver x);
    void onRemoved( ExpansionObserver x);
}
