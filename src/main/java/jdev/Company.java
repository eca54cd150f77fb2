/*
 * Runs one airline company in a turn-based simulation: its cash, one branch per region, its
 * routes, spare planes per model and a five-row task schedule. Each turn playTurn either waits on
 * key input for the user's own company or runs the planning pass, which queues branch openings,
 * rents stands, buys planes and opens a segment. monthlyUpdate counts down the schedule rows,
 * applies each task that finishes, recomputes the month's costs and income, adds profit to cash
 * and may bankrupt the company. writeState and readState must handle the fields in the same order,
 * because the stream carries no tags.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A company's network: one base, at most one branch per region (indexed by Airport.region), its
 * routes, spare planes per model and five scheduled-task rows.
 */
public final class Company
 {
	public Airport homeAirport;
	/**
	 * Indexed by region; the home airport fills its own region's slot, and a null entry means no
	 * branch there.
	 */
	public Airport[] airports = new Airport[6];
	public Vector flights = new Vector();
	/**
	 * Planning behaviour: reviewFlights acts only from 2 upward, and chooseTargetAirport and
	 * choosePlaneModel switch on 0, 1 and 2.
	 */
	public byte mode;
	public byte serviceLevel;
	public byte adLevel;
	public StockHolding ledger;
	public Region region;
	public String prefix;
	/**
	 * Spare planes per model, not yet assigned to a route; stored as bytes, so a count above 127
	 * wraps.
	 */
	public byte[] planes=new byte[33];
	/**
	 * Selects this company's entry in each airport's stands array and forms the thousands part of
	 * route codes.
	 */
	public byte index;
	/**
	 * The input loop in playTurn spins while this stays true.
	 */
	public boolean running;
	public String name;
	// per row: months left, city index, amount, task type
	public int[][] schedules = new int[5][4];
	/**
	 * Counts the home airport too: the constructor starts it at 1, and getBranchNames sizes its
	 * arrays from it.
	 */
	public byte branchCount;
	/**
	 * Only openSegment advances this, so it numbers the codes of two-stop routes.
	 */
	public int flightCount;
	/**
	 * Stored in base units; the constructor multiplies the starting amount by 10000.
	 */
	public long cash;
	public long reserve;
	public long investmentIncome;
	public int overhead;
	public int serviceCost;
	public int adCost;
	public long income;
	public long profit;
	public short profitChange;
	public int standRent;
	/**
	 * The route figures are reset to zero in monthlyUpdate before each route's calculate runs.
	 */
	public long routeRevenue;
	public long routeCost;
	public int passengers;
	public long routeProfit;
	public long totalCost;
	public GameManager world;
	public boolean autoPlay;
	/**
	 * Planning turn for a company run by the program: queue branch openings for routes first, then
	 * try to grow the network.
	 */
	private void runPlanning()
	{
		this.reviewFlights();
		this.expandNetwork();
	}
	/**
	 * For each kind-0 route whose last stop lies in a region without a branch, books a free
	 * schedule row to open a branch in that city.
	 */
	private void reviewFlights()
	{
		Airport a;
		int slot;
		if (this.mode < 2)
		{
			return;
		}
		for (int i = 0; i < this.flights.size(); ++i)
		{
			a = null;
			FlightRoute route = (FlightRoute)this.flights.elementAt(i);
			System.out.println(route.code + "  " + route.stops.size());
			if (route.kind != 0)
			{
				continue;
			}
			try
			{
				a = (Airport)route.stops.elementAt(route.stops.size() - 1);
			} catch (Exception e)
			{
				System.out.println("" + this.index + route.code + "  " + this.flights.size());
				e.printStackTrace();
			}
			// Short-circuit order means a free row is looked up only when the region still lacks a
			// branch.
			if (this.airports[a.region] != null || (slot = this.freeRow()) < 0)
			{
				continue;
			}
			this.assignTask(a.nameIndex, slot);
		}
	}
	/**
	 * Returns true only when a new segment is opened; every other path returns false, whether or
	 * not a rental project was started.
	 */
	private boolean expandNetwork()
	{
		if (this.cash < 700000000)
		{
			return false;
		}
		// When getRented reports below zero at home and no rental task is pending there, every
		// available home stand is rented on a free row.
		if (this.homeAirport.getRented(this) < 0 && !this.isBusy(0, this.homeAirport.nameIndex))
		{
			int slot = this.freeRow();
			if (slot >= 0)
			{
				this.startProject(slot, this.homeAirport, this.homeAirport.availableStands);
			}
			return false;
		}
		boolean found = false;
		Airport b = null;
		Airport a = null;
		Airport target;
		int slot;
		int rented;
		// Looks for the first city where stands are rented and which is not its region's branch; a
		// pending rental task for that city ends the pass.
		for (int i = 0; i < this.world.cities.length; ++i)
		{
			if (!((rented = this.world.cities[i].getRented(this)) <= 0) && this.world.cities[i] != this.airports[this.world.cities[i].region])
			{
				if (this.isBusy(0, i))
				{
					return false;
				}
				// Flights leave from the city's regional branch, or from home when that region has
				// no branch.
				b = this.airports[this.world.cities[i].region] != null
					? this.airports[this.world.cities[i].region]
						: this.homeAirport;
				a = this.world.cities[i];
				// Only the first such city without a route is tried; the loop breaks whether or
				// not a plane model fits.
				if (!this.hasRoute(b, a))
				{
					if ((slot = this.choosePlaneModel(b, a)) >= 0)
					{
						found = true;
					}
					break;
				}
			}
		}
		if (found)
		{
			// In mode 0 this call draws a new random start and may pick another model, but one
			// that passes the same checks, since one was found before.
			slot = this.choosePlaneModel(b, a);
			int planeCount;
			int frequency;
			frequency = this.estimateFrequency(b, a, slot);
			planeCount = this.planesNeeded(b, a, frequency);
			this.buyPlanes(slot, planeCount);
			// The fare is 1.5 times the travel time, so a travel time of 4 gives 6.
			this.openSegment(b, a, slot, planeCount, frequency, this.world.travelTime(b, a) * 3 / 2);
			return true;
		}
		// With no segment to open, stands are rented at a target city instead, at most 10 of them.
		if ((target = this.chooseTargetAirport()) == null)
		{
			return false;
		}
		if (target.availableStands == 0)
		{
			System.out.println("fff");
		}
			if (this.isBusy(0, target.nameIndex))
			{
				return false;
			}
			slot = this.freeRow();
			if (slot >= 0)
			{
				this.startProject(slot, target, target.availableStands > 10 ? 10 : target.availableStands);
			}

		return false;
	}
	/**
	 * Detaches every route and removes the company from the world and region lists. Returns true
	 * only when the announcement to the current player returns true; in that case the airport
	 * fields are kept, otherwise they are cleared.
	 */
	private boolean goBankrupt()
	{
		for (int i = 0; i < this.flights.size(); ++i)
		{
			FlightRoute route = (FlightRoute)this.flights.elementAt(i);
			route.detach();
		}
		this.world.airlines.removeElement(this);
		this.region.players.removeElement(this);
		if (this.region != this.world.currentPlayer)
		{
			this.world.host.showListItem("" + this.name + "破产了", this.world.myAirline.index);
		} else if (this.world.announce("" + this.name + "破产了！"))
		{
			return true;
		}
		this.airports = null;
		this.homeAirport = null;
		return false;
	}
	public final void buyPlanes(int planeModel, int amount)
	{
		// Adds to the spare pool for that model; openRoute and openSegment take planes from it
		// again.
		this.planes[planeModel] = (byte)(this.planes[planeModel] + amount);
		// Buying costs planeSpecs[model][5] times 10000 per plane; sellPlanes refunds half of
		// that.
		long cost = this.world.planeSpecs[planeModel][5] * 10000 * amount;
		this.cash -= cost;
		// The model's display name is line planeModel of host string 9.
		this.world.host.showListItem("" + this.name + "买入" + amount + "架"
					+ GameCanvas.splitLines(this.world.host.strings[9])[planeModel],this.world.myAirline.index);
	}
	/**
	 * airportIndex counts branches other than home, in the order getAirport uses. Closing is
	 * refused while any route starts at that branch; otherwise the region slot is cleared at once
	 * and row 4 holds a one-month notice task.
	 */
	public final void closeBranch(int airportIndex)
	{
		String msg;
		Company recipient;
		GameCanvas gameCanvas;
		Airport branch = this.getAirport(airportIndex, 1);
		boolean closable = true;
		// Only each route's first stop is compared, so routes that merely end at the branch do not
		// block closing.
		for (int i = 0; i < this.flights.size(); ++i)
		{
			FlightRoute f = (FlightRoute)this.flights.elementAt(i);
			Airport a = (Airport)f.stops.elementAt(0);
			if (a != branch)
			{
				continue;
			}
			closable = false;
		}
		if (!closable)
		{
			gameCanvas = this.world.host;
			msg = "不能关闭有航线运行的分公司";
			recipient = this.world.myAirline;
		} else
		{
			this.airports[branch.region] = null;
			--this.branchCount;
			// Row 4 is never handed out by freeRow, so it serves only for closing notices;
			// monthlyUpdate posts the notice when the counter reaches zero.
			this.schedules[4][0] = 1;
			this.schedules[4][1] = branch.nameIndex;
			this.schedules[4][3] = 3;
			// Other companies close without any message.
			if (this != this.world.myAirline)
			{
				return;
			}
			gameCanvas = this.world.host;
			msg = "需要3个月";
			recipient = this;
		}
		gameCanvas.showListItem(msg, recipient.index);
	}
	/**
	 * Undoes a route: its planes go back to the spare pool and its frequency is returned to this
	 * company's stands at every stop.
	 */
	public final void removeFlight(FlightRoute f)
	{
		this.planes[f.planeModel] = (byte)(this.planes[f.planeModel] + f.planeCount);
		for (int i = 0; i < f.stops.size(); ++i)
		{
			Airport stop = (Airport)f.stops.elementAt(i);
			stop.stands[this.index]
				= (byte)(stop.stands[this.index] + f.frequency);
		}
		this.flights.removeElement(f);
		f.detach();
	}
	/**
	 * A negative player lets every company play; otherwise only the company whose index matches
	 * plays.
	 */
	public final void playTurn(int player)
	{
		this.running = false;
		if (this.index != player && player >= 0)
		{
			return;
		}
		// The company whose region is the current player becomes the user's airline for this turn.
		if (this.region == this.world.currentPlayer)
		{
			this.world.myAirline = this;
			this.running = true;
		}
		// the player's own company waits for input until its turn ends
		if (this == this.world.myAirline && !this.autoPlay)
		{
			this.reportStatus();
			this.world.host.resetInput();
			this.world.dirty = 127;
			// Each pass handles one key, sleeps 50 ms and redraws; the loop ends when running is
			// cleared or the world is loaded or finished.
			while (this.running)
			{
				if (this.world.loaded)
				{
					return;
				}
				if (this.world.finished)
				{
					return;
				}
				this.world.onKey(this.world.host.pollKey());
				this.world.host.sleep(50);
				this.world.host.refresh();
			}
			return;
		}
		this.runPlanning();
	}
	/**
	 * Opens a route through every airport in vector. The code uses the route count: index 2 with 4
	 * routes gives prefix plus 3005. No opening fee is charged here.
	 */
	public final void openRoute(Vector vector, int planeModel, int planeCount, int frequency, int ticketPrice)
	{
		int count = this.flights.size();
		String code = this.prefix + ((this.index + 1) * 1000 + count + 1);
		FlightRoute f = new FlightRoute(this.world, this, code, vector, planeModel, planeCount, frequency, ticketPrice);
		this.flights.addElement(f);
		Airport a = (Airport)vector.elementAt(0);
		Airport b = (Airport)vector.elementAt(vector.size() - 1);
		this.planes[planeModel] = (byte)(this.planes[planeModel] - planeCount);
		this.world.host.showListItem("" + this.name + "开设了从" + a.toString() + "到" + b.toString() + "的" + code + "航班", this.world.myAirline.index);
	}
	/**
	 * Opens a two-stop route. The code uses flightCount: index 0 with flightCount 0 gives prefix
	 * plus 1001. The fee is mutualScore times 9000, so a score of 50 costs 450000.
	 */
	public final void openSegment(Airport a, Airport b, int planeModel, int planeCount, int frequency, int ticketPrice)
	{
		String code = this.prefix + ((this.index + 1) * 1000 + this.flightCount + 1);
		FlightRoute route = new FlightRoute(this.world, this, code, a, b, planeModel, planeCount, frequency, ticketPrice);
		this.flights.addElement(route);
		++this.flightCount;
		int fee = a.mutualScore(b) * 9000;
		this.cash -= fee;
		this.planes[planeModel] = (byte)(this.planes[planeModel] - planeCount);
		this.world.host.showListItem("" + this.name + "开设了从" + a.toString() + "到" + b.toString() + "的" + code + "航班", this.world.myAirline.index);
	}
	/**
	 * Returns the distinct last stops of kind-0 routes in regions without a branch, or null rather
	 * than an empty array when there are none.
	 */
	public final Airport[] getUnservedAirports()
	{
		Vector vector = new Vector();
		for (int i = 0; i < this.flights.size(); ++i)
		{
			FlightRoute f = (FlightRoute)this.flights.elementAt(i);
			if (f.kind != 0)
			{
				continue;
			}
			Airport a = (Airport)f.stops.elementAt(f.stops.size() - 1);
			if (this.airports[a.region] == null && !vector.contains(a))
			{
				vector.addElement(a);
			}
		}
		if (vector.size() <= 0)
		{
			return null;
		}
		Airport[] result = new Airport[vector.size()];
		for (int i = 0; i < vector.size(); ++i)
		{
			result[i] = (Airport)vector.elementAt(i);
		}
		return result;
	}
	/**
	 * position counts only non-null slots, in region order, skipping home when notBase is above 0.
	 * Example: slots null, H, X, null, Y, null with home H and notBase 1 give X for 0, Y for 1 and
	 * null for 2.
	 */
	public final Airport getAirport(int position, int notBase)
	{
		int i = 0;
		int j;
		for (j = 0; j < this.airports.length; ++j)
		{
			if (this.airports[j] == null || notBase > 0 && this.airports[j] == this.homeAirport)
			{
				continue;
			}
			if (i == position)
			{
				return this.airports[j];
			}
			++i;
		}
		return null;
	}
	/**
	 * Uses the same order as getAirport, so a name's index is the position getAirport takes. The
	 * array size assumes branchCount equals the number of non-null slots.
	 */
	public final String[] getBranchNames(int notBase)
	{
		String[] names = new String[this.branchCount];
		if (notBase > 0)
		{
			names = new String[this.branchCount - 1];
		}
		int count = 0;
		for (int i = 0; i < this.airports.length; ++i)
		{
			if (this.airports[i] == null || notBase > 0 && this.airports[i] == this.homeAirport)
			{
				continue;
			}
			names[count] = this.airports[i].toString();
			++count;
		}
		return names;
	}
	public final String[] getFlightNames()
	{
		String[] names = new String[this.flights.size()];
		for (int i = 0; i < this.flights.size(); ++i)
		{
			names[i] = ((FlightRoute)this.flights.elementAt(i)).toString();
		}
		return names;
	}
	/**
	 * Leaves every field but world unset; readState fills them in.
	 */
	public Company(GameManager market)
	{
		this.world = market;
	}
	public Company(int companyIndex, Airport home, String companyName, long startCash, byte aiMode, String codePrefix, int sharePrice, int sharesOnSale, int totalShares, GameManager market)
	{
		this.index = (byte)companyIndex;
		this.name = companyName;
		this.mode = aiMode;
		this.world = market;
		this.cash = startCash * 10000;
		this.flightCount = 0;
		this.homeAirport = home;
		this.airports[home.region] = home;
		// Starts the company with 20 stands at its home airport.
		home.stands[this.index] = 20;
		this.branchCount = 1;
		this.prefix = codePrefix;
		this.serviceLevel = 1;
		this.adLevel = 1;
		for (int i = 0; i < 33; ++i)
		{
			this.planes[i] = 0;
		}
		this.ledger = new StockHolding(market, this.index, sharePrice, sharesOnSale, totalShares, this);
		// The company's region is the ledger's largest holder, so ownership decides which player
		// controls it.
		this.region = this.ledger.largestHolder();
	}
	/**
	 * Checks only rows 0 to 3, keeping row 4 for closing notices, and returns the first row whose
	 * counter is not positive, or -1 when all are busy.
	 */
	private int freeRow()
	{
		for (int i = 0; i < this.schedules.length - 1; ++i)
		{
			if (this.schedules[i][0] > 0)
			{
				continue;
			}
			return i;
		}
		return -1;
	}
	public final void reportStatus()
	{
		String[] labels;
		// values is sized from the labels in host string 16, which must hold at least 17 lines for
		// indices 0 to 16.
		labels = GameCanvas.splitLines(this.world.host.strings[16]);
		String[] values = new String[labels.length];
		values[0] = "" + this.routeRevenue + "";
		values[1] = "" + this.routeCost + "";
		values[2] = "" + this.routeProfit + "";
		values[3] = "" + this.flights.size() + "";
		values[4] = "" + this.passengers + "";
		values[5] = "" + this.investmentIncome + "";
		values[6] = "" + this.standRent + "";
		values[7] = "" + this.overhead + "";
		values[8] = "" + this.adCost + "";
		values[9] = "" + this.serviceCost + "";
		values[10] = "" + this.income + "";
		values[11] = "" + this.totalCost + "";
		values[12] = "" + this.profit + "";
		values[13] = "" + this.profitChange + "%";
		values[14] = "" + this.cash + "";
		values[15] = StockHolding.formatPrice(this.ledger.price);
		values[16] = this.region == null ? "无" : this.region.toString();
		this.world.host.runRankingSimple(this.name, labels, values);
	}
	/**
	 * Task types 1 and 2 stand for commerce and travel investment in monthlyUpdate, so mode 0 maps
	 * to commerce and mode 1 to travel. amount is charged at once, times 10000, and the investment
	 * takes effect after one counter step.
	 */
	public final void startInvestment(int slot, Airport a, int amount, int mode)
	{
		this.schedules[slot][0] = 1;
		this.schedules[slot][1] = a.nameIndex;
		this.schedules[slot][2] = amount;
		this.schedules[slot][3] = mode + 1;
		this.cash -= amount * 10000;
		if (this == this.world.myAirline)
		{
			// One counter step is shown as 3 months, matching the 3 * duration text in
			// startProject.
			this.world.host.showMenuItem("需要" + 3 + "个月", this.index, slot);
		}
	}
	/**
	 * True when a route joins a and b by its end stops in either direction, or when a kind-0 route
	 * joins their two regions in either direction.
	 */
	private boolean hasRoute(Airport a, Airport b)
	{
		Airport first;
		Airport last;
		for (int i = 0; i < this.flights.size(); ++i)
		{
			FlightRoute route = (FlightRoute)this.flights.elementAt(i);
			first = (Airport)route.stops.elementAt(0);
			last = (Airport)route.stops.elementAt(route.stops.size() - 1);
			if (!(first == a && last == b
				|| first == b && last == a
				|| route.kind == 0
					&& (first.region == a.region && last.region == b.region
						|| first.region == b.region && last.region == a.region)))
			{
				continue;
			}
			return true;
		}
		return false;
	}
	/**
	 * A row counts only if its counter is positive and its type matches; row 4 is always ignored.
	 * For task 3 the row's city and cityIndex need only share a region; other tasks need the same
	 * city.
	 */
	private boolean isBusy(int task, int cityIndex)
	{
		for (int i = 0; i < this.schedules.length; ++i)
		{
			if (task == 3)
			{
				if (this.schedules[i][0] <= 0
					|| this.schedules[i][3] != task
					|| i == 4
					|| this.world.cities[this.schedules[i][1]].region != this.world.cities[cityIndex].region)
				{
					continue;
				}
				return true;
			}
			if (this.schedules[i][0] <= 0
				|| this.schedules[i][3] != task
				|| i == 4
				|| this.schedules[i][1] != cityIndex)
			{
				continue;
			}
			return true;
		}
		return false;
	}
	/**
	 * Reads fields in exactly the order writeState writes them; any change must be made in both.
	 */
	public final void readState(DataInputStream ds) throws Exception
	{
		this.index = ds.readByte();
		this.name = ds.readUTF();
		this.prefix = ds.readUTF();
		this.cash = ds.readLong();
		this.reserve = ds.readLong();
		this.investmentIncome = ds.readLong();
		this.overhead = ds.readInt();
		byte b = ds.readByte();
		this.homeAirport = this.world.cities[b];
		for (int i = 0; i < this.airports.length; ++i)
		{
			b = ds.readByte();
			// A stored -1 marks a region without a branch.
			this.airports[i] = b < 0 ? null : this.world.cities[b];
		}
		this.branchCount
			= ds.readByte();
		int count = ds.readInt();
		for (int i = 0; i < count; ++i)
		{
			FlightRoute route = new FlightRoute(this.world);
			route.load(ds, null);
			this.flights.addElement(route);
		}
		this.flightCount
			= ds.readInt();
		for (int i = 0; i < this.schedules.length; ++i)
		{
			GameManager.readInts(this.schedules[i], ds);
		}
		GameManager.readBytes(this.planes, ds);
		this.serviceCost = ds.readInt();
		this.serviceLevel = ds.readByte();
		this.adCost = ds.readInt();
		this.adLevel = ds.readByte();
		this.income = ds.readLong();
		this.totalCost = ds.readLong();
		this.profit = ds.readLong();
		this.profitChange = ds.readShort();
		this.passengers = ds.readInt();
		this.standRent = ds.readInt();
		this.routeRevenue = ds.readLong();
		this.routeCost = ds.readLong();
		this.routeProfit = ds.readLong();
		b = ds.readByte();
		// Besides resolving the region, the company adds itself to that region's player list, as
		// the full constructor's ledger setup does.
		this.region = this.world.findPlayer(b);
		this.region.players.addElement(this);
		this.mode = ds.readByte();
		this.autoPlay = ds.readBoolean();
		this.ledger = new StockHolding(this.world, this);
		this.ledger.load(ds);
	}
	/**
	 * row is the schedule row. Duration starts at 2, plus 1 with no branch in the airport's
	 * region, minus 1 for row 0, plus 1 for row 3, and is 1 for row 4. Example: row 1 in a region
	 * without a branch gives 3, shown as 9 months.
	 */
	public final void startProject(int row, Airport a, int amount)
	{
		int duration = 2;
		if (this.airports[a.region] == null)
		{
			++duration;
		}
		if (row == 0)
		{
			--duration;
		}
		if (row == 3)
		{
			++duration;
		}
		if (row == 4)
		{
			duration = 1;
		}
		this.schedules[row][0] = duration;
		this.schedules[row][1] = a.nameIndex;
		// On row 4 the amount is stored and passed to rent as a negative number.
		if (row == 4)
		{
			amount *= -1;
		}
		this.schedules[row][2] = amount;
		// Type 0 makes monthlyUpdate call updateRental with the same amount when the counter
		// reaches zero; rent is also called right away, below.
		this.schedules[row][3] = 0;
		if (this == this.world.myAirline)
		{
			this.world.host.showMenuItem("需要" + 3 * duration + "个月", this.index, row);
		}
		a.rent(this, amount);
	}
	public final void monthlyUpdate()
	{
		for (int i = 0; i < this.schedules.length; ++i)
		{
			if (this.schedules[i][0] <= 0)
			{
				continue;
			}
			// A row fires only once, in the month its counter reaches exactly zero; rows already
			// at zero are skipped.
			--this.schedules[i][0];
			if (this.schedules[i][0] != 0)
			{
				continue;
			}
			Airport city = this.world.cities[this.schedules[i][1]];
			switch (this.schedules[i][3])
			{
				case 0:
				{
					city.updateRental(this, this.schedules[i][2]);
					break;
				}
				case 1:
				{
					city.investCommerce(this.schedules[i][2], this);
					break;
				}
				case 2:
				{
					city.investTravel(this.schedules[i][2], this);
					break;
				}
				// Row 4 only posts the closing notice, because closeBranch already cleared the
				// slot; any other row installs the city as its region's branch.
				case 3:
				{
					if (i == 4)
					{
						this.world.host.showListItem("" + this.name + "关闭了在" + city.toString() + "的分公司", this.world.myAirline.index);
					} else
					{
						this.airports[city.region] = city;
						++this.branchCount;
						this.world.host.showListItem("" + this.name + "在" + city.toString() + "开设了分公司", this.world.myAirline.index);
					}
				}
			}
		}
		// One step above branchCount times 500000: two branches give 1500000.
		this.overhead = (this.branchCount + 1) * 500000;
		this.standRent = 0;
		this.investmentIncome = 0;
		for (int i = 0; i < this.world.cities.length; ++i)
		{
			// Each rented stand costs 200000 a month, so 15 stands give 3000000.
			this.standRent += this.world.cities[i].getRented(this) * 200000;
			this.investmentIncome += this.world.cities[i].getRevenue(this);
		}
		this.routeRevenue = 0;
		this.routeCost = 0;
		this.routeProfit = 0;
			for (int i = 0; i < this.flights.size(); ++i)
			{
				FlightRoute route = (FlightRoute)this.flights.elementAt(i);
				route.calculate();
			}

		this.income = this.investmentIncome + this.routeRevenue;
		this.totalCost = this.overhead + this.standRent + this.routeCost;
		long previousProfit = this.profit;
		this.profit = this.income - this.totalCost;
		// Percent change against the size of last month's profit, and 0 when that was zero, which
		// avoids dividing by zero. Example: -200000 then 100000 gives 300000 * 100 / 200000 = 150.
		this.profitChange = previousProfit == 0 ? 0 : (short)((this.profit - previousProfit) * 100 / Math.abs(previousProfit));
		this.cash += this.profit;
		// Negative cash means bankruptcy; the ledger skips its period step only when goBankrupt
		// returns true.
		if (this.cash < 0 && this.goBankrupt())
		{
			return;
		}
		this.ledger.nextPeriod();
	}
	/**
	 * Writes fields in the order readState reads them. Airports are stored as byte indices and
	 * routes by their own save.
	 */
	public final void writeState(DataOutputStream ds) throws Exception
	{
		ds.writeByte(this.index);
		ds.writeUTF(this.name);
		ds.writeUTF(this.prefix);
		ds.writeLong(this.cash);
		ds.writeLong(this.reserve);
		ds.writeLong(this.investmentIncome);
		ds.writeInt(this.overhead);
		ds.writeByte(this.homeAirport.nameIndex);
		for (int i = 0; i < this.airports.length; ++i)
		{
			ds.writeByte(this.airports[i] == null ? -1 : this.airports[i].nameIndex);
		}
		ds.writeByte(this.branchCount);
		ds.writeInt(this.flights.size());
		for (int i = 0; i < this.flights.size(); ++i)
		{
			FlightRoute route = (FlightRoute)this.flights.elementAt(i);
			route.save(ds);
		}
		ds.writeInt(this.flightCount);
		for (int i = 0; i < this.schedules.length; ++i)
		{
			GameManager.writeInts(this.schedules[i], ds);
		}
		GameManager.writeBytes(this.planes, ds);
		ds.writeInt(this.serviceCost);
		ds.writeByte(this.serviceLevel);
		ds.writeInt(this.adCost);
		ds.writeByte(this.adLevel);
		ds.writeLong(this.income);
		ds.writeLong(this.totalCost);
		ds.writeLong(this.profit);
		ds.writeShort(this.profitChange);
		ds.writeInt(this.passengers);
		ds.writeInt(this.standRent);
		ds.writeLong(this.routeRevenue);
		ds.writeLong(this.routeCost);
		ds.writeLong(this.routeProfit);
		ds.writeByte(this.region.index);
		ds.writeByte(this.mode);
		ds.writeBoolean(this.autoPlay);
		this.ledger.save(ds);
	}
	/**
	 * Refunds 5000 per plane per unit of planeSpecs[model][5], half the buying price; cash is the
	 * only check made.
	 */
	public final void sellPlanes(int planeModel, int planeCount)
	{
		this.planes[planeModel] = (byte)(this.planes[planeModel] - planeCount);
		long cost = this.world.planeSpecs[planeModel][5] * 5000 * planeCount;
		this.cash += cost;
	}
	/**
	 * Opening a branch is refused while another row already opens one in that city's region.
	 */
	public final void assignTask(int cityIndex, int slot)
	{
		Airport city = this.world.cities[cityIndex];
		if (this.isBusy(3, city.nameIndex))
		{
			this.world.host.showMenuItem("已经有人去做这项工作了", this.index, slot);
			return;
		}
		// A one-month type-3 row, which monthlyUpdate turns into a branch for the city's region.
		// Nothing is charged here.
		this.schedules[slot][0] = 1;
		this.schedules[slot][1] = city.nameIndex;
		this.schedules[slot][3] = 3;
		if (this == this.world.myAirline)
		{
			this.world.host.showMenuItem("需要" + 3 + "个月", this.index, slot);
		}
	}
	/**
	 * Mode 0 draws up to 20 random cities in the home region and gives null if the last draw is
	 * still unusable. Mode 1 takes the best mutualScore in the home region. Mode 2 scans all
	 * cities from their region's branch or home, skipping any out of range. Modes 2 and up give
	 * homeAirport when nothing qualifies.
	 */
	private Airport chooseTargetAirport()
	{
		// first city index of each region
		int[] regionStart = new int[]{0, 11, 21, 29, 37, 44, 52};
		int best = 0;
		Airport a = this.homeAirport;
		switch (this.mode)
		{
			case 0:
			{
				for (int i = 0; i < 20 && (a == this.homeAirport || this.hasRoute(this.homeAirport, a) || a.availableStands == 0); a = this.world.randomCity(this.homeAirport.region), ++i)
				{
				}
				if (a == this.homeAirport || this.hasRoute(this.homeAirport, a) || a.availableStands == 0)
				{
					return null;
				}
				break;
			}
			case 1:
			{
				// Uses the region's start and the next region's start as bounds, so
				// homeAirport.region must be at most 5.
				for (int i = regionStart[this.homeAirport.region]; i < regionStart[this.homeAirport.region + 1]; ++i)
				{
					int score;
					if (i == this.homeAirport.nameIndex
						|| this.hasRoute(this.homeAirport, this.world.cities[i])
						|| this.world.cities[i].availableStands == 0
						|| best >= (score = this.homeAirport.mutualScore(this.world.cities[i])))
					{
						continue;
					}
					best = score;
					a = this.world.cities[i];
				}
				if (a != this.homeAirport && !this.hasRoute(this.homeAirport, a) && a.availableStands != 0)
				{
					return a;
				}
				return null;
			}
			case 2:
			{
				for (int i = 0; i < this.world.cities.length; ++i)
				{
					Airport from = this.airports[this.world.cities[i].region] != null
						? this.airports[this.world.cities[i].region]
							: this.homeAirport;
						if (this.hasRoute(from, this.world.cities[i])
							|| this.world.cities[i].availableStands == 0
							|| from == this.world.cities[i]
							|| this.world.distances[from.nameIndex][i] * 100 > this.world.maxCapacity())
					{
						continue;
					}
					int score;
					if (best >= (score = from.mutualScore(this.world.cities[i])))
					{
						continue;
					}
					best = score;
					a = this.world.cities[i];
				}
				break;
			}
		}
		return a;
	}
	private int estimateFrequency(Airport a, Airport b, int planeModel)
	{
		// Weekly flights are the yearly profit divided by planeSpecs[model][1], then by 12, capped
		// by the rentals at both ends and by 10, with a minimum of 1. Example: 240000 over 5000 gives 4;
		// rentals of 6 and 3 give 3.
		int income = a.profitAgainst(b);
		int perMonth = income / this.world.planeSpecs[planeModel][1] / 12;
		int count = Math.min(Math.min(Math.min(a.getRented(this), perMonth), b.getRented(this)), 10);
		// Never less than 1, even when a rental count or the profit share is zero.
		if (count <= 0)
		{
			count = 1;
		}
		return count;
	}
	/**
	 * A model fits when its spec 4 is at least the range and the year lies strictly between specs
	 * 6 and 7. Modes 1 and 2 pick the lowest yearly cost: spec 2 = 2, frequency 3, range 3000 and
	 * level 1 give 216000, plus 600000 for spec 3 = 5, so 816000.
	 */
	private int choosePlaneModel(Airport a, Airport b)
	{
		int slot = -1;
		int range = this.world.distances[a.nameIndex][b.nameIndex] * 100;
		switch (this.mode)
		{
			case 0:
			{
				// Mode 0 takes the first fitting model from a random start, wrapping to 0 once; the
				// result is -1 when none fits.
				int start = this.world.nextRandom(this.planes.length);
				for (int pass = 0; pass < 2; ++pass)
				{
					int i = start;
					do
					{
						if (this.world.planeSpecs[i][4] < range
							|| this.world.planeSpecs[i][6] >= this.world.year
							|| this.world.planeSpecs[i][7] <= this.world.year)
						{
							if (++i >= this.planes.length)
							{
								break;
							}
							continue;
						}
						slot = i;
						return slot;
					} while (true);
					start = 0;
				}
				break;
			}
			case 2:
			case 1:
			{
				int bestCost = Integer.MAX_VALUE;
				for (int i = 0; i < this.planes.length; ++i)
				{
					int cost;
					if (this.world.planeSpecs[i][4] < range
						|| this.world.planeSpecs[i][6] >= this.world.year
						|| this.world.planeSpecs[i][7] <= this.world.year
						|| bestCost <= (cost = this.world.planeSpecs[i][2] * 12
							* this.estimateFrequency(a, b, i) * range * this.world.level
							+ this.world.planeSpecs[i][3] * 12 * 10000))
					{
						continue;
					}
					bestCost = cost;
					slot = i;
				}
			}
		}
		return slot;
	}
	/**
	 * Divides the frequency by flights per plane and rounds up: 7 up to a distance of 2000, 4 up
	 * to 4000, 2 up to 8000, else 1. Example: frequency 9 at 3000 gives 2 + 1 = 3 planes.
	 */
	private int planesNeeded(Airport a, Airport b, int count)
	{
		int distance = this.world.distances[a.nameIndex][b.nameIndex] * 100;
		int needed = 0;
		needed = distance <= 2000
			? count / 7 + (count % 7 == 0 ? 0 : 1)
				: (distance <= 4000
					? count / 4 + (count % 4 == 0 ? 0 : 1)
						: (distance <= 8000
							? count / 2 + (count % 2 == 0 ? 0 : 1)
								: count));
		return needed;
	}
	/**
	 * Messages and lists show the company by its name.
	 */
	public final String toString()
	{
		return this.name;
	}
}
