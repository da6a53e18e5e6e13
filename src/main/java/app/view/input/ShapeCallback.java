package app.view.input;

import diagram.editor.core.model.Node2;

/**
 * Move constraint specialised to Node2.
 */
public interface ShapeCallback extends MoveConstraint<Node2> {}
