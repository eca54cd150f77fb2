package jdev;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: boots jdev.CatMID once in this JVM in MicroEmulator's headless host, presses keys
 * the way the phone delivers them and waits for the game to reach a state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, STAR = 42;

    static GameCanvas canvas;

    /** The text of every popup closePopupsUntil has closed since endTurn began. */
    static Vector news = new Vector();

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
	// a modal screen clears the keys when it opens, so a key sent while it sets up is lost
	pause(150);
	display().keyPressed(key);
	display().keyReleased(key);
	waitFor("key " + key + " to be taken", () -> ((Integer) get(canvas, "pressedKey")).intValue() == 0);
	pause(100);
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
	long end = System.currentTimeMillis() + 120000;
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
	fail("timed out waiting for " + what + gameThread());
    }

    /** Where the game's own thread is, for a failure's message. */
    static String gameThread() {
	StringBuffer where = new StringBuffer(", popup " + popup() + ", menu " + (canvas == null || canvas.engine == null ? null : canvas.engine.currentMenu));
	for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext(); ) {
	    StackTraceElement[] trace = (StackTraceElement[]) i.next();
	    for (int j = 0; j < trace.length; j++) {
		if (trace[j].getClassName().equals("jdev.GameCanvas") && trace[j].getMethodName().equals("run")) {
		    for (int k = 0; k <= j; k++) {
			where.append("\n  at " + trace[k]);
		    }
		}
	    }
	}
	return where.toString();
    }

    static void pause(long millis) {
	try {
	    Thread.sleep(millis);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
    }

    /** A field of the object, or a static field when the owner is a class. */
    static Object get(Object owner, String name) {
	try {
	    Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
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

    /** Waits until the open popup or ranking has polled the keys twice, so it takes the next one. */
    static void settle() {
	int tick = ((Integer) get(canvas, "tick")).intValue();
	waitFor("the screen to poll its keys", () -> ((Integer) get(canvas, "tick")).intValue() >= tick + 2);
    }

    /** Presses a key on the popup shown and waits until that popup has gone. */
    static void pressOnPopup(int key) {
	Object shown = get(canvas, "popupLines");
	settle();
	press(key);
	waitFor("the popup to close", () -> get(canvas, "popupLines") != shown);
    }

    /** Waits for a popup holding the text and closes it. */
    static void closePopup(String text) {
	waitFor("a popup with " + text, () -> popup() != null && popup().indexOf(text) >= 0);
	pressOnPopup(FIRE);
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
	settle();
	press(FIRE);
	waitFor("the player's turn", () -> !canvas.modeFlags[2] && engine().myAirline.running);
    }

    /** In the player's turn: moves to the tab and opens its menu. */
    static void openTab(int tab) {
	for (int i = 0; engine().menuIndex != tab; i++) {
	    assertTrue("no tab " + tab + gameThread(), i < 6);
	    press(RIGHT);
	}
	press(FIRE);
	if (tab < 5) {
	    waitFor("the menu of tab " + tab, () -> engine().currentMenu != null);
	}
    }

    /** Backs out of every open menu. */
    static void closeMenus() {
	while (engine().currentMenu != null) {
	    press(RIGHT_SOFT);
	}
    }

    /** Answers a confirmation with the left softkey (yes) or the right one (no). */
    static void answer(String question, boolean yes) {
	waitFor("the question " + question, () -> popup() != null && popup().indexOf(question) >= 0);
	pressOnPopup(yes ? FIRE : RIGHT_SOFT);
    }

    /** Selects a row of the open menu and fires on it. */
    static void choose(int row) {
	Menu menu = engine().currentMenu;
	assertTrue("no row " + row + " in " + menu, row < menu.items.length);
	for (int i = 0; menu.selected != row; i++) {
	    assertTrue("row " + row + " cannot be reached", i < menu.items.length && menu == engine().currentMenu);
	    press(DOWN);
	}
	press(FIRE);
    }

    /** On the map: moves to the city and takes it (fire shows its details, fire again takes it). */
    static void pickCity(int city) {
	waitFor("the map", () -> canvas.modeFlags[3]);
	int tab = 0;
	while (canvas.tabStarts[tab + 1] <= city) {
	    tab++;
	}
	for (int i = 0; canvas.tabIndex != tab; i++) {
	    assertTrue("the map cannot show region " + tab, i < 6);
	    press(DOWN);
	}
	while (canvas.selectedIndex + canvas.tabStarts[tab] != city) {
	    press(RIGHT);
	}
	press(FIRE);
	waitFor("the city's details", () -> canvas.modeFlags[2]);
	press(FIRE);
	// the map may open again at once for the next stop
	waitFor("the city's details to close", () -> !canvas.modeFlags[2]);
	pause(300);
    }

    /** In a number input: types the number and confirms it. */
    static void enter(int number) {
	waitFor("a number input", () -> canvas.modeFlags[1]);
	type(number);
	press(FIRE);
	// the input clears its value when it closes; another input may open right after it
	waitFor("the number input to close", () -> canvas.value == 0);
    }

    /** Ends the player's turn and waits for the next one, closing the news on the way. */
    static void endTurn() {
	int quarter = engine().quarter;
	news.removeAllElements();
	openTab(5);
	closePopupsUntil("the next status report", () -> canvas.modeFlags[2] && engine().quarter != quarter);
	settle();
	press(FIRE);
	waitFor("the player's turn", () -> !canvas.modeFlags[2] && engine().myAirline.running);
    }

    /** Closes every news popup that comes until the condition holds. */
    static void closePopupsUntil(String what, Callable<Boolean> condition) {
	waitFor(what, () -> {
	    if (condition.call().booleanValue()) {
		return Boolean.TRUE;
	    }
	    String text = popup();
	    if (text != null) {
		news.addElement(text);
		pressOnPopup(FIRE);
	    }
	    return Boolean.FALSE;
	});
    }

}
