/*
 * Holds one airport's state: size, commerce and travel levels, free stands, and per-company stand
 * rentals and investments. rent, updateRental, investCommerce and investTravel change these fields
 * and post a message through game.host.showListItem. tick runs once per game step: it grows the
 * airport in quarter 1 and counts down an expansion that rent started. profitAgainst builds a
 * route's earnings from mutualScore, then applies the region rule and the active events. save and
 * load write and read every field in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Airport {
    
    public byte nameIndex;
    public int size;
    public byte commerceLevel;
    public byte travelLevel;
    public short availableStands;
    /**
     * Stand rentals per company, indexed by Company.index; this array and both investment arrays
     * have 6 slots, so indices 0 to 5.
     */
    public short[] stands;
    public short mapX;
    public short mapY;
    public byte region;
    public boolean expanding;
    public byte expansionCountdown;
    /**
     * Number of stands added when an expansion finishes; the full constructor sets it from the
     * same byte cast of stands as availableStands.
     */
    public byte stepGain;

    public GameManager game;
    public long[] commerceInvest;
    public long[] travelInvest;

    /**
     * Scalar fields keep their defaults here; load fills them from a stream.
     */
    public Airport(GameManager game) {
	stands = new short[5 + 1];
	commerceInvest = new long[5 + 1];
	travelInvest = new long[5 + 1];
	expanding = false;
	expansionCountdown = 0;
	this.game = game;
    }

    public Airport(int nameIndex, int size, int commerceLevel, int travelLevel, int stands, int mapX, int mapY, int region, GameManager game) {
	this.stands = new short[5 + 1];
	commerceInvest = new long[5 + 1];
	travelInvest = new long[5 + 1];
	expanding = false;
	expansionCountdown = 0;
	this.game = game;
	this.nameIndex = (byte) nameIndex;
	// Size is stored scaled by 10000, so a size of 5 becomes 50000.
	this.size = size * 10000;
	this.commerceLevel = (byte) commerceLevel;
	this.travelLevel = (byte) travelLevel;
	availableStands = (byte) stands;
	this.mapX = (short) mapX;
	this.mapY = (short) mapY;
	this.region = (byte) region;
	stepGain = (byte) stands;
    }

    private void addStands() {
	availableStands += stepGain;
    }

    public final void rent(Company rentee, int s) {
	if (s > 0) {
	    availableStands -= s;
	    game.host.showListItem(rentee.name + "\u5f00\u59cb\u548c" + toString() + "\u6d3d\u8c08\u79df\u7528\u505c\u673a\u576a\u7684\u4e8b\u5b9c", game.myAirline.index);
	    // Running out of stands starts an expansion; tick counts the 4 steps down and then adds
	    // stepGain.
	    if (availableStands <= 0) {
		expanding = true;
		expansionCountdown = 4;
		game.host.showListItem(toString() + "\u5f00\u59cb\u4e86\u673a\u573a\u6269\u5efa\u5de5\u7a0b", game.myAirline.index);
	    }
	} else {
	    // A non-positive s only adds to this company's rental count; positive rentals are counted
	    // in updateRental instead.
	    stands[rentee.index] += s;
	}
    }

    public final int distanceTo(Airport dest) {
	return game.distances[nameIndex][dest.nameIndex];
    }

    public final int getRented(Company c) {
	return stands[c.index];
    }

    public final int profitAgainst(Airport dest) {
	int earnings = mutualScore(dest);
	// A route between two airports of the same region earns half.
	if (region == dest.region) {
	    earnings /= 2;
	}
	// Each active event is {airport index, region (negative for any region), percent bonus}
	for (int i = 0; i < game.activeEvents.size(); i++) {
	    byte[] ev = (byte[]) game.activeEvents.elementAt(i);
	    // When either end is the event's airport, the event's region is matched against the other
	    // end. Otherwise either end's region may match.
	    if (dest.nameIndex == ev[0] || nameIndex == ev[0]) {
		if (ev[1] < 0 || (dest.nameIndex == ev[0] && region == ev[1]) || (nameIndex == ev[0] && dest.region == ev[1])) {
		    // Matching events compound on the running total: 200 with a 10 percent event becomes
		    // 220, and a second 10 percent event makes it 242.
		    earnings += earnings * ev[2] / 100;
		}
	    } else if (dest.region == ev[1] || region == ev[1]) {
		earnings += earnings * ev[2] / 100;
	    }
	}
	return earnings;
    }

    public final int commerceAllowance(Company initiator) {
	long amount = initiator.cash;
	// The cap is 10,000,000 per level still missing, less the part of this company's investment
	// beyond a whole 10,000,000. For example, level 40 with 25,000,000 invested gives 600,000,000
	// - 5,000,000 = 595,000,000, and the method returns the capped cash divided by 10000, here at
	// most 59,500.
	long maxAmount = (100 - commerceLevel) * 10000000 - commerceInvest[initiator.index] % (1000 * 10000);
	if (amount > maxAmount) {
	    amount = maxAmount;
	}
	return (int) (amount / 10000);
    }

    public final long getRevenue(Company initiator) {
	// 3 percent of commerce investment plus 1/40 of travel investment; 1,000,000 and 400,000 give
	// 30,000 + 10,000 = 40,000.
	return commerceInvest[initiator.index] * 3 / 100 + travelInvest[initiator.index] / 40;
    }

    public final int travelAllowance(Company initiator) {
	long amount = initiator.cash;
	// Same as commerceAllowance, but with a step of 15,000,000 per level.
	long maxAmount = (100 - travelLevel) * 15000000 - travelInvest[initiator.index] % (1500 * 10000);
	if (amount > maxAmount) {
	    amount = maxAmount;
	}
	return (int) (amount / 10000);
    }

    public final int mutualScore(Airport dest) {
	// Each term is computed in integer steps as (size/1000)*level/100; size 50000 with commerce 40
	// adds 50*40/100 = 20.
	return size / 1000 * commerceLevel / 100 + dest.size / 1000 * dest.commerceLevel / 100 + size / 1000 * travelLevel / 100 + dest.size / 1000 * dest.travelLevel / 100;
    }

    private void grow() {
	// Adds 1 percent, rounded down: 50000 becomes 50500.
	size += size / 100;
    }

    public final String[] getDetails() {
	String[] details = new String[4];
	details[0] = size + "";
	details[1] = commerceLevel + "";
	details[2] = travelLevel + "";
	// Shows "rented/free" when a player airline exists; otherwise only the free count.
	details[3] = ((game.myAirline == null) ? "" : (stands[game.myAirline.index] + "/")) + availableStands;
	return details;
    }

    public final void investCommerce(long amount, Company initiator) {
	// The level rises once for each 1000-unit boundary the running total crosses: 2500 plus 1700
	// is 4200, so the level goes up by 4 - 2 = 2.
	long before = commerceInvest[initiator.index] / 1000;
	commerceInvest[initiator.index] += amount;
	long after = commerceInvest[initiator.index] / 1000;
	if (after > before) {
	    commerceLevel += (after - before);
	}
	game.host.showListItem(initiator.name + "\u5bf9" + toString() + "\u7684\u5546\u4e1a\u8fdb\u884c\u4e86\u6295\u8d44", game.myAirline.index);
    }

    public final void investTravel(long amount, Company initiator) {
	// Same scheme as investCommerce, with 1500-unit boundaries.
	long before = travelInvest[initiator.index] / 1500;
	travelInvest[initiator.index] += amount;
	long after = travelInvest[initiator.index] / 1500;
	if (after > before) {
	    travelLevel += (after - before);
	}
	game.host.showListItem(initiator.name + "\u5bf9" + toString() + "\u7684\u65c5\u6e38\u8fdb\u884c\u4e86\u6295\u8d44", game.myAirline.index);
    }

    /**
     * Must read in exactly the order save writes, or every later field is misread.
     */
    public final void load(DataInputStream src) throws Exception {
	nameIndex = src.readByte();
	size = src.readInt();
	commerceLevel = src.readByte();
	travelLevel = src.readByte();
	availableStands = src.readShort();
	GameManager.readShorts(stands, src);
	GameManager.readLongs(commerceInvest, src);
	GameManager.readLongs(travelInvest, src);
	mapX = src.readShort();
	mapY = src.readShort();
	region = src.readByte();
	expanding = src.readBoolean();
	expansionCountdown = src.readByte();
	stepGain = src.readByte();
    }

    public final void updateRental(Company rentee, int s) {
	// Only positive s changes the count; any other value just posts a message.
	if (s > 0) {
	    stands[rentee.index] += s;
	    game.host.showListItem(rentee.name + "\u5728" + toString() + "\u79df\u7528\u4e86\u505c\u673a\u576a", game.myAirline.index);
	} else {
	    game.host.showListItem(rentee.name + "\u9000\u79df\u4e86\u5728" + toString() + "\u7684\u505c\u673a\u576a", game.myAirline.index);
	}
    }

    public final void tick() {
	if (game.quarter == 1) {
	    grow();
	}
	if (expanding) {
	    expansionCountdown--;
	    if (expansionCountdown == 0) {
		expanding = false;
		addStands();
		// The message shows the total free stands after the addition, not stepGain alone.
		game.host.showListItem(toString() + "\u7684\u673a\u573a\u6269\u5efa\u5de5\u7a0b\u5b8c\u6210\uff0c\u589e\u52a0" + availableStands + "\u4e2a\u505c\u673a\u576a", game.myAirline.index);
	    }
	}
    }

    public final void save(DataOutputStream dest) throws Exception {
	dest.writeByte(nameIndex);
	dest.writeInt(size);
	dest.writeByte(commerceLevel);
	dest.writeByte(travelLevel);
	dest.writeShort(availableStands);
	GameManager.writeShorts(stands, dest);
	GameManager.writeLongs(commerceInvest, dest);
	GameManager.writeLongs(travelInvest, dest);
	dest.writeShort(mapX);
	dest.writeShort(mapY);
	dest.writeByte(region);
	dest.writeBoolean(expanding);
	dest.writeByte(expansionCountdown);
	dest.writeByte(stepGain);
    }

    public final String toString() {
	// The name is line nameIndex of the text in strings[10].
	return GameCanvas.splitLines(game.host.strings[10])[nameIndex];
    }

}
