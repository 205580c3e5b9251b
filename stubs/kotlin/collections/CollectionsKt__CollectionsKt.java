/*
 * Stand-in for kotlin-stdlib's CollectionsKt__CollectionsKt, called by
 * kotlin/collections/CollectionsKt (see README): only the members the facade calls, done with
 * java.util.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CollectionsKt__CollectionsKt {
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /**
     * Collections.emptyList here, where Kotlin returns its own EmptyList object.
     */
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return elements.length > 0 ? Arrays.asList(elements) : emptyList();
    }
}
