/*
 * Covers continue, the system tab and the settings in one shared game, run in name order. test1
 * starts a game through continue when no save exists, test2 saves and reloads it, tests 3 and 4
 * visit about and the settings, test5 quits with a save that continue reloads, and test6 truncates
 * the save before loading it. Each reload is checked by spoiling engine fields after saving and
 * seeing the load put them back.
 */
package jdev;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Phone.*;
import static org.junit.Assert.*;

/** Continue, the system tab (save, load, about, quit) and the settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {

    static void waitForMainMenu() {
	waitFor("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
    }

    /** Waits for the player's next turn after a load, closing the news on the way. */
    static void waitForTurn() {
	// After a load the computer airlines act first, so their news is closed until the report
	// shows. settle makes sure the fire press reaches the report.
	closePopupsUntil("the status report", () -> canvas.modeFlags[2]);
	settle();
	press(FIRE);
	waitFor("the player's turn", () -> !canvas.modeFlags[2] && engine().myAirline.running);
    }

    @Test
    public void test1ContinueWithoutSaveStartsANewGame() {
	boot();
	waitForMainMenu();
	press(FIRE);
	closePopup("没有存档");
	closePopup("总公司");
	// Picking city 30 gives the player's airline index 3, as asserted below.
	pickCity(30);
	closePopup("欢迎");
	waitForTurn();
	assertEquals(game().cities[30], game().myAirline.homeAirport);
	assertEquals(3, game().myAirline.index);
    }

    static GameManager game() {
	return engine();
    }

    @Test
    public void test2SaveAndLoadRestoreTheGame() {
	GameManager game = game();
	Company me = game.myAirline;
	Company rival = game.findAirline(0);
	// The rival and the player both fly 30 to 31, so the load has to rebuild links between the two
	// airlines.
	rival.flights.addElement(new FlightRoute(game, rival, "QL1001", game.cities[30], game.cities[31], 0, 0, 1, 300));
	me.flights.addElement(new FlightRoute(game, me, "XW4001", game.cities[33], game.cities[34], 0, 0, 1, 300));
	me.flights.addElement(new FlightRoute(game, me, "XW4002", game.cities[30], game.cities[31], 0, 0, 1, 300));
	// the first leg of a route with stops is linked to the rival's route too
	Vector stops = new Vector();
	for (int i = 30; i < 33; i++) {
	    stops.addElement(game.cities[i]);
	}
	me.flights.addElement(new FlightRoute(game, me, "XW4003", stops, 0, 0, 1, 300));
	// the first route closes, so the others' codes no longer tell their places
	openTab(0);
	choose(2);
	choose(0);
	answer("是否要关闭", true);
	long cash = me.cash;
	openTab(4);
	choose(0);
	closePopup("保存成功");
	// Spoiling the cash and routes after the save shows that the load replaced them.
	me.cash = 5;
	me.flights.removeAllElements();
	choose(1);
	answer("读取存档", true);
	waitForTurn();
	me = game.myAirline;
	assertEquals(cash, me.cash);
	assertEquals(3, me.region.index);
	// The reloaded airline is the very object held as the first player of region 3.
	assertSame(me, ((Region) game.players.elementAt(3)).players.elementAt(0));
	FlightRoute route = (FlightRoute) me.flights.elementAt(0);
	// Links hold both ways and point at reloaded objects: the rival's route names the player's
	// route, and its second link is the first leg of the route with stops.
	assertSame(game.findAirline(0).flights.elementAt(0), route.linkedRoutes.elementAt(0));
	assertSame(route, ((FlightRoute) game.findAirline(0).flights.elementAt(0)).linkedRoutes.elementAt(0));
	FlightRoute leg = (FlightRoute) ((FlightRoute) me.flights.elementAt(1)).subRoutes.elementAt(0);
	assertSame(leg, ((FlightRoute) game.findAirline(0).flights.elementAt(0)).linkedRoutes.elementAt(1));
    }

    @Test
    public void test3AboutPageFromTheSystemTab() {
	openTab(4);
	choose(3);
	waitFor("the about page", () -> canvas.screenState == 3);
	press(DOWN);
	waitFor("the page to scroll", () -> ((Integer) get(canvas, "cursor")).intValue() == 1);
	press(RIGHT_SOFT);
	// Opened from the system tab, the about page returns to the game (state 101) and not to the
	// main menu.
	waitFor("the game", () -> canvas.screenState == 101);
	closeMenus();
    }

    @Test
    public void test4MusicAndMessageSpeed() {
	openTab(4);
	choose(2);
	choose(0);
	choose(1);
	closePopup("音乐关");
	assertFalse(game().musicOn);
	// The flag changes at once, but the player's state is polled because it can lag behind.
	waitFor("the music to stop", () -> canvas.midiPlayer.getState() != Player.STARTED);
	choose(0);
	closePopup("音乐开");
	waitFor("the music to play", () -> canvas.midiPlayer.getState() == Player.STARTED);
	press(RIGHT_SOFT);
	choose(1);
	choose(1);
	// with a speed set, news close by themselves
	waitFor("the news", () -> popup() != null && popup().indexOf("信息速度设置为慢") >= 0);
	waitFor("the news to close by itself", () -> popup() == null);
	// The slow speed is stored as 20.
	assertEquals(20, game().messageSpeed);
	closeMenus();
    }

    @Test
    public void test5QuitAsksToSaveThenContinueLoadsIt() {
	GameManager game = game();
	int year = game.year;
	int quarter = game.quarter;
	String name = game.myAirline.name;
	openTab(4);
	choose(4);
	answer("是否保存", true);
	waitForMainMenu();
	// Changing the year after the quit-save shows that continue brings back the saved year.
	game.year = 2000;
	press(FIRE);
	waitForTurn();
	assertEquals(year, game.year);
	assertEquals(quarter, game.quarter);
	assertEquals(name, game.myAirline.name);
	assertEquals(6, game.airlines.size());
    }

    @Test
    public void test6LoadingABrokenSaveEndsTheGame() throws Exception {
	GameManager game = game();
	// the save is cut short in the middle of its cities
	RecordStore store = RecordStore.openRecordStore("AirManager22", false);
	byte[] data = store.getRecord(game.recordIds[0]);
	// The record is rewritten with only its first 200 bytes, so reading fails partway through.
	store.setRecord(game.recordIds[0], data, 0, 200);
	store.closeRecordStore();
	openTab(4);
	choose(1);
	answer("读取存档", true);
	// The failed load's popups are closed until the main menu returns with the game marked
	// finished.
	closePopupsUntil("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
	assertTrue(game.finished);
    }

}
