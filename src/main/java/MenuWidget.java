/*
 * Draws and navigates one of two widgets, chosen by kind. Kind 0 is a vertical list of items with
 * a sliding highlight. Kind 1 is the single wrapped text in items[0], which scrolls and shows
 * arrow hints. moveNext and movePrev change the selection or the scroll offset, update runs the
 * highlight animation, and paint draws the current state. scrollMax is set only by paint, so
 * scrolling down in kind 1 waits for a first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuWidget {

	public int kind;

	public int x, y;
	public String items[];
	public BitmapFont font;

	/**
	 * The index that the kind 0 selection never stops on; -1 turns this off.
	 */
	public int skipIndex;
	public int selected;

	public int scrollOffset;
	public int scrollMax;
	public Image scrollUpImage;
	public Image scrollImage;

	/**
	 * The highlight offset for kind 0. Each move sets it to 10 and each update lowers it by one,
	 * so the selected item slides back into place over ten updates.
	 */
	public int ticks;
	public long timer;

	public MenuWidget(int kind, int x, int y, String items[], BitmapFont font) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.items = items;
		this.font = font;

		this.skipIndex = -1;

		if (this.kind == 1) {
			try {
				this.scrollImage = Image.createImage("/gfx/ico_scroll.png");
				this.scrollUpImage = Image.createImage(this.scrollImage, 0, 0, this.scrollImage.getWidth(), this.scrollImage.getHeight(), Sprite.TRANS_ROT180);
			} catch (Exception e) {
				System.out.println(" ERROR : vpGui : vpGui : scroll");
			}
		}
	}

	public final void update() {
		switch (this.kind) {
			case 0 :
				for (int i = this.items.length - 1; i >= 0; i--)
					if (this.selected == i)
						if (this.ticks > 0)
							this.ticks--;

				break;
		}
	}

	public final void paint(Graphics g) {
		switch (this.kind) {
		case 0 :
			for (int i = this.items.length - 1; i >= 0; i--) {
				if (this.selected == i) {
					// Items stack upward so that the last row ends at y. The selected item is
					// drawn ticks pixels further left.
					this.font.drawAligned(g, this.items[i], this.x - 30 - this.ticks, this.y - this.items.length * this.font.height + i * this.font.height, 40);
				} else {
					this.font.drawAligned(g, this.items[i], this.x - 30, this.y - this.items.length * this.font.height + i * this.font.height, 40);
				}
			}

			break;

		case 1 :
			this.scrollMax = this.font.drawWrapped(g, this.items[0], 5, 15 - this.scrollOffset, this.x, this.y, 0);

			if (System.currentTimeMillis() - this.timer > 1000) {
				this.timer = System.currentTimeMillis();
			}

			// The down and up scroll arrows alternate every half second
			if (System.currentTimeMillis() - this.timer < 500) {
				if (this.scrollOffset < this.scrollMax - this.y) {
					g.drawImage(this.scrollImage, this.x - 15, this.y - 10, 0);
				}
			} else {
				if (this.scrollOffset > 0) {
					g.drawImage(this.scrollUpImage, this.x - 15, 5, 0);
				}
			}

			break;
		}
	}

	public final void moveNext() {
		switch (this.kind) {
		case 0 :
			// Wraps from the last item to the first and steps over skipIndex. At least one other
			// item must exist, or the loop never ends.
			do {
				if (this.selected < this.items.length - 1)
					this.selected++;
				else
					this.selected = 0;

			} while (this.selected == this.skipIndex);

			this.ticks = 10;

			break;
		case 1 :
			if (this.scrollOffset < this.scrollMax - this.y)
				this.scrollOffset += 5;

			break;
		}
	}

	public final void movePrev() {
		switch (this.kind) {
		case 0 :
			do {
				if (this.selected > 0)
					this.selected--;
				else
					this.selected = this.items.length - 1;

			} while (this.selected == this.skipIndex);

			this.ticks = 10;

			break;
		case 1 :
			if (this.scrollOffset > 0)
				this.scrollOffset -= 5;

			break;
		}
	}

	public final void setItem(int index, String value) {
		this.items[index] = value;
	}

	public final void reset() {
		this.selected = 0;
		if (this.skipIndex == this.selected)
			this.selected++;

		this.scrollOffset = 0;
	}

}
