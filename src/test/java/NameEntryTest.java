/*
 * Plants three high scores, ends a game between the second and the third, types a name on the
 * entry screen, and checks where it lands, how the table shows it and that it survives a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

	/**
	 * Writes one table entry directly; names are eight characters, the length of the labels
	 * compared below.
	 */
	static void name(GameView view, int entry, String name, int score) {
		view.levelNames[entry] = name.toCharArray();
		view.levelScores[entry] = score;
	}

	@Test
	public void newHighScoreAsksForANameThatIsShownAndSaved() {
		GameView view = HostedGame.newGame(1, 1);
		name(view, 0, "ANNA    ", 300);
		name(view, 1, "BERT    ", 200);
		name(view, 2, "CARL    ", 100);
		HostedGame.gameOverWith(250);
		assertEquals(12, GameView.gameState);
		// 250 falls between 300 and 200, so it takes entry 1 of table 0.
		assertEquals(1, GameView.editedLevel);
		assertEquals(0, GameView.pageIndex);

		// B, then a blank: up steps the letter up, down steps 'A' back to a blank
		HostedGame.press(HostedGame.UP);
		HostedGame.press(HostedGame.RIGHT);
		HostedGame.press(HostedGame.DOWN);
		// Confirming is done only once editCursorTimer is 0.
		HostedGame.waitFor("the name open for confirming", () -> GameView.editCursorTimer == 0);
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("main menu", () -> GameView.gameState == 2);

		MenuTest.option(3);
		HostedGame.waitFor("high scores", () -> GameView.gameState == 11);
		assertEquals("ANNA    ", view.levelLabels[0]);
		// Letters left alone stay 'A', so the name reads B, a blank, then six A's; BERT moves down
		// to entry 2.
		assertEquals("B AAAAAA", view.levelLabels[1]);
		assertEquals(250, view.levelScores[1]);
		assertEquals("BERT    ", view.levelLabels[2]);
		assertEquals(200, view.levelScores[2]);

		// Read back after a restart, the entry shows the name and score were saved.
		view = HostedGame.start(false);
		assertEquals("B AAAAAA", new String(view.levelNames[1]));
		assertEquals(250, view.levelScores[1]);
	}
}
