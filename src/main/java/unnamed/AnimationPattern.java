/*
 * Keeps a table of animation frame records for one named pattern and uses it to step and draw an
 * Actor's animation. Each record holds two key parts, a frame count, a base frame index and a
 * bounce flag. advance moves the actor's frame counter on a tick timer, and draw turns that
 * counter into a bitmap frame index.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// 动画模式
public final class AnimationPattern
{
  /**
   * Maps a FrameKey built from a record's first two values to the short[] record itself.
   */
  private Hashtable frames; // 帧集合
  public String pattern; // 模式名

  public AnimationPattern(String patternName)
  {
    frames = new Hashtable();
    pattern = patternName;
    // A name that matches none of the branches leaves the table empty, so advance and draw then do
    // nothing.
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
    // The key is first * 100 + second, so {3, 1, ...} is stored under 301.
    FrameKey key = new FrameKey(100 * frame[0] + frame[1]);
    frames.put(key, frame);
  }

  public final void advance(Actor actor)
  {
    short[] frame;
    // Records with a count of 0 or 1 never advance. The frame moves only once animTicks reaches
    // animSpeed.
    if ((frame = (short[])frames.get(actor.animKey)) != null && frame[2] > 1)
      if (++actor.animTicks >= actor.animSpeed)
      {
        actor.animTicks = 0;
        actor.animFrame += actor.animStep;
        // frame[4] 非零时往返播放
        if (frame[4] != 0)
        {
          // Bouncing with count 3 gives frames 0, 1, 2, 1, 0, 1. Step flips to -1 at the last
          // frame, and the early return keeps it until 0 resets it to 1.
          if (actor.animFrame >= frame[2] - 1)
          {
            actor.animFrame = (byte)(frame[2] - 1);
            actor.animStep = -1;
          }
          if (actor.animFrame > 0)
            return;
          actor.animFrame = 0;
        }
        else if (actor.animFrame >= frame[2])
        {
          // Without bounce, the frame wraps to 0 once it reaches the count.
          actor.animFrame = 0;
        }
        actor.animStep = 1;
      }
  }

  public final void draw(Graphics graphics, int x, int y, Actor actor)
  {
    short[] frame = (short[])frames.get(actor.animKey);
    Bitmap bitmap = GameData.getImage(actor.imageName);
    // The bitmap is centred on a 16-pixel cell and aligned to its bottom. A 32x40 frame is drawn
    // at x-8, y-24.
    if (frame != null && bitmap != null)
      bitmap.drawFrame(graphics, pattern.equals("1*1*1") ? actor.animSpeed - 1 : frame[3] + actor.animFrame, x - (bitmap.getFrameWidth() - 16) / 2, y - bitmap.getFrameHeight() + 16);
  }
}
