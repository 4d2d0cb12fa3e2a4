/*
 * Runs a step-by-step screen that either uploads one of three local save slots to a server or
 * downloads the server copy into a chosen slot, depending on the backup flag. update is a state
 * machine over state (0 intro, 1 login, 2 slot choice, 3 confirm and transfer) and step within
 * each state. Most steps set message on one update and act on a later one, so the text is drawn
 * before keys are read or a request runs. paint draws the slot menu in state 2 and the scrolling
 * message otherwise, and paintRow adds each slot's play time from the game's playTimes. Key 4
 * advances or retries, and key 5 leaves through goBack.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArchiveScreen extends ScrollPanel {
    /**
     * True for backing up to the server and false for restoring from it; it is fixed at
     * construction.
     */
    private boolean isBackup;
    /**
     * Labels for the three save slots, which make up the menu's only level.
     */
    private Vector archives;
    public MenuList menu;
    /**
     * Slot number 1 to 3 picked in state 2; it indexes playTimes and forms the record name.
     */
    private int selectedSlot;
    /**
     * Result of the last backup or restore request, read by step 4 of state 3 to pick the result
     * text.
     */
    private boolean failed;
    /**
     * Sub-step within the current state; every change of state sets it back to 0.
     */
    private int step;

    public ArchiveScreen(GameCanvas game, boolean backup) {
        super(game);
        this.archives = new Vector();
        this.isBackup = backup;
        Vector[] containers = {this.archives};
        short[][] menuParams = {{168, 9, 0, 1, 0, -1, 92}};
        this.menu = new MenuList(containers, menuParams);
        // Three labels, one per slot, in the same order as selectedSlot 1 to 3.
        GameUtil.fillItems(this.archives, new String[]{"存档一", "存档二", "存档三"}, null, null);
        this.menu.padding = 2;
    }

    @Override
    public void onActiveChanged(final boolean active) {
        if (active) {
            // Each activation reloads the account name used by the login request and restarts from
            // the intro with no pending failure.
            this.accountId = GameUtil.loadName();
            this.state = 0;
            this.step = 0;
            this.failed = false;
        }
    }

    /**
     * Reads exactly length bytes, in pieces of at most 1024, because one read may return fewer
     * bytes than asked. Example: length 2500 takes at least three reads, such as 1024, 1024 and
     * 452. A negative length raises IOException, and an end of stream before length bytes raises
     * EOFException, so a short reply is never returned as data.
     */
    private static byte[] readBlock(final DataInputStream in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        // The starting capacity is capped at 10240 bytes so that a large declared length is not
        // allocated all at once; the buffer grows as data arrives.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 10240));
        final byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Leaves the screen by running a stage script command with the arguments 0 and 1.
     */
    private void goBack() {
        final String[] cmds = {"stage", "0", "1"};
        this.game.runScript(cmds, false);
    }

    @Override
    public void update() {
        NetworkThread thread = NetworkThread.getInstance();
        DataInputStream response = null;
        // The loop repeats only through continue, which lets a state change run the next state in
        // the same update; every break out of the switch reaches the return at the end.
        while (true) {
            StringBuffer text = null;
            switch (this.state) {
                case 0: {
                    // Step 0 only builds the prompt with the soft key labels; the keys are read
                    // from the next update on.
                    if (this.step == 0) {
                        if (this.isBackup) {
                            text = new StringBuffer("欢迎使用(备份存档)功能，您可以把指定的存档(备份)至服务器。||服务器上只能存放最后一次的备份。||");
                            text.append(this.leftSoftKey).append("继续|").append(this.rightSoftKey).append("退出");
                        }
                        else {
                            text = new StringBuffer("欢迎使用(恢复存档)功能，如果您以前(备份)过存档，那么您可以将服务器中的数据恢复到指定的存档中。||");
                            text.append(this.leftSoftKey).append("继续|").append(this.rightSoftKey).append("退出");
                        }
                        this.message = text.toString();
                        this.scrollOffset = 0;
                        ++this.step;
                        break;
                    }
                    // Key 4 moves on to login and key 5 leaves. Keys are cleared so that the next
                    // state does not see the same press again.
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        this.state = 1;
                        this.step = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        this.goBack();
                        return;
                    }
                    break;
                }
                case 1: {
                    // The waiting text gets an update of its own, so it can be drawn before the
                    // request in step 1 runs.
                    if (this.step == 0) {
                        this.message = "正在登陆服务器进行用户验证，请稍等……";
                        this.scrollOffset = 0;
                        ++this.step;
                        break;
                    }
                    if (this.step == 1) {
                        final String loginUrl = new StringBuffer(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=login").toString();
                        // The login body is member_id followed by the account name loaded in
                        // onActiveChanged.
                        final String loginParams = new StringBuffer("member_id=").append(this.accountId).toString();
                        try {
                            response = thread.request(loginUrl, loginParams.getBytes(), false);
                            // The first boolean of the reply decides the login; true goes straight
                            // to slot choice within this same update.
                            if (response.readBoolean()) {
                                this.state = 2;
                                this.step = 0;
                                continue;
                            }
                            this.message = "(用户验证失败)，可能是网络错误或尚未注册。||(确定键)重试|(取消键)退出";
                            this.scrollOffset = 0;
                            // Both failure paths move to step 2, where key 4 sets step back to 0
                            // and tries the login again.
                            ++this.step;
                            return;
                        }
                        catch (Exception e) {
                            this.message = "(无法连接网络)，请重新设置手机的网络功能。||(确定键)重试|(取消键)退出";
                            this.scrollOffset = 0;
                            ++this.step;
                            return;
                        }
                    }
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        this.step = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        this.goBack();
                        return;
                    }
                    break;
                }
                case 2: {
                    // Step 0 here returns at once, so the menu is first handled on the next
                    // update.
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.message = "选择备份的存档";
                        }
                        else {
                            this.message = "选择恢复的存档";
                        }
                        this.scrollOffset = 0;
                        ++this.step;
                        return;
                    }
                    // Action 2 picks the highlighted slot, action 3 leaves, and any other action
                    // keeps waiting.
                    final int action = this.menu.action();
                    final int value = this.menu.valueAt(this.menu.index);
                    if (action == 2) {
                        // Menu value 0..2 becomes slot number 1..3, used both for the
                        // "record1".."record3" names and for playTimes.
                        this.selectedSlot = value + 1;
                        this.state = 3;
                        this.step = 0;
                        continue;
                    }
                    else {
                        if (action == 3) {
                            this.goBack();
                            return;
                        }
                        break;
                    }
                }
                case 3: {
                    // The confirmation text is shown once; step 1 then waits for key 4 to go on or
                    // key 5 to leave.
                    if (this.step == 0) {
                        if (this.isBackup) {
                            text = new StringBuffer("服务器上的数据将被您选择的存档覆盖，确定要继续么？||");
                            text.append(this.leftSoftKey).append("备份|").append(this.rightSoftKey).append("退出");
                        }
                        else {
                            text = new StringBuffer("您选择的存档将被服务器上的数据覆盖，确定要继续么？||");
                            text.append(this.leftSoftKey).append("恢复|").append(this.rightSoftKey).append("退出");
                        }
                        this.message = text.toString();
                        this.scrollOffset = 0;
                        ++this.step;
                    }
                    else if (this.step == 1) {
                        if (KeyState.isKeyDown(4)) {
                            KeyState.clearKeys();
                            ++this.step;
                        }
                        if (KeyState.isKeyDown(5)) {
                            KeyState.clearKeys();
                            this.goBack();
                        }
                    }
                    // These checks are separate ifs, so a key 4 press in step 1 reaches step 2 in
                    // the same update. Step 2 sets the waiting text and returns before the
                    // transfer, which runs on the next update as step 3.
                    if (this.step == 2) {
                        if (this.isBackup) {
                            this.message = "正在备份存档数据，请等待……";
                        }
                        else {
                            this.message = "正在恢复存档数据，请等待……";
                        }
                        this.scrollOffset = 0;
                        ++this.step;
                        return;
                    }
                    if (this.step == 3) {
                        if (this.isBackup) {
                            try {
                                final String backupUrl = new StringBuffer(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=backup").toString();
                                // The backup body is the raw bytes of record1, record2 or record3,
                                // followed by that slot's play time as an 8-byte long, sent with
                                // the request's third argument true.
                                final ByteArrayOutputStream bytes = new ByteArrayOutputStream(10240);
                                final DataOutputStream out = new DataOutputStream(bytes);
                                out.write(GameUtil.loadRecord(new StringBuffer("record").append(this.selectedSlot).toString()));
                                out.writeLong(this.game.playTimes[this.selectedSlot]);
                                response = thread.request(backupUrl, bytes.toByteArray(), true);
                                // Any exception, or a false first boolean in the reply, marks the
                                // backup as failed.
                                this.failed = !response.readBoolean();
                            }
                            catch (Exception e) {
                                this.failed = true;
                            }
                        }
                        else {
                            final String restoreUrl = new StringBuffer(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=restore").toString();
                            try {
                                // The restore request sends no body; the reply is read as a
                                // success boolean, an int length, the record bytes and then an int
                                // time.
                                response = thread.request(restoreUrl, null, false);
                                this.failed = !response.readBoolean();
                                if (!this.failed) {
                                    // The stated length covers the record plus the four-byte int
                                    // after it, so four is subtracted before the block is read.
                                    // Example: a length of 1504 reads 1500 record bytes and then
                                    // the final int.
                                    final byte[] data = readBlock(response, response.readInt() - 4);
                                    // The time is set and restoreSlot is called before the record
                                    // is written; if any read here throws, the calls after it are
                                    // skipped and failed is set.
                                    GameUtil.setGameTime(response.readInt());
                                    this.game.restoreSlot(this.selectedSlot);
                                    GameUtil.saveRecord(new StringBuffer("record").append(this.selectedSlot).toString(), data, data.length);
                                }
                            }
                            catch (Exception e) {
                                this.failed = true;
                            }
                        }
                        // Whether it failed or not, the result message is built on the next
                        // update.
                        ++this.step;
                        return;
                    }
                    if (this.step == 4) {
                        // A failure offers retry on the left soft key, while success offers only
                        // exit.
                        if (this.failed) {
                            text = new StringBuffer("数据操作(出现错误)，可能是网络超时或中断。||");
                            text.append(this.leftSoftKey).append("重试|").append(this.rightSoftKey).append("退出。");
                        }
                        else if (this.isBackup) {
                            text = new StringBuffer("(备份存档)成功，您可以在需要时用此数据进行恢复。||");
                            text.append(this.rightSoftKey).append("退出");
                        }
                        else {
                            text = new StringBuffer("(恢复存档)成功，读取存档后即可回到备份时的状态。||");
                            text.append(this.rightSoftKey).append("退出");
                        }
                        this.message = text.toString();
                        ++this.step;
                        return;
                    }
                    // Key 4 acts only after a failure, restarting this state at the confirmation;
                    // after a success, only key 5 does anything.
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        if (this.failed) {
                            this.step = 0;
                        }
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        this.goBack();
                        return;
                    }
                    break;
                }
            }
            return;
        }
    }

    @Override
    public void paint(final Graphics g) {
        // During slot choice the menu is drawn over a cleared 176 by 220 area, and the prompt
        // panel is sized to leave the menu's height plus 18 pixels below it.
        if (this.state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            GameUtil.drawPanel(g, this.originX, this.originY, this.width, 220 - this.menu.height - 18, 2);
            GameUtil.drawFrame(g, this.originX, this.originY, this.width, 220 - this.menu.height - 18, 2);
            g.setColor(16777215);
            GameUtil.drawText(this.message, this.width, 0, 99, g, this.originX + 2, this.originY + 2);
            this.menu.paint(this, g);
        }
        else {
            // Other states take scroll keys and draw the message text in the scrolling panel.
            this.scrollInput();
            this.drawPanel(g, this.message);
        }
    }

    @Override
    public boolean paintOverlay(final Graphics g, final int level) {
        // Places the list so that its bottom sits 4 pixels above the 220-pixel height; nothing is
        // drawn and false is returned.
        this.menu.listY = 220 - this.menu.height - 4;
        return false;
    }

    @Override
    public void paintRow(final Graphics g, final int level, final Object entry, final int row, final int x, int y) {
        final int type = this.menu.typeAt(level);
        // Only the slot list level (type 0) shows a time. Menu row 0 reads playTimes[1], so index
        // 0 is never shown, which matches selectedSlot.
        if (type == 0) {
            // playTimes holds milliseconds. Example: 5,430,000 ms is 5430 s, shown as 1 hour 30
            // minutes. An empty slot (time 0 or less) shows no time.
            final long seconds = this.game.playTimes[row + 1] / 1000L;
            final int hours = (int)(seconds / 3600L);
            final int minutes = (int)(seconds % 3600L / 60L);
            if (seconds > 0L) {
                final Bitmap ascii = GameData.getImage("ascii");
                // Hours and minutes are drawn 24 pixels apart with frame 25 of the ascii image
                // between them, starting 72 pixels to the right of the row's x.
                final int textX = x + 48 + 24;
                GameUtil.drawNumber(hours, false, 2, g, textX, y);
                ascii.drawFrame(g, 25, textX, y + 1);
                GameUtil.drawNumber(minutes, false, 2, g, textX + 24, y);
            }
        }
    }

    @Override
    public boolean isCursorAt(final int level) {
        // The cursor is drawn on the menu level whose number equals the menu's current index.
        return level == this.menu.index;
    }
}
