/*
 * Checks that the sound switch stores its state in the sound_status_dragrace record, that off
 * survives a restart of the MIDlet in the same phone, and that RecordStorage's setRecord replaces
 * only the record at its index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tt.j2me.helper.framework.RecordStorage;
import com.tt.j2me.helper.framework.SoundManager;

public class OptionsTest extends PhoneTest {
    @Test
    public void soundOffIsStoredAndKeptAtTheNextStartAndSoundOnIsStored() throws Exception {
        key(down, FIVE);
        assertEquals("options", 4, state());
        key(FIVE);
        assertFalse(SoundManager.isEnabled());
        assertEquals("0", record("sound_status_dragrace"));

        key(RIGHT_SOFT, up, FIVE); // back, then quit
        // Left soft confirms the quit; it is sent without a sync because the ended MIDlet's event
        // queue no longer runs.
        phone().keyPressed(LEFT_SOFT);
        field(SoundManager.class, "enabled").set(null, true); // as a new VM has it
        // With the static flag set back to on, sound off after this restart can come only from the
        // stored record.
        restart();
        until("main menu", () -> state() == 2);
        assertFalse("comes up with sound off", SoundManager.isEnabled());

        tap(120, 90); // the options row
        assertEquals(4, state());
        tap(160, 130); // the sound switch
        assertTrue(SoundManager.isEnabled());
        assertEquals("1", record("sound_status_dragrace"));
    }

    @Test
    public void eachRecordIsWrittenAndReadAtItsOwnIndex() {
        RecordStorage store = new RecordStorage();
        store.open("two_records");
        store.addRecord("a");
        store.addRecord("b");
        // Records are numbered from 1, so this replaces b and leaves a at 1.
        store.setRecord(2, "c");
        assertEquals("a", store.readRecord(1));
        assertEquals("c", store.readRecord(2));
        store.close();
    }
}
