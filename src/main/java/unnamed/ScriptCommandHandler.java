package unnamed;

public final class ScriptCommandHandler extends Mover
{
  public ScriptCommandHandler(GameCanvas aMain)
  {
    super(aMain);
  }

  public final boolean onBlocked(Actor doll, int arrivedIdx)
  {
    return true;
  }

  /**
   * Consumes queued commands until one starts a move or a wait, or "over" marks the actor pending.
   * Instant commands take effect and the loop reads the next one.
   */
  public final void chooseMove(Actor s)
  {
    do
    {
      if ((s.listener == null) || (s.pending)) {
        return;
      }

      String[] script = (String[])s.listener.take();

      if (script[0].equals("wait"))
      {
        int duration = Integer.parseInt(script[1]);
        s.direction = 4;
        if (s.alive)
          s.setAnimVariant((byte)0);
        s.stepsLeft = ((byte)duration);
        return;
      }
      if ((script[0].equals("xmove")) || (script[0].equals("xmoveto")))
      {
        int distance = Integer.parseInt(script[1]);

        if (script[0].equals("xmoveto")) {
          // Turns the target cell into a relative distance. Target 5 from cellX 2 gives 3 steps in
          // direction 1.
          distance -= s.cellX;
        }
        // A zero distance picks direction 3 with no steps left.
        s.direction = (distance > 0 ? (byte)1 : (byte)3);

        s.setAnimVariant((byte)1);
        if (s.alive)
          s.setAnimGroup(s.direction);
        // stepsLeft is a byte, so distances over 127 wrap.
        s.stepsLeft = ((byte)Math.abs(distance));

        return;
      }
      if ((script[0].equals("ymove")) || (script[0].equals("ymoveto")))
      {
        int distance = Integer.parseInt(script[1]);

        if (script[0].equals("ymoveto")) {
          distance -= s.cellY;
        }
        s.direction = (distance > 0 ? (byte)2 : (byte)0);

        s.setAnimVariant((byte)1);
        if (s.alive)
          s.setAnimGroup(s.direction);
        s.stepsLeft = ((byte)Math.abs(distance));

        return;
      }
      if (script[0].equals("trigger"))
      {
        this.world.runScript(GameData.toggleState(Integer.parseInt(script[1])), false);
      }
      else if (script[0].equals("cspeed"))
      {
        int speed = Integer.parseInt(script[1]);
        s.speed = SpeedTable.moveSpeeds[speed];
      }
      else if (script[0].equals("aspeed"))
      {
        int speed = Integer.parseInt(script[1]);
        s.animSpeed = SpeedTable.animSpeeds[speed];
      }
      else if (script[0].equals("turn"))
      {
        s.setAnimGroup((byte)Integer.parseInt(script[1]));
      }
      else if (script[0].equals("state"))
      {
        s.setAnimVariant((byte)Integer.parseInt(script[1]));
      }
      else if (script[0].equals("auto"))
      {
        s.alive = ((byte)Integer.parseInt(script[1]) == 1);
      }
      else if (script[0].equals("free"))
      {
        s.passThrough = (!script[1].equals("0"));
      }
      else if (script[0].equals("pause"))
      {
        // "pause" and "continue" must come in pairs, or the world's pauseCount stays raised or
        // lowered.
        this.world.pauseCount += 1;
      }
      else if (script[0].equals("continue"))
      {
        this.world.pauseCount -= 1;
      }
      else if (script[0].equals("action"))
      {
        s.interrupt((int)s.direction);
      }
      else {
        // Unknown commands are skipped and the next one is read.
        if (!script[0].equals("over"))
          continue;
        s.direction = s.animGroup;
        if (s.alive)
          s.setAnimVariant((byte)0);
        // Pending makes later calls return at once without reading the queue.
        s.pending = true; 
        return;
      }
    }
    while (true);
  }
}
