/*
 * Checks that leaving from the main menu ends the MIDlet and leaves a settings record. The test
 * presses up then fire, waits for the exit screen, then waits for the static instance to clear,
 * and reads record 1 of the store.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static jdev.Phone.*;
import static org.junit.Assert.*;

public class ExitTest {

    @Test
    public void exitWritesTheSettingsAndEndsTheMidlet() throws Exception {
	boot();
	waitFor("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
	press(UP);
	press(FIRE);
	waitFor("the exit screen", () -> canvas.screenState == 102);
	waitFor("the MIDlet to end", () -> get(CatMID.class, "instance") == null);
	RecordStore store = RecordStore.openRecordStore("AirManager22", false);
	// The fields are read one after another, so their order and types here must match how the
	// record is laid out.
	DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	assertTrue(settings.readBoolean());
	assertEquals(0, settings.readByte());
	assertEquals(-1, settings.readInt());
    }

}
