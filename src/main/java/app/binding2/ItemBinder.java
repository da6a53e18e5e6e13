/*
 * Turns data items into label bindings on a Graph and keeps existing bindings in step with them.
 * Up to five per-item provider functions supply text, preferred size, value, style and layout
 * parameter. Each resolve method applies one provider, and the choose and create methods add
 * fallbacks, mostly taken from the binding itself. Each apply method writes a chosen value back
 * only when it differs from what the binding holds. build instead falls back to the StyleRules and
 * then notifies pre listeners, while bindIfLabeled notifies post listeners for an existing
 * binding.
 */
package app.binding2;

import app.binding.Binding;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.LabelProperties;
import app.binding.StyleRules;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Strings;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates bindings for data items and updates them from configurable provider functions.
 *
 * @param <TDataItem> the type of the data items
 */
public class ItemBinder<TDataItem> {

  /**
   * Lazily created by getRules. It supplies the layout parameter and style for new bindings when
   * no provider answers.
   */
  private StyleRules rules;
  private Function<TDataItem, String> stringFunction;
  private Function<TDataItem, SizeD> nodeFunction;
  private Function<TDataItem,Object> keyFunction;

  private Function<TDataItem, NodeView> sizeFunction;
  private Function<TDataItem, Appearance> spanFunction;

  /** Notified by {@link #build} once a binding has been created */
  private ChangeListener.ListenerChain<MappedItem<Binding,TDataItem>> preListeners;

  /** Notified by {@link #bindIfLabeled} for items that have a label */
  private ChangeListener.ListenerChain<MappedItem<Binding,TDataItem>> postListeners;

  public ItemBinder() {
    // Installs a text provider at construction. build returns null whenever the resolved label is
    // null, so a replacement that yields null for an item makes build skip that item.
    setStringFunction(new Function<TDataItem, String>() {
      @Override
      public String apply(TDataItem item) {
        return String.valueOf(item);
      }
    });
  }

  @Nullable
  public final Function<TDataItem, String> getStringFunction() {
    return stringFunction;
  }

  public final void setStringFunction(@Nullable Function<TDataItem, String> stringFunction) {
    this.stringFunction = stringFunction;
  }

  @Nullable
  public final Function<TDataItem, SizeD> getNodeFunction() {
    return nodeFunction;
  }

  /**
   * The function can return <code>null</code> if no preferred size for the item is known.
   */
  public final void setNodeFunction(@Nullable Function<TDataItem, SizeD> nodeFunction) {
    this.nodeFunction = nodeFunction;
  }

  @Nullable
  public final Function<TDataItem,Object> getKeyFunction() {
    return keyFunction;
  }

  public final void setKeyFunction(@Nullable Function<TDataItem,Object>  keyFunction) {
    this.keyFunction = keyFunction;
  }

  @Nullable
  public final Function<TDataItem, NodeView> getSizeFunction() {
    return sizeFunction;
  }

  public final void setSizeFunction(@Nullable Function<TDataItem, NodeView> sizeFunction) {
    this.sizeFunction = sizeFunction;
  }

  @Nullable
  public final Function<TDataItem, Appearance> getSpanFunction() {
    return spanFunction;
  }

  public final void setSpanFunction(@Nullable Function<TDataItem, Appearance> spanFunction) {
    this.spanFunction = spanFunction;
  }

  /**
   * Returns the rules, creating default ones on first access.
   */
  @Nonnull
  public final StyleRules getRules() {
    return rules != null ? rules : (rules = new LabelProperties());
  }

  public final void setRules(@Nonnull StyleRules rules) {
    this.rules = rules;
  }

  @Nullable
  protected Appearance resolveSpan(@Nonnull TDataItem item) {
    return LabelItems.applyOrNull(getSpanFunction(), item);
  }

  @Nullable
  protected SizeD resolveNode(@Nonnull TDataItem item) {
    return LabelItems.applyOrNull(getNodeFunction(), item);
  }

  @Nullable
  protected NodeView resolveSize(@Nonnull TDataItem item) {
    return LabelItems.applyOrNull(getSizeFunction(), item);
  }

  @Nullable
  protected String resolveLabel(@Nonnull TDataItem item) {
    return LabelItems.applyOrNull(getStringFunction(), item);
  }

  @Nullable
  protected Object resolveKey(@Nonnull TDataItem item) {
    return LabelItems.applyOrNull(getKeyFunction(), item);
  }

  @Nonnull
  protected Appearance createSpan(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final Appearance span = resolveSpan(item);
    // Falls back to the binding's own current parameter, so the result matches what applySpan
    // compares against when the provider gives null.
    return span != null ? span : binding.getLayoutParameter();
  }

  @Nonnull
  protected SizeD chooseNode(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final SizeD size = resolveNode(item);
    if (size != null) {
      return size;
    }

    // Without a provided size, auto-adjust asks the getArrowHead() object of the binding's style
    // to measure the binding. Otherwise the binding's current preferred size is kept.
    if (getRules().isAutoAdjustPreferredSize()) {
      return binding.getStyle().getArrowHead().measure(binding, binding.getStyle());
    }
    else {
      return binding.getPreferredSize();
    }
  }

  @Nonnull
  protected NodeView chooseSize(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    NodeView size = resolveSize(item);
    return size != null ? size : binding.getStyle();
  }


  @Nonnull
  protected String chooseLabel(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final String newLabel = resolveLabel(item);
    // A null text becomes the empty string, so applyLabel then sets empty text rather than
    // skipping the update.
    return newLabel != null ? newLabel : "";
  }

  @Nullable
  protected Object chooseKey(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    return resolveKey(item);
  }

  /**
   * Creates the binding for an item.
   *
   * @param graph the target graph
   * @param collection the target collection
   * @param item the item to create the binding for
   * @return the binding or <code>null</code> if <code>getStringFunction</code> did return <code>null</code>, exclusively!
   */
  @Nullable
  public Binding build(@Nonnull Graph graph, @Nonnull ItemCollectionProvider collection, @Nonnull TDataItem item) {
    // The label is resolved first, and a null result stops here before any graph call and without
    // notifying listeners.
    final String label = resolveLabel(item);
    if (label == null) {
      return null;
    }
    // New bindings take their layout parameter and style from the StyleRules when the providers
    // return null. Their preferred size comes straight from the size provider and may reach
    // createLabel as null, because the measuring in chooseNode is not used here.
    final Binding binding = create(graph,
            collection, //
        label != null ? label : "",  //
        chooseSpanOrRules(collection, item, getRules()), //
        chooseSizeOrRules(collection, item, getRules()), //
        resolveNode(item),
        resolveKey(item));
    // Pre listeners see the binding only after createLabel has returned it.
    firePreListeners(graph,item,binding);
    return binding;
  }

  @Nonnull
  protected Binding create(@Nonnull Graph graph,
                           @Nonnull ItemCollectionProvider collection,
                           @Nonnull String text,
                           @Nonnull Appearance appearance,
                           @Nonnull NodeView view,
                           @Nullable SizeD optionalPreferredSize,
                           @Nullable Object value) {
    // Subclasses can override this to create bindings differently. build passes the resolved
    // values to it unchanged.
    return graph.createLabel(collection, text, appearance, view, optionalPreferredSize,value);
  }

  @Nonnull
  private Appearance chooseSpanOrRules(@Nonnull ItemCollectionProvider collection, @Nonnull TDataItem item, StyleRules rules) {
    final Appearance span = resolveSpan(item);
    return span != null ? span : rules.createLayoutParameter(collection);
  }

  @Nonnull
  private NodeView chooseSizeOrRules(@Nonnull ItemCollectionProvider collection, @Nonnull TDataItem item, StyleRules rules) {
    NodeView size = resolveSize(item);
    return size != null ? size : rules.createStyle(collection);
  }

  /**
   * Notifies the post listeners if the item has a label.
   *
   * @return false if the item has no label
   */
  public boolean bindIfLabeled(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    // Resolves the text from the item again rather than reading the binding's text, so the answer
    // follows the current provider.
    if (resolveLabel(item) == null) {
      return false;
    }
    firePostListeners(graph, item, binding);
    return true;
  }


  public final void applySpan(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final Appearance newSpan = createSpan(graph, binding, item);
    // Compared by reference, so an equal but distinct Appearance still triggers
    // setLabelAppearance.
    if (newSpan != binding.getLayoutParameter()) {
      graph.setLabelAppearance(binding, newSpan);
    }
  }

  /**
   * Modifies the binding if the chosen size is different to the binding's size.
   */
  public final void applyNode(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final SizeD newSize = chooseNode(graph, binding, item);
    // Only a size that SizeD.areNotEqual reports as different reaches the graph.
    if (SizeD.areNotEqual(newSize, binding.getPreferredSize())) {
      graph.setLabelPreferredSize(binding, newSize);
    }
  }

  public final void applyLabel(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final String newLabel = chooseLabel(graph, binding, item);
    // Text is compared by value with Strings.equal, unlike the reference comparisons in the other
    // apply methods.
    if (!Strings.equal(newLabel, binding.getName())) {
      graph.setLabelText(binding, newLabel);
    }
  }

  public final void applySize(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final NodeView newSize = chooseSize(graph, binding, item);
    if (newSize != binding.getStyle()) {
      graph.setLabelStyle(binding, newSize);
    }
  }

  public final void applyKey(@Nonnull Graph graph, @Nonnull Binding binding, @Nonnull TDataItem item) {
    final Object newKey = chooseKey(graph, binding, item);
    // Unlike the other apply methods, the value is written on the binding itself rather than
    // through a Graph setter, and it is compared by reference.
    if (newKey != binding.getValue()) {
      binding.setValue(newKey);
    }
  }

  protected void firePreListeners(@Nonnull Graph graph, @Nonnull TDataItem item, @Nonnull Binding binding) {
    // The chain field stays null until a listener is added, so no MappedItem is built when nobody
    // listens.
    if (preListeners != null) {
      preListeners.onChanged(this,new MappedItem<Binding, TDataItem>(graph, binding, item));
    }
  }

  protected void firePostListeners(@Nonnull Graph graph, @Nonnull TDataItem item, @Nonnull Binding binding) {
    if (postListeners != null) {
      postListeners.onChanged(this,new MappedItem<Binding, TDataItem>(graph, binding, item));
    }
  }

  public final void addPreListener(@Nonnull ChangeListener<MappedItem<Binding, TDataItem>> listener) {
    // Each listener is wrapped with ListenerChain.of and combined into the field by ArrayUtil.add.
    // Removal passes a fresh wrapper of the same listener to ArrayUtil.remove.
    preListeners = ArrayUtil.add(preListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void removePreListener(@Nonnull ChangeListener<MappedItem<Binding, TDataItem>> listener) {
    preListeners = ArrayUtil.remove(preListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void addPostListener(@Nonnull ChangeListener<MappedItem<Binding, TDataItem>> listener) {
    postListeners = ArrayUtil.add(postListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void removePostListener(@Nonnull ChangeListener<MappedItem<Binding, TDataItem>> listener) {
    postListeners = ArrayUtil.remove(postListeners, ChangeListener.ListenerChain.of(listener));
  }
}
