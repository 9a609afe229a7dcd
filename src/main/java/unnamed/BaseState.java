package unnamed;

public abstract class BaseState {
    protected GameCore core;

    protected BaseState(GameCore core) {
        this.core = core;
    }

    public abstract void start(int arg);

    public abstract void update(int delta);

    public abstract void handleKey(int keys, int command);

    public abstract void render(Painter painter);

    public abstract void onExit();

    public abstract void pause();

    public abstract boolean isFinished();

    protected final boolean isKeyPressed(int keys, int command, int keyMask, int commandMask) { throw new RuntimeException("TODO"); }

    protected final boolean isPopupOpen() { throw new RuntimeException("TODO"); }

    protected final void openPopup(int kind) { throw new RuntimeException("TODO"); }

    protected final void handlePopupKeys(int keys, int command) { throw new RuntimeException("TODO"); }

    protected final void drawPopup(Painter painter) { throw new RuntimeException("TODO"); }

    protected final void openText(int id) { throw new RuntimeException("TODO"); }

    protected final void openTextWith(int first, int second) { throw new RuntimeException("TODO"); }

    protected final void pushMessage(CompactString text) { throw new RuntimeException("TODO"); }

    protected final void scrollMessage(int keys) { throw new RuntimeException("TODO"); }

    protected final void drawMessageBox(Painter painter, int timer) { throw new RuntimeException("TODO"); }

    protected final void drawMenu(Painter painter, short[] list) { throw new RuntimeException("TODO"); }

    protected final void drawItemList(Painter painter, short[] list, int x, int width, int mode) { throw new RuntimeException("TODO"); }

    protected final void drawFade(Painter painter, int level) { throw new RuntimeException("TODO"); }

    protected final void drawBackdropScreen(Painter painter) { throw new RuntimeException("TODO"); }

    public static void drawBackdrop(Painter painter, int color) { throw new RuntimeException("TODO"); }
}
