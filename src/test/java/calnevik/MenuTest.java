/*
 * Drives the main menu through the headless phone helpers and checks what the game paints in
 * response. Each test starts a fresh emulator, waits for the menu and sends key codes with press.
 * Results are read from the drawn texts, images and rectangles that Screen records. The selected
 * item is found as the text drawn five times. The sound test also reads the dd_opt record store,
 * and the exit test waits for the emulator's launcher to take over.
 */
package calnevik;

import static calnevik.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {

	@Test
	public void startShowsTheLogoOnWhiteThenTheMainMenu() {
		long started = System.currentTimeMillis();
		Screen logo = start();
		assertEquals(1, logo.images.size());
		// The logo sits at the centre of the 176 by 220 screen (176/2 = 88, 220/2 = 110), over a
		// first fill of the whole screen in white.
		assertEquals("88,110", logo.places.get(0));
		assertArrayEquals(new int[] { 0, 0, 176, 220, 0xFFFFFF }, logo.rects.get(0));

		Screen menu = menu();
		// The menu appears no sooner than two seconds after start, so the logo stays up at least
		// that long.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		assertEquals(Arrays.asList("Start your Revenge", "Sound On", "Help", "About"), menu.items());
		assertEquals("Start your Revenge", menu.selected());
		assertTrue(menu.has("Select"));
	}

	@Test
	public void upAndDownMoveTheArrowAndWrapRound() {
		start();
		menu();
		// UP from the first item wraps to the last item, and DOWN from the last wraps back to the
		// first.
		press(UP);
		assertEquals("About", screen().selected());
		press(DOWN);
		assertEquals("Start your Revenge", screen().selected());
		// Two steps down from the first item pass Sound On and land on Help.
		press(DOWN, DOWN);
		assertEquals("Help", screen().selected());
	}

	@Test
	public void soundFlipsIsStoredAndKeptAcrossARestart() throws Exception {
		start();
		menu();
		// The first byte of the first dd_opt record is 0 when sound is off.
		press(DOWN, FIRE);
		assertTrue(screen().has("Sound Off"));
		assertEquals(0, record("dd_opt")[0]);
		assertTrue(restart().has("Sound Off"));

		// FIRE opens the victim menu and two DOWNs reach Dummy Victim, so STAR can then toggle
		// sound inside a round, which stores 1.
		press(FIRE, DOWN, DOWN, FIRE); // a dummy round
		waitFor("Shoot");
		press(STAR);
		assertEquals(1, record("dd_opt")[0]);
		press(BACK);
		assertTrue(menu().has("Sound On"));
	}

	@Test
	public void helpIsWrappedToTheScreenAndScrollsWhileHeld() throws Exception {
		start();
		menu();
		press(DOWN, DOWN, FIRE);
		Screen help = screen();
		assertEquals("Help", help.texts.get(0));
		// The five texts at each end are dropped, and each remaining body line must fit within the
		// 176-pixel screen less 16.
		java.util.List<String> lines = help.texts.subList(5, help.texts.size() - 5);
		assertTrue(lines.size() > 9);
		for (String line : lines) {
			assertTrue(line, help.getFont().stringWidth(line) < 176 - 16);
		}
		int thumb = thumbY(help);

		// keyPressed is sent without keyReleased so that the key stays held, which press would not
		// do.
		DartsCanvas canvas = (DartsCanvas) display().getCurrent();
		canvas.keyPressed(DOWN);
		waitUntilThumbMoves(thumb);
		canvas.keyReleased(DOWN);
		int held = thumbY(screen());
		assertTrue(held > thumb);
		// Two hundred milliseconds after release the thumb has not moved, so scrolling stops when
		// the key is let go.
		Thread.sleep(200);
		assertEquals(held, thumbY(screen()));

		press(BACK);
		assertEquals("Help", menu().selected());
	}

	@Test
	public void aboutShowsTheCreditsAndBackReturns() {
		start();
		menu();
		press(UP, FIRE);
		Screen about = screen();
		assertEquals("About", about.texts.get(0));
		assertTrue(about.has("Devil Darts"));
		press(BACK);
		assertEquals("About", menu().selected());
	}

	@Test
	public void exitAsksAndYesEndsTheMidletWhileNoReturns() {
		start();
		menu();
		press(BACK);
		assertTrue(screen().has("Are You Sure?"));
		// A second BACK answers No and returns to the menu.
		press(BACK);
		assertTrue(menu().has("Start your Revenge"));

		// BACK then FIRE answers Yes, after which CalneVik.instance must become null within five
		// seconds.
		press(BACK, FIRE);
		for (long end = System.currentTimeMillis() + 5000; CalneVik.instance != null;) {
			sleepUntil(end);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	/**
	 * The scroll thumb is taken as the last filled rectangle, and its x must be 176 - 7 = 169.
	 */
	private static int thumbY(Screen screen) {
		int[] thumb = screen.rects.get(screen.rects.size() - 1);
		assertEquals(176 - 7, thumb[0]);
		return thumb[1];
	}

	private static void waitUntilThumbMoves(int from) {
		// Polls the painted thumb every 20 ms and fails after five seconds.
		for (long end = System.currentTimeMillis() + 5000; thumbY(screen()) == from;) {
			sleepUntil(end);
		}
	}
}
