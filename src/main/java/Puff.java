import javax.microedition.lcdui.Image;

/**
 * Frame animation at a board cell; it registers itself in the first free board.puffs slot and
 * is silently not stored if all slots are full.
 */
public final class Puff {

    public int x;
    public int y;
    public int kind;

    /**
     * The kinds are per-instance fields: 1 for smoke, 2 for teleport.
     */
    public int kindSmoke = 1;
    /**
     * Frame 0 appears three times, so smoke holds its first image for three steps before moving
     * on.
     */
    public int[] smokeOrder = new int[]{0, 0, 0, 1, 2, 3, 4};

    public int kindTeleport = 2;
    public int[] teleportOrder = new int[]{1, 2, 3, 2, 1, 0};

    public int frame;
    public Image[] images;
    public int[] frames;

    public int frameIndex;
    public boolean loop;
    public boolean finished;
    /**
     * Starting at 0 makes the first update show a frame at once.
     */
    public long lastFrameTime;

    public Puff(BoardView board, int col, int row, int effectKind, boolean loop) {
        x = board.columnX(col);
        // Raised 5 px above the cell position.
        y = board.rowY(col, row) - 5;
        kind = effectKind;

        // Any kind other than kindSmoke or kindTeleport leaves frames null, and update would then
        // throw.
        if (kind == kindSmoke) {
            frames = smokeOrder;
            images = board.smokeFrames;
        } else if (kind == kindTeleport) {
            frames = teleportOrder;
            images = board.teleportFrames;
        }

        // This loop breaks instead of returning, so loop is set below even when no slot is free.
        for (int i = 0; i < board.puffs.length; i++) {
            if (board.puffs[i] == null) {
                board.puffs[i] = this;
                break;
            }
        }

        this.loop = loop;
    }

    public final void update() {
        // Steps at most one frame every 100 ms; a non-looping animation sets finished after
        // showing its last frame.
        if (System.currentTimeMillis() - lastFrameTime > 100 && !finished) {
            // frame indexes images, not frames.
            frame = frames[frameIndex];
            frameIndex++;

            if (frameIndex == frames.length) {
                if (loop) {
                    frameIndex = 0;
                } else {
                    finished = true;
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }
}
