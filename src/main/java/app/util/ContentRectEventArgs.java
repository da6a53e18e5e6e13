/*
 * Event argument carrying one text string, set in the constructor and returned unchanged by
 * getText.
 */
package app.util;

public class ContentRectEventArgs implements EventArgs {
    private String text;

    public ContentRectEventArgs(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
