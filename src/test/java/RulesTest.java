/*
 * Checks the game's low-level rules one by one against its real resources: the integer square
 * root, keyframe track blending, tile maps built on shared frame sets, the byte layout of object
 * and zone records, text formatting and screen layout, and the canvas's tint, scale, rotation and
 * offscreen drawing. Each test builds its own input, such as byte streams, screens or images, and
 * calls the game classes directly instead of through the frame loop. The static block only makes
 * sure the shared game start-up has run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {
    static {
        Game.data();
    }

    private static int isqrt(int value) throws Exception {
        return ((Integer) Game.call(BattleCanvas.class, "isqrt", int.class, new Integer(value))).intValue();
    }

    @Test
    public void isqrtIsTheRootRoundedDownOverTheWholeRange() throws Exception {
        for (int value = 0; value < 300000; value++) {
            assertEquals("" + value, (int) Math.sqrt(value), isqrt(value));
        }
        // up to the largest sum of squares hypot hands it
        for (long value = 300000; value <= 2L * 32767 * 32767; value = value * 9 / 8 + 7) {
            // Each step grows the value by an eighth plus 7, for example 300000 to 337507, so the
            // range up to 2147352578, which still fits an int, is sampled in few calls.
            assertEquals("" + value, (int) Math.sqrt(value), isqrt((int) value));
        }
        assertEquals(46339, isqrt(2 * 32767 * 32767));
        assertEquals(1, isqrt(-5));
    }

    /** A track of the given kind and length from keys {time, type, value}. */
    private static Object[] track(int kind, int length, int[][] keys) throws Exception {
        // Writes the layout readFrame reads: a count byte, then for each key an int time, a type
        // byte and the value, which is a short for kinds 1 and 2 and an int for any other kind;
        // setOrigin stores the kind and length first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(keys.length);
        for (int i = 0; i < keys.length; i++) {
            out.writeInt(keys[i][0]);
            out.writeByte(keys[i][1]);
            if (kind == 1 || kind == 2) {
                out.writeShort(keys[i][2]);
            } else {
                out.writeInt(keys[i][2]);
            }
        }
        Object[] track = new Object[4];
        Sprite.setOrigin(track, kind, length);
        Sprite.readFrame(track, new DataReader(bytes.toByteArray()));
        return track;
    }

    @Test
    public void tracksHoldBlendEaseAndLoop() throws Exception {
        // With no keys a track returns a fixed value for its kind: 0xFF808080 for kind 0, 1024 for
        // kind 4 and 0 for kind 1.
        assertEquals(0xFF808080, Sprite.interpolate(track(0, 100, new int[0][]), 50, true));
        assertEquals(1024, Sprite.interpolate(track(4, 100, new int[0][]), 50, true));
        assertEquals(0, Sprite.interpolate(track(1, 100, new int[0][]), 50, true));

        Object[] x = track(1, 100, new int[][] { { 0, 0, -20 }, { 40, 1, 60 }, { 60, 0, 100 } });
        assertEquals(0, Sprite.interpolate(x, 10, false));
        assertEquals("a held key", 60, Sprite.interpolate(x, 55, false));
        assertEquals("past the end without looping", 100, Sprite.interpolate(x, 90, false));
        // With looping, the last key blends back to key 0 at the track length: 100 + (-120) × 20 /
        // 40 = 40 at time 80.
        assertEquals("looping back to key 0", 40, Sprite.interpolate(x, 80, true));

        // Halfway, red goes 255 + (0 − 255) × 5 / 10 = 128 with the division truncating toward
        // zero, while green goes 0 + 255 × 5 / 10 = 127.
        Object[] tint = track(0, 10, new int[][] { { 0, 0, 0x00FF0000 }, { 10, 0, 0x0000FF00 } });
        // each channel on its own: no carry crosses from green into red
        assertEquals(0x00807F00, Sprite.interpolate(tint, 5, false));
        // Key types 2 to 4 bend the blend: at the midpoint type 2 gives 20 and type 3 gives 75
        // instead of a linear 50, and type 4 gives 5 at time 2 and 90 at time 8 instead of 20 and
        // 80.
        assertEquals(20, Sprite.interpolate(track(5, 10, new int[][] { { 0, 2, 0 }, { 10, 0, 100 } }), 5, false));
        assertEquals(75, Sprite.interpolate(track(5, 10, new int[][] { { 0, 3, 0 }, { 10, 0, 100 } }), 5, false));
        assertEquals(5, Sprite.interpolate(track(5, 10, new int[][] { { 0, 4, 0 }, { 10, 0, 100 } }), 2, false));
        assertEquals(90, Sprite.interpolate(track(5, 10, new int[][] { { 0, 4, 0 }, { 10, 0, 100 } }), 8, false));
    }

    @Test
    public void tileMapsChainTheirFrameSetsAndShareTileImages() throws Exception {
        GameContext context = new GameContext();
        // Frame table 0x170002 holds two frame sets; all three tile maps index into it, so their
        // tiles are the same objects as the sets' tiles.
        FrameTable frames = new FrameTable(0x170002, context);
        assertEquals(2, frames.frames.length);
        TileMap walls = new TileMap(0x180001, context, frames);
        TileMap ground = new TileMap(0x180000, context, frames);
        TileMap solid = new TileMap(0x180002, context, frames);
        assertFalse(walls.solid);
        assertTrue(solid.solid);
        assertEquals(16, walls.tileWidth);
        // wall cells hold 2: past the two tiles of set 0, tile 0 of set 1
        assertSame(frames.frames[1].tiles[0], walls.tiles[0]);
        assertSame(frames.frames[1].tiles[0], solid.tiles[0]);
        // Tiles are indexed row × 24 + column, so this is row 1, column 1: empty in the wall map
        // but tile 0 of set 0 in the ground map.
        assertNull(walls.tiles[24 + 1]);
        assertSame(frames.frames[0].tiles[0], ground.tiles[24 + 1]);
        assertSame(frames.frames[0].tiles[1], ground.tiles[20 * 24 + 20]);
        assertEquals(16, ground.tiles[20 * 24 + 20].image.getWidth());
    }

    @Test
    public void objectRecordsKeepTheStreamAligned() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each object record here is an id, two bound ints, 12 zero bytes, -1, a count and two
        // more -1 ints; the second record's values are twice the first's, so its fields can be
        // told apart.
        for (int record = 1; record <= 2; record++) {
            out.writeInt(7 * record);
            out.writeInt(100 * record);
            out.writeInt(200 * record);
            out.write(new byte[12]);
            out.writeInt(-1);
            out.writeInt(30 * record);
            out.writeInt(-1);
            out.writeInt(-1);
        }
        for (int i = 0; i < 4; i++) {
            out.writeInt(i + 1);
        }
        out.writeInt(-1);
        out.writeInt(7);
        out.write(new byte[9]);
        out.writeInt(0x12345678);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        new ObjectInfo(in);
        ObjectInfo second = new ObjectInfo(in);
        assertEquals(14, second.id);
        assertEquals(200, second.bounds[0]);
        assertEquals(400, second.bounds[1]);
        assertEquals(60, second.count);
        RecordHeader zone = new RecordHeader(in);
        assertEquals(4, zone.values[3]);
        assertEquals(7, zone.flags);
        // Reading the marker last proves that both readers took exactly their own bytes.
        assertEquals(0x12345678, in.readInt());
    }

    @Test
    public void textsFormatAndScreensLayTheirTextOut() {
        // format puts the strings into the text's placeholder; getSuffix(2) is two literal
        // backslash-n pairs, and a text id out of range gives null.
        assertEquals("Launches left: 3", GameHost.format(GameHost.text(69), new String[] { "3" }));
        assertEquals("\\n\\n", GameHost.getSuffix(2));
        assertNull(GameHost.text(100000));
        Object[] s = new Object[30];
        GameHost.initScreen(s);
        GameHost.addLine(s, 0, 1, GameHost.text(67), 0);
        // A null line adds no row: the joined rows below match text 67 exactly, with nothing
        // extra.
        GameHost.addLine(s, 0, 1, null, 0);
        GameHost.addAction(s, 6, 1);
        GameHost.addCommands(s, 120, 200);
        Vector rows = (Vector) s[4];
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        StringBuffer joined = new StringBuffer();
        boolean broken = false;
        for (int i = 0; i < rows.size(); i++) {
            String row = (String) ((Object[]) rows.elementAt(i))[1];
            // Each wrapped row fits in 108 pixels of the medium system font, 12 less than the
            // width given.
            assertTrue(row, font.stringWidth(row) <= 120 - 12);
            joined.append(i == 0 ? "" : " ").append(row);
            broken |= row.startsWith("Walk into");
        }
        assertTrue("a new row after each \\n", broken);
        StringBuffer text = new StringBuffer(GameHost.text(67));
        // Replacing each two-character backslash-n with a space gives what the rows give when
        // joined by spaces.
        for (int at; (at = text.toString().indexOf("\\n")) != -1;) {
            text.replace(at, at + 2, " ");
        }
        assertEquals(text.toString(), joined.toString());
        assertEquals(28, ((int[]) s[0])[6]);
        // Only key -7 yields an event, and its element 1 is 6, the action added by addAction.
        assertNull(GameHost.nextEvent(s, -6));
        assertNull(GameHost.nextEvent(s, 53));
        assertEquals(6, GameHost.nextEvent(s, -7)[1]);
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void theCanvasTintScaleAndRotationChangeWhatIsDrawn() {
        Canvas2D canvas = GameHost.getCanvas();
        CachedImage wall = new CachedImage(Sprite.getImage(0x210003));
        Image image = Image.createImage(80, 80);
        Graphics previous = canvas.getGraphics();
        canvas.save();
        try {
            canvas.setGraphics(image.getGraphics());
            canvas.drawImage(wall, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            assertEquals(0x6E6E7C, pixel(image, 15, 15));
            // A tint of 0x40 per channel halves each colour: 0x6E = 110 becomes 55 = 0x37, and
            // 0x7C = 124 becomes 62 = 0x3E.
            canvas.setTint(0xFF404040);
            canvas.drawImage(wall, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            assertEquals(0x37373E, pixel(image, 15, 15));
            canvas.setTint(Canvas2D.NEUTRAL_TINT);
            canvas.setScale(2048, 1024);
            canvas.setTranslation(40, 40);
            canvas.drawImage(wall, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            // With the x scale doubled and y unchanged, drawn from the translation at 40, column
            // 71 is still wall while row 56 is already the white of the new image.
            assertEquals(0x6E6E7C, pixel(image, 71, 55));
            assertEquals(0xFFFFFF, pixel(image, 71, 56));
            canvas.setScale(1024, 1024);
            canvas.setRotation(180);
            canvas.drawImage(wall, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            assertEquals(0x6E6E7C, pixel(image, 25, 25));

            int[] slot = new int[2];
            Sprite.cacheImage(0x200010, 255, 0, 1, true, slot);
            CachedImage target = new CachedImage(20, 30);
            canvas.save();
            // Draws into a 20 × 30 pixel buffer read as row × 20 + column; the 12 given limits
            // drawing to columns 0 to 11.
            canvas.beginOffscreen(target, 12, 30);
            canvas.setRotation(0);
            canvas.setTranslation(0, 0);
            canvas.drawImage(Sprite.getCached(slot[0]), 0, 0, 1, Graphics.TOP | Graphics.LEFT);
            canvas.restore();
            assertTrue(canvas.isImageReady(target));
            // the head, 6 to 13 from the left, stands 2 to 9 from the left when mirrored
            assertEquals(0xFF8CAAFF, target.pixels[20 + 3]);
            assertEquals(0, target.pixels[20 + 11]);
            assertEquals(0xFF325ADC, target.pixels[10 * 20 + 11]);
            assertEquals("clipped to the area given", 0, target.pixels[10 * 20 + 12]);
        } finally {
            // This restore balances the save taken before the try, and the previous Graphics is
            // put back so later painting goes to the game's own target.
            canvas.restore();
            canvas.setGraphics(previous);
        }
    }
}
