/*
 * Checks what rocket hits do to special bricks in one game, each step starting from the state the
 * one before left: a key brick, two bonus bricks, a pickup switch, and a pulse brick that brings
 * spirits. Each target is found by kind and type. shoot moves it above the paddle and holds fire
 * until its effect shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class BricksTest {

	GameView view;

	/** Puts the brick above the paddle and fires rockets at it until done. */
	void shoot(int brick, String what, BooleanSupplier done) {
		// slot gives -1 when no brick of that kind and type exists, so a missing brick fails here
		// under its own name rather than writing to index -1.
		assertTrue(what, brick > -1);
		HostedGame.waitFor("the bonus over", () -> GameView.endTimer == 0);
		// One left of the paddle's x and at y 110, the same place PlayTest puts the brick its
		// launched ball hits.
		GameView.brickX[brick] = GameView.paddleX - 1;
		GameView.brickY[brick] = 110;
		HostedGame.hold(HostedGame.FIRE, what, done);
	}

	@Test
	public void keySwitchesPickupAndPulse() {
		view = HostedGame.newGame(1, 2);
		// rockets alone, no ball, hit the bricks here
		view.ballType[HostedGame.ball()] = -1;
		GameView.rocketCount = 15;

		int key = HostedGame.slot(GameView.brickKind, 4, GameView.brickType, 0);
		shoot(key, "the key", () -> GameView.hasKey);
		assertEquals(-1, GameView.brickKind[key]);

		int red = HostedGame.slot(GameView.brickKind, 5, GameView.brickType, 1);
		shoot(red, "the red bonus", () -> GameView.magnetTimer > 0);
		// The hit leaves the red bonus brick in place as kind 12, where the key brick went to -1.
		assertEquals(12, GameView.brickKind[red]);

		int green = HostedGame.slot(GameView.brickKind, 6, GameView.brickType, 1);
		shoot(green, "the green bonus", () -> GameView.paddleHalfWidth == 26);
		assertEquals(13, GameView.brickKind[green]);

		int pickup = HostedGame.slot(GameView.brickKind, 4, GameView.brickType, 1);
		// The first hit only lights the switch, turning its kind to 11; the pickup follows and is
		// caught before the status text shows.
		shoot(pickup, "the pickup switch lit", () -> GameView.brickKind[pickup] == 11);
		HostedGame.waitFor("the pickup caught", () -> view.statusText != null);
		// The status text must be one of texts 95 to 98; subList's end index 99 is exclusive.
		assertTrue(Arrays.asList(view.texts).subList(95, 99).contains(view.statusText));

		int pulse = HostedGame.slot(GameView.brickKind, 0, GameView.brickType, 0);
		GameView.brickKind[pulse] = 10;
		shoot(pulse, "the pulse", () -> GameView.pulseState > 0);
		// Six live bricks of type 2 mark the spirits as out.
		HostedGame.waitFor("six spirits", () -> HostedGame.bricks(2) == 6);
		assertEquals(50, GameView.rocketCount);
		// The pulse leaves 50 rockets and no ball of type 1 in play.
		assertEquals(-1, HostedGame.slot(view.ballType, 1));
		// rockets at the spirits cost nothing; each spirit shot gives 500
		int score = GameView.score;
		HostedGame.hold(HostedGame.FIRE, "a spirit shot", () -> HostedGame.bricks(2) < 6);
		assertEquals(50, GameView.rocketCount);
		HostedGame.hold(HostedGame.FIRE, "all spirits shot", () -> HostedGame.bricks(2) == 0);
		// At least, not exactly, 6 times 500, so other points won while the spirits are shot do
		// not fail the test.
		assertTrue(GameView.score >= score + 6 * 500);
		HostedGame.waitFor("a new ball", () -> HostedGame.slot(view.ballType, 1) > -1);
		// Once a ball is back, the rockets left over drop to 0.
		assertEquals(0, GameView.rocketCount);
	}
}
