/*
 * Base state of one placement step: its id, a done flag that starts false, a mode and a result.
 * Subclasses fill result in apply and restore their source in reset.
 */
package app.filter;

import app.graph2.Guard;
import app.layout.Graph;

abstract class PlacementStep {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    protected int mode;
    protected Guard result;
    private int id;
    private boolean done;

    public PlacementStep(int id) {
        this.id = id;
        done = false;
    }

    public int getId() {
        return id;
    }

    public Guard getResult() {
        return result;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    void setResult(Guard result) {
        this.result = result;
    }

    public abstract void apply(Graph graph);

    public abstract void reset();
}
