/*
 * Runs the registration flow as a small state machine that update advances once per frame. State 0
 * shows a message chosen by the stored member id, state 1 posts a registration request to the
 * server and reads the answer or falls back to a fixed local account id, and state 2 sends the
 * payment SMS messages one at a time with a retry prompt, then saves the account id. Within each
 * state, subStep orders the steps, and the first step usually just sets message and returns so the
 * text is painted before anything blocks. paint handles scrolling and draws the current message.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RegisterScreen extends ScrollPanel {

    // Defaults, replaced by the server's answer
    private String smsAddress = "sms://555000";
    private String price = "1";
    private int smsCount = 8;
    private String smsPrefix = "1YX:XJLHD000S00:00010001010:0001:0001 JLHD";
    private String smsBody;      // regI/locI + account + site + edition
    private boolean offline;     // true if the server registration failed
    /**
     * Position within the current state; reset to 0 whenever state changes.
     */
    private int subStep;
    /**
     * True only when the unregistered prompt is shown, so the continue key works only then.
     */
    private boolean promptReady;
    /**
     * Messages counted as sent so far in state 2; it is incremented before each send and taken
     * back when that send fails.
     */
    private int sentCount;

    public RegisterScreen(GameCanvas game) {
        super(game);
        borderStyle = 2;
    }

    /**
     * Only activation rewinds to the menu and counts one more screen level. navigateReset takes
     * that level off again.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            state = 0;
            subStep = 0;
            game.pauseCount++;
        }
    }

    /**
     * Runs the "reset" script and takes back the screen level added on activation; each exit key
     * path calls it once.
     */
    private void navigateReset() {
        game.runScript(new String[]{"reset"}, true);
        game.pauseCount--;
    }

    public final void update() {
        NetworkThread http = NetworkThread.getInstance();
        DataInputStream in = null;
        switch (state) {
            case 0: // Registration menu screen
                if (subStep == 0) {
                    promptReady = false;
                    // An empty member id shows the registration offer. An id holding a run of
                    // fifteen zeros gets one completion text, and any other id gets the other.
                    if (game.memberId.equals("")) {
                        message = new StringBuffer("◆欢迎注册◆|注册后您将拥有(完整游戏)，并免费享受(记录备份、延续)等网络服务。||注册只需(一次性付费 ").append(smsCount).append("元)，游戏中不另收费。||").append(rightSoftKey).append("继续|").append(leftSoftKey).append("退出").toString();
                        promptReady = true;
                    } else if (game.memberId.indexOf("000000000000000") >= 0) {
                        message = new StringBuffer("◆注册完成◆|您已经(注册成功)，能够体验(完整版游戏)。并且可以使用官方提供的(网络服务)。||祝玩的愉快。||").append(leftSoftKey).append("退出").toString();
                    } else {
                        message = new StringBuffer("◆注册完成◆|您已经(注册成功)，能够体验(完整版游戏)。但无法使用官方提供的网络服务。||祝玩的愉快。||").append(leftSoftKey).append("退出").toString();
                    }
                    scrollOffset = 0;
                    subStep++;
                    return;
                }
                if (subStep == 1) {
                    // Key 4 moves on to the server step only when the offer was shown; key 5
                    // leaves from any of the three texts.
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        if (promptReady) {
                            state = 1;
                            subStep = 0;
                        }
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        navigateReset();
                        return;
                    }
                }
                break;

            case 1: // Server registration
                if (subStep == 0) {
                    // This step only sets the waiting text; the blocking request runs on the next
                    // update, so the text can be painted first.
                    message = "◆测试连接◆|如果您的手机开通了GPRS，那么注册后，将能使用官方提供的网络服务。||测试大约需要一分钟，请稍等……";
                    scrollOffset = 0;
                    subStep++;
                    return;
                }
                if (subStep == 1) {
                    String regUrl = new StringBuffer(String.valueOf(NetworkThread.getBaseUrl())).append("/BusinessServlet?action=register&chapter=").append(1).toString();
                    try {
                        // The request body carries the Game-Site and Game-Edition properties as
                        // form fields.
                        String data = new StringBuffer("site=").append(game.getProperty("Game-Site")).append("&edition=").append(game.getProperty("Game-Edition")).toString();
                        in = http.request(regUrl, data.getBytes(), false);
                        // The answer is read in a fixed order: a success flag, the account id,
                        // four unused fields, then the SMS number, price, message count and
                        // message prefix. Reading order must match the server's layout.
                        if (in.readBoolean()) {
                            accountId = in.readUTF();
                            // fields of the answer that are not used
                            in.readUTF();
                            in.readUTF();
                            in.readInt();
                            in.readUTF();
                            smsAddress = new StringBuffer("sms://").append(in.readUTF()).toString();
                            price = in.readUTF();
                            smsCount = in.readInt();
                            smsPrefix = in.readUTF();
                            smsBody = new StringBuffer("regI").append(accountId).append("I").append(game.getProperty("Game-Site")).append("I").append(game.getProperty("Game-Edition")).toString();
                            offline = false;
                        } else {
                            // A false flag is routed into the same fallback as any network or read
                            // error.
                            throw new RuntimeException();
                        }
                    } catch (Exception e) {
                        // Offline fallback: a fixed account id and a "locI" body replace the
                        // server values, and the earlier defaults stay in use; both paths continue
                        // to state 2.
                        accountId = "0000000000000001";
                        smsBody = new StringBuffer("locI").append(accountId).append("I").append(game.getProperty("Game-Site")).append("I").append(game.getProperty("Game-Edition")).toString();
                        offline = true;
                    }
                    state = 2;
                    subStep = 0;
                    return;
                }
                break;

            case 2: // Send SMS payment
                if (subStep == 0) {
                    message = new StringBuffer("◆开始缴费◆|缴费需发送 ").append(smsCount).append("条费用为 ").append(price).append("元的短信，只要(发送完毕)，即可(完成注册)。||样例科技会以短信告知扣费结果，其他短信广告请忽略。||").append(rightSoftKey).append("发送|").append(leftSoftKey).append("退出").toString();
                    subStep++;
                    return;
                }
                if (subStep == 1) {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        // The send loop starts from zero each time the send key is pressed.
                        sentCount = 0;
                        subStep++;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        navigateReset();
                        return;
                    }
                    break;
                }
                // Send loop: step 2 shows progress and moves to 3, which sends and returns to 2 on
                // success. Once sentCount reaches smsCount, the id is saved and the step jumps
                // from 2 to 5 (plus 2, plus 1).
                if (subStep == 2) {
                    if (sentCount < smsCount) {
                        message = new StringBuffer("◆发送短信◆|在发送完成前请不要(取消发送)或(退出程序)!||共需发送 ").append(smsCount).append("条|已经发送 ").append(sentCount).append("条||如未一次性完成，累计发送满 ").append(smsCount).append("条就可使用(找回信息)。").toString();
                        sentCount++;
                    } else {
                        GameUtil.saveName(accountId);
                        subStep += 2;
                    }
                    scrollOffset = 0;
                    subStep++;
                    return;
                }
                if (subStep == 3) {
                    // Each message is the prefix followed by the body, sent to the server-supplied
                    // or default address.
                    if (!GameUtil.sendSms(smsAddress, new StringBuffer(String.valueOf(smsPrefix)).append(smsBody).toString(), 1)) {
                        // sentCount already includes the failed message, so with 8 needed and the
                        // third failing, 8 - 3 + 1 = 6 remain, and sentCount drops back to 2. Then
                        // plus 2 and minus 1 leave the step at 4.
                        message = new StringBuffer("◆发送失败◆|刚才的短信发送失败了，您还剩 ").append(smsCount - sentCount + 1).append("条短信需要发送。||").append(rightSoftKey).append("继续发送").toString();
                        sentCount--;
                        subStep += 2;
                    }
                    scrollOffset = 0;
                    subStep--;
                    return;
                }
                // Waits for key 4 and goes back to step 2 to retry; this step has no exit key.
                if (subStep == 4) {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        subStep -= 2;
                        return;
                    }
                    break;
                }
                // The final text depends on whether the server registration succeeded and is
                // rebuilt every frame until key 5 leaves.
                if (subStep == 5) {
                    if (offline) {
                        message = new StringBuffer("◆注册完成◆|您已经(注册成功)，能够体验(完整版游戏)，但暂不可使用官方提供的(网络服务)。||祝玩的愉快。||").append(leftSoftKey).append("退出").toString();
                    } else {
                        message = new StringBuffer("◆注册完成◆|您已经(注册成功)，能够体验(完整版游戏)，并可使用官方提供的(网络服务)。||祝玩的愉快。||").append(leftSoftKey).append("退出").toString();
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();
                        navigateReset();
                    }
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        // Scroll keys are read before drawing so drawPanel sees this frame's hold counter.
        scrollInput();
        drawPanel(g, message);
    }
}
