import java.io.DataInputStream;
import java.io.IOException;

public final class PickupNode {
    int[] position;
    int frameId;
    int altFrameId;
    int effect;

    /**
     * The record layout is fixed: the position, the two animation ids and the effect (-1 none, 7
     * random heal), all ints.
     */
    public PickupNode(DataInputStream in) throws IOException {
        // x then y; all five fields are big-endian ints, so a record is 20 bytes.
        this.position = new int[] { in.readInt(), in.readInt() };
        this.frameId = in.readInt();
        this.altFrameId = in.readInt();
        this.effect = in.readInt();
    }
}
