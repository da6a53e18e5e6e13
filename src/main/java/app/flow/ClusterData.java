/*
 * Holds one clustering result as three lazy sequences: nodes under points, and Component2 items
 * under centroids and assignments. The package-private constructor fills all three through private
 * setters, so code outside the class can only read them after construction.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Node2;

import javax.annotation.Nonnull;

public class ClusterData {
    private LazySequence<Node2> points;
    private LazySequence<Component2> centroids;
    private LazySequence<Component2> assignments;

    /**
     * Callers in the package must pass non-null sequences, because the setters store whatever they
     * are given.
     */
    ClusterData(LazySequence<Node2> points, LazySequence<Component2> centroids, LazySequence<Component2> assignments) {
        this.setPoints(points);
        this.setCentroids(centroids);
        this.setAssignments(assignments);
    }

    @Nonnull
    public final LazySequence<Node2> getPoints() {
        return this.points;
    }

    private final void setPoints(@Nonnull LazySequence<Node2> value) {
        this.points = value;
    }

    @Nonnull
    public final LazySequence<Component2> getCentroids() {
        return this.centroids;
    }

    private final void setCentroids(@Nonnull LazySequence<Component2> value) {
        this.centroids = value;
    }

    @Nonnull
    public final LazySequence<Component2> getAssignments() {
        return this.assignments;
    }

    private final void setAssignments(@Nonnull LazySequence<Component2> value) {
        this.assignments = value;
    }
}
