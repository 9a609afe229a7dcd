/*
 * Holds one animation's playback state; draw renders frame frameIndex of anim through Renderer at
 * the fixed origin (64, 74), and draws nothing while anim is negative.
 */
package unnamed;

public final class AnimationFrame {
    public int anim = -1;
    public int frameIndex;
    public int frameTime;
    public int flags;

    public AnimationFrame() {
        anim = -1;
        frameIndex = 0;
        frameTime = 0;
        flags = 0;
    }

    public final void draw(Painter painter) {
        if (anim >= 0) {
            int originX = 64;
            int originY = 74;
            Renderer.drawFrame(painter, anim, frameIndex, originX, originY);
        }
    }
}
