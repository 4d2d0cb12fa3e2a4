package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Builds and drives one child screen chosen by mode. It forwards update and paint to that
 * child.
 */
public final class SceneSwitcher extends Screen {
    private Screen current;

    public SceneSwitcher(GameCanvas game) {
        super(game);
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            // mode must be 0–7, 9 or 10, or `current` must already be set. Otherwise
            // current.onActiveChanged below has no screen to call. Case 7 falls through into the shared
            // break.
            switch (this.mode) {
                case 0:
                    this.current = new TitleScreen(this.game);
                    break;
                case 1:
                    this.current = new StageScreen(this.game);
                    break;
                case 2:
                    this.current = new LoginScreen(this.game);
                    break;
                case 3:
                    this.current = new RegisterScreen(this.game);
                    break;
                case 4:
                    this.current = new ArchiveSyncPanel(this.game, true);
                    break;
                case 5:
                    this.current = new ArchiveSyncPanel(this.game, false);
                    break;
                case 6:
                    this.current = new ShopScreen(this.game);
                    break;
                case 7:
                    this.current = new RecoverScreen(this.game);
                case 8:
                default:
                    break;
                case 9:
                    this.current = new ArchiveScreen(this.game, true);
                    break;
                case 10:
                    this.current = new ArchiveScreen(this.game, false);
            }
            this.current.onActiveChanged(true);
        } else {
            // The reference is dropped and a collection is requested so the old screen can be
            // reclaimed before the next one is built. From here until the next activation, current
            // is null, which update and paint check for.
            this.current.onActiveChanged(false);
            this.current = null;
            System.gc();
        }
    }

    public final void update() {
        if (this.current != null) {
            this.current.update();
        }
    }

    public final void paint(Graphics graphics) {
        if (this.current != null) {
            this.current.paint(graphics);
        }
    }
}
