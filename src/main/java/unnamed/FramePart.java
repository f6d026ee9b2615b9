/*
 * Groups part indices with a flag byte, as read by Gear.readSheet.
 */
package unnamed;

// A group of part indices with a flag value
public final class FramePart {
    public int length;
    public int[] frameIds;
    public int flags;

    public FramePart(int n) {
        this.length = n;
        this.frameIds = new int[n];
        this.flags = 0;
    }
}
