package unnamed;

public final class AnimationFrame {
    public int imageIndex = -1;
    public int offsetX;
    public int offsetY;
    public int flags;

    public AnimationFrame() {
        imageIndex = -1;
        offsetX = 0;
        offsetY = 0;
        flags = 0;
    }

    public final void draw(Painter painter) {
        if (imageIndex >= 0) {
            int originX = 64;
            int originY = 74;
            Renderer.drawFrame(painter, imageIndex, offsetX, originX, originY);
        }
    }
}
