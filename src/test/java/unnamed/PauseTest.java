/*
 * Runs a single race past its countdown, then checks the pause menu reached by a soft key and by
 * the canvas being hidden, its quit prompt, and that its main menu entry asks before returning
 * with the race reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest extends PhoneTest {
    @Test
    public void pauseResumesAndItsMainMenuAsksThenResetsTheRace() throws Exception {
        toPreRace(0);
        RaceScreen race = race();
        key(FIVE);
        until("countdown's end", () -> !race.countdownActive);

        // Pausing stops the opponent; select resumes to the racing screen 7 with it moving again.
        pause();
        assertFalse(race.opponentMoving);
        key(FIVE);
        assertEquals(3, state());
        assertEquals(7, race.screenState);
        assertTrue(race.opponentMoving);

        // a call hides the race, which pauses with no key of its own; Back there asks to quit
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        sync();
        display.setCurrent(canvas);
        sync();
        assertEquals(9, state());
        key(RIGHT_SOFT);
        assertEquals("quit prompt", 8, state());
        assertTrue(drawn().contains(get(canvas, "exitMessage")));

        // Right soft leaves the quit prompt; three downs reach the pause menu's main menu entry.
        key(RIGHT_SOFT, down, down, down, FIVE);
        assertEquals("asks first", 8, state());
        assertTrue(drawn().contains(get(canvas, "mainMenuMessage")));
        key(LEFT_SOFT);
        assertEquals(2, state());
        assertTrue("reset for a new countdown", race.countdownActive);
    }

    /** The images that a paint of the canvas draws. */
    private static List<Image> drawn() {
        List<Image> images = new ArrayList<>();
        // A Graphics whose drawImage only records its image shows which prompt message a paint
        // draws.
        canvas.paint(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                images.add(image);
            }

            public void setColor(int rgb) {
            }
        });
        return images;
    }
}
