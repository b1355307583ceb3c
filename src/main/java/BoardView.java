/*
 * Runs one game session on a staggered grid of cells. The constructor centres the fixed-size game
 * area and starts a thread. That thread's run method loads images, generates and pre-renders a
 * random board, waits for key 5 or fire, and then drives a frame loop. Each frame turns the keys
 * recorded by keyPressed into cursor moves and mode changes and advances effects and pieces; after
 * a finished move it scores, places new units and obstacles through placeRandomUnit and
 * spawnPiece, and merges same-kind groups with checkGroups. paint draws from the same public
 * fields on the UI thread and also performs the quake shuffle, so the game thread, the key
 * callbacks and paint share state without locking. In cells, side holds a cell's terrain and kind
 * holds its content: 0 empty, 1 to 3 selectable units, 4 to 6 obstacles, -2 water.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game board canvas: loads the board, runs the game loop and draws the game.
 */
public final class BoardView extends Canvas
	implements
	Runnable {
	
	// findPath's direction codes, which Piece follows step by step.
	public static final int DIR_RIGHT = 1;
	/**
	 * Horizontal and vertical opposites are negations of each other (1 and -1, 2 and -2), so
	 * findPath turns them around by multiplying by -1. Diagonal opposites are not negations (the
	 * opposite of 3 is -4), which is why findPath swaps those four codes explicitly. moveDir uses
	 * the same four straight values for the cursor keys.
	 */
	public static final int DIR_LEFT = -1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_UP = -2;
	public static final int DIR_RIGHT_DOWN = 3;
	public static final int DIR_LEFT_DOWN = -3;
	public static final int DIR_RIGHT_UP = 4;
	public static final int DIR_LEFT_UP = -4;
	
	/**
	 * Indexed as layout[col][row], so the seven inner arrays are columns of ten rows each,
	 * matching cells = new Piece[7][10]. -1 means no cell, and cellImage maps -3, -4 and -5 to
	 * ice, grass and desert. loadGame writes water (-2) into this array itself and then drops it,
	 * so it serves one board only.
	 */
	public int[][] bigLayout = { //terrain layout of the big board
	{
		-1, -1, -1, -1, -4, -5, -4, -1, -1, -1
	}, {
		-1, -3, -4, -4, -5, -5, -4, -4, -3, -1
	}, {
		-1, -3, -4, -4, -5, -5, -5, -4, -4, -3
	}, {
		-3, -3, -4, -4, -5, -5, -4, -4, -3, -3
	}, {
		-1, -3, -4, -4, -5, -5, -5, -4, -4, -3
	}, {
		-1, -3, -4, -4, -5, -5, -4, -4, -3, -1
	}, {
		-1, -1, -1, -1, -4, -5, -4, -1, -1, -1
	}
	};
	/**
	 * Same codes and indexing as bigLayout, with five columns of six rows each; used when the
	 * small board is chosen.
	 */
	public int[][] smallLayout = { //terrain layout of the small board
	{
		-1, -1, -4, -4, -1, -1
	}, {
		-3, -4, -5, -4, -3, -1
	}, {
		-3, -4, -5, -5, -4, -3
	}, {
		-3, -4, -5, -4, -3, -1
	}, {
			-1, -1, -4, -4, -1, -1
	}
	};
	public Image lightIcon; //light charge icon
	/**
	 * Read by applyDifficulty as 0, 1 or 2, and by the game loop to decide which avalLevel step a
	 * high score can unlock.
	 */
	public int difficulty; //game difficulty
	public boolean bigBoard; //true when the big board is used
	public int spawnCount = 2; //number of units placed after each move
	/**
	 * With the difficulty 0 values, moves one to four each place two units. The fifth move places
	 * none and spawns two obstacles, and then turnCounter returns to 0.
	 */
	public int roundLength = 5; //number of moves between obstacle spawns
	/**
	 * Difficulty 0, 1 and 2 give 100, 500 and 10000 points per finished move.
	 */
	public int scoreMultiplier = 1; //score gained per move is 100 times this
	public Thread gameThread;
	/**
	 * paint draws the loading screens while this is 1. It draws the board once run sets it to 2
	 * after the start key; it is 0 only before loadGame begins.
	 */
	public int phase;  //1 = loading, 2 = playing
	/**
	 * Limits the idle branch of the game loop to one System.gc call per 5 seconds.
	 */
	public long lastGcTime;
	/**
	 * Added to every translation in paint; initLayout sets it to zero when the margin would be 4
	 * pixels or less.
	 */
	public int offsetX;
	public int offsetY;
	public int loadProgress; //loading progress in percent
	public boolean paused; //true while the game is paused
	/**
	 * paint returns at once while this is nonzero, because run releases every image and array
	 * right after leaving the game loop.
	 */
	public int exitState; //if != 0, leave the game loop (1 = exit, 2 = game over)
	/**
	 * Stays 0 during play, and the full-board check briefly sets it to 1 as a marker. A value
	 * above 1 is the time the board was found full; from then on scoring stops, and the loop sets
	 * exitState to 2 five seconds later.
	 */
	public long levelEndTime; //time the board filled up; the game ends 5 s later
	public boolean levelUpShown; //whether the unlock of the next difficulty has been announced
	/**
	 * Indexed [col][row], with null wherever the layout had -1, so direct accesses must check for
	 * null; cellValue and cellImage do that check themselves.
	 */
	public Piece[][] cells; //board cells
	/**
	 * Subtracted from the vertical centre in rowY: loadGame sets it to 49 on the big board and 10
	 * on the small one.
	 */
	public int boardTop; //vertical offset of the board, used by rowY
	public int boardCols; //number of columns on the board
	public int boardRows; //number of rows on the board
	/**
	 * copyCellValues fills this with each cell's kind and -1 for missing cells. findPath
	 * overwrites flooded cells with values of -10 or below, and countGroup sets visited cells to
	 * 0, so it must be refilled before each search.
	 */
	public int[][] cellScratch; //working copy of the cell kinds for searches
	public int turnCounter; //counts the number of moves
	public boolean flashing; //if true, flashes the screen white
	public long flashStartTime; //for flashing
	public boolean altRowFlag; //orientation of the light target area
	/**
	 * Set to 10 by the quake action; paint counts it down by one every 50 ms and shuffles the
	 * pieces on every step except the last.
	 */
	public int shakeTicks; //remaining screen shake steps of the quake
	/**
	 * Time of the last shake step, so paint advances the shake at most every 50 ms however often
	 * it is called.
	 */
	public long shakeTime;
	public int shakeX;
	public int shakeY;
	/**
	 * Also serves as the write index into pathX and pathY while countGroup marks cells.
	 */
	public int groupSize; //number of cells collected by countGroup
	/**
	 * checkGroups allocates this at boardCols * boardRows entries, enough for any group. paint in
	 * mode 1 replaces it with a 70-entry array and sets it to null afterwards; in both uses -1
	 * marks unused entries.
	 */
	public int[] pathX; //columns of a group or of a drawn path
	public int[] pathY; //rows of a group or of a drawn path
	/**
	 * checkGroups compares this position with the second recorded cell of a group of four to
	 * choose between its two popup messages and the extra light charge, then sets both coordinates
	 * to -1.
	 */
	public int lastKillX;
	public int lastKillY;
	public int score; //player score
	/**
	 * The last key code from keyPressed. The game loop acts on it once and sets it back to 0, so a
	 * single press is handled in one frame only.
	 */
	public int keyCode;
	/**
	 * When the current key went down; once it has been held for 400 ms, the loop copies heldKey
	 * into keyCode every frame to repeat it.
	 */
	public long keyPressTime;
	public boolean keyHeld;
	public int heldKey;
	public int cursorCol; //current column of the cursor
	public int cursorRow; //current row of the cursor
	public int selectedCol; //column of the selected unit
	public int selectedRow; //row of the selected unit
	/**
	 * Holds the straight values of DIR_RIGHT, DIR_LEFT, DIR_DOWN and DIR_UP, or 0; it is cleared
	 * at the end of every update pass.
	 */
	public int moveDir; //cursor move requested by the keys
	public boolean actionPressed;
	/**
	 * Time of the last accepted move while a key is held, which limits held-key moves to one per
	 * 100 ms.
	 */
	public long lastKeyTime;
	public int selectedType; //kind of the selected unit
	public int mode; //0 = normal cursor, 1 = unit selected, 2 = light, 3 = quake, -1 = input locked while something moves
	/**
	 * One direction code per step from the selected unit towards the cursor, ended by the first 0.
	 * loadGame allocates it at boardCols * boardRows entries, and findPath replaces it with the
	 * array returned by ImageUtils.reverseArray.
	 */
	public int[] moveDirs; //directions of the found path
	/**
	 * Inside findPath this first serves as the falling discovery counter, starting at -11.
	 * Afterwards it holds the number of steps written during the walk back.
	 */
	public int pathLength;
	public boolean moveValid; //true when the selected unit can reach the cursor
	/**
	 * Starts at 2; a bonus group of four adds one charge, but only while it is below 3.
	 */
	public int lightCharges;
	/**
	 * Starts at 1 and is spent by the quake action; key 3 arms the quake only while this is above
	 * 0.
	 */
	public int quakeCharges;
	public boolean cancelMode; //if true, the cancel icon is shown
	/**
	 * Extra vertical offset of the quake icon. It starts at 20, which puts the icon below the row
	 * of light icons; once no light charges remain, paint reduces it by one per frame until 0, so
	 * the icon slides up into that row.
	 */
	public int charmFade;
	public boolean quaking; //true while the quake shuffles the units
	// graphic resources
	public Image boardImage; //pre-rendered board
	public Image tempImage; //temporary image while loading
	public Image backgroundImage;
	public Image loadingBar; //loading bar
	public Image quakeIcon; //quake charge icon
	public Image scrollIcon; //move or select button icon
	public Image cancelIcon;  //cancel button icon
	public Image[]amazonFrames; //amazon animations
	public Image[]vikingFrames; //viking animations
	public Image[]dinosaurFrames; //dinosaur animations
	public Image[]hillFrames; //hill animations
	public Image[]herdFrames; //herd animations
	public Image[]forestFrames; //forest animations
	public Image waterCursor; //cursor over a water tile
	public Image iceCursor; //cursor over an ice tile
	public Image desertCursor; //cursor over a desert tile
	public Image grassCursor; //cursor over a grass tile
	public Image redOval;
	public Image greenOval;
	public Image blueOval;
	public Image[]smokeFrames;
	public Image[]teleportFrames;
	/**
	 * Each effect pool has ten slots allocated in loadGame; the game loop updates live entries and
	 * sets finished ones to null so their slots can be reused.
	 */
	public Sparkle[]sparkles;
	public Puff[]puffs;
	public Beam[]beams;
	public Message[]texts; //popup messages
	/**
	 * Created in loadGame as a looping MIDI player. It stays null if creation fails, and every
	 * call on it is wrapped in a catch.
	 */
	public Player music;
	
	/**
	 * Construction starts the game thread through initLayout, so loading begins as soon as the
	 * object exists; applyDifficulty reads difficulty at the start of loadGame on that thread.
	 */
	public BoardView(int difficulty) {
		this.difficulty = difficulty;
		initLayout();
	}
	
	/**
	 * The margins centre the GFX_WIDTH by GFX_HEIGHT game area on the full-screen canvas. A screen
	 * only 8 pixels wider than GFX_WIDTH gives a margin of 4, which is dropped to 0 so the game
	 * sits at the left edge. The thread is started last, after the offsets are set, because run
	 * and paint use them.
	 */
	private void initLayout() {
		setFullScreenMode(true);
		offsetX = (getWidth() - AMAZONS.instance.GFX_WIDTH) / 2; //center the game area
		offsetY = (getHeight() - AMAZONS.instance.GFX_HEIGHT) / 2;
		if (offsetX <= 4) { //small margins are dropped
			offsetX = 0;
		}
		if (offsetY <= 4) {
			offsetY = 0;
		}
		
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	/**
	 * Spins with Thread.yield instead of sleeping, so the thread stays runnable. Because the test
	 * is <=, it returns only after more than millis milliseconds have passed.
	 */
	private static void busyWait(long millis) {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= millis) {
			Thread.yield();
		}
	}
	
	/**
	 * Only sets the flag; the game loop notices it at the top of its next iteration and yields
	 * until resumeGame clears it, then restarts the music if sound is on. Calling stop on a null
	 * player, before loading has created it, throws and ends in the empty catch.
	 */
	public final void pauseGame() {
		paused = true;
		try {
			music.stop();
		} catch (Exception
			ex) {}
	}
	
	public final void resumeGame() {
		paused = false;
	}
	
	/**
	 * paused is cleared as well, so a loop waiting for resume leaves its wait and reaches the
	 * exitState check at the end of that iteration.
	 */
	public final void requestExit() {
		paused = false;
		exitState = 1;
	}
	
	/**
	 * Called by run after the game loop ends. It drops every board, image, effect and path
	 * reference so the memory can be reclaimed, and stops and closes the music player. paint
	 * returns early once exitState is set, so it never draws the nulled fields.
	 */
	private void releaseResources() {
		cells = null;
		cellScratch = null;
		pathX = null;
		pathY = null;
		moveDirs = null;
		boardImage = null;
		tempImage = null;
		backgroundImage = null;
		loadingBar = null;
		lightIcon = null;
		quakeIcon = null;
		scrollIcon = null;
		cancelIcon = null;
		amazonFrames = null;
		vikingFrames = null;
		dinosaurFrames = null;
		hillFrames = null;
		herdFrames = null;
		forestFrames = null;
		waterCursor = null;
		iceCursor = null;
		desertCursor = null;
		grassCursor = null;
		redOval = null;
		greenOval = null;
		blueOval = null;
		smokeFrames = null;
		teleportFrames = null;
		sparkles = null;
		puffs = null;
		beams = null;
		texts = null;
		if (music != null) {
			try {
				music.stop();
				music.close();
			} catch (Exception ex) {}
		}
		music = null;
	}
	
	/**
	 * Any difficulty other than 1 or 2 keeps the field defaults, which equal the case 0 values.
	 */
	private void applyDifficulty() {
		switch (difficulty) {
		case 0:
			spawnCount = 2;
			roundLength = 5;
			scoreMultiplier = 1;
			break;
		case 1:
			spawnCount = 3;
			roundLength = 3;
			scoreMultiplier = 5;
			break;
		case 2:
			spawnCount = 4;
			roundLength = 2;
			scoreMultiplier = 100;
		}
	}
	
	/**
	 * Columns are 30 pixels wide and overlap by 8, so they step 22 pixels, and the middle column
	 * lands on the horizontal centre. On the big board boardCols / 2 is 3, giving GFX_WIDTH/2 - 90
	 * + 24 + 22*col: column 0 is at GFX_WIDTH/2 - 66 and column 3 at GFX_WIDTH/2. The result is
	 * the x of a cell's centre.
	 */
	public final int columnX(int col) {
		int xVal = AMAZONS.instance.GFX_WIDTH/2 - boardCols /2 * 30;
		xVal += boardCols /2 * 8;
		xVal += col * 30 - 8 * col; //neighbouring columns overlap by 8 pixels
		return xVal;
	}
	
	/**
	 * Rows step 18 pixels and even columns sit half a cell (9 pixels) higher. So cell (0,0) is at
	 * GFX_HEIGHT/2 - boardTop - 18 and cell (1,0) at GFX_HEIGHT/2 - boardTop - 9. This offset is
	 * why findPath, placeUnit and countGroup take an even column's diagonal neighbours from row -
	 * 1 and an odd column's from row + 1.
	 */
	public final int rowY(int colNum, int rowNum) {
		int yVal = AMAZONS.instance.GFX_HEIGHT/2 - boardTop;
		yVal += rowNum * 18 - 9;
		if (colNum % 2 == 0) {
			yVal -= 9;
		} //even columns are shifted up by half a cell
		return yVal;
	}
	
	/**
	 * Returns null for positions outside the board, for missing cells and for any side value other
	 * than the four terrains listed.
	 */
	private Image cellImage(int col, int row) { //cursor image for the terrain of the cell
		if (col >= 0 &&
			col < boardCols &&
			row >= 0 &&
			row < boardRows) {
			if (cells[col][row] != null) {
				switch (cells[col][row].side) {
					case -5:
						return desertCursor;
					case -4:
						return grassCursor;
					case -3:
						return iceCursor;
					case -2:
						return waterCursor;
				}
			}
		}
		return null;
	}
	
	/**
	* returns the kind of the cell,
	* or -666 when the position is outside the board or has no cell
	**/
	private int cellValue(int col, int row) {
		if (col >= 0 &&
			col < boardCols &&
			row >= 0 &&
			row < boardRows) {
			if (cells[col][row] != null) {
				return cells[col][row].kind;
			}
		}
		// -666 differs from every kind, so callers comparing the result with 0 or a unit kind
		// treat off-board and missing positions as neither empty nor matching.
		return -666;
	}
	
	/**
	 * Must run before each findPath and countGroup call, because both overwrite cellScratch.
	 * Missing cells become -1, which neither search treats as passable or matching.
	 */
	private void copyCellValues() {
		for (int col = 0; col < boardCols; ++col) {
			for (int row = 0; row < boardRows; ++row) {
				if (cells[col][row] != null) {
					cellScratch[col][row] = cells[col][row].kind;
				} else {
					cellScratch[col][row] = -1;
				}
			}
		}
	}
	
	/**
	 * Floods breadth-first from the start over empty cells (scratch value 0), then walks greedily
	 * back from the target towards the start. It returns true and fills moveDirs when the walk
	 * reaches the start. Water, obstacles, units and missing cells are never entered. The target
	 * itself need not be empty: the walk fails at once only if the target is an empty cell the
	 * flood did not reach. Any exception is logged and yields false.
	 */
	private boolean findPath(int col1, int row1, int col2, int row2) { //flood fill from the start, then walk back from the target
		try {
			copyCellValues();
			final int length = 70;
			
			int[]list1x = new int[length]; //current front, columns
			int[]list1y = new int[length]; //current front, rows
			int[]list2x = new int[length]; //next front, columns
			int[]list2y = new int[length]; //next front, rows
			int lastNumber = 0;
			// The start is marked -10 so the walk back recognises it and the flood never re-enters
			// it. Every flooded cell gets -11 or lower, which separates all of them from kinds,
			// from -1 and from 0.
			cellScratch[col1][row1] = -10;
			list1x[lastNumber] = col1;
			list1y[lastNumber] = row1;
			pathLength = -11;
			++lastNumber;
			boolean stopCheck = true;
			// Each wave expands every cell of the current front into list2; the loop ends on the
			// first wave that reaches no new cell.
			do {
				stopCheck = true;
				int lastNumCopy = lastNumber;
				lastNumber = 0;
				
				for (int index = 0; index < lastNumCopy; ++index) {
					// Example from start (2,2), an even column: its empty straight neighbours get
					// -11, pathLength drops to -12, and its upper diagonals (3,1) and (1,1) get
					// -12; the end of the wave then makes pathLength -13. Because pathLength also
					// drops after every front cell, the values record discovery order rather than
					// exact distance. From the same cell, a straight neighbour is always numbered
					// one above a diagonal one.
					if (list1x[index] + 1 < boardCols &&
						cellScratch[list1x[index] + 1][list1y[index]] == 0) {
						cellScratch[list1x[index] + 1][list1y[index]] = pathLength;
						list2x[lastNumber] = list1x[index] + 1;
						list2y[lastNumber] = list1y[index];
						++lastNumber;
						stopCheck = false;
					}
					if (list1x[index] - 1 >= 0 &&
						cellScratch[list1x[index] - 1][list1y[index]] == 0) {
						cellScratch[list1x[index] - 1][list1y[index]] = pathLength;
						list2x[lastNumber] = list1x[index] - 1;
						list2y[lastNumber] = list1y[index];
						++lastNumber;
						stopCheck = false;
					}
					if (list1y[index] + 1 < boardRows &&
						cellScratch[list1x[index]][list1y[index] + 1] == 0) {
						cellScratch[list1x[index]][list1y[index] + 1] = pathLength;
						list2x[lastNumber] = list1x[index];
						list2y[lastNumber] = list1y[index] + 1;
						++lastNumber;
						stopCheck = false;
					}
					if (list1y[index] - 1 >= 0 &&
						cellScratch[list1x[index]][list1y[index] - 1] == 0) {
						cellScratch[list1x[index]][list1y[index] - 1] = pathLength;
						list2x[lastNumber] = list1x[index];
						list2y[lastNumber] = list1y[index] - 1;
						++lastNumber;
						stopCheck = false;
					}
					--pathLength;
					if (list1x[index] % 2 != 0) { //odd columns touch the diagonals below
						if (list1x[index] + 1 < boardCols &&
							list1y[index] + 1 < boardRows &&
							cellScratch[list1x[index] + 1][list1y[index] + 1] == 0) {
							cellScratch[list1x[index] + 1][list1y[index] + 1] = pathLength;
							list2x[lastNumber] = list1x[index] + 1;
							list2y[lastNumber] = list1y[index] + 1;
							++lastNumber;
							stopCheck = false;
						}
						if (list1x[index] - 1 >= 0 &&
							list1y[index] + 1 < boardRows &&
							cellScratch[list1x[index] - 1][list1y[index] + 1] == 0) {
							cellScratch[list1x[index] - 1][list1y[index] + 1] = pathLength;
							list2x[lastNumber] = list1x[index] - 1;
							list2y[lastNumber] = list1y[index] + 1;
							++lastNumber;
							stopCheck = false;
						}
					} else { //even columns touch the diagonals above
						if (list1x[index] + 1 < boardCols &&
							list1y[index] - 1 >= 0 &&
							cellScratch[list1x[index] + 1][list1y[index] - 1] == 0) {
							cellScratch[list1x[index] + 1][list1y[index] - 1] = pathLength;
							list2x[lastNumber] = list1x[index] + 1;
							list2y[lastNumber] = list1y[index] - 1;
							++lastNumber;
							stopCheck = false;
						}
						if (list1x[index] - 1 >= 0 &&
							list1y[index] - 1 >= 0 &&
							cellScratch[list1x[index] - 1][list1y[index] - 1] == 0) {
							cellScratch[list1x[index] - 1][list1y[index] - 1] = pathLength;
							list2x[lastNumber] = list1x[index] - 1;
							list2y[lastNumber] = list1y[index] - 1;
							++lastNumber;
							stopCheck = false;
						}
					}
				}
				// Copies the whole fixed-size lists rather than just lastNumber entries; only the
				// first lastNumber entries of list1 are read in the next wave.
				for (int copyIndex = 0; copyIndex < list1x.length; ++copyIndex) {
					list1x[copyIndex] = list2x[copyIndex];
					list1y[copyIndex] = list2y[copyIndex];
					list2x[copyIndex] = 0;
					list2y[copyIndex] = 0;
				}
				--pathLength;
			} while (!stopCheck);
			
			// Cleared first so every entry past the new path is 0, which is how consumers of
			// moveDirs find its end.
			for (int index = 0; index < moveDirs.length; ++index) {
				moveDirs[index] = 0;
			}
			
			pathLength = 0;
			int col = col2;
			int row = row2;
			int best = -100; //kept between steps
			int direction = 0;
			// Each step moves from the current cell to the flooded neighbour with the highest
			// value, i.e. the one discovered earliest, and records the direction taken. Because
			// best is not reset, a step accepts only neighbours at least as high as the previous
			// choice. If none qualifies, direction stays 0 and nothing moves, and the walk repeats
			// until the length check below returns false.
			do {
				int left = -100;
				int right = -100;
				int down = -100;
				int up = -100;
				int upLeft = -100;
				int upRight = -100;
				int downLeft = -100;
				int downRight = -100;
				// A cell still at 0 after the flood is an empty cell the flood never reached.
				if (cellScratch[col][row] == 0) {
					return false;
				}
				if (col + 1 < boardCols) {
					if (cellScratch[col + 1][row] <= -10) {
						right = cellScratch[col + 1][row];
					}
					if (col % 2 == 0) {
						if (row - 1 >= 0 && cellScratch[col + 1][row - 1] <= -10) {
							upRight = cellScratch[col + 1][row - 1];
						}
					} else if (row + 1 < boardRows && cellScratch[col + 1][row + 1] <= -10) {
						downRight = cellScratch[col + 1][row + 1];
					}
				}
				if (col - 1 >= 0) {
					if (cellScratch[col - 1][row] <= -10) {
						left = cellScratch[col - 1][row];
					}
					if (col % 2 == 0) {
						if (row - 1 >= 0 && cellScratch[col - 1][row - 1] <= -10) {
							upLeft = cellScratch[col - 1][row - 1];
						}
					} else if (row + 1 < boardRows && cellScratch[col - 1][row + 1] <= -10) {
						downLeft = cellScratch[col - 1][row + 1];
					}
				}
				if (row + 1 < boardRows && cellScratch[col][row + 1] <= -10) {
					down = cellScratch[col][row + 1];
				}
				if (row - 1 >= 0 && cellScratch[col][row - 1] <= -10) {
					up = cellScratch[col][row - 1];
				}
				// With <=, equal values go to the direction tested last. For example, down wins
				// over up and left wins over right, and an up-left neighbour wins over every other
				// direction.
				if (best <= right) {
					best = right;
					direction = DIR_RIGHT;
				}
				if (best <= left) {
					best = left;
					direction = DIR_LEFT;
				}
				if (best <= up) {
					best = up;
					direction = DIR_UP;
				}
				if (best <= down) {
					best = down;
					direction = DIR_DOWN;
				}
				if (best <= downRight) {
					best = downRight;
					direction = DIR_RIGHT_DOWN;
				}
				if (best <= downLeft) {
					best = downLeft;
					direction = DIR_LEFT_DOWN;
				}
				if (best <= upRight) {
					best = upRight;
					direction = DIR_RIGHT_UP;
				}
				if (best <= upLeft) {
					best = upLeft;
					direction = DIR_LEFT_UP;
				}
				// best is still -100 only if no step so far, this one included, has found a
				// flooded neighbour.
				if (best == -100) {
					return false;
				}
				switch (direction) {
				case DIR_RIGHT:
					++col;
					break;
				case DIR_LEFT:
					--col;
					break;
				case DIR_DOWN:
					++row;
					break;
				case DIR_UP:
					--row;
					break;
				case DIR_RIGHT_DOWN:
					++col;
					++row;
					break;
				case DIR_LEFT_DOWN:
					--col;
					++row;
					break;
				case DIR_RIGHT_UP:
					++col;
					--row;
					break;
				case DIR_LEFT_UP:
					--col;
					--row;
					break;
				}
				// The recorded code points from the target side towards the start; the reversal
				// below turns each one around.
				moveDirs[pathLength] = direction;
				++pathLength;
				direction = 0;
				// moveDirs holds boardCols * boardRows entries, so a walk that long is treated as
				// no path.
				if (pathLength >= moveDirs.length) {
					return false;
				}
			} while (col != col1 || row != row1);
			busyWait(5L);
			//reverse the directions so that the path leads from the start to the target
			for (int index = 0; index < moveDirs.length; ++index) {
				if (moveDirs[index] == DIR_RIGHT_DOWN) {
					moveDirs[index] = DIR_LEFT_UP;
					continue;
				}
				if (moveDirs[index] == DIR_LEFT_DOWN) {
					moveDirs[index] = DIR_RIGHT_UP;
					continue;
				}
				if (moveDirs[index] == DIR_LEFT_UP) {
					moveDirs[index] = DIR_RIGHT_DOWN;
					continue;
				}
				if (moveDirs[index] == DIR_RIGHT_UP) {
					moveDirs[index] = DIR_LEFT_DOWN;
					continue;
				}
				// Straight codes are negated, and a 0 stays 0, so the unused tail keeps marking
				// the end.
				moveDirs[index] *= -1;
			}
			// ImageUtils.reverseArray reverses the order of the steps, and its returned array
			// replaces moveDirs.
			moveDirs = ImageUtils.reverseArray(moveDirs);
			return true;
		} catch (Exception e1) {
			System.out.println("NOTIFY : GAMEPLAY : mapFindWay: NO WAY");
			return false;
		}
	}
	
	/**
	 * Tries the three unit kinds 1 to 3 in a random order, each once. It returns the first kind
	 * placeUnit manages to place, or 0 when none fits. The two draws whose results are discarded
	 * only advance the shared generator.
	 */
	private int placeRandomUnit() {
		int first = 1 + AMAZONS.instance.rnd.nextInt(3);
		AMAZONS.instance.rnd.nextInt(3);
		AMAZONS.instance.rnd.nextInt(3);
		int second;
		// Redraws until the value differs from first; the next loop likewise leaves the one
		// remaining kind, so second and third complete a permutation.
		do {
			second = 1 + AMAZONS.instance.rnd.nextInt(3);
		} while (second == first);
		int third;
		do {
			third = 1 + AMAZONS.instance.rnd.nextInt(3);
		} while (third == first || third == second);
		int placed;
		if ((placed = placeUnit(first)) == 0) {
			placed = placeUnit(second);
		}
		if (placed == 0) {
			placed = placeUnit(third);
		}
		return placed;
	}
	
	/**
	 * A qualifying cell is empty and has no neighbour of the same kind among its six neighbours:
	 * the straight four plus the two diagonals chosen by column parity, as in countGroup. So a new
	 * unit never touches one of its own kind when placed. The first scan only proves that such a
	 * cell exists; its break leaves just the row loop, but found stays true. The random draw that
	 * follows repeats until it hits a qualifying cell, which ends because one exists.
	 */
	private int placeUnit(int kind) { //places a unit on an empty cell with no neighbour of the same kind
		boolean found = false;
		
		int col;
		int row;
		for (col = 0; col < boardCols; ++col) {
			for (row = 0; row < boardRows; ++row) {
				if (cellValue(col, row) == 0) {
					boolean free = true;
					if (cellValue(col + 1, row) == kind) {
						free = false;
					} else if (cellValue(col - 1, row) == kind) {
						free = false;
					} else if (cellValue(col, row + 1) == kind) {
						free = false;
					} else if (cellValue(col, row - 1) == kind) {
						free = false;
					} else if (col %2 == 0) {
						if (cellValue(col + 1, row - 1) == kind) {
							free = false;
						} else if (cellValue(col - 1, row - 1) == kind) {
							free = false;
						}
					} else if (cellValue(col + 1, row + 1) == kind) {
						free = false;
					} else if (cellValue(col - 1, row + 1) == kind) {
						free = false;
					}
					if (free) {
						found = true;
						break;
					}
				}
			}
		}
		if (!found) {
			return 0;
		}
		do {
			do {
				col = AMAZONS.instance.rnd.nextInt(boardCols);
				row = AMAZONS.instance.rnd.nextInt(boardRows);
			} while (cellValue(col, row) != 0);
			
			boolean free = true;
			if (cellValue(col + 1, row) == kind) {
				free = false;
			} else if (cellValue(col - 1, row) == kind) {
				free = false;
			} else if (cellValue(col, row + 1) == kind) {
				free = false;
			} else if (cellValue(col, row - 1) == kind) {
				free = false;
			} else if (col % 2 == 0) {
				if (cellValue(col + 1, row - 1) == kind) {
					free = false;
				} else if (cellValue(col - 1, row - 1) == kind) {
					free = false;
				}
			} else if (cellValue(col + 1, row + 1) == kind) {
				free = false;
			} else if (cellValue(col - 1, row + 1) == kind) {
				free = false;
			}
			
			if (free) {
				// The Piece object stays in its slot and only its kind is changed; a puff and a
				// sparkle effect are created at the cell.
				cells[col][row].reset();
				cells[col][row].kind = kind;
				new Puff(this, col, row, 2, false);
				new Sparkle(this, col, row);
				return kind;
			}
		} while (true);
	}
	
	/**
	 * Returns false without any change when the board has no empty cell. Otherwise it draws random
	 * cells until one exists, is not water and is empty, and gives that cell pieceKind. nextInt(3)
	 * yields 0 to 2, so random obstacles are 4, 5 or 6.
	 */
	private boolean spawnPiece(int kind) { //kind 0 picks a random obstacle (4 to 6)
		int pieceKind;
		if (kind == 0) {
			pieceKind = 4 + AMAZONS.instance.rnd.nextInt(3);
		} else {
			pieceKind = kind;
		}
		boolean hasEmpty = false;
		int col;
		int row;
		
		for (col = 0; col < boardCols; ++col) {
			for (row = 0; row < boardRows; ++row) {
				if (cellValue(col, row) == 0) {
					hasEmpty = true;
					break;
				}
			}
		}
		if (!hasEmpty) {
			return false;
		}
		do {
			col = AMAZONS.instance.rnd.nextInt(boardCols);
			row = AMAZONS.instance.rnd.nextInt(boardRows);
		} while (cells[col][row] == null ||
			cells[col][row].side == -2 ||
			cells[col][row].kind != 0 ||
			!hasEmpty);
		
		cells[col][row].reset();
		cells[col][row].kind = pieceKind;
		new Puff(this, col, row, 2, false);
		return true;
	}
	
	/**
	 * Moves every piece with a positive kind, units and obstacles alike, to a random empty cell.
	 * It swaps the two Piece objects and then swaps column, row and side back, so each grid
	 * position keeps its coordinates and terrain while the kind and the rest of the piece move.
	 * Cells are scanned in order, so a piece moved to a later cell can be moved again in the same
	 * pass. The target search loops until it draws an empty cell, so it needs at least one on the
	 * board.
	 */
	private void shuffleCells() {
		for (int col = 0; col < boardCols; ++col) {
			for (int row = 0; row < boardRows; ++row) {
				if (cells[col][row] != null) {
					if (cells[col][row].kind > 0) {
						int targetCol;
						int targetRow;
						do {
							targetCol = AMAZONS.instance.rnd.nextInt(boardCols);
							targetRow = AMAZONS.instance.rnd.nextInt(boardRows);
						} while (cells[targetCol][targetRow] == null ||
							cells[targetCol][targetRow].kind != 0);
						
						//swap the pieces but keep position and terrain with the cell
						Piece swapped = cells[targetCol][targetRow];
						cells[targetCol][targetRow] = cells[col][row];
						cells[col][row] = swapped;
						int temp = cells[targetCol][targetRow].column;
						cells[targetCol][targetRow].column = cells[col][row].column;
						cells[col][row].column = temp;
						temp = cells[targetCol][targetRow].row;
						cells[targetCol][targetRow].row = cells[col][row].row;
						cells[col][row].row = temp;
						temp = cells[targetCol][targetRow].side;
						cells[targetCol][targetRow].side = cells[col][row].side;
						cells[col][row].side = temp;
					}
				}
			}
		}
	}
	
	/**
	 * Waits 200 ms and then restarts GFX_TIMER. The next frame therefore measures elapsed time
	 * from now, and the wait is not turned into skipped update passes through GFX_SKIP_DRAW.
	 */
	public final void resetFrameTimer() {
		busyWait(200L);
		AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
	}
	
	/**
	 * Depth-first count of the cells in cellScratch equal to kind, starting from a cell of that
	 * kind. Visited cells are set to 0, which no unit kind uses, so cellScratch has to be refilled
	 * before the next count. With mark set, each cell is flagged and its position appended to
	 * pathX and pathY, which checkGroups sizes to hold the whole board.
	 */
	private int countGroup(int col, int row, int kind, boolean mark) { //size of the connected group of this kind
		cellScratch[col][row] = 0; //mark as visited
		int size = 1;
		if (mark) {
			// grouped stops checkGroups from starting a second count at any cell of a group it has
			// already handled in this pass.
			cells[col][row].grouped = true;
			pathX[groupSize] = col;
			pathY[groupSize] = row;
			++groupSize;
		}
		if (col + 1 < boardCols &&
			cellScratch[col + 1][row] == kind) {
			size += countGroup(col + 1, row, kind, mark);
		}
		if (col - 1 >= 0 &&
			cellScratch[col - 1][row] == kind) {
			size += countGroup(col - 1, row, kind, mark);
		}
		if (row + 1 < boardRows &&
			cellScratch[col][row + 1] == kind) {
			size += countGroup(col, row + 1, kind, mark);
		}
		if (row - 1 >= 0 &&
			cellScratch[col][row - 1] == kind) {
			size += countGroup(col, row - 1, kind, mark);
		}
		// As in findPath, odd columns reach the diagonals in row + 1 and even columns those in row
		// - 1.
		if (col % 2 != 0) {
			if (col + 1 < boardCols &&
				row + 1 < boardRows &&
				cellScratch[col + 1][row + 1] == kind) {
				size += countGroup(col + 1, row + 1, kind, mark);
			}
			if (col - 1 >= 0 &&
				row + 1 < boardRows &&
				cellScratch[col - 1][row + 1] == kind) {
				size += countGroup(col - 1, row + 1, kind, mark);
			}
		} else {
			if (col + 1 < boardCols &&
				row - 1 >= 0 &&
				cellScratch[col + 1][row - 1] == kind) {
				size += countGroup(col + 1, row - 1, kind, mark);
			}
			
			if (col - 1 >= 0 &&
				row - 1 >= 0 &&
				cellScratch[col - 1][row - 1] == kind) {
				size += countGroup(col - 1, row - 1, kind, mark);
			}
		}
		
		return size;
	}
	
	/**
	 * For each unit of kind 1, 2 or 3 not yet grouped, counts its connected group on a fresh copy
	 * of the kinds. A group of two or more is counted a second time with marking, which collects
	 * its cells in depth-first order. One cell of the group gets a puff, and every other cell is
	 * sent towards it with setTarget. The grouped flags keep cells of a handled group from being
	 * counted again and are cleared at the end; an exception is logged and ends the pass.
	 */
	private void checkGroups() { //merges groups of adjacent units of the same kind
		try {
			// Sized to the whole board, so a group fits even if it covers every cell.
			pathX = new int[boardCols * boardRows];
			pathY = new int[boardCols * boardRows];
			groupSize = 0;
			
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					if (cells[col][row] != null) {
						if (!cells[col][row].grouped) {
							int kind;
							if ((kind = cells[col][row].kind) == 1 ||
								kind == 3 ||
								kind == 2) {
								// A fresh copy is taken for each group, because earlier counts
								// left their visited cells at 0.
								copyCellValues();
								int size;
								if ((size = countGroup(col, row, kind,
									false)) > 1) {
									int index;
									groupSize = 0;
									for (index = 0; index < pathX.length; ++index) {
										pathX[index] = -1;
										pathY[index] = -1;
									}
									// Refilled again because the unmarked count just set this
									// group's cells to 0.
									copyCellValues();
									countGroup(col, row, kind, true);
									//from here on kind holds the index of the cell that stays
									if (size == 2) {
										// Example: three units in a row found from the left end
										// are recorded left, middle, right, so index 1 keeps the
										// middle cell and the outer two move to it. Sizes 2, 3 and
										// 4 pick indexes 0, 1 and 1; for larger groups kind keeps
										// the unit's own value, which is then used as the index.
										kind = 0;
									} else if (size == 3) {
										kind = 1;
									} else if (size == 4) {
										kind = 1;
										// The bonus check runs only for groups of exactly four and
										// only while lastKillX holds a position. Which popup
										// appears depends on whether that position equals the
										// group's second recorded cell; a match also earns a light
										// charge, up to 3.
										if (lastKillX > -1) {
											if (lastKillX == pathX[1] &&
												lastKillY == pathY[1]) {
												new Message(this,
													" \u0421\u0423\u041f\u0415\u0420\u041a\u0420\u0423\u0422\u041e!!!     \u0425 4     \u0411\u041e\u041d\u0423\u0421 : 1 \u0423\u0414\u0410\u0420 \u041c\u041e\u041b\u041d\u0418\u0415\u0419",
													AMAZONS.instance.GFX_HEIGHT - 30);
												if (lightCharges < 3) {
													++lightCharges;
												}
											} else {
												new Message(this,
													" \u041a\u0420\u0423\u0422\u041e!!!     \u0425 4",
													AMAZONS.instance.GFX_HEIGHT - 30);
											}
										}
										lastKillX = -1;
										lastKillY = -1;
									}
									
									for (index = 0; index < size; ++index) {
										if (index == kind) {
											new Puff(this, pathX[index],
												pathY[index], 2, false);
										} else if (pathX[index] != -1) {
											// Every cell other than the staying one gets the
											// staying cell's position as its target.
											cells[pathX[index]][pathY[index]]
												.setTarget(pathX[kind],
													pathY[kind]);
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Clears the flags so the next checkGroups call starts with no cell marked.
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					if (cells[col][row] != null &&
						cells[col][row].grouped) {
						cells[col][row].grouped = false;
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("ERROR : GAMEPLAY.mapCheckGroup");
		}
	}
	
	/**
	 * Creates a Beam, which registers itself in the beams pool. DIR_LEFT, DIR_DOWN and DIR_UP
	 * change the spread; any other value keeps the default rightward spray.
	 */
	public final void spawnSparks(final int col, final int row,
	                              final int direction) {
		new Beam(col, row, direction);
	}
	
	/** Red particles flying from a cell; registers itself in beams. */
	public class Beam {
		/**
		 * Screen centre of the cell from columnX and rowY; particles start 10 pixels above it.
		 */
		public int startX;
		public int startY;
		/**
		 * A particle is dropped once vys / 3 exceeds this value.
		 */
		public int limit;
		public boolean finished;
		/**
		 * An entry of -1 marks a dropped particle, which update and paint skip.
		 */
		public int[] xs;
		public int[] ys;
		public int[] dxs;
		/**
		 * Vertical speed in thirds of a pixel per step; update adds one each step, so particles
		 * fall faster over time.
		 */
		public int[] vys;
		public int[] widths;
		/**
		 * Number of particles; every particle array is sized by it in the constructor.
		 */
		public int count = 5;
		/**
		 * Starts at 0, so the first update after creation moves the particles immediately.
		 */
		public long lastTime;
		
		/**
		 * In the default spray, vys starts between 1 and 6 and dxs between 4 and 8. A particle
		 * with vys 6 moves down 2 pixels on its first step and is dropped on the step where vys
		 * reaches 18, since 18 / 3 is 6, which is above limit 5. For DIR_UP, vys starts between
		 * -15 and -10 with limit 0, so particles rise first and are dropped once vys reaches 3. If
		 * all ten beam slots are taken, the beam is never registered and so never drawn.
		 */
		public Beam(int col, int row, int direction) {
			startX = columnX(col);
			startY = rowY(col, row);
			xs = new int[count];
			ys = new int[count];
			dxs = new int[count];
			vys = new int[count];
			widths = new int[count];
			
			for (int index = 0; index < count; ++index) {
				xs[index] = startX;
				ys[index] = startY - 10;
				dxs[index] = 4 + AMAZONS.instance.rnd.nextInt(5);
				vys[index] = -AMAZONS.instance.rnd.nextInt(6) + 6;
				limit = 5;
				if (direction == DIR_LEFT) {
					dxs[index] = -dxs[index];
				}
				if (direction == DIR_DOWN) {
					limit = 5;
					dxs[index] -= AMAZONS.instance.rnd.nextInt(9);
				}
				if (direction == DIR_UP) {
					limit = 0;
					vys[index] = -AMAZONS.instance.rnd.nextInt(6) - 10;
					dxs[index] -= AMAZONS.instance.rnd.nextInt(9);
				}
				widths[index] = 1 + AMAZONS.instance.rnd.nextInt(3);
			}
			
			for (int index = 0; index < beams.length; ++index) {
				if (beams[index] == null) {
					beams[index] = this;
					break;
				}
			}
		}
		
		/**
		 * Advances at most every 40 ms. finished is set first and cleared by any particle still
		 * alive at the start of the step, so it becomes true one step after the last particle is
		 * dropped; the game loop then frees the slot.
		 */
		public final void update() {
			if (!finished &&
				System.currentTimeMillis() - lastTime > 40L) {
				finished = true;
				
				for (int index = 0; index < count; ++index) {
					if (xs[index] != -1) {
						xs[index] += dxs[index];
						ys[index] += vys[index] / 3;
						++vys[index];
						if (vys[index] / 3 > limit) {
							xs[index] = -1;
						}
						finished = false;
					}
				}
				lastTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Runs on the game thread before play. It loads the loading-screen images, builds the board
	 * and pre-renders it into boardImage, cuts the animation frames, loads the cursor and HUD
	 * images, creates the effect pools and the music, and places the first units and obstacles.
	 * Between steps, loadProgress and repaint drive the loading screen in paint. Each load group
	 * has its own catch, so a failure logs a line and loading carries on with whatever was already
	 * set.
	 */
	private void loadGame() {
		phase = 1;
		applyDifficulty();
		try {
			// paint draws these three images while loadProgress is 0.
			loadingBar = Image.createImage("/gfx/loading_bar.png");
			backgroundImage = Image.createImage(AMAZONS.instance.GFX_PATH + "background.png");
			tempImage = Image.createImage("/gfx/control.png");
		} catch (Exception ex1) {
			System.out
				.println("ERROR : GAMEPLAY : gameLoading : imgLoadingBar");
		}
		// The waits around repaint let the UI thread draw each loading screen before this thread
		// moves on.
		busyWait(1000L);
		loadProgress = 0;
		repaint();
		busyWait(1000L);
		// The control image is drawn only at progress 0, so it is released once that screen has
		// had a second to appear.
		tempImage = null;
		System.gc();
		busyWait(100L);
		loadProgress = 10;
		repaint();
		try {
			Image iceImg = Image.createImage("/gfx/part_ice.png");
			Image grassImg = Image.createImage("/gfx/part_grass.png");
			Image desertImg = Image.createImage("/gfx/part_desert.png");
			Image waterImg = Image.createImage("/gfx/part_water.png");
			String boardAndTimeTitle;
			// The board background name comes from the board size and the time of day. For
			// example, bigEarth set and dayTime clear give big_night.png under GFX_PATH.
			if (AMAZONS.instance.bigEarth) {
				boardAndTimeTitle = "big_";
			} else {
				boardAndTimeTitle = "small_";
			}
			if (AMAZONS.instance.dayTime) {
				boardAndTimeTitle = boardAndTimeTitle + "day";
			} else {
				boardAndTimeTitle = boardAndTimeTitle + "night";
			}
			tempImage = Image.createImage(AMAZONS.instance.GFX_PATH + boardAndTimeTitle + ".png");
			
			//the board is rendered once into an off-screen image
			boardImage = Image.createImage(AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
			boardImage.getGraphics().drawImage(tempImage, 0, 0, 0);
			tempImage = null;
			System.gc();
			busyWait(20L);
			Graphics boardGraphics = boardImage.getGraphics();
			int[][] layout;
			int waterCount;
			int[][] originalLayout;
			// bigEarth fixes the board size here, and bigBoard keeps that choice for the extra
			// starting units and the score record.
			if (AMAZONS.instance.bigEarth) {
				cells = new Piece[7][10];
				layout = bigLayout;
				waterCount = 10;
				boardTop = 49;
				boardCols = 7;
				boardRows = 10;
				bigBoard = true;
			} else {
				cells = new Piece[5][6];
				layout = smallLayout;
				waterCount = 4;
				boardTop = 10;
				boardCols = 5;
				boardRows = 6;
				bigBoard = false;
			}
			
			// A copy of the layout taken before water is added; cells later cleared of water get
			// their terrain back from it.
			originalLayout = new int[boardCols][boardRows];
			
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					originalLayout[col][row] = layout[col][row];
				}
			}
			// rnd is reseeded with the current time, so each board is generated differently.
			AMAZONS.instance.rnd.setSeed(System.currentTimeMillis());
			int placed = 0;
			
			//place the water cells: half near the left and right edges, the rest next to existing water
			do {
				int col = AMAZONS.instance.rnd.nextInt(boardCols);
				int row = AMAZONS.instance.rnd.nextInt(boardRows);
				// The first waterCount / 2 water cells (5 on the big board, 2 on the small)
				// alternate between the left and right thirds of the columns. On the big board
				// boardCols / 3 is 2, giving columns 0-1 on the left and 4-5 on the right (2 * 7 /
				// 3 is 4); on the small board they are column 0 and column 3. The remaining water
				// goes only next to existing water at col ± 1 or row ± 1. A draw that lands on a
				// missing cell or on existing water is simply retried.
				if (placed < waterCount / 2) {
					int waterCol;
					if (placed % 2 == 0) {
						waterCol = AMAZONS.instance.rnd.nextInt(boardCols / 3);
					} else {
						waterCol = 2 * boardCols / 3 + AMAZONS.instance.rnd
							.nextInt(boardCols / 3);
					}
					if (layout[waterCol][row] != -1 && layout[waterCol][row] != -2) {
						layout[waterCol][row] = -2;
						++placed;
					}
				} else if (layout[col][row] != -1 && layout[col][row] != -2) {
					boolean isolated = true;
					if (col - 1 >= 0 && layout[col - 1][row] == -2) {
						isolated = false;
					}
					if (col + 1 < boardCols && layout[col + 1][row] == -2) {
						isolated = false;
					}
					if (row - 1 >= 0 && layout[col][row - 1] == -2) {
						isolated = false;
					}
					if (row + 1 < boardRows && layout[col][row + 1] == -2) {
						isolated = false;
					}
					
					if (!isolated) {
						layout[col][row] = -2;
						++placed;
					}
				}
			} while (placed < waterCount);
			
			// Water cells get kind -2 as well as side -2, so every test for an empty cell (kind 0)
			// skips them.
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					if (layout[col][row] != -1) {
						cells[col][row] = new Piece(col, row,
							layout[col][row]);
						if (layout[col][row] == -2) {
							cells[col][row].kind = -2;
						}
					}
				}
			}
			// The cursor starts in the middle column one row above the middle: (3, 4) on the big
			// board and (2, 2) on the small one. That cell is forced back to its original terrain
			// and emptied, so it can serve as the start of the reachability searches below.
			cursorCol = boardCols / 2;
			cursorRow = boardRows / 2 - 1;
			layout[cursorCol][cursorRow] = originalLayout[cursorCol][cursorRow];
			cells[cursorCol][cursorRow].side = originalLayout[cursorCol][cursorRow];
			cells[cursorCol][cursorRow].kind = 0;
			// Both arrays must exist before the first findPath call just below.
			moveDirs = new int[boardCols * boardRows];
			cellScratch = new int[boardCols][boardRows];
			
			//clear water next to cells that cannot be reached from the cursor
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					if (cellValue(col, row) == 0) {
						boolean reachable;
						try {
							reachable = findPath(cursorCol, cursorRow, col, row);
						} catch (Exception ex) {
							reachable = false;
						}
						if (!reachable) {
							// For each empty cell that findPath cannot reach from the cursor, the
							// neighbours lying towards the cursor, by column and by row, are
							// restored to their original terrain and emptied, whatever they held.
							// The pass runs once, and each cell is checked in grid order against
							// the board as changed so far.
							if (cursorCol < col && col - 1 >= 0 && cells[col - 1][row] != null) {
								cells[col - 1][row].side = originalLayout[col - 1][row];
								cells[col - 1][row].kind = 0;
								layout[col - 1][row] = originalLayout[col - 1][row];
							}
							if (cursorCol > col && col + 1 < boardCols && cells[col + 1][row] != null) {
								cells[col + 1][row].side = originalLayout[col + 1][row];
								cells[col + 1][row].kind = 0;
								layout[col + 1][row] = originalLayout[col + 1][row];
							}
							if (cursorRow < row && row - 1 >= 0 && cells[col][row - 1] != null) {
								cells[col][row - 1].side = originalLayout[col][row - 1];
								cells[col][row - 1].kind = 0;
								layout[col][row - 1] = originalLayout[col][row - 1];
							}
							if (cursorRow > row && row + 1 < boardRows && cells[col][row + 1] != null) {
								cells[col][row + 1].side = originalLayout[col][row + 1];
								cells[col][row + 1].kind = 0;
								layout[col][row + 1] = originalLayout[col][row + 1];
							}
						}
					}
				}
			}
			
			// Tiles are drawn into boardImage only after the water is final, each centred on its
			// cell's position.
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					if (layout[col][row] != -1) {
						int x = columnX(col);
						int y = rowY(col, row);
						switch (layout[col][row]) {
						case -5:
							boardGraphics.drawImage(desertImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
							break;
						case -4:
							boardGraphics.drawImage(grassImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
							break;
						case -3:
							boardGraphics.drawImage(iceImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
							break;
						case -2:
							boardGraphics.drawImage(waterImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				}
			}
			
			//outline grass and desert cells towards water and ice
			for (int col = 0; col < boardCols; ++col) {
				for (int row = 0; row < boardRows; ++row) {
					// For each grass or desert cell, each of its six edges is outlined when the
					// neighbour across it holds -2 or -1 (water or no cell), since those are the
					// only layout values of -2 and above. The outer edges of the first and last
					// columns are always outlined. row - 1 + col % 2 picks the upper side
					// neighbour (row - 1 in even columns, row in odd ones) and row + col % 2 picks
					// the lower one, matching the column offset in rowY.
					if (layout[col][row] != 0 &&
						(layout[col][row] == -4 || layout[col][row] == -5)) {
						int x = columnX(col);
						int y = rowY(col, row);
						boolean edgeDown = false;
						boolean edgeUp = false;
						boolean edgeDownRight = false;
						boolean edgeUpRight = false;
						boolean edgeDownLeft = false;
						boolean edgeUpLeft = false;
						if (col - 1 >= 0) {
							if (layout[col - 1][row - 1 +
								(col % 2)] >= -2) {
								edgeUpLeft = true;
							}
							if (row + 1 < layout[col].length) {
								if (layout[col - 1][row + col % 2] >= -2) {
									edgeDownLeft = true;
								}
							}
						} else {
							edgeDownLeft = true;
							edgeUpLeft = true;
						}
						if (col + 1 < layout.length) {
							if (layout[col + 1][row - 1 + col % 2] >= -2) {
								edgeUpRight = true;
							}
							if (row + 1 < layout[col].length) {
								if (layout[col + 1][row + col % 2] >= -2) {
									edgeDownRight = true;
								}
							}
						} else {
							edgeDownRight = true;
							edgeUpRight = true;
						}
						if (row - 1 >= 0 && layout[col][row - 1] >= -2) {
							edgeUp = true;
						}
						if (row + 1 < layout[col].length) {
							if (layout[col][row + 1] >= -2) {
								edgeDown = true;
							}
						}
						// The lines trace a 30 by 18 outline centred on (x, y): the slanted edges
						// span 8 pixels inwards from x ± 15, and the top and bottom edges run
						// along y - 9 and y + 8.
						if (edgeUpLeft) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x - 15, y - 1, x - 15 + 8,
								y - 9);
						}
						if (edgeDownLeft) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x - 15, y, x - 15 + 8,
								y + 9 - 1);
						}
						if (edgeUpRight) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x + 15 - 1, y - 1, x + 15 - 8 - 1,
								y - 9);
						}
						if (edgeDownRight) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x + 15 - 1, y, x + 15 - 8 - 1,
								y + 9 - 1);
						}
						if (edgeUp) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x - 15 + 8, y - 9, x + 15 - 8 - 1,
								y - 9);
						}
						if (edgeDown) {
							boardGraphics.setColor(16579253);
							boardGraphics.drawLine(x - 15 + 8, y + 9 - 1, x + 15 - 8 - 1,
								y + 9 - 1);
						}
					}
				}
			}
			
			loadProgress = 30;
			repaint();
			// The blur is applied to the whole finished board image, tiles and outlines included.
			boardImage = ImageUtils.blur(boardImage);
			loadProgress = 60;
			repaint();
			System.gc();
			busyWait(500L);
			// After this the board exists only as cells and boardImage. The rules screen at
			// progress 60 still draws loadingBar and backgroundImage, so they are dropped only
			// after the 500 ms wait.
			bigLayout = null;
			smallLayout = null;
			loadingBar = null;
			backgroundImage = null;
			System.gc();
			busyWait(20L);
		} catch (Exception ex) {
			System.out.println(" ERROR : GAMEPLAY : gameLoading : parts or map generate");
		}
		
		try {
			// Each unit gets 35 frames, all square and cut at their strip's height. Entries 0-5
			// are the first six frames of the run strip and 6-11 their mirror images; 12-14 are
			// strip frames 6-8 and 15-17 are strip frames 9-11. From the second strip, 18-21 are
			// its first four frames and 22-25 their mirrors, while 26-29 and 30-33 are its frames
			// 4-7 and 8-11. Entry 34 is a separate image. Obstacles get four frames each.
			amazonFrames = new Image[35];
			vikingFrames = new Image[35];
			dinosaurFrames = new Image[35];
			hillFrames = new Image[4];
			herdFrames = new Image[4];
			forestFrames = new Image[4];
			tempImage = Image.createImage("/gfx/amazon_run.png");
			int size = tempImage.getHeight();
			
			int frame;
			for (frame = 0; frame < 6; ++frame) {
				amazonFrames[frame] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_NONE);
				amazonFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_MIRROR);
			}
			
			// Here frame runs from 6 to 8: index frame + 6 takes source frames 6 to 8, and index
			// frame + 9 takes source frame + 3, i.e. 9 to 11.
			for (frame = 6; frame < 9; ++frame) {
				amazonFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_NONE);
				amazonFrames[frame + 9] = Image.createImage(tempImage, size * (frame + 3), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			tempImage = Image.createImage("/gfx/amazon_otake.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				amazonFrames[frame + 18] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_NONE);
				amazonFrames[frame + 22] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_MIRROR);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				amazonFrames[frame + 26] = Image.createImage(tempImage, size * (frame + 4), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				amazonFrames[frame + 30] = Image.createImage(tempImage, size * (frame + 8), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			amazonFrames[34] = Image.createImage("/gfx/amazon_death.png");
			loadProgress = 70;
			repaint();
			// The viking and dinosaur frames below follow the same 35-entry layout.
			tempImage = Image.createImage("/gfx/viking_run.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 6; ++frame) {
				vikingFrames[frame] = Image.createImage(tempImage, size * frame, 0, size, size,
					Sprite.TRANS_NONE);
				vikingFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_MIRROR);
			}
			
			for (frame = 6; frame < 9; ++frame) {
				vikingFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_NONE);
				vikingFrames[frame + 9] = Image.createImage(tempImage, size * (frame + 3), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			tempImage = Image.createImage("/gfx/viking_otake.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				vikingFrames[frame + 18] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_NONE);
				vikingFrames[frame + 22] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_MIRROR);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				vikingFrames[frame + 26] = Image.createImage(tempImage, size * (frame + 4), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				vikingFrames[frame + 30] = Image.createImage(tempImage, size * (frame + 8), 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			vikingFrames[34] = Image.createImage("/gfx/viking_death.png");
			loadProgress = 80;
			repaint();
			tempImage = Image.createImage("/gfx/dinosaur_run.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 6; ++frame) {
				dinosaurFrames[frame] = Image.createImage(tempImage, size * frame, 0, size,
					size, Sprite.TRANS_NONE);
				dinosaurFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_MIRROR);
			}
			
			for (frame = 6; frame < 9; ++frame) {
				dinosaurFrames[frame + 6] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_NONE);
				dinosaurFrames[frame + 9] = Image.createImage(tempImage,
					size * (frame + 3), 0, size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			tempImage = Image.createImage("/gfx/dinosaur_otake.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				dinosaurFrames[frame + 18] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_NONE);
				dinosaurFrames[frame + 22] = Image.createImage(tempImage, size * frame, 0,
					size, size, Sprite.TRANS_MIRROR);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				dinosaurFrames[frame + 26] = Image.createImage(tempImage,
					size * (frame + 4), 0, size, size, Sprite.TRANS_NONE);
			}
			
			for (frame = 0; frame < 4; ++frame) {
				dinosaurFrames[frame + 30] = Image.createImage(tempImage,
					size * (frame + 8), 0, size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			busyWait(20L);
			dinosaurFrames[34] = Image.createImage("/gfx/dinosaur_death.png");
			loadProgress = 90;
			repaint();
			// Obstacle frames 0 to 3 are cut as squares of the strip's height in the same way.
			tempImage = Image.createImage("/gfx/hill.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				hillFrames[frame] = Image.createImage(tempImage,
					size * frame, 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
			tempImage = Image.createImage("/gfx/herd.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				herdFrames[frame] = Image.createImage(tempImage,
					size * frame, 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			busyWait(20L);
			tempImage = Image.createImage("/gfx/forest.png");
			size = tempImage.getHeight();
			
			for (frame = 0; frame < 4; ++frame) {
				forestFrames[frame] = Image.createImage(tempImage,
					size * frame, 0,
					size, size, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
		} catch (Exception ex) {
			System.out.println(" ERROR : GAMEPLAY : gameLoading : characters");
		}
		
		try {
			tempImage = Image.createImage("/gfx/smoke.png");
			smokeFrames = new Image[5];
			
			for (int frame = 0; frame < 5; ++frame) {
				// Smoke frames are 10 by 15 pixels taken side by side from one strip; the teleport
				// frames below are 30 by 20.
				smokeFrames[frame] = Image.createImage(tempImage, 10 * frame, 0, 10, 15, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
		} catch (Exception ex) {
			System.out.println(" ERROR : GAMEPLAY : gameLoading : smoke");
		}
		
		try {
			tempImage = Image.createImage("/gfx/teleport.png");
			teleportFrames = new Image[4];
			
			for (int frame = 0; frame < 4; ++frame) {
				teleportFrames[frame] = Image.createImage(tempImage, 30 * frame, 0, 30, 20, Sprite.TRANS_NONE);
			}
			
			tempImage = null;
			System.gc();
			busyWait(20L);
		} catch (Exception ex) {
			System.out.println(" ERROR : GAMEPLAY : gameLoading : teleport");
		}
		// Progress 100 makes paint show the start prompt while the cursor and HUD images are still
		// loading below; run accepts the start key only after loadGame returns.
		loadProgress = 100;
		repaint();
		
		try {
			waterCursor = Image.createImage("/gfx/cursor_water.png");
			desertCursor = Image.createImage("/gfx/cursor_desert.png");
			grassCursor = Image.createImage("/gfx/cursor_grass.png");
			iceCursor = Image.createImage("/gfx/cursor_ice.png");
			redOval = Image.createImage("/gfx/cursor_oval_red.png");
			greenOval = Image.createImage("/gfx/cursor_oval_green.png");
			blueOval = Image.createImage("/gfx/cursor_oval_blue.png");
			lightIcon = Image.createImage("/gfx/ico_light.png");
			quakeIcon = Image.createImage("/gfx/ico_quake.png");
			scrollIcon = Image.createImage("/gfx/ico_scroll.png");
			cancelIcon = Image.createImage("/gfx/ico_cancel.png");
		} catch (Exception ex) {
			System.out.println(" ERROR : GAMEPLAY : gameLoading : HUD");
		}
		
		// These are the starting charges; charmFade 20 places the quake icon below the light
		// icons.
		quakeCharges = 1;
		lightCharges = 2;
		charmFade = 20;
		score = 0;
		// Fixed pools of ten slots each for the effects created during play; a Beam that finds no
		// free slot is not added.
		sparkles = new Sparkle[10];
		puffs = new Puff[10];
		beams = new Beam[10];
		texts = new Message[10];
		
		try {
			// setLoopCount(-1) makes the player repeat indefinitely. It starts only when sound is
			// on, and the game loop restarts it after a pause; any failure is ignored.
			music = Manager.createPlayer(AMAZONS.instance.getClass().getResourceAsStream("/snd/ambient.mid"), "audio/midi");
			music.setLoopCount(-1);
			if (AMAZONS.instance.soundOn) {
				music.start();
			}
		} catch (Exception ex) {}
		// Places four starting units on the small board and six on the big one, each of a random
		// kind and each able to fail, then one obstacle each of kinds 5, 4 and 6.
		placeRandomUnit();
		placeRandomUnit();
		placeRandomUnit();
		placeRandomUnit();
		if (bigBoard) {
			placeRandomUnit();
			placeRandomUnit();
		}
		
		spawnPiece(5);
		spawnPiece(4);
		spawnPiece(6);
		System.gc();
		busyWait(20L);
	}
	
	/**
	 * Called on the UI thread and only records the key: the game loop reads keyCode, and heldKey
	 * and keyPressTime drive the auto-repeat.
	 */
	public final void keyPressed(int code) {
		keyCode = code;
		keyHeld = true;
		heldKey = code;
		keyPressTime = System.currentTimeMillis();
	}
	
	/**
	 * Only ends the hold; heldKey keeps its value until the next press or a resume from pause.
	 */
	public final void keyReleased(int code) {
		keyHeld = false;
	}
	
	/**
	 * Loads the game, then polls every 50 ms, repainting the loading screen, until key 5 or fire
	 * arrives. keyCode is reset after loading, so a press made during loading does not start the
	 * game. The inner loop is the game itself: it runs one frame per GFX_PERIOD and breaks when
	 * exitState is set. It then releases resources and returns, which ends the thread.
	 */
	public final void run() {
		loadGame();
		keyCode = 0;
		
		for (; ; ) {
			if (System.currentTimeMillis() - AMAZONS.instance.GFX_TIMER > 50L) {
				
				if (keyCode != 0) {
					if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE) { //key 5 or fire starts the game
						AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
						phase = 2;
						keyCode = 0;
						
						for (; ; ) {
							// While paused, the thread only yields. On resume the music restarts
							// if sound is on, and pending and held keys are dropped so nothing
							// pressed during the pause takes effect. GFX_TIMER also restarts, so
							// the pause is not counted as missed frames.
							if (paused) {
								System.gc();
								while (paused) {
									Thread.yield();
								}
								if (AMAZONS.instance.soundOn) {
									try {
										music.start();
									} catch (Exception ex0) {}
								}
								keyCode = 0;
								keyHeld = false;
								heldKey = 0;
								AMAZONS.instance.GFX_TIMER = System
									.currentTimeMillis();
							}
							
							// GFX_SKIP_DRAW counts the extra periods that have passed. With a
							// period of 50 ms and 160 ms elapsed it is 160 / 50 - 1 = 2, so the
							// update body below runs three times before the single repaint.
							if (System.currentTimeMillis() -
								AMAZONS.instance.GFX_TIMER >= AMAZONS.instance.GFX_PERIOD) {
								AMAZONS.instance.GFX_SKIP_DRAW = (int) ((System
									.currentTimeMillis() - AMAZONS.instance.GFX_TIMER) / AMAZONS.instance.GFX_PERIOD) - 1;
								AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
								// Input is read only when mode is not -1. While a move is playing
								// or the game has ended, the else branch instead waits until five
								// seconds have passed since levelEndTime and then requests the
								// game-over exit.
								if (mode != -1) {
									if (keyHeld && System.currentTimeMillis()
										- keyPressTime > 400L) { //auto-repeat a key held for more than 400 ms
										keyCode = heldKey;
									}
									if (keyCode != 0) {
										// '1' arms the light and '3' the quake, only from mode 0
										// with a charge left.
										if (keyCode == Canvas.KEY_NUM6 ||
											getGameAction(keyCode) == Canvas.RIGHT) {
											moveDir = 1;
										} else if (keyCode == Canvas.KEY_NUM4 ||
											getGameAction(keyCode) == Canvas.LEFT) {
											moveDir = -1;
										} else if (keyCode == Canvas.KEY_NUM8 ||
											getGameAction(keyCode) == Canvas.DOWN) {
											moveDir = 2;
										} else if (keyCode == Canvas.KEY_NUM2 ||
											getGameAction(keyCode) == Canvas.UP) {
											moveDir = -2;
										} else if (keyCode == Canvas.KEY_NUM5 ||
											getGameAction(keyCode) == Canvas.FIRE) {
											actionPressed = true;
										} else if (keyCode == AMAZONS.instance.RightSoftKey ||
											keyCode == Canvas.KEY_POUND) { //right soft key or '#': menu or cancel
											// In mode 0 this pauses and opens the menu; in the
											// other modes it cancels the selection, light or quake
											// and clears the shown path.
											if (mode == 0) {
												pauseGame();
												AMAZONS.instance.startMenu();
											} else {
												cancelMode = false;
												mode = 0;
												for (int index = 0; index <
														moveDirs.length; ++index) {
													moveDirs[index] = 0;
												}
											}
										} else if (keyCode == Canvas.KEY_NUM1 &&
											mode == 0 && lightCharges > 0) {
											cancelMode = true;
											mode = 2;
										} else if (keyCode == Canvas.KEY_NUM3 &&
											mode == 0 &&
											quakeCharges > 0) {
											cancelMode = true;
											mode = 3;
										}
										// The key is consumed once per frame, so a press acts
										// once; a held key acts again only through the auto-repeat
										// above.
										keyCode = 0;
									}
								} else if (levelEndTime > 0L &&
									System.currentTimeMillis() -
										levelEndTime > 5000L) {
									exitState = 2;
								}
								
								// The input flags take effect only on the first pass, because
								// moveDir and actionPressed are cleared at the end of each pass;
								// further passes only catch up on effects and pieces.
								for (int step = 0; step <= AMAZONS.instance.GFX_SKIP_DRAW;
										++step) {
									// While a key is held, a move is kept only if 100 ms have
									// passed since the last accepted one; otherwise moveDir is
									// dropped for this pass.
									if (keyHeld) {
										if (System.currentTimeMillis() - lastKeyTime > 100L) { //a held key moves at most every 100 ms
											lastKeyTime = System.currentTimeMillis();
										} else {
											moveDir = 0;
										}
									}
									// The cursor moves one grid step by column or row and only
									// onto an existing cell, so it never leaves the board.
									if (moveDir != 0 && mode != -1) {
										switch (moveDir) {
										case 1:
											if (cursorCol < boardCols - 1 &&
												cells[cursorCol + 1][cursorRow] != null) {
												++cursorCol;
											}
											break;
										case -1:
											if (cursorCol > 0 &&
												cells[cursorCol - 1][cursorRow] != null) {
												--cursorCol;
											}
											break;
										case 2:
											if (cursorRow < boardRows - 1 &&
												cells[cursorCol][cursorRow + 1] != null) {
												++cursorRow;
											}
											break;
										case -2:
											if (cursorRow > 0 &&
												cells[cursorCol][cursorRow - 1] != null) {
												--cursorRow;
											}
										}
										if (mode == 1) { //check whether the selected unit may move to the cursor
											// A unit may move onto an empty cell, onto one other
											// unit kind and onto one obstacle kind: 1 onto 2 or 6,
											// 2 onto 3 or 4, and 3 onto 1 or 5. Every other target
											// is refused before findPath runs, and water or
											// missing terrain is refused for all units.
											int targetKind = cells[cursorCol][cursorRow].kind;
											
											if (cursorCol == selectedCol &&
												cursorRow == selectedRow) {
												moveValid = false;
											} else if (cells[cursorCol][cursorRow].side != -2 &&
													cells[cursorCol][cursorRow].side != -1) { //not water or nothing
												moveValid = true;
												switch (selectedType) {
												case 1:
													if (targetKind == 4 ||
														targetKind == 5 ||
														targetKind == 3 ||
														targetKind == 1) {
														moveValid = false;
													}
													break;
												case 2:
													if (targetKind == 6 ||
														targetKind == 5 ||
														targetKind == 1 ||
														targetKind == 2) {
														moveValid = false;
													}
													break;
												case 3:
													if (targetKind == 6 ||
														targetKind == 4 ||
														targetKind == 2 ||
														targetKind == 3) {
														moveValid = false;
													}
												}
												if (moveValid) {
													moveValid = findPath(
														selectedCol,
														selectedRow, cursorCol,
														cursorRow);
												}
											} else {
												moveValid = false;
											}
											// A refused move clears moveDirs so no stale path is
											// drawn.
											if (!moveValid) {
												for (int index = 0; index <
														moveDirs.length; ++index) {
													moveDirs[index] = 0;
												}
											}
										} else if (mode == 2) { //left and right turn the light target area
											// This combines with the cursor step just taken. A
											// press with altRowFlag true moves the column and
											// straight back, so it only flips the flag; a press
											// with the flag false moves one column and sets the
											// flag. Two presses therefore shift the light area by
											// one column.
											switch (moveDir) {
											case -1:
												if (altRowFlag) {
													++cursorCol;
												}
												altRowFlag = !altRowFlag;
												break;
											case 1:
												if (altRowFlag) {
													--cursorCol;
												}
												altRowFlag = !altRowFlag;
											}
										}
									}
									
									if (actionPressed) {
										switch (mode) {
										case 0: //select a unit
											// Only units of kind 1 to 3 can be selected; on any
											// other cell, mode stays 0 and selectedType is
											// cleared.
											selectedType = cells[cursorCol][cursorRow].kind;
											if (selectedType == 1 ||
												selectedType == 2 ||
												selectedType == 3) {
												mode = 1;
												cancelMode = true;
												selectedCol = cursorCol;
												selectedRow = cursorRow;
											} else {
												selectedType = 0;
											}
											break;
										case 1: //move the selected unit along the path
											// A move starts only along a valid path: the piece at
											// the selected cell receives moveDirs, and mode -1
											// then ignores input until every piece reports idle in
											// the update loop below.
											if (moveValid) {
												if (cells[selectedCol][selectedRow] !=
													null) {
													cells[selectedCol][selectedRow]
														.setPath(moveDirs);
												}
												mode = -1;
												cancelMode = false;
												moveValid = false;
												for (int index = 0; index <
														moveDirs.length; ++index) {
													moveDirs[index] = 0;
												}
											}
											break;
										case 2: //light strikes the cursor cell and two neighbours
											if (cells[cursorCol][cursorRow] !=
												null) {
												cells[cursorCol][cursorRow].reset();
												new Sparkle(this, cursorCol,
													cursorRow);
												new Puff(this, cursorCol,
													cursorRow, 1, false);
											}
											// The two neighbours struck depend on altRowFlag and
											// column parity. With the flag set, an even column
											// strikes (c+1, r) and (c, r+1), and an odd one (c,
											// r-1) and (c+1, r). With the flag clear, an even
											// column strikes (c+1, r-1) and (c+1, r), and an odd
											// one (c+1, r) and (c+1, r+1). Missing cells are
											// skipped, and paint highlights the same cells in mode
											// 2.
											if (altRowFlag) {
												if (cursorCol % 2 == 0) {
													if (cursorCol + 1 <
														boardCols &&
														cells[cursorCol + 1][cursorRow] !=
															null) {
														cells[cursorCol +
															1][cursorRow]
															.reset();
														new Sparkle(this,
															cursorCol + 1,
															cursorRow);
														new Puff(this,
															cursorCol + 1,
															cursorRow, 1,
															false);
													}
													if (cursorRow + 1 <
														boardRows &&
														cells[cursorCol][cursorRow +
															1] != null) {
														cells[cursorCol][cursorRow +
															1].reset();
														new Sparkle(this,
															cursorCol,
															cursorRow + 1);
														new Puff(this,
															cursorCol,
															cursorRow + 1, 1,
															false);
													}
												} else {
													if (cursorRow - 1 >= 0 &&
														cells[cursorCol][cursorRow -
															1] != null) {
														cells[cursorCol][cursorRow -
															1].reset();
														new Sparkle(this,
															cursorCol,
															cursorRow - 1);
														new Puff(this,
															cursorCol,
															cursorRow - 1, 1,
															false);
													}
													if (cursorCol + 1 <
														boardCols &&
														cells[cursorCol +
															1][cursorRow] !=
															null) {
														cells[cursorCol + 1][cursorRow]
															.reset();
														new Sparkle(this,
															cursorCol + 1,
															cursorRow);
														new Puff(this,
															cursorCol + 1,
															cursorRow, 1,
															false);
													}
												}
											} else if (cursorCol % 2 == 0) {
												if (cursorCol + 1 <
													boardCols &&
													cursorRow - 1 >=
														0 &&
													cells[cursorCol +
														1][cursorRow - 1] !=
														null) {
													cells[cursorCol +
														1][cursorRow -
														1]
														.reset();
													new Sparkle(this,
														cursorCol + 1,
														cursorRow - 1);
													new Puff(this,
														cursorCol + 1,
														cursorRow - 1, 1,
														false);
												}
												if (cursorCol + 1 < boardCols &&
													cells[cursorCol +
														1][cursorRow] !=
														null) {
													cells[cursorCol + 1][cursorRow]
														.reset();
													new Sparkle(this,
														cursorCol + 1,
														cursorRow);
													new Puff(this,
														cursorCol + 1,
														cursorRow, 1, false);
												}
											} else {
												if (cursorCol + 1 < boardCols &&
													cells[cursorCol +
														1][cursorRow] !=
														null) {
													cells[cursorCol + 1][cursorRow]
														.reset();
													new Sparkle(this,
														cursorCol + 1,
														cursorRow);
													new Puff(this,
														cursorCol + 1,
														cursorRow, 1, false);
												}
												if (cursorCol + 1 < boardCols &&
													cursorRow + 1 <
														boardRows &&
													cells[cursorCol +
														1][cursorRow + 1] !=
														null) {
													cells[cursorCol +
														1][cursorRow +
														1]
														.reset();
													new Sparkle(this,
														cursorCol + 1,
														cursorRow + 1);
													new Puff(this,
														cursorCol + 1,
														cursorRow + 1, 1,
														false);
												}
											}
											// The light always returns to mode 0 and costs one
											// charge, then starts the white flash that paint
											// draws.
											mode = 0;
											cancelMode = false;
											--lightCharges;
											flashing = true;
											flashStartTime = System
												.currentTimeMillis();
											break;
										// This only arms the shake; paint performs the shuffles
										// and the final checkGroups as shakeTicks runs down.
										case 3: //quake
											mode = 0;
											cancelMode = false;
											--quakeCharges;
											shakeTicks = 10;
											quaking = true;
										}
									}
									int index;
									// Finished effects are freed on the pass after they finish,
									// and messages once their x is no longer positive, so their
									// pool slots can take new effects.
									for (index = 0; index < sparkles.length;
										 ++index) {
										if (sparkles[index] != null) {
											if (!sparkles[index].done) {
												sparkles[index].update();
											} else {
												sparkles[index] = null;
											}
										}
									}
									for (index = 0; index < puffs.length; ++index) {
										if (puffs[index] != null) {
											if (!puffs[index].finished) {
												puffs[index].update();
											} else {
												puffs[index] = null;
											}
										}
									}
									for (index = 0; index < beams.length; ++index) {
										if (beams[index] != null) {
											if (!beams[index].finished) {
												beams[index].update();
											} else {
												beams[index] = null;
											}
										}
									}
									for (index = 0; index < texts.length; ++index) {
										if (texts[index] != null) {
											if (texts[index].x > 0) {
												texts[index].update();
											} else {
												texts[index] = null;
											}
										}
									}
									// Only cells with a positive kind are updated. update(this)
									// returning true means that piece is still busy, which keeps
									// the move from counting as finished.
									boolean allIdle = true;
									for (int col = 0; col < boardCols; ++col) {
										for (int row = 0; row < boardRows;
											 ++row) {
											if (cellValue(col, row) > 0) {
												if (cells[col][row].update(this)) {
													allIdle = false;
												}
											}
										}
									}
									if (allIdle && levelEndTime == 0L) { //the board is full: the game is over
										// levelEndTime holds 1 as a marker while the board is
										// scanned for empty cells, and any empty cell puts it back
										// to 0. If none is found, the current time is stored and
										// input is locked with mode -1.
										levelEndTime = 1L;
										for (int col = 0; col < boardCols; ++col) {
											for (int row = 0; row <
													boardRows; ++row) {
												if (cellValue(col, row) == 0) {
													levelEndTime = 0L;
												}
											}
										}
										if (levelEndTime == 1L) {
											levelEndTime = System
												.currentTimeMillis();
											mode = -1;
										}
									}
									// Once the end time is set, allIdle is forced false, so the
									// scoring and spawning below never run again.
									if (levelEndTime > 1L) {
										allIdle = false;
									}
									if (allIdle && mode == -1) { //the move has finished
										mode = 0;
										// Each finished move adds 100 times scoreMultiplier: 100,
										// 500 or 10000 points on difficulty 0, 1 or 2.
										score += 100 * scoreMultiplier;
										// On difficulty 0, a score of at least LEVEL_LIGHT_LIMIT
										// raises avalLevel from 0. On difficulty 1, a score of at
										// least LEVEL_NORMAL_LIMIT raises it from 1. levelUpShown
										// limits this to once per game, and difficulty 2 unlocks
										// nothing.
										if (!levelUpShown) {
											if (difficulty == 0) {
												if (AMAZONS.instance
													.avalLevel == 0) {
													if (score >= AMAZONS.LEVEL_LIGHT_LIMIT) {
														++AMAZONS.instance
															.avalLevel;
														new Message(this,
															"\u041e\u0422\u041a\u0420\u042b\u0422 \u0421\u041b\u0415\u0414\u0423\u042e\u0429\u0418\u0419 \u0423\u0420\u041e\u0412\u0415\u041d\u042c \u0421\u041b\u041e\u0416\u041d\u041e\u0421\u0422\u0418!",
															AMAZONS.instance
																.GFX_HEIGHT - 30);
														levelUpShown = true;
													}
												}
											} else if (difficulty == 1) {
												if (AMAZONS.instance
													.avalLevel == 1) {
													if (score >= AMAZONS.LEVEL_NORMAL_LIMIT) {
														++AMAZONS.instance
															.avalLevel;
														new Message(this,
															"\u041e\u0422\u041a\u0420\u042b\u0422 \u0421\u041b\u0415\u0414\u0423\u042e\u0429\u0418\u0419 \u0423\u0420\u041e\u0412\u0415\u041d\u042c \u0421\u041b\u041e\u0416\u041d\u041e\u0421\u0422\u0418!",
															AMAZONS.instance
																.GFX_HEIGHT - 30);
														levelUpShown = true;
													}
												}
											}
										}
										boolean spawnFailed = false;
										++turnCounter;
										// While turnCounter is below roundLength, up to spawnCount
										// units are placed. The first failed placement stops
										// placing and triggers the obstacle spawn at once.
										if (turnCounter < roundLength) {
											for (index = 0;
												 index < spawnCount; ++index) {
												if (placeRandomUnit() == 0) {
													spawnFailed = true;
													break;
												}
											}
										}
										
										// Spawns two obstacles, plus one more on difficulty 1 and
										// two more on difficulty 2, and then restarts the round.
										if (spawnFailed ||
											turnCounter == roundLength) {
											spawnPiece(0);
											spawnPiece(0);
											if (difficulty > 0) {
												spawnPiece(0);
											}
											if (difficulty > 1) {
												spawnPiece(0);
											}
											turnCounter = 0;
										}
										
										// Groups are merged only after the new units and obstacles
										// have been placed.
										checkGroups();
									}
									moveDir = 0;
									actionPressed = false;
								}
								// One repaint per frame, however many update passes ran.
								repaint();
							} else {
								// Between frames the thread yields, running System.gc at most
								// every 5 seconds.
								if (System.currentTimeMillis() -
									lastGcTime > 5000L) {
									System.gc();
									lastGcTime = System.currentTimeMillis();
								}
								
								Thread.yield();
							}
							if (exitState != 0) {
								break;
							}
						}
						// After the loop comes a one-second pause and the resource release. For
						// either exit the score is recorded only on the big board and gameCanvas
						// is cleared; only the game-over exit (2) reopens the menu here.
						busyWait(1000L);
						releaseResources();
						System.gc();
						busyWait(100L);
						
						if (exitState == 1) {
							if (bigBoard) {
								AMAZONS.instance.addInRecord(score);
							}
							AMAZONS.instance.gameCanvas = null;
							System.gc();
							busyWait(100L);
						} else if (exitState == 2) {
							if (bigBoard) {
								AMAZONS.instance.addInRecord(score);
							}
							AMAZONS.instance.gameCanvas = null;
							System.gc();
							busyWait(100L);
							AMAZONS.instance.startMenu();
						}
						
						return;
					}
				}
				
				// Before the start key, the loading or prompt screen is repainted every 50 ms.
				AMAZONS.instance.GFX_TIMER = System.currentTimeMillis();
				repaint();
			} else {
				Thread.yield();
			}
		}
	}
	
	/**
	 * Runs on the UI thread. Phase 1 draws the loading screen chosen by loadProgress. Phase 2
	 * draws the board, then the mode highlights, pieces, mode overlays, effects, flash and HUD in
	 * that order, so later layers cover earlier ones. paint also advances the quake shake and the
	 * piece animation frames by wall-clock time. Any exception is logged and leaves that frame
	 * partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			if (exitState != 0) {
				return;
			}
			
			switch (phase) {
			case 1:
				// Progress 0 clears the whole screen to black before translating; the later
				// loading screens draw only inside the game area.
				if (loadProgress == 0) {
					g.translate(0, 0);
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.translate(offsetX, offsetY);
					g.setClip(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
					g.drawImage(backgroundImage, 0, 0, 0);
					g.drawImage(tempImage, AMAZONS.instance.GFX_WIDTH / 2,
						AMAZONS.instance.GFX_HEIGHT / 2,
						Graphics.VCENTER | Graphics.HCENTER);
					g.drawImage(loadingBar, AMAZONS.instance.GFX_WIDTH / 2,
						AMAZONS.instance.GFX_HEIGHT - 10,
						Graphics.VCENTER | Graphics.HCENTER);
				} else if (loadProgress < 100) {
					g.translate(offsetX, offsetY);
					g.setClip(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
					if (loadProgress == 60) { //show the rules once the map is ready
						g.drawImage(backgroundImage, 0, 0, 0);
						AMAZONS.instance.font.drawWrapped(g,
							"ВЫБИРАЙ И ПЕРЕДВИГАЙ ПЕРСОНАЖЕЙ. ВСТАВ ВПЛОТНУЮ, ОДИНАКОВЫЕ ПЕРСОНАЖИ ОБЪЕДИНЯЮТСЯ. ПРОДЕРЖИСЬ КАК МОЖНО ДОЛЬШЕ",
							5, 5, AMAZONS.instance.GFX_WIDTH - 5, 0, 0);
						g.drawImage(loadingBar, AMAZONS.instance.GFX_WIDTH / 2,
							AMAZONS.instance.GFX_HEIGHT - 10,
							Graphics.VCENTER | Graphics.HCENTER);
					}
					// The bar is 1 pixel high and loadProgress pixels wide, starting 50 pixels
					// left of centre, so 100 percent spans the 100 pixels centred under the game
					// area.
					g.setColor(16711680);
					g.fillRect(AMAZONS.instance.GFX_WIDTH / 2 - 50,
						AMAZONS.instance.GFX_HEIGHT - 10, loadProgress, 1);
				} else {
					g.translate(offsetX, offsetY);
					g.setClip(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
					g.setColor(16711680);
					g.fillRect(AMAZONS.instance.GFX_WIDTH / 2 - 50,
						AMAZONS.instance.GFX_HEIGHT - 10, 100, 1);
					AMAZONS.instance.font.drawAligned(g,
						"ЖМИ 5!",
						AMAZONS.instance.GFX_WIDTH / 2, AMAZONS.instance.GFX_HEIGHT - 10,
						48);
				}
				
				return;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				int col;
				
				//screen shake of the quake
				if (shakeTicks > 0) {
					if (System.currentTimeMillis() - shakeTime > 50L) {
						shakeTime = System.currentTimeMillis();
						// On even ticks the offset jumps to 2 plus a random multiple of 10 below
						// shakeTicks / 2 * 10, with a random sign; with shakeTicks 10 that gives
						// 2, 12, 22, 32 or 42 pixels. On odd ticks the offset grows by one and
						// flips sign. An even tick here is at least 2, so nextInt always gets at
						// least 1.
						if (shakeTicks % 2 == 0) {
							shakeX = 2 + AMAZONS.instance.rnd.nextInt(shakeTicks / 2) * 10;
							shakeY = 2 + AMAZONS.instance.rnd.nextInt(shakeTicks / 2) * 10;
							if (AMAZONS.instance.rnd.nextInt(2) == 0) {
								shakeX *= -1;
								shakeY *= -1;
							}
						} else {
							++shakeX;
							++shakeY;
							shakeX *= -1;
							shakeY *= -1;
						}
						--shakeTicks;
						// During a quake, each tick that leaves shakeTicks above 0 shuffles the
						// pieces, nine times when starting from 10, and the final tick merges
						// groups with checkGroups; both run here on the UI thread.
						if (quaking) {
							if (shakeTicks == 0) {
								checkGroups();
							} else {
								shuffleCells();
							}
						}
					}
				} else {
					// quaking is cleared and the view returns to its normal position only once the
					// shake has ended.
					shakeX = 0;
					shakeY = 0;
					quaking = false;
				}
				g.translate(offsetX + shakeX, offsetY + shakeY);
				g.setClip(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
				// boardImage is drawn at the shaken offset, so the whole board shakes as one.
				g.drawImage(boardImage, 0, 0, 0);
				switch (mode) {
				case 0:
					// In mode 0 the cursor cell gets the cursor image for its terrain.
					if (cells[cursorCol][cursorRow] != null) {
						g.drawImage(cellImage(cursorCol, cursorRow),
							columnX(cursorCol), rowY(cursorCol,
								cursorRow),
							Graphics.VCENTER | Graphics.HCENTER);
					}
					break;
				case 1: //highlight the cells of the path
					if (moveValid) {
						// The path cells are recomputed from moveDirs on every paint, starting at
						// the selected unit and applying each code until the first 0.
						int pathCol = selectedCol;
						int pathRow = selectedRow;
						// pathX and pathY are also used by checkGroups, which allocates its own
						// arrays; here they get 70 entries and are set to null after drawing.
						pathX = new int[70];
						pathY = new int[70];
						int index;
						
						for (index = 0; index < pathX.length; ++index) {
							pathX[index] = -1;
							pathY[index] = -1;
						}
						for (index = 0; index < moveDirs.length &&
								(moveDirs[index] != 0);
								++index) {
							if (moveDirs[index] == DIR_RIGHT) {
								++pathCol;
							} else if (moveDirs[index] == DIR_LEFT) {
								--pathCol;
							} else if (moveDirs[index] == DIR_DOWN) {
								++pathRow;
							} else if (moveDirs[index] == DIR_UP) {
								--pathRow;
							} else if (moveDirs[index] == DIR_RIGHT_DOWN) {
								++pathCol;
								++pathRow;
							} else if (moveDirs[index] == DIR_LEFT_DOWN) {
								--pathCol;
								++pathRow;
							} else if (moveDirs[index] == DIR_RIGHT_UP) {
								++pathCol;
								--pathRow;
							} else if (moveDirs[index] == DIR_LEFT_UP) {
								--pathCol;
								--pathRow;
							}
							pathX[index] = pathCol;
							pathY[index] = pathRow;
						}
						
						//draw from top to bottom so that lower cells overlap upper ones
						int lineY = 0;
						
						// Scans y from 1 to GFX_HEIGHT and draws each path cell whose rowY equals
						// it, which gives a top-to-bottom order. Cells centred outside that range
						// are not drawn, and the work per paint is GFX_HEIGHT times the path
						// length.
						while (lineY < AMAZONS.instance.GFX_HEIGHT) {
							++lineY;
							
							for (int step = 0; step < pathX.length &&
									(pathX[step] != -1); ++step) {
								
								int stepCol = pathX[step];
								int stepRow = pathY[step];
								
								if (rowY(stepCol, stepRow) == lineY &&
									cells[stepCol][stepRow] != null) {
									g.drawImage(cellImage(stepCol, stepRow),
										columnX(stepCol),
										rowY(stepCol, stepRow),
										Graphics.VCENTER | Graphics.HCENTER);
								}
							}
						}
						
						pathX = null;
						pathY = null;
					}
					break;
				case 2: //highlight the cells the light will strike
					// These are the same cells the light action strikes for each altRowFlag and
					// column parity. Each gets its terrain cursor and a blue oval 3 pixels above
					// its centre.
					if (altRowFlag) {
						if (cursorCol % 2 == 0) {
							if (cells[cursorCol][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol, cursorRow),
									columnX(cursorCol), rowY(cursorCol,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol),
									rowY(cursorCol, cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorCol + 1 < boardCols && cells[cursorCol + 1][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER
								);
							}
							if (cursorRow + 1 < boardRows &&
								cells[cursorCol][cursorRow + 1] != null) {
								g.drawImage(cellImage(cursorCol, cursorRow + 1),
									columnX(cursorCol), rowY(cursorCol, cursorRow + 1),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol),
									rowY(cursorCol, cursorRow + 1) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
						} else {
							if (cells[cursorCol][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol, cursorRow),
									columnX(cursorCol), rowY(cursorCol,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol),
									rowY(cursorCol, cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorRow - 1 >= 0) {
								if (cells[cursorCol][cursorRow - 1] !=
									null) {
									g.drawImage(cellImage(cursorCol, cursorRow - 1),
										columnX(cursorCol), rowY(cursorCol,
											cursorRow - 1),
										Graphics.VCENTER |
											Graphics.HCENTER);
									g.drawImage(blueOval,
										columnX(cursorCol),
										rowY(cursorCol, cursorRow - 1) - 3,
										Graphics.VCENTER | Graphics.HCENTER);
								}
							}
							if (cursorCol + 1 < boardCols &&
								cells[cursorCol + 1][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
						}
					} else {
						if (cursorCol % 2 == 0) {
							if (cells[cursorCol][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol, cursorRow),
									columnX(cursorCol), rowY(cursorCol,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol),
									rowY(cursorCol, cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorCol + 1 < boardCols && cursorRow - 1 >= 0 && cells[cursorCol + 1][cursorRow - 1] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow - 1),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow - 1),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow - 1) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorCol + 1 < boardCols && cells[cursorCol + 1][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
						} else {
							if (cells[cursorCol][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol, cursorRow),
									columnX(cursorCol), rowY(cursorCol,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol),
									rowY(cursorCol, cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorCol + 1 < boardCols && cells[cursorCol + 1][cursorRow] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
							if (cursorCol + 1 < boardCols &&
								cursorRow + 1 < boardRows &&
								cells[cursorCol + 1][cursorRow + 1] != null) {
								g.drawImage(cellImage(cursorCol + 1, cursorRow + 1),
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow + 1),
									Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(blueOval,
									columnX(cursorCol + 1), rowY(cursorCol + 1,
										cursorRow + 1) - 3,
									Graphics.VCENTER | Graphics.HCENTER);
							}
						}
					}
					break;
				}
				
				int row;
				//advance the animations and draw the pieces
				for (col = 0; col < boardCols; ++col) {
					for (row = 0; row < boardRows; ++row) {
						if (cells[col][row] != null) {
							// Only pieces with a positive kind are drawn, column by column from
							// the left and top to bottom within a column, so lower pieces cover
							// upper ones within a column.
							if (cells[col][row].kind > 0) {
								// Every delay ms the next frame index is read from
								// frameTable[actionState]; wrapping to 0 adds one to
								// cycles.
								if (cells[col][row].actionState != 0) {
									if (System.currentTimeMillis() -
										cells[col][row].actionTime > cells[col][row].delay) {
										cells[col][row].actionTime = System.currentTimeMillis();
										// The frame shown is the table entry at the counter before
										// it advances; with a four-entry table the counter runs 0
										// to 3, and the advance after entry 3 wraps it.
										cells[col][row].frame = cells[col][row].frameTable[cells[col][row].actionState][cells[col][row].frameCounter];
										++cells[col][row].frameCounter;
										if (cells[col][row].frameCounter >=
											cells[col][row].frameTable[cells[col][row].actionState].length) {
											cells[col][row].frameCounter = 0;
											++cells[col][row].cycles;
										}
									}
								}
								
								// frame is the image index: 0 to 34 for units and 0 to 3
								// for kinds 4 to 6.
								switch (cells[col][row].kind) {
								// Each piece is drawn with its bottom centre at screenX and
								// screenY, so the sprite stands on that point.
								case 1:
									g.drawImage(amazonFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
									break;
								case 2:
									g.drawImage(vikingFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
									break;
								case 3:
									g.drawImage(dinosaurFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
									break;
								case 4:
									g.drawImage(hillFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
									break;
								case 5:
									g.drawImage(herdFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
									break;
								case 6:
									g.drawImage(forestFrames[cells[col][row].frame], cells[col][row].screenX, cells[col][row].screenY, Graphics.BOTTOM | Graphics.HCENTER);
								}
							}
						}
					}
				}
				
				switch (mode) {
				case 0: //blue oval under the cursor
					g.drawImage(blueOval, columnX(cursorCol), rowY(cursorCol, cursorRow) - 3, Graphics.VCENTER | Graphics.HCENTER);
					break;
				case 1: //green ovals along a valid path, red ovals otherwise
					if (moveValid && moveDirs !=
						null) {
						// Green ovals are placed by replaying moveDirs from the selected cell, one
						// per step, so the start cell itself gets none and the target gets the
						// last one.
						col = selectedCol;
						row = selectedRow;
						for (int index = 0; index < moveDirs.length &&
								(moveDirs[index] != 0); ++index) {
							if (moveDirs[index] == DIR_RIGHT) {
								++col;
							} else if (moveDirs[index] == DIR_LEFT) {
								--col;
							} else if (moveDirs[index] == DIR_DOWN) {
								++row;
							} else if (moveDirs[index] == DIR_UP) {
								--row;
							} else if (moveDirs[index] == DIR_RIGHT_DOWN) {
								++col;
								++row;
							} else if (moveDirs[index] == DIR_LEFT_DOWN) {
								--col;
								++row;
							} else if (moveDirs[index] == DIR_RIGHT_UP) {
								++col;
								--row;
							} else if (moveDirs[index] == DIR_LEFT_UP) {
								--col;
								--row;
							}
							g.drawImage(greenOval, columnX(col),
								rowY(col, row) - 3,
								Graphics.VCENTER |
									Graphics.HCENTER);
						}
					} else {
						// Without a valid path, two red ovals sit 10 pixels left and right of the
						// cursor cell's centre.
						g.drawImage(redOval,
							columnX(cursorCol) - 10,
							rowY(cursorCol, cursorRow) - 3,
							Graphics.VCENTER |
								Graphics.HCENTER);
						g.drawImage(redOval,
							columnX(cursorCol) + 10,
							rowY(cursorCol, cursorRow) - 3,
							Graphics.VCENTER |
								Graphics.HCENTER);
					}
					break;
				}
				// Sparkle particles are 1 by 2 pixel white dots; an x of -1 marks a particle that
				// is gone.
				for (int index = 0; index < sparkles.length;
					 ++index) {
					if (sparkles[index] != null) {
						for (int particle = 0;
							 particle < sparkles[index].count; ++particle) {
							if (sparkles[index].px[particle] !=
								-1) {
								g.setColor(16777215);
								g.fillRect(sparkles[index].px[particle], sparkles[index].py[particle], 1, 2);
							}
						}
					}
				}
				
				for (int index = 0; index < puffs.length; ++index) {
					if (puffs[index] != null) {
						g.drawImage(puffs[index].images[puffs[index].frame],
							puffs[index].x, puffs[index].y,
							Graphics.VCENTER |
								Graphics.HCENTER);
					}
				}
				
				// Beam particles are red bars widths[particle] pixels wide and a random 1 or 2
				// pixels high on each paint, which makes them flicker.
				for (int index = 0; index < beams.length; ++index) {
					if (beams[index] != null) {
						for (int particle = 0; particle < beams[index].count;
							 ++particle) {
							if (beams[index].xs[particle] !=
								-1) {
								g.setColor(16711680);
								g.fillRect(beams[index].xs[particle], beams[index].ys[particle], beams[index].widths[particle], 1 + AMAZONS.instance.rnd.nextInt(2));
							}
						}
					}
				}
				
				if (flashing) {
					// White covers the game area from 0 to 100 ms and again from 200 ms until the
					// flag clears after 300 ms, leaving a gap between the two flashes.
					if (System.currentTimeMillis() - flashStartTime < 100L || System.currentTimeMillis() - flashStartTime > 200L) {
						g.setColor(16777215);
						g.fillRect(0, 0, AMAZONS.instance.GFX_WIDTH, AMAZONS.instance.GFX_HEIGHT);
					}
					if (System.currentTimeMillis() - flashStartTime > 300L) {
						flashing = false;
					}
				}
				
				// The score is drawn in the top-left corner followed by a fixed suffix.
				AMAZONS.instance.font.drawAligned(g,
					String.valueOf(score) + " ЛЕТ",
					5, 5, 0);
				// The cancel icon replaces the scroll icon whenever cancelMode is set, which is
				// while a unit, the light or the quake is armed.
				if (cancelMode) {
					g.drawImage(cancelIcon, AMAZONS.instance.GFX_WIDTH - 2,
						AMAZONS.instance.GFX_HEIGHT - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.drawImage(scrollIcon, AMAZONS.instance.GFX_WIDTH - 2,
						AMAZONS.instance.GFX_HEIGHT - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
				}
				
				// One light icon per charge, placed 10 pixels apart leftwards from x = GFX_WIDTH -
				// 10 at y 15.
				if (lightCharges > 0) {
					for (int index = 0; index < lightCharges;
						 ++index) {
						g.drawImage(lightIcon,
							AMAZONS.instance.GFX_WIDTH - 10 -
								10 * index,
							15,
							Graphics.VCENTER |
								Graphics.HCENTER);
					}
				} else if (charmFade > 0) {
					--charmFade;
				}
				
				// The quake icon shares the x of the first light icon and sits charmFade pixels
				// below it.
				if (quakeCharges > 0) {
					g
						.drawImage(quakeIcon,
							AMAZONS.instance.GFX_WIDTH - 10,
							15 + charmFade,
							Graphics.VCENTER | Graphics.HCENTER);
				}
				
				// While the quake is armed, a prompt is drawn at the centre of the game area.
				if (mode == 3) {
					AMAZONS.instance.font.drawAligned(g,
						"ЖМИ 5",
						AMAZONS.instance.GFX_WIDTH / 2,
						AMAZONS.instance.GFX_HEIGHT / 2,
						48);
				}
				
				// Messages are drawn with their bottom-right corner at their own x and y.
				for (int index = 0; index < texts.length; ++index) {
				
					if (texts[index] != null) {
						AMAZONS.instance.font
							.drawAligned(g, texts[index].text,
								texts[index].x,
								texts[index].y,
								Graphics.BOTTOM |
									Graphics.RIGHT);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("ERROR : GAMEPLAY.paint : #666");
		}
	}
}
