/*
 * Reads a frame table from stream idx: a count byte, then per frame a tile count, width and height
 * byte and one int per tile. The stream is closed in the finally block even when a read fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameTable {
    final FrameData[] frames;

    public FrameTable(int idx, GameContext ref) throws IOException {
        int n;
        Tile[] tiles;
        DataInputStream in = GameHost.openStream(idx);

        try {
            this.frames = new FrameData[n = in.readUnsignedByte()];

            for (int i = 0; i < n; i++) {
                int tileCount = in.readUnsignedByte();
                int width = in.readUnsignedByte();
                int height = in.readUnsignedByte();
                tiles = new Tile[tileCount];

                for (int j = 0; j < tileCount; j++) {
                    int tileId;
                    // An id of -1 marks an empty slot, which stays null in the frame's tile array.
                    if ((tileId = in.readInt()) != -1) {
                        tiles[j] = new Tile(tileId);
                    }
                }

                this.frames[i] = new FrameData(tiles, width, height);
            }
        } finally {
            in.close();
        }
    }
}
