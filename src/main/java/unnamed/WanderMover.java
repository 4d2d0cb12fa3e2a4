/*
 * Moves an NPC by alternating idle pauses with short random walks, and keeps each walk's end cell
 * within behavior cells of its start cell along the walking axis.
 */
package unnamed;

public final class WanderMover extends Mover {
    public WanderMover(GameCanvas world) {
        super(world);
    }

    public final void chooseMove(Actor actor) {
        // Every walk is followed by an idle choice; direction 4 makes Mover take zero-length steps
        // that just use up time.
        if (actor.direction != 4) {
            actor.direction = 4;
        } else {
            actor.direction = (byte) GameUtil.nextRandom(4);
        }
        actor.moving = true;
        actor.stepsLeft = (byte) (GameUtil.nextRandom(4) + 1);
        if (actor.direction == 4) {
            // Idle phases last twice the drawn count.
            actor.stepsLeft *= 2;
            actor.setAnimVariant((byte) 0);
        } else {
            actor.setAnimGroup(actor.direction);
            int range;
            if (actor.direction == 1 || actor.direction == 3) {
                int sign = (actor.direction == 1) ? 1 : -1;
                // Steps are cut so the end stays in range: behavior 3, start x 10, cellX 12,
                // moving right 4 steps reaches 16, distance 6, range -3, leaving 1 step.
                range = actor.behavior - Math.abs(actor.cellX + sign * actor.stepsLeft - actor.startCellX);
            } else {
                int sign = (actor.direction == 0) ? -1 : 1;
                range = actor.behavior - Math.abs(actor.cellY + sign * actor.stepsLeft - actor.startCellY);
            }
            if (range < 0) {
                actor.stepsLeft += range;
            }
            actor.setAnimVariant((byte) 1);
        }
    }
}
