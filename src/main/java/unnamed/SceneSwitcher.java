package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Builds and drives one child screen chosen by sceneId. It forwards update and render to that
 * child.
 */
public final class SceneSwitcher extends Screen {
    private Screen current;

    public SceneSwitcher(GameApp app) {
        super(app);
    }

    public final void activate(boolean activate) {
        if (activate) {
            // sceneId must be 0–7, 9 or 10, or `current` must already be set. Otherwise
            // current.activate below has no screen to call. Case 7 falls through into the shared
            // break.
            switch (this.sceneId) {
                case 0:
                    this.current = new FirstScreen(this.app);
                    break;
                case 1:
                    this.current = new SecondScreen(this.app);
                    break;
                case 2:
                    this.current = new ThirdScreen(this.app);
                    break;
                case 3:
                    this.current = new RegisterScreen(this.app);
                    break;
                case 4:
                    this.current = new ArchiveSyncPanel(this.app, true);
                    break;
                case 5:
                    this.current = new ArchiveSyncPanel(this.app, false);
                    break;
                case 6:
                    this.current = new SeventhScreen(this.app);
                    break;
                case 7:
                    this.current = new RecoverScreen(this.app);
                case 8:
                default:
                    break;
                case 9:
                    this.current = new AppState(this.app, true);
                    break;
                case 10:
                    this.current = new AppState(this.app, false);
            }
            this.current.activate(true);
        } else {
            // The reference is dropped and a collection is requested so the old screen can be
            // reclaimed before the next one is built. From here until the next activation, current
            // is null, which update and render check for.
            this.current.activate(false);
            this.current = null;
            System.gc();
        }
    }

    public final void update() {
        if (this.current != null) {
            this.current.update();
        }
    }

    public final void render(Graphics graphics) {
        if (this.current != null) {
            this.current.render(graphics);
        }
    }
}
