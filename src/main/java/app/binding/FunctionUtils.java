/*
 * Declares a registry that stores KeyValueAccess mappings under an arbitrary object together with
 * their key and value classes, and stores TagMapper entries per user tag. Implementations supply
 * lookup, registration, removal, key listing and tag storage. Each default method passes this
 * registry to the static helpers Registries or NodeMaps and returns what they build. The node,
 * binding and key map families differ only in their key type (Node2, Binding, Component2) and
 * their context key type (TypeKey, TypeKey2, Key).
 */
package app.binding;

import app.graph2.TypeKey;
import app.graph2.TypeKey2;
import app.graph2.Key;
import app.util.QueryIterable;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of key/value mappings and typed entries, with default helpers that create maps
 * over nodes, bindings and components.
 */
public interface FunctionUtils {

  @Nullable
  public <K, V> KeyValueAccess<K, V> lookupMapper(Class<K> keyType, Class<V> valueType, @Nonnull Object l);

  public <K, V> void register(Class<K> keyType, Class<V> valueType, @Nonnull Object l, @Nonnull KeyValueAccess<K, V> mapping);

  public void unregister(@Nonnull Object l);

  /**
   * Returns a QueryIterable of plain Object, which matches the untyped l and userTag parameters
   * used elsewhere in this interface.
   */
  @Nonnull
  public QueryIterable<Object> keys();

  @Nullable
  public TagMapper lookupTag(@Nonnull Object userTag);

  public void updateTag(@Nonnull Object userTag, @Nonnull TagMapper entry);
  
  /**
   * The weak and plain registry defaults return a DefaultValueMap, while the computing and
   * constant defaults below return a KeyValueAccess. All four pass this registry to Registries as
   * the third argument.
   */
  default public <K, V> DefaultValueMap<K, V> weakRegistry(Class<K> keyType, Class<V> valueType, Object userTag){
    return Registries.createWeakRegistry(keyType, valueType, this, userTag);
  }
  
  default public <K, V> DefaultValueMap<K, V> registry(Class<K> keyType, Class<V> valueType, Object userTag){
    return Registries.createRegistry(keyType, valueType, this, userTag);
  }
  
  /**
   * The function is handed to Registries unchanged, next to the same key class, value class and
   * userTag that the other registry defaults pass.
   */
  default public <K, V> KeyValueAccess<K, V> computingRegistry(Class<K> keyType, Class<V> valueType, Object userTag, Function<K, V> function){
    return Registries.createComputingRegistry(keyType, valueType, this, userTag, function);
  }
  
  default public <K, V> KeyValueAccess<K, V> constantRegistry(Class<K> keyType, Class<V> valueType, Object userTag, V constant){
    return Registries.createConstantRegistry(keyType, valueType, this, userTag, constant);
  }
  
  default public KeyValueAccess<Object, Object> lookupMapper(Object userTag){
    return Registries.lookupMapper(this, userTag);
  }
  
  default public <V> KeyValueAccess<Node2, V> nodeMap(TypeKey<V> context){
    return NodeMaps.map(this, context);
  }
  
  default public <V> DefaultValueMap<Node2, V> weakNodeMap(TypeKey<V> context){
    return NodeMaps.weakMap(this, context);
  }
  
  default public <V> DefaultValueMap<Binding,V> bindingMap(TypeKey2<V> context){
    return NodeMaps.weakMap(this, context);
  }
  
  default public <V> DefaultValueMap<Node2,V> defaultNodeMap(TypeKey<V> context){
    return NodeMaps.mapWithDefaults(this, context);
  }
  
  default public <V> DefaultValueMap<Binding,V> defaultBindingMap(TypeKey2<V> context){
    return NodeMaps.mapWithDefaults(this, context);
  }
  
  /**
   * Makes the same NodeMaps.map call as the one-argument nodeMap, with the Function added. The
   * overload below passes a plain V instead, and the argument's static type decides which of the
   * two is called.
   */
  default public <V> KeyValueAccess<Node2, V> nodeMap(TypeKey<V> context, Function<Node2,V> delegate){
    return NodeMaps.map(this, context, delegate);
  }

  default public <V> KeyValueAccess<Node2, V> nodeMap(TypeKey<V> context, V delegate){
    return NodeMaps.map(this, context, delegate);
  }
  
  default public <V> KeyValueAccess<Component2,V> keyMapWithDefaults(Key<V> context){
    return NodeMaps.map(this, context);
  }
  
  default public <V> KeyValueAccess<Binding,V> weakBindingMap(TypeKey2<V> context){
    return NodeMaps.map(this, context);
  }
  
  /**
   * The three put methods share NodeMaps.putInto and differ only in key and item type.
   */
  default public <V> void putBindingMap(TypeKey2<V> context, KeyValueAccess<Binding, V> delegate){
    NodeMaps.putInto(this, context, delegate);
  }
  
  default public <V> void putNodeMap(TypeKey<V> context, KeyValueAccess<Node2,V> delegate){
    NodeMaps.putInto(this, context, delegate);
  }
  
  default public <V> void putKeyMap(Key<V> context, KeyValueAccess<Component2,V> delegate){
    NodeMaps.putInto(this, context, delegate);
  }
  
  default public <V> DefaultValueMap<Component2,V> weakKeyMap(Key<V> context){
    return NodeMaps.weakMap(this, context);
  }
  
  default public <V> DefaultValueMap<Component2,V> keyMap(Key<V> context){
    return NodeMaps.mapWithDefaults(this, context);
  }
  
  /**
   * Both this and constantKeyMap call NodeMaps.map. The overload is chosen by the static type
   * of delegate, a Function or a plain value.
   */
  default public <V> KeyValueAccess<Component2,V> computingKeyMap(Key<V> context, Function<Component2,V> delegate){
    return NodeMaps.map(this, context, delegate);
  }
  
  default public <V> KeyValueAccess<Binding,V> computingBindingMap(TypeKey2<V> context, Function<Binding,V> delegate){
    return NodeMaps.map(this, context, delegate);
  }
  
  default public <V> KeyValueAccess<Component2,V> constantKeyMap(Key<V> context, V delegate){
    return NodeMaps.map(this, context, delegate);
  }
  
  default public <V> KeyValueAccess<Binding,V> constantBindingMap(TypeKey2<V> context, V delegate){
    return NodeMaps.map(this, context, delegate);
  }
}
