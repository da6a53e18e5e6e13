package app.bus.routing;

import app.graph2.Guard;

/**
 * What the orthogonal sweep line finds around one node or free event, per side (north is toward
 * smaller y, west toward smaller x): its neighbours (the nearest items seen across free space) and
 * its contacts (the items met face to face). During a pass the lists hold sweep events and nodes;
 * afterwards the sweep line replaces the event lists by the lists of their sight patches.
 */
public class NodeRecord {

    /**
     * The neighbour lists can be filled only through the add methods of this package. The contact
     * lists below are public, so code elsewhere may read or change them directly.
     */
    Guard northNeighbors = new Guard();

    Guard southNeighbors = new Guard();

    Guard westNeighbors = new Guard();

    Guard eastNeighbors = new Guard();

    public Guard northContacts = new Guard();

    public Guard southContacts = new Guard();

    public Guard westContacts = new Guard();

    public Guard eastContacts = new Guard();

    void addNorth(Object item) {
        northNeighbors.add(item);
    }

    void addSouth(Object item) {
        southNeighbors.add(item);
    }

    void addWest(Object item) {
        westNeighbors.add(item);
    }

    void addEast(Object item) {
        eastNeighbors.add(item);
    }

    void addNorthContact(Object item) {
        northContacts.add(item);
    }

    void addSouthContact(Object item) {
        southContacts.add(item);
    }

    void addWestContact(Object item) {
        westContacts.add(item);
    }

    void addEastContact(Object item) {
        eastContacts.add(item);
    }

    /** The contact added last on that side, or null when there is none. */
    Object getLastNorthContact() {
        // An empty side yields null. The other three getters follow the same rule, so callers must
        // check for null before using the last contact.
        return northContacts.isEmpty() ? null : northContacts.peekLastValue();
    }

    Object getLastSouthContact() {
        return southContacts.isEmpty() ? null : southContacts.peekLastValue();
    }

    Object getLastWestContact() {
        return westContacts.isEmpty() ? null : westContacts.peekLastValue();
    }

    Object getLastEastContact() {
        return eastContacts.isEmpty() ? null : eastContacts.peekLastValue();
    }
}
