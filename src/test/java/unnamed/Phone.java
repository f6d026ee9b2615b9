package unnamed;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.solmevo.client.GameMidlet;

/** Starts the real MIDlet in MicroEmulator and plays it through the canvas's keys. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, ZERO = '0';

	static void start() {
		if (GameMidlet.gameCanvas == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320",
					"--appclassloader", "system", "com.solmevo.client.GameMidlet" }));
			emulator.setDaemon(true);
			emulator.start();
		}
		until("the MIDlet", () -> GameMidlet.gameCanvas != null && MIDletBridge.getMIDletAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
	}

	/** From launch: music off at the prompt, the logo, then the title menu; in a game: back to the title. */
	static void toTitle() {
		start();
		if (GameScreen.gameState < 4) {
			until("the music prompt", () -> GameScreen.gameState == 1);
			until("the logo", () -> { key(BACK); return GameScreen.gameState != 1; });
		}
		until("the world or the title", () -> GameScreen.gameState == 4 || GameScreen.gameState == 18 && ScriptRunner.state == 5 || escape());
		if (GameScreen.gameState == 18) {
			system(2);
			key(FIRE);
		}
		until("the title menu", () -> GameScreen.gameState == 4 && (screen() == 100 || back()));
	}

	/** Title menu entry 0, then the village with the player free to walk. */
	static void newGame() {
		toTitle();
		title(0);
		free();
	}

	/** Moves the title menu's cursor to an entry and picks it. */
	static void title(int entry) {
		while (game().menuCursor != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	static void free() {
		until("free play on the map", () -> GameScreen.gameState == 18 && ScriptRunner.state == 5);
	}

	/** Left soft key in the world, then the tab of the in-game menu, entered with fire. */
	static void menuTab(int tab) {
		key(OK);
		until("the in-game menu", () -> GameScreen.gameState == 6 && screen() == 0);
		while (game().menuManager.tabCursor != tab) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/** The system tab of the in-game menu, then one of its entries. */
	static void system(int entry) {
		menuTab(5);
		while ((Integer) get(game().menuManager, "menuIndex") != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Walks the open row at y 120 to below one of the people, steps up against them and talks. */
	static void talkTo(String name) {
		Actor person = ScriptRunner.findActorByName(name);
		walk(120, false);
		walk(person.x, true);
		int y;
		do {
			y = GameScreen.player.y;
			key(UP);
		} while (GameScreen.player.y != y);
		key(FIRE);
		until("the talk", () -> ScriptRunner.state != 5);
	}

	static void walkTo(int x, int y) {
		walk(x, true);
		walk(y, false);
	}

	private static void walk(int target, boolean across) {
		for (int tries = 0, last = -1, stuck = 0; tries < 60 && stuck < 3; tries++) {
			int at = across ? GameScreen.player.x : GameScreen.player.y;
			if (Math.abs(at - target) <= 5) {
				break;
			}
			stuck = at == last ? stuck + 1 : 0;
			last = at;
			hold(across ? (target > at ? RIGHT : LEFT) : (target > at ? DOWN : UP), Math.max(200, Math.min(800, Math.abs(target - at) * 18)));
		}
		int at = across ? GameScreen.player.x : GameScreen.player.y;
		Assert.assertTrue("could not walk to " + target + " from " + at, Math.abs(at - target) <= 5);
	}

	/** Keeps pressing fire, noting every gameState seen, until the player is free again. */
	static Set<Integer> fireUntilFree() {
		Set<Integer> seen = new HashSet<>();
		until("free play", () -> {
			seen.add((int) GameScreen.gameState);
			if (GameScreen.gameState == 18 && ScriptRunner.state == 5) {
				return true;
			}
			key(FIRE);
			return false;
		});
		return seen;
	}

	/** Presses fire until the battle shows its result panel or the defeat message. */
	static void fight() {
		until("the battle", () -> get(game().fightScene, "enemies") != null && (Integer) get(game().fightScene, "phase") < 7);
		until("the end of the battle", () -> {
			int phase = (Integer) get(game().fightScene, "phase");
			if (phase <= 3) {
				key(FIRE);
			}
			return phase >= 7;
		});
	}

	/** Closes whatever is open: menus and prompts with the back key, talk, messages and battles with fire. */
	private static boolean escape() {
		int state = GameScreen.gameState;
		if (state == 72) {
			key(RIGHT);
		}
		key(state == 6 || state == 7 || state == 8 || state == 30 ? BACK : FIRE);
		return false;
	}

	private static boolean back() {
		key(BACK);
		return false;
	}

	static GameScreen game() {
		return GameMidlet.gameCanvas;
	}

	static int screen() {
		return (Byte) get(MenuScreen.class, "screenState");
	}

	static void key(int code) {
		hold(code, 150);
	}

	static void hold(int code, int ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		sleep(ms);
		display.keyReleased(code);
		sleep(150);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	/** A field the game keeps private: static when the owner is a class, else of that object. */
	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
