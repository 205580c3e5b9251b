/*
 * Stand-in for kotlin-stdlib's CollectionsKt__CollectionsJVMKt, called by
 * kotlin/collections/CollectionsKt (see README): only the member the facade calls.
 */
package kotlin.collections;

import java.util.Collections;
import java.util.List;

public class CollectionsKt__CollectionsJVMKt {
    public static <T> List<T> listOf(T value) {
        return Collections.singletonList(value);
    }
}
