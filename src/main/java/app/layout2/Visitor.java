/*
 * Declares one callback, apply, which takes a LayoutContext and a GraphView.
 */
package app.layout2;

interface Visitor {
  public void apply(LayoutContext g, GraphView d);
}
