/**
 * One entry of a CommandGroup. The kind tells BattleCanvas how to read the payload: 1 building, 2
 * turret and 13 hero spawn (ObjectInfo), 3 enemy (EnemyNode), 8 pickup (PickupNode) and 11 zone
 * (RecordHeader).
 */
public final class LayerEntry {
    final int kind;
    final Object payload;

    public LayerEntry(int kind, Object payload) {
        // Nothing here checks that the payload's type matches the kind.
        this.kind = kind;
        this.payload = payload;
    }
}
