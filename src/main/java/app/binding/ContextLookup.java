/*
 * Answers type lookups for a Container2, trying sources in a fixed order. TableOptions yields the
 * container's style directly. Other types are first asked of the renderable that the style's node
 * style provider builds, then of adapters for hit candidates, geometry and sizing built over the
 * container. Anything still unresolved goes to the next lookup in the chain.
 */
package app.binding;

import app.geometry.MutableSized;
import app.graph.style.node.TableOptions;
import app.view.Geometry2;
import app.view.input.HitCandidates;

class ContextLookup extends LookupHolder<Container2> {

    public ContextLookup() {
        super(Container2.class);
    }

    public ContextLookup(Container2 container) {
        super(Container2.class, container);
    }

    @Override
    protected Object resolve(Container2 container, Class aClass, Lookup impl, Lookup next) {

        // TableOptions is answered before any renderable is created, so asking for the style never
        // builds one.
        if(aClass == TableOptions.class) {
            return container.getStyle();
        }

        TableOptions options = container.getStyle();
        // The style resolved for the container is asked first, so a style can override the
        // HitCandidates, Geometry2 and MutableSized defaults below.
        Object candidate = options.getNodeStyleProvider().createRenderable(container, options).lookup(aClass);
        if (candidate != null) {
            return candidate;
        }
        if (aClass == HitCandidates.class) {
            return new GroupNode.ChildSides(container);
        }

        if(aClass == Geometry2.class)
        {
            return new GroupNode.BoundsProvider(container);
        }

        if(aClass == MutableSized.class) {
            return new ContextBinding(container);
        }

        // Types not handled here fall through to the rest of the chain.
        return next.lookup(aClass);
    }

    /**
     * Adapts the container to MutableSized: width is read from the node and written through the
     * container's GraphContext, and height is read from the node's layout.
     */
    private static class ContextBinding implements MutableSized {
    private final LabelNode hostNode;
    private final GraphContext listener;

    public ContextBinding(Container2 container) {
      hostNode = container;
      listener = container.getLookup();
    }

    @Override
    public final double getWidth() {
      return hostNode.getWidth();
    }

    @Override
    public final void setWidth(double value) {
      // When the container has no GraphContext, the requested width is not applied anywhere.
      if (listener != null) {
        listener.setCellWidth(hostNode, value);
      }
    }

    @Override
    public final double getHeight() {
      return hostNode.getLayout().getHeight();
    }

    @Override
    public final void setHeight(double value) {
    }
  }
}
