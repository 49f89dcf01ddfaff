import java.io.DataInputStream;
import java.io.IOException;

/**
 * The object layer of a level. Its resource starts with an entry count byte; each entry is a kind
 * byte followed by the record of that kind: ObjectInfo for 1, 2 and 13, EnemyNode for 3,
 * PickupNode for 8 and RecordHeader for 11.
 */
public final class CommandGroup {
    final LayerEntry[] entries;

    public CommandGroup(int id) throws IOException {
        DataInputStream in = GameHost.openStream(id);
        try {
            // The count is one byte, so a layer holds at most 255 entries.
            this.entries = new LayerEntry[in.readUnsignedByte()];
            for (int i = 0; i < this.entries.length; i++) {
                int kind = in.readUnsignedByte();
                Object payload;
                switch (kind) {
                    case 3:
                        payload = new EnemyNode(in);
                        break;
                    case 8:
                        payload = new PickupNode(in);
                        break;
                    case 11:
                        payload = new RecordHeader(in);
                        break;
                    // Kinds 1, 2 and 13, and any other kind, are read as ObjectInfo.
                    default:
                        payload = new ObjectInfo(in);
                        break;
                }
                this.entries[i] = new LayerEntry(kind, payload);
            }
        } finally {
            // The stream is closed even when a record fails to read.
            in.close();
        }
    }
}
