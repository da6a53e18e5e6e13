/*
 * An immutable value holding three components, used to return key, neighbor item and edge data
 * together.
 */
package app.binding2;

import java.util.Objects;

class Triple<T1, T2, T3> {
    private final T1 first;
    private final T2 second;
    private final T3 third;

    public Triple(T1 first, T2 second, T3 third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public T1 getFirst() {
        return this.first;
    }

    public T2 getSecond() {
        return this.second;
    }

    public T3 getThird() {
        return this.third;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only objects of exactly the same runtime class can be equal, and components are compared
        // with Objects.equals, so nulls match nulls. hashCode uses the same three fields, which
        // keeps it consistent with equals.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Triple other = (Triple) o;
        if (Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return Objects.hash(this.first, this.second, this.third);
    }
}
