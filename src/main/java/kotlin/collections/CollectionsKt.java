/*
 * Static facade over collection helpers. Each method passes its arguments unchanged to the
 * same-named static method on a CollectionsKt__ or CollectionsKt___ helper class and returns that
 * result, if any. It holds no state, so calls need no particular order. Because it extends
 * CollectionsKt___CollectionsKt, that class's public statics are also reachable through
 * CollectionsKt.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.Pair;

public final class CollectionsKt extends CollectionsKt___CollectionsKt {
    public static void throwIndexOverflow() {
        CollectionsKt__CollectionsKt.throwIndexOverflow();
    }

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        CollectionsKt__MutableCollectionsJVMKt.sort(list);
    }

    /**
     * sortWith returns nothing, so its effect can only be on the list passed in. sortedWith below
     * returns a List instead.
     */
    public static <T> void sortWith(List<T> list, Comparator<? super T> comparator) {
        CollectionsKt__MutableCollectionsJVMKt.sortWith(list, comparator);
    }

    public static <T> List<T> emptyList() {
        return CollectionsKt__CollectionsKt.emptyList();
    }

    /**
     * The return type is the concrete ArrayList, so callers can add to it without a cast.
     */
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        return CollectionsKt__CollectionsKt.arrayListOf(elements);
    }

    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt__CollectionsKt.listOf(elements);
    }

    /**
     * A call such as listOf("a") with one non-array argument resolves to this overload before the
     * varargs overloads are tried. It is then routed to CollectionsKt__CollectionsJVMKt rather
     * than CollectionsKt__CollectionsKt.
     */
    public static <T> List<T> listOf(T value) {
        return CollectionsKt__CollectionsJVMKt.listOf(value);
    }

    /**
     * Returns the collection size when known, otherwise defaultValue.
     */
    public static <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultValue) {
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultValue);
    }

    public static <T> boolean contains(Iterable<? extends T> iterable, T value) {
        return CollectionsKt___CollectionsKt.contains(iterable, value);
    }

    public static <T> T first(List<? extends T> list) {
        return CollectionsKt___CollectionsKt.first(list);
    }

    public static <T> T last(List<? extends T> list) {
        return CollectionsKt___CollectionsKt.last(list);
    }

    public static <T> T single(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.single(iterable);
    }

    public static <T, R> List<Pair<T, R>> zip(Iterable<? extends T> iterable, Iterable<? extends R> other) {
        return CollectionsKt___CollectionsKt.zip(iterable, other);
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt___CollectionsKt.sortedWith(iterable, comparator);
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toList(iterable);
    }

    /**
     * Unlike toList above, this accepts only a Collection, not any Iterable.
     */
    public static <T> List<T> toMutableList(Collection<? extends T> collection) {
        return CollectionsKt___CollectionsKt.toMutableList(collection);
    }
}
