package kotlin.collections;

import java.util.List;

/**
 * Static forwarders for array helpers; each call delegates unchanged.
 */
public final class ArraysKt extends ArraysKt___ArraysKt {
    public static <T> void sort(T[] tArr) {
        ArraysKt___ArraysJvmKt.sort(tArr);
    }

    public static int getLastIndex(int[] iArr) {
        return ArraysKt___ArraysKt.getLastIndex(iArr);
    }

    public static <T> List<T> asList(T[] tArr) {
        return ArraysKt___ArraysJvmKt.asList(tArr);
    }

    public static <T> boolean contains(T[] tArr, T t) {
        return ArraysKt___ArraysKt.contains(tArr, t);
    }

    public static char single(char[] cArr) {
        return ArraysKt___ArraysKt.single(cArr);
    }

    public static <T> T singleOrNull(T[] tArr) {
        return ArraysKt___ArraysKt.singleOrNull(tArr);
    }

    public static <T> List<T> toList(T[] tArr) {
        return ArraysKt___ArraysKt.toList(tArr);
    }
}
