package app.bus.routing;

/**
 * A sight patch of the orthogonal sweep line made when channels are preferred: a free corridor
 * between obstacles that keeps the patches crossing it.
 */
class Channel extends CrossingBar {

    Channel(double initialX, double initialY, double endX, double endY, boolean vertical) {
        super(initialX, initialY, endX, endY, vertical);
    }
}
