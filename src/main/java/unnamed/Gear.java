/*
 * Loads a sprite sheet from an encoded binary resource and draws its frames from image regions.
 * loadSheet reads and decodes the bytes, readSheet parses them into per-layer source rectangles,
 * frames and part groups and then loads one image per path, and draw builds a frame by copying
 * each listed region to its offset. Layer numbers index both partMatrix and images, so imgPaths
 * must be ordered by layer. A read or parse failure yields null rather than a partial sheet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gear {
    public int frameCount;
    public FrameData[] frames;
    public int width;
    public int height;
    private int layerCount;
    private int[] partCounts;
    /**
     * Source rectangles grouped by layer and addressed as partMatrix[layer][part].
     */
    private Rect[][] partMatrix;
    private int partTotal;
    public FramePart[] sequences;
    /**
     * Static, so each sheet load overwrites the flags left by the previous one.
     */
    private static int[] partIds; // per part flags
    public Image[] images;

    private static Gear fromBytes(byte[] data, String[] imgPaths) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        // readSheet closes its DataInputStream, which also closes this stream; closing a byte
        // array stream again has no effect.
        Gear result = readSheet(is, imgPaths);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Gear readSheet(InputStream in, String[] imgPaths) {
        Gear sheet = new Gear();
        try {
            DataInputStream dis = new DataInputStream(in);

            // Layer/part rects grid
            sheet.layerCount = dis.readByte();
            // Each layer gives a short part count, then per part a short x, a short y and
            // unsigned-byte width and height.
            sheet.partCounts = new int[sheet.layerCount];
            sheet.partMatrix = new Rect[sheet.layerCount][];
            int ff = 0;
            while (ff < sheet.layerCount) {
                sheet.partCounts[ff] = dis.readShort();
                sheet.partMatrix[ff] = new Rect[sheet.partCounts[ff]];
                int g = 0;
                while (g < sheet.partCounts[ff]) {
                    sheet.partMatrix[ff][g] = new Rect();
                    sheet.partMatrix[ff][g].x = dis.readShort();
                    sheet.partMatrix[ff][g].y = dis.readShort();
                    sheet.partMatrix[ff][g].width = dis.readByte() & 255;
                    sheet.partMatrix[ff][g].height = dis.readByte() & 255;
                    ++g;
                }
                ++ff;
            }

            // Frames
            sheet.frameCount = dis.readShort();
            sheet.frames = new FrameData[sheet.frameCount];
            for (ff = 0; ff < sheet.frameCount; ++ff) {
                // Per frame: an unsigned-byte part count, then per part a layer byte, part-index
                // short, transform byte and x and y offset shorts, then a hasRect flag with four
                // optional shorts, then four bounds shorts.
                int n = dis.readByte() & 255;
                sheet.frames[ff] = new FrameData(n);
                FrameData fd = sheet.frames[ff];
                for (int g = 0; g < fd.count; ++g) {
                    fd.layers[g] = dis.readByte() & 255;
                    fd.parts[g] = dis.readShort();
                    fd.flags[g] = dis.readByte() & 255;
                    fd.offsetsX[g] = dis.readShort();
                    fd.offsetsY[g] = dis.readShort();
                }
                fd.hasRect = dis.readBoolean();
                if (fd.hasRect) {
                    fd.rect.x = dis.readShort();
                    fd.rect.y = dis.readShort();
                    fd.rect.width = dis.readShort();
                    fd.rect.height = dis.readShort();
                }
                fd.bounds.x = dis.readShort();
                fd.bounds.y = dis.readShort();
                fd.bounds.width = dis.readShort();
                fd.bounds.height = dis.readShort();
            }

            // Both dimensions are stored as unsigned bytes, so each lies in 0..255.
            sheet.width = dis.readByte() & 255;
            sheet.height = dis.readByte() & 255;

            // Parts
            sheet.partTotal = dis.readShort();
            sheet.sequences = new FramePart[sheet.partTotal];
            partIds = new int[sheet.partTotal];
            // Each group lists short part indices and a flag byte; the trailing boolean is read
            // and discarded.
            for (int f = 0; f < sheet.partTotal; ++f) {
                int n = dis.readByte() & 255;
                sheet.sequences[f] = new FramePart(n);
                FramePart fp = sheet.sequences[f];
                for (int g = 0; g < fp.length; ++g) {
                    fp.frameIds[g] = dis.readShort();
                }
                fp.flags = dis.readByte() & 255;
                partIds[f] = fp.flags;
                dis.readBoolean();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any parse error the sheet is dropped and no images are loaded.
            return null;
        }

        // Load the layer images
        sheet.images = new Image[imgPaths.length];
        // Each image is loaded through GameScreen.loadImage with argument 3 and stored at its
        // layer's index.
        for (int i = 0; i < imgPaths.length; ++i) {
            sheet.images[i] = GameScreen.loadImage(imgPaths[i], 3);
        }
        return sheet;
    }

    public static Gear loadSheet(String tbdPath, String[] imgPaths) {
        try {
            byte[] data = DrawUtil.readStream(Gear.class.getResourceAsStream(tbdPath));
            // Bytes are decoded by ByteCodec before parsing; any failure prints a fixed message
            // with the path and returns null.
            data = ByteCodec.decode(data);
            return Gear.fromBytes(data, imgPaths);
        } catch (Exception e) {
            System.out.println("\u9519\u8bef\uff1a " + tbdPath);
            e.printStackTrace();
            return null;
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        // The frame index is not range-checked, so an index past frameCount throws.
        FrameData fd = this.frames[frame];
        if (fd == null || this.images == null) return;
        int i = 0;
        while (true) {
            if (i >= fd.count) return;
            int layer = fd.layers[i];
            int part = fd.parts[i];
            // Parts whose index is past their layer's rectangle count are skipped, as are layers
            // with no image.
            if (part < this.partCounts[layer]) {
                Rect r = this.partMatrix[layer][part];
                int sx = r.x;
                int sy = r.y;
                int sw = r.width;
                int sh = r.height;
                int flags = fd.flags[i];
                int dx = fd.offsetsX[i];
                int dy = fd.offsetsY[i];
                if (this.images[layer] != null) {
                    // The per-part transform is passed through, and the offsets are relative to
                    // (x, y).
                    DrawUtil.drawRegion(g, this.images[layer], sx, sy, sw, sh, flags, x + dx, y + dy);
                }
            }
            ++i;
        }
    }
}
