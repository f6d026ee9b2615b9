package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.solmevo.client.GameMidlet;

/** Starts the real MIDlet in MicroEmulator and plays it through the canvas's keys. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

	static void start() {
		if (GameMidlet.gameCanvas == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320",
					"--appclassloader", "system", "com.solmevo.client.GameMidlet" }));
			emulator.setDaemon(true);
			emulator.start();
		}
		until("the MIDlet", () -> GameMidlet.gameCanvas != null);
		until("the music prompt", () -> GameScreen.gameState == 1);
	}

	/** From launch: music off, the logo, then the title menu. */
	static void toTitle() {
		start();
		until("the logo", () -> { key(BACK); return GameScreen.gameState == 0; });
		until("the title menu", () -> GameScreen.gameState == 4 && (Byte) get(MenuScreen.class, "screenState") == 100);
	}

	/** Title menu entry 0, then the map with the player free to walk. */
	static void newGame() {
		toTitle();
		key(FIRE);
		free();
	}

	static void free() {
		until("free play on the map", () -> GameScreen.gameState == 18 && ScriptRunner.state == 5);
	}

	static void key(int code) {
		hold(code, 120);
	}

	static void hold(int code, int ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		sleep(ms);
		display.keyReleased(code);
		sleep(250);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static Object get(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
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
