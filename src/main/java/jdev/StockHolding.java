/*
 * Models one company's stock as six per-region slots of share counts and average costs, plus
 * price, high, low, volume and a per-period change rate. buy and sell move shares and cash between
 * a Company and the available pool, and lock that region to one direction until nextPeriod clears
 * the locks and reprices the stock from the issuer's profit change. largestHolder decides who
 * controls the issuer, and transferControl moves the issuer to that region. save and load write
 * and read the same fields in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StockHolding
{
	public int[] costs;//平均价格
	public int[] shares;//股数
	public int volume;
	public byte companyIndex;
	public byte[] locks;//对于某支股票,-1表示可买可卖,1表示只可卖,0表示只可买
	public int totalShares;//股总数
	public GameManager market;
	public int available;//空出数
	public Company issuer;//公司
	public int price;
	public int lowPrice;
	/**
	 * Change per period in hundredths of a percent, so 1000 is +10%; ±1000 marks the limit that
	 * blocks buying or selling.
	 */
	public short changeRate;
	public int highPrice;

	/**
	 * Leaves locks at 0, which makes every region buy-only, until nextPeriod or load sets them.
	 */
	public StockHolding (GameManager market, Company issuer)
	{
		this.costs = new int[6];
		this.shares = new int[6];
		this.locks = new byte[6];
		this.market = market;
		this.issuer = issuer;
	}
	public StockHolding (GameManager market, byte companyIndex, int initialPrice, int available, int totalShares, Company issuer)
	{
		this.costs = new int[6];
		this.shares = new int[6];
		this.locks = new byte[6];
		this.market = market;
		this.issuer = issuer;
		this.companyIndex = companyIndex;
		this.price = initialPrice;
		this.highPrice = initialPrice;
		this.lowPrice = initialPrice;

		this.available = available;
		this.totalShares = totalShares;
		// The issuing region holds every share that is not available.
		this.shares[companyIndex] = totalShares - available;
		// 100 prints as 1.00 through formatPrice.
		this.costs[companyIndex] = 100;

		// Volume ranges from 3000 to 52999.
		this.volume = market.nextRandom(50000) + 3000;
		for (int index = 0; index < locks.length; ++index)
			locks[index] = -1;
	}
	public final String[] getSummary ()
	{
		return new String[]
			{
				companyIndex + "",
				issuer.name,
				formatPrice(price),
				formatPrice(highPrice),
				formatPrice(lowPrice),
				volume + "",
				available + "",
				changeRate + "",
				formatPrice(costs[market.currentPlayer.index]),
				shares[market.currentPlayer.index] + "",
				shares[largestHolder().index] + "",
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
			// The long cast keeps stocks*price*100 from overflowing int before it is compared with
			// cash.
			long deal = (long) stocks * price * 100;
			if (deal > company.cash)
				return false;
			Region oldLargest = largestHolder();
			// Buying marks this region as buy-only for the period; selling marks it sell-only.
			// nextPeriod resets every region to -1.
			locks[company.region.index] = 0;
			company.cash -= deal;
			available -= stocks;
			// Weighted average in integer division: 100 shares at cost 100 plus 50 bought at 130
			// gives (10000+6500)/150 = 110.
			costs[company.region.index] = (costs[company.region.index] * shares[company.region.index] + stocks * price) / (shares[company.region.index] + stocks);
			shares[company.region.index] += stocks;
			Region newLargest = largestHolder();
			if (oldLargest != newLargest)
				market.host.showListItem(newLargest.toString() + "成为" + issuer.name + "的第一大股东", market.myAirline.index);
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
		Region oldLargest = largestHolder();
		locks[company.region.index] = 1;
		long deal = (long) stocks * price * 100;
		company.cash += deal;
		available += stocks;
		shares[company.region.index] -= stocks;
		Region newLargest;
		// largestHolder can return null, so the check guards the announcement.
		if ((newLargest = largestHolder()) != null && oldLargest != newLargest)
			market.host.showListItem(newLargest.toString() + "成为" + issuer.name + "的第一大股东", market.myAirline.index);
		return true;
	}
	public final void nextPeriod ()
	{
		volume = market.nextRandom(50000) + 3000;
		for (int index = 0; index < locks.length; ++index)
			locks[index] = -1;
		changeRate = issuer.profitChange;
		// The two limit checks run last and override the other cases: a profit change above 10 or
		// below -10 becomes ±1000 however it was set.
		if (issuer.profitChange == 0)
			changeRate = (short) (market.nextRandom(200) - 100);
		if (issuer.profitChange > 10)
			changeRate = 1000;
		if (issuer.profitChange < -10)
			changeRate = -1000;
		// Truncating division: price 2000 with changeRate 1000 adds 200 for 2200, and changeRate 5
		// on price 1000 adds 0.
		price += (price * changeRate) / 10000;
		if (price > highPrice)
			highPrice = price;
		if (price < lowPrice)
			lowPrice = price;
	}
	/**
	 * Returns true only when the current player loses control and announce returns true. Otherwise
	 * it returns false, whether control moved or stayed.
	 */
	public final boolean transferControl ()
	{
		Region newLargest = largestHolder();
		if (issuer.region != newLargest)
		{
			if (issuer.region == market.currentPlayer)
			{
				market.currentPlayer.players.removeElement(issuer);
				// When announce returns true, control is not handed to the new region.
				if (market.announce("你已经失去了对" + issuer + "公司的控制权"))
					return true;
			}
			issuer.region.players.removeElement(issuer);
			issuer.region = newLargest;
			newLargest.players.addElement(issuer);
			market.host.showListItem(issuer.name + "股东大会召开，" + newLargest.toString() + "成为" + issuer.name + "的董事长。", market.myAirline.index);
		}
		else
			market.host.showListItem(issuer.name + "股东大会召开，" + newLargest.toString() + "继续担任" + issuer.name + "的董事长。", market.myAirline.index);
		return false;
	}
	/**
	 * The strict > means ties go to the lowest region index. If every slot is 0, -1 is passed to
	 * findPlayer.
	 */
	public final Region largestHolder ()
		{
			int max = 0;
			int regionIndex = -1;
			for (int index = 0; index < this.shares.length; ++index)
				if (this.shares[index] > max)
				{
					max = this.shares[index];
					regionIndex = index;
				}
			return market.findPlayer(regionIndex);
		}

	/**
	 * The field order here must match load exactly.
	 */
	public final void save (DataOutputStream os) throws Exception
	{
		os.writeByte(companyIndex);
		os.writeInt(price);
		os.writeInt(highPrice);
		os.writeInt(lowPrice);
		os.writeInt(volume);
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
		// Example: 12345 gives "123.45", 5 is padded to "05" and gives "0.05", and -7 gives
		// "-0.07".
		String flag = "";
		if (price < 0)
			flag = "-";
		price = price < 0 ? -price : price;
		String value = (price < 10 ? "0" : "") + price;
		String fraction = value.substring(value.length() - 2 < 0 ? 0 : value.length() - 2, value.length());
		String integer = "0";
		if (price >= 100)
			integer = value.substring(0, value.length() - 2);
		return flag + integer + "." + fraction;
	}
	/**
	 * Reads into the arrays the constructor allocated, so their lengths must match those that were
	 * written.
	 */
	public final void load (DataInputStream is) throws Exception
	{
		companyIndex = is.readByte();
		price = is.readInt();
		highPrice = is.readInt();
		lowPrice = is.readInt();
		volume = is.readInt();
		changeRate = is.readShort();
		GameManager.readInts(costs, is);
		GameManager.readInts(shares, is);
		GameManager.readBytes(locks, is);
		available = is.readInt();
		totalShares = is.readInt();
	}
}
