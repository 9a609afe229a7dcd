/*
 * Parses sprite-frame, animation-frame and palette tables from numeric text resources, and draws
 * sprites by clipping to one frame's cell of a loaded image. buildTable turns flat records into
 * {first, count, data} by id and frame, and find maps an id and frame to a data offset. drawFrame
 * resolves an animation frame to a sprite frame and then calls drawSprite. Images live in banks:
 * selectBank decides which bank loadImage, unloadImage and drawSprite use, so one bank must stay
 * selected from loading to drawing. The load methods must run before the lookups and draws that
 * read their tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
    // sprite frame record in /sprites: id frame res sx sy w h ax ay p0x p0y p1x p1y
    private static final int SPRITE_FIELDS = 13;
    // animation frame record in /anims: anim frame sprite spriteFrame ms
    private static final int ANIM_FIELDS = 5;

    // per sprite frame, after the id and frame fields
    private static final int RES = 0, SX = 1, SY = 2, W = 3, H = 4, AX = 5, AY = 6, P0X = 7, P0Y = 8, P1X = 9, P1Y = 10;
    // per animation frame, after the anim and frame fields
    private static final int A_SPRITE = 0, A_FRAME = 1, A_MS = 2;

    // each table: {first record per id, frame count per id, frame data}
    private static int[][] sprites;
    private static int[][] anims;
    private static int[] palette;

    /**
     * 4 banks, each with one slot per resource id.
     */
    private static ImageHolder[][] banks = new ImageHolder[4][ResourceTable.resourcePaths.length];
    private static int bank;

    public static void loadSprites(ResourceLoader loader) {
        sprites = buildTable(readNumbers(loader, 0, 10), SPRITE_FIELDS);
    }

    public static void loadAnimations(ResourceLoader loader) {
        anims = buildTable(readNumbers(loader, 2, 10), ANIM_FIELDS);
    }

    public static void loadPalette(ResourceLoader loader) {
        // Palette entries are read in base 16 and passed straight to setColor.
        palette = readNumbers(loader, 6, 16);
    }

    /**
     * The last two parameters are ignored; the image goes into the selected bank.
     */
    public static boolean loadImage(ResourceLoader loader, int resourceId, Object unused, int unusedFlags) {
        banks[bank][resourceId] = ResourceLoader.loadImage(resourceId);
        return banks[bank][resourceId] != null;
    }

    public static void selectBank(int bank) {
        Renderer.bank = bank;
    }

    public static void unloadImage(int resourceId) {
        banks[bank][resourceId] = null;
    }

    public static void setPaletteIndex(Painter painter, int index) {
        // An index outside the palette draws with colour 0.
        painter.setColor(index >= 0 && index < palette.length ? palette[index] : 0);
    }

    public static void drawSprite(Painter painter, int id, int frame, int x, int y) {
        // An unknown frame, or a frame whose image is not loaded in the current bank, draws
        // nothing.
        int at = find(sprites, SPRITE_FIELDS, id, frame);
        if (at < 0) {
            return;
        }
        int[] d = sprites[2];
        ImageHolder image = banks[bank][d[at + RES]];
        if (image == null) {
            return;
        }
        Graphics g = painter.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The frame's anchor lands on (x, y); with anchor (8, 16) at (50, 100) the cell's top-left
        // is (42, 84).
        int left = x - d[at + AX];
        int top = y - d[at + AY];
        g.clipRect(left, top, d[at + W], d[at + H]);
        // Shifting the sheet by (SX, SY) puts the cell's pixels at (left, top); the clip hides the
        // rest of the sheet.
        painter.drawImage(image, left - d[at + SX], top - d[at + SY], Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which clipRect narrowed.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Mode 0 returns point 0 and mode 1 returns point 1; any other mode or an unknown frame gives
     * (0, 0).
     */
    public static void measureSprite(int[] out, int id, int frame, int mode) {
        int at = find(sprites, SPRITE_FIELDS, id, frame);
        out[0] = 0;
        out[1] = 0;
        if (at >= 0 && mode == 0) {
            out[0] = sprites[2][at + P0X];
            out[1] = sprites[2][at + P0Y];
        } else if (at >= 0 && mode == 1) {
            out[0] = sprites[2][at + P1X];
            out[1] = sprites[2][at + P1Y];
        }
    }

    public static int spriteWidth(int id, int frame) {
        int at = find(sprites, SPRITE_FIELDS, id, frame);
        return at < 0 ? 0 : sprites[2][at + W];
    }

    /**
     * Never returns 0: unknown animations and those without frames report 1.
     */
    public static int frameCount(int anim) {
        if (anim < 0 || anim >= anims[1].length || anims[1][anim] == 0) {
            return 1;
        }
        return anims[1][anim];
    }

    public static int frameDuration(int anim, int frame) {
        int at = find(anims, ANIM_FIELDS, anim, frame);
        return at < 0 ? 0 : anims[2][at + A_MS];
    }

    public static void drawFrame(Painter painter, int anim, int frame, int x, int y) {
        int at = find(anims, ANIM_FIELDS, anim, frame);
        if (at >= 0) {
            drawSprite(painter, anims[2][at + A_SPRITE], anims[2][at + A_FRAME], x, y);
        }
    }

    // offset of a frame's data in table[2] (fields - 2 numbers per frame), or -1 when the id or frame is unknown
    private static int find(int[][] table, int fields, int id, int frame) {
        // Example: sprite frames hold 11 numbers each, so id with first 5, frame 2 sits at (5 + 2)
        // * 11 = 77.
        if (id < 0 || id >= table[1].length || frame < 0 || frame >= table[1][id]) {
            return -1;
        }
        return (table[0][id] + frame) * (fields - 2);
    }

    // records of `fields` numbers, the first two being id and frame -> {first, count, data}
    private static int[][] buildTable(int[] nums, int fields) {
        // Numbers after the last complete record are ignored.
        int records = nums.length / fields;
        int maxId = -1;
        for (int r = 0; r < records; r++) {
            maxId = Math.max(maxId, nums[r * fields]);
        }
        int[] first = new int[maxId + 1];
        int[] count = new int[maxId + 1];
        for (int r = 0; r < records; r++) {
            int id = nums[r * fields];
            int frame = nums[r * fields + 1];
            // count is the highest frame number + 1; missing frames in between stay all zeros in
            // data.
            if (id >= 0 && frame >= count[id]) {
                count[id] = frame + 1;
            }
        }
        int frames = 0;
        // Running total: counts {2, 0, 3} give first {0, 2, 2} and 5 frames.
        for (int id = 0; id <= maxId; id++) {
            first[id] = frames;
            frames += count[id];
        }
        int per = fields - 2;
        int[] data = new int[frames * per];
        for (int r = 0; r < records; r++) {
            int id = nums[r * fields];
            int frame = nums[r * fields + 1];
            // Records with a negative id or frame are skipped; a repeated id and frame keeps the
            // later record.
            if (id >= 0 && frame >= 0) {
                System.arraycopy(nums, r * fields + 2, data, (first[id] + frame) * per, per);
            }
        }
        return new int[][] {first, count, data};
    }

    // every number in a text resource; blanks separate them, '#' comments to the end of the line
    private static int[] readNumbers(ResourceLoader loader, int resourceId, int radix) {
        byte[] text = Bootstrap.readAll(loader.openResource(resourceId));
        int[] nums = new int[64];
        int count = 0;
        int i = 0;
        while (i < text.length) {
            if (text[i] == '#') {
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
                continue;
            }
            boolean negative = text[i] == '-';
            if (negative) {
                i++;
            }
            int start = i;
            int value = 0;
            int digit;
            // In base 16, the letters a-f and A-F also count as digits.
            while (i < text.length && (digit = Character.digit((char) (text[i] & 0xff), radix)) >= 0) {
                value = value * radix + digit;
                i++;
            }
            // Any byte that starts no number (blank, comma, newline) is skipped.
            if (i == start) {
                i++;
                continue;
            }
            // The buffer doubles when full, and the result is trimmed to count.
            if (count == nums.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(nums, 0, grown, 0, count);
                nums = grown;
            }
            nums[count++] = negative ? -value : value;
        }
        int[] result = new int[count];
        System.arraycopy(nums, 0, result, 0, count);
        return result;
    }
}
