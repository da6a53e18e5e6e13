/*
 * A freezable list of doubles paired with an offset. Both setters call ensureNotFrozen before they
 * assign, and every constructor goes through those setters. The array constructors copy the input
 * into a boxed list, and the static create methods return preset series from SeriesPresets.
 */
package app.view;

import app.util.Attributes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import app.properties.Binding;

@Binding(types = NumberSeries.class)
@Attributes(nullable = false, required = true, deprecated = false)
public class NumberSeries
        extends Freezable
{
    /**
     * Null only when the series was built from a null array; the no-argument constructor sets an
     * empty list.
     */
    private List<Double> values;
    /**
     * Stays 0.0 from the no-argument constructor and from the single-array constructor.
     */
    private double offset;

    public NumberSeries(@Nullable double[] values)
    {
        this(values, 0.0);
    }

    public NumberSeries(@Nullable double[] values, double offset)
    {
        // The offset is set first and the values second, both through the checked setters.
        this.setOffset(offset);

        // A null array leaves values null rather than empty, so getValues can return null.
        if (values != null)
        {
            var v = new ArrayList<Double>();
            // Copies element by element into a new list, so later changes to the array do not
            // reach this series.
            for (double raw : values)
            {
                v.add(raw);
            }
            this.setValues(v);
        }
    }

    public NumberSeries()
    {
        this.setValues(new ArrayList<>());
    }

    @Nullable
    @Attributes(nullable = false, required = true)
    public final List<Double> getValues()
    {
        return this.values;
    }

    @Attributes(nullable = false, required = true)
    public final void setValues(@Nullable List<Double> value)
    {
        ensureNotFrozen();
        // The list is stored as given, not copied, so the caller still holds a live reference to
        // it.
        this.values = value;
    }

    @Attributes(nullable = false, required = true)
    public final double getOffset()
    {
        return this.offset;
    }

    @Attributes(nullable = false, required = true)
    public final void setOffset(double value)
    {
        ensureNotFrozen();
        this.offset = value;
    }

    @Attributes(nullable = false, required = true)
    public static NumberSeries createDefault()
    {
        return SeriesPresets.defaultSeries();
    }

    @Attributes(nullable = false, required = true)
    public static NumberSeries createBlank()
    {
        return SeriesPresets.blankSeries();
    }

    @Attributes(nullable = false, required = true)
    public static NumberSeries createFilled()
    {
        return SeriesPresets.filledSeries();
    }

    @Attributes(nullable = false, required = true)
    public static NumberSeries createSpaced()
    {
        return SeriesPresets.spacedSeries();
    }

    @Attributes(nullable = false, required = true)
    public static NumberSeries createLinear()
    {
        return SeriesPresets.linearSeries();
    }

    /**
     * The series of a solid line, under the name that pens declare as their default dash style.
     */
    public static NumberSeries getSolid()
    {
        // Returns the same preset as createLinear.
        return SeriesPresets.linearSeries();
    }

    /**
     * Only delegates to Freezable.
     */
    @Override public boolean isFrozen() { return super.isFrozen(); }
}
