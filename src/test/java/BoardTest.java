import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game on the board, played with the keys through the MIDlet in the headless host. */
public class BoardTest {

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void playSelectsChecksThePathMovesAndCancels() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		game.cells[2][4].kind = 1;
		game.cells[2][6].kind = 1;
		game.cells[4][4].kind = 4;

		// The cursor stops at the board's edge and at holes.
		Host.cursorTo(game, 0, 4);
		Host.press(game, Host.LEFT, Host.UP);
		assertEquals(0, game.cursorCol);
		assertEquals(4, game.cursorRow);

		// 5 on an empty cell or an obstacle selects nothing.
		Host.press(game, Host.FIVE);
		assertEquals(0, game.mode);
		Host.cursorTo(game, 4, 4);
		Host.press(game, Host.FIVE);
		assertEquals(0, game.mode);

		Host.cursorTo(game, 2, 4);
		Host.press(game, Host.FIVE);
		assertEquals(1, game.mode);
		assertEquals(1, game.selectedType);
		Host.cursorTo(game, 2, 6);
		assertFalse("its own kind", game.moveValid);
		Host.cursorTo(game, 3, 7);
		assertTrue("an empty cell", game.moveValid);
		assertTrue(game.moveDirs[0] != 0);

		Host.press(game, Host.SOFT_RIGHT);
		assertEquals(0, game.mode);
		assertEquals(0, game.moveDirs[0]);

		Host.move(game, 2, 4, 3, 7);
		assertEquals(1, game.cells[3][7].kind);
		assertEquals(0, game.cells[2][4].kind);
	}
}
