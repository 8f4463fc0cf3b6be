package calnevik;

import static calnevik.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class VictimTest {
	/**
	 * DUMMY, the game's own dummy picture, serves as a second, different photo.
	 */
	static final String CAMERA = "stubs/camera.png", DUMMY = "src/main/resources/dummy.png";

	@After
	public void noCamera() {
		System.clearProperty("camera.image");
	}

	/**
	 * From the victim menu: Capture, then Capture on the camera screen with the picture (null for
	 * none); returns the slot chooser.
	 */
	static Screen capture(String picture) {
		// With null, any camera.image already set in the test stays in effect.
		if (picture != null) {
			System.setProperty("camera.image", picture);
		}
		press(FIRE);
		waitFor("Capture");
		press(FIRE);
		return waitFor("Save");
	}

	static int centre(String picture) throws Exception {
		byte[] bytes = Files.readAllBytes(Paths.get(picture));
		Image image = Image.createImage(bytes, 0, bytes.length);
		return pixel(image, image.getWidth() / 2, image.getHeight() / 2);
	}

	/** On the Load screen: the slot's name and the centre of its photo, or -1 without one. */
	static String slot(Screen load) {
		// The photo is the second image, and (88,57) is the centre of a 176 by 114 victim picture.
		int photo = load.images.size() > 1 ? pixel(load.images.get(1), 88, 57) : -1;
		return load.texts.get(0) + " " + photo;
	}

	@Test
	public void victimMenuListsTheVictimsAndBackReturns() {
		start();
		menu();
		press(FIRE);
		assertEquals(Arrays.asList("Capture your Victim", "Load your Victim", "Dummy Victim"),
				screen().items());
		press(BACK);
		assertEquals("Start your Revenge", menu().selected());
	}

	@Test
	public void captureStoresTheSnapshotInTheFirstFreeSlotAndStartsARound() throws Exception {
		// The property is set before start so that the very first camera already has a picture.
		System.setProperty("camera.image", CAMERA);
		start();
		menu();
		press(FIRE);
		press(FIRE);
		waitFor("Capture");
		// BACK from the camera screen returns to the victim menu with Capture still selected.
		press(BACK);
		assertEquals("Capture your Victim", waitFor("Select").selected());

		Screen chooser = capture(CAMERA);
		assertEquals("<empty 1>", chooser.texts.get(0));
		assertEquals(centre(CAMERA), pixel(chooser.images.get(1), 88, 57));
		press(BACK);
		menu();

		press(FIRE);
		capture(CAMERA);
		// RIGHT moves to the second free slot, and FIRE saves there and starts a round. The file's
		// bytes are then checked unchanged in ndarts1.
		press(RIGHT);
		assertEquals("<empty 2>", screen().texts.get(0));
		press(FIRE);
		waitFor("Shoot");
		assertArrayEquals(Files.readAllBytes(Paths.get(CAMERA)), record("ndarts1"));
	}

	/** Without camera.image the camera has no video control; capture still works. */
	@Test
	public void withoutACameraPictureTheChooserShowsBlack() {
		start();
		menu();
		press(FIRE);
		Screen chooser = capture(null);
		assertEquals("<empty 1>", chooser.texts.get(0));
		// Without a picture, the chooser's photo centre is black (0).
		assertEquals(0, pixel(chooser.images.get(1), 88, 57));
	}

	@Test
	public void loadGoesThroughTheSlotsAndKeepsEachPhotoAfterARestart() throws Exception {
		start();
		menu();
		// This goes to the victim menu, then Load your Victim, which opens on slot 1.
		press(FIRE, DOWN, FIRE);
		assertEquals("<empty 1> -1", slot(screen()));
		press(FIRE); // an empty slot: nothing
		assertEquals("<empty 1> -1", slot(screen()));
		// LEFT from slot 1 wraps round to slot 3.
		press(LEFT);
		assertEquals("<empty 3> -1", slot(screen()));
		press(BACK);
		assertEquals("Capture your Victim", screen().selected());

		capture(CAMERA);
		// FIRE saves the photo as Victim 1 and starts a round against it.
		press(FIRE); // Victim 1, then a round against it loaded
		waitFor("Shoot");
		press(BACK);
		menu();
		// DOWN moves from Continue Revenge to Start your Revenge, then Load your Victim is opened
		// and FIRE loads the shown slot.
		press(DOWN, FIRE, DOWN, FIRE, FIRE);
		waitFor("Shoot");
		press(BACK);
		menu();
		press(DOWN, FIRE);
		capture(DUMMY);
		press(FIRE); // Victim 2
		waitFor("Shoot");
		press(BACK);
		menu();
		// LEFT on the Load screen lands on Victim 1.
		press(DOWN, FIRE, DOWN, FIRE, LEFT);
		assertEquals("Victim 1 " + centre(CAMERA), slot(screen()));
		press(BACK, BACK);
		menu();

		// After a restart both named slots still show their own photos.
		restart();
		press(FIRE, DOWN, FIRE);
		assertEquals("Victim 1 " + centre(CAMERA), slot(screen()));
		press(RIGHT);
		assertEquals("Victim 2 " + centre(DUMMY), slot(screen()));
		Image photo = screen().images.get(1);
		press(FIRE);
		// The round paints the very Image shown on the Load screen.
		assertSame(photo, waitFor("Shoot").images.get(0));
	}
}
