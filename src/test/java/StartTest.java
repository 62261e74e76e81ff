import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartShowsTheLanguageChoice() {
		HostedGame.start(true);
		HostedGame.waitFor("language choice", () -> GameView.gameState == 13);
		assertEquals(0, GameView.languageIndex);
	}
}
