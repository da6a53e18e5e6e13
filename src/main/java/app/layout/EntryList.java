/*
 * A NodeSet that also holds one nullable Boolean TypeKey, stored and returned unchanged.
 */
package app.layout;

import app.graph2.TypeKey;

import javax.annotation.Nullable;

public class EntryList<T> extends NodeSet<T> {

	private TypeKey<Boolean> flag;

	@Nullable
	public final TypeKey<Boolean> getFlag() {
		return this.flag;
	}

	public final void setFlag(@Nullable TypeKey<Boolean> flag) {
		this.flag = flag;
	}
}
