package calnevik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas for Devil Darts.
 *
 * <p>Handles all game states (logo, main menu, help/about text pages,
 * in-game throw animation, revenge prompt), rendering, input, sound
 * playback, and victim slot management.
 *
 */
public class DartsCanvas extends GameCanvas implements Runnable {

	public static final int COLOR_WHITE = 0xFFFFFF; ///< RGB white, used for screen fills
	public static final int COLOR_HIGHLIGHT = 0xFFFE18; ///< RGB yellow, used for selected menu items and labels
	public static final int CANVAS_WIDTH = 176;     ///< Victim image width in pixels
	public static final int CANVAS_HEIGHT = 114;    ///< Victim image height in pixels
	
	// Only the length of this table is used, as a layout offset
	public static final int[] layoutGaps = {32687, 29599, 25995, 21877, 17502, 13126};
	
	// set to end the game loop
	private boolean stopped_game = false;
 
	/** Requests the game loop to exit and release the MIDlet. */
	private void requestStop()
	{
		stopped_game = true;
	}
	
	/** Key code used for the "back" / "exit" action. */
	public static final int ACTION_BACK = 1001;
	/** Current game state. */
	private byte state;
	
	// state id's

	public static final byte STATE_LOGO = 0;
	public static final byte STATE_UNUSED = 1;
	public static final byte STATE_MAIN_MENU = 2;
	public static final byte STATE_HELP = 3;
	public static final byte STATE_ABOUT = 4;
	public static final byte STATE_GAME = 5;
	public static final byte STATE_CONFIRM_EXIT = 6;
	public static final byte STATE_SELECT_VICTIM = 7;
	public static final byte STATE_VICTIM_MENU = 8;
	public static final byte STATE_LOAD_VICTIM = 9;
	public static final byte STATE_RESULT = 10;
	
	private long stateStartTime;     // time() when state was changed
	public Image logoImage;          // current logo image, or null when not used

	/** Index of the currently highlighted item in the active menu. */
	private int menuIndex = 0;     // current index in menu
	/** Vertical scroll position (in pixels) for the help/about text page. */
	private int textScroll = 0;          // vertical scroll position in text
	/** Small bold font used for softkey labels and body text. */
	public Font menuFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	/** Small plain font. */
	public Font plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/** Medium bold font used for menu items and headings. */
	private Font titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	


	public int topMargin = 26;	 	 // y gap before menus and text
	public int bottomBarHeight = 16;  // height of the softkey label bar	
	public int contentHeight;	 	// height between topMargin and bottom bar
	public int screenWidth;		 	// screen width
	public int screenHeight;     	// screen height
	private int visibleLines;			  // how many lines are shown at once
	private int textTopPadding = 10;   // gap between top margin and text area
	private int lineHeight = 14;       // height reserved for one line of text
		
	private static final String[][] MAIN_MENU_ITEMS = {
			{ "Start your Revenge", "Sound ", "Help", "About" },
			{ "Continue Revenge", "Start your Revenge", "Sound ", "Help", "About" }
	};
	private String[] currentMenu;
	private static final String[][] VICTIM_MENU_ITEMS = {
			{ "Capture your Victim", "Load your Victim", "Dummy Victim" },
			{ "Load your Victim", "Dummy Victim" }
	};
	private String[] currentSubMenu;
	/** Index of the currently highlighted item in the victim sub menu. */
	private int subMenuIndex = 0;
	/** Wrapped lines of the text shown on the help/about page or the result prompt. */
	private String[] textLines;
	
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_RIGHT_SOFT = -7;
	private CameraCanvas cameraCanvas = null;
	public Image victimImage = null;
	public Image dartsImage = null;
	private static final String HELP_TEXT = "Satisfy your thirst for revenge!\n" +
					"Take a picture of someone you really hate and throw " +
					"darts at the source of all your problems!\n" +
					"Make fun of your enemies.\n" +
					"Enjoy nasty entertainment!\n\n" +
					"Step 1: Fire/Num 5 - Lock vertical\n" +
					"Step 2: Fire/Num 5 - Lock horizontal";
	private static final String ABOUT_TEXT = "\nDevil Darts\n" +
					"\u00A9 2005 Sample Mobile Studio\n\n" +
					"Please visit\nwww.devil-darts.example";
	private static final String REVENGE_QUESTION = "Have you satisfied your thirst for revenge?";
	/**
	 * Top of the aim track. Its bottom is minAimY + screenWidth - 10.
	 */
	private int minAimY = 32;        // min y position of the aim
	private int aimX;                // x position of the lock image
	private int aimY;                // y position of the lock image
	private int horizontalSpeed;
	private int verticalSpeed;
	
	private static final int MAX_DARTS = 10;
	/** X position of each stuck dart, indexed per dart. */
	private int[] dartX;             // x position of each hitted dart
	/** Y position of each stuck dart, indexed per dart. */
	private int[] dartY;             // y position of each hitted dart
	/** Per-dart result: 1 for a hit near the center, -1 otherwise. */
	private int[] dartResults;       // score of each dart
	/** Number of darts stuck so far (0..MAX_DARTS). */
	private int dartCount;
	
	/** "Lock" reticle image drawn over the victim while aiming. */
	private Image lockImage;
	/** Animation frames for the thrown dart. */
	private Image[] dartFrames = new Image[4];
	/** Animation frames for the egg throw. */
	private Image[] eggFrames = new Image[4];
	/** Animation frames for the tomato throw. */
	private Image[] tomatoFrames = new Image[4];
	/** Point marker frames shown on the victim after a hit. */
	private Image[] pointFrames = new Image[3];
	private Random random = new Random();		
		
	/**
	 * Encoded bytes of a victim photo, the payload saveVictim writes.
	 */
	byte[] victimData = null;
	
	/** Display names for each victim slot, indexed by save-slot number. */
	private String[] victimNames = { "<empty 1>", "<empty 2>" , "<empty 3>" };	
		
		
	private int victimIndex = 0;  // which victim is selected
	private Image[] victimImages = new Image[victimNames.length];
	private int throwTimer = 0;
	// where to draw the dart if thrown
	private int dartDrawX = 0;
	private int dartDrawY = 0;
	private int dartOffsetX = 0;  // sideways dart step per tick while flying
	private int dartOffsetY = 0;  // vertical dart step per tick while flying
	// flags set when throwing
	private boolean aimCentered = false;	// if the aiming is in the center
	/** Kind of the current throw: 0 = dart, 1 = egg, 2 = tomato. */
	private int throwType = 0;


	// SOUND
	/** Single-element byte-array used to persist the sound on/off toggle to RMS. */
	private byte[] soundFlag = { 1 };
	/** Default sound index. */
	private static final byte SOUND_DEFAULT = 0;
	private static final String[] soundFileNames = { "flying_dart", "egg", "tomato", "evil_laugh" };
	private static final byte SOUND_DART = 0;
	private static final byte SOUND_EGG = 1;
	private static final byte SOUND_TOMATO = 2;
	private static final byte SOUND_LAUGH = 3;

	private boolean firstRun = true;	  // run initialize() once while the logo is shown
	private boolean introDone = false;    // set true after initialize() has finished
	
	private static final int VICTIM_SLOT_LIMIT = 9;
	// scroll speed
	private int scrollSpeed = 0;
	// current victim type. 0-2 is a user rms record, 3 is the default dummy
	private int victimMode = 0;
	// Text shown in status line
	private String statusText = "";
	
	/**
	 * Constructs the game canvas and requests full-screen mode.
	 */
	public DartsCanvas() 
	{
		// Passing false keeps key events going to keyPressed and keyReleased, where all input is
		// handled.
		super(false);
		setFullScreenMode(true);
		screenWidth = getWidth();
		// The height is fixed at 220 rather than taken from getHeight(). All vertical layout and
		// the softkey label positions derive from it.
		screenHeight = 220;
	}
	
	/** Starts the game: sets the logo state and kicks off the game thread. */
	public void startGame() 
	{
		setState( STATE_LOGO );
		
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Deferred initialization called from the first tick after the logo is shown.
	 * Deletes save data, precomputes layout, loads images, saved victims, and options.
	 */
	public void initialize()	{
		// Drops any saved game left from an earlier run. "Continue Revenge" therefore only appears
		// after saveGame in this session.
		deleteSave();
		// precalculate / initialize values
		contentHeight = screenHeight - topMargin - bottomBarHeight - layoutGaps.length * 2;
		// (visible height - top of content) / (height of line)
		visibleLines = (contentHeight - textTopPadding) / lineHeight;
		
		if ( victimImage == null ) {
			victimImage = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
			victimImage.getGraphics().setColor( 0 );
			victimImage.getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
		}
		
		try
		{
			// load necessary images

			dartsImage = Image.createImage( "/darts.png" );
			lockImage = Image.createImage( "/lock.png" );
			for ( int i = 0; i < dartFrames.length; i++ ) {
				dartFrames[i] = Image.createImage( "/dart" + i + ".png" );
			}
			for ( int i = 0; i < eggFrames.length; i++ ) {
				eggFrames[i] = Image.createImage( "/dart_y" + i + ".png" );
			}
			for ( int i = 0; i < tomatoFrames.length; i++ ) {
				tomatoFrames[i] = Image.createImage( "/dart_t" + i + ".png" );
			}
			for ( int i = 0; i < pointFrames.length; i++ ) {
				pointFrames[i] = Image.createImage( "/point" + i + ".png" );
			}
		}
		catch ( Exception e ) {}
		
		loadVictims();		
		loadOptions();
		resetHook();
		introDone = true;
	}
	
	/**
	 * Checks whether a saved-game record exists in RMS.
	 * @return true if the "darts_save" record store can be opened
	 */
	private boolean hasSaveData() {
		boolean hasData = true;
		try {
			RecordStore rs = RecordStore.openRecordStore( "darts_save", false );
			rs.closeRecordStore();
		}
		catch ( Exception e ) {
			hasData = false;
		}
		return hasData;
	}
	
	/**
	 * Restores a previously saved game from RMS and enters the GAME state.
	 * The victim is the dummy or a saved photo, depending on victimMode.
	 */
	private void loadSavedGame() {
		if ( cameraCanvas != null ) {
			cameraCanvas.stopPreview();
		}
		dartOffsetX = 4;
		dartOffsetY = 14;
		dartX = new int[MAX_DARTS];
		dartY = new int[MAX_DARTS];
		dartResults = new int[MAX_DARTS];
		dartCount = 0;
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( "darts_save", true );
			// An empty store leaves the freshly zeroed arrays, that is a round with no darts.
			if ( rs.getNumRecords() > 0 ) {
				byte[] data = rs.getRecord( 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( data );
				DataInputStream dis = new DataInputStream( bais );
				victimMode = dis.readInt();
				dartCount = dis.readInt();
				for ( int a = 0; a < MAX_DARTS; a++ ) {
					dartX[a] = dis.readInt();
					dartY[a] = dis.readInt();
					dartResults[a] = dis.readInt();
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		}
		catch ( Exception e ) {
			dartCount = 0;
		}
		// Mode 3 rebuilds the dummy picture from the resource. Any other mode takes the photo held
		// in slot victimIndex.
		if ( victimMode == 3 ) {
			// default dummy image
			Image dummy = null;
			victimImage = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
			victimImage.getGraphics().setColor( 0 );
			victimImage.getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
			try {
				dummy = Image.createImage( "/dummy.png" );
				victimImage.getGraphics().drawImage( dummy, victimImage.getWidth() / 2,
							victimImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
				dummy = null;
				System.gc();
			}
			catch ( Exception e ) {
				
			}
		}
		else {
			// user image set
			victimImage = victimImages[victimIndex];
		}

		// setState below also zeroes throwTimer, so the round always resumes in aiming.
		resetThrow();
		setState( STATE_GAME );
	}
	
	/**
	 * Serializes the current dart positions and victim mode to the RMS save slot.
	 */
	private void saveGame() {
		// Deleting first leaves the store with exactly one record. loadSavedGame can then read it
		// as record 1, and hasSaveData only sees the store after a save.
		deleteSave();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( "darts_save", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// Record layout, read back in the same order by loadSavedGame: victimMode, dartCount,
			// then x, y and result for each of the MAX_DARTS slots, 4 * (2 + 3*10) = 128 bytes.
			dos.writeInt( victimMode );
			dos.writeInt( dartCount );
			for ( int a = 0; a < MAX_DARTS; a++ ) {
				dos.writeInt( dartX[a] );
				dos.writeInt( dartY[a] );
				dos.writeInt( dartResults[a] );
			}
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			rs.addRecord( data, 0, data.length );
			rs.closeRecordStore();
		}
		catch ( Exception e ) {}
		
		menuIndex = 0;
		setState( STATE_MAIN_MENU );
	}
	
	/** Removes the saved-game record from the RMS store. */
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore("darts_save");
		} catch(Exception e) {}
	}
	/**
	 * Loads all previously saved victim photos from their individual RMS slots.
	 */
	private void loadVictims() {
		for ( int i = 0; i < victimImages.length; i++ ) {
			try {
				// Each slot lives in its own store, "ndarts" + i, with the encoded image as record
				// 1. A missing store throws, which leaves the slot null with its placeholder name.
				RecordStore rs = RecordStore.openRecordStore("ndarts" + i, false);
				// After this loop victimData still holds the bytes of the last slot read.
				// saveVictim writes whatever victimData holds when it is called.
				victimData = rs.getRecord(1);
				rs.closeRecordStore();
				Image loaded = Image.createImage( victimData, 0, victimData.length );
				victimImages[i] = null;
				System.gc();
				if ( loaded != null ) {
					// Every loaded photo is centred on a black 176 x 114 canvas, so all victims
					// share the size the game screens draw.
					victimImages[i] = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
					victimImages[i].getGraphics().setColor( 0 );
					victimImages[i].getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
					// centralize
					victimImages[i].getGraphics().drawImage( loaded, CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2,
							Graphics.HCENTER | Graphics.VCENTER );
					victimNames[i] = "Victim " + (i + 1);
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Writes victimData to the record store of the given victim slot.
	 * @param slot the victim slot to write
	 */
	private void saveVictim(int slot) {
		try {
			// Recreating the store gives the new record id 1, the id loadVictims reads.
			RecordStore.deleteRecordStore("ndarts" + slot);
		} catch(Exception e) {}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ndarts" + slot, true);
			rs.addRecord(victimData, 0, victimData.length);
			rs.closeRecordStore();
		} catch(Exception e) {
			try {
				rs.closeRecordStore();
			} catch(Exception e2) {}
		}
	}
	
	/** Loads the persisted options such as the sound on/off. */
	private void loadOptions() {
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "dd_opt", true );
			if ( rs.getNumRecords() > 0 ) {
				byte[] data = rs.getRecord( 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( data );
				DataInputStream dis = new DataInputStream( bais );
				// Reads at most one byte. An empty record leaves the flag as it was.
				dis.read( soundFlag );
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		}
		catch ( Exception e ) {
			soundFlag = new byte[] { 1 };
		}
	}
	
	/** Persists the sound on/off toggle value to RMS. */
	private void saveOptions() {
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "dd_opt", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.write( soundFlag );
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			// Overwrites record 1 once it exists, so the store keeps a single record.
			if ( rs.getNumRecords() > 0 ) {
				rs.setRecord( 1, data, 0, data.length );
			}
			else {
				rs.addRecord( data, 0, data.length );
			}
			rs.closeRecordStore();
		}
		catch ( Exception e ) {
			System.out.println( "RS exception: " + e );
		}
	}
	
	/** Returns true if the "Sound" toggle is set to on. */
	private boolean isSoundOn() {
		// Only exactly 1 counts as on. The toggles compute 1 - flag, which flips between 0 and 1.
		return soundFlag[0] == 1;	
	}
	
	/** Empty hook called at the end of initialize(). */
	private void resetHook() {
	}
	
	/** Player of the last started sound effect. */
	Player soundPlayer;
	/**
	 * Plays the named sound effect (an AMR file bundled in the MIDlet resources).
	 * Does nothing if sound is toggled off.
	 * @param nr index into soundFileNames
	 */
	private void playSound(int nr) {
			if ( !isSoundOn() ) {
				return;
			}
			try {
				// A new Player is created for every effect, and this field keeps only the latest
				// one, so the one before is closed first.
				if ( soundPlayer != null ) {
					soundPlayer.close();
				}
				soundPlayer = Manager.createPlayer(
					getClass().getResourceAsStream( "/" + soundFileNames[nr] + ".amr" ),
					"audio/amr" );
				soundPlayer.setLoopCount(1);
				soundPlayer.realize();
				soundPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
			}

	}
	
	/**
	 * Wraps the given text into an array of lines fitting the given width.
	 * @param text the text to wrap
	 * @param font the font used to measure the width
	 * @param width the maximum line width in pixels
	 * @return an array of wrapped lines
	 */
	public static String[] wrapText(String text, Font font, int width) {
			boolean lastlf = false; // last character was LF

			String line = "";
			String word = "";
			Vector v = new Vector();
			int startindex = 0, endindex = 0;
			int index = 0, lf = 0, b = 0, new_lf = 0, new_b = 0;

			// Lines break after a space or a hyphen, which stay at the end of their line, and
			// always at '\n', which is dropped. Empty input returns an empty array. A leading or
			// doubled '\n' produces empty lines.
			int textlen = text.length();
			lf = text.indexOf("\n", startindex);
			b = text.indexOf('-', startindex);
			while (startindex < textlen)	{
				index = text.indexOf(' ', startindex);

				// b holds the next hyphen. When it comes before the next space it becomes the
				// break point, and b moves on to the following hyphen.
				if ( b > -1 && ( index == -1 || b < index ) ) {
					index = b;
					b = text.indexOf('-', index + 1);
				}

				if ( index > 0 && ( lf == -1 || index < lf ) ) {
					// The + 1 keeps the space or hyphen with the word before it.
					endindex = index + 1;
				}
				else if ( lf > -1 && ( index == -1 || lf < index ) ) {
					// The newline is not part of the word. The flag makes the code below flush the
					// line and step over the newline.
					endindex = lf;
					lastlf = true;
				}
				else {
					endindex = textlen;
				}

				// endindex is the end (exclusive) of the next word
				word = text.substring(startindex, endindex);
				// The fit test is strictly narrower than width. A word that does not fit starts a
				// new line. A single word wider than width is never split, and if it comes first
				// an empty line is emitted before it.
				if (font.stringWidth(line + word) < width) {
					line += word;
				} else {
					v.addElement( new String( line ) );
					line = word;
				}
				startindex = endindex ;
				if ( !lastlf && startindex < textlen )
					continue; 

				// Steps over the '\n' and flushes the line. This path runs after each newline and
				// once at the end of the text.
				startindex++;	
				v.addElement( new String( line ) );
				lf = text.indexOf("\n", startindex);
				line = "";
				lastlf = false;	 
			}
			String[] retVal = new String[ v.size() ];
			v.copyInto( retVal );
			return retVal;
		}
	
	/**
	 * Set game application state.
	 * It sets new state and does all needed initializations.
	 * @param s new state
	 */
	public void setState(byte s) 
	{
		state = s;
		stateStartTime = System.currentTimeMillis();
		// Any state change restarts the state timer and cancels a throw in flight.
		throwTimer = 0;
		switch (s) 
		{		
			case DartsCanvas.STATE_GAME:
				break;
			case DartsCanvas.STATE_LOGO:
				// logoImage is shared between screens. Clearing it here makes drawLogo load
				// logo.png, and clearing it for the main menu makes that screen load menu.png. The
				// help, about, confirm and victim screens then reuse menu.png as background.
				logoImage = null;
				break;
			case DartsCanvas.STATE_UNUSED:
				logoImage = null;
				break;
			case DartsCanvas.STATE_MAIN_MENU:
				// The menu depends on whether the save store exists. With a save, "Continue
				// Revenge" comes first and every other item moves down one index. keyPressed and
				// the sound-label check in drawMainMenu both rely on that shift.
				currentMenu = MAIN_MENU_ITEMS[ hasSaveData() ? 1 : 0 ];
				logoImage = null;
				break;
			case DartsCanvas.STATE_HELP:
				textScroll = 0;
				scrollSpeed = 0;				
				textLines = wrapText( HELP_TEXT, menuFont, screenWidth - 16 );
				break;
			case DartsCanvas.STATE_ABOUT:	
				textScroll = 0;
				scrollSpeed = 0;
				textLines = wrapText( ABOUT_TEXT, menuFont, screenWidth - 16 );
				break;
			case DartsCanvas.STATE_CONFIRM_EXIT:
				break;
			case DartsCanvas.STATE_VICTIM_MENU:
				// Entering victim selection for a new round drops the saved game.
				deleteSave();
				subMenuIndex = 0;
				if ( cameraCanvas != null ) {
					if ( cameraCanvas.stopped ) {
						currentSubMenu = VICTIM_MENU_ITEMS[0];
					}
					else {
						currentSubMenu = VICTIM_MENU_ITEMS[0];
					}
				}
				else {
					currentSubMenu = VICTIM_MENU_ITEMS[0];
				}
				break;
			case DartsCanvas.STATE_LOAD_VICTIM:
				break;
			case DartsCanvas.STATE_RESULT:
				// The prompt uses the larger titleFont and a 32 pixel margin, because it is drawn
				// over the game board.
				textLines = wrapText( REVENGE_QUESTION, titleFont, screenWidth - 32 );
				break;
		}
	}
	
	/**
	 * Returns game application state.
	 * @return current state
	 */
	private byte getState() 
	{
		return state;
	}
		
	/**
	 * Draws the screen of the current state.
	 * @param g graphics device which will get drawn
	 */
	public void paint(Graphics g) 
	{	
		switch (getState()) 
		{
			case DartsCanvas.STATE_LOGO:
				drawLogo(g);
				break;
			case DartsCanvas.STATE_MAIN_MENU:
				drawMainMenu(g);					
				break;
			case DartsCanvas.STATE_HELP:	
			case DartsCanvas.STATE_ABOUT:
				drawTextPage(g);
				break;
			case DartsCanvas.STATE_CONFIRM_EXIT:
				drawConfirmExit(g);
				break;
			case DartsCanvas.STATE_SELECT_VICTIM:
				drawSaveVictim(g);
				break;
			case DartsCanvas.STATE_VICTIM_MENU:
				drawSubMenu(g);
				break;
			case DartsCanvas.STATE_LOAD_VICTIM:				
				drawLoadVictim(g);
				break;
			case DartsCanvas.STATE_GAME:
				drawGame(g);
				break;
			case DartsCanvas.STATE_RESULT:
				// The result prompt is drawn over the final board.
				drawGame(g);
				drawResult(g);
				break;
		}
	}
	
	/**
	 * Draws the logo screen.
	 */
	private void drawLogo(Graphics g)
	{
		g.setColor(COLOR_WHITE);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
	  if (logoImage == null) 
	  {
	    	try
	    	{
	    		logoImage = Image.createImage("/logo.png");
	    	}
	    	catch (Exception e) {} 
	  }
		if (logoImage != null) 
		{
	    	g.drawImage(logoImage, screenWidth/2 , screenHeight/2 , Graphics.HCENTER | Graphics.VCENTER);
		}
	  
	}
	
	/**
	 * Draws the menu screen ("Main Menu").
	 */
	private void drawMainMenu(Graphics g)
	{
		int i = 0;
		int y = 0;
		
		if (logoImage == null) 
		{
	    	try 
	    	{
	    		logoImage = Image.createImage("/menu.png");
	    	} 
	    	catch (Exception e) {}
	    }
		
		if (logoImage != null) 
		{
			g.drawImage(logoImage, screenWidth/2 , 0 , Graphics.HCENTER | Graphics.TOP);
		}
		
		g.setFont(titleFont);
		// Row pitch: (166 - 4) / 4 = 40 pixels for four items and 162 / 5 = 32 for five. fontTop
		// centres the font inside a row.
		int s = (contentHeight - 4) / currentMenu.length;
		int fontTop = ( s - titleFont.getHeight() ) / 2 + 1 + 2;
		
		int h = 12; 
		
		int c = fontTop + layoutGaps.length;

		String item = "";
		for (i = 0; i < currentMenu.length; i++) 
		{	
			y = topMargin + c +  s * i;
			g.setColor( 0 );
			item = currentMenu[i];
			// The sound item is at index 1 without a save and at 2 with one. Its label gets the
			// current On/Off appended.
			if ( i == ( currentMenu.length == MAIN_MENU_ITEMS[0].length ? 1 : 2 ) ) {
				item += ( isSoundOn() ? "On" : "Off" );
			}
			if ( i == menuIndex ) 
			{
				// selection arrow
				for ( int line = 0 ; line < ( h / 2 ) - 1 ; line += 1 ) {
					g.drawLine( 7 + line, y + line + 0, 7 +
					    line, y + h - line - 2 - 1  );
				}
				g.setColor(COLOR_HIGHLIGHT);
				drawOutlinedText(g, item, 20 ,y, Graphics.TOP | Graphics.LEFT, 0);
			}
			else {
				g.drawString( item, 20, y, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		// draw software menu items		
		g.setFont(menuFont);
		
		g.setColor(COLOR_HIGHLIGHT);
		// Softkey labels sit at 220 - 16 + 3 = 207.
		drawOutlinedText(g, "Select", 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.LEFT, 0);	
		drawOutlinedText(g, "Exit", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
		
	}
	
	/**
	 * Draws the secondary menu screen ("Start your Revenge" menu).
	 */
	private void drawSubMenu( Graphics g ) 
	{
		int i = 0;
		int y = 0;
		
		if ( logoImage == null ) 
		{
	    	try
	    	{
	    		logoImage = Image.createImage("/menu.png");
	    	} 
	    	catch (Exception e) {}
		}
		
		if ( logoImage != null ) 
		{
			g.drawImage(logoImage, screenWidth/2 , 0 , Graphics.HCENTER | Graphics.TOP);
		}
		
		g.setFont(titleFont);
		// The pitch comes from the four-item main menu, so these rows line up with it.
		int s = (contentHeight - 4) / MAIN_MENU_ITEMS[0].length;
		int fontTop = ( s - titleFont.getHeight() ) / 2 + 1 + 2;
		
		int h = 12; 
		
		int c = fontTop + layoutGaps.length;

		for (i = 0; i < currentSubMenu.length; i ++) 
		{	
			y = topMargin + c +  s * i;
			g.setColor( 0 );
			if ( i == subMenuIndex ) 
			{
				// selection arrow
				for ( int line = 0 ; line < ( h / 2 ) - 1 ; line += 1 ) {
					g.drawLine( 7 + line, y + line + 0, 7 +
					    line, y + h - line - 2 - 1  );
				}
				g.setColor(COLOR_HIGHLIGHT);
				drawOutlinedText(g, currentSubMenu[i], 20 ,y, Graphics.TOP | Graphics.LEFT, 0);
			}
			else {
				g.drawString( currentSubMenu[i], 20, y, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		// draw software menu items		
		g.setFont(menuFont);
		
		g.setColor(COLOR_HIGHLIGHT);
		drawOutlinedText(g, "Select", 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.LEFT, 0);	
		drawOutlinedText(g, "Back", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
        
	}
	
	/**
	 * Sets the clip area with both setClip() and clipRect().
	 *
	 * @param g the Graphics object
	 * @param x the new clip rectangle x
	 * @param y the new clip rectangle y
	 * @param w the new clip rectangle width
	 * @param h the new clip rectangle height
	 */
	public void setClipRect(Graphics g, int x, int y, int w, int h) 
	{
    	g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
	}
	
	/**
	 * Resets the clip area to the entire drawing area.
	 */
	public void resetClip(Graphics g) 
	{
		setClipRect(g, 0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Draws the help/about scrolling text page.
	 */
	private void drawTextPage( Graphics g ) 
	{
		if ( logoImage != null ) 
		{
	    		g.drawImage( logoImage, screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP );
		}		
			
		g.setFont(titleFont);
		g.setColor(COLOR_HIGHLIGHT);
		// page title is the selected main menu item
		drawOutlinedText(g, currentMenu[menuIndex], screenWidth/2 , topMargin + layoutGaps.length + 5 , Graphics.TOP | Graphics.HCENTER, 0);

		int y = topMargin + textTopPadding + ( (lineHeight - titleFont.getHeight()) / 2) + 5 + 8 + layoutGaps.length + 4;

		if ( textLines != null )
		{
			// 9 lines per page
			int displayCount = 9;
			// The box is 9 lines tall, or 8 when there are fewer than 8 lines. Scrolling only
			// begins with more than 9 lines.
			if ( textLines.length < 8 ) {
				displayCount--;
			}
			g.fillRect(4, y - 5, screenWidth - 8, lineHeight * displayCount + 10);
			setClipRect(g, 0, y - 1, screenWidth, lineHeight * displayCount + 2);
			g.setFont(menuFont);
			g.setColor(0);
			// With more than 9 lines the text moves 2 pixels left to leave room for the scroll
			// thumb.
			int textMargin = textLines.length > 9 ? 2 : 0;
			for ( int i = 0; i < textLines.length; i++ ) {
				int posY = y + lineHeight * i + 1 - textScroll;
				g.drawString( textLines[i], screenWidth/2 - textMargin , posY, Graphics.TOP | Graphics.HCENTER );
			}

			resetClip(g);

			if ( textMargin > 0 ) {
				// draw scroll indicator
				int scrollBarOffset = textLines.length - 9;
				int scrollRange = scrollBarOffset * lineHeight;
				int scrollPosition = ( lineHeight * displayCount + 10 - 10 );  // allow 10 pixels for scroller
				int uy = scrollPosition * textScroll / scrollRange + y - 5;
				g.fillRect(screenWidth - 7, uy, 3, 10);
			}

		}
		resetClip(g);
		
		// software menu items		
		g.setFont(menuFont);
		
		g.setColor(COLOR_HIGHLIGHT);		
		drawOutlinedText(g, "Back", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
	}
	
	/**
	 * Draws the in-game screen (throwing minigame).
	 */
	private void drawGame( Graphics g ) 
	{
		if ( victimImage == null ) {
			victimImage = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
			victimImage.getGraphics().setColor( 0 );
			victimImage.getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
		}
		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	
        // The victim photo starts at y 61, below darts.png at the top.
        g.drawImage( victimImage, 0, 54 + 7, Graphics.TOP | Graphics.LEFT );
		g.drawImage( dartsImage, 0, 0, Graphics.TOP | Graphics.LEFT );

		// draw points
		for ( int i = 0; i < MAX_DARTS; i++ ) {
			// An x of 0 marks an unused slot, since new arrays start zeroed.
			if ( dartX[i] > 0 ) {
				// Hits (result 1) show a point marker at the animation's (-4, +10) offset. Misses
				// (-1) show the stuck dart.
				if ( dartResults[i] >= 0 ) {
					g.drawImage( pointFrames[1], dartX[i] - 4, dartY[i] + 10,
							Graphics.VCENTER | Graphics.HCENTER );
				}
			}
		}
		// draw darts
		for ( int i = 0; i < MAX_DARTS; i++ ) {
			if ( dartX[i] > 0 && dartResults[i] < 0 ) {
				g.drawImage( dartFrames[0], dartX[i], dartY[i],
					Graphics.VCENTER | Graphics.HCENTER );
			}
		}

		Image dart = null;
		if ( throwTimer > 0 ) {
			int throwAddX = 0;
			int throwAddY = 0;
			// in the air
			dart = dartFrames[0];
			if ( throwType == 0 ) {
				// Plays once at the start of the flight, because paint never sees 60. Frame 3
				// shows for 59..53, frame 2 at 52, frame 1 at 51, and frame 0 from impact on.
				if ( throwTimer == 60 - 1 ) {
					playSound( SOUND_DART );
				}
				if ( throwTimer > 52 ) {
					dart = dartFrames[3];
				}
				else if ( throwTimer > 51 ) {
					dart = dartFrames[2];
				}
				else if ( throwTimer > 50 ) {
					dart = dartFrames[1];
				}

				// Only a centred dart gets the point animation, from 39 down, with the laugh at
				// 39. The marker uses the same (-4, +10) offset as stuck hits in the loop above.
				if ( throwTimer < 40 && aimCentered ) {
					if ( throwTimer == 39 ) {
						playSound( SOUND_LAUGH );
					}
					// show point animation
					{
						throwAddY += 10;
						throwAddX -= 4;
						if ( throwTimer > 20 ) {
							dart = pointFrames[0];
						}
						else {
							dart = pointFrames[1];
						}
					}
				}
			}
			else if ( throwType == 1 ) {
				dart = eggFrames[0];
				if ( throwTimer > 52 ) {
					dart = eggFrames[3];
				}
				else if ( throwTimer > 50 ) {
					dart = eggFrames[2];
				}
				else if ( throwTimer > 47 ) {
					dart = eggFrames[1];
				}
				// Egg and tomato sound at 51, the last tick of the flight. They are never stored
				// as stuck darts.
				if ( throwTimer == 51 ) {
					playSound( SOUND_EGG );
				}
			}
			else if ( throwType == 2 ) {
				dart = tomatoFrames[0];
				if ( throwTimer > 52 ) {
					dart = tomatoFrames[3];
				}
				else if ( throwTimer > 50 ) {
					dart = tomatoFrames[2];
				}
				else if ( throwTimer > 47 ) {
					dart = tomatoFrames[1];
				}
				if ( throwTimer == 51 ) {
					playSound( SOUND_TOMATO );
				}
			}
			g.drawImage( dart, dartDrawX + throwAddX, dartDrawY + throwAddY,
				Graphics.VCENTER | Graphics.HCENTER );
		}
		else if ( getState() == STATE_GAME ) {
			// show the pointer
			g.drawImage( lockImage, aimX, aimY,
					Graphics.VCENTER | Graphics.HCENTER );
		}

		if ( getState() == STATE_GAME ) {
			g.setFont(titleFont);
			g.setColor(COLOR_HIGHLIGHT);

			g.setFont(menuFont);
				
			g.setColor(COLOR_HIGHLIGHT);
			g.drawString("Shoot", 6, screenHeight - bottomBarHeight + 3, Graphics.TOP | Graphics.LEFT);
			g.drawString("Menu", screenWidth - 6, screenHeight - bottomBarHeight + 3, Graphics.TOP | Graphics.RIGHT);
		}
	}	

	/**
	 * Draws the "Are You Sure?" exit confirmation dialog.
	 */
	private void drawConfirmExit(Graphics g) 
	{
		if ( logoImage != null ) 
		{
    			g.drawImage( logoImage, screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP );
		}		
			
		g.setFont(titleFont);
		g.setColor(COLOR_HIGHLIGHT);
		// Bottom-anchored at 220 - 16 - 6 - 5 = 193, just above the softkey bar.
		drawOutlinedText(g, "Are You Sure?", screenWidth/2 , screenHeight - bottomBarHeight - layoutGaps.length - 5 , Graphics.BOTTOM | Graphics.HCENTER, 0);			

		g.setFont(menuFont);
		
		g.setColor(COLOR_HIGHLIGHT);
		drawOutlinedText(g, "Yes", 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.LEFT, 0);	
		drawOutlinedText(g, "No", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
	}	

	/**
	 * Draws the revenge question shown after all darts have been thrown.
	 */
	private void drawResult( Graphics g ) 
	{
		g.setFont(titleFont);
			g.setColor(COLOR_HIGHLIGHT);
			if ( textLines != null ) {
				for ( int i = 0; i < textLines.length; i++ ) {
					// Lines are 20 pixels apart starting at y 96, outlined in black.
					drawOutlinedText( g, textLines[i], screenWidth / 2, 96 + i * 20,
							Graphics.TOP | Graphics.HCENTER, 0x0 );
				}
			}
			
			g.setFont(menuFont);
			
			g.setColor(COLOR_HIGHLIGHT);
			
			drawOutlinedText(g, "Yes", 6, screenHeight - bottomBarHeight + 3,
					Graphics.TOP | Graphics.LEFT, 0);	
			drawOutlinedText(g, "No", screenWidth - 6, screenHeight - bottomBarHeight + 3,
					Graphics.TOP | Graphics.RIGHT, 0);
	}

	/**
	 * Draws the screen for choosing the slot to save the current victim in.
	 */
	private void drawSaveVictim(Graphics g) 
	{
		if ( victimImage == null ) {
			victimImage = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
			victimImage.getGraphics().setColor( 0 );
			victimImage.getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
		}
		if ( logoImage != null ) 
		{
	    	g.drawImage( logoImage, screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP );
		}
		int h = 12;
		int y = topMargin + 9;
		
		g.setColor( 0 );
		// left and right arrows
		for ( int line = 0; line < ( h / 2 ) - 1; line++ ) {
			g.drawLine( 17 - line, y + line + 0, 17 -
			    line, y + h - line - 2 - 1 );
			g.drawLine( screenWidth - 17 + line, y + line +
			    0, screenWidth - 17 + line, y + h - line - 2
			    - 1 );
		}
		g.setFont(menuFont);
		g.drawString( victimNames[victimIndex], screenWidth>>1, y , Graphics.TOP | Graphics.HCENTER );

		g.drawImage( victimImage, 0, 54, Graphics.TOP | Graphics.LEFT );
		
		g.setFont(titleFont);
		g.setColor(COLOR_HIGHLIGHT);
		g.setFont(menuFont);
		
		g.setColor(COLOR_HIGHLIGHT);
		drawOutlinedText(g, "Save", 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.LEFT, 0);	
		drawOutlinedText(g, "Back", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
	}

	/**
	 * Draws the victim load screen (restore a saved slot).
	 */
	private void drawLoadVictim(Graphics g) 
	{		

		if ( logoImage != null ) 
		{
    		g.drawImage( logoImage, screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP );
		}
		
		int h = 12;
		int y = topMargin + 9;
		g.setColor(0);
		// left and right arrows
		for ( int line = 0; line < ( h / 2 ) - 1; line++ ) {
			g.drawLine( 17 - line, y + line + 0, 17 -
			    line, y + h - line - 2 - 1  );
			g.drawLine( screenWidth - 17 + line, y + line +
			    0, screenWidth - 17 + line, y + h - line - 2
			    - 1  );
		}
		g.setFont(menuFont);
		g.drawString( victimNames[victimIndex], screenWidth>>1, y , Graphics.TOP | Graphics.HCENTER );

		if ( victimImages[victimIndex] != null ) {
			g.drawImage( victimImages[victimIndex], 0, 54, Graphics.TOP | Graphics.LEFT );
		}

		g.setFont(titleFont);
		g.setColor(COLOR_HIGHLIGHT);
		g.setFont(menuFont);
	    
		g.setColor(COLOR_HIGHLIGHT);
		drawOutlinedText(g, "Load", 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.LEFT, 0);	
		drawOutlinedText(g, "Back", screenWidth - 6, screenHeight - bottomBarHeight + 3,
				Graphics.TOP | Graphics.RIGHT, 0);
	}
	
	/**
	 * Draws text with a 1px surrounding outline of the given color.
	 */
	public void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int bordercolor) {
		// Four diagonal copies are drawn in bordercolor, then the text itself in the caller's
		// colour. The caller's colour is current again afterwards.
		int tmpCol = g.getColor();
		g.setColor(bordercolor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(tmpCol);
		g.drawString(s, x, y, anchor);
}
	
	/** Picks the first free victim slot and shows the save screen. */
	public void openVictimScreen() {
		// Offers the first of the three slots without a photo. When all three are taken, slot 0 is
		// offered for overwriting.
		victimIndex = 0;
		if ( victimImages[victimIndex] != null ) {
			victimIndex++;
		}
		if ( victimImages[victimIndex] != null ) {
			victimIndex++;
		}
		if ( victimImages[victimIndex] != null ) {
			victimIndex = 0;
		}
    	setState( STATE_SELECT_VICTIM );
	}
	
	/**
	 * Clears per-round throwing state (dart array, score) and enters the GAME state.
	 */
	public void startShooting() {
		// start playing now
		if( cameraCanvas!= null )
		    cameraCanvas.stopPreview();
		// The dart flight starts 10 of these steps away from the aim.
		dartOffsetX = 4;
		dartOffsetY = 14;
		dartX = new int[MAX_DARTS];
		dartY = new int[MAX_DARTS];
		dartResults = new int[MAX_DARTS];
		dartCount = 0;
		resetThrow();
		setState( STATE_GAME );
	}
	
	/** Resets per-throw flags and starts the aiming animation (or ends the round). */
	private void resetThrow() {
		// all darts thrown: ask the revenge question
        if( dartCount == MAX_DARTS )
            setState( STATE_RESULT );
        else
		{
            aimCentered = false;
            // center the aim and start moving
            aimX = screenWidth >> 1;
            aimY = minAimY;
            horizontalSpeed = 0;
            verticalSpeed = 6;
		}
	}
	
	protected void keyPressed(int keyCode) 
	{
		// Only the right softkey passes while throwTimer runs. In STATE_GAME that key saves and
		// leaves, and setState zeroes throwTimer, so the dart in flight is never stored.
		if ( throwTimer > 0 && keyCode != KEY_RIGHT_SOFT ) {
			return;  // while throwing, disable keys except for exit
		}
		
	    int action = 0;
	    try {
            action = getGameAction( keyCode );
        }
        catch ( Exception e ) {
        	// phone does not support getGameAction
        }
        // convert some phone specific keys to game actions
        switch ( keyCode )
        {
        case KEY_RIGHT_SOFT:
        	// bind to 'exit'
            action = ACTION_BACK;
			break;
        case KEY_LEFT_SOFT:
        case KEY_NUM5:
        	// bind to 'select'
        	action = FIRE;
        	break;
        case KEY_NUM2:
        	action = UP;
        	break;
        case KEY_NUM8:
        	action = DOWN;
        	break;
        default:
        	break;
        }

		switch ( getState() ) 
		{
			case DartsCanvas.STATE_MAIN_MENU:
			switch ( action ) {
			case UP:
					menuIndex--;
					if (menuIndex < 0) 
					{
						menuIndex = currentMenu.length - 1;
					}
					break;
				case DOWN:
					menuIndex++;
					if (menuIndex >= currentMenu.length) 
					{
						menuIndex = 0;
					}
					break;
				case ACTION_BACK:
					setState( DartsCanvas.STATE_CONFIRM_EXIT );
					break;	
				case FIRE:
					if ( currentMenu.length == MAIN_MENU_ITEMS[0].length ) {
						// NO SAVE DATA YET
						switch ( menuIndex ) {

						case 0:
						    { // contents
							setState( DartsCanvas.STATE_VICTIM_MENU );

							break;
						    }
						case 1:
							// sound on/off
							soundFlag[0] = (byte) (1 - soundFlag[0]);
							saveOptions();
							break;
						case 2:
							//help
							setState( DartsCanvas.STATE_HELP );
							break;
						case 3:
							setState( DartsCanvas.STATE_ABOUT );
							break;
						case 4:
							setState( DartsCanvas.STATE_CONFIRM_EXIT );		    						
							break;
						}
					}
					else {
						// HAS SAVE DATA
						switch ( menuIndex ) {
						case 0: // continue
							loadSavedGame();
							break;
						case 1:
						    { // start
							setState( DartsCanvas.STATE_VICTIM_MENU );
							break;
						    }
						case 2: // sound
							// sound on/off
							soundFlag[0] = (byte) (1 - soundFlag[0]);
							saveOptions();
							break;
						case 3: // help
							setState( DartsCanvas.STATE_HELP );
							break;
						case 4: // about
							setState( DartsCanvas.STATE_ABOUT );
							break;
						case 5: // exit
							setState( DartsCanvas.STATE_CONFIRM_EXIT );		    						
							break;
						}
					}
					break;
			}
				break;
			case DartsCanvas.STATE_HELP:
			case DartsCanvas.STATE_ABOUT:
				switch (action) {
				case UP:
					scrollSpeed = -2;
					break;
				case DOWN:
					scrollSpeed = 2;
					break;
				case ACTION_BACK:
					setState( DartsCanvas.STATE_MAIN_MENU );
					break;	
				}
				break;
			case STATE_CONFIRM_EXIT:
				switch (action) {
				case FIRE:
					// Yes ends the game loop, and run() then calls CalneVik.quit().
					requestStop(); 
					break;
				case ACTION_BACK:
					setState( STATE_MAIN_MENU );
					break;
				}
				break;
			case STATE_SELECT_VICTIM:
				switch (action) {
				case LEFT:
					victimIndex--;
					if ( victimIndex < 0 ) {
						victimIndex = victimNames.length - 1;
					}
					break;
				case RIGHT:
					victimIndex++;
					if ( victimIndex >= victimNames.length ) {
						victimIndex = 0;
					}
					break;
				case FIRE:
					// save the face and throw the darts
					victimImages[victimIndex] = victimImage;
					victimNames[victimIndex] = "Victim " + (victimIndex + 1);
					saveVictim( victimIndex );
					victimImage = victimImages[victimIndex];
					victimMode = victimIndex;
					startShooting();
					break;
				case ACTION_BACK:
					menuIndex = 0;
					setState( DartsCanvas.STATE_MAIN_MENU );
					break;
				}
				break;
			case STATE_VICTIM_MENU:
				switch ( action ) {
				case UP:
					subMenuIndex--;
					if (subMenuIndex < 0) 
					{
						subMenuIndex = currentSubMenu.length - 1;
					}
					break;
				case DOWN:
					subMenuIndex++;
					if (subMenuIndex >= currentSubMenu.length) 
					{
						subMenuIndex = 0;
					}
					break;
				case ACTION_BACK:
					menuIndex = 0;
					setState( DartsCanvas.STATE_MAIN_MENU );
					break;	
				case FIRE:
					if ( currentSubMenu.length == VICTIM_MENU_ITEMS[0].length ) {
						switch ( subMenuIndex ) {
						case 0: // capture
							if ( cameraCanvas == null ) {
								cameraCanvas = new CameraCanvas( this );
							}
    						cameraCanvas.startPlayback();
    						Display.getDisplay(CalneVik.instance).setCurrent( cameraCanvas );
							break;
						case 1: // load
					    	setState( DartsCanvas.STATE_LOAD_VICTIM );
							break;
						case 2: // dummy
					    	captureDummy();
							break;
						}
					
					} else {
						switch ( subMenuIndex ) {
						case 0: // load
							setState( DartsCanvas.STATE_LOAD_VICTIM );
							break;
						case 1: // dummy
					    	captureDummy();
							break;
						}						
					}
					break;
				}
				break;

			case STATE_LOAD_VICTIM:
				switch (action) {
				case LEFT:
					victimIndex--;
					if ( victimIndex < 0 ) {
						victimIndex = victimNames.length - 1;
					}
					break;
				case RIGHT:
					victimIndex++;
					if ( victimIndex >= victimNames.length ) {
						victimIndex = 0;
					}
					break;
				case FIRE:
					// load the face and throw the darts
					if ( victimImages[victimIndex] != null ) {
						victimImage = victimImages[victimIndex];
						victimMode = victimIndex;
						startShooting();
					}
					break;
				case ACTION_BACK:
					setState( DartsCanvas.STATE_VICTIM_MENU );
					break;
				}
				break;
			case STATE_RESULT:
				switch (action) {
				// Yes ends the revenge: the save is dropped and the main menu returns.
				case FIRE:
					deleteSave();
					menuIndex = 0;
					setState( STATE_MAIN_MENU );
					break;
				// No plays another round against the same victimImage.
				case ACTION_BACK:
					startShooting();
					break;
				}
				break;
			case STATE_GAME :
				// '*' toggles sound in game, whatever game action the key maps to.
				if ( keyCode == KEY_STAR ) {
					// '*' toggles the sound
					soundFlag[0] = (byte) (1 - soundFlag[0]);
					saveOptions();
				}
				switch (action) {
				case FIRE:
					
					// The first fire freezes the vertical position and restarts the aim from the
					// left edge at 6 pixels per tick.
					if ( verticalSpeed != 0 ) 
					{
						// lock the vertical axis, start moving horizontally
						verticalSpeed = 0;
						aimX = 0;
						horizontalSpeed = 6;
					}
					else
					{
						// Hit test on the aim before any shift. The vertical track starts at
						// minAimY and runs screenWidth - 10 pixels, so its middle is taken as
						// minAimY + screenWidth/2. With width 176 the target is (88, 120), and the
						// aim counts as centred only when it is within 22 pixels (176/8) of it on
						// both axes.
						int distanceFromMidY = Math.abs( aimY - minAimY - screenWidth/2 );
						int distanceFromMidX = Math.abs( aimX - screenWidth/2 );
						if (distanceFromMidY < screenWidth/8 && distanceFromMidX < screenWidth/8)
							aimCentered = true;
						// lock the horizontal axis, throw
						throwType = 0;
						// Math.abs of nextInt() % 100 yields 0..99. So 30% of throws are not
						// darts, split evenly into 15% egg and 15% tomato.
						if ( Math.abs(random.nextInt() % 100) < 30 ) {
							// egg or tomato instead of a dart
							if ( Math.abs(random.nextInt() % 100) < 50 ) {
								throwType = 1;
							}
							else {
								throwType = 2;
							}
						}
						// Only darts move the aim, by (+5, -12), after the hit test. The shifted
						// point is where the dart flies to and gets stored, while aimCentered was
						// decided on the unshifted point.
						if ( throwType == 0 ) {
							aimX += 5;
							aimY -= 12;
						}
						throwTimer = 60;  // throwing duration
						// The flight starts 10 steps away from the target. With offsets 4 and 14
						// the dart appears at (aimX + 40, aimY + 140), and tick() pulls it back by
						// one offset per tick.
						dartDrawX = aimX + dartOffsetX * 10;
						dartDrawY = aimY + dartOffsetY * 10;
					}
					break;
			    case ACTION_BACK:
					// state changes to main menu
					saveGame();
					break;
				}
				break;
			}
	}
	
	protected void keyReleased(int keyCode) 
	{
		switch ( getState() ) {
		case DartsCanvas.STATE_HELP:
		case DartsCanvas.STATE_ABOUT:
			scrollSpeed = 0;
			break;
		}
	}  
	/**
	 * Uses the built-in dummy face as the victim image and starts shooting.
	 */
	private void captureDummy() {
		// dummy image
		Image dummy = null;
		// Black 176 x 114 canvas with dummy.png centred. If the resource fails to load, the victim
		// stays plain black.
		victimImage = Image.createImage( CANVAS_WIDTH, CANVAS_HEIGHT );
		victimImage.getGraphics().setColor( 0 );
		victimImage.getGraphics().fillRect( 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT );
		try {
			dummy = Image.createImage( "/dummy.png" );
			victimImage.getGraphics().drawImage( dummy, victimImage.getWidth() / 2,
					victimImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
			dummy = null;
			System.gc();
		}
		catch ( Exception e ) {
			
		}
		victimMode = 3;
		startShooting();
	}
	
	/**
	 * Advances the active state each tick: auto-transitions, scrolling,
	 * aim motion, and throw animation.
	 */
	private void tick() {

		switch ( state ) {
		case STATE_LOGO:
			// initialize() runs once, on the game thread, after 1 s. The main menu follows after 2
			// s or when initialization has finished, whichever is later.
			if ( System.currentTimeMillis() - stateStartTime > 1000 && firstRun ) {
				CalneVik.release();
				firstRun = false;
				initialize();
			}
			if ( System.currentTimeMillis() - stateStartTime > 2000 && introDone ) {
				CalneVik.release();
				setState( STATE_MAIN_MENU );
			}
			break;

        case STATE_HELP:
		case STATE_ABOUT:
			if ( textLines != null && textLines.length > 9 ) {
    			textScroll += scrollSpeed;
    			if ( textScroll < 0 ) {
    				textScroll = 0;
    			}
    			// Same limit as the thumb's range, so scrolling stops when the last line reaches
    			// the bottom of a 9-line box.
    			int maxScroll = ( textLines.length - 9 ) * lineHeight; 
    			if ( textScroll > maxScroll ) {
    				textScroll = maxScroll;
    			}
			}
            break;

		case STATE_GAME:
			if ( throwTimer > 0 ) {
				throwTimer--;
				// move the dart in the air
				if ( throwTimer > 50 ) {
					dartDrawX -= dartOffsetX;
					dartDrawY -= dartOffsetY;
				}
				else {
					dartDrawX = aimX;
					dartDrawY = aimY;
				}

				// Only darts leave a mark. If all MAX_DARTS slots are used, every entry shifts
				// down one and the oldest is dropped before the new one is appended.
				if ( throwTimer == 0 ) {
					if ( throwType == 0 )
					{
						if ( dartCount >= MAX_DARTS ) {
							for ( int a = 1; a < MAX_DARTS; a++ ) {
								dartX[a - 1] = dartX[a];
								dartY[a - 1] = dartY[a];
								dartResults[a - 1] = dartResults[a];
							}
							dartCount--;
						}
						if ( dartCount < MAX_DARTS ) {
							dartX[dartCount] = aimX;
							dartY[dartCount] = aimY;
							dartResults[dartCount] = -1; // score
							if ( aimCentered ) {
								dartResults[dartCount] = 1;
							}
							dartCount++;
						}
					}
					// restart the aiming
					resetThrow();
				}
			}
			else {
				if ( verticalSpeed != 0 )
				{
					// speed multiplier grows near the center
					int aimSpeed = 1;
					// Speed grows toward the middle. For width 176 the step is 6 pixels, 12 within
					// 58 pixels (176/3) of the middle and 18 within 29 pixels (176/6).
					int distToMidY = Math.abs( aimY - minAimY - screenWidth/2 );
					// closer than a third of the width
					if ( distToMidY < screenWidth / 3 ) {
						aimSpeed = 2;
					}
					// closer than a sixth of the width
					if ( distToMidY < screenWidth / 6 ) {
						aimSpeed = 3;
					}

					aimY += verticalSpeed * aimSpeed;		
					// top overflow
					if ( aimY < minAimY ) {
						aimY = minAimY;
						verticalSpeed = -verticalSpeed;
					}
					// bottom overflow
					if ( aimY > minAimY + screenWidth - 10 )
					{
						aimY = minAimY + screenWidth - 10;
						verticalSpeed = -verticalSpeed;
					}
				}

				if ( horizontalSpeed != 0 ) {
					// speed multiplier grows near the center
					int aimSpeed = 1;
					int distToMidX = Math.abs( aimX - screenWidth/2 );
					// closer than a third of the width
					if ( distToMidX < screenWidth / 3 ) {
						aimSpeed = 2;
					}
					// closer than a sixth of the width
					if ( distToMidX < screenWidth / 6 ) {
						aimSpeed = 3;
					}
					aimX += horizontalSpeed * aimSpeed;
					// left edge overflow
					if ( aimX < 0 ) {
						aimX = 0;
						horizontalSpeed = -horizontalSpeed;
					}
					// right edge overflow
					if ( aimX > screenWidth ) {
						aimX = screenWidth;
						horizontalSpeed = -horizontalSpeed;
					}
				}
			}			
			break;

		}
		
		repaint();

        // On the text pages this blocks until the repaint has been painted before the next tick.
        if ( state == STATE_ABOUT || state == STATE_HELP ) {
			this.serviceRepaints();
        }
	}  // End of tick
	// ========== GAMELOOP ========== //
	
	/**
	 * Game loop: ticks every 25 ms until a stop is requested,
	 * then asks the MIDlet to quit.
	 */
	public void run() {
        while ( !stopped_game ) {
            tick();          // do flow control, etc
            Thread.currentThread().yield();  // give others their turn
            try
            {
                // A 25 ms sleep plus tick time gives at most about 40 ticks a second, so a 60-tick
                // throw lasts at least 1.5 s.
                Thread.currentThread().sleep(25);
            }
            catch ( InterruptedException ie )
            {   ;
            }
        }
        CalneVik.quit();
    }
	
}  // End of DartsCanvas
