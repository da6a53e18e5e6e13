/*
 * Marker interface adding no members to StyleProvider; ViewportController implements it.
 */
package app.view;

public interface ViewportListener extends StyleProvider {
}
