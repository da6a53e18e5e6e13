/*
 * Marker for a LocationProvider over ItemCollectionProvider that adds no members.
 */
package app.view.input;

import app.binding.ItemCollectionProvider;

public interface ContentListener extends LocationProvider<ItemCollectionProvider>
{
}
