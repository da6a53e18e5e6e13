/*
 * Element visitor that fills in label defaults on a SelectionState2 from a graph's default
 * settings. The graph is the context field when set, otherwise a Graph looked up in the tool
 * context. Node2 items use node label defaults, Component2 items edge label defaults, and
 * Endpoint2 items the port label defaults of their owner's kind. Where no rule applies, the
 * painter's default position and VoidLabelStyle are used as fallbacks, and sizeFor supplies the
 * size.
 */
package app.view.input;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.binding.StyleRules;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.Painter;
import app.graph.style.node.NodeView;
import app.graph.style.node.VoidLabelStyle;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ContextAwareHandler implements ElementVisitor {
   /**
    * When non-null this graph is used in place of the one looked up in the tool context.
    */
   private Graph context;

   @Nullable
   public final Graph getContext() {
      return this.context;
   }

   public final void setContext(@Nullable Graph value) {
      this.context = value;
   }

   @Override
   public void onElementRemoved(@Nonnull SelectionState2 element) {
      Appearance appearance = this.appearanceFor(element.getContext(), element.getRange());
      element.setAppearance(appearance != null ? appearance : Painter.INSTANCE.createDefaultPosition());
      NodeView defaultView = this.nodeViewFor(element.getContext(), element.getRange());
      element.setNodeView(defaultView != null ? defaultView : VoidLabelStyle.INSTANCE);
      // sizeFor receives null as the binding here, so an override sees no selection when an
      // element is removed.
      element.setSize(this.sizeFor(element.getContext(), (Binding)null));
      element.setHandled(true);
   }

   @Override
   public void onElementAdded(@Nonnull SelectionState2 element) {
      // A range with at least one item makes its first item the selection and skips all defaults;
      // an empty or missing range fills defaults as on removal but sizes them from the current
      // selection.
      if (element.getRange() != null && element.getRange().getItems().size() > 0) {
         element.setSelection(element.getRange().getItems().getAt(0));
         element.setHandled(true);
      } else {
         Appearance appearance = this.appearanceFor(element.getContext(), element.getRange());
         element.setAppearance(appearance != null ? appearance : Painter.INSTANCE.createDefaultPosition());
         NodeView defaultView = this.nodeViewFor(element.getContext(), element.getRange());
         element.setNodeView(defaultView != null ? defaultView : VoidLabelStyle.INSTANCE);
         element.setSize(this.sizeFor(element.getContext(), element.getSelection()));
         element.setHandled(true);
      }
   }

   @Nullable
   protected SizeD sizeFor(@Nonnull ToolContext ctx, @Nonnull Binding provider) {
      // Returning null means setSize gets null unless a subclass overrides this.
      return null;
   }

   @Nullable
   protected NodeView nodeViewFor(@Nonnull ToolContext ctx, @Nonnull ItemCollectionProvider provider) {
      // Only Node2 and Component2 get a style here; any other provider, or no graph at all, yields
      // null, and the caller then uses VoidLabelStyle.
      Graph graph = this.context != null ? this.context : ctx.lookup(Graph.class);
      if (graph != null) {
         if (provider instanceof Node2) {
            return graph.getNodeDefaults().getLabels().createStyle(provider);
         }

         if (provider instanceof Component2) {
            return graph.getEdgeDefaults().getLabels().createStyle(provider);
         }
      }

      return null;
   }

   @Nullable
   protected Appearance appearanceFor(@Nonnull ToolContext ctx, @Nonnull ItemCollectionProvider provider) {
      // Unlike nodeViewFor, rule selection also covers Endpoint2 providers, through rulesFor.
      StyleRules palette = rulesFor(this.context != null ? this.context : ctx.lookup(Graph.class), provider);
      return palette != null ? palette.createLayoutParameter(provider) : null;
   }

   @Nullable
   private static StyleRules rulesFor(@Nullable Graph presenter, @Nonnull ItemCollectionProvider provider) {
      // No graph means no rules, so the caller falls back to the painter's default position.
      if (presenter == null) {
         return null;
      } else if (provider instanceof Node2) {
         return presenter.getNodeDefaults().getLabels();
      } else if (provider instanceof Component2) {
         return presenter.getEdgeDefaults().getLabels();
      } else {
         // A port takes the port label rules of the kind of item that owns it.
         if (provider instanceof Endpoint2) {
            if (((Endpoint2)provider).getOwner() instanceof Node2) {
               return presenter.getNodeDefaults().getPorts().getLabels();
            }

            if (((Endpoint2)provider).getOwner() instanceof Component2) {
               return presenter.getEdgeDefaults().getPorts().getLabels();
            }
         }

         return null;
      }
   }
}
