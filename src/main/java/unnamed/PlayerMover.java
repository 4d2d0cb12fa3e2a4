/*
 * Steers the player from the keypad one cell at a time. chooseMove turns the first pressed key
 * into a direction for a single step and also handles requested turnarounds, a buffered reverse
 * press and resuming a heading after a sidestep. When a step is blocked, onBlocked either slides
 * the player into a single open side passage or stops it and, if an actor was in the way, asks the
 * world to interact with it. onStuck runs after each completed step and checks the world for a
 * trigger at the new cell.
 */
package unnamed;

public final class PlayerMover extends Mover {
    public PlayerMover(GameCanvas world) {
        super(world);
    }

    /**
     * Clears pending turn state and marks the step as settled before the base class writes the
     * occupancy marker.
     */
    public final boolean placeAtStart(Actor actor) {
        actor.turnRequested = false;
        actor.decided = true;
        world.onPlayerPlaced();
        actor.turnBuffered = false;
        actor.savedDir = -1;
        return super.placeAtStart(actor);
    }

    public final void chooseMove(Actor actor) {
        // A requested turn reverses the facing for one step, e.g. direction 3 becomes (3 + 2) % 4
        // = 1.
        if (actor.turnRequested) {
            actor.stepsLeft = 1;
            actor.direction = (byte) ((actor.direction + 2) % 4);
            actor.setAnimGroup(actor.direction);
            actor.setAnimVariant((byte) 1);
            actor.turnRequested = false;
            return;
        }

        byte keyDir = KeyState.firstPressedKey();
        byte oldDir = actor.direction;
        actor.stepsLeft = 1;

        // Key 5 opens scene 1 only for the actor with tileCode 0, and no step is taken.
        if (keyDir == 5 && actor.tileCode == 0) {
            world.setScene(1, 0);
            actor.stepsLeft = 0;
        } else if (keyDir == 0) {
            actor.direction = 0;
        } else if (keyDir == 1) {
            actor.direction = 1;
        } else if (keyDir == 2) {
            actor.direction = 2;
        } else if (keyDir == 3) {
            actor.direction = 3;
        } else if (!actor.turnBuffered) {
            actor.stepsLeft = 0;
        }

        // A buffered press followed by a choice of the opposite direction is cancelled: the old
        // facing is kept, no step is taken and the keys are cleared.
        if (actor.turnBuffered && actor.direction == (oldDir + 2) % 4) {
            actor.turnBuffered = false;
            actor.direction = oldDir;
            actor.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // After a sidestep set up by onBlocked, the next step goes back to the original heading.
        if (actor.savedDir >= 0) {
            actor.direction = actor.savedDir;
            actor.stepsLeft = 1;
            actor.savedDir = -1;
        }

        // Variant 0 is the standing pose and 1 the walking one; decided false lets onStuck act
        // once when this step ends.
        if (actor.stepsLeft == 0) {
            actor.setAnimVariant((byte) 0);
        } else {
            actor.setAnimVariant((byte) 1);
            actor.setAnimGroup(actor.direction);
            actor.decided = false;
        }
    }

    /**
     * A negative blockType means the map edge or a plain blocking tile; only then is a sidestep
     * tried. A successful sidestep clears moving so the next tick steps at once, and returning
     * true keeps stepsLeft. Otherwise the player stops, and when an actor blocked the way the
     * world gets its tileCode and the direction pointing back at the player.
     */
    public final boolean onBlocked(Actor actor, int blockType) {
        byte turnDir = -1;
        if (blockType < 0) {
            turnDir = findTurn(actor);
            if (turnDir >= 0) {
                actor.savedDir = actor.direction;
                actor.direction = turnDir;
                actor.moving = false;
                actor.setAnimGroup(turnDir);
                return true;
            }
        }
        if (blockType >= 0 || turnDir < 0) {
            actor.turnBuffered = false;
            actor.decided = true;
            actor.setAnimVariant((byte) 0);
        }
        if (blockType >= 0) {
            world.interact(blockType, (actor.direction + 2) % 4);
        }
        return false;
    }

    /**
     * decided makes this run once per chosen step; a blocked stop has already set it, so no
     * trigger is checked then. A trigger at the new cell cancels buffered and saved movement.
     */
    public final void onStuck(Actor actor) {
        if (!actor.decided) {
            actor.decided = true;
            if (world.triggerAt(actor.cellX, actor.cellY)) {
                actor.turnBuffered = false;
                actor.savedDir = -1;
                KeyState.clearKeys();
                return;
            }
            world.onStepDone();
        }
    }

    // Looks for a single free side passage; returns -1 if none or if both sides are open
    private byte findTurn(Actor actor) {
        // A side counts as open only if both the side cell and the cell diagonally ahead on that
        // side are free. E.g. facing up at (5,5), the left turn needs (4,5) and (4,4).
        short x = actor.cellX;
        short y = actor.cellY;
        int turnA = -1;
        int turnB = -1;
        switch (actor.direction) {
            case 0:
                if (isOpen(actor, x - 1, y) && isOpen(actor, x - 1, y - 1)) turnA = 3;
                if (isOpen(actor, x + 1, y) && isOpen(actor, x + 1, y - 1)) turnB = 1;
                break;
            case 1:
                if (isOpen(actor, x, y - 1) && isOpen(actor, x + 1, y - 1)) turnA = 0;
                if (isOpen(actor, x, y + 1) && isOpen(actor, x + 1, y + 1)) turnB = 2;
                break;
            case 2:
                if (isOpen(actor, x + 1, y) && isOpen(actor, x + 1, y + 1)) turnA = 1;
                if (isOpen(actor, x - 1, y) && isOpen(actor, x - 1, y + 1)) turnB = 3;
                break;
            case 3:
                if (isOpen(actor, x, y + 1) && isOpen(actor, x - 1, y + 1)) turnA = 2;
                if (isOpen(actor, x, y - 1) && isOpen(actor, x - 1, y - 1)) turnB = 0;
                break;
        }
        // With exactly one side open, max returns that direction, since the closed side stays -1.
        if (turnA >= 0 && turnB >= 0) return -1;
        return (byte) Math.max(turnA, turnB);
    }

    /**
     * Cells off the map count as closed, and so do tiles of 7 or more, including actor markers.
     */
    private static boolean isOpen(Actor actor, int x, int y) {
        if (x < 0 || x > actor.mapCols - 1 || y < 0 || y > actor.mapRows - 1) return false;
        int idx = y * actor.mapCols + x;
        if (idx < 0 && idx >= actor.tiles.length) return false;
        return actor.tiles[idx] < 7;
    }
}
