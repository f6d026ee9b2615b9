/*
 * Checks the title menu's entries and the save and load round trip in the running game. Saving
 * writes one record to the "sot0" store and names slot 0. Continue from the title and Load from
 * the system menu both restore the saved position and bag. Music, help, about and return-to-title
 * each reach their screen and come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleTest {
	@Test
	public void saveThenContinueAndLoadRestoreTheGame() throws Exception {
		newGame();
		walkTo(200, 120);
		// These 4 stones are saved, so their count shows later whether the save was loaded.
		ItemBag.addItem((short) 167, (short) 4);
		system(0);
		until("the save slots", () -> screen() == 21);
		key(FIRE);
		until("saved", () -> screen() == 22);
		RecordStore store = RecordStore.openRecordStore("sot0", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		assertEquals("\u5c0f\u6751", GameScreen.slotNames[0]);
		key(FIRE);
		free();
		int x = GameScreen.player.x, y = GameScreen.player.y;

		// Moving away first means that matching x and y after Continue prove the saved position
		// was restored.
		walkTo(100, 80);
		toTitle();
		title(1);
		until("the slots", () -> screen() == 101);
		key(FIRE);
		free();
		assertEquals(x, GameScreen.player.x);
		assertEquals(y, GameScreen.player.y);
		assertEquals(4, ItemBag.countOf(167));
		assertEquals(3000, ItemBag.getGold());
		assertEquals("小村", game().saveNameInput);

		walkTo(100, 80);
		// The extra stone is not in the save, so after Load the count is back to 4.
		ItemBag.addItem((short) 167, (short) 1);
		system(1);
		until("the load slots", () -> screen() == 23);
		key(FIRE);
		free();
		assertEquals(x, GameScreen.player.x);
		assertEquals(4, ItemBag.countOf(167));
	}

	@Test
	public void anEmptySlotShowsItsMessageAndStays() {
		toTitle();
		title(1);
		until("the slots", () -> screen() == 101);
		// UP then FIRE picks a slot holding no save: message 77 shows, and the screen and state
		// stay.
		keys(UP, FIRE);
		assertEquals(77, get(MenuScreen.class, "messageIndex"));
		assertEquals(101, screen());
		assertEquals(4, GameScreen.gameState);
		keys(FIRE, BACK);
		until("the title menu", () -> screen() == 100);
	}

	@Test
	public void musicIsSetOnAndOff() {
		toTitle();
		title(2);
		until("the music setting", () -> screen() == 104);
		key(FIRE);
		until("the title menu", () -> screen() == 100);
		assertTrue(GameScreen.musicOn);
		title(0);
		free();
		system(3);
		// In the game's music setting, DOWN then FIRE turns music off and returns to the system
		// menu.
		keys(DOWN, FIRE);
		until("the system menu", () -> screen() == 6);
		assertFalse(GameScreen.musicOn);
		keys(BACK, BACK);
	}

	@Test
	public void helpScrollsAndCloses() {
		toTitle();
		title(3);
		until("the help", () -> screen() == 102);
		int top = (Integer) get(game().menuManager, "scrollY");
		// Help scrolls by itself: scrollY changes within half a second with no key pressed.
		sleep(500);
		assertTrue((Integer) get(game().menuManager, "scrollY") != top);
		key(FIRE);
		until("the title menu", () -> screen() == 100);
	}

	@Test
	public void aboutShowsAndCloses() {
		toTitle();
		title(4);
		until("the about page", () -> screen() == 103);
		key(BACK);
		until("the title menu", () -> screen() == 100);
	}

	@Test
	public void returnToTitleReleasesTheGameAndNewGameWorksAgain() {
		newGame();
		ItemBag.addGold(500);
		toTitle();
		// Returning to the title clears the player and the party, and the new game resets gold to
		// 3000 despite the 500 added.
		assertEquals(null, GameScreen.player);
		assertEquals(null, GameScreen.party);
		title(0);
		free();
		assertEquals(3000, ItemBag.getGold());
	}
}
