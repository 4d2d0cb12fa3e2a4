/*
 * Runs the in-field menu as a stack of list levels held in one MenuList: each frame, update reads
 * the current level's type, its selected row and the entry on that row, then acts on them.
 * Choosing a top-level row fills the list for the next level (equipment, bag, magic or save
 * slots). Choosing an item or spell then fills partyList with targets, and confirming a target
 * applies the effect and rebuilds the source list. Cursors for the status, equipment, bag and
 * magic tabs persist between openings and are clamped to the party size whenever the screen
 * becomes active. paint clears the screen and passes this object to the MenuList, whose drawing
 * can use the public hooks below; the top-level party overview is rendered once into an off-screen
 * buffer and reused.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Field menu with tabs for status, equipment, items, magic, save, load and exit. Each list is one
 * level of MenuList.
 */
public final class CharacterMenu extends Screen {

    /**
     * Top-level rows. Each row's value, set in the constructor, is the type of the level it opens,
     * and update and the paint hooks dispatch on that type.
     */
    private Vector menuItems = new Vector();
    /**
     * Sits at position 7 of the lists handed to MenuList, the type the 属性 row leads to. Its single
     * blank row is all that level lists, and paintStatusList draws the actual status view for type
     * 7.
     */
    private Vector emptyList = new Vector();
    private Vector equipItems = new Vector();
    private Vector bagItems = new Vector();
    private Vector magicItems = new Vector();
    /**
     * Row r is slot r + 1 for saveSlot and loadSlot, and its time is read from playTimes[r + 1] in
     * paintRow.
     */
    private Vector saveSlots = new Vector();
    /**
     * After loadEquipChoices, row 0 is always unequipItem and the fitting items follow, so case 5
     * of update treats value 0 as "unequip".
     */
    private Vector equipChoices = new Vector();
    /**
     * Targets for the chosen item or spell, rebuilt by loadPartyList each time an item or spell
     * row is confirmed.
     */
    private Vector partyList = new Vector();
    private Vector confirmOptions = new Vector();
    /**
     * Per-tab cursors that survive closing the menu. statusCharIndex, equipCharIndex and
     * magicCharIndex index game.party, while bagGroupIndex indexes bagGroupTypes.
     */
    private int statusCharIndex;
    private int equipCharIndex;
    private int bagGroupIndex;
    private int magicCharIndex;
    private MenuList menu;
    /**
     * Each row holds the item type codes one bag group shows. The group index is also the itemface
     * frame that paintBagGroups draws for it.
     */
    private short[][] bagGroupTypes;
    /**
     * Indexed by selectedSlot, which is an equipIds index. Each row holds the single item type
     * that fits that slot, so slot 2 offers only type 12.
     */
    private short[][] equipSlotTypes;
    /**
     * A single shared placeholder for empty equipment slots, so changing its listMode affects
     * every empty row at once.
     */
    private GoodsItem emptyItem;
    private GoodsItem unequipItem;
    private String[] slotNames;
    /**
     * First stat row shown in the status view, kept between 0 and totalRows - visibleRows by
     * update.
     */
    private int scrollOffset;
    /**
     * -1, 0 or +1 for the current frame, set from KeyState codes 0 and 2.
     */
    private int scrollDirection;
    /**
     * Frames the scroll key has been held. It sits at 0 when idle and counts up to 4 before each
     * step.
     */
    private int scrollHoldCount;
    /**
     * False means the overview must be rendered into buffers[0] again before it is blitted.
     */
    private boolean backgroundDrawn;
    /**
     * Line count of the last description drawn in paintCurrentItem, used to reset a text scroll
     * that runs past the end.
     */
    private int descLines;
    /**
     * equipIds index of the slot being changed, set when an equipment row is confirmed.
     */
    private int selectedSlot;
    private static final String[] statLabels = new String[] {
        "名　称", "职　业", "等　级", "经验值", "生命值",
        "魔法值", "物　攻", "魔　攻", "物　防", "魔　防", "速　度"
    };
    /**
     * Seven of the eleven statLabels rows fit at 18 px each, so the status view scrolls through
     * four extra positions.
     */
    private int visibleRows;
    private int totalRows;

    public CharacterMenu(GameCanvas game) {
        super(game);
        // The order here matters: a list's position in this array is the type number that update,
        // paintOverlay, paintRow and isCursorAt switch on (0 menuItems, 1 equipItems, up to 8
        // confirmOptions).
        Vector[] lists = new Vector[] {
            this.menuItems, this.equipItems, this.bagItems, this.magicItems,
            this.saveSlots, this.equipChoices, this.partyList,
            this.emptyList, this.confirmOptions
        };
        // Each specs row sits at the same index as the list it goes with, so the nine rows must
        // stay in step with the lists array above.
        short[][] specs = new short[9][];
        specs[0] = new short[] { 40, 7, 0, 1, 1, 4, 4 };
        specs[1] = new short[] { 168, 5, 2, 1, 0, -1, -1 };
        specs[2] = new short[] { 168, 5, 2, 1, 0, -1, -1 };
        specs[3] = new short[] { 168, 4, 2, 1, 0, -1, -1 };
        specs[4] = new short[] { 104, 3, 0, 1, 0, -1, -1 };
        specs[5] = new short[] { 168, 5, 2, 0, 0, -1, -1 };

        specs[6] = new short[] { 80, 4, 0, 0, 0, -1, -1 };
        specs[7] = new short[] { 0, 1, 0, 0, 0, -1, -1 };
        specs[8] = new short[] { 48, 2, 0, 0, 1, -1, -1 };

        this.menu = new MenuList(lists, specs);

        // Group 0 holds types 0 to 3, group 1 the equipment types 10 to 14, and group 2 type 30.
        this.bagGroupTypes = new short[][] {
            { 0, 1, 2, 3 },
            { 10, 11, 12, 13, 14 },
            { 30 }
        };

        this.equipSlotTypes = new short[][] {
            { 10 }, { 11 }, { 12 }, { 13 }, { 14 }
        };

        this.emptyItem = new GoodsItem(0, (byte) 0, "", "", (short) 0, null, null);
        // Row 0 of equipChoices. paintRow recognises it by this exact name to skip its count and
        // stars, so the string must match there.
        this.unequipItem = new GoodsItem(0, (byte) 0, "卸下当前的装备", "", (short) 0, null, null);
        this.slotNames = new String[] { "武器", "身体", "手部", "饰品" };
        this.backgroundDrawn = false;
        this.descLines = 0;
        this.selectedSlot = 0;
        this.visibleRows = 7;
        this.totalRows = 11;

        // The third array gives each row its next level's type: 属性 opens type 7 (status), 装备 1, 物品
        // 2, 魔法 3, both 存档 and 读档 open the slot list (type 4), and 退出 opens the confirm list (type
        // 8).
        GameUtil.fillItems(this.menuItems, new String[] {
            "属性", "装备", "物品", "魔法", "存档", "读档", "退出"
        }, null, new int[] { 7, 1, 2, 3, 4, 4, 8 });

        GameUtil.fillItems(this.saveSlots, new String[] { "存档一", "存档二", "存档三" }, null, null);
        GameUtil.fillItems(this.emptyList, new String[] { "" }, null, new int[] { -1 });
        GameUtil.fillItems(this.confirmOptions, new String[] { "确定", "取消" }, null, null);

        // With padding 2, the panel height listY - padding * 2 - 10 used by the paint helpers
        // becomes listY - 14.
        this.menu.padding = 2;
        this.visible = false;
    }

    /**
     * Becoming active restarts the MenuList at its first level and forces the overview buffer to
     * be redrawn. The cursors are then pulled back inside a party that may have shrunk while the
     * menu was closed.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            this.menu.reset();
            this.backgroundDrawn = false;

            int size = this.game.party.size();
            if (this.statusCharIndex >= size) {
                this.statusCharIndex = size - 1;
            }
            if (this.equipCharIndex >= size) {
                this.equipCharIndex = size - 1;
            }
            if (this.bagGroupIndex >= size) {
                this.bagGroupIndex = size - 1;
            }
            if (this.magicCharIndex >= size) {
                this.magicCharIndex = size - 1;
            }
        }
    }

    /**
     * Skips equipIds index 1. Row 0 is therefore slot 0 and row r > 0 is slot r + 1; update
     * reverses this mapping when it sets selectedSlot.
     */
    private void loadEquipment(GameCharacter gameCharacter) {
        this.equipItems.removeAllElements();

        for (int i = 0; i < gameCharacter.equipIds.length; i++) {
            if (i != 1) {
                GoodsItem slot = this.emptyItem;

                // Only positive ids are looked up. Zero or negative ids leave the shared emptyItem
                // in that row.
                if (gameCharacter.equipIds[i] > 0) {
                    slot = GameData.getItem(gameCharacter.equipIds[i]);
                }

                // The shared emptyItem is marked too, so every empty slot row carries the same
                // listMode.
                slot.listMode = 5;
                this.equipItems.addElement(slot);
            }
        }
    }

    /**
     * Lists the bag entries of one bagGroupTypes group that still have some held.
     */
    private void loadBagItems(int group) {
        // Refills bagItems with references to every item whose type is in the chosen group, and
        // then filters them in place.
        GameData.collectItemsByType(this.bagGroupTypes[group], this.bagItems, 6);

        for (int index = 0; index < this.bagItems.size(); index++) {
            FrameKey ref = (FrameKey) this.bagItems.elementAt(index);
            GoodsItem item = GameData.getItem(ref.id);

            // paintRow shows count - status as the amount held, so equal values mean none are
            // left to list.
            if (item.count == item.status) {
                // Post-decrementing index makes the loop re-examine the element that slides into
                // the removed position; without it, the element after each removal would be
                // skipped.
                this.bagItems.removeElementAt(index--);
            } else if (item.type > 4) {
                // Types above 4, which covers the equipment and type-30 groups, get listMode -1.
                // Types 0 to 3 keep their listMode.
                item.listMode = -1;
            }
        }
    }

    private void loadMagicList(GameCharacter gameCharacter) {
        // Starts from all of the character's spells and then removes or marks them in place, the
        // same way loadBagItems does.
        GameData.collectItems(gameCharacter.magicIds, this.magicItems, 6);

        for (int index = 0; index < this.magicItems.size(); index++) {
            FrameKey ref = (FrameKey) this.magicItems.elementAt(index);
            GoodsItem item = GameData.getItem(ref.id);

            // stats[2] is the amount that case 6 subtracts from the caster's stat 5 and that
            // paintRow prints beside the spell. Spells costing more than the caster's current stat
            // 5 are removed; a spell costing exactly that much stays listed.
            if (item.stats[2] > gameCharacter.getStat(5, 0)) {
                this.magicItems.removeElementAt(index--);
            } else if (gameCharacter.special || item.type > 23) {
                item.listMode = -1;
            }
        }
    }

    private void loadEquipChoices(GameCharacter gameCharacter, int slot) {
        // Candidates for the slot. Each one is then dropped if its job requirement fails or if
        // none is free, that is, count equals status.
        GameData.collectItemsByType(this.equipSlotTypes[slot], this.equipChoices, -1);

        for (int index = 0; index < this.equipChoices.size(); index++) {
            FrameKey ref = (FrameKey) this.equipChoices.elementAt(index);
            GoodsItem item = GameData.getItem(ref.id);
            // A jobReq of 0 accepts any character. Otherwise it must equal the character's
            // jobIndex; for example, jobReq 2 is kept only for a character with jobIndex 2.
            short jobReq = item.stats[1];

            if ((jobReq != 0 && jobReq != gameCharacter.jobIndex) || item.count == item.status) {
                this.equipChoices.removeElementAt(index--);
            }
        }

        // Inserted after filtering so the unequip row is always present and always at row 0, even
        // when no item fits.
        this.equipChoices.insertElementAt(this.unequipItem, 0);
    }

    /**
     * mode 0 lists the whole party, 1 only characters that are not special, and 2 only special
     * ones. Item and spell selection use 1 or 2.
     */
    private void loadPartyList(int mode) {
        this.partyList.removeAllElements();

        for (int index = 0; index < this.game.party.size(); index++) {
            GameCharacter gameCharacter = (GameCharacter) this.game.party.elementAt(index);

            if (mode == 0 || mode == 1 && !gameCharacter.special || mode == 2 && gameCharacter.special) {
                // listIndex is set to -1 on each character as it is added to the target list.
                gameCharacter.listIndex = -1;
                this.partyList.addElement(gameCharacter);
            }
        }
    }

    /**
     * Runs once per frame. It dispatches on the type of the current level, and action 2 and action
     * 3 are the outcomes handled below (action 3 only on the top level and the equipment choices).
     */
    public final void update() {
        // Nothing in the menu reacts while the message box is open.
        if (this.game.messageBox.isClosed()) {
            // The action, type, selected row and entry are all taken before any list is rebuilt,
            // so they describe the row as it was at the start of the frame.
            int action = this.menu.action();
            int type = this.menu.typeAt(this.menu.index);
            int value = this.menu.valueAt(this.menu.index);
            Object obj = this.menu.objectAt(this.menu.index);
            GameCharacter gameCharacter;
            int index;

            switch (type) {
                case 0:
                    if (action == 2) {
                        switch (value) {
                            case 1:
                                GameCharacter character = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);
                                this.loadEquipment(character);
                                break;
                            case 2:
                                this.loadBagItems(this.bagGroupIndex);
                                break;
                            case 3:
                                GameCharacter magicCharacter = (GameCharacter) this.game.party.elementAt(this.magicCharIndex);
                                this.loadMagicList(magicCharacter);
                                break;
                            case 4:
                            case 5:
                                // Both 存档 and 读档 preset the slot list's row to playTimes[0] - 1,
                                // matching the row-to-slot offset of 1 used by saveSlot and
                                // loadSlot.
                                this.menu.setValueAt(4, (int) this.game.playTimes[0] - 1);
                                break;
                        }
                    }

                    if (action == 3) {
                        // Action 3 on the top level leaves the menu for scene 4; the return skips
                        // the rest of this frame's handling.
                        this.game.setScene(4, 0);
                        return;
                    }
                    break;
                case 1: {
                    boolean moved = false;
                    // KeyState codes 3 and 1 step the cursor backwards and forwards, wrapping at
                    // both ends of the party. clearKeys follows each step so the same key state is
                    // not handled again.
                    if (KeyState.isKeyDown(3)) {
                        if (--this.equipCharIndex < 0) {
                            this.equipCharIndex = this.game.party.size() - 1;
                        }
                        moved = true;
                    } else if (KeyState.isKeyDown(1)) {
                        if (++this.equipCharIndex >= this.game.party.size()) {
                            this.equipCharIndex = 0;
                        }
                        moved = true;
                    }

                    if (moved) {
                        KeyState.clearKeys();
                        gameCharacter = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);
                        this.loadEquipment(gameCharacter);
                    }

                    if (action == 2) {
                        // Converts the list row to an equipIds index past the skipped index 1: row
                        // 0 gives slot 0, row 1 gives 2, and row 3 gives 4.
                        this.selectedSlot = value == 0 ? 0 : value + 1;
                        gameCharacter = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);
                        this.loadEquipChoices(gameCharacter, this.selectedSlot);
                        return;
                    }
                    break;
                }
                case 2:
                    boolean slotChanged = false;
                    if (KeyState.isKeyDown(3)) {
                        if (--this.bagGroupIndex < 0) {
                            this.bagGroupIndex = this.bagGroupTypes.length - 1;
                        }
                        slotChanged = true;
                    } else if (KeyState.isKeyDown(1)) {
                        if (++this.bagGroupIndex >= this.bagGroupTypes.length) {
                            this.bagGroupIndex = 0;
                        }
                        slotChanged = true;
                    }

                    if (slotChanged) {
                        KeyState.clearKeys();
                        // Switching group rebuilds bagItems, so the selection returns to row 0 so
                        // that it stays inside the new list.
                        this.menu.setValueAt(type, 0);
                        this.loadBagItems(this.bagGroupIndex);
                    }

                    if (action == 2) {
                        // obj is the selected bagItems entry, which this branch handles as a
                        // GoodsItem.
                        GoodsItem slotItem = (GoodsItem) obj;
                        // Bit 0 of the type enables the next level and also makes case 6 apply the
                        // item to every listed character. Bit 1 chooses the special-only target
                        // list. Type 3 hits all special characters; type 2 hits one of
                        // them.
                        this.menu.setEnabledAt(this.menu.index + 1, slotItem.type % 2 > 0);
                        if (slotItem.type % 4 > 1) {
                            this.loadPartyList(2);
                            return;
                        }
                        this.loadPartyList(1);
                        return;
                    }
                    break;
                case 3: {
                    boolean moved = false;
                    if (KeyState.isKeyDown(3)) {
                        if (--this.magicCharIndex < 0) {
                            this.magicCharIndex = this.game.party.size() - 1;
                        }
                        moved = true;
                    } else if (KeyState.isKeyDown(1)) {
                        if (++this.magicCharIndex >= this.game.party.size()) {
                            this.magicCharIndex = 0;
                        }
                        moved = true;
                    }

                    if (moved) {
                        KeyState.clearKeys();
                        // The spell list is rebuilt for another caster, so the selection goes back
                        // to row 0 as in the bag tab.
                        this.menu.setValueAt(type, 0);
                        gameCharacter = (GameCharacter) this.game.party.elementAt(this.magicCharIndex);
                        this.loadMagicList(gameCharacter);
                    }

                    if (action == 2) {
                        GoodsItem magicItem = (GoodsItem) obj;
                        // Same type rule as for bag items: bit 0 means all targets, bit 1
                        // means the special-only list.
                        this.menu.setEnabledAt(this.menu.index + 1, magicItem.type % 2 > 0);
                        if (magicItem.type % 4 > 1) {
                            this.loadPartyList(2);
                            return;
                        }
                        this.loadPartyList(1);
                        return;
                    }
                    break;
                }
                case 4:
                    if (action == 2) {
                        // The previous level's selected row tells the two apart: row 4 (存档) saves
                        // and anything else (读档) loads into slot value + 1.
                        if (this.menu.valueAt(this.menu.index - 1) == 4) {
                            String err = this.game.saveSlot(value + 1, null);
                            if (err == null) {
                                this.game.showMessage(-1, "存档成功", null, true);
                                // A successful save also runs a script with the arguments stage,
                                // 4, 0.
                                this.game.runScript(new String[] {"stage", "4", "0"}, true);
                            } else {
                                this.game.showMessage(-1, err, null, true);
                            }
                            return;
                        }

                        // On a successful load, nothing more happens here; only an error string is
                        // shown.
                        String err = this.game.loadSlot(value + 1, null);
                        if (err != null) {
                            this.game.showMessage(-1, err, null, true);
                            return;
                        }
                    }
                    break;
                case 5:
                    // Equipment changes always go to the character under the equipment-tab cursor.
                    GameCharacter character = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);

                    if (action == 2) {
                        GoodsItem item = (GoodsItem) obj;
                        // value is the row in equipChoices, where row 0 is the unequip entry.
                        if (value > 0) {
                            // A real item is equipped directly. Unequip is only attempted when the
                            // selected slot holds a positive id, so choosing it on an empty slot
                            // does nothing.
                            character.setEquip(item, true);
                        } else if (character.equipIds[this.selectedSlot] > 0) {
                            character.setEquip(GameData.getItem(character.equipIds[this.selectedSlot]), false);
                        }

                        // The slot list is rebuilt so the changed slot shows its new item before
                        // the choice level closes.
                        this.loadEquipment(character);
                        // Any equip change closes the list of choices.
                        this.menu.closing = 1;
                    }

                    if (action == 3) {
                        // Cancelling also reloads, which sets listMode 5 on the equipment rows
                        // again.
                        this.loadEquipment(character);
                        return;
                    }
                    break;
                case 6:
                    if (action == 2) {
                        // The level below the target list decides the source: type 2 is a bag
                        // item, and any other type is a spell from the magic tab.
                        int i = this.menu.typeAt(this.menu.index - 1);
                        GoodsItem usedItem = (GoodsItem) this.menu.objectAt(this.menu.index - 1);

                        // For an odd item type, every listed target receives the item; otherwise
                        // only the chosen row's character does. Either way, exactly one unit is
                        // removed afterwards.
                        if (i == 2) {
                            if (usedItem.type % 2 > 0) {
                                for (index = 0; index < this.partyList.size(); index++) {
                                    gameCharacter = (GameCharacter) this.partyList.elementAt(index);
                                    gameCharacter.applyItem(usedItem);
                                }
                            } else {
                                gameCharacter = (GameCharacter) obj;
                                gameCharacter.applyItem(usedItem);
                            }

                            GameData.adjustItemCount(usedItem.id, -1);
                            // Reloading drops the item from the list once the last one is used,
                            // because count then equals status.
                            this.loadBagItems(this.bagGroupIndex);
                        } else {
                            GameCharacter magicCaster = (GameCharacter) this.game.party.elementAt(this.magicCharIndex);
                            // The cost is paid once, before the spell is applied, however many
                            // targets are listed. The list is reloaded afterwards so spells the
                            // caster can no longer afford disappear.
                            magicCaster.addStat(5, 0, -usedItem.stats[2], false);

                            if (usedItem.type % 2 > 0) {
                                for (index = 0; index < this.partyList.size(); index++) {
                                    gameCharacter = (GameCharacter) this.partyList.elementAt(index);
                                    gameCharacter.applyItemFrom(magicCaster, usedItem);
                                }
                            } else {
                                gameCharacter = (GameCharacter) obj;
                                gameCharacter.applyItemFrom(magicCaster, usedItem);
                            }

                            this.loadMagicList(magicCaster);
                        }

                        // Setting closing to 1 after a use closes the target level.
                        this.menu.closing = 1;
                        return;
                    }
                    break;
                case 7:
                    if (KeyState.isKeyDown(3)) {
                        if (--this.statusCharIndex < 0) {
                            this.statusCharIndex = this.game.party.size() - 1;
                        }
                        KeyState.clearKeys();
                    } else if (KeyState.isKeyDown(1)) {
                        if (++this.statusCharIndex >= this.game.party.size()) {
                            this.statusCharIndex = 0;
                        }
                        KeyState.clearKeys();
                    }

                    // KeyState code 0 scrolls up and code 2 scrolls down; with neither key down,
                    // the direction is 0 and the hold count resets.
                    this.scrollDirection = 0;
                    if (KeyState.isKeyDown(0)) {
                        this.scrollDirection = -1;
                    } else if (KeyState.isKeyDown(2)) {
                        this.scrollDirection = 1;
                    }

                    // The first frame of a press sets the count to 3 and bumps it to 4, so the
                    // view moves at once. After that the count restarts at 1, giving one step
                    // every third frame while the key is held (2, 3, 4).
                    if (this.scrollDirection != 0) {
                        if (this.scrollHoldCount == 0) {
                            this.scrollHoldCount = 3;
                        }
                        ++this.scrollHoldCount;
                    } else {
                        this.scrollHoldCount = 0;
                    }

                    // Example: with 11 rows and 7 visible, the offset is clamped to 0 through 4.
                    if (this.scrollHoldCount > 3) {
                        this.scrollOffset += this.scrollDirection;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        if (this.scrollOffset > this.totalRows - this.visibleRows) {
                            this.scrollOffset = this.totalRows - this.visibleRows;
                        }
                        this.scrollHoldCount = 1;
                        return;
                    }
                    break;
                case 8:
                    if (action == 2) {
                        // Row 0 of confirmOptions is 确定 (confirm). It clears the screen stack; 取消
                        // (cancel) only closes the confirm list.
                        if (value == 0) {
                            // Confirming exit clears the whole screen stack rather than closing
                            // only this level.
                            this.game.screens.clear();
                            return;
                        }
                        this.menu.closing = 1;
                    }
            }

        }
    }

    public final void paint(Graphics graphics) {
        // Clears the full 176 x 196 screen before the MenuList draws its levels on top.
        graphics.setClip(0, 0, 176, 196);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 196);
        this.menu.paint(this, graphics);
    }

    public final boolean paintOverlay(Graphics graphics, int level) {
        int type;
        // The top level is drawn from the cached buffer. Only the names and the coin label are
        // drawn fresh each frame.
        if ((type = this.menu.typeAt(level)) == 0) {
            // The overview is rendered into buffers[0] only once, on the first paint after
            // activation or after another tab has been shown. Later frames just blit buffers[0].
            if (!this.backgroundDrawn && level == this.menu.index) {
                this.backgroundDrawn = true;
                Graphics buffer = GameUtil.screenGraphics[0];
                buffer.setClip(0, 0, 176, 196);
                buffer.setColor(0);
                buffer.fillRect(0, 0, 176, 196);
                this.paintPartyOverview(GameUtil.screenGraphics[0]);
            }

            graphics.setClip(0, 0, 176, 196);
            graphics.drawImage(GameUtil.buffers[0], 0, 0, 0);
            this.paintNames(graphics);
            return false;
        } else {
            // Drawing any other level marks the buffer stale, so returning to the top level
            // rebuilds the overview.
            this.backgroundDrawn = false;
            if (type == 7) {
                this.paintStatusList(graphics);
                return true;
            } else if (type == 1) {
                this.paintAttributes(graphics);
                return false;
            } else if (type == 2) {
                this.paintBagGroups(graphics);
                return false;
            } else if (type == 3) {
                this.paintCharacters(graphics);
                return false;
            } else if (type == 5) {
                this.paintCurrentItem(graphics);
                return false;
            } else {
                return false;
            }
        }
    }

    private void paintCurrentItem(Graphics graphics) {
        // The list is anchored to the bottom with a 4 px margin, and the description panel fills
        // the space above it.
        this.menu.listY = 196 - this.menu.height - 4;
        GameCharacter character = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);
        String description = null;
        short equipId;

        if ((equipId = character.equipIds[this.selectedSlot]) != 0) {
            GoodsItem item = GameData.getItem(equipId);
            description = item.description;
        }

        int panelH = this.menu.listY - this.menu.padding * 2 - 10;
        int textX = this.menu.panelX + 3;
        GameUtil.drawPanel(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);

        if (description != null) {
            int startLine = this.menu.textScroll > this.descLines ? 0 : this.menu.textScroll;
            // The returned line count is stored for the next frame's check.
            this.descLines = GameUtil.drawText(description, this.menu.panelWidth, startLine, 2, graphics, textX, 8);
        } else {
            graphics.drawString("当前位置为空", textX, 8, 0);
        }

        GameUtil.drawFrame(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
    }

    private void paintCharacters(Graphics graphics) {
        // Uses the same bottom-anchored layout as paintCurrentItem, with the caster row and its
        // two bars in the top panel.
        this.menu.listY = 196 - this.menu.height - 4;
        int panelH = this.menu.listY - this.menu.padding * 2 - 10;
        GameUtil.drawPanel(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
        this.paintCharacterRow(graphics, this.magicCharIndex, true, 9);
        GameUtil.drawFrame(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
    }

    private void paintBagGroups(Graphics graphics) {
        // Uses the same layout as the other tabs, with one item-face box per bag group above the
        // list.
        this.menu.listY = 196 - this.menu.height - 4;
        int panelH = this.menu.listY - this.menu.padding * 2 - 10;
        GameUtil.drawPanel(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
        Bitmap itemFace = GameData.getImage("itemface");

        // Three boxes 42 px apart, at x 5, 47 and 89, one per bagGroupTypes group. bagGroupIndex
        // selects among them.
        for (int group = 0; group < 3; group++) {
            int x = 5 + group * 42;
            if (group == this.bagGroupIndex) {
                graphics.setColor(10053188);
                GameUtil.drawBox(graphics, x, 9, 39, 39);
            }
            itemFace.drawFrame(graphics, group, x, 10);
            graphics.setClip(0, 0, 176, 196);
        }

        GameUtil.drawFrame(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
    }

    private void paintAttributes(Graphics graphics) {
        this.menu.listY = 196 - this.menu.height - 4;
        int panelH = this.menu.listY - this.menu.padding * 2 - 10;
        GameUtil.drawPanel(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
        GameCharacter character = (GameCharacter) this.game.party.elementAt(this.equipCharIndex);
        // Face row for the equipment tab, with the equipped character outlined and no bars.
        this.paintCharacterRow(graphics, this.equipCharIndex, false, 5);
        Bitmap statenum = GameData.getImage("statenum");
        Bitmap flag = GameData.getImage("flag");
        graphics.setColor(7630661);
        // Separator under the faces; the five stat figures go below it.
        graphics.drawLine(1, 57, 174, 57);

        flag.drawFrame(graphics, 4, 5, 63);
        // Stats 6 to 10, the ones listed under 物攻 to 速度 in the status view, are drawn in a row 34
        // px apart (x 16, 50, 84, 118, 152), each just right of its flag frame 4 to 8.
        GameUtil.drawNumberWithSprite(character.getStat(6, 3), 0, statenum, graphics, 16, 64);
        flag.drawFrame(graphics, 5, 39, 63);
        GameUtil.drawNumberWithSprite(character.getStat(7, 3), 0, statenum, graphics, 50, 64);

        flag.drawFrame(graphics, 6, 73, 63);
        GameUtil.drawNumberWithSprite(character.getStat(8, 3), 0, statenum, graphics, 84, 64);
        flag.drawFrame(graphics, 7, 107, 63);
        GameUtil.drawNumberWithSprite(character.getStat(9, 3), 0, statenum, graphics, 118, 64);
        flag.drawFrame(graphics, 8, 141, 63);
        GameUtil.drawNumberWithSprite(character.getStat(10, 3), 0, statenum, graphics, 152, 64);
        GameUtil.drawFrame(graphics, this.menu.panelX, 4, this.menu.panelWidth, panelH, 2);
    }

    private void paintStatusList(Graphics graphics) {
        // With padding 2 this gives contentH 126, listY 66, panelWidth 168 and listX 4. The
        // columns then fall at x 7 (labels), 63 (values), 103 (icon) and 119 (second value).
        int contentH = this.visibleRows * 18;
        int listY = 196 - contentH - this.menu.padding * 2;
        int panelWidth = 172 - this.menu.padding * 2;
        int listX = 2 + this.menu.padding;
        GameUtil.drawPanel(graphics, listX, 2 + this.menu.padding, panelWidth, listY - 10 - this.menu.padding * 2, 2);
        GameUtil.drawPanel(graphics, listX, listY, panelWidth, contentH, 2);
        GameCharacter character = (GameCharacter) this.game.party.elementAt(this.statusCharIndex);
        int labelX = listX + 3;
        int valueX = labelX + 48 + 8;
        int iconX = valueX + 32 + 8;
        int iconX2 = iconX + 16;
        this.paintCharacterRow(graphics, this.statusCharIndex, false, 8);
        Bitmap ascii = GameData.getImage("ascii");
        int rowY = listY;
        graphics.setColor(16777215);

        // The clamp in update keeps scrollOffset between 0 and totalRows - visibleRows, so row
        // never goes past statLabels.
        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; row++) {
            if (row == 0) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                graphics.drawString(character.name, valueX, rowY, 0);
            } else if (row == 1) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                graphics.drawString(ConstantTable.classNames[character.jobIndex], valueX, rowY, 0);
            } else if (row == 2) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                GameUtil.drawNumber(character.getStat(0, 0), false, 0, graphics, valueX, rowY);
            } else if (row == 3) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                // Row 3 prints stat 1 mode 0 minus stat 1 mode 4, the same figure the overview
                // draws second.
                GameUtil.drawNumber(character.getStat(1, 0) - character.getStat(1, 4), false, 0, graphics, valueX, rowY);
            } else if (row == 4) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                GameUtil.drawNumber(character.getStat(3, 0), false, 0, graphics, valueX, rowY);
                // Rows 4 and 5 show two figures: stat 3 or 5 in mode 0, then ascii frame 14, then
                // stat 2 or 4 in mode 3.
                ascii.drawFrame(graphics, 14, iconX + 4, rowY + 1);
                GameUtil.drawNumber(character.getStat(2, 3), false, 0, graphics, iconX2, rowY);
            } else if (row == 5) {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                GameUtil.drawNumber(character.getStat(5, 0), false, 0, graphics, valueX, rowY);
                ascii.drawFrame(graphics, 14, iconX + 4, rowY + 1);
                GameUtil.drawNumber(character.getStat(4, 3), false, 0, graphics, iconX2, rowY);
            } else {
                graphics.drawString(statLabels[row], labelX, rowY, 0);
                // Rows 6 to 10 print the stat with the same number as the row, in mode 3.
                GameUtil.drawNumber(character.getStat(row, 3), false, 0, graphics, valueX, rowY);
            }

            rowY += 18;
        }

        // The scroll bar is drawn only when rows are hidden, at x panelWidth + 1, as a 3 px track
        // and thumb.
        if (this.visibleRows < this.totalRows) {
            graphics.setColor(6710886);
            graphics.fillRect(panelWidth + 1, listY, 3, contentH);
            graphics.setColor(11184810);
            // Example: at offset 4, thumbY = 4 * 126 / 11 = 45 and thumbH = 7 * 126 / 11 = 80.
            // They end at 125, within 2 px of 126, so thumbH becomes 81 and the thumb reaches the
            // bottom of the track.
            int thumbY = this.scrollOffset * contentH / this.totalRows;
            int thumbH = this.visibleRows * contentH / this.totalRows;
            if (Math.abs(thumbY + thumbH - contentH) < 2) {
                thumbH = contentH - thumbY;
            }
            graphics.fillRect(panelWidth + 1, listY + thumbY, 3, thumbH);
        }

        GameUtil.drawFrame(graphics, listX, 2 + this.menu.padding, panelWidth, listY - 10 - this.menu.padding * 2, 2);
        GameUtil.drawFrame(graphics, listX, listY, panelWidth, contentH, 2);
    }

    private void paintCharacterRow(Graphics graphics, int selected, boolean showStats, int y) {
        Bitmap charface = GameData.getImage("charface");
        Bitmap flag = GameData.getImage("flag");

        for (int index = 0; index < this.game.party.size(); index++) {
            // Faces are placed 42 px apart from x 5, and the selected one gets a 39 x 44 box.
            int x = 5 + index * 42;
            GameCharacter character = (GameCharacter) this.game.party.elementAt(index);
            if (index == selected) {
                graphics.setColor(10053188);
                GameUtil.drawBox(graphics, x, y, 39, 44);
            }

            charface.drawFrame(graphics, character.faceId, x, y + 1);
            graphics.setClip(0, 0, 176, 196);
            // With bars, two flag frames and two 33 px bars are drawn below the 44 px face box.
            // The clip is reset after the flags because drawFrame can leave it narrowed.
            if (showStats) {
                flag.drawFrame(graphics, 9, x - 1, y + 44 + 2);
                flag.drawFrame(graphics, 10, x - 1, y + 44 + 7);
                graphics.setClip(0, 0, 176, 196);
                GameUtil.drawBar(character, true, false, false, graphics, x + 6, y + 44 + 3, 33, 2);
                GameUtil.drawBar(character, false, false, false, graphics, x + 6, y + 44 + 8, 33, 2);
            }
        }

    }

    private void paintPartyOverview(Graphics graphics) {
        // The right-hand panel takes the width left over beside the menu column.
        int overviewW = 176 - this.menu.panelWidth - this.menu.padding * 4 - 10;
        GameUtil.drawPanel(graphics, this.menu.panelWidth + this.menu.padding * 4 + 6, 2 + this.menu.padding, overviewW, 192 - this.menu.padding * 2, 2);

        for (int index = 0; index < this.game.party.size(); index++) {
            GameCharacter character = (GameCharacter) this.game.party.elementAt(index);
            // Even and odd party members swap sides: even indexes put the face at x 60 and the
            // text at 107, odd ones the text at 60 and the face at 128. Rows are 48 px apart.
            int nameX = index % 2 == 0 ? 107 : 60;
            int faceX = index % 2 == 0 ? 60 : 128;
            int rowY = index * 48;
            Bitmap charface = GameData.getImage("charface");
            charface.drawFrame(graphics, character.faceId, faceX, rowY + 4);
            graphics.setClip(0, 0, 176, 196);
            graphics.setColor(16773250);
            graphics.drawString(character.name, nameX - 1, rowY - 1, 0);
            rowY += 17;
            Bitmap statenum = GameData.getImage("statenum");
            Bitmap flag = GameData.getImage("flag");
            flag.drawFrame(graphics, 0, nameX, rowY);
            // Under the name, stat 0 and then stat 1 mode 0 minus stat 1 mode 4 are drawn with
            // flag frames 0 and 1, followed by two 59 px bars.
            GameUtil.drawNumberWithSprite(character.getStat(0, 0), 0, statenum, graphics, nameX + 12, rowY);
            flag.drawFrame(graphics, 1, nameX + 25, rowY);
            GameUtil.drawNumberWithSprite(character.getStat(1, 0) - character.getStat(1, 4), 0, statenum, graphics, nameX + 37, rowY);
            int barY = rowY + 9;
            GameUtil.drawBar(character, true, true, false, graphics, nameX, barY, 59, 2);
            barY += 11;
            GameUtil.drawBar(character, false, true, false, graphics, nameX, barY, 59, 2);
            // Divider lines follow only the first three entries, so a fourth member gets none
            // below it.
            if (index < 3) {
                graphics.setColor(7630661);
                graphics.drawLine(52, barY + 11, 173, barY + 11);
            }
        }

        GameUtil.drawFrame(graphics, this.menu.panelWidth + this.menu.padding * 4 + 6, 2 + this.menu.padding, overviewW, 192 - this.menu.padding * 2, 2);
        graphics.setColor(16773250);
        graphics.drawString("银币", 9, 160, 0);
        // The coin total goes under the 银币 label in the bottom-left corner.
        GameUtil.drawNumber(this.game.coins, false, 1, graphics, 25, 178);
        graphics.setClip(0, 0, 176, 196);
    }

    private void paintNames(Graphics graphics) {
        // Redraws the names and the coin label at the same positions paintPartyOverview uses, on
        // top of the blitted buffer.
        for (int index = 0; index < this.game.party.size(); index++) {
            GameCharacter character = (GameCharacter) this.game.party.elementAt(index);
            int nameX = index % 2 == 0 ? 107 : 60;
            int nameY = index * 48;
            graphics.setColor(16773250);
            graphics.drawString(character.name, nameX - 1, nameY - 1, 0);
        }

        graphics.setColor(16773250);
        graphics.drawString("银币", 9, 160, 0);
    }

    public final boolean paintRowBase(Graphics graphics, int level, Object entry, int row, int x, int y) {
        int type;
        // Equipment rows draw the slot label, the item name 38 px further right, and the stars
        // aligned to the value column. This is the only branch that returns true.
        if ((type = this.menu.typeAt(level)) == 1) {
            GoodsItem item = (GoodsItem) entry;
            graphics.setColor(16777215);
            // row picks the name from slotNames, so the number of equipment rows is limited
            // to its four entries.
            graphics.drawString(this.slotNames[row], x, y, 0);
            graphics.drawString(item.name, x + 38, y, 0);
            // The stars' x is computed from the panel width, padding and valueWidth, so it lines
            // up with the right-hand value column.
            GameUtil.drawStars(item, graphics, x + this.menu.panelWidth - this.menu.padding - this.menu.valueWidth - 2, y);
            graphics.setClip(0, 0, 176, 196);
            return true;
        } else if (type == 6) {
            GameCharacter character = (GameCharacter) entry;
            // Target rows get two short 20 px bars at x + 52, with the first bar's boolean
            // argument true and the second's false.
            GameUtil.drawBar(character, true, false, false, graphics, x + 48 + 4, y + 5, 20, 2);
            GameUtil.drawBar(character, false, false, false, graphics, x + 48 + 4, y + 10, 20, 2);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 176, 196);
            return false;
        } else {
            return false;
        }
    }

    public final void paintRow(Graphics graphics, int level, Object entry, int row, int x, int y) {
        int type;
        // Bag, magic and equipment-choice rows share one branch. Bag and choice rows show count
        // and stars, while magic rows show the stats[2] cost right-aligned in the value column.
        if ((type = this.menu.typeAt(level)) == 2 || type == 3 || type == 5) {
            GoodsItem item = (GoodsItem) entry;
            // The amount held is count minus status. The number sprite is drawn only when more than
            // one is held, using frame count - 1.
            int count = item.count - item.status;
            // Right-hand offset where the magic cost number is drawn.
            int valueOffset = this.menu.panelWidth - this.menu.valueWidth - 6;
            if (type == 2 || type == 5) {
                if (!item.name.equals("卸下当前的装备")) {
                    // goodsnum frame count - 1 is drawn only when more than one is held, so a
                    // count of 3 uses frame 2.
                    if (count > 1) {
                        GameData.getImage("goodsnum").drawFrame(graphics, count - 1, x + 8, y + 6);
                    }
                    GameUtil.drawStars(item, graphics, x + this.menu.panelWidth - this.menu.padding - this.menu.valueWidth - 2, y);
                    graphics.setClip(0, 0, 176, 196);
                }
            } else {
                GameUtil.drawNumber(item.stats[2], false, 2, graphics, x + valueOffset, y);
            }

        } else if (type == 4) {
            // Slot row r reads playTimes[r + 1] as milliseconds. Hours are capped at 99, and
            // minutes are the remainder; for example, 7384500 ms is 7384 s, which gives 2 hours
            // and 3 minutes.
            long totalSeconds = this.game.playTimes[row + 1] / 1000L;
            int shownHours = Math.min((int) (totalSeconds / 3600L), 99);
            int minutes = (int) (totalSeconds % 3600L / 60L);
            Bitmap ascii = GameData.getImage("ascii");
            int textX = x + 48 + 24;
            GameUtil.drawNumber(shownHours, false, 2, graphics, textX, y);
            ascii.drawFrame(graphics, 25, textX, y + 1);
            textX += 24;
            GameUtil.drawNumber(minutes, false, 2, graphics, textX, y);
        }
    }

    public final boolean isCursorAt(int level) {
        int curType = this.menu.typeAt(this.menu.index);
        int targetType;
        // Besides the current level, the cursor also shows on a bag or magic level while its
        // target list (type 6) is open, and on the top level while the slot list or the exit
        // confirmation is open.
        if ((targetType = this.menu.typeAt(level)) != 2 && targetType != 3 || curType != 6) {
            if (targetType == 0 && (curType == 4 || curType == 8)) {
                return true;
            }
            if (level == this.menu.index) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
}
