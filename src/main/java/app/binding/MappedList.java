/*
 * Presents a ListEnumerable as a lazily mapped view: size and indexed reads go straight to the
 * source and apply the Mapper on each access, so nothing is cached and source changes show
 * through. Iteration wraps the source cursor in MappingIterator, which serves both the Cursor2
 * protocol (moveNext, current, reset, dispose) and java.util.Iterator, and maps the element again
 * each time current is read.
 */
package app.binding;

import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.QueryIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

class MappedList<T, R> implements ListEnumerable<R>, QueryIterable<R> {
    private Mapper<T, R> mapper;
    private ListEnumerable<T> source;

    public MappedList(ListEnumerable<T> input, Mapper<T, R> descriptor) {
        mapper = descriptor;
        source = input;
    }

    @Override
    public final Cursor2<R> iterator2() {
        return new MappedList.MappingIterator<T, R>(CollectionUtils.cursorOf(source), mapper);
    }

    @Override
    public final int size() {
        return source.size();
    }

    @Override
    public final R getAt(int index) {
        // Each call maps afresh, so repeated reads of one index go through the mapper each time.
        return mapper.map(source.getAt(index));
    }

    @Deprecated
    @Marker
    public interface Mapper<T, R> {
        R map(T v);
    }

    private static class MappingIterator<T, R> implements Cursor2<R>, Iterator<R> {
        private final MappedList.Mapper<T, R> mapperRef;
        private final Cursor2<T> sourceIterator;

        /**
         * fetched records that the source has already been advanced for the coming element;
         * hasCurrent caches whether that advance found one.
         */
        private boolean fetched;
        private boolean hasCurrent;

        public MappingIterator(@Nonnull Cursor2<T> source, @Nonnull MappedList.Mapper<T, R> mapper) {
            this.mapperRef = mapper;
            this.sourceIterator = source;
        }

        @Override
        public final void dispose() {
            this.sourceIterator.dispose();
        }

        @Override
        public final boolean moveNext() {
            // Advances the source directly without touching fetched, so hasNext and next keep
            // their own bookkeeping apart from this call.
            return this.sourceIterator.moveNext();
        }

        @Override
        public final void reset() {
            this.sourceIterator.reset();
        }

        public final Object getCurrentObject() {
            return this.current();
        }

        @Override
        public final R current() {
            // The mapper runs on every read, so reading current twice maps twice.
            return this.mapperRef.map(this.sourceIterator.current());
        }

        @Override
        public R next() {
            try {
                // Advances only when hasNext has not already done so; for a two-element source,
                // the calls hasNext, next, next, next move the cursor three times, and the last
                // next throws.
                if (!fetched) {
                    fetched = true;
                    hasCurrent = this.moveNext();
                }
            } catch (NoSuchElementException e) {
                throw passThrough(e);
            }

            try {
                if (hasCurrent) {
                    // Clearing the flag makes the following call advance again.
                    fetched = false;
                    return this.current();
                }
            } catch (NoSuchElementException e) {
                throw passThrough(e);
            }

            // Reached once the source is exhausted.
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            try {
                if (!fetched) {
                    fetched = true;
                    hasCurrent = this.moveNext();
                }
            } catch (NoSuchElementException e) {
                throw passThrough(e);
            }

            return hasCurrent;
        }

        @Override
        public void remove() {
            // The view is read-only, so removal is refused.
            throw new UnsupportedOperationException();
        }

        private static NoSuchElementException passThrough(NoSuchElementException e) {
            return e;
        }
    }
}
