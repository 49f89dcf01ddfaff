/**
 * Reads a resource held in memory. Values are big-endian, and reading past the end fails with an
 * ArrayIndexOutOfBoundsException rather than a checked exception.
 */
public final class DataReader {
    private final byte[] data;
    private int pos;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int length() {
        return this.data.length;
    }

    public int readUnsignedByte() {
        return this.data[this.pos++] & 0xFF;
    }

    public int readShort() {
        // The cast sign-extends: bytes FF FE give -2.
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public int readInt() {
        // The low half is masked so that its sign bits do not overwrite the high half.
        return readShort() << 16 | (readShort() & 0xFFFF);
    }
}
