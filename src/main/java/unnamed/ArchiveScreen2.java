/*
 * Moves save slot 0 between the device and the server, in either direction. ScreenManager builds
 * it with upload true for mode 4 and false for mode 5. The caller runs update once per frame and
 * paint once per frame. The upload path refreshes the game, re-applies equipment, lowers the
 * counts of high-id items, then writes a header string plus slot 0 into one request body. The
 * download path reads a flag, a remaining count and a header, and then loads slot 0 from the same
 * reply. Every way out goes through runAction, which hands control back to GameCanvas scripts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Upload or download of the save through the server, run as a state machine: state picks the stage
 * (0 intro, 1 login, 2 confirmation, 3 transfer) and step the point within it. Step 0 of each
 * stage only sets the message, so the message is in place before any blocking request made on a
 * later update.
 */
public final class ArchiveScreen2 extends ScrollPanel {

    /**
     * Integer read from the download reply right after its success flag, and shown in the download
     * success text.
     */
    private int remaining;

    /**
     * Fixed at construction. It picks the transfer direction, the texts of states 0, 2 and 3, and
     * which exit action runs after a successful transfer.
     */
    private boolean upload;

    /**
     * Position inside the current state. Every state starts at 0, and the last step of each state
     * waits for keys 4 and 5.
     */
    private int step;

    /**
     * Result of the last transfer in state 3. In the final step it decides whether key 4 retries
     * and which action key 5 runs.
     */
    private boolean failed;

    public ArchiveScreen2(GameCanvas game, boolean upload)
    {
        super(game);

        this.upload = upload;
    }

    /**
     * Every activation restarts at the intro with failed cleared, and reloads accountId, which the
     * login request sends.
     */
    public final void onActiveChanged(boolean active)
    {
        if (active) {
            accountId = GameUtil.loadName();

            state = 0;
            step = 0;
            failed = false;
        }
    }

    /**
     * Leaves the screen through GameCanvas scripts. Action 0 runs "stage 4 0" and action 1 runs
     * "reset". Action 2 zeroes the game time, then runs the same stage script and a scene script
     * built from the saved scene id, x, y and direction. Any other value does nothing.
     */
    private void runAction(int action)
    {
        switch (action) {
            case 0:

                game.runScript(new String[] { "stage", "4", "0" }, false);

                break;
            case 1:

                game.runScript(new String[] { "reset" }, false);

                break;
            case 2:

                GameUtil.setGameTime(0L);

                game.runScript(new String[] { "stage", "4", "0" }, false);
                game.runScript(new String[] { "scene", String.valueOf(game.savedSceneId),
                        String.valueOf(game.savedSceneX), String.valueOf(game.savedSceneY),
                        String.valueOf(game.savedSceneDir) }, false);

                break;
        }
    }

    /**
     * Each call does at most one step. So the blocking request of a later step always runs on a
     * frame after the one that set its waiting text. After any runAction the method returns, so
     * nothing more of this update runs once the screen has handed off.
     */
    public final void update()
    {
        NetworkThread networkThread = NetworkThread.getInstance();

        switch (state) {
            case 0:

                if (step == 0) {
                    if (upload) {
                        message = new StringBuffer("\u6b22\u8fce\u4f7f\u7528(\u4e0a\u4f20\u5b58\u6863)\u529f\u80fd\uff0c\u60a8\u53ef\u4ee5\u628a\u672c\u7ae0\u7684\u6e38\u620f\u6570\u636e(\u4e0a\u4f20)\u81f3\u670d\u52a1\u5668\uff0c\u6570\u636e\u9650\u4e8e(\u4eba\u7269\u7ea7\u522b)\u548c(\u7279\u6b8a\u7269\u54c1)\u3002||").append(leftSoftKey)
                                .append("\u7ee7\u7eed|").append(rightSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        message = new StringBuffer("\u6b22\u8fce\u4f7f\u7528(\u4e0b\u8f7d\u5b58\u6863)\u529f\u80fd\uff0c\u5982\u679c\u60a8\u5728\u524d\u7ae0(\u4e0a\u4f20)\u8fc7\u5b58\u6863\uff0c\u90a3\u4e48\u60a8\u5c06\u53ef\u4ee5(\u7528\u4e0a\u4f20\u7684\u6570\u636e\u5f00\u59cb\u65b0\u6e38\u620f)\u3002||").append(leftSoftKey)
                                .append("\u7ee7\u7eed|").append(rightSoftKey).append("\u9000\u51fa").toString();
                    }

                    // The new text replaces a possibly scrolled one, so the panel is put back to
                    // its top.
                    scrollOffset = 0;
                    ++step;
                } else {
                    // Key 4 goes on to login. Key 5 below leaves through runAction(0).
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        state = 1;
                        step = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        runAction(0);

                        return;
                    }
                }

                break;
            case 1:

                if (step == 0) {
                    message = "\u6b63\u5728\u767b\u9646\u670d\u52a1\u5668\u8fdb\u884c\u7528\u6237\u9a8c\u8bc1\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";

                    scrollOffset = 0;
                    ++step;
                } else if (step == 1) {
                    // The login is a request whose body is "member_id=" followed by the accountId
                    // loaded at activation.
                    String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=login";

                    String data = new StringBuffer("member_id=").append(accountId).toString();

                    try {
                        DataInputStream in = networkThread.request(url, data.getBytes(), false);

                        // The first boolean of the reply decides the result. True goes to
                        // confirmation. False, or any exception, shows a retry text and moves to
                        // step 2, which waits for keys.
                        if (in.readBoolean()) {
                            state = 2;

                            step = 0;
                        } else {
                            message = "(\u7528\u6237\u9a8c\u8bc1\u5931\u8d25)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u9519\u8bef\u6216\u5c1a\u672a\u6ce8\u518c\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";

                            scrollOffset = 0;
                            ++step;
                        }
                    } catch (Exception exception) {
                        message = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u624b\u673a\u7684\u7f51\u7edc\u529f\u80fd\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";

                        scrollOffset = 0;
                        ++step;
                    }
                } else {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        // A retry sets step 0, so the waiting text is shown again for a frame
                        // before the request repeats.
                        step = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        runAction(0);

                        return;
                    }
                }

                break;
            case 2:

                if (step == 0) {
                    if (upload) {
                        message = new StringBuffer("\u8bf7\u6ce8\u610f\uff1a(\u5b58\u6863\u4e0a\u4f20)\u4e4b\u540e\uff0c\u6e38\u620f\u5c06(\u91cd\u65b0\u542f\u52a8)\u3002||").append(leftSoftKey)
                                .append("\u4e0a\u4f20|").append(rightSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        message = new StringBuffer("\u8bf7\u6ce8\u610f\uff1a(\u4e0b\u8f7d\u5b58\u6863)\u4e4b\u540e\uff0c \u8bf7\u52a1\u5fc5(\u4fdd\u5b58)\u6e38\u620f\u3002||").append(leftSoftKey)
                                .append("\u4e0b\u8f7d|").append(rightSoftKey).append("\u9000\u51fa").toString();
                    }

                    scrollOffset = 0;
                    ++step;
                } else {
                    // Only key 4 here starts the transfer, so nothing is sent without this
                    // confirmation.
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        state = 3;
                        step = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        runAction(0);

                        return;
                    }
                }

                break;
            case 3:

                if (step == 0) {
                    if (upload) {
                        message = "\u6b63\u5728\u4e0a\u4f20\u5b58\u6863\u6570\u636e\uff0c\u8bf7\u7b49\u5f85\u2026\u2026";
                    } else {
                        message = "\u6b63\u5728\u4e0b\u8f7d\u5b58\u6863\u6570\u636e\uff0c\u8bf7\u7b49\u5f85\u2026\u2026";
                    }

                    scrollOffset = 0;
                    ++step;
                } else if (step == 1) {
                    if (upload) {
                        game.refresh(-1, -1);

                        // Both vectors of characters are walked, so party members and other
                        // members are handled the same way.
                        Vector groups[] = new Vector[] {
                                game.party, game.otherMembers
                        };

                        // Re-apply every item held in a slot before the save is written
                        for (int i = 0; i < groups.length; ++i) {
                            Vector members = groups[i];

                            for (int j = 0; j < members.size(); ++j) {
                                GameCharacter member = (GameCharacter) members.elementAt(j);

                                for (int k = 0; k < member.equipIds.length; ++k) {
                                    // Only positive ids are re-applied; an id of 0 or below is
                                    // skipped.
                                    if (member.equipIds[k] > 0) {
                                        member.setEquip(GameData.getItem(member.equipIds[k]), false);
                                    }
                                }
                            }
                        }

                        Vector items = new Vector();

                        // Collects entries of the listed item types into items. Each entry is a
                        // FrameKey whose id is looked up again just below.
                        GameData.collectItemsByType(new short[] {
                                0, 1, 2, 3, 10, 11, 12, 13, 14, 30
                        }, items, -1);

                        // Items with ids above 129 are removed before uploading
                        for (int i = 0; i < items.size(); ++i) {
                            FrameKey key = (FrameKey) items.elementAt(i);
                            GoodsItem item = GameData.getItem(key.id);

                            if (!(item.id > 129)) {
                                continue;
                            }

                            GameData.adjustItemCount(item.id, -99);
                        }

                        // The buffer starts at 10240 bytes and grows if slot 0 needs more.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024 * 10);
                        DataOutputStream out = new DataOutputStream(buffer);

                        try {
                            // The header goes first. The download path skips exactly one UTF
                            // string before calling loadSlot, which matches this layout.
                            out.writeUTF("彩虹城堡存档");

                            // A non-null result from saveSlot is an error text; throwing sends
                            // it to the same failed flag as a network error.
                            if (game.saveSlot(0, out) != null) {
                                throw new RuntimeException();
                            }

                            String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=upload";

                            // The body is the whole buffer, header plus slot data. The reply's
                            // first boolean is the upload result.
                            DataInputStream in = networkThread.request(url, buffer.toByteArray(), true);

                            failed = !in.readBoolean();
                        } catch (Exception exception) {
                            failed = true;
                        }
                    } else {
                        String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=download";

                        try {
                            // The download sends no body. The reply layout is a success boolean,
                            // the remaining count, one UTF string that is skipped, and then the
                            // slot data.
                            DataInputStream in = networkThread.request(url, null, false);

                            failed = !in.readBoolean();

                            if (!failed) {
                                remaining = in.readInt();

                                in.readUTF();

                                // A non-null result from loadSlot goes to failed through the
                                // catch, just as saveSlot does on upload.
                                if (game.loadSlot(0, in) != null) {
                                    throw new RuntimeException();
                                }
                            }
                        } catch (Exception exception) {
                            failed = true;
                        }
                    }

                    // Step moves on whatever the result, so the outcome text is set on the next
                    // frame.
                    ++step;
                } else if (step == 2) {
                    if (failed) {
                        message = new StringBuffer("\u6570\u636e\u64cd\u4f5c(\u51fa\u73b0\u9519\u8bef)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u8d85\u65f6\u6216\u4e2d\u65ad||").append(leftSoftKey).append(
                                "\u91cd\u8bd5|").append(rightSoftKey).append("\u9000\u51fa\u3002").toString();
                    } else if (upload) {
                        message = new StringBuffer("(\u4e0a\u4f20\u5b58\u6863)\u6210\u529f\uff0c\u60a8\u53ef\u4ee5\u5728\u4e0b\u4e00\u7ae0\u4e2d\u4f7f\u7528\u672c\u7ae0\u7684\u6570\u636e\u4e86\u3002||").append(
                                rightSoftKey).append("\u9000\u51fa").toString();
                    } else {
                        // The count goes between two texts. For example, a remaining value of 3
                        // puts "3" into the message at this point.
                        message = new StringBuffer("(\u4e0b\u8f7d\u5b58\u6863)\u6210\u529f\uff0c\u8fd8\u5269 ").append(remaining).append("\u6b21\u4e0b\u8f7d\u673a\u4f1a\u3002\u60a8\u53ef\u4ee5\u7528\u4e0b\u8f7d\u7684\u6570\u636e\u5f00\u59cb\u65b0\u6e38\u620f\u4e86\u3002||").append(
                                rightSoftKey).append("\u9000\u51fa").toString();
                    }

                    ++step;
                } else {
                    // Key 4 acts only after a failure. It sets step 0, which repeats the whole
                    // transfer, starting with its waiting text. After a success key 4 does
                    // nothing.
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        if (failed) {
                            step = 0;
                        }
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        // A failure or a finished upload runs reset. Only a successful download
                        // runs action 2, which enters the saved scene with the game time cleared.
                        if (failed || upload) {
                            runAction(1);
                        } else {
                            runAction(2);
                        }

                        return;
                    }
                }

                break;
        }
    }

    /**
     * Scroll input is read during paint, so the long texts set in update can be scrolled while
     * they are shown.
     */
    public final void paint(Graphics g)
    {
        scrollInput();
        drawPanel(g, message);
    }
}
