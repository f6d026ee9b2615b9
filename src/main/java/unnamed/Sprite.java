/*
 * Draws rows of 12-by-12 glyphs from GameScreen.fontData, where each glyph id selects a 24-byte
 * bitmap of twelve 16-bit rows. A list holds the ids and how many are in use. paint puts the glyphs
 * side by side in white. paintWrapped wraps them into a page of cells and returns where the next page
 * starts, and append joins two lists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite  {
  private static int cellSize = 12;
  public short[] spriteIds;
  public int columns;


  public Sprite(int count) {
    this.columns = count;
    this.spriteIds = new short[count];
  }


  /**
   * Draws count glyphs left to right from (x, y), then restores the caller's color. Ids are
   * 1-based, so id 1 starts at byte 0 and id 3 at byte 48. An id of 0 gives a negative offset and
   * the array read throws.
   */
  public final void paint(Graphics gfx, int x, int y) {
    int color = gfx.getColor();

    gfx.setColor(16777215);
    for (int sprite = 0; sprite < this.columns; sprite++) {
      int lineOffset = (spriteIds[sprite] - 1) * (12 << 1);
      for (int line = 0; line < 12; line++) {
        int high = GameScreen.fontData[lineOffset + (line << 1)] & 0xFF;
        int low = GameScreen.fontData[lineOffset + ((line << 1) + 1)] & 0xFF;
        // each glyph row is 16 bits, leftmost pixel in the top bit
        int mask = high << 8 | low;
        for (int pixel = 0; pixel < 12; pixel++) {
          // 0x8000 >> pixel walks the bits from the top down, so only the upper 12 of the 16 bits
          // are shown, each lit bit plotted as a one-pixel line.
          if ((mask & 0x8000 >> pixel) != 0) {
            gfx.drawLine(pixel + x, line + y, pixel + x, line + y);
          }
        }
      }
      x += this.cellSize + 1;
    }
    gfx.setColor(color);
  }


  public final void append(Sprite other) {
    if (other != null && other.columns > 0) {
      short[] newIds = new short[this.columns + other.columns];
      System.arraycopy(this.spriteIds, 0, newIds, 0, this.columns);
      System.arraycopy(other.spriteIds, 0, newIds, this.columns, other.columns);
      this.spriteIds = newIds;
      columns += other.columns;
    }
  }

  /**
   * A 130-pixel width gives 130 / 13 = 10 columns, and a height of 64 with spacingY 4 gives 64 /
   * 16 = 4 rows. With no room the offset comes back unchanged. For a full 3-by-2 page the last
   * index assigned is 5, so offset + 6 is returned.
   */
  public static int paintWrapped(Graphics gfx, Sprite list, int offset, int startX, int startY, int maxX, int maxY, int spacingX, int spacingY, int color) {
    int drawRemaining = 0;
    int cols = (maxX - startX) / (cellSize + 1);
    int rows = (maxY - startY) / (cellSize + spacingY);
    int cellCount;
    if ((cellCount = cols * rows) <= 0) {
      return offset;
    }
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols && (drawRemaining = c + r * cols) + offset < list.spriteIds.length; c++) {
        int cellX = startX + c * (1 + cellSize);
        int cellY = startY + r * (spacingY + cellSize);
        int lineOffset = (list.spriteIds[offset + drawRemaining] - 1) * (12 << 1);
        gfx.setColor(color);
        for (int line = 0; line < 12; line++) {
          int high = GameScreen.fontData[lineOffset + (line << 1)] & 0xFF;
          int low = GameScreen.fontData[lineOffset + ((line << 1) + 1)] & 0xFF;
          int mask = high << 8 | low;
          for (int pixel = 0; pixel < 12; pixel++) {
            if ((mask & 0x8000 >> pixel) != 0) {
              gfx.drawLine(pixel + cellX, line + cellY, pixel + cellX, line + cellY);
            }
          }
        }
      }
    }
    return offset + drawRemaining + 1;
  }
}
