/*
 * Plays and draws frame-based animations and keeps a shared, reference-counted image cache for
 * them. A Sprite holds one animation or a set of them: setFrames and selectFrame choose the
 * current one and reset playback, advance moves a fixed-point clock through frame durations and
 * loop counts, and renderAt samples keyframe tracks for offset, tint, scale and rotation before
 * drawing either directly or through an offscreen image. Static code loads animations and palettes
 * through GameHost and decodes paletted, RGB or ARGB pixel data into images, with optional scaling
 * and flips. cacheImage fills cache slots at once or queues the work, which processQueue then does
 * one entry per call.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * All animations this sprite can switch between; null when it was built from a single
     * animation.
     */
    private Object[][] frames;
    /**
     * Current animation, and the one that advance, renderAt and the frame getters read.
     */
    private Object[] frame;
    private int frameIndex;
    /**
     * Time elapsed inside the current frame, in 1/1024 units (see shift), so whole frame-time
     * units are fraction >> shift.
     */
    private int fraction;
    /**
     * When set, time left over after crossing a frame boundary is dropped instead of carried into
     * the next frame.
     */
    private boolean resetFraction;
    /**
     * -2 means the animation decides its own looping; any other value is copied into loopsLeft by
     * selectFrame.
     */
    private int mode;
    /**
     * Plays left before stopping: -1 loops forever, 0 means finished and advance does nothing.
     */
    private int loopsLeft;

    /**
     * When false, renderAt ignores prerendered frame images and always composes through the pool.
     */
    private static boolean cacheEnabled;
    /**
     * Pooled offscreen images are in activeImages while in use during renderAt and go back to
     * idleImages afterwards; both are created on first need.
     */
    private static Vector activeImages;
    private static Vector idleImages;

    /**
     * Fixed-point precision used for fraction, speed and scales: 10 bits, so unit is 1024 and
     * stands for 1.0.
     */
    private static int shift;
    private static int unit;

    /**
     * Playback rate in fixed point; unit (1024) is normal speed.
     */
    private int speed;
    /**
     * Number of times playback wrapped from the last frame back to frame 0 since the last
     * selectFrame.
     */
    private int loopCount;
    private int x;
    private int y;
    private static int[] EMPTY_INTS;

    /**
     * Pending decodes, five ints per entry; queueLength counts entries and queueIndex is the next
     * one processQueue handles.
     */
    private static int[] loadQueue;
    private static int queueLength;
    private static int queueIndex;

    /**
     * Parallel tables indexed by cache slot: the image, its reference count, its resource id (-1
     * marks a free slot), its variant byte and its scale key.
     */
    private static Vector imageCache;
    private static short[] refCounts;
    private static int[] cacheKeys;
    private static byte[] cacheVariants;
    private static short[] cacheScales;
    /**
     * One ARGB palette per index, filled by loadColorTables and used by decodeImage for paletted
     * data.
     */
    private static int[][] colorTables;

    static {
        EMPTY_INTS = new int[0];
        cacheEnabled = true;
        // The cache Vector and the parallel arrays all start with 421 slots; cacheImage doubles
        // the arrays when the Vector reaches their length.
        imageCache = new Vector(421, 421);
        refCounts = new short[421];
        cacheKeys = new int[421];
        cacheVariants = new byte[421];
        cacheScales = new short[421];
        shift = 10;
        unit = 1 << shift;
    }

    public Sprite(int i) {
        // Loads one animation without keeping pending image decodes from an earlier load, since
        // loadFrameData with false resets queueIndex.
        this(loadFrameData(i, false));
    }

    public Sprite(int[] ids) {
        this(loadFrames(ids, false));
    }

    /**
     * A single-element array is stored as a lone animation rather than a set, so getFrameCount
     * reports 1 either way and getFrameIndex returns 0.
     */
    public Sprite(Object[][] frames) {
        this.speed = Sprite.unit;
        if (frames.length == 1) {
            this.setFrames(null, frames[0], -2);
        } else {
            this.setFrames(frames, null, -2);
        }
    }

    public Sprite(Object[] frame) {
        this.speed = Sprite.unit;
        this.setFrames(null, frame, -2);
    }

    /**
     * Used by copy: b true gives endless looping (-1), false gives a single play (1).
     */
    private Sprite(Object[][] frames, final boolean b) {
        this.speed = Sprite.unit;
        if (frames.length == 1) {
            this.setFrames(null, frames[0], b ? -1 : 1);
        } else {
            this.setFrames(frames, null, b ? -1 : 1);
        }
    }

    private Sprite(Object[] frame, final boolean b) {
        this.speed = Sprite.unit;
        this.setFrames(null, frame, b ? -1 : 1);
    }

    public Sprite() {
        this.speed = Sprite.unit;
    }

    /**
     * Rebuilds a sprite over the same animations; mode -2 keeps animation-driven looping, -1 keeps
     * endless looping, and any other mode becomes a single play. Playback position is not copied.
     */
    public final Sprite copy() {
        if (this.mode == -2) {
            if (this.frames == null) {
                return new Sprite(this.frame);
            }
            return new Sprite(this.frames);
        } else if (this.frames == null) {
            return new Sprite(this.frame, this.mode == -1);
        } else {
            return new Sprite(this.frames, this.mode == -1);
        }
    }

    /**
     * Replaces what the sprite holds: the old animations are released first, then every new
     * animation's image parts get a reference added, and playback restarts on entry 0 with mode n.
     */
    private void setFrames(final Object[][] frames, final Object[] frame, final int n) {
        if (this.frames != null) {
            this.release();
        } else if (this.frame != null) {
            GameHost.releaseAnimation(this.frame);
        }
        this.frames = frames;
        if (frames != null) {
            int i = frames.length;
            while (--i >= 0) {
                adjustRefCounts(frames[i], 1);
            }
        } else {
            adjustRefCounts(frame, 1);
            this.frame = frame;
        }
        // With a set, index 0 makes the first animation current; with a lone animation frames is
        // null and the index is ignored.
        this.selectFrame(0, n, true);
    }

    public final int getTime() {
        // Start time of the current frame plus the whole units already spent in it; renderAt
        // samples tracks at this time.
        return GameHost.getFrameStart(this.frame, this.frameIndex) + (this.fraction >> Sprite.shift);
    }

    public final Object[] getFrame() {
        return this.frame;
    }

    /**
     * Keeps the position the sprite is shown at.
     */
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Advances playback by n ticks scaled by speed. For example, with a frame lasting 3 units,
     * fraction 0 and speed 1024, advance(4) makes fraction 4096, whose whole part 4 is at least 3,
     * so 3072 is taken off and the next frame starts with 1024 left over.
     */
    public final void advance(int n) {
        if (this.loopsLeft == 0) {
            return;
        }
        if (n > 0 && (n = n * this.speed) == 0 && this.speed > 0) {
            n = 1;
        }
        int n2 = GameHost.getFrameDuration(this.frame, this.frameIndex);
        this.fraction += n;
        // Clears the sign bit after an overflowing add so fraction stays non-negative.
        if (this.fraction < 0) {
            this.fraction -= Integer.MIN_VALUE;
        }
        // Loops so that one large step can cross several frames, each with its own duration.
        while (this.fraction >> Sprite.shift >= n2) {
            final int n3 = n2 << Sprite.shift;
            this.fraction -= n3;
            if (this.resetFraction) {
                this.fraction = 0;
            }
            final int count = GameHost.getFrameCount(this.frame);
            // Passing the last frame ends one play; a positive count is decremented and -1 stays
            // endless.
            if (++this.frameIndex >= count) {
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                if (this.loopsLeft == 0) {
                    // On finishing, playback parks on the last frame with fraction just below its
                    // full length, so getTime reports the final instant and later calls return
                    // early.
                    this.frameIndex = count - 1;
                    this.fraction = n3 - 1;
                    return;
                }
                this.frameIndex = 0;
                ++this.loopCount;
            }
            n2 = GameHost.getFrameDuration(this.frame, this.frameIndex);
        }
    }

    /**
     * Draws the current frame with its top-left offset at x, y. It draws the animation directly
     * when nothing needs compositing, otherwise it draws a single image part straight from the
     * cache or renders the frame into an offscreen image first.
     */
    public final void renderAt(int x, int y) {
        final Object[] anim = this.frame;
        final Object[] subFrame = GameHost.getFrame(anim, this.frameIndex);
        final int[][] parts = GameHost.getParts(subFrame);
        final int length;
        if ((length = parts.length) == 0) {
            return;
        }
        final Canvas2D canvas = GameHost.getCanvas();
        int tint = canvas.getTint();
        int rotation = canvas.getRotation();
        int scaleX = canvas.getScaleX();
        int scaleY = canvas.getScaleY();
        final int time = this.getTime();
        final boolean hasTracks;
        // Tracks are sampled at the sprite's time: 1 and 2 shift the position, 5 adds rotation, 0
        // gives a tint only when the canvas tint is neutral, and 3 and 4 multiply the scale in
        // 10-bit fixed point, e.g. track 512 times canvas 1024 gives 512.
        if (hasTracks = GameHost.hasTracks(this.frame)) {
            // Tracks wrap past their last key only while more than one play remains or playback is
            // endless.
            final boolean looping = this.isLooping();
            x += GameHost.evaluateTrack(anim, 1, time, looping);
            y += GameHost.evaluateTrack(anim, 2, time, looping);
            rotation += GameHost.evaluateTrack(anim, 5, time, looping);
            if (tint == Canvas2D.NEUTRAL_TINT) {
                tint = GameHost.evaluateTrack(anim, 0, time, looping);
            }
            scaleX = GameHost.evaluateTrack(anim, 3, time, looping) * scaleX >> 10;
            scaleY = GameHost.evaluateTrack(anim, 4, time, looping) * scaleY >> 10;
        }
        // fully transparent tint: nothing to draw
        if ((tint & 0xFF000000) == 0x0) {
            return;
        }
        // Canvas state is saved before the track values are applied and restored on both exit
        // paths below, so the caller's tint, rotation and scale come back unchanged.
        if (hasTracks) {
            canvas.save();
            canvas.setTint(tint);
            canvas.setRotation(rotation);
            canvas.setScale(scaleX, scaleY);
        }
        int offsetX = GameHost.getOffsetX(anim);
        int offsetY = GameHost.getOffsetY(anim);
        boolean singleImage = false;
        int imageFlags = 0;
        boolean drawAsImage = false;
        CachedImage image = null;
        // A frame made of one image part (kind 1) is drawn straight from the cache slot in
        // part[3], with its offset negated and its flip bits taken from part[4].
        if (length == 1) {
            final int[] part = parts[0];
            if (part[0] == 1) {
                drawAsImage = true;
                singleImage = true;
                offsetX = -part[1];
                offsetY = -part[2];
                image = getCached(part[3]);
                final int partFlags = part[4];
                if ((partFlags & 0x1) != 0x0) {
                    imageFlags = 1;
                }
                if ((partFlags & 0x2) != 0x0) {
                    imageFlags |= 0x2;
                }
            }
        }
        if (!drawAsImage) {
            // Non-neutral tint, a blend or filter mode above 1, or an effect forces compositing
            // through an image.
            if (tint != Canvas2D.NEUTRAL_TINT || canvas.getBlendMode() > 1 || canvas.getFilterMode() > 1 || canvas.getEffect() != 0) {
                drawAsImage = true;
            } else if (canvas.getScaleX() != 1024 || canvas.getScaleY() != 1024 || canvas.getRotation() != 0) {
                for (int i = 0; i < length; ++i) {
                    final int[] part = parts[i];
                    switch (part[0]) {
                        case 1:
                        case 7:
                        case 9: {
                            drawAsImage = true;
                            i = length;
                            break;
                        }
                        case 5: {
                            if (part[4] == part[5] || canvas.getRotation() == 0) {
                                break;
                            }
                            drawAsImage = true;
                            i = length;
                            break;
                        }
                    }
                }
            }
        }
        if (!drawAsImage) {
            GameHost.drawAnimation(anim, x, y, time);
            if (hasTracks) {
                canvas.restore();
            }
            return;
        }
        // A prerendered frame brings its own image, and canvas.isImageReady decides whether it
        // must be redrawn; otherwise a pooled image is borrowed for this call.
        final boolean prerendered = Sprite.cacheEnabled && GameHost.isPrerendered(anim);
        if (!singleImage) {
            final int width = GameHost.getBoundsWidth(anim);
            final int height = GameHost.getBoundsHeight(anim);
            boolean ready = false;
            if (!prerendered) {
                GameHost.prepareFrame(subFrame);
                if (activeImages == null) {
                    activeImages = new Vector();
                    idleImages = new Vector();
                }
                // reuse a pooled offscreen image that is large enough
                boolean found = false;
                image = null;
                int j = idleImages.size();
                while (--j >= 0) {
                    (image = (CachedImage) idleImages.elementAt(j)).setUsedSize(0, 0);
                    if (width <= image.getWidth() && height <= image.getHeight()) {
                        idleImages.removeElementAt(j);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // New pool images get 20% extra room so slightly larger frames can reuse them
                    // later, e.g. 50 by 40 becomes 60 by 48.
                    image = new CachedImage(width * 12 / 10, height * 12 / 10);
                }
                if (width != image.getWidth() || height != image.getHeight()) {
                    image.setUsedSize(width, height);
                }
                activeImages.addElement(image);
            } else {
                image = GameHost.getFrameImage(subFrame);
                ready = canvas.isImageReady(image);
            }
            if (!ready) {
                // The offscreen pass resets canvas transforms while keeping draw flags, so the
                // frame is drawn untransformed into the image and only the final drawImage applies
                // tint, scale and rotation.
                canvas.save();
                final int flags = canvas.getDrawFlags();
                canvas.reset();
                canvas.setDrawFlags(flags);
                canvas.beginOffscreen(image, width, height);
                canvas.setTranslation(0, 0);
                canvas.clear(image);
                GameHost.drawAnimation(anim, offsetX, offsetY, time);
                canvas.restore();
            }
        }
        final int savedX = canvas.getTranslateX();
        final int savedY = canvas.getTranslateY();
        canvas.setTranslation(x, y);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left lands at the negated
        // offset from x, y.
        canvas.drawImage(image, -offsetX, -offsetY, imageFlags, 20);
        canvas.setTranslation(savedX, savedY);
        // Only pooled images return to the idle list; prerendered and single cached images stay
        // where they came from.
        if (!prerendered && !singleImage) {
            activeImages.removeElement(image);
            idleImages.addElement(image);
        }
        if (hasTracks) {
            canvas.restore();
        }
    }

    /**
     * Draws onto the given Graphics by swapping it into the shared canvas for one renderAt call
     * and putting the previous one back.
     */
    public final void paint(final Graphics graphics, final int x, final int y) {
        final Canvas2D canvas = GameHost.getCanvas();
        final Graphics previous = canvas.getGraphics();
        canvas.setGraphics(graphics);
        this.renderAt(x, y);
        canvas.setGraphics(previous);
    }

    /**
     * Makes entry n of the set current when a set is held, and restarts playback: frame 0, no
     * elapsed time, zero wraps, and loopsLeft from mode.
     */
    public final void selectFrame(final int n, final int mode, final boolean resetFraction) {
        if (this.frames != null) {
            this.frame = this.frames[n];
        }
        this.mode = mode;
        this.resetFraction = resetFraction;
        this.frameIndex = 0;
        this.loopCount = 0;
        if (this.mode == -2) {
            // With mode -2 the animation's own setting decides between endless looping and a
            // single play.
            if (GameHost.loopsForever(this.frame)) {
                this.loopsLeft = -1;
            } else {
                this.loopsLeft = 1;
            }
        } else {
            this.loopsLeft = this.mode;
        }
        this.fraction = 0;
    }

    /**
     * Finds the current animation in the set by identity; the search relies on frame being one of
     * the set's entries.
     */
    public final int getFrameIndex() {
        if (this.frames == null) {
            return 0;
        }
        int n = 0;
        while (this.frame != this.frames[n]) {
            ++n;
        }
        return n;
    }

    public final int getFrameCount() {
        if (this.frames == null) {
            if (this.frame != null) {
                return 1;
            }
            return 0;
        } else {
            return this.frames.length;
        }
    }

    public final boolean isFinished() {
        return this.loopsLeft == 0;
    }

    public final int getFrameX() {
        return GameHost.getFrameX(this.frame);
    }

    public final int getFrameY() {
        return GameHost.getFrameY(this.frame);
    }

    public final int getFrameWidth() {
        return GameHost.getFrameWidth(this.frame);
    }

    public final int getFrameHeight() {
        return GameHost.getFrameHeight(this.frame);
    }

    /**
     * Releases each held animation through GameHost, then clears cache slots left without
     * references.
     */
    public final void release() {
        if (this.frames != null) {
            int length = this.frames.length;
            while (--length >= 0) {
                GameHost.releaseAnimation(this.frames[length]);
            }
            evictUnused();
            this.frames = null;
        } else if (this.frame != null) {
            GameHost.releaseAnimation(this.frame);
            evictUnused();
        }
        this.frame = null;
    }

    /**
     * True while playback will wrap again, which lets interpolate blend from the last key back to
     * the first.
     */
    private boolean isLooping() {
        return this.loopsLeft == -1 || this.loopsLeft > 1;
    }

    /**
     * Stores the track descriptor at index 3: n is the track type that readFrame and interpolate
     * branch on and n2 is the time used as the wrap end after the last key.
     */
    public static void setOrigin(final Object[] array, final int n, final int n2) {
        array[3] = new int[2];
        ((int[]) array[3])[0] = n;
        ((int[]) array[3])[1] = n2;
    }

    /**
     * Reads a keyframe track: a count byte, then per key an int time, an easing byte and a value
     * whose width depends on the type at index 3. That type must already be set, for example by
     * setOrigin. Values go to index 0, times to 1 and easing kinds to 2.
     */
    public static final void readFrame(final Object[] array, final DataReader reader) {
        int b;
        // A zero count shares the empty array, which interpolate treats as a track with no keys.
        if ((b = reader.readUnsignedByte()) == 0) {
            array[0] = EMPTY_INTS;
            array[1] = EMPTY_INTS;
            array[2] = EMPTY_INTS;
        } else {
            array[0] = new int[b];
            array[1] = new int[b];
            array[2] = new int[b];
        }
        for (int i = 0; i < b; ++i) {
            final int c = reader.readInt();
            ((int[]) array[1])[i] = c;
            ((int[]) array[2])[i] = reader.readUnsignedByte();
            int n3 = -1;
            if (((int[]) array[3])[0] == 0 || ((int[]) array[3])[0] == 3 || ((int[]) array[3])[0] == 4) {
                n3 = reader.readInt();
            } else if (((int[]) array[3])[0] == 1 || ((int[]) array[3])[0] == 2) {
                // Types 1 and 2 store values as signed shorts; types 0, 3, 4 and 5 use full ints,
                // and any other type records -1.
                n3 = reader.readShort();
            } else if (((int[]) array[3])[0] == 5) {
                n3 = reader.readInt();
            }
            ((int[]) array[0])[i] = n3;
        }
    }

    /**
     * Samples a track at time n. Without keys it returns a fixed default per type, with 1024 (1.0)
     * for types 3 and 4. Otherwise it blends from the key found to the next one using that key's
     * easing: 0 linear, 1 hold, 2 ease-in, 3 ease-out, 4 ease-in-out. Type 0 values are packed
     * colours blended per byte.
     */
    public static final int interpolate(final Object[] array, final int n, final boolean b) {
        if (((int[]) array[1]).length == 0) {
            if (((int[]) array[3])[0] == 0) {
                return -8355712;
            }
            if (((int[]) array[3])[0] == 3 || ((int[]) array[3])[0] == 4) {
                return 1024;
            }
            return 0;
        } else {
            // last key whose time is not after n
            int n2 = ((int[]) array[1]).length;
            while (--n2 >= 0 && n < ((int[]) array[1])[n2]) {
            }
            if (((int[]) array[2])[n2] == 1) {
                return ((int[]) array[0])[n2];
            }
            // n3 is time since the key and n5 the span to the next key; after the last key with b
            // set, the span runs to the wrap time and blending targets key 0.
            final int n3 = n - ((int[]) array[1])[n2];
            int n4;
            int n5;
            if ((n4 = n2 + 1) == ((int[]) array[1]).length) {
                // Without wrapping the last key's value holds from then on.
                if (!b) {
                    return ((int[]) array[0])[n2];
                }
                n4 = 0;
                n5 = ((int[]) array[3])[1] - ((int[]) array[1])[n2];
            } else {
                n5 = ((int[]) array[1])[n4] - ((int[]) array[1])[n2];
            }
            final int n6 = ((int[]) array[0])[n2];
            final int n7 = ((int[]) array[0])[n4];
            if (((int[]) array[2])[n2] == 0) {
                if (((int[]) array[3])[0] == 0) {
                    return linear(n6 >>> 24, n7 >>> 24, n3, n5) << 24 | linear(n6 >> 16 & 0xFF, n7 >> 16 & 0xFF, n3, n5) << 16 | (linear(n6 & 0xFF00, n7 & 0xFF00, n3, n5) & 0xFF00) | linear(n6 & 0xFF, n7 & 0xFF, n3, n5);
                }
                return linear(n6, n7, n3, n5);
            } else if (((int[]) array[2])[n2] == 2) {
                if (((int[]) array[3])[0] == 0) {
                    return easeIn(n6 >>> 24, n7 >>> 24, n3, n5) << 24 | easeIn(n6 >> 16 & 0xFF, n7 >> 16 & 0xFF, n3, n5) << 16 | easeIn(n6 >> 8 & 0xFF, n7 >> 8 & 0xFF, n3, n5) << 8 | easeIn(n6 & 0xFF, n7 & 0xFF, n3, n5);
                }
                return easeIn(n6, n7, n3, n5);
            } else if (((int[]) array[2])[n2] == 3) {
                if (((int[]) array[3])[0] == 0) {
                    return easeOut(n6 >>> 24, n7 >>> 24, n3, n5) << 24 | easeOut(n6 >> 16 & 0xFF, n7 >> 16 & 0xFF, n3, n5) << 16 | easeOut(n6 >> 8 & 0xFF, n7 >> 8 & 0xFF, n3, n5) << 8 | easeOut(n6 & 0xFF, n7 & 0xFF, n3, n5);
                }
                return easeOut(n6, n7, n3, n5);
            } else if (((int[]) array[2])[n2] == 4) {
                if (((int[]) array[3])[0] == 0) {
                    return easeInOut(n6 >>> 24, n7 >>> 24, n3, n5) << 24 | easeInOut(n6 >> 16 & 0xFF, n7 >> 16 & 0xFF, n3, n5) << 16 | easeInOut(n6 >> 8 & 0xFF, n7 >> 8 & 0xFF, n3, n5) << 8 | easeInOut(n6 & 0xFF, n7 & 0xFF, n3, n5);
                }
                return easeInOut(n6, n7, n3, n5);
            } else {
                return -1;
            }
        }
    }

    public static final int keyCount(final Object[] array) {
        return ((int[]) array[1]).length;
    }

    /**
     * Quadratic ease-in: progress is squared before scaling, e.g. from 0 to 100 at 50 of 100 gives
     * 50*50/100 = 25, then 100*25/100 = 25.
     */
    private static int easeIn(final int n, final int n2, final int n3, final int n4) {
        return (n2 - n) * (n3 * n3 / n4) / n4 + n;
    }

    /**
     * Quadratic ease-out, fast at first: from 0 to 100 at 50 of 100 gives -100*50/100 = -50, times
     * (50 - 200) = 7500, divided by 100 = 75.
     */
    private static int easeOut(final int n, final int n2, final int n3, final int n4) {
        return -(n2 - n) * n3 / n4 * (n3 - (n4 << 1)) / n4 + n;
    }

    /**
     * Eases in over the first half and out over the second, each half covering half the change;
     * from 0 to 100 at 25 of 100, n5 is 50, so 50*(50*50/100)/100 gives 12.
     */
    private static int easeInOut(final int n, final int n2, final int n3, final int n4) {
        final int n5;
        if ((n5 = n3 << 1) < n4) {
            return (n2 - n >> 1) * (n5 * n5 / n4) / n4 + n;
        }
        final int n6 = n5 - n4;
        return -(n2 - n >> 1) * (n6 * (n6 - (n4 << 1)) / n4 - n4) / n4 + n;
    }

    /**
     * Builds every palette from an index resource of 4-byte resource ids, one palette each. Each
     * palette resource is 3-byte RGB entries made opaque; a palette whose read throws stays null.
     */
    public static void loadColorTables() {
        final DataReader index;
        final int n;
        colorTables = new int[n = (index = GameHost.openResource(2424863)).length() >> 2][];
        for (int i = 0; i < n; ++i) {
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                final DataReader table = GameHost.openResource(index.readInt());
                final int n2;
                colorTables[i] = new int[n2 = table.length() / 3];
                for (int j = 0; j < n2; ++j) {
                    final int b = table.readUnsignedByte();
                    final int b2 = table.readUnsignedByte();
                    final int b3 = table.readUnsignedByte();
                    colorTables[i][j] = (b << 16 | b2 << 8 | b3 | 0xFF000000);
                }
                // palette entry 0 is transparent
                colorTables[i][0] = 0;
            }
            catch (IOException ex) {}
        }
    }

    public static void resetQueue() {
        queueIndex = 0;
    }

    /**
     * Loads one animation into a 7-slot array through GameHost; b is passed on, and false also
     * restarts processQueue at the first pending entry. Returns null if loading throws.
     */
    private static Object[] loadFrameData(final int n, final boolean b) {
        if (!b) {
            queueIndex = 0;
        }
        Object[] array = null;
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            final Object[] loaded = new Object[7];
            GameHost.loadAnimation(loaded, n, b);
            array = loaded;
        }
        catch (IOException ex) {}
        return array;
    }

    public static Object[] loadFrame(final int n) {
        return loadFrameData(n, false);
    }

    public static Object[][] loadFrames(final int[] array, final boolean b) {
        final Object[][] array2 = new Object[array.length][];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = loadFrameData(array[i], b);
        }
        return array2;
    }

    /**
     * Returns null for id -1. A 6-byte resource is a short descriptor: the high nibble of its
     * first byte plus one gives the scale (e.g. 0x10 gives 2, so 2048), followed by the image
     * resource id and the variant. Any other resource is loaded as an animation, and the first
     * image collected from its first frame is returned after the animation is released.
     */
    public static CachedImage loadImage(final int n) {
        CachedImage cachedImage = null;
        if (n != -1) {
            final DataReader reader;
            if ((reader = GameHost.openResource(n)).length() == 6) {
                try {
                    // keeps the IOException handler valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    final int n2 = (reader.readUnsignedByte() >> 4) + 1;
                    cachedImage = decodeImage(reader.readInt(), reader.readUnsignedByte(), 0, n2 << 10, -1);
                }
                catch (IOException ex) {}
            } else {
                final Object[] loadFrameData = loadFrameData(n, true);
                final CachedImage[] cachedImages = new CachedImage[1];
                GameHost.collectImages(GameHost.getFrame(loadFrameData, 0), cachedImages);
                cachedImage = cachedImages[0];
                GameHost.releaseAnimation(loadFrameData);
            }
        }
        return cachedImage;
    }

    public static Image getImage(final int n) {
        return loadImage(n).image;
    }

    /**
     * Finds or assigns a cache slot for resource n with variant n2 and scale n4, and writes the
     * slot to array[0] and n3 to array[1]. The scale key is (n4 - 1) << 8, e.g. 1 gives 0 and 2
     * gives 256. With b the image is decoded now; otherwise the decode is queued for processQueue.
     */
    public static void cacheImage(final int n, final int n2, final int n3, final int n4, final boolean b, final int[] array) {
        array[1] = 0;
        final int n5 = n4 - 1 << 8;
        final int findCached;
        if ((findCached = findCached(n, n2, n5)) == -1) {
            int findCached2;
            // reuse a freed slot, else append and grow the tables when full
            if ((findCached2 = findCached(-1, 0, 0)) == -1) {
                if ((findCached2 = imageCache.size()) == Sprite.cacheKeys.length) {
                    final int[] cacheKeys = new int[findCached2 << 1];
                    final byte[] cacheVariants = new byte[findCached2 << 1];
                    final short[] refCounts = new short[findCached2 << 1];
                    final short[] cacheScales = new short[findCached2 << 1];
                    System.arraycopy(Sprite.cacheKeys, 0, cacheKeys, 0, findCached2);
                    System.arraycopy(Sprite.cacheVariants, 0, cacheVariants, 0, findCached2);
                    System.arraycopy(Sprite.refCounts, 0, refCounts, 0, findCached2);
                    System.arraycopy(Sprite.cacheScales, 0, cacheScales, 0, findCached2);
                    Sprite.cacheKeys = cacheKeys;
                    Sprite.cacheVariants = cacheVariants;
                    Sprite.refCounts = refCounts;
                    Sprite.cacheScales = cacheScales;
                }
                // Only a slot appended at the end gets its count zeroed; a reused free slot keeps
                // the count it already has.
                Sprite.refCounts[findCached2] = 0;
            }
            Sprite.cacheKeys[findCached2] = n;
            Sprite.cacheVariants[findCached2] = (byte)n2;
            Sprite.cacheScales[findCached2] = (short)n5;
            // Appending keeps the Vector's size equal to the number of slots in use by index.
            if (findCached2 == imageCache.size()) {
                imageCache.addElement(null);
            }
            if (b) {
                final CachedImage cachedImage = decodeImage(n, n2, 0, n4 << 10, -1);
                imageCache.setElementAt(cachedImage, findCached2);
            } else {
                final int n6 = n4;
                final int n7 = n2;
                final int n8 = n;
                final int n9 = findCached2;
                if (Sprite.loadQueue == null) {
                    // Starts with room for 421 entries of five ints and doubles when full.
                    Sprite.loadQueue = new int[2105];
                }
                // queue entry: slot, resource, variant, transform, scale
                int queueLength;
                if ((queueLength = Sprite.queueLength * 5) == Sprite.loadQueue.length) {
                    final int[] loadQueue = new int[Sprite.loadQueue.length << 1];
                    System.arraycopy(Sprite.loadQueue, 0, loadQueue, 0, queueLength);
                    Sprite.loadQueue = loadQueue;
                }
                Sprite.loadQueue[queueLength] = n9;
                Sprite.loadQueue[queueLength + 1] = n8;
                Sprite.loadQueue[queueLength + 2] = n7;
                Sprite.loadQueue[queueLength + 3] = 0;
                Sprite.loadQueue[queueLength + 4] = n6;
                ++Sprite.queueLength;
                // keep the queue sorted by resource id
                while (queueLength > 0 && Sprite.loadQueue[queueLength + 1] < Sprite.loadQueue[queueLength + 1 - 5]) {
                    final int[] array2 = Sprite.loadQueue;
                    final int n10 = queueLength;
                    final int n11 = queueLength - 5;
                    int i = 5;
                    int n12 = n11;
                    int n13 = n10;
                    final int[] array3 = array2;
                    while (--i >= 0) {
                        final int n14 = array3[n13];
                        array3[n13++] = array3[n12];
                        array3[n12++] = n14;
                    }
                    queueLength = n11;
                }
            }
            array[0] = findCached2;
            array[1] = n3;
        } else {
            array[0] = findCached;
            array[1] = n3;
        }
    }

    public static int getQueueLength() {
        return Sprite.queueLength;
    }

    /**
     * Decodes the next queued entry into its slot unless the slot already holds an image. Callers
     * must only call this while entries remain, as shown by getQueueLength. After the last entry
     * the queue is dropped and both counters return to zero.
     */
    public static void processQueue() {
        int n = queueIndex * 5;
        final int n2 = loadQueue[n++];
        if (getCached(n2) == null) {
            final CachedImage cachedImage = decodeImage(loadQueue[n++], loadQueue[n++], loadQueue[n++], loadQueue[n] << 10, -1);
            imageCache.setElementAt(cachedImage, n2);
        }
        if (++queueIndex == Sprite.queueLength) {
            loadQueue = null;
            queueIndex = 0;
            Sprite.queueLength = 0;
        }
    }

    /**
     * Decodes one resource into an image. Variant 253 is handed to CachedImage as is. Otherwise
     * the first two bytes are the big-endian width and the height follows from the data length.
     * Paletted data has a 10-byte header and one palette index per pixel. RGB data (254) has a
     * 2-byte header and 3 bytes per pixel, and ARGB data (255) has 4 bytes per pixel.
     */
    private static CachedImage decodeImage(final int resourceId, final int variant, final int transform, final int scale, final int unused) {
        if (variant == 253) {
            return new CachedImage(resourceId);
        }
        final byte[] data = GameHost.loadResourceBytes(resourceId);
        final int width = (data[0] << 8 | (data[1] & 0xFF));
        int[] palette = null;
        // format: -1 palette, 254 RGB, 255 ARGB
        int format;
        int offset;
        int height;
        if (variant != 254 && variant != 255) {
            offset = 10;
            height = (data.length - 10) / width;
            palette = colorTables[variant];
            format = -1;
        } else {
            format = variant;
            offset = 2;
            final int columnBytes = (data.length - 2) / width;
            if (variant == 254) {
                // Bytes per column divided by bytes per pixel give the height, e.g. width 4 and 26
                // bytes of RGB give (26 - 2) / 4 = 6, then 6 / 3 = 2 rows.
                height = columnBytes / 3;
            } else {
                height = columnBytes >> 2;
            }
        }
        int imageHeight = height;
        int imageWidth = width;
        int[] pixels = new int[imageWidth * imageHeight];
        int index = 0;
        int i = imageHeight;
        while (--i >= 0) {
            if (format == -1) {
                int col = imageWidth;
                while (--col >= 0) {
                    pixels[index++] = palette[data[offset++] & 0xFF];
                }
            } else {
                int col = imageWidth;
                while (--col >= 0) {
                    final int red = (data[offset++] & 0xFF) << 16;
                    final int green = (data[offset++] & 0xFF) << 8;
                    final int blue = data[offset++] & 0xFF;
                    int alpha = -16777216;
                    if (format == 255) {
                        alpha = (data[offset++] & 0xFF) << 24;
                    }
                    pixels[index++] = alpha | red | green | blue;
                }
            }
        }
        // nearest-neighbour scaling, scale is fixed point with 1024 as 1.0
        if (scale != 1024) {
            final int scaledWidth = scaleDimension(imageWidth, scale);
            final int scaledHeight = scaleDimension(imageHeight, scale);
            final int[] scaled = new int[scaledWidth * scaledHeight];
            int target = 0;
            for (int row = 0; row < scaledHeight; ++row) {
                final int rowStart = row * imageHeight / scaledHeight * imageWidth;
                for (int col = 0; col < scaledWidth; ++col) {
                    scaled[target++] = pixels[rowStart + col * imageWidth / scaledWidth];
                }
            }
            pixels = scaled;
            imageWidth = scaledWidth;
            imageHeight = scaledHeight;
        }
        if (transform != 0) {
            if ((transform & 0x3) == 0x3) {
                // rotate by 180 degrees
                int front = 0;
                final int count = imageWidth * imageHeight;
                final int middle = count >> 1;
                int back = count - 1;
                // Swaps from both ends towards the middle; for an odd count the centre pixel is
                // swapped with itself.
                while (back >= middle) {
                    final int swap = pixels[back];
                    pixels[back--] = pixels[front];
                    pixels[front++] = swap;
                }
            } else if ((transform & 0x1) != 0x0) {
                // mirror horizontally
                final int half = imageWidth >> 1;
                int left = 0;
                int rows = imageHeight;
                while (--rows >= 0) {
                    int right = left + imageWidth - 1;
                    final int end = left + half;
                    while (left < end) {
                        final int swap = pixels[left];
                        pixels[left++] = pixels[right];
                        pixels[right--] = swap;
                    }
                    // After swapping half a row, left moves on by the other half to reach the next
                    // row's start, e.g. width 5, half 2, moves 3.
                    left += imageWidth - half;
                }
            } else {
                // mirror vertically
                final int lastRow = (imageHeight - 1) * imageWidth;
                final int halfRows = (imageHeight >> 1) * imageWidth;
                int column = imageWidth;
                while (--column >= 0) {
                    int top = column;
                    int bottom = lastRow + column;
                    final int end = top + halfRows;
                    while (top < end) {
                        final int swap = pixels[top];
                        pixels[top] = pixels[bottom];
                        pixels[bottom] = swap;
                        top += imageWidth;
                        bottom -= imageWidth;
                    }
                }
            }
        }
        // Only the 254 format is created without alpha.
        return new CachedImage(Image.createRGBImage(pixels, imageWidth, imageHeight, format != 254));
    }

    /**
     * Scales a length in 10-bit fixed point but never below one pixel, e.g. 1 at scale 512 gives 0
     * and becomes 1.
     */
    private static int scaleDimension(final int size, final int scale) {
        final int scaled;
        if ((scaled = size * scale >> 10) > 0) {
            return scaled;
        }
        return 1;
    }

    /**
     * Adds n to the count of every cache slot used by an image part (kind 1, slot in part[3]) of
     * each frame the animation does not mark as linked. Counts never go below zero.
     */
    public static void adjustRefCounts(final Object[] array, final int n) {
        if (array != null) {
            int i = GameHost.getFrameCount(array);
            while (--i >= 0) {
                if (!GameHost.isFrameLinked(array, i)) {
                    final Object[] subFrame = GameHost.getFrame(array, i);
                    final int[][] parts = GameHost.getParts(subFrame);
                    int length = parts.length;
                    while (--length >= 0) {
                        final int[] array2 = parts[length];
                        if (array2[0] == 1) {
                            final int n2 = array2[3];
                            int i2;
                            if ((i2 = refCounts[n2] + n) < 0) {
                                i2 = 0;
                            }
                            refCounts[n2] = (short)i2;
                        }
                    }
                }
            }
        }
    }

    /**
     * With n = -1 this finds any free slot; otherwise resource, variant (read back unsigned) and
     * scale key must all match. Searches from the highest slot down.
     */
    private static int findCached(final int n, final int n2, final int n3) {
        int size = imageCache.size();
        while (--size >= 0) {
            if (cacheKeys[size] == n && (n == -1 || (n2 == (0xFF & cacheVariants[size]) && n3 == cacheScales[size]))) {
                return size;
            }
        }
        return -1;
    }

    /**
     * Frees every slot that holds an image but has no references left. Its key becomes -1 so
     * cacheImage can reuse it, while its reference count stays in place.
     */
    private static void evictUnused() {
        int size = imageCache.size();
        while (--size >= 0) {
            if (refCounts[size] == 0 && getCached(size) != null) {
                imageCache.setElementAt(null, size);
                cacheKeys[size] = -1;
            }
        }
    }

    public static CachedImage getCached(final int n) {
        return (CachedImage)imageCache.elementAt(n);
    }

    /**
     * Straight-line blend, e.g. from 0 to 100 at 25 of 100 gives 25; integer division truncates
     * towards zero.
     */
    private static int linear(final int n, final int n2, final int n3, final int n4) {
        return n + (n2 - n) * n3 / n4;
    }

}
