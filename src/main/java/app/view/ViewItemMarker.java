/*
 * Marker subtype of StyleProvider that declares no members.
 */
package app.view;

public interface ViewItemMarker extends StyleProvider
{
}
