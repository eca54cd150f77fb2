/*
 * Drives a full-screen game canvas. The constructor reads the packed data resource into tables of
 * strings, sprites, frames and sequences, then starts a thread whose run method moves through a
 * loading countdown, the title, the main menu, the game and the exit screen. The modal helpers
 * (menus, popups, tables, number input, rankings, map and plane selectors) each block the calling
 * thread in their own loop of pollKey, refresh and sleep. They publish their state in fields and
 * flags that paint reads to layer the matching dialog over the current screen. Sprite sets are
 * Vectors holding image ids at element 0 and a sequence at element 1, and loading or clearing a
 * set moves per-image reference counts, so images are decoded only while some set references them.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Full-screen game canvas. Loads the packed resources, runs the main loop
 * and draws every screen and modal dialog (menus, popups, tables, rankings,
 * number input and the map selector).
 *
 * Screen IDs:
 *   0 = Loading screen
 *   1 = Title screen
 *   2 = Help screen
 *   3 = Scrolling text screen
 *  100 = Main menu
 *  101 = Game running
 *  102 = Exit screen
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /** Whether the back softkey may close the current menu */
    private boolean backAllowed;

    /** Set when the table dialog has to be redrawn */
    public boolean needsRedraw;

    /** Whether popups are hidden while images are loading */
    private boolean showHints;

    /** Set while the application is in the background */
    private boolean hidden;

    /** Ends the main loop */
    private boolean exiting;

    /** Second label of the number input dialog */
    String subtitle;

    /** Multiplier shown next to the second label of the number input dialog */
    int multiplier;

    /** Whether the table can scroll further to the right */
    public boolean canScroll;

    /** Row height of the table dialog */
    public int rowHeight;

    /** Selected city within the current tab of the map selector */
    byte selectedIndex;

    /** Points of a route drawn on the map */
    Vector points;

    /** Column headers of the table dialog */
    public String[] headers;

    /** Selected tab of the map selector */
    byte tabIndex;

    /** Height of the display in pixels */
    static short screenHeight = 128;

    /** Width of the display in pixels */
    static short screenWidth = 128;

    /** Value shown next to the second label when there is no multiplier */
    int score;

    /** Active modal dialogs: [0]=table, [1]=number input, [2]=ranking, [3]=map */
    boolean[] modeFlags;

    /** Loaded images, null while not in use */
    protected Image[] images;

    /** Width of the selected table column */
    public int columnWidth;

    /** Default font */
    protected Font font;

    /** Game logic */
    GameManager engine;

    /** Sprite sets of the in-game pages */
    Vector[] menuPages;

    /** Sprite shown in the popup */
    private int[] popupPictures;

    /** Inner padding of the number input dialog */
    byte padding;

    /** Title of the number input dialog */
    String title;

    /** Label of the number input dialog */
    String message;

    /** Number being entered */
    int value;

    /** Key code remapping pairs read from the resource file */
    private byte[] keyMap;

    /** Width of the column left of the selected one */
    public int columnOffset;

    /** Height of the table dialog */
    public int listHeight;

    /** Selected table row */
    public int selectedRow;

    /** Table cells, one array per row */
    public String[][] cells;

    /** First table row shown */
    public int firstVisibleRow;

    /** Width of the table dialog */
    public int listWidth;

    /** Number of digits reserved in the number input dialog */
    byte maxDigits;

    /** Two packed ints per sprite: image/x/y, then flags/width/height */
    private int[] spriteData;

    /** Wipe transition direction: -1=none, 0=left, 1=top, 2=right, 3=bottom */
    private byte transitionType;

    /** Sprite compositions referenced by sprite sequences */
    protected int[][] frames;

    /** Reference counts per image; images without references are released */
    private byte[] imageRefCount;

    /** Height of the popup */
    private short popupHeight;

    /** Selected sub-option of the popup */
    private byte popupSelected;

    /** Softkey flags of the popup: bit 0 = left, bit 1 = back, bit 2 = right */
    private byte popupButtons;

    /** Width of the popup */
    private short popupWidth;

    /** Top of the popup */
    private short popupY;

    /** Key code currently held */
    private int pressedKey;

    /** Height of a text line (font height + 2) */
    protected byte lineHeight;

    /** Image loading progress: 10-100 while loading, -1 when done */
    private byte loadProgress;

    /** Number of scroll positions of the current page or popup */
    private int pageCount;

    /** Number of visible menu entries */
    private byte menuCount;

    /** Left of the menu, negative to center */
    private int menuX;

    /** Top of the menu, negative to center */
    private int menuY;

    /** Sprite sequences read from the resource file */
    protected int[][][] animations;

    /** Values stored with each sprite sequence */
    protected int[] animationTimes;

    /** Cursor or scroll position of the active menu, page or popup */
    private int cursor;

    /** Bar width of the wipe transition */
    private byte wipeProgress;

    /** Key repeat counter */
    private byte keyRepeat;

    /** Ticks to wait before a new key press is repeated */
    private byte keyCooldown;

    /** Resource offset tables */
    private int[][] resourceIndex;

    /** Current screen ID */
    byte screenState;

    /** Set when the held key was released */
    private int releasePending;

    /** Frame counter for animations and timing */
    private int tick;

    /** Slot selected in the plane selector */
    public byte selectedSlot;

    /** End (exclusive) of the visible ranking rows */
    int rankEnd;

    /** Row labels of the ranking popup */
    String[] rowLabels;

    /** Row units of the ranking popup */
    String[] rowUnits;

    /** First visible ranking row */
    int scrollTop;

    /** Title of the ranking popup */
    String popupTitle;

    /** Number of entries that can be switched with left/right in the ranking popup */
    int popupFlags;

    /** Row values of the ranking popup */
    String[] rowValues;

    /** Width of the ranking popup */
    int rankWidth;

    /** Selected table column */
    public int selectedColumn;

    /** Horizontal scroll offset of the table */
    public int columnScroll;

    /** Music player */
    Player midiPlayer;

    /** First city index of each map tab */
    int[] tabStarts;

    /** String resources */
    protected String[] strings;

    /** Wrapped lines of the scrolling text screen */
    private String[] pageLines;

    /** Image resource file */
    private String imageResource;

    /** Wrapped text lines of the popup */
    private String[] popupLines;

    /** Entries of the active menu */
    private String[] menuItems;

    /** Sub-options of the popup */
    private String[] popupSubs;

    /** Data resource file */
    private String dataPath = "/res.png";

    /** Main loop thread */
    private Thread loopThread;

    /** Background and exit screen sprites */
    Vector dialogSprites;

    /** Cursor and arrow sprites */
    Vector cursorSprites;

    /** Help screen sprites */
    protected Vector menuSprites;

    /**
     * Reads the data resource in a fixed order: header, offset tables, a discarded string, the
     * string table, a discarded int table, sprite data, frames, sequences and, optionally, device
     * info.
     */
    public GameCanvas()
    {
        // Image bytes are read from this second resource at the offsets kept in table 3 of
        // resourceIndex.
        imageResource = "/resimg.png";
        showHints = true;
        keyMap = null;
        pressedKey = 0;
        keyRepeat = 0;
        keyCooldown = 0;
        releasePending = 0;
        // run sets tick to 10 again and uses it as the loading countdown that screen 0 displays.
        tick = 10;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Menus, popups and page scroll ranges are measured in this line height, which is the font
        // height plus 2 px of spacing.
        lineHeight = (byte) (font.getHeight() + 2);

        // initialize empty UI vectors
        cursorSprites = new Vector();
        // Six page sprite sets, filled in run from sprite sets 6 through 11.
        menuPages = new Vector[6];
        dialogSprites = new Vector();
        menuSprites = new Vector();

        exiting = false;
        hidden = false;
        backAllowed = true;
        menuItems = null;
        popupLines = null;
        popupSubs = null;
        popupPictures = null;
        transitionType = -1;

        // initialize modes
        needsRedraw = false;
        // paint checks each flag in turn and draws the matching dialog over the current screen
        // while the flag is set.
        modeFlags = new boolean[4];

        padding = 8;

        // initialize lists state
        selectedIndex = 0;
        tabIndex = 0;
        // Consecutive entries bound the cities of a tab: tab t covers global indices tabStarts[t]
        // to tabStarts[t+1]-1. Tab 0 therefore has 11 cities and the last of the six tabs has 8,
        // and the selector keeps tabIndex below tabStarts.length-1.
        tabStarts = new int[]{0, 11, 21, 29, 37, 44, 52};
        points = new Vector();

        // initialize map state
        selectedSlot = -1;

        try
        {
            // loadRecords and loadFrames open this same resource again later and skip to offsets
            // kept in resourceIndex.
            InputStream inputStream = getClass().getResourceAsStream(dataPath);
            DataInputStream dataStream = new DataInputStream(inputStream);

            int header = dataStream.readInt();
            // bit 23: screen size and key mapping follow the data tables
            boolean hasDeviceInfo = (header >> 23 & 1) != 0;
            // The top byte of the header gives the number of offset tables, and each table is a
            // length-prefixed int array. Table 1 holds record-set offsets, table 3 holds image
            // offsets in the image resource and table 4 holds sprite-set offsets.
            resourceIndex = new int[header >> 24][];
            for (int i = 0; i < resourceIndex.length; i++)
            {
                resourceIndex[i] = (int[]) readArray(dataStream, 0, 1);
            }
            // There is one image slot per entry of offset table 3, and each slot stays null until
            // applyImageRefs loads it.
            images = new Image[resourceIndex[3].length];
            imageRefCount = new byte[images.length];
            for (int i = 0; i < imageRefCount.length; i++)
            {
                imageRefCount[i] = 0;
            }

            // The string read here is not kept; it only advances the stream to the string table.
            dataStream.readUTF();

            // Several of these strings are multi-line and are read through splitLines or getLine.
            strings = (String[]) readArray(dataStream, 0, 0);
            // This array is read only to advance the stream and is not stored.
            readArray(dataStream, 0, 1);
            // The stored count is per sprite, and each sprite takes two ints, so the count is
            // doubled and passed to readArray, which then reads no length prefix of its own.
            spriteData = new int[dataStream.readShort() << 1];
            spriteData = (int[]) readArray(dataStream, spriteData.length, 1);

            // Each frame is a length-prefixed array of packed sub-sprite entries, referenced from
            // sequences by an index that has the top bit set.
            short frameCount = dataStream.readShort();
            frames = new int[frameCount][];
            for (int i = 0; i < frameCount; i++)
            {
                frames[i] = (int[]) readArray(dataStream, 0, 1);
            }

            // Each sequence is stored as an int value, a one-byte entry count, and then that many
            // length-prefixed int arrays.
            byte animCount = dataStream.readByte();
            animationTimes = new int[animCount];
            animations = new int[animCount][][];
            for (int i = 0; i < animCount; i++)
            {
                animationTimes[i] = dataStream.readInt();
                short sequenceLength = (short) dataStream.readByte();
                animations[i] = new int[sequenceLength][];
                for (int k = 0; k < sequenceLength; k++)
                {
                    animations[i][k] = (int[]) readArray(dataStream, 0, 1);
                }
            }

            // This block is read only when header bit 23 is set: one discarded byte, the stored
            // screen size, a key count, and twice that many bytes of key remap pairs.
            if (hasDeviceInfo)
            {
                dataStream.readByte();
                screenWidth = dataStream.readShort();
                screenHeight = dataStream.readShort();
                byte keyCount = dataStream.readByte();
                if (keyCount > 0)
                {
                    // Passing keyCount << 1 as the count reads exactly the pair bytes, with no
                    // length prefix.
                    keyMap = (byte[]) readArray(dataStream, keyCount << 1, 3);
                }
            }

            dataStream.close();

            // the real canvas size wins over the stored one
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();

            // Sprite set 0 is loaded with merge set, so its images are decoded before the loop
            // starts and screen 0 has a background to draw.
            loadFrames(0, dialogSprites, true);

            // The loop thread starts only after every table exists. If any read above throws, the
            // exception is swallowed and no thread is started.
            loopThread = new Thread(this);
            loopThread.start();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Blocks until the popup closes. When pictures is given, it is a sprite sequence whose first
     * entry sets the size of the picture area.
     */
    final void showMessage(String text, int[] pictures)
    {
        // Buttons 12 means the right softkey closes the popup and the screen is redrawn
        // afterwards. Because bit 2 is set, the popup also closes itself after engine.messageSpeed ticks.
        runPopup(text, 12, engine.messageSpeed, null, pictures);
    }

    /**
     * Uses the sequence at element 1 of a page sprite set as a table of pictures. The entry at
     * index becomes a one-entry sequence for the popup, and type selects one of the six page sets
     * loaded in run.
     */
    final void showMenuItem(String text, int type, int index)
    {
        int[] layout = (int[]) menuPages[type].elementAt(1);
        showMessage(text, new int[]{layout[index]});
    }

    /**
     * Works like showMenuItem, but always takes entry 4 of the sequence of page set index.
     */
    final void showListItem(String text, int index)
    {
        int[] layout = (int[]) menuPages[index].elementAt(1);
        showMessage(text, new int[]{layout[4]});
    }

    /**
     * Buttons value 11 sets bits 0, 1 and 3. Confirm (-6 or -5) makes runPopup return 1, back (-7
     * or -8) makes it return 2, and the screen is redrawn after closing, so the result is true
     * only on confirm.
     */
    final boolean confirm(String prompt)
    {
        return runPopup(prompt, 11, 0, null, null) == 1;
    }

    /**
     * Resets input state for clean handling of keypresses.
     * Clears pressed key, repeat timer, cooldown and pending release.
     */
    protected final void resetInput()
    {
        // Once all four are zero, pollKey returns 0 until keyPressed records a new key, and no
        // repeat delay or cooldown carries over to that press.
        releasePending = 0;
        this.pressedKey = 0;
        this.keyRepeat = 0;
        this.keyCooldown = 0;
    }

    /**
     * Runs the main menu option.
     * @param option 0=load game, 1=new game, 2=help, 3=text page, 4=exit
     */
    final void switchScreen(int option)
    {
        // Each case sets screenState before returning so that run knows what to do next: 101 runs
        // the game, 100 shows the menu and 102 plays the exit screen.
        switch (option)
        {
            case 0:
                // Loading is ignored while a game is running.
                if (screenState == 101) return;
                // The current screen is drawn once, and the menu background set is released before
                // the engine loads.
                refresh();
                clearSprites(dialogSprites);
                if (!engine.loadGame(screenState == 101, 0))
                {
                    loadFrames(1, dialogSprites, true);
                    showMessage(getLine(strings[4], 2), null);
                    if (!engine.startNewGame())
                    {
                        loadFrames(1, dialogSprites, true);
                        return;
                    }
                    screenState = 101;
                }
                // Reached after either a successful load or a successful new game.
                screenState = 101;
                return;
            case 1:
                if (screenState == 101)
                {
                    if (engine.saveSlot(0))
                        showMessage(getLine(strings[4], 4), null);
                    else showMessage(getLine(strings[4], 5), null);
                    return;
                }
                refresh();
                clearSprites(dialogSprites);
                if (engine.startNewGame())
                {
                    screenState = 101;
                    break;
                }
                loadFrames(1, dialogSprites, true);
                showMessage(getLine(strings[4], 3), null);
                return;
            case 2:
                {
                    // The previous screen is kept so that runPage can restore it when the help
                    // screen closes.
                    byte old = screenState;
                    screenState = 2;
                    loadFrames(3, menuSprites, true);

                    // measure the help picture to get the scroll range
                    short[] bounds = {0, 0, 0, 0};
                    // bounds comes back as left, top, right and bottom, so bounds[3]-bounds[1] is
                    // the height of the help picture.
                    computeSpriteBounds(0, 0, menuSprites, 0, bounds);

                    // The scroll range in lines is the picture height plus 4 (in lines), plus the
                    // text lines, minus the lines that fit, plus one. With 14 px lines, a 40 px
                    // picture, 10 text lines and a 128 px screen: 44/14=3, then 3+10-9+1=5, which
                    // the increment below turns into 6.
                    int startY = (4 + bounds[3] - bounds[1]) / lineHeight + splitLines(strings[2]).length - screenHeight / lineHeight + 1;
                    if (startY < 0) startY = 0;
                    else startY++;

                    // runPage blocks until the help page is closed, and the help sprites are
                    // released afterwards.
                    runPage(startY, old);
                    clearSprites(menuSprites);
                }
                break;
            case 3:
                {
                    byte old = screenState;
                    screenState = 3;
                    // Scroll range of the text page: wrapped lines plus 5 minus the lines on
                    // screen. For example, 20 lines on a 128 px screen with 14 px lines gives
                    // 20+5-9=16 positions, and a negative result is raised to 0.
                    int start = pageLines.length + 5 - screenHeight / lineHeight;
                    if (start < 0) start = 0;
                    runPage(start, old);
                }
                return;
            case 4:
                // During a game, exit autosaves and returns to the main menu with the title
                // background, but only when autosave reports true; otherwise the game continues.
                if (screenState == 101)
                {
                    if (engine.autoSave(true))
                    {
                        loadFrames(1, dialogSprites, true);
                        screenState = 100;
                    }
                    return;
                }
                // From the menu, option 4 selects the exit screen, which run then plays before
                // quitting.
                screenState = 102;
                return;
            default:
                break;
        }
    }

    /** Draws the map with the selected city marker and the route lines. */
    private void paintMap(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The city's mapX and mapY are its place on the map, both for the
        // marker and for the route lines.
        Airport city = engine.cities[selectedIndex + tabStarts[tabIndex]];
        // The map sprite set's sequence entry tabIndex is drawn whole (layer -1) at the screen
        // center, so each tab has its own map picture.
        drawVectorSprite(g, engine.mapSprites, screenWidth >> 1, screenHeight >> 1, tabIndex, -1);
        // Layer 0 of cursor entry 3 marks the city, and layer 0 of entry 4 is drawn at the screen
        // center.
        drawVectorSprite(g, cursorSprites, city.mapX, city.mapY, 3, 0);
        drawVectorSprite(g, cursorSprites, screenWidth >> 1, screenHeight >> 1, 4, 0);
        // strings[10] lists city names one per line, in the same global order as engine.cities.
        String[] cityNames = splitLines(strings[10]);
        g.drawString(cityNames[selectedIndex + tabStarts[tabIndex]], screenWidth >> 1, screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
        // Each consecutive pair of Airport objects in points is joined by a line, so n points give
        // n-1 segments, and an empty or single-point route draws no line.
        if (points != null)
        {
            for (int i = 0; i < points.size() - 1; i++)
            {
                Airport from = (Airport) points.elementAt(i);
                Airport to = (Airport) points.elementAt(i + 1);
                g.setColor(16777215);
                g.drawLine(from.mapX, from.mapY, to.mapX, to.mapY);
            }
        }
    }

    /** Draws text with a drop shadow (shadow at offset +1,+1, then main text). */
    private static void drawShadowText(String text, int x, int y, Graphics g, int textColor, int shadowColor)
    {
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a filled panel with a double rounded border. */
    private static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(1140121);
        g.fillRect(x, y, w, h);
        g.setColor(1281176);
        g.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 8, 8);
        g.setColor(4516827);
        g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
    }

    /** Dims the whole screen and draws a double rounded border around the given area. */
    protected final void drawFrame(Graphics g, int x, int y, int w, int h, int color)
    {
        // The translucent quad covers the whole screen and dims whatever was painted before,
        // including the framed area, which is not cleared.
        fillQuad(g, 0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.setColor(1281176);
        g.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 8, 8);
        g.setColor(4516827);
        g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
    }

    /** Draws one entry of a sprite sequence. */
    private void drawSpriteGroup(Graphics g, int[] sequence, int x, int y, int idx, int layer, short[] clip)
    {
        // The entry index wraps with modulo, so passing the running tick animates through the
        // sequence; in a 4-entry sequence, tick 9 shows entry 1.
        idx %= sequence.length;
        int[] sprite = new int[]{sequence[idx]};
        // An entry with the top bit set refers to a composed frame in frames; otherwise it is a
        // single packed sub-sprite entry.
        if (sprite[0] >> 31 != 0)
        {
            sprite = frames[sprite[0] & 0x7FFFFFFF];
        }
        for (int i = 0; i < sprite.length; i++)
        {
            // layer selects one sub-sprite of a composed frame, and a negative layer draws all of
            // them in order.
            if (layer < 0 || i == layer)
            {
                int frameRef = sprite[i] >> 20 & 2047; // sprite index
                // Offsets are stored in 10-bit fields with a bias of 512: a stored 522 places the
                // sub-sprite 10 px right of (x, y), and 500 places it 12 px left.
                int frameX = (sprite[i] >> 10 & 1023) - 512;
                int frameY = (sprite[i] & 1023) - 512;
                drawSprite(g, frameRef, x + frameX, y + frameY, clip, 0);
            }
        }
    }

    /**
     * Draws a single sprite centered on (x, y).
     * spriteData holds 2 ints per sprite: (imageIdx, sx, sy) and (flags, w, h).
     */
    private void drawSprite(Graphics g, int index, int x, int y, short[] clip, int dispX)
    {
        // Each sprite occupies two ints in spriteData, so sprite n starts at index 2n.
        int spriteOffset = index << 1;
        // The top byte of the first int is the image index. The two 12-bit fields below it hold
        // the source x and y within that image, stored with a bias of 2048, so a stored 2058 means
        // 10.
        Image img = images[spriteData[spriteOffset] >> 24 & 255];
        // dispX shifts the source x; the only caller here passes 0.
        int sx = (spriteData[spriteOffset] >> 12 & 4095) - 2048 + dispX;
        int sy = (spriteData[spriteOffset] & 4095) - 2048;
        // The second int packs a transform code in its top byte and the width and height in two
        // 12-bit fields.
        int flags = spriteData[spriteOffset + 1] >> 24 & 255;
        int w = spriteData[spriteOffset + 1] >> 12 & 4095;
        int h = spriteData[spriteOffset + 1] & 4095;
        // A sprite whose image is not loaded is skipped, so drawing before applyImageRefs has
        // loaded it shows nothing.
        if (img == null) return;

        // (x, y) is the sprite's center, and (cx, cy) is its top-left corner.
        int cx = x - (w >> 1);
        int cy = y - (h >> 1);
        // clipW and clipH hold the right and bottom edges, not sizes, until setClip converts them.
        // The clip argument uses the same left, top, right, bottom layout.
        int clipX = cx;
        int clipY = cy;
        int clipW = w + cx;
        int clipH = h + cy;
        if (clip != null)
        {
            if (clipX < clip[0]) clipX = clip[0];
            if (clipY < clip[1]) clipY = clip[1];
            if (clipW > clip[2]) clipW = clip[2];
            if (clipH > clip[3]) clipH = clip[3];
        }

        // Nothing is drawn when the clipped area is empty or lies wholly beyond any edge of the
        // screen.
        if (clipW <= clipX || clipH <= clipY) return;
        if (clipX >= screenWidth || clipY >= screenHeight) return;
        if (clipW <= 0 || clipH <= 0) return;

        // The clip limits drawing to the sprite's own w by h region, so the whole source image can
        // be drawn at an offset that lands (sx, sy) on the corner. Example: sx=10, sy=20, w=16 and
        // h=8 centered at (50, 40) give corner (42, 36), the image drawn at (32, 16), and a 16 by
        // 8 clip at (42, 36).
        g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        DirectGraphics dg;

        // DirectGraphics is fetched only for sprites that have a transform.
        if (flags == 0) dg = null;
        else dg = DirectUtils.getDirectGraphics(g);
        // Codes 1 to 3 rotate by 90, 180 and 270 degrees, and codes 4 and 5 flip horizontally and
        // vertically, through DirectGraphics. Each case measures the source region's distance to
        // whichever image edges the transform brings to the top-left. Any other code draws
        // nothing.
        switch (flags)
        {
            case 0:
                g.drawImage(img, cx - sx, cy - sy, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                dg.drawImage(img, cx - sy, cy - (img.getWidth() - sx - w), Graphics.TOP | Graphics.LEFT, 90);
                break;
            case 2:
                dg.drawImage(img, cx - (img.getWidth() - sx - w), cy - (img.getHeight() - sy - h), Graphics.TOP | Graphics.LEFT, 180);
                break;
            case 3:
                dg.drawImage(img, cx - (img.getHeight() - sy - h), cy - sx, Graphics.TOP | Graphics.LEFT, 270);
                break;
            case 4:
                dg.drawImage(img, cx - (img.getWidth() - sx - w), cy - sy, Graphics.TOP | Graphics.LEFT, 8192);
                break;
            case 5:
                dg.drawImage(img, cx - sx, cy - (img.getHeight() - sy - h), Graphics.TOP | Graphics.LEFT, 16384);
                break;
        }

        // restore clip
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Draws the number input dialog from the fields that inputNumber sets; nothing is drawn until
     * it has set a title.
     */
    private void paintDialog(Graphics g)
    {
        if (title == null) return;
        int w = font.charsWidth(title.toCharArray(), 0, title.length());
        // The height is a fixed 90 px, or 14 px less when there is no second label row.
        int h = 90;
        if (subtitle == null) h -= 14;

        // message text + room for the input value
        int tw = font.charsWidth(message.toCharArray(),
                0, message.length()) +
                (maxDigits * 12) / 2;

        // The panel is as wide as the widest of the title and the two labels with digit room, plus
        // padding on both sides. Example: a 60 px message with maxDigits 4 (24 px reserved), a 70
        // px title and padding 8 give 84+16 = 100 px.
        if (w < tw) w = tw;
        if (subtitle != null)
        {
            tw = font.charsWidth(subtitle.toCharArray(),
                    0, subtitle.length()) +
                    (maxDigits * 12) / 2;
            if (w < tw) w = tw;
        }
        w += padding * 2;
        drawPanel(g, screenWidth - w >> 1, screenHeight - h >> 1, w, h);

        g.setColor(16777215);
        int left = screenWidth - w >> 1;
        // The title sits 2 px below the panel top, the input row 32 px further down, and the
        // optional second row 16 px below that.
        int topY = (screenHeight - h >> 1) + 2;
        g.drawString(title, left + 2, topY, Graphics.TOP | Graphics.LEFT);
        topY += 32;
        g.drawString(message, left + padding, topY, Graphics.TOP | Graphics.LEFT);
        // A zero value is shown as an empty field, so entry starts with only the caret visible.
        if (value != 0)
        {
            g.drawString((value) + "", (screenWidth - w >> 1) + w - 4, topY, Graphics.TOP | Graphics.RIGHT);
        }
        // The caret is drawn on every third tick, which makes it blink.
        if (tick % 3 == 0)
        {
            g.drawString("|", (screenWidth - w >> 1) + w - 4, topY, Graphics.TOP | Graphics.LEFT);
        }
        topY += 16;

        if (subtitle != null)
        {
            g.drawString(subtitle, left + padding, topY, Graphics.TOP | Graphics.LEFT);
            // With a multiplier, the second row shows value times multiplier (12 and 50 give 600);
            // otherwise it shows score.
            g.drawString(((multiplier > 0 ? value * multiplier : score) + ""), (screenWidth - w >> 1) + w - 4, topY, Graphics.TOP | Graphics.RIGHT);
        }
        // Layers 4 and 5 of cursor entry 1 mark the softkeys at the bottom corners, as in the
        // ranking popup.
        drawVectorSprite(g, cursorSprites, (screenWidth - w >> 1) + 1, (screenHeight - h >> 1) + h, 1, 4);
        drawVectorSprite(g, cursorSprites, (screenWidth - w >> 1) + w - 1, (screenHeight - h >> 1) + h, 1, 5);
    }

    /**
     * Draws the table from the fields that runTable sets.
     */
    private void paintList(Graphics g)
    {
        // The table is drawn only when something has changed. The flag is cleared here and set
        // again by runTable after each key and by runMenu.
        if (!needsRedraw) return;
        needsRedraw = false;
        // colEnd starts at columnScroll, which becomes negative after scrolling right, so earlier
        // columns are laid out beyond the left edge.
        int topY = (screenHeight - listHeight >> 1) + 2;
        int colEnd = columnScroll;
        g.setClip((screenWidth - listWidth) / 2, (screenHeight - listHeight) / 2, listWidth, listHeight);
        g.setColor(3355443);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect((screenWidth - listWidth) / 2, (screenHeight - listHeight) / 2, listWidth, listHeight);
        // iterate over all columns, tracking total width used
        int totalWidth = 0;
        for (int col = 0; col < headers.length; col++)
        {
            int colY = topY; // start y position for this column

            // Each column is as wide as its widest header or cell plus 4 px, and the widths are
            // measured again on every redraw.
            int headerWidth = font.charsWidth(headers[col].toCharArray(), 0, headers[col].length());
            for (int row = 0; row < cells.length; row++)
            {
                int width = font.charsWidth(cells[row][col].toCharArray(), 0, cells[row][col].length());
                if (width > headerWidth) headerWidth = width;
            }
            headerWidth += 4;
            totalWidth += headerWidth;
            // The widths of the selected column and of the one before it are saved for runTable,
            // which shifts columnScroll by them when moving right or left.
            if (col == selectedColumn) columnWidth = headerWidth;
            if (col == selectedColumn - 1)
                columnOffset = selectedColumn > 0 ? headerWidth : 0;
            int colX = colEnd + headerWidth / 2;
            g.setColor(7174829);
            g.drawRect(colX - headerWidth / 2, colY - 2, headerWidth, rowHeight);
            g.setColor(16763904);
            g.drawString(headers[col], colX, colY, Graphics.TOP | Graphics.HCENTER);
            // Rows start at firstVisibleRow, each rowHeight below the previous one, with the
            // header taking the first row.
            for (int row = firstVisibleRow; row < cells.length; row++)
            {
                colY += rowHeight;
                if (row == selectedRow)
                {
                    g.setColor(8217725);
                    g.fillRect(colX - headerWidth / 2, colY - 2, headerWidth, rowHeight);
                }
                g.setColor(7174829);
                g.drawRect(colX - headerWidth / 2, colY - 2, headerWidth, rowHeight);
                // Column 7 of each row is parsed as a number. Its sign picks the color of every
                // cell outside the first two columns, and zero keeps the default color, so every
                // row is expected to hold a number in column 7.
                int rank = Integer.parseInt(cells[row][7]);
                g.setColor(rank != 0 && col != 0 && col != 1 ? rank < 0 ? 65280 : 16711680 : 16777215);
                // column 7 holds the change in percent
                g.drawString(col == 7 ? StockHolding.formatPrice(rank) + "%" : cells[row][col], colX, colY, Graphics.TOP | Graphics.HCENTER);
            }
            // next column starts where this one ends
            colEnd = colX + headerWidth / 2;
        }
        // more columns than fit on the screen
        canScroll = totalWidth + columnScroll >= listWidth;
    }

    /**
     * Draws a menu panel with a sliding window of count rows; the selected label is highlighted
     * and has animated arrows on both sides.
     */
    private void paintMenu(Graphics g, String[] labels, int x, int y, int count, int tick)
    {
        // The per-label widths are used to center each label on the panel's middle, and the panel
        // is 16 px wider than the widest label.
        int[] renderOffsets = new int[labels.length];
        int w = measureLines(labels, renderOffsets);
        w += 16;
        // A count of zero or less shows every label.
        if (count <= 0) count = labels.length;
        int h = lineHeight * count;
        // Negative coordinates center the panel on that axis, which is what callers do by passing
        // -1.
        if (x < 0) x = screenWidth - w >> 1;
        if (y < 0) y = screenHeight - h >> 1;
        drawPanel(g, x, y, w, h);
        // The window scrolls so that the cursor stays on its last row: with 5 labels, 3 rows and
        // cursor 4, the offset is 2 and labels 2, 3 and 4 are shown.
        int offset = cursor - count + 1;
        if (offset < 0) offset = 0;
        y++;
        int cursor_x = x + w / 2;
        for (int i = 0; i < count; i++)
        {
            int idx = (i + offset) % labels.length;
            g.setColor(idx == cursor ? 13369088 : 16777215);
            g.drawString(labels[idx], cursor_x - renderOffsets[idx] / 2, y, Graphics.TOP | Graphics.LEFT);
            if (idx == cursor)
            {
                // The arrows sit beside the label and move out by 1 to 3 px, changing every second
                // tick.
                int cursorX = tick / 2 % 3 + 1 + renderOffsets[idx] / 2;
                drawVectorSprite(g, cursorSprites, cursor_x - cursorX, y + lineHeight / 2, 2, 0);
                drawVectorSprite(g, cursorSprites, cursor_x + cursorX, y + lineHeight / 2, 2, 1);
            }
            y += lineHeight;
        }
    }

    /**
     * Draws a dimmed, framed popup with an optional animated picture on the left and wrapped text
     * to its right.
     */
    private void paintPopup(Graphics g, int px, int py, int w, int h, String[] lines, int scroll, int[] pictures)
    {
        drawFrame(g, px, py, w, h, 0);
        int imageX = 0;
        if (pictures != null)
        {
            short[] imageRect = new short[]{0, 0, 0, 0};
            // The picture's bounds are measured from the first sequence entry. The picture is
            // drawn so that its top-left meets the popup's top-left, and the text is moved right
            // by its width.
            computeBounds(0, 0, pictures[0], imageRect, -1);

            drawSpriteGroup(g, pictures, px - imageRect[0], py - imageRect[1], tick, -1, null);
            imageX += imageRect[2] - imageRect[0];
        }
        g.setClip(px, py, w, h);
        int baseY = py + 1;
        // This is the number of lines that fit, starting with the line at index scroll.
        int maxVisible = h / lineHeight;

        // keep a line free for the softkeys
        if (popupLines != null && (popupButtons & 7) != 0) maxVisible--;
        for (int i = 0; i < maxVisible; i++)
        {
            int index = i + scroll;
            if (index >= lines.length) break;
            // A leading '#' marks a highlighted line: the mark is stripped and the line gets 1 px
            // of extra space above and below.
            if (lines[index].length() > 0 && lines[index].charAt(0) == '#')
            {
                // highlighted line
                baseY += 1;
                g.setColor(16776960);
                g.drawString(lines[index].substring(1), imageX + px + 1, baseY, Graphics.TOP | Graphics.LEFT);
                baseY += 1;
            }
            else
            {
                // regular text line
                g.setColor(16777215);
                g.drawString(lines[index], imageX + px + 1, baseY, Graphics.TOP | Graphics.LEFT);
            }
            baseY += lineHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows appear only when there is more to see: one when cursor is above 0, the
        // other while cursor+1 is below pageCount. They read the shared cursor field, not the
        // scroll argument.
        if (cursor > 0)
        {
            drawVectorSprite(g, cursorSprites, (screenWidth / 2) + 1, screenHeight - 1, 1, 0);
        }
        if (cursor + 1 < pageCount)
        {
            drawVectorSprite(g, cursorSprites, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
        }
    }

    /** Fills a rectangle with a translucent color. */
    private static void fillQuad(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // This is an ARGB value, so its top byte sets the translucency used by
        // DirectGraphics.fillPolygon.
        int color = -1723116666;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // One array holds the x coordinates at 0-3 and the y coordinates at 4-7, and fillPolygon
        // receives it twice, with offsets 0 and 4, to form a 4-point polygon.
        int[] xpoints =
        {
            x, x + w, x + w, x, y, y, y + h, y + h
        };
        dg.fillPolygon(xpoints, 0, xpoints, 4, 4, color);
    }

    /** Draws the ranking popup: title, rows of label, unit and value, and a scroll bar. */
    private void paintRanking(Graphics g)
    {
        // The ranking is hidden while the number input dialog is active, so an input opened over a
        // ranking is shown alone.
        if (!modeFlags[1])
        {

            g.setClip(0, 0, screenWidth, screenHeight);
            // Height is one 14 px row per visible entry, plus one row for the title, plus 22 px; 5
            // visible rows give 6*14+22 = 106 px.
            int h = ((rankEnd - scrollTop) + 1) * 14 + 2 + 20;
            int left = (screenWidth - rankWidth >> 1) + 2;
            int panelX = screenWidth - rankWidth >> 1;
            int topY = screenHeight - h >> 1;
            drawFrame(g, panelX, topY, rankWidth, h, 15466420);
            g.setColor(16777215);
            topY += 2;
            // title text
            g.drawString(popupTitle, screenWidth >> 1, topY, Graphics.TOP | Graphics.HCENTER);
            if (popupFlags > 1)
            {
                // arrows beside the title when left/right switches entries
                int titleOffset = panelX + (rankWidth -
                        font.charsWidth((popupTitle.toCharArray()), 0,
                        popupTitle.length())) / 2 -
                        (tick % 4) - 2;
                drawVectorSprite(g, cursorSprites, titleOffset, topY + 6, 2, 0);
                drawVectorSprite(g, cursorSprites, screenWidth - titleOffset, topY + 6, 2, 1);
            }
            topY += 14;
            for (int i = scrollTop; i < rankEnd; i++)
            {
                // Labels start at the left edge. Units and values are right-aligned at the
                // mirrored x on the right, 4 px further in when the scroll bar is shown.
                int dx = left;
                g.drawString(rowLabels[i], dx, topY, Graphics.TOP | Graphics.LEFT);
                dx = screenWidth - dx;
                if (rankEnd - scrollTop < rowLabels.length)
                {
                    dx -= 4;
                }

                if (rowUnits[i].length() > 0)
                {
                    g.drawString(rowUnits[i], dx, topY, Graphics.TOP | Graphics.RIGHT);
                    // Each unit character reserves 12 px before the value.
                    dx -= rowUnits[i].length() * 12;
                }
                try
                {
                    // Numbers are shortened by magnitude. Values below 100000 are shown as they
                    // are; values below 10^9 are divided by 10000 and given one suffix, so 2500000
                    // shows as 250 with it; larger values are divided by 10^8 and given the other
                    // suffix. Text that does not parse as a number is shown unchanged.
                    long value = Long.parseLong(rowValues[i]);
                    if (value > -100000L && value < 100000L)
                    {
                        g.drawString(rowValues[i], dx, topY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else if (value > -1000000000L && value < 1000000000L)
                    {
                        g.drawString(value / 10000L + "\u4e07", dx, topY, Graphics.TOP | Graphics.RIGHT); // ten-thousands
                    }
                    else
                    {
                        g.drawString(value / 100000000L + "\u4ebf", dx, topY, Graphics.TOP | Graphics.RIGHT); // hundred-millions
                    }
                }
                catch (Exception ex)
                {
                    g.drawString(rowValues[i], dx, topY, Graphics.TOP | Graphics.RIGHT);
                }
                topY += 14;
            }
            // The bar runs 2 px inside the right edge, from below the title, with one 14 px step
            // per visible row, and is drawn only when some rows are hidden.
            int barX = screenWidth - (screenWidth - rankWidth >> 1) - 2;
            if (rankEnd - scrollTop < rowLabels.length)
            {
                drawScrollBar(g, barX, (screenHeight - h >> 1) + 2 + 12 + 2, 1, (rankEnd - scrollTop) * 14 - 4, scrollTop, rankEnd, rowLabels.length, 16777215, 0);
            }
            drawVectorSprite(g, cursorSprites, (screenWidth - rankWidth) / 2 + rankWidth - 2, (screenHeight - h) / 2 + h, 1, 5);
            drawVectorSprite(g, cursorSprites, (screenWidth - rankWidth) / 2 + 2, (screenHeight - h) / 2 + h, 1, 4);
        }
    }

    /** Draws a scroll bar with a knob; orientation 0 is vertical, else horizontal. */
    static void drawScrollBar(Graphics g, int x, int y, int w, int h, int
            first, int end, int total, int color, int orientation)
    {
        // The current color is saved and restored so the caller keeps its own.
        int saved_color = g.getColor();
        g.setColor(color);
        int remaining = total - end;

        if (orientation == 0)
        {
            // The step per hidden row is the track length divided by the number of rows not shown.
            // remaining counts the rows below the window, and the knob rises from the bottom by
            // one step per such row. Example: h=52, 10 rows and window 2..6 give 6 hidden rows, a
            // step of 8 and remaining 4, so the knob top is at y+52-32-2 = y+18.
            int track_offset = h / (total - (end - first));
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(x, y, w, h);

            // When nothing has been scrolled past, remaining equals all hidden rows and the knob
            // is pinned to the top.
            if (remaining == total - (end - first))
            {
                g.fillRect(x - 2, y, 5, 5);
            }
            else
            {
                g.fillRect(x - 2, y + h - track_offset * remaining - 2, 5, 5);
            }
        }
        else
        {
            // The horizontal form swaps the track's width and height and moves the knob along x
            // instead.
            int track_offset = h / (total - (end - first));
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(x, y, h, w);
            if (remaining == total - (end - first))
            {
                g.fillRect(x, y - 2, 5, 5);
            }
            else
            {
                g.fillRect(x + h - track_offset * remaining - 2, y - 2, 5, 5);
            }
        }
        g.setColor(saved_color);
    }

    private void paintSelector(Graphics g)
    {
        // With no menu open, layers 0 and 3 of cursor entry 1 mark both softkeys. With a menu
        // open, layer 1 marks the left key, and layer 2 marks the right key only when back is
        // allowed.
        if (menuItems == null)
        {
            drawVectorSprite(g, cursorSprites, 1, screenHeight - 1, 1, 0);
            drawVectorSprite(g, cursorSprites, screenWidth - 1, screenHeight - 1, 1, 3);
        }
        else
        {
            drawVectorSprite(g, cursorSprites, 1, screenHeight - 1, 1, 1);
            if (backAllowed)

                drawVectorSprite(g, cursorSprites, screenWidth - 1, screenHeight - 1, 1, 2);

            paintMenu(g, menuItems, menuX, menuY, menuCount, tick);
        }
    }

    final void drawVectorSprite(Graphics g, Vector vector, int x, int y, int
            frame, int layer)
    {
        // A sprite set holds image ids at element 0 and its sequence at element 1, so a set that
        // is not loaded yet, or has been cleared, draws nothing.
        if (vector.size() < 2) return;
        int[] poly = (int[]) (vector.elementAt(1));
        drawSpriteGroup(g, poly, x, y, frame, layer, null);
    }

    static String formatString(String str, String[] params)
    {
        // A '%' followed by digit n inserts params[n], which is skipped when n is out of range or
        // the entry is null; '%' followed by any other character emits that character. Example:
        // "Wait %0s" with {"7"} gives "Wait 7s", and "100%%" gives "100%".
        String result = "";
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c != '%') result = result + c;
            else
            {
                i++;
                c = str.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    int idx = c - '0';
                    if (idx < params.length && params[idx] != null)
                        result = result + params[idx];
                }
                else
                result = result + c;
            }
        }
        return result;
    }

    /** Releases the image references of a loaded sprite set and empties it. */
    private void clearSprites(Vector vector)
    {
        if (vector.size() > 0)
        {
            // Flag 0 only lowers the reference counts. The images are released by the next
            // applyImageRefs call with bit 1 set, such as a loadFrames call with merge.
            applyImageRefs((short[]) vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }

    /**
     * Modal city selection on the map.
     * @param tab Tab to start with
     * @param mode 1 keeps the tab fixed
     * @return Selected city index, -1 if cancelled, or -2 if '*' was pressed
     */
    final int selectIndex(int tab, int mode)
    {
        // While this flag is set, paint draws the map over the current screen.
        modeFlags[3] = true;
        tabIndex = (byte) tab;
        selectedIndex = 0;
        resetInput();
        boolean running = true;
        while (running)
        {
            // update tick for animations
            tick++;

            // Back (-7, -8) cancels with -1 and confirm (-6, -5) shows the city's details. -3/-4
            // and keys 4/6 step through the tab's cities with wrap-around; -1/-2 and keys 2/8
            // change tabs unless mode is 1.
            switch (pollKey())
            {
                case -8:
                case -7:
                running = false;
                selectedIndex = -1;
                break;
                case -6:
                case -5:
                    {
                        // city name from strings[10], info labels from strings[13]
                        String cityName = splitLines(strings[10])[selectedIndex + tabStarts[tabIndex]];
                        String[] infoStrs = splitLines(strings[13]);

                        Airport city = engine.cities[selectedIndex + tabStarts[tabIndex]];

                        // empty units for the ranking popup
                        String[] info = new String[4];
                        for (int i = 0; i < info.length; i++) info[i] = "";

                        // With choiceCount 0, runRanking returns the back key when closed with
                        // back, which keeps the map open; closing it any other way returns 0 and
                        // ends the selector with this city chosen.
                        int resp = runRankingDefault(cityName, infoStrs, info, city.getDetails());
                        if (resp != -7 && resp != -8) running = false;
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                selectedIndex++;
                // The upper bound is the tab's city count minus one: tab 1 spans tabStarts 11 to
                // 21, so valid indices run from 0 to 9.
                if (selectedIndex > tabStarts[tabIndex + 1] - tabStarts[tabIndex] - 1)
                {
                    selectedIndex = 0;
                }
                break;
                case -3:
                case Canvas.KEY_NUM4:
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = (byte) (tabStarts[tabIndex + 1] - tabStarts[tabIndex] - 1);
                }
                break;
                case -2:
                case Canvas.KEY_NUM8:
                if (mode == 1) break;
                tabIndex++;
                // tabStarts has one more entry than there are tabs, so the last tab index is
                // length-2.
                if (tabIndex > tabStarts.length - 2)
                {
                    tabIndex = 0;
                }
                selectedIndex = 0;
                break;
                case -1:
                case Canvas.KEY_NUM2:
                if (mode == 1) break;
                tabIndex--;
                if (tabIndex < 0)
                {
                    tabIndex = (byte) (tabStarts.length - 2);
                }
                selectedIndex = 0;
                break;
                // '*' ends the selector with -2.
                case Canvas.KEY_STAR:
                running = false;
                selectedIndex = -2;
                break;
            }
            if (running)
            {
                // The key is consumed on every pass, so a held key moves the selection only once
                // per press.
                resetInput();
                refresh();
                sleep(50);
            }
        }
        modeFlags[3] = false;
        // Negative results (-1 for cancel, -2 for '*') are returned as they are. A selection
        // becomes a global city index; for example, tab 1 with index 3 gives 14.
        if (selectedIndex < 0) return selectedIndex;
        else return selectedIndex + tabStarts[tabIndex];
    }

    final int select(int tab)
    {
        return selectIndex(tab, 0);
    }

    /** Compute bounds for a frame (single sprite or array of sprites). */
    private void computeBounds(int x, int y, int frameRef, short[] result, int targetOffset)
    {
        // bounds is scratch space for each later sub-sprite. result takes the first sub-sprite's
        // rectangle directly and is then widened to the union of the rest.
        short[] bounds = new short[]{0, 0, 0, 0};
        // high bit set: index into frames, else a single sprite
        int[] sprites = new int[]{frameRef};
        int count = 0;
        if (frameRef >> 31 != 0)
        {
            sprites = frames[frameRef & 2147483647];
        }
        // An empty frame leaves result unchanged.
        if (sprites.length <= 0) return;
        for (int i = 0; i < sprites.length; i++)
        {
            // targetOffset limits the union to a single sub-sprite, and a negative value takes all
            // of them.
            if (targetOffset < 0 || i == targetOffset)
            {
                int spriteRef = sprites[i] >> 20 & 2047;
                int px = (sprites[i] >> 10 & 1023) - 512;
                int py = (sprites[i] & 1023) - 512;

                if (count == 0)
                {
                    setBounds(x + px, y + py, spriteRef, result);
                    count = 1;
                }
                else
                {
                    setBounds(x + px, y + py, spriteRef, bounds);
                    // expand result rectangle to include this sub-sprite
                    if (result[0] > bounds[0]) result[0] = bounds[0];
                    if (result[1] > bounds[1]) result[1] = bounds[1];
                    if (result[2] < bounds[2]) result[2] = bounds[2];
                    if (result[3] < bounds[3]) result[3] = bounds[3];
                }
            }
        }
    }

    protected final int inputNumber(String title, String prompt, String
            subtitle, int multiplier, int minValue, int maxVal)
    {
        // While this flag is set, paint draws the dialog and paintRanking hides itself.
        modeFlags[1] = true;
        this.title = title;
        this.message = prompt;
        this.subtitle = subtitle;
        this.multiplier = multiplier;
        String str = Integer.toString(maxVal);
        // The digits reserved in the dialog come from the largest value that can be shown: maxVal,
        // or maxVal times the multiplier when the second row shows a product. Example: maxVal 250
        // with multiplier 100 reserves 5 digits.
        if (subtitle != null && multiplier > 1)
        {
            str = Integer.toString(maxVal * multiplier);
        }
        if (maxDigits < str.length())
        {
            maxDigits = (byte) str.length();
        }
        int result = 0;
        boolean running = true;
        while (running)
        {
            tick++;
            int key;
            if ((key = pollKey()) != 0)
            {
                int digit;
                // Number keys append a digit, and the result is then clamped: with maxVal 250,
                // value 30 followed by 5 gives 305, which becomes 250.
                if ((digit = digitIndex(key)) >= 0)
                {
                    value = value * 10 + digit;
                }
                if (value > maxVal) value = maxVal;
                switch (key)
                {
                    case -8:
                    case -7:
                    running = false;
                    value = -1;
                    break;
                    case -6:
                    case -5:
                    // Confirm is ignored until the value reaches minValue. Back returns -1.
                    if (value >= minValue) running = false;
                    break;
                    // -3 removes the last digit (305 becomes 30), and -2 and -1 step down and up
                    // by one, wrapping between 0 and maxVal.
                    case -3:
                    value /= 10;
                    break;
                    case -2:
                    value--;
                    if (value < 0) value = maxVal;
                    break;
                    case -1:
                    value++;
                    if (value > maxVal)
                        value = 0;
                    break;
                }
            }
            // Input is reset on every pass, so a held key counts only once.
            resetInput();
            if (running)
            {
                if (!modeFlags[0])
                {
                    engine.dirty = 127;
                }
                refresh();
                sleep(50);
            }
        }
        // State is cleared after reading the result, so the next call starts from 0 and recomputes
        // maxDigits. Back returns -1.
        result = value;
        modeFlags[1] = false;
        this.title = null;
        this.message = null;
        this.subtitle = null;
        value = 0;
        maxDigits = 0;
        return result;
    }

    /** Set bounds rectangle from center position and the sprite's size. */
    private void setBounds(int cx, int cy, int frameRef, short[] result)
    {
        // second packed int of the sprite holds its width and height
        int sprite = frameRef << 1;
        int w = (spriteData[sprite + 1] >> 12) & 0xfff;
        int h = spriteData[sprite + 1] & 0xfff;
        // The rectangle is left, top, right, bottom: a 16 by 8 sprite centered at (50, 40) gives
        // 42, 36, 58, 44.
        result[0] = (short) (cx - (w >> 1));
        result[1] = (short) (cy - (h >> 1));
        result[2] = (short) (result[0] + w);
        result[3] = (short) (result[1] + h);
    }

    /** Computes the bounds of one entry of a loaded sprite set. */
    private void computeSpriteBounds(int x, int y, Vector sprites, int frame, short[] result)
    {
        if (sprites.size() < 2) return;
        int[] sequence = (int[]) (sprites.elementAt(1));
        // The frame index wraps as in drawVectorSprite, so passing tick measures the entry that is
        // currently drawn.
        computeBounds(x, y, sequence[frame % sequence.length], result, -1);
    }

    /** Returns the key to handle this tick, -1000 while waiting for repeat, or 0. */
    protected final int pollKey()
    {
        // A fresh press (keyRepeat -1 from keyPressed) is returned once and starts a 4-tick delay,
        // and the next four polls return -1000. After that the held key is returned on every poll,
        // because keyRepeat stays 0. -1000 is non-zero, so loops that test for a key see it, but
        // it matches none of their cases.
        int result = 0;
        if (keyCooldown > 0) keyCooldown--;
        if (keyRepeat > 0)
        {
            keyRepeat--;
            result = -1000;
        }
        else if (pressedKey != 0)
        {
            result = pressedKey;
            if (keyRepeat < 0)
            {
                keyRepeat = 4;
            }
        }
        // A release takes effect only after the key has been returned, so a press and release
        // within one tick still yield the key once. The 16-tick cooldown then makes a quick new
        // press repeat without the fresh-press delay.
        if (releasePending != 0)
        {
            releasePending = 0;
            pressedKey = 0;
            keyRepeat = 0;
            keyCooldown = 16;
        }
        return result;
    }

    private void runTable(String[] headers, String[][] cells, int listWidth, int listHeight)
    {
        // While this flag is set, paint calls paintList.
        modeFlags[0] = true;
        canScroll = true;
        resetInput();
        this.listWidth = listWidth;
        this.listHeight = listHeight;
        this.headers = headers;
        this.cells = cells;
        this.selectedRow = 0;
        this.selectedColumn = 0;
        this.firstVisibleRow = 0;
        this.columnScroll = 0;
        this.needsRedraw = true;
        rowHeight = 16;
        // This is the number of rows that fit at 16 px each; a 128 px table holds 8.
        int displayRows = listHeight / rowHeight;
        boolean running = true;
        while (running)
        {
            tick++;
            int key;
            if ((key = pollKey()) != 0)
            {
                resetInput();
                switch (key)
                {

                    case -8:
                    case -7:
                    running = false;
                    firstVisibleRow = -1;
                    resetInput();
                    break;
                    case -6:
                    case -5:
                    // Confirm opens a menu built from the lines of strings[12] and passes the
                    // chosen index to engine.investInAirline, including -1 when that menu is
                    // closed with back.
                    engine.investInAirline(runMenu(splitLines(strings[12]), 0, -1, -1, true));
                    resetInput();
                    break;
                    case -4:
                    // Moving right is allowed only while columns remain beyond the right edge, and
                    // the view shifts left by the selected column's width as measured in the last
                    // paint.
                    if (selectedColumn < headers.length - 1 && canScroll)
                    {
                        selectedColumn++;
                        this.columnScroll -= columnWidth;
                    }
                    break;
                    case -3:
                    if (selectedColumn > 0)
                    {
                        selectedColumn--;
                        this.columnScroll += columnOffset;
                    }
                    break;
                    case -2:
                    selectedRow++;
                    // The window scrolls once the selection reaches the second-to-last visible
                    // row: with 8 rows and first row 0, moving to row 7 makes row 1 the first
                    // shown. The selection is then clamped to the last row.
                    if (selectedRow - firstVisibleRow >= displayRows - 1) firstVisibleRow++;
                    if (selectedRow >= this.cells.length - 1)
                        selectedRow = this.cells.length - 1;
                    break;
                    case -1:
                    selectedRow--;
                    if (selectedRow < firstVisibleRow)
                    {
                        firstVisibleRow--;
                        if (firstVisibleRow < 0) firstVisibleRow = 0;
                    }
                    if (selectedRow < 0) selectedRow = 0;
                    break;
                }
                // Any key, including the -1000 repeat marker, marks the table for redraw.
                needsRedraw = true;
            }
            if (running)
            {
                refresh();
                sleep(50);
            }
        }
        // Table data is dropped on exit, and after back firstVisibleRow is left at -1.
        this.cells = null;
        this.headers = null;
        rowHeight = 0;
        modeFlags[0] = false;
    }

    final void showTable(String[] headers, String[][] cells)
    {
        // The table spans the whole screen.
        runTable(headers, cells, screenWidth, screenHeight);
    }

    /** Returns the widest line width; fills the per-line widths when a list is given. */
    final int measureLines(String[] lines, int[] widthList)
    {
        // A non-null array must have at least one entry, because the first width seeds the
        // maximum.
        if (lines == null) return 0;
        int maxWidth = font.stringWidth(lines[0]);
        if (widthList != null) widthList[0] = maxWidth;
        for (int i = 1; i < lines.length; i++)
        {
            int width = font.stringWidth(lines[i]);
            if (widthList != null)
            {
                widthList[i] = width;
            }
            if (maxWidth < width) maxWidth = width;
        }
        return maxWidth;
    }

    final int runMenu(String[] items, int height, int x, int y, boolean selectable)
    {
        // height is clamped to the item count; a value of 0 or less makes paintMenu show every
        // item.
        if (height > items.length) height = items.length;
        // backAllowed both lets back close the menu and makes paintSelector draw the back marker.
        backAllowed = selectable;
        menuItems = items;
        cursor = 0;
        tick = 0;
        menuCount = (byte) height;
        menuX = x;
        menuY = y;
        engine.dirty = 127;
        needsRedraw = true;
        resetInput();
        boolean running = true;
        while (running)
        {
            tick++;
            int key;
            if ((key = pollKey()) != 0)
            {
                // Mode 7 lets both key pairs move the cursor, with wrap-around at both ends, so
                // with 3 items, moving past item 2 returns to item 0.
                cursor = adjustCursor(cursor, menuItems.length, key, 7);
                switch (key)
                {
                    case -8:
                    case -7:
                    if (!backAllowed) break;
                    running = false;
                    cursor = -1; // closed with no selection
                    break;
                    case -6:
                    case -5:
                    running = false;
                    break;
                }
                resetInput();
            }
            if (running)
            {
                refresh();
                sleep(50);
            }
        }
        resetInput();
        menuItems = null;
        engine.dirty = 127;
        needsRedraw = true;
        // On the main menu no extra repaint is made here; elsewhere the screen is redrawn without
        // the menu before returning.
        if (screenState != 100)
        {
            refresh();
        }

        // Returns the chosen index, or -1 after back.
        return cursor;
    }

    final int selectSlot(byte[] available)
    {
        // Counts the slots with a positive entry and preselects the first one; when none is
        // available, -2 is returned at once.
        selectedSlot = -1;
        boolean running = true;
        int availableCount = 0;
        for (int i = 0; i < available.length; i++)
        {
            if (available[i] > 0)
            {
                availableCount++;
                if (selectedSlot < 0)
                {
                    selectedSlot = (byte) i;
                }
            }
        }
        if (availableCount == 0) return -2;
        while (running)
        {
            // Each pass rebuilds the detail rows for the current slot: the name comes from
            // strings[9], the labels from strings[15] and the values from
            // engine.planeSpecs[slot][i+1], except row 5, which shows the player's airline's count
            // for that slot.
            String name = splitLines(strings[9])[selectedSlot];
            String[] labels = splitLines(strings[15]);
            String[] units = new String[labels.length];
            String[] values = new String[labels.length];
            for (int i = 0; i < units.length; i++)
            {
                units[i] = "";
                values[i] = i == 5 ? ((engine.myAirline.planes[selectedSlot]) + "") : (engine.planeSpecs[selectedSlot][i + 1] + "");
            }
            tick++;
            engine.dirty = 127;

            // A choiceCount above 0 makes runRanking return confirm, back and left/right keys at
            // once so this loop can handle them; with more than one slot it also draws arrows
            // beside the title.
            switch (runRanking(name, labels, units, values, availableCount))
            {
                case -8:
                case -7:
                running = false;
                selectedSlot = -1;
                break;
                case -6:
                case -5:
                running = false;
                break;
                case -4:
                case Canvas.KEY_NUM6:
                if (availableCount > 1)
                {
                    byte start = selectedSlot;
                    // The loop steps at least once, because the start slot itself keeps it going,
                    // and then skips slots holding zero: with available {1, 0, 2} and slot 0,
                    // moving right lands on slot 2.
                    while (available[selectedSlot] == 0 || selectedSlot == start)
                    {
                        selectedSlot++;
                        if (selectedSlot > available.length - 1)
                        {
                            selectedSlot = 0;
                        }
                    }
                }
                break;
                case -3:
                case Canvas.KEY_NUM4:
                if (availableCount > 1)
                {
                    byte start = selectedSlot;
                    while (available[selectedSlot] == 0 || selectedSlot == start)
                    {
                        selectedSlot--;
                        if (selectedSlot < 0)
                        {
                            selectedSlot = (byte) (available.length - 1);
                        }
                    }
                }
                break;
            }
            if (running)
            {
                refresh();
                sleep(50);
            }
        }
        // Returns the chosen slot, or -1 after back, and sets selectedSlot back to -1.
        byte result = selectedSlot;
        selectedSlot = -1;
        return result;
    }

    final int selectPlaneOnSale(int maker, int year)
    {
        // engine.availablePlanes supplies the per-slot availability array that selectSlot expects.
        return selectSlot(engine.availablePlanes(maker, year));
    }

    /** Gets the string at the given index, or one of its lines. */
    final String getString(int idx, int lineIdx)
    {
        // Out-of-range indices give null. A negative line index returns the whole string;
        // otherwise getLine returns that line, or "" when there are fewer lines.
        if (idx < 0 || idx >= strings.length) return null;
        if (lineIdx < 0)
            return strings[idx];
        else
            return getLine(strings[idx], lineIdx);
    }

    /** Extracts a specific line from a multi-line string. */
    private static String getLine(String text, int index)
    {
        // Peels one line at a time off the front: for a, b and c on three lines, index 1 returns b
        // and index 5 returns "".
        while (text.length() > 0)
        {
            String line;
            int newline_pos;
            if ((newline_pos = text.indexOf(10)) < 0)
            {
                line = text;
                text = "";
            }
            else
            {
                line = text.substring(0, newline_pos);
                text = text.substring(newline_pos + 1);
            }
            if (index <= 0)
            {
                return line;
            }
            index--;
        }
        return "";
    }

    /** Called when the canvas is hidden. */
    protected final void hideNotify()
    {
        // While this is set, run only sleeps and leaves the current screen alone.
        hidden = true;
    }

    protected final void keyPressed(int keyCode)
    {
        // keyMap holds (from, to) byte pairs from the data file, and the first pair that matches
        // replaces the key code.
        if (keyMap != null)
            for (int i = 0; i < keyMap.length; i += 2)
            {
                if (keyCode == keyMap[i])
                {
                    keyCode = keyMap[i + 1];
                    break;
                }
            }

        if (screenState == 0)
        {
            // shortens the loading countdown
            if (tick > 1)
            {
                // Above 7 the countdown jumps to 7; otherwise it drops to 1, so a second press
                // ends it on the next tick of run.
                tick = tick > 7 ? 7 : 1;
            }
        }
        else if (pressedKey != keyCode)
        {
            // A press with no key held and no cooldown gets the fresh-press value -1, so pollKey
            // adds a repeat delay. A key that changes while another is held, or is pressed during
            // cooldown, gets 0 and repeats with no delay.
            keyRepeat = (pressedKey == 0 && keyCooldown <= 0) ? (byte) -1 : 0;
            pressedKey = keyCode;
            // This cancels a release still pending for the previous key.
            releasePending = 0;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        if (pressedKey != 0)
        {
            // The release is only flagged here: pollKey returns the key once more if needed and
            // clears it on that same call. The cooldown of 8 is set only when none is running, and
            // pollKey then raises it to 16.
            releasePending = -1;
            if (keyCooldown <= 0) keyCooldown = 8;
        }
    }

    /**
     * Reads an array from the DataInputStream with specified size and type.
     * @param stream DataInputStream to read from
     * @param count Number of elements to read (0 = read size from stream)
     * @param type 0=String array, 1=int array, 2=short array, 3=byte array
     * @return Array in specified format, or null if empty or of unknown type
     * @throws Exception if I/O error occurs
     */
    private static Object readArray(DataInputStream stream, int count, int type) throws Exception
    {
        // A count of 0 or less means a short length prefix is read from the stream; if that prefix
        // is not positive, the result is null.
        if (count <= 0) count = stream.readShort();
        if (count <= 0) return null;
        switch (type)
        {
            case 0:
                String[] resultStr = new String[count];
                for (int i = 0; i < count; i++)
                {
                    resultStr[i] = stream.readUTF();
                }
                return resultStr;
            case 1:
                int[] resultInt = new int[count];
                for (int i = 0; i < count; i++)
                {
                    resultInt[i] = stream.readInt();
                }
                return resultInt;
            case 2:
                short[] resultShort = new short[count];
                for (int i = 0; i < count; i++)
                {
                    resultShort[i] = stream.readShort();
                }
                return resultShort;
            case 3:
                byte[] resultBytes = new byte[count];
                // The bytes are filled by a single read call.
                stream.read(resultBytes);
                return resultBytes;
        }
        return null;
    }

    protected final void paint(Graphics g)
    {
        // paint draws the base screen for screenState, then each active overlay in a fixed order
        // (map, table, menu, number input, ranking, popup, wipe), so later overlays cover earlier
        // ones.
        g.setFont(font);
        switch (screenState)
        {
            case 0:
            case 1:
            case 100:
                {
                    // background picture
                    if (dialogSprites.size() > 0)
                    {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // tick animates the background sequence.
                        drawVectorSprite(g, dialogSprites, screenWidth / 2, screenHeight / 2, tick, -1);
                    }

                    // draw the game menu on top of the background
                    if (screenState == 100)
                    {
                        paintSelector(g);
                        break;
                    }
                    String s = screenState == 0 ? formatString(getLine(strings[4], 0), new String[]
                            {
                                "" + (tick)
                            }) :
                            getLine(strings[4], 1);
                    drawShadowText(s, 2, screenHeight - lineHeight, g, 3166256, 14737632);
                }
                break;
            case 2:
                {
                    String[] strs = splitLines(strings[2]);
                    short[] bounds = new short[]
                    {
                        0, 0, 0, 0
                    };
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The help picture's height pushes the text down. When the whole page is
                    // taller than the screen it scrolls by cursor lines; otherwise it is centered
                    // vertically.
                    computeSpriteBounds(0, 0, menuSprites, tick, bounds);
                    int totalHeight = 4 + bounds[3] - bounds[1] + (strs.length * lineHeight);
                    // Example: totalHeight 200 on a 128 px screen with 14 px lines and cursor 3
                    // puts the top at -3*14+2 = -40.
                    int topY = totalHeight > screenHeight ? -cursor * lineHeight + 2 : (screenHeight - totalHeight) / 2;
                    drawVectorSprite(g, menuSprites, screenWidth / 2, topY, tick, -1);
                    topY += bounds[3] - bounds[1] + 2;
                    g.setColor(16777184);
                    for (int i = 0; i < strs.length; i++)
                    {
                        g.drawString(strs[i], screenWidth / 2, topY, Graphics.TOP | Graphics.HCENTER);
                        topY += lineHeight;
                    }
                    drawVectorSprite(g, cursorSprites, screenWidth - 4, screenHeight - 1, 1, 2);

                    if (cursor > 0)
                    {
                        drawVectorSprite(g, cursorSprites, (screenWidth / 2) + 1, screenHeight - 1, 1, 0);
                    }
                    if (cursor + 1 < pageCount)
                    {
                        drawVectorSprite(g, cursorSprites, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
                    }
                }
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The text page reuses paintPopup with a 4 px margin and uses the shared cursor as
                // its scroll position.
                paintPopup(g, 4, 4, screenWidth - 8, screenHeight - 8, pageLines, cursor, null);
                drawVectorSprite(g, cursorSprites, screenWidth - 4, screenHeight - 1, 1, 2);
                break;
            case 101:
                // During a game the engine draws the whole screen.
                engine.render(g);
                break;
            case 102:
                drawVectorSprite(g, dialogSprites, screenWidth / 2, screenHeight / 2, tick, -1);
                // The two text lines over the dark band appear only while tick is below 5; run
                // counts tick down from 8 on this screen.
                if (tick < 5)
                {
                    g.setColor(855309); // dark
                    g.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
                    g.setColor(14540253);
                    g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("\u793a \u4f8b \u5de5 \u4f5c \u5ba4", screenWidth / 2, screenHeight / 2 + 16 + 4, Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }

        if (modeFlags[3])
            paintMap(g);
        if (modeFlags[0])
            paintList(g);
        if (menuItems != null)
            paintSelector(g);
        if (modeFlags[1])
            paintDialog(g);
        if (modeFlags[2])
            paintRanking(g);
        // While images load (loadProgress above 0) the popup is held back; a loadProgress of 0 or
        // -1 lets it draw.
        if ((loadProgress <= 0 || !showHints) && popupLines != null)
        {
            int px = (screenWidth - popupWidth) / 2;
            short py = popupY;
            int boxBottom = py + popupHeight;
            paintPopup(g, px, py, popupWidth, popupHeight, popupLines, cursor, popupPictures);
            g.setClip(px, py, popupWidth, popupHeight);

            if (popupSubs != null)
            {
                // Sub-options start below the text lines and stop at the popup's bottom edge; the
                // selected one gets a different color and cursor arrows on both sides.
                int textY = py + (popupLines.length * lineHeight + 2);
                int centerX = px + popupWidth / 2;
                for (int i = 0; i < popupSubs.length && textY < boxBottom; textY += lineHeight, i++)
                {
                    int braceLen = (font.stringWidth(popupSubs[i])) / 2;
                    int windowClr = i == popupSelected ? 9568433 : 7340168;
                    drawShadowText(popupSubs[i], centerX - braceLen, textY, g, windowClr, 13619151);
                    if (i == popupSelected)
                    {
                        drawVectorSprite(g, cursorSprites, centerX - braceLen - 2, textY + lineHeight / 2, 2, 0);
                        drawVectorSprite(g, cursorSprites, centerX + braceLen + 2, textY + lineHeight / 2, 2, 1);
                    }
                }
            }

            // Softkey markers sit just below the popup: layer 5 on the right when no softkey bit
            // is set or when bit 1 or 2 is, and layer 4 on the left for bit 0.
            int promptY = boxBottom - 2;

            // softkey markers
            g.setClip(0, 0, screenWidth, screenHeight);
            splitLines(strings[5]);
            if ((popupButtons & 7) == 0)
            {
                drawVectorSprite(g, cursorSprites, screenWidth - 5, boxBottom + 5, 1, 5);
            }
            if ((popupButtons & 4) == 4)
            {
                drawVectorSprite(g, cursorSprites, screenWidth - 5, promptY + 5, 1, 5);
            }
            if ((popupButtons & 2) == 2)
            {
                drawVectorSprite(g, cursorSprites, screenWidth - 5, promptY + 5, 1, 5);
            }
            if ((popupButtons & 1) == 1)
            {
                drawVectorSprite(g, cursorSprites, 5, promptY + 5, 1, 4);
            }
        }
        // The wipe draws black bars every 10 px across the screen, each wipeProgress px thick,
        // starting from the side given by transitionType. Example: from the left with 4 px bars on
        // a 128 px screen, bars land at x = 0, 10, ..., 120, thirteen in all, because the bar at
        // 120 is drawn before the loop ends.
        if (transitionType >= 0)
        {
            boolean running = true;
            int progress = 0; // scanline progress
            int x = 0;
            int y = 0;
            while (running)
            {
                short w, h;
                switch (transitionType)
                {
                    // wipe direction 1 = from top, 3 = from bottom
                    case 1:
                    case 3:
                    if (progress + 10 >= screenHeight) running = false;
                    y = transitionType == 1 ? progress : screenHeight - progress - wipeProgress;
                    x = 0;
                    w = (short) screenWidth;
                    h = wipeProgress;
                    break;
                    // wipe direction 0 = from left, 2 = from right
                    default:
                    if (progress + 10 >= screenWidth) running = false;
                    x = transitionType == 0 ? progress : screenWidth - progress - wipeProgress;
                    y = 0;
                    w = wipeProgress;
                    h = (short) screenHeight;
                }

                g.setColor(0);
                g.fillRect(x, y, w, h);
                progress += 10;
            }
        }
    }

    /** Stops the player when sound is off, else starts it if it is not running. */
    private void startPlayer(Player player)
    {
        // engine is null during the title countdown, so the title music plays untouched until the
        // game manager exists.
        if (engine != null)
        {
            // Music off stops the player, checked on every refresh. Only a prefetched or
            // unrealized player is started, and a running one is left alone.
            if (!engine.musicOn)
            {
                stopPlayer(player);
                return;
            }

            if (player.getState() == Player.PREFETCHED
                    || player.getState() == Player.UNREALIZED)
            {
                try
                {
                    player.start();
                }
                catch (MediaException ex)
                {
                }
            }
        }
    }

    /** Loads a record set: labels, field layout, then text and value arrays per record. */
    final boolean loadRecords(int set, Vector vector)
    {
        // The vector becomes labels, then layout, then a text array and an int array per record,
        // so record r's texts are at element 2r+2 and its values at 2r+3, which is the layout
        // readField expects.
        vector.removeAllElements();

        InputStream inputStream = getClass().getResourceAsStream(dataPath);
        DataInputStream dataStream = new DataInputStream(inputStream);
        try
        {
            // Offset table 1 gives the position of the set from the start of a freshly opened
            // stream.
            dataStream.skip(resourceIndex[1][set]);

            short fieldCount = dataStream.readShort();
            short recordCount = dataStream.readShort();

            String[] labels = (String[]) readArray(dataStream, fieldCount, 0);
            int[] layout = (int[]) readArray(dataStream, fieldCount, 1);

            vector.addElement(labels);
            vector.addElement(layout);

            short textCount = dataStream.readShort();
            short valueCount = dataStream.readShort();

            // Every record has the same text and value counts, which are read once after the
            // layout.
            for (int i = 0; i < recordCount; i++)
            {
                String[] texts = new String[textCount];
                for (int j = 0; j < textCount; j++)
                {
                    texts[j] = dataStream.readUTF();
                }
                vector.addElement(texts);

                int[] values = new int[valueCount];
                for (int j = 0; j < valueCount; j++)
                {
                    values[j] = dataStream.readInt();
                }
                vector.addElement(values);
            }
        }
        catch (Exception ex)
        {
        }

        try
        {
            dataStream.close();
        }
        catch (Exception ex)
        {
        }
        // Returns true even when reading failed part way, leaving whatever elements were already
        // added.
        return true;
    }

    /** Loads a sprite set (image ids, sprite sequence) and references its images. */
    final boolean loadFrames(int type, Vector vector, boolean merge)
    {
        // The set's old images are released first. merge selects flag 3, which also frees
        // unreferenced images and loads missing ones; flag 1 only adds references.
        clearSprites(vector);

        InputStream inputStream = getClass().getResourceAsStream(dataPath);
        DataInputStream dataStream = new DataInputStream(inputStream);
        short[] imageIds = null;
        try
        {
            dataStream.skip(resourceIndex[4][type]);

            // The image id list and the sequence are both length-prefixed.
            imageIds = (short[]) readArray(dataStream, 0, 2);
            int[] sequence = (int[]) readArray(dataStream, 0, 1);

            vector.addElement(imageIds);
            vector.addElement(sequence);
        }
        catch (Exception ex)
        {
        }

        try
        {
            dataStream.close();
            applyImageRefs(imageIds, merge ? 3 : 1);
        }
        catch (Exception ex)
        {
        }
        return true;
    }

    /**
     * Adds (bit 0 set) or removes references to images; with bit 1 set,
     * releases unreferenced images and loads the missing ones.
     */
    private void applyImageRefs(short[] imageIds, int refFlag)
    {
        if (imageIds != null)
        {
            for (int i = 0; i < imageIds.length; i++)
            {
                int imgIdx = imageIds[i];
                // Ids outside the image table are ignored.
                if (imgIdx >= 0 && imgIdx < images.length)
                {
                    imageRefCount[imgIdx] += ((refFlag & 1) != 0 ? 1 : -1);
                }
            }
        }
        if ((refFlag & 2) != 0)
        {
            // Count images that still need loading
            int imageCount = 0;
            // With bit 1 set, images whose count has fallen to zero or below are dropped, and
            // referenced images that are still missing are counted.
            for (int i = 0; i < imageRefCount.length; i++)
            {
                if (imageRefCount[i] <= 0) images[i] = null;
                else if (images[i] == null) imageCount++;
            }
            if (imageCount > 0)
            {
                // Progress is shown only once the title countdown has passed. It runs from 10
                // toward 100 as images load; three images give 40, 70 and 100.
                if (screenState > 1)
                {
                    loadProgress = 10;
                    refresh();
                }
                int imgCount = 0;
                try
                {
                    InputStream inputStream = getClass().getResourceAsStream(imageResource);
                    DataInputStream dataStream = new DataInputStream(inputStream);
                    // The image resource is read forward once: the stream skips to the first
                    // image's offset, then for each slot either reads a short size and that many
                    // bytes, or skips ahead to the next slot's offset.
                    dataStream.skipBytes(resourceIndex[3][0]);

                    for (int i = 0; i < imageRefCount.length; i++)
                    {
                        if (imageRefCount[i] > 0 && images[i] == null)
                        {
                            // create image
                            short imgSize = dataStream.readShort();
                            byte[] imageData = new byte[imgSize];
                            dataStream.read(imageData);
                            images[i] = Image.createImage(imageData, 0, imgSize);
                            imgCount++;

                            if (screenState > 1)
                            {
                                loadProgress = (byte) (10 + 90 * imgCount / imageCount);
                                refresh();
                            }
                        }
                        else if (i + 1 < imageRefCount.length)
                            dataStream.skipBytes(resourceIndex[3][i + 1] - resourceIndex[3][i]);
                    }
                    // Setting progress to -1 ends the loading state, so paint may show popups
                    // again.
                    if (loadProgress >= 0)
                    {
                        loadProgress = -1;
                        refresh();
                    }
                    dataStream.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public final void run()
    {
        // Title music plays during the countdown, and a failure to create the player is ignored.
        InputStream inputStream = getClass().getResourceAsStream("/title.mid");
        try
        {
            midiPlayer = Manager.createPlayer(inputStream, "audio/midi");
            midiPlayer.start();
        }
        catch (Exception ex)
        {
        }

        // tick is the countdown shown on the loading screen, one step every 500 ms, which
        // keyPressed can shorten. At zero the title sprite set is loaded and screen 1 is shown.
        tick = 10;
        while (tick > 0)
        {
            tick--;
            if (tick <= 0)
            {
                loadFrames(1, dialogSprites, true);
                screenState = 1;
            }
            sleep(500);
            refresh();
        }
        // Cursor markers come from sprite set 2, and the six page sets come from sets 6 to 11.
        loadFrames(2, cursorSprites, true);
        for (int i = 0; i < menuPages.length; i++)
        {
            menuPages[i] = new Vector();
            loadFrames(6 + i, menuPages[i], true);
        }
        // The text page is wrapped once to the screen width minus 8, and the source string is then
        // dropped.
        pageLines = wrapText(strings[3], screenWidth - 8);
        strings[3] = null;

        engine = new GameManager(this);
        screenState = 100;
        refresh();

        try
        {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        }
        catch (MediaException ex)
        {
            ex.printStackTrace();
        }
        try
        {
            // Background music is only created here. The next refresh starts it when musicOn is
            // on.
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
        }
        catch (Exception ex)
        {
        }

        // Settings are read only after the engine exists.
        engine.readSettings();

        try
        {
            long lastTick = System.currentTimeMillis();
            // Each pass handles the current screen, then sleeps so that passes are at least 50 ms
            // apart, and then advances tick.
            while (!exiting)
            {
                if (hidden)
                {
                    sleep(50);
                }
                else
                {
                    switch (screenState)
                    {
                        case 100:
                            // main menu
                            int choice = runMenu(splitLines(strings[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false);
                            switchScreen(choice);
                            resetInput();
                            break;
                        case 101:
                            // in game
                            pollKey();
                            if (engine.updateTick())
                            {
                                screenState = 100;
                                loadFrames(1, dialogSprites, true);
                            }
                            break;
                        case 102:
                            // exit screen
                            loadFrames(4, dialogSprites, true);
                            // The countdown runs only once the exit sprites are loaded, taking 8
                            // steps of 500 ms; settings are saved before quitting.
                            for (tick = 8; tick > 0; )
                            {
                                if (dialogSprites.size() >= 2)
                                {
                                    tick--;
                                }
                                sleep(500);
                                refresh();
                            }
                            engine.writeSettings();
                            exiting = true;
                            CatMID.quit();
                            break;
                    }
                }

                // keep at most one tick per 50 ms
                long currentTime;
                if ((currentTime = System.currentTimeMillis()) - lastTick < 50L)
                {
                    // A pass that took 20 ms sleeps 30 ms more.
                    Thread.sleep(50L - (currentTime - lastTick));
                }
                lastTick = System.currentTimeMillis();
                tick++;

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a wipe transition in a random direction.
     * A positive step shrinks the bars and ends the transition; otherwise the bars grow.
     * @param prepare Step per frame
     */
    final void runTransition(int prepare)
    {
        // The direction comes from engine.nextRandom(4), a value from 0 to 3 that indexes the wipe
        // directions.
        transitionType = (byte) engine.nextRandom(4);
        // A positive step shrinks the bars from 9 px until they drop below 0, then clears the
        // wipe; a step of 3 draws 9, 6, 3 and 0.
        if (prepare > 0)
        {
            for (wipeProgress = 9; wipeProgress >= 0; wipeProgress = (byte) (wipeProgress - prepare))
            {
                engine.dirty = 127;
                refresh();
                sleep(10);
            }
            transitionType = -1;
            engine.dirty = 127;
        }
        else
        {
            // A negative step grows the bars from 1 to 10 px and leaves transitionType set, so the
            // bars keep covering the screen on every paint until a later call with a positive
            // step. A step of -3 draws 1, 4, 7 and 10.
            for (wipeProgress = 1; wipeProgress <= 10; wipeProgress = (byte) (wipeProgress - prepare))
            {
                refresh();
                sleep(10);
            }
        }
    }

    /**
     * Moves a cursor by a key. Mode bits: 1 = left/right, 2 = up/down, 4 = wrap around.
     */
    private static int adjustCursor(int cursor, int count, int key, int mode)
    {
        // -2 or -4 moves forward and -1 or -3 moves back, each only when its mode bit is set;
        // without bit 4 the cursor stops at 0 and at count-1.
        if (key == -2 && (mode & 2) != 0 || key == -4 && (mode & 1) != 0)
        {
            if (cursor + 1 < count) cursor++;
            else if ((mode & 4) != 0) cursor = 0; // wrap-around navigation
        }
        if (key == -1 && (mode & 2) != 0 || key == -3 && (mode & 1) != 0)
        {
            if (cursor > 0) cursor--;
            else if ((mode & 4) != 0) cursor = count - 1; // wrap-around navigation
        }
        return cursor;
    }

    /** Scrolling text modal with navigation controls. */
    private void runPage(int item_count, byte dialog_id)
    {
        // pageCount tells paint when to draw the scroll arrows. The cursor moves only with -1 and
        // -2 and does not wrap.
        pageCount = (short) item_count;
        cursor = 0;
        boolean running = true;
        int key;
        tick = 0;
        refresh();
        while (running)
        {
            if ((key = pollKey()) != 0)
            {
                cursor = adjustCursor(cursor, item_count, key, 2);
                switch (key)
                {
                    case -8:
                    case -7:
                    // Back keys and -5 close the page and restore the screen it was opened from;
                    // -6 does not close it.
                    case -5:
                    running = false;
                    screenState = dialog_id;
                    resetInput();
                    engine.dirty = 127;
                    break;
                }
                // The screen is redrawn only after a key, so the page stays still between presses.
                refresh();
            }
            tick++;
            sleep(50);
        }
    }

    /**
     * Shows a modal popup. Returns 1, 2 or 4 for the softkey that closed it,
     * with the chosen sub-option in bits 8 and up when sub-options are shown.
     * @param buttons Softkey flags; bit 3 redraws after closing
     * @param timeout Ticks after which the popup closes itself, 0 for none
     */
    private int runPopup(String text, int buttons, int timeout, String[] subText, int[] pictures)
    {
        // The popup is 8 px narrower than the screen and its text wraps 8 px narrower still. A
        // picture takes its width from the text area and sets the minimum height.
        popupWidth = (short) (screenWidth - 8);
        popupPictures = pictures;
        int width = popupWidth - 8; // default text width
        int height = lineHeight * 2; // default text height
        if (popupPictures != null)
        {
            // picture bounds
            short[] bounds = new short[]
            {
                0, 0, 0, 0
            };
            computeBounds(0, 0, popupPictures[0], bounds, -1);
            width -= bounds[2] - bounds[0];
            height = bounds[3] - bounds[1];
        }
        popupButtons = (byte) buttons;
        popupLines = wrapText(text, width);
        popupHeight = (short) Math.max(popupLines.length * lineHeight, height);
        // Any softkey bit adds one line plus 8 px for the markers.
        if ((popupButtons & 7) != 0)
        {
            popupHeight += lineHeight + 8;
        }
        if (subText != null)
        {
            popupSubs = subText;
            popupHeight += subText.length * releasePending;
        }

        // A popup taller than the screen minus 24 px is cut to that height and becomes scrollable.
        // For 140 px on a 128 px screen with 14 px lines, (140-128+24)/14 = 2, plus 2 gives 4
        // scroll positions in a 104 px box.
        if (popupHeight > screenHeight - 24)
        {
            pageCount = ((popupHeight - screenHeight) + 24) / lineHeight;
            popupHeight = (short) (screenHeight - 24);
            pageCount += 2;
        }
        else pageCount = 0;
        int result = 0;
        cursor = 0;
        popupSelected = 0;
        // tickCount starts at 4, so a timeout closes the popup after timeout-3 passes of at least
        // 50 ms each.
        int tickCount = 4;
        popupY = (short) ((screenHeight - popupHeight) / 2);
        resetInput();
        while (result == 0)
        {
            int key;
            if ((key = pollKey()) != 0)
            {
                if (subText != null)
                {
                    popupSelected =
                            (byte) adjustCursor(popupSelected, subText.length, key, 6);
                    // With sub-options, moving the selection below the visible area scrolls down
                    // by one.
                    if (pageCount > 0
                            && subText.length - popupSelected > pageCount - cursor)
                        cursor++;
                }
                else if (pageCount > 0)
                {
                    cursor = adjustCursor(cursor,
                            pageCount, key, 2);
                }
                switch (key)
                {
                    case -8:
                    case -7:
                    // Back returns 4 when no softkey bit is set, 2 when bit 1 is set, and
                    // otherwise 4 when bit 2 is set. Confirm returns 4 with no bits and 1 with bit
                    // 0, but bit 2 overrides that with 4. A key that sets no result keeps the
                    // popup open.
                    if ((popupButtons & 7) == 0) result = 4;
                    if ((popupButtons & 2) == 2)
                    {
                        result = 2;
                        break;
                    }
                    if ((popupButtons & 4) == 4) result = 4;
                    break;
                    case -6:
                    case -5:
                    if ((popupButtons & 7) == 0) result = 4;
                    if ((popupButtons & 1) == 1) result = 1;
                    if ((popupButtons & 4) == 4) result = 4;
                    break;
                }
            }

            engine.dirty = 127;
            refresh();
            sleep(50);

            tickCount++;
            tick++;
            // The popup closes itself only when bit 2 is set or there are no buttons at all, and
            // it then reports 1.
            if (timeout > 0 && tickCount > timeout
                    && ((popupButtons & 4) == 4 ||
                    popupButtons == 0))
                result = 1;
        }

        resetInput();
        popupPictures = null;
        // The chosen sub-option is stored from bit 8 up; option 2 closed with confirm gives 1 |
        // 512 = 513.
        if (popupSubs != null) result |= popupSelected << 8;
        popupLines = null;
        popupSubs = null;
        // Bit 3 requests a redraw after the popup fields are cleared, so the popup disappears at
        // once.
        if ((buttons & 8) != 0)
        {
            engine.dirty = 127;
            refresh();
        }
        return result;
    }

    /** Called when the canvas becomes visible again; forces a full redraw. */
    protected final void showNotify()
    {
        hidden = false;
        if (engine != null) engine.dirty = 127;
    }

    /**
     * Modal ranking popup. With choiceCount > 0 the confirm, back and
     * left/right keys close it at once and are returned.
     */
    private int runRanking(String title, String[] names, String[] units, String[] columnNames, int choiceCount)
    {
        // While this flag is set, paint calls paintRanking. choiceCount also becomes popupFlags,
        // and a value above 1 adds arrows beside the title.
        modeFlags[2] = true;
        popupFlags = choiceCount;
        resetInput();
        int result = 0;

        if (title == null || names == null ||
                units == null || columnNames == null) return 0;

        rowLabels = names;
        rowUnits = units;
        rowValues = columnNames;
        popupTitle = title;
        int dataRows = names.length;
        scrollTop = 0;
        rankEnd = dataRows;

        // Rows that fit: on a 128 px screen, (128-8-2-40)/14 - 1 = 4.
        int maxVisible = ((screenHeight - 8) - 2 - 40) / 14 - 1;
        if (rankEnd > maxVisible) rankEnd = maxVisible;

        // Width is at least 100 px, widened to the longest label, unit and value text plus 4 px,
        // with 4 px more when some rows are hidden.
        rankWidth = 100;
        for (int i = 0; i < names.length; i++)
        {
            String line = names[i] + units[i] + columnNames[i];
            int textWidth = font.stringWidth(line) + 4;
            if (maxVisible < rowLabels.length) textWidth += 4;
            if (rankWidth < textWidth) rankWidth = textWidth;
        }
        boolean running = true;
        int key;
        while (running)
        {
            tick++;

            switch (key = pollKey())
            {
                case -8:
                case -7:
                running = false;
                if (choiceCount > 0)
                {
                    modeFlags[2] = false;
                    return key;
                }
                // Without choices, back returns its key code and confirm returns 0, so callers can
                // tell the two apart.
                result = key;
                break;
                case -6:
                case -5:
                result = 0;
                running = false;
                if (choiceCount > 0)
                {
                    modeFlags[2] = false;
                    return key;
                }
                break;
                case -4:
                case Canvas.KEY_NUM6:
                if (choiceCount > 0)
                {
                    modeFlags[2] = false;
                    return key;
                }
                break;
                case -3:
                case Canvas.KEY_NUM4:
                if (choiceCount > 0)
                {
                    modeFlags[2] = false;
                    return key;
                }
                break;
                case -2:
                case Canvas.KEY_NUM8:
                // -2 and key 8 scroll the window down by one row while rows remain below it; -1
                // and key 2 scroll back up.
                if (rankEnd < rowLabels.length)
                {
                    scrollTop++;
                    rankEnd++;
                }
                break;
                case -1:
                case Canvas.KEY_NUM2:
                if (scrollTop > 0)
                {
                    scrollTop--;
                    rankEnd--;
                }
                break;
            }
            if (running)
            {
                engine.dirty = 127;
                refresh();
                sleep(50);
            }
        }
        rowLabels = null;
        rowUnits = null;
        rowValues = null;
        modeFlags[2] = false;
        return result;
    }

    protected final int runRankingSimple(String title, String[] names, String[] values)
    {
        // Units are empty strings, so only the labels and values are shown.
        String[] columnNames = new String[names.length];
        for (int i = 0; i < columnNames.length; i++)
            columnNames[i] = "";
        return runRanking(title, names, columnNames, values, 0);
    }

    private int runRankingDefault(String title, String[] names, String[] units, String[] columnNames)
    {
        return runRanking(title, names, units, columnNames, 0);
    }

    /**
     * Sleep using Thread.sleep() to control frame rate.
     * @param ms Milliseconds to sleep
     */
    final void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Wrap text to a maximum pixel width.
     * Breaks lines at \n and at the character that would exceed the width.
     * @param text Input text to wrap
     * @param maxWidth Maximum width in pixels
     * @return Array of wrapped lines
     */
    private String[] wrapText(String text, int maxWidth)
    {
        // Lines are filled one character at a time, and the whole line is measured each time: with
        // 6 px characters and a 20 px limit, abcd becomes abc and d. Each newline ends a line, so
        // blank lines inside the text are kept, but a trailing newline adds no empty line.
        Vector result = new Vector();
        String line = "";
        int i, length = text.length();
        for (i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                // terminate current line at newline character
                result.addElement(line);
                line = "";
            }
            else
            {
                // check if adding this character would exceed max width
                String newLine = line + c;
                if (font.stringWidth(newLine) > maxWidth)
                {
                    // line would be too long - break here
                    result.addElement(line);
                    line = "" + c;
                }
                else
                {
                    line = newLine;
                }
            }
        }
        // add the final line if non-empty
        if (line.length() > 0) result.addElement(line);
        String[] lines = new String[result.size()];
        for (i = 0; i < result.size(); i++)
        {
            lines[i] = (String) result.elementAt(i);
        }
        result.removeAllElements();
        return lines;
    }

    /**
     * Split a string by the specified separator character.
     * Stops splitting when the separator is the first character left.
     * @param text Input string
     * @param separator Separator character
     * @return Array of substrings
     */
    static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int index; // separator position for each chunk
        // The loop stops at the first separator found at position 0, so the rest of the text,
        // separator included, becomes the last element: a,b,,c split on comma gives a, b and ,c.
        while ((index = text.indexOf(separator)) > 0)
        {
            parts.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }
        parts.addElement(text);
        String[] array = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++)
        {
            array[i] = (String) parts.elementAt(i);
        }
        parts.removeAllElements();
        return array;
    }

    static String[] splitLines(String s)
    {
        Vector results = new Vector();
        int nl;
        // Follows the same rule as split, with newline as the separator.
        while ((nl = s.indexOf('\n')) > 0)
        {
            results.addElement(s.substring(0, nl));
            s = s.substring(nl + 1);
        }
        results.addElement(s);
        String[] out = new String[results.size()];
        for (int i = 0; i < results.size(); i++)
            out[i] = (String) results.elementAt(i);
        results.removeAllElements();
        return out;
    }

    /**
     * Stop a player safely.
     * @param player Player to stop
     */
    private static void stopPlayer(Player player)
    {
        try
        {
            player.stop();
        }
        catch (MediaException ex)
        {
        }
    }

    /**
     * Updates the music state and repaints the screen at once.
     */
    final void refresh()
    {
        // The player is checked on every redraw, so a change to engine.musicOn takes effect at the
        // next refresh. serviceRepaints finishes paint before returning, so each modal loop's
        // state is on screen before it sleeps.
        startPlayer(midiPlayer);
        repaint();
        serviceRepaints();
    }

    /**
     * Reads or writes one field of a record in a loaded record set.
     * The layout entry gives the kind (0 = text), the slot, the bit offset and the bit width.
     * @param write true stores value (or text[0]); false returns the value (or fills text[0])
     */
    static int readField(Vector list, int fieldIndex, int subIndex, int value, String[] text, boolean write)
    {
        // Record r's text array is at element 2r+2 and its int array at 2r+3, as laid out by
        // loadRecords; a record or layout index beyond the set returns 0.
        int recordIndex = fieldIndex * 2 + 2;
        if (recordIndex + 1 >= list.size()) return 0;
        int[] layout = (int[]) (list.elementAt(1));
        if (subIndex >= layout.length) return 0;
        // The layout entry's bytes, from low to high, are: kind, slot, bit shift and bit width.
        int entry = layout[subIndex];
        int slot = (entry >> 8) & 255;
        int shift = (entry >> 16) & 255;
        int bits = (entry >> 24) & 255;
        if ((entry & 255) == 0)
        {
            // text field
            if (text != null)
            {
                if (write)
                    ((String[]) list.elementAt(recordIndex))[slot] = text[0];
                else
                    text[0] = ((String[]) list.elementAt(recordIndex))[slot];
            }
        }
        else
        {
            int[] pageData = (int[]) list.elementAt(recordIndex + 1);
            if (!write)
            {
                // Example read: shift 4, width 3 and slot value 0xB5 give 0xB5 >> 4 = 11, which
                // masked with 7 gives 3.
                int data = pageData[slot] >> shift;
                if (bits < 32) data &= (1 << bits) - 1;
                return data;
            }
            if (bits >= 32)
            {
                pageData[slot] = value;
            }
            else
            {
                // Example write: value 5 with shift 4 and width 3 clears bits 4-6 of 0xB5 to get
                // 0x85, then ORs in 0x50 to give 0xD5. Only the low width bits of value are kept.
                int mask = (1 << bits) - 1;
                int writeValue = value & mask;
                pageData[slot] &= ~(mask << shift);
                pageData[slot] = pageData[slot] | writeValue << shift;
            }
        }
        // Writes and text reads return 0; a text read delivers its result through text[0].
        return 0;
    }

    /** Returns the digit of a number key, or -1. */
    private static int digitIndex(int key)
    {
        // A key's position in this array is its digit.
        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
                Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        for (int i = 0; i < keys.length; i++)
        {
            if (key == keys[i])
            {
                return i;
            }
        }
        return -1;
    }
}
