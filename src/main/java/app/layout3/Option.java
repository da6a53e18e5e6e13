package app.layout3;

/**
 * A setting of the family layout for one node; {@link LookupSpec} binds one per node under
 * {@link LookupKeys#OPTION}. No line of the layout data calls a member of it, so it declares none.
 */
public interface Option
{
}
