/*
 * Checks DartsCanvas.wrapText using the menu font of a game that @BeforeClass starts once for all
 * tests. Widths come from font.stringWidth, so each expectation holds for any font: lines stay
 * narrower than the width, and a space or hyphen stays at the end of its line.
 */
package calnevik;

import static calnevik.DartsCanvas.wrapText;
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class WrapTextTest {
	static Font font;

	@BeforeClass
	public static void phone() {
		Phone.start();
		font = ((DartsCanvas) Phone.display().getCurrent()).menuFont;
	}

	@Test
	public void linesBreakAfterASpaceOrHyphenAndStayNarrowerThanTheWidth() {
		int width = font.stringWidth("ab cd");
		assertArrayEquals(new String[] { "ab cd" }, wrapText("ab cd", font, width + 1));
		// A width exactly equal to the text's width forces a break.
		assertArrayEquals(new String[] { "ab ", "cd" }, wrapText("ab cd", font, width));
		assertArrayEquals(new String[] { "ab-", "cd" }, wrapText("ab-cd", font, font.stringWidth("ab-cd")));
	}

	@Test
	public void newlinesBreakAndAreDropped() {
		assertArrayEquals(new String[] { "", "a", "", "b" }, wrapText("\na\n\nb", font, 100));
		assertArrayEquals(new String[0], wrapText("", font, 100));
	}

	@Test
	public void aWordWiderThanTheWidthIsNotSplit() {
		// The word too wide for any line follows an empty first line.
		assertArrayEquals(new String[] { "", "abcdef" }, wrapText("abcdef", font, 5));
	}
}
