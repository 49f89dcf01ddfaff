/*
 * Checks how sprites load, animate and draw with the game's own resources: animation timing,
 * looping and play counts, keyframe tracks that move, tint and turn what is painted, decoding of
 * each stored pixel form with mirroring, and the image cache's slots, load queue and eviction.
 * Painted results are read back from white 100 × 100 images. loaded builds a sprite and drains the
 * load queue, so its images are cached before it is painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    static {
        Game.data();
    }

    private static Image blank() {
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 100);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    private static Sprite loaded(int id) {
        Sprite sprite = new Sprite(Sprite.loadFrame(id));
        // Loads are queued, and getCached returns null until a queued load is processed, so the
        // queue is emptied before the sprite is returned.
        Sprite.resetQueue();
        while (Sprite.getQueueLength() > 0) {
            Sprite.processQueue();
        }
        return sprite;
    }

    @Test
    public void animationsAdvanceLoopAndStop() {
        Object[] walk = Sprite.loadFrame(0x30016);
        Object[] attack = Sprite.loadFrame(0x40005);
        Sprite sprite = new Sprite(new Object[][] { walk, attack });
        sprite.selectFrame(0, -2, false);
        sprite.advance(100);
        assertEquals(100, sprite.getTime());
        sprite.advance(100);
        assertEquals(200, sprite.getTime());
        // 400 ms into the walk gives 100, so the walk is 300 ms long: the only length above the
        // 200 already reached that leaves 100.
        sprite.advance(200);
        assertEquals("walks loop", 100, sprite.getTime());
        assertFalse(sprite.isFinished());

        Sprite strike = loaded(0x40005);
        Image image = blank();
        strike.paint(image.getGraphics(), 50, 50);
        assertEquals(0xFFFFFF, pixel(image, 60, 37));
        // At 150 ms the attack is on its second frame, which draws over the pixel that was white.
        strike.advance(150);
        strike.paint(image.getGraphics(), 50, 50);
        assertEquals("the second frame adds the blade", 0xE6E6F0, pixel(image, 60, 37));

        sprite.selectFrame(1, -2, false);
        assertEquals(400, GameMIDlet.getAnimationLength(sprite.getFrame()));
        assertTrue(GameHost.isFrameLinked(attack, 2));
        // Frame 2 is linked to frame 0 and has the very same parts array.
        assertSame(GameHost.getParts(GameHost.getFrame(attack, 0)), GameHost.getParts(GameHost.getFrame(attack, 2)));
        sprite.advance(1000);
        assertTrue("an attack plays once", sprite.isFinished());
        // A single play stops on its last millisecond, 400 − 1 = 399, however far it is advanced.
        assertEquals(399, sprite.getTime());

        // Asking for 2 plays makes the 400 ms attack run 800 ms: unfinished at 450, finished at
        // 850.
        sprite.selectFrame(1, 2, false);
        sprite.advance(450);
        assertFalse(sprite.isFinished());
        sprite.advance(400);
        assertTrue(sprite.isFinished());
        assertEquals(1, sprite.getFrameIndex());
    }

    @Test
    public void keyframeTracksBobPulseAndTurnWhatIsDrawn() throws Exception {
        Sprite building = loaded(0x70000);
        Image image = blank();
        building.paint(image.getGraphics(), 50, 60);
        assertEquals(0x8C5A32, pixel(image, 50, 58));
        assertEquals(0xFFFFFF, pixel(image, 36, 30));

        building.advance(500);
        image = blank();
        building.paint(image.getGraphics(), 50, 60);
        // raised 3 px by the y track, and tinted 0xC0 / 0x80 brighter by the tint track
        assertEquals(0xFFFFFF, pixel(image, 50, 58));
        assertEquals(0xD2874B, pixel(image, 50, 50));
        // drawn through a pooled offscreen image whose clear corners stay clear
        assertEquals(0xFFFFFF, pixel(image, 36, 27));
        assertEquals(0xE13C3C, pixel(image, 50, 27));
        // After drawing, the idle image list is not empty, so the offscreen image is kept for
        // reuse.
        assertTrue(((Vector) Game.get(Sprite.class, "idleImages")).size() > 0);

        Sprite turret = loaded(0x70001);
        image = blank();
        turret.paint(image.getGraphics(), 50, 50);
        // At time 0 the barrel colour lies right of centre; after 500 ms it lies below centre
        // instead.
        assertEquals(0x464650, pixel(image, 56, 50));
        turret.advance(500);
        image = blank();
        turret.paint(image.getGraphics(), 50, 50);
        assertEquals("turned by 90 degrees", 0x464650, pixel(image, 50, 56));
        assertEquals(0x6E6E78, pixel(image, 55, 50));
    }

    @Test
    public void everyPixelFormDecodesAndScaleAndMirrorApply() {
        Image palette = Sprite.getImage(0x210001);
        Image rgb = Sprite.getImage(0x210003);
        Image png = Sprite.getImage(0x30000);
        assertEquals(16, palette.getWidth());
        // Each form decodes to its colours, read here at 3, 3: a palette image, a direct-colour
        // image and a PNG.
        assertEquals(0x408040, pixel(palette, 3, 3));
        assertEquals(0x6E6E7C, pixel(rgb, 3, 3));
        assertEquals(8, png.getWidth());
        assertEquals(16, png.getHeight());

        int[] slot = new int[2];
        // cacheImage writes the cache slot index into slot[0]; the decoded image keeps a clear
        // top-left corner and opaque colour inside.
        Sprite.cacheImage(0x200030, 255, 0, 2, true, slot);
        CachedImage cross = Sprite.getCached(slot[0]);
        assertEquals(16, cross.getWidth());
        int[] argb = new int[256];
        cross.image.getRGB(argb, 0, 16, 0, 0, 16, 16);
        assertEquals(0, argb[0] >>> 24);
        assertEquals(0xFF28DC50, argb[7 * 16 + 1]);

        Sprite.cacheImage(0x200020, 0, 0, 1, true, slot);
        Sprite.getCached(slot[0]).image.getRGB(argb, 0, 16, 0, 0, 16, 16);
        assertEquals("palette entry 0 is clear", 0, argb[0] >>> 24);

        Image right = blank();
        loaded(262159).paint(right.getGraphics(), 50, 50);
        Image left = blank();
        loaded(196621).paint(left.getGraphics(), 50, 50);
        // the head stands right of centre facing right, left of it when mirrored
        assertEquals(0x8CAAFF, pixel(right, 55, 30));
        assertEquals(0xFFFFFF, pixel(left, 55, 30));
        assertEquals(0x8CAAFF, pixel(left, 44, 30));
    }

    @Test
    public void theImageCacheSharesSlotsQueuesLoadsAndEvicts() throws Exception {
        int[] first = new int[2];
        int[] second = new int[2];
        Sprite.resetQueue();
        // With false as the fifth argument the image is queued, not loaded: slot[1] is set to 1,
        // the queue holds one load and the slot is still empty.
        Sprite.cacheImage(0x200001, 0, 1, 3, false, first);
        assertEquals(1, first[1]);
        assertEquals(1, Sprite.getQueueLength());
        assertNull(Sprite.getCached(first[0]));
        Sprite.cacheImage(0x200001, 0, 0, 3, false, second);
        // A second request for the same id shares its slot and queues nothing more.
        assertEquals(first[0], second[0]);
        assertEquals(1, Sprite.getQueueLength());
        Sprite.cacheImage(0x200002, 0, 0, 3, false, second);
        assertTrue(first[0] != second[0]);
        // The second id took a new slot and a second queue entry; two process calls load both and
        // empty the queue.
        Sprite.processQueue();
        Sprite.processQueue();
        assertEquals(0, Sprite.getQueueLength());
        assertEquals(48, Sprite.getCached(first[0]).getWidth());

        // a release evicts every loaded image no frame refers to, and a new image takes a freed slot
        Sprite coin = loaded(0x60002);
        int size = ((Vector) Game.get(Sprite.class, "imageCache")).size();
        coin.release();
        assertNull(Sprite.getCached(first[0]));
        assertNull(Sprite.getCached(second[0]));
        Sprite.cacheImage(0x200003, 254, 0, 3, true, second);
        // The cache list does not grow, because the new image reused a slot freed by the release.
        assertEquals(size, ((Vector) Game.get(Sprite.class, "imageCache")).size());
        assertEquals(48, Sprite.getCached(second[0]).getHeight());
    }
}
