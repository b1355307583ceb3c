/*
 * Drives the menu canvas of a freshly started MIDlet with keys through Host: the splash and music
 * question, typing a name by multi-tap, the main menu, the new-game settings, help, records, about
 * and credits, and going between the menu and a running game. It checks MenuPlay's stateId, its
 * widgets and the AMAZONS fields they change. One test runs with the file record store and
 * restarts, to see that settings and a score survive exit. Two tests call the record and save
 * methods of AMAZONS directly rather than through keys.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/** The menu, the name, records and saved settings, and going between the menu and a game. */
public class MenuTest {

	/**
	 * Stops any menu or game thread after each test, failing or not, so the next Host.start runs
	 * alone.
	 */
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void theSplashScreensLeadToTheMusicQuestionAndItsAnswerIsKept() throws Exception {
		// Host.start returns once the music question is showing.
		AMAZONS app = Host.start();
		// Both splash pictures were shown and dropped, and the splash does not come again.
		assertNull(app.menuCanvas.studioLogoImage);
		// Both splash images are null again once the question shows, and showLogo is false.
		assertNull(app.menuCanvas.productImage);
		assertFalse(app.showLogo);
		// 5 takes the selected first item, which answers no.
		Host.press(Host.FIVE);
		assertFalse(app.musicOn);
		assertEquals(MenuPlay.STATE_ENTER_A_NAME, app.menuCanvas.stateId);
		// The string is empty only if both nameInput and pendingChar are empty, so the 5 that
		// answered must not also type key 5's letter.
		assertEquals("the answer types no letter", "", app.menuCanvas.nameInput + app.menuCanvas.pendingChar);
		// Stopped here so that a second start can run in the same test.
		Host.stop();

		AMAZONS next = Host.start();
		// Set to false first, so a true after the answer can only come from choosing yes.
		next.musicOn = false;
		// Down moves to the second item, yes, and 5 takes it.
		Host.press(Host.DOWN, Host.FIVE);
		assertTrue(next.musicOn);
	}

	@Test
	public void theNameIsTypedByMultiTapAndNeedsFourLetters() throws Exception {
		AMAZONS app = Host.start();
		MenuPlay menu = app.menuCanvas;
		Host.press(Host.FIVE);
		// keypadLetters is indexed by digit, then by the number of quick presses, so keys[2][1] is
		// key 2's second letter.
		String[][] keys = menu.keypadLetters;

		// A second quick press of a key takes its next letter; another key commits it.
		Host.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
		// nameInput holds committed letters only; the letter not yet committed waits in
		// pendingChar.
		assertEquals(keys[2][1], menu.nameInput);
		assertEquals(keys[3][0], menu.pendingChar);
		// A key that is no digit, here the joystick's up, types nothing.
		Host.press(-1);
		assertEquals(keys[2][1], menu.nameInput);
		assertEquals(keys[3][0], menu.pendingChar);
		// The left soft key and * delete the last letter.
		Host.press(Host.SOFT_LEFT);
		// nameInput held one letter, so one delete leaves it empty; pendingChar is not checked.
		assertEquals("", menu.nameInput);

		// A letter is committed a second after its key; three letters are refused.
		Host.press(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4);
		// The wait covers the one-second delay before the last pending letter is committed.
		Host.waitFor("the third letter", () -> menu.nameInput.length() == 3);
		// Three letters are too few, so # leaves the menu in name entry and it is still a first
		// start.
		Host.press(Canvas.KEY_POUND);
		assertEquals(MenuPlay.STATE_ENTER_A_NAME, menu.stateId);
		assertTrue(app.firstStart);

		Host.press(Host.FIVE);
		Host.waitFor("the fourth letter", () -> menu.nameInput.length() == 4);
		// Star removes the fourth letter, leaving the first letters of keys 2, 3 and 4.
		Host.press(Canvas.KEY_STAR);
		assertEquals(keys[2][0] + keys[3][0] + keys[4][0], menu.nameInput);
		Host.press(Host.FIVE);
		Host.waitFor("the fourth letter", () -> menu.nameInput.length() == 4);
		// The right soft key accepts four letters as # does: the name is stored and firstStart
		// becomes false.
		Host.press(Host.SOFT_RIGHT);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);
		assertEquals(keys[2][0] + keys[3][0] + keys[4][0] + keys[5][0], app.userName);
		assertFalse(app.firstStart);
	}

	@Test
	public void theMainMenuWrapsSkipsContinueAndTogglesSound() throws Exception {
		MenuPlay menu = Host.startToMenu();
		MenuWidget main = menu.mainMenu;
		// With no game to go back to, item 0 is a blank continue, and the selection starts on item
		// 1.
		assertEquals("", main.items[0]);
		assertEquals(1, main.selected);
		Host.press(Host.UP);
		// Up from item 1 goes past blank item 0 to the last item, 6.
		assertEquals("wraps past the blank continue", 6, main.selected);
		Host.press(Host.DOWN);
		assertEquals(1, main.selected);

		Host.press(Host.DOWN);
		// The label of item 2 is kept so the two toggles can be compared with it.
		String soundOn = main.items[2];
		Host.press(Host.FIVE);
		assertFalse(AMAZONS.instance.soundOn);
		// The label is rewritten after the loop has taken the key, so the test waits for it.
		Host.waitFor("the new label", () -> !main.items[2].equals(soundOn));
		Host.press(Host.FIVE);
		assertTrue(AMAZONS.instance.soundOn);
		Host.waitFor("the first label", () -> main.items[2].equals(soundOn));
	}

	@Test
	public void newGameSettingsCancelAndLockedLevelsDoNotStart() throws Exception {
		MenuPlay menu = Host.startToMenu();
		// Item 1, new game, opens the planet size choice; item 2 there goes back.
		Host.pick(menu, 1);
		assertEquals(MenuPlay.STATE_SETTINGS_GAME_SIZE, menu.stateId);
		Host.pick(menu, 2);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);

		Host.pick(menu, 1);
		// Size 0 leads on to the time of day, whose item 2 also goes back.
		Host.pick(menu, 0);
		assertEquals(MenuPlay.STATE_SETTINGS_GAME_TIME, menu.stateId);
		Host.pick(menu, 2);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);

		Host.pick(menu, 1);
		Host.pick(menu, 0);
		Host.pick(menu, 0);
		assertEquals(MenuPlay.STATE_SETTINGS_GAME_COMPLEXITY, menu.stateId);
		// Items 1 and 2 on a first start are locked, so choosing them neither moves on nor sets an
		// action.
		Host.pick(menu, 1);
		Host.pick(menu, 2);
		assertEquals("medium and hell are locked", MenuPlay.STATE_SETTINGS_GAME_COMPLEXITY, menu.stateId);
		assertEquals(MenuPlay.ACTION_NONE, menu.nextAction);
		// Item 3 goes back to the main menu without starting a game.
		Host.pick(menu, 3);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);
		assertNull(AMAZONS.instance.gameCanvas);
	}

	@Test
	public void helpScrollsWhileAKeyIsHeldAndRecordsAboutAndCreditsGoBack() throws Exception {
		MenuPlay menu = Host.startToMenu();
		Host.pick(menu, 3);
		assertEquals(MenuPlay.STATE_HELP, menu.stateId);
		menu.keyPressed(Host.DOWN);
		// Held down keeps scrolling, so an offset above 5 shows more than one step was taken.
		Host.waitFor("held scrolling", () -> menu.helpMenu.scrollOffset > 5);
		menu.keyReleased(Host.DOWN);
		int offset = menu.helpMenu.scrollOffset;
		Host.press(Host.UP);
		// One up press scrolls back 5.
		assertEquals(offset - 5, menu.helpMenu.scrollOffset);
		Host.press(Host.FIVE);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);

		// Records, about and credits each leave on 5; about leads to credits, and credits back to
		// the main menu.
		Host.pick(menu, 4);
		assertEquals(MenuPlay.STATE_RECORDS, menu.stateId);
		Host.press(Host.FIVE);
		Host.pick(menu, 5);
		assertEquals(MenuPlay.STATE_ABOUT, menu.stateId);
		Host.press(Host.FIVE);
		assertEquals(MenuPlay.STATE_CREDITS, menu.stateId);
		Host.press(Host.FIVE);
		assertEquals(MenuPlay.STATE_MENU_MAIN, menu.stateId);
	}

	@Test
	public void theMenuPausesAGameAndContinueResumesIt() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(false, true, 0);
		MenuWidget main = Host.openMenu(game).mainMenu;
		assertTrue(game.paused);
		// With a paused game, continue is no longer skipped and is the item selected.
		assertEquals(-1, main.skipIndex);
		assertEquals(0, main.selected);
		Host.press(Host.FIVE);
		// Resuming drops the menu canvas, so menuCanvas becomes null.
		Host.waitFor("the game again", () -> AMAZONS.instance.menuCanvas == null && !game.paused);
		assertSame(game, AMAZONS.instance.gameCanvas);
		assertSame(game, Display.getDisplay(AMAZONS.instance).getCurrent());
	}

	@Test
	public void aNewGameStartedFromThePausedOneCanBeContinued() throws Exception {
		Host.startToMenu();
		BoardView first = Host.newGame(false, true, 0);
		Host.openMenu(first);
		BoardView second = Host.newGame(false, true, 0);
		assertNotSame(first, second);
		// Starting a new game ends the paused game's thread.
		assertFalse(first.gameThread.isAlive());
		Host.openMenu(second);
		assertEquals("continue is offered", 0, AMAZONS.instance.menuCanvas.mainMenu.selected);
		Host.press(Host.FIVE);
		Host.waitFor("the second game again", () -> AMAZONS.instance.menuCanvas == null && !second.paused);
		assertSame(second, AMAZONS.instance.gameCanvas);
	}

	@Test
	public void exitSavesTheSettingsAndTheScoreAndTheNextStartReadsThem() throws Exception {
		// Removes the emulator's stored data in the user's home, so this run is a first start with
		// the file record store.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		AMAZONS app = Host.start("--rms", "file");
		assertTrue(app.firstStart);
		Host.startToMenuFrom(app);
		String name = app.userName;
		MenuPlay menu = app.menuCanvas;
		// Item 2 turns sound off, which the save must keep.
		Host.pick(menu, 2);
		assertFalse(app.soundOn);
		BoardView game = Host.newGame(true, true, 0);
		// As if the game had been played this long.
		game.score = 77700;
		MenuPlay pausedMenu = Host.openMenu(game);
		// Item 6 exits, which writes the settings and the score; both threads are joined before
		// the restart.
		Host.pick(pausedMenu, 6);
		pausedMenu.menuThread.join(30000);
		// The next start is a new process: nothing of this one may reach it but the record store.
		game.gameThread.join(30000);

		AMAZONS next = Host.start("--rms", "file");
		assertFalse(next.firstStart);
		assertEquals(name, next.userName);
		assertFalse(next.soundOn);
		// 77700 comes back as the best score and sorts into slot 3 of the table.
		assertEquals(77700, next.bestScore);
		assertEquals(77700, next.recordValue[3]);
		assertEquals(name, next.recordName[3]);
		// The 5 answers the music question, and with a stored name the main menu follows.
		Host.press(Host.FIVE);
		assertEquals("no name is asked", MenuPlay.STATE_MENU_MAIN, next.menuCanvas.stateId);
	}

	@Test
	public void recordsStayInOrderWithOneEntryPerNameAndScore() throws Exception {
		AMAZONS app = Host.start();
		// A copy of the table, so each later entry's shift can be checked against the old values.
		long[] values = app.recordValue.clone();
		app.userName = "A";
		app.addInRecord(0);
		assertArrayEquals("a score that beats no entry is dropped", values, app.recordValue);

		// 90000 sorts into slot 2, so the old entries from slot 2 down move one place; old slot 5
		// lands in slot 6, the last.
		app.addInRecord(90000);
		assertEquals(90000, app.recordValue[2]);
		assertEquals("A", app.recordName[2]);
		assertEquals(values[2], app.recordValue[3]);
		assertEquals(values[5], app.recordValue[6]);
		assertEquals(90000, app.bestScore);

		// The same name and score is stored only once, so slot 3 still holds the old slot 2 value.
		app.addInRecord(90000);
		assertEquals("the same name and score once", values[2], app.recordValue[3]);
		app.userName = "B";
		// Another name with an equal score goes below the entry already there.
		app.addInRecord(90000);
		assertEquals("A", app.recordName[2]);
		assertEquals("B", app.recordName[3]);
		assertEquals(90000, app.recordValue[3]);

		// A score above every entry takes slot 0 and becomes the best score.
		app.addInRecord(200000);
		assertEquals(200000, app.recordValue[0]);
		assertEquals(200000, app.bestScore);
	}

	@Test
	public void theSettingsRecordReadsBackFieldForField() throws Exception {
		AMAZONS app = Host.start();
		app.userName = "NAME";
		app.soundOn = false;
		app.bestScore = 123456;
		app.avalLevel = 2;
		app.recordName[6] = "LAST";
		app.recordValue[6] = 1500;
		// Sets a field of each kind before saving: text, flag, number, level and the last record
		// entry.
		app.Save();
		// A second save overwrites the first record.
		app.bestScore = 654321;
		app.Save();

		// Resets the table and changes the flags, so each value after Load can only come from the
		// saved record.
		app.setDefaultRecord();
		app.soundOn = true;
		app.avalLevel = 0;
		assertTrue(app.Load());
		assertEquals("NAME", app.userName);
		assertFalse(app.soundOn);
		assertEquals(654321, app.bestScore);
		assertEquals(2, app.avalLevel);
		assertEquals("LAST", app.recordName[6]);
		assertEquals(1500, app.recordValue[6]);
		assertEquals(132000, app.recordValue[0]);
	}

	/**
	 * Deletes a file or a whole directory tree; listFiles gives null for a plain file or a missing
	 * path, which ends the recursion.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}
}
