package calnevik;

import java.util.ArrayList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The game as MicroEmulator runs it headless: keys go to the key codes that the current canvas
 * reads, and a screen is what that canvas paints.
 */
class Phone {
	static final int FIRE = -6, BACK = -7, UP = 50, DOWN = 56, LEFT = -3, RIGHT = -4, STAR = 42;

	/** Starts a new phone with empty record stores; returns the first screen the game paints. */
	static Screen start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "calnevik.CalneVik" });
		// The launcher lists the game, so that it can be started again after it exits.
		Launcher.addMIDletEntry(new MIDletEntry("CalneVik", CalneVik.class));
		return waitFor("");
	}

	static Screen menu() {
		return waitFor("Exit");
	}

	/** From the main menu: Exit, Yes, then the game again from the emulator's launcher. */
	static Screen restart() {
		press(BACK, FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) || display() == null
				|| !(display().getCurrent() instanceof List)) {
			sleepUntil(end);
		}
		Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		launcher.commandAction(List.SELECT_COMMAND, display().getCurrent());
		return menu();
	}

	static DisplayAccess display() {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		return midlet == null ? null : midlet.getDisplayAccess();
	}

	static void press(int... keys) {
		for (int key : keys) {
			Object current = display().getCurrent();
			if (current instanceof CameraCanvas) {
				((CameraCanvas) current).keyPressed(key);
			} else {
				((DartsCanvas) current).keyPressed(key);
				((DartsCanvas) current).keyReleased(key);
			}
		}
	}

	static Screen screen() {
		Screen screen = new Screen();
		DisplayAccess display = display();
		if (display != null && display.getCurrent() != null) {
			display.paint(screen);
		}
		return screen;
	}

	/** Waits up to 30 s for a screen that draws the text ("" for any text). */
	static Screen waitFor(String text) {
		long end = System.currentTimeMillis() + 30000;
		Screen screen;
		while (!(screen = screen()).has(text)) {
			sleepUntil(end);
		}
		return screen;
	}

	static void sleepUntil(long end) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out");
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Records what paint draws: texts, images with their places, filled rectangles with colours. */
	static class Screen extends Graphics {
		final java.util.List<String> texts = new ArrayList<String>();
		final java.util.List<Image> images = new ArrayList<Image>();
		final java.util.List<String> places = new ArrayList<String>();
		final java.util.List<int[]> rects = new ArrayList<int[]>();
		private int color;
		private Font font = Font.getDefaultFont();

		boolean has(String text) {
			return text.isEmpty() ? !texts.isEmpty() || !images.isEmpty() : texts.contains(text);
		}

		/** The first text drawn outlined (five times): the item under the arrow. */
		String selected() {
			for (String text : texts) {
				if (texts.lastIndexOf(text) - texts.indexOf(text) == 4) {
					return text;
				}
			}
			return null;
		}

		/** The menu items, each drawn once or (under the arrow) five times, without the softkeys. */
		java.util.List<String> items() {
			java.util.List<String> items = new ArrayList<String>();
			for (String text : texts.subList(0, texts.indexOf("Select"))) {
				if (!items.contains(text)) {
					items.add(text);
				}
			}
			return items;
		}

		Image last() {
			return images.get(images.size() - 1);
		}

		public void drawString(String s, int x, int y, int anchor) {
			texts.add(s);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
			places.add(x + "," + y);
		}

		public void fillRect(int x, int y, int w, int h) {
			rects.add(new int[] { x, y, w, h, color });
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public Font getFont() {
			return font;
		}

		public void setFont(Font font) {
			this.font = font;
		}
	}
}
