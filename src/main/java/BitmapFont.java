import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fonts Manager
 */
public final class BitmapFont {

    /**
     * Entries come in pairs: the id as a String at an even index, then its BitmapFont.
     */
    private static Vector fonts;
    private static Vector lineBuffer;
    /**
     * Stores hash/lines pairs that are never removed; width is not part of the key, so the same
     * text wrapped at another width reuses the first result.
     */
    private static Vector wrapCache;
    private char[] charSet;
    private byte[] charWidths;
    public static Image sheet;
    private static Image fallbackSheet;

    /**
     * Loop state is static and shared by every call.
     */
    private static short i;
    private static short charIndex;
    private static short j;
    private static short x;

    private static int k;
    private static short firstLine;
    private static short pageLines;
    private static short lineIndex;
    static short pageCount;
    /**
     * The page index persists across calls and texts; scrollPage changes it, and drawPagedText
     * keeps it within the drawn text's pages.
     */
    private static short pageIndex;

    private static String[] lines;
    private static byte cachedFontID;
    private static BitmapFont cachedFont;

    static {
        fallbackSheet = null;
        fonts = new Vector();
        lineBuffer = new Vector();
        wrapCache = new Vector();
        pageIndex = 0;
        cachedFontID = -1;
        cachedFont = null;
    }

    public BitmapFont() {
        charSet = null;
        charWidths = null;
    }

    /**
     * Function:  Load a font in the fonts array. The font is always registered
     * under id 0.
     */
    public static boolean loadFont(char[] charSet, byte[] charWidths, String sheet, byte fontID) {
        boolean result=true;
        try {
            BitmapFont font = new BitmapFont();            
            font.charSet = charSet;
            font.charWidths = charWidths;
            fonts.addElement(0 + "");
            fonts.addElement(font);
            BitmapFont.sheet = Image.createImage(sheet);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Function: Draw a String with a specified font.
     * 
     * @param id
     *            Font Id, a byte constant defined in the application.
     */
    public static void drawString(byte id, Graphics g, String s, int x1, int y1) {
        try {
            BitmapFont font1;
            if ((font1 = findFont(id)) != null) {
                for (i = 0; i < s.length(); i++) {
                    // Characters not in the set are skipped without advancing x1.
                    if ((charIndex = charIndex(id, s.charAt(i))) != -1) {
                        // A glyph's x in the sheet is the sum of the widths before it, e.g. widths
                        // 5, 7, 6 put glyph 2 at x 12, 6 wide.
                        x = 0;
                        for (j = 0; j < charIndex; j++)
                            x += font1.charWidths[j];
                        g.drawRegion(sheet, x, 0, font1.charWidths[charIndex], sheet.getHeight(), Sprite.TRANS_NONE, x1,
                                y1, 0);
                        x1 += font1.charWidths[charIndex];
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Function: Draws a String with font 0, centered on a 240x320 screen.
     * The font and position arguments are ignored.
     */
    public static void drawStringCentered(byte fontId, Graphics g, String s,
            int x1, int y1) {
        int x3 = 0;
        short left = -1;
        try {
            // E.g. text 100 wide in a font 20 high is drawn at x 70, y 150.
            x3 = 240 - stringWidth((byte) 0, s);
            left = (short) (x3 / 2);
            x3 = 320 - getFontHeight((byte) 0);
            x3 /= 2;
            drawString((byte) 0, g, s, left, x3);
        } catch (Exception e) {
        }
    }

    /**
     * Function: Returns an array of String objects; each element is one line of the wrapped text. 
     * If the last word doesn't fit on the current line it is stored as the last element.
     * Results are cached by the hash code of the text.
     */
    @SuppressWarnings("boxing")
    private static String[] wrapText(byte fontId, String s, short width) {
        String[] pLines = null;
        String s1 = "";
        int x1 = 0;
        for (short i = 0; i < wrapCache.size(); i = (short) (i + 2)) {
            if (Integer.parseInt(wrapCache.elementAt(i) + "") == s.hashCode()) {
                pLines = (String[]) wrapCache.elementAt(i + 1);
                i = (short) wrapCache.size();
            }
        }

        try {
            BitmapFont pFont=null;
            if (pLines == null && (pFont = findFont(fontId)) != null) {
                
                s1 = "";
                k = 0;
                lineBuffer.removeAllElements();
                // Words split at spaces keep their trailing space; when a word pushes the running
                // width past width, the line closes and the word starts the next one.
                while (s.indexOf(" ", k) != -1) {
                    x1 = x1 + stringWidth(fontId,
                            s.substring(k, s.indexOf(" ", k) + 1));
                    if (x1 > width) {
                        x1 = stringWidth(fontId, s.substring(k,
                                s.indexOf(" ", k) + 1));
                        lineBuffer.addElement(s1);
                        s1 = "";
                    }
                   
                    s1 += s.substring(k, s.indexOf(" ", k) + 1);
                    k = s.indexOf(" ", k) + 1;
                }

                // Text after the last space goes on its own line if it doesn't fit, e.g. 80 used
                // plus 30 with width 100.
                if(x1 + stringWidth(fontId, s.substring(k)) > width) {
                   lineBuffer.addElement(s1);
                   lineBuffer.addElement(s.substring(k));
                } else {
                    s1 += s.substring(k);
                    lineBuffer.addElement(s1);
                }

                pLines = new String[lineBuffer.size()];
                for (int y = 0; y < lineBuffer.size(); y++)
                    pLines[y] = (String) lineBuffer.elementAt(y);

                wrapCache.addElement(s.hashCode() + "");
                wrapCache.addElement(pLines);
                lineBuffer.removeAllElements();
            }
        } catch (Exception e) {
        }

        // Returns null when the font is missing or wrapping throws; such results are not cached.
        return pLines;
    }

    /**
     * Function: Draws word-wrapped text with font 0 at a fixed position and
     * returns its height. The font, position and width arguments are ignored.
     */
    public static int drawWrappedText(Graphics g, byte fontID, String s,
            short x1, short y1, short width) {

        // Lines start at x 20, y 100, one font height apart; 3 lines 16 high return 48.
        lines = wrapText((byte) 0, s, (short) 320);
        

        lineIndex = 0;
        while (lineIndex < lines.length) {
            drawString((byte) 0, g, lines[lineIndex], 20, 100 + getFontHeight((byte) 0) * lineIndex);
            lineIndex++;
        }

        return lines.length * getFontHeight((byte) 0);
    }

    /**
     * Function: Draw the current page of wrapped text and the arrows that
     * indicate whether there are pages above or below it.
     */
    public static void drawPagedText(Graphics g, byte fontID, String s,
            short x1, short y1, short width, short showHeight) {

        lines = wrapText((byte) 0, s, width);
        
        // Lines per page, capped at the line count; a showHeight below the font height gives 0,
        // and the division below then throws ArithmeticException.
        pageLines = (short) (showHeight / getFontHeight((byte) 0));
        if (pageLines > lines.length)
            pageLines = (short) lines.length;

        // Ceiling division, e.g. 7 lines at 3 per page give 3 pages.
        pageCount = (short) (lines.length / pageLines + (lines.length % pageLines != 0 ? 1
                : 0));
        // A page index kept from a longer text turns to this text's last page.
        if (pageIndex >= pageCount)
            pageIndex = (short) (pageCount - 1);

        // For 7 lines at 3 per page, the last page shows 3 + (7 - 3*3) = 1 line, starting at line
        // 6.
        if (pageIndex == pageCount - 1 && lines.length % pageLines != 0) {
            pageLines += (short) (lines.length - pageLines * (pageIndex + 1));
            firstLine = (short) (lines.length - pageLines);
        } else {
            firstLine = (short) (pageIndex * pageLines);
        }

        // With several pages, the first page gets a downward triangle at the top, the last page an
        // upward one at the bottom, and middle pages both.
        if (pageCount != 1) {
          		g.setColor(255, 0, 0);

                if (pageIndex == 0)
                    g.fillTriangle(x1 + width + 10 - 5 - 5, y1 + 10, x1
                            + width + 10 - 5, y1 + 5, x1 + width + 10 - 5 - 5
                            - 5, y1 + 5);
                else if (pageIndex == pageCount - 1)
                    g.fillTriangle(x1 + width + 10 - 5 - 5, y1 + showHeight - 5
                            - 5, x1 + 10 + width - 5, y1 + showHeight - 5, x1
                            + width + 10 - 5 - 5 - 5, y1 + showHeight - 5);
                else {
                    g.fillTriangle(x1 + width + 10 - 5 - 5, y1 + showHeight - 5
                            - 5, x1 + width + 10 - 5, y1 + showHeight - 5, x1
                            + width + 10 - 5 - 5 - 5, y1 + showHeight - 5);

                    g.fillTriangle(x1 + width + 10 - 5 - 5, y1 + 10, x1
                            + width + 10 - 5, y1 + 5, x1 + width + 10 - 5 - 5
                            - 5, y1 + 5);

                }

        }

        // Centers the page vertically, e.g. a height of 100 with 3 lines of 16 shifts y1 by 26.
        y1 += showHeight / 2 - (pageLines * getFontHeight((byte) 0) / 2);

        for (lineIndex = firstLine; lineIndex < firstLine + pageLines; lineIndex++) {
            drawString((byte) 0, g, lines[lineIndex],
                    x1
                    + (width - stringWidth((byte) 0, lines[lineIndex]))
                    / 2,
                            y1
                            + getFontHeight((byte) 0)
                            * (lineIndex - firstLine));
        }
    }

    /**
     * Return the width of a String in pixels, using a specified font.
     */
    public static short stringWidth(byte fontId, String s) {
        try {
            BitmapFont font;
            if ((font = findFont(fontId)) == null)
                return -1;

            short width = 0;
            for (int i = 0; i < s.length(); i++)
                for (int j = 0; j < font.charSet.length; j++)
                    if (s.charAt(i) == font.charSet[j]) {
                        width += font.charWidths[j];
                        j = font.charSet.length;
                    }

            return width;
        } catch (Exception e) {
            return -2;
        }

    }

    /**
     * Function: Returns the height in pixels of a letter.
     */
    public static short getFontHeight(byte fontId) {
        // All fonts share the one sheet, so every id has its height.
        try {
            BitmapFont pFont;
            if ((pFont = findFont(fontId)) == null) {
                return -1;
            }
            return (short) sheet.getHeight();
        } catch (Exception e) {
        return -2;
        }
    }

    private static short charIndex(byte fontId, char c) {
        try {
            BitmapFont font;
            if ((font = findFont(fontId)) != null) {
               
                for (short j = 0; j < font.charSet.length; j++)
                    if (c == font.charSet[j])
                        return j;
                return -1;
            }
        } catch (Exception e) {
        	return -1;
        }

        return -1;
    }

    private static BitmapFont findFont(byte id) {
        byte curFontID = -1;
        BitmapFont font = null;
        
        try {
                // Misses are cached too, and loadFont never clears the cache, so an id looked up
                // before loading keeps returning null until another id is looked up.
                if (cachedFontID == id)
                    return cachedFont;
                
                for (int k = 0; k < fonts.size() / 2; k++) {
                    if ((curFontID = Byte.parseByte(fonts.elementAt(k << 1)
                            + "")) == id) {
                        font = (BitmapFont) fonts.elementAt((k << 1) + 1);
                        k = fonts.size() / 2;
                    }
                }

                cachedFontID = id;
                cachedFont = font;
        } catch (Exception e) {
        	return null;
        }
        return font;
    }

    /**
     * Function:  Changes the current page index. The current page is indicated 
     * with an arrow pointing up or pointing down.
     */
    public static void scrollPage(byte scrollDirection) {
        switch (scrollDirection) {
        case 1:
            if (pageIndex < pageCount - 1)
                pageIndex++;
            break;
        case 2:
            if (pageIndex != 0)
                pageIndex--;
            break;
        }
    }
}
