import java.io.DataInputStream;
import java.io.IOException;

public final class FrameTable {
    final FrameData[] frames;

    public FrameTable(int idx, GameContext ref) throws IOException {
        int n;
        Tile[] arr2;
        DataInputStream in = GameHost.openStream(idx);

        try {
            // The stream starts with a set count byte. Each set then holds a tile count byte, two byte
            // values for FrameData, and one int per tile.
            this.frames = new FrameData[n = in.readUnsignedByte()];

            for (int i = 0; i < n; i++) {
                int n2, n3, n4;
                n2 = in.readUnsignedByte();
                n3 = in.readUnsignedByte();
                n4 = in.readUnsignedByte();
                arr2 = new Tile[n2];

                for (int j = 0; j < n2; j++) {
                    int tileId;
                    // An id of -1 leaves that tile slot null.
                    if ((tileId = in.readInt()) != -1) {
                        arr2[j] = new Tile(tileId);
                    }
                }

                this.frames[i] = new FrameData(arr2, n3, n4);
            }
        } finally {
            in.close();
        }
    }
}
