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

	/** Ends the running game as its exit does, and waits for its thread. */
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

	/** A menu key: pressed, read by one tick, released. */
	static void press(int key) {
		view.keyPressed(key);
		waitFor("key " + key + " read", () -> GameView.pressedKey == 0);
		view.keyReleased(key);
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

	/** Sends the last ball out below the paddle. */
	static void loseBall() {
		int i = ball();
		view.ballState[i] = 1;
		view.ballPosY[i] = (GameView.screenHeight + 10) * 10000;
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
