import java.io.DataInputStream;
import java.io.IOException;

public final class EnemyNode {
    int[] idleFrames;
    int[] walkFrames;
    int[] attackFrames;
    int[] position;
    int baseHealth;
    int hitDamage;
    int skillDamage;

    /**
     * The record layout is fixed: four animation ids each for idle, walk and attack (facing right,
     * down, left, up), the spawn point, then base health, hit damage and skill damage, all ints.
     */
    public EnemyNode(DataInputStream in) throws IOException {
        // 17 ints in all (12 frames, 2 position, 3 values), so 68 bytes per record.
        this.idleFrames = readInts(in, 4);
        this.walkFrames = readInts(in, 4);
        this.attackFrames = readInts(in, 4);
        this.position = readInts(in, 2);
        this.baseHealth = in.readInt();
        this.hitDamage = in.readInt();
        this.skillDamage = in.readInt();
    }

    private static int[] readInts(DataInputStream in, int n) throws IOException {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
