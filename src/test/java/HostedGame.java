import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless, as a phone runs it, and hands keys to its canvas as
 * the emulator does. One emulator serves every test of the JVM; each start ends the game before.
 */
class HostedGame {

	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	static GameView view;

	/** Starts the game; fresh clears the record store first, as on a first start. */
	static GameView start(boolean fresh) {
		stop();
		if (MIDletBridge.getMicroEmulator() == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"CreepyBreakoutCastle" });
		} else {
			if (fresh) {
				try {
					RecordStore.deleteRecordStore("meins");
				} catch (Exception e) {
				}
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		view = ((CreepyBreakoutCastle) MIDletBridge.getCurrentMIDlet()).canvas;
		return view;
	}

	/** Stops the game thread, which then destroys the MIDlet, and waits for it. */
	static void stop() {
		if (view != null && view.gameThread.isAlive()) {
			view.stopGame();
			try {
				view.gameThread.join(20000);
			} catch (InterruptedException e) {
			}
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** True once n more ticks of play have run. */
	static BooleanSupplier ticks(int n) {
		final int end = GameView.frameCounter + n;
		return () -> GameView.frameCounter >= end;
	}

	/** A menu key: pressed, read by one tick, released, and that tick over. */
	static void press(int key) {
		view.keyPressed(key);
		waitFor("key " + key + " read", () -> GameView.pressedKey == 0);
		view.keyReleased(key);
		nextTick();
		nextTick();
	}

	static void nextTick() {
		int frame = GameView.frameCounter;
		waitFor("a tick", () -> GameView.frameCounter != frame || !view.gameThread.isAlive());
	}

	/** Held until done, as the paddle and fire keys are in play. */
	static void hold(int key, String what, BooleanSupplier done) {
		view.keyPressed(key);
		try {
			waitFor(what, done);
		} finally {
			view.keyReleased(key);
		}
	}

	/** From a fresh first start to the main menu in English, music off. */
	static GameView toMenu() {
		start(true);
		waitFor("language choice", () -> GameView.gameState == 13);
		press(DOWN);
		press(FIRE);
		waitFor("music question", () -> GameView.gameState == 30);
		press(DOWN);
		press(FIRE);
		waitFor("main menu", () -> GameView.gameState == 2);
		return view;
	}

	/** From a first start to play at level 1 of world (1-3) in difficulty (1-3). */
	static GameView newGame(int world, int difficulty) {
		toMenu();
		press(FIRE);
		waitFor("world choice", () -> GameView.gameState == 8);
		for (int i = 1; i < world; ++i) {
			press(RIGHT);
		}
		press(FIRE);
		waitFor("difficulty", () -> GameView.gameState == 18);
		for (int i = 2; i < difficulty; ++i) {
			press(RIGHT);
		}
		for (int i = 2; i > difficulty; --i) {
			press(LEFT);
		}
		press(FIRE);
		waitFor("play", () -> GameView.gameState == 1);
		return view;
	}

	/** Waits for the stuck ball that starts play and returns its slot. */
	static int ball() {
		waitFor("a ball", () -> GameView.introTimer == 0 && slot(view.ballType, 1) > -1);
		return slot(view.ballType, 1);
	}

	static int slot(int[] types, int type) {
		for (int i = 0; i < types.length; ++i) {
			if (types[i] == type) {
				return i;
			}
		}
		return -1;
	}

	/** The first brick of that kind and type. */
	static int slot(byte[] kinds, int kind, byte[] types, int type) {
		for (int i = 0; i < kinds.length; ++i) {
			if (kinds[i] == kind && types[i] == type) {
				return i;
			}
		}
		return -1;
	}

	/** Live bricks of that type, or of every type for -1. */
	static int bricks(int type) {
		int n = 0;
		for (int i = 0; i < GameView.maxBricks; ++i) {
			if (GameView.brickKind[i] > -1 && (type == -1 || GameView.brickType[i] == type)) {
				n++;
			}
		}
		return n;
	}

	/** Sends the last ball out below the paddle. */
	static void loseBall() {
		int i = ball();
		waitFor("the ball lost", () -> {
			view.ballState[i] = 1;
			view.ballPosY[i] = (GameView.screenHeight + 10) * 10000;
			return view.ballType[i] == -1;
		});
	}

	/** Drops a pickup of that type onto the paddle and waits till it is caught. */
	static void catchPickup(int type) {
		ball();
		GameView.enemyX[1] = GameView.paddleX;
		GameView.enemyY[1] = GameView.paddleY - 2;
		GameView.enemySpeed[1] = 0;
		GameView.enemyType[1] = type;
		waitFor("the pickup caught", () -> GameView.enemyType[1] == -1);
	}

	/** Loses the last life with that score and confirms the game over. */
	static void gameOverWith(int score) {
		GameView.lives = 0;
		GameView.score = score;
		loseBall();
		hold(FIRE, "the game over confirmed", () -> GameView.gameState != 1);
	}

	/** Takes out every brick that counts toward clearing the level. */
	static void clearCountableBricks() {
		for (int i = 0; i < GameView.maxBricks; ++i) {
			if (GameView.brickType[i] == 0 && GameView.brickKind[i] != 4 && GameView.brickKind[i] < 10) {
				GameView.brickKind[i] = -1;
			}
		}
	}
}
