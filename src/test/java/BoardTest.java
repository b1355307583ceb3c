/*
 * Plays the game on a real BoardView by sending keys through Host, after first laying out the
 * cells it needs by kind. Kinds 1 to 3 are units, 4 to 6 obstacles, 0 empty grass, and -2 with
 * side -2 water; a null cell is a hole. Each test starts the MIDlet to the main menu and opens a
 * game, then reads BoardView's public fields. Host.move returns only once the score has changed
 * and every merge has ended, so a test may check the board straight after it. All tests share the
 * static AMAZONS.instance, and the After method stops its threads so the next test starts alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game on the board, played with the keys through the MIDlet in the headless host. */
public class BoardTest {

	/**
	 * JUnit runs this after a failing test as well, so a menu or game thread left running cannot
	 * outlive the test.
	 */
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void aNewGameHasTheChosenBoardUnitsObstaclesAndPicture() throws Exception {
		Host.startToMenu();
		// Big, day, lowest level: the board must be 7 by 10, with six units across kinds 1 to 3
		// and one obstacle of each kind from 4 to 6.
		BoardView big = Host.newGame(true, true, 0);
		assertBoard(big, 7, 10, 6, "/gfx_240/big_day.png");
		// The big board has holes, which is why every loop over cells in these tests skips nulls.
		assertNull("a hole", big.cells[0][0]);

		// Opening the menu pauses this game, and Host.newGame waits for a canvas other than that
		// paused one.
		Host.openMenu(big);
		BoardView small = Host.newGame(false, false, 0);
		assertBoard(small, 5, 6, 4, "/gfx_240/small_night.png");
	}

	/**
	 * Checks a freshly loaded board's size, its unit count, one obstacle of each kind, that every
	 * water cell carries kind -2, and the picture behind it.
	 */
	private static void assertBoard(BoardView game, int cols, int rows, int units, String picture) throws Exception {
		assertEquals(cols, game.boardCols);
		assertEquals(rows, game.boardRows);
		assertEquals(units, Host.count(game, 1) + Host.count(game, 2) + Host.count(game, 3));
		for (int kind = 4; kind <= 6; kind++)
			assertEquals(1, Host.count(game, kind));
		for (int col = 0; col < cols; col++)
			for (int row = 0; row < rows; row++)
				if (game.cells[col][row] != null && game.cells[col][row].side == -2) {
					assertEquals("water is never occupied", -2, game.cells[col][row].kind);
				}
		// The board picture is the chosen one, blurred like the rest of the board.
		Image corner = ImageUtils.blur(Image.createImage(Image.createImage(picture), 0, 0, 2, 2, 0));
		// getRGB reads the single pixel at 0,0 into each one-element array, with scan length 1,
		// and the two ARGB values must match exactly.
		int[] expected = new int[1];
		int[] drawn = new int[1];
		corner.getRGB(expected, 0, 1, 0, 0, 1, 1);
		game.boardImage.getRGB(drawn, 0, 1, 0, 0, 1, 1);
		assertEquals(expected[0], drawn[0]);
	}

	@Test
	public void playSelectsChecksThePathMovesAndCancels() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		// clearBoard leaves only grass, so the three cells set below are the only pieces on the
		// board.
		Host.clearBoard(game);
		game.cells[2][4].kind = 1;
		game.cells[2][6].kind = 1;
		game.cells[4][4].kind = 4;

		// The cursor stops at the board's edge and at holes.
		Host.cursorTo(game, 0, 4);
		// Left from column 0 leaves the board and up from row 4 in column 0 meets a hole, so the
		// cursor keeps its place.
		Host.press(game, Host.LEFT, Host.UP);
		assertEquals(0, game.cursorCol);
		assertEquals(4, game.cursorRow);

		// 5 on an empty cell or an obstacle selects nothing.
		Host.press(game, Host.FIVE);
		// Mode 0 means nothing is selected; mode 1 follows the selection of a unit.
		assertEquals(0, game.mode);
		Host.cursorTo(game, 4, 4);
		Host.press(game, Host.FIVE);
		assertEquals(0, game.mode);

		Host.cursorTo(game, 2, 4);
		Host.press(game, Host.FIVE);
		assertEquals(1, game.mode);
		assertEquals(1, game.selectedType);
		Host.cursorTo(game, 2, 6);
		// moveValid is recomputed as the cursor moves, and cursorTo moves it with keys, so the
		// value is current for the cell reached.
		assertFalse("its own kind", game.moveValid);
		Host.cursorTo(game, 3, 7);
		assertTrue("an empty cell", game.moveValid);
		// moveDirs holds the found path as direction codes ending in 0, so a nonzero first entry
		// means a path exists.
		assertTrue(game.moveDirs[0] != 0);

		// The right soft key during a selection cancels it and clears the path, without leaving
		// the game.
		Host.press(game, Host.SOFT_RIGHT);
		assertEquals(0, game.mode);
		assertEquals(0, game.moveDirs[0]);

		// The emptied start cell may get a new unit, so the unit itself is followed.
		Piece unit = game.cells[2][4];
		Host.move(game, 2, 4, 3, 7);
		// assertSame proves the Piece object itself travelled to 3,7, not just its kind.
		assertSame(unit, game.cells[3][7]);
		assertEquals(1, unit.kind);
	}

	@Test
	public void aFinishedMoveScoresAndBringsUnitsThenObstacles() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		game.cells[1][2].kind = 1;

		// One unit on an empty board: the move's spawn adds two units and no obstacle, so the
		// board then has three units.
		Host.move(game, 1, 2, 1, 3);
		assertEquals(100, game.score);
		assertEquals(3, Host.count(game, 1) + Host.count(game, 2) + Host.count(game, 3));
		assertEquals(0, Host.count(game, 4) + Host.count(game, 5) + Host.count(game, 6));

		// As if three more moves had been made: the fifth brings two obstacles and no units.
		game.turnCounter = 4;
		// emptyRowBeside gives row 4 or row 2, both of which touch row 3 in column 1, so the path
		// is a single step.
		Host.move(game, 1, 3, 1, Host.emptyRowBeside(game, 1, 3));
		assertEquals(200, game.score);
		assertEquals(2, Host.count(game, 4) + Host.count(game, 5) + Host.count(game, 6));
		// At most three, since this spawn adds no units and units that touch may merge.
		assertTrue(Host.count(game, 1) + Host.count(game, 2) + Host.count(game, 3) <= 3);
		// The obstacle spawn sets turnCounter back to 0.
		assertEquals(0, game.turnCounter);
	}

	@Test
	public void aVikingKillsADinosaurWithSparksAFlashAndAShakeAndTakesItsCell() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		game.cells[2][3].kind = 2;
		game.cells[2][6].kind = 3;
		game.cells[5][2].kind = 3;

		// The sparks, the flash and the shake last only while the move plays, so they are sampled
		// on each pass of Host.move's wait loop and remembered here.
		boolean[] seen = new boolean[3];
		// Kind 2 may end on kind 3, so this move is a fight that kind 2 wins.
		Host.move(game, 2, 3, 2, 6, () -> {
			for (int i = 0; i < game.beams.length; i++)
				seen[0] |= game.beams[i] != null;
			seen[1] |= game.flashing;
			seen[2] |= game.shakeTicks > 0;
		});
		assertTrue("sparks", seen[0]);
		assertTrue("flash", seen[1]);
		assertTrue("shake", seen[2]);
		// The winner takes the target cell, and the cell it started from is grass again.
		assertEquals(2, game.cells[2][6].kind);
		assertEquals(0, game.cells[2][3].kind);

		// A dinosaur's steps shake the screen.
		boolean[] shake = new boolean[1];
		// The second kind-3 unit, at 5,2, steps one row.
		Host.move(game, 5, 2, 5, Host.emptyRowBeside(game, 5, 2), () -> shake[0] |= game.shakeTicks > 0);
		assertTrue("dinosaur steps", shake[0]);
	}

	@Test
	public void aMergeOfFourOnABurntForestGivesALightCharge() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		game.cells[2][4].kind = 1;
		game.cells[2][5].kind = 6;
		game.cells[2][6].kind = 1;
		game.cells[2][7].kind = 1;
		game.cells[4][5].kind = 1;
		// A new game on this level starts with two light charges; clearing the board leaves them
		// as they are.
		assertEquals(2, game.lightCharges);

		// Landing on 2,5 removes the kind-6 obstacle, which kind 1 beats, and makes a line of four
		// kind-1 units in column 2, rows 4 to 7.
		Host.move(game, 4, 5, 2, 5);
		assertEquals(3, game.lightCharges);
		assertEquals(1, game.cells[2][5].kind);
		// The three partner cells all hold kind 0 after the merge, so their kinds sum to 0.
		assertEquals(0, game.cells[2][4].kind + game.cells[2][6].kind + game.cells[2][7].kind);
		// Message stores itself in the first null slot of texts, so with no earlier text on this
		// board the bonus message lands in slot 0.
		assertNotNull("the bonus message", game.texts[0]);
	}

	@Test
	public void lightArmsOnlyWithAChargeTurnsAndEmptiesThreeCells() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		int[][] struck = { { 3, 4 }, { 3, 3 }, { 4, 4 } };
		for (int[] cell : struck)
			game.cells[cell[0]][cell[1]].kind = 2;
		game.cells[2][4].kind = 4;
		game.cells[4][5].kind = 2;

		// With no charge left, key 1 must not enter light mode.
		game.lightCharges = 0;
		Host.cursorTo(game, 2, 4);
		Host.press(game, Canvas.KEY_NUM1);
		assertEquals(0, game.mode);
		game.lightCharges = 2;
		Host.press(game, Canvas.KEY_NUM1);
		assertEquals(2, game.mode);
		// In light mode right moves the cursor to column 3 and sets altRowFlag; the three cells
		// struck from there are 3,4, the cell above it, and 4,4.
		Host.press(game, Host.RIGHT);
		assertTrue(game.altRowFlag);
		assertEquals(3, game.cursorCol);
		Host.press(game, Host.FIVE);

		assertEquals(0, game.mode);
		// Firing uses up one of the two charges and returns to mode 0.
		assertEquals(1, game.lightCharges);
		for (int[] cell : struck)
			assertEquals(0, game.cells[cell[0]][cell[1]].kind);
		// The obstacle at 2,4, where the aim started, and the unit at 4,5 lie outside the struck
		// cells and keep their kinds.
		assertEquals(4, game.cells[2][4].kind);
		assertEquals(2, game.cells[4][5].kind);
	}

	@Test
	public void quakeShakesShufflesThenMerges() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		// Twelve amazons two rows apart, none touching another.
		int units = 0;
		// Columns 1, 3 and 5 times rows 1, 3, 5 and 7 give the twelve cells.
		for (int col = 1; col <= 5; col += 2)
			for (int row = 1; row <= 7; row += 2) {
				game.cells[col][row].kind = 1;
				units++;
			}
		// Key 3 enters quake mode, mode 3, and 5 then sets the quake off.
		Host.press(game, Canvas.KEY_NUM3);
		assertEquals(3, game.mode);
		Host.press(game, Host.FIVE);
		boolean shake = false;
		// Spins until both the quake and its shake are over, noting whether shakeX ever left 0
		// meanwhile.
		while (game.quaking || game.shakeTicks > 0) {
			shake |= game.shakeX != 0;
			Thread.yield();
		}
		assertTrue(shake);
		assertEquals(0, game.quakeCharges);
		Host.waitForMerges(game);
		// Counts the starting cells that no longer hold kind 1, which shows the shuffle moved at
		// least one unit.
		int moved = 0;
		for (int col = 1; col <= 5; col += 2)
			for (int row = 1; row <= 7; row += 2)
				if (game.cells[col][row].kind != 1)
					moved++;
		assertTrue(moved > 0);
		assertTrue("touching amazons merged", Host.count(game, 1) < units);
		assertNoTouchingPair(game, 1);
	}

	/**
	 * Fails if two cells of the given kind touch. Each cell is checked against three of its
	 * neighbours: below, right, and diagonal right, which lies one row up from an even column and
	 * one row down from an odd one. The other three neighbours are covered when the scan reaches
	 * those cells. The bounds check drops a column past the edge or a row of -1 or boardRows.
	 */
	private static void assertNoTouchingPair(BoardView game, int kind) {
		for (int col = 0; col < game.boardCols; col++)
			for (int row = 0; row < game.boardRows; row++)
				if (game.cells[col][row] != null && game.cells[col][row].kind == kind) {
					int side = col % 2 == 0 ? -1 : 1;
					int[][] next = { { col, row + 1 }, { col + 1, row }, { col + 1, row + side } };
					for (int[] cell : next)
						if (cell[0] < game.boardCols && cell[1] >= 0 && cell[1] < game.boardRows
								&& game.cells[cell[0]][cell[1]] != null)
							assertNotEquals(col + "," + row, kind, game.cells[cell[0]][cell[1]].kind);
				}
	}

	@Test
	public void scoresUnlockMediumOnEasyAndHellOnMediumOnce() throws Exception {
		Host.startToMenu();
		BoardView easy = Host.newGame(true, true, 0);
		Host.clearBoard(easy);
		easy.cells[1][2].kind = 1;
		// The move brings the score from 9900 to 10000, which unlocks level 1.
		easy.score = 9900;
		Host.move(easy, 1, 2, 1, 3);
		assertEquals(1, AMAZONS.instance.avalLevel);
		assertNotNull("the unlock message", easy.texts[0]);
		// A second move past the mark leaves avalLevel at 1 and does not unlock again.
		Host.move(easy, 1, 3, 1, Host.emptyRowBeside(easy, 1, 3));
		assertEquals(1, AMAZONS.instance.avalLevel);

		Host.openMenu(easy);
		BoardView medium = Host.newGame(true, true, 1);
		// Medium multiplies scores by 5.
		assertEquals(5, medium.scoreMultiplier);
		Host.clearBoard(medium);
		medium.cells[1][2].kind = 1;
		medium.score = 39500;
		// With multiplier 5, this move lifts 39500 to the score that unlocks level 2.
		Host.move(medium, 1, 2, 1, 3);
		assertEquals(2, AMAZONS.instance.avalLevel);

		Host.openMenu(medium);
		// Level 2, now unlocked, starts a game instead of being refused.
		assertEquals(2, Host.newGame(true, true, 2).difficulty);
	}

	@Test
	public void aFullBoardEndsTheGameAndRecordsABigBoardsScore() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		// As if the game had been played this long.
		game.score = 95000;
		for (int col = 0; col < game.boardCols; col++)
			for (int row = 0; row < game.boardRows; row++)
				if (game.cells[col][row] != null && game.cells[col][row].kind == 0)
					game.cells[col][row].kind = 4;
		// levelEndTime above 1 is taken as the sign that the game has ended.
		Host.waitFor("the end of the game", () -> game.levelEndTime > 1);
		assertEquals(-1, game.mode);
		long end = game.levelEndTime;
		Host.waitFor("the menu", () -> AMAZONS.instance.menuCanvas != null);
		// The menu comes back at least five seconds after the end.
		assertTrue(System.currentTimeMillis() - end >= 5000);
		assertNull(AMAZONS.instance.gameCanvas);
		// With the table a fresh start has, 95000 sorts into slot 2, under the current user's
		// name.
		assertEquals(95000, AMAZONS.instance.recordValue[2]);
		assertEquals(AMAZONS.instance.userName, AMAZONS.instance.recordName[2]);
		Host.waitFor("the main menu", () -> AMAZONS.instance.menuCanvas.stateId == MenuPlay.STATE_MENU_MAIN);
	}

	@Test
	public void theHostPausingTheMidletFreezesTheGameAndResumingGoesOn() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		MIDletAccess host = MIDletBridge.getMIDletAccess(AMAZONS.instance);
		host.pauseApp();
		assertTrue(game.paused);
		int col = game.cursorCol;
		// The key goes straight to the canvas, not through Host.press, and the cursor column must
		// stay the same for 300 ms.
		game.keyPressed(Host.RIGHT);
		game.keyReleased(Host.RIGHT);
		Thread.sleep(300);
		assertEquals("frozen", col, game.cursorCol);

		host.startApp();
		assertFalse(game.paused);
		// Past the pause wait, which drops the keys pressed during the pause.
		Thread.sleep(200);
		// Resuming brings back this same canvas, as both the game and the one on the display.
		assertSame(game, AMAZONS.instance.gameCanvas);
		assertSame(game, Display.getDisplay(AMAZONS.instance).getCurrent());
		// Once the pause wait is over, keys work again and move the cursor one column.
		Host.press(game, Host.RIGHT);
		assertEquals(col + 1, game.cursorCol);
	}
}
