/*
 * A rectangle read from a sheet: a part's source region in its layer image, or a frame's bounds.
 */
package unnamed;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
