/*
 * Declares paired add and remove methods for listeners on eight GraphML element kinds: document,
 * graphml, graph, node, edge, port, key and data. Each kind has two phases, writing and written,
 * so the interface has thirty-two methods. Every method takes a ChangeListener of GraphMLItem. No
 * method returns a value, and the interface holds no state of its own; keeping the registered
 * listeners and firing them around each element is left to implementations.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;

import app.util.ChangeListener;

/**
 * The events of writing a GraphML document: for each kind of element, a listener is told before
 * (writing) and after (written) the element is written.
 */
public interface GraphMLElementVisitor {
   void addWritingDocumentListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingDocumentListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenDocumentListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenDocumentListener(@Nonnull ChangeListener<GraphMLItem> listener);

   /**
    * GraphML listeners are declared apart from the Document listeners above. A caller can
    * therefore observe the document and its graphml element as separate events.
    */
   void addWritingGraphMLListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingGraphMLListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenGraphMLListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenGraphMLListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWritingGraphListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingGraphListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenGraphListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenGraphListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWritingNodeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingNodeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenNodeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenNodeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWritingEdgeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingEdgeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenEdgeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenEdgeListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWritingPortListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingPortListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenPortListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenPortListener(@Nonnull ChangeListener<GraphMLItem> listener);

   /**
    * Under the GraphML standard, key elements declare attributes and data elements carry the
    * values for them. That is why these two kinds get their own listener pairs.
    */
   void addWritingKeyListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingKeyListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenKeyListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenKeyListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWritingDataListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWritingDataListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void addWrittenDataListener(@Nonnull ChangeListener<GraphMLItem> listener);

   void removeWrittenDataListener(@Nonnull ChangeListener<GraphMLItem> listener);
}
