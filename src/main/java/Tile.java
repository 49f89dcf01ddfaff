/*
 * Holds a tile id and its image, which TileMap fills on first use.
 */
import javax.microedition.lcdui.Image;

public final class Tile {
    final int id;
    Image image;

    public Tile(int id) {
        this.id = id;
    }
}
