package unnamed;

public final class GameCanvas2 {
    public GameCanvas2(int width, int height) { throw new RuntimeException("TODO"); }

    public final void show(int arg) { throw new RuntimeException("TODO"); }

    public final void showMessage(String origin) { throw new RuntimeException("TODO"); }

    public final void flush() { throw new RuntimeException("TODO"); }

    public final boolean isActive() { throw new RuntimeException("TODO"); }

    public final void paint(Painter painter) { throw new RuntimeException("TODO"); }

    public final void setItems(Object[] fonts) { throw new RuntimeException("TODO"); }

    public final byte byteAt(int index) { throw new RuntimeException("TODO"); }

    public final void loadData(byte[] data) { throw new RuntimeException("TODO"); }

    public final boolean hasFocus() { throw new RuntimeException("TODO"); }

    public final void pressKey(int key) { throw new RuntimeException("TODO"); }
}
