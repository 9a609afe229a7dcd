/*
 * Checks drawing rules on an off-screen 128 x 149 image filled with a marker colour, so any pixel
 * a call touches differs from that colour. It covers sprite placement at the reference point,
 * sprite id -1 drawing and measuring as nothing, and a palette index setting the painter's colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawRulesTest extends Phone {
    /**
     * Reads one pixel and masks off its alpha so it compares with 24-bit colours.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void spritesLandOnTheirReferencePointAndAnUnreplacedKindDrawsNothing() throws Exception {
        startPaused();
        Image screen = Image.createImage(128, 149);
        Painter painter = new Painter();
        painter.graphics = screen.getGraphics();
        painter.setColor(0x123456);
        painter.fillRect(0, 0, 128, 149);

        Renderer.drawSprite(painter, -1, 0, 10, 30);
        // Sprite id -1 leaves the marker colour in place.
        assertEquals("sprite id -1 draws nothing", 0x123456, pixel(screen, 10, 25));
        // sprite 111: 128x9, its reference point at its bottom-left corner
        Renderer.drawSprite(painter, 111, 0, 0, 30);
        // Sprite 111 is 9 rows tall with its reference at the bottom, so drawn at y = 30 it covers
        // rows 21 to 29, leaving rows 20 and 30 untouched.
        assertTrue(pixel(screen, 5, 21) != 0x123456);
        assertTrue(pixel(screen, 5, 29) != 0x123456);
        assertEquals(0x123456, pixel(screen, 5, 20));
        assertEquals(0x123456, pixel(screen, 5, 30));

        int[] point = new int[2];
        // measureSprite writes into point; sprite 96 frame 3 gives (0, 45), and id -1 gives 0 for
        // point[1].
        Renderer.measureSprite(point, 96, 3, 0);
        assertEquals(0, point[0]);
        assertEquals(45, point[1]);
        Renderer.measureSprite(point, -1, 0, 0);
        assertEquals(0, point[1]);

        Renderer.setPaletteIndex(painter, 77);
        painter.fillRect(0, 0, 1, 1);
        // Palette index 77 sets the painter's colour to 0xe6eef7.
        assertEquals(0xe6eef7, pixel(screen, 0, 0));
    }
}
