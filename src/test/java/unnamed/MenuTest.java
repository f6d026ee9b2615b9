/*
 * Plays the in-game menu and shop screens through keys and checks the bag, the hero and the
 * message state they change. menu() and message() read private fields of the menu manager and
 * MenuScreen by reflection. message() also dismisses, with fire, the message it checks. option()
 * works inside a bag category's grid, and whiteInBanner() paints the shop offscreen so that a test
 * can tell whether a message is drawn over it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
	private static Object menu(String field) {
		return get(game().menuManager, field);
	}

	/**
	 * Asserts that a message is up with the given index, then closes it with fire so the caller
	 * continues with the message gone.
	 */
	private static void message(int text) {
		assertEquals(true, get(MenuScreen.class, "messageActive"));
		assertEquals(text, get(MenuScreen.class, "messageIndex"));
		key(FIRE);
	}

	/** Paints the shop and counts the white pixels in the message banner's row of glyphs. */
	private static int whiteInBanner() {
		// Uses the 240 by 320 size the emulator is started with, and reads the 12 rows starting at
		// y 106 (2880 pixels); the alpha byte is masked off so only pure white RGB counts.
		Image shot = Image.createImage(240, 320);
		game().menuManager.drawShop(shot.getGraphics());
		int[] row = new int[240 * 12];
		shot.getRGB(row, 0, 240, 0, 106, 240, 12);
		int white = 0;
		for (int pixel : row) {
			if ((pixel & 0xFFFFFF) == 0xFFFFFF) {
				white++;
			}
		}
		return white;
	}

	/** In the bag's grid of a category: picks the item at the cursor and one of its options. */
	private static void option(int entry) {
		keys(FIRE);
		while ((Integer) get(MenuScreen.class, "menuCursor") != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	@Test
	public void theBagEquipsUsesSellsAndDiscardsItems() {
		newGame();
		Character hero = GameScreen.party[0];
		// The lost 100 HP give the potion used later something to heal.
		hero.changeHp(-100, false);
		ItemBag.addItem((short) 0, (short) 1);
		ItemBag.addItem((short) 5, (short) 1);
		menuTab(1);
		until("the bag", () -> screen() == 2);
		// The item right of the first is refused with message 56; back on the first item,
		// equipping gives message 59 and puts index 0 in slot 0.
		keys(FIRE, RIGHT);
		option(0);
		key(FIRE);
		message(56);
		key(LEFT);
		option(0);
		key(FIRE);
		message(59);
		assertEquals(0, hero.equipIndices[0]);

		// BACK, DOWN, FIRE leave the grid for the next category, where potion 157 is first; using
		// it fills HP and drops the count from 3 to 2.
		keys(BACK, DOWN, FIRE);
		option(0);
		key(FIRE);
		assertEquals(hero.getMaxHp(), hero.getHp());
		assertArrayEquals(new short[] { 157, 2 }, ((short[][]) menu("itemList"))[0]);
		key(FIRE);

		option(1);
		key(FIRE);
		// Selling one potion pays half its sell price, and the count drops from 2 to 1.
		assertEquals(3000 + ItemBag.getSellPrice(157) / 2, ItemBag.getGold());
		assertArrayEquals(new short[] { 157, 1 }, ((short[][]) menu("itemList"))[0]);

		// Discarding removes the last potion, so item 160 moves up to the first row.
		option(2);
		assertEquals(160, ((short[][]) menu("itemList"))[0][0]);
		keys(FIRE, BACK, BACK, BACK);
		free();
		assertEquals(0, ItemBag.countOf(157));
		assertEquals(3, ItemBag.countOf(160));
		assertEquals(1, ItemBag.countOf(5));
	}

	@Test
	public void theShopSellsForGoldRefusesWhenTooLittleAndTheBackKeyLeaves() {
		newGame();
		talkTo("\u5546\u4eba");
		keys(FIRE, FIRE);
		until("the shop", () -> GameScreen.gameState == 7);
		// This sequence buys two of item 0, each at getSellPrice(0).
		keys(FIRE, FIRE, UP, FIRE);
		assertEquals(3000 - 2 * ItemBag.getSellPrice(0), ItemBag.getGold());
		assertEquals(2, ItemBag.countOf(0));
		// With only 10 gold, the purchase is refused with message 75 and the count stays 2.
		ItemBag.setGold(10);
		keys(FIRE, FIRE);
		assertEquals(true, get(MenuScreen.class, "messageActive"));
		assertEquals(75, get(MenuScreen.class, "messageIndex"));
		assertEquals(2, ItemBag.countOf(0));
		// The banner holds more white while message 75 shows than after fire dismisses it, proving
		// the message is painted over the shop.
		int shown = whiteInBanner();
		key(FIRE);
		assertTrue("message 75 drawn over the shop", shown > whiteInBanner());
		keys(BACK, DOWN, DOWN, DOWN);
		assertEquals(3, get(MenuScreen.class, "petCursor"));
		key(BACK);
		free();
	}

	@Test
	public void equipmentChangesTheStatsAndTakesItsLevel() {
		newGame();
		ItemBag.addItem((short) 0, (short) 1);
		ItemBag.addItem((short) 5, (short) 1);
		Character hero = GameScreen.party[0];
		// This is the baseline; equipping item 0 must add exactly getAttack(0), and unequipping
		// must restore it.
		int attack = hero.getDamageBonus();
		menuTab(0);
		until("the hero", () -> screen() == 1);
		keys(FIRE, FIRE);
		until("the candidates", () -> screen() == 53);
		keys(RIGHT, FIRE);
		message(56);
		keys(LEFT, FIRE);
		message(59);
		assertEquals(0, hero.equipIndices[0]);
		assertEquals(attack + ItemBag.getAttack(0), hero.getDamageBonus());
		// FIRE, DOWN, FIRE unequip: the slot goes back to -1 and the item returns to the bag.
		keys(FIRE, DOWN, FIRE);
		assertEquals(-1, hero.equipIndices[0]);
		assertEquals(attack, hero.getDamageBonus());
		assertEquals(1, ItemBag.countOf(0));
	}

	@Test
	public void theSkillsListShowsTheLearnedSkills() {
		newGame();
		menuTab(3);
		until("the skills", () -> screen() == 4);
		key(FIRE);
		short[][] list = (short[][]) menu("currentList");
		assertEquals(1, list.length);
		// The single learned skill is skill 0 at level 1.
		assertArrayEquals(new short[] { 0, 1 }, list[0]);
		assertTrue(SkillCalc.isActiveSkill(list[0][0]));
		keys(BACK, BACK, BACK);
		free();
	}

	@Test
	public void meridiansUpgradeWithStonesUnlockNewSkillsAndRefuseLockedOrFullNodes() {
		newGame();
		menuTab(4);
		until("the meridians", () -> screen() == 5);
		// With no stones, the upgrade is refused with message 45.
		keys(FIRE, FIRE, FIRE);
		message(45);
		// One upgrade, two fires, costs 2 of the 20 stones, raises skill 0 to level 2 and unlocks
		// skills 1 and 4 at level 1.
		ItemBag.addItem((short) 167, (short) 20);
		keys(FIRE, FIRE);
		Character hero = GameScreen.party[0];
		assertEquals(2, hero.skills[0][1]);
		assertEquals(1, hero.skills[1][1]);
		assertEquals(1, hero.skills[4][1]);
		assertEquals(18, ItemBag.countOf(167));
		assertEquals(true, get(MenuScreen.class, "messageActive"));
		// The node at cursor 2 still has level 0 and is refused with message 0.
		keys(FIRE, RIGHT, RIGHT, FIRE);
		assertEquals(2, get(MenuScreen.class, "cursor"));
		assertEquals(0, hero.skills[2][1]);
		message(0);
		// Three more upgrades, two fires each, lift skill 0 from 2 to 5 and take 12 stones,
		// leaving 6 of the 18; further presses then bring messages 53 and 52.
		keys(LEFT, LEFT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(5, hero.skills[0][1]);
		assertEquals(6, ItemBag.countOf(167));
		message(53);
		key(FIRE);
		message(52);
	}

	@Test
	public void theMissionShowsFromItsTabAndFromKeyZero() {
		newGame();
		menuTab(2);
		until("the mission", () -> screen() == 3);
		keys(BACK, BACK);
		free();
		// With 6000 gold, fire buys the fly offer; afterwards key ZERO opens menu screen 54 in
		// state 6 instead of the offer.
		ItemBag.setGold(6000);
		key(ZERO);
		until("the fly offer", () -> GameScreen.gameState == 30);
		key(FIRE);
		key(ZERO);
		assertEquals(6, GameScreen.gameState);
		assertEquals(54, screen());
		key(BACK);
		assertEquals(18, GameScreen.gameState);
	}
}
