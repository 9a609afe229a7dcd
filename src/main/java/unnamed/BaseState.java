/*
 * Base class for scenes: subclasses implement the abstract lifecycle hooks, and this class
 * supplies shared drawing and input helpers for a 128-pixel-wide screen. It keeps two pieces of
 * state. The first is a popup (options, help or about), which saves the current soft-key commands
 * when it opens and puts them back when it closes. The second is a scrolling message box, sized
 * from the line count GameCore returns when it lays the text out. Every key test goes through
 * isKeyPressed, which clears the matched key bits or resets soft-key mode in GameCore before
 * reporting a hit. The draw helpers fill and outline rectangles, so they paint over whatever was
 * drawn before them.
 */
package unnamed;

public abstract class BaseState {
    protected GameCore core;

    // key bits (GameCore.keyToBit): fire and 5, up and 2, down and 8
    private static final int KEYS_FIRE = 4128;
    private static final int KEYS_UP = 8196;
    private static final int KEYS_DOWN = 16640;
    // soft commands
    private static final int CMD_BACK = 4;
    private static final int CMD_SELECT = 16;

    // message box: text wraps at 102 px (GameCore.layoutPair), centred on (64, 64), at most
    // 72 px of text so that it stays inside the world area (0..105)
    private static final int BOX_TEXT = 102;
    /**
     * Full box width once open; x = 64 - 58 = 6, so the open box spans x 6..121.
     */
    private static final int BOX_WIDTH = 116;
    /**
     * With a 9 px line height this allows 72 / 9 = 8 rows; longer messages scroll.
     */
    private static final int BOX_TEXT_HEIGHT = 72;
    private static final int BOX_CENTRE = 64;
    /**
     * Matches the >> 9 in drawMessageBox (2^9 = 512), so changing one means changing the other.
     */
    private static final int BOX_OPEN_MS = 512;

    // popup panel above the soft-key bar
    private static final int POPUP_X = 4;
    private static final int POPUP_Y = 4;
    private static final int POPUP_W = 120;
    /**
     * Help and about panel height; with a 9 px line the body holds (131 - 20 - 4) / 9 = 11 rows.
     */
    private static final int POPUP_H = 131;
    private static final int POPUP_TEXT = 104;
    /**
     * Offset from the panel top to the first body row, which leaves room for the 11 px title
     * strip.
     */
    private static final int POPUP_BODY = 20;
    private static final int HELP_TEXT = 40;
    private static final int ABOUT_TEXT = 39;

    // menus (drawMenu) and item lists (drawItemList)
    private static final int MENU_ROW = 10;
    private static final int LIST_TOP = 13;
    private static final int LIST_ROW = 9;

    private static final int LOADING_TEXT = 4;

    // order in which the rows of each 8-row band darken (drawFade)
    private static final int[] FADE_RANK = {0, 4, 2, 6, 1, 5, 3, 7};

    /**
     * -1 while no popup is open; otherwise the kind passed to openPopup.
     */
    private int popupKind = -1;
    /**
     * Highlighted options row, 0 or 1.
     */
    private int popupItem;
    /**
     * First help/about line shown; kept within 0..popupLines - popupRows.
     */
    private int popupFirst;
    private int popupLines;
    private int popupRows;
    /**
     * Soft-key commands in force before the popup opened; openPopup(-1) restores them.
     */
    private int savedSoftLeft;
    private int savedSoftRight;

    /**
     * Line count of the last laid-out message, the rows the box shows, and the first line shown.
     */
    private int messageLines;
    private int messageRows;
    private int messageFirst;

    protected BaseState(GameCore core) {
        this.core = core;
    }

    public abstract void start(int arg);

    public abstract void update(int delta);

    public abstract void handleKey(int keys, int command);

    public abstract void render(Painter painter);

    public abstract void onExit();

    public abstract void pause();

    public abstract boolean isGameScene();

    /**
     * A mask of 0 turns off that half of the test. Key bits are checked before commands, and only
     * the matching side is cleared or reset.
     */
    protected final boolean isKeyPressed(int keys, int command, int keyMask, int commandMask) {
        if ((keys & keyMask) != 0) {
            core.clearKeys(keyMask);
            return true;
        }
        if ((command & commandMask) != 0) {
            core.resetSoftKeyMode();
            return true;
        }
        return false;
    }

    protected final boolean isPopupOpen() {
        return popupKind >= 0;
    }

    // 0 options, 1 help, 2 about, -1 close
    protected final void openPopup(int kind) {
        // Closing when nothing is open does nothing, so the saved soft keys are never restored
        // twice.
        if (kind < 0) {
            if (popupKind >= 0) {
                popupKind = -1;
                core.setSoftKeys(savedSoftLeft, savedSoftRight);
            }
            return;
        }
        // Saved only when no popup is open, so moving from one popup to another still restores the
        // keys from before the first one.
        if (popupKind < 0) {
            savedSoftLeft = core.getSoftLeft();
            savedSoftRight = core.getSoftRight();
        }
        popupKind = kind;
        popupItem = 0;
        popupFirst = 0;
        // Options gets back and select; help and about only get back, and their text is laid out
        // now so it can scroll.
        if (kind == 0) {
            core.setSoftKeys(CMD_BACK, CMD_SELECT);
        } else {
            popupLines = core.layoutText(kind == 1 ? HELP_TEXT : ABOUT_TEXT, 0, POPUP_TEXT);
            popupRows = (POPUP_H - POPUP_BODY - 4) / Bootstrap.getLineHeight();
            core.setSoftKeys(CMD_BACK, 0);
        }
    }

    protected final void handlePopupKeys(int keys, int command) {
        // Back is checked first, so it closes any popup even when other keys arrive in the same
        // event.
        if (isKeyPressed(keys, command, 0, CMD_BACK)) {
            openPopup(-1);
            return;
        }
        if (popupKind == 0) {
            if (isKeyPressed(keys, command, KEYS_FIRE, CMD_SELECT)) {
                if (popupItem == 0) {
                    core.toggleSound();
                } else {
                    core.toggleVibration();
                }
            } else if (isKeyPressed(keys, command, KEYS_UP | KEYS_DOWN, 0)) {
                // With two items, up and down both flip 0 and 1, which wraps in either direction.
                popupItem = 1 - popupItem;
            }
            return;
        }
        // Highest first line that still fills the panel; 0 when the text fits, so scrolling down
        // stays at 0.
        int last = Math.max(0, popupLines - popupRows);
        if (isKeyPressed(keys, command, KEYS_UP, 0)) {
            popupFirst = Math.max(0, popupFirst - 1);
        } else if (isKeyPressed(keys, command, KEYS_DOWN, 0)) {
            popupFirst = Math.min(last, popupFirst + 1);
        }
    }

    protected final void drawPopup(Painter painter) {
        if (popupKind < 0) {
            return;
        }
        int right = POPUP_X + POPUP_W;
        if (popupKind == 0) {
            // The options panel is 46 px tall with title id 20; its rows sit 12 px apart at y 24
            // and 36.
            drawPanel(painter, POPUP_X, POPUP_Y, POPUP_W, POPUP_BODY + 26, 20);
            for (int i = 0; i < 2; i++) {
                int y = POPUP_Y + POPUP_BODY + i * 12;
                if (i == popupItem) {
                    Renderer.setPaletteIndex(painter, 5);
                    painter.fillRect(POPUP_X + 2, y - 1, POPUP_W - 4, 11);
                }
                // Anchor 20 is TOP|LEFT for the labels (ids 34, 35); anchor 24 is TOP|RIGHT for
                // each value, which optionLabel picks by option.
                core.drawTextId(34 + i, POPUP_X + 5, y + 1, 20);
                core.drawTextId(core.optionLabel(34 + i), right - 5, y + 1, 24);
            }
            return;
        }
        // Help uses title id 21 and about uses 22.
        drawPanel(painter, POPUP_X, POPUP_Y, POPUP_W, POPUP_H, 20 + popupKind);
        core.drawTextRange(64, POPUP_Y + POPUP_BODY, popupFirst, popupRows);
        drawScrollMarks(painter, right - 6, POPUP_Y + POPUP_BODY - 2, POPUP_Y + POPUP_H - 4,
                popupFirst > 0, popupFirst + popupRows < popupLines);
    }

    protected final void openText(int id) {
        setMessage(core.layoutText(id, 0, BOX_TEXT));
    }

    protected final void openTextWith(int first, int second) {
        setMessage(core.layoutPair(first, second, 0));
    }

    protected final void pushMessage(CompactString text) {
        setMessage(core.layoutElement(text, 0, BOX_TEXT));
    }

    // lines: what GameCore just laid out (its font is the current one, so its line height counts)
    private void setMessage(int lines) {
        messageLines = lines;
        messageRows = Math.max(1, Math.min(lines, BOX_TEXT_HEIGHT / Bootstrap.getLineHeight()));
        messageFirst = 0;
    }

    protected final void scrollMessage(int keys) {
        // Nothing scrolls when every line fits.
        if (messageLines <= messageRows) {
            return;
        }
        // The command is passed as 0, so only the up and down key bits move the text.
        if (isKeyPressed(keys, 0, KEYS_UP, 0)) {
            messageFirst = Math.max(0, messageFirst - 1);
        } else if (isKeyPressed(keys, 0, KEYS_DOWN, 0)) {
            messageFirst = Math.min(messageLines - messageRows, messageFirst + 1);
        }
    }

    // the box grows from its centre over the first 512 ms (timer), then shows its text
    protected final void drawMessageBox(Painter painter, int timer) {
        int rows = messageRows;
        int fullHeight = rows * Bootstrap.getLineHeight() + 8;
        // Clamps the timer so negative values draw the smallest box and values past 512 ms draw
        // the full box.
        int t = Math.max(0, Math.min(timer, BOX_OPEN_MS));
        // At t = 256: w = 16 + (100 * 256 >> 9) = 66, and x = 64 - 33 = 31. For 3 rows of 9 px,
        // fullHeight = 35 and h = 4 + (31 * 256 >> 9) = 19.
        int w = 16 + ((BOX_WIDTH - 16) * t >> 9);
        int h = 4 + ((fullHeight - 4) * t >> 9);
        int x = 64 - (w >> 1);
        int y = BOX_CENTRE - (h >> 1);
        Renderer.setPaletteIndex(painter, 83);
        painter.fillRect(x, y, w, h);
        Renderer.setPaletteIndex(painter, 76);
        painter.drawRect(x, y, w - 1, h - 1);
        // Text and scroll marks appear only once the box is fully open.
        if (timer < BOX_OPEN_MS) {
            return;
        }
        core.drawTextRange(64, y + 4, messageFirst, rows);
        drawScrollMarks(painter, x + w - 6, y + 1, y + h - 2,
                messageFirst > 0, messageFirst + rows < messageLines);
    }

    // list: [0] count, [1] title (-1 none), [2] selected, [3] first shown, [4] rows shown (-1 all), [5..] text ids
    protected final void drawMenu(Painter painter, short[] list) {
        // The panel is centred in 139 px. Example with a title and 3 rows: height = 12 + 30 + 4 =
        // 46, top = (139 - 46) >> 1 = 46, x = 12.
        int count = list[0];
        int first = list[3];
        int rows = list[4] == -1 ? count : list[4];
        int titleHeight = list[1] != -1 ? 12 : 0;
        int width = 104;
        int height = titleHeight + rows * MENU_ROW + 4;
        int x = 64 - (width >> 1);
        int top = (139 - height) >> 1;
        drawPanel(painter, x, top, width, height, list[1]);
        int y = top + titleHeight + 2;
        // Stops at count even when the rows shown exceed the items left below first.
        for (int r = 0; r < rows && first + r < count; r++) {
            if (first + r == list[2]) {
                Renderer.setPaletteIndex(painter, 5);
                painter.fillRect(x + 1, y, width - 2, MENU_ROW);
            }
            // Anchor 17 is HCENTER|TOP, so each item is centred on x 64.
            core.drawTextId(list[5 + first + r], 64, y + 1, 17);
            y += MENU_ROW;
        }
        // Up mark when items sit above first; down mark when items remain past the rows shown.
        drawScrollMarks(painter, x + width - 8, top + titleHeight + 2, top + height - 3,
                first > 0, first + rows < count);
    }

    // SceneGame's lists from the top of the screen: title strip, then rows 9 px apart whose text
    // starts at y 14 (SceneGame draws prices and counts there); mode 0 centres the items, mode 1
    // puts them on the left to leave the right for those numbers
    protected final void drawItemList(Painter painter, short[] list, int x, int width, int mode) {
        int count = list[0];
        int first = list[3];
        int rows = list[4] == -1 ? count : list[4];
        // Example: 4 rows give 13 + 36 + 2 = 51 px from y 0.
        int height = LIST_TOP + rows * LIST_ROW + 2;
        drawPanel(painter, x, 0, width, height, list[1]);
        int y = LIST_TOP;
        for (int r = 0; r < rows && first + r < count; r++) {
            if (first + r == list[2]) {
                Renderer.setPaletteIndex(painter, 5);
                painter.fillRect(x + 1, y, width - 2, LIST_ROW);
            }
            short id = list[5 + first + r];
            if (mode == 0) {
                core.drawTextId(id, x + (width >> 1), y + 1, 17);
            } else {
                core.drawTextId(id, x + 3, y + 1, 20);
            }
            y += LIST_ROW;
        }
        // The marks sit at the left of the title strip, between y 2 and 10.
        drawScrollMarks(painter, x + 3, 2, 10, first > 0, first + rows < count);
    }

    // darkens the world area (0..105) by level / 65536 with rows of palette colour 0
    protected final void drawFade(Painter painter, int level) {
        // Rounds level * 8 / 65536 to a row count 0..8. Level 32768 gives (262144 + 32768) >> 16 =
        // 4; level 65536 gives 8, which fills every row.
        int rows = (Math.max(0, Math.min(level, 65536)) * 8 + 32768) >> 16;
        if (rows == 0) {
            return;
        }
        Renderer.setPaletteIndex(painter, 0);
        for (int y = 0; y < 106; y++) {
            if (FADE_RANK[y & 7] < rows) {
                painter.fillRect(0, y, 128, 1);
            }
        }
    }

    protected final void drawBackdropScreen(Painter painter) {
        drawBackdrop(painter, 77);
        core.drawTextId(LOADING_TEXT, 64, 70, 17);
    }

    /**
     * Static, so screens that are not scenes, such as MoreGamesList, can also use it; it fills the
     * whole 128x149 screen.
     */
    public static void drawBackdrop(Painter painter, int color) {
        Renderer.setPaletteIndex(painter, color);
        painter.fillRect(0, 0, 128, 149);
    }

    // light panel with a dark outline and, when title is not -1, a title strip
    private void drawPanel(Painter painter, int x, int y, int width, int height, int title) {
        Renderer.setPaletteIndex(painter, 83);
        painter.fillRect(x, y, width, height);
        Renderer.setPaletteIndex(painter, 76);
        painter.drawRect(x, y, width - 1, height - 1);
        if (title != -1) {
            Renderer.setPaletteIndex(painter, 69);
            painter.fillRect(x + 1, y + 1, width - 2, 11);
            core.drawTextId(title, x + (width >> 1), y + 2, 17);
        }
    }

    // small up/down triangles at x..x+4 when there is more above (top) or below (bottom)
    private static void drawScrollMarks(Painter painter, int x, int top, int bottom, boolean up, boolean down) {
        if (!up && !down) {
            return;
        }
        Renderer.setPaletteIndex(painter, 76);
        if (up) {
            painter.fillTriangle(x, top + 3, x + 4, top + 3, x + 2, top + 1);
        }
        if (down) {
            painter.fillTriangle(x, bottom - 3, x + 4, bottom - 3, x + 2, bottom - 1);
        }
    }
}
