/*
 * Stand-in for the phone's JSR-135 Manager, in place of MicroEmulator's MIDP one, with only the two
 * createPlayer methods that the game calls. The camera and the AMR speaker are devices: the camera
 * gives the bytes of the image file named by the system property camera.image as its snapshot and
 * shows no preview, and without that property it has no video control; the speaker plays nothing
 * and prints one line for each sound it starts.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator)) {
			throw new MediaException("no device for " + locator);
		}
		return new Camera();
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		int length = 0;
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) {
			length += n;
		}
		return new Speaker(type, length);
	}

	private static class Camera extends BasicPlayer implements VideoControl {
		public Control getControl(String type) {
			return type.endsWith("VideoControl") && System.getProperty("camera.image") != null ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public String getContentType() {
			return "video";
		}

		public void close() {
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayFullScreen(boolean fullScreenMode) {
		}

		public void setDisplayLocation(int x, int y) {
		}

		public int getDisplayWidth() {
			return 160; // the preview width that CameraCanvas centres
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			try {
				return Files.readAllBytes(Paths.get(System.getProperty("camera.image")));
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
	}

	private static class Speaker extends BasicPlayer {
		private final String type;
		private final int length;

		Speaker(String type, int length) {
			this.type = type;
			this.length = length;
		}

		public Control getControl(String type) {
			return null;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public String getContentType() {
			return type;
		}

		public void close() {
			setState(CLOSED);
		}

		public void start() throws MediaException {
			super.start();
			System.out.println("speaker: " + type + ", " + length + " bytes");
		}
	}
}
