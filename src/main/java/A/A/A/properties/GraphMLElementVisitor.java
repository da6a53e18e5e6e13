package A.A.A.properties;

import javax.annotation.Nonnull;

import app.util.ChangeListener;

/**
 * Visitor with one callback for each kind of GraphML element. Each receives a non-null listener
 * for changes to GraphMLItem values.
 */
public interface GraphMLElementVisitor {
   /**
    * Graph, node, edge, port, label and bend callbacks cover the graph structure itself.
    */
   void visitGraph(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitNode(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitEdge(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitPort(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitLabel(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitBend(@Nonnull ChangeListener<GraphMLItem> listener);

   /**
    * Data, key and default callbacks cover attribute declarations and their values.
    */
   void visitData(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitKey(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitDefault(@Nonnull ChangeListener<GraphMLItem> listener);

   /**
    * Callbacks from here on cover hyperedges, layout, tables, grouping, shared resources and the
    * document structure.
    */
   void visitHyperEdge(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitEndpoint(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitLocator(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitDescription(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitStyle(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitLayout(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitGeometry(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitTable(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitRow(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitColumn(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitGroup(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitFolder(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitResource(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitReference(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitSharedData(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitAttribute(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitElement(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitDocument(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitHeader(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitSection(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitProperty(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitValue(@Nonnull ChangeListener<GraphMLItem> listener);

   void visitChild(@Nonnull ChangeListener<GraphMLItem> listener);
}
