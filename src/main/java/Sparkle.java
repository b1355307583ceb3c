/**
 * Burst of count particles thrown upward from a cell, stored in the first free board.sparkles
 * slot.
 */
public final class Sparkle {

    public int x;
    public int y;
    /**
     * Particle count; the per-particle arrays are sized from it in the constructor.
     */
    public int count = 5;
    public int[] px;
    public int[] py;
    public int[] dx;
    public int[] dy;
    /**
     * A particle is retired once its falling speed reaches the negated start speed.
     */
    public int[] maxDy;
    public long lastTime;
    public boolean done;

    public Sparkle(BoardView board, int col, int row) {
        x = board.columnX(col);
        y = board.rowY(col, row);

        px = new int[count];
        py = new int[count];
        dx = new int[count];
        dy = new int[count];
        maxDy = new int[count];

        for (int i = 0; i < count; i++) {
            px[i] = x;
            py[i] = y;
            // Horizontal step from -3 to 3.
            dx[i] = AMAZONS.instance.rnd.nextInt(4) - AMAZONS.instance.rnd.nextInt(4);
            // Upward start speed from 2 to 7 pixels per step.
            dy[i] = -(AMAZONS.instance.rnd.nextInt(6) + 2);
            maxDy[i] = -dy[i];
        }

        for (int j = 0; j < board.sparkles.length; j++) {
            if (board.sparkles[j] == null) {
                board.sparkles[j] = this;
                return;
            }
        }
    }

    public final void update() {
        if (!done && System.currentTimeMillis() - lastTime > 60) {
            // Stays true only when no particle is live; any live one clears it.
            done = true;
            for (int i = 0; i < count; i++) {
                if (px[i] != -1) {
                    px[i] += dx[i];
                    py[i] += dy[i];
                    // Example: dy -4 steps -4 through 3, so after 8 steps dy reaches 4 and the
                    // particle ends 4 pixels above its start.
                    dy[i]++;

                    if (dy[i] >= maxDy[i]) {
                        // An x of -1 marks a retired particle.
                        px[i] = -1;
                    }
                    done = false;
                }
            }
            lastTime = System.currentTimeMillis();
        }
    }
}
