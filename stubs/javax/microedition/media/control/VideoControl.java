/*
 * Stand-in for the JSR-135 camera control type, which the phone has and no served package holds:
 * only what CameraCanvas uses, with the JSR's signatures. The stand-in camera in
 * javax.microedition.media.Manager implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setDisplayLocation(int x, int y);

	int getDisplayWidth();

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
