/*
 * Draws a vertical list of strings as rows centred across a 240-pixel width, with an optional
 * tiled panel, scroll arrows and inline colour markers. The constructor measures the strings in
 * layout(), which fixes cell size and page count from the shared GameScreen font, and paint()
 * draws rows starting at scrollIndex. Items are read from the public array on every paint, so
 * replacing entries changes what is drawn but not the measured cell width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public String[] items;
    private int scrollIndex;
    public int originX;
    public int originY;
    public int rowCount;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    private int pages;
    boolean showArrow;
    boolean showBorder;
    boolean showFrame;
    int spacing = 5;

    public TextBox(String[] list, int x, int y, int visible, int w, int minWidth) {
        this.items = list;
        int n = list == null ? 0 : list.length;
        // The list always starts at x 8 with one column; cellWidth is then raised to minWidth if
        // the widest item is narrower.
        this.layout(n, 8, y, visible, 1);
        if (cellWidth < minWidth) {
            this.cellWidth = minWidth;
        }
        this.scrollIndex = 0;
    }

    private void layout(int count, int x, int y, int perPage, int cols) {
        this.originX = x;
        this.originY = y;
        this.rowCount = perPage;
        this.columns = cols;
        this.cellWidth = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (GameScreen.font.stringWidth(this.items[i]) > this.cellWidth) {
                    this.cellWidth = GameScreen.font.stringWidth(this.items[i]);
                }
            }
        }
        // Two pixels of padding are added to both the widest string and the font height.
        this.cellWidth += 2;
        this.cellHeight = GameScreen.fontHeight + 2;
        // pages is the ceiling of count/columns: 7 items in 2 columns give 3, then 4 because 3*2 <
        // 7.
        this.pages = count / this.columns;
        if (this.pages * this.columns < count) {
            ++this.pages;
        }
    }

    public final int getHeight() {
        int gap = this.showBorder ? 0 : 5;
        return (this.cellHeight + gap) * this.rowCount - gap;
    }

    public final void paint(Graphics g) {
        // Rows are spaced 5 pixels apart unless showBorder is set.
        int gap = this.showBorder ? 0 : 5;
        if (this.showFrame) {
            // The panel covers the rows plus 28 pixels, capped at 320, and is passed in 16-pixel
            // units: cellHeight 14, gap 5 and 4 rows give 71 + 28 = 99, so 6 units.
            int over = (this.cellHeight + gap) * this.rowCount - gap;
            int panelHeight = 20 + over;
            panelHeight += 8;
            if (panelHeight > 320) {
                panelHeight = 320;
            }
            // The panel top sits 10 pixels above the list, or at 0 when originY is below 7.
            DrawUtil.drawTiledPanel(g, GameScreen.uiSheet, null, 0, this.originY - 10 + 3 < 0 ? 0 : this.originY - 10, 15, panelHeight / 16);
        }
        for (int i = this.scrollIndex; i < this.scrollIndex + this.rowCount; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                int x = this.originX + this.cellWidth * j;
                int y = this.originY + (this.cellHeight + gap) * (i - this.scrollIndex);
                int idx = i * this.columns + j;
                if (this.items != null) {
                    g.setColor(0);
                    if (idx < this.items.length) {
                        int k;
                        int hashCount = 0;
                        int atCount = 0;
                        for (k = 0; k < this.items[idx].length(); ++k) {
                            if (this.items[idx].charAt(k) == '#') {
                                ++hashCount;
                            }
                            if (this.items[idx].charAt(k) != '@') continue;
                            ++atCount;
                        }
                        // The widths of '#' and '@' are added back because markers are not drawn
                        // themselves.
                        int textX = (240 - GameScreen.font.stringWidth(this.items[idx]) + hashCount * GameScreen.font.charWidth('#') + atCount * GameScreen.font.charWidth('@')) / 2;
                        // '#' and '@' mark the next char, drawn white or red
                        for (k = 0; k < this.items[idx].length(); ++k) {
                            // Every marker must be followed by a character; a marker as the last
                            // character makes charAt(k + 1) throw.
                            if (this.items[idx].charAt(k) == '#' || this.items[idx].charAt(k) == '@') {
                                if (this.items[idx].charAt(k) == '@') {
                                    g.setColor(0xFF0000);
                                } else {
                                    g.setColor(0xFFFFFF);
                                }
                                g.drawChar(this.items[idx].charAt(k + 1), textX, y + (this.cellHeight - GameScreen.font.getHeight() >> 1), 0);
                                textX += GameScreen.font.charWidth(this.items[idx].charAt(k + 1));
                                ++k;
                                continue;
                            }
                            g.setColor(0xFFFFFF);
                            g.drawChar(this.items[idx].charAt(k), textX, y + (this.cellHeight - GameScreen.font.getHeight() >> 1), 0);
                            textX += GameScreen.font.charWidth(this.items[idx].charAt(k));
                        }
                        // A bobbing down arrow marks the last visible row when more items remain
                        // below; (animTick / 2) % 3 moves it 0 to 2 pixels.
                        if (this.scrollIndex + this.rowCount < this.items.length && i == this.scrollIndex + this.rowCount - 1) {
                            GameScreen.drawArrow(g, x + this.cellWidth / 2 - 9, y + this.cellHeight - 1 + (GameScreen.animTick / 2) % 3);
                        }
                    }
                }
            }
        }
        if (this.showArrow) {
            // A second arrow is drawn at fixed x 111, 10 pixels below the list.
            GameScreen.drawArrow(g, 111, this.originY + this.getHeight() - 1 + (GameScreen.animTick >> 1) % 3 + 10);
        }
    }
}
