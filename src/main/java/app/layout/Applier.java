/*
 * Holds two lazily created CapacityMap holders of EdgeLabel values keyed by Component2, one for
 * sources and one for targets, and configure binds them to the source and target port-constraint
 * keys of the Output context. Each setSource* and setTarget* call goes through the getter, so the
 * holder exists after the first call. Each such call replaces any earlier constant, map, mapper or
 * function in that holder, because the CapacityMap setters reset it first.
 */
package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Applier extends Bindings {

	private CapacityMap<Component2, EdgeLabel> sourceMapping;

	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getSourceMapping() {
		// Created on first access with EdgeLabel.class, so a default value for EdgeLabel is
		// derived once and kept by this holder.
		return sourceMapping != null ? sourceMapping : (sourceMapping = new CapacityMap<>(EdgeLabel.class));
	}

	public final void setSourceMapping(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		// Swaps in a whole holder, so anything configured through the earlier holder is no longer
		// bound.
		this.sourceMapping = value;
	}

	public final void setSourceFunction(@Nullable Function<Component2, ? extends EdgeLabel> func) {
		// The unchecked cast lets a function returning any EdgeLabel subtype fit the holder's
		// exact type; every value it returns is still an EdgeLabel.
		getSourceMapping().setFunction((Function<Component2, EdgeLabel>) func);
	}

	public final void setSourceMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map) {
		getSourceMapping().setMapper((KeyValueAccess<Component2, EdgeLabel>) map);
	}

	public final void setSourceValue(@Nullable EdgeLabel value) {
		getSourceMapping().setValue(value);
	}

	public final void setSourceMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getSourceMapping().setMap((Map<Component2, EdgeLabel>) map);
	}

	private CapacityMap<Component2, EdgeLabel> targetMapping;

	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getTargetMapping() {
		return targetMapping != null ? targetMapping : (targetMapping = new CapacityMap<>(EdgeLabel.class));
	}

	public final void setTargetMapping(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		this.targetMapping = value;
	}

	public final void setTargetFunction(@Nullable Function<Component2, ? extends EdgeLabel> func) {
		getTargetMapping().setFunction((Function<Component2, EdgeLabel>) func);
	}

	public final void setTargetMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map) {
		getTargetMapping().setMapper((KeyValueAccess<Component2, EdgeLabel>) map);
	}

	public final void setTargetValue(@Nullable EdgeLabel value) {
		getTargetMapping().setValue(value);
	}

	public final void setTargetMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getTargetMapping().setMap((Map<Component2, EdgeLabel>) map);
	}

	@Override
	@Deprecated
	@Marker
	protected void configure(Output context, Layouter layouter, NodeCopier copier) {
		// Reads the fields rather than the getters, so configure creates no holder, and a side
		// that was never set is passed on as null.
		bindMapping(context, Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceMapping);
		bindMapping(context, Keys.TARGET_PORT_CONSTRAINT_KEY, targetMapping);
	}
}
