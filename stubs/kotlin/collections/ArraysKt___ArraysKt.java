/*
 * Stand-in for kotlin-stdlib's ArraysKt___ArraysKt, the parent of kotlin/collections/ArraysKt.
 * The real one's methods are static final, so javac refuses the facade over it (see README):
 * this has only the members the facade calls, done with java.util.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ArraysKt___ArraysKt {
    public static int getLastIndex(int[] array) {
        return array.length - 1;
    }

    public static <T> boolean contains(T[] array, T value) {
        for (T element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    public static char single(char[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        } else if (array.length > 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return array[0];
    }

    public static <T> T singleOrNull(T[] array) {
        return array.length == 1 ? array[0] : null;
    }

    /**
     * Always a new ArrayList, where Kotlin returns emptyList or a one-element list for sizes 0 and
     * 1.
     */
    public static <T> List<T> toList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
