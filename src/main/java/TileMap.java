/*
 * Reads a tile map from stream idx: width, height, a solid flag, then indexes of frame sets in
 * frameTable. Next come width*height signed bytes, each naming a tile across those sets or -1 for
 * an empty cell. Tile objects come from the frame table, so cells using the same tile share one
 * object and its lazily loaded image.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
    int width;
    int height;
    final int tileWidth;
    final int tileHeight;
    boolean solid;
    Tile[] tiles;

    public TileMap(int idx, GameContext ref, FrameTable frameTable) throws IOException {
        DataInputStream in = GameHost.openStream(idx);

        try {
            this.width = in.readInt();
            this.height = in.readInt();
            this.solid = in.readByte() != 0;

            FrameData[] sets = new FrameData[in.readUnsignedByte()];
            int n;

            for (int i = 0; i < sets.length; i++) {
                sets[i] = frameTable.frames[in.readUnsignedByte()];
            }

            // Tile size comes from the first set, so at least one set index must be present or
            // sets[0] throws.
            this.tileWidth = sets[0].width;
            this.tileHeight = sets[0].height;
            this.tiles = new Tile[this.width * this.height];

            for (int i = 0; i < this.tiles.length; i++) {
                if ((n = in.readByte()) != -1) {
                    // the byte indexes the tiles of all frame sets in a row; find the set that holds it
                    int j = -1;
                    FrameData frame;
                    int len;
                    do {
                        j++;
                        frame = sets[j];
                        len = frame.tiles.length;
                    } while ((n -= len) >= 0);

                    // Example with sets of 4 and 6 tiles and byte 7: 7 - 4 = 3 continues, 3 - 6 =
                    // -3 stops at set 1, and -3 + 6 = 3 picks its fourth tile.
                    Tile tile = frame.tiles[n + len];

                    // The image loads once per Tile: the tile's stream holds two skipped ints,
                    // then an image id where -1 leaves the image null.
                    if (tile.image == null) {
                        DataInputStream in2 = GameHost.openStream(tile.id);
                        try {
                            in2.readInt();
                            in2.readInt();
                            int imageId;
                            if ((imageId = in2.readInt()) != -1) {
                                tile.image = Sprite.getImage(imageId);
                            }
                        } finally {
                            in2.close();
                        }
                    }

                    this.tiles[i] = tile;
                }
            }
        } finally {
            in.close();
        }
    }
}
