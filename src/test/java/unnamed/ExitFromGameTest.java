/*
 * Quits from inside a game: system entry 5 asks (screen 28), BACK returns to the system menu,
 * fires confirm to the more-games page, and OK there ends the MIDlet with exitAfterRun set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import com.solmevo.client.GameMidlet;

public class ExitFromGameTest {
	@Test
	public void theSystemMenuQuitsThroughTheMoreGamesPageWhoseOkKeyOpensItsPage() {
		newGame();
		system(5);
		until("the quit question", () -> screen() == 28);
		key(BACK);
		assertEquals(6, screen());
		keys(FIRE, FIRE);
		until("the more-games page", () -> screen() == 107);
		key(OK);
		until("the end of the MIDlet", () -> GameMidlet.instance == null);
		assertTrue(game().exitAfterRun);
	}
}
