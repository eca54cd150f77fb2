package jdev;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Test helper: boots jdev.CatMID once in this JVM in MicroEmulator's headless host, presses keys
 * the way the phone delivers them and waits for the game to reach a state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, STAR = 42;

    static GameCanvas canvas;

    /** Boots the MIDlet and waits for its main menu. */
    static synchronized GameCanvas boot() {
	if (canvas == null) {
	    Headless.main(new String[]{"--appclassloader", "system", "--logCallLocation", "false", "jdev.CatMID"});
	    waitFor("the game canvas", () -> MIDletBridge.getMIDletAccess() != null
		    && display().getCurrent() instanceof GameCanvas);
	    canvas = (GameCanvas) display().getCurrent();
	}
	return canvas;
    }

    static DisplayAccess display() {
	return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameManager engine() {
	return canvas.engine;
    }

    /** Presses and releases a key, then waits until the game has taken it. */
    static void press(int key) {
	display().keyPressed(key);
	display().keyReleased(key);
	waitFor("key " + key + " to be taken", () -> ((Integer) get(canvas, "pressedKey")).intValue() == 0);
	pause(150);
    }

    static void press(int key, int times) {
	for (int i = 0; i < times; i++) {
	    press(key);
	}
    }

    /** Presses the keys of a number one digit at a time. */
    static void type(int number) {
	String digits = Integer.toString(number);
	for (int i = 0; i < digits.length(); i++) {
	    press(digits.charAt(i));
	}
    }

    static void waitFor(String what, Callable<Boolean> condition) {
	long end = System.currentTimeMillis() + 60000;
	while (System.currentTimeMillis() < end) {
	    try {
		if (condition.call().booleanValue()) {
		    return;
		}
	    } catch (Exception e) {
		// not there yet
	    }
	    pause(50);
	}
	fail("timed out waiting for " + what);
    }

    static void pause(long millis) {
	try {
	    Thread.sleep(millis);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
    }

    static Object get(Object owner, String name) {
	try {
	    Field field = owner.getClass().getDeclaredField(name);
	    field.setAccessible(true);
	    return field.get(owner);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    static BufferedImage screen() {
	J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
	return (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
    }

    /** The text of the popup now shown, or null. */
    static String popup() {
	String[] lines = (String[]) get(canvas, "popupLines");
	if (lines == null) {
	    return null;
	}
	StringBuffer text = new StringBuffer();
	for (int i = 0; i < lines.length; i++) {
	    text.append(lines[i]);
	}
	return text.toString();
    }

    /** Waits for a popup holding the text and closes it. */
    static void closePopup(String text) {
	waitFor("a popup with " + text, () -> popup() != null && popup().indexOf(text) >= 0);
	press(FIRE);
	waitFor("the popup to close", () -> popup() == null || popup().indexOf(text) < 0);
    }

    /** From the main menu: starts a new game in the first city of the region, up to its first turn. */
    static void newGame(int region) {
	boot();
	waitFor("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
	press(DOWN);
	press(FIRE);
	closePopup("总公司");
	waitFor("the map", () -> canvas.modeFlags[3]);
	press(DOWN, region);
	press(FIRE);
	waitFor("the city's details", () -> canvas.modeFlags[2]);
	press(FIRE);
	closePopup("欢迎");
	// the computer airlines of the regions before the player's act first, with their news
	closePopupsUntil("the status report", () -> canvas.modeFlags[2]);
	press(FIRE);
	waitFor("the player's turn", () -> !canvas.modeFlags[2] && engine().myAirline.running);
    }

    /** Closes every news popup that comes until the condition holds. */
    static void closePopupsUntil(String what, Callable<Boolean> condition) {
	long end = System.currentTimeMillis() + 120000;
	while (System.currentTimeMillis() < end) {
	    try {
		if (condition.call().booleanValue()) {
		    return;
		}
	    } catch (Exception e) {
		// not there yet
	    }
	    if (popup() != null) {
		press(FIRE);
	    } else {
		pause(50);
	    }
	}
	fail("timed out waiting for " + what);
    }

}
