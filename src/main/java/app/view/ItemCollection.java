/*
 * Interface that adds no members to StyleProvider.
 */
package app.view;

public interface ItemCollection
        extends StyleProvider
{ }
