package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends PhoneTest {
    @Test
    public void quitAsksFirstBackReturnsAndConfirmingEndsTheMidlet() {
        key(up, FIVE); // up wraps to quit
        assertEquals("the prompt", 8, state());
        key(RIGHT_SOFT);
        assertEquals(2, state());
        key(up, FIVE);
        phone().keyPressed(LEFT_SOFT); // no queue to wait on once the MIDlet ends
        until("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
