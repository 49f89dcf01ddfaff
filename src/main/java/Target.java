/**
 * Tags a payload with its kind: 1 for a TileMap, 2 for a CommandGroup.
 */
public final class Target {
    final int kind;
    final Object payload;

    private Target(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public Target(TileMap map) {
        this(1, map);
    }

    public Target(CommandGroup group) {
        this(2, group);
    }
}
