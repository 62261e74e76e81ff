/*
 * Checks load from the main menu: with no saved game it shows an info text and stays in state 2;
 * after exit from the pause menu, load brings back world, level, score and brick places.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {

	@Test
	public void loadWithNoSavedGameStaysInTheMenu() {
		HostedGame.toMenu();
		// Load is one down from the first main-menu entry.
		HostedGame.press(HostedGame.DOWN);
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("the info text", () -> GameView.infoTimer > 0);
		assertEquals(2, GameView.gameState);
	}

	@Test
	public void exitSavesAndLoadContinues() {
		HostedGame.newGame(2, 1);
		HostedGame.ball();
		GameView.levelNumber = 3;
		GameView.score = 1234;
		HostedGame.hold(HostedGame.RIGHT_SOFT, "the pause menu", () -> GameView.gameState == 2);
		// Four downs from the pause menu's entry 1 reach its exit.
		for (int i = 1; i < 5; ++i) {
			HostedGame.press(HostedGame.DOWN);
		}
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("the exit", () -> !HostedGame.view.gameThread.isAlive());

		GameView view = HostedGame.start(false);
		HostedGame.waitFor("music question", () -> GameView.gameState == 30);
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("main menu", () -> GameView.gameState == 2);
		// Score cleared so the 1234 checked below can only come from the load.
		GameView.score = 0;
		HostedGame.press(HostedGame.DOWN);
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("play", () -> GameView.gameState == 1);
		assertEquals(2, GameView.world);
		assertEquals(3, GameView.levelNumber);
		assertEquals(1234, GameView.score);
		// world 2's brick off the screen comes back at its negative place
		int brick = HostedGame.slot(GameView.brickKind, 0, GameView.brickType, 0);
		// World 2 keeps this brick off the screen at negative x and y, and the load must bring
		// those back unchanged.
		assertEquals(-67, GameView.brickX[brick]);
		assertEquals(-63, GameView.brickY[brick]);
		HostedGame.ball();
		assertEquals(true, view.gameThread.isAlive());
	}
}
