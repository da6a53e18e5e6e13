package A.A.A.properties;

import app.binding.Endpoint2;

/**
 * Resolves the port of a folding port state against the port being written.
 */
final class PortResolver
{
    private PortResolver()
    {
    }

    /**
     * @return The port of the state when it is the port being written (a state bound to its master
     * port), null when the state is bound to no port or to another one.
     */
    static Endpoint2 resolvePort(Endpoint2 statePort, Endpoint2 currentPort)
    {
        // Compares by identity, so only the very same port instance matches, never an equal copy.
        return statePort != null && statePort == currentPort ? statePort : null;
    }
}
