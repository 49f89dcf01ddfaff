/*
 * Reads a fixed 33-byte header: the first four ints become values, the sixth becomes flags, the
 * rest is skipped.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class RecordHeader {
    int[] values;
    int flags;

    public RecordHeader(DataInputStream in) throws IOException {
        this.values = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
        in.readInt();
        this.flags = in.readInt();
        in.readInt();
        in.readInt();
        in.readByte();
    }
}
