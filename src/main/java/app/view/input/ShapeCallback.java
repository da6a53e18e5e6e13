/*
 * Names MoveConstraint specialized to Node2, without adding any members.
 */
package app.view.input;

import app.binding.Node2;

public interface ShapeCallback extends MoveConstraint<Node2> {}
