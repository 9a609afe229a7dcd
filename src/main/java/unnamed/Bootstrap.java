package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bootstrap {
    public static SDKMIDlet midlet;

    private static final byte[] EMPTY = new byte[0];

    // the painter of the frame being drawn (text is drawn through it)
    private static Painter painter;

    // the header /hdr: its bytes hold the language names (ids 0..3)
    private static byte[] header;
    private static String[] languagePrefix;
    private static int[] nameStart;
    private static int[] nameLength;
    private static int languageCount;
    private static int language;

    // the texts of the loaded packs, by id: the pack's bytes, where the text starts, its length
    private static byte[][] textData;
    private static int[] textStart;
    private static short[] textLength;

    // 2 while the front end runs (setMode), see releaseHeader
    private static int mode;

    // the current font (useFont)
    private static FontSet font;

    // A bitmap font: glyph sheet plus metrics, see createFontSet.
    private static final class FontSet {
        ImageHolder sheet;
        byte[] metrics;
        int cellHeight;
        int lineHeight;
        int above;
        int capHeight;
        int first;
        int count;
        int fallback;
    }

    public static void init(SDKMIDlet owner) {
        midlet = owner;
    }

    public static Painter createPainter() {
        return new Painter();
    }

    /**
     * Must run before any text is drawn in a frame, because drawRange reads this painter. The clip
     * starts as the full 128 x 149 screen.
     */
    public static void beginPaint(Painter p) {
        painter = p;
        p.setClipRect(0, 0, 128, 149);
    }

    // /hdr: one language a line, "<path prefix><TAB><name>", at most 4 (their names are ids 0..3).
    public static int parseHeader(byte[] bytes) {
        header = bytes;
        languagePrefix = new String[4];
        nameStart = new int[4];
        nameLength = new int[4];
        languageCount = 0;
        int pos = 0;
        // Lines end at LF, and a CR before it is dropped. A line with no tab, or with nothing
        // before the tab, is skipped and takes no id. Lines after the fourth language are ignored.
        while (pos < bytes.length && languageCount < 4) {
            int end = pos;
            while (end < bytes.length && bytes[end] != 10) {
                end++;
            }
            int lineEnd = end;
            if (lineEnd > pos && bytes[lineEnd - 1] == 13) {
                lineEnd--;
            }
            int tab = pos;
            while (tab < lineEnd && bytes[tab] != 9) {
                tab++;
            }
            if (tab > pos && tab < lineEnd) {
                // The prefix goes through String's default byte decoding. The name stays as
                // offsets into header, so header must be kept for createHeaderText.
                languagePrefix[languageCount] = new String(bytes, pos, tab - pos);
                nameStart[languageCount] = tab + 1;
                nameLength[languageCount] = lineEnd - tab - 1;
                languageCount++;
            }
            pos = end + 1;
        }
        return languageCount;
    }

    /**
     * Any stored value outside 0..languageCount - 1 gives -1.
     */
    public static int languageIndex(int stored) {
        if (stored < 0 || stored >= languageCount) {
            return -1;
        }
        return stored;
    }

    public static String languagePath(int index) {
        return languagePrefix[index];
    }

    public static void setLanguage(int index) {
        language = index;
        // Texts of any earlier language are dropped. The tables start with 300 slots and store
        // grows them. This must run before loadTextPack.
        textData = new byte[300][];
        textStart = new int[300];
        textLength = new short[300];
    }

    // Loads text pack n of the current language: "/<prefix>text<n>.txt", lines "<id><TAB><text>".
    public static void loadTextPack(int pack) {
        // E.g. prefix "p" and pack 2 give "/ptext2.txt". A missing resource reads as no bytes, so
        // that pack adds no texts.
        String path = new StringBuffer().append("/").append(languagePrefix[language])
                .append("text").append(pack).append(".txt").toString();
        byte[] data = readAll(Bootstrap.class.getResourceAsStream(path));
        int size = data.length;

        int pos = 0;
        while (pos < size) {
            int end = pos;
            while (end < size && data[end] != 10) {
                end++;
            }
            int lineEnd = end;
            if (lineEnd > pos && data[lineEnd - 1] == 13) {
                lineEnd--;
            }
            int id = 0;
            int i = pos;
            // The id is the run of leading decimal digits. A line with no digits, or without a tab
            // right after them, is skipped.
            while (i < lineEnd && data[i] >= 48 && data[i] <= 57) {
                id = id * 10 + data[i] - 48;
                i++;
            }
            if (i > pos && i < lineEnd && data[i] == 9) {
                // unescape "\n" in place; "\\" and "\0" stay for CompactString's format
                int start = i + 1;
                int out = start;
                // out never passes r, so the line can be rewritten in the buffer it is read from.
                // "\n" becomes byte 10 and "\\" is written back as two backslashes, so "\\n" is
                // not a newline. Any other backslash is kept.
                for (int r = start; r < lineEnd; r++) {
                    byte ch = data[r];
                    if (ch == 92 && r + 1 < lineEnd) {
                        if (data[r + 1] == 110) {
                            ch = 10;
                            r++;
                        } else if (data[r + 1] == 92) {
                            data[out++] = ch;
                            r++;
                        }
                    }
                    data[out++] = ch;
                }
                // Texts point into the pack's own buffer and nothing is copied. A later line with
                // the same id replaces the earlier one.
                store(id, data, start, out - start);
            }
            pos = end + 1;
        }
    }

    private static void store(int id, byte[] data, int start, int length) {
        // Grows to id + 50 slots and keeps every stored entry.
        if (id >= textData.length) {
            int size = id + 50;
            byte[][] data2 = new byte[size][];
            int[] start2 = new int[size];
            short[] length2 = new short[size];
            System.arraycopy(textData, 0, data2, 0, textData.length);
            System.arraycopy(textStart, 0, start2, 0, textStart.length);
            System.arraycopy(textLength, 0, length2, 0, textLength.length);
            textData = data2;
            textStart = start2;
            textLength = length2;
        }
        textData[id] = data;
        textStart[id] = start;
        textLength[id] = (short) length;
    }

    /**
     * Repoints the caller's CompactString at the bytes; no new object is made.
     */
    private static CompactString point(CompactString text, byte[] data, int start, int length) {
        text.data = data;
        text.offset = start;
        text.charCount = (short) length;
        text.encoding = 1;
        return text;
    }

    public static CompactString createText(int id, CompactString text) {
        // Before setLanguage, or for a negative or unknown id, the result is the empty text.
        if (textData == null || id < 0 || id >= textData.length || textData[id] == null) {
            return point(text, EMPTY, 0, 0);
        }
        return point(text, textData[id], textStart[id], textLength[id]);
    }

    // The source of ids 0..3: the header's bytes (null once releaseHeader dropped them).
    public static Object getHeader() {
        return header;
    }

    public static CompactString createHeaderText(Object source, int id, CompactString text) {
        // After releaseHeader, or for an id past the parsed languages, the result is empty.
        if (source == null || id < 0 || id >= languageCount) {
            return point(text, EMPTY, 0, 0);
        }
        return point(text, (byte[]) source, nameStart[id], nameLength[id]);
    }

    // One-byte texts are ISO-8859-1: a byte above 127 is the Unicode character of that number.
    public static short decodeChar(short ch) {
        // E.g. a byte stored as -23 comes back as 233.
        return (short) (ch & 255);
    }

    // A character that one byte cannot hold becomes '?'.
    public static short encodeChar(short ch) {
        if (ch < 0 || ch > 255) {
            return 63;
        }
        return ch;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    // The front end scene exits: the language names are shown only by its first-start list,
    // and the language is chosen by now, so the header's bytes are let go.
    public static void releaseHeader() {
        // Only the front end's mode lets the header go. The mode is reset either way, so a second
        // call keeps whatever header is loaded then.
        if (mode == 2) {
            header = null;
        }
        mode = 0;
    }

    // metrics: [0] cell height, [1] line height, [2] rows of the cell above the capitals, [3] cap height,
    // [4] first char, [5] char count, [6] fallback char, then per char 4 unsigned bytes:
    // sheet x, sheet y, width, advance. A line drawn at y has its capitals from y down.
    public static Object createFontSet(ImageHolder glyphs, byte[] metrics) {
        FontSet set = new FontSet();
        set.sheet = glyphs;
        set.metrics = metrics;
        // All header bytes are read unsigned, so values up to 255 count.
        set.cellHeight = metrics[0] & 255;
        set.lineHeight = metrics[1] & 255;
        set.above = metrics[2] & 255;
        set.capHeight = metrics[3] & 255;
        set.first = metrics[4] & 255;
        set.count = metrics[5] & 255;
        set.fallback = metrics[6] & 255;
        return set;
    }

    public static void useFont(Object fontSet) {
        font = (FontSet) fontSet;
    }

    // offset of char ch's 4 metric bytes in the current font
    private static int glyph(char ch) {
        int index = ch - font.first;
        if (index < 0 || index >= font.count) {
            // Characters outside first..first + count - 1 take the fallback's metrics, so the
            // fallback is expected to lie inside that range.
            index = font.fallback - font.first;
        }
        // Seven header bytes come first, then 4 per char. With first 32, 'A' (65) is index 33 and
        // starts at byte 139.
        return 7 + (index << 2);
    }

    public static int measureText(CompactString text) {
        if (text == null) {
            return 0;
        }
        return measureText(text, 0, text.length());
    }

    public static int measureText(CompactString text, int from, int count) {
        int width = 0;
        for (int i = from; i < from + count; i++) {
            // Sums advances (byte 3), not glyph widths, so the result is where the next character
            // would start.
            width += font.metrics[glyph(text.charAt(i)) + 3] & 255;
        }
        return width;
    }

    // Line height, and the rows of a line outside its capitals: half their difference (the cap
    // height) is the shift that centres a line vertically (GameCore.drawElement).
    public static int getLineHeight() {
        return font.lineHeight;
    }

    public static int getNonCapHeight() {
        return font.cellHeight - font.capHeight;
    }

    public static void drawElement(CompactString text, int x, int y, int anchor) {
        drawRange(text, 0, text.length(), x, y, anchor);
    }

    private static void drawRange(CompactString text, int from, int count, int x, int y, int anchor) {
        // With HCENTER or RIGHT, x moves left by half or all of the advance sum. Any other anchor
        // keeps x as the left edge.
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = measureText(text, from, count);
            x -= (anchor & Graphics.RIGHT) != 0 ? width : width >> 1;
        }
        // Moves y up by the rows above the capitals, so the caller's y is the top of the capitals.
        y -= font.above;

        Graphics g = painter.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        byte[] metrics = font.metrics;
        int height = font.cellHeight;

        for (int i = from; i < from + count; i++) {
            int m = glyph(text.charAt(i));
            int width = metrics[m + 2] & 255;
            // Glyphs of zero width, or wholly outside the horizontal clip, are not drawn but still
            // advance x.
            if (width > 0 && x < clipX + clipWidth && x + width > clipX) {
                // The clip is reset to the caller's before each glyph and then cut to its cell, so
                // only that cell of the sheet shows. It is restored after the loop.
                painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, width, height);
                // The sheet is shifted by the cell's sheet position so that the cell lands at x,
                // y.
                painter.drawImage(font.sheet, x - (metrics[m] & 255), y - (metrics[m + 1] & 255), Graphics.TOP | Graphics.LEFT);
            }
            x += metrics[m + 3] & 255;
        }
        painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    // Word wrap into lines no wider than width: state[0] = line count, line k (from 1) starts at
    // state[2k - 1] and has state[2k] chars. At most max lines (and what state holds).
    public static void layoutText(CompactString text, short[] state, int width, short max) {
        int limit = Math.min(max, (state.length - 1) >> 1);
        int length = text.length();
        int lines = 0;
        int start = 0;
        // Empty text gives 0 lines, and lines past limit are dropped. A trailing newline ends the
        // last line without adding an empty one.
        while (start < length && lines < limit) {
            int lineWidth = 0;
            int breakAt = -1;
            int end = start;
            int next = length;
            while (end < length) {
                char ch = text.charAt(end);
                if (ch == 10) {
                    next = end + 1;
                    break;
                }
                if (ch == ' ') {
                    breakAt = end;
                }
                lineWidth += font.metrics[glyph(ch) + 3] & 255;
                // The - 1 lets the last pixel column of an advance pass the width. end > start
                // puts at least one char on each line, so the loop always moves on.
                if (lineWidth - 1 > width && end > start) {
                    if (breakAt > start) {
                        // wrap at the last space; the space itself is dropped
                        end = breakAt;
                        next = breakAt + 1;
                    } else {
                        // a word longer than the line is broken
                        next = end;
                    }
                    break;
                }
                end++;
            }
            lines++;
            state[(lines << 1) - 1] = (short) start;
            state[lines << 1] = (short) (end - start);
            start = next;
        }
        state[0] = (short) lines;
    }

    public static void layoutRange(CompactString text, short[] state, int firstLine, int count, int x, int y, int anchor) {
        // Lines are numbered from 1, as layoutText stores them, and each is drawn one line height
        // below the last.
        for (int line = firstLine; line < firstLine + count; line++) {
            drawRange(text, state[(line << 1) - 1], state[line << 1], x, y, anchor);
            y += font.lineHeight;
        }
    }

    // the whole stream (what was read, if it fails midway; nothing for a missing resource)
    static byte[] readAll(InputStream in) {
        byte[] buffer = new byte[2048];
        int length = 0;
        if (in == null) {
            return new byte[0];
        }
        try {
            int read;
            // The buffer doubles as soon as it is full, so each read is offered room, e.g. 2048
            // then 4096. A read of 0 or -1 ends the loop.
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
        } catch (IOException ex) {
            // keep what was read
        }
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    public static ImageHolder loadImage(String path) throws IOException {
        ImageHolder holder = new ImageHolder();
        // Image.createImage throws IOException when the resource cannot be read.
        holder.image = Image.createImage(path);
        return holder;
    }
}
