/*
 * A LayoutCallback that ignores every pair it receives.
 */
package app.geometry.solver;

class NoopHandler implements LayoutCallback {
    @Override
    public void apply(IndexedValue pair) {
    }
}
