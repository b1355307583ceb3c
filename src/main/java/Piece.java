/**
 * A board cell's occupant. kind 0 is an empty cell. Movement swaps the Piece objects in
 * board.cells instead of copying their fields.
 */
public final class Piece {

	/**
	 * Values for actionState. Each is also the row of frameTable that holds that action's frame
	 * sequence, and 0 means no action is set.
	 */
	public int
	stateStandRight = 1, stateStandLeft = 2, stateWalkRight = 3,
			stateWalkLeft = 4, stateWalkDown = 5, stateWalkUp = 6,
			stateFightRight = 7, stateFightLeft = 8, stateFightDown = 9,
			stateFightUp = 10, stateDying = 11, stateBreaking = 12,
			stateStill = 13;

	public int kind, side;

	public int column, row;
	public int screenX, screenY;
	public int targetColumn, targetRow;
	public int targetKind;
	/**
	 * Pixel offsets from the cell's screen position. They step by one per update toward the next
	 * cell and are zeroed on arrival.
	 */
	public int offsetX, offsetY;
	public boolean moving;
	public boolean hasTarget;
	public boolean needsPath;
	public boolean arrivedX, arrivedY;
	/**
	 * Position in path. The path ends at its first 0 entry.
	 */
	public int pathIndex;
	public int path[];
	/**
	 * Updates left before vertical movement starts on a step that is not straight up or down.
	 */
	public int waitTicks;

	public int facing;
	public boolean facingRight;
	public boolean attacked;
	public boolean grouped;
	public int actionState;
	public int frame;
	public int frameCounter;
	public long actionTime;
	public boolean looping;
	public int cycles;
	public int delay;

	/**
	 * Row 0 is empty, matching actionState 0.
	 */
	public int frameTable[][] = {
			new int[]{},
			new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
			new int[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
			new int[]{2, 3, 4, 5},
			new int[]{8, 9, 10, 11},
			new int[]{12, 13, 12, 14},
			new int[]{15, 16, 15, 17},
		new int[]{18, 18, 19, 19, 20, 20, 21, 21},
		new int[]{22, 22, 23, 23, 24, 24, 25, 25},
		new int[]{26, 26, 27, 27, 28, 28, 29, 29},
		new int[]{30, 30, 31, 31, 32, 32, 33, 33},
		new int[]{34,34,34,34,34},
		new int[]{1, 1, 2, 2, 3, 3, 3, 3, 3},
		new int[]{0, 0},
		};

	/**
	 * Draws a delay and sets actionTime to now plus a random part of it. Both come from the shared
	 * generator, which AMAZONS.startApp must have created.
	 */
	public Piece(int column, int row, int side) {
		this.column = column;
		this.row = row;
		this.side = side;

		this.delay = 60 + AMAZONS.instance.rnd.nextInt(30);
		this.actionTime = System.currentTimeMillis() + AMAZONS.instance.rnd.nextInt(this.delay);

	}

	/**
	 * Copies the steps and starts walking from the first one. The array must hold a 0 after the
	 * last step, because update reads the entry after each step to detect the end.
	 */
	public final void setPath(int[] array) {
		this.path = new int[array.length];
		for (int i = 0; i < array.length; i++)
			this.path[i] = array[i];

		this.pathIndex = 0;
		this.moving = true;
		this.needsPath = true;
		this.attacked = false;
	}

	/**
	 * Starts a slide toward the given cell without a path. update moves the offsets there, then
	 * resets whatever Piece board.cells holds at this piece's own column and row.
	 */
	public final void setTarget(int column, int row)
	{
		this.hasTarget = true;
		this.arrivedX = false;
		this.arrivedY = false;
		this.targetColumn = column;
		this.targetRow = row;
	}
	
	/**
	 * Advances one animation step and returns whether the piece is still walking a path. Each path
	 * step goes through three phases: read the next direction, slide the offsets one pixel per
	 * call, then swap into the target cell. A slide started by setTarget returns false once it
	 * arrives.
	 */
	public final boolean update(BoardView board) {
		// With no action set, the idle animation is chosen from kind and facing.
		if (this.actionState == 0)
			if (this.kind == 4 || this.kind == 5 || this.kind == 6)
				this.setAction(this.stateStill, true);
			else if (this.facingRight)
				this.setAction(this.stateStandRight, true);
			else
				this.setAction(this.stateStandLeft, true);

		if (this.moving && !this.hasTarget) {
			if (this.needsPath) {
				if (this.path != null) {
					// Diagonal steps change both indices but reuse the left or right walk
					// animation and facing.
					this.targetColumn = this.column;
					this.targetRow = this.row;

					if (this.path[this.pathIndex] == board.DIR_RIGHT) {
						this.targetColumn++;

						this.setAction(this.stateWalkRight, true);
						this.facing = board.DIR_RIGHT;
						this.facingRight = true;
					} else if (this.path[this.pathIndex] == board.DIR_LEFT) {
						this.targetColumn--;

						this.setAction(this.stateWalkLeft, true);
						this.facing = board.DIR_LEFT;
						this.facingRight = false;
					} else if (this.path[this.pathIndex] == board.DIR_DOWN) {
						this.targetRow++;

						this.setAction(this.stateWalkDown, true);
						this.facing = board.DIR_DOWN;
					} else if (this.path[this.pathIndex] == board.DIR_UP) {
						this.targetRow--;

						this.setAction(this.stateWalkUp, true);
						this.facing = board.DIR_UP;
					} else if (this.path[this.pathIndex] == board.DIR_RIGHT_DOWN) {
						this.targetColumn++;
						this.targetRow++;

						this.setAction(this.stateWalkRight, true);
						this.facing = board.DIR_RIGHT;
						this.facingRight = true;
					} else if (this.path[this.pathIndex] == board.DIR_LEFT_DOWN) {
						this.targetColumn--;
						this.targetRow++;

						this.setAction(this.stateWalkLeft, true);
						this.facing = board.DIR_LEFT;
						this.facingRight = false;
					} else if (this.path[this.pathIndex] == board.DIR_RIGHT_UP) {
						this.targetColumn++;
						this.targetRow--;

						this.setAction(this.stateWalkRight, true);
						this.facing = board.DIR_RIGHT;
						this.facingRight = true;
					} else if (this.path[this.pathIndex] == board.DIR_LEFT_UP) {
						this.targetColumn--;
						this.targetRow--;

						this.setAction(this.stateWalkLeft, true);
						this.facing = board.DIR_LEFT;
						this.facingRight = false;
					}

					// The occupant's kind is recorded before moving, so the attack check and the
					// frame 2 hit know what is there.
					this.targetKind = board.cells[this.targetColumn][this.targetRow].kind;

					this.pathIndex++;
					// A 0 next means this is the last step. path becomes null, which allows the
					// attack check and stops walking at the next read.
					if (this.path[this.pathIndex] == 0)
						this.path = null;
				} else {
					this.moving = false;
				}

				this.arrivedX = false;
				this.arrivedY = false;

				this.needsPath = false;

				// On steps that are not straight up or down, the vertical offset waits ten
				// updates, so diagonal moves go sideways first.
				this.waitTicks = 10;
			}

			if (this.moving) {
				if (!this.arrivedX) {
					// Moves one pixel per call toward the target column's x. For example, if the
					// columns are 30 pixels apart, arrivedX is set on the 31st call.
					if (offsetX > board.columnX(targetColumn) - board.columnX(column)) {
						offsetX--;
					} else if (offsetX < board.columnX(targetColumn) - board.columnX(column)) {
						offsetX++;
					} else {
						this.arrivedX = true;
					}
				}

				if (!this.arrivedY) {
					if (this.facing == board.DIR_DOWN || this.facing == board.DIR_UP)
						this.waitTicks = 0;
					else if (this.waitTicks > 0)
						this.waitTicks--;

					if (this.waitTicks == 0) {
						if (offsetY > board.rowY(targetColumn, targetRow) - board.rowY(column, row)) {
							offsetY--;
						} else if (offsetY < board.rowY(targetColumn, targetRow) - board.rowY(column, row)) {
							offsetY++;
						} else {
							this.arrivedY = true;
						}
					}
				}

				if (this.path == null) {
					// Only the final step can attack, and only once, when the target cell is
					// occupied and the distance test passes. Up and down set facingRight so that
					// the idle pose afterwards faces a side.
					if (this.targetKind != 0) {
						if (!this.attacked)
							if ((ImageUtils.abs(board.columnX(targetColumn) - board.columnX(column) + offsetX) < 50) || (ImageUtils.abs(board.rowY(targetColumn, targetRow) - board.rowY(column, row) + offsetY) < 50)) {
								if (this.facing == board.DIR_RIGHT) {
									this.setAction(this.stateFightRight, false);
								} else if (this.facing == board.DIR_LEFT) {
									this.setAction(this.stateFightLeft, false);
								} else if (this.facing == board.DIR_UP) {
									this.setAction(this.stateFightUp, false);
									this.facingRight = false;
								} else if (this.facing == board.DIR_DOWN) {
									this.setAction(this.stateFightDown, false);
									this.facingRight = true;
								}

								this.attacked = true;
							}
					}
				}

				// On arrival the two Piece objects trade cells. The old target object fills the
				// vacated cell as an empty kind 0 cell with this piece's side, and this piece
				// takes the target cell's side. needsPath makes the next call read the next step.
				if (this.arrivedX && this.arrivedY) {
					this.looping = false;

					int targetSide = board.cells[this.targetColumn][this.targetRow].side;
					board.cells[this.column][this.row] = board.cells[this.targetColumn][this.targetRow];
					board.cells[this.targetColumn][this.targetRow] = this;

					board.cells[this.column][this.row].column = this.column;
					board.cells[this.column][this.row].row = this.row;
					board.cells[this.column][this.row].kind = 0;
					board.cells[this.column][this.row].side = this.side;

					this.column = this.targetColumn;
					this.row = this.targetRow;

					this.side = targetSide;

					this.offsetX = 0;
					this.offsetY = 0;

					this.needsPath = true;
				}
			}
		} else if (this.hasTarget) {
			if (!this.arrivedX) {
				if (offsetX > board.columnX(targetColumn) - board.columnX(column)) {
					offsetX--;
				} else if (offsetX < board.columnX(targetColumn) - board.columnX(column)) {
					offsetX++;
				} else {
					this.arrivedX = true;
				}
			}

			if (!this.arrivedY) {
				if (this.facing == board.DIR_DOWN || this.facing == board.DIR_UP)
					this.waitTicks = 0;
				else if (this.waitTicks > 0)
					this.waitTicks--;

				if (this.waitTicks == 0) {
					if (offsetY > board.rowY(targetColumn, targetRow) - board.rowY(column, row)) {
						offsetY--;
					} else if (offsetY < board.rowY(targetColumn, targetRow) - board.rowY(column, row)) {
						offsetY++;
					} else {
						this.arrivedY = true;
					}
				}
			}


			// Clears the Piece at this piece's unchanged cell indices and ends the slide. It
			// returns early, so the screen position is not updated here.
			if (this.arrivedX && this.arrivedY) {
				board.cells[column][row].reset();
				this.hasTarget = false;
				return false;
			}
		}

		// The extra 5 pixels set every piece lower on its cell.
		this.screenX = board.columnX(this.column) + this.offsetX;
		this.screenY = board.rowY(this.column, this.row) + this.offsetY + 5;

		if (this.actionState != 0) {
			// A non-looping action ends once it has played through once.
			if (!this.looping && this.cycles > 0)
				this.actionState = 0;

			// On frame 2 of an attack, the hit is applied to the target. Targets of kind 1 to 3
			// throw sparks, and kinds 4 to 6 become the last destroyed obstacle's cell.
			if ((this.actionState == this.stateFightRight || this.actionState == this.stateFightLeft || this.actionState == this.stateFightDown || this.actionState == this.stateFightUp)
					&& frameCounter == 2) {
				switch (targetKind) {
					case 1:
					case 2:
					case 3:
						board.spawnSparks(this.targetColumn, this.targetRow, this.facing);

						board.cells[this.targetColumn][this.targetRow].setAction(this.stateDying, false);

						break;
					case 4:
					case 5:
					case 6:
						board.lastKillX = this.targetColumn;
						board.lastKillY = this.targetRow;

						board.cells[this.targetColumn][this.targetRow].setAction(this.stateBreaking, false);

						break;
				}

				// A kind 2 attacker also restarts the board's frame timer, starts a flash and
				// shakes the screen for 4 ticks.
				if (this.kind == 2) {
					board.resetFrameTimer();

					board.flashing = true;
					board.flashStartTime = System.currentTimeMillis();
					board.shakeTicks = 4;
				}
			}

			// Kind 3 shakes the screen for one step on even walk frames.
			if (this.kind == 3 && (this.actionState == this.stateWalkRight || this.actionState == this.stateWalkLeft || this.actionState == this.stateWalkDown || this.actionState == this.stateWalkUp) && (frameCounter % 2 == 0))
				board.shakeTicks = 1;
		}

		// Becomes false only when needsPath finds no path left, so callers see one more true
		// return after the final swap.
		return moving;
	}

	/**
	 * Starts the state at its first frame and clears the cycle count, so a non-looping action runs
	 * through once again.
	 */
	private void setAction(int state, boolean looping) {
		this.actionState = state;
		this.frameCounter = 0;
		this.looping = looping;
		this.cycles = 0;
	}

	/**
	 * Returns the object to an empty, idle cell. side, column, row and needsPath keep their
	 * values, and a negative kind is left unchanged.
	 */
	public final void reset() {
		if (this.kind > 0)
			this.kind = 0;

		this.offsetX = 0;
		this.offsetY = 0;

		this.moving = false;

		this.path = null;

		this.facing = 0;
		this.attacked = false;
		this.facingRight = false;

		this.actionState = 0;
		this.frame = 0;
		this.frameCounter = 0;
		this.actionTime = 0;
		this.looping = false;
		this.cycles = 0;

		this.hasTarget = false;

		this.grouped = false;
	}

}
