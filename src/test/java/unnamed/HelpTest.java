/*
 * Opens help, compares its lines with the help text resource, then scrolls past both ends to check
 * that the offset stays between 0 and 880 before going back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

public class HelpTest extends PhoneTest {
    static String[] lines(String name) {
        InputStream in = PhoneTest.class.getResourceAsStream("/text/" + name + ".txt");
        // \A matches only at the start of input, so the whole resource is one token; limit -1
        // keeps trailing empty lines.
        return new Scanner(in, "US-ASCII").useDelimiter("\\A").next().split("\\|", -1);
    }

    static int offset() {
        return (Integer) get(canvas, "helpScrollOffset");
    }

    @Test
    public void helpShowsItsLinesScrollsWithinBoundsAndGoesBack() {
        tap(120, 135); // the help row
        assertEquals(5, state());
        assertArrayEquals(lines("help"), (String[]) get(canvas, "helpLines"));

        key(down);
        assertEquals(10, offset());
        for (int i = 0; i < 100; i++) key(down);
        // Each press moves 10, so 100 more downs would reach 1010; stopping at 880 shows the lower
        // bound.
        assertEquals(880, offset());
        key(up);
        assertEquals(870, offset());
        for (int i = 0; i < 100; i++) key(up);
        assertEquals(0, offset());

        key(RIGHT_SOFT);
        assertEquals(2, state());
        assertNull(get(canvas, "helpLines"));
    }
}
