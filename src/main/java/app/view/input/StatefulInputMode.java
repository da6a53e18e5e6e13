/*
 * Extends Brush with a readable and writable EdgeLabelModelParameter state.
 */
package app.view.input;

import app.view.Brush;

interface StatefulInputMode extends Brush {
    EdgeLabelModelParameter getState();

    void setState(EdgeLabelModelParameter value);
}
