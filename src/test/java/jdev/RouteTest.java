/*
 * Plays the player's airline through its fleet and route menus in one game that every test shares,
 * so name order matters. test1 leaves four planes, test2 opens the direct route that test3 checks
 * against and test5 edits, test4 adds the route with stops, test6 closes both, and test7 checks
 * the defaults new routes take. Conditions such as free stands are set straight on the engine
 * before each menu walk, and results are read back from the airline and its cities.
 */
package jdev;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Phone.*;
import static org.junit.Assert.*;

/** Planes and routes of the player's airline, played from its base in region 0 (city 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {

    /**
     * These are set once by startGame and point into the running engine, so changes made through
     * the UI show here.
     */
    static GameManager game;
    static Company me;

    @BeforeClass
    public static void startGame() {
	newGame(0);
	game = engine();
	me = game.myAirline;
    }

    /** Buys count planes of the first model maker 1 has on sale. */
    static int buy(int count) {
	// Rows 0 and then 1 of tab 2 open the model list; selectedSlot is the model it shows, which
	// fire then buys in the number typed.
	openTab(2);
	choose(0);
	choose(1);
	waitFor("the plane list", () -> canvas.modeFlags[2] && canvas.selectedSlot >= 0);
	int model = canvas.selectedSlot;
	press(FIRE);
	enter(count);
	closeMenus();
	return model;
    }

    /** Opens a route of the type (0 direct, 1 with stops) from the base: the map opens. */
    static void openRouteMap(int type) {
	// Tab 0, row 0, then the route type; the final row takes the base as the start and opens the
	// map.
	openTab(0);
	choose(0);
	choose(type);
	choose(0);
    }

    @Test
    public void test1BuyAndSellPlanes() {
	long cash = me.cash;
	int model = buy(5);
	assertEquals(1, game.planeSpecs[model][0]);
	assertTrue(game.planeSpecs[model][6] <= game.year && game.year < game.planeSpecs[model][7]);
	assertEquals(5, me.planes[model]);
	// Each plane costs column 5 times 10000: with a column 5 of 30, five planes cost 1,500,000.
	assertEquals(cash - 5L * game.planeSpecs[model][5] * 10000, me.cash);

	openTab(2);
	choose(1);
	waitFor("the plane list", () -> canvas.modeFlags[2]);
	press(FIRE);
	enter(1);
	closeMenus();
	assertEquals(4, me.planes[model]);
	// A sold plane brings back column 5 times 5000, half its price, which is 150,000 for the 30
	// above.
	assertEquals(cash - 5L * game.planeSpecs[model][5] * 10000 + game.planeSpecs[model][5] * 5000L, me.cash);
    }

    @Test
    public void test2OpenDirectRoute() {
	// Ten stands at the destination keep the route from being refused for lack of them.
	game.cities[5].stands[me.index] = 10;
	long cash = me.cash;
	openRouteMap(0);
	pickCity(5);
	answer("准备开设", true);
	waitFor("the plane list", () -> canvas.modeFlags[2]);
	press(FIRE);
	enter(1);
	enter(2);
	enter(100);
	answer("确认要开设", true);
	closePopup(me.name + "开设了从" + game.cities[0] + "到" + game.cities[5]);
	FlightRoute route = (FlightRoute) me.flights.elementAt(0);
	assertEquals(game.cities[0], route.stops.elementAt(0));
	assertEquals(game.cities[5], route.stops.elementAt(1));
	assertEquals(18, game.cities[0].stands[me.index]);
	// City 5 drops from the 10 set above to 8 once the route opens.
	assertEquals(8, game.cities[5].stands[me.index]);
	assertTrue(me.cash < cash);
	assertEquals(game.cities[0] + "-" + game.cities[5], me.getFlightNames()[0]);
    }

    @Test
    public void test3RouteChecksGiveTheirMessages() {
	// City 3 has no stands, so it is refused. Cities 11 and 12 get some, so the later refusal
	// there comes from the rule of one route between regions and not from stands.
	game.cities[3].stands[me.index] = 0;
	game.cities[11].stands[me.index] = 5;
	game.cities[12].stands[me.index] = 5;
	openRouteMap(0);
	pickCity(3);
	closePopup("没有可用的停机坪");
	pickCity(0);
	closePopup("起点和终点不能是相同城市");
	pickCity(5);
	closePopup("已经有" + game.cities[0] + "到" + game.cities[5] + "的航线了");
	closeMenus();
	// the first route from region 0 to region 1 opens; a second one between them is refused
	me.flights.addElement(new FlightRoute(game, me, "QL9001", game.cities[0], game.cities[11], 0, 0, 1, 300));
	openRouteMap(0);
	pickCity(12);
	closePopup("区域之间只能开设一条航线");
	// This refusal leaves the map open, so it is closed by hand before the menus.
	press(RIGHT_SOFT);
	waitFor("the map to close", () -> !canvas.modeFlags[3]);
	closeMenus();
	// The hand-added route is removed so that only the real route remains for the counts below.
	me.removeFlight((FlightRoute) me.flights.lastElement());
	// a leg longer than every spare plane's range
	game.cities[44].stands[me.index] = 5;
	// The leg length is the distance entry times 100, compared with plane column 4. The loop
	// confirms that every owned model falls short of it.
	int range = game.distances[0][44] * 100;
	for (int i = 0; i < me.planes.length; i++) {
	    if (me.planes[i] > 0) {
		assertTrue(game.planeSpecs[i][4] < range);
	    }
	}
	openRouteMap(0);
	pickCity(44);
	answer("准备开设", true);
	closePopup("没有航程够的飞机");
	closeMenus();
	// None of the refused attempts added a route.
	assertEquals(1, me.flights.size());
    }

    @Test
    public void test4OpenMultiStopRoute() {
	game.cities[7].stands[me.index] = 10;
	game.cities[9].stands[me.index] = 10;
	game.cities[2].stands[me.index] = 10;
	openRouteMap(1);
	pickCity(7);
	pickCity(2);
	press(RIGHT_SOFT); // takes the last stop back
	pickCity(9);
	waitFor("the map", () -> canvas.modeFlags[3]);
	// STAR ends the choice of stops. The question names only the base, 7 and 9, which shows that
	// city 2 was taken back.
	press(STAR);
	answer("准备开设" + game.cities[0] + "-" + game.cities[7] + "-" + game.cities[9] + "的航线", true);
	waitFor("the plane list", () -> canvas.modeFlags[2]);
	press(FIRE);
	enter(1);
	enter(1);
	enter(90);
	answer("确认要开设", true);
	closePopup(me.name + "开设了从" + game.cities[0] + "到" + game.cities[9]);
	FlightRoute route = (FlightRoute) me.flights.elementAt(1);
	assertEquals(3, route.stops.size());
	assertEquals(3, route.subRoutes.size());
	assertEquals(9, game.cities[7].stands[me.index]);
	// City 7, a middle stop, loses one stand, while city 2, taken back, keeps all ten.
	assertEquals(10, game.cities[2].stands[me.index]);
	// the whole route's figures are its legs' sums of this period, not added to the last ones
	route.calculate();
	// Calling calculate twice tests that the totals are reset. If they added up, the route would
	// hold twice its legs' sum.
	route.calculate();
	int passengers = 0;
	for (int i = 0; i < route.subRoutes.size(); i++) {
	    passengers += ((FlightRoute) route.subRoutes.elementAt(i)).passengers;
	}
	assertTrue(passengers > 0);
	assertEquals(passengers, route.passengers);
    }

    @Test
    public void test5RouteDetailsAndEditing() {
	FlightRoute direct = (FlightRoute) me.flights.elementAt(0);
	openTab(0);
	choose(1);
	choose(0);
	waitFor("the route's details", () -> canvas.modeFlags[2]);
	assertEquals(direct.code, canvas.rowValues[0]);
	press(FIRE);
	waitFor("the plane list", () -> canvas.modeFlags[2] && canvas.selectedSlot >= 0);
	press(FIRE);
	// The five inputs fill, in order, plane count, frequency, discount, service and advertising,
	// as the asserts below show.
	enter(2);
	enter(5);
	enter(120);
	enter(60);
	enter(30);
	answer("是否修改", true);
	assertEquals(2, direct.planeCount);
	assertEquals(5, direct.frequency);
	assertEquals(120, direct.discount);
	assertEquals(60, direct.serviceLevel);
	assertEquals(30, direct.adLevel);
	// City 5 falls from 8 to 5 stands with this edit.
	assertEquals(5, game.cities[5].stands[me.index]);

	// one leg of the multi-stop route; not confirming keeps it
	FlightRoute route = (FlightRoute) me.flights.elementAt(1);
	FlightRoute leg = (FlightRoute) route.subRoutes.elementAt(2);
	short discount = leg.discount;
	press(RIGHT_SOFT);
	choose(1);
	choose(1);
	choose(3);
	waitFor("the leg's details", () -> canvas.modeFlags[2]);
	assertEquals(leg.toString(), canvas.popupTitle);
	press(FIRE);
	enter(150);
	enter(10);
	enter(10);
	// Answering no leaves the leg's discount as it was, although 150 was typed.
	answer("是否修改", false);
	assertEquals(discount, leg.discount);
	closeMenus();
    }

    @Test
    public void test6CloseRoute() {
	FlightRoute route = (FlightRoute) me.flights.elementAt(0);
	int spare = me.planes[route.planeModel];
	// a rival flies the same route and one leg of the route with stops
	Company rival = game.findAirline(1);
	// Routes built on the rival link themselves on construction: one over the same cities to the
	// player's direct route, one over a leg to that leg.
	FlightRoute same = new FlightRoute(game, rival, "BH2901", game.cities[0], game.cities[5], 0, 0, 1, 300);
	FlightRoute leg = new FlightRoute(game, rival, "BH2902", game.cities[0], game.cities[7], 0, 0, 1, 300);
	assertSame(route, same.linkedRoutes.elementAt(0));
	assertEquals(1, leg.linkedRoutes.size());
	openTab(0);
	choose(2);
	choose(0);
	answer("是否要关闭" + route, true);
	assertEquals(1, me.flights.size());
	// Closing returns the route's two planes to the spare count, gives city 5 its 10 stands back
	// and unlinks the rival's route.
	assertEquals(spare + 2, me.planes[route.planeModel]);
	assertEquals(10, game.cities[5].stands[me.index]);
	assertEquals(0, same.linkedRoutes.size());
	openTab(0);
	choose(2);
	choose(0);
	answer("是否要关闭", true);
	assertEquals(0, me.flights.size());
	assertEquals(0, leg.linkedRoutes.size());
	closeMenus();
    }

    @Test
    public void test7DefaultServiceAndAdvertising() {
	openTab(0);
	choose(3);
	enter(70);
	choose(4);
	enter(40);
	closeMenus();
	// A route built after the defaults change takes 70 and 40, although neither is passed in.
	FlightRoute route = new FlightRoute(game, me, "QL9002", game.cities[0], game.cities[5], 0, 0, 1, 300);
	assertEquals(70, route.serviceLevel);
	assertEquals(40, route.adLevel);
    }

}
