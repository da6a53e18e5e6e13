/*
 * Wraps a list of Binding values so it can be read by index and size or walked with a cursor,
 * while add2 and remove2 change it in place.
 */
package app.graph.style.node;

import app.binding.Binding;
import app.util.Cursor2;
import app.util.CollectionUtils;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.QueryIterable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class LabelList implements ListEnumerable<Binding>, QueryIterable<Binding> {
    private final List<Binding> labels;

    public LabelList(@Nonnull List<Binding> labels) {
        if (labels == null) throw Errors.nullNamed("labels");
        // Keeps the caller's list itself rather than a copy, so changes made through add2 and
        // remove2 show up in that list, and the reverse.
        this.labels = labels;
    }

    public LabelList() {
        this(new ArrayList<Binding>());
    }

    @Override
    public final int size() {
        return labels.size();
    }

    @Override
    public final Binding getAt(int index) {
        return labels.get(index);
    }

    public final void add2(Binding value) {
        labels.add(value);
    }

    @Override
    public final Cursor2<Binding> iterator2() {
        return CollectionUtils.cursorOf(labels);
    }

    public final void remove2(Binding value) {
        labels.remove(value);
    }

}
