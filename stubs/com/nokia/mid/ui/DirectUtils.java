package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API (not served by any registry): hands out the DirectGraphics of a
 * Graphics.
 */
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
	return new DirectGraphics(g);
    }

}
