/*
 * Walks the main menu from a cold start on the one emulator that all tests share. Name-ascending
 * order makes each test begin where the previous one stopped: test1 boots, tests 2 and 3 open and
 * leave the help and about pages, and test4 starts a game from the menu. Each step waits on canvas
 * fields read by reflection rather than sleeping.
 */
package jdev;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Phone.*;
import static org.junit.Assert.*;

/** The main menu's jobs, from the start of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * The menu counts as ready only once its item array exists, not as soon as the state reads
     * 100.
     */
    static void waitForMainMenu() {
	waitFor("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
    }

    @Test
    public void test1StartShowsLoadingTitleAndMainMenu() {
	boot();
	assertEquals(0, canvas.screenState);
	// The countdown is checked to be above 7 first, so that the fire press below is what brings it
	// down to 7 or less.
	int countdown = ((Integer) get(canvas, "tick")).intValue();
	assertTrue(countdown > 7);
	display().keyPressed(FIRE);
	display().keyReleased(FIRE);
	waitFor("the countdown to shorten", () -> ((Integer) get(canvas, "tick")).intValue() <= 7);
	waitFor("the title", () -> canvas.screenState == 1);
	waitForMainMenu();
	String[] items = (String[]) get(canvas, "menuItems");
	assertEquals("新游戏", items[1]);
	// the title background is under the menu
	assertEquals(0x183a5c, screen().getRGB(10, 10) & 0xffffff);
    }

    @Test
    public void test2HelpPageScrollsAndGoesBack() {
	waitForMainMenu();
	press(DOWN, 2);
	press(FIRE);
	waitFor("the help page", () -> canvas.screenState == 2);
	press(DOWN);
	waitFor("the page to scroll", () -> ((Integer) get(canvas, "cursor")).intValue() == 1);
	press(UP);
	waitFor("the page to scroll back", () -> ((Integer) get(canvas, "cursor")).intValue() == 0);
	press(RIGHT_SOFT);
	waitForMainMenu();
    }

    @Test
    public void test3AboutPageScrollsAndGoesBack() {
	waitForMainMenu();
	press(UP, 2);
	press(FIRE);
	waitFor("the about page", () -> canvas.screenState == 3);
	press(DOWN);
	waitFor("the page to scroll", () -> ((Integer) get(canvas, "cursor")).intValue() == 1);
	press(RIGHT_SOFT);
	waitForMainMenu();
    }

    @Test
    public void test4NewGameFoundsSixAirlinesAndOpensThePlayersTurn() {
	newGame(1);
	GameManager game = engine();
	assertEquals(6, game.airlines.size());
	assertEquals(11, game.myAirline.homeAirport.nameIndex);
	assertSame(game.currentPlayer, game.myAirline.region);
	assertEquals(1, game.currentPlayer.index);
	// Airline i has its home airport in region i and answers to player i.
	for (int i = 0; i < 6; i++) {
	    Company airline = (Company) game.airlines.elementAt(i);
	    assertEquals(i, airline.homeAirport.region);
	    assertSame(game.players.elementAt(i), airline.region);
	}
	assertEquals(1, game.viewRegion);
    }

}
