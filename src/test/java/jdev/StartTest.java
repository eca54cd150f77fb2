package jdev;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    @Test
    public void newGameOpensThePlayersTurn() {
	Phone.newGame(1);
	GameManager engine = Phone.engine();
	assertEquals(6, engine.airlines.size());
	assertEquals(1, engine.myAirline.homeAirport.kind);
	assertEquals(11, engine.myAirline.homeAirport.nameIndex);
    }

}
