/*
 * Checks the first start: the splash comes first, the main menu follows, and sound on and level
 * 1:1 are stored as defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void firstStartShowsSplashLoadingMenuAndStoresDefaults() throws Exception {
        assertEquals("splash first", 0, firstState);
        assertEquals(2, state());
        assertEquals("1", record("sound_status_dragrace"));
        assertEquals("1:1", record("level_unlocked"));
    }
}
