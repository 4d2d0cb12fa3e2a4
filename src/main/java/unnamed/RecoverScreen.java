/*
 * Runs a registration recovery dialog as a state machine that update advances one step per call.
 * state picks the phase: state 0 shows two info pages, state 2 fetches account and SMS details
 * over HTTP, and state 3 sends an SMS and then polls a verify request. Text steps set message and
 * advance. Input steps wait for key slot 4 to continue or slot 5 to exit. paint draws the current
 * message. onActiveChanged raises pauseCount on entry, and exitScreen lowers it and runs the
 * "reset" script.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RecoverScreen extends ScrollPanel
{
  /**
   * step is the sub-step inside the current state. pollCount counts update calls spent in the
   * verify step.
   */
  private int pollCount, step;
  private String mobileNumber = "sms://000000";
  private String smsContent = "SMS_COMMAND_PLACEHOLDER";
  /**
   * Built in state 3, step 0, and appended to smsContent when the SMS is sent.
   */
  private String smsSuffix = null;

  public RecoverScreen(GameCanvas game)
  {
    super(game);
    this.borderStyle = 2; 
  }

  /**
   * Only activation resets the flow and raises pauseCount; deactivation leaves it. exitScreen
   * lowers the count again.
   */
  public final void onActiveChanged(boolean active)
  {
    if (active)
    {
      this.state = 0;
      this.step = 0;
      this.game.pauseCount += 1;
    }
  }

  private void exitScreen()
  {
    this.game.runScript(new String[]{ "reset" }, true);
    this.game.pauseCount -= 1; 
  }

  public final void update() {
    NetworkThread httpClient = NetworkThread.getInstance();
    DataInputStream dataInput = null;

    // Only the timeout path uses continue to go round again; every other path leaves after one
    // pass.
    while (true)
    {
      switch (this.state)
      {
      case 0:
        if (this.step == 0)
        {
          this.message = ("◆找回信息◆|本功能只针对(满足以下条件)的用户：||1.以前(成功注册)过游戏|2.使用注册时的(手机号)|3.手机(开通了GPRS)||" + 
            this.rightSoftKey +"继续|" + this.leftSoftKey +"退出");
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if (this.step == 1)
        {
          // Slot 4 is checked first and clearKeys runs, so a frame holding both keys advances
          // rather than exits.
          if (KeyState.isKeyDown(4))
          {
            KeyState.clearKeys();
            this.step += 1;
          }
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        else if (this.step == 2)
        {
          this.message = ("◆找回信息◆|本功能可(免费解决)以下问题，但有(次数限制)：||1.不能使用官方提供的(网络功能)|2.因为各种原因，造成的(注册信息丢失)||" + 
            this.rightSoftKey +"继续|" + this.leftSoftKey +"退出");
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if (this.step == 3)
        {
          if (KeyState.isKeyDown(4))
          {
            KeyState.clearKeys();
            this.state = 2;
            this.step = 0;
          }
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        break;
      case 2:
        if (this.step == 0)
        {
          this.message = "◆测试连接◆|测试您的手机是否开通了GPRS，大约需要一分钟，请稍等……";
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if (this.step == 1)
        {
          String requestUrl = NetworkThread.getBaseUrl() + 
            "/BusinessServlet?action=" + "register" + "&" + "chapter" + "=" + 1;

          try
          {
            byte[] requestBody = 
              ("site=" + this.game.getProperty("Game-Site") + 
              "&" + "edition" + "=" + this.game.getProperty("Game-Edition")).getBytes();
            dataInput = httpClient.request(requestUrl, requestBody, false);
            // A false leading boolean is turned into an exception, so both failure kinds end in
            // the same retry prompt.
            if (dataInput.readBoolean())
            {
              // The reply fields carry no labels, so they must be read in exactly this order and
              // count.
              this.accountId = dataInput.readUTF();
              this.mobileNumber = ("sms://" + dataInput.readUTF());
              // the remaining reply fields are read but not used here
              dataInput.readUTF();
              dataInput.readInt();
              this.smsContent = dataInput.readUTF();

              dataInput.readUTF();

              dataInput.readUTF(); 
              dataInput.readInt();
              dataInput.readUTF(); 
              this.state = 3;
              this.step = 0;
              return;
            }

            throw new RuntimeException();
          }
          catch (Exception e)
          {
            this.message = ("(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出");
            this.step += 1;
          }
        }
        else if (this.step == 2)
        {
          if (KeyState.isKeyDown(4))
          {
            KeyState.clearKeys();
            // Retry goes back to step 0, which shows the connecting message again before the next
            // request.
            this.step = 0;
          }
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        break;
      case 3:
        if (this.step == 0)
        {
          this.smsSuffix = ("actI" + this.accountId + "I" + 
            this.game.getProperty("Game-Site") + "I" + this.game.getProperty("Game-Edition"));

          this.message = ("◆申请找回◆|本功能通过(发送一条免费短信)来实现。||验证通过后，即可体验(完整版游戏)并使用官方提供的(网络服务)。||" + 
            this.rightSoftKey +"发送|" + this.leftSoftKey +"退出");
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if (this.step == 1)
        {
          if (KeyState.isKeyDown(4))
          {
            KeyState.clearKeys();
            this.step += 1;
          }
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        else if (this.step == 2)
        {
          this.message = "◆发送短信◆||在发送完成前请不要退出退出程序!||共需发送 1条||已经发送 0条";
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if (this.step == 3)
        {
          // On a failed or cancelled send, step becomes 3 - 1 + 2 = 4, an exit-only prompt. On
          // success it becomes 3 + 2 = 5, the verification phase.
          boolean False = !GameUtil.sendSms(this.mobileNumber, this.smsContent + this.smsSuffix, 1);

          if (False)
          {
            this.message = ("◆申请失败◆|您取消了短信，本次申请失败。||" + 
              this.leftSoftKey + "退出");
            this.step -= 1;
          }
          this.step += 2;
        }
        else if (this.step == 4)
        {
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        else if (this.step == 5)
        {
          this.message = "◆用户验证◆|正在进行(用户验证)，该过程根据网络情况，可能需要(三到六分钟)。||在收到验证结果前请勿进行其他操作。";

          this.scrollOffset = 0;
          this.pollCount = 0;
          this.step += 1;
        }
        else if (this.step == 6)
        {
          this.pollCount += 1;
          // After 2800 calls in this step, verification gives up and jumps to step 8.
          if (this.pollCount > 2800)
          {
            // timed out: show the failure message in this same call
            this.step += 2;
            continue;
          }
          else
          {
            // Parsed as (pollCount % 14) * 20, which is zero only on multiples of 14. A request
            // therefore goes out at polls 14, 28 and so on, at most 200 times before the timeout.
            if (this.pollCount % 14 * 20 != 0)
            {
              break;
            }

            try {
              String requestUrl = NetworkThread.getBaseUrl() + 
                "/BusinessServlet?action=" + "verify";

              byte[] requestBody = ("member_id=" + this.accountId).getBytes();
              dataInput = httpClient.request(requestUrl, requestBody, false);

              if (!dataInput.readBoolean())
              {
                // A negative reply keeps step at 6, so polling resumes on the next call.
                break;
              }

              GameUtil.saveName(this.accountId);

              // The first int is skipped; the second is the remaining recovery count shown to the
              // player.
              dataInput.readInt(); int maxFindTimes = dataInput.readInt();

              this.message = ("◆找回成功◆|成功找回注册信息，(还剩 " + 
                maxFindTimes + "次找回的机会)。||" + 
                "您现在可体验(完整版游戏)并使用官方提供的(网络服务)。||" + 
                this.leftSoftKey + "退出");
              this.scrollOffset = 0;
              this.step += 1;
              return;
            } catch (Exception e) {
              e.printStackTrace();
              return;
            }
          }
        }
        else if (this.step == 7)
        {
          if (KeyState.isKeyDown(5))
          {
            KeyState.clearKeys();
            exitScreen();
            return;
          }
        }
        else if (this.step == 8)
        {
          this.message = ("◆找回失败◆|网络连接超时，或者您不满足找回注册信息的条件。||" + 
            this.leftSoftKey +"退出");
          this.scrollOffset = 0;
          this.step += 1;
        }
        else if ((this.step == 9) && 
          (KeyState.isKeyDown(5)))
        {
          KeyState.clearKeys();
          exitScreen();
          return;
        }

        break;
      }

      return;
    }
  }

  public final void paint(Graphics g)
  {
    scrollInput();
    drawPanel(g, this.message);
  }
}
