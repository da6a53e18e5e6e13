/*
 * Describes a bound placed on a layout's output and installs it into a LayoutPipeline. The static
 * factories check their sizes and return one of the private nested restrictions; the private
 * constructor keeps all subclasses inside this class. apply(pipeline) writes the bound into a
 * Flags3 post-stage. The cage restrictions also override apply(pipeline, graph) to add shape
 * visitors as pre and late stages, and restore removes those same visitor instances again. The
 * base versions of those two methods do nothing.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Rectangle2;
import app.layout.Graph;

import java.util.List;

import javax.annotation.Nonnull;

public abstract class OutputRestriction {
   /**
    * Shared instance whose apply calls setNone on the pipeline's Flags3 stage.
    */
   @Nonnull
   public static final OutputRestriction NONE = new OutputRestriction.NoRestriction();
   private OutputRestriction()
   {
   }
   
   abstract void apply(LayoutPipeline pipeline);
   
   void apply(LayoutPipeline pipeline, Graph graph)
   {
   }
   
   void restore(LayoutPipeline pipeline, Graph graph)
   {
   }
   
   /**
    * Returns the first Flags3 among the post-stages and adds a new one only if none exists, so
    * repeated restrictions on one pipeline configure the same Flags3.
    */
   Flags3 findOrCreateFlags(LayoutPipeline pipeline)
   {
      int[] guard = Guard.getGuard();

      for(StepFactory stage : (List<StepFactory>) (List) pipeline.getPostStages())
      {
         if(stage instanceof Flags3)
            return (Flags3) stage;

         if(guard == null)
            break;
      }

      Flags3 flags = new Flags3();
      pipeline.addPostStage(flags);
      return flags;
   }
   
   @Nonnull
   public static final OutputRestriction rectangularCage(double x, double y, double width, double height)
   {
      // Zero is rejected as well as negatives: a 0 by 10 cage throws.
      if(width <= 0.0D || height <= 0.0D)
         throw unwrap((new IllegalArgumentException((("Width and height of the restriction rectangle need to be > 0.")))));
      else
         return new OutputRestriction.RectangularCageRestriction(x, y, width, height);
   }
   
   @Nonnull
   public static final OutputRestriction circularCage(double x, double y, double radius)
   {
      if(radius <= 0.0D)
         throw unwrap((new IllegalArgumentException((("Radius of restriction circle needs to be > 0.")))));
      else
         return new OutputRestriction.CircularCageRestriction(x, radius, y);
   }
   
   @Nonnull
   public static final OutputRestriction ellipticalCage(double x, double y, double width, double height)
   {
      if(width <= 0.0D || height <= 0.0D)
         throw unwrap((new IllegalArgumentException((("Width and height of the restriction ellipse need to be > 0.")))));
      else
         return new OutputRestriction.EllipticalCageRestriction(x, y, width, height);
   }
   
   @Nonnull
   public static final OutputRestriction aspectRatio(double ratio)
   {
      if(ratio <= 0.0D)
         throw unwrap((new IllegalArgumentException((("Aspect ratio needs to be > 0.")))));
      else
         return new OutputRestriction.AspectRatioRestriction(ratio);
   }

   /**
    * Returns its argument unchanged; the caller throws the result.
    */
   private static IllegalArgumentException unwrap(IllegalArgumentException e)
   {
      return e;
   }
   
   private static final class AspectRatioRestriction extends OutputRestriction {
      private final double ratio;
      
      public AspectRatioRestriction(double ratio)
      {
         super();
         this.ratio = ratio;
      }
      
      @Override
      void apply(LayoutPipeline pipeline)
      {
         // Only the Flags3 stage is configured; this restriction adds no pre or late stages, so
         // the inherited no-op versions apply.
         Flags3 flags = this.findOrCreateFlags(pipeline);
         flags.setAspectRatio(this.ratio);
      }
      
      @Override
      public String toString()
      {
         return "Aspect Ratio OutputRestriction " + this.ratio;
      }
   }
   
   private static final class EllipticalCageRestriction extends OutputRestriction {
      private final double originX;
      private final double originY;
      private final double boxWidth;
      private final double boxHeight;
      private Visitor rectangleShape;
      private Visitor ellipseShape;
      
      public EllipticalCageRestriction(double x, double y, double width, double height)
      {
         super();
         this.originX = x;
         this.originY = y;
         this.boxWidth = width;
         this.boxHeight = height;
         // The pre-stage compactor uses the ellipse's bounding box, while the late-stage
         // constraint takes its center and half-axes: x 0, y 0, width 100, height 60 gives center
         // (50, 30) with radii 50 and 30.
         this.rectangleShape = new Compactor(new Rectangle2(x, y, width, height));
         this.ellipseShape = new EllipseBoundaryConstraint(x + width * 0.5D, y + height * 0.5D, width * 0.5D, height * 0.5D);
      }
      
      @Override
      void apply(LayoutPipeline pipeline)
      {
         Flags3 flags = this.findOrCreateFlags(pipeline);
         // The ellipse is passed by its bounding box as given to the factory, not by center and
         // radii.
         flags.setEllipse(this.originX, this.originY, this.boxWidth, this.boxHeight);
      }
      
      @Override
      void apply(LayoutPipeline pipeline, Graph graph)
      {
         // The visitors are built once in the constructor, so restore can remove the very
         // instances added here.
         pipeline.addPreStage(this.rectangleShape);
         pipeline.addLateStage(this.ellipseShape);
      }
      
      @Override
      void restore(LayoutPipeline pipeline, Graph graph)
      {
         pipeline.removePreStage(this.rectangleShape);
         pipeline.removeLateStage(this.ellipseShape);
      }
      
      @Override
      public String toString()
      {
         return "Elliptical Cage OutputRestriction x:" + this.originX + " y:" + this.originY + " width:" + this.boxWidth + " height:" + this.boxHeight;
      }
   }
   
   private static final class CircularCageRestriction extends OutputRestriction {
      private final double centerX;
      private final double radius;
      private final double centerY;
      private Visitor rectangleShape;
      private Visitor ellipseShape;
      
      /**
       * Parameters come as center x, radius, center y; circularCage passes them in that order.
       */
      public CircularCageRestriction(double centerX, double radius, double centerY)
      {
         super();
         this.centerX = centerX;
         this.radius = radius;
         this.centerY = centerY;
         // The square around the circle: center (10, 20) with radius 5 gives the rectangle at (5,
         // 15) sized 10 by 10.
         this.rectangleShape = new Compactor(new Rectangle2(centerX - radius, centerY - radius, radius * 2.0D, radius * 2.0D));
         // Equal radii make the ellipse constraint a circle.
         this.ellipseShape = new EllipseBoundaryConstraint(centerX, centerY, radius, radius);
      }
      
      @Override
      void apply(LayoutPipeline pipeline)
      {
         Flags3 flags = this.findOrCreateFlags(pipeline);
         flags.setCircle(this.centerX, this.centerY, this.radius);
      }
      
      @Override
      void apply(LayoutPipeline pipeline, Graph graph)
      {
         pipeline.addPreStage(this.rectangleShape);
         pipeline.addLateStage(this.ellipseShape);
      }
      
      @Override
      void restore(LayoutPipeline pipeline, Graph graph)
      {
         pipeline.removePreStage(this.rectangleShape);
         pipeline.removeLateStage(this.ellipseShape);
      }
      
      @Override
      public String toString()
      {
         return "Circular Cage OutputRestriction center x:" + this.centerX + " center y:" + this.centerY + " radius:" + this.radius;
      }
   }
   
   private static final class RectangularCageRestriction extends OutputRestriction {
      private final double x;
      private final double y;
      private final double width;
      private final double height;
      private Visitor cageShape;
      
      public RectangularCageRestriction(double x, double y, double width, double height)
      {
         super();
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.cageShape = new Compactor(new Rectangle2(x, y, width, height));
      }
      
      @Override
      void apply(LayoutPipeline pipeline)
      {
         Flags3 flags = this.findOrCreateFlags(pipeline);
         flags.setRectangle(this.x, this.y, this.width, this.height);
      }
      
      @Override
      void apply(LayoutPipeline pipeline, Graph graph)
      {
         pipeline.addPreStage(this.cageShape);
         // The same Compactor serves as both pre and late stage, unlike the round cages, which add
         // a separate boundary constraint late.
         pipeline.addLateStage(this.cageShape);
      }
      
      @Override
      void restore(LayoutPipeline pipeline, Graph graph)
      {
         pipeline.removePreStage(this.cageShape);
         pipeline.removeLateStage(this.cageShape);
      }
      
      @Override
      public String toString()
      {
         return "Rectangular Cage OutputRestriction x:" + this.x + " y:" + this.y + " w:" + this.width + " h:" + this.height;
      }
   }
   
   private static final class NoRestriction extends OutputRestriction {
      public NoRestriction()
      {
         super();
      }

      @Override
      void apply(LayoutPipeline pipeline)
      {
         Flags3 flags = this.findOrCreateFlags(pipeline);
         // Applying NONE still creates a Flags3 stage when the pipeline has none, then calls
         // setNone on it.
         flags.setNone();
      }
      
      @Override
      public String toString()
      {
         return "OutputRestriction.NONE";
      }
   }
}
