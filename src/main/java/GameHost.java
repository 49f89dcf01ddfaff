import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static runtime of the game: resources, texts and settings, screens and animations.
 *
 * Resources are jar entries named /res/ and the id in hex. The text table (TEXTS) holds one text
 * per line, the line number being the text id.
 */
public final class GameHost {
    static final int TEXTS = 0x10000;
    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    private static final int[] PANEL_COLOURS = { 0x1C2A48 };
    private static final int[] TEXT_COLOURS = { 0xFFFFFF };
    private static final int BORDER_COLOUR = 0x8090B0;
    private static final int MARGIN = 6;

    private static final Canvas2D canvas = new Canvas2D();
    private static String[] texts;
    private static final Hashtable labels = new Hashtable();
    private static Object[] shownScreen;

    // resources

    public static DataInputStream openStream(int id) throws IOException {
        // The name is the id in lower-case hex: 0x10000 gives /res/10000.
        InputStream in = GameHost.class.getResourceAsStream("/res/" + Integer.toHexString(id));
        if (in == null) {
            throw new IOException("no resource " + Integer.toHexString(id));
        }
        return new DataInputStream(in);
    }

    public static byte[] loadResourceBytes(int id) {
        try {
            DataInputStream in = openStream(id);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read() returns -1 at the end, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Rethrown unchecked so that callers need no throws clause; only the message is kept.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static DataReader openResource(int id) {
        return new DataReader(loadResourceBytes(id));
    }

    // texts and settings

    /**
     * The text with that id, or null past the end of the table. Inside a text the two characters
     * \n break the line.
     */
    public static String text(int id) {
        if (texts == null) {
            // Decoded with the platform default encoding and split once; a last line with no '\n'
            // after it is not kept.
            String all = new String(loadResourceBytes(TEXTS));
            Vector lines = new Vector();
            int start = 0;
            int end;
            while ((end = all.indexOf('\n', start)) != -1) {
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        // A negative id or one past the end gives null.
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    /**
     * Puts args[i] in place of each {i} of the pattern.
     */
    public static String format(String pattern, String[] args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;
            // "{0} of {1}" with {"3", "5"} gives "3 of 5".
            while ((at = result.indexOf(key)) != -1) {
                result = result.substring(0, at) + args[i] + result.substring(at + key.length());
            }
        }
        return result;
    }

    /**
     * n line breaks.
     */
    public static String getSuffix(int n) {
        StringBuffer suffix = new StringBuffer();
        while (--n >= 0) {
            // Appends the two characters backslash and n, which wrap() breaks on, not a real line
            // break.
            suffix.append("\\n");
        }
        return suffix.toString();
    }

    /**
     * The MIDlet's app property named by the number, or null.
     */
    public static String property(int id) {
        return GameMIDlet.midlet.getAppProperty(String.valueOf(id));
    }

    /**
     * Record 1 of the record store of that name, or null when there is none.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            // false: reading never creates the store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // no store or no record yet
        }
        return data;
    }

    public static void writeRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first write adds record 1; later writes replace it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, length);
                } else {
                    store.setRecord(1, data, 0, length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // the store cannot be written; the game goes on without the record
        }
    }

    public static int screenWidth() {
        return GameData.current.getWidth();
    }

    public static int screenHeight() {
        return GameData.current.getHeight();
    }

    // screens: s[0] holds {fill, border, panel colour, title align, left action, right action,
    // box x, y, width, height}, s[1] the title, s[2] its icon, s[3] the lines added and s[4] the
    // rows addCommands laid them out in. Each line or row is {int[] {align, font, colour}, text}.

    public static void initScreen(Object[] s) {
        // -1 in slots 4 and 5 means no soft key action.
        s[0] = new int[] { 0, 0, 0, 0, -1, -1, 0, 0, 0, 0 };
        s[3] = new Vector();
        s[4] = new Vector();
    }

    public static void addPanel(Object[] s, int fill, int border, int colour) {
        int[] values = (int[]) s[0];
        values[0] = fill;
        values[1] = border;
        values[2] = colour;
    }

    public static void addTitle(Object[] s, String text, Image icon, int align) {
        s[1] = text;
        s[2] = icon;
        ((int[]) s[0])[3] = align;
    }

    /**
     * Align 0 is left, 1 centred; font indexes small, medium, large; colour indexes the text
     * colours.
     */
    public static void addLine(Object[] s, int align, int font, String text, int colour) {
        ((Vector) s[3]).addElement(new Object[] { new int[] { align, font, colour }, text });
    }

    /**
     * Slot 0 is the left soft key, slot 1 the right one.
     */
    public static void addAction(Object[] s, int action, int slot) {
        ((int[]) s[0])[4 + slot] = action;
    }

    /**
     * Lays the text out in a box of that size, centred on the screen.
     */
    public static void addCommands(Object[] s, int width, int height) {
        int[] values = (int[]) s[0];
        // Only x is centred; y stays at 0 as set by initScreen.
        values[6] = (screenWidth() - width) / 2;
        values[8] = width;
        values[9] = height;
        Vector lines = (Vector) s[3];
        Vector rows = (Vector) s[4];
        // Rebuilt from the lines, so calling this again does not repeat rows.
        rows.removeAllElements();
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            // Lines whose text is null, such as an id past the text table, are left out.
            if (line[1] != null) {
                int[] style = (int[]) line[0];
                // A margin on each side: a 240 wide box wraps at 228.
                wrap(rows, style, (String) line[1], font(style[1]), width - 2 * MARGIN);
            }
        }
    }

    /**
     * Breaks the text at its \n pairs and between words so that each row fits the width.
     */
    private static void wrap(Vector rows, int[] style, String text, Font font, int width) {
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String rest = text.substring(start, end == -1 ? text.length() : end);
            while (font.stringWidth(rest) > width) {
                // Breaks at the last space that still fits.
                int cut = rest.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                // With no space that fits, the word is cut by characters; at least one character
                // goes per row, so the loop always makes progress.
                if (cut <= 0) {
                    cut = rest.length() - 1;
                    while (cut > 1 && font.stringWidth(rest.substring(0, cut)) > width) {
                        cut--;
                    }
                }
                rows.addElement(new Object[] { style, rest.substring(0, cut) });
                // trim() drops the space at the break.
                rest = rest.substring(cut).trim();
            }
            rows.addElement(new Object[] { style, rest });
            if (end == -1) {
                return;
            }
            // Skips both characters of the \n pair.
            start = end + 2;
        }
    }

    private static Font font(int index) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[index]);
    }

    public static void activateFrames(Object[] s) {
        shownScreen = s;
    }

    public static void clearFrames() {
        shownScreen = null;
    }

    /**
     * {slot, action} when the key is the soft key of a slot that has an action, else null.
     */
    public static int[] nextEvent(Object[] s, int key) {
        // -6 is the left soft key (slot 0) and -7 the right one (slot 1).
        int slot = key == -6 ? 0 : key == -7 ? 1 : -1;
        if (slot == -1 || ((int[]) s[0])[4 + slot] == -1) {
            return null;
        }
        return new int[] { slot, ((int[]) s[0])[4 + slot] };
    }

    /**
     * Labels the soft key of that action with the text textId in place of the action's own text.
     */
    public static void showNotice(int action, int textId, Image icon, int flags) {
        // The icon and flags are not used.
        labels.put(new Integer(action), new Integer(textId));
    }

    private static String label(int action) {
        Integer textId = (Integer) labels.get(new Integer(action));
        // Without a notice, the action number is used as the text id.
        return text(textId != null ? textId.intValue() : action);
    }

    /**
     * Paints the shown screen: its panel, title, rows and soft key labels.
     */
    static void paintScreen(Graphics g) {
        int width = screenWidth();
        int height = screenHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Object[] s = shownScreen;
        // After clearFrames() only the black background is drawn.
        if (s == null) {
            return;
        }
        int[] values = (int[]) s[0];
        int left = values[6];
        if (values[0] != 0) {
            g.setColor(PANEL_COLOURS[values[2]]);
            g.fillRect(left, values[7], values[8], values[9]);
        }
        g.setColor(BORDER_COLOUR);
        // The border is values[1] pixels thick, each rectangle inset by one more pixel.
        for (int i = 0; i < values[1]; i++) {
            g.drawRect(left + i, values[7] + i, values[8] - 1 - 2 * i, values[9] - 1 - 2 * i);
        }
        int y = values[7] + values[1] + MARGIN;
        if (s[1] != null) {
            Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(title);
            g.setColor(TEXT_COLOURS[0]);
            int x = values[3] == 1 ? left + values[8] / 2 : left + MARGIN;
            if (s[2] != null) {
                g.drawImage((Image) s[2], left + MARGIN, y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString((String) s[1], x, y, Graphics.TOP | (values[3] == 1 ? Graphics.HCENTER : Graphics.LEFT));
            y += title.getHeight() + MARGIN;
        }
        Vector rows = (Vector) s[4];
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            int[] style = (int[]) row[0];
            Font font = font(style[1]);
            g.setFont(font);
            g.setColor(TEXT_COLOURS[style[2]]);
            if (style[0] == 1) {
                g.drawString((String) row[1], left + values[8] / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((String) row[1], left + MARGIN, y, Graphics.TOP | Graphics.LEFT);
            }
            y += font.getHeight();
        }
        g.setFont(font(0));
        g.setColor(TEXT_COLOURS[0]);
        if (values[4] != -1) {
            g.drawString(label(values[4]), 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (values[5] != -1) {
            g.drawString(label(values[5]), width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // animations: anim[0] holds {flags, box x, y, width, height, whole length}, anim[1] the frames
    // and anim[2] the six keyframe tracks when there are any. A frame is {int[][] parts, int[]
    // {duration, start, linked}, its prerendered CachedImage or null}; an image part is {1, x, y,
    // cache slot, mirror flags}.

    /**
     * Reads the animation resource id into anim; id -1 gives an empty animation. The resource
     * holds a flags byte (1 loops forever, 2 prerendered, 4 keyframe tracks), the box of all
     * frames relative to the origin as four shorts (x, y, width, height), a frame count byte and
     * the frames. A frame is a short duration in ms and the byte index of an earlier frame whose
     * parts it shares, or 255; a frame of its own then lists a part count byte and per image part
     * the int pixel resource, a variant byte (a colour table index, 253 PNG, 254 RGB, 255 ARGB),
     * a mirror flags byte (1 horizontal, 2 vertical), a scale byte and the short x, y of its top
     * left corner from the origin. With tracks, six follow in the order tint, x, y, scale X,
     * scale Y, rotation, each as Sprite.readFrame reads it.
     */
    public static void loadAnimation(Object[] anim, int id, boolean immediate) {
        int[] info = new int[6];
        Object[] frames = new Object[0];
        anim[0] = info;
        anim[1] = frames;
        // Gives zero frames and no tracks; anim[2] is left as it was.
        if (id == -1) {
            return;
        }
        DataReader reader = openResource(id);
        info[0] = reader.readUnsignedByte();
        for (int i = 1; i < 5; i++) {
            info[i] = reader.readShort();
        }
        anim[1] = frames = new Object[reader.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            int duration = reader.readShort();
            int link = reader.readUnsignedByte();
            int[][] parts;
            if (link != 255) {
                // The link must name a frame already read; the two frames share one parts array.
                parts = getParts((Object[]) frames[link]);
            } else {
                parts = new int[reader.readUnsignedByte()][];
                for (int j = 0; j < parts.length; j++) {
                    int resource = reader.readInt();
                    int variant = reader.readUnsignedByte();
                    int flags = reader.readUnsignedByte();
                    int[] slot = new int[2];
                    Sprite.cacheImage(resource, variant, flags, reader.readUnsignedByte(), immediate, slot);
                    // Java evaluates the arguments left to right, so x is read before y.
                    parts[j] = new int[] { 1, reader.readShort(), reader.readShort(), slot[0], slot[1] };
                }
            }
            // A frame starts at the total length so far: durations 100, 150 give starts 0 and 100
            // and a length of 250.
            frames[i] = new Object[] { parts, new int[] { duration, info[5], link != 255 ? 1 : 0 },
                    (info[0] & 2) != 0 ? new CachedImage(info[3], info[4]) : null };
            info[5] += duration;
        }
        if ((info[0] & 4) != 0) {
            Object[] tracks = new Object[6];
            for (int track = 0; track < 6; track++) {
                tracks[track] = new Object[4];
                // Each track is given the whole length of the animation.
                Sprite.setOrigin((Object[]) tracks[track], track, info[5]);
                Sprite.readFrame((Object[]) tracks[track], reader);
            }
            anim[2] = tracks;
        }
    }

    public static int getFrameCount(Object[] anim) {
        return ((Object[]) anim[1]).length;
    }

    public static Object[] getFrame(Object[] anim, int i) {
        return (Object[]) ((Object[]) anim[1])[i];
    }

    public static int[][] getParts(Object[] frame) {
        return (int[][]) frame[0];
    }

    private static int[] timing(Object[] anim, int i) {
        return (int[]) getFrame(anim, i)[1];
    }

    public static int getFrameDuration(Object[] anim, int i) {
        return timing(anim, i)[0];
    }

    /**
     * The sum of the durations before frame i; past the last frame, the whole length.
     */
    public static int getFrameStart(Object[] anim, int i) {
        return i < getFrameCount(anim) ? timing(anim, i)[1] : ((int[]) anim[0])[5];
    }

    public static boolean loopsForever(Object[] anim) {
        return (((int[]) anim[0])[0] & 1) != 0;
    }

    public static boolean isFrameLinked(Object[] anim, int i) {
        return timing(anim, i)[2] != 0;
    }

    public static boolean hasTracks(Object[] anim) {
        // anim needs at least three slots.
        return anim[2] != null;
    }

    public static int evaluateTrack(Object[] anim, int track, int time, boolean looping) {
        return Sprite.interpolate((Object[]) ((Object[]) anim[2])[track], time, looping);
    }

    public static int getFrameX(Object[] anim) {
        return ((int[]) anim[0])[1];
    }

    public static int getFrameY(Object[] anim) {
        return ((int[]) anim[0])[2];
    }

    public static int getFrameWidth(Object[] anim) {
        return ((int[]) anim[0])[3];
    }

    public static int getFrameHeight(Object[] anim) {
        return ((int[]) anim[0])[4];
    }

    public static int getBoundsWidth(Object[] anim) {
        return getFrameWidth(anim);
    }

    public static int getBoundsHeight(Object[] anim) {
        return getFrameHeight(anim);
    }

    public static int getOffsetX(Object[] anim) {
        // A box x of -12 gives an offset of 12.
        return -getFrameX(anim);
    }

    public static int getOffsetY(Object[] anim) {
        return -getFrameY(anim);
    }

    public static boolean isPrerendered(Object[] anim) {
        return (((int[]) anim[0])[0] & 2) != 0;
    }

    public static CachedImage getFrameImage(Object[] frame) {
        return (CachedImage) frame[2];
    }

    /**
     * Works through the load queue until every image of the frame is there.
     */
    public static void prepareFrame(Object[] frame) {
        int[][] parts = getParts(frame);
        for (int i = 0; i < parts.length; i++) {
            // Stops when the queue is empty, even if an image is still missing.
            while (Sprite.getCached(parts[i][3]) == null && Sprite.getQueueLength() > 0) {
                Sprite.processQueue();
            }
        }
    }

    public static void collectImages(Object[] frame, CachedImage[] out) {
        int[][] parts = getParts(frame);
        // Fills no more than out holds.
        for (int i = 0; i < parts.length && i < out.length; i++) {
            out[i] = Sprite.getCached(parts[i][3]);
        }
    }

    /**
     * Draws the frame shown at that time with its origin at x, y.
     */
    public static void drawAnimation(Object[] anim, int x, int y, int time) {
        int i = getFrameCount(anim);
        // Finds the last frame that starts at or before time: with starts 0, 100, 250 and time 120
        // it picks frame 1; an earlier time falls back to frame 0.
        while (--i > 0 && getFrameStart(anim, i) > time) {
        }
        // Only an animation with no frames reaches -1.
        if (i < 0) {
            return;
        }
        int[][] parts = getParts(getFrame(anim, i));
        for (int j = 0; j < parts.length; j++) {
            CachedImage image = Sprite.getCached(parts[j][3]);
            if (image != null) {
                // Part offsets are relative to the origin; the part's mirror flags go to
                // drawImage.
                canvas.drawImage(image, x + parts[j][1], y + parts[j][2], parts[j][4], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void releaseAnimation(Object[] anim) {
        // Each release takes one off the reference count of the animation's images.
        Sprite.adjustRefCounts(anim, -1);
    }

    public static Canvas2D getCanvas() {
        return canvas;
    }
}
