/*
 * Resolves resource ids to objects during deserialization. lookup tries the external resolver
 * first, then the nodes registered by id, then the resolver's fallback, and throws if all three
 * fail. A registered element is followed through its refid attribute and parsed with the given
 * context. The parsed object is cached per id unless the element marks itself as not shared.
 */
package A.A.A.properties;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;

final class ResourceLookup {
  private final ExternalReferences root;
  private final Map<String, Node> elementsById;
  /**
   * Parsed objects keyed by the requested id. Later lookups of a cached id return the same
   * instance without parsing again.
   */
  private final Map<String, Object> resolvedObjects = new HashMap<String, Object>();

  public ResourceLookup( @Nonnull ExternalReferences resolver ) {
    this.root = resolver;
    this.elementsById = new HashMap<String, Node>();
  }

  /**
   * A later registration with the same id replaces the earlier node. A null node is stored but
   * treated as absent by findElement.
   */
  public final void register( @Nonnull String id, @Nullable Node node ) {
    elementsById.put( id, node );
  }

  @Nullable
  private Node findElement( @Nonnull String id, boolean resolveRef ) {
    Holder<Node> temp = new Holder<Node>();
    MapUtils.lookup( elementsById, id, temp );
    if (temp.value == null) {
      return null;
    }
    // Nodes that are not elements are returned as they are, since only elements carry a refid
    // attribute.
    if ( DomHelper.nodeKindOf( temp.value ) != NodeKind.ELEMENT ) {
      return temp.value;
    }

    Element el = temp.value instanceof Element ? (Element) temp.value : null;
    Attr refId = DomHelper.findAttributeByName( el, QualifiedName.of( "refid" ) );
    // Follows refid chains recursively, so if id a refers to b and b refers to c, c's node is
    // returned. With resolveRef false, the referring node itself is returned.
    if ( refId != null && resolveRef ) {
      return findElement( refId.getValue(), true );
    } else {
      return temp.value;
    }
  }

  @Nullable
  public final Object lookup( @Nonnull SerializationContext context, @Nonnull String id ) {
    Holder<Object> temp = new Holder<Object>();

    // The order sets precedence. The external resolver can override registered nodes, and its
    // fallback is consulted only after they fail.
    if ( root.tryResolve( context, id, temp ) ) {
      return temp.value;
    }
    if ( resolveShared( context, id, temp ) ) {
      return temp.value;
    }
    if ( root.tryResolveFallback( context, id, temp ) ) {
      return temp.value;
    }

    // The error names refid as the offending argument.
    throw Errors.invalidArgument( "No Resource for id " + id + " found.", "refid" );
  }

  private boolean resolveShared( @Nonnull SerializationContext context, @Nonnull String id, @Nullable Holder<Object> result ) {
    Holder<Object> temp = new Holder<Object>();

    if ( MapUtils.lookup( resolvedObjects, id, temp ) ) { //already resolved
      result.value = temp.value;
      return true;
    }

    final Node node = findElement( id, true );
    if ( node == null ) {
      result.value = null;
      return false;
    }

    Element elem = node instanceof Element ? (Element) node : null;
    if ( elem != null ) {
      Attr sharedV3 = DomHelper.getAttributeNS( elem, "Shared", "http://www.yworks.com/xml/yfiles-common/markup/3.0" );
      // The attribute in the first namespace takes precedence. The second namespace is checked
      // only when the first is absent.
      Attr shared = sharedV3 != null ? sharedV3 : DomHelper.getAttributeNS( elem, "Shared", "http://www.yworks.com/xml/yfiles-common/markup/2.0" );
      result.value = NodeLoader.load( Object.class, context, elem );
      // cache unless the resource is explicitly declared as not shared
      if ( shared == null || StringConverter.toBoolean( shared.getValue() ) ) {
        // Caching makes repeated references to a shared id return one object. For Shared="false",
        // each lookup parses a new object.
        resolvedObjects.put( id, result.value );
      }
      return true;
    } else {
      result.value = null;
      return false;
    }
  }
}
