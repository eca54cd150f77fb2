/*
 * Runs an airline-management game on MIDP: it holds the cities, the 52 by 52 distance table, the
 * plane models, the airlines (Company) and the six regions (Region), turns key presses into map or
 * menu actions, draws the map, advances the calendar one quarter per tick and saves and loads
 * games through a RecordStore. The constructor loads the static resources first. Then startNewGame
 * or loadGame must fill cities, airlines, players, myAirline and currentPlayer before updateTick,
 * render or onKey can run. Keys enter through onKey, which hands them either to the open Menu or
 * to handleKey. A finished menu selection comes back through handleMenuAction, which often builds
 * a child Menu with addMenu whose action number routes the next selection to another case of the
 * same switch. Record 1 of the store holds settings, including the record ids of the save slots
 * kept in recordIds.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameManager {

	private static final byte[][] ROUTE_DIRS = {
		{0, 1}, {1, 0}, {0, -1}, {-1, 0}
	};

	/**
	 * Event table rows from host resource 3. advanceTurn reads seven fields per row: message,
	 * year, quarter, city, type, effect and duration.
	 */
	Vector events;
	/**
	 * Set while loadGame or readSettings touch the record store. render draws nothing while it is
	 * set, and updateTick clears it after running the host's transitions.
	 */
	private boolean busy;
	/**
	 * Set after a successful load. The next updateTick clears it and uses it once to hand
	 * myAirline.index to the current region.
	 */
	public boolean loaded;
	/**
	 * Once true, updateTick returns immediately and advanceTurn stops updating the remaining
	 * airlines.
	 */
	boolean finished;
	boolean musicOn = true;
	/**
	 * Redraw bitmask read by render. Bits 0x3 request a full map draw, and bit 0x4 makes render
	 * clear the mask afterwards; 127 sets all three.
	 */
	protected byte dirty;
	/**
	 * Chosen in menu 13 from 0, 20, 10 or 5, and kept in the settings record.
	 */
	public byte messageSpeed = 0;
	/**
	 * Region whose map frame render draws, kept in 0 to 5 by the up and down keys in handleKey.
	 */
	public byte viewRegion;
	public Airport[] cities;
	/**
	 * Indexed on both axes by Airport.nameIndex, with zeros on the diagonal. travelTime scales
	 * entries by 28, while maxLegDistance and the route wizard scale them by 100.
	 */
	public short[][] distances;
	protected GameCanvas host;
	/**
	 * Map frames loaded from host resource 5. render picks the frame by viewRegion.
	 */
	public Vector mapSprites;
	/**
	 * One row per plane model. Column 0 is compared against a maker type and indexes host string
	 * 11. Column 4 must reach a route's longest leg, column 5 is the unit price compared against
	 * cash / 10000, and columns 6 and 7 bound the years the model is on sale (start inclusive, end
	 * exclusive).
	 */
	public short[][] planeSpecs;
	/**
	 * Companies in creation order. findAirline matches on Company.index rather than on position.
	 */
	public Vector airlines;
	/**
	 * Region objects, six after startNewGame or loadGame, advanced each tick by updateTick.
	 */
	public Vector players;
	/**
	 * The open menu. While it is null, onKey sends keys to handleKey and render draws the tab card
	 * instead of a menu.
	 */
	Menu currentMenu;
	/**
	 * Selected top-level tab, 0 to 5. The select key opens menus[menuIndex + 1], except tab 5, and
	 * render draws cursor frame 5 + menuIndex.
	 */
	int menuIndex;
	/**
	 * Menu tree rebuilt by parseMenus, indexed by the id column of the menu script.
	 */
	Menu[] menus;
	/**
	 * updateTick increments element 0 on each tick that is not finished.
	 */
	protected int[] tickCounters;
	private Random random;
	public int quarter;
	/**
	 * RecordStore ids of the save slots, where -1 means the slot has no record yet. Persisted by
	 * writeSettings after record 1.
	 */
	int[] recordIds;
	/**
	 * byte[4] entries {city, type, effect, turns remaining} that advanceTurn adds and counts down.
	 */
	public Vector activeEvents;
	private String recordStoreName = "AirManager22";
	/**
	 * Region of the human player. advanceTurn declares victory when every airline belongs to it.
	 */
	public Region currentPlayer;
	/**
	 * Company the player currently operates. Most menu actions act on it and report through its
	 * index.
	 */
	public Company myAirline;
	/**
	 * Option chosen in menu 10, kept so that the follow-up menu 14 can pass it to assignTask.
	 */
	public byte pendingType;
	public int year;
	public byte level;

	/**
	 * Loads the resources that do not depend on a game: map frames, plane models and the event
	 * table. Cities and airlines stay empty until startNewGame or loadGame.
	 */
	public GameManager(GameCanvas host) {
		// A full redraw mask, so the first render draws everything.
		dirty = 127;
		tickCounters = new int[3];
		random = new Random();
		finished = false;
		busy = false;
		// Four save slots, all empty until readSettings restores them from record 1.
		recordIds = new int[]{-1, -1, -1, -1};
		loaded = false;
		level = 3;
		menuIndex = 0;
		events = null;
		menus = null;
		this.distances = new short[][]{{0, 11, 12, 38, 29, 7, 18, 9, 22, 9, 23, 92, 93, 84, 68, 78, 81, 89, 99, 86, 91, 119,
				120, 114, 79, 105, 99, 114, 120, 78, 70, 76, 73, 81, 75, 100, 102, 97, 96, 97, 84, 88, 96, 119, 71, 64,
				48, 43, 45, 50, 34, 53},
				{11, 0, 20, 45, 33, 17, 21, 14, 21, 10, 34, 81, 82, 74, 58, 67, 70, 78, 88, 76, 81, 110, 111, 106, 81,
				101, 95, 106, 110, 89, 80, 87, 84, 92, 86, 110, 115, 86, 85, 87, 76, 80, 90, 109, 80, 70, 54, 49, 51,
				56, 40, 59},
				{12, 20, 0, 25, 17, 8, 29, 21, 34, 21, 17, 96, 96, 88, 72, 83, 86, 93, 101, 86, 93, 130, 132, 126, 89,
				117, 111, 126, 128, 73, 60, 71, 69, 74, 68, 99, 104, 99, 97, 96, 83, 87, 94, 115, 69, 62, 46, 41, 43,
				48, 32, 51},
				{38, 45, 25, 0, 14, 32, 53, 45, 59, 46, 24, 109, 107, 99, 84, 96, 101, 105, 109, 91, 100, 153, 155, 151,
				108, 141, 136, 150, 155, 62, 39, 60, 62, 61, 54, 94, 99, 108, 103, 100, 83, 73, 75, 108, 71, 66, 56, 42,
				48, 39, 29, 48},
				{29, 33, 17, 14, 0, 25, 46, 37, 50, 37, 26, 95, 94, 86, 71, 83, 87, 92, 97, 79, 88, 139, 141, 137, 106,
				133, 127, 136, 142, 75, 54, 73, 73, 74, 67, 105, 110, 96, 91, 89, 72, 67, 69, 102, 60, 55, 45, 30, 37,
				29, 17, 37},
				{7, 17, 8, 32, 25, 0, 21, 13, 27, 15, 16, 98, 98, 90, 74, 84, 87, 94, 104, 90, 96, 125, 127, 120, 81,
				109, 104, 121, 127, 72, 64, 70, 68, 74, 69, 96, 101, 102, 101, 102, 89, 93, 96, 124, 74, 67, 51, 44, 48,
				53, 37, 56},
				{18, 21, 29, 53, 46, 21, 0, 9, 8, 12, 32, 96, 97, 90, 75, 82, 84, 93, 105, 95, 99, 108, 109, 101, 62,
				88, 83, 104, 110, 77, 79, 75, 71, 82, 78, 93, 99, 103, 105, 106, 96, 104, 113, 132, 84, 77, 61, 59, 60,
				68, 70, 52},
				{9, 14, 21, 45, 37, 13, 9, 0, 14, 5, 26, 94, 95, 87, 72, 80, 83, 91, 102, 91, 95, 114, 115, 108, 71, 97,
				91, 109, 115, 77, 74, 75, 72, 81, 76, 97, 102, 100, 102, 103, 93, 101, 110, 129, 81, 74, 58, 56, 57, 65,
				67, 49},
				{22, 21, 34, 59, 50, 27, 8, 14, 0, 13, 40, 89, 90, 83, 69, 75, 77, 86, 98, 90, 93, 100, 101, 94, 61, 83,
				77, 96, 102, 85, 87, 83, 79, 90, 86, 99, 104, 96, 98, 99, 89, 97, 106, 125, 77, 70, 54, 52, 53, 61, 63,
				45},
				{9, 10, 21, 46, 37, 15, 12, 5, 13, 0, 30, 89, 90, 81, 66, 75, 77, 86, 96, 85, 90, 110, 112, 105, 73, 96,
				90, 106, 112, 82, 78, 80, 77, 86, 81, 102, 107, 94, 95, 97, 87, 95, 104, 123, 75, 68, 52, 50, 51, 59,
				61, 43},
				{23, 34, 17, 24, 26, 16, 32, 26, 40, 30, 0, 113, 113, 104, 88, 99, 103, 110, 118, 102, 110, 140, 141,
				134, 84, 118, 113, 135, 140, 56, 48, 54, 53, 58, 52, 83, 89, 130, 125, 122, 105, 95, 97, 130, 93, 88,
				78, 64, 70, 61, 51, 70},
				{92, 81, 96, 109, 95, 98, 96, 94, 89, 89, 113, 0, 3, 9, 25, 14, 11, 4, 11, 24, 14, 56, 59, 64, 116, 88,
				86, 57, 52, 169, 145, 167, 165, 169, 162, 182, 188, 10, 18, 23, 35, 59, 69, 50, 41, 44, 52, 67, 60, 72,
				80, 63},
				{93, 82, 96, 107, 94, 98, 97, 95, 90, 90, 113, 3, 0, 9, 25, 15, 13, 4, 8, 21, 11, 58, 62, 66, 120, 91,
				90, 60, 55, 169, 143, 167, 166, 168, 161, 186, 190, 7, 15, 20, 32, 56, 66, 47, 38, 41, 49, 64, 57, 69,
				77, 60},
				{84, 74, 88, 99, 86, 90, 90, 87, 83, 81, 104, 9, 9, 0, 16, 8, 9, 6, 15, 18, 12, 64, 67, 71, 118, 93, 91,
				65, 62, 160, 136, 158, 157, 160, 153, 181, 186, 10, 18, 23, 35, 59, 69, 50, 32, 35, 43, 58, 51, 63, 71,
				54},
				{68, 58, 72, 84, 71, 74, 75, 72, 69, 66, 88, 25, 25, 16, 0, 12, 16, 21, 30, 22, 24, 75, 78, 80, 113, 98,
				94, 75, 71, 144, 123, 142, 141, 145, 138, 168, 173, 28, 29, 32, 29, 52, 65, 61, 26, 25, 28, 44, 37, 51,
				56, 42},
				{78, 67, 83, 96, 83, 84, 82, 80, 75, 75, 99, 14, 15, 8, 12, 0, 4, 11, 22, 24, 19, 63, 66, 69, 111, 89,
				87, 63, 58, 155, 135, 153, 151, 156, 150, 173, 178, 21, 25, 29, 34, 58, 70, 59, 35, 35, 40, 56, 49, 62,
				68, 53},
				{81, 70, 86, 101, 87, 87, 84, 83, 77, 77, 103, 11, 13, 9, 16, 4, 0, 9, 21, 26, 20, 59, 62, 65, 109, 86,
				83, 59, 55, 159, 139, 157, 154, 160, 154, 173, 179, 20, 25, 30, 35, 61, 73, 59, 36, 37, 41, 57, 50, 63,
				69, 54},
				{89, 78, 93, 105, 92, 94, 93, 91, 86, 86, 110, 4, 4, 6, 21, 11, 9, 0, 12, 22, 13, 58, 62, 66, 116, 89,
				88, 60, 57, 166, 142, 164, 162, 166, 159, 182, 187, 11, 18, 23, 35, 59, 69, 50, 38, 40, 48, 63, 56, 68,
				76, 59},
				{99, 88, 101, 109, 97, 104, 150, 102, 98, 96, 118, 11, 8, 15, 30, 22, 21, 12, 0, 19, 9, 61, 65, 71, 127,
				96, 96, 64, 67, 172, 142, 170, 170, 169, 162, 193, 194, 2, 9, 14, 26, 50, 60, 41, 29, 31, 39, 54, 47,
				59, 67, 50},
				{86, 76, 86, 91, 79, 90, 95, 91, 90, 85, 102, 24, 21, 18, 22, 24, 26, 22, 19, 0, 11, 79, 83, 87, 134,
				111, 109, 81, 84, 153, 123, 151, 152, 150, 143, 184, 185, 18, 12, 11, 11, 36, 47, 38, 20, 25, 39, 50,
				44, 52, 63, 43},
				{91, 81, 93, 100, 88, 96, 99, 95, 93, 90, 110, 14, 11, 12, 24, 19, 20, 13, 9, 9, 0, 69, 72, 77, 129,
				102, 101, 71, 74, 163, 134, 161, 161, 160, 153, 192, 193, 8, 6, 10, 21, 45, 55, 39, 30, 34, 46, 59, 53,
				62, 72, 53},
				{119, 110, 130, 153, 139, 125, 108, 114, 100, 110, 140, 56, 58, 64, 75, 63, 59, 58, 61, 79, 69, 0, 3,
				11, 80, 39, 41, 5, 6, 160, 187, 186, 155, 167, 171, 133, 134, 61, 70, 75, 90, 112, 119, 88, 97, 98, 102,
				117, 111, 125, 127, 117},
				{120, 111, 132, 155, 141, 127, 109, 115, 101, 112, 141, 59, 62, 67, 78, 66, 62, 62, 65, 83, 72, 3, 0, 9,
				78, 37, 39, 6, 7, 157, 186, 155, 153, 164, 169, 130, 131, 64, 73, 78, 93, 109, 117, 85, 94, 95, 99, 114,
				108, 122, 124, 114},
				{114, 106, 126, 151, 137, 120, 101, 108, 94, 105, 134, 64, 66, 71, 80, 69, 65, 66, 71, 87, 77, 11, 9, 0,
				69, 28, 30, 7, 8, 149, 177, 148, 144, 156, 160, 123, 124, 71, 80, 85, 100, 122, 129, 98, 107, 108, 112,
				127, 121, 135, 137, 127},
				{79, 81, 89, 108, 106, 81, 62, 71, 61, 73, 84, 116, 120, 118, 113, 110, 109, 116, 127, 134, 129, 80, 78,
				69, 0, 41, 38, 75, 76, 81, 109, 82, 76, 89, 92, 66, 67, 126, 134, 139, 142, 162, 173, 165, 135, 129,
				116, 119, 119, 129, 113, 129},
				{105, 101, 117, 141, 133, 109, 88, 97, 83, 96, 118, 88, 91, 93, 98, 89, 86, 89, 96, 111, 102, 39, 37,
				28, 41, 0, 6, 35, 36, 121, 151, 123, 116, 128, 132, 97, 98, 96, 105, 110, 122, 147, 156, 127, 124, 122,
				117, 129, 124, 140, 132, 134},
				{99, 95, 111, 136, 127, 104, 83, 91, 77, 90, 113, 86, 90, 91, 94, 87, 83, 88, 96, 109, 101, 41, 39, 30,
				38, 6, 0, 36, 37, 119, 147, 120, 114, 127, 130, 98, 99, 95, 104, 109, 121, 146, 155, 126, 123, 121, 116,
				128, 123, 139, 131, 133},
				{114, 106, 126, 150, 136, 121, 104, 109, 96, 106, 135, 57, 60, 65, 75, 63, 59, 60, 64, 81, 71, 5, 6, 7,
				75, 35, 36, 0, 3, 155, 182, 153, 150, 163, 166, 130, 132, 170, 165, 161, 144, 126, 121, 153, 133, 129,
				118, 104, 110, 101, 91, 110},
				{104, 96, 116, 140, 126, 111, 94, 99, 86, 96, 125, 67, 70, 75, 85, 73, 69, 70, 67, 84, 74, 6, 7, 8, 76,
				36, 37, 3, 0, 145, 172, 143, 140, 153, 156, 120, 122, 160, 155, 151, 134, 116, 111, 143, 123, 119, 108,
				94, 100, 91, 81, 100},
				{78, 89, 73, 62, 75, 72, 77, 77, 85, 82, 56, 169, 168, 160, 144, 155, 159, 166, 172, 153, 163, 160, 157,
				149, 81, 121, 119, 155, 145, 0, 33, 2, 6, 8, 12, 32, 30, 170, 165, 161, 144, 126, 121, 153, 133, 129,
				118, 104, 110, 101, 91, 110},
				{70, 80, 60, 39, 54, 64, 79, 74, 87, 78, 48, 145, 143, 136, 123, 135, 139, 142, 142, 123, 134, 187, 186,
				177, 109, 151, 147, 182, 172, 33, 0, 15, 36, 27, 21, 63, 62, 142, 138, 133, 116, 98, 93, 125, 105, 101,
				90, 76, 82, 73, 63, 82},
				{76, 87, 71, 60, 73, 70, 75, 75, 85, 80, 54, 167, 166, 158, 142, 153, 157, 164, 170, 151, 161, 158, 155,
				147, 79, 119, 117, 153, 143, 2, 15, 0, 6, 8, 12, 32, 30, 167, 163, 159, 142, 124, 119, 151, 131, 127,
				116, 102, 108, 99, 89, 108},
				{73, 84, 69, 62, 73, 68, 71, 72, 79, 77, 53, 165, 166, 157, 141, 151, 154, 162, 172, 152, 161, 155, 153,
				144, 76, 116, 114, 150, 140, 6, 36, 6, 0, 14, 16, 32, 30, 168, 164, 157, 140, 122, 117, 149, 129, 125,
				114, 100, 106, 97, 87, 106},
				{81, 92, 74, 61, 74, 74, 82, 81, 90, 86, 58, 169, 168, 160, 145, 156, 160, 166, 169, 150, 160, 167, 164,
				156, 89, 128, 127, 163, 153, 8, 27, 8, 14, 0, 7, 36, 35, 168, 161, 157, 139, 123, 116, 148, 130, 126,
				115, 101, 105, 96, 88, 107},
				{75, 86, 68, 54, 67, 69, 78, 76, 86, 81, 52, 162, 161, 153, 138, 150, 154, 159, 162, 143, 153, 171, 169,
				160, 92, 132, 130, 166, 156, 12, 21, 12, 16, 7, 0, 43, 43, 167, 160, 156, 138, 121, 114, 146, 128, 124,
				113, 99, 103, 94, 86, 105},
				{100, 110, 99, 94, 105, 96, 93, 97, 99, 102, 83, 182, 186, 181, 168, 173, 173, 182, 193, 184, 192, 133,
				130, 123, 66, 97, 98, 130, 120, 32, 63, 32, 32, 36, 43, 0, 4, 192, 125, 181, 164, 146, 141, 173, 153,
				149, 138, 124, 130, 121, 111, 130},
				{102, 115, 104, 99, 110, 101, 99, 102, 104, 107, 89, 188, 190, 186, 173, 178, 179, 187, 194, 185, 193,
				134, 131, 124, 67, 98, 99, 132, 122, 30, 62, 30, 30, 35, 43, 4, 0, 190, 123, 179, 162, 144, 139, 171,
				151, 147, 136, 122, 128, 119, 109, 128},
				{97, 86, 99, 108, 96, 102, 103, 100, 96, 94, 130, 10, 7, 10, 28, 21, 20, 11, 2, 18, 8, 61, 64, 71, 126,
				96, 95, 170, 160, 170, 142, 167, 168, 168, 167, 192, 190, 0, 9, 14, 29, 51, 61, 40, 38, 42, 53, 67, 60,
				70, 80, 61},
				{96, 85, 97, 103, 91, 101, 105, 102, 98, 95, 125, 18, 15, 18, 29, 25, 25, 18, 9, 12, 6, 70, 73, 80, 134,
				105, 104, 165, 155, 165, 138, 163, 164, 161, 160, 125, 123, 9, 0, 5, 24, 46, 56, 35, 33, 32, 48, 62, 55,
				65, 76, 56},
				{97, 87, 96, 100, 89, 102, 106, 103, 99, 97, 122, 23, 20, 23, 32, 29, 30, 23, 14, 11, 10, 75, 78, 85,
				139, 110, 109, 161, 151, 161, 133, 159, 157, 157, 156, 181, 179, 14, 5, 0, 19, 41, 51, 30, 28, 29, 43,
				57, 50, 60, 74, 51},
				{84, 76, 83, 83, 72, 89, 96, 93, 89, 87, 105, 35, 32, 35, 29, 34, 35, 35, 26, 11, 21, 90, 93, 100, 142,
				122, 121, 144, 134, 144, 116, 142, 140, 139, 138, 164, 162, 29, 24, 19, 0, 25, 36, 36, 11, 13, 26, 40,
				33, 43, 57, 34},
				{88, 80, 87, 73, 67, 93, 104, 101, 97, 95, 95, 59, 56, 59, 52, 58, 61, 59, 50, 36, 45, 112, 109, 122,
				162, 147, 146, 126, 116, 126, 98, 124, 122, 123, 121, 146, 144, 51, 46, 41, 25, 0, 12, 35, 27, 27, 17,
				31, 24, 34, 55, 25},
				{96, 90, 94, 75, 69, 96, 113, 110, 106, 104, 97, 69, 66, 69, 65, 70, 73, 69, 60, 47, 55, 119, 117, 129,
				173, 156, 155, 121, 111, 121, 93, 119, 117, 116, 114, 141, 139, 61, 56, 51, 36, 12, 0, 35, 40, 40, 58,
				55, 55, 46, 62, 44},
				{119, 109, 115, 108, 102, 124, 132, 129, 125, 123, 130, 50, 47, 50, 61, 59, 59, 50, 41, 38, 39, 88, 85,
				98, 165, 127, 126, 153, 143, 153, 125, 151, 149, 148, 146, 173, 171, 40, 35, 30, 36, 35, 35, 0, 48, 48,
				72, 77, 74, 72, 89, 67},
				{71, 80, 69, 71, 60, 74, 84, 81, 77, 75, 93, 41, 38, 32, 26, 35, 36, 38, 29, 20, 30, 97, 94, 107, 135,
				124, 123, 133, 123, 133, 105, 131, 129, 130, 128, 153, 151, 38, 33, 28, 11, 27, 40, 48, 0, 39, 23, 31,
				26, 32, 39, 24},
				{64, 70, 62, 66, 55, 67, 77, 74, 70, 68, 88, 44, 41, 35, 25, 35, 37, 40, 31, 25, 34, 98, 95, 108, 129,
				122, 121, 129, 119, 129, 101, 127, 125, 126, 124, 149, 147, 42, 32, 29, 13, 27, 40, 48, 7, 0, 16, 25,
				20, 26, 33, 18},
				{48, 54, 46, 56, 45, 51, 61, 58, 54, 52, 78, 52, 49, 43, 28, 40, 41, 48, 39, 39, 46, 102, 99, 112, 116,
				117, 116, 118, 108, 118, 90, 116, 114, 115, 113, 138, 136, 53, 48, 43, 26, 17, 58, 72, 7, 16, 0, 16, 9,
				25, 28, 18},
				{43, 49, 41, 42, 30, 44, 59, 56, 52, 50, 64, 67, 64, 58, 44, 56, 57, 63, 54, 50, 59, 117, 114, 127, 119,
				129, 128, 104, 94, 104, 76, 102, 100, 101, 99, 124, 122, 67, 62, 57, 40, 31, 55, 77, 23, 25, 16, 0, 7,
				11, 13, 11},
				{45, 51, 43, 48, 37, 48, 60, 57, 53, 51, 70, 60, 57, 51, 37, 49, 50, 56, 47, 44, 53, 111, 108, 121, 119,
				124, 123, 110, 100, 110, 82, 108, 106, 105, 103, 130, 128, 60, 55, 50, 33, 24, 55, 55, 26, 20, 9, 7, 0,
				16, 20, 11},
				{50, 56, 48, 39, 29, 53, 68, 65, 61, 59, 61, 72, 69, 63, 51, 62, 63, 68, 59, 52, 62, 125, 122, 135, 129,
				140, 139, 101, 91, 101, 73, 99, 97, 96, 94, 121, 119, 70, 65, 60, 43, 34, 46, 74, 32, 26, 25, 11, 16, 0,
				17, 9},
				{34, 40, 32, 29, 17, 37, 70, 67, 63, 61, 51, 80, 77, 71, 56, 68, 69, 76, 67, 63, 72, 127, 124, 137, 113,
				132, 131, 91, 81, 91, 63, 89, 87, 88, 86, 111, 109, 80, 76, 74, 57, 55, 62, 89, 39, 33, 28, 13, 20, 17,
				0, 22},
				{53, 59, 51, 48, 37, 56, 52, 49, 45, 43, 70, 63, 60, 54, 42, 53, 54, 59, 50, 43, 53, 117, 114, 127, 129,
				134, 133, 110, 100, 110, 82, 108, 106, 107, 105, 130, 128, 61, 56, 51, 34, 25, 44, 67, 24, 18, 18, 11,
				11, 9, 22, 0}};
		// Element 1 of planeData below is an int[] whose length gives the column count. The vector
		// holds size() / 2 - 1 rows, the same row count used for the event and region tables.
		airlines = new Vector();
		players = new Vector();
		// All 52 entries stay null until startNewGame or loadGame fills them.
		cities = new Airport[52];
		mapSprites = new Vector();
		this.host = host;
		this.host.loadFrames(5, mapSprites, true);
		// Reseeding from the clock makes event rolls and random home cities differ between runs.
		random.setSeed(System.currentTimeMillis());
		Vector planeData = new Vector();
		this.host.loadRecords(0, planeData);
		events = new Vector();
		this.host.loadRecords(3, events);
		activeEvents = new Vector();
		int[] columns = (int[]) planeData.elementAt(1);
		planeSpecs = new short[planeData.size() / 2 - 1][columns.length];
		for (int row = 0; row < planeData.size() / 2 - 1; row++) {
			for (int column = 0; column < columns.length; column++) {
				// Values are narrowed to short, so each model field has to fit in 16 bits.
				planeSpecs[row][column] = (short) GameCanvas.readField(planeData, row, column, 0, null, false);
			}
		}
	}

	/**
	 * Adds Airport.distanceTo for each pair of consecutive stops, multiplied by 9000 and divided
	 * by 10. For two legs of 20 and 15 the cost is 18000 + 13500 = 31500, which the route wizard
	 * shows as cost / 10000. A vector with fewer than two stops costs 0.
	 */
	public static long routeCost(Vector points) {
		long cost = 0L;
		for (int index = 0; index < points.size() - 1; index++) {
			cost += ((Airport) points.elementAt(index)).distanceTo((Airport) points.elementAt(index + 1)) * 9000 / 10;
		}
		return cost;
	}

	/**
	 * Uses only the first two stops, so the vector needs at least two elements. It measures with
	 * Airport.distanceTo, not with the distances table.
	 */
	public static int firstLegTime(Vector waypoints) {
		Airport start = (Airport) waypoints.elementAt(0);
		Airport end = (Airport) waypoints.elementAt(1);
		return start.distanceTo(end);
	}

	/**
	 * Looks up the table entry and multiplies it by 28. An entry of 11 gives 308. The route wizard
	 * uses this value as the fare base.
	 */
	public final int travelTime(Airport from, Airport to) {
		return distances[from.nameIndex][to.nameIndex] * 28;
	}

	/**
	 * Uses only the first and last stops, so intermediate stops do not change the result. The
	 * route needs at least one element.
	 */
	public final int routeTime(Vector route) {
		Airport begin = (Airport) route.elementAt(0);
		Airport finish = (Airport) route.elementAt(route.size() - 1);
		return distances[begin.nameIndex][finish.nameIndex] * 28;
	}

	/**
	 * Builds a flag-0 child menu in which every entry carries the same action and the per-index
	 * value from each array, or -1 when an array is null. It is attached to parent under slot
	 * child, so the next selection in it re-enters handleMenuAction with that action as the menu
	 * number.
	 */
	private Menu addMenu(Menu parent, int child, String[] items, int action,
						 int[] values1, int[] values2, int[] values3) {
		Menu menu = new Menu(items, this, (byte) 0);
		for (int index = 0; index < items.length; index++) {
			menu.setItem(index, action,
					values1 == null ? -1 : values1[index],
					values2 == null ? -1 : values2[index],
					values3 == null ? -1 : values3[index]);
		}
		parent.addChild(child, menu);
		return menu;
	}

	/**
	 * Reads the menu script. The first line is "M,count". Each block starts with a header
	 * "id,itemCount,parentId,childSlot,flag" and is followed by itemCount lines
	 * "label,type,a,b,c". For example, header "3,2,0,1,0" makes menus[3] with two items as child 1
	 * of menus[0], and the next header is three lines down. A parent must appear before its
	 * children. A negative parentId makes that menu the current one.
	 */
	private boolean parseMenus(String[] lines) {
		currentMenu = null;
		menus = null;
		String[] fields = GameCanvas.split(lines[0], ',');
		// On a bad header it returns false with menus still null, so callers must not index menus
		// afterwards.
		if (fields[0].compareTo("M") != 0) {
			return false;
		}
		menus = new Menu[Integer.parseInt(fields[1])];
		int[] values = new int[5];
		for (int row = 1; row < lines.length; row += values[1] + 1) {
			fields = GameCanvas.split(lines[row], ',');
			for (int index = 0; index < values.length; index++) {
				values[index] = Integer.parseInt(fields[index]);
			}
			String[] items = new String[values[1]];
			menus[values[0]] = new Menu(items, this, (byte) values[4]);
			for (int item = 0; item < values[1]; item++) {
				String[] itemFields = GameCanvas.split(lines[row + 1 + item], ',');
				menus[values[0]].setLabel(item, itemFields[0]);
				menus[values[0]].setItem(item,
						Integer.parseInt(itemFields[1]),
						Integer.parseInt(itemFields[2]),
						Integer.parseInt(itemFields[3]),
						Integer.parseInt(itemFields[4]));
			}
			if (values[2] < 0) {
				currentMenu = menus[values[0]];
			} else {
				menus[values[2]].addChild(values[3], menus[values[0]]);
			}
		}
		// Drops any key still held, so the key that opened the menu does not also act inside it.
		host.resetInput();
		return true;
	}

	/**
	 * Map-mode key handling, used only while no menu is open. Code 0 means no key, so it neither
	 * redraws nor resets input.
	 */
	private void handleKey(int code) {
		if (code != 0) {
			dirty = 127;
		}
		switch (code) {
			// soft keys, fire and the number keys
			case -6:
			case -5:
			case '5':
				// The menus are reparsed on each select, so entries that earlier actions added
				// with addMenu are discarded before menus[menuIndex + 1] opens.
				if (menuIndex != 5) {
					if (parseMenus(GameCanvas.splitLines(host.getString(1, -1)))) {
						currentMenu = menus[menuIndex + 1];
						currentMenu.reset();
					}
					break;
				}
				// On tab 5 the select key clears myAirline.running instead of opening a menu.
				myAirline.running = false;
				break;
			case -4:
			case '6':
				menuIndex++;
				// menuIndex and viewRegion both cycle through 0 to 5 and wrap at either end.
				if (menuIndex > 5) {
					menuIndex = 0;
				}
				break;
			case -3:
			case '4':
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
				break;
			case -2:
			case '8':
				// viewRegion is a byte, so the decrement below can reach -1 before it wraps to 5.
				viewRegion++;
				if (viewRegion > 5) {
					viewRegion = 0;
				}
				break;
			case -1:
			case '2':
				viewRegion--;
				if (viewRegion < 0) {
					viewRegion = 5;
				}
				break;
			case '1':
				// Key 1 opens the host's city selection for region 0. Its result is not used here.
				host.select(0);
				break;
			default:
				break;
		}
		if (code != 0) {
			host.resetInput();
		}
	}

	/**
	 * Dispatches a finished selection. menu is the entry's type, item its first value, and action
	 * and value the other two. Generated menus reuse this switch: 20 builds a route, 21 and 22
	 * show or close a route, 40 and 41 report on a company, and 50 to 55 show another company's
	 * routes. It returns false on paths that have already shown a message or switched screens, and
	 * true otherwise.
	 */
	final boolean handleMenuAction(int menu, int item, int action, int value) {
		switch (menu) {
			case 1:
				switch (item) {
					case 0: {
						boolean slotAvailable = false;
						// Counts as free only when some plane model has a positive stock in
						// myAirline.planes.
						for (int index = 0; index < myAirline.planes.length; index++) {
							if (myAirline.planes[index] > 0) {
								slotAvailable = true;
								break;
							}
						}
						if (!slotAvailable) {
							host.showListItem("没有空闲飞机", myAirline.index);
							return false;
						}
					}
					break;
					case 1:
					case 2: {
						// Lists the company's routes, with ids equal to their flight indexes. Item
						// 1 leads to action 21 (show or edit) and item 2 to action 22 (close).
						String[] routes = myAirline.getFlightNames();
						if (routes.length > 0) {
							int[] ids = new int[routes.length];
							for (int index = 0; index < ids.length; index++) {
								ids[index] = index;
							}
							addMenu(this.menus[1], item, routes, 20 + item, ids, null, null);
							break;
						}
						host.showMessage("还没有开设航线", null);
						return false;
					}
					case 3:
						// inputNumber takes a title, a quantity label, an optional unit label with
						// its per-unit value, then the minimum and maximum. Here that range is 1
						// to 100.
						myAirline.serviceLevel = (byte) host.inputNumber("调整默认服务值", "", null, 0, 1, 100);
						break;
					case 4:
						myAirline.adLevel = (byte) host.inputNumber("调整默认广告值", "", null, 0, 1, 100);
						break;
					default:
						break;
				}
				break;

			case 2:
				switch (item) {
					case 2:
						onMenuStats();
						return false;
					default:
						break;
				}
				break;
			case 3:
				if (item == 1) { // sell planes
					// selectSlot returns a model index, -2 when the company has no free plane, or
					// another negative value when the choice is cancelled. The sale price shown
					// per plane is half the purchase price.
					int selected = host.selectSlot(myAirline.planes);
					if (selected >= 0) {
						int amount = host.inputNumber("卖出飞机", "数量", "总价(万)", planeSpecs[selected][5] / 2, 1, myAirline.planes[selected]);
						if (amount > 0) {
							myAirline.sellPlanes(selected, amount);
						}
					} else if (selected == -2) {
						host.showListItem("没有空闲飞机可以出售", myAirline.index);
						return false;
					}
					return false;
				}
				break;
			case 4:
				switch (item) {
					case 0:
					case 1: {
						// Offers every company by name. Item 0 leads to action 40 (status report)
						// and item 1 to action 41 (route list).
						String[] names = new String[airlines.size()];
						for (int index = 0; index < airlines.size(); index++) {
							names[index] = ((Company) airlines.elementAt(index)).name;
						}
						int[] ids = new int[names.length];
						for (int index = 0; index < ids.length; index++) {
							ids[index] = index;
						}
						addMenu(this.menus[4], item, names, 40 + item, ids, null, null);
					}
					break;
					default:
						break;
				}
				break;
			case 5:
				switch (item) {
					case 0:
						// Always saves to slot 0. A failure shows host string 4 with argument 5.
						host.showListItem(saveSlot(0) ? "保存成功" : host.getString(4, 5), myAirline.index);
						return false;
					case 1:
						// loadGame also returns true when the player declines the confirmation, so
						// the menu closes in that case as well.
						if (loadGame(true, 0)) {
							currentMenu = null;
						} else {
							host.showListItem("没有存档", 0);
							// loadGame sets busy before it finds the slot empty, so it is cleared
							// here to let render draw again.
							busy = false;
						}
						return false;
					case 3:
						host.switchScreen(3);
						return false;
					case 4:
						currentMenu = null;
						finished = true;
						host.switchScreen(4);
						return false;
					default:
						break;
				}
				break;

			case 6: {
				// A positive schedules[item][0] means a task of this kind is still running, so no
				// second one is started.
				if (myAirline.schedules[item][0] > 0) {
					host.showMenuItem("已经有工作了", myAirline.index, item);
					break;
				}
				int airportSelected = host.select(myAirline.homeAirport.region);
				if (airportSelected >= 0) {
					Airport airport = cities[airportSelected];
					String title;
					int max;
					// Item 4 gives back stands, up to the number the company rents there. The
					// other items rent stands, up to the airport's free stands. An amount of 0
					// cancels.
					if (item == 4) {
						title = "退租停机坪数量";
						max = airport.getRented(myAirline);
					} else {
						title = "租用停机坪数量";
						max = airport.availableStands;
					}
					int amount = host.inputNumber(title, "", null, 0, 0, max);
					if (amount > 0) {
						myAirline.startProject(item, airport, amount);
					}
				}
				break;
			}

			case 7: {
				if (myAirline.schedules[item][0] > 0) {
					host.showMenuItem("已经有工作了", myAirline.index, item);
					break;
				}
				int airportSelected = host.select(myAirline.homeAirport.region);
				if (airportSelected >= 0) {
					Airport airport = cities[airportSelected];
					String[] modes = {"商业投资", "旅游投资"};
					// Mode 0 invests in commerce and mode 1 in travel. Each mode's cap comes from
					// the airport's own allowance for the company.
					int modeSelected = host.runMenu(modes, 0, -1, -1, false);
					if (modeSelected >= 0) {
						int amount;
						if (modeSelected == 0) {
							amount = airport.commerceAllowance(myAirline);
						} else {
							amount = airport.travelAllowance(myAirline);
						}
						amount = host.inputNumber(modes[modeSelected], "投资额(万)", null, 0, 1, amount);
						if (amount > 0) {
							myAirline.startInvestment(item, airport, amount, modeSelected);
						}
					}
				}
				break;
			}

			case 8: {
				int planeSelected = host.selectPlaneOnSale(item, year);
				if (planeSelected >= 0) {
					int amount = host.inputNumber("买入飞机", "数量", "总价(万)", planeSpecs[planeSelected][5], 1,
							(int) (myAirline.cash / 10000L / planeSpecs[planeSelected][5]));
					if (amount > 0) {
						myAirline.buyPlanes(planeSelected, amount);
					}
				}
				break;
			}

			case 9: {
				// Lists the company's branches. Choosing one leads to action 20, whose route
				// wizard starts from that branch's airport.
				String[] items = myAirline.getBranchNames(0);
				int[] ids = new int[items.length];
				for (int index = 0; index < ids.length; index++) {
					ids[index] = index;
				}
				addMenu(this.menus[9], item, items, 20, ids, null, null);
				break;
			}

			case 10: {
				if (myAirline.schedules[item][0] > 0) {
					host.showMenuItem("已经有工作了", myAirline.index, item);
					return false;
				}
				// Item 4 closes a branch through action 15. Every other item goes through action
				// 14, which needs pendingType to know which task to assign.
				pendingType = (byte) item;
				if (item == 4) { // close a branch
					String[] items = myAirline.getBranchNames(1);
					if (items.length <= 0) {
						host.showListItem("没有可以关闭的分公司", myAirline.index);
						currentMenu = null;
						return false;
					}
					int[] ids = new int[items.length];
					for (int index = 0; index < ids.length; index++) {
						ids[index] = index;
					}
					addMenu(this.menus[10], item, items, 15, ids, null, null);
					break;
				}
				Airport[] airports = myAirline.getUnservedAirports();
				// Null here means no city qualifies for a new branch.
				if (airports == null) {
					host.showMenuItem("没有可以开设分公司的城市,请先开设国际航线", myAirline.index, item);
					break;
				}
				String[] labels = new String[airports.length];
				for (int index = 0; index < airports.length; index++) {
					labels[index] = airports[index].toString();
				}
				int[] ids = new int[labels.length];
				for (int index = 0; index < ids.length; index++) {
					ids[index] = index;
				}
				addMenu(this.menus[10], item, labels, 14, ids, null, null);
				break;
			}
			case 11:
				if (item == 0) { // change management
					// The player must keep one company under manual control, so switching is
					// offered only when the region has more than one.
					if (currentPlayer.players.size() <= 1) {
						host.showListItem("您必须自己操作一个公司", myAirline.index);
						return false;
					}
					String[] companies = new String[currentPlayer.players.size()];
					for (int index = 0; index < currentPlayer.players.size(); index++) {
						companies[index] = ((Company) currentPlayer.players.elementAt(index)).name;
					}
					int[] ids = new int[companies.length];
					for (int index = 0; index < ids.length; index++) {
						ids[index] = index;
					}
					addMenu(this.menus[11], 0, companies, 16, ids, null, null);
				}
				break;

			case 12:
				// Item 0 turns music on, and any other item turns it off.
				musicOn = item == 0;
				host.showListItem(currentMenu.items[item], myAirline.index);
				break;

			case 13:
				// Item index maps to the speed value: 0, 1, 2 and 3 give 0, 20, 10 and 5.
				messageSpeed = (new byte[]{0, 20, 10, 5})[item];
				host.showListItem("信息速度设置为" + currentMenu.items[item], myAirline.index);
				break;

			case 14: {
				// Rebuilds the unserved list and assumes it is unchanged since menu 10 built it,
				// so that item still points at the chosen city.
				Airport[] airports = myAirline.getUnservedAirports();
				myAirline.assignTask(airports[item].nameIndex, pendingType);
				currentMenu = null;
				break;
			}

			case 15:  // close branch
				myAirline.closeBranch(item);
				currentMenu = null;
				break;

			// The label list offers handing over (index 0) and taking back (other). Taking back
			// always succeeds. Handing over needs another manual company in the region.
			case 16: {  // hand a company over to the computer or take it back
				String[] labels = {"托管", "取消托管"};
				int selected = host.runMenu(labels, 0, -1, -1, false);
				int active = 0;
				Company company = (Company) currentPlayer.players.elementAt(item);
				if (selected == 0) {
					for (int index = 0; index < currentPlayer.players.size(); index++) {
						Company peer = (Company) currentPlayer.players.elementAt(index);
						// Handing a company over is refused unless another company in the same
						// region is still not on autoPlay.
						if (!peer.autoPlay && peer != company) {
							active++;
						}
					}
					if (active > 0) {
						company.autoPlay = true;
						break;
					}
					host.showListItem("您必须自己操作一个公司", myAirline.index);
					break;
				}
				company.autoPlay = false;
				break;
			}

			// Route wizard. In order, it checks stands at the origin, collects stops, rejects
			// overlaps, confirms the opening cost, then picks the plane model, plane count, weekly
			// frequency and fare discount before opening the route.
			case 20: {
				Airport origin = myAirline.getAirport(item, 0);
				if (origin.getRented(myAirline) <= 0) {
					host.showListItem("没有可用的停机坪", myAirline.index);
					break;
				}
				Vector waypoints = new Vector();
				waypoints.addElement(origin);
				boolean complete = false;
				// The parent menu's highlighted entry picks the mode: 0 for a single destination,
				// 1 for several stops.
				switch (currentMenu.parent.selected) {
					case 0: // a single destination
						// Repeats until a destination is accepted or the selection is cancelled. A
						// cancel leaves only the origin, so the size check further down skips the
						// rest of the wizard.
						while (!complete) {
							int airportSelected = host.select(origin.region);
							if (airportSelected >= 0) {
								if (cities[airportSelected].stands[myAirline.index] <= 0) {
									host.showListItem("没有可用的停机坪", myAirline.index);
									continue;
								}
								if (airportSelected == origin.nameIndex) {
									host.showListItem("起点和终点不能是相同城市", myAirline.index);
									continue;
								}
								Airport destination = cities[airportSelected];
								boolean existing = false;
								// A destination in another region is checked against existing kind
								// 0 routes instead of the duplicate test. A rejected pair keeps
								// the loop asking.
								if (origin.region != destination.region) {
									// only one route may connect two regions
									for (int routeIndex = 0; routeIndex < myAirline.flights.size(); routeIndex++) {
										FlightRoute route = (FlightRoute) myAirline.flights.elementAt(routeIndex);
										if (route.kind == 0) {
											Airport start = (Airport) route.stops.elementAt(0);
											Airport end = (Airport) route.stops.elementAt(1);
											if ((start.region == origin.region && end.region == destination.region) ||
													(end.region == origin.region && start.region == destination.region)) {
												host.showListItem("区域之间只能开设一条航线", myAirline.index);
												existing = true;
												break;
											}
										}
									}
									if (!existing) {
										waypoints.addElement(cities[airportSelected]);
										complete = true;
									}
									continue;
								}
								boolean duplicate = false;
								for (int stopIndex = 0; stopIndex < waypoints.size(); stopIndex++) {
									if (airportSelected == ((Airport) waypoints.elementAt(stopIndex)).nameIndex) {
										duplicate = true;
										break;
									}
								}
								if (duplicate) {
									host.showListItem("起点和终点不能是相同城市", myAirline.index);
									continue;
								}
								waypoints.addElement(cities[airportSelected]);
								complete = true;
								continue;
							}
							complete = true;
						}
						break;

					case 1: // several stops
						// host.points lets the host draw the stops picked so far, and it is
						// cleared before leaving the loop. The selection returns -2 to finish and
						// -1 to drop the last stop, or to give up when only the origin is left.
						while (true) {
							if (complete) {
								host.points = null;
								break;
							}
							host.points = waypoints;
							int airportSelected = host.selectIndex(origin.region, 1);
							switch (airportSelected) {
								case -2:
									complete = true;
									continue;

								case -1: // remove last stop
									if (waypoints.size() > 1) {
										waypoints.removeElement(waypoints.lastElement());
										continue;
									}
									complete = true;
									continue;

								default: {
									if (cities[airportSelected].stands[myAirline.index] <= 0) {
										host.showListItem("没有可用的停机坪", myAirline.index);
										continue;
									}
									boolean duplicate = false;
									for (int stopIndex = 0; stopIndex < waypoints.size(); stopIndex++) {
										if (airportSelected == ((Airport) waypoints.elementAt(stopIndex)).nameIndex) {
											duplicate = true;
											break;
										}
									}
									if (duplicate) {
										host.showListItem("起点和终点不能是相同城市", myAirline.index);
										continue;
									}
									// A full list is flagged before the add, so the route closes
									// at five stops. With the origin and three stops picked, the
									// next pick makes five and ends the loop.
									if (waypoints.size() >= 4) {
										complete = true;
									}
									waypoints.addElement(cities[airportSelected]);
									continue;
								}
							}
						}
						break;
					default:
						break;
				}

				// Runs even when only the origin was picked. A single stop cannot produce two
				// matches, so that case passes through.
				if (routeOverlaps(waypoints)) {
					Airport start = (Airport) waypoints.elementAt(0);
					Airport end = (Airport) waypoints.elementAt(waypoints.size() - 1);
					host.showListItem("已经有" + start.toString() + "到" + end.toString() + "的航线了", myAirline.index);
					break;
				}
				if (waypoints.size() > 1) {
					long cost = routeCost(waypoints);
					String routePath = "";
					// Builds "A-B-C-", then drops the trailing dash for the prompt.
					for (int index = 0; index < waypoints.size(); index++) {
						Airport hub = (Airport) waypoints.elementAt(index);
						routePath = routePath + hub.toString() + "-";
					}
					int maxDistance = maxLegDistance(waypoints);
					String routeLabel = routePath.substring(0, routePath.length() - 1);
					if (host.confirm("准备开设" + routeLabel + "的航线,需要" + (cost / 10000L) + "万元开设费用，航程" + maxDistance + "公里，是否继续？")) {
						boolean planeChosen = false;
						int planeSelected = -1;
						boolean enoughPlanes = false;
						// Looks for a model the company owns whose column 4 reaches the longest
						// leg. Without one, the plane-choice loop below could never finish.
						for (int index = 0; index < myAirline.planes.length; index++) {
							if (myAirline.planes[index] > 0 && planeSpecs[index][4] >= maxDistance) {
								enoughPlanes = true;
							}
						}
						if (!enoughPlanes) {
							host.showListItem("没有航程够的飞机", myAirline.index);
							return false;
						}
						// The loop repeats until a model with enough range is chosen.
						while (!planeChosen) {
							if ((planeSelected = host.selectSlot(myAirline.planes)) >= 0) {
								if (planeSpecs[planeSelected][4] < maxDistance) {
									host.showListItem("航程不够", myAirline.index);
									continue;
								}
								planeChosen = true;
							}
						}
						int planeCount = -1;
						boolean countChosen = false;
						while (!countChosen) {
							if ((planeCount = host.inputNumber("使用飞机数量", "", null, 0, 1, myAirline.planes[planeSelected])) > 0) {
								countChosen = true;
							}
						}
						int frequency = -1;
						int totalDistance = 0;
						// The frequency cap starts at 10 and drops to the smallest number of
						// stands the company rents at any stop.
						int minCapacity = 10;
						boolean frequencyChosen = false;
						for (int index = 0; index < waypoints.size(); index++) {
							Airport hub = (Airport) waypoints.elementAt(index);
							if (hub.getRented(myAirline) < minCapacity) {
								minCapacity = hub.getRented(myAirline);
							}
						}
						for (int index = 0; index < waypoints.size() - 1; index++) {
							Airport from = (Airport) waypoints.elementAt(index);
							Airport to = (Airport) waypoints.elementAt(index + 1);
							totalDistance += distances[from.nameIndex][to.nameIndex] * 100;
						}
						// shorter routes allow more flights per plane
						int maxTrips;
						// Example: a total of 3500 with 3 planes gives 4 × 3 = 12 trips. If the
						// smallest stand count is 6, the cap becomes 6, and it never exceeds 10.
						if (totalDistance <= 2000) {
							maxTrips = 7 * planeCount;
						} else if (totalDistance <= 4000) {
							maxTrips = 4 * planeCount;
						} else if (totalDistance <= 8000) {
							maxTrips = 2 * planeCount;
						} else {
							maxTrips = planeCount;
						}
						if (maxTrips > minCapacity) {
							maxTrips = minCapacity;
						}
						if (maxTrips > 10) {
							maxTrips = 10;
						}
						while (!frequencyChosen) {
							if ((frequency = host.inputNumber("每周班次", "", null, 0, 1, maxTrips)) > 0) {
								frequencyChosen = true;
							}
						}
						boolean fareChosen = false;
						Airport endPoint = (Airport) waypoints.elementAt(waypoints.size() - 1);
						// The fare base uses only the origin and the final stop. For a table entry
						// of 11, legTime is 308, a two-stop route shows 3 per ticket, and a 120
						// discount passes 308 × 120 / 100 = 369.
						int legTime = travelTime(origin, endPoint);
						while (!fareChosen) {
							String unit;
							int unitValue;
							if (waypoints.size() <= 2) {
								unit = "票价";
								unitValue = legTime / 100;
							} else {
								unit = null;
								unitValue = 0;
							}
							int discount = host.inputNumber("票价折扣", "折扣(50%-150%)", unit, unitValue, 50, 150);
							if (discount > 0) {
								if (host.confirm("确认要开设此航线吗？")) {
									// Routes with more than two stops go through openRoute with
									// the whole stop list. Direct routes go through openSegment
									// with their two endpoints.
									if (waypoints.size() > 2) {
										myAirline.openRoute(waypoints, planeSelected, planeCount, frequency, legTime * discount / 100);
									} else {
										myAirline.openSegment(origin, endPoint, planeSelected, planeCount, frequency, legTime * discount / 100);
									}
								}
								// The loop ends even when the player declines the last
								// confirmation, and in that case no route is opened.
								fareChosen = true;
							}
						}
					}
				}
				currentMenu = null;
				break;
			}

			// item is the flight index, and a positive action picks subRoutes[action - 1]. A
			// negative value on a route that has subRoutes builds a second-level list with value 0
			// whose action is this same menu number. The next selection therefore comes back here
			// and reaches showInfo.
			case 21: {
				Company company = myAirline;
				FlightRoute route = (FlightRoute) company.flights.elementAt(item);
				if (action > 0 && route.subRoutes.size() > 0) {
					route = (FlightRoute) route.subRoutes.elementAt(action - 1);
				}
				if (route.subRoutes != null && value < 0) {
					int count = route.subRoutes.size() + 1;
					String[] items = new String[count];
					items[0] = "整条航线";
					for (int index = 0; index < items.length - 1; index++) {
						items[index + 1] = route.subRoutes.elementAt(index).toString();
					}
					if (items.length > 0) {
						int[] values1 = new int[items.length];
						for (int index = 0; index < values1.length; index++) {
							values1[index] = item;
						}
						int[] values2 = new int[items.length];
						for (int index = 0; index < values2.length; index++) {
							values2[index] = index;
						}
						int[] values3 = new int[items.length];
						for (int index = 0; index < values3.length; index++) {
							values3[index] = 0;
						}
						addMenu(currentMenu, item, items, menu, values1, values2, values3);
					}
					break;
				}
				// Option 0 of the info screen opens the route editor.
				int optionSelected = route.showInfo();
				if (optionSelected == 0) {
					route.edit();
				}
				break;
			}

			case 22: {
				// Closes the route only after confirmation. The menu closes either way.
				FlightRoute route = (FlightRoute) myAirline.flights.elementAt(item);
				if (host.confirm("是否要关闭" + route.toString() + "的航班？")) { // close route
					myAirline.removeFlight(route);
				}
				currentMenu = null;
				break;
			}

			case 40: {
				Company airline = (Company) airlines.elementAt(item);
				airline.reportStatus();
				break;
			}
			case 41: { // route list
				Company airline = (Company) airlines.elementAt(item);
				String[] routes = airline.getFlightNames();
				if (routes.length > 0) {
					int[] ids = new int[routes.length];
					for (int index = 0; index < ids.length; index++) {
						ids[index] = index;
					}
					// The action encodes the company, 50 + item, so cases 50 to 55 can recover it.
					// Company 2 leads to action 52.
					addMenu(currentMenu, item, routes, 50 + item, ids, null, null);
					break;
				}
				host.showListItem("还没有开设航线", myAirline.index);
				return false;
			}

			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55: {
				// Subtracts 50 from the action to get back the company's position in airlines. The
				// rest mirrors case 21, except that another company's route can only be viewed.
				Company airline = (Company) airlines.elementAt(menu - 50);
				FlightRoute route = (FlightRoute) airline.flights.elementAt(item);
				if (action > 0 && route.subRoutes.size() > 0) {
					route = (FlightRoute) route.subRoutes.elementAt(action - 1);
				}
				if (route.subRoutes != null && value < 0) {
					int count = route.subRoutes.size() + 1;
					String[] items = new String[count];
					items[0] = "整条航线";
					for (int index = 0; index < items.length - 1; index++) {
						items[index + 1] = route.subRoutes.elementAt(index).toString();
					}
					if (items.length > 0) {
						int[] values1 = new int[items.length];
						for (int index = 0; index < values1.length; index++) {
							values1[index] = item;
						}
						int[] values2 = new int[items.length];
						for (int index = 0; index < values2.length; index++) {
							values2[index] = index;
						}
						int[] values3 = new int[items.length];
						for (int index = 0; index < values3.length; index++) {
							values3[index] = 0;
						}
						addMenu(currentMenu, item, items, menu, values1, values2, values3);
					}
					break;
				}
				route.showInfo();
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Trades shares of the company in the host's selected table row, where column 0 holds the
	 * Company.index. Item 0 buys and other items sell. A negative item means the choice was
	 * cancelled.
	 */
	public final void investInAirline(int item) {
		String label;
		if (item < 0) {
			return;
		}
		String[] labels = GameCanvas.splitLines(host.strings[12]);
		label = labels[item];
		Company target = findAirline(Integer.parseInt(host.cells[host.selectedRow][0]));
		int price = target.ledger.price;
		if (item == 0) { // buy shares
			// The buy limit is cash / price / 100 lots, capped by the lots still on sale. For
			// example, cash 1,000,000 at price 50 allows 200.
			long maxShares = myAirline.cash / price / 100L;
			if (maxShares > target.ledger.available) {
				maxShares = target.ledger.available;
			}
			int shares = host.inputNumber(label, label + "(手)", "总价(万)", price / 100, 1, (int) maxShares);
			target.ledger.buy(myAirline, shares);
		} else { // sell shares
			int maxShares = target.ledger.shares[myAirline.index];
			int shares = host.inputNumber(label, label + "(手)", "总价(万)", price / 100, 1, maxShares);
			target.ledger.sell(myAirline, shares);
		}
		// Rebuilds every ledger summary, so the host's table shows the holdings after the trade.
		String[][] values = new String[airlines.size()][];
		for (int index = 0; index < airlines.size(); index++) {
			Company airline = (Company) airlines.elementAt(index);
			values[index] = airline.ledger.getSummary();
		}
		host.cells = values;
	}

	/**
	 * Draws back to front: the map frame for viewRegion, every airline's routes, home markers for
	 * airlines based in that region, the tab cursor, then the open menu or the tab card.
	 */
	final void render(Graphics screen) {
		if (busy) {
			return;
		}
		if ((dirty & 0x3) != 0) {
			host.drawVectorSprite(screen, mapSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, viewRegion, -1);
			for (int airlineIndex = 0; airlineIndex < airlines.size(); airlineIndex++) {
				Company airline = (Company) airlines.elementAt(airlineIndex);
				for (int routeIndex = 0; routeIndex < airline.flights.size(); routeIndex++) {
					FlightRoute route = (FlightRoute) airline.flights.elementAt(routeIndex);
					route.paint(screen, viewRegion);
				}
			}
			for (int airlineIndex = 0; airlineIndex < airlines.size(); airlineIndex++) {
				Company airline = (Company) airlines.elementAt(airlineIndex);
				if (airline.homeAirport.region == viewRegion) {
					host.drawVectorSprite(screen, host.cursorSprites, airline.homeAirport.mapX, airline.homeAirport.mapY, 3, 1);
				}
			}
			host.drawVectorSprite(screen, host.cursorSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 5 + menuIndex, -1);
			if (currentMenu != null) {
				currentMenu.paint(screen);
			} else {
				drawCityTag(screen);
			}
		}
		if ((dirty & 0x4) != 0) {
			// A mask with bit 0x4 triggers a single redraw. A mask with only the 0x3 bits set
			// keeps redrawing on every frame.
			dirty = 0;
		}
	}

	/**
	 * Draws the label card of the selected tab above the bottom edge: a shadow offset by 3, a
	 * light border and a dark inner fill.
	 */
	private void drawCityTag(Graphics screen) {
		int cardWidth = 58;
		int cardX;
		int cardY;
		int cardHeight = 20;
		screen.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The card moves 23 pixels per tab and is clamped to the screen. Tab 0 gives -4, clamped
		// to 0. Tab 5 gives 111, and on a 128-wide screen 111 + 58 > 128 moves it to 70.
		cardX = -4 + menuIndex * 23;
		if (cardX < 0) {
			cardX = 0;
		}
		if (cardX + cardWidth > GameCanvas.screenWidth) {
			cardX = GameCanvas.screenWidth - cardWidth;
		}
		cardY = GameCanvas.screenHeight - 24 - cardHeight;
		screen.setColor(0x000000);
		screen.fillRoundRect(cardX + 3, cardY + 3, cardWidth, cardHeight, 8, 8);
		screen.setColor(0x03E7E4);
		screen.fillRoundRect(cardX, cardY, cardWidth, cardHeight, 8, 8);
		screen.setColor(0x084F6A);
		screen.fillRoundRect(cardX + 1, cardY + 1, cardWidth - 2, cardHeight - 2, 8, 8);
		screen.setColor(0xFFFFFF);
		String[] labels = GameCanvas.splitLines(host.strings[14]);
		// The label is line menuIndex of host string 14.
		screen.drawString(labels[menuIndex], cardX + 4, cardY + 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows a table with one ledger summary row per airline, under headings taken from host string
	 * 8.
	 */
	private void onMenuStats() {
		String[] columns = GameCanvas.splitLines(host.strings[8]);
		String[][] rows = new String[airlines.size()][];
		for (int index = 0; index < airlines.size(); index++) {
			Company airline = (Company) airlines.elementAt(index);
			rows[index] = airline.ledger.getSummary();
		}
		host.showTable(columns, rows);
	}

	/**
	 * Shows the message, then decides whether play continues. While the current region still has
	 * companies and the year is before 2050, it keeps at least one company manual, making the
	 * first one manual if needed, and returns false. Otherwise it ends the game, loads the dialog
	 * frames, sets screen state 100 and returns true.
	 */
	public final boolean announce(String message) {
		host.showListItem(message, myAirline.index);
		if (currentPlayer.players.size() > 0 && year < 2050) {
			boolean anyManual = false;
			for (int index = 0; index < currentPlayer.players.size(); index++) {
				Company airline = (Company) currentPlayer.players.elementAt(index);
				if (!airline.autoPlay) {
					anyManual = true;
				}
			}
			if (!anyManual) {
				Company airline = (Company) currentPlayer.players.elementAt(0);
				airline.autoPlay = false;
			}
			return false;
		}
		finished = true;
		host.loadFrames(1, host.dialogSprites, true);
		host.screenState = 100;
		return true;
	}

	/**
	 * Linear search on Company.index. Returns null when no airline has that id.
	 */
	public final Company findAirline(int id) {
		for (int index = 0; index < airlines.size(); index++) {
			Company airline = (Company) airlines.elementAt(index);
			if (airline.index == id) {
				return airline;
			}
		}
		return null;
	}

	/**
	 * Links the route both ways with each matching route of the other airlines. It skips the
	 * airline whose position in airlines equals route.owner.index. A route that has sub-routes is
	 * matched only through its sub-routes, and one without is matched directly, both by sameRoute.
	 */
	public final void linkRoute(FlightRoute route) {
		for (int index = 0; index < airlines.size(); index++) {
			if (index == route.owner.index) {
				continue;
			}
			Company airline = (Company) airlines.elementAt(index);
			for (int routeIndex = 0; routeIndex < airline.flights.size(); routeIndex++) {
				FlightRoute other = (FlightRoute) airline.flights.elementAt(routeIndex);
				if (other.subRoutes != null && other.subRoutes.size() > 0) {
					for (int subIndex = 0; subIndex < other.subRoutes.size(); subIndex++) {
						FlightRoute sub = (FlightRoute) other.subRoutes.elementAt(subIndex);
						if (sameRoute(route, sub)) {
							route.addLink(sub);
							sub.addLink(route);
						}
					}
				} else if (sameRoute(route, other)) {
					route.addLink(other);
					other.addLink(route);
				}
			}
		}
	}

	public final Region findPlayer(int id) {
		for (int index = 0; index < players.size(); index++) {
			Region player = (Region) players.elementAt(index);
			if (player.index == id) {
				return player;
			}
		}
		return null;
	}

	/**
	 * Returns the longest single leg scaled by 100. Legs of 11 and 20 give 2000. With fewer than
	 * two stops it returns 0.
	 */
	public final int maxLegDistance(Vector route) {
		int maxDistance = 0;
		for (int index = 0; index < route.size() - 1; index++) {
			Airport from = (Airport) route.elementAt(index);
			Airport to = (Airport) route.elementAt(index + 1);
			int distance = distances[from.nameIndex][to.nameIndex] * 100;
			if (maxDistance < distance) {
				maxDistance = distance;
			}
		}
		return maxDistance;
	}

	/**
	 * Returns the largest column-4 value among models on sale this year, where first year <= year
	 * < last year. Returns 0 when none is on sale.
	 */
	public final int maxCapacity() {
		short best = 0;
		for (int index = 0; index < planeSpecs.length; index++) {
			if (planeSpecs[index][6] <= year && planeSpecs[index][7] > year && planeSpecs[index][4] > best) {
				best = planeSpecs[index][4];
			}
		}
		return best;
	}

	/**
	 * Marks with 1 each of the first 33 models that comes from the given maker type and is on sale
	 * in atYear.
	 */
	public final byte[] availablePlanes(int type, int atYear) {
		byte[] flags = new byte[33];
		for (int index = 0; index < flags.length; index++) {
			if (planeSpecs[index][0] == type && planeSpecs[index][6] <= atYear && planeSpecs[index][7] > atYear) {
				flags[index] = 1;
			}
		}
		return flags;
	}

	/**
	 * A range of zero or less returns the unbounded non-negative value without applying the
	 * modulus.
	 */
	protected final int nextRandom(int range) {
		int value = Math.abs(random.nextInt());
		if (range > 0) {
			value %= range;
		}
		return value;
	}

	public final Airport randomCity(int region) {
		// first city index of each region
		int[] starts = {0, 11, 21, 29, 37, 44, 52};
		int offset = starts[region];
		int index = nextRandom(starts[region + 1] - offset) + offset;
		return cities[index];
	}

	/**
	 * Returns true when some existing route of myAirline shares at least two stops with the new
	 * one. New A-B-C against existing B-D-C counts B and C and returns true. The count restarts
	 * for each existing route.
	 */
	private boolean routeOverlaps(Vector route) {
		for (int routeIndex = 0; routeIndex < myAirline.flights.size(); routeIndex++) {
			FlightRoute existing = (FlightRoute) myAirline.flights.elementAt(routeIndex);
			int matches = 0;
			for (int index = 0; index < route.size(); index++) {
				Airport stop = (Airport) route.elementAt(index);
				for (int stopIndex = 0; stopIndex < existing.stops.size(); stopIndex++) {
					if (stop == existing.stops.elementAt(stopIndex)) {
						matches++;
					}
					if (matches > 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static boolean sameRoute(FlightRoute first, FlightRoute second) {
		// Only the first and last stops are compared. Intermediate stops never affect the match.
		Airport firstStart = (Airport) first.stops.elementAt(0);
		Airport firstEnd = (Airport) first.stops.elementAt(first.stops.size() - 1);
		Airport secondStart = (Airport) second.stops.elementAt(0);
		Airport secondEnd = (Airport) second.stops.elementAt(second.stops.size() - 1);
		// Kind 0 routes match when the regions (Airport.region) of both endpoints agree, in either
		// direction. Other routes match on the exact endpoint cities. A kind 0 route never matches
		// a route of another kind.
		if (first.kind == 0) {
			if (first.kind == second.kind && ((firstStart.region == secondStart.region && firstEnd.region == secondEnd.region) || (firstStart.region == secondEnd.region && secondStart.region == firstEnd.region))) {
				return true;
			}
		} else if (second.kind != 0 && ((firstStart.nameIndex == secondStart.nameIndex && firstEnd.nameIndex == secondEnd.nameIndex) ||
				(firstStart.nameIndex == secondEnd.nameIndex && secondStart.nameIndex == firstEnd.nameIndex))) {
			return true;
		}
		return false;
	}

	/**
	 * Reads slot's record in the order saveSlot writes it: region index, year, quarter, level,
	 * every city, airline count, each airline's state, then myAirline's index. Returns false on an
	 * empty slot or a failed read. When the player declines the confirmation it returns true
	 * without loading.
	 */
	final boolean loadGame(boolean confirm, int slot) {
		if (confirm && !host.confirm(host.getString(6, -1))) {
			return true;
		}
		RecordStore recordStore;
		boolean loaded = false;
		try {
			busy = true;
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordIds[slot] < 0) {
				recordStore.closeRecordStore();
				return false;
			}
			byte[] data = recordStore.getRecord(recordIds[slot]);
			if (data == null) {
				recordStore.closeRecordStore();
				return false;
			}
			ByteArrayInputStream recordStream = new ByteArrayInputStream(data, 0, data.length);
			DataInputStream stream = new DataInputStream(recordStream);
			try {
				players.removeAllElements();
				byte playerIndex = stream.readByte();
				// Regions are rebuilt empty, six of them. The saved region byte only selects which
				// one becomes currentPlayer.
				for (int index = 0; index < 6; index++) {
					Region region = new Region(this, (byte) index);
					if (index == playerIndex) {
						currentPlayer = region;
					}
					players.addElement(region);
				}
				year = stream.readInt();
				quarter = stream.readInt();
				level = stream.readByte();
				for (int index = 0; index < cities.length; index++) {
					cities[index] = new Airport(this);
					cities[index].load(stream);
				}
				byte airlineCount = stream.readByte();
				airlines.removeAllElements();
				// All Company objects exist before any readState runs, and resolveLinks runs only
				// after every airline has been read, so routes can resolve references to other
				// airlines.
				for (int index = 0; index < airlineCount; index++) {
					Company airline = new Company(this);
					airlines.addElement(airline);
				}
				for (int index = 0; index < airlineCount; index++) {
					Company airline = (Company) airlines.elementAt(index);
					airline.readState(stream);
				}
				// link routes together
				for (int airlineIndex = 0; airlineIndex < airlines.size(); airlineIndex++) {
					Company airline = (Company) airlines.elementAt(airlineIndex);
					for (int routeIndex = 0; routeIndex < airline.flights.size(); routeIndex++) {
						FlightRoute route = (FlightRoute) airline.flights.elementAt(routeIndex);
						route.resolveLinks();
					}
				}
				// The byte after the airlines is matched against Company.index. The musicOn flag
				// that saveSlot writes after it is not read here.
				myAirline = findAirline(stream.readByte());
				loaded = true;
				finished = false;
				currentMenu = null;
			} catch (Exception e) {
				e.printStackTrace();
				finished = true;
			}
			stream.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		// Any failure while reading leaves loaded false. Fields read before the failure have
		// already overwritten the running game, so a failure while reading also ends it.
		this.loaded = loaded;
		return loaded;
	}

	/**
	 * Restores settings from record 1: the music flag, message speed and the four slot ids. An
	 * empty store gets record 1 written from the current defaults. A read that fails midway keeps
	 * the values already read. busy stays set until the next updateTick.
	 */
	final void readSettings() {
		RecordStore recordStore;
		int recordIndex;
		try {
			busy = true;
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() <= 0) {
				recordStore.closeRecordStore();
				writeSettings();
				return;
			}
			byte[] data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			if (data == null) {
				return;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
			DataInputStream dataStream = new DataInputStream(stream);
			try {
				musicOn = dataStream.readBoolean();
				messageSpeed = dataStream.readByte();
				recordIndex = 0;
				while (recordIndex < recordIds.length) {
					recordIds[recordIndex] = dataStream.readInt();
					recordIndex++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While a menu is open, every key goes to it. activate returns true when a selection is
	 * finished. handleKey sees keys only in map mode.
	 */
	public final void onKey(int code) {
		if (currentMenu != null) {
			if (currentMenu.activate(code)) {
				// When the menu reports a finished selection, menus flagged canLoop dispatch the
				// chosen entry and then fall back to their parent. Other menus simply close.
				if (currentMenu.canLoop) {
					// The selected entry's type becomes the menu number, and its three stored
					// values become item, action and value.
					handleMenuAction(currentMenu.getTypeOf(currentMenu.selected), currentMenu.getHighByte(currentMenu.selected),
							currentMenu.getMidByte(currentMenu.selected), currentMenu.getLowByte(currentMenu.selected));
					currentMenu = currentMenu.parent;
					if (currentMenu != null) {
						currentMenu.reset();
					}
					return;
				}
				currentMenu = null;
			}
			return;
		}
		handleKey(code);
	}

	/**
	 * Builds cities from resource 1 and one company per region, using the player's chosen city as
	 * that region's base and a random city of the region elsewhere. It starts at 1980, quarter 1,
	 * shows a welcome built from host string 18 and returns true.
	 */
	final boolean startNewGame() {
		finished = false;
		Vector regionData = new Vector();
		host.loadRecords(1, regionData);
		int[] definitions = (int[]) regionData.elementAt(1);
		int[][] cityOffsets = {{0, 57}, {16, 76}, {12, 27}, {36, 69}, {25, 82}, {0, 0}};
		for (int index = 0; index < regionData.size() / 2 - 1; index++) {
			short[] fields = new short[definitions.length];
			for (int fieldIndex = 0; fieldIndex < definitions.length; fieldIndex++) {
				fields[fieldIndex] = (short) GameCanvas.readField(regionData, index, fieldIndex, 0, null, false);
			}
			// Field 6 is the city's region. It picks an offset that shifts fields 4 and 5, which
			// become the map position, so a region-1 city at x 40 moves to 56 and gains 76 on y.
			fields[4] += cityOffsets[fields[6]][0];
			fields[5] += cityOffsets[fields[6]][1];
			cities[index] = new Airport(index, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], this);
		}
		// After resource 2 is loaded into the same vector, rows 0 to 5 supply each region's
		// company: name, starting cash, share price, shares on sale, total shares, code and mode,
		// in field order 0, 1, 2, 3, 4, 5, 6.
		host.loadRecords(2, regionData);
		year = 1980;
		messageSpeed = 0;
		quarter = 1;
		airlines.removeAllElements();
		players.removeAllElements();
		host.showListItem("请选择您的总公司地址", 0);
		int targetCity = -1;
		// The player must pick a city, since any negative result repeats the selection.
		while (targetCity < 0) {
			targetCity = host.select(0);
		}
		Airport chosenBase = cities[targetCity];
		for (int regionIndex = 0; regionIndex < 6; regionIndex++) {
			Airport base = randomCity(regionIndex);
			if (regionIndex == chosenBase.region) {
				base = chosenBase;
			}
			String[] names = {null};
			GameCanvas.readField(regionData, regionIndex, 0, 0, names, false);
			int startCash = GameCanvas.readField(regionData, regionIndex, 1, 0, null, false);
			String[] codes = {null};
			GameCanvas.readField(regionData, regionIndex, 5, 0, codes, false);
			int sharePrice = GameCanvas.readField(regionData, regionIndex, 2, 0, null, false);
			int sharesOnSale = GameCanvas.readField(regionData, regionIndex, 3, 0, null, false);
			int totalShares = GameCanvas.readField(regionData, regionIndex, 4, 0, null, false);
			byte aiMode = (byte) GameCanvas.readField(regionData, regionIndex, 6, 0, null, false);
			Company airline = new Company(regionIndex, base, names[0], startCash, aiMode, codes[0], sharePrice, sharesOnSale, totalShares, this);
			Region player = new Region(this, (byte) regionIndex, airline);
			players.addElement(player);
			if (regionIndex == chosenBase.region) {
				myAirline = airline; // player airline
				currentPlayer = player;
			}
			airlines.addElement(airline);
		}
		menuIndex = 0;
		viewRegion = myAirline.homeAirport.region;
		String[] arguments = {myAirline.name};
		host.showListItem(GameCanvas.formatString(host.strings[18], arguments), 0);
		currentMenu = null;
		return true;
	}

	/**
	 * Moves one quarter ahead, then checks in order: the 2050 limit, control transfers, victory,
	 * event expiry and new events, model announcements, city ticks and airline updates. 1983 Q4
	 * becomes 1984 Q1.
	 */
	private void advanceTurn() {
		boolean allControlled;
		quarter++;
		if (quarter > 4) {
			quarter = 1;
			year++;
		}
		if (year == 2050) {
			announce("目标未达成，游戏结束");
			return;
		}
		// every fourth year, in the second quarter
		if ((year - 1980) % 4 == 0 && quarter == 2) {
			for (int index = 0; index < airlines.size(); index++) {
				Company airline = (Company) airlines.elementAt(index);
				if (airline.ledger.transferControl()) {
					return;
				}
			}
		}
		allControlled = true;
		for (int index = 0; index < airlines.size(); index++) {
			Company airline = (Company) airlines.elementAt(index);
			// The game is won once the current player's region controls every remaining airline.
			if (airline.region != currentPlayer) {
				allControlled = false;
			}
		}
		if (allControlled) {
			announce("您已经打败了所有的对手，祝贺您");
			finished = true;
			host.loadFrames(1, host.dialogSprites, true);
			host.screenState = 100;
			return;
		}
		// Walks backwards so that removing an expired entry does not skip the next one.
		for (int index = activeEvents.size() - 1; index >= 0; index--) {
			byte[] eventData = (byte[]) activeEvents.elementAt(index);
			// Decrement turns remaining
			eventData[3]--;
			if (eventData[3] == 0) {
				activeEvents.removeElementAt(index);
			}
		}
		String[] message = new String[1];
		// Events fire when their year and quarter match the current quarter.
		for (int index = 0; index < events.size() / 2 - 1; index++) {
			GameCanvas.readField(events, index, 0, 0, message, false);
			int eventYear = (short) GameCanvas.readField(events, index, 1, 0, null, false);
			int eventQuarter = (byte) GameCanvas.readField(events, index, 2, 0, null, false);
			byte eventCity = (byte) GameCanvas.readField(events, index, 3, 0, null, false);
			byte eventType = (byte) GameCanvas.readField(events, index, 4, 0, null, false);
			byte eventEffect = (byte) GameCanvas.readField(events, index, 5, 0, null, false);
			byte eventDuration = (byte) GameCanvas.readField(events, index, 6, 0, null, false);
			// the second event may also strike a random city at any time
			if (index == 1 && nextRandom(20) == 4) {
				eventYear = year;
				eventQuarter = quarter;
				eventCity = randomCity(nextRandom(6)).nameIndex;
				eventDuration = 4;
				message[0] = cities[eventCity].toString() + message[0];
			}
			// the event starts this quarter
			if (year == eventYear && quarter == eventQuarter) {
				byte[] eventEntry = new byte[]{eventCity, eventType, eventEffect, eventDuration};
				activeEvents.addElement(eventEntry);
				host.showListItem(message[0], myAirline.index);
			}
		}
		// In quarter 1, models whose first year is this year are announced as going on sale, and
		// models whose last year is this year as leaving sale. Maker names come from host string
		// 11 and model names from host string 9.
		for (int index = 0; index < planeSpecs.length; index++) {
			if (planeSpecs[index][6] == year && quarter == 1) {
				host.showListItem(GameCanvas.splitLines(host.strings[11])[planeSpecs[index][0]] + "开始出售他们的新型飞机" + GameCanvas.splitLines(host.strings[9])[index], myAirline.index);
			}
			if (planeSpecs[index][7] == year && quarter == 1) {
				host.showListItem(GameCanvas.splitLines(host.strings[11])[planeSpecs[index][0]] + "停止了" + GameCanvas.splitLines(host.strings[9])[index] + "的销售", myAirline.index);
			}
		}
		for (int index = 0; index < cities.length; index++) {
			cities[index].tick();
		}
		// Stops as soon as an airline's update ends the game, so the remaining airlines are not
		// updated.
		for (int index = airlines.size() - 1; index >= 0; index--) {
			if (finished) {
				return;
			}
			Company airline = (Company) airlines.elementAt(index);
			airline.monthlyUpdate();
		}
		host.showMessage(year + "年第" + quarter + "季度", null);
		dirty = 127;
	}

	/**
	 * Returns false only when the player agreed to save and saveSlot failed. If it does not ask,
	 * or the player declines, it returns true without saving.
	 */
	final boolean autoSave(boolean ask) {
		if (ask && host.confirm(host.getString(7, -1)) && !saveSlot(0)) {
			host.showMessage(host.getString(4, 5), null);
			return false;
		}
		return true;
	}

	/**
	 * Fills the whole array, so the reader must pass an array of the same length the matching
	 * writeLongs call used.
	 */
	public static void readLongs(long[] values, DataInputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			values[index] = stream.readLong();
		}
	}

	/**
	 * Fills the whole array, one readByte per element, matching writeBytes.
	 */
	public static void readBytes(byte[] values, DataInputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			values[index] = stream.readByte();
		}
	}

	/**
	 * Fills the whole array, one readShort per element, matching writeShorts.
	 */
	public static void readShorts(short[] values, DataInputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			values[index] = stream.readShort();
		}
	}

	/**
	 * Fills the whole array, one readInt per element, matching writeInts.
	 */
	public static void readInts(int[] values, DataInputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			values[index] = stream.readInt();
		}
	}

	/**
	 * One game tick. It returns true when the game has finished and false otherwise. After a load
	 * or a settings read it first runs the host transitions out and back in and drops pending
	 * input.
	 */
	final boolean updateTick() {
		if (finished) {
			return true;
		}
		tickCounters[0]++;
		if (busy) {
			host.runTransition(-1);
			busy = false;
			host.runTransition(1);
			host.resetInput();
		}
		// On the tick after a load, the current region receives myAirline.index and loaded is
		// cleared there. Regions earlier in the list are skipped, and later ones advance with -1
		// as usual.
		for (int index = 0; index < players.size(); index++) {
			Region player = (Region) players.elementAt(index);
			if (index == currentPlayer.index) {
				byte companyIndex;
				if (loaded) {
					loaded = false;
					companyIndex = myAirline.index;
				} else {
					companyIndex = -1;
				}
				player.advance(companyIndex);
			} else {
				if (loaded) {
					continue;
				}
				player.advance(-1);
			}
			if (finished) {
				return true;
			}
		}
		if (!loaded) {
			advanceTurn();
		}
		host.refresh();
		return false;
	}

	/**
	 * Serialises the game in the order loadGame reads it, with musicOn appended. The record goes
	 * to slot's existing id, or to a new record whose id is stored in recordIds. writeSettings
	 * then runs so that the id survives a restart. Returns false when the write fails.
	 */
	final boolean saveSlot(int slot) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		byte[] data;
		try {
			try {
				stream.writeByte(currentPlayer.index);
				stream.writeInt(year);
				stream.writeInt(quarter);
				stream.writeByte(level);
				for (int index = 0; index < cities.length; index++) {
					cities[index].save(stream);
				}
				stream.writeByte(airlines.size());
				for (int index = 0; index < airlines.size(); index++) {
					Company airline = (Company) airlines.elementAt(index);
					airline.writeState(stream);
				}
				stream.writeByte(myAirline.index);
				stream.writeBoolean(musicOn);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			stream.close();
			data = buffer.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordIds[slot] < 0) {
				recordIds[slot] = recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(recordIds[slot], data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		writeSettings();
		return true;
	}

	/**
	 * Writes the music flag, message speed and slot ids to record 1. When the store is empty the
	 * data is added, and RecordStore gives the first record of a store id 1. Errors are printed
	 * and otherwise ignored.
	 */
	final void writeSettings() {
		RecordStore recordStore;
		int recordIndex;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(buffer);
		byte[] data;
		try {
			try {
				dataStream.writeBoolean(musicOn);
				dataStream.writeByte(messageSpeed);
				recordIndex = 0;
				while (recordIndex < recordIds.length) {
					dataStream.writeInt(recordIds[recordIndex]);
					recordIndex++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataStream.close();
			data = buffer.toByteArray();
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			int numRecords = recordStore.getNumRecords();
			if (numRecords <= 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each element in order. The reader must know the length, since no count is stored.
	 */
	public static void writeLongs(long[] values, DataOutputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			stream.writeLong(values[index]);
		}
	}

	/**
	 * Writes each element as one byte, in order, with no count stored.
	 */
	public static void writeBytes(byte[] values, DataOutputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			stream.writeByte(values[index]);
		}
	}

	/**
	 * Writes each element as a short, in order, with no count stored.
	 */
	public static void writeShorts(short[] values, DataOutputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			stream.writeShort(values[index]);
		}
	}

	/**
	 * Writes each element as an int, in order, with no count stored.
	 */
	public static void writeInts(int[] values, DataOutputStream stream) throws Exception {
		for (int index = 0; index < values.length; index++) {
			stream.writeInt(values[index]);
		}
	}

}
