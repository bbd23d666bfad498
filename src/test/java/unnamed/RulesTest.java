/*
 * Checks rules that need no finished race or that set one up directly: a locked car is refused,
 * the opponent's wheels follow its body while the finish line pulls it, a lost race can be tried
 * again, the menu selection wraps, TextLoader.split keeps trailing empties, and RecordStorage
 * works on empty and filled stores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.tt.j2me.helper.framework.RecordStorage;
import com.tt.j2me.helper.framework.TextLoader;

public class RulesTest extends PhoneTest {
    @Test
    public void aLockedCarIsRefusedOnTheCarScreen() {
        toClassScreen(0);
        // Class 0, right to car 1, select: by default only car 0 is unlocked, so the car screen
        // stays.
        key(FIVE, right, FIVE);
        assertEquals("car 1 is locked", 3, race().screenState);
        key(left, FIVE);
        assertEquals("car 0 is not", 4, race().screenState);
        // Five backs lead from colour through car, class, race type and mode choice to the main
        // menu.
        key(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void theOpponentsWheelsStayOnItsBodyWhileTheFinishLinePullsItAndTheLostRaceIsTriedAgain() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("level_unlocked", false);
        rs.setRecord(1, "1:3".getBytes(), 0, 3); // every car of the first class unlocked
        rs.closeRecordStore();
        // Another test may have left the menu on a later row; the key path below starts from row
        // 0.
        canvas.setSelectedIndex(0);
        toClassScreen(0);
        key(FIVE, right, FIVE, FIVE); // class 0, car 1, colour 0
        tap(120, 160);
        RaceScreen race = race();
        until("countdown's end", () -> !race.countdownActive);
        pause();
        set(race, "backgroundLoops", 41); // the finish line comes while the opponent leads
        key(FIVE);
        Sprite body = (Sprite) get(race, "opponentCarSprite");
        Sprite line = (Sprite) get(race, "finishLineSprite");
        // Runs until the opponent's body sits against the line's right edge, the point where the
        // line holds it.
        until("the line pulls the opponent", () -> body.getRefPixelX() == line.getRefPixelX() + line.getWidth());
        pause();
        // Paused so the sprites stay put while read; the wheels sit 10 and 90 pixels right of the
        // body's reference point.
        assertEquals(body.getRefPixelX() + 10, ((Sprite) get(race, "opponentLeftWheelSprite")).getRefPixelX());
        assertEquals(body.getRefPixelX() + 90, ((Sprite) get(race, "opponentRightWheelSprite")).getRefPixelX());

        key(FIVE); // the line reaches the player, who is behind: lost
        until("result screen", () -> race.screenState == 8);
        assertFalse(race.raceWon);
        key(down, FIVE); // try again
        until("class screen", () -> race.screenState == 2);
        // Back from class screen through race type and mode choice to the main menu.
        key(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() {
        canvas.setSelectedIndex(0);
        key(up);
        // Up from the first of six entries wraps to index 5, and down from there back to 0.
        assertEquals(5, canvas.getSelectedIndex());
        key(down);
        assertEquals(0, canvas.getSelectedIndex());
    }

    @Test
    public void splitKeepsATrailingEmptyEntryAndReturnsTheWholeTextWithNoSeparator() {
        assertArrayEquals(new String[]{"2", "1", ""}, TextLoader.split("2:1:", ":"));
        assertArrayEquals(new String[]{"21"}, TextLoader.split("21", ":"));
    }

    @Test
    public void recordStorageOnAnEmptyAndAFilledStore() {
        RecordStorage store = new RecordStorage();
        store.open("rules_test");
        assertFalse(store.hasRecord());
        // An empty store gives an empty array and a null record rather than failing.
        assertEquals(0, store.readAllRecords().length);
        assertNull(store.readRecord(1));

        store.addRecord("2:1");
        assertTrue(store.hasRecord());
        assertEquals("2:1", store.readRecord(1));
        store.setRecord(1, "3:3");
        assertArrayEquals(new String[]{"3:3"}, store.readAllRecords());
        store.close();
    }
}
