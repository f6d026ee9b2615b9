/*
 * Turns raw key codes into small logical key numbers and keeps the latest pressed and held key,
 * each -1 when there is none.
 */
package unnamed;

public final class KeySlots {
    public static int pressed = -1;
    private static int held = -1;

    /**
     * Codes 1 through 5 map to 0 through 4; every other code gives -1 and falls through to the
     * numpad table.
     */
    private static int mapKeyCode(int k) {
        switch (k) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
        }
        return -1;
    }

    /**
     * Digit characters '0'..'9' map to 11..20, '#' to 21, '*' to 22, and codes 6 and 7 to 9 and
     * 10.
     */
    private static int mapNumpadCode(int k) {
        switch (k) {
            case '0':
                return 11;
            case '1':
                return 12;
            case '2':
                return 13;
            case '3':
                return 14;
            case '4':
                return 15;
            case '5':
                return 16;
            case '6':
                return 17;
            case '7':
                return 18;
            case '8':
                return 19;
            case '9':
                return 20;
            case '#':
                return 21;
            case '*':
                return 22;
            case 6:
                return 9;
            case 7:
                return 10;
        }
        return -1;
    }

    public static void press(int code) {
        // The sign is dropped first, so a code and its negation map to the same key.
        int k = Math.abs(code);
        pressed = mapKeyCode(k);
        if (pressed < 0) {
            pressed = mapNumpadCode(k);
        }
    }

    public static void release(int code) {
        int k = Math.abs(code);
        held = mapKeyCode(k);
        if (held < 0) {
            held = mapNumpadCode(k);
        }
    }

    public static final boolean isSlot(int key, boolean consume) {
        // A match clears pressed, so one press satisfies only one consume call; on a mismatch the
        // press stays pending.
        boolean match = pressed == key;
        if (match) {
            pressed = -1;
        }
        return match;
    }

    public static void reset() {
        pressed = -1;
    }

    public static void update() {
        held = -1;
    }
}
