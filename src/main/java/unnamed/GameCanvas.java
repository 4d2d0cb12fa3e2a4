package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one Canvas and loop. It keeps the stack of open screens (the top one is current), the
 * message box, the script lines waiting to run, the party and the field: the current scene's tile
 * bytes, actors and step triggers.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public MessageBox messageBox;
    public Vector screens = new Vector();
    public Vector party = new Vector();
    public Vector otherMembers = new Vector();
    public int coins;
    public int lastSelected;
    public int result;
    public String memberId = "";
    public int pauseCount;
    public int modalCount;
    public int repaintCount;
    /** Play time in ms of save slots 1-3; [0] is the last slot used. */
    public long[] playTimes = new long[4];
    public int savedSceneId;
    public int savedSceneX;
    public int savedSceneY;
    public int savedSceneDir;
    public byte[] tiles;
    public byte[] mapTiles;
    public int mapCols;
    public int mapRows;
    public Vector actors = new Vector();
    public Actor player;
    private Object[] triggers;
    private MIDlet midlet;
    private SceneSwitcher sceneSwitcher;
    private StageScreen field;
    private CharacterMenu characterMenu;
    private TradeScreen trade;
    private ConditionParser conditions;
    private Vector lines = new Vector();
    private Vector releases = new Vector();
    private int skipLines;
    private boolean updated;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        messageBox = new MessageBox(this);
        conditions = new ConditionParser(this);
        sceneSwitcher = new SceneSwitcher(this);
        field = new StageScreen(this);
        characterMenu = new CharacterMenu(this);
        trade = new TradeScreen(this);
        reset();
    }

    public final String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /**
     * About ten ticks a second: waiting script lines, the message box, then the current screen.
     */
    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 100 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    public final synchronized void tick() {
        if (screens.isEmpty()) {
            reset();
        }
        while (!lines.isEmpty() && messageBox.isClosed()) {
            String[] line = (String[]) lines.elementAt(0);
            lines.removeElementAt(0);
            execute(line);
        }
        messageBox.update();
        if (!screens.isEmpty()) {
            updated = true;
            ((Screen) screens.lastElement()).update();
        }
        while (!releases.isEmpty()) {
            KeyState.setKey(false, ((Integer) releases.elementAt(0)).intValue());
            releases.removeElementAt(0);
        }
    }

    /**
     * Paints from the lowest screen that shows through every screen above it, once the screen
     * last opened has run its first update.
     */
    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (!updated) {
            return;
        }
        int first = screens.size() - 1;
        while (first > 0 && ((Screen) screens.elementAt(first)).visible) {
            first--;
        }
        for (int i = Math.max(first, 0); i < screens.size(); i++) {
            g.setClip(0, 0, 176, 220);
            ((Screen) screens.elementAt(i)).paint(g);
        }
        g.setClip(0, 0, 176, 220);
        messageBox.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        KeyState.setKey(true, keyCode);
    }

    /**
     * A release takes effect after the next tick, so a short press is still seen once.
     */
    protected final void keyReleased(int keyCode) {
        releases.addElement(new Integer(keyCode));
    }

    /**
     * Asks for a repaint of the whole screen; the callers pass -1, -1.
     */
    public final void refresh(int x, int y) {
        repaint();
    }

    /**
     * Stage 0 is the start menu and network screens (mode picks which), 1 the field menu, 2 the
     * item shop and 4 the field. 0 and 4 replace every open screen; 1 and 2 open above them.
     */
    public final void setScene(int stage, int mode) {
        Screen screen = stage == 0 ? (Screen) sceneSwitcher : stage == 1 ? (Screen) characterMenu
                : stage == 2 ? (Screen) trade : field;
        if (stage == 0 || stage == 4) {
            while (!screens.isEmpty()) {
                Screen top = (Screen) screens.lastElement();
                screens.removeElementAt(screens.size() - 1);
                top.activate(false, top.mode);
            }
        }
        updated = false;
        KeyState.clearKeys();
        screen.activate(false, mode);
        screens.addElement(screen);
        screen.activate(true, mode);
    }

    /**
     * Shows text in the message box; a speaker of 0 or more puts that actor's label in the title.
     * Options split by '|' make it a choice, which lands in lastSelected.
     */
    public final void showMessage(int speaker, String text, String options, boolean centered) {
        String title = null;
        for (int i = 0; i < actors.size() && speaker >= 0; i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.tileCode == speaker) {
                title = actor.label;
            }
        }
        messageBox.show(title, text, options, centered);
    }

    /**
     * A String[] is one command line; an Object[] of String[] is a script. Now runs the lines at
     * once; otherwise they wait their turn, and each waits while the message box is open.
     */
    public final void runScript(Object[] script, boolean now) {
        if (script == null) {
            return;
        }
        if (script instanceof String[]) {
            script = new Object[] {script};
        }
        for (int i = 0; i < script.length; i++) {
            if (now) {
                execute((String[]) script[i]);
            } else {
                lines.addElement(script[i]);
            }
        }
    }

    public final boolean isScriptRunning() {
        return !lines.isEmpty();
    }

    private void execute(String[] line) {
        if (skipLines > 0) {
            skipLines--;
            return;
        }
        String command = line[0];
        if (command.equals("stage")) {
            setScene(Integer.parseInt(line[1]), Integer.parseInt(line[2]));
        } else if (command.equals("scene")) {
            loadScene(Integer.parseInt(line[1]), Integer.parseInt(line[2]), Integer.parseInt(line[3]),
                    Integer.parseInt(line[4]));
        } else if (command.equals("reset")) {
            reset();
        } else if (command.equals("msg") || command.equals("ask")) {
            showMessage(Integer.parseInt(line[1]), line[2], line.length > 3 ? line[3] : null, false);
        } else if (command.equals("if") && !conditions.evaluate(line[1])) {
            skipLines = Integer.parseInt(line[2]);
        } else if (command.equals("event")) {
            runScript(GameData.toggleState(Integer.parseInt(line[1])), false);
        } else if (command.equals("item")) {
            GameData.adjustItemCount(Integer.parseInt(line[1]), Integer.parseInt(line[2]));
        } else if (command.equals("coins")) {
            coins += Integer.parseInt(line[1]);
        } else if (command.equals("buy") || command.equals("sell")) {
            trade.isBuying = command.equals("buy");
            trade.goodsIds = new int[line.length - 1];
            for (int i = 1; i < line.length; i++) {
                trade.goodsIds[i - 1] = Integer.parseInt(line[i]);
            }
            setScene(2, 0);
        }
    }

    /**
     * Back to the start menu with the game data loaded afresh.
     */
    private void reset() {
        lines.removeAllElements();
        skipLines = 0;
        GameData.clearAll();
        String[] names = {"ascii", "border", "flag", "statenum", "star", "goodsnum", "itemface", "charface", "tiles"};
        int[] sizes = {8, 16, 8, 8, 8, 8, 4, 6, 8, 8, 8, 8, 38, 38, 38, 42, 16, 16};
        for (int i = 0; i < names.length; i++) {
            GameData.loadImageSized("/" + names[i] + ".png", names[i], sizes[i * 2], sizes[i * 2 + 1]);
        }
        GameData.loadItems(open("/items.bin"));
        GameData.loadStates(open("/states.bin"));
        party.removeAllElements();
        otherMembers.removeAllElements();
        actors.removeAllElements();
        player = null;
        tiles = null;
        coins = 0;
        memberId = GameUtil.loadName();
        byte[] times = GameUtil.loadRecord("times");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(times));
            for (int i = 0; i < playTimes.length; i++) {
                playTimes[i] = in.readLong();
            }
        } catch (Exception e) {
            playTimes = new long[4];
        }
        setScene(0, 0);
    }

    private static DataInputStream open(String path) {
        GameUtil.openResource(path, -1);
        return GameUtil.resourceStream;
    }

    /**
     * A new game: fresh data, the starting party and coins of /party.bin, then event 0's script.
     */
    public final void startNewGame() {
        reset();
        DataInputStream in = open("/party.bin");
        try {
            coins = in.readInt();
            for (int i = in.readByte(); i > 0; i--) {
                party.addElement(new GameCharacter(in));
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        GameUtil.setGameTime(0L);
        runScript(GameData.toggleState(0), false);
    }

    /**
     * Loads scene id and its map and puts the player at x, y facing dir. A scene holds its actor
     * rows (tileCode label x y dir variant speed animSpeed pattern image mover behavior; mover 1
     * wanders, 2 runs the queue, other values stand still, and tileCode 0 is the player), then each
     * actor's queue and talk script, then the step triggers (x y event). A map holds its width and
     * height, then a row of tile bytes per record.
     */
    public final void loadScene(int id, int x, int y, int dir) {
        savedSceneId = id;
        savedSceneX = x;
        savedSceneY = y;
        savedSceneDir = dir;
        GameUtil.openResource("/mapdata.bin", id);
        DataInputStream in = GameUtil.resourceStream;
        short[] size = GameUtil.readShortArray(in);
        Object[] rows = GameUtil.readRecords(in);
        mapCols = size[0];
        mapRows = size[1];
        mapTiles = new byte[mapCols * mapRows];
        for (int row = 0; row < mapRows; row++) {
            String[] cells = (String[]) rows[row];
            for (int col = 0; col < mapCols; col++) {
                mapTiles[row * mapCols + col] = (byte) Integer.parseInt(cells[col]);
            }
        }
        tiles = new byte[mapTiles.length];
        System.arraycopy(mapTiles, 0, tiles, 0, tiles.length);
        GameUtil.openResource("/scene.bin", id);
        in = GameUtil.resourceStream;
        Object[] table = GameUtil.readRecords(in);
        actors.removeAllElements();
        player = null;
        for (int i = 0; i < table.length; i++) {
            String[] fields = (String[]) table[i];
            Queue queue = GameUtil.readQueue(in);
            Object[] talk = GameUtil.readRecords(in);
            int tileCode = Integer.parseInt(fields[0]);
            int kind = Integer.parseInt(fields[10]);
            Mover mover = tileCode == 0 ? new PlayerMover(this) : kind == 1 ? new WanderMover(this)
                    : kind == 2 ? (Mover) new ScriptCommandHandler(this) : new Mover(this);
            GameData.loadImageSized("/actor.bin", fields[9], 16, 16);
            AnimationPattern pattern = GameData.getSprite(fields[8]);
            if (pattern == null) {
                pattern = new AnimationPattern(fields[8]);
                GameData.addSprite(fields[8], pattern);
            }
            Actor actor = new Actor(tileCode, fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Byte.parseByte(fields[4]), Byte.parseByte(fields[5]), Byte.parseByte(fields[6]), Byte.parseByte(fields[7]),
                    pattern, fields[9], mover, queue, Byte.parseByte(fields[11]), talk);
            actors.addElement(actor);
            if (tileCode == 0) {
                player = actor;
            }
        }
        triggers = GameUtil.readRecords(in);
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor != player) {
                actor.setMap(mapCols, mapRows, tiles);
            }
        }
        player.posX = x * 16;
        player.posY = y * 16;
        player.direction = (byte) dir;
        player.setAnimGroup((byte) dir);
        player.setMap(mapCols, mapRows, tiles);
    }

    /**
     * Called as the player is placed: a key held from before does not walk it on.
     */
    public final void onPlayerPlaced() {
        KeyState.clearKeys();
    }

    /**
     * The player walked into the actor with this tileCode: it turns to dir and runs its script.
     */
    public final void interact(int tileCode, int dir) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.tileCode == tileCode && actor.talkScript != null) {
                actor.interrupt(dir);
            }
        }
    }

    /**
     * Runs the event script of a step trigger at the cell; false when none ran.
     */
    public final boolean triggerAt(int x, int y) {
        for (int i = 0; triggers != null && i < triggers.length; i++) {
            String[] trigger = (String[]) triggers[i];
            if (Integer.parseInt(trigger[0]) == x && Integer.parseInt(trigger[1]) == y) {
                Object[] script = GameData.toggleState(Integer.parseInt(trigger[2]));
                runScript(script, false);
                return script != null;
            }
        }
        return false;
    }

    /**
     * Called after each step that ran no trigger; the field has no rule for it.
     */
    public final void onStepDone() {
    }

    /**
     * Slot 1-3 writes the RMS record "record" + slot; slot 0 writes the upload data to out, with
     * no events. Returns null, or an error text.
     */
    public final String saveSlot(int slot, DataOutputStream out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        if (out == null) {
            out = new DataOutputStream(bytes);
        }
        try {
            out.writeLong(GameUtil.getGameTime());
            out.writeInt(coins);
            out.writeInt(savedSceneId);
            out.writeInt(player != null ? player.cellX : savedSceneX);
            out.writeInt(player != null ? player.cellY : savedSceneY);
            out.writeInt(player != null ? player.direction % 4 : savedSceneDir);
            Vector[] groups = {party, otherMembers};
            for (int g = 0; g < groups.length; g++) {
                out.writeByte(groups[g].size());
                for (int i = 0; i < groups[g].size(); i++) {
                    ((GameCharacter) groups[g].elementAt(i)).writeTo(out);
                }
            }
            GameData.saveStates(out, slot == 0);
            GameData.saveItemCounts(out);
            if (slot > 0) {
                GameData.saveItemCache();
                if (!GameUtil.saveRecord("record" + slot, bytes.toByteArray(), bytes.size())) {
                    return "存档失败";
                }
                playTimes[slot] = GameUtil.getGameTime();
                playTimes[0] = slot;
                saveTimes();
            }
        } catch (Exception e) {
            return "存档失败";
        }
        return null;
    }

    /**
     * Slot 1-3 reads its RMS record and puts the player back in the saved scene; slot 0 reads the
     * download data from in. Returns null, or an error text.
     */
    public final String loadSlot(int slot, DataInputStream in) {
        if (in == null) {
            byte[] data = GameUtil.loadRecord("record" + slot);
            if (data == null) {
                return "存档为空";
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
        }
        try {
            long time = in.readLong();
            coins = in.readInt();
            savedSceneId = in.readInt();
            savedSceneX = in.readInt();
            savedSceneY = in.readInt();
            savedSceneDir = in.readInt();
            Vector[] groups = {party, otherMembers};
            for (int g = 0; g < groups.length; g++) {
                groups[g].removeAllElements();
                for (int i = in.readByte(); i > 0; i--) {
                    groups[g].addElement(new GameCharacter(in));
                }
            }
            GameData.restoreStates(in, slot == 0);
            GameData.loadItemCounts(in, slot == 0);
            GameUtil.setGameTime(time);
        } catch (Exception e) {
            return "读档失败";
        }
        if (slot > 0) {
            playTimes[0] = slot;
            saveTimes();
            runScript(new String[] {"stage", "4", "0"}, true);
            runScript(new String[] {"scene", String.valueOf(savedSceneId), String.valueOf(savedSceneX),
                    String.valueOf(savedSceneY), String.valueOf(savedSceneDir)}, true);
        }
        return null;
    }

    /**
     * Stamps a slot whose record came back from the server with the game time it carried.
     */
    public final void restoreSlot(int slot) {
        playTimes[slot] = GameUtil.getGameTime();
        saveTimes();
    }

    private void saveTimes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < playTimes.length; i++) {
                out.writeLong(playTimes[i]);
            }
        } catch (Exception e) {
        }
        GameUtil.saveRecord("times", bytes.toByteArray(), bytes.size());
    }
}
