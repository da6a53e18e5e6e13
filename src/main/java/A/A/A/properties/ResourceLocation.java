package A.A.A.properties;

/** A value holder for a resource name, its path and the class loader to resolve it with. */
final class ResourceLocation
{
    /** The location name **/
    private String name;

    /** The path to the resource */
    private String path;

    /** The loader to use */
    private ClassLoader loader;


    /** @return the name */
    String getName()
    {
        return name;
    }

    /** @return the path */
    String getPath()
    {
        return path;
    }

    /** @return the loader */
    ClassLoader getLoader()
    {
        return loader;
    }

    /**
     * Creates a new location for a resource.
     *
     * @param name The name of the location
     * @param path The path to the resource
     * @param loader The class loader to use, or null for the system class loader
     */
    ResourceLocation(
        String name, String path, ClassLoader loader)
    {
        super();

        //  The name we look up
        this.name = name;

        //  The path we resolve
        this.path = path;


        //  The classloader to use for resolution
        this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

}
