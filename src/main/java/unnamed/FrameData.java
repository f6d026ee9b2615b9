/*
 * Holds one animation frame as parallel per-part arrays, filled by Gear.readSheet and walked by
 * Gear.draw, plus two rectangles.
 */
package unnamed;

// Describes one frame's composition: list of part indices + offsets + optional rect.
public final class FrameData {
    public int count;
    public int[] ids;        // layer of each part
    public int[] xs;         // part index within the layer
    public int[] flags;      // draw transform of each part
    public int[] ys;         // x offset of each part
    public int[] extras;     // y offset of each part
    public Rect rect;        // read only when hasRect is set
    public Rect bounds;      // always read after the parts
    /**
     * Set by the loader; while false, rect keeps its default values.
     */
    boolean hasRect;

    public FrameData(int n) {
        this.count = n;
        this.ids = new int[n];
        this.xs = new int[n];
        this.flags = new int[n];
        this.ys = new int[n];
        this.extras = new int[n];
        this.rect = new Rect();
        this.bounds = new Rect();
        this.hasRect = false;
    }
}
