import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a level. Its resource starts with a step count byte; each step is a kind byte and the int
 * resource id of that step: kind 1 a TileMap, kind 2 a CommandGroup.
 *
 * BattleCanvas reads the steps from the end: the commands 50 to 95 take steps[length - 3] down to
 * steps[0], and paint draws the non-solid maps from the last index down to index 1. A level
 * therefore lists the ground map last, the drawn wall map before it, then the solid map and the
 * object layer at index 0.
 */
public final class ScriptInterpreter {
    final Target[] steps;

    public ScriptInterpreter(int id, GameContext ref, FrameTable frames) throws IOException {
        DataInputStream in = GameHost.openStream(id);
        try {
            // The count is an unsigned byte, so a level has at most 255 steps, each 5 bytes: kind
            // byte and int id.
            this.steps = new Target[in.readUnsignedByte()];
            for (int i = 0; i < this.steps.length; i++) {
                int kind = in.readUnsignedByte();
                int resource = in.readInt();
                if (kind == 1) {
                    this.steps[i] = new Target(new TileMap(resource, ref, frames));
                } else {
                    this.steps[i] = new Target(new CommandGroup(resource));
                }
            }
        } finally {
            // Closed even when a map or group fails, and the IOException still reaches the caller.
            in.close();
        }
    }
}
