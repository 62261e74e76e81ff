/*
 * Checks four outcomes, each from its own new game: the extra-ball pickup's status text, which
 * high score table a name entry edits, the move on from world 2's fifth stage, and the return to
 * the menu after level 25.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MendsTest {

	@Test
	public void extraBallPickupShowsItsText() {
		GameView view = HostedGame.newGame(1, 2);
		HostedGame.catchPickup(3);
		assertEquals(view.texts[98], view.statusText);
		assertEquals("EXTRA BALL", view.statusText);
		// flashTimer back at 0 means the status line has been drawn; the live thread shows that
		// drawing it did not stop the game.
		HostedGame.waitFor("the status line drawn", () -> GameView.flashTimer == 0);
		assertEquals(true, view.gameThread.isAlive());
	}

	@Test
	public void nameEntryNamesTheTableItWrites() {
		HostedGame.newGame(2, 3);
		HostedGame.gameOverWith(700);
		assertEquals(12, GameView.gameState);
		// world 2, difficulty 3: table 5, its best entry
		assertEquals(15, GameView.editedLevel);
		assertEquals(5, GameView.pageIndex);
	}

	@Test
	public void worldTwoMovesOnAfterItsFifthStage() {
		HostedGame.newGame(2, 1);
		// With stage set to 4, finishing it must lead to level 2 while world stays 2.
		GameView.stage = 4;
		HostedGame.waitFor("level 2", () -> GameView.levelNumber == 2 && GameView.gameState == 1);
		assertEquals(2, GameView.world);
	}

	@Test
	public void clearingLevel25EndsTheGame() {
		GameView view = HostedGame.newGame(1, 2);
		HostedGame.ball();
		GameView.levelNumber = 25;
		HostedGame.clearCountableBricks();
		HostedGame.waitFor("the main menu", () -> GameView.gameState == 2);
		// After level 25 is cleared the game is back in the main menu, state 2, and its thread
		// still runs.
		assertEquals(true, view.gameThread.isAlive());
	}
}
