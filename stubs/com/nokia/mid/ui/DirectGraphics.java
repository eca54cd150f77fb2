package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API (not served by any registry): transformed images and translucent
 * polygons, drawn with MIDP 2.0 Graphics.
 */
public final class DirectGraphics {

    private Graphics g;

    DirectGraphics(Graphics g) {
	this.g = g;
    }

    /**
     * manipulation: 90, 180 or 270 turns counter-clockwise, 8192 mirrors left to right, 16384
     * flips top to bottom; the transformed image is placed by anchor at (x, y).
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
	int transform;
	switch (manipulation) {
	    case 90:
		transform = Sprite.TRANS_ROT270;
		break;
	    case 180:
		transform = Sprite.TRANS_ROT180;
		break;
	    case 270:
		transform = Sprite.TRANS_ROT90;
		break;
	    case 8192:
		transform = Sprite.TRANS_MIRROR;
		break;
	    case 16384:
		transform = Sprite.TRANS_MIRROR_ROT180;
		break;
	    default:
		transform = Sprite.TRANS_NONE;
	}
	g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon with an ARGB colour, so what lies under it shows through its alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
	int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
	for (int i = 0; i < nPoints; i++) {
	    left = Math.min(left, xPoints[xOffset + i]);
	    right = Math.max(right, xPoints[xOffset + i]);
	    top = Math.min(top, yPoints[yOffset + i]);
	    bottom = Math.max(bottom, yPoints[yOffset + i]);
	}
	int w = right - left;
	int h = bottom - top;
	if (w <= 0 || h <= 0) {
	    return;
	}
	int[] rgb = new int[w * h];
	for (int row = 0; row < h; row++) {
	    // Even-odd rule at the centre of each pixel.
	    double py = top + row + 0.5;
	    for (int col = 0; col < w; col++) {
		double px = left + col + 0.5;
		boolean inside = false;
		for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
		    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
		    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
		    if ((yi > py) != (yj > py) && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi) {
			inside = !inside;
		    }
		}
		if (inside) {
		    rgb[row * w + col] = argbColor;
		}
	    }
	}
	g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

}
