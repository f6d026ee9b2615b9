/*
 * The battle of gameState 15. setEnemies starts a scripted battle (script Q), endFight the battle of a
 * map encounter once its script has run (script $ names its enemies). Every round the living fighters
 * act in order of speed: a hero's player picks attack, a learned active skill or a bag item, an enemy
 * attacks a random living hero. Victory pays experience, gold and drops and returns to the map;
 * defeat returns to the title menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the fight through a phase field that tick, handleKeys and draw read every frame. start
 * seats both sides and calls nextTurn, which takes the next living fighter from the speed order. A
 * hero then waits for menu input through COMMAND, SKILL, ITEM and TARGET, while an enemy chooses a
 * target at once. act starts the swing (ANIM), resolve stores the outcome on the target (EFFECT),
 * hit applies it when the target's hitState reaches 2, and a WAIT countdown leads back to
 * nextTurn. The fields actor, target, command, skillIndex and itemId carry one turn across these
 * steps, and a null enemies array stops tick and draw.
 */
public final class BattleScene {
	/**
	 * Phases between TARGET and RESULT take no input in handleKeys, and draw shows the command
	 * menu only for phases up to TARGET.
	 */
	private static final int COMMAND = 0, SKILL = 1, ITEM = 2, TARGET = 3, ANIM = 4, EFFECT = 5, WAIT = 6, RESULT = 7, LOST = 8;
	public int[] enemyIds;
	private GameScreen game;
	private Character[] heroes;
	private Character[] enemies;
	/**
	 * Fighters of the current round, fastest first; turn indexes the next one to act.
	 */
	private Vector order = new Vector();
	private int turn;
	private int phase;
	private int cursor;
	/**
	 * 0 attack, 1 skill, 2 item; outside COMMAND it is also the highlighted menu row and where the
	 * back key puts the cursor.
	 */
	private int command;
	private Character actor;
	private Character target;
	private int skillIndex;
	private short itemId;
	/**
	 * Rows of item id and count, fetched when the item command is chosen.
	 */
	private short[][] items;
	private boolean critical;
	private int timer;
	private String message;
	private int messageTime;
	private String[] result;
	private byte savedMusic;
	private Animation effect;
	private Image digits;
	private Image bigDigits;

	public BattleScene(GameScreen game) {
		this.game = game;
	}

	/**
	 * The ids are widened to ints so both entry points share start.
	 */
	public final void setEnemies(short[] ids) {
		int[] list = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			list[i] = ids[i];
		}
		start(list);
	}

	// An encounter's script has ended: the enemies it named with $ come on.
	public final void endFight() {
		GameScreen.gameState = 15;
		start(enemyIds);
	}

	private void start(int[] ids) {
		game.releaseUi();
		GameScreen.clearCache();
		// The map's music is kept so leave can restore it.
		savedMusic = GameScreen.currentMusic;
		GameScreen.playMusic((byte) 3);
		effect = new Animation("fight_effect", "fight_effect");
		digits = GameScreen.loadImage("fight_num2", 0);
		bigDigits = GameScreen.loadImage("fight_num", 0);
		heroes = new Character[GameScreen.partyCount];
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = GameScreen.party[i];
			// Heroes stand in a column at x 170, 80 pixels apart (the second at y 120); enemies
			// mirror them at x 40.
			heroes[i].init(170, 40 + i * 80, false);
			heroes[i].resetBattleState();
			if (heroes[i].getHp() <= 0) {
				heroes[i].markHealthForDamage();
			}
		}
		enemies = new Character[ids.length];
		for (int i = 0; i < ids.length; i++) {
			enemies[i] = new Character(ids[i], 40, 40 + i * 80, false);
		}
		// An empty order makes the first nextTurn build a fresh round.
		order.removeAllElements();
		turn = 0;
		message = null;
		nextTurn();
	}

	private static boolean allDead(Character[] side) {
		for (int i = 0; i < side.length; i++) {
			if (!side[i].isDead()) {
				return false;
			}
		}
		return true;
	}

	private boolean isHero(Character c) {
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i] == c) {
				return true;
			}
		}
		return false;
	}

	// Orders the living fighters by speed, fastest first.
	private void newRound() {
		order.removeAllElements();
		for (int s = 0; s < 2; s++) {
			Character[] side = s == 0 ? heroes : enemies;
			for (int i = 0; i < side.length; i++) {
				if (side[i].isDead()) {
					continue;
				}
				// Insertion skips every fighter at least as fast, so ties keep their earlier place
				// and heroes precede enemies of equal speed: hero speeds 5 and 8 then an enemy at
				// 5 give 8, hero 5, enemy 5.
				int at = 0;
				while (at < order.size() && ((Character) order.elementAt(at)).getSpeed() >= side[i].getSpeed()) {
					at++;
				}
				order.insertElementAt(side[i], at);
			}
		}
		turn = 0;
	}

	private void nextTurn() {
		if (allDead(enemies)) {
			win();
			return;
		}
		if (allDead(heroes)) {
			result = new String[] { "\u6218\u6597\u5931\u8d25" };
			phase = LOST;
			return;
		}
		// Fighters killed earlier in the round are skipped. Both all-dead checks have passed, so a
		// rebuilt round holds someone alive and the loop ends.
		do {
			if (turn >= order.size()) {
				newRound();
			}
			actor = (Character) order.elementAt(turn++);
		} while (actor.isDead());
		if (isHero(actor)) {
			phase = COMMAND;
			cursor = 0;
			return;
		}
		int alive = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (!heroes[i].isDead()) {
				alive++;
			}
		}
		int pick = DrawUtil.randomBelow(alive, true);
		for (int i = 0; i < heroes.length; i++) {
			// pick counts down over living heroes only: with the first hero dead and pick 1, the
			// third hero is chosen.
			if (!heroes[i].isDead() && pick-- == 0) {
				target = heroes[i];
			}
		}
		// Enemies only ever use a plain attack.
		command = 0;
		act();
	}

	private void act() {
		actor.actionState = 1;
		actor.setAction((byte) 1);
		// tick advances the swing and calls resolve once the actor's animation loops.
		phase = ANIM;
	}

	// The attacker's swing has ended: the outcome is held on the target until the effect hits.
	private void resolve() {
		critical = false;
		// Items skip the effect phase and go straight to WAIT.
		if (command == 2) {
			MenuScreen.useItem(target, itemId);
			finish(12);
			return;
		}
		if (command == 1) {
			// MP is spent here, when the swing ends; handleKeys only checked canSpendMp.
			actor.changeMp(-actor.getSkillCost(skillIndex));
			int base = actor.getSkillBase(skillIndex);
			if (base == 1) {
				target.setPendingHeal(actor.getSkillValue(skillIndex));
			} else if (base == 2) {
				actor.applyBonus(1, actor.skills[skillIndex][1]);
			} else {
				// Damage skills add the actor's damage bonus and subtract defense, never below 1:
				// value 30, bonus 10, defense 45 gives 1.
				target.setPendingDamage(Math.max(1, actor.getSkillValue(skillIndex) + actor.getDamageBonus() - target.getDefense()));
			}
		} else if (DrawUtil.randomBelow(100, true) < actor.getAccuracy() - target.getDodge()) {
			// The base is scaled by 90 plus a random percent, so 30 stays 30 at 100 and becomes 33
			// at 110.
			int damage = Math.max(1, actor.getDamageBonus() - target.getDefense()) * (90 + DrawUtil.randomBelow(21, true)) / 100;
			critical = DrawUtil.randomBelow(10, true) == 0;
			// A critical takes half again, so 30 becomes 45.
			target.setPendingDamage(critical ? damage * 3 / 2 : Math.max(1, damage));
		}
		// Resetting hitState makes the EFFECT phase wait for the target to reach 2 again.
		target.hitState = 0;
		effect.stop();
		phase = EFFECT;
	}

	private void hit() {
		// Pending damage and heal are both taken, so a target holding either has it applied in
		// this one step.
		int damage = target.takePendingDamage(true);
		if (damage > 0) {
			if (critical) {
				target.dyingTimer = 1;
			}
			target.changeHp(-damage, critical);
			target.hasHitEffect = true;
			if (target.getHp() <= 0) {
				target.markHealthForDamage();
			}
		}
		int heal = target.takePendingHeal(true);
		if (heal > 0) {
			target.changeHp(heal, false);
		}
		finish(12);
	}

	/**
	 * Returns the actor to its idle action and counts down ticks before nextTurn; both callers
	 * pass 12.
	 */
	private void finish(int ticks) {
		actor.actionState = 0;
		actor.setAction((byte) 0);
		timer = ticks;
		phase = WAIT;
	}

	private void win() {
		int exp = 0;
		int gold = 0;
		Vector lines = new Vector();
		for (int i = 0; i < enemies.length; i++) {
			// Every enemy is dead here, so experience totals all enemies' max health and gold
			// their max energy.
			exp += enemies[i].getMaxHealth();
			gold += enemies[i].getMaxEnergy();
		}
		lines.addElement("\u83b7\u5f97\u7ecf\u9a8c " + exp);
		lines.addElement("\u83b7\u5f97\u91d1\u94b1 " + gold);
		ItemBag.addGold(gold);
		game.sceneManager.syncMoney();
		for (int i = 0; i < enemies.length; i++) {
			short drop = enemies[i].pickGearSlot();
			if (drop >= 0) {
				ItemBag.addItem(drop, (short) 1);
				lines.addElement("\u83b7\u5f97 " + ItemBag.nameOf(drop));
			}
		}
		// Dead heroes get one HP back and no experience; each living hero receives the full total.
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].isDead()) {
				heroes[i].gainOneHp();
			} else if (heroes[i].addExperience(exp, heroes[i].spriteId)) {
				lines.addElement(heroes[i].spriteName + "\u5347\u5230" + heroes[i].getLevel() + "\u7ea7");
			}
		}
		result = new String[lines.size()];
		lines.copyInto(result);
		phase = RESULT;
	}

	private void leave() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].resetBattleState();
			heroes[i].dispose();
		}
		enemies = null;
		effect.dispose();
		GameScreen.playMusic(savedMusic);
		GameScreen.loadUi();
		GameScreen.releaseSprites();
		// After a map encounter, the foe found by sceneIndex is switched off, stamped with the
		// current time and queued in timedSprites.
		if (game.encounterTriggered) {
			Actor foe = ScriptRunner.findActorById(game.sceneIndex);
			if (foe != null) {
				foe.state = 4;
				foe.active = false;
				foe.engaged = false;
				foe.spawnTime = System.currentTimeMillis();
				GameScreen.timedSprites.addElement(foe);
			}
			game.encounterTriggered = false;
		}
		// State 18 hands control back to the map.
		GameScreen.gameState = 18;
	}

	public final void tick() {
		// The message countdown runs even once the battle is closed.
		if (messageTime > 0 && --messageTime == 0) {
			message = null;
		}
		if (enemies == null) {
			return;
		}
		for (int s = 0; s < 2; s++) {
			Character[] side = s == 0 ? heroes : enemies;
			for (int i = 0; i < side.length; i++) {
				// Fighters not acting keep their idle animation running.
				if (side[i].actionState == 0 && !side[i].isDead()) {
					side[i].advanceAnimation();
				}
			}
		}
		switch (phase) {
		case ANIM:
			actor.advanceAnimation();
			if (actor.loop) {
				resolve();
			}
			break;
		case EFFECT:
			if (target.hitState == 2) {
				hit();
			}
			break;
		case WAIT:
			if (--timer <= 0) {
				nextTurn();
			}
			break;
		default:
			break;
		}
	}

	private int skillCount() {
		int n = 0;
		for (int i = 0; i < actor.skills.length; i++) {
			if (actor.skills[i][1] > 0 && !SkillCalc.isTransitionSkill(actor.skills[i][0])) {
				n++;
			}
		}
		return n;
	}

	// Living enemies for an attack or a damage skill, every hero for a heal or an item.
	private Vector targets() {
		Vector list = new Vector();
		// && binds tighter than ||, so heroes are targets for an item or a heal skill, enemies
		// otherwise.
		Character[] side = command == 2 || command == 1 && actor.getSkillBase(skillIndex) == 1 ? heroes : enemies;
		for (int i = 0; i < side.length; i++) {
			// Items may target any hero, dead or alive; attacks and skills list living fighters
			// only.
			if (command == 2 || !side[i].isDead()) {
				list.addElement(side[i]);
			}
		}
		return list;
	}

	private void show(String text) {
		message = text;
		messageTime = 30;
	}

	public final void handleKeys() {
		if (phase > TARGET && phase < RESULT) {
			return;
		}
		int step = GameScreen.isUpPressed() || GameScreen.isLeftPressed() ? -1 : GameScreen.isDownPressed() || GameScreen.isRightPressed() ? 1 : 0;
		boolean ok = GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed();
		boolean back = GameScreen.isRightSoftPressed();
		// Adding size before the modulo keeps a step of -1 from going negative: cursor 0 in a list
		// of 3 wraps to 2. RESULT and LOST use size 1, so the cursor stays 0.
		int size = phase == COMMAND ? 3 : phase == SKILL ? skillCount() : phase == ITEM ? items.length : phase == TARGET ? targets().size() : 1;
		cursor = (cursor + step + size) % size;
		if (phase == RESULT || phase == LOST) {
			if (ok) {
				if (phase == LOST) {
					// Defeat clears the scene without leave, so the map foe is not retired and the
					// heroes are not disposed.
					enemies = null;
					game.encounterTriggered = false;
					game.loadImages();
				} else {
					leave();
				}
			}
		} else if (back && phase != COMMAND) {
			phase = COMMAND;
			cursor = command;
		} else if (ok && phase == COMMAND) {
			command = cursor;
			// Items are fetched only for the item command; an empty list or no usable skill shows
			// a message and stays in COMMAND.
			if (command == 1 && skillCount() == 0 || command == 2 && (items = ItemBag.getItems(5, false, -1)).length == 0) {
				show(command == 1 ? "\u6ca1\u6709\u6280\u80fd" : "\u6ca1\u6709\u7269\u54c1");
				return;
			}
			if (command == 2) {
				ItemBag.saveItems(items);
			}
			phase = command == 0 ? TARGET : command == 1 ? SKILL : ITEM;
			cursor = 0;
		} else if (ok && phase == SKILL) {
			// The cursor counts only listed skills; findSkillIndex turns it into a row of
			// actor.skills.
			skillIndex = actor.findSkillIndex(cursor, false);
			if (!actor.canSpendMp(actor.getSkillCost(skillIndex))) {
				show("\u6012\u6c14\u4e0d\u8db3");
			} else if (actor.getSkillBase(skillIndex) == 2) {
				target = actor;
				act();
			} else {
				phase = TARGET;
				cursor = 0;
			}
		} else if (ok && phase == ITEM) {
			itemId = items[cursor][0];
			phase = TARGET;
			cursor = 0;
		} else if (ok && phase == TARGET) {
			// targets() is rebuilt with the same rules that sized the cursor range.
			target = (Character) targets().elementAt(cursor);
			act();
		}
	}

	public final void draw(Graphics g) {
		if (enemies == null) {
			return;
		}
		g.setColor(0x305030);
		g.fillRect(0, 0, 240, 288);
		for (int s = 0; s < 2; s++) {
			Character[] side = s == 0 ? heroes : enemies;
			for (int i = 0; i < side.length; i++) {
				Character c = side[i];
				if (!c.isDead()) {
					c.drawAt(g);
				}
				// Dead fighters still draw hit effects and number changes, so the killing blow
				// stays visible.
				c.drawHitEffect(g, effect);
				c.drawHpChange(g, c.isDying() ? bigDigits : digits, false);
				c.drawMpChange(g, digits);
			}
		}
		if (phase == EFFECT) {
			target.drawSprite(g, effect);
		}
		DrawUtil.drawTiledPanel(g, GameScreen.uiSheet, null, 0, 256, 15, 4);
		// The status bars and command menu appear only while a hero is choosing.
		if (phase <= TARGET) {
			GameScreen.drawStatusBars(g, actor, 0, 0);
			String[] names = { "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1" };
			for (int i = 0; i < names.length; i++) {
				DrawUtil.drawText(g, names[i], 16, 266 + i * 16, phase == COMMAND && i == cursor || phase != COMMAND && i == command ? 0xFF0000 : 0xFFFFFF);
			}
		}
		if (phase == SKILL || phase == ITEM) {
			int n = phase == SKILL ? skillCount() : items.length;
			DrawUtil.drawTiledPanel(g, GameScreen.uiSheet, null, 56, 40, 8, n + 2);
			for (int i = 0; i < n; i++) {
				if (i == cursor) {
					DrawUtil.fillColorRect(g, 0x993333, 64, 54 + i * 16, 112, 14);
				}
				if (phase == SKILL) {
					// Uses the same findSkillIndex mapping as handleKeys, so the highlighted row
					// matches the skill chosen.
					GameScreen.skillNames[actor.skills[actor.findSkillIndex(i, false)][0]].paint(g, 66, 55 + i * 16);
				} else {
					DrawUtil.drawText(g, ItemBag.nameOf(items[i][0]) + " x" + items[i][1], 66, 54 + i * 16, 0xFFFFFF);
				}
			}
		}
		if (phase == TARGET) {
			((Character) targets().elementAt(cursor)).drawLabel(g, GameScreen.cursorAnimation);
		}
		if (phase == RESULT || phase == LOST) {
			DrawUtil.drawTiledPanel(g, GameScreen.uiSheet, null, 40, 60, 10, result.length + 2);
			for (int i = 0; i < result.length; i++) {
				DrawUtil.drawTextAligned(g, result[i], 120, 76 + i * 16, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (message != null) {
			DrawUtil.drawTextAligned(g, message, 120, 20, 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
