package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

public final class Bootstrap {
    public static SDKMIDlet midlet;

    public static void init(SDKMIDlet owner) { throw new RuntimeException("TODO"); }

    public static Painter createPainter() { throw new RuntimeException("TODO"); }

    public static void beginPaint(Painter painter) { throw new RuntimeException("TODO"); }

    public static int parseHeader(byte[] header) { throw new RuntimeException("TODO"); }

    public static int levelToIndex(int stored) { throw new RuntimeException("TODO"); }

    public static String levelName(int index) { throw new RuntimeException("TODO"); }

    public static void setLevelIndex(int index) { throw new RuntimeException("TODO"); }

    public static void enableLayer(int pack) { throw new RuntimeException("TODO"); }

    public static CompactString createText(int id, CompactString text) { throw new RuntimeException("TODO"); }

    public static Object getScreenCanvas() { throw new RuntimeException("TODO"); }

    public static CompactString createTextAt(Object source, int id, CompactString text) { throw new RuntimeException("TODO"); }

    public static short decodeChar(short ch) { throw new RuntimeException("TODO"); }

    public static short encodeChar(short ch) { throw new RuntimeException("TODO"); }

    public static void setMode(int mode) { throw new RuntimeException("TODO"); }

    public static void exitApp() { throw new RuntimeException("TODO"); }

    public static Object createFontSet(ImageHolder glyphs, byte[] metrics) { throw new RuntimeException("TODO"); }

    public static void useResource(Object font) { throw new RuntimeException("TODO"); }

    public static int measureText(CompactString text) { throw new RuntimeException("TODO"); }

    public static int measureText(CompactString text, int from, int count) { throw new RuntimeException("TODO"); }

    public static int getWidth() { throw new RuntimeException("TODO"); }

    public static int getHeight() { throw new RuntimeException("TODO"); }

    public static void drawElement(CompactString text, int x, int y, int anchor) { throw new RuntimeException("TODO"); }

    public static void layoutText(CompactString text, short[] state, int width, short max) { throw new RuntimeException("TODO"); }

    public static void layoutRange(CompactString text, short[] state, int firstLine, int count, int x, int y, int anchor) { throw new RuntimeException("TODO"); }

    public static ImageHolder loadImage(String path) throws IOException { throw new RuntimeException("TODO"); }
}
