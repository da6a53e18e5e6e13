/*
 * Creates Decorator objects that tie one LabelNode subtype to an interface type and an optional
 * ConverterRegistry, and registers entries with that registry. query and queryDefault both go
 * through queryWith with flipped false and differ only in the second flag. queryNodes, queryFlags
 * and queryLinks are fixed presets for three view interfaces.
 */
package app.binding;

import app.view.input.ElementVisitor;
import app.view.input.FigureHandle;
import app.view.input.PolicyFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class QueryFactory<TStripe extends LabelNode> {
   private final Class<TStripe> type;
   @Nullable
   private final ConverterRegistry owner;

   public QueryFactory(Class<TStripe> stripeType, @Nullable ConverterRegistry owner) {
      this.type = stripeType;
      this.owner = owner;
   }

   @Nonnull
   public final <TInterface> Decorator<TStripe, TInterface> query(Class<TInterface> interfaceType, boolean cache) {
      // The cache argument becomes the Decorator's sameOnly flag.
      return this.queryWith(interfaceType, cache, false);
   }

   @Nonnull
   public final <TInterface> Decorator<TStripe, TInterface> queryDefault(Class<TInterface> interfaceType) {
      return this.queryWith(interfaceType, true, false);
   }

   /**
    * sameOnly and flipped pass straight to the Decorator; of the three presets, only queryNodes
    * uses flipped true with sameOnly false.
    */
   @Nonnull
   public final <TInterface> Decorator<TStripe, TInterface> queryWith(Class<TInterface> interfaceType, boolean sameOnly, boolean flipped) {
      return new Decorator<>(this.type, interfaceType, this.owner, sameOnly, flipped);
   }

   public final void register(@Nonnull Registration registration) {
      this.owner.register(this.type, registration);
   }

   @Nonnull
   public final Decorator<TStripe, FigureHandle> queryNodes() {
      return new Decorator<TStripe, FigureHandle>(this.type, FigureHandle.class, this.owner, false, true);
   }

   @Nonnull
   public final Decorator<TStripe, PolicyFactory> queryFlags() {
      return new Decorator<TStripe, PolicyFactory>(this.type, PolicyFactory.class, this.owner, true, false);
   }

   @Nonnull
   public final Decorator<TStripe, ElementVisitor> queryLinks() {
      return new Decorator<TStripe, ElementVisitor>(this.type, ElementVisitor.class, this.owner, true, false);
   }
}
