package com.ralbeno.kit.common.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Collection utility functions.
 */
public final class Collections {
    private Collections() {}

    /**
     * Create an iterable over multiple collections. The iterable's elements are heterogeneous. No immutable data is
     * copied from the underlying data structures. It is just a lightweight iterator abstraction. The data structures
     * exposed are the still owned by the client, and this {@code Iterable} is valid as long as the underlying data
     * structures exist.
     *
     * <p><b>Careful where you use me!</b> This {@code Iterator} is <em>NOT</em> designed to modify underlying data
     * structure on-the-go.</p>
     *
     * @param collections the set of collections to combine
     * @param <T> the type of the iterable's elements
     * @return the combined iterable.
     */
    public static <T> Iterable<T> combinedIterable(final Collection<T>... collections) {
        // Each iterator() call starts a fresh combined iterator over the same array, so the
        // iterable can be traversed more than once.
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return combinedIterator(collections);
            }
        };
    }

    /**
     * Create an iterator over multiple collections. The iterator's elements are heterogeneous. No immutable data is
     * copied from the underlying data structures. It is just a lightweight iterator abstraction. The data structures
     * exposed are the still owned by the client, and this {@code Iterator} is valid as long as the underlying data
     * structures exist.
     *
     * <p><b>Careful where you use me!</b> This {@code Iterator} is <em>NOT</em> designed to modify underlying data
     * structure on-the-go.</p>
     *
     * @param collections the set of collections to combine
     * @param <T> the type of the iterators elements
     * @return the combined iterator.
     */
    public static <T> Iterator<T> combinedIterator(final Collection<T> ... collections) {
        // No collections, or a null array, gives an empty iterator. A null entry inside the array
        // throws NullPointerException once it is reached.
        if (collections == null || collections.length == 0) {
            return getEmptyIterator();
        }

        return new Iterator<T>() {
            private int index = 0;
            // The first collection's iterator is taken eagerly, when the combined iterator is
            // created.
            private Iterator<T> currentIterator = collections[0].iterator();

            public boolean hasNext() {
                // Skips any run of empty collections. index reaches collections.length only once
                // every iterator is exhausted, and the last iterator stays current.
                while (index < collections.length) {
                    if (currentIterator.hasNext()) {
                        return true;
                    } else {
                        ++index;
                        if (index < collections.length) {
                            currentIterator = collections[index].iterator();
                        }
                    }
                }

                return false;
            }

            public T next() {
                // hasNext moves currentIterator past exhausted collections, so it must run before
                // next is taken from it.
                if (hasNext()) {
                    return currentIterator.next();
                }

                throw new NoSuchElementException("No more elements.");
            }

            public void remove() {
                // Delegates to the current underlying iterator; support depends on that
                // collection.
                currentIterator.remove();
            }
        };
    }

    /**
     * Create an empty iterable.
     *
     * @param <T> the iterable's element type (for convenience)
     * @return the empty iterable
     */
    private static <T> Iterable<T> getEmptyIterable() {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return getEmptyIterator();
            }
        };
    }

    /**
     * Create an empty iterator.
     *
     * @param <T> the iterator's element type (for convenience)
     * @return the empty iterator
     */
    private static <T> Iterator<T> getEmptyIterator() {
        return new Iterator<T>() {
            public boolean hasNext() {
                return false;
            }

            public T next() {
                throw new NoSuchElementException("Empty iterator.");
            }

            public void remove() {
                throw new UnsupportedOperationException("Empty iterator.");
            }
        };
    }
}
