package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void launchToTitleThenNewGameReachesTheMap() {
		Phone.newGame();
		assertEquals(18, GameScreen.gameState);
		assertEquals(3000, ItemBag.getGold());
		assertEquals(3, ItemBag.countOf(157));
		assertEquals(3, ItemBag.countOf(160));
		assertEquals(1, ItemBag.countOf(166));
	}
}
