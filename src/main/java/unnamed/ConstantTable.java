/*
 * Holds shared constants: a small plain system font, two five-entry byte tables built by the
 * static helpers, class names and a stage table. Being interface fields, all of them are
 * initialized once, when the interface is first used.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface ConstantTable {
    Font font = Font.getFont(0, 0, 8);

    byte[] powers = createPowers();
    byte[] indices = createIndices();

    String[] classNames = {"", "勇者", "黑魔导士", "白魔导士", "神族战士"};

    short[][] stageTable = new short[][]{{}, {3, 523, 8, 510, 15, 524, 18, 511, 27, 525, 27, 512}, {3, 516, 5,
            513, 6,
            526, 13, 517, 16, 514, 18, 527, 24, 518, 25, 515, 27, 528}, {6, 500, 6, 529, 8, 507, 10, 532, 13, 501, 16
            ,
            530, 17, 508, 22, 533, 24, 502, 26, 531, 26, 509, 32, 503, 33, 534}, {10, 519, 11, 504, 14, 537, 18,
            535,
            18, 505, 19, 520, 26, 521, 27, 538, 28, 506, 30, 536}, {35, 522}};

    /**
     * Entry i is 2 to the power i for i from 1 to 4, giving 2, 4, 8 and 16; entry 0 stays 0.
     */
    static byte[] createPowers() {
        final byte[] newPowers = new byte[5];
        newPowers[1] = (byte) (1 << 1);
        newPowers[2] = (byte) (1 << 2);
        newPowers[3] = (byte) (1 << 3);
        newPowers[4] = (byte) (1 << 4);
        return newPowers;
    }

    static byte[] createIndices() {
        final byte[] newIndices = new byte[5];
        newIndices[1] = 1;
        newIndices[2] = 2;
        newIndices[3] = 3;
        newIndices[4] = 4;
        return newIndices;
    }
}
