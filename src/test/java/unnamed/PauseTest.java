package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends PhoneTest {
    @Test
    public void pauseResumesAndItsMainMenuAsksThenResetsTheRace() throws Exception {
        toPreRace(0);
        RaceScreen race = race();
        key(FIVE);
        until("countdown's end", () -> !race.countdownActive);

        pause();
        assertFalse(race.opponentMoving);
        key(FIVE);
        assertEquals(3, state());
        assertEquals(7, race.screenState);
        assertTrue(race.opponentMoving);

        key(LEFT_SOFT, down, down, down, FIVE);
        assertEquals("asks first", 8, state());
        key(LEFT_SOFT);
        assertEquals(2, state());
        assertTrue("reset for a new countdown", race.countdownActive);
    }
}
