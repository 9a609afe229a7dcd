/*
 * Tests `CompactString` formatting, escapes, number appends and the immutability of pack texts.
 * Also tests word wrapping with `Bootstrap.layoutText` and `Bootstrap.measureText`, and the
 * single-language header. The wrap layout is read back through `lines`, which turns the line table
 * into text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextRulesTest extends Phone {
    /**
     * `state[0]` holds the line count, and line n starts at `state[2n-1]` with length `state[2n]`.
     * Lines are joined with '|', so "ab cd ef" laid out as (0,5),(6,2) gives "ab cd|ef|".
     */
    static String lines(CompactString text, short[] state) {
        StringBuffer out = new StringBuffer();
        for (int line = 1; line <= state[0]; line++) {
            for (int i = 0; i < state[2 * line]; i++) {
                out.append(text.charAt(state[2 * line - 1] + i));
            }
            out.append('|');
        }
        return out.toString();
    }

    @Test
    public void compactStringFormatsArgumentsEscapesMixesEncodingsAndKeepsImmutableTextsUnchanged() throws Exception {
        GameCore core = startPaused();
        CompactString buffer = new CompactString(40);
        // In the source, `\\0` is a backslash-zero placeholder and `\\\\` an escaped backslash.
        // `concat` fills the placeholder with "$12" and leaves a single backslash.
        buffer.append("Pay \\0 now, \\\\ kept");
        assertEquals("two-byte text with a one-byte argument", "Pay $12 now, \\ kept", buffer.concat("$12").toString());
        // Empties the buffer for reuse before the number appends.
        buffer.setLength(0);
        buffer.append(-305).append(" and ").append(0);
        assertEquals("-305 and 0", buffer.toString());

        CompactString label = core.getText(11);
        // Edits on a text from a pack leave the stored text "Back" as it was.
        label.setLength(1);
        label.setCharAt(0, 'X');
        assertEquals("a text of a pack is immutable", "Back", label.toString());

        core.nextStringBuffer();
        core.appendMoney(-250);
        core.appendString(" at ");
        // 20 * 60 + 5 = 1205 minutes, shown as 20:05.
        core.appendTime(20 * 60 + 5);
        assertEquals("-$250 at 20:05", field(core, "activeText").toString());
    }

    @Test
    public void wordWrapBreaksAtSpacesAndLineBreaksAndSplitsAWordLongerThanTheLine() throws Exception {
        startPaused();
        CompactString text = new CompactString(60);
        text.append("ab cd ef\ngh ABCDEFGHIJKLMNOP");
        CompactString part = new CompactString(10);
        part.append("ab cd");
        // The width is exactly that of "ab cd", so the first line fits only those five characters.
        int width = Bootstrap.measureText(part);
        assertEquals("a part of a text measures as that text", width, Bootstrap.measureText(text, 0, 5));
        short[] state = new short[255];
        Bootstrap.layoutText(text, state, width, (short) 124);
        String[] lines = lines(text, state).split("\\|");
        assertEquals("ab cd", lines[0]);
        assertEquals("ef", lines[1]);
        assertEquals("gh", lines[2]);
        StringBuffer word = new StringBuffer();
        for (int line = 4; line <= state[0]; line++) {
            // the advance of a line's last letter holds one blank column, which may pass the width
            assertTrue(Bootstrap.measureText(text, state[2 * line - 1], state[2 * line]) - 1 <= width);
            word.append(lines[line - 1]);
        }
        assertTrue("the long word takes several lines", state[0] > 4);
        // The pieces joined again give back the whole word, so splitting loses no letter.
        assertEquals("ABCDEFGHIJKLMNOP", word.toString());
    }

    @Test
    public void theHeaderListsItsLanguagesAndNoChoiceShowsTheList() throws Exception {
        GameCore core = startPaused();
        assertEquals(1, core.getLanguageCount());
        assertEquals("English", core.getText(0).toString());
        assertEquals("en/", Bootstrap.languagePath(0));
        // Both -1 and index 1, past the only language, map to -1.
        assertEquals(-1, Bootstrap.languageIndex(-1));
        assertEquals(-1, Bootstrap.languageIndex(1));
        assertEquals(0, Bootstrap.languageIndex(0));
    }
}
