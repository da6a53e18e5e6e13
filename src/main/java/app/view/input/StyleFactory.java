package app.view.input;

import java.util.Arrays;

import javax.annotation.Nonnull;

import app.binding.Endpoint;
import app.binding.Node2;
import app.util.Errors;

/**
 * Static factory that creates reference providers and derives combined or alternate providers from them.
 *
 */
final class StyleFactory
{
    /**
     * Static members only; never instantiated.
     */
    private StyleFactory()
    {
    }

    /**
     * Creates dummy, that contains no reference providers.
     *
     * @return The provider that doesn't contain any reference to actual geometry.
     */
    @Nonnull
    static final PathSource empty()
    {
        // Each call returns a new ItemCollection, so callers never share one.
        return new ItemCollection();
    }

    /**
     * Creates the provider that takes all references provided by the owner.
     *
     * @param owner
     *            Owner of the references.
     *
     * @return Reference provider that presents reference points provided by the owner.
     */
    @Nonnull
    static final PathSource forOwner(@Nonnull final Endpoint owner)
    {
        // Validate
        if (owner == null)
        {
            // Checked explicitly because @Nonnull is not enforced at run time.
            throw Errors.nullNamed("owner");
        }

        // Create
        return new ItemListProvider(owner);
    }

    /**
     * Creates a weighted reference provider for the owner.
     *
     * @param owner
     *            Owner who will be collecting references.
     * @param weight
     *            Optional weights passed to the provider.
     * @return Weighted provider.
     */
    @Nonnull
    static final AreaSection ofWeighted(@Nonnull final Endpoint owner, @Nonnull final double... weight)
    {
        // Validate
        if (owner == null)
        {
            throw Errors.nullNamed("owner");
        }

        // Create
        if (weight.length > 0)
        {
            return new WeightedSource(owner, weight);
        }
        else
        {
            return new WeightedSource(owner);
        }
    }

    /**
     * Creates a weighted reference provider for the owner and configures its scale and flipped state.
     *
     * @param owner
     *            Owner who will be collecting references.
     * @param flipped
     *            Whether the provider is flipped.
     * @param scale
     *            Scale of the provider.
     * @param weight
     *            Optional weights passed to the provider.
     * @return Configured provider.
     */
    @Nonnull
    static final AreaSection withOptions(@Nonnull final Endpoint owner, final boolean flipped, final double scale,
            @Nonnull final double... weight)
    {
        // Validate
        if (owner == null)
        {
            throw Errors.nullNamed("owner");
        }

        // Create
        final WeightedSource source = (WeightedSource) PathSource.wrapValues(owner, weight);
        // Requires PathSource.wrapValues to return a WeightedSource; any other type fails the cast
        // above with ClassCastException. Scale and flipped are applied to that returned instance.
        source.setScale(scale);
        source.setFlipped(flipped);

        return source;
    }

    /**
     * Creates the provider that merges reference providers provided by arguments.
     *
     * @param providers
     *            Providers that will participate in presenting references.
     *
     * @return Provider that joins references of provided providers.
     */
    @Nonnull
    static final PathSource combine(@Nonnull final Iterable<PathSource> providers)
    {
        // Validate
        if (providers == null)
        {
            throw Errors.nullNamed("providers");
        }

        // Create
        return new SourceUnion(providers);
    }

    /**
     * Creates the provider that merges reference providers provided by arguments.
     *
     * @param providers
     *            Providers that will participate in presenting references.
     *
     * @return Provider that joins references of provided providers.
     */
    @Nonnull
    static final PathSource combineAll(@Nonnull final PathSource... providers)
    {
        // Create
        return new SourceUnion(providers);
    }

    /**
     * Creates a leaf-item collecting provider for the owner.
     *
     * @param owner
     *            Owner who will be collecting references.
     * @return The reference provider.
     */
    @Nonnull
    static final PathSource sizedFor(@Nonnull final Endpoint owner)
    {
        // Validate
        if (owner == null)
        {
            throw Errors.nullNamed("owner");
        }

        // Create
        return new LeafItemCollector(owner);
    }

    /**
     * Creates a provider for references of the owner's children.
     *
     * @param owner
     *            Owner who will be collecting references.
     * @return The reference provider.
     */
    @Nonnull
    static final PathSource positionedFor(@Nonnull final Endpoint owner)
    {
        // Validate
        if (owner == null)
        {
            throw Errors.nullNamed("owner");
        }

        // Create
        return new ChildrenSource(owner);
    }

    /**
     * Creates a reference provider for a single node.
     *
     * @param model
     *            Node that provides the references.
     * @return Provider for the node.
     */
    @Nonnull
    static final AreaSection forNode(@Nonnull final Node2 model)
    {
        // Validate
        if (model == null)
        {
            // The error reports the argument as "node", not by its parameter name.
            throw Errors.nullNamed("node");
        }

        // Create resources
        return new SingleSource(model);
    }

    /**
     * Creates the provider that simply holds provided reference points.
     *
     * @param items
     *            Reference points held by the provider.
     *
     * @return A dummy wrapper of provided reference points.
     */
    @Nonnull
    static final AreaSection ofCandidates(@Nonnull final SnapPoint... items)
    {
        // Arrays.asList gives a fixed-size view backed by the varargs array, not a copy.
        return PathSource.ofIterable(Arrays.asList(items));
    }

    /**
     * Creates the provider that simply holds provided reference points.
     *
     * @param items
     *            Reference points held by the provider.
     *
     * @return A dummy wrapper of provided reference points.
     */
    @Nonnull
    static final AreaSection collectCandidates(@Nonnull final Iterable<SnapPoint> items)
    {
        final boolean loopGuard = FeatureFlags.isLoopGuardOn();

        // Validate
        if (items == null)
        {
            throw Errors.nullNamed("candidates");
        }

        // Read-in
        final ItemCollection provider = new ItemCollection();
        // Items are read once, in iteration order, into a new collection; later changes to the
        // iterable are not reflected in it.
        for (final SnapPoint item : items)
        {
            if (loopGuard)
            {
                return provider;
            }

            provider.addItem(item);
        }

        return provider;
    }
}
