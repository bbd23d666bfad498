/*
 * Checks that multiplayer and classes 1 to 3 each open the full-version notice, which no key but
 * right soft leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiteGatesTest extends PhoneTest {
    static void noKeyPasses() {
        key(FIVE, LEFT_SOFT, up, down, left, right);
        assertEquals("full-version notice", 10, state());
        key(RIGHT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void multiplayerAndEveryClassButTheFirstShowTheFullVersionNotice() {
        // Start, down to multiplayer, select.
        key(FIVE, down, FIVE);
        noKeyPasses();
        RaceScreen race = race();
        assertEquals("back on the mode choice", 0, race.screenState);

        key(FIVE, FIVE);
        until("class screen", () -> race().screenState == 2);
        for (int c = 1; c <= 3; c++) {
            // After each refusal the class screen keeps its selection, so right reaches the next
            // class.
            key(right);
            tap(120, 190); // the selected class
            noKeyPasses();
            assertEquals("back on the class screen", 2, race.screenState);
        }
    }
}
