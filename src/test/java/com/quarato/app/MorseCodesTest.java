/*
 * Tests MorseCodes.encode by flattening its elements into signed durations. Active elements are
 * positive and gaps negative. Expected timings use a 500 ms dot and inner gap, a 1500 ms dash and
 * letter gap, and a 3500 ms word gap.
 */
package com.quarato.app;

import com.quarato.app.morse.MorseCodes;
import com.quarato.app.morse.MorseElement;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/** Job 4: Morse encoding. */
public class MorseCodesTest {

    /** Each element as its duration, negative for a gap. */
    private static long[] timings(String phrase) {
        List<MorseElement> elements = MorseCodes.encode(phrase);
        long[] timings = new long[elements.size()];
        for (int i = 0; i < timings.length; i++) {
            MorseElement element = elements.get(i);
            // Example: a dot becomes 500, a 500 ms gap becomes -500.
            timings[i] = element.isActive() ? element.getDuration() : -element.getDuration();
        }
        return timings;
    }

    @Test
    public void sosIsThreeDotsThreeDashesThreeDots() {
        assertArrayEquals(new long[]{
                500, -500, 500, -500, 500, -1500,
                1500, -500, 1500, -500, 1500, -1500,
                500, -500, 500, -500, 500, -1500}, timings("SOS"));
    }

    @Test
    public void singleElementLettersAndWordGaps() {
        // E is a 500 dot then a 1500 letter gap. The space adds only a 3500 word gap, with no
        // letter gap of its own. T is a 1500 dash then a 1500 letter gap.
        assertArrayEquals(new long[]{500, -1500, -3500, 1500, -1500}, timings("E T"));
    }

    @Test
    public void onlyUppercaseLettersFlash() {
        // Anything else is still followed by a character gap.
        assertArrayEquals(new long[]{-1500, -1500}, timings("s1"));
        // An empty phrase gives no elements, not even a trailing gap.
        assertEquals(0, timings("").length);
    }
}
