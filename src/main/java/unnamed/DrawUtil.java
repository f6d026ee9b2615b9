/*
 * Static helpers for MIDP drawing, number and text rendering from glyph strips, bordered panels
 * built from tile sheets, loading PNG images stored in a reordered form, random numbers, string
 * splitting and a rectangle overlap test. The drawing helpers share the public anchor and most of
 * them end by setting the clip to the fixed 240x320 rectangle at the origin, so a clip the caller
 * set before the call does not survive it. drawNumber, drawSignedNumber and drawDigitString all
 * pick a glyph by shifting a whole strip image left under a one-cell clip. The random helpers
 * share one generator seeded from the clock when the class loads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
	
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT; drawRegion, drawTransformed and drawDigitString read
	 * this shared field, so changing it moves every image they draw.
	 */
	public static int anchor = 20;

	// creates a 1x1 image and reads its pixel once when the class is loaded
	static
	{
		Image image = Image.createImage(1, 1);
		image.getRGB(new int[1], 0, 1, 0, 0, 1, 1);
	}
	
	public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int trans, int x1, int y1)
	{
		// Sprite transforms 0 to 3 keep the region's orientation, while 4 to 7 rotate by 90 or 270
		// degrees, so for those the clip swaps width and height to fit the rotated region.
		if (trans < 4)
		{
			g.setClip(x1, y1, w, h);
		}
		else
		{
			g.setClip(x1, y1, h, w);
		}
		// A failing drawRegion is logged with the source rectangle and image size and then
		// ignored, so the clip reset below still runs.
		try {
		g.drawRegion(img, x, y, w, h, trans, x1, y1, anchor);
		} catch (Exception e) {
			System.out.println("x_src"+ x +"  y_src"+ y + "  width " + w +"  height  "+h);
			System.out.println("   "+img.getWidth()+ "   "+ img.getHeight());
			e.printStackTrace();
		}
		g.setClip(0,0,240,320);
	}

	
	public static void drawTile(Graphics g, Image img, int n, int tw, int th, int trans, int x, int y)
	{
		// Tiles per row; tile n sits at column n % tpf and row n / tpf, e.g. a 64-wide image with
		// tw 16 gives tpf 4, so n 6 is read from (32, 16). An image narrower than tw makes tpf
		// zero and the modulo throws ArithmeticException.
		int tpf = img.getWidth() / tw;
		drawRegion(g, img, n % tpf * tw, n / tpf * th, tw, th, trans, x, y);
	}

	
	public static void drawTransformed(Graphics g, Image img, int x, int y, int trans)
	{
		// With no transform the whole image is drawn directly under a clip of its own size; any
		// other transform goes through drawRegion over the full image.
		if (trans == 0)
		{
			g.setClip(x,y,img.getWidth(), img.getHeight());
			g.drawImage(img, x, y, anchor);
			
		}
		else
		{
			drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y);
		}
		g.setClip(0, 0, 240, 320);
	}

	
	/**
	 * Shared by randomRange and randomBelow, seeded once when the class loads.
	 */
	private static Random rnd = new Random(System.currentTimeMillis());

	/// Returns a random number in [minRange, maxRange), or -1 if the range is empty.
	
	public static int randomRange(int minRange, int maxRange)
	{
		if (maxRange <= minRange)
			return -1;
		// The offset is taken modulo the range size, e.g. min 3 and max 7 give 3 plus 0 to 3, so 3
		// to 6 and never 7.
		return minRange + Math.abs(rnd.nextInt()) % (maxRange - minRange);
	}

	
	public static int randomBelow(int range, boolean clearSign)
	{
		// Shifting right by one unsigned clears the sign bit so the result is in [0, range);
		// without clearSign the remainder keeps the sign and can fall in (-range, range). A range
		// of zero returns 0 instead of dividing by zero.
		return range == 0 ? 0 : (rnd.nextInt() >>> (clearSign ? 1 : 0)) % range;
	}

	/**
	 * Always returns at least one element and keeps empty pieces: "a,,b" gives ["a", "", "b"],
	 * "a," gives ["a", ""] and "" gives [""].
	 */
	public static String[] split(String s, char delim)
	{
		int from = 0;
		Vector result = new Vector();		
		int to;
		while((to = s.indexOf(delim, from)) != -1)
		{
			result.addElement(s.substring(from, to));
			from = to + 1;
		}
		result.addElement(s.substring(from));		
		String[] r = new String[result.size()];
		result.copyInto(r);
		return r;
	}

	/// Splits a delimited string into shorts; returns null for an empty string.
	
	public static short[] splitShorts(String data, char delimter)
	{
		if (data.length() > 0)
		{
			String[] arr = split(data, delimter);		
			short[] values = new short[arr.length];
			for (int i = 0; i < values.length; i++)
				values[i] = Short.parseShort(arr[i]);
			return values;
		}
		else
		{
			return null;
		}
	}

	/// Splits a ';'-delimited string into bytes; a single value is repeated five times.
	public static byte[] splitBytes(String data, char delimiter)
	{
		if (data.length() > 0)
		{
			// Pieces are split on ';' whatever delimiter is passed, e.g. "4" gives {4,4,4,4,4} and
			// "1;2" gives {1,2}.
			String[] arr = split(data, ';');
			byte[] values;
			if (arr.length == 1)
			{
				values = new byte[5];
				for (int i = 0; i < values.length; i++)
					values[i] = Byte.parseByte(arr[0]);
			}
			else
			{
				values = new byte[arr.length];
				for (int i = 0; i < values.length; i++)
					values[i] = Byte.parseByte(arr[i]);
			}
			return values;
		}
		else
		{
			return null;
		}
	}

	
	public static void drawText(Graphics g, String text, int x, int y, int color)
	{
		g.setColor(color);
		// Anchor 0 is taken by MIDP as top-left.
		g.drawString(text, x ,y,0);
	}

	
	public static void drawTextAligned(Graphics g, String text, int x, int y, int color, int alignment)
	{
		g.setColor(color);
		g.drawString(text, x, y, alignment);
	}

	
	public static void drawNumber(Graphics g, Image img, int x, int y, int digitW, int digitH, int number)
	{
		for (int i = 0; i < 3; i++)
		{
			// three prefix glyphs from cells 10 to 12
			drawDigit(img, 10 + i, x + i * digitW, y, digitW, digitH, 0, g);
		}
		// Moves past the three prefix glyphs so the digits start right after them.
		x += digitW * 3;
		number = (number < 0) ? -number : number;
		// Only the absolute value is drawn, with as many digits as it has, e.g. 345 draws cells 3,
		// 4 and 5 in that order; values of 1,000,000 or more draw no digits.
		if (number < 10)
		{
			drawDigit(img, number, x, y, digitW, digitH, 0, g);
		}
		else if (number >= 10 && number < 100)
		{
			drawDigit(img, number / 10, x, y, digitW, digitH, 0, g);
			drawDigit(img, number % 10, x + digitW, y, digitW, digitH, 0, g);
		}
		else if (number >= 100 && number < 1000)
		{
			drawDigit(img, number / 100, x, y, digitW, digitH, 0, g);
			drawDigit(img, number % 100 / 10, x + digitW, y, digitW, digitH, 0, g);
			drawDigit(img, number % 100 % 10, x + (digitW << 1), y, digitW, digitH, 0, g);
		}
		else if (number >= 1000 && number < 10000)
		{
			drawDigit(img, number / 1000, x, y, digitW, digitH, 0, g);
			drawDigit(img, number % 1000 / 100, x + digitW, y, digitW, digitH, 0, g);
			drawDigit(img, number % 100 / 10, x + (digitW << 1), y, digitW, digitH, 0, g);
			drawDigit(img, number % 1000 % 100 % 10, x + (digitW * 3), y, digitW, digitH, 0, g);
		}
		else if (number >= 10000 && number < 100000)
		{
			drawDigit(img, number / 10000, x, y, digitW, digitH, 0, g);
			drawDigit(img, number % 10000 / 1000, x + digitW, y, digitW, digitH, 0, g);
			drawDigit(img, number % 1000 / 100, x + (digitW << 1), y, digitW, digitH, 0, g);
			drawDigit(img, number % 100 / 10, x + (digitW * 3), y, digitW, digitH, 0, g);
			drawDigit(img, number % 10000 % 1000 % 100 % 10, x + (digitW << 2), y, digitW, digitH, 0, g);
		}
		else if (number >= 100000 && number < 1000000)
		{
			drawDigit(img, number / 100000, x, y, digitW, digitH, 0, g);
			drawDigit(img, number % 100000 / 10000, x + digitW, y, digitW, digitH, 0, g);
			drawDigit(img, number % 10000 / 1000, x + (digitW << 1), y, digitW, digitH, 0, g);
			drawDigit(img, number % 1000 / 100, x + (digitW * 3), y, digitW, digitH, 0, g);
			drawDigit(img, number % 100 / 10, x + (digitW << 2), y, digitW, digitH, 0, g);
			drawDigit(img, number % 100000 % 10000 % 1000 % 100 % 10, x + (digitW * 5), y, digitW, digitH, 0, g);
		}

	}

	
	public static void drawSignedNumber(Graphics g, Image img, int x, int y, int digitW, int digitH, int number, boolean normal)
	{
		// Here trans is a row in the strip, not a sprite transform: row 0 when normal, row 1
		// otherwise.
		int trans = normal ? 0 : 1;
		// Cell 0 holds the sign glyph, taken from row 0 for a negative number and row 1 otherwise,
		// and drawn 4w/3 left of x, e.g. 12 pixels for a digit width of 9.
		if (number < 0)
		{
			number = -number;
			drawDigit(img, 0, x - (digitW << 2) / 3, y, digitW, digitH, 0, g);
		}
		else
		{
			drawDigit(img, 0, x - (digitW << 2) / 3, y, digitW, digitH, 1, g);
		}
		if (number < 10)
		{
			// Digits are shifted one cell to make room for the sign glyph, so digit d is cell d +
			// 1.
			drawDigit(img, number + 1, x, y, digitW, digitH, trans, g);
		}
		else if (number >= 10 && number < 100)
		{
			drawDigit(img, number / 10 + 1, x, y, digitW, digitH, trans, g);
			drawDigit(img, number % 10 + 1, x + digitW, y, digitW, digitH, trans, g);
		}
		else if (number >= 100 && number < 1000)
		{
			drawDigit(img, number / 100 + 1, x, y, digitW, digitH, trans, g);
			drawDigit(img, number % 100 / 10 + 1, x + digitW, y, digitW, digitH, trans, g);
			drawDigit(img, number % 100 % 10 + 1, x + (digitW << 1), y, digitW, digitH, trans, g);
		}
		else if (number >= 1000 && number < 10000)
		{
			drawDigit(img, number / 1000 + 1, x, y, digitW, digitH, trans, g);
			drawDigit(img, number % 1000 / 100 + 1, x + digitW, y, digitW, digitH, trans, g);
			drawDigit(img, number % 100 / 10 + 1, x + (digitW << 1), y, digitW, digitH, trans, g);
			drawDigit(img, number % 1000 % 100 % 10 + 1, x + (digitW * 3), y, digitW, digitH, trans, g);
		}
		else if (number >= 10000 && number < 100000)
		{
			drawDigit(img, number / 10000 + 1, x, y, digitW, digitH, trans, g);
			drawDigit(img, number % 10000 / 1000 + 1, x + digitW, y, digitW, digitH, trans, g);
			drawDigit(img, number % 1000 / 100 + 1, x + (digitW << 1), y, digitW, digitH, trans, g);
			drawDigit(img, number % 100 / 10 + 1, x + (digitW * 3), y, digitW, digitH, trans, g);
			drawDigit(img, number % 10000 % 1000 % 100 % 10 + 1, x + (digitW << 2), y, digitW, digitH, trans, g);
		}
		else if (number >= 100000 && number < 1000000)
		{
			drawDigit(img, number / 100000 + 1, x, y, digitW, digitH, trans, g);
			drawDigit(img, number % 100000 / 10000 + 1, x + digitW, y, digitW, digitH, trans, g);
			drawDigit(img, number % 10000 / 1000 + 1, x + (digitW << 1), y, digitW, digitH, trans, g);
			drawDigit(img, number % 1000 / 100 + 1, x + (digitW * 3), y, digitW, digitH, trans, g);
			drawDigit(img, number % 100 / 10 + 1, x + (digitW << 2), y, digitW, digitH, trans, g);
			drawDigit(img, number % 100000 % 10000 % 1000 % 100 % 10 + 1, x + (digitW * 5), y, digitW, digitH, trans, g);
		}
	}

	
	public static void drawDigit(Image img, int digit, int x, int y, int w, int h, int trans, Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		g.setClip(x, y, w, h);
		
		// Shifting the strip left by digit cells and up by trans rows places cell (digit, trans)
		// exactly in the one-cell clip at (x, y).
		g.drawImage(img, x - digit * w, y - trans * h,20);
		// The earlier clip origin is restored but its size becomes 240x320.
		g.setClip(clipX, clipY, 240, 320);
	}
	
	public static void drawDigitString(Graphics g, Image img, String str, int x, int y, int w, int h)
	{
		for (int i = 0; i < str.length(); i++)
		{
			String digit = str.substring(i, (i + 1));
			int n = x + i * 6;
			int td = 0;
			// For a one-character string hashCode equals that character's code, so '/' maps to
			// cell 10 and a digit character to its value, e.g. "12/3" draws cells 1, 2, 10 and 3
			// at 6-pixel steps.
			switch (digit.hashCode())
			{
				case '/': td = 10; break;
				default: td = digit.hashCode() - '0'; break;
			}
			// Glyph cells are a fixed 6 pixels wide here; the w and h arguments play no part.
			g.setClip(n, y, 6, img.getHeight());
			g.drawImage(img, n - td * 6, y, anchor);
			g.setClip(0, 0, 240, 320);
		}
	}
	
	/**
	 * w and h count 17x15 tiles taken from a 3x3 grid in win: corners at source x 0 or 34 and y 0
	 * or 30, edges between them and the center at (17, 15). For example w 4 and h 3 give a 68x45
	 * panel with a 2x1 center; border rows and columns are only filled when w or h is at least 3.
	 */
	public static boolean drawWindow(Graphics g, Image win, Image eg, int x, int y, int w, int h)
	{
		// clip to the window area of w x h tiles of 17x15
		g.setClip(x, y, w * 17, h * 15);
		// top left
		g.drawRegion(win, 0, 0, 17, 15, 0, x, y, 0);

		// top and bottom
		for (int i = 0; i < w - 2; i++)
		{
			g.drawRegion(win, 17, 0, 17, 15, 0, x + 17 * (i + 1), y, 0);
			g.drawRegion(win, 17, 30, 17, 15, 0, x + 17 * (i + 1), y + 15 * (h - 1), 0);
		}
		// top right
		g.drawRegion(win, 34, 0, 17, 15, 0, x + 17 * (w - 1), y, 0);

		// left and right
		for (int i = 0; i < h - 2; i++)
		{
			g.drawRegion(win, 0, 15, 17, 15, 0, x, y + 15 * (i + 1), 0);
			g.drawRegion(win, 34, 15, 17, 15, 0, x + 17 * (w - 1), y + 15 * (i + 1), 0);
		}

		// bottom left
		g.drawRegion(win, 0, 30, 17, 15, 0, x, y + 15 * (h - 1), 0);
		// draw the lower right corner
		g.drawRegion(win, 34, 30, 17, 15, 0, x + 17 * (w - 1), y + 15 * (h - 1), 0);

		// drawing the middle part
		for (int i = 1; i < w - 1; i++)
		{
			for (int j = 1; j < h - 1; j++)
			{
				g.drawRegion(win, 17, 15, 17, 15, 0, x + i * 17, y + j * 15, 0);
			}
		}
		
		//unclip
		g.setClip(0, 0, 240, 320);

		if (eg != null)
		{
			// The ornament is drawn in two rows 12 pixels apart starting 6 pixels below the top,
			// once as is on the left and once with transform 2 (mirror) on the right.
			y = y + 6;
			if(w > 13) { //big width
				// For panels wider than 13 tiles, 16-pixel strips from the ornament's right edge
				// are repeated after the left ornament, e.g. an ornament 24 wide and w 15 give 15
				// - 48/16 = 12 strips at x + 24 + 16i.
				for(int i=0; i< w - (eg.getWidth()<<1) / 16; i++) {
					drawRegion(g, eg, eg.getWidth() - 16, 0, 16, eg.getHeight(), 0, x + eg.getWidth() + (i << 4) , y);
				}
			}
			
			drawTransformed(g, eg, x + 14, y, 0);
			drawTransformed(g, eg, x + 5 + (w * 15) - eg.getWidth(), y, 2);
			
			//mirrored
			drawTransformed(g, eg, x + 14, y + 12, 0);
			drawTransformed(g, eg, x + 5 + (w * 15) - eg.getWidth(), y + 12, 2);
		}
		return true;
	}

	/// Draws a panel of 16x16 tiles with a border and optional corner ornaments.
	
	public static void drawTiledPanel(Graphics g, Image win, Image eg, int x, int y, int w, int h)
	{
		// The center tile fills all w x h 16-pixel cells before the border clip is set, and the
		// border and corners are then drawn over the outer ring.
		int row = 0;
		int col = 0;
		for (row = 0; row < w; row++)
		{
			for (col = 0; col < h; col++)
			{
				// center tile
				g.drawRegion(win, 16, 16, 16, 16, 0, x + (row << 4), y + (col << 4), 0);
			}
		}
		
		// border
		g.setClip(x, y, w << 4, h << 4);
		//draw top left
		g.drawRegion(win, 0, 0, 16, 16, 0, x, y, 0);

		for (row = 0; row < w - 2; row++)
		{
			g.drawRegion(win, 16, 0, 16, 16, 0, x + 16 * (row + 1), y, 0);
			g.drawRegion(win, 16, 32, 16, 16, 0, x + 16 * (row + 1), y + 16 * (h - 1), 0);
		}
		// top right
		g.drawRegion(win, 32, 0, 16, 16, 0, x + 16 * (w - 1), y, 0);

		for (row = 0; row < h - 2; row++)
		{
			g.drawRegion(win, 0, 16, 16, 16, 0, x, y + 16 * (row + 1), 0);
			g.drawRegion(win, 32, 16, 16, 16, 0, x + 16 * (w - 1), y + 16 * (row + 1), 0);
		}

		g.drawRegion(win, 0, 32, 16, 16, 0, x, y + 16 * (h - 1), 0);
		g.drawRegion(win, 32, 32, 16, 16, 0, x + 16 * (w - 1), y + 16 * (h - 1), 0);

		g.setClip(0, 0, 240, 320);
		
		// One ornament goes in each corner, with transforms 2 (mirror) top left, 0 top right, 3
		// (180 degrees) bottom left and 1 (mirrored 180) bottom right.
		if (eg != null)
		{
			drawRegion(g, eg, 0, 0, eg.getWidth(), eg.getHeight(), 2, x, y);
			drawTransformed(g, eg, x + (w << 4) - eg.getWidth(), y, 0);
			drawRegion(g, eg, 0, 0, eg.getWidth(), eg.getHeight(), 3, x, y + (h << 4) - eg.getHeight());
			drawRegion(g, eg, 0, 0, eg.getWidth(), eg.getHeight(), 1, x + (w << 4) - eg.getWidth(), y + (h << 4) - eg.getHeight());
		}
	}

	
	public static byte[] readStream(InputStream s) throws IOException
	{
		// Reads in 64-byte chunks until end of stream, then closes the given stream as well as the
		// buffer.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int r;
		while ((r = s.read(buffer)) != -1)
			os.write(buffer, 0, r);
		buffer = os.toByteArray();
		os.close();
		s.close();
		return buffer;
	}

	// PNG signature followed by the length and type of the IHDR chunk
	private static byte[] pngHeader = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0x49, 0x48, 0x44, 0x52 };
	// empty IEND chunk
	private static byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	/// Loads a PNG stored without its header and trailer: a 4-byte length is followed
	/// by the body, whose 100-byte blocks are stored in reverse order.
	
	public static Image loadImage(String name)
	{
		try
		{
			DataInputStream input = new DataInputStream(DrawUtil.class.getResourceAsStream(name));
			byte[] lenBuf = new byte[4];
			try {
				input.readFully(lenBuf);
			} catch (Exception e) {
				System.out.println("图片出现问题   "+name);
				throw e;
			}
			// Body length as a big-endian 32-bit value; the buffer is this body plus the fixed
			// header and trailer around it.
			int size = (lenBuf[0] & 0xff) << 24;
			size += (lenBuf[1] & 0xff) << 16;
			size += (lenBuf[2] & 0xff) << 8;
			size += lenBuf[3] & 0xff;
			byte[] input2 = new byte[pngHeader.length + size + pngTrailer.length];
			System.arraycopy(pngHeader, 0, input2, 0, pngHeader.length);
			System.arraycopy(pngTrailer, 0, input2, input2.length - pngTrailer.length, pngTrailer.length);
			// The stream holds the body's 100-byte blocks last first, with the short tail block
			// first of all. For size 250 the first 50 bytes read go to body offset 200, the next
			// 100 to 100 and the last 100 to 0, so offset only ever steps backwards.
			int residue = size % 100;
			int fullBlocks = size / 100;
			int offset = pngHeader.length;
			offset += size;
			if (residue != 0)
			{
				offset += -residue;
				input.readFully(input2, offset, residue);
			}
			for (fullBlocks -= 1; fullBlocks >= 0; fullBlocks--)
			{
				offset += -100;
				input.readFully(input2, offset, 100);
			}
			input.close();
			return Image.createImage(input2, 0, input2.length);
		}
		catch (Throwable t)
		{
			// rethrowUnchecked always throws, so the throw keyword here only lets the method end
			// without a return; checked exceptions such as IOException leave unchanged and
			// undeclared.
			throw rethrowUnchecked(t);
		}
	}

	public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h)
	{
		// The fill is clipped to its own rectangle, and the clip is then set to 240x320 at the
		// origin.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setClip(0, 0, 240, 320);
	}

	public static boolean intersects(int rect1X, int rect1Y,
			int rect1W,
			int rect1H,
			int rect2X, int rect2Y,
			int rect2W,
			int rect2H)
	{
		// Edges count as overlap, so rectangles that only touch intersect: (0,0,10,10) and
		// (10,0,5,5) return true because 10 <= 0 + 10.
		if (((rect2Y + rect2H) >= rect1Y) && (rect2Y <= (rect1Y + rect1H))
				&& ((rect2X + rect2W) >= rect1X) && (rect2X <= (rect1X + rect1W)))
			return true;
		return false;
	}

	// rethrows any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site and the cast is erased at run time,
		// so the original throwable propagates as is, even when it is a checked exception.
		throw (T) thrown;
	}
}
