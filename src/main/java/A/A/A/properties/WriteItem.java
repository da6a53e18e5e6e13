package A.A.A.properties;

import javax.annotation.Nonnull;

/**
 * SharedDataWriter writes each item's name and value; the category is not read there.
 */
public interface WriteItem {
	/**
	 * The category of the value.
	 */
	@Nonnull
	public ResolvedItem getCategory();

	/**
	 * The value.
	 */
	@Nonnull
	public Object getValue();

	/**
	 * The name of this item.
	 */
	@Nonnull
	public String getName();

}
