/*
 * Specializes LocationProvider for GraphNode items, adding no members.
 */
package app.view.input;

import app.binding.GraphNode;

public interface CellFilter extends LocationProvider<GraphNode> {}
