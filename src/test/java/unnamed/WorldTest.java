package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class WorldTest {
	private static final String ELDER = "\u8001\u4eba", INN = "\u5e97\u4e3b", DUANMU = "\u7aef\u6728\u63aa";

	/** Runs lines through the game's script runner, as the lines of a script file run. */
	private static void script(String... lines) throws ReflectiveOperationException {
		ScriptRunner.state = 4;
		ScriptRunner.scriptLines.removeAllElements();
		for (String line : lines) {
			ScriptRunner.scriptLines.addElement(line);
		}
		java.lang.reflect.Field lineIndex = ScriptRunner.class.getDeclaredField("lineIndex");
		lineIndex.setAccessible(true);
		lineIndex.setInt(game().sceneManager, 0);
		ScriptRunner.state = 3;
		free();
	}

	@Test
	public void scriptsRemoveEveryActorOfANameAndPlaceANewActorOffARestoredPlayerOnFreeGround() throws Exception {
		newGame();
		script("\u000b0,182,d,64,320", "\u000b0,182,d,96,320", "\u000c\u91ce\u72fc");
		Assert.assertNull("the village wolf and both new ones are gone", ScriptRunner.findActorByName("\u91ce\u72fc"));

		game().savedPlayerX = 180;
		game().savedPlayerY = 168;
		game().sceneManager.restorePending = true;
		script("\u000b0,184,r,172,160");
		game().sceneManager.restorePending = false;
		Actor keeper = (Actor) GameScreen.sprites.lastElement();
		assertTrue("below and above the wall block are blocked, left of them is free", game().canMove(keeper));
	}

	@Test
	public void thePlayerWalksFivePixelsAStepIsStoppedByWallsAndTheCameraFollows() {
		newGame();
		int x = GameScreen.player.x;
		key(RIGHT);
		assertTrue(GameScreen.player.x > x && (GameScreen.player.x - x) % 5 == 0);
		int y = GameScreen.player.y;
		key('8');
		assertTrue(GameScreen.player.y > y && (GameScreen.player.y - y) % 5 == 0);
		hold(UP, 2000);
		assertEquals(20, GameScreen.player.y);
		walkTo(GameScreen.player.x, 120);
		walkTo(300, 120);
		assertEquals(-(300 + 8 - 120), GameScreen.cameraX, 5);
	}

	@Test
	public void talkingRunsTheScriptThroughSpeechMessageAndNarration() {
		newGame();
		talkTo(ELDER);
		assertEquals(10, GameScreen.gameState);
		assertEquals(ELDER, game().dialogTitle);
		Set<Integer> seen = fireUntilFree();
		assertTrue(seen.containsAll(java.util.Arrays.asList(10, 11, 12)));
		assertEquals(5, ItemBag.countOf(157));
		talkTo(ELDER);
		fireUntilFree();
		assertEquals("the gift is guarded by its script variable", 5, ItemBag.countOf(157));
	}

	@Test
	public void theInnChargesOnPayAndShowsItsLinesOnCancelOrTooLittleGold() {
		newGame();
		GameScreen.party[0].changeHp(-40, false);
		talkTo(INN);
		keys(FIRE, FIRE);
		until("the pay prompt", () -> GameScreen.gameState == 8);
		key(FIRE);
		free();
		assertEquals(2950, ItemBag.getGold());
		assertEquals(GameScreen.party[0].getMaxHp(), GameScreen.party[0].getHp());

		talkTo(INN);
		keys(FIRE, FIRE, DOWN, FIRE);
		until("the cancel line", () -> GameScreen.gameState == 12);
		assertEquals("\u6b22\u8fce\u4e0b\u6b21\u5149\u4e34\u3002", GameScreen.dialog.items[0]);
		free();
		assertEquals(2950, ItemBag.getGold());

		ItemBag.setGold(10);
		talkTo(INN);
		keys(FIRE, FIRE, UP, FIRE);
		until("the too-little-gold line", () -> GameScreen.gameState == 12);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f4f\u5e97\u3002", GameScreen.dialog.items[0]);
		free();
		assertEquals(10, ItemBag.getGold());
	}

	@Test
	public void aTriggerTileLoadsTheCaveWithItsRainAndAnotherBringsThePlayerBack() {
		newGame();
		walkTo(444, 80);
		Set<Integer> seen = new HashSet<>();
		hold(DOWN, 2400);
		until("the cave", () -> { seen.add((int) GameScreen.gameState); return "/c_02.s".equals(ScriptRunner.scriptName) && GameScreen.gameState == 18; });
		assertTrue(seen.contains(5));
		assertEquals("\u5c71\u6d1e", game().saveNameInput);
		assertEquals(32, GameScreen.player.x);
		assertEquals(1, game().weatherType);
		until("rain", () -> !((java.util.Vector) get(game(), "effects")).isEmpty());
		hold(DOWN, 3000);
		until("the village", () -> { seen.add((int) GameScreen.gameState); return "/c_03.s".equals(ScriptRunner.scriptName) && GameScreen.gameState == 18; });
		assertTrue(seen.contains(23));
		free();
		assertEquals(432, GameScreen.player.x);
		assertEquals(-240, GameScreen.cameraX);
	}

	@Test
	public void theConjurorsScriptShakesFlashesMakesHimVanishAndAppearAndZooms() {
		newGame();
		talkTo("\u672f\u58eb");
		Actor conjuror = ScriptRunner.findActorByName("\u672f\u58eb");
		Set<String> seen = new HashSet<>();
		until("free play", () -> {
			if ((Boolean) get(GameScreen.class, "shakeActive")) seen.add("shake");
			if (game().overlayTime > 0) seen.add("flash");
			if (GameScreen.gameState == 19 && !conjuror.active) seen.add("vanish");
			if (GameScreen.gameState == 24) seen.add("zoom");
			if (GameScreen.gameState == 10) key(FIRE);
			return GameScreen.gameState == 18 && ScriptRunner.state == 5;
		});
		assertEquals(new HashSet<>(java.util.Arrays.asList("shake", "flash", "vanish", "zoom")), seen);
		assertTrue(conjuror.active);
	}

	@Test
	public void flyingIsBoughtPassesWallsAndCannotLandOnThem() {
		newGame();
		key(ZERO);
		until("the fly offer", () -> GameScreen.gameState == 30);
		key(FIRE);
		assertEquals(11, GameScreen.gameState);
		assertFalse(GameScreen.flyMode);
		free();
		ItemBag.setGold(6000);
		key(ZERO);
		until("the fly offer", () -> GameScreen.gameState == 30);
		key(FIRE);
		assertTrue(GameScreen.flyMode);
		assertEquals(1000, ItemBag.getGold());
		hold(UP, 2500);
		assertTrue(GameScreen.player.y < 16);
		key(ZERO);
		assertEquals(11, GameScreen.gameState);
		assertTrue(GameScreen.flyMode);
		key(FIRE);
		hold(DOWN, 1000);
		key(ZERO);
		assertFalse(GameScreen.flyMode);
	}

	@Test
	public void theMeridianTutorialWalksItsNineStepsAndUpgradesAMeridian() {
		newGame();
		talkTo("\u836f\u5e08");
		keys(FIRE, FIRE);
		until("the tutorial", () -> GameScreen.gameState == 72);
		key(OK);
		while (game().menuManager.tabCursor != 4) {
			key(RIGHT);
		}
		until("the end of the tutorial", () -> { key(OK); return GameScreen.gameState == 18; });
		assertEquals(2, GameScreen.party[0].skills[0][1]);
		assertEquals(8, ItemBag.countOf(167));
	}

	@Test
	public void pausingShowsTheResumePromptAndFireReturnsToTheStateItLeft() {
		newGame();
		talkTo(ELDER);
		MIDletBridge.getMIDletAccess().pauseApp();
		until("the resume prompt", () -> GameScreen.gameState == 70);
		key(FIRE);
		assertEquals(10, GameScreen.gameState);
		fireUntilFree();
	}

	@Test
	public void scriptsJoinAndLeaveTheParty_healLevelUpGiveItemsAndTeachSkills() {
		newGame();
		talkTo(DUANMU);
		fireUntilFree();
		assertEquals(2, GameScreen.partyCount);
		assertEquals(DUANMU, GameScreen.party[1].spriteName);
		walkTo(200, 80);
		Actor follower = (Actor) GameScreen.partyList.elementAt(1);
		assertEquals(game().positionHistory[4][0], follower.x);
		talkTo("\u84dd\u82b7\u5ae3");
		fireUntilFree();
		assertEquals(1, GameScreen.partyCount);
		assertEquals(null, GameScreen.party[1]);
		assertEquals("no companion is added again on leaving", 1, GameScreen.partyList.size());

		walkTo(120, 120);
		talkTo("\u836f\u5e08");
		keys(FIRE, FIRE);
		until("the stones' message", () -> GameScreen.gameState == 11);
		assertEquals(ItemBag.nameOf(167), GameScreen.menuItems[0]);
		assertEquals(3, GameScreen.party[0].getLevel());
		assertEquals(1, GameScreen.party[0].skills[1][1]);
		assertEquals(10, ItemBag.countOf(167));
	}
}
