package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member. Stats: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6-10 as CharacterMenu's
 * labels. Columns: 0 the value, 1 the bonus from equipment, 3 the total of the two, 4 the exp at
 * which this level began. Equipment slots 0-4 hold the ids of item types 10-14.
 */
public final class GameCharacter {
    public String name;
    public int faceId;
    public int jobIndex;
    public boolean special;
    public int listIndex = -1;
    public short[] equipIds = new short[5];
    public short[] magicIds;
    private int[][] stats = new int[11][5];

    /**
     * Reads a member as writeTo writes it: name, face, job, special, the eleven values with their
     * equipment bonus, exp at the level's start, the slots and the spells.
     */
    public GameCharacter(DataInputStream in) throws IOException {
        name = in.readUTF();
        faceId = in.readByte();
        jobIndex = in.readByte();
        special = in.readBoolean();
        for (int i = 0; i < stats.length; i++) {
            stats[i][0] = in.readInt();
            stats[i][1] = in.readInt();
            stats[i][3] = stats[i][0] + stats[i][1];
        }
        stats[1][4] = in.readInt();
        for (int i = 0; i < equipIds.length; i++) {
            equipIds[i] = in.readShort();
        }
        magicIds = new short[in.readByte()];
        for (int i = 0; i < magicIds.length; i++) {
            magicIds[i] = in.readShort();
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeByte(faceId);
        out.writeByte(jobIndex);
        out.writeBoolean(special);
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i][0]);
            out.writeInt(stats[i][1]);
        }
        out.writeInt(stats[1][4]);
        for (int i = 0; i < equipIds.length; i++) {
            out.writeShort(equipIds[i]);
        }
        out.writeByte(magicIds.length);
        for (int i = 0; i < magicIds.length; i++) {
            out.writeShort(magicIds[i]);
        }
    }

    public final int getStat(int stat, int col) {
        return stats[stat][col];
    }

    /**
     * With keepInRange, HP and MP stay between 0 and their totals and no stat drops below 0.
     */
    public final void addStat(int stat, int col, int delta, boolean keepInRange) {
        stats[stat][col] += delta;
        if (keepInRange && stats[stat][col] < 0) {
            stats[stat][col] = 0;
        }
        stats[stat][3] = stats[stat][0] + stats[stat][1];
        if (keepInRange && (stat == 3 || stat == 5) && stats[stat][0] > stats[stat - 1][3]) {
            stats[stat][0] = stats[stat - 1][3];
            stats[stat][3] = stats[stat][0] + stats[stat][1];
        }
    }

    /**
     * Puts the item in its slot, or takes it out, moving one of the held count into or out of
     * GoodsItem.status and its effects into or out of the totals.
     */
    public final void setEquip(GoodsItem item, boolean on) {
        int slot = item.type - 10;
        if (on && equipIds[slot] > 0) {
            setEquip(GameData.getItem(equipIds[slot]), false);
        }
        equipIds[slot] = (short) (on ? item.id : 0);
        item.status += on ? 1 : -1;
        for (int i = 0; item.effects != null && i + 1 < item.effects.length; i += 2) {
            addStat(item.effects[i], 1, on ? item.effects[i + 1] : -item.effects[i + 1], true);
        }
    }

    /**
     * Uses an item: each effect pair adds its amount to a stat's value.
     */
    public final void applyItem(GoodsItem item) {
        applyItemFrom(null, item);
    }

    /**
     * A spell adds the caster's magic attack (stat 7) to each amount it restores.
     */
    public final void applyItemFrom(GameCharacter caster, GoodsItem item) {
        for (int i = 0; item.effects != null && i + 1 < item.effects.length; i += 2) {
            int amount = item.effects[i + 1];
            if (caster != null && amount > 0) {
                amount += caster.getStat(7, 3);
            }
            addStat(item.effects[i], 0, amount, true);
        }
    }
}
