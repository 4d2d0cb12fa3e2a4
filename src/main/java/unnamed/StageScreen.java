package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The field: ticks the actors of the current scene and paints the map and the actors around the
 * player. Everyone stands still while a message box is open, and the player while a script or a
 * pause is running.
 */
public final class StageScreen extends Screen {
    public StageScreen(GameCanvas game) {
        super(game);
    }

    public final void update() {
        if (game.player == null) {
            game.setScene(0, 0);
            return;
        }
        if (game.modalCount > 0) {
            return;
        }
        game.player.updating = game.pauseCount <= 0 && !game.isScriptRunning();
        for (int i = 0; i < game.actors.size(); i++) {
            ((Actor) game.actors.elementAt(i)).tick();
        }
    }

    public final void paint(Graphics g) {
        Actor player = game.player;
        if (player == null) {
            return;
        }
        int cameraX = Math.max(0, Math.min(player.posX + 8 - 88, game.mapCols * 16 - 176));
        int cameraY = Math.max(0, Math.min(player.posY + 8 - 110, game.mapRows * 16 - 220));
        Bitmap tiles = GameData.getImage("tiles");
        for (int row = cameraY / 16; row < game.mapRows && row * 16 < cameraY + 220; row++) {
            for (int col = cameraX / 16; col < game.mapCols && col * 16 < cameraX + 176; col++) {
                tiles.drawFrame(g, game.mapTiles[row * game.mapCols + col], col * 16 - cameraX, row * 16 - cameraY);
            }
        }
        g.setClip(0, 0, 176, 220);
        // Actors further down the map are drawn later, over those above them.
        for (int row = 0; row < game.mapRows; row++) {
            for (int i = 0; i < game.actors.size(); i++) {
                Actor actor = (Actor) game.actors.elementAt(i);
                if (actor.posY / 16 == row) {
                    actor.draw(g, -cameraX, -cameraY);
                    g.setClip(0, 0, 176, 220);
                }
            }
        }
    }
}
