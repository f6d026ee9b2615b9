/*
 * Wraps an MMAPI Player built from a MIDI classpath resource, realized and prefetched in the
 * constructor, and released by close.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public Player player;

	public MidiPlayer(String url, int loopCount) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(url), "audio/midi");
			player.realize();
			// A loopCount of -1 loops without end; 0 throws, is caught, and leaves the player
			// unprefetched.
			player.setLoopCount(loopCount);
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void close() {
		try {
			if (this.player.getState() == Player.STARTED) {
				this.player.stop();
			}
			this.player.deallocate();
			this.player.close();
			this.player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
