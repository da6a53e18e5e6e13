/*
 * Builds BrushFactory strategies that turn an arbitrary object into a Brush, Geometry2, Handler
 * and HitTester2, falling back to a fixed default for each type when the object supplies none.
 * LookupAdapters asks the object's Lookup for each type. CastAdapters uses the object itself when
 * it is an instance of that type. NullAdapters wraps a Painter in a brush and returns defaults for
 * everything else, while NullVisualizer rejects every object. The forced variants accept objects
 * whatever their visibility, and none of the factories holds mutable state.
 */
package app.view;

import app.binding.Lookup;
import app.view.input.HitTester2;

import javax.annotation.Nonnull;

/**
 * Holds static factory methods only; the private constructor keeps it from being instantiated.
 */
final class AdapterFactories {

  private AdapterFactories() {}

  /**
   * Returns a NullVisualizer, so objects described through it are never accepted, get the empty
   * brush and are never hit.
   */
  @Nonnull
  static final BrushFactory newPlainAdapter() {
    return new NullVisualizer();
  }

  /**
   * Lookup-based like newLookupAdapter, but its accepts admits invisible objects too.
   */
  @Nonnull
  static final BrushFactory newForcedLookupAdapter() {
    return new AdapterFactories.LookupAdapters(true);
  }

  @Nonnull
  static final BrushFactory newCastAdapter() {
    return new AdapterFactories.CastAdapters(false);
  }

  @Nonnull
  static final BrushFactory newForcedCastAdapter() {
    return new AdapterFactories.CastAdapters(true);
  }

  @Nonnull
  static final BrushFactory newLookupAdapter() {
    return new AdapterFactories.LookupAdapters(false);
  }

  @Nonnull
  static final BrushFactory newNullAdapter() {
    return new AdapterFactories.NullAdapters();
  }

  /**
   * Resolves each capability through the object's Lookup; a non-Lookup object, including null, and
   * a lookup that returns null both yield the shared default for the requested type.
   */
  private static class LookupAdapters implements BrushFactory {

    /**
     * When true, accepts admits every object without looking at its visibility.
     */
    private final boolean forceMatch;

    public LookupAdapters(boolean forceMatch) {
      this.forceMatch = forceMatch;
    }

    @Override
    public final Brush wrapBrush(Object object) {
      Lookup lookup;
      if (object instanceof Lookup)
        lookup = (Lookup) object;
      else
        lookup = null;
      // Example: a Lookup holding no Brush gets EmptyRenderer.INSTANCE, the same result as a plain
      // String.
      if (lookup != null) {
        Brush brush;
      	return (brush = lookup.lookup(Brush.class)) != null?
      			brush :
      				EmptyRenderer.INSTANCE;
      }
      return EmptyRenderer.INSTANCE;

    }

    @Override
    public final boolean accepts(Viewport host, CanvasObject within) {
      // Short-circuits, so with forceMatch set, within is not dereferenced.
      return this.forceMatch || within.isVisible();
    }

    @Override
    public final Geometry2 createGradient(Object object) {
      Lookup lookup;
      if (object instanceof Lookup)
        lookup = (Lookup) object;
      else
        lookup = null;
      if (lookup != null) {
        Geometry2 geometry;
      	return (geometry = lookup.lookup(Geometry2.class)) != null?
      			geometry:
      				Geometry2.defaultResolver;
      }
      return Geometry2.defaultResolver;
    }

    @Override
    public final Handler createPattern(Object object) {
      Lookup lookup;
      if (object instanceof Lookup)
        lookup = (Lookup) object;
      else
        lookup = null;
      if (lookup != null) {
        Handler handler;
      	return (handler = lookup.lookup(Handler.class)) != null?
      			handler:
      				Handler.acceptAll;
      }
      return Handler.acceptAll;
    }

    @Override
    public final HitTester2 createTexture(Object object) {
      Lookup lookup;
      if (object instanceof Lookup)
        lookup = (Lookup) object;
      else
        lookup = null;
      if (lookup != null) {
        HitTester2 hitTester;
      	return (hitTester = lookup.lookup(HitTester2.class)) != null?
      			hitTester:
      				HitTester2.ALWAYS;
      }
      return HitTester2.ALWAYS;

    }

  }

  /**
   * Treats the object itself as the capability: it is returned as-is when it implements the
   * requested type, so one object implementing several types serves all four calls. Null or any
   * other object gets the default, because instanceof is false for null.
   */
  private static class CastAdapters implements BrushFactory {

    private final boolean forceMatch;

    CastAdapters(boolean forceMatch) {
      this.forceMatch = forceMatch;
    }

    @Override
    public final HitTester2 createTexture(Object object) {
			return (object instanceof HitTester2)?
					(HitTester2) object:
						HitTester2.ALWAYS;
    }

    @Override
    public final Brush wrapBrush(Object object) {
			return (object instanceof Brush)?
					(Brush) object:
						EmptyRenderer.INSTANCE;
    }

    @Override
    public final boolean accepts(Viewport host, CanvasObject within) {
      return this.forceMatch || within.isVisible();
    }

    @Override
    public final Geometry2 createGradient(Object object) {
			return (object instanceof Geometry2)?
					(Geometry2) object:
						Geometry2.defaultResolver;
    }

    @Override
    public final Handler createPattern(Object object) {
			return (object instanceof Handler)?
					(Handler) object:
						Handler.acceptAll;
    }

  }

  /**
   * Accepts only visible objects and returns fixed defaults for geometry, handler and hit testing;
   * only the brush depends on the object.
   */
  private static final class NullAdapters implements BrushFactory {

    @Override
    public final Brush wrapBrush(Object object) {
    	// Each call builds a new holder; a non-Painter object gives a holder whose painter is
    	// null.
    	return new NullAdapters.NodeHolder(
    			object instanceof Painter?
    					(Painter) object :
    						null);
    }

    @Override
    public final boolean accepts(Viewport host, CanvasObject within) {
      return within.isVisible();
    }

    @Override
    public final Geometry2 createGradient(Object object) {
      return Geometry2.defaultResolver;
    }

    @Override
    public final Handler createPattern(Object object) {
    	return Handler.acceptAll;
    }

		@Override
		public final HitTester2 createTexture(Object object) {
			return HitTester2.ALWAYS;
		}

		/**
		 * Brush that returns the same fixed painter on both create and update, ignoring the
		 * context and the painter passed in.
		 */
		private static class NodeHolder implements Brush {

			private final Painter node;

			public NodeHolder(Painter painter) {
				this.node = painter;
			}

			@Override
			public final Painter createNode(RenderContext context) {
				return this.node;
			}

			@Override
			public final Painter updateNode(RenderContext context, Painter composite) {
				return this.node;
			}

		}

  }

  /**
   * Describes objects that are not shown: no painter, empty bounds, never visible, never hit.
   */
  private static final class NullVisualizer implements BrushFactory {

    @Override
    public final boolean accepts(Viewport host, CanvasObject within) {
      return false;
    }

    @Override
    public final Brush wrapBrush(Object object) {
      return EmptyRenderer.INSTANCE;
    }

    @Override
    public final Geometry2 createGradient(Object object) {
      return Geometry2.defaultResolver;
    }

    @Override
    public final Handler createPattern(Object object) {
      // The other factories fall back to Handler.acceptAll; this one uses Handler.acceptNone
      // instead.
      return Handler.acceptNone;
    }

    @Override
    public final HitTester2 createTexture(Object object) {
      return HitTester2.NEVER;
    }
  }

}
