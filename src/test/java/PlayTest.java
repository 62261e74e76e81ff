/*
 * Plays level 1 by hand: paddle limits, a launch into a placed brick, lives lost down to game
 * over, and a level with no countable brick left opening the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	@Test
	public void paddleBallBricksAndLives() {
		GameView view = HostedGame.newGame(1, 2);
		int ball = HostedGame.ball();

		// the paddle moves and stops at the walls, one step past them at most
		HostedGame.hold(HostedGame.LEFT, "the left wall", () -> GameView.paddleX <= 13);
		// Ten more ticks against the wall show the paddle does not drift past it: x stays within
		// 11 to 13 on the left and 115 to 117 on the right.
		HostedGame.hold(HostedGame.LEFT, "ten ticks", HostedGame.ticks(10));
		assertTrue(GameView.paddleX >= 11 && GameView.paddleX <= 13);
		HostedGame.hold(HostedGame.RIGHT, "the right wall", () -> GameView.paddleX >= 115);
		HostedGame.hold(HostedGame.RIGHT, "ten ticks", HostedGame.ticks(10));
		assertTrue(GameView.paddleX >= 115 && GameView.paddleX <= 117);
		HostedGame.waitFor("the paddle at rest", () -> GameView.paddleSpeed == 0);
		// At rest the stuck ball sits at the paddle's x.
		assertEquals(GameView.paddleX, view.ballX[ball]);

		// a brick above the stuck ball; fire launches the ball into it
		int brick = HostedGame.slot(GameView.brickKind, 0, GameView.brickType, 0);
		GameView.brickX[brick] = GameView.paddleX - 1;
		GameView.brickY[brick] = 110;
		// Fire is held only until the ball's state is 1, launched.
		HostedGame.hold(HostedGame.FIRE, "the launch", () -> view.ballState[ball] == 1);
		HostedGame.waitFor("the brick hit", () -> GameView.brickKind[brick] == -1);
		assertTrue(GameView.score >= 50);

		HostedGame.loseBall();
		// One lost ball takes one life, leaving 2, and the game goes on.
		HostedGame.waitFor("a life lost", () -> GameView.lives == 2);
		assertEquals(false, GameView.gameOver);
		// With lives at 0, the next lost ball ends the game.
		GameView.lives = 0;
		HostedGame.loseBall();
		HostedGame.waitFor("game over", () -> GameView.gameOver);
	}

	@Test
	public void levelWithNoCountableBrickOpensTheNext() {
		HostedGame.newGame(1, 2);
		RulesTest.clearLevel(1);
		// level 2 holds the pulse brick
		assertTrue(HostedGame.slot(GameView.brickKind, 10, GameView.brickType, 0) > -1);
	}
}
