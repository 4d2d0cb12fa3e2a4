package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// 动画模式
public final class AnimationPattern
{
  private Hashtable frames; // 帧集合
  public String pattern; // 模式名

  public AnimationPattern(String patternName)
  {
    frames = new Hashtable();
    pattern = patternName;
    if (patternName.equals("1*1*1"))
    {
      addFrame(new short[] {0, 0, 1, 0, 0});
      addFrame(new short[] {1, 0, 1, 0, 0});
      addFrame(new short[] {2, 0, 1, 0, 0});
      addFrame(new short[] {3, 0, 1, 0, 0});
      addFrame(new short[] {0, 1, 1, 0, 0});
      addFrame(new short[] {1, 1, 1, 0, 0});
      addFrame(new short[] {2, 1, 1, 0, 0});
      addFrame(new short[] {3, 1, 1, 0, 0});
      return;
    }
    if (patternName.equals("1*1*2"))
    {
      addFrame(new short[] {0, 0, 2, 0, 0});
      addFrame(new short[] {1, 0, 2, 0, 0});
      addFrame(new short[] {2, 0, 2, 0, 0});
      addFrame(new short[] {3, 0, 2, 0, 0});
      addFrame(new short[] {0, 1, 2, 0, 0});
      addFrame(new short[] {1, 1, 2, 0, 0});
      addFrame(new short[] {2, 1, 2, 0, 0});
      addFrame(new short[] {3, 1, 2, 0, 0});
      return;
    }
    if (patternName.equals("4*1*1"))
    {
      addFrame(new short[] {0, 0, 1, 0, 0});
      addFrame(new short[] {1, 0, 1, 1, 0});
      addFrame(new short[] {2, 0, 1, 2, 0});
      addFrame(new short[] {3, 0, 1, 3, 0});
      addFrame(new short[] {0, 1, 1, 0, 0});
      addFrame(new short[] {1, 1, 1, 1, 0});
      addFrame(new short[] {2, 1, 1, 2, 0});
      addFrame(new short[] {3, 1, 1, 3, 0});
      return;
    }
    if (patternName.equals("4*2*2"))
    {
      addFrame(new short[] {0, 0, 2, 0, 0});
      addFrame(new short[] {1, 0, 2, 2, 0});
      addFrame(new short[] {2, 0, 2, 4, 0});
      addFrame(new short[] {3, 0, 2, 6, 0});
      addFrame(new short[] {0, 1, 2, 0, 0});
      addFrame(new short[] {1, 1, 2, 2, 0});
      addFrame(new short[] {2, 1, 2, 4, 0});
      addFrame(new short[] {3, 1, 2, 6, 0});
      return;
    }
    if (patternName.equals("4*2*3"))
    {
      addFrame(new short[] {0, 0, 1, 1, 0});
      addFrame(new short[] {1, 0, 1, 4, 0});
      addFrame(new short[] {2, 0, 1, 7, 0});
      addFrame(new short[] {3, 0, 1, 10, 0});
      addFrame(new short[] {0, 1, 3, 0, 1});
      addFrame(new short[] {1, 1, 3, 3, 1});
      addFrame(new short[] {2, 1, 3, 6, 1});
      addFrame(new short[] {3, 1, 3, 9, 1});
    }
  }

  // 以 frame[0] * 100 + frame[1] 为键保存帧数据
  private void addFrame(short[] frame)
  {
    FrameKey key = new FrameKey(100 * frame[0] + frame[1]);
    frames.put(key, frame);
  }

  public final void advance(Actor sprite)
  {
    short[] frame;
    if ((frame = (short[])frames.get(sprite.animator)) != null && frame[2] > 1)
      if (++sprite.reserved >= sprite.animSpeed)
      {
        sprite.reserved = 0;
        sprite.animFrame += sprite.animLength;
        // frame[4] 非零时往返播放
        if (frame[4] != 0)
        {
          if (sprite.animFrame >= frame[2] - 1)
          {
            sprite.animFrame = (byte)(frame[2] - 1);
            sprite.animLength = -1;
          }
          if (sprite.animFrame > 0)
            return;
          sprite.animFrame = 0;
        }
        else if (sprite.animFrame >= frame[2])
        {
          sprite.animFrame = 0;
        }
        sprite.animLength = 1;
      }
  }

  public final void draw(Graphics graphics, int x, int y, Actor sprite)
  {
    short[] frame = (short[])frames.get(sprite.animator);
    Bitmap bitmap = GameData.getImage(sprite.caption);
    if (frame != null && bitmap != null)
      bitmap.drawFrame(graphics, pattern.equals("1*1*1") ? sprite.animSpeed - 1 : frame[3] + sprite.animFrame, x - (bitmap.getFrameWidth() - 16) / 2, y - bitmap.getFrameHeight() + 16);
  }
}
