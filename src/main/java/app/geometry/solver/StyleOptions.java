/*
 * Holds per-graph style settings: an owning graph, a fixed mode byte with a changeable current
 * mode, flags, a weight, a kind, a timestamp and an item list. Every constructor chains to the
 * two-argument one, so currentMode starts equal to mode.
 */
package app.geometry.solver;

import app.layout.Graph;

import java.util.List;

class StyleOptions {
    private final Graph owner;
    /**
     * Never changes after construction, so getMode keeps returning the initial mode even after
     * setCurrentMode.
     */
    private byte mode;
    private byte currentMode;
    private boolean enabled;
    private List<Object> items;
    private long timestamp;
    private byte kind;
    private double weight;
    private boolean visible;
    private boolean locked;
    private boolean frozen;
    
    StyleOptions(final Graph owner, final byte mode) {
        this.owner = owner;
        this.mode = mode;
        this.currentMode = mode;
    }
    
    /**
     * Only this constructor sets enabled; the other two leave it false, and there is no setter for
     * it.
     */
    StyleOptions(final Graph graph, final byte b, final boolean enabled) {
        this(graph, b);
        this.enabled = enabled;
    }
    
    /**
     * visible, locked and frozen are set only here and have no setters; the other constructors
     * leave them false.
     */
    StyleOptions(final Graph graph, final byte b, final boolean visible, final boolean locked, final boolean frozen) {
        this(graph, b);
        this.visible = visible;
        this.locked = locked;
        this.frozen = frozen;
    }
    
    public double getWeight() {
        return this.weight;
    }
    
    public void setWeight(final double weight) {
        this.weight = weight;
    }
    
    public byte getMode() {
        return this.mode;
    }
    
    public byte getCurrentMode() {
        return this.currentMode;
    }
    
    public void setCurrentMode(final byte currentMode) {
        this.currentMode = currentMode;
    }
    
    public List<Object> getItems() {
        return this.items;
    }
    
    /**
     * Stores the given list reference itself, so later changes to that list show through getItems.
     */
    public void setItems(final List<Object> items) {
        this.items = items;
    }
    
    public long getTimestamp() {
        return this.timestamp;
    }
    
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    public byte getKind() {
        return this.kind;
    }
    
    public void setKind(final byte kind) {
        this.kind = kind;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public Graph getOwner() {
        return this.owner;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public boolean isLocked() {
        return this.locked;
    }
    
    public boolean isFrozen() {
        return this.frozen;
    }
}
