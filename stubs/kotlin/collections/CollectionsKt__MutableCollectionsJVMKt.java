/*
 * Stand-in for kotlin-stdlib's CollectionsKt__MutableCollectionsJVMKt, called by
 * kotlin/collections/CollectionsKt (see README): only the members the facade calls.
 */
package kotlin.collections;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsKt__MutableCollectionsJVMKt {
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        Collections.sort(list);
    }

    public static <T> void sortWith(List<T> list, Comparator<? super T> comparator) {
        list.sort(comparator);
    }
}
