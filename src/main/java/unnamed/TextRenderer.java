/*
 * Draws the buffered lines from the last one back, each as white text over a black shadow one
 * pixel down and right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static int lineCount = 0;
    public static String[] lines = new String[16];

    static {
        Runtime.getRuntime().freeMemory();
    }

    public static void drawLines(Graphics g, int yOffset, int startY, int maxY) {
        int y = startY;
        // Stops once y passes maxY, though the first line is always drawn whatever startY is.
        for (int i = lineCount; i > 0; --i) {
            g.setColor(0);
            g.drawString(lines[i - 1], 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(lines[i - 1], 0, y, Graphics.TOP | Graphics.LEFT);
            y += yOffset;
            if (y <= maxY) {
                continue;
            }
            return;
        }
    }
}
