/*
 * Holds the English strings used as menu labels, softkey captions, prompts and the help and
 * credits pages. All are compile-time constants read statically, as CameraCanvas does for its
 * Capture and Back captions.
 */
package calnevik;

public class MenuText {
	public static final String startGame = "Start your Revenge";
	public static final String continueGame = "Continue Revenge";
	/**
	 * Unlike the other labels, this keeps a trailing space, so text joined after it stays
	 * separated.
	 */
	public static final String sound = "Sound ";
	public static final String help = "Help";
	public static final String about = "About";
	public static final String captureVictim = "Capture your Victim";
	public static final String loadVictim = "Load your Victim";
	public static final String dummyVictim = "Dummy Victim";
	public static final String empty = "empty";
	public static final String victim = "Victim";
	public static final String satisfiedQuestion = "Have you satisfied your thirst for revenge?";
	/**
	 * Lines are separated by newline characters, with a blank line before the two control steps.
	 * The final empty literal adds nothing to the text.
	 */
	public static final String instructions = 
			"Satisfy your thirst for revenge!\n" +
			"Take a picture of someone you really hate and throw darts at the source of all your problems!\n" +
			"Make fun of your enemies.\n" +
			"Enjoy nasty entertainment!\n\n" +
			"Step 1: Fire/Num 5 - Lock vertical\n" +
			"Step 2: Fire/Num 5 - Lock horizontal" +
		"";
	/**
	 * Starts with a newline, so the credits open with an empty line.
	 */
	public static final String credits = 
		"\nDevil Darts\n" +
		"\u00a9 2005 Sample Studio Ltd\n" +
		"\n" +
		"Please visit\n" +
		"www.samplestudio.example";
	public static final String select = "Select";
	public static final String exit = "Exit";
	public static final String back = "Back";
	public static final String shoot = "Shoot";
	public static final String cancel = "Cancel";
	public static final String menu = "Menu";
	public static final String save = "Save";
	public static final String load = "Load";
	public static final String capture = "Capture";
	public static final String areYouSure = "Are You Sure?";
	public static final String yes = "Yes";
	public static final String no = "No";
	public static final String on = "On";
	public static final String off = "Off";
}
