/*
 * Moves actors cell by cell on a tile grid. Each call to advance either continues the current
 * step, moving speed pixels per tick for 16 / speed ticks, or, once idle, runs an interrupt, asks
 * chooseMove for steps and tries the next cell in the facing direction. Tiles of 7 or more block;
 * canEnter records which one stopped it in blockedTile, and onBlocked decides whether the failed
 * step still counts. chooseMove, onBlocked and onStuck are empty hooks that subclasses fill in,
 * and onStuck runs whenever a step's ticks run out.
 */
package unnamed;

public class Mover {
    public GameCanvas world;
    /**
     * Set by canEnter to the blocking tile minus 10, which is the blocking actor's tileCode; reset
     * to -1 before each new step, so a negative value means the map edge or a plain blocking tile.
     */
    private int blockedTile;
    /**
     * Becomes true once no key is held after a move choice; after that, pressing the key of the
     * current direction sets turnBuffered.
     */
    private boolean inputIdle;

    public Mover(GameCanvas world) {
        this.world = world;
    }

    /**
     * Syncs every cell field to the cell under the pixel position, clears any pending facing
     * restore and writes the occupancy marker; e.g. tileCode 0 writes 10, which canEnter treats as
     * blocked and maps back to 0.
     */
    public boolean placeAtStart(Actor actor) {
        actor.startCellX = (short) (actor.posX / 16);
        actor.startCellY = (short) (actor.posY / 16);
        actor.cellX = actor.startCellX;
        actor.cellY = actor.startCellY;
        actor.lastCellX = actor.startCellX;
        actor.lastCellY = actor.startCellY;
        actor.moving = false;
        actor.resumeDir = -1;

        actor.savedTile = actor.tiles[actor.cellY * actor.mapCols + actor.cellX];
        actor.tiles[actor.cellY * actor.mapCols + actor.cellX] = (byte) (actor.tileCode + 10);
        return false;
    }

    public final boolean advance(Actor actor) {
        // Trace with speed 4: a step starts with stepTicks 3 and moves 4 px that tick, then 4 px
        // on each tick while stepTicks falls to 2, 1 and 0, for 16 px. On the fifth tick the count
        // goes below 0, the step ends and a new one can start in the same call.
        if (actor.moving && --actor.stepTicks < 0) {
            actor.moving = false;
            onStuck(actor);
        }

        if (!actor.moving) {
            // An interrupt takes precedence over walking: the script runs and no step is taken
            // this tick. The facing saved in resumeDir is restored on the next idle tick.
            if (actor.interrupted) {
                finishMove(actor);
                actor.interrupted = false;
                return false;
            }
            if (actor.resumeDir != -1) {
                actor.setAnimGroup(actor.resumeDir);
                actor.resumeDir = -1;
            }
            actor.stepY = 0;
            actor.stepX = 0;
            blockedTile = -1;

            // A new choice is asked for only when the previous stepsLeft is used up.
            if (actor.stepsLeft <= 0) {
                chooseMove(actor);
                inputIdle = false;
            }

            if (actor.stepsLeft > 0) {
                actor.moving = true;
                // The countdown is set even when the move turns out to be blocked; the actor then
                // stands for a full step's worth of ticks before onStuck, unless onBlocked clears
                // moving.
                actor.stepTicks = (short) (16 / actor.speed - 1);

                // Direction 0 is up (y decreases), 1 right, 2 down, 3 left; other values, such as
                // the idle 4, match no case and leave the step at zero.
                switch (actor.direction) {
                    case 0:
                        if (canEnter(actor, actor.cellX, actor.cellY - 1)) {
                            actor.cellY--;
                            actor.stepY = (short) (-actor.speed);
                        }
                        break;
                    case 1:
                        if (canEnter(actor, actor.cellX + 1, actor.cellY)) {
                            actor.cellX++;
                            actor.stepX = actor.speed;
                        }
                        break;
                    case 2:
                        if (canEnter(actor, actor.cellX, actor.cellY + 1)) {
                            actor.cellY++;
                            actor.stepY = actor.speed;
                        }
                        break;
                    case 3:
                        if (canEnter(actor, actor.cellX - 1, actor.cellY)) {
                            actor.cellX--;
                            actor.stepX = (short) (-actor.speed);
                        }
                        break;
                }

                // A zero step counts as used when the direction is idle; a blocked step counts
                // unless onBlocked returns true, which keeps stepsLeft so the new direction is
                // tried next tick.
                if (actor.stepX == 0 && actor.stepY == 0) {
                    if (actor.direction >= 4 || !onBlocked(actor, blockedTile)) {
                        actor.stepsLeft--;
                    }
                } else {
                    // free the old cell and mark the new one as occupied by this actor
                    actor.tiles[actor.lastCellY * actor.mapCols + actor.lastCellX] = (byte) actor.savedTile;
                    actor.savedTile = actor.tiles[actor.cellY * actor.mapCols + actor.cellX];
                    actor.tiles[actor.cellY * actor.mapCols + actor.cellX] = (byte) (actor.tileCode + 10);
                    actor.lastCellX = actor.cellX;
                    actor.lastCellY = actor.cellY;
                    actor.stepsLeft--;
                }
            }
        }

        if (inputIdle) {
            if (!actor.turnBuffered && KeyState.firstPressedKey() == actor.direction) {
                actor.turnBuffered = true;
            }
        } else {
            inputIdle = KeyState.firstPressedKey() < 0;
        }

        // Returns true only on ticks where the actor's pixel position changed.
        if (actor.stepX != 0 || actor.stepY != 0) {
            actor.posX += actor.stepX;
            actor.posY += actor.stepY;
            return true;
        }
        return false;
    }

    /**
     * Cells off the map are always refused, even for passThrough actors; passThrough only skips
     * the tile check.
     */
    public final boolean canEnter(Actor actor, int x, int y) {
        if (x < 0 || x >= actor.mapCols || y < 0 || y >= actor.mapRows) return false;
        if (actor.passThrough) return true;
        int idx = y * actor.mapCols + x;
        if (actor.tiles[idx] >= 7) {
            blockedTile = actor.tiles[idx] - 10;
            return false;
        }
        return true;
    }

    public void chooseMove(Actor actor) { }

    public boolean onBlocked(Actor actor, int blockType) {
        return false;
    }

    public void onStuck(Actor actor) { }

    /**
     * Saves the facing so the next idle tick turns the actor back, then faces interruptDir and
     * runs the actor's talk script.
     */
    public final void finishMove(Actor actor) {
        actor.resumeDir = actor.direction;
        actor.setAnimGroup(actor.interruptDir);
        world.runScript(actor.talkScript, false);
    }
}
