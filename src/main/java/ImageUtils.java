/*
 * Static helpers for images and int arrays: a neighbour-averaging blur that returns a new mutable
 * image, a reversal of an array's first entries counted by its non-zero values, and an absolute
 * value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {

	public static Image blur(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();

		int[] tempArray = new int[w * h];
		int[][] array = new int[w][h];
		Image output = Image.createImage(w, h);

		image.getRGB(tempArray, 0, w, 0, 0, w, h);

		for (int i = 0; i < tempArray.length; i++) {
			array[i % w][i / w] = tempArray[i];
		}

		Graphics g = output.getGraphics();

		try {
			System.gc();
			Thread.sleep(20);
		} catch (Exception e) {
		}

		// Each output pixel averages the pixel with its right neighbour, then averages that result
		// with the pixel below, so the lower neighbour weighs half. The last column and the last
		// row skip the missing neighbour. Graphics.setColor with a packed int is used to split
		// each pixel into its components.
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {

				g.setColor(array[i][j]);

				int cr = g.getRedComponent();
				int cg = g.getGreenComponent();
				int cb = g.getBlueComponent();

				if (i + 1 < w) {
					g.setColor(array[i + 1][j]);

					int nr = g.getRedComponent();
					int ng = g.getGreenComponent();
					int nb = g.getBlueComponent();

					cr = (cr + nr) / 2;
					cg = (cg + ng) / 2;
					cb = (cb + nb) / 2;
				}

				if (j + 1 < h) {
					g.setColor(array[i][j + 1]);

					int nr = g.getRedComponent();
					int ng = g.getGreenComponent();
					int nb = g.getBlueComponent();

					cr = (cr + nr) / 2;
					cg = (cg + ng) / 2;
					cb = (cb + nb) / 2;
				}
				if(cr>255)cr = 255;
				if(cg>255)cg = 255;
				if(cb>255)cb = 255;
				g.setColor(cr, cg, cb);
				g.fillRect(i, j, 1, 1);
			}
		}
		return output;
	}

	public static int[] reverseArray(int[] array) {
		int[] temp = new int[array.length];
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				count++;
			}
		}
		// Reverses the first count entries into a new array of the same length, with zeros after
		// them. For example, {3, 5, 0} gives {5, 3, 0}.
		for (int i = count - 1; i >= 0; i--) {
			temp[count-i-1] = array[i];
		}
		return temp;
	}

	public static int abs(int i) {
		if (i < 0)
			return -i;
		return i;
	}

}
