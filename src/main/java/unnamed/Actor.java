/*
 * Holds one map actor's pixel position, grid-cell bookkeeping and animation state, and drives it
 * from tick, which hands movement to its Mover and frame stepping to its AnimationPattern. Pixel
 * coordinates are always cell coordinates times 16. The actor shares the map's tiles array with
 * its Mover: the cell it stands on holds tileCode + 10, and the tile that marker replaced is kept
 * in savedTile. setMap must run before tick or moveTo, because placing the actor reads and writes
 * tiles at its cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean visible = true;
    public int posX;
    public int posY;
    public int mapCols;
    public int mapRows;
    public byte[] tiles;
    public Object[] talkScript;
    public int tileCode;
    public String label;
    public byte speed;
    public boolean passThrough;
    private Mover mover;
    public Queue queue;
    public byte behavior;
    public boolean queueDone;
    public boolean alive = true;
    public boolean turnRequested;
    public short startCellX;
    public short startCellY;
    public short lastCellX;
    public short lastCellY;
    public short cellX;
    public short cellY;
    public short stepX;
    public short stepY;
    public boolean moving;
    public boolean turnBuffered;
    public byte savedDir;
    public short stepTicks;
    public short savedTile;
    public byte stepsLeft;
    public byte direction;
    public boolean interrupted;
    public byte interruptDir;
    public byte resumeDir;
    public boolean decided;
    public boolean updating = true;
    private AnimationPattern renderer;
    public String imageName;
    public byte animGroup;
    private byte animVariant;
    public byte animSpeed;
    public byte animFrame;
    public byte animTicks;
    public byte animStep = 1;
    public FrameKey animKey = new FrameKey();

    /**
     * x and y are cell coordinates, so x = 3 gives posX 48. With the "1*1*1" pattern, speedIdx and
     * animSpeedIdx are stored as raw values; otherwise they index SpeedTable. Mover divides 16 by
     * speed, so the resulting speed must not be zero.
     */
    public Actor(int tileCode, String label, int x, int y, byte direction, byte animVariant, byte speedIdx, byte animSpeedIdx, AnimationPattern renderer, String imageName, Mover mover, Queue queue, byte behavior, Object[] talkScript) {
        this.tileCode = tileCode;
        this.label = label;
        this.posX = x * 16;
        this.posY = y * 16;
        this.direction = direction;
        // The group only changes for values 0 to 3 that differ from the current group, so
        // direction 0 leaves the initial group as is; setRenderer below still resets the animation
        // key.
        setAnimGroup(direction);
        setAnimVariant(animVariant);
        setRenderer(renderer);
        if (renderer.pattern.equals("1*1*1")) {
            this.speed = speedIdx;
            this.animSpeed = animSpeedIdx;
        } else {
            this.speed = SpeedTable.moveSpeeds[speedIdx];
            this.animSpeed = SpeedTable.animSpeeds[animSpeedIdx];
        }
        this.imageName = imageName;
        setMover(mover);
        setQueue(queue);
        this.behavior = behavior;
        this.talkScript = talkScript;
        this.mover = mover;
    }

    public final void setMap(int cols, int rows, byte[] tiles) {
        this.mapCols = cols;
        this.mapRows = rows;
        this.tiles = tiles;
        mover.placeAtStart(this);
    }

    /**
     * Puts back the tile that the occupancy marker replaced at the current cell, so the cell stops
     * reading as blocked.
     */
    public final void restoreTile() {
        tiles[cellY * mapCols + cellX] = (byte) savedTile;
    }

    /**
     * Takes the start cell from the current pixel position and clears pending steps, so the next
     * idle advance asks the new mover to choose. It does not touch tiles.
     */
    public final void setMover(Mover mover) {
        this.mover = mover;
        startCellX = (short) (posX / 16);
        startCellY = (short) (posY / 16);
        stepsLeft = 0;
    }

    public final void setRenderer(AnimationPattern renderer) {
        this.renderer = renderer;
        resetAnim();
    }

    public final void setQueue(Queue queue) {
        this.queue = queue;
        queueDone = false;
    }

    /**
     * Groups 0 to 3 follow the four walking directions; the idle value 4 used by WanderMover is
     * ignored, so the previous facing stays.
     */
    public final void setAnimGroup(byte group) {
        if (group != animGroup && group >= 0 && group < 4) {
            animGroup = group;
            resetAnim();
        }
    }

    public final void setAnimVariant(byte variant) {
        if (variant != animVariant && variant >= 0 && variant < 2) {
            animVariant = variant;
            resetAnim();
        }
    }

    /**
     * The old cell's tile must be restored before placeAtStart marks the new one; otherwise the
     * old cell would keep the marker and stay blocked.
     */
    public final void moveTo(int x, int y, byte direction) {
        restoreTile();
        posX = x * 16;
        posY = y * 16;
        mover.placeAtStart(this);
        this.direction = direction;
        setAnimGroup(direction);
    }

    /**
     * Next time the mover is idle, finishMove faces interruptDir and runs talkScript. The current
     * direction is restored on the following idle tick.
     */
    public final void interrupt(int direction) {
        interrupted = true;
        interruptDir = (byte) direction;
        resumeDir = this.direction;
    }

    public final void requestTurn() {
        turnRequested = true;
    }

    /**
     * With updating false the actor stops moving, but its animation still advances.
     */
    public final void tick() {
        if (updating && mover != null) {
            mover.advance(this);
        }
        if (renderer != null) {
            renderer.advance(this);
        }
    }

    /**
     * The frame key combines group and variant, e.g. group 2 with variant 1 gives id 201; any
     * group or variant change restarts at frame 0.
     */
    private void resetAnim() {
        animKey.id = animGroup * 100 + animVariant;
        animFrame = 0;
        animStep = 1;
    }

    /**
     * The offsets shift the actor's map pixel position into screen space.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (visible && renderer != null) {
            renderer.draw(g, offsetX + posX, offsetY + posY, this);
        }
    }
}
