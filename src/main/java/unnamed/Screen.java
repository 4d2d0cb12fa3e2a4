package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public GameCanvas game;

    /** Whether the screens beneath this one show through and are painted. */
    public boolean visible = true;

    public boolean active;

    public int mode;

    public Screen(GameCanvas game)
    {
        this.game = game;
    }

    /**
     * Notifies only on a real change of state, but stores mode first and on every call, so
     * onActiveChanged reads the mode of this call.
     */
    public final void activate(boolean active, int mode)
    {
        this.mode = mode;

        if (this.active != active) {
            this.active = active;
            onActiveChanged(active);
        }

        System.gc();
    }

    public void onActiveChanged(boolean active)
    {
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public boolean onKey(int key)
    {
        return true;
    }

    public boolean paintOverlay(Graphics g, int level)
    {
        return false;
    }

    public boolean paintRowBase(Graphics g, int level, Object entry, int row, int x, int y)
    {
        return false;
    }

    public void paintRow(Graphics g, int level, Object entry, int row, int x, int y)
    {
    }

    public boolean isCursorAt(int level)
    {
        return true;
    }
}
