import javax.microedition.lcdui.Image;

/**
 * An image of the sprite runtime. A decoded image is held in image; an offscreen image of the pool
 * holds its ARGB pixels instead, so that the areas left clear stay transparent when it is drawn.
 */
public final class CachedImage {
    /**
     * Null for an image built from a width and height; those hold their ARGB values in pixels
     * instead.
     */
    Image image;
    int[] pixels;
    private int[] argb;
    private final int width;
    private final int height;
    /**
     * A used size of 0 means the full width or height, so setUsedSize(0, 0) drops the limit.
     */
    private int usedWidth;
    private int usedHeight;
    /** Set by Canvas2D once something has been drawn into this image. */
    boolean ready;

    public CachedImage(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * Decodes the PNG resource with that id (pixel variant 253).
     */
    public CachedImage(int resourceId) {
        this(createImage(GameHost.loadResourceBytes(resourceId)));
    }

    public CachedImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    private static Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    public int getWidth() {
        return this.usedWidth != 0 ? this.usedWidth : this.width;
    }

    public int getHeight() {
        return this.usedHeight != 0 ? this.usedHeight : this.height;
    }

    /**
     * Limits drawing to the top left w x h of the image; 0, 0 gives back the whole image.
     */
    public void setUsedSize(int w, int h) {
        this.usedWidth = w;
        this.usedHeight = h;
    }

    /**
     * The ARGB pixels of the used area, one row of the whole image per scan line.
     */
    int[] getPixels() {
        // A pool image hands out its live array, so later drawing into it shows up in what was
        // returned.
        if (this.pixels != null) {
            return this.pixels;
        }
        // decoded images do not change, so their pixels are read out once
        if (this.argb == null) {
            this.argb = new int[this.width * this.height];
            this.image.getRGB(this.argb, 0, this.width, 0, 0, this.width, this.height);
        }
        return this.argb;
    }

    /**
     * The row stride is always the full width, even with a used size set, so pixel u, v sits at v
     * * scanLength() + u.
     */
    int scanLength() {
        return this.width;
    }
}
