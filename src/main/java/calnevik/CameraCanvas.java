/*
 * Full-screen camera screen that shows a live capture preview under the parent's logo and turns a
 * key press into the victim picture. The constructor realizes the capture player and places the
 * video region, and startPlayback must then be called to run it. Fire takes a snapshot, centres it
 * on a black picture of the darts canvas size, stops the preview and hands control to the parent's
 * victim screen. Back stops the preview and returns to the victim menu.
 */
package calnevik;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends GameCanvas {
	// action code used for the back softkey
	private static final int BACK_ACTION = 1001;

	private DartsCanvas parent;
	private Player player;
	private VideoControl videoControl;
	/**
	 * Set by stopPreview; nothing in this class clears it.
	 */
	public boolean stopped = false;
	/**
	 * Stays 0 when no video control is found, so the black band in paint then covers only 16
	 * pixels.
	 */
	private int previewHeight = 0;
	
	public CameraCanvas(DartsCanvas parent) {
		super(false);
		this.parent = parent;
		setFullScreenMode(true);
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
	        videoControl = (VideoControl)player.getControl("VideoControl");
	        if (videoControl != null) {
	        	videoControl.initDisplayMode (VideoControl.USE_DIRECT_VIDEO, this);
	        	videoControl.setDisplayFullScreen(false);
	        	// Centres the preview horizontally and puts its top at 33, where paint starts the
	        	// black band below the logo.
	        	videoControl.setDisplayLocation((parent.screenWidth - videoControl.getDisplayWidth())/2, 33);
	        	previewHeight = 140;
	        	videoControl.setVisible(true);
	        }
		} catch (IOException ioe) {
		} catch (MediaException me) {
		}
	}
	
	public void startPlayback() {
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	public void paint(Graphics g) {
		g.drawImage(parent.logoImage, parent.screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0);
		g.fillRect(0, 33, parent.screenWidth, previewHeight + 16);

		g.setFont(parent.menuFont);
		g.setColor(DartsCanvas.COLOR_HIGHLIGHT);
		parent.drawOutlinedText(g, MenuText.capture, 6, parent.screenHeight - parent.bottomBarHeight + 3, Graphics.TOP | Graphics.LEFT, 0);
		parent.drawOutlinedText(g, MenuText.back, parent.screenWidth - 6, parent.screenHeight - parent.bottomBarHeight + 3, Graphics.TOP | Graphics.RIGHT, 0);
	}

	public void keyPressed(int keyCode) {
        int action = 0;
        try {
            // A key code that makes this throw leaves action at 0.
            action = getGameAction(keyCode);
        }
        catch (Exception ex) {
        }

        // Raw key codes are checked after the game action, so these keys override whatever action
        // the device mapped to them.
        switch (keyCode) {
        case DartsCanvas.KEY_RIGHT_SOFT:
            action = BACK_ACTION;
            break;
        case DartsCanvas.KEY_LEFT_SOFT:
        case Canvas.KEY_NUM5:
            action = Canvas.FIRE;
            break;
        case Canvas.KEY_NUM2:
            action = Canvas.UP;
            break;
        case Canvas.KEY_NUM8:
            action = Canvas.DOWN;
            break;
        }
		if (action == Canvas.FIRE) {
			try {
				// A null encoding asks for the device's default snapshot format; the raw bytes
				// stay in victimData.
				parent.victimData = videoControl.getSnapshot(null);
				Image thumbnail = Image.createImage(parent.victimData, 0, parent.victimData.length);
				// A new picture, so that a loaded victim's own picture is not drawn over.
				parent.victimImage = Image.createImage(DartsCanvas.CANVAS_WIDTH, DartsCanvas.CANVAS_HEIGHT);
				Graphics g = parent.victimImage.getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, DartsCanvas.CANVAS_WIDTH, DartsCanvas.CANVAS_HEIGHT);
				g.drawImage(thumbnail, DartsCanvas.CANVAS_WIDTH / 2, DartsCanvas.CANVAS_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				// A failed capture or decode leaves no victim picture, but control still passes
				// back to the parent below.
				parent.victimImage = null;
			}
			// The preview is stopped before the display is handed back, on both the Fire and the
			// Back path.
			stopPreview();
			Display.getDisplay(CalneVik.instance).setCurrent(parent);
			parent.openVictimScreen();
		}
		if (action == BACK_ACTION) {
			stopPreview();
			parent.setState(DartsCanvas.STATE_VICTIM_MENU);
			Display.getDisplay(CalneVik.instance).setCurrent(parent);
		}
	}
    
	public void stopPreview() {
		// Errors from stopping are ignored, so stopped is still set.
		try {
	    	player.stop();
		} catch (Exception e) {
		}
		stopped = true;
	}
}
