/*
 * Holds one child screen chosen from mode and forwards update and paint to it. Screen.activate
 * stores mode before it calls onActiveChanged, so the child built here matches the mode of that
 * activation. Deactivation tells the child, drops it and runs the garbage collector. update and
 * paint do nothing while no child is held. Modes 4 and 5 build ArchiveScreen2, and modes 9 and 10
 * build ArchiveScreen, each for upload and for download.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager extends Screen {

    /**
     * Null before the first activation and again after each deactivation.
     */
    private Screen current;

    public ScreenManager(GameCanvas game)
    {
        super(game);
    }

    public final void onActiveChanged(boolean active)
    {
        if (active) {
            switch (mode) {
                case 0:
                    current = new TitleScreen(game);
                    break;
                case 1:
                    current = new StageScreen(game);
                    break;
                case 2:
                    current = new LoginScreen(game);
                    break;
                case 3:
                    current = new RegisterScreen(game);
                    break;
                case 4:
                    current = new ArchiveScreen2(game, true);
                    break;
                case 5:
                    current = new ArchiveScreen2(game, false);
                    break;
                case 6:
                    current = new ShopScreen(game);
                    break;
                case 9:
                    current = new ArchiveScreen(game, true);
                    break;
                case 10:
                    current = new ArchiveScreen(game, false);
                    break;
            }

            // The child never goes through activate itself, so it is told here. This is where
            // ArchiveScreen2 and ShopScreen reset their states.
            current.onActiveChanged(true);
        } else {
            current.onActiveChanged(false);

            current = null;

            System.gc();
        }
    }

    public final void update()
    {
        if (current != null) {
            current.update();
        }
    }

    public final void paint(Graphics g)
    {
        if (current != null) {
            current.paint(g);
        }
    }
}
