package app.graph.labels;

import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Lookup;

import javax.annotation.Nonnull;

/**
 * Describes a candidate for automatic label placement.
 * @see LabelBuilder
 * @see CandidateDescriptor
 */
@app.properties.Binding(name = "LabelCandidateDescriptor")
@Attributes(deprecated = false, required = true, nullable = false)
public class LabelCandidateDescriptor implements CandidateDescriptor {

    private boolean externalCandidate;
    /**
     * All three weights start at 1, matching the declared default values and the fixed
     * descriptors.
     */
    private double edgeOverlapPenalty = 1;
    private double nodeOverlapPenalty = 1;
    private double profit = 1;

    /**
     * A {@link Lookup} that returns {@link #externalDescriptor} when queried for {@link CandidateDescriptor}.
     */
    static final Lookup externalLookup = new Lookup() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T lookup(Class<T> type) {
            // Any other type yields null, so these lookups answer only for CandidateDescriptor.
            return type == CandidateDescriptor.class ? (T) externalDescriptor : null;
        }
    };
    /**
     * A {@link Lookup} that returns {@link #internalDescriptor} when queried for {@link CandidateDescriptor}.
     */
    static final Lookup internalLookup = new Lookup() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T lookup(Class<T> type) {
            return type == CandidateDescriptor.class ? (T) internalDescriptor : null;
        }
    };

    /**
     * A global descriptor for an external candidate.
     */
    @app.properties.Binding(name = "ExternalDescriptor")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final static CandidateDescriptor externalDescriptor = new FixedCandidateDescriptor(true);
    /**
     * A global descriptor for an internal candidate.
     */
    @app.properties.Binding(name = "InternalDescriptor")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final static CandidateDescriptor internalDescriptor = new FixedCandidateDescriptor(false);

    /**
     * Gets a value indicating whether this is an external candidate.
     * @return <code>true</code> if the label is put outside, <code>false</code> otherwise.
     */
    @Override
    @app.properties.Binding(name = "ExternalCandidate")
    @Attributes(required = true, nullable = false)
    public final boolean getExternalCandidate() {
        return externalCandidate;
    }

    @app.properties.Binding(name = "ExternalCandidate")
    @Attributes(required = true, nullable = false)
    public final void setExternalCandidate(boolean value) {
        externalCandidate = value;
    }

    /**
     * Gets the penalty for an overlap of a label at this candidate with an edge.
     */
    @Override
    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "EdgeOverlapPenalty")
    @Attributes(required = true, nullable = false)
    public final double getEdgeOverlapPenalty() {
        return edgeOverlapPenalty;
    }

    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "EdgeOverlapPenalty")
    @Attributes(required = true, nullable = false)
    public final void setEdgeOverlapPenalty(double value) {
        edgeOverlapPenalty = value;
    }

    /**
     * Gets the penalty for an overlap of a label at this candidate with a node.
     */
    @Override
    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "NodeOverlapPenalty")
    @Attributes(required = true, nullable = false)
    public final double getNodeOverlapPenalty() {
        return nodeOverlapPenalty;
    }

    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "NodeOverlapPenalty")
    @Attributes(required = true, nullable = false)
    public final void setNodeOverlapPenalty(double value) {
        nodeOverlapPenalty = value;
    }

    /**
     * Gets the profit associated with this candidate should it be chosen.
     */
    @Override
    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Profit")
    @Attributes(required = true, nullable = false)
    public final double getProfit() {
        return profit;
    }

    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Profit")
    @Attributes(required = true, nullable = false)
    public final void setProfit(final double value) {
        profit = value;
    }

    private final static class FixedCandidateDescriptor implements CandidateDescriptor {

        private final boolean external;

        public FixedCandidateDescriptor(final boolean external) {
            this.external = external;
        }

        @Override
        public final boolean getExternalCandidate() {
            return external;
        }

        @Override
        public final double getEdgeOverlapPenalty() {
            // Constant 1, the same as the defaults of a mutable descriptor, so a fixed descriptor
            // behaves like a fresh one except for the external flag.
            return 1;
        }

        @Override
        public final double getNodeOverlapPenalty() {
            return 1;
        }

        @Override
        public final double getProfit() {
            return 1;
        }
    }
}
