/*
 * Checks that tapping the about row opens state 7 holding the lines of the about text resource,
 * and that the right soft key returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest extends PhoneTest {
    @Test
    public void aboutShowsItsLinesAndGoesBack() {
        tap(120, 225); // the about row
        assertEquals(7, state());
        assertArrayEquals(HelpTest.lines("about"), (String[]) get(canvas, "aboutLines"));
        key(RIGHT_SOFT);
        assertEquals(2, state());
    }
}
