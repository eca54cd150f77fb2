/*
 * Plays one game from region 0 across turns, in name order with A last, sharing the game and
 * airline set up once. The tests cover moving on the tab bar and map, renting and returning
 * stands, commerce investment, the share market's rules, end-of-turn changes, a shareholders'
 * meeting, handing companies to the computer, a rival's routes and branches. A final check covers
 * the expansion begun in test2. Dates and ledgers are set on the engine to reach events in one
 * turn, and news gathered while ending turns is searched with heard.
 */
package jdev;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Phone.*;
import static org.junit.Assert.*;

/** A running game from the player's base in region 0 (city 0): turns, tasks, shares and rivals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {

    static GameManager game;
    static Company me;

    @BeforeClass
    public static void startGame() {
	newGame(0);
	game = engine();
	me = game.myAirline;
    }

    @Test
    public void test1MovingAround() {
	// The tab index wraps: right from 0 gives 1, and left twice from 1 gives 5.
	press(RIGHT);
	assertEquals(1, game.menuIndex);
	press(LEFT, 2);
	assertEquals(5, game.menuIndex);
	press(RIGHT);
	// Up and down change the region viewed and wrap the same way: down gives 1, up twice gives 5.
	press(DOWN);
	assertEquals(1, game.viewRegion);
	press(UP, 2);
	assertEquals(5, game.viewRegion);
	press(DOWN);
	// Key '1' opens the city map, and down there moves to region tab 1.
	press('1');
	waitFor("the city map", () -> canvas.modeFlags[3]);
	press(DOWN);
	assertEquals(1, canvas.tabIndex);
	press(RIGHT_SOFT);
	waitFor("the map to close", () -> !canvas.modeFlags[3]);
	assertNull(game.currentMenu);
    }

    @Test
    public void test2RentAndReturnStands() {
	int free = game.cities[3].availableStands;
	openTab(1);
	choose(0);
	choose(0);
	pickCity(3);
	enter(free);
	closePopup("需要3个月");
	closePopup(me.name + "开始和" + game.cities[3] + "洽谈租用停机坪的事宜");
	// renting the last free stands starts the airport's expansion
	closePopup(game.cities[3] + "开始了机场扩建工程");
	// The rental takes three months. The city's free stands are gone at once, but the airline
	// holds none until the next turn.
	assertEquals(0, game.cities[3].availableStands);
	assertEquals(0, game.cities[3].stands[me.index]);
	// A second job is refused while the first is under way.
	choose(0);
	closePopup("已经有工作了");
	closeMenus();
	endTurn();
	assertEquals(free, game.cities[3].stands[me.index]);

	openTab(1);
	choose(0);
	choose(4);
	pickCity(3);
	enter(1);
	closePopup("需要3个月");
	closeMenus();
	// Returning a stand takes effect at once, unlike renting.
	assertEquals(free - 1, game.cities[3].stands[me.index]);
    }

    @Test
    public void test3InvestInCommerce() {
	int level = game.cities[3].commerceLevel;
	long cash = me.cash;
	openTab(1);
	choose(1);
	choose(1);
	pickCity(3);
	waitFor("the kind of investment", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	enter(1000);
	closePopup("需要3个月");
	closeMenus();
	// Typing 1000 costs 10,000,000, so each unit is 10,000. The level rises by one only at the
	// next turn.
	assertEquals(cash - 10000000L, me.cash);
	endTurn();
	assertEquals(level + 1, game.cities[3].commerceLevel);
    }

    @Test
    public void test4ShareMarketTradesAndItsRules() {
	Company target = game.findAirline(1);
	// A change rate of 0 keeps the price away from both limits, so the buy goes through.
	target.ledger.changeRate = 0;
	int lots = target.ledger.available;
	openTab(1);
	choose(2);
	waitFor("the share table", () -> canvas.modeFlags[0]);
	press(RIGHT);
	assertEquals(1, canvas.selectedColumn);
	press(DOWN);
	press(FIRE);
	waitFor("the trade menu", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	enter(lots);
	closePopup(game.currentPlayer + "成为" + target.name + "的第一大股东");
	assertEquals(0, target.ledger.available);
	assertEquals(lots, target.ledger.shares[0]);
	// The player's holding now shows in cells[1][9].
	assertEquals(lots + "", canvas.cells[1][9]);
	// selling the same shares in the same quarter is refused
	press(FIRE);
	waitFor("the trade menu", () -> get(canvas, "menuItems") != null);
	press(DOWN);
	press(FIRE);
	enter(1);
	closePopup("每回合不能对同一支股票进行两种操作");
	assertEquals(lots, target.ledger.shares[0]);
	// in a new quarter they sell, back into the free shares
	target.ledger.locks[0] = -1;
	press(FIRE);
	waitFor("the trade menu", () -> get(canvas, "menuItems") != null);
	press(DOWN);
	press(FIRE);
	enter(1);
	waitFor("the sale", () -> target.ledger.shares[0] == lots - 1);
	assertEquals(1, target.ledger.available);
	// a share at its limit-up cannot be bought
	Company other = game.findAirline(2);
	other.ledger.changeRate = 1000;
	press(DOWN);
	press(FIRE);
	waitFor("the trade menu", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	enter(1);
	closePopup("该股票涨停,不能买进");
	// and one at its limit-down cannot be sold
	target.ledger.changeRate = -1000;
	press(UP);
	press(FIRE);
	waitFor("the trade menu", () -> get(canvas, "menuItems") != null);
	press(DOWN);
	press(FIRE);
	enter(1);
	closePopup("该股票跌停,不能卖出");
	press(RIGHT_SOFT);
	waitFor("the table to close", () -> !canvas.modeFlags[0]);
	closeMenus();
    }

    /**
     * Searches the news that the last endTurn collected for the text.
     */
    static boolean heard(String text) {
	for (int i = 0; i < news.size(); i++) {
	    if (((String) news.elementAt(i)).indexOf(text) >= 0) {
		return true;
	    }
	}
	return false;
    }

    @Test
    public void test5EndTurnAdvancesTheWorld() {
	// Setting the last quarter of 1984 makes one turn cross into 1985, which brings the year's
	// news and a new plane.
	game.year = 1984;
	game.quarter = 4;
	int size = game.cities[5].size;
	endTurn();
	assertEquals(1985, game.year);
	assertEquals(1, game.quarter);
	assertTrue(heard("1985年第1季度"));
	assertTrue(heard("天翔开始出售他们的新型飞机天翔T300"));
	// Crossing into the year grows the city by size/100, rounded down, so 250 becomes 252.
	assertEquals(size + size / 100, game.cities[5].size);
	// Each rival must have rented stands away from home or filled a schedule row, which shows it
	// planned during the turn.
	for (int i = 1; i < game.airlines.size(); i++) {
	    Company rival = (Company) game.airlines.elementAt(i);
	    boolean planned = false;
	    for (int c = 0; c < game.cities.length; c++) {
		planned |= game.cities[c] != rival.homeAirport && game.cities[c].stands[rival.index] > 0;
	    }
	    for (int row = 0; row < rival.schedules.length; row++) {
		planned |= rival.schedules[row][0] > 0;
	    }
	    assertTrue(rival.name, planned);
	}
    }

    @Test
    public void test6ShareholdersMeetingHandsOverControl() {
	// This date brings the shareholders' meeting in one turn. The shares bought in test4 make the
	// player's region chairman of airline 1, so the current player then runs two companies.
	game.year = 1988;
	game.quarter = 1;
	endTurn();
	assertTrue(heard("青龙州继续担任青龙航空的董事长"));
	assertTrue(heard("青龙州成为白虎航空的董事长"));
	assertSame(game.currentPlayer, game.findAirline(1).region);
	assertEquals(2, game.currentPlayer.players.size());
    }

    @Test
    public void test7HandCompaniesOverAndBack() {
	Company tiger = game.findAirline(1);
	openTab(1);
	choose(4);
	choose(0);
	choose(1);
	waitFor("the management choice", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	// Fire on the first management choice hands airline 1 to the computer.
	waitFor("the hand-over", () -> tiger.autoPlay);
	// the last company the player runs itself cannot be handed over
	choose(0);
	waitFor("the management choice", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	closePopup("您必须自己操作一个公司");
	assertFalse(me.autoPlay);
	choose(1);
	waitFor("the management choice", () -> get(canvas, "menuItems") != null);
	// Down then fire picks the second choice, which takes the company back.
	press(DOWN);
	press(FIRE);
	waitFor("the company to come back", () -> !tiger.autoPlay);
	choose(1);
	waitFor("the management choice", () -> get(canvas, "menuItems") != null);
	press(FIRE);
	waitFor("the hand-over", () -> tiger.autoPlay);
	closeMenus();
	// the computer now plays it: its turn passes without the player
	endTurn();
	// The player's own airline stays the current one after the computer has played airline 1.
	assertSame(me, game.myAirline);
    }

    @Test
    public void test8RivalsStatusAndRoutes() {
	Company rival = game.findAirline(2);
	// The added route is last, so it is reached as row flights.size() - 1.
	rival.flights.addElement(new FlightRoute(game, rival, "ZQ3901", game.cities[21], game.cities[22], 0, 0, 1, 300));
	openTab(3);
	choose(0);
	choose(2);
	waitFor("the rival's status", () -> canvas.modeFlags[2]);
	assertEquals(rival.name, canvas.popupTitle);
	press(FIRE);
	press(RIGHT_SOFT);
	choose(1);
	choose(2);
	choose(rival.flights.size() - 1);
	waitFor("the route's details", () -> canvas.modeFlags[2]);
	assertEquals("ZQ3901", canvas.rowValues[0]);
	press(FIRE);
	closeMenus();
    }

    @Test
    public void test9OpenAndCloseBranches() {
	openTab(1);
	choose(3);
	choose(0);
	// With no route out, no city is offered for a branch; the route to city 12 added below makes
	// one available.
	closePopup("没有可以开设分公司的城市");
	closeMenus();
	me.flights.addElement(new FlightRoute(game, me, "QL1901", game.cities[0], game.cities[12], 0, 0, 1, 300));
	openTab(1);
	choose(3);
	choose(0);
	choose(0);
	closePopup("需要3个月");
	endTurn();
	assertSame(game.cities[12], me.airports[1]);
	assertEquals(2, me.branchCount);
	// a branch where a route starts cannot close
	FlightRoute route = new FlightRoute(game, me, "QL1902", game.cities[12], game.cities[13], 0, 0, 1, 300);
	me.flights.addElement(route);
	openTab(1);
	choose(3);
	choose(4);
	choose(0);
	closePopup("不能关闭有航线运行的分公司");
	me.flights.removeElement(route);
	openTab(1);
	choose(3);
	choose(4);
	choose(0);
	closePopup("需要3个月");
	// Closing clears the slot and the count at once, while the news of it comes only with the next
	// turn.
	assertNull(me.airports[1]);
	assertEquals(1, me.branchCount);
	endTurn();
	assertTrue(news.toString(), heard(me.name + "关闭了在" + game.cities[12] + "的分公司"));
    }

    @Test
    public void testAExpansionEndsAfterItsFourQuarters() {
	// the expansion that test2 started has run its four quarters
	assertFalse(game.cities[3].expanding);
	assertEquals(0, game.cities[3].expansionCountdown);
    }

}
