/*
 * Groups the companies of one region. advance plays each company's turn in list order and stops
 * early when game.loaded or game.finished is set, which it checks before each company.
 */
package jdev;

import java.util.Vector;

public final class Region {

    byte index;
    Vector players = new Vector();
    GameManager game;

    public Region(GameManager game, byte index, Company founder) {
	this.game = game;
	this.index = index;
	// The founder gets a back-link to this region and becomes its first player.
	founder.region = this;
	players.addElement(founder);
    }

    public Region(GameManager game, int index) {
	this.index = (byte) index;
	this.game = game;
    }

    public final void advance(int timeLimitMillis) {
	if (players.size() > 0) {
	    for (int i = 0; i < players.size(); i++) {
		if (game.loaded) {
		    return;
		}
		if (game.finished) {
		    return;
		}
		Company player = (Company) players.elementAt(i);
		player.playTurn(timeLimitMillis);
	    }
	}
    }

    public final String toString() {
	return GameCanvas.splitLines(game.host.strings[20])[index];
    }

}
