/*
 * Declares a single callback that receives an IndexedValue result.
 */
package app.geometry.solver;

interface LayoutCallback {
  void apply(IndexedValue result);
}
