import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with the system class loader, so that
 * AMAZONS.instance and its canvases are the test's own objects, and presses keys on them as the
 * host does.
 */
final class Host {

	static final int FIVE = Canvas.KEY_NUM5;
	static final int UP = Canvas.KEY_NUM2;
	static final int DOWN = Canvas.KEY_NUM8;
	static final int LEFT = Canvas.KEY_NUM4;
	static final int RIGHT = Canvas.KEY_NUM6;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private Host() {}

	/** Starts the MIDlet and waits for the music question. */
	static AMAZONS start(String... options) throws Exception {
		// Two more slots: the class-loader flag first and the MIDlet class name last.
		String[] args = new String[options.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(options, 0, args, 1, options.length);
		args[args.length - 1] = "AMAZONS";
		// Cleared first so that waitFor cannot see the previous test's MIDlet.
		AMAZONS.instance = null;
		Headless.main(args);
		waitFor("the music question", () -> AMAZONS.instance != null && AMAZONS.instance.menuCanvas != null
				&& AMAZONS.instance.menuCanvas.stateId == MenuPlay.STATE_ASK_MUSIC);
		// Right after it shows the question the menu drops the keys pressed so far.
		Thread.sleep(100);
		return AMAZONS.instance;
	}

	/** Starts the MIDlet, answers no to music and, on a first start, enters a name of four letters. */
	static MenuPlay startToMenu() throws Exception {
		return startToMenuFrom(start());
	}

	static MenuPlay startToMenuFrom(AMAZONS app) throws Exception {
		press(FIVE);
		// firstStart holds only when no name has been saved; keys 2, 3, 4 and 5 each type one
		// letter.
		if (app.firstStart) {
			waitFor("the name entry", () -> app.menuCanvas.stateId == MenuPlay.STATE_ENTER_A_NAME);
			press(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, FIVE);
			// The last letter commits only after a delay, so # would otherwise see three letters.
			waitFor("the last letter", () -> app.menuCanvas.nameInput.length() == 4);
			press(Canvas.KEY_POUND);
		}
		waitFor("the main menu", () -> app.menuCanvas.stateId == MenuPlay.STATE_MENU_MAIN);
		return app.menuCanvas;
	}

	/** From the main menu with no game running: new game, planet size, time of day, difficulty. */
	static BoardView newGame(boolean big, boolean day, int level) throws Exception {
		MenuPlay menu = AMAZONS.instance.menuCanvas;
		// Kept so that the wait below needs a new canvas, not the paused game.
		BoardView paused = AMAZONS.instance.gameCanvas;
		pick(menu, 1);
		pick(menu, big ? 0 : 1);
		pick(menu, day ? 0 : 1);
		pick(menu, level);
		waitFor("the loaded game", () -> AMAZONS.instance.gameCanvas != null && AMAZONS.instance.gameCanvas != paused
				&& AMAZONS.instance.gameCanvas.loadProgress == 100
				&& AMAZONS.instance.gameCanvas.texts != null);
		BoardView game = AMAZONS.instance.gameCanvas;
		// A 5 that comes before run's key reset is dropped: press again until play begins.
		while (true) {
			waitFor("the board to take key 5", () -> game.keyCode == 0);
			// Phase 2 means play has begun.
			if (game.phase == 2)
				return game;
			game.keyPressed(FIVE);
			game.keyReleased(FIVE);
			Thread.sleep(50);
		}
	}

	/** Moves the menu on screen to item index with the down key, then presses 5. */
	static void pick(MenuPlay menu, int index) throws Exception {
		MenuWidget widget = current(menu);
		// DOWN wraps around the menu, so any index the widget can select is reached.
		while (widget.selected != index)
			press(DOWN);
		press(FIVE);
	}

	static MenuWidget current(MenuPlay menu) {
		switch (menu.stateId) {
		case MenuPlay.STATE_ASK_MUSIC:
			return menu.musicMenu;
		case MenuPlay.STATE_SETTINGS_GAME_SIZE:
			return menu.planetSizeMenu;
		case MenuPlay.STATE_SETTINGS_GAME_TIME:
			return menu.dayTimeMenu;
		case MenuPlay.STATE_SETTINGS_GAME_COMPLEXITY:
			return menu.complexityMenu;
		// Every other state is read as the main menu.
		default:
			return menu.mainMenu;
		}
	}

	/** Presses and releases each key on the menu, waiting until its loop has taken it. */
	static void press(int... keys) throws Exception {
		MenuPlay menu = AMAZONS.instance.menuCanvas;
		for (int key : keys) {
			menu.keyPressed(key);
			menu.keyReleased(key);
			// The loop sets lastKey back to 0 when it takes a key.
			waitFor("the menu to take key " + key, () -> menu.lastKey == 0);
			// The same pass of the loop then acts on the key.
			Thread.sleep(40);
		}
	}

	/** Presses and releases each key on the board, waiting until its loop has taken it. */
	static void press(BoardView game, int... keys) throws Exception {
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
			waitFor("the board to take key " + key, () -> game.keyCode == 0);
			// The same pass of the loop then acts on the key.
			Thread.sleep(80);
		}
	}

	/** Walks the cursor with the keys: to the start row, along it to col, then to row. */
	static void cursorTo(BoardView game, int col, int row) throws Exception {
		// Columns are changed only on this row: row 4 on a 10-row board, row 2 on a 6-row one.
		int startRow = game.boardRows / 2 - 1;
		while (game.cursorRow != startRow)
			press(game, game.cursorRow < startRow ? DOWN : UP);
		while (game.cursorCol != col)
			press(game, game.cursorCol < col ? RIGHT : LEFT);
		while (game.cursorRow != row)
			press(game, game.cursorRow < row ? DOWN : UP);
	}

	/** Turns every cell into empty grass, so that a test lays out the board it needs. */
	static void clearBoard(BoardView game) {
		for (int col = 0; col < game.boardCols; col++)
			for (int row = 0; row < game.boardRows; row++)
				if (game.cells[col][row] != null) {
					game.cells[col][row].reset();
					game.cells[col][row].kind = 0;
					// Side -4 marks empty grass.
					game.cells[col][row].side = -4;
				}
	}

	/** Selects the unit at from and sends it to to with the keys, then waits for the turn to end. */
	static void move(BoardView game, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
		move(game, fromCol, fromRow, toCol, toRow, () -> {});
	}

	/** The same, calling watch over and over while the move goes on. */
	static void move(BoardView game, int fromCol, int fromRow, int toCol, int toRow, Runnable watch) throws Exception {
		// A change of score marks the end of the move, so a move that scores nothing times out
		// after 30 seconds.
		int score = game.score;
		cursorTo(game, fromCol, fromRow);
		press(game, FIVE);
		cursorTo(game, toCol, toRow);
		// Fails here instead of pressing 5 on a target with no path.
		if (!game.moveValid)
			fail("no path from " + fromCol + "," + fromRow + " to " + toCol + "," + toRow);
		press(game, FIVE);
		long start = System.currentTimeMillis();
		while (game.score == score) {
			watch.run();
			if (System.currentTimeMillis() - start > 30000)
				fail("timed out waiting for the end of the move");
			Thread.yield();
		}
		// The same pass scores, then spawns and starts the merges.
		Thread.sleep(100);
		waitForMerges(game);
	}

	static void waitForMerges(BoardView game) throws Exception {
		waitFor("the merges", () -> {
			for (int col = 0; col < game.boardCols; col++)
				for (int row = 0; row < game.boardRows; row++)
					if (game.cells[col][row] != null && game.cells[col][row].hasTarget)
						return false;
			return true;
		});
	}

	/** The right soft key in play: the game pauses and the main menu opens. */
	static MenuPlay openMenu(BoardView game) throws Exception {
		press(game, SOFT_RIGHT);
		waitFor("the menu", () -> AMAZONS.instance.menuCanvas != null
				&& AMAZONS.instance.menuCanvas.stateId == MenuPlay.STATE_MENU_MAIN);
		return AMAZONS.instance.menuCanvas;
	}

	/** The empty cell above or below a cell: those two always touch it. */
	static int emptyRowBeside(BoardView game, int col, int row) {
		// The row below is used only if it exists, is no hole and is empty; otherwise the row
		// above.
		if (row + 1 < game.boardRows && game.cells[col][row + 1] != null && game.cells[col][row + 1].kind == 0)
			return row + 1;
		return row - 1;
	}

	static int count(BoardView game, int kind) {
		int n = 0;
		for (int col = 0; col < game.boardCols; col++)
			for (int row = 0; row < game.boardRows; row++)
				if (game.cells[col][row] != null && game.cells[col][row].kind == kind)
					n++;
		return n;
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() - start > 30000)
				fail("timed out waiting for " + what);
			// Checks every 10 ms and fails after 30 seconds.
			Thread.sleep(10);
		}
	}

	/** Ends the running MIDlet's threads, so that the next test starts alone. */
	static void stop() throws Exception {
		AMAZONS app = AMAZONS.instance;
		if (app == null)
			return;
		MenuPlay menu = app.menuCanvas;
		if (menu != null && menu.menuThread.isAlive()) {
			// The menu thread ends on this action; the join waits at most 30 seconds.
			menu.nextAction = MenuPlay.ACTION_EXIT;
			menu.menuThread.join(30000);
		}
		BoardView game = app.gameCanvas;
		if (game != null) {
			// Does the same for the game loop.
			game.requestExit();
			game.gameThread.join(30000);
		}
	}
}
