/*
 * Entry point that shows one GameCanvas. The static instance lets other code end the application
 * through quit().
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private GameCanvas canvas;
    private static CatMID instance;

    public CatMID() {
	canvas = new GameCanvas();
        instance = this;
    }

    public void destroyApp(boolean unconditional) { }

    public void pauseApp() { }

    public static void quit() {
	instance.destroyApp(true);
	instance.notifyDestroyed();
	// Clearing instance means a second quit() call would find it null.
	instance = null;
    }

    public void startApp() {
	if (canvas == null) {
	    canvas = new GameCanvas();
	}
	Display.getDisplay(this).setCurrent(canvas);
    }

}
