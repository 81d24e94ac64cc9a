/*
 * Lays out and paints a grid of strings. The constructor sizes each column to its widest cell plus
 * 2 pixels, measuring row 0 in the header font and the rest in the body font. It gives every row
 * the body font's height plus 2 and sums both into the component's width and height. draw walks
 * the same arrays, filling one stripe per row and centring each cell in its column.
 */
package engine.ui;

import javax.microedition.lcdui.Graphics;

/** A grid of texts on striped rows; row 0 is the header. */
public class Table extends Component {
    public String[][] cells;
    public int[] colWidths;
    public int[] rowHeights;
    private final int headerFont;
    private final int font;
    private final int headerColor;
    private final int rowColor;
    private final int altRowColor;

    public Table(String[][] cells, int headerFont, int font, int headerColor, int rowColor, int altRowColor) {
        this.cells = cells;
        this.headerFont = headerFont;
        this.font = font;
        this.headerColor = headerColor;
        this.rowColor = rowColor;
        this.altRowColor = altRowColor;
        // The column count comes from row 0, so every row needs at least that many cells.
        colWidths = new int[cells[0].length];
        rowHeights = new int[cells.length];
        for (int r = 0; r < cells.length; r++) {
            rowHeights[r] = Assets.spriteHeight(font) + 2;
            height += rowHeights[r];
            for (int c = 0; c < colWidths.length; c++) {
                // A header text 40 pixels wide over body texts 30 wide gives a 42-pixel column.
                colWidths[c] = Math.max(colWidths[c], Assets.stringWidth(cells[r][c], r == 0 ? headerFont : font) + 2);
            }
        }
        for (int c = 0; c < colWidths.length; c++) {
            width += colWidths[c];
        }
    }

    public void draw() {
        Graphics g = Assets.graphics;
        int y = 0;
        for (int r = 0; r < cells.length; r++) {
            g.setColor(r == 0 ? headerColor : r % 2 == 1 ? rowColor : altRowColor);
            g.fillRect(0, y, width, rowHeights[r]);
            int x = 0;
            for (int c = 0; c < colWidths.length; c++) {
                Assets.drawText(r == 0 ? headerFont : font, cells[r][c], x + (colWidths[c] >> 1), y + (rowHeights[r] >> 1), Graphics.HCENTER | Graphics.VCENTER);
                x += colWidths[c];
            }
            y += rowHeights[r];
        }
    }
}
