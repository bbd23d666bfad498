/*
 * Wins a tournament race with the throttle held, checks that the level_unlocked record moves from
 * 1:1 to 1:2 and the next opponent is picked, then wins the lite build's last race and checks that
 * it ends on the full-version notice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest extends PhoneTest {
    @Test
    public void aWonRaceUnlocksTheNextCarAndTheLiteTournamentStopsAfterTheThird() throws Exception {
        toPreRace(1);
        RaceScreen race = race();
        raceWithFiveHeld();
        assertTrue("a held throttle wins", race.raceWon);
        assertEquals("1:2", record("level_unlocked"));
        key(down, FIVE); // next race
        until("class screen", () -> race.screenState == 2);
        assertEquals("the next opponent", 1, get(race, "raceCar"));

        set(race, "raceCar", 2); // the lite tournament's last race
        // Class, car and colour accepted as they stand, to the pre-race screen.
        key(FIVE, FIVE, FIVE);
        raceWithFiveHeld();
        assertTrue(race.raceWon);
        key(down, FIVE);
        assertEquals("full-version notice", 11, race.screenState);
        // Left soft leaves the notice for the main menu.
        key(LEFT_SOFT);
        assertEquals(2, state());
    }
}
