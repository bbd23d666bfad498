/*
 * Walks a single race through each of its screens with select alone, holds 5 to the result, then
 * plays the replay offered there and waits for it to bring the canvas back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest extends PhoneTest {
    @Test
    public void singleRaceRunsToTheResultAndItsReplayReturnsToTheMenu() {
        key(FIVE);
        assertEquals(3, state());
        RaceScreen race = race();
        assertEquals("mode choice", 0, race.screenState);
        key(FIVE);
        assertEquals("race type", 1, race.screenState);
        key(FIVE);
        // The class screen follows a loading step, so it is waited for rather than asserted.
        until("class screen after loading", () -> race.screenState == 2);
        key(FIVE);
        assertEquals("car screen", 3, race.screenState);
        key(FIVE);
        assertEquals("colour screen", 4, race.screenState);
        key(FIVE);
        assertEquals("pre-race", 6, race.screenState);
        raceWithFiveHeld();
        assertEquals(3, state());
        // The result leaves the race state current with row 0, the replay, selected.
        assertEquals("replay entry", 0, canvas.getSelectedIndex());

        key(FIVE);
        assertTrue(race.replaying);
        assertEquals(7, race.screenState);
        // playReplay sets the canvas state before screenState, so both are awaited
        until("the replay's end", () -> state() == 2 && race.screenState == -1);
        assertFalse(race.replaying);
    }
}
