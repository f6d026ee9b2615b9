/*
 * Drives battles in the running game from the player's side. Each test reaches an encounter,
 * either by walking into a roaming enemy or by talking to the boss, then waits for the battle
 * state and plays turns with fight() and command(). It then checks rewards, defeat and the world
 * afterwards. The helpers read the fight scene's private fields by reflection, so phase, cursor
 * and message are polled rather than returned. Every test begins with newGame(), which first
 * returns to the title from wherever the previous test left the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class BattleTest {
	/**
	 * Looks up a private field of the current fight scene by name; the caller casts the Object to
	 * the field's type.
	 */
	private static Object battle(String field) {
		return get(game().fightScene, field);
	}

	/**
	 * The tests below treat 0 as the hero's turn, 7 as the won battle's result and 8 as the defeat
	 * message.
	 */
	private static int phase() {
		return (Integer) battle("phase");
	}

	/** Walks at a wandering enemy until it or the player touches the other. */
	private static void meet(String name) {
		// Lines the player up on row y 160, keeping x, before homing in on the foe.
		walkTo(GameScreen.player.x, 160);
		Actor foe = ScriptRunner.findActorByName(name);
		// Each poll steps 150 ms along the axis with the larger gap, so the bigger gap closes
		// first; for example dx 40 and dy -10 press RIGHT. Once the encounter flag is set, no more
		// keys are sent.
		until("the encounter", () -> {
			if (!game().encounterTriggered) {
				int dx = foe.x - GameScreen.player.x, dy = foe.y - GameScreen.player.y;
				hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 150);
			}
			return game().encounterTriggered;
		});
	}

	/**
	 * Waits for the hero's turn, then presses DOWN until the battle cursor equals entry and
	 * confirms; below, 0 attacks, 1 opens skills and 2 opens items.
	 */
	private static void command(int entry) {
		until("the hero's turn", () -> phase() == 0);
		while ((Integer) battle("cursor") != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	@Test
	public void touchingTheWolfRunsItsScriptThenTheBattleThenTheWolfIsGoneAndThePlayerFree() {
		newGame();
		meet("\u91ce\u72fc");
		Actor wolf = ScriptRunner.findActorByName("\u91ce\u72fc");
		// Touching the wolf marks it engaged before its script's words (state 10) and the battle
		// (state 15) begin.
		assertTrue(wolf.engaged);
		until("the wolf's words", () -> GameScreen.gameState == 10);
		keys(FIRE, FIRE);
		until("the battle", () -> GameScreen.gameState == 15);
		Character[] enemies = (Character[]) battle("enemies");
		assertEquals("\u91ce\u72fc", enemies[0].spriteName);
		fight();
		assertEquals(7, phase());
		key(FIRE);
		free();
		assertFalse(game().encounterTriggered);
		// After the win, the wolf is in state 4 and inactive but still in timedSprites, and a step
		// UP proves the player can move again.
		assertEquals(4, wolf.state);
		assertFalse(wolf.active);
		assertTrue(GameScreen.timedSprites.contains(wolf));
		int y = GameScreen.player.y;
		key(UP);
		assertTrue(GameScreen.player.y < y);
	}

	@Test
	public void theBossesScriptedBattlePaysOutThenTheScriptGoesOn() {
		newGame();
		// These 40 experience points, together with the battle's 100, carry the hero to level 2,
		// which the last result line reports.
		GameScreen.party[0].addExperience(40, 0);
		talkTo("\u5f3a\u76d7\u5934\u76ee");
		keys(FIRE, FIRE);
		until("the battle", () -> GameScreen.gameState == 15);
		// The script runner is in state 3 when the scripted battle starts.
		assertEquals(3, ScriptRunner.state);
		fight();
		String[] result = (String[]) battle("result");
		assertEquals("\u83b7\u5f97\u7ecf\u9a8c 100", result[0]);
		assertEquals(3120, ItemBag.getGold());
		assertEquals(2, GameScreen.party[0].getLevel());
		assertTrue(result[result.length - 1].endsWith("2\u7ea7"));
		// A new game holds 3 of each of items 157 and 160, so a total of 7 means the battle added
		// one.
		assertEquals(7, ItemBag.countOf(157) + ItemBag.countOf(160));
		key(FIRE);
		until("the script's next line", () -> GameScreen.gameState == 11);
		key(FIRE);
		free();
		assertEquals(null, ScriptRunner.findActorByName("\u5f3a\u76d7\u5934\u76ee"));
		// Script variable 0 holds the gold once the script has run on past the battle: 3000 at
		// start plus the 120 won.
		assertEquals(3120, ScriptRunner.varValues[0]);
	}

	@Test
	public void heroesAttackUseSkillsPaidInAngerAndItemsThatCostTheTurn() {
		newGame();
		Character hero = GameScreen.party[0];
		// The hero loses 100 HP so that the potion's heal shows later.
		hero.changeHp(-100, false);
		talkTo("\u5f3a\u76d7\u5934\u76ee");
		keys(FIRE, FIRE);
		until("the battle", () -> GameScreen.gameState == 15);
		Character boss = ((Character[]) battle("enemies"))[0];

		command(1);
		assertEquals(1, phase());
		int anger = hero.getMp();
		// The two fires pick the skill and its target; the skill is paid from MP, by exactly
		// getSkillCost(0).
		keys(FIRE, FIRE);
		until("the skill's hit", () -> boss.getHp() < boss.getMaxHp());
		assertEquals(anger - hero.getSkillCost(0), hero.getMp());

		command(2);
		assertEquals(2, phase());
		keys(FIRE, FIRE);
		// Potions drop from 3 to 2, and phase 6 follows because the item has used the turn.
		until("the potion", () -> ItemBag.countOf(157) == 2);
		assertTrue(hero.getHp() > hero.getMaxHp() - 100);
		assertEquals(6, phase());

		// With MP drained, the skill entry is refused with a message and the phase stays 1; BACK
		// then leaves the skill list.
		hero.changeMp(-hero.getMp());
		command(1);
		key(FIRE);
		assertEquals("\u6012\u6c14\u4e0d\u8db3", battle("message"));
		assertEquals(1, phase());
		key(BACK);
		command(0);
		key(FIRE);
		fight();
		assertTrue(boss.isDead());
		fireUntilFree();
	}

	@Test
	public void losingEveryHeroEndsAtTheTitleWhereContinueAndNewGameWork() {
		newGame();
		// System entry 0 saves: the two fires pick the slot and close the confirmation, so the
		// Continue after the defeat loads this fresh save.
		system(0);
		keys(FIRE, FIRE);
		free();
		meet("\u5c71\u8d3c");
		until("the battle", () -> GameScreen.gameState == 15);
		fight();
		assertEquals(8, phase());
		assertTrue(GameScreen.party[0].isDead());
		key(FIRE);
		until("the title menu", () -> GameScreen.gameState == 4 && screen() == 100);
		// The defeat clears the encounter flag by the time the title shows.
		assertFalse(game().encounterTriggered);
		title(1);
		key(FIRE);
		free();
		toTitle();
		title(0);
		free();
		assertEquals(3000, ItemBag.getGold());
	}
}
