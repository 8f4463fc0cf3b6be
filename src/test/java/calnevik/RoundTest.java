package calnevik;

import static calnevik.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class RoundTest {

	/** Main menu, Start your Revenge, Dummy Victim: the first screen of the round. */
	static Screen dummyRound() {
		start();
		menu();
		// FIRE opens the victim menu, UP wraps from the first item to Dummy Victim, and FIRE
		// starts the round.
		press(FIRE, UP, FIRE);
		return waitFor("Shoot");
	}

	/**
	 * Fires only while the aim (the last image of the first screen) is shown, until the round has
	 * that many marks or asks the revenge question.
	 */
	static Screen throwDarts(Screen round, int marks) {
		// The aim is later matched by identity (==), so any other image on top means no dart is
		// fired.
		Image aim = round.last();
		for (long end = System.currentTimeMillis() + 90000;;) {
			Screen screen = screen();
			// A new round paints three images, so two marks make five images. The revenge question
			// ends the loop whatever the count.
			if (screen.has("Yes") || screen.last() == aim && screen.images.size() - 3 == marks) {
				return screen;
			}
			if (screen.last() == aim) {
				press(FIRE);
			}
			// Polls every 20 ms, with 90 seconds for all the throws.
			sleepUntil(end);
		}
	}

	@Test
	public void dummyIsCentredOnBlack() throws Exception {
		Image victim = dummyRound().images.get(0);
		Image dummy = Image.createImage("/dummy.png");
		assertEquals(176, victim.getWidth());
		assertEquals(114, victim.getHeight());
		// The victim image is 176 by 114. Its centre (88,57) matches the dummy's centre pixel and
		// its corner is black.
		assertEquals(pixel(dummy, dummy.getWidth() / 2, dummy.getHeight() / 2), pixel(victim, 88, 57));
		assertEquals(0, pixel(victim, 0, 0));
	}

	@Test
	public void tenDartsAskTheQuestionNoPlaysAgainAndYesEnds() {
		Screen round = dummyRound();
		Screen question = throwDarts(round, 10);
		assertTrue(question.has("No"));
		assertTrue(question.texts.get(0).startsWith("Have you satisfied"));
		// The question screen no longer paints the aim.
		assertEquals(2 + 10, question.images.size()); // victim, darts.png and ten marks

		// BACK answers No, and the new round reuses the same victim Image with its marks cleared.
		press(BACK);
		Screen again = waitFor("Shoot");
		assertSame(round.images.get(0), again.images.get(0));
		assertEquals(3, again.images.size());

		throwDarts(again, 10);
		// FIRE answers Yes, and that round leaves no save behind.
		press(FIRE);
		assertFalse(menu().has("Continue Revenge"));
	}

	@Test
	public void menuSavesTheRoundAndContinuePutsTheDartsBack() throws Exception {
		Screen thrown = throwDarts(dummyRound(), 2);
		// BACK during a round saves it, and the menu then opens on Continue Revenge.
		press(BACK);
		Screen menu = menu();
		assertEquals("Continue Revenge", menu.selected());

		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record("darts_save")));
		assertEquals(3, save.readInt()); // the dummy
		assertEquals(2, save.readInt());
		for (int dart = 0; dart < 2; dart++) {
			int x = save.readInt(), y = save.readInt(), result = save.readInt();
			// A dart with a positive result was drawn 4 left of and 10 below its saved point, and
			// any other dart at the point itself. For example, a saved point of (50,40) with
			// result 1 gives "46,50".
			String place = result > 0 ? (x - 4) + "," + (y + 10) : x + "," + y;
			assertTrue(place, thrown.places.contains(place));
		}

		press(FIRE);
		Screen continued = waitFor("Shoot");
		// Only the last place, the aim, may differ between the two screens.
		int marks = thrown.places.size() - 1; // the aim moves on
		assertEquals(thrown.places.subList(0, marks), continued.places.subList(0, marks));

		press(BACK);
		menu();
		press(DOWN, FIRE); // Start your Revenge drops the save
		press(BACK);
		assertFalse(menu().has("Continue Revenge"));

		// A new dummy round left with BACK saves again, but the save is not offered after a
		// restart.
		press(FIRE, UP, FIRE);
		waitFor("Shoot");
		press(BACK);
		assertTrue(menu().has("Continue Revenge"));
		assertFalse(restart().has("Continue Revenge"));
	}

	@Test
	public void throwsReachTheSpeakerOnlyWhileSoundIsOn() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each printed speaker line reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			Screen round = throwDarts(dummyRound(), 1);
			assertTrue(printed.toString().contains("speaker: audio/amr"));
			Player first = ((DartsCanvas) display().getCurrent()).soundPlayer;
			throwDarts(round, 2);
			assertEquals(Player.CLOSED, first.getState()); // the next sound closed it
			// STAR turns sound off, and the cleared buffer must stay free of speaker lines for two
			// more throws.
			press(STAR);
			printed.reset();
			throwDarts(round, 4);
			assertFalse(printed.toString().contains("speaker:"));
		} finally {
			// System.out is restored even when an assertion fails.
			System.setOut(out);
		}
	}
}
