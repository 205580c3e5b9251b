/*
 * Calls members of the ArraysKt and CollectionsKt facades with small inputs and checks the
 * java.util results, including the throws on empty input and on more than one element. The checks
 * share mutable state: the words array is sorted in place, and the numbers list is reordered
 * twice, so each check depends on the ones before it.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FacadesTest {

    @Test
    public void arraysKtForwardsEachCall() {
        String[] words = {"pear", "apple", "fig"};
        // sort works in place, so every later check sees apple, fig, pear; singleOrNull(words) is
        // null because there are three elements.
        ArraysKt.sort(words);
        assertEquals(Arrays.asList("apple", "fig", "pear"), ArraysKt.asList(words));
        // The last index is the length minus one: 3 - 1 = 2.
        assertEquals(2, ArraysKt.getLastIndex(new int[] {4, 5, 6}));
        assertTrue(ArraysKt.contains(words, "fig"));
        assertFalse(ArraysKt.contains(words, "kiwi"));
        assertEquals('x', ArraysKt.single(new char[] {'x'}));
        // Two elements throw IllegalArgumentException, unlike an empty array, which gives
        // NoSuchElementException.
        assertThrows(IllegalArgumentException.class, () -> ArraysKt.single(new char[] {'x', 'y'}));
        assertEquals("fig", ArraysKt.singleOrNull(new String[] {"fig"}));
        assertNull(ArraysKt.singleOrNull(words));
        assertEquals(Arrays.asList("apple", "fig", "pear"), ArraysKt.toList(words));
    }

    @Test
    public void collectionsKtForwardsEachCall() {
        assertThrows(ArithmeticException.class, CollectionsKt::throwIndexOverflow);
        List<Integer> numbers = CollectionsKt.arrayListOf(3, 1, 2);
        // numbers goes from 3,1,2 to 1,2,3, then sortWith reverses it to 3,2,1, which every later
        // check relies on.
        CollectionsKt.sort(numbers);
        assertEquals(Arrays.asList(1, 2, 3), numbers);
        CollectionsKt.sortWith(numbers, Comparator.reverseOrder());
        assertEquals(Arrays.asList(3, 2, 1), numbers);
        assertTrue(CollectionsKt.emptyList().isEmpty());
        assertEquals(Arrays.asList("a", "b"), CollectionsKt.listOf("a", "b"));
        assertEquals(Collections.singletonList("a"), CollectionsKt.listOf("a"));
        assertEquals(3, CollectionsKt.collectionSizeOrDefault(numbers, 10));
        // A lambda Iterable is not a Collection, so its size is unknown and the default 10 comes
        // back; the list itself gives its real size, 3.
        assertEquals(10, CollectionsKt.collectionSizeOrDefault(() -> numbers.iterator(), 10));
        assertTrue(CollectionsKt.contains(new HashSet<>(numbers), 2));
        assertEquals(Integer.valueOf(3), CollectionsKt.first(numbers));
        assertEquals(Integer.valueOf(1), CollectionsKt.last(numbers));
        assertThrows(NoSuchElementException.class, () -> CollectionsKt.first(new ArrayList<Integer>()));
        assertEquals("only", CollectionsKt.single(Collections.singleton("only")));
        assertThrows(IllegalArgumentException.class, () -> CollectionsKt.single(numbers));
        // zip stops at the shorter input: 3,2,1 with c,b gives (3,c) and (2,b) and drops the 1;
        // Pair equality compares both values.
        assertEquals(Arrays.asList(new Pair<>(3, "c"), new Pair<>(2, "b")),
                CollectionsKt.zip(numbers, Arrays.asList("c", "b")));
        // sortedWith returns a new sorted list and leaves numbers at 3,2,1, as the toList check
        // after it shows.
        assertEquals(Arrays.asList(1, 2, 3), CollectionsKt.sortedWith(numbers, Comparator.naturalOrder()));
        assertEquals(Arrays.asList(3, 2, 1), CollectionsKt.toList(new ArrayList<>(numbers)));
        // toMutableList copies, so adding 0 to the copy leaves numbers with three elements.
        List<Integer> copy = CollectionsKt.toMutableList(numbers);
        copy.add(0);
        assertEquals(3, numbers.size());
    }
}
