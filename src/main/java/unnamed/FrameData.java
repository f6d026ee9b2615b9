/*
 * Holds one animation frame as parallel per-part arrays, filled by Gear.readSheet and walked by
 * Gear.draw, plus two rectangles.
 */
package unnamed;

// Describes one frame's composition: list of part indices + offsets + optional rect.
public final class FrameData {
    public int count;
    public int[] layers;     // layer of each part
    public int[] parts;      // part index within the layer
    public int[] flags;      // draw transform of each part
    public int[] offsetsX;   // x offset of each part
    public int[] offsetsY;   // y offset of each part
    public Rect rect;        // read only when hasRect is set
    public Rect bounds;      // always read after the parts
    /**
     * Set by the loader; while false, rect keeps its default values.
     */
    boolean hasRect;

    public FrameData(int n) {
        this.count = n;
        this.layers = new int[n];
        this.parts = new int[n];
        this.flags = new int[n];
        this.offsetsX = new int[n];
        this.offsetsY = new int[n];
        this.rect = new Rect();
        this.bounds = new Rect();
        this.hasRect = false;
    }
}
