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
    public static int getLastIndex(int[] iArr) {
        return iArr.length - 1;
    }

    public static <T> boolean contains(T[] tArr, T t) {
        for (T element : tArr) {
            if (Objects.equals(element, t)) {
                return true;
            }
        }
        return false;
    }

    public static char single(char[] cArr) {
        if (cArr.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        } else if (cArr.length > 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return cArr[0];
    }

    public static <T> T singleOrNull(T[] tArr) {
        return tArr.length == 1 ? tArr[0] : null;
    }

    public static <T> List<T> toList(T[] tArr) {
        return new ArrayList<>(Arrays.asList(tArr));
    }
}
