/*
 * Runs the game's menus on a thread of its own: splash screens, the music question, player-name
 * entry with multi-tap letters, the main menu with its help, records and authors screens, and the
 * three-step new-game setup. The UI thread only records key codes in lastKey and heldKey and
 * paints whatever stateId names. The run loop handles the key once per frame, changes stateId, and
 * steps the current MenuWidget once for each frame period that has passed, using timing fields
 * shared on AMAZONS.instance. Music, sound, planet size, day time and name choices are written
 * straight into AMAZONS.instance as they are picked. Setting nextAction ends the loop: resources
 * are released, then control goes to AMAZONS.instance.startGame or to saving and exiting, and the
 * thread returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas for the menus that is also the Runnable of its own thread; the UI thread and the menu
 * thread share the public fields below.
 */
public final class MenuPlay extends Canvas implements Runnable {
	
	/**
	 * Values of stateId, switched on by run and paint. STATE_GAME has no case in paint, so while
	 * it is set only the black fill is drawn; run sets it together with a nextAction whenever the
	 * menu is about to hand over.
	 */
	public static final int STATE_GAME = 1;
	public static final int STATE_ASK_MUSIC = 2;
	public static final int STATE_MENU_MAIN = 3;
	public static final int STATE_SETTINGS_GAME_SIZE = 4;
	public static final int STATE_SETTINGS_GAME_TIME = 5;
	public static final int STATE_SETTINGS_GAME_COMPLEXITY = 6;
	public static final int STATE_HELP = 7;
	public static final int STATE_RECORDS = 8;
	public static final int STATE_ABOUT = 9;
	public static final int STATE_CREDITS = 10;
	public static final int STATE_ENTER_A_NAME = 11;
	/**
	 * Splash screens, shown only on a run that starts with AMAZONS.instance.showLogo true; their
	 * images are dropped once the splash ends.
	 */
	public static final int STATE_SPLASH_STUDIO = 12;
	public static final int STATE_SPLASH_PRODUCT = 13;
		
	/**
	 * Values of nextAction. Any value other than ACTION_NONE makes the next frame leave the loop:
	 * after a pause and releaseResources, NEW_GAME and CONTINUE call startGame(level) and EXIT
	 * saves and calls notifyDestroyed.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_EXIT = 1;
	public static final int ACTION_NEW_GAME = 2;
	public static final int ACTION_CONTINUE = 3;
	
	/**
	 * Thread running run(); it is started from init() and ends when run returns after a
	 * nextAction.
	 */
	public Thread menuThread;

	/**
	 * Top-left corner of the GFX_WIDTH by GFX_HEIGHT drawing area inside the screen; paint
	 * translates by it.
	 */
	public int offsetX, offsetY;
	/**
	 * One-shot key code set by keyPressed on the UI thread and cleared by run after each frame's
	 * handling; a second press before the next frame overwrites the first.
	 */
	public int lastKey;
	/**
	 * Key still held down: set on press, cleared only by the release of that same key, and read on
	 * every update step so a held direction keeps moving the help screen.
	 */
	public int heldKey;
	/**
	 * Current screen (STATE_*) and pending hand-over (ACTION_*); stateId is written by run and
	 * read by paint on the UI thread.
	 */
	public int stateId, nextAction;
        /**
         * Difficulty passed to startGame; only the complexity menu sets it, so ACTION_CONTINUE
         * passes whatever value it already holds.
         */
        public int level;

	/**
	 * Images loaded in loadResources and drawn by paint; releaseResources nulls all of them, and
	 * the studio logo and product images are nulled earlier, when the splash ends.
	 */
	public Image aboutImage;
	public Image studioLogoImage;
	public Image backgroundImage;
	public Image menuIcon;
	public Image productImage;

	/**
	 * Committed characters of the player's name; only these count toward the four-character
	 * minimum and the length limit.
	 */
	public String nameInput;
	/**
	 * Row of keypadLetters for the key just pressed: 1 to 9 for those digits and 10 for the 0 key;
	 * 0 means the key is not a digit key.
	 */
	public int digitPressed;
	/**
	 * Position of pendingChar in its keypadLetters row, advanced by quick repeated presses of the
	 * same key.
	 */
	public int letterIndex;
	/**
	 * Letter currently being cycled; it is shown after nameInput but joins it only when a
	 * different digit is pressed or a second passes with no digit press.
	 */
	public String pendingChar;
	/**
	 * Time of the last digit press; a repeat within 1000 ms cycles the letter, and a longer gap
	 * commits it.
	 */
	public long lastKeyTime;
	/**
	 * Row of the previous digit press; it is 0 only before the first press, since nothing resets
	 * it.
	 */
	public int lastDigit;

	/**
	 * One MenuWidget per screen: run moves their selection and reads selected, paint draws them.
	 * Each is rebuilt in loadResources and nulled in releaseResources.
	 */
	public MenuWidget mainMenu;
	public MenuWidget planetSizeMenu;
	public MenuWidget dayTimeMenu;
	public MenuWidget complexityMenu;
	public MenuWidget helpMenu;
	public MenuWidget musicMenu;
        
	/**
	 * MIDI player for the menu music. It stays null if it could not be created, so each use is
	 * either null-checked or inside a try whose catch takes the failure.
	 */
	public Player musicPlayer;
			
	/**
	 * Item indices are fixed by the run switch: 0 continue, 1 new game, 2 sound toggle, 3 help, 4
	 * records, 5 authors screen, 6 exit. paint fills the blank label at 2 from soundOn, and item 0
	 * is blanked when no game exists.
	 */
	public final String[] mainMenuItems =
	{
		"ПРОДОЛЖИТЬ",
		"НОВАЯ ИГРА",
		"",
		"ПОМОЩЬ",
		"РЕКОРДЫ",
		"АВТОРЫ",
		"ВЫХОД"
	};

	/**
	 * Index 0 picks the big planet, 1 the small one, and 2 cancels back to the main menu.
	 */
	public final String[] bigEarthItems =
	{
		"БОЛЬШАЯ",
		"МАЛЕНЬКАЯ",
		"ОТМЕНА"
	};

	/**
	 * Index 0 sets dayTime true, 1 sets it false, and 2 cancels back to the main menu.
	 */
	public final String[] dayNightItems =
	{
		"ДНЕВНОЕ",
		"НОЧНОЕ",
		"ОТМЕНА"
	};
	
	/**
	 * Indices 0 to 2 become level 0 to 2 when avalLevel unlocks them; 3 cancels back to the main
	 * menu.
	 */
	public final String[] complexityItems =
	{
		"ЛЁГКАЯ",
		"СРЕДНЯЯ",
		"АД",
		"ОТМЕНА"
	};
	
	/**
	 * Answers to the music question: index 0 turns music off and 1 turns it on.
	 */
	public final String[] yesNoItems =
	{
		"НЕТ",
		"ДА"
	};
	
	/**
	 * The whole help text is a single item of helpMenu; up and down call its moveNext and
	 * movePrev, and select returns to the main menu.
	 */
	public final String[] helpText =
	{
"ПОМОЩЬ\n" + "\n" +
"ПЕРСОНАЖИ:\n" + "\n" +
"-ВИКИНГ. ПОБЕДИТ ДИНОЗАВРА И РАЗРУШИТ ГОРУ" + "\n" +
"-АМАЗОНКА. ПОБЕДИТ ВИКИНГА И СОЖЖЁТ ЛЕС" + "\n" +
"-ДИНОЗАВР. ПОБЕДИТ АМАЗОНКУ И СЪЕСТ ОЛЕНЕЙ" + "\n" + "\n" +
"ПЕРЕДВИГАЙ ПЕРСОНАЖЕЙ, СОБИРАЯ ИХ В ГРУППЫ. НЕ ДАЙ ПЛАНЕТЕ ЗАПОЛНИТЬСЯ" + "\n\n\n" +
"УПРАВЛЕНИЕ:" + "\n" + "\n" +
"1. МОЛНИЯ" + "\n" +
"3. ЗЕМЛЕТРЯСЕНИЕ" + "\n" +
"2,4,6,8. ДВИЖЕНИЕ" + "\n" +
"5. ДЕЙСТВИЕ"
	};
	
	/**
	 * Multi-tap letters per key: the row index is the digit, the 0 key uses row 10, and each row
	 * ends with the digit itself. Row 0 is never read because only rows 1 to 10 are chosen.
	 * Example: pressing 2 three times, each within a second, shows А, Б, then В; a sixth press
	 * wraps from 2 back to А.
	 */
	public final String[][] keypadLetters =
	{
		{ }, // 0
		{ "1" }, // 1
		{ "А","Б","В","Г","2" }, // 2
		{ "Д","Е","Ж","З","3" }, // 3
		{ "И","Й","К","Л","4" }, // 4
		{ "М","Н","О","П","5" }, // 5
		{ "Р","С","Т","У","6" }, // 6
		{ "Ф","Х","Ц","Ч","7" }, // 7
		{ "Ш","Щ","Ъ","Ы","Ь","8" }, // 8
		{ "Э","Ю","Я","9" }, // 9
		{ "0" } // 10
	};
        
	/**
	 * Time of the last idle garbage collection; it starts at 0, so the first idle pass collects at
	 * once.
	 */
	public long lastGcTime;

	/**
	 * Starts the menu through init(), so the menu thread is already running when the constructor
	 * returns.
	 */
	public MenuPlay()
	{
		super();
		init();
	}

	private void init()
	{
		// Full-screen mode is switched on first so that the sizes read below come after the
		// switch.
		setFullScreenMode(true);
		// Centres the drawing area. Example: a 240-pixel-wide screen with GFX_WIDTH 176 gives (240
		// - 176) / 2 = 32. The checks below snap a margin of 4 or less to 0, including a negative
		// one on a smaller screen.
		offsetX = (getWidth() - AMAZONS.instance.GFX_WIDTH) / 2;
		offsetY = (getHeight() - AMAZONS.instance.GFX_HEIGHT) / 2;
		if (offsetX <= 4)
		{
			offsetX = 0;
		}
		if (offsetY <= 4)
		{
			offsetY = 0;
		}
		// The thread is started last, after the offsets are set, because paint, which the thread's
		// repaints trigger, relies on them.
		menuThread = new Thread(this);
		menuThread.start();
	}

	/**
	 * Sleeps the calling thread for the given time after a garbage collection; an interruption
	 * only ends the sleep early, and every exception is ignored.
	 */
	private static void pause(final long millis)
	{
		try
		{
			System.gc();
			Thread.sleep(millis);
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Frees what loadResources loaded before control leaves the menu: the player is stopped and
	 * then closed with failures ignored, and every image and menu is dropped. It is called only on
	 * the nextAction path, after which the thread returns.
	 */
	private void releaseResources()
	{
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
			}
			catch (final Exception e) { }
		}
		// Освобождаемые ресурсы.
		aboutImage = null;
		studioLogoImage = null;
		backgroundImage = null;
		menuIcon = null;
		productImage = null;
		musicPlayer = null;
		mainMenu = null;
		planetSizeMenu = null;
		dayTimeMenu = null;
		complexityMenu = null;
		helpMenu = null;
		musicMenu = null;
	}

	/**
	 * Loads the images, builds the six menus, resets name entry and prepares the music player.
	 * Runs first on the menu thread, before any screen is set.
	 */
	private void loadResources()
	{
		// Загружаемые ресурсы.
		try
		{
			// All image loads share one try, so a failing load leaves that field and the ones
			// after it null and prints a single message.
			aboutImage = Image.createImage("/gfx/about.png");
				studioLogoImage = Image.createImage("/gfx/mobstudio.png");
				Image.createImage("/gfx/ico_scroll.png");
			backgroundImage = Image.createImage(AMAZONS.instance.GFX_PATH + "background.png");
			menuIcon = Image.createImage("/gfx/ico_menu.png");
			productImage = Image.createImage(AMAZONS.instance.GFX_PATH + "product.png");
		}
		catch (final Exception e)
		{
			System.out.println(" ERROR : MENUPLAY : menuLoading : logo");
		}
			
		// Every menu gets the full GFX_WIDTH by GFX_HEIGHT area and the shared font; helpMenu
		// alone is built with 1 as its first argument.
		mainMenu = new MenuWidget(0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, mainMenuItems, AMAZONS.instance.font);
		planetSizeMenu = new MenuWidget(0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, bigEarthItems, AMAZONS.instance.font);
		dayTimeMenu = new MenuWidget(0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, dayNightItems, AMAZONS.instance.font);
		complexityMenu = new MenuWidget(0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, complexityItems, AMAZONS.instance.font);
		helpMenu = new MenuWidget(1, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, helpText, AMAZONS.instance.font);
		musicMenu = new MenuWidget(0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT, yesNoItems, AMAZONS.instance.font);
			
		// Name entry starts empty each time resources load.
		nameInput = "";
		pendingChar = "";		
		
		// With no game in progress there is nothing to continue, so item 0's label is blanked and
		// its index is given to skipIndex; reset() runs afterwards so the widget sees the change.
		if (AMAZONS.instance.gameCanvas == null)
		{
			// В первый раз скипаем менюху "продолжить".
			mainMenu.skipIndex = 0;
			mainMenu.setItem(0, "");
		}
		mainMenu.reset();

		try
		{
			// The MIDI file is read from the JAR through AMAZONS.instance's class; if creation
			// fails the field stays null and the menu runs without music.
			musicPlayer = Manager.createPlayer(AMAZONS.instance.getClass().getResourceAsStream("/snd/music.mid"), "audio/midi");
		}
		catch (final Exception me)
		{
			
		}
		
		// One-second pause, with a collection first, before the loop count is set.
		pause(1000);

		if (musicPlayer != null)
		{
			// -1 makes the player loop without end. It is set here, before any start() call,
			// because a started player does not accept a new loop count.
			musicPlayer.setLoopCount(-1);
		}
	}

	/**
	 * Runs on the UI event thread and only records the key, leaving all handling to run.
	 */
	public final void keyPressed(final int key)
	{
		lastKey = key;
		heldKey = key;
	}

	/**
	 * Clears heldKey only when the released key is the held one, so releasing some other key does
	 * not stop a held direction.
	 */
	public final void keyReleased(final int key)
	{
		if (heldKey == key)
		{
			heldKey = 0;
		}
	}


	// КОНЕЧНЫЙ ОБЪЕКТ
	public final void run()
	{
		// Menu thread body: loads resources, shows the splash or starts the music, then loops one
		// frame per GFX_PERIOD until a nextAction hands control away.
		loadResources();
		
                
		// Short pause, with a collection, between loading and the first screen.
		pause(100);

		// заставки
		if (AMAZONS.instance.showLogo)
		{
			// Splash sequence: the studio logo for about a second, then the product image; the
			// product screen's repaint comes after its pause.
			stateId = STATE_SPLASH_STUDIO;
			repaint();
			pause(1000);

			stateId = STATE_SPLASH_PRODUCT;
			pause(1000);
			repaint();

			System.gc();
			pause(1000);
			
			// Both splash images are dropped here to free memory; the splash states are never set
			// again.
			productImage = null;
			studioLogoImage = null;
			
			pause(1000);

			// With showLogo cleared, a later run of this code goes straight to the main menu; this
			// first run asks about music next.
			AMAZONS.instance.showLogo = false;
			stateId = STATE_ASK_MUSIC;
		}
		else
		{
			// Without the splash the music question is skipped, and the stored musicOn and soundOn
			// choices decide whether music starts right away.
			stateId = STATE_MENU_MAIN;
			if (AMAZONS.instance.musicOn && AMAZONS.instance.soundOn)
			{
				try
				{
					musicPlayer.start();
				}
				catch (final Exception ple)
				{
					System.out.println("ERROR : MENUPLAY.run : music start");
				}
			}
		}

		// The frame clock and both key slots are reset, so the first frame is timed from here and
		// keys pressed during loading or the splash do not act on the first screen.
		AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
		heldKey = 0;
		lastKey = 0;

		while (true)
		{
                    // A frame runs once GFX_PERIOD milliseconds have passed since GFX_TIMER;
                    // between frames the else branch only yields and collects now and then.
                    if (System.currentTimeMillis() - AMAZONS.instance.GFX_TIMER >= AMAZONS.instance.GFX_PERIOD)
                        {
                            // Number of update steps owed: 1 plus the whole extra periods elapsed.
                            // Example: with GFX_PERIOD 50 and 120 ms elapsed, 1 + 120 / 50 = 3
                            // steps run below, so the menus advance by elapsed time rather than by
                            // frame count.
                            AMAZONS.instance.GFX_SKIP_DRAW = (int)(1 + ((System.currentTimeMillis() - AMAZONS.instance.GFX_TIMER) / AMAZONS.instance.GFX_PERIOD));
                            // Input is handled once per frame from the single lastKey slot: down,
                            // up and select are tested in turn, and the name-entry block runs
                            // after them.
                            if (lastKey != 0)
                            {
                                    // МЕНЮ //-------------------------------------
                                    // Сверху вниз
                                    if (lastKey == Canvas.KEY_NUM8 || getGameAction(lastKey) == Canvas.DOWN)
                                    {
                                        // Down (key 8 or the DOWN game action) moves the selection
                                        // of the current screen's menu; screens without a menu
                                        // ignore it.
                                        switch (stateId) 
                                        {
                                                case STATE_ASK_MUSIC:
                                                        musicMenu.moveNext();
                                                        break;
                                                case STATE_MENU_MAIN:
                                                        mainMenu.moveNext();
                                                        break;
                                                case STATE_SETTINGS_GAME_SIZE:
                                                        planetSizeMenu.moveNext();
                                                        break;
                                                case STATE_SETTINGS_GAME_TIME:
                                                        dayTimeMenu.moveNext();
                                                        break;
                                                case STATE_SETTINGS_GAME_COMPLEXITY:
                                                        complexityMenu.moveNext();
                                                        break;
                                                case STATE_HELP:
                                                        helpMenu.moveNext();
                                                        break;
                                        }
                                    }
                                    // Снизу вверх
                                    if (lastKey == Canvas.KEY_NUM2 || getGameAction(lastKey) == Canvas.UP)
                                    {
                                        // Up (key 2 or the UP game action) moves the selection the
                                        // other way, on the same screens.
                                        switch (stateId)
                                        {
                                                case STATE_ASK_MUSIC:
                                                        musicMenu.movePrev();
                                                        break;
                                                case STATE_MENU_MAIN:
                                                        mainMenu.movePrev();
                                                        break;
                                                case STATE_SETTINGS_GAME_SIZE:
                                                        planetSizeMenu.movePrev();
                                                        break;
                                                case STATE_SETTINGS_GAME_TIME:
                                                        dayTimeMenu.movePrev();
                                                        break;
                                                case STATE_SETTINGS_GAME_COMPLEXITY:
                                                        complexityMenu.movePrev();
                                                        break;
                                                case STATE_HELP:
                                                        helpMenu.movePrev();
                                                        break;
                                        }
                                    }
                                    // Выбор пункта
                                    if (lastKey == Canvas.KEY_NUM5 || getGameAction(lastKey) == Canvas.FIRE)
                                    {
                                        // Select (key 5 or FIRE) acts on the current screen's
                                        // selected item. STATE_ENTER_A_NAME has no case here, so
                                        // key 5 reaches the name-entry block below and types a
                                        // letter.
                                        switch (stateId)
                                        {
                                                case STATE_ASK_MUSIC:
                                                    // The key that answers is not the name's first letter.
                                                    lastKey = 0;
                                                    // Both answers store musicOn, then go to name entry
                                                    // on the first start or to the main menu otherwise;
                                                    // only a yes starts the player, and only when sound
                                                    // is on.
                                                    switch (musicMenu.selected) {
                                                            case 0:
                                                                    AMAZONS.instance.musicOn = false;
                                                                    if (!AMAZONS.instance.firstStart)
                                                                    {
                                                                            stateId = STATE_MENU_MAIN;
                                                                    }
                                                                    else
                                                                    {
                                                                            stateId = STATE_ENTER_A_NAME;
                                                                    }
                                                                    break;
                                                            case 1:
                                                                    AMAZONS.instance.musicOn = true;
                                                                    if (AMAZONS.instance.soundOn)
                                                                    {
                                                                            try
                                                                            {
                                                                                musicPlayer.start();
                                                                            }
                                                                            catch (final Exception mple) {
                                                                                System.out.println("ERROR : MENUPLAY.run : music start");
                                                                            }
                                                                    }
                                                                    if (!AMAZONS.instance.firstStart)
                                                                    {
                                                                            stateId = STATE_MENU_MAIN;
                                                                    }
                                                                    else
                                                                    {
                                                                            stateId = STATE_ENTER_A_NAME;
                                                                    }
                                                                    break;
                                                    }
                                                    break;
                                            case STATE_MENU_MAIN:
                                                    // Index 0 resumes the existing game and index 6
                                                    // exits; both go through STATE_GAME and nextAction.
                                                    // Index 1 resets the first menu of the new-game
                                                    // chain and opens it.
                                                    switch (mainMenu.selected) {
                                                            case 0:
                                                                    stateId = STATE_GAME;
                                                                    nextAction = ACTION_CONTINUE;
                                                                    break;
                                                            case 1:
                                                                    planetSizeMenu.reset();
                                                                    stateId = STATE_SETTINGS_GAME_SIZE;
                                                                    break;
                                                            // Index 2 toggles sound. Music plays only when
                                                            // soundOn and musicOn are both true, so the player
                                                            // is started or stopped to fit the new pair, with
                                                            // failures ignored.
                                                            case 2:
                                                                    AMAZONS.instance.soundOn = !AMAZONS.instance.soundOn;
                                                                    if (AMAZONS.instance.soundOn && AMAZONS.instance.musicOn)
                                                                    {
                                                                            try
                                                                            {
                                                                                    musicPlayer.start();
                                                                            }
                                                                            catch (final Exception mple)
                                                                            {
                                                                            }
                                                                    }
                                                                    else
                                                                    {
                                                                            if (musicPlayer != null)
                                                                            {
                                                                                    try
                                                                                    {
                                                                                            musicPlayer.stop();
                                                                                    }
                                                                                    catch (final Exception mple) { }
                                                                            }
                                                                    }
                                                                    break;
                                                            // Help, records and authors screens; help's menu is
                                                            // reset before it is shown.
                                                            case 3:
                                                                    helpMenu.reset();
                                                                    stateId = STATE_HELP;
                                                                    break;
                                                            case 4:
                                                                    stateId = STATE_RECORDS;
                                                                    break;
                                                            case 5:
                                                                    stateId = STATE_ABOUT;
                                                                    break;									
                                                            case 6:
                                                                    stateId = STATE_GAME;
                                                                    nextAction = ACTION_EXIT;
                                                                    break;
                                                    }
                                                    break;
                                            // New-game chain, step one: the planet size is written
                                            // to AMAZONS.instance at once, and the day-time menu
                                            // is reset and shown. Cancel returns to the main menu.
                                            case STATE_SETTINGS_GAME_SIZE:
                                                    switch (planetSizeMenu.selected) {
                                                            case 0:
                                                                    AMAZONS.instance.bigEarth = true;
                                                                    stateId = STATE_SETTINGS_GAME_TIME;
                                                                    dayTimeMenu.reset();
                                                                    break;
                                                            case 1:
                                                                    AMAZONS.instance.bigEarth = false;
                                                                    stateId = STATE_SETTINGS_GAME_TIME;
                                                                    dayTimeMenu.reset();
                                                                    break;
                                                            case 2:
                                                                    stateId = STATE_MENU_MAIN;
                                                                    break;
                                                    }
                                                    break;
                                            // Step two does the same for dayTime. A cancel here or
                                            // at the next step keeps the choices already written,
                                            // since nothing undoes them.
                                            case STATE_SETTINGS_GAME_TIME:
                                                    switch (dayTimeMenu.selected) {
                                                            case 0:
                                                                    AMAZONS.instance.dayTime = true;
                                                                    stateId = STATE_SETTINGS_GAME_COMPLEXITY;
                                                                    complexityMenu.reset();
                                                                    break;
                                                            case 1:
                                                                    AMAZONS.instance.dayTime = false;
                                                                    stateId = STATE_SETTINGS_GAME_COMPLEXITY;
                                                                    complexityMenu.reset();
                                                                    break;
                                                            case 2:
                                                                    stateId = STATE_MENU_MAIN;
                                                                    break;
                                                    }
                                                    break;
                                            // Step three: a level is accepted only when
                                            // AMAZONS.instance.avalLevel unlocks it; a locked
                                            // choice leaves stateId unchanged while paint shows
                                            // its unlock hint. An accepted level sets level and
                                            // switches to STATE_GAME, whose repaint gives the
                                            // blank screen during the hand-over pause, then sets
                                            // ACTION_NEW_GAME.
                                            case STATE_SETTINGS_GAME_COMPLEXITY:
                                                    switch (complexityMenu.selected)
                                                    {
                                                            case 0:
                                                                    level = 0;
                                                                    stateId = STATE_GAME;
                                                                    repaint();
                                                                    nextAction = ACTION_NEW_GAME;
                                                                    break;
                                                            case 1:
                                                                    // Level 1 needs avalLevel of at least 1; level 2
                                                                    // below needs avalLevel to be exactly 2.
                                                                    if (AMAZONS.instance.avalLevel >= 1)
                                                                    {
                                                                            level = 1;
                                                                            stateId = STATE_GAME;
                                                                            repaint();
                                                                            nextAction = ACTION_NEW_GAME;
                                                                    }
                                                                    break;
                                                            case 2:
                                                                    if (AMAZONS.instance.avalLevel == 2)
                                                                    {
                                                                            level = 2;
                                                                            stateId = STATE_GAME;
                                                                            repaint();
                                                                            nextAction = ACTION_NEW_GAME;
                                                                    }
                                                                    break;	
                                                            case 3:
                                                                    stateId = STATE_MENU_MAIN;
                                                                    break;
                                                    }
                                                    break;
                                            // Screens without a menu leave on select: help,
                                            // records and credits return to the main menu, while
                                            // the authors image leads to the credits text first.
                                            case STATE_HELP:
                                                    stateId = STATE_MENU_MAIN;
                                                    break;
                                            case STATE_RECORDS:
                                                    stateId = STATE_MENU_MAIN;
                                                    break;
                                            case STATE_ABOUT:
                                                    stateId = STATE_CREDITS;
                                                    break;
                                            case STATE_CREDITS:
                                                    stateId = STATE_MENU_MAIN;
                                                    break;
                                        }
                                    }
                                    // ВВОД ИМЕНИ ИГРОКА
                                    if (stateId == STATE_ENTER_A_NAME)
                                    {
                                        // Name entry: the right soft key or # finishes, the left
                                        // soft key or * deletes, and any other key is tried as a
                                        // multi-tap digit.
                                        if (lastKey == AMAZONS.instance.RightSoftKey || lastKey == Canvas.KEY_POUND)
                                        {
                                            // Finishing needs at least four committed characters.
                                            // A pending letter does not count, so the player may
                                            // have to wait a second for it to commit. On success
                                            // the name is stored, firstStart is cleared so the
                                            // music answer no longer leads here, and the main menu
                                            // opens.
                                            if (nameInput.length() > 3)
                                            {
                                                AMAZONS.instance.userName = nameInput;
                                                AMAZONS.instance.firstStart = false;
                                                nameInput = "";
                                                stateId = STATE_MENU_MAIN;
                                            }
                                        }
                                        else
                                        {
                                            if (lastKey == AMAZONS.instance.LeftSoftKey || lastKey == Canvas.KEY_STAR)
                                            {
                                                // Deleting drops the pending letter as well as the
                                                // last committed character; with nothing committed
                                                // the name stays empty and pendingChar is left as it
                                                // is.
                                                if (nameInput.length() > 0)
                                                {
                                                    pendingChar = "";
                                                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                                                }
                                                else
                                                {
                                                    nameInput = "";
                                                }
                                            }
                                            else
                                            {
                                                // New letters are taken only while fewer than nine
                                                // characters are committed. The check ignores
                                                // pendingChar, so a pending letter can still be
                                                // committed after the limit is reached.
                                                if (nameInput.length() + 1 < 10)
                                                {

                                                    // Maps the key codes of the digit keys, which are
                                                    // the character codes of '1' to '9' and '0', to a
                                                    // row of keypadLetters; any other key maps to none.
                                                    digitPressed = 0;
                                                    if (lastKey == Canvas.KEY_NUM1)digitPressed = 1;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM2)digitPressed = 2;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM3)digitPressed = 3;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM4)digitPressed = 4;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM5)digitPressed = 5;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM6)digitPressed = 6;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM7)digitPressed = 7;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM8)digitPressed = 8;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM9)digitPressed = 9;
                                                         else
                                                    if (lastKey == Canvas.KEY_NUM0)digitPressed = 10;

                                                    // Three cases follow: the first digit ever pressed,
                                                    // the same digit again, and a different digit.
                                                    // Example: 2 then 3 in quick succession shows А
                                                    // pending, then commits А and shows Д pending.
                                                    if (digitPressed > 0)
                                                    {
                                                        if (lastDigit == 0)
                                                        {
                                                        letterIndex = 0;
                                                        pendingChar = keypadLetters[digitPressed][letterIndex];
                                                        lastKeyTime = System.currentTimeMillis();
                                                        }

                                                        else if (lastDigit == digitPressed)
                                                        {
                                                            // A repeat within a second moves to the next letter
                                                            // of the row, wrapping at its end; a slower repeat
                                                            // starts the row over at its first letter.
                                                            if (System.currentTimeMillis() - lastKeyTime < 1000)
                                                            {
                                                                letterIndex++;
                                                                if (letterIndex == keypadLetters[digitPressed].length)
                                                                {
                                                                    letterIndex = 0;
                                                                }
                                                                pendingChar = keypadLetters[digitPressed][letterIndex];
                                                                lastKeyTime = System.currentTimeMillis();
                                                            }
                                                            else
                                                            {
                                                                letterIndex = 0;
                                                                pendingChar = keypadLetters[digitPressed][letterIndex];
                                                                lastKeyTime = System.currentTimeMillis();
                                                            }
                                                        }

                                                        else
                                                        {
                                                            // A different digit commits the pending letter and
                                                            // starts that digit's row at its first letter.
                                                            nameInput += pendingChar;
                                                            letterIndex = 0;
                                                            pendingChar = keypadLetters[digitPressed][letterIndex];
                                                            lastKeyTime = System.currentTimeMillis();
                                                        }

                                                        // Kept so the next press can tell a repeat from a
                                                        // new digit.
                                                        lastDigit = digitPressed;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Обнуление ввода.
                                    lastKey = 0;
                            }
                            // On every name-entry frame, a second with no digit press commits the
                            // pending letter; once pendingChar is empty the append adds nothing,
                            // so repeating it changes nothing.
                            if (stateId == STATE_ENTER_A_NAME)
                            {
                                if (System.currentTimeMillis() - lastKeyTime > 1000)
                                {
                                    nameInput += pendingChar;
                                    pendingChar = "";
                                }
                            }
                            // A pending hand-over ends the loop: after a one-second pause the
                            // menu's resources are released and collected before the game or the
                            // exit takes over, and run returns so this thread ends.
                            if (nextAction != ACTION_NONE)
                            {
                                pause(1000);
                                releaseResources();
                                System.gc();
                                pause(100);
                                switch(nextAction)
                                {
                                    case ACTION_NEW_GAME:
                                            // A new game drops any game in progress first;
                                            // continuing keeps it. The game thread records the
                                            // score and lets go of the canvas on its way out, so
                                            // the menu waits for it here and before the save.
                                            if (AMAZONS.instance.gameCanvas != null)
                                            {
                                                    AMAZONS.instance.gameCanvas.requestExit();
                                                    try { AMAZONS.instance.gameCanvas.gameThread.join(); } catch (final Exception e) { }
                                                    AMAZONS.instance.gameCanvas = null;
                                            }
                                            AMAZONS.instance.startGame(level);
                                            return;
                                    // Continuing keeps AMAZONS.instance.gameCanvas and calls
                                    // startGame with the current level field.
                                    case ACTION_CONTINUE:
                                            AMAZONS.instance.startGame(level);
                                            return;
                                    // Exit stops any running game the same way a new game does,
                                    // then saves and calls notifyDestroyed.
                                    case ACTION_EXIT:
                                            if (AMAZONS.instance.gameCanvas != null)
                                            {
                                                    AMAZONS.instance.gameCanvas.requestExit();
                                                    try { AMAZONS.instance.gameCanvas.gameThread.join(); } catch (final Exception e) { }
                                                    AMAZONS.instance.gameCanvas = null;
                                            }
                                            AMAZONS.instance.Save();
                                            AMAZONS.instance.notifyDestroyed();
                                            return;
                                } 
                                // Reached only when nextAction holds a value that none of the
                                // cases match.
                                return;
                            }

                            // Per-frame updates, repeated GFX_SKIP_DRAW times to make up for late
                            // frames.
                            for (int step = 0; step < AMAZONS.instance.GFX_SKIP_DRAW; step++)
                            {
                                    switch (stateId)
                                    {
                                            case STATE_ASK_MUSIC:
                                                    musicMenu.update();
                                                    break;
                                            case STATE_MENU_MAIN:
                                                    mainMenu.update();
                                                    break;
                                            case STATE_SETTINGS_GAME_SIZE:
                                                    planetSizeMenu.update();
                                                    break;
                                            case STATE_SETTINGS_GAME_TIME:
                                                    dayTimeMenu.update();
                                                    break;
                                            case STATE_SETTINGS_GAME_COMPLEXITY:
                                                    complexityMenu.update();
                                                    break;
                                            // Help has no timed update; instead a held up or down
                                            // key moves it one step per update, so holding keeps
                                            // it moving, by more steps when frames run late.
                                            case STATE_HELP:
                                                    // ПОМОЩЬ
                                                    if (heldKey != 0)
                                                    {
                                                        // Сверху вниз
                                                        if (heldKey == Canvas.KEY_NUM8 || getGameAction(heldKey) == Canvas.DOWN)
                                                        {
                                                            helpMenu.moveNext();
                                                        }

                                                        else
                                                        {
                                                            // Снизу вверх
                                                            if (heldKey == Canvas.KEY_NUM2 || getGameAction(heldKey) == Canvas.UP)
                                                            {
                                                                helpMenu.movePrev();
                                                            }
                                                        }
                                                    }
                                                    break;
                                    }
                            }

                            // The next period is measured from the end of this frame's work, not
                            // from its start.
                            AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
                            // ОБЪЕКТЫ
                            repaint();
                        }
                    	else
			{
                            // Idle branch: a garbage collection at most every 15 seconds, then a
                            // yield so other threads, the painting UI thread among them, can run
                            // while this loop waits.
                            if (System.currentTimeMillis() - lastGcTime > 15000)
                            {
                                // Сборщик мусора каждые 15 секунд.
                                System.gc();
                                lastGcTime = System.currentTimeMillis();
                            }
                            Thread.yield();
			}
		}
                    
	}
 

	
	// КОНЕЧНЫЙ ОБЪЕКТ: Выполняет визуализацию, используя средыства ресурсов J2ME.
	public final void paint(final Graphics g)
	{
		// Paints the current screen: the whole screen is cleared to black, then drawing moves into
		// the centred area and is clipped to it, so every case below uses area coordinates.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.translate(offsetX, offsetY);
		g.setClip(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);

		switch (stateId)
		{
			// Credits text: a title at the top, then three headings at 2/5, 3/5 and 4/5 of the
			// area's height, each with its name one font height lower.
			case STATE_CREDITS:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "АВТОРЫ", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				AMAZONS.instance.font.drawAligned(g, "РАЗРАБОТЧИК", AMAZONS.instance.GFX_WIDTH / 2, 2 * AMAZONS.instance.GFX_HEIGHT / 5, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "ИВАНОВ ПЁТР", AMAZONS.instance.GFX_WIDTH / 2, 2 * AMAZONS.instance.GFX_HEIGHT / 5 + AMAZONS.instance.font.height, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "ГЕЙМДИЗАЙН", AMAZONS.instance.GFX_WIDTH / 2, 3 * AMAZONS.instance.GFX_HEIGHT / 5, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "СИДОРОВ ОЛЕГ", AMAZONS.instance.GFX_WIDTH / 2, 3 * AMAZONS.instance.GFX_HEIGHT / 5 + AMAZONS.instance.font.height, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "ГРАФИКА", AMAZONS.instance.GFX_WIDTH / 2, 4 * AMAZONS.instance.GFX_HEIGHT / 5, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "СИДОРОВ ОЛЕГ", AMAZONS.instance.GFX_WIDTH / 2, 4 * AMAZONS.instance.GFX_HEIGHT / 5 + AMAZONS.instance.font.height, Graphics.BOTTOM | Graphics.TOP);
				break;

			// Authors screen: the title plus the about image centred in the area; select leads on
			// to the credits text.
			case STATE_ABOUT:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "АВТОРЫ", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(aboutImage, AMAZONS.instance.GFX_WIDTH / 2, AMAZONS.instance.GFX_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
				break;

			// Records: only slots with a score above 0 are drawn, and each slot keeps its own row,
			// so an empty slot leaves a gap.
			case STATE_RECORDS:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "РЕКОРДЫ", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < AMAZONS.instance.recordValue.length; i++) {
					if (AMAZONS.instance.recordValue[i] > 0) {
						// Row i sits at (i + 2) / 9 of the height, with the name at the left and
						// the score at the right. Example: with GFX_HEIGHT 180, slot 0 is at y 40
						// and slot 1 at y 60.
						AMAZONS.instance.font.drawAligned(g, AMAZONS.instance.recordName[i], 10, (i + 2) * AMAZONS.instance.GFX_HEIGHT / 9, Graphics.BOTTOM | Graphics.LEFT);
						AMAZONS.instance.font.drawAligned(g, "" + AMAZONS.instance.recordValue[i], AMAZONS.instance.GFX_WIDTH - 10, (i + 2) * AMAZONS.instance.GFX_HEIGHT / 9, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
				break;

			// Help draws only the background and helpMenu.
			case STATE_HELP:
				g.drawImage(backgroundImage, 0, 0, 0);
				helpMenu.paint(g);
				break;
			
			// The settings screens share one layout: background, title, menu, then the menu icon.
			case STATE_SETTINGS_GAME_SIZE:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "РАЗМЕР ПЛАНЕТЫ", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				planetSizeMenu.paint(g);
				// The icon's right edge sits at the area's right edge, and its centre is
				// GFX_HEIGHT minus the menu's total item height plus one font height per selected
				// index. Example: GFX_HEIGHT 208, font height 12, three items, selected 1: 208 -
				// 36 + 12 = 184.
				g.drawImage(menuIcon, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT - (planetSizeMenu.items.length * AMAZONS.instance.font.height) + (planetSizeMenu.selected * AMAZONS.instance.font.height), Graphics.RIGHT | Graphics.VCENTER);
				break;

			case STATE_SETTINGS_GAME_TIME:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "ВРЕМЯ СУТОК", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				dayTimeMenu.paint(g);
				g.drawImage(menuIcon, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT - (dayTimeMenu.items.length * AMAZONS.instance.font.height) + (dayTimeMenu.selected * AMAZONS.instance.font.height), Graphics.RIGHT | Graphics.VCENTER);
				break;

			case STATE_SETTINGS_GAME_COMPLEXITY:		
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "СЛОЖНОСТЬ", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				complexityMenu.paint(g);
				g.drawImage(menuIcon, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT - (complexityMenu.items.length * AMAZONS.instance.font.height) + (complexityMenu.selected * AMAZONS.instance.font.height), Graphics.RIGHT | Graphics.VCENTER);
				// For avalLevel values 0 to 2, the unlock hint appears under the same conditions
				// that make run refuse the choice: level 1 while avalLevel is 0, level 2 while it
				// is at most 1.
				if(complexityMenu.selected == 1 && AMAZONS.instance.avalLevel == 0) // Средняя
					AMAZONS.instance.font.drawWrapped(g, "ЧТОБЫ ОТКРЫЛАСЬ ЭТА СЛОЖНОСТЬ ПРОДЕРЖИТЕСЬ 10000 ЛЕТ", 5, AMAZONS.instance.font.height * 2, AMAZONS.instance.GFX_WIDTH-5, 0, 0);
				if(complexityMenu.selected == 2 && AMAZONS.instance.avalLevel <= 1) // ад
					AMAZONS.instance.font.drawWrapped(g, "ЧТОБЫ ОТКРЫЛАСЬ ЭТА СЛОЖНОСТЬ ПРОДЕРЖИТЕСЬ 40000 ЛЕТ", 5, AMAZONS.instance.font.height * 2, AMAZONS.instance.GFX_WIDTH-5, 0, 0);
				break;

			// Music question, drawn in the same layout as the settings screens.
			case STATE_ASK_MUSIC:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "ВКЛЮЧИТЬ МУЗЫКУ?", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				musicMenu.paint(g);
				g.drawImage(menuIcon, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT - (musicMenu.items.length * AMAZONS.instance.font.height) + (musicMenu.selected * AMAZONS.instance.font.height), Graphics.RIGHT | Graphics.VCENTER);
				break;

			case STATE_MENU_MAIN:
				g.drawImage(backgroundImage, 0, 0, 0);
				// The sound item's label is rewritten from soundOn on every paint, so a toggle in
				// run shows on the next frame.
				if(AMAZONS.instance.soundOn)
					mainMenu.setItem(2, "ЗВУК: ВКЛ.");
				else
					mainMenu.setItem(2, "ЗВУК: ВЫКЛ.");
				mainMenu.paint(g);
				g.drawImage(menuIcon, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT - (mainMenu.items.length * AMAZONS.instance.font.height) + (mainMenu.selected * AMAZONS.instance.font.height), Graphics.RIGHT | Graphics.VCENTER);
				break;
			
			// Name entry shows the committed name followed by the pending letter, with the delete
			// label at the bottom left.
			case STATE_ENTER_A_NAME:
				g.drawImage(backgroundImage, 0, 0, 0);
				AMAZONS.instance.font.drawAligned(g, "ВАШЕ ИМЯ:", AMAZONS.instance.GFX_WIDTH / 2, 10, Graphics.TOP | Graphics.HCENTER);
				AMAZONS.instance.font.drawAligned(g, "(МИНИМУМ 4 СИМВ.)", AMAZONS.instance.GFX_WIDTH / 2, 20 + AMAZONS.instance.font.height + 5, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, nameInput + pendingChar, AMAZONS.instance.GFX_WIDTH / 2, AMAZONS.instance.GFX_HEIGHT / 2, Graphics.BOTTOM | Graphics.TOP);
				AMAZONS.instance.font.drawAligned(g, "СТЕРЕТЬ", 2, AMAZONS.instance.GFX_HEIGHT - 2, Graphics.VCENTER | Graphics.LEFT);
				// The done label appears only once more than three characters are committed, the
				// same check run applies before it accepts the name.
				if(nameInput.length() > 3)
					AMAZONS.instance.font.drawAligned(g, "ГОТОВО", AMAZONS.instance.GFX_WIDTH - 2, AMAZONS.instance.GFX_HEIGHT - 2, Graphics.VCENTER | Graphics.RIGHT);
				break;

				// Studio splash: the area is cleared to black again before the logo is centred on
				// it.
				case STATE_SPLASH_STUDIO:
						g.setColor(0);
						g.fillRect(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
						g.drawImage(studioLogoImage, AMAZONS.instance.GFX_WIDTH / 2, AMAZONS.instance.GFX_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
						break;

				// Product splash: the image is drawn from the area's top-left corner.
				case STATE_SPLASH_PRODUCT:
						g.drawImage(productImage, 0, 0, 0);
						break;
			}
	}
}
