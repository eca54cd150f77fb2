/*
 * Unit-tests the canvas's static helpers without the emulator: readField over a hand-built record
 * set, splitting, parameter formatting and the price formatter. The record set alternates string
 * rows with int rows. Row 0 names the fields, row 1 holds one packed descriptor per field, and
 * each later string/int pair is one record.
 */
package jdev;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** The static rules the resource pack is read with: record fields, lines and formatted text. */
public class TextAndFieldsTest {

    private static Vector recordSet() {
	Vector set = new Vector();
	set.addElement(new String[]{"name", "low", "high", "cash"});
	// name: text slot 0; low: 4 bits at 0 of int 0; high: 4 bits at 8 of int 0; cash: whole int 1
	set.addElement(new int[]{0, 4 << 24 | 1, 4 << 24 | 8 << 16 | 1, 32 << 24 | 1 << 8 | 1});
	set.addElement(new String[]{"first"});
	// Record 0: in 0xA53 the 4 bits at 0 are 3 and the 4 bits at 8 are 0xA; -7 is its cash.
	set.addElement(new int[]{0xA53, -7});
	set.addElement(new String[]{"second"});
	set.addElement(new int[]{0, 0});
	return set;
    }

    @Test
    public void readFieldReadsTextBitFieldsAndWholeInts() {
	Vector set = recordSet();
	String[] text = {null};
	GameCanvas.readField(set, 1, 0, 0, text, false);
	assertEquals("second", text[0]);
	assertEquals(0x3, GameCanvas.readField(set, 0, 1, 0, null, false));
	assertEquals(0xA, GameCanvas.readField(set, 0, 2, 0, null, false));
	assertEquals(-7, GameCanvas.readField(set, 0, 3, 0, null, false));
    }

    @Test
    public void readFieldWritesOnlyTheFieldsBits() {
	Vector set = recordSet();
	GameCanvas.readField(set, 0, 2, 0x13, null, true);
	// Writing 0x13 into the 4-bit field at bit 8 keeps only the 3, so 0xA53 becomes 0x353 and the
	// other bits stay.
	assertEquals(0x353, ((int[]) set.elementAt(3))[0]);
	GameCanvas.readField(set, 0, 3, 123456, null, true);
	assertEquals(123456, GameCanvas.readField(set, 0, 3, 0, null, false));
	GameCanvas.readField(set, 0, 0, 0, new String[]{"renamed"}, true);
	assertEquals("renamed", ((String[]) set.elementAt(2))[0]);
    }

    @Test
    public void readFieldGivesZeroOutOfRange() {
	Vector set = recordSet();
	// Record 2 does not exist and field 4 lies past the four names; both read as 0.
	assertEquals(0, GameCanvas.readField(set, 2, 3, 0, null, false));
	assertEquals(0, GameCanvas.readField(set, 0, 4, 0, null, false));
    }

    @Test
    public void splittingStopsAtAnEmptyPart() {
	// An empty part ends the split and the rest stays joined, so a,b,,c gives a, b and ,c.
	assertArrayEquals(new String[]{"a", "b", ",c"}, GameCanvas.split("a,b,,c", ','));
	assertArrayEquals(new String[]{"one"}, GameCanvas.split("one", ','));
	assertArrayEquals(new String[]{"x", "y"}, GameCanvas.splitLines("x\ny"));
	assertArrayEquals(new String[]{"x", "\ny"}, GameCanvas.splitLines("x\n\ny"));
    }

    @Test
    public void formatStringFillsNumberedParameters() {
	assertEquals("Wait 3 of 9", GameCanvas.formatString("Wait %0 of %1", new String[]{"3", "9"}));
	// A parameter number past the array gives nothing, and a null parameter is dropped.
	assertEquals("Wait ", GameCanvas.formatString("Wait %1", new String[]{"3"}));
	assertEquals("ab", GameCanvas.formatString("a%0b", new String[]{null}));
    }

    @Test
    public void formatPriceShowsCentsAsTwoDecimals() {
	// Cents become two decimals with the sign kept: -150 gives -1.50.
	assertEquals("123.45", StockHolding.formatPrice(12345));
	assertEquals("0.05", StockHolding.formatPrice(5));
	assertEquals("-1.50", StockHolding.formatPrice(-150));
	assertEquals("1.00", StockHolding.formatPrice(100));
    }

}
