/**
 * Text line that starts fully off the right edge and scrolls left 2 px per advance; it is not
 * stored if every scroller slot is taken.
 */
public final class GClosure3 {

    public String text;
    public int x;
    public int y;

    public GClosure3(BoardView board, String message, int yPos) {
        text = message;
        x = AMAZONS.instance.GFX_WIDTH + AMAZONS.instance.font.measureWidth(text);
        y = yPos;

        for (int i = 0; i < board.scrollers.length; i++) {
            if (board.scrollers[i] == null) {
                board.scrollers[i] = this;
                return;
            }
        }
    }

    public final void advance() {
        x -= 2;
    }
}
