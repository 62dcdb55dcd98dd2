package c0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ProgressionTest {

    private static List<Integer> elements(a_2 progression) {
        List<Integer> out = new ArrayList<>();
        for (b_2 it = progression.iterator(); it.hasNext(); ) out.add(it.a());
        return out;
    }

    @Test
    public void boundsAndRangesIterateThroughB2() {
        assertEquals(3, f_2.b(3, 5));
        assertEquals(5, f_2.a(3, 5));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), elements(f_2.c(5, 1)));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), elements(f_2.d(0, 5)));
        List<Integer> boxed = new ArrayList<>();
        for (Integer i : f_2.d(7, 9)) boxed.add(i);
        assertEquals(Arrays.asList(7, 8), boxed);
    }

    @Test
    public void emptyProgressionsAndTheMinValueBound() {
        assertEquals(Arrays.asList(), elements(f_2.c(1, 5)));
        assertEquals(Arrays.asList(), elements(f_2.d(5, 5)));
        assertEquals(Arrays.asList(), elements(f_2.d(0, Integer.MIN_VALUE)));
        assertEquals(Arrays.asList(Integer.MIN_VALUE),
                elements(f_2.d(Integer.MIN_VALUE, Integer.MIN_VALUE + 1)));
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                elements(new c_2(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
        b_2 empty = c_2.f.a().iterator();
        assertFalse(empty.hasNext());
        try {
            empty.a();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void theLastElementIsTheLastReachableByTheStep() {
        assertEquals(Arrays.asList(0, 3, 6, 9), elements(a_2.e.a(0, 10, 3)));
        assertEquals(Arrays.asList(10, 6, 2), elements(a_2.e.a(10, 0, -4)));
        assertEquals(Arrays.asList(-7, -4, -1), elements(a_2.e.a(-7, 0, 3)));
        b_2 it = a_2.e.a(0, 1, 2).iterator();
        assertEquals(0, it.a());
        assertFalse(it.hasNext());
    }
}
