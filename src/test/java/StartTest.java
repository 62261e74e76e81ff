/*
 * Follows a first start from a cleared record store: language choice, music question, logo, and
 * main menu with music playing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartGoesFromLanguageChoiceToTheMenu() {
		GameView view = HostedGame.start(true);
		HostedGame.waitFor("language choice", () -> GameView.gameState == 13);
		assertEquals(0, GameView.languageIndex);

		// FIRE on the first language, index 0, sets languageIndex to -1 and the German texts.
		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("music question", () -> GameView.gameState == 30);
		assertEquals(-1, GameView.languageIndex);
		assertEquals("NEUES SPIEL", view.texts[61]);

		HostedGame.press(HostedGame.FIRE);
		HostedGame.waitFor("logo", () -> GameView.gameState == 10);
		HostedGame.waitFor("main menu", () -> GameView.gameState == 2);
		// FIRE on the music question with the cursor left in place turns music on, where toMenu
		// presses down first to keep it off.
		assertEquals(true, GameView.musicOn);
		assertEquals(Player.STARTED, view.soundPlayer.player.getState());
	}
}
