/*
 * Starts the game once: the first startApp builds a GameCanvas, shows it and runs it on its own
 * thread, and if any of these steps throws, the MIDlet ends.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {
    
    private GameCanvas loop;
    
	public void startApp() {
		// startApp runs again after each resume from a pause, so this check keeps a second canvas
		// and thread from being made.
		if (loop == null) {
			try {
				loop = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(loop);
				(new Thread(loop)).start();
			} catch (Exception exception) {
				notifyDestroyed();
			}
		}
	}
    
	public void pauseApp () {
        
	}
    
	public void destroyApp (boolean unconditional) {
        
	} 
}
