/*
 * Static facade over array helpers. Each method passes its arguments unchanged to the same-named
 * static method on ArraysKt___ArraysKt or ArraysKt___ArraysJvmKt and returns that result. Because
 * ArraysKt extends ArraysKt___ArraysKt, that class's public statics can also be called through
 * ArraysKt.
 */
package kotlin.collections;

import java.util.List;

public final class ArraysKt extends ArraysKt___ArraysKt {
    public static <T> void sort(T[] array) {
        ArraysKt___ArraysJvmKt.sort(array);
    }

    public static int getLastIndex(int[] array) {
        return ArraysKt___ArraysKt.getLastIndex(array);
    }

    public static <T> List<T> asList(T[] array) {
        return ArraysKt___ArraysJvmKt.asList(array);
    }

    public static <T> boolean contains(T[] array, T value) {
        return ArraysKt___ArraysKt.contains(array, value);
    }

    public static char single(char[] array) {
        return ArraysKt___ArraysKt.single(array);
    }

    public static <T> T singleOrNull(T[] array) {
        return ArraysKt___ArraysKt.singleOrNull(array);
    }

    public static <T> List<T> toList(T[] array) {
        return ArraysKt___ArraysKt.toList(array);
    }
}
