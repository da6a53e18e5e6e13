/*
 * Declares three alignment constants, annotated through app.util.Attributes with deprecated set
 * true.
 */
package app.view;

@app.util.Attributes(nullable = false, required = true, deprecated = true)
public enum Alignment {
    CENTER,
    TOP,
    BOTTOM
}
