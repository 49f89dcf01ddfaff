import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing context over a MIDP Graphics; GameHost.getCanvas() hands out the one
 * instance. Besides the graphics it keeps a colour, a translation, a tint (neutral 0xFF808080:
 * each colour channel scales by its tint value / 128 and alpha by the tint alpha / 255), a
 * rotation in degrees, a scale per axis (1024 = 1.0), blend, filter and effect modes, draw flags
 * and the drawing target. save() and restore() push and pop all of it.
 */
public final class Canvas2D {
    static final int NEUTRAL_TINT = 0xFF808080;
    // lcdui.game.Sprite transforms for the mirror flags: none, TRANS_MIRROR, TRANS_MIRROR_ROT180
    // (a vertical mirror) and TRANS_ROT180
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    private Graphics graphics;
    private CachedImage target;
    private int targetWidth;
    private int targetHeight;
    private int color;
    private int translateX;
    private int translateY;
    private int tint;
    private int rotation;
    private int scaleX;
    private int scaleY;
    private int blendMode;
    private int filterMode;
    private int effect;
    private int drawFlags;
    /**
     * Each entry is {graphics, target, int[13] of the other fields}, pushed by save() and popped
     * by restore().
     */
    private final Vector stack = new Vector();

    public Canvas2D() {
        reset();
    }

    /**
     * Sets the defaults; the graphics and the drawing target stay as they are.
     */
    public void reset() {
        this.color = 0;
        this.translateX = 0;
        this.translateY = 0;
        this.tint = NEUTRAL_TINT;
        this.rotation = 0;
        this.scaleX = 1024;
        this.scaleY = 1024;
        this.blendMode = 0;
        this.filterMode = 0;
        this.effect = 0;
        this.drawFlags = 0;
    }

    public void save() {
        // The order in the int array must match the indexes restore() reads back.
        this.stack.addElement(new Object[] { this.graphics, this.target, new int[] { this.targetWidth,
                this.targetHeight, this.color, this.translateX, this.translateY, this.tint, this.rotation,
                this.scaleX, this.scaleY, this.blendMode, this.filterMode, this.effect, this.drawFlags } });
    }

    public void restore() {
        // A restore() without a matching save() throws NoSuchElementException from the empty
        // Vector.
        Object[] saved = (Object[]) this.stack.lastElement();
        this.stack.removeElementAt(this.stack.size() - 1);
        this.graphics = (Graphics) saved[0];
        this.target = (CachedImage) saved[1];
        int[] s = (int[]) saved[2];
        this.targetWidth = s[0];
        this.targetHeight = s[1];
        this.color = s[2];
        this.translateX = s[3];
        this.translateY = s[4];
        this.tint = s[5];
        this.rotation = s[6];
        this.scaleX = s[7];
        this.scaleY = s[8];
        this.blendMode = s[9];
        this.filterMode = s[10];
        this.effect = s[11];
        this.drawFlags = s[12];
    }

    /**
     * Sends the drawing into the top left w x h of img until the matching restore().
     */
    public void beginOffscreen(CachedImage img, int w, int h) {
        // Nothing is saved here; call save() first so the restore() brings the screen back as the
        // target.
        this.target = img;
        this.targetWidth = w;
        this.targetHeight = h;
    }

    public void clear(CachedImage img) {
        // Only for images that have a pixel array; 0 is fully transparent.
        int i = img.pixels.length;
        while (--i >= 0) {
            img.pixels[i] = 0;
        }
    }

    public boolean isImageReady(CachedImage img) {
        return img.ready;
    }

    /**
     * Draws the used area of img at x, y past the translation. Flag bit 0 mirrors it horizontally
     * and bit 1 vertically. A tint other than the neutral one changes its pixels; a scale or a
     * rotation turns and stretches it about the translation point.
     */
    public void drawImage(CachedImage img, int x, int y, int flags, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Moves x, y to the top left of the used area; with HCENTER and w = 33, x moves back 16.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // A rotation of 360 or -720 counts as unturned.
        boolean turned = this.rotation % 360 != 0 || this.scaleX != 1024 || this.scaleY != 1024;
        // The direct path is taken only for an untinted, unturned decoded image going to the
        // screen; pool images always take the pixel path so their clear areas keep their alpha.
        if (this.target == null && img.pixels == null && this.tint == NEUTRAL_TINT && !turned) {
            this.graphics.drawRegion(img.image, 0, 0, w, h, TRANSFORMS[flags & 3], this.translateX + x,
                    this.translateY + y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int[] src = img.getPixels();
        int scan = img.scanLength();
        // 1024 is 1.0, so 512 halves and 2048 doubles.
        double sx = this.scaleX / 1024.0;
        double sy = this.scaleY / 1024.0;
        double angle = Math.toRadians(this.rotation);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // the box of the four turned corners, relative to the translation point
        int x0 = x;
        int y0 = y;
        int x1 = x + w;
        int y1 = y + h;
        if (turned) {
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int corner = 0; corner < 4; corner++) {
                // Each corner is scaled, then rotated about the translation point.
                double cx = ((corner & 1) == 0 ? x : x + w) * sx;
                double cy = ((corner & 2) == 0 ? y : y + h) * sy;
                double px = cx * cos - cy * sin;
                double py = cx * sin + cy * cos;
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
            }
            // Floor and ceil widen the box so that partly covered pixels are included.
            x0 = (int) Math.floor(minX);
            y0 = (int) Math.floor(minY);
            x1 = (int) Math.ceil(maxX);
            y1 = (int) Math.ceil(maxY);
        }
        int dw = x1 - x0;
        int dh = y1 - y0;
        // New ints are 0, so every pixel the loop skips stays fully transparent.
        int[] out = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            for (int dx = 0; dx < dw; dx++) {
                int u = dx;
                int v = dy;
                if (turned) {
                    // maps the centre of the destination pixel back into the image
                    double px = x0 + dx + 0.5;
                    double py = y0 + dy + 0.5;
                    // Undoes the rotation, then the scale, then takes away x, y to get image
                    // coordinates.
                    u = (int) Math.floor((px * cos + py * sin) / sx) - x;
                    v = (int) Math.floor((py * cos - px * sin) / sy) - y;
                    // Pixels that land outside the image stay transparent.
                    if (u < 0 || v < 0 || u >= w || v >= h) {
                        continue;
                    }
                }
                // Mirroring is applied after the mapping, in image coordinates.
                if ((flags & 1) != 0) {
                    u = w - 1 - u;
                }
                if ((flags & 2) != 0) {
                    v = h - 1 - v;
                }
                out[dy * dw + dx] = applyTint(src[v * scan + u]);
            }
        }
        if (this.target == null) {
            // On the screen, the ARGB result is drawn as an image with alpha.
            this.graphics.drawImage(Image.createRGBImage(out, dw, dh, true), this.translateX + x0,
                    this.translateY + y0, Graphics.TOP | Graphics.LEFT);
        } else {
            blend(out, dw, dh, this.translateX + x0, this.translateY + y0);
        }
    }

    private int applyTint(int argb) {
        if (this.tint == NEUTRAL_TINT) {
            return argb;
        }
        // Alpha scales by tint alpha / 255: alpha 255 under tint alpha 128 gives 128.
        int result = ((argb >>> 24) * (this.tint >>> 24) / 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            // Channels scale by tint / 128 and are capped at 255: 200 under a tint of 192 gives
            // 300, kept as 255.
            result |= Math.min(255, (argb >> shift & 0xFF) * (this.tint >> shift & 0xFF) / 128) << shift;
        }
        return result;
    }

    /**
     * Draws the pixels over the target's, clipped to the area given to beginOffscreen.
     */
    private void blend(int[] out, int dw, int dh, int left, int top) {
        int[] dst = this.target.pixels;
        int scan = this.target.scanLength();
        for (int dy = 0; dy < dh; dy++) {
            int ty = top + dy;
            for (int dx = 0; dx < dw; dx++) {
                int tx = left + dx;
                int c = out[dy * dw + dx];
                int a = c >>> 24;
                // Transparent pixels and pixels outside the w x h given to beginOffscreen are
                // skipped.
                if (a == 0 || tx < 0 || ty < 0 || tx >= this.targetWidth || ty >= this.targetHeight) {
                    continue;
                }
                int i = ty * scan + tx;
                // An opaque pixel replaces the target's; a partly transparent one is laid over it.
                if (a < 255) {
                    int d = dst[i];
                    // The target's share of the alpha: a = 128 over an opaque pixel gives da = 127
                    // and outA = 255.
                    int da = (d >>> 24) * (255 - a) / 255;
                    int outA = a + da;
                    int mixed = outA << 24;
                    for (int shift = 0; shift < 24; shift += 8) {
                        // outA is at least a, which is above 0 here, so the division is defined.
                        mixed |= ((c >> shift & 0xFF) * a + (d >> shift & 0xFF) * da) / outA << shift;
                    }
                    c = mixed;
                }
                dst[i] = c;
            }
        }
        // isImageReady() reports this flag.
        this.target.ready = true;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Fills the rectangle at x, y of w x h with the colour.
     */
    public void fillRect(int x, int y, int w, int h) {
        // This goes straight to the graphics: the translation, tint and offscreen target do not
        // apply.
        this.graphics.setColor(this.color);
        this.graphics.fillRect(x, y, w, h);
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setTranslation(int x, int y) {
        this.translateX = x;
        this.translateY = y;
    }

    public int getTranslateX() {
        return this.translateX;
    }

    public int getTranslateY() {
        return this.translateY;
    }

    public int getTint() {
        return this.tint;
    }

    public void setTint(int tint) {
        this.tint = tint;
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getScaleX() {
        return this.scaleX;
    }

    public int getScaleY() {
        return this.scaleY;
    }

    public void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public int getBlendMode() {
        return this.blendMode;
    }

    public int getFilterMode() {
        return this.filterMode;
    }

    public int getEffect() {
        return this.effect;
    }

    public int getDrawFlags() {
        return this.drawFlags;
    }

    public void setDrawFlags(int drawFlags) {
        this.drawFlags = drawFlags;
    }
}
