/*
 * Keeps one Renderable per Painter and disposes it when that painter reports a change. flush
 * disposes every entry while a flag makes notifyChanged ignore calls made during disposal.
 * Afterwards it clears the map, or, when the canvas cache mode is WEAK, moves the entries under
 * weak keys. restore brings back the entries whose painters are still reachable.
 */
package app.view;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.util.Holder;
import app.util.MapUtils;

class WeakEntryMap implements NodeAcceptor, ChangeListener {

	private final HashMap<Painter, Renderable> entries = new HashMap<>(1);
	private HashMap<WeakReference, Renderable> weakEntries;
	private boolean flushing;

	@Override
	public final void accept(Painter source, Renderable renderable) {
		entries.put(source, renderable);
	}

	@Override
	public final void notifyChanged(RenderContext context, Painter source) {
		// Skips calls made while flush is disposing, so the map is not changed during its
		// iteration.
		if (flushing) return;

		Holder<Renderable> outRenderable = new Holder<>();
		if (MapUtils.lookup(entries, source, outRenderable)) {
			outRenderable.value.dispose(context, source, true);
			entries.remove(source);
		}
	}

	public final Painter flush (RenderContext context, Painter changed, boolean updateChanged) {
		Painter opt = null;
		flushing = true;
		for (Map.Entry<Painter, Renderable> entry : entries.entrySet()) {
			Painter p = entry.getValue().dispose(context, entry.getKey(), !updateChanged);
			if (entry.getKey() == changed) opt = p;
			// After one dispose returns null, the later entries are disposed with the flag true,
			// and the map is cleared below.
			updateChanged &= p != null;
		}
		flushing = false;

		// Even when the changed painter's result was found, a null from any dispose makes flush
		// return null.
		if (!updateChanged) {
			entries.clear();
			return null;
		}
		else if (context.getCanvas() != null && context.getCanvas().getCacheMode() == ReferenceStrength.WEAK) {
			weakEntries = new HashMap<>(entries.size());
			for (Map.Entry<Painter, Renderable> e : entries.entrySet()) {
				weakEntries.put(new WeakReference<>(e.getKey()), e.getValue());
			}
			entries.clear();
		}

		return opt;
	}

	public final void restore() {
		if (weakEntries != null) {
			for (Map.Entry<WeakReference, Renderable> e : weakEntries.entrySet()) {
				Object referent = e.getKey().get();
				Painter n = referent instanceof Painter ? (Painter) referent : null;
				// Entries whose painters were collected are dropped.
				if (n != null) {
					entries.put(n, e.getValue());
				}
			}
			weakEntries = null;
		}
	}

	public final boolean isEmpty() {
		return entries.size() == 0;
	}
}
