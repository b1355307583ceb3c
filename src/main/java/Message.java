/**
 * Text line that starts fully off the right edge and scrolls left 2 px per update; it is not
 * stored if every board.texts slot is taken.
 */
public final class Message {

    public String text;
    public int x;
    public int y;

    public Message(BoardView board, String message, int yPos) {
        text = message;
        // The text is placed its own measured width past the right edge of the screen, so it
        // scrolls in from off screen.
        x = AMAZONS.instance.GFX_WIDTH + AMAZONS.instance.font.measureWidth(text);
        y = yPos;

        // A full table drops the message without notice, and the constructor still returns a
        // working object.
        for (int i = 0; i < board.texts.length; i++) {
            if (board.texts[i] == null) {
                board.texts[i] = this;
                return;
            }
        }
    }

    public final void update() {
        x -= 2;
    }
}
