/**
 * The context a level is loaded with. FrameTable, TileMap and ScriptInterpreter take it; none of
 * them reads a member of it.
 */
public final class GameContext {
}
