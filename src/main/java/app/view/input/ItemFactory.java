package app.view.input;

/**
 * Lookup type under which a port hands out its item factory (model PortLookupContext answers it
 * with a PortItemBuilder for the port). No caller asks it for a member yet.
 */
public interface ItemFactory
{
}
