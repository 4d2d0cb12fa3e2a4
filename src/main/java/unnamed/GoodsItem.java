package unnamed;

/**
 * An item, piece of equipment or spell. Types 0-3 are usable (bit 0 all targets, bit 1 special-only
 * targets), 10-14 equipment for slots 0-4, 20 and up magic, 30 special. stats[1] is the job that may
 * equip it (0 any) and stats[2] a spell's cost or the star rank of equipment; effects are pairs of
 * stat index and amount.
 */
public final class GoodsItem {
    public int id;
    public byte type;
    public String name;
    public String description;
    public short price;
    public short[] stats;
    public short[] effects;
    /** The list a row of this item opens when chosen; -1 opens none. */
    public byte listMode = -1;
    /** How many are held. */
    public int count;
    /** How many of those are equipped. */
    public int status;

    public GoodsItem(int id, byte type, String name, String description, short price, short[] stats, short[] effects) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.stats = stats;
        this.effects = effects;
    }
}
