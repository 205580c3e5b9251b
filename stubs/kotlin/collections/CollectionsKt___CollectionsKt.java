/*
 * Stand-in for kotlin-stdlib's CollectionsKt___CollectionsKt, the parent of
 * kotlin/collections/CollectionsKt. The real one's methods are static final, so javac refuses the
 * facade over it (see README): this has only the members the facade calls, done with java.util.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import kotlin.Pair;

public class CollectionsKt___CollectionsKt {
    /**
     * Always walks the elements with equals, unlike kotlin-stdlib, which hands a Collection to
     * that collection's own contains.
     */
    public static <T> boolean contains(Iterable<? extends T> iterable, T value) {
        for (T element : iterable) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    public static <T> T first(List<? extends T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static <T> T last(List<? extends T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(list.size() - 1);
    }

    public static <T> T single(Iterable<? extends T> iterable) {
        Iterator<? extends T> iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        T single = iterator.next();
        if (iterator.hasNext()) {
            throw new IllegalArgumentException("Collection has more than one element.");
        }
        return single;
    }

    public static <T, R> List<Pair<T, R>> zip(Iterable<? extends T> iterable, Iterable<? extends R> other) {
        List<Pair<T, R>> pairs = new ArrayList<>();
        Iterator<? extends T> first = iterable.iterator();
        Iterator<? extends R> second = other.iterator();
        while (first.hasNext() && second.hasNext()) {
            pairs.add(new Pair<>(first.next(), second.next()));
        }
        return pairs;
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        List<T> sorted = toList(iterable);
        sorted.sort(comparator);
        return sorted;
    }

    /**
     * Always returns a new ArrayList, unlike kotlin-stdlib, where a Collection of size 0 or 1
     * gives a read-only empty or one-element list.
     */
    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        List<T> list = new ArrayList<>();
        for (T element : iterable) {
            list.add(element);
        }
        return list;
    }

    public static <T> List<T> toMutableList(Collection<? extends T> collection) {
        return new ArrayList<>(collection);
    }
}
