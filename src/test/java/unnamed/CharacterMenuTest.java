/*
 * Drives the field's character menu through key presses on one game shared by every test, so what
 * one test leaves (items, equipment, saves, position) is where the next starts. Tests open the
 * menu from scene 1 with openTab, step rows with moveTo and then assert on stats, items and fields
 * read from the top screen; in these tests -6 opens and backs out of the menu, -5 chooses, and -2
 * and -1 move down and up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CharacterMenuTest {
    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Play.newGame();
    }

    private static GameCharacter hero() {
        return (GameCharacter) game.party.elementAt(0);
    }

    private static GameCharacter mage() {
        return (GameCharacter) game.party.elementAt(1);
    }

    /** Opens the field menu and chooses a tab. */
    private static MenuList openTab(int tab) throws Exception {
        // Puts the player in scene 1 at cell 2, 2 facing direction 2 first, so each tab is opened
        // from the same place.
        Play.scene(game, 1, 2, 2, 2);
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof CharacterMenu, 2000));
        MenuList menu = (MenuList) Play.field(Play.top(game), "menu");
        moveTo(menu, tab);
        Play.press(game, -5);
        // Gives the game time to act on the choice before the caller reads the menu.
        Thread.sleep(200);
        return menu;
    }

    /** Moves the current level's cursor to a row. */
    private static void moveTo(MenuList menu, int row) throws Exception {
        // One press per row, with no wrap taken into account, so the target must lie inside the
        // current level's list: from row 0 to row 3 this presses -2 three times.
        int from = menu.valueAt(menu.index);
        Play.press(game, row > from ? -2 : -1, Math.abs(row - from));
    }

    @Test
    public void aKeyHeldForTwoTicksLeavesTheFieldMenuOpen() throws Exception {
        // The open key is held down for 250 ms, across more than one tick; the menu must still be
        // open after release, and only a new press returns to the field.
        Play.scene(game, 1, 2, 2, 2);
        game.keyPressed(-6);
        Thread.sleep(250);
        game.keyReleased(-6);
        Thread.sleep(250);
        assertTrue(Play.top(game) instanceof CharacterMenu);
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 2000));
    }

    @Test
    public void statusPagesSwitchCharacterAndBackingOutReturnsToTheField() throws Exception {
        MenuList menu = openTab(0);
        // Tab 0 opens list 7 as the new level; -4 then moves to the second character and -2
        // scrolls the page by one.
        assertEquals(7, menu.typeAt(menu.index));
        Play.press(game, -4);
        assertEquals(1, Play.field(Play.top(game), "statusCharIndex"));
        Play.press(game, -2);
        assertEquals(1, Play.field(Play.top(game), "scrollOffset"));
        Play.press(game, -6, 2);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 2000));
    }

    @Test
    public void equippingAddsTheWeaponAndOnlyTheJobsWeaponsAreListed() throws Exception {
        MenuList menu = openTab(1);
        // This extra choose opens the weapon list (list 5) with two rows; choosing row 1 equips
        // item 10 and adds 5 attack, and the next two chooses take it off, restoring slot 0 and
        // the attack.
        Play.press(game, -5);
        Thread.sleep(200);
        assertEquals(5, menu.typeAt(menu.index));
        java.util.Vector choices = (java.util.Vector) Play.field(Play.top(game), "equipChoices");
        assertEquals(2, choices.size());
        int attack = hero().getStat(6, 3);
        moveTo(menu, 1);
        Play.press(game, -5);
        assertEquals(10, hero().equipIds[0]);
        assertEquals(attack + 5, hero().getStat(6, 3));
        assertEquals(1, GameData.getItem(10).status);
        Play.press(game, -5);
        Play.press(game, -5);
        assertEquals(0, hero().equipIds[0]);
        assertEquals(attack, hero().getStat(6, 3));
        Play.press(game, -6, 3);
    }

    @Test
    public void aPotionHealsOneAndALargePotionHealsAll() throws Exception {
        // Both lose 50 HP first; then item 1 gives the hero 30, and item 2 gives the hero 25 more
        // (30 + 25 = 55) and the mage 25.
        hero().addStat(3, 0, -50, true);
        mage().addStat(3, 0, -50, true);
        int heroHp = hero().getStat(3, 0);
        int mageHp = mage().getStat(3, 0);
        int potions = GameData.getItem(1).count;
        MenuList menu = openTab(2);
        java.util.Vector bag = (java.util.Vector) Play.field(Play.top(game), "bagItems");
        moveTo(menu, bag.indexOf(new FrameKey(1)));
        Play.press(game, -5);
        Play.press(game, -5);
        assertEquals(heroHp + 30, hero().getStat(3, 0));
        assertEquals(potions - 1, GameData.getItem(1).count);
        moveTo(menu, bag.indexOf(new FrameKey(2)));
        Play.press(game, -5);
        Play.press(game, -5);
        assertEquals(heroHp + 55, hero().getStat(3, 0));
        assertEquals(mageHp + 25, mage().getStat(3, 0));
        Play.press(game, -6, 3);
    }

    @Test
    public void castingASpellCostsItsMagicAndTheListDropsWhatCannotBePaid() throws Exception {
        // A cast costs 4 MP; the HP check also passes when HP already equals getStat(2, 3). Adding
        // 3 - mp leaves exactly 3 MP, which pays for no spell, so magicItems ends empty.
        int mp = hero().getStat(5, 0);
        int hp = hero().getStat(3, 0);
        MenuList menu = openTab(3);
        assertEquals(3, menu.typeAt(menu.index));
        Play.press(game, -5);
        Play.press(game, -5);
        assertEquals(mp - 4, hero().getStat(5, 0));
        assertTrue(hero().getStat(3, 0) > hp || hp == hero().getStat(2, 3));
        hero().addStat(5, 0, -hero().getStat(5, 0) + 3, true);
        Play.press(game, -4);
        Play.press(game, -3);
        assertEquals(0, ((java.util.Vector) Play.field(Play.top(game), "magicItems")).size());
        Play.press(game, -6, 3);
    }

    @Test
    public void savingToSlotTwoAndLoadingItPutsThePlayerBack() throws Exception {
        // Row 1 of the save tab writes slot 2 and sets playTimes[0] to 2. After walking to 3, 3
        // and adding 99 coins, rows 5 then 1 load slot 2, which must put back cell 2, 2 and the
        // old coin count.
        MenuList menu = openTab(4);
        moveTo(menu, 1);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 2000));
        assertEquals(2, game.playTimes[0]);
        assertTrue(Emulator.waitFor(() -> game.modalCount == 0, 3000));
        Play.press(game, -4);
        assertTrue(Emulator.waitFor(() -> game.player.cellX == 3 && !game.player.moving, 2000));
        Play.press(game, -2);
        assertTrue(Emulator.waitFor(() -> game.player.cellY == 3 && !game.player.moving, 2000));
        int coins = game.coins;
        game.coins = coins + 99;
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof CharacterMenu, 2000));
        moveTo(menu, 5);
        Play.press(game, -5);
        moveTo(menu, 1);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 2000));
        assertEquals(2, game.player.cellX);
        assertEquals(2, game.player.cellY);
        assertEquals(coins, game.coins);
    }

    @Test
    public void exitGoesToTheStartMenuAndContinueReturnsToTheSave() throws Exception {
        // The direct call holds the game's monitor. Continue (start menu row 1) loads the slot in
        // playTimes[0] and here must land at cell 2, 2 with both party members.
        synchronized (game) {
            assertEquals(null, game.saveSlot(3, null));
        }
        openTab(6);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof SceneSwitcher, 2000));
        assertTrue(Play.child(game) instanceof TitleScreen);
        Play.press(game, -2);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 2000));
        assertEquals(2, game.player.cellX);
        assertEquals(2, game.player.cellY);
        assertEquals(2, game.party.size());
        // No test in this class saves slot 1, so loading it returns an error string instead of
        // null.
        assertEquals("存档为空", game.loadSlot(1, null));
    }
}
