/*
 * Stores the parsed entries as parallel arrays of labels and addresses, plus a key buffer.
 * pressKey ORs raw key bits in, flush applies them once, and paint draws the result. showMessage
 * activates the list only after loadData has produced entries, while show resets it to closed.
 * Opening an entry hands its address to platformRequest and quits the app when that call returns
 * true. paint draws with fonts[0], so setItems must run before painting.
 */
package unnamed;

import java.util.Vector;

// The "more games" screen: a list of games from /moregames; fire hands the chosen game's address
// to the phone. /moregames is ASCII text, one game a line: <name><TAB><address>; blank lines and
// lines starting with '#' are skipped.
public final class MoreGamesList {
    // raw key bits (GameCanvas.keyToMask): arrows, fire, soft keys, digits 2, 5, 8
    private static final int KEYS_UP = 1 | 512;
    private static final int KEYS_DOWN = 2 | 32768;
    private static final int KEYS_OPEN = 16 | 4096 | 64;
    private static final int KEYS_CLOSE = 32;

    /**
     * y of the first row, spacing between rows, and height of the bottom bar.
     */
    private static final int TOP = 16;
    private static final int ROW = 12;
    private static final int BAR = 10;

    private int width;
    private int height;
    private Object[] fonts;
    private byte[] data;
    private CompactString[] names;
    private String[] addresses;
    private int selected;
    private int first;
    private boolean active;
    /**
     * Key bits gathered since the last flush; several presses in one frame merge into a single
     * mask.
     */
    private int pendingKeys;

    public MoreGamesList(int width, int height) {
        this.width = width;
        this.height = height;
        names = new CompactString[0];
        addresses = new String[0];
    }

    // reset to a closed list laid out for a screen `arg` pixels wide
    public final void show(int arg) {
        width = arg;
        active = false;
        selected = 0;
        first = 0;
        pendingKeys = 0;
    }

    /**
     * origin is not used; with no entries the list stays closed.
     */
    public final void showMessage(String origin) {
        if (names.length == 0) {
            return;
        }
        active = true;
        selected = 0;
        first = 0;
        pendingKeys = 0;
    }

    // applies the keys pressed since the last frame
    public final void flush() {
        int keys = pendingKeys;
        pendingKeys = 0;
        if (!active || keys == 0) {
            return;
        }
        // Close wins over any other bit in the same mask.
        if ((keys & KEYS_CLOSE) != 0) {
            active = false;
            return;
        }
        int count = names.length;
        if ((keys & KEYS_UP) != 0) {
            // Wraps around; with 5 entries, up from 0 gives (0 + 4) % 5 = 4.
            selected = (selected + count - 1) % count;
        } else if ((keys & KEYS_DOWN) != 0) {
            selected = (selected + 1) % count;
        } else if ((keys & KEYS_OPEN) != 0) {
            open(addresses[selected]);
        }
        // Keeps the selection visible. With height 149 there are (149 - 10 - 16) / 12 = 10 rows,
        // so selecting entry 12 while first is 0 moves first to 3.
        int rows = visibleRows();
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
    }

    private void open(String address) {
        try {
            // true: the phone fetches the address only once the MIDlet has exited
            if (Bootstrap.midlet.platformRequest(address)) {
                active = false;
                GameCore.quitApp();
            }
        } catch (Exception ex) {
        }
    }

    public final boolean isActive() {
        return active;
    }

    private int visibleRows() {
        return (height - BAR - TOP) / ROW;
    }

    public final void paint(Painter painter) {
        GameCore core = GameCore.getInstance();
        // Title strip 13 px tall at the top, bar of BAR px at the bottom.
        BaseState.drawBackdrop(painter, 77);
        Renderer.setPaletteIndex(painter, 69);
        painter.fillRect(0, 0, width, 13);
        painter.fillRect(0, height - BAR, width, BAR);
        Bootstrap.useFont(fonts[0]);
        Bootstrap.drawElement(core.getText(23), width >> 1, 3, 17);
        int rows = visibleRows();
        int y = TOP;
        for (int i = first; i < names.length && i < first + rows; i++) {
            if (i == selected) {
                Renderer.setPaletteIndex(painter, 5);
                painter.fillRect(4, y, width - 8, ROW - 1);
            }
            Bootstrap.drawElement(names[i], width >> 1, y + 2, 17);
            y += ROW;
        }
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, placing the two texts in the bar's corners.
        Bootstrap.drawElement(core.getText(11), 2, height - BAR + 1, 20);
        Bootstrap.drawElement(core.getText(13), width - 2, height - BAR + 1, 24);
    }

    public final void setItems(Object[] fonts) {
        this.fonts = fonts;
    }

    public final byte byteAt(int index) {
        return data[index];
    }

    public final void loadData(byte[] bytes) {
        data = bytes;
        Vector nameList = new Vector();
        Vector addressList = new Vector();
        // A null array parses as empty and leaves no entries.
        int length = bytes == null ? 0 : bytes.length;
        int pos = 0;
        while (pos < length) {
            int end = pos;
            while (end < length && bytes[end] != 10) {
                end++;
            }
            // Each byte maps to the char of the same value; trim also drops a trailing CR.
            String line = text(bytes, pos, end).trim();
            int tab = line.indexOf('\t');
            // tab > 0 requires a non-empty name before the tab; blank lines have no tab and are
            // skipped.
            if (tab > 0 && line.charAt(0) != '#') {
                String name = line.substring(0, tab).trim();
                String address = line.substring(tab + 1).trim();
                if (name.length() > 0 && address.length() > 0) {
                    CompactString label = new CompactString(name.length());
                    label.append(name);
                    nameList.addElement(label);
                    addressList.addElement(address);
                }
            }
            pos = end + 1;
        }
        // Same index in both arrays, so a row's label and address stay paired.
        names = new CompactString[nameList.size()];
        addresses = new String[names.length];
        nameList.copyInto(names);
        addressList.copyInto(addresses);
    }

    private static String text(byte[] bytes, int from, int to) {
        StringBuffer buffer = new StringBuffer(to - from);
        for (int i = from; i < to; i++) {
            buffer.append((char) (bytes[i] & 255));
        }
        return buffer.toString();
    }

    public final boolean hasFocus() {
        return names.length > 0;
    }

    public final void pressKey(int key) {
        pendingKeys |= key;
    }
}
