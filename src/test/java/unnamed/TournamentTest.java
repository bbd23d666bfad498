package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TournamentTest extends PhoneTest {
    @Test
    public void aLostTournamentRaceCanBeTriedAgain() {
        toPreRace(1);
        RaceScreen race = race();
        raceWithFiveHeld();
        assertFalse("this race is lost", race.raceWon || race.lostRace);
        key(down);
        assertEquals("try again", 1, canvas.getSelectedIndex());
        key(FIVE);
        until("class screen", () -> race.screenState == 2);
        assertEquals("still the tournament", 1, get(race, "raceType"));
        assertEquals("the same opponent", 0, get(race, "raceCar"));
    }
}
