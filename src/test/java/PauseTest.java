/*
 * Pauses play with the right soft key and resumes it, checking that the level and brick count are
 * kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void rightSoftKeyPausesAndContinues() {
		HostedGame.newGame(1, 2);
		HostedGame.ball();
		int bricks = HostedGame.bricks(-1);
		// Held until the pause menu shows, as keys are in play, not pressed and released.
		HostedGame.hold(HostedGame.RIGHT_SOFT, "the pause menu", () -> GameView.gameState == 2);
		assertEquals(true, GameView.gamePaused);
		// The pause menu opens with its cursor on entry 1.
		assertEquals(1, GameView.menuIndex);
		HostedGame.press(HostedGame.RIGHT_SOFT);
		HostedGame.waitFor("play", () -> GameView.gameState == 1);
		assertEquals(1, GameView.levelNumber);
		assertEquals(bricks, HostedGame.bricks(-1));
		HostedGame.ball();
	}
}
