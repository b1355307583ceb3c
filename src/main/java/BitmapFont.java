/*
 * Draws text from one horizontal strip image of glyphs: the constructor cuts the strip into one
 * image per glyphChars entry, using glyphWidths as slice widths, and every drawing path ends in
 * drawText, which places glyph images left to right. measureWidth adds up the same advances
 * drawText uses with default spacing, and drawAligned uses that sum to shift the origin for anchor
 * codes. drawWrapped breaks text into lines at spaces, periods, commas and newlines, draws each
 * line anchored or justified, and stacks lines height + lineSpacing apart. A character with no
 * glyph, such as a space or a Latin letter, is not drawn and only advances by spaceWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

    /**
     * Set from the sheet's pixel height and stays 0 if loading fails, which removes all vertical
     * anchoring and line spacing except lineSpacing.
     */
    public int height = 0;
    /**
     * Added after every glyph, so -1 makes neighbouring glyphs overlap by one pixel column.
     */
    public int letterSpacing = -1;
    public int lineSpacing = 2;
    /**
     * Advance for any character that charIndex cannot find, not only for a space.
     */
    public int spaceWidth = 10;

    /**
     * Matched on first char only; the order must agree with glyphWidths and with the left-to-right
     * order of glyphs in the sheet. Both arrays hold 51 entries.
     */
    public String[] glyphChars = {
        "А", "Б", "В", "Г", "Д", "Е", "Ж", "З", "И", "Й",
        "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У",
        "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ы", "Ь", "Э",
        "Ю", "Я", ".", ",", "!", "?", ":", "#", "-", "%", "$",
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
    };

    /**
     * Pixel widths by glyphChars index, used both to cut the sheet and as each glyph's advance.
     */
    public int[] glyphWidths = {
        10, 11, 9, 9, 13, 11, 14, 9, 10, 10,
        10, 11, 12, 10, 12, 10, 11, 9, 10, 11,
        14, 12, 12, 9, 14, 16, 12, 12, 9, 9,
        15, 9, 4, 4, 4, 9, 4, 13, 10, 14,
        9, 6, 10, 10, 11, 9, 11, 10, 11, 11, 12
    };

    private Image[] glyphImages = new Image[glyphChars.length];

    public BitmapFont(String fontImagePath) {
        try {
            // The sheet is a single row of glyphs, and its full height becomes every glyph's
            // height.
            Image sheet = Image.createImage(fontImagePath);
            height = sheet.getHeight();
            int xOffset = 0;
            for (int i = 0; i < glyphChars.length; i++) {
                // Glyph i starts at the sum of the widths before it; for example Б, index 1, is
                // cut at x 10 with width 11.
                glyphImages[i] = Image.createImage(sheet, xOffset, 0, glyphWidths[i], height, Sprite.TRANS_NONE);
                xOffset += glyphWidths[i];
            }
        } catch (Exception e) {
            // Failure is only logged; glyphs from the failing index onward stay null.
            System.out.println("ERROR : loading font : vpFont ");
        }
    }

    private int charIndex(char ch) {
        for (int i = 0; i < glyphChars.length; i++) {
            // Ё has no glyph of its own and is drawn with the Е glyph.
            if (ch == '\u0401') ch = '\u0415'; // Ё -> Е
            if (ch == glyphChars[i].charAt(0)) return i;
        }
        return -1;
    }

    /**
     * Example: "А." gives (10-1)+(4-1)=12, and "А Б" gives 9+10+10=29.
     */
    public final int measureWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(text.charAt(i));
            if (idx != -1) {
                width += glyphWidths[idx] + letterSpacing;
            } else {
                width += spaceWidth;
            }
        }
        return width;
    }

    /**
     * Spacing and space advance are parameters so drawJustified can widen both.
     */
    private void drawText(Graphics g, String text, int x, int y, int charSpacing, int spaceStep) {
        int cursorX = x;
        for (int i = 0; i < text.length(); i++) {
            // Only a space at index 0 is skipped; measureWidth still counts it. A wrapped tail
            // that begins with its break space relies on this.
            if (i == 0 && text.charAt(i) == ' ') {
                continue; // skip leading space
            }
            int idx = charIndex(text.charAt(i));
            if (idx != -1) {
                // Anchor 0 places the glyph's top-left corner at the cursor.
                g.drawImage(glyphImages[idx], cursorX, y, 0);
                cursorX += glyphWidths[idx] + charSpacing;
            } else {
                cursorX += spaceStep;
            }
        }
    }

    /**
     * Anchor values are sums of the Graphics anchor constants (e.g. 17 = HCENTER|TOP), read the
     * font's own way: 10 = RIGHT|VCENTER draws right and bottom aligned, and 48 = TOP|BOTTOM
     * centres on both axes. Horizontal shifts use measureWidth, vertical shifts the font height.
     */
    public final void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        // anchor codes shift the origin; any other value draws at (x, y)
        switch (anchor) {
            case 6:
                drawY = y - height;
                break;
            case 9:
                drawX = x - measureWidth(text);
                break;
            case 10:
                drawX = x - measureWidth(text);
                drawY = y - height;
                break;
            // Example: x=100 and "А." (width 12) put the first glyph at x 94.
            case 17:
                drawX = x - measureWidth(text) / 2;
                break;
            case 18:
                drawX = x - measureWidth(text) / 2;
                drawY = y - height;
                break;
            case 36:
                // Integer halving truncates: a height of 15 shifts the text up by 7.
                drawY = y - height / 2;
                break;
            case 40:
                drawX = x - measureWidth(text);
                drawY = y - height / 2;
                break;
            case 48:
                drawX = x - measureWidth(text) / 2;
                drawY = y - height / 2;
                break;
            default:
                break;
        }
        // Always the default spacing, whatever the anchor.
        drawText(g, text, drawX, drawY, letterSpacing, spaceWidth);
    }

    /**
     * Lines narrower than a third of maxWidth are drawn unstretched, so short last lines are not
     * spread across the width.
     */
    private void drawJustified(Graphics g, String text, int x, int y, int maxWidth) {
        if (measureWidth(text) > maxWidth / 3) {
            // The gap is split over the length-1 spaces between characters; maxWidth 120, width 60
            // and 7 characters give extra 10. A line wider than maxWidth gives a negative extra
            // and is drawn tighter.
            int extra = (maxWidth - measureWidth(text)) / (text.length() - 1);
            drawText(g, text, x, y, letterSpacing + extra, spaceWidth + extra);
        } else {
            drawText(g, text, x, y, letterSpacing, spaceWidth);
        }
    }

    /**
     * Mode 0 draws lines with drawAligned and the anchor, mode 1 with drawJustified, ignoring the
     * anchor; any other mode draws nothing. The result is (linesDrawn + 1) * (height +
     * lineSpacing).
     */
    public final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int anchor, int mode) {
        int i = 0;
        // lineStart is where the current line begins; wordEnd is the index of the latest break
        // character, where an overflowing line is cut.
        int lineStart = 0;
        int wordEnd = 0;
        int linesDrawn = 0;

        switch (mode) {
            default:
                break;

            case 0:
                while (i < text.length()) {
                    // i is advanced before testing, so the character at index 0 is never treated
                    // as a break and i == length marks the end of the text.
                    i++;
                    if (i == text.length()) {
                        // A final stretch wider than maxWidth is split once at the last break; the
                        // second part starts at the break character itself.
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            // Line n is drawn at y + n*(height+lineSpacing); with height 16 and
                            // lineSpacing 2 the third line sits at y+36.
                            drawAligned(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), anchor);
                            linesDrawn++;
                            drawAligned(g, text.substring(wordEnd, i), x, y + linesDrawn * (height + lineSpacing), anchor);
                        } else {
                            drawAligned(g, text.substring(lineStart, i), x, y + linesDrawn * (height + lineSpacing), anchor);
                        }
                        linesDrawn++;
                        return (linesDrawn + 1) * height + (linesDrawn + 1) * lineSpacing;
                    }

                    // Periods and commas count as break points as well as spaces.
                    if (text.charAt(i) == ' ' || text.charAt(i) == '.' || text.charAt(i) == ',') {
                        // The part up to the last break overflows maxWidth, so the line ends just
                        // before that break and the next one starts after it.
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            drawAligned(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), anchor);
                            linesDrawn++;
                            lineStart = wordEnd + 1;
                            wordEnd = i;
                        } else {
                            wordEnd = i;
                        }
                    }

                    // A newline always ends the line; if the text before it overflowed, it is
                    // drawn as two lines.
                    if (text.charAt(i) == '\n') {
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            drawAligned(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), anchor);
                            linesDrawn++;
                            drawAligned(g, text.substring(wordEnd, i), x, y + linesDrawn * (height + lineSpacing), anchor);
                            wordEnd = i + 1;
                            lineStart = i + 1;
                        } else {
                            drawAligned(g, text.substring(lineStart, i), x, y + linesDrawn * (height + lineSpacing), anchor);
                            wordEnd = i + 1;
                            lineStart = i + 1;
                        }
                        linesDrawn++;
                    }
                }
                break;

            // Mode 1 scans exactly as mode 0 but justifies each line to maxWidth.
            case 1:
                while (i < text.length()) {
                    i++;
                    if (i == text.length()) {
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            drawJustified(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                            linesDrawn++;
                            drawJustified(g, text.substring(wordEnd, i), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                        } else {
                            drawJustified(g, text.substring(lineStart, i), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                        }
                        linesDrawn++;
                        return (linesDrawn + 1) * height + (linesDrawn + 1) * lineSpacing;
                    }

                    if (text.charAt(i) == ' ' || text.charAt(i) == '.' || text.charAt(i) == ',') {
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            drawJustified(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                            linesDrawn++;
                            lineStart = wordEnd + 1;
                            wordEnd = i;
                        } else {
                            wordEnd = i;
                        }
                    }

                    if (text.charAt(i) == '\n') {
                        if (measureWidth(text.substring(lineStart, i)) >= maxWidth) {
                            drawJustified(g, text.substring(lineStart, wordEnd), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                            linesDrawn++;
                            drawJustified(g, text.substring(wordEnd, i), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                            wordEnd = i + 1;
                            lineStart = i + 1;
                        } else {
                            drawJustified(g, text.substring(lineStart, i), x, y + linesDrawn * (height + lineSpacing), maxWidth);
                            wordEnd = i + 1;
                            lineStart = i + 1;
                        }
                        linesDrawn++;
                    }
                }
                break;
        }
        // Reached for an empty text or an unknown mode, giving height + lineSpacing.
        return (linesDrawn + 1) * height + (linesDrawn + 1) * lineSpacing;
    }
}
