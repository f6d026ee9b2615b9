/*
 * Groups part indices with a flag byte, as read by Gear.readSheet.
 */
package unnamed;

// A group of part indices with a flag value
public final class FramePart {
    public int partCount;
    public int[] partIndexes;
    public int flags;

    public FramePart(int n) {
        this.partCount = n;
        this.partIndexes = new int[n];
        this.flags = 0;
    }
}
