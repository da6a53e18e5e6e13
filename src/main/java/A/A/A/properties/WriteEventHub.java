/*
 * Relays sixteen write notifications, a writing and a written event for each of document, GraphML,
 * graph, node, edge, port, key and data. Each event keeps its own listener chain. The visitor
 * interface's add and remove methods reassign the matching chain field, and the public fire
 * methods hand a sender and item to that chain when one exists. registerHandlers subscribes
 * forwarders on another visitor. Each forwarder, built by createHandler, carries one interned
 * event symbol and calls the matching fire method here, so this hub's listeners also receive
 * events raised on that visitor.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Symbol;

/**
 * Because the hub is itself a GraphMLElementVisitor, it can be passed as the source to another
 * hub's registerHandlers, which chains one hub onto another.
 */
class WriteEventHub implements GraphMLElementVisitor {

    /**
     * Each chain starts null and is set to the result of ArrayUtil.add or ArrayUtil.remove
     * whenever its listeners change. Every fire method treats null as having no listeners, so
     * firing before any registration does nothing.
     */
    private ChangeListener.ListenerChain<GraphMLItem> writtenDocumentHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingDocumentHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingNodeHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenNodeHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingEdgeHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenEdgeHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingPortHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenPortHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingGraphHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenGraphHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingGraphMLHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenGraphMLHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingDataHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenDataHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writingKeyHandlers;
    private ChangeListener.ListenerChain<GraphMLItem> writtenKeyHandlers;

    /**
     * Event keys that createHandler compares with ==, so a forwarder reaches a fire method only
     * when its symbol is one of these exact field values. All sixteen are assigned once, in the
     * static initializer at the end of the class.
     */
    static final Symbol writtenDataEvent;
    static final Symbol writingDataEvent;
    static final Symbol writtenDocumentEvent;
    static final Symbol writingDocumentEvent;
    static final Symbol writtenEdgeEvent;
    static final Symbol writingEdgeEvent;
    static final Symbol writtenGraphMLEvent;
    static final Symbol writingGraphMLEvent;
    static final Symbol writtenGraphEvent;
    static final Symbol writingGraphEvent;
    static final Symbol writtenKeyEvent;
    static final Symbol writingKeyEvent;
    static final Symbol writtenNodeEvent;
    static final Symbol writingNodeEvent;
    static final Symbol writtenPortEvent;
    static final Symbol writingPortEvent;

    /**
     * Wraps the handler with ListenerChain.of and merges it into the existing chain with
     * ArrayUtil.add; fireWrittenDocument reads the resulting field.
     */
    @Override
    public final void addWrittenDocumentListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenDocumentHandlers = ArrayUtil.add(writtenDocumentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Removal wraps the handler again. The registered entry is found only if ArrayUtil.remove
     * matches this new wrapper against the one stored when the handler was added.
     */
    @Override
    public final void removeWrittenDocumentListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenDocumentHandlers = ArrayUtil.remove(writtenDocumentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Writing and written events use separate chains, so a listener wanted for both document
     * events has to be added through both add methods.
     */
    @Override
    public final void addWritingDocumentListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingDocumentHandlers = ArrayUtil.add(writingDocumentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingDocumentListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingDocumentHandlers = ArrayUtil.remove(writingDocumentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * The sender and item go to the chain unchanged. A forwarder created with writingDocumentEvent
     * ends up here as well.
     */
    public final void fireWritingDocument(Object sender, GraphMLItem e) {
        if (writingDocumentHandlers != null) {
            writingDocumentHandlers.onChanged(sender, e);
        }
    }

    /**
     * When called through a forwarder, the sender is the one the source visitor raised, not this
     * hub.
     */
    public final void fireWrittenDocument(Object sender, GraphMLItem e) {
        if (writtenDocumentHandlers != null) {
            writtenDocumentHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingNodeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingNodeHandlers = ArrayUtil.add(writingNodeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingNodeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingNodeHandlers = ArrayUtil.remove(writingNodeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * An exception thrown by a listener is not caught here. It propagates out of this call and,
     * through a forwarder, out of the source visitor's own fire call.
     */
    public final void fireWritingNode(Object sender, GraphMLItem e) {
        if (writingNodeHandlers != null) {
            writingNodeHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenNodeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenNodeHandlers = ArrayUtil.add(writtenNodeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenNodeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenNodeHandlers = ArrayUtil.remove(writtenNodeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Chosen by the fourth comparison in createHandler's listener, after both port events and
     * writingNodeEvent.
     */
    public final void fireWrittenNode(Object sender, GraphMLItem e) {
        if (writtenNodeHandlers != null) {
            writtenNodeHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingEdgeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingEdgeHandlers = ArrayUtil.add(writingEdgeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingEdgeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingEdgeHandlers = ArrayUtil.remove(writingEdgeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Edge listeners get only edge events: each kind of element has its own pair of chains, and no
     * fire method reads another event's chain.
     */
    public final void fireWritingEdge(Object sender, GraphMLItem e) {
        if (writingEdgeHandlers != null) {
            writingEdgeHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenEdgeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenEdgeHandlers = ArrayUtil.add(writtenEdgeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenEdgeListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenEdgeHandlers = ArrayUtil.remove(writtenEdgeHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWrittenEdge(Object sender, GraphMLItem e) {
        if (writtenEdgeHandlers != null) {
            writtenEdgeHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingPortListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingPortHandlers = ArrayUtil.add(writingPortHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingPortListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingPortHandlers = ArrayUtil.remove(writingPortHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Reached through a forwarder only via the first comparison in createHandler, which tests
     * writingPortEvent.
     */
    public final void fireWritingPort(Object sender, GraphMLItem e) {
        if (writingPortHandlers != null) {
            writingPortHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenPortListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenPortHandlers = ArrayUtil.add(writtenPortHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenPortListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenPortHandlers = ArrayUtil.remove(writtenPortHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWrittenPort(Object sender, GraphMLItem e) {
        if (writtenPortHandlers != null) {
            writtenPortHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingGraphListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingGraphHandlers = ArrayUtil.add(writingGraphHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingGraphListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingGraphHandlers = ArrayUtil.remove(writingGraphHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Graph and GraphML events are separate: this chain is never invoked for writingGraphMLEvent,
     * which fireWritingGraphML handles.
     */
    public final void fireWritingGraph(Object sender, GraphMLItem e) {
        if (writingGraphHandlers != null) {
            writingGraphHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenGraphListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenGraphHandlers = ArrayUtil.add(writtenGraphHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenGraphListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenGraphHandlers = ArrayUtil.remove(writtenGraphHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWrittenGraph(Object sender, GraphMLItem e) {
        if (writtenGraphHandlers != null) {
            writtenGraphHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingGraphMLListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingGraphMLHandlers = ArrayUtil.add(writingGraphMLHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingGraphMLListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingGraphMLHandlers = ArrayUtil.remove(writingGraphMLHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWritingGraphML(Object sender, GraphMLItem e) {
        if (writingGraphMLHandlers != null) {
            writingGraphMLHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenGraphMLListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenGraphMLHandlers = ArrayUtil.add(writtenGraphMLHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenGraphMLListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenGraphMLHandlers = ArrayUtil.remove(writtenGraphMLHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWrittenGraphML(Object sender, GraphMLItem e) {
        if (writtenGraphMLHandlers != null) {
            writtenGraphMLHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingDataListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingDataHandlers = ArrayUtil.add(writingDataHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingDataListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingDataHandlers = ArrayUtil.remove(writingDataHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * When no data listener is registered the null check makes this a no-op, even though the
     * forwarder on the source visitor still runs.
     */
    public final void fireWritingData(Object sender, GraphMLItem e) {
        if (writingDataHandlers != null) {
            writingDataHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenDataListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenDataHandlers = ArrayUtil.add(writtenDataHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenDataListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenDataHandlers = ArrayUtil.remove(writtenDataHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWrittenData(Object sender, GraphMLItem e) {
        if (writtenDataHandlers != null) {
            writtenDataHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWritingKeyListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingKeyHandlers = ArrayUtil.add(writingKeyHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWritingKeyListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writingKeyHandlers = ArrayUtil.remove(writingKeyHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void fireWritingKey(Object sender, GraphMLItem e) {
        if (writingKeyHandlers != null) {
            writingKeyHandlers.onChanged(sender, e);
        }
    }

    @Override
    public final void addWrittenKeyListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenKeyHandlers = ArrayUtil.add(writtenKeyHandlers, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeWrittenKeyListener(@Nonnull ChangeListener<GraphMLItem> handler) {
        writtenKeyHandlers = ArrayUtil.remove(writtenKeyHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Reached through the sixteenth and last test in createHandler before the exception branch. A
     * forwarder with any other symbol never gets here.
     */
    public final void fireWrittenKey(Object sender, GraphMLItem e) {
        if (writtenKeyHandlers != null) {
            writtenKeyHandlers.onChanged(sender, e);
        }
    }

    /**
     * Subscribes sixteen new forwarders on writtenAnchor, one for each of its add methods, and
     * each forwarder re-raises through this hub's matching fire method with the same sender and
     * item. The forwarders are not kept, and calling this again hands writtenAnchor a second set
     * of new objects.
     */
    public final void registerHandlers(GraphMLElementVisitor writtenAnchor) {
        writtenAnchor.addWrittenDataListener(createHandler(this, writtenDataEvent));
        writtenAnchor.addWritingDataListener(createHandler(this, writingDataEvent));
        writtenAnchor.addWrittenDocumentListener(createHandler(this, writtenDocumentEvent));
        writtenAnchor.addWritingDocumentListener(createHandler(this, writingDocumentEvent));
        writtenAnchor.addWrittenEdgeListener(createHandler(this, writtenEdgeEvent));
        writtenAnchor.addWritingEdgeListener(createHandler(this, writingEdgeEvent));
        writtenAnchor.addWrittenGraphMLListener(createHandler(this, writtenGraphMLEvent));
        writtenAnchor.addWritingGraphMLListener(createHandler(this, writingGraphMLEvent));
        writtenAnchor.addWrittenGraphListener(createHandler(this, writtenGraphEvent));
        writtenAnchor.addWritingGraphListener(createHandler(this, writingGraphEvent));
        writtenAnchor.addWrittenKeyListener(createHandler(this, writtenKeyEvent));
        writtenAnchor.addWritingKeyListener(createHandler(this, writingKeyEvent));
        writtenAnchor.addWrittenNodeListener(createHandler(this, writtenNodeEvent));
        writtenAnchor.addWritingNodeListener(createHandler(this, writingNodeEvent));
        writtenAnchor.addWrittenPortListener(createHandler(this, writtenPortEvent));
        writtenAnchor.addWritingPortListener(createHandler(this, writingPortEvent));
    }

    /**
     * Returns a ListenerChain built from the hub, the event symbol and a listener that tests the
     * symbol against the sixteen fields in turn. For writtenNodeEvent, for instance, the first
     * three tests fail, the fourth matches, and fireWrittenNode runs on writtenAnchor.
     */
    static ChangeListener.ListenerChain<GraphMLItem> createHandler(final WriteEventHub writtenAnchor, final Symbol event) {
        return new ChangeListener.ListenerChain<>(writtenAnchor, event, new ChangeListener<GraphMLItem>() {
            @Override
            public void onChanged(Object sender, GraphMLItem e) {
                if (event == writingPortEvent) {
                    writtenAnchor.fireWritingPort(sender, e);
                } else if (event == writtenPortEvent) {
                    writtenAnchor.fireWrittenPort(sender, e);
                } else if (event == writingNodeEvent) {
                    writtenAnchor.fireWritingNode(sender, e);
                } else if (event == writtenNodeEvent) {
                    writtenAnchor.fireWrittenNode(sender, e);
                } else if (event == writingKeyEvent) {
                    writtenAnchor.fireWritingKey(sender, e);
                } else if (event == writtenKeyEvent) {
                    writtenAnchor.fireWrittenKey(sender, e);
                } else if (event == writingGraphEvent) {
                    writtenAnchor.fireWritingGraph(sender, e);
                } else if (event == writtenGraphEvent) {
                    writtenAnchor.fireWrittenGraph(sender, e);
                } else if (event == writingGraphMLEvent) {
                    writtenAnchor.fireWritingGraphML(sender, e);
                } else if (event == writtenGraphMLEvent) {
                    writtenAnchor.fireWrittenGraphML(sender, e);
                } else if (event == writingEdgeEvent) {
                    writtenAnchor.fireWritingEdge(sender, e);
                } else if (event == writtenEdgeEvent) {
                    writtenAnchor.fireWrittenEdge(sender, e);
                } else if (event == writingDocumentEvent) {
                    writtenAnchor.fireWritingDocument(sender, e);
                } else if (event == writtenDocumentEvent) {
                    writtenAnchor.fireWrittenDocument(sender, e);
                } else if (event == writingDataEvent) {
                    writtenAnchor.fireWritingData(sender, e);
                } else if (event == writtenDataEvent) {
                    writtenAnchor.fireWrittenData(sender, e);
                } else {
                    // Reached when the symbol matches none of the sixteen fields, for example
                    // null. The error appears only when an event arrives, because createHandler
                    // does not check the symbol when it builds the chain.
                    throw new IllegalArgumentException();
                }
            }
        });
    }

    static {
        // Runs once while the class initializes, before createHandler or any instance can use the
        // symbols. The order of these assignments has no effect; only the identity of each field
        // matters to the comparisons in createHandler.
        writtenDataEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenData(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingDataEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingData(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenDocumentEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenDocument(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingDocumentEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingDocument(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenEdgeEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenEdge(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingEdgeEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingEdge(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenGraphMLEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenGraphML(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingGraphMLEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingGraphML(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenGraphEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenGraph(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingGraphEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingGraph(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenKeyEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenKey(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingKeyEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingKey(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenNodeEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenNode(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingNodeEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingNode(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writtenPortEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWrittenPort(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
        writingPortEvent = Symbol.intern("com.yworks.yfiles.graphml.WriteEvents#OnWritingPort(java.lang.Object,com.yworks.yfiles.graphml.WriteEventArgs)yWorks.GraphML.WriteEventArgs");
    }
}
