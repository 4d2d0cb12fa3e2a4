/*
 * Logs in over several ticks. The first tick shows a waiting message, so it is painted before the
 * request runs. The second posts the stored member id and turns the boolean reply, or any failure,
 * into a message. Later ticks wait for key 4 or 5.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Logs in to the server with the stored member id and tells how it went; key 4 or 5 returns to
 * the start menu.
 */
public final class LoginScreen extends ScrollPanel {
    private int step;

    public LoginScreen(GameCanvas game) {
        super(game);
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            // Each activation rereads the id and starts over at the waiting message.
            accountId = GameUtil.loadName();
            step = 0;
        }
    }

    public final void update() {
        if (step == 0) {
            message = "正在登陆服务器进行用户验证，请稍等……";
            step++;
        } else if (step == 1) {
            try {
                DataInputStream in = NetworkThread.getInstance().request(NetworkThread.getBaseUrl()
                        + "/BusinessServlet?action=login", ("member_id=" + accountId).getBytes(), false);
                message = in.readBoolean() ? "(登陆成功)，您可以使用官方提供的网络服务。||" + leftSoftKey + "退出"
                        : "(用户验证失败)，可能是网络错误或尚未注册。||" + leftSoftKey + "退出";
            } catch (Exception e) {
                message = "(无法连接网络)，请重新设置手机的网络功能。||" + leftSoftKey + "退出";
            }
            // The new text is shown from its top.
            scrollOffset = 0;
            step++;
        } else if (KeyState.isKeyDown(4) || KeyState.isKeyDown(5)) {
            game.setScene(0, 0);
        }
    }

    public final void paint(Graphics g) {
        scrollInput();
        drawPanel(g, message);
    }
}
