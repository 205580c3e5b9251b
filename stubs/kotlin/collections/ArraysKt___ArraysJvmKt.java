/*
 * Stand-in for kotlin-stdlib's ArraysKt___ArraysJvmKt, called by kotlin/collections/ArraysKt
 * (see README): only the members the facade calls, done with java.util.
 */
package kotlin.collections;

import java.util.Arrays;
import java.util.List;

public class ArraysKt___ArraysJvmKt {
    public static <T> void sort(T[] array) {
        Arrays.sort(array);
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
