/*
 * Drives an Actor from a queue of scripted commands, each a String array with the command name
 * first and its argument second. chooseMove keeps taking commands. wait and the x and y move
 * commands set direction and stepsLeft and then return. Other commands change actor or world
 * state, and the loop then reads the next one. "over" sets queueDone, after which calls return at
 * once.
 */
package unnamed;

public final class ScriptCommandHandler extends Mover
{
  public ScriptCommandHandler(GameCanvas world)
  {
    super(world);
  }

  /**
   * Returns true for every actor and block type.
   */
  public final boolean onBlocked(Actor actor, int blockType)
  {
    return true;
  }

  /**
   * Consumes queued commands until one starts a move or a wait, or "over" marks the queue done.
   * Instant commands take effect and the loop reads the next one.
   */
  public final void chooseMove(Actor actor)
  {
    do
    {
      if ((actor.queue == null) || (actor.queueDone)) {
        return;
      }

      String[] line = (String[])actor.queue.take();

      if (line[0].equals("wait"))
      {
        int duration = Integer.parseInt(line[1]);
        // Direction 4 is none of the four values 0 to 3 that the move commands set.
        actor.direction = 4;
        if (actor.alive)
          actor.setAnimVariant((byte)0);
        // The byte cast wraps durations above 127.
        actor.stepsLeft = ((byte)duration);
        return;
      }
      if ((line[0].equals("xmove")) || (line[0].equals("xmoveto")))
      {
        int distance = Integer.parseInt(line[1]);

        if (line[0].equals("xmoveto")) {
          // xmoveto turns a target column into an offset. Target 5 from cellX 8 gives -3, so
          // direction 3 and 3 steps. A zero offset also gives direction 3, with zero steps.
          distance -= actor.cellX;
        }
        actor.direction = (distance > 0 ? (byte)1 : (byte)3);

        actor.setAnimVariant((byte)1);
        if (actor.alive)
          actor.setAnimGroup(actor.direction);
        actor.stepsLeft = ((byte)Math.abs(distance));

        return;
      }
      if ((line[0].equals("ymove")) || (line[0].equals("ymoveto")))
      {
        int distance = Integer.parseInt(line[1]);

        if (line[0].equals("ymoveto")) {
          distance -= actor.cellY;
        }
        // A positive y offset gives direction 2; zero or negative gives direction 0.
        actor.direction = (distance > 0 ? (byte)2 : (byte)0);

        actor.setAnimVariant((byte)1);
        if (actor.alive)
          actor.setAnimGroup(actor.direction);
        actor.stepsLeft = ((byte)Math.abs(distance));

        return;
      }
      if (line[0].equals("trigger"))
      {
        // Toggles the numbered state in GameData and runs the script returned for it in the world.
        this.world.runScript(GameData.toggleState(Integer.parseInt(line[1])), false);
      }
      else if (line[0].equals("cspeed"))
      {
        int speed = Integer.parseInt(line[1]);
        // The argument indexes the speed table, so it must be a valid index there.
        actor.speed = SpeedTable.moveSpeeds[speed];
      }
      else if (line[0].equals("aspeed"))
      {
        int speed = Integer.parseInt(line[1]);
        actor.animSpeed = SpeedTable.animSpeeds[speed];
      }
      else if (line[0].equals("turn"))
      {
        actor.setAnimGroup((byte)Integer.parseInt(line[1]));
      }
      else if (line[0].equals("state"))
      {
        actor.setAnimVariant((byte)Integer.parseInt(line[1]));
      }
      else if (line[0].equals("auto"))
      {
        // The argument is cast to byte before comparing, so only values that wrap to 1 enable it.
        actor.alive = ((byte)Integer.parseInt(line[1]) == 1);
      }
      else if (line[0].equals("free"))
      {
        actor.passThrough = (!line[1].equals("0"));
      }
      else if (line[0].equals("pause"))
      {
        this.world.pauseCount += 1;
      }
      else if (line[0].equals("continue"))
      {
        this.world.pauseCount -= 1;
      }
      else if (line[0].equals("action"))
      {
        actor.interrupt(actor.direction);
      }
      else {
        // In a do-while(true), continue jumps to the condition and reads the next command, so
        // unrecognised names are dropped.
        if (!line[0].equals("over"))
          continue;
        // The actor faces its current animation group once the script ends.
        actor.direction = actor.animGroup;
        if (actor.alive)
          actor.setAnimVariant((byte)0);
        // queueDone makes later calls return at once without reading the queue.
        actor.queueDone = true; 
        return;
      }
    }
    while (true);
  }
}
