/*
 * MIDlet entry point: the launch call starts the darts game and puts its canvas on screen, and a
 * static instance lets other screens switch displays or quit.
 */
package calnevik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CalneVik extends MIDlet {
	public static CalneVik instance;
	private DartsCanvas canvas = new DartsCanvas();
	
	public CalneVik() {
		instance = this;
	}
	
	public void startApp() {
		canvas.startGame();
	   	Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void pauseApp() {

	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Leaves instance null afterwards, so nothing may use instance or call quit again.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public static void release() {
	}
}
