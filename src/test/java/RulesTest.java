/*
 * Checks how the world 3 paddle narrows as levels are cleared, and what a type 2 pickup does then.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

	/**
	 * Sets the level, removes its countable bricks and waits for the next level to play; PlayTest
	 * uses it too.
	 */
	static void clearLevel(int level) {
		HostedGame.ball();
		GameView.levelNumber = level;
		HostedGame.clearCountableBricks();
		HostedGame.waitFor("level " + (level + 1),
				() -> GameView.levelNumber == level + 1 && GameView.gameState == 1);
	}

	@Test
	public void worldThreePaddleNarrowsEveryTenLevelsWithinItsLimit() {
		HostedGame.newGame(3, 2);
		assertEquals(16, GameView.paddleHalfWidth);
		clearLevel(11);
		// Half width 16 at level 1, 11 at level 12, 6 at level 25.
		assertEquals(11, GameView.paddleHalfWidth);
		clearLevel(24);
		assertEquals(6, GameView.paddleHalfWidth);
		// a smaller paddle still ends at the least width
		HostedGame.catchPickup(2);
		// From 6, the type 2 pickup leaves 8.
		assertEquals(8, GameView.paddleHalfWidth);
	}
}
