/*
 * Starts world 1 at difficulty 2, then world 3 at difficulty 3, and checks the first level each
 * loads: ball speed, more than 20 bricks, 90 walls, and for world 3 a tileset image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	/**
	 * Counts live walls; a wallType of -1 marks an empty slot.
	 */
	static int walls(GameView view) {
		int n = 0;
		for (int i = 0; i < view.maxWalls; ++i) {
			if (view.wallType[i] > -1) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void worldOneAndThreeLoadBricksAndBackground() {
		GameView view = HostedGame.newGame(1, 2);
		assertEquals(1, GameView.world);
		assertEquals(1, GameView.levelNumber);
		assertEquals(8000, view.ballSpeed);
		assertTrue(HostedGame.bricks(-1) > 20);
		assertEquals(90, walls(view));

		view = HostedGame.newGame(3, 3);
		assertEquals(3, GameView.world);
		assertEquals(3, GameView.difficulty);
		assertEquals(1, GameView.levelNumber);
		// The ball starts at 10000 here against 8000 for world 1 at difficulty 2.
		assertEquals(10000, view.ballSpeed);
		assertTrue(HostedGame.bricks(-1) > 20);
		assertEquals(90, walls(view));
		assertTrue(view.tilesetImage1 != null);
	}
}
