/*
 * Loads a tile map from a resource decoded by ByteCodec and draws it. Mode 0 maps keep four bytes
 * per cell: tileset nibbles, base frame, overlay frame and flags. drawTiles draws them straight to
 * the screen, and the other drawTiles paints them into a wrap-around cache. Mode 1 maps keep only the
 * flag grid plus lists of animation ranges and placed images, which draw blits. Both modes share
 * the flags grid used for walkability, where bit 3 marks a blocked cell.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  public byte layerMode;
  public short tileWidth;
  public short tileHeight;
  public short columns;
  private short rows;
  public short pixelWidth;
  public short pixelHeight;
  public int clearColor;
  public Image[] tilesets;
  /**
   * The low nibble picks the base tile's tileset and the high nibble the overlay's.
   */
  private byte[][] tileIds;
  /**
   * Frame numbers are 1-based, and 0 leaves the cell empty in that layer.
   */
  private byte[][] baseTiles;
  private byte[][] overlayTiles;
  /**
   * Bit 3 blocks the cell. Bits 0-2 and bits 4-6 are the base and overlay frames passed to
   * DrawUtil.drawTile. Bit 7 moves the overlay into the drawOverlays pass.
   */
  private byte[][] flags;

  public byte[] animTypes;
  public short[] animStart;
  public short[] animEnd;


  public byte[] spriteTypes;
  public short[] spriteX;
  public short[] spriteY;
  private int[] spriteIds;
  private String[] spriteNames;
  public short viewWidth = 240;
  public short viewHeight = 320;

  public short viewX;

  public short viewY;

  public boolean loaded;

  public boolean cacheEnabled = true;
  public Image buffer;
  public Graphics cacheGraphics;
  public int firstCol;
  public int firstRow;
  public int cacheCols;
  public int cacheRows;
  public int bufferWidth;
  public int bufferHeight;
  public int lastCol;
  public int lastRow;
  /**
   * Screen offset added to every tile and placed image.
   */
  public int offsetX;
  public int offsetY;




  /**
   * Read failures are only printed, so the map may be partly filled when buildCache runs.
   */
  public TileMap(String mapFilePath, int viewWidth, int viewHeight, boolean cacheEnabled)
  {
    this.loaded = true;
    this.viewWidth = (short) viewWidth;
    this.viewHeight = (short) viewHeight;
    this.cacheEnabled = cacheEnabled;
    try {
      readMap(mapFilePath);
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    buildCache();
  }

  /**
   * With withCache false no cache is built and the map is simply marked loaded.
   */
  public final void load(String mapFilePath, boolean withCache)
  {
    try {
      readMap(mapFilePath);
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    if (withCache) {
      buildCache();
    }
    else {
      this.loaded = true;
    }
  }
  /**
   * Layout: mode byte, tileset count, one UTF descriptor per tileset, then the tile width, tile
   * height, column and row shorts and an int clear color. The mode's cell data follows, then a
   * list of int id and UTF name pairs. Counts are signed bytes, so any count above 127 reads as
   * negative and allocating its array throws.
   */
  private void readMap(String mapFilePath)
    throws IOException
  {
    GameScreen.currentHint = mapFilePath;
    byte[] encodedData = ByteCodec.decode(DrawUtil.readStream(getClass().getResourceAsStream(mapFilePath)));

    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encodedData);
    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
    try
    {
      this.layerMode = dataInputStream.readByte();
      byte tilesetCount = dataInputStream.readByte();
      this.tilesets = new Image[tilesetCount];
      for (int i = 0; i < tilesetCount; i++) {
        String descriptor = dataInputStream.readUTF();
        // Keeps the text up to two characters past the first dot. For "a.bcd" the dot is at 1, so
        // "a.b" is kept; with no dot only the first character remains.
        int separatorPos = descriptor.indexOf('.') + 2;
        String tilesetName = descriptor.substring(0, separatorPos);
        this.tilesets[i] = GameScreen.loadImage(tilesetName, 2);
      }

      this.tileWidth = dataInputStream.readShort();
      this.tileHeight = dataInputStream.readShort();
      this.columns = dataInputStream.readShort();
      this.rows = dataInputStream.readShort();
      this.clearColor = dataInputStream.readInt();
      if (this.layerMode == 0) {
        this.tileIds = new byte[this.columns][this.rows];
        this.baseTiles = new byte[this.columns][this.rows];


        this.overlayTiles = new byte[this.columns][this.rows];


        this.flags = new byte[this.columns][this.rows];

        // Cells are stored column by column, four bytes each, in the order of the four arrays.
        for (int col = 0; col < this.columns; col++) {
          for (int row = 0; row < this.rows; row++) {
            this.tileIds[col][row] = dataInputStream.readByte();

            this.baseTiles[col][row] = dataInputStream.readByte();


            this.overlayTiles[col][row] = dataInputStream.readByte();


            this.flags[col][row] = dataInputStream.readByte();
          }
        }
      }
      else if (this.layerMode == 1) {
        this.flags = new byte[this.columns][this.rows];
        for (int col = 0; col < this.columns; col++) {
          for (int row = 0; row < this.rows; row++) {
            this.flags[col][row] = dataInputStream.readByte();
          }
        }
        byte animCount = dataInputStream.readByte();
        this.animTypes = new byte[animCount];
        this.animStart = new short[animCount];
        this.animEnd = new short[animCount];
        int index = 0; for (int len = this.animTypes.length; index < len; index++) {
          this.animTypes[index] = dataInputStream.readByte();
          this.animStart[index] = dataInputStream.readShort();
          this.animEnd[index] = dataInputStream.readShort();
        }
        byte spriteCount = dataInputStream.readByte();
        this.spriteTypes = new byte[spriteCount];
        this.spriteX = new short[spriteCount];
        this.spriteY = new short[spriteCount];
        int j = 0; for (int len = this.spriteTypes.length; j < len; j++) {
          this.spriteTypes[j] = dataInputStream.readByte();
          this.spriteX[j] = dataInputStream.readShort();
          this.spriteY[j] = dataInputStream.readShort();
        }
      }
      byte spriteEntryCount = dataInputStream.readByte();
      this.spriteIds = new int[spriteEntryCount];
      this.spriteNames = new String[spriteEntryCount];
      for (int i = 0; i < spriteEntryCount; i++) {
        this.spriteIds[i] = dataInputStream.readInt();
        this.spriteNames[i] = dataInputStream.readUTF();
      }
      // Pixel sizes are cast to short and wrap past 32767.
      this.pixelWidth = ((short)(this.tileWidth * this.columns));
      this.pixelHeight = ((short)(this.tileHeight * this.rows));
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        byteArrayInputStream.close();
        dataInputStream.close();
      } catch (IOException exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * Sizes the cache one tile larger than the view on each axis, plus one more when the view is not
   * a whole number of tiles. 240 / 16 gives 16 columns, while 240 / 36 gives 6 + 1 + 1 = 8. Mode 1
   * maps and disabled caches get no image, and loaded is left as it was.
   */
  private void buildCache()
  {
    if ((this.cacheEnabled) && (this.layerMode == 0)) {
      System.gc();

      this.cacheCols = (this.viewWidth / this.tileWidth + 1);
      this.cacheRows = (this.viewHeight / this.tileHeight + 1);

      if (this.viewWidth % this.tileWidth != 0) {
        this.cacheCols += 1;
      }
      if (this.viewHeight % this.tileHeight != 0) {
        this.cacheRows += 1;
      }
      this.bufferWidth = (this.cacheCols * this.tileWidth);
      this.bufferHeight = (this.cacheRows * this.tileHeight);
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.cacheGraphics = this.buffer.getGraphics();
      this.loaded = true;
    }
  }

  /**
   * Masking with 0xFF first stops sign extension: byte 0xA3 gives 10 here and 3 from lowNibble.
   */
  public static int highNibble(byte value)
  {
    return (value & 0xFF) >> 4;
  }

  public static int lowNibble(byte value)
  {
    return value & 0xF;
  }

  /**
   * In mode 1 each placed image takes its tileset from the high nibble and its orientation from
   * the low nibble. Other modes fall through to drawTiles with drawOverlays true.
   */
  public final void draw(Graphics gfx, int maskX, int maskY)
  {
    if (this.layerMode == 1) {
      int index = 0; for (int count = this.spriteTypes.length; index < count; index++) {
        int tilesetIndex = highNibble(this.spriteTypes[index]);
        int orientation = lowNibble(this.spriteTypes[index]);
        DrawUtil.drawTransformed(gfx, this.tilesets[tilesetIndex], this.spriteX[index] - this.viewX + this.offsetX, this.spriteY[index] - this.viewY + this.offsetY, orientation);
      }


    }
    else
    {

      drawTiles(gfx, 0, 0, true);
    }
  }

  /**
   * Visits only cells under the view. With viewX 40, 16-pixel tiles and a 240-pixel view,
   * columns 2 up to 280 / 16 + 1 = 18 (exclusive, capped at columns) are visited. With
   * drawOverlays false it draws base tiles and the overlays whose bit 7 is clear. With true it
   * draws only the overlays with bit 7 set, so a false pass followed by a true pass puts those on
   * top.
   */
  public final void drawTiles(Graphics gfx, int drawOffsetX, int drawOffsetY, boolean drawOverlays)
  {
    short startCol = (short)(this.viewX / this.tileWidth);
    short startRow = (short)(this.viewY / this.tileHeight);
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    int endCol = Math.min(this.columns, (short)((short)(this.viewX + this.viewWidth) / this.tileWidth) + 1);

    int endRow = Math.min(this.rows, (short)((short)(this.viewY + this.viewHeight) / this.tileHeight) + 1);
    for (int col = startCol; col < endCol; col++) {
      for (int row = startRow; row < endRow; row++) {
        if ((col >= 0) && (row >= 0) && (col < this.columns) && (row < this.rows))
        {
          int drawX = col * this.tileWidth - this.viewX + this.offsetX + drawOffsetX;
          int drawY = row * this.tileHeight - this.viewY + this.offsetY + drawOffsetY;
          int tileFrame;
          if (drawOverlays) {
            if ((tileFrame = (this.overlayTiles[col][row] & 0xFF) - 1) >= 0) {
              byte flags = this.flags[col][row];
              int idx = (this.tileIds[col][row] & 0xFF) >> 4; if (hasFlag(flags, (byte)1)) {
                DrawUtil.drawTile(gfx, this.tilesets[idx], tileFrame, this.tileWidth, this.tileHeight, frameOf(flags, (byte)1), drawX, drawY);
              }
            }
          }
          else if ((tileFrame = (this.baseTiles[col][row] & 0xFF) - 1) >= 0) {
            byte flags = this.flags[col][row];
            int idx = this.tileIds[col][row] & 0xF; DrawUtil.drawTile(gfx, this.tilesets[idx], tileFrame, this.tileWidth, this.tileHeight, frameOf(flags, (byte)0), drawX, drawY);
          }

          if (!drawOverlays)
          {
            if ((tileFrame = (this.overlayTiles[col][row] & 0xFF) - 1) >= 0) {
              byte flags = this.flags[col][row];
              int idx = (this.tileIds[col][row] & 0xFF) >> 4; if (!hasFlag(flags, (byte)1)) {
                DrawUtil.drawTile(gfx, this.tilesets[idx], tileFrame, this.tileWidth, this.tileHeight, frameOf(flags, (byte)1), drawX, drawY);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Paints the inclusive cell range into the cache at positions taken modulo cacheCols and
   * cacheRows, so the cache wraps as the view scrolls. Each cell is clipped and filled with
   * clearColor first. Cells outside the map stay filled, and overlays are drawn whatever bit 7
   * holds.
   */
  public final void drawTiles(int startCol, int startRow, int endCol, int endRow)
  {
    for (this.cacheGraphics.setColor(this.clearColor); startCol <= endCol; startCol++) {
      int drawX = startCol % this.cacheCols * this.tileWidth;
      for (int row = startRow; row <= endRow; row++) {
        int drawY = row % this.cacheRows * this.tileHeight;
        this.cacheGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
        this.cacheGraphics.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);
        if ((startCol >= 0) && (startCol < this.columns) && (row >= 0) && (row < this.rows))
        {
          int tileFrame;
          if ((tileFrame = (this.baseTiles[startCol][row] & 0xFF) - 1) >= 0) {
            byte flags = this.flags[startCol][row];
            int idx = this.tileIds[startCol][row] & 0xF; DrawUtil.drawTile(this.cacheGraphics, this.tilesets[idx], tileFrame, this.tileWidth, this.tileHeight, frameOf(flags, (byte)0), drawX, drawY);
          }

          if ((tileFrame = (this.overlayTiles[startCol][row] & 0xFF) - 1) >= 0) {
            // A negative id is negated for this draw only: -32 gives 32 with high nibble 2, while
            // -128 stays -128 after the byte cast.
            byte id = this.tileIds[startCol][row];
            if (id < 0) {
              id = (byte) -id;
            }
            byte flags = this.flags[startCol][row];
            int idx = (id & 0xFF) >> 4; DrawUtil.drawTile(this.cacheGraphics, this.tilesets[idx], tileFrame, this.tileWidth, this.tileHeight, frameOf(flags, (byte)1), drawX, drawY);
          }
        }
      }
    }
  }

  /**
   * Flag type 0 tests bit 3 and any other type tests bit 7. Flags 0xD9 have both bits set.
   */
  private static boolean hasFlag(byte flags, byte flagType)
  {
    if (flagType == 0) {
      int value = flags & 0xFF;
      int bit = value >> 3 & 0x1;
      if (bit == 1) return true;
      return false; }
    int value = flags & 0xFF;
    int bit = value >> 7 & 0x1;
    if (bit == 1) return true;
    return false;
  }

  /**
   * Type 0 reads bits 0-2 and any other type reads bits 4-6, so flags 0xD9 give 1 and 5.
   */
  private static int frameOf(byte flags, byte flagType)
  {
    if (flagType == 0) return flags & 0x7;
    return (flags & 0xFF) >> 4 & 0x7;
  }

  public final boolean isWalkablePixel(int x, int y)
  {
    // Integer division truncates toward zero, so negative positions are tested before it.
    // Positions outside the map report not walkable.
    int col = x / this.tileWidth;
    int row = y / this.tileHeight;
    if ((x >= 0) && (col < this.columns) && (y >= 0) && (row < this.rows)) {
      return isTileWalkable(col, row);
    }
    return false;
  }

  /**
   * No bounds check, so col and row must already be inside the grid.
   */
  public final boolean isTileWalkable(int col, int row)
  {
    if (hasFlag(this.flags[col][row], (byte)0)) {
      return false;
    }
    return true;
  }

  /**
   * true clears bit 3, which isTileWalkable then reports as walkable, and false sets it.
   */
  public final void setBlockedFlag(int col, int row, boolean walkable)
  {
    if (walkable) {
      this.flags[col][row] = ((byte)(this.flags[col][row] & 0xFFFFFFF7));

    }
    else
    {
      this.flags[col][row] = ((byte)(this.flags[col][row] | 0x8));
    }
  }
}
