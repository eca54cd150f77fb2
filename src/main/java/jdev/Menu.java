/*
 * A popup list menu drawn on the game canvas. Each item has a label and a packed int that holds a
 * type byte and three data bytes. handleKey moves the selection inside a scrolling window
 * [firstVisible, scrollTop) and skips items of type -1. On confirm it asks game.handleMenuAction.
 * activate runs handleKey, then sets game.currentMenu to a child or back to the parent. reset
 * sizes and centres the menu and picks the first selectable item, and it runs every time activate
 * switches menus.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {
    
    boolean changed;
    String[] items;
    String[] subItems;
    int height;
    int width;
    int left;
    int top;

    /**
     * Exclusive end of the visible window; firstVisible is its start.
     */
    byte scrollTop;
    byte visibleRows;

    int[] itemData;
    byte firstVisible;

    /**
     * When true, items of type -1 are not skipped, and entering this menu makes activate return
     * true.
     */
    boolean canLoop;

    Font font;
    Font largeFont;
    Font defaultFont;

    GameManager game;
    Menu[] children;
    Menu parent;
    
    boolean hidden;
    boolean done;
    int selected;

    public Menu(String[] items, GameManager game, byte visibleRows) {
	parent = null;
	firstVisible = 0;
	scrollTop = 0;
	// The visibleRows argument is not used; reset later clamps this value of 5.
	this.visibleRows = 5;
	children = null;
	itemData = null;
	canLoop = false;
	hidden = false;
	width = 0; height = 0;
	selected = 0;
	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	font.getHeight();
	largeFont.getHeight();
	defaultFont.getHeight();
	changed = false;
	done = false;
	subItems = null;
	this.items = items;
	this.game = game;
	font = this.game.host.font;
	children = new Menu[items.length];
	itemData = new int[items.length];
    }

    private void handleKey(int code) {
	String[] stringItems = items;
	// When the parent's selected item has a low byte of 1 or 2, navigation wraps over subItems
	// instead of items.
	if (parent != null) {
	    switch (parent.getLowByte(parent.selected)) {
		case 1:
		case 2:
		    stringItems = subItems;
	    }
	}
	switch (code) {
	    case -1:
	    case Canvas.KEY_NUM2:
		if (getItemCount() <= 0) {
		    break;
		}
		selected--;
		if (selected < 0) {
		    // Wrapping up shows the last page: with 8 items and 5 rows, selected becomes 7, the
		    // window becomes 3 to 8.
		    selected = stringItems.length - 1;
		    scrollTop = (byte) stringItems.length;
		    firstVisible = (byte) (scrollTop - visibleRows);
		} else if (!(selected >= stringItems.length - visibleRows || stringItems.length <= visibleRows)) {
		    if (selected < firstVisible) {
			firstVisible--;
			scrollTop--;
		    }
		}
		// Landing on an item of type -1 repeats the same key, so that item is skipped.
		if (getTypeOf(selected) == -1 && !canLoop) {
		    handleKey(code);
		}
		game.host.resetInput();
		break;
	    case -8:
	    case -7:
		game.host.resetInput();
		changed = false;
		// Closes without a choice; activate then goes back to the parent menu.
		done = true;
		break;
	    case -6:
	    case -5:
	    case Canvas.KEY_NUM5:
		// The action uses the item selected in game.currentMenu. The menu counts as chosen only
		// when the action returns true and the item is selectable.
		if (game.handleMenuAction(game.currentMenu.getTypeOf(game.currentMenu.selected), game.currentMenu.getHighByte(game.currentMenu.selected), game.currentMenu.getMidByte(game.currentMenu.selected), game.currentMenu.getLowByte(game.currentMenu.selected)) && getTypeOf(selected) != -1) {
		    changed = true;
		    done = true;
		}
		game.host.resetInput();
		break;
	    case -2:
	    case Canvas.KEY_NUM8:
		if (getItemCount() <= 0) {
		    break;
		}
		selected++;
		if (selected > stringItems.length - 1) {
		    // Wrapping past the end resets the window to the first page.
		    selected = 0;
		    firstVisible = 0;
		    scrollTop = visibleRows;
		} else if (selected < visibleRows || stringItems.length <= visibleRows) {
		} else if (selected >= scrollTop) {
		    firstVisible++;
		    scrollTop++;
		}
		if (getTypeOf(selected) == -1 && !canLoop) {
		    handleKey(code);
		}
		game.host.resetInput();
		break;
	    case Canvas.KEY_NUM7:
		// Drops every menu at once, not just this one.
		game.currentMenu = null;
		game.menus = null;
		done = true;
		break;
	}
	// Runs after every key, including codes no case handles.
	game.dirty = 127;
    }

    final void paint(Graphics g) {
	// Nothing is drawn while either mode flag is set or a slot is selected.
	if (game.host.modeFlags[1] || game.host.modeFlags[2]) {
	    return;
	}
	if (game.host.selectedSlot >= 0) {
	    return;
	}
	int drawLeft = left;
	int drawTop = top;
	int offsetY = 2;
	game.host.drawFrame(g, drawLeft, drawTop, width, height, 0);
	String[] stringItems = items;
	if (parent != null) {
	    switch (parent.getLowByte(parent.selected)) {
		case 1:
		case 2:
		    stringItems = subItems;
	    }
	}
	// The scroll bar appears only when the window is shorter than the list.
	if (scrollTop - firstVisible < stringItems.length) {
	    GameCanvas.drawScrollBar(g, GameCanvas.screenWidth - drawLeft - 5, drawTop + offsetY, 1, height - 6, firstVisible, scrollTop, stringItems.length, 16777215, 0);
	}
	for (int i = firstVisible; i < scrollTop; i++) {
	    if (i != selected) {
		g.setColor(16777215);
	    } else {
		g.setColor(13369088);
	    }
	    g.drawString(stringItems[i], GameCanvas.screenWidth >> 1, drawTop + offsetY, Graphics.HCENTER | Graphics.TOP);
	    // Rows are spaced by font height plus 2, as reset assumes when it computes height.
	    offsetY += 2 + font.getHeight();
	}
    }

    private int getItemCount() {
	return items.length;
    }

    final int getHighByte(int e) {
	// The byte cast makes values 128 to 255 come back negative: 200 reads as -56. The same holds
	// for the other two getters.
	return (byte) (itemData[e] >> 16 & 255);
    }

    final int getMidByte(int e) {
	return (byte) (itemData[e] >> 8 & 255);
    }

    final int getLowByte(int e) {
	return (byte) (itemData[e] & 255);
    }

    final byte getTypeOf(int e) {
	// Out-of-range indices report -1, the same type as an unselectable item.
	if (e < 0 | e > itemData.length - 1) {
	    return -1;
	}
	return (byte) (itemData[e] >> 24);
    }

    final void reset() {
	changed = false;
	visibleRows = 5;
	done = false;
	int[] widths = new int[items.length];
	// Rows that fit in the screen minus 22 pixels: height 208 with a 14-pixel font gives 186/16 =
	// 11.
	int maxVisibleRows = (GameCanvas.screenHeight - 20 - 2) / (font.getHeight() + 2);
	if (visibleRows > items.length) {
	    visibleRows = (byte) items.length;
	}
	if (visibleRows > maxVisibleRows) {
	    visibleRows = (byte) maxVisibleRows;
	}
	height = visibleRows * (font.getHeight() + 2) + 2;
	width = game.host.measureLines(items, widths) + 8 * 2;
	left = (GameCanvas.screenWidth - width) / 2;
	top = (GameCanvas.screenHeight - height) / 2;
	firstVisible = 0;
	scrollTop = visibleRows;
	selected = 0;
	if (selected == 0) {
	    // Selects the first item whose type is not -1; if there is none, the selection stays at 0.
	    for (int i = 0; i < itemData.length; i++) {
		if (getTypeOf(i) != -1) {
		    selected = i;
		    break;
		}
	    }
	}
    }

    final boolean activate(int keyCode) {
	if (hidden) {
	    return false;
	}
	handleKey(keyCode);
	if (done) {
	    if (!changed) {
		// At the second level or deeper, closing returns to the parent. Closing at the first level
		// returns true so the caller can close the menus.
		if (parent.parent != null) {
		    game.currentMenu = parent;
		    game.currentMenu.reset();
		    game.host.resetInput();
		    return false;
		}
		return true;
	    } else {
		// A chosen item with no child leaves this menu current.
		if (children[selected] == null) {
		    return false;
		}
		changed = false;
		game.currentMenu = children[selected];
		game.currentMenu.reset();
		if (game.currentMenu.canLoop) {
		    return true;
		}
		return false;
	    }
	}
	return false;
    }

    // Packs type, a, b and c into one int, one byte each from the top
    final void setItem(int e, int type, int a, int b, int c) {
	itemData[e] = (type & 255) << 24 | (a & 255) << 16 | (b & 255) << 8 | (c & 255);
    }

    final void setLabel(int e, String str) {
	items[e] = str;
    }

    final void addChild(int index, Menu child) {
	// Out-of-range indices are ignored; otherwise the child also gets its parent link.
	if (index > children.length - 1 || index < 0) {
	    return;
	}
	children[index] = child;
	child.parent = this;
    }

}
