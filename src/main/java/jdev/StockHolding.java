package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StockHolding
{
	public int[] costs;//平均价格
	public int[] shares;//股数
	public int reserve;
	public byte teamIndex;
	public byte[] locks;//对于某支股票,-1表示可买可卖,1表示只可卖,0表示只可买
	public int totalShares;//股总数
	public GameManager market;
	public int available;//空出数
	public Company investor;//公司
	public int price;
	public int lowPrice;
	public short changeRate;
	public int highPrice;

	public StockHolding (GameManager market, Company investor)
	{
		this.costs = new int[6];
		this.shares = new int[6];
		this.locks = new byte[6];
		this.market = market;
		this.investor = investor;
	}
	public StockHolding (GameManager market, byte teamIndex, int initialPrice, int available, int totalShares, Company investor)
	{
		this.costs = new int[6];
		this.shares = new int[6];
		this.locks = new byte[6];
		this.market = market;
		this.investor = investor;
		this.teamIndex = teamIndex;
		this.price = initialPrice;
		this.highPrice = initialPrice;
		this.lowPrice = initialPrice;

		this.available = available;
		this.totalShares = totalShares;
		// The issuing team holds every share that is not available.
		this.shares[teamIndex] = totalShares - available;
		this.costs[teamIndex] = 100;

		// Reserve ranges from 3000 to 52999.
		this.reserve = market.nextRandom(50000) + 3000;
		for (int index = 0; index < locks.length; ++index)
			locks[index] = -1;
	}
	public final String[] getSummary ()
	{
		return new String[]
			{
				teamIndex + "",
				investor.name,
				formatPrice(price),
				formatPrice(highPrice),
				formatPrice(lowPrice),
				reserve + "",
				available + "",
				changeRate + "",
				formatPrice(costs[market.currentPlayer.index]),
				shares[market.currentPlayer.index] + "",
				shares[largestTeam().index] + "",
			};
	}
	public final boolean buy (Company company, int stocks)
		{
			if (stocks < 0)
				return false;
			if (changeRate == 1000)
			{
				market.host.showListItem("该股票涨停,不能买进", market.myAirline.index);
				return false;
			}
			if (locks[company.region.index] == 1)
			{
				market.host.showListItem("每回合不能对同一支股票进行两种操作", market.myAirline.index);
				return false;
			}
			// The product is widened to long before multiplying so large orders do not overflow
			// int.
			long deal = (long) stocks * price * 100;
			if (deal > company.cash)
				return false;
			Region oldLargest = largestTeam();
			// Buying marks this team as buy-only for the period; selling marks it sell-only.
			// nextPeriod resets every team to -1.
			locks[company.region.index] = 0;
			company.cash -= deal;
			available -= stocks;
			// Weighted average cost: 10 shares at 200 plus 10 at 300 gives 250.
			costs[company.region.index] = (costs[company.region.index] * shares[company.region.index] + stocks * price) / (shares[company.region.index] + stocks);
			shares[company.region.index] += stocks;
			Region newLargest = largestTeam();
			if (oldLargest != newLargest)
				market.host.showListItem(newLargest.toString() + "成为" + investor.name + "的第一大股东", market.myAirline.index);
			return true;
		}
	public final boolean sell (Company company, int stocks)
	{
		if (stocks < 0)
			return false;
		if (changeRate == -1000)
		{
			market.host.showListItem("该股票跌停,不能卖出", market.myAirline.index);
			return false;
		}
		if (locks[company.region.index] == 0)
		{
			market.host.showListItem("每回合不能对同一支股票进行两种操作", market.myAirline.index);
			return false;
		}
		if (this.shares[company.region.index] < stocks)
			return false;
		Region oldLargest = largestTeam();
		locks[company.region.index] = 1;
		long deal = (long) stocks * price * 100;
		company.cash += deal;
		available += stocks;
		shares[company.region.index] -= stocks;
		Region newLargest;
		if ((newLargest = largestTeam()) != null && oldLargest != newLargest)
			market.host.showListItem(newLargest.toString() + "成为" + investor.name + "的第一大股东", market.myAirline.index);
		return true;
	}
	public final void nextPeriod ()
	{
		reserve = market.nextRandom(50000) + 3000;
		for (int index = 0; index < locks.length; ++index)
			locks[index] = -1;
		changeRate = investor.profitChange;
		// With zero profit change the rate is random, from -100 to 99.
		if (investor.profitChange == 0)
			changeRate = (short) (market.nextRandom(200) - 100);
		// A profit change above 10 pins the rate at the up limit, which blocks buying until the
		// next period; below -10 pins the down limit and blocks selling.
		if (investor.profitChange > 10)
			changeRate = 1000;
		if (investor.profitChange < -10)
			changeRate = -1000;
		// changeRate is in hundredths of a percent, so 1000 moves the price 10%: price 2500
		// becomes 2750. Division truncates toward zero.
		price += (price * changeRate) / 10000;
		if (price > highPrice)
			highPrice = price;
		if (price < lowPrice)
			lowPrice = price;
	}
	public final boolean transferControl ()
	{
		Region newLargest = largestTeam();
		if (investor.region != newLargest)
		{
			if (investor.region == market.currentPlayer)
			{
				market.currentPlayer.players.removeElement(investor);
				// When announce returns true, control is not handed to the new team.
				if (market.announce("你已经失去了对" + investor + "公司的控制权"))
					return true;
			}
			investor.region.players.removeElement(investor);
			investor.region = newLargest;
			newLargest.players.addElement(investor);
			market.host.showListItem(investor.name + "股东大会召开，" + newLargest.toString() + "成为" + investor.name + "的董事长。", market.myAirline.index);
		}
		else
			market.host.showListItem(investor.name + "股东大会召开，" + newLargest.toString() + "继续担任" + investor.name + "的董事长。", market.myAirline.index);
		return false;
	}
	public final Region largestTeam ()
		{
			// Ties keep the lowest index, because only a strictly greater count replaces it. With
			// no shares held, -1 is passed to findPlayer.
			int max = 0;
			int teamIndex = -1;
			for (int index = 0; index < this.shares.length; ++index)
				if (this.shares[index] > max)
				{
					max = this.shares[index];
					teamIndex = index;
				}
			return market.findPlayer(teamIndex);
		}

	public final void save (DataOutputStream os) throws Exception
	{
		os.writeByte(teamIndex);
		os.writeInt(price);
		os.writeInt(highPrice);
		os.writeInt(lowPrice);
		os.writeInt(reserve);
		os.writeShort(changeRate);
		GameManager.writeInts(costs, os);
		GameManager.writeInts(shares, os);
		GameManager.writeBytes(locks, os);
		os.writeInt(available);
		os.writeInt(totalShares);
	}

	// 以分为单位的整数格式化为带两位小数的字符串
	public static String formatPrice (int price)
	{
		String flag = "";
		if (price < 0)
			flag = "-";
		price = price < 0 ? -price : price;
		String value;
		// The last two digits are the fraction, so 12345 gives "123.45".
		String fraction = (value = (price < 10 ? "0" : "") + price).substring(((value.length() - 2) < 0) ? 0 : value.length() - 2, value.length());
		String integer = "0";
		if (price >= 100)
			integer = value.substring(0, value.length() - 2);
		return flag + integer + "." + fraction;
	}
	/**
	 * Fields must be read in the same order save writes them.
	 */
	public final void load (DataInputStream is) throws Exception
	{
		teamIndex = is.readByte();
		price = is.readInt();
		highPrice = is.readInt();
		lowPrice = is.readInt();
		reserve = is.readInt();
		changeRate = is.readShort();
		GameManager.readInts(costs, is);
		GameManager.readInts(shares, is);
		GameManager.readBytes(locks, is);
		available = is.readInt();
		totalShares = is.readInt();
	}
}
