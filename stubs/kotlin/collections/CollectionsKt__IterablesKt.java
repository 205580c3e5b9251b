/*
 * Stand-in for kotlin-stdlib's CollectionsKt__IterablesKt, called by
 * kotlin/collections/CollectionsKt (see README): only the member the facade calls.
 */
package kotlin.collections;

import java.util.Collection;

public class CollectionsKt__IterablesKt {
    public static <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultValue) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultValue;
    }
}
