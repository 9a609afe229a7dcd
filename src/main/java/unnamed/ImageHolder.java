/*
 * Wraps one MIDP Image; ResourceLoader.loadImage returns these from Bootstrap.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
    Image image;
}
