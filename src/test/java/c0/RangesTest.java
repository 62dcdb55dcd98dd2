/*
 * Checks the Ranges helpers and IntProgressionIterator against expected element lists, including
 * empty progressions, bounds at Integer.MIN_VALUE and MAX_VALUE, and the exception thrown after
 * the last element. Each case drains an iterator into a list through the elements helpers and
 * compares that list with the expected values.
 */
package c0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangesTest {

    /**
     * Drains a whole progression through its iterator.
     */
    private static List<Integer> elements(Iterable<Integer> progression) {
        return elements(progression.iterator());
    }

    private static List<Integer> elements(Iterator<Integer> it) {
        // The loop boxes each element through next(), so an IntIterator is read as a plain
        // Iterator<Integer>.
        List<Integer> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    @Test
    public void boundsAndRanges() {
        assertEquals(3, Ranges.coerceAtMost(3, 5));
        assertEquals(5, Ranges.coerceAtLeast(3, 5));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), elements(Ranges.downTo(5, 1)));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), elements(Ranges.until(0, 5)));
    }

    @Test
    public void emptyRangesAndTheMinValueBound() {
        assertEquals(Arrays.asList(), elements(Ranges.downTo(1, 5)));
        assertEquals(Arrays.asList(), elements(Ranges.until(5, 5)));
        // MIN_VALUE as the exclusive end hits the guard that returns the empty range instead of
        // computing MIN_VALUE - 1.
        assertEquals(Arrays.asList(), elements(Ranges.until(0, Integer.MIN_VALUE)));
        assertEquals(Arrays.asList(Integer.MIN_VALUE),
                elements(Ranges.until(Integer.MIN_VALUE, Integer.MIN_VALUE + 1)));
    }

    @Test
    public void theIteratorStopsOnTheLastElementAndThenThrows() {
        assertEquals(Arrays.asList(0, 3, 6, 9), elements(new IntProgressionIterator(0, 9, 3)));
        assertEquals(Arrays.asList(10, 6, 2), elements(new IntProgressionIterator(10, 2, -4)));
        // Ending on MAX_VALUE checks that iteration stops at last and never steps past it to wrap
        // around.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                elements(new IntProgressionIterator(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1)));
        IntProgressionIterator empty = new IntProgressionIterator(1, 0, 1);
        assertFalse(empty.hasNext());
        try {
            empty.nextInt();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
