/*
 * Tracks key input as 2-bit slots packed into the long states, with a second word, pressed, that
 * the action checks read. enableKey and disableKey take the absolute key code and map it through
 * two lookup tables to slot numbers. The isAction methods test pressed through consumeSlot, which
 * on request clears the slot in both words so one press is reported once. Loading the class also
 * requests two system fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class KeyState {

	//---------- Key slots ----------
	// Each slot occupies two bits of the state words.
	//   Key codes 1-5 map to slots 0-4, 6 to slot 9, 7 to slot 10,
	//   '0'-'9' to slots 11-20, '#' to slot 21 and '*' to slot 22.

	public static long states; // Key status bits
	public static long pressed;

	static {
		Font.getFont(0, 0, Font.SIZE_SMALL);
		Font.getFont(0, 0, Font.SIZE_LARGE);
	}

	public static void enableKey(int keyCode) {
		int slot;

		keyCode = Math.abs(keyCode);
		try {
			if ((slot = keyToLowSlot(keyCode)) >= 0) {
				// Slot s covers bits 2s and 2s+1, so 3L shifted by 2s sets both; key code 3 gives
				// slot 2 and mask 0x30.
				states |= (3L << (slot << 1));
			}
			if ((slot = keyToHighSlot(keyCode)) >= 0) {
				states |= (3L << (slot << 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void disableKey(int keyCode) {
		int slot;

		keyCode = Math.abs(keyCode);
		try {
			if ((slot = keyToLowSlot(keyCode)) >= 0) {
				// Only the upper bit of the slot is cleared; key code 1 clears bit 1 of slot 0.
				states &= (2L << (slot << 1)) ^ 0xFFFFFFFFFFFFFFFFL;
			}

			if ((slot = keyToHighSlot(keyCode)) >= 0) {
				states &= (2L << (slot << 1)) ^ 0xFFFFFFFFFFFFFFFFL;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int keyToLowSlot(int keyCode) {
		switch (keyCode) {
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
		default:
			return -1;
		}
	}

	private static int keyToHighSlot(int keyCode) {

		switch (keyCode) {
		case 0x06:
			return 9;
		case 0x07:
			return 10;
		case 0x23:
			return 21;
		case 0x2a:
			return 22;
		default:
			// Digits '0'-'9' (48-57) fill slots 11-20; '5' (53) gives slot 16.
			if (keyCode >= 48 && keyCode <= 57) {
				return 11 + (keyCode - 48);
			}
			return -1;
		}
	}

	private static boolean consumeSlot(int slot, boolean consume) {
		// The highest slot used, 22, covers bits 44 and 45, which fit in a long.
		final long mask = 3L << (slot << 1);
		final boolean isPressed = (pressed & mask) != 0;
		// Without consume the press stays set, so a caller can check it without using it up.
		if (consume && isPressed) {
			states &= mask ^ 0xffffffffffffffffL;
			pressed &= mask ^ 0xffffffffffffffffL;
		}
		return isPressed;
	}

	//---------- Action keys ----------
	public static boolean isActionA(boolean consume) {

		// Key code 1 or '2' (slot 13); because || stops early, slot 13 is not consumed when slot 0
		// is pressed.
		if (consumeSlot(0, consume) || consumeSlot(13, consume)) {
			return true;
		}

		return false;
	}

	public static boolean isActionB(boolean consume) {

		// Key code 2 or '8'; the later checks pair 3 with '4', 4 with '6', and E uses only '0'.
		if (consumeSlot(1, consume) || consumeSlot(19, consume)) {
			return true;
		}

		return false;
	}

	public static boolean isActionC(boolean consume) {
		if (consumeSlot(2, consume) || consumeSlot(15, consume)) {
			return true;
		}
		return false;
	}

	public static boolean isActionD(boolean consume) {
		if (consumeSlot(3, consume) || consumeSlot(17, consume)) {
			return true;
		}
		return false;
	}

	public static boolean isActionE(boolean consume) {
		if (consumeSlot(11, consume)) {
			return true;
		}
		return false;
	}
}
