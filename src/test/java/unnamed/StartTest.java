/*
 * Checks the start-up flow through states 4 to 7 and that a later start goes straight to state 5.
 * Also checks that a sound is read completely from a stream that returns at most 100 bytes per
 * read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void firstStartGoesThroughLanguagesSoundPromptAndTitleToMenuAndLaterStartsSkipTheLanguages() throws Exception {
        start(true);
        waitForState(4);
        press(FIRE);
        waitForState(5);
        // Sound is off until the prompt is answered.
        assertFalse(SoundManager.getInstance().isEnabled());
        press(SOFT_RIGHT);
        waitForState(6);
        assertTrue("yes turns the sound on", SoundManager.getInstance().isEnabled());
        waitUntil("the title animation has played", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) field(scene(), "phase")).intValue() == 2;
            }
        });
        press(FIRE);
        waitForState(7);
        stop();

        // The earlier run has stored its choice, so this start skips state 4 and opens at the
        // sound prompt.
        start(false);
        waitForState(5);
    }

    @Test
    public void aSoundIsReadWholeFromAStreamThatDeliversItInPieces() throws Exception {
        final ClassLoader parent = StartTest.class.getClassLoader();
        // Defines `ResourceLoader` itself and passes every other class to the parent. The
        // `SoundDataSource` interface is therefore shared, and the cast below works. Lookups
        // through this loader get the capped stream.
        ClassLoader pieces = new ClassLoader(parent) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.ResourceLoader")) {
                    return super.loadClass(name, resolve);
                }
                // Reuses an already defined class, because defining the same name twice in one
                // loader throws `LinkageError`.
                Class loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] code = Bootstrap.readAll(parent.getResourceAsStream("unnamed/ResourceLoader.class"));
                    loaded = defineClass(name, code, 0, code.length);
                }
                return loaded;
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Caps each bulk read at 100 bytes, forcing the reader to loop until the
                        // data is complete.
                        return super.read(buffer, offset, Math.min(length, 100));
                    }
                };
            }
        };
        SoundDataSource loader = (SoundDataSource) pieces.loadClass("unnamed.ResourceLoader").newInstance();
        // Drops the leading character, because `ClassLoader` resource names take no leading slash.
        String path = ResourceTable.resourcePaths[SoundIndexTable.soundIndices[0]].substring(1);
        assertArrayEquals(Bootstrap.readAll(parent.getResourceAsStream(path)), loader.readSound(0));
    }
}
