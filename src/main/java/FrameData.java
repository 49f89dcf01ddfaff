/**
 * One tile set of a FrameTable: its tiles and the cell size they are drawn at.
 */
public final class FrameData {
    final Tile[] tiles;
    final int width;
    final int height;

    public FrameData(Tile[] tiles, int width, int height) {
        // The tiles array is kept as given, not copied.
        this.tiles = tiles;
        this.width = width;
        this.height = height;
    }
}
