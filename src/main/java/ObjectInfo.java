/*
 * Reads one fixed 40-byte record, keeping int one as id, ints two and three as bounds and int
 * seven as count; other fields are skipped.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectInfo {
    int id;
    int count;
    int[] bounds;
    Sprite owner;

    public ObjectInfo(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.bounds = new int[] { in.readInt(), in.readInt() };
        in.readInt();
        in.readInt();
        in.readByte();
        in.readByte();
        in.readByte();
        in.readByte();
        in.readInt();
        this.count = in.readInt();
        in.readInt();
        in.readInt();
    }
}
