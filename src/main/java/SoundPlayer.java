import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource of the jar at a time, loops being how many times it plays. A new call
 * stops the one playing first, and a null name only stops. Failures (no sound device) are
 * swallowed, so the game goes on.
 */
class SoundPlayer {

	Player player;

	public void play(String name, int loops) {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Exception e) {
		}
		player = null;

		if (name == null) {
			return;
		}

		try {
			InputStream input = getClass().getResourceAsStream(name);
			player = Manager.createPlayer(input, "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}
}
