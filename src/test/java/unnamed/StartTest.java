/*
 * Launches the MIDlet and follows it from the music prompt through the logo to the title menu,
 * recording every gameState seen. It then starts a new game and checks that the village script
 * loads with 3000 gold and the starting items. BACK is pressed in state 1 only once logoShown is
 * set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest {
	@Test
	public void launchShowsThePromptTheLogoAndTheTitleThenNewGameLoadsTheVillage() {
		start();
		Set<Integer> seen = new HashSet<>();
		until("the title menu", () -> {
			seen.add((int) GameScreen.gameState);
			if (GameScreen.gameState == 1 && (Boolean) get(game(), "logoShown")) {
				key(BACK);
			}
			return GameScreen.gameState == 4;
		});
		assertEquals(100, screen());
		key(FIRE);
		until("the village", () -> {
			seen.add((int) GameScreen.gameState);
			return GameScreen.gameState == 18 && ScriptRunner.state == 5;
		});
		assertTrue(seen.containsAll(java.util.Arrays.asList(1, 0, 4, 5, 18)));
		assertEquals("/c_01.s", ScriptRunner.scriptName);
		assertEquals(3000, ItemBag.getGold());
		assertEquals(3, ItemBag.countOf(157));
		assertEquals(3, ItemBag.countOf(160));
		assertEquals(1, ItemBag.countOf(166));
	}
}
