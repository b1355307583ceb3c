/*
 * Checks the rules through BoardView's own key handling: for each unit kind, which target kinds
 * make moveValid true; how the path in moveDirs runs around water and holes on a grid of offset
 * columns; and how touching groups of one kind merge into one unit after a move. Each test clears
 * a big day board, lays out cells by kind, plays with keys, and reads cells, moveValid, moveDirs
 * and lightCharges.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the board rests on: which unit may end where, the path search and the merges. */
public class RulesTest {

	/**
	 * Stops the MIDlet's threads after each test, so the next one starts alone.
	 */
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void eachUnitEndsOnlyOnAnEmptyCellOrWhatItBeats() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		// Indexed by unit kind: kind 1 may end on kinds 2 and 6, kind 2 on 3 and 4, kind 3 on 1
		// and 5; row 0 is unused.
		int[][] beats = { {}, { 2, 6 }, { 3, 4 }, { 1, 5 } };
		for (int unit = 1; unit <= 3; unit++) {
			game.cells[3][4].kind = unit;
			Host.cursorTo(game, 3, 4);
			Host.press(game, Host.FIVE);
			for (int target = 0; target <= 6; target++) {
				// The target below is set first and down is pressed after, so moveValid is
				// computed for the new kind.
				game.cells[3][5].kind = target;
				Host.press(game, Host.DOWN);
				// For example, unit 2 on target 4 is allowed, and unit 2 on target 1 is not.
				boolean allowed = target == 0 || target == beats[unit][0] || target == beats[unit][1];
				assertEquals(unit + " on " + target, allowed, game.moveValid);
				Host.press(game, Host.UP);
				assertFalse("its own cell", game.moveValid);
			}
			// Water is set by both kind and side, as the game marks it, and is then turned back
			// into grass.
			game.cells[3][5].kind = -2;
			game.cells[3][5].side = -2;
			Host.press(game, Host.DOWN);
			assertFalse(unit + " on water", game.moveValid);
			game.cells[3][5].kind = 0;
			game.cells[3][5].side = -4;
			// Cancels the selection before the next unit kind is placed on the same cell.
			Host.press(game, Host.SOFT_RIGHT);
		}
	}

	@Test
	public void thePathGoesAroundWaterAndHolesAndTheUnitFollowsIt() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		for (int row = 0; row < game.boardRows; row++) {
			// A full column of water splits the board, so no path crosses from column 1 to column
			// 5.
			game.cells[3][row].kind = -2;
			game.cells[3][row].side = -2;
		}
		game.cells[1][4].kind = 1;
		Host.cursorTo(game, 1, 4);
		Host.press(game, Host.FIVE);
		Host.cursorTo(game, 5, 4);
		assertFalse("water cuts the board in two", game.moveValid);
		Host.press(game, Host.SOFT_RIGHT);

		// Turning 3,9 into grass opens the only gap in the water.
		game.cells[3][9].kind = 0;
		game.cells[3][9].side = -4;
		Host.cursorTo(game, 1, 4);
		Host.press(game, Host.FIVE);
		Host.cursorTo(game, 5, 4);
		assertTrue(game.moveValid);
		int col = 1, row = 4;
		boolean throughTheGap = false;
		// Replays the path step by step until the 0 that ends it. 1 and -1 step right and left, 2
		// and -2 down and up, 3 and -3 diagonally one row down, 4 and -4 diagonally one row up.
		// For example, 3 from 1,4 leads to 2,5.
		for (int i = 0; game.moveDirs[i] != 0; i++) {
			int dir = game.moveDirs[i];
			// A diagonal goes down from an odd column and up from an even one.
			if (dir == 3 || dir == -3)
				assertEquals(1, col % 2);
			if (dir == 4 || dir == -4)
				assertEquals(0, col % 2);
			col += dir == 1 || dir == 3 || dir == 4 ? 1 : dir == -1 || dir == -3 || dir == -4 ? -1 : 0;
			row += dir == 2 || dir == 3 || dir == -3 ? 1 : dir == -2 || dir == 4 || dir == -4 ? -1 : 0;
			assertNotNull("a hole at " + col + "," + row, game.cells[col][row]);
			assertNotEquals("water at " + col + "," + row, -2, game.cells[col][row].side);
			// The path must cross the water column, and 3,9 is the only open cell in it.
			throughTheGap |= col == 3 && row == 9;
		}
		assertEquals(5, col);
		assertEquals(4, row);
		assertTrue(throughTheGap);

		int score = game.score;
		Host.press(game, Host.FIVE);
		// The score rises only when the unit has reached the end, so the cell is checked after it.
		Host.waitFor("the end of the move", () -> game.score > score);
		assertEquals(1, game.cells[5][4].kind);
	}

	@Test
	public void groupsOfTwoThreeAndFourMergeIntoOne() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		game.cells[1][1].kind = 1;
		game.cells[1][2].kind = 1;
		game.cells[3][1].kind = 2;
		game.cells[3][2].kind = 2;
		game.cells[3][3].kind = 2;
		for (int row = 5; row <= 8; row++)
			game.cells[5][row].kind = 3;
		// The mover at 1,6 touches none of the three groups, so the merges that follow its move
		// are theirs alone.
		game.cells[1][6].kind = 1;

		Host.move(game, 1, 6, 1, 7);
		// A pair stays on the cell the scan found first, three and four on the second cell reached.
		assertEquals(1, game.cells[1][1].kind);
		assertEquals(0, game.cells[1][2].kind);
		assertEquals(2, game.cells[3][2].kind);
		assertEquals(0, game.cells[3][1].kind + game.cells[3][3].kind);
		assertEquals(3, game.cells[5][6].kind);
		assertEquals(0, game.cells[5][5].kind + game.cells[5][7].kind + game.cells[5][8].kind);
		// The merges removed no obstacle, so the charge count stays at two.
		assertEquals("no destroyed obstacle under it: no charge", 2, game.lightCharges);
	}

	@Test
	public void aGroupOfElevenMergesIntoOne() throws Exception {
		Host.startToMenu();
		BoardView game = Host.newGame(true, true, 0);
		Host.clearBoard(game);
		// Six kind-2 cells in column 4 and five in column 5, touching column to column.
		for (int row = 1; row <= 6; row++)
			game.cells[4][row].kind = 2;
		for (int row = 1; row <= 5; row++)
			game.cells[5][row].kind = 2;
		game.cells[1][6].kind = 1;

		Host.move(game, 1, 6, 1, 7);
		// Kinds 0 and 2 are the only ones in these cells, so a sum of 2 means exactly one kind-2
		// unit is left in the group.
		int left = game.cells[4][6].kind;
		for (int row = 1; row <= 5; row++)
			left += game.cells[4][row].kind + game.cells[5][row].kind;
		assertEquals("one unit of kind 2 is left", 2, left);
	}
}
