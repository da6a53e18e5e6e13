/*
 * Holds a single immutable record, LayoutSnapshotEntry, which captures a graph view, its
 * LayoutNode, a position, a scale, a size and a margin; the outer class has only a private
 * constructor and no other members of its own.
 */
package app.layout2;

final class LayoutSnapshot {
   private LayoutSnapshot()
   {
   }
   
   static class LayoutSnapshotEntry {
      private final LayoutGraph graph;
      private final LayoutNode layouter;
      private final double height;
      private final double width;
      private final double margin;
      private final double x;
      private final double y;
      private final double scale;
      
      /**
       * Argument order is x, y, scale, height, width, margin, with height before width; since all
       * are doubles, swapping them still compiles.
       */
      public LayoutSnapshotEntry(GraphView area, LayoutNode layouter, double x, double y, double scale, double height, double width, double margin)
      {
         super();
         // The GraphView argument is held as a LayoutGraph and handed back by getCellArea.
         this.graph = area;
         this.layouter = layouter;
         this.x = x;
         this.y = y;
         this.scale = scale;
         this.height = height;
         this.width = width;
         this.margin = margin;
      }
      
      public double getX()
      {
         return this.x;
      }
      
      public double getY()
      {
         return this.y;
      }
      
      public LayoutGraph getCellArea()
      {
         return this.graph;
      }
      
      public LayoutNode getLayouter()
      {
         return this.layouter;
      }
      
      public double getHeight()
      {
         return this.height;
      }
      
      public double getWidth()
      {
         return this.width;
      }
      
      public double getMargin()
      {
         return this.margin;
      }
      
      public double getScale()
      {
         return this.scale;
      }
   }
}
