package unnamed;

public final class Renderer {
    public static void initRenderer(ResourceLoader loader) { throw new RuntimeException("TODO"); }

    public static void initLayout(ResourceLoader loader) { throw new RuntimeException("TODO"); }

    public static void initFonts(ResourceLoader loader) { throw new RuntimeException("TODO"); }

    public static boolean loadResource(ResourceLoader loader, int resourceId, Object unused, int unusedFlags) { throw new RuntimeException("TODO"); }

    public static void selectBank(int bank) { throw new RuntimeException("TODO"); }

    public static void loadEntry(int resourceId) { throw new RuntimeException("TODO"); }

    public static void setPaletteIndex(Painter painter, int index) { throw new RuntimeException("TODO"); }

    public static void drawSprite(Painter painter, int id, int frame, int x, int y) { throw new RuntimeException("TODO"); }

    public static void measureSprite(int[] out, int id, int frame, int mode) { throw new RuntimeException("TODO"); }

    public static int spriteWidth(int id, int frame) { throw new RuntimeException("TODO"); }

    public static int frameCount(int anim) { throw new RuntimeException("TODO"); }

    public static int frameDuration(int anim, int frame) { throw new RuntimeException("TODO"); }

    public static void drawFrame(Painter painter, int anim, int frame, int x, int y) { throw new RuntimeException("TODO"); }
}
