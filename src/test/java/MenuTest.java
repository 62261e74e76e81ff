/*
 * Works the main menu and its options with real key presses: music and language settings that must
 * survive a restart, help and high-score paging, about, and exit. option and turnPages are shared
 * helpers; NameEntryTest uses option to reach the high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/** From the main menu to the options item at that index (1-5). */
	static void option(int item) {
		// Two downs from the first main-menu entry, where toMenu leaves the cursor, reach options.
		HostedGame.press(HostedGame.DOWN);
		HostedGame.press(HostedGame.DOWN);
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("options", () -> GameView.gameState == 5);
		// Item 1 needs no down press; item 4, help, needs three.
		for (int i = 1; i < item; ++i) {
			HostedGame.press(HostedGame.DOWN);
		}
		HostedGame.press(HostedGame.FIRE);
	}

	/** Left stays on the first page; right steps page by page to the last and no further. */
	static void turnPages(int first, int last) {
		HostedGame.press(HostedGame.LEFT);
		assertEquals(first, GameView.pageIndex);
		// Goes one step past last to show right stops there: turnPages(0, 8) presses right nine
		// times, and the ninth check still expects 8.
		for (int page = first + 1; page <= last + 1; ++page) {
			HostedGame.press(HostedGame.RIGHT);
			assertEquals(Math.min(page, last), GameView.pageIndex);
		}
	}

	@Test
	public void optionsAreKeptAfterARestart() {
		GameView view = HostedGame.toMenu();
		option(1);
		HostedGame.waitFor("music on", () -> GameView.musicOn);
		HostedGame.nextTick();
		// A tick after music goes on, the player exists and is STARTED.
		assertEquals(Player.STARTED, view.soundPlayer.player.getState());
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("music off", () -> !GameView.musicOn);
		HostedGame.nextTick();
		// Music off leaves no player at all.
		assertNull(view.soundPlayer.player);
		HostedGame.press(HostedGame.DOWN);
		HostedGame.press(HostedGame.FIRE);
		// Option 2 switches the language; languageIndex -1 goes with the German texts, as text 61
		// shows.
		assertEquals(-1, GameView.languageIndex);
		assertEquals("NEUES SPIEL", view.texts[61]);
		HostedGame.press(HostedGame.RIGHT_SOFT);
		HostedGame.waitFor("main menu", () -> GameView.gameState == 2);

		// start(false) keeps the record store, so music off and the language must come back from
		// it.
		view = HostedGame.start(false);
		HostedGame.waitFor("music question", () -> GameView.gameState == 30);
		assertEquals(false, GameView.musicOn);
		assertEquals(-1, GameView.languageIndex);
		assertEquals("NEUES SPIEL", view.texts[61]);
	}

	@Test
	public void helpHasTwelvePages() {
		GameView view = HostedGame.toMenu();
		option(4);
		HostedGame.waitFor("help", () -> GameView.gameState == 4);
		assertEquals(" THE GAME", view.helpTexts[0]);
		// Help pages run from 1 to 12; high scores from 0 to 8.
		turnPages(1, 12);
	}

	@Test
	public void highScoresHaveNinePages() {
		HostedGame.toMenu();
		option(3);
		HostedGame.waitFor("high scores", () -> GameView.gameState == 11);
		turnPages(0, 8);
	}

	@Test
	public void aboutGoesBackToTheMenu() {
		HostedGame.toMenu();
		option(5);
		HostedGame.waitFor("about", () -> GameView.gameState == 9);
		HostedGame.press(HostedGame.RIGHT_SOFT);
		HostedGame.waitFor("main menu", () -> GameView.gameState == 2);
	}

	@Test
	public void exitEndsTheMidlet() {
		GameView view = HostedGame.toMenu();
		// Three downs from the second entry's count give four in all, reaching exit, the fifth
		// entry.
		for (int i = 2; i < 5; ++i) {
			HostedGame.press(HostedGame.DOWN);
		}
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("the game thread ended", () -> !view.gameThread.isAlive());
		// After exit the emulator no longer holds this MIDlet.
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof CreepyBreakoutCastle));
	}
}
