package A.A.A.properties;

import app.properties.Binding;
import app.util.Marker;
import app.util.Attributes;
import app.util.Obfuscation;
import app.binding.Lookup;

/**
 * A value converter, which resolves its value
 * through a resource key lookup.
 *
 */
@Deprecated
@Binding(name = "GraphMLReference")
 @Marker
@Attributes(nullable = false, required = true, deprecated = false)
@Obfuscation
public final class ResourceKeyReference extends ValueConverter {

	/**
	 * Initializes a new instance of the class.
	 */
     @Obfuscation
	public ResourceKeyReference() {
	}

	/**
	 * Initializes a new instance of the class.
	 *
	 * @param resourceKey The dictionary lookup key to use for completing.
	 */
     @Obfuscation
	public ResourceKeyReference(final String resourceKey) {
		// The key is stored through the setter, as a value assigned after construction would be.
		setResourceKey(resourceKey);
	}

	/**
	 * Gets the resource lookup key which is used for completing.
	 */
	@Binding(name = "ResourceKey")
    @Attributes(nullable = false, required = true)
	public final String getResourceKey() {
		return resourceKey;
	}

	/**
	 * Sets the resource lookup key which is used for completing.
	 */
	@Binding(name = "ResourceKey")
    @Attributes(nullable = false, required = true)
	public final void setResourceKey(final String resourceKey) {
		this.resourceKey = resourceKey;
	}

	private String resourceKey;

	/**
	 * Returns null when the context yields no SerializationContext or that context has no
	 * ResourceLookup. The instanceof check turns a lookup result of any other type into the null
	 * case.
	 */
	@Override
	public Object convert(Lookup context) {

		final Object found = context.lookup(SerializationContext.class);
		SerializationContext scontext = found instanceof SerializationContext ? (SerializationContext) found : null;
		if(scontext != null) {
			ResourceLookup lookup = scontext.findInstance(ResourceLookup.class);
			if (lookup != null) return lookup.lookup(scontext, getResourceKey());
		}
		return null;
	}

}
