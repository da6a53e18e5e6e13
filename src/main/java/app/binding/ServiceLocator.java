/*
 * Resolves services for one edge by type. FillStyle comes straight from the edge's settings, and
 * HandleSource is always a new CompositeItemProvider. Any other type is first asked of the lookup
 * that the settings' style provider builds for the edge; only when that yields null does a fixed
 * table of defaults apply, some shared and some created per call. Types outside the table go to
 * initNode.
 */
package app.binding;

import app.graph.style.node.FillStyle;
import app.graph.style.node.ShapeFactory2;
import app.util.ListEnumerable;
import app.view.BendPenDefaults;
import app.view.BendPenStyle;
import app.view.BendStyleProvider;
import app.view.PathMorpher;
import app.view.Chain;
import app.view.ViewItemMarker;
import app.view.Renderer;
import app.view.ViewportListener;
import app.view.input.CellLookup;
import app.view.input.FigureHandle;
import app.view.input.HandleSource;
import app.view.input.HitTester;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.MarqueePainter;
import app.view.input.ErrorBarRenderer;
import app.view.input.PathSource;
import app.view.input.HitTester2;
import app.view.input.RouteProvider;
import app.view.input.RouteVisitor;
import app.view.input.OrthogonalRouter;
import app.view.input.SegmentChooser;
import app.view.input.SelectionFactory;
import app.view.input.StepCollector;

class ServiceLocator extends LookupHolder<Component2> {
   /**
    * The edge may be null here and set later through setRoot.
    */
   public ServiceLocator() {
      this((Component2)null);
   }

   public ServiceLocator(Component2 edge) {
      super(Component2.class, edge);
   }

   public final Component2 getRoot() {
      return this.getValue();
   }

   public final void setRoot(Component2 root) {
      this.setValue(root);
   }

   @Override
   protected Object resolve(Component2 edge, Class type, Lookup parent, Lookup initNode) {
      // These two types are answered before the style provider is consulted, so a provider cannot
      // override them.
      if (type == FillStyle.class) {
         return edge.getSettings();
      }

      if (type == HandleSource.class) {
         return new CompositeItemProvider(edge);
      } else {
         FillStyle settings = edge.getSettings();
         // Provider results win over every default below; handleSelect is called again on each
         // resolve.
         Object cached = settings.getStyleProvider().handleSelect(edge, settings).lookup(type);
         if (cached != null) {
            return cached;
         } else if (type == FigureHandle.class) {
            return new SegmentChain(edge);
         } else if (type == CellLookup.class) {
            return new NearestNodeFinder2(edge);
         } else if (type == ViewItemMarker.class) {
            return new BendPenStyle();
         } else if (type == PathSource.class) {
            return PathSource.of(edge);
         } else if (type == RouteProvider.class) {
            return RouteProvider.fromRoute(edge);
         } else if (type == ListEnumerable.class) {
            return edge.getChildren();
         } else if (type == StepCollector.class) {
            // StepCollector, RouteVisitor and MarqueePainter get shared instances, while types
            // such as FigureHandle, HitTester and Renderer get a new object per request.
            return NoOpCallback.INSTANCE;
         } else if (type == RouteVisitor.class) {
            return OrthogonalRouter.INSTANCE;
         } else if (type == SelectionFactory.class) {
            return DefaultFactoryHolder.getDefault();
         } else if (type == PopupFilter.class) {
            // PopupFilter, ShapeFactory2 and HitTester2 also come from the style provider, through
            // separate calls made only after the general lookup returned null.
            return settings.getStyleProvider().handleMove(edge, settings);
         } else if (type == InputFilter.class) {
            return new ConnectedPairChecker(edge);
         } else if (type == ShapeFactory2.class) {
            return settings.getStyleProvider().createHandler(edge, settings);
         } else if (type == HitTester2.class) {
            return settings.getStyleProvider().handleResize(edge, settings);
         } else if (type == HitTester.class) {
            return new SegmentChooser();
         } else if (type == ViewportListener.class) {
            return new BendPenDefaults();
         } else if (type == Chain.class) {
            return new BendStyleProvider();
         } else if (type == MarqueePainter.class) {
            return ErrorBarRenderer.INSTANCE;
         } else if (type == Renderer.class) {
            return new PathMorpher();
         } else {
            // Any type not matched above is delegated to initNode.
            return initNode.lookup(type);
         }
      }
   }
}
