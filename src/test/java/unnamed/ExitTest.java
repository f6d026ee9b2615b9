/*
 * From the title, entry 5's quit question returns on BACK. Entry 6's question goes on with OK to
 * the more-games page, where BACK ends the MIDlet without setting exitAfterRun.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;

import com.solmevo.client.GameMidlet;

public class ExitTest {
	@Test
	public void noReturnsAndYesReachesTheMoreGamesPageWhoseBackKeyEndsTheMidlet() {
		toTitle();
		title(5);
		until("the quit question", () -> screen() == 105);
		key(BACK);
		until("the title menu", () -> screen() == 100);
		title(6);
		until("the quit question", () -> screen() == 106);
		key(OK);
		until("the more-games page", () -> screen() == 107);
		key(BACK);
		until("the end of the MIDlet", () -> GameMidlet.instance == null);
		assertFalse(game().exitAfterRun);
	}
}
