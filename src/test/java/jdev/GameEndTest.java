package jdev;

import org.junit.Test;

import static jdev.Phone.*;
import static org.junit.Assert.*;

/** The ways a game ends: 2050, victory, bankruptcy and lost control, each back to the main menu. */
public class GameEndTest {

    /** Ends the turn and expects the game to end with the message. */
    static void endTurnUntilGameOver(String message) {
	news.removeAllElements();
	openTab(5);
	closePopupsUntil("the main menu", () -> canvas.screenState == 100 && get(canvas, "menuItems") != null);
	boolean heard = false;
	for (int i = 0; i < news.size(); i++) {
	    heard |= ((String) news.elementAt(i)).indexOf(message) >= 0;
	}
	assertTrue(message + " in " + news, heard);
	assertTrue(engine().finished);
    }

    @Test
    public void theGameEndsIn2050() {
	newGame(0);
	engine().year = 2049;
	engine().quarter = 4;
	endTurnUntilGameOver("目标未达成，游戏结束");
    }

    @Test
    public void theGameIsWonWhenEveryAirlineAnswersToThePlayersRegion() {
	newGame(0);
	GameManager game = engine();
	game.year = 1981;
	// every rival answers to the player's region, handed over to the computer
	for (int i = 1; i < game.airlines.size(); i++) {
	    Company rival = (Company) game.airlines.elementAt(i);
	    rival.region = game.currentPlayer;
	    rival.autoPlay = true;
	}
	endTurnUntilGameOver("您已经打败了所有的对手，祝贺您");
    }

    @Test
    public void bankruptcyOfThePlayersLastAirlineEndsTheGame() {
	newGame(0);
	Company me = engine().myAirline;
	engine().year = 1981;
	me.cash = -1000000000000L;
	endTurnUntilGameOver(me.name + "破产了！");
	assertFalse(engine().airlines.contains(me));
    }

    @Test
    public void losingControlOfTheLastAirlineEndsTheGame() {
	newGame(0);
	Company me = engine().myAirline;
	engine().year = 1984;
	me.ledger.shares[1] = me.ledger.totalShares;
	endTurnUntilGameOver("你已经失去了对" + me.name + "公司的控制权");
    }

}
