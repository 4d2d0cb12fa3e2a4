/*
 * Runs a multi-step dialog that either uploads the current save to a server or downloads one into
 * save slot 0, chosen by the constructor flag. update() is a state machine on the inherited state
 * field, with a per-state step counter: state 0 is an intro prompt, 1 logs in with the stored
 * account id, 2 asks for confirmation, and 3 performs the transfer and reports the result. Within
 * each state, step 0 sets the message text and returns, and later steps wait for key codes 4 and
 * 5, which advance or leave through runCommand. paint() only draws whatever message update last
 * set. onActiveChanged(true) must run before update so the state, step and account id start fresh.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArchiveSyncPanel extends ScrollPanel {
    /**
     * Fixed at construction: true sends the save to the server, false fetches one; it selects the
     * prompts, the transfer branch in state 3 and what key 5 does at the end.
     */
    private boolean uploading;
    /**
     * Set in state 3 step 1 from the server's leading boolean or from any exception, then read in
     * step 2 for the message and in step 3 to decide between retry and exit.
     */
    private boolean failed;
    /**
     * Sub-step within the current state; every state change resets it to 0 so the new state's
     * message is built first.
     */
    private int step;
    /**
     * Integer the download response carries right after its success flag; it is only shown in the
     * download success message.
     */
    private int remaining;
    
    public ArchiveSyncPanel(GameCanvas game, boolean upload) {
        super(game);
        this.uploading = upload;
    }

    /**
     * Reactivation restarts at state 0 with failed cleared, so a reused panel begins again from
     * the intro prompt; accountId is reread on each activation.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            this.accountId = GameUtil.loadName();
            this.state = 0;
            this.step = 0;
            this.failed = false;
        }
    }

    /**
     * Maps an exit code to scripts run on the game. Code 0 runs the stage script that every cancel
     * path uses and code 1 runs reset. Code 2 zeroes the game time, runs the same stage script,
     * then runs a scene script built from the game's saved scene id, position and direction.
     */
    private void runCommand(int code) {
        switch (code) {
            case 0:
                this.game.runScript(new String[] { "stage", "4", "0" }, false);
                break;
            case 1:
                this.game.runScript(new String[] { "reset" }, false);
                break;
            case 2:
                GameUtil.setGameTime(0L);
                this.game.runScript(new String[] { "stage", "4", "0" }, false);
                this.game.runScript(new String[] { "scene", String.valueOf(this.game.savedSceneId),
                        String.valueOf(this.game.savedSceneX), String.valueOf(this.game.savedSceneY),
                        String.valueOf(this.game.savedSceneDir) }, false);
        }
    }

    public final void update() {
        // Obtained on every update, even in states that make no request.
        NetworkThread httpClient = NetworkThread.getInstance();
        
        switch (this.state) {
            case 0:
                // Setting the message and returning means the text is built once per entry into
                // the state rather than every frame, and scrollOffset is reset so a long message
                // starts at its top.
                if (this.step == 0) {
                    if (this.uploading) {
                        this.message = new StringBuffer("\u6b22\u8fce\u4f7f\u7528(\u4e0a\u4f20\u5b58\u6863)\u529f\u80fd\uff0c\u60a8\u53ef\u4ee5\u628a\u672c\u7ae0\u7684\u6e38\u620f\u6570\u636e(\u4e0a\u4f20)\u81f3\u670d\u52a1\u5668\uff0c\u6570\u636e\u9650\u4e8e(\u4eba\u7269\u7ea7\u522b)\u548c(\u7279\u6b8a\u7269\u54c1)\u3002||")
                                .append(this.rightSoftKey).append("\u7ee7\u7eed|").append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        this.message = new StringBuffer("\u6b22\u8fce\u4f7f\u7528(\u4e0b\u8f7d\u5b58\u6863)\u529f\u80fd\uff0c\u5982\u679c\u60a8\u5728\u524d\u7ae0(\u4e0a\u4f20)\u8fc7\u5b58\u6863\uff0c\u90a3\u4e48\u60a8\u5c06\u53ef\u4ee5(\u7528\u4e0a\u4f20\u7684\u6570\u636e\u5f00\u59cb\u65b0\u6e38\u620f)\u3002||")
                                .append(this.rightSoftKey).append("\u7ee7\u7eed|").append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    }
                    this.scrollOffset = 0;
                    this.step++;
                    return;
                }
                // Key code 4 moves on to the login state, while key code 5 abandons the dialog
                // through runCommand(0).
                if (KeyState.isKeyDown(4)) {
                    KeyState.clearKeys();
                    this.state = 1;
                    this.step = 0;
                }
                if (KeyState.isKeyDown(5)) {
                    KeyState.clearKeys();
                    this.runCommand(0);
                    return;
                }
                break;
            case 1:
                // The waiting text is set here and the blocking request is deferred to step 1 on
                // the next update, so the text is already in place when the request runs.
                if (this.step == 0) {
                    this.message = "\u6b63\u5728\u767b\u9646\u670d\u52a1\u5668\u8fdb\u884c\u7528\u6237\u9a8c\u8bc1\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";
                    this.scrollOffset = 0;
                    this.step++;
                    return;
                }
                if (this.step == 1) {
                    StringBuffer url = new StringBuffer();
                    url.append(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=login");
                    StringBuffer body = new StringBuffer();
                    body.append("member_id=").append(this.accountId);
                    try {
                        // Sends the body as member_id=<accountId>. The third argument is false
                        // here and true only for the upload, and the response's first boolean
                        // decides success.
                        DataInputStream response = httpClient.request(url.toString(), body.toString().getBytes(), false);
                        if (response.readBoolean()) {
                            this.state = 2;
                            this.step = 0;
                            return;
                        }
                        // A false reply and a thrown exception get different texts, but both
                        // advance to step 2, the key-waiting step below.
                        this.message = "(\u7528\u6237\u9a8c\u8bc1\u5931\u8d25)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u6216\u8005\u662f\u60a8\u6682\u4e0d\u53ef\u4f7f\u7528\u7f51\u7edc\u670d\u52a1\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";
                        this.scrollOffset = 0;
                        this.step++;
                        return;
                    } catch (Exception e) {
                        this.message = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u786e\u5b9a\u60a8\u7684\u624b\u673a\u5f00\u901a\u4e86GPRS\u800c\u4e14\u8bbe\u7f6e\u6b63\u5e38\u3002||\u6216\u4f7f\u7528\u5f00\u59cb\u83dc\u5355\u4e2d\u7684(\u7f51\u7edc\u8bbe\u7f6e)\u529f\u80fd\u6539\u53d8\u8fde\u63a5\u65b9\u5f0f\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";
                        this.scrollOffset = 0;
                        this.step++;
                        return;
                    }
                }
                // Retry resets only the step, so the state stays at login and step 0 sets the
                // waiting text again before the next request.
                if (KeyState.isKeyDown(4)) {
                    KeyState.clearKeys();
                    this.step = 0;
                }
                if (KeyState.isKeyDown(5)) {
                    KeyState.clearKeys();
                    this.runCommand(0);
                    return;
                }
                break;
            case 2:
                if (this.step == 0) {
                    if (this.uploading) {
                        this.message = new StringBuffer("\u8bf7\u6ce8\u610f\uff1a(\u5b58\u6863\u4e0a\u4f20)\u4e4b\u540e\uff0c\u6e38\u620f\u5c06(\u91cd\u65b0\u542f\u52a8)\u3002||")
                                .append(this.rightSoftKey).append("\u4e0a\u4f20|").append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        this.message = new StringBuffer("\u8bf7\u6ce8\u610f\uff1a(\u4e0b\u8f7d\u5b58\u6863)\u4e4b\u540e\uff0c \u8bf7\u52a1\u5fc5(\u4fdd\u5b58)\u6e38\u620f\u3002||")
                                .append(this.rightSoftKey).append("\u4e0b\u8f7d|").append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    }
                    this.scrollOffset = 0;
                    this.step++;
                    return;
                }
                // Key code 4 confirms and enters the transfer state; key 5 cancels before any data
                // is sent or loaded.
                if (KeyState.isKeyDown(4)) {
                    KeyState.clearKeys();
                    this.state = 3;
                    this.step = 0;
                }
                if (KeyState.isKeyDown(5)) {
                    KeyState.clearKeys();
                    this.runCommand(0);
                    return;
                }
                break;
            case 3:
                if (this.step == 0) {
                    if (this.uploading) {
                        this.message = "\u6b63\u5728\u4e0a\u4f20\u5b58\u6863\u6570\u636e\uff0c\u8bf7\u7b49\u5f85\u2026\u2026";
                    } else {
                        this.message = "\u6b63\u5728\u4e0b\u8f7d\u5b58\u6863\u6570\u636e\uff0c\u8bf7\u7b49\u5f85\u2026\u2026";
                    }
                    this.scrollOffset = 0;
                    this.step++;
                    return;
                }
                
                if (this.step == 1) {
                    // Before writing, each member of both vectors has every positive item id
                    // passed to setEquip with false. A retry repeats this whole block, including
                    // the adjustments below.
                    if (this.uploading) {
                        this.game.refresh(-1, -1);
                        Vector[] groups = new Vector[] { this.game.party, this.game.otherMembers };
                        
                        int i;
                        Vector members;
                        int j;
                        for (i = 0; i < groups.length; ++i) {
                            members = groups[i];
                            j = 0;
                            while (j < members.size()) {
                                GameCharacter character = (GameCharacter)members.elementAt(j);
                                for (int k = 0; k < character.equipIds.length; ++k) {
                                    if (character.equipIds[k] > 0) {
                                        character.setEquip(GameData.getItem(character.equipIds[k]), false);
                                    }
                                }
                                ++j;
                            }
                        }
                        
                        Vector specialItems = new Vector();
                        short[] itemTypes = { 0, 1, 2, 3, 10, 11, 12, 13, 14, 30 };
                        
                        // Collects the held items of the ten listed types into specialItems.
                        GameData.collectItemsByType(itemTypes, specialItems, -1);
                        
                        // items with an id above 129 are taken out before the data is written
                        for (i = 0; i < specialItems.size(); ++i) {
                            // Each collected entry is a FrameKey whose id is looked up again to
                            // get the GoodsItem. For example, an item with id 130 has its count
                            // adjusted by -99, while id 129 is left alone.
                            GoodsItem item = GameData.getItem(((FrameKey)specialItems.elementAt(i)).id);
                            if (item.id > 129) {
                                GameData.adjustItemCount(item.id, -99);
                            }
                        }
                        
                        // 10240 is only the starting capacity; the buffer grows if saveSlot writes
                        // more.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(10240);
                        DataOutputStream out = new DataOutputStream(bytes);
                        try {
                            // A fixed UTF header comes before the slot data; the download branch
                            // reads and discards one UTF string at the same position before
                            // loadSlot.
                            out.writeUTF("\u5f69\u8679\u57ce\u5821\u5b58\u6863");
                            String error = this.game.saveSlot(0, out);
                            // A non-null result from saveSlot is turned into an exception so it
                            // shares the catch that marks the transfer failed, and nothing is
                            // sent.
                            if (error != null) {
                                throw new RuntimeException();
                            }
                            
                            DataInputStream in = httpClient.request(NetworkThread.getBaseUrl() + "/BusinessServlet?action=upload", bytes.toByteArray(), true);
                            // Only the server's leading boolean is read; true means success.
                            this.failed = !in.readBoolean();
                        } catch (Exception e) {
                            this.failed = true;
                        }
                    } else {
                        StringBuffer urlBuffer = new StringBuffer();
                        urlBuffer.append(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=download");
                        try {
                            // A null body is passed for the download. The response is read in
                            // order: success flag, remaining count, one UTF string that is
                            // skipped, then the slot data for loadSlot.
                            DataInputStream in = httpClient.request(urlBuffer.toString(), null, false);
                            this.failed = !in.readBoolean();
                            if (!this.failed) {
                                this.remaining = in.readInt();
                                in.readUTF();
                                String error = this.game.loadSlot(0, in);
                                // A non-null error from loadSlot ends in failed through the catch,
                                // the same as a false flag or a broken stream.
                                if (error != null) {
                                    throw new RuntimeException();
                                }
                            }
                        } catch (Exception e) {
                            this.failed = true;
                        }
                    }
                    // The step advances on failure too, since step 2 picks its message from
                    // failed.
                    this.step++;
                    return;
                }
                
                if (this.step == 2) {
                    if (this.failed) {
                        // Only the failure text offers the right soft key, which matches step 3,
                        // where key 4 acts only when failed is set.
                        this.message = new StringBuffer("\u6570\u636e\u64cd\u4f5c(\u51fa\u73b0\u9519\u8bef)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u8d85\u65f6\u6216\u4e2d\u65ad||")
                                .append(this.rightSoftKey).append("\u91cd\u8bd5|").append(this.leftSoftKey).append("\u9000\u51fa\u3002").toString();
                    } else if (this.uploading) {
                        this.message = new StringBuffer("(\u4e0a\u4f20\u5b58\u6863)\u6210\u529f\uff0c\u60a8\u53ef\u4ee5\u5728\u4e0b\u4e00\u7ae0\u4e2d\u4f7f\u7528\u672c\u7ae0\u7684\u6570\u636e\u4e86\u3002||")
                                .append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        this.message = new StringBuffer("(\u4e0b\u8f7d\u5b58\u6863)\u6210\u529f\uff0c\u8fd8\u5269 ").append(this.remaining)
                                .append("\u6b21\u4e0b\u8f7d\u673a\u4f1a\u3002\u60a8\u53ef\u4ee5\u7528\u4e0b\u8f7d\u7684\u6570\u636e\u5f00\u59cb\u65b0\u6e38\u620f\u4e86\u3002||")
                                .append(this.leftSoftKey).append("\u9000\u51fa").toString();
                    }
                    this.step++;
                    return;
                }
                
                // With failed set, key 4 returns to step 0 of state 3, which reruns the whole
                // transfer; after a success key 4 does nothing.
                if (KeyState.isKeyDown(4)) {
                    KeyState.clearKeys();
                    if (this.failed) {
                        this.step = 0;
                    }
                }
                // A successful download runs command 2 to start from the saved scene, while a
                // successful upload or any failure runs command 1, the reset. For example,
                // uploading=false and failed=false give command 2; uploading=true and failed=false
                // give command 1.
                if (KeyState.isKeyDown(5)) {
                    KeyState.clearKeys();
                    if (!this.failed && !this.uploading) {
                        this.runCommand(2);
                        break;
                    }
                    this.runCommand(1);
                    return;
                }
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // Scrolling input is handled here in paint rather than in update, so the message can be
        // scrolled in every state before drawPanel renders it.
        this.scrollInput();
        this.drawPanel(graphics, this.message);
    }
}
