/*
 * Tests core rules by calling into a paused MIDlet directly instead of pressing keys. Helpers
 * reach private key translation through reflection and read or write record 1 of a record store by
 * hand, so the settings and save loaders can be fed bad data. Each test starts the suite fresh;
 * the record tests then stop it and start it again without wiping the stores, so the loaders meet
 * the planted bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.SceneGame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CoreRulesTest extends Phone {
    /**
     * Chains the private static GameCanvas.keyToMask and GameCore.keyToBit (invoked on null),
     * turning a phone key code into the game's key bit.
     */
    static int gameBit(int keyCode) throws Exception {
        Method toMask = GameCanvas.class.getDeclaredMethod("keyToMask", int.class);
        Method toBit = GameCore.class.getDeclaredMethod("keyToBit", int.class);
        toMask.setAccessible(true);
        toBit.setAccessible(true);
        return ((Integer) toBit.invoke(null, toMask.invoke(null, keyCode))).intValue();
    }

    /**
     * Writes the bytes as record 1, adding it when the store is empty (the first record added gets
     * id 1) and overwriting it otherwise.
     */
    static void writeRecord(String name, byte[] bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
        } else {
            store.setRecord(1, bytes, 0, bytes.length);
        }
        store.closeRecordStore();
    }

    static byte[] readRecord(String name) throws Exception {
        // Opened without create, so a store that does not exist raises an exception instead of
        // being made empty.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void phoneKeyCodesBecomeTheGamesKeyBits() throws Exception {
        int[] codes = {UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, '0', '5', '9', STAR, POUND, -7};
        // Digit keys map to 1 << digit: '0' gives 1, '5' gives 32, '9' gives 512; key code -7 has
        // no bit and gives 0.
        int[] bits = {8192, 16384, 32768, 65536, 4096, 131072, 262144, 1, 32, 512, 2048, 1024, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key code " + codes[i], bits[i], gameBit(codes[i]));
        }
    }

    @Test
    public void softKeysHoldTheCommandsTheirLabelsShowUntilReleased() throws Exception {
        GameCore core = startPaused();
        // Labels the soft keys with commands 4 and 16; pressKey(32) plus one processInput pass
        // puts the left label's command in pendingCommand, and releasing clears it back to 0.
        core.setSoftKeys(4, 16);
        core.pressKey(32);
        core.processInput(0);
        assertEquals("the left soft key sends the left label's command", 4, ((Integer) field(core, "pendingCommand")).intValue());
        core.releaseKey(32);
        core.processInput(0);
        assertEquals(0, ((Integer) field(core, "pendingCommand")).intValue());
        // pressKey(64) selects on the paused front end, which moves it to state 5.
        core.pressKey(64);
        core.processInput(0);
        assertEquals("select on the language list", 5, frontState());
    }

    @Test
    public void menuWrapsAtBothEndsAndScrollsAListLongerThanItsRows() throws Exception {
        GameCore core = startPaused();
        short[] list = new short[12];
        // A menu array keeps its count at [0], the selection at [2], the first shown row at [3]
        // and item text ids from [5]; three shown rows here.
        GameCore.initMenuRange(list, -1, 3);
        for (int i = 0; i < 5; i++) {
            GameCore.addMenuItem(list, 100 + i);
        }
        // UP (bit 8192) from selection 0 wraps to the last of 5 items, index 4, and the window
        // scrolls to start at 5 - 3 = 2 so rows 2 to 4 show.
        assertTrue(core.updateMenu(list, 8192));
        assertEquals(4, list[2]);
        assertEquals("the last rows show", 2, list[3]);
        // DOWN (bit 16384) from index 4 wraps to 0 and scrolls the window back to row 0.
        core.updateMenu(list, 16384);
        assertEquals(0, list[2]);
        assertEquals(0, list[3]);
    }

    @Test
    public void nameCharsAreInsertedAndRemovedAtBothEnds() throws Exception {
        GameCore core = startPaused();
        core.clearName();
        // Inserting B, then A at 0, then C at 2 gives ABC; removing at 0 leaves BC, then at 1
        // leaves B.
        core.insertNameChar(0, 'B');
        core.insertNameChar(0, 'A');
        core.insertNameChar(2, 'C');
        assertEquals("ABC", core.getNameBuffer().toString());
        core.removeNameChar(0);
        core.removeNameChar(1);
        assertEquals("B", core.getNameBuffer().toString());
    }

    @Test
    public void settingsWithAWrongMagicAreResetAndRewritten() throws Exception {
        startPaused();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Settings layout as written here: int magic, int, boolean, byte; magic 8 differs from the
        // 7 read back at the end, so the restart resets the settings and rewrites them.
        data.writeInt(8);
        data.writeInt(1);
        data.writeBoolean(false);
        data.writeByte(0);
        writeRecord("sim3set", bytes.toByteArray());
        stop();
        // start(false) keeps the record stores, so the restart reads the bytes just written.
        start(false);
        waitForState(4);
        assertEquals(7, new DataInputStream(new ByteArrayInputStream(readRecord("sim3set"))).readInt());
    }

    @Test
    public void aBrokenSavedGameStartsAFreshGameAndIsRewritten() throws Exception {
        startPaused();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Settings with magic 7, a true flag, eight name chars (A then spaces) and a closing
        // boolean; the saved game gets only five bytes, an int 7 and a byte 1.
        data.writeInt(7);
        data.writeInt(1);
        data.writeBoolean(true);
        data.writeByte(0);
        for (int i = 0; i < 8; i++) {
            data.writeChar(i == 0 ? 'A' : ' ');
        }
        data.writeBoolean(true);
        writeRecord("sim3set", bytes.toByteArray());
        writeRecord("sim3dat", new byte[] {0, 0, 0, 7, 1});
        stop();
        start(false);
        noSoundToMenu();
        choose(18);
        SceneGame game = waitForGame();
        // The loader falls back to a fresh game with 240 money and writes a full save of more than
        // 100 bytes over the short one.
        assertEquals(240, ((Integer) field(game, "money")).intValue());
        assertTrue(readRecord("sim3dat").length > 100);
    }
}
