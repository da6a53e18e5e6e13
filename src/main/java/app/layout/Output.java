package app.layout;

import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.graph2.DefaultReader;
import app.graph2.Reader;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings of one layout run on a model graph: the graph, the options the layout executor
 * passes on, and the data that the layout data classes bind for the run (for each key, a map from
 * model items to values), which the layout reads through getReader.
 */
public class Output
{
    /** The settings of a run with no graph and no data. */
    @Nonnull
    public static final Output DEFAULT = new Output();

    @Nullable
    private Graph graph;
    private boolean cancellable;
    private boolean deterministic;
    private boolean twoPhase;
    private boolean labelsVisible;
    private boolean deferred;
    @Nullable
    private CapacityMap<?, ?> labelTypes;
    @Nullable
    private LengthenPolicy repaintPolicy;
    @Nullable
    private Object resultHandle;
    private final Map<Object, KeyValueAccess<Object, Object>> data = new HashMap<>();

    @Nullable
    public Graph getGraph()
    {
        return graph;
    }

    public void setGraph(@Nullable Graph graph)
    {
        this.graph = graph;
    }

    /**
     * Binds the values of the store to the key for this run; a later binding for the same key
     * replaces it.
     */
    @SuppressWarnings("unchecked")
    public void bind(@Nonnull Object key, @Nonnull KeyValueAccess<?, ?> store)
    {
        data.put(key, (KeyValueAccess<Object, Object>) store);
    }

    /** Same as bind. */
    public void put(@Nonnull Object key, @Nonnull KeyValueAccess<?, ?> store)
    {
        bind(key, store);
    }

    /**
     * A reader of the values bound to the key, or null when nothing is bound to it.
     */
    @Nullable
    public Reader getReader(@Nullable Object key)
    {
        final KeyValueAccess<Object, Object> store = data.get(key);
        if (store == null)
        {
            return null;
        }
        return new DefaultReader()
        {
            @Override
            public Object read(Object item)
            {
                return store.get(item);
            }

            @Override
            public boolean readBoolean(Object item)
            {
                Object value = store.get(item);
                return value instanceof Boolean && (Boolean) value;
            }

            @Override
            public double readDouble(Object item)
            {
                Object value = store.get(item);
                return value instanceof Number ? ((Number) value).doubleValue() : 0;
            }

            @Override
            public int readInt(Object item)
            {
                Object value = store.get(item);
                return value instanceof Number ? ((Number) value).intValue() : 0;
            }
        };
    }

    /** The keys that data is bound to. */
    @Nonnull
    public Object[] getKeys()
    {
        return data.keySet().toArray();
    }

    /** Whether the layout result is applied later rather than right away. */
    public boolean isDeferred()
    {
        return deferred;
    }

    public void setDeferred(boolean deferred)
    {
        this.deferred = deferred;
    }

    public boolean isCancellable()
    {
        return cancellable;
    }

    public void setCancellable(boolean cancellable)
    {
        this.cancellable = cancellable;
    }

    public boolean isDeterministic()
    {
        return deterministic;
    }

    public void setDeterministic(boolean deterministic)
    {
        this.deterministic = deterministic;
    }

    public boolean isTwoPhase()
    {
        return twoPhase;
    }

    public void setTwoPhase(boolean twoPhase)
    {
        this.twoPhase = twoPhase;
    }

    public boolean isLabelsVisible()
    {
        return labelsVisible;
    }

    public void setLabelsVisible(boolean labelsVisible)
    {
        this.labelsVisible = labelsVisible;
    }

    @Nullable
    public CapacityMap<?, ?> getLabelTypes()
    {
        return labelTypes;
    }

    public void setLabelTypes(@Nullable CapacityMap<?, ?> labelTypes)
    {
        this.labelTypes = labelTypes;
    }

    @Nullable
    public LengthenPolicy getRepaintPolicy()
    {
        return repaintPolicy;
    }

    public void setRepaintPolicy(@Nullable LengthenPolicy repaintPolicy)
    {
        this.repaintPolicy = repaintPolicy;
    }

    @Nullable
    public Object getResultHandle()
    {
        return resultHandle;
    }

    public void setResultHandle(@Nullable Object resultHandle)
    {
        this.resultHandle = resultHandle;
    }
}
