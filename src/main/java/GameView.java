/*
 * Runs a paddle-and-ball brick game on a fixed 128×160 full-screen canvas, with menus, highscore
 * tables, name entry and a saved game. After initGame has built the arrays, read the save and
 * loaded images, run repeats tick then paint. Each tick turns the last key into flags and then, by
 * gameState, runs updateLevel in play, updateMenu in menus, or countdownTransition before a level
 * loads. Nearly all state is static and shared. Bricks, balls, walls, effects, messages and
 * enemies sit in fixed parallel arrays where -1 marks a free slot. In play, paint redraws only the
 * wall tiles that markDirty flagged.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameView extends FullCanvas implements Runnable {

	/**
	 * Created by startThread. run loops on it until stopRequested becomes true and then destroys
	 * the midlet.
	 */
	Thread gameThread;
	
	private CreepyBreakoutCastle midlet;

	/**
	 * Pixel y of brick row 0. readLevel adds it to each row, and spawnBlock then adds 7 more.
	 */
	static int borderTop = 20;

	/**
	 * Half of screenWidth. Layout, HUD and collision limits use these fixed numbers rather than
	 * the size of the canvas.
	 */
	static int centerX = 64;

	static int screenWidth = 128;
	static int screenHeight = 160;

	/**
	 * gameState as it was when the current tick began. setState reads it to restart the title tune
	 * after leaving play or the music question.
	 */
	static int lastState;
	static int stageTimer;
	static int stage;
	static int keyDown;
	static int editedLevel;
	static int menuPressed;
	static int firePressed;
	static int resetCounter;
	static int menuOffset;
	static int menuIndex;
	static int flashFlag;
	static int stageEndTimer;
	/**
	 * Rockets left to fire. The pulse sequence sets it to 50 and a pickup adds 15. While it is
	 * above 0 and dropCounter is 0, the HUD shows this count instead of score and lives.
	 */
	static int rocketCount;
	static int bonusTimer;
	static int sleepTime;
	static int frameCounter;
	static int gameCounter;
	static int levelClearTimer;
	static int menuSpeed;
	static int flashX;
	static int flashY;
	static int rightDoorStep;
	/**
	 * Opening stage, 0 to 4, of the right, left and top gates. paint shows a gate once its step is
	 * above 1.
	 */
	static int leftDoorStep;
	static int topDoorStep;
	/**
	 * Vertical centre of the side gates. startLevel sets both to 83, and a ball's gate zone
	 * reaches 18 pixels above and below it.
	 */
	static int rightDoorY;
	static int leftDoorY;
	/**
	 * Side gate sequence: 0 idle, 1 opening, 2 to 39 open and spawning type 3 bricks, 40 closing
	 * until the step is back at 0.
	 */
	static int rightDoorTimer;
	static int leftDoorTimer;
	/**
	 * Top gate sequence: 0 idle, 1 opening, 2 to 14 spawning type 2 bricks, 15 closing. Hitting a
	 * type 0 brick of kind 10 sets it to 1.
	 */
	static int pulseState;
	/**
	 * Ticks left of the gold bonus, which starts at 300. While it runs, balls still destroy type 0
	 * bricks but pass through them, and paint blinks the balls.
	 */
	static int magnetTimer;
	static int menuTimer;
	static int spareCounter;
	static int pageIndex;
	static int world;
	static int postGameTimer;
	/**
	 * Logo frames counted in paint, not in tick. At 30 the main menu opens.
	 */
	static int introCounter;
	static int startTimer;
	static int musicDelay;
	static int score;
	static int transitionTimer;
	/**
	 * Arguments parked by startLevel mode 0 until countdownTransition calls startLevel again in
	 * mode 1.
	 */
	static int pendingLevel;
	static int pendingDifficulty;
	static int pendingWorld;
	static int pendingModifier;
	/**
	 * Top of the gate sprites in the intro and level-clear animations. paint moves it 15 pixels
	 * per painted frame.
	 */
	static int introY;

	static boolean stopRequested;
	static boolean gameOver;
	static boolean levelClear;
	static boolean sfxFlag;
	static boolean soundOn;
	static boolean ballLaunched;
	static boolean gamePaused;
	static boolean needsRepaint;
	static boolean musicOn;
	static boolean pickupFlag;
	static boolean hudDirty;
	static boolean hasKey;
	static boolean spawnFlag;
	static boolean eventFlag;
	static boolean triggerFlag;
	static boolean keyHeld;
	static boolean redrawFlag;
	static boolean actionFlag;
	static boolean stateFlag;
	static boolean signalFlag;
	static boolean newLevelFlag;
	static boolean markerFlag;
	/**
	 * True on frames with no intro, message, effect or end sequence running. Pausing and back
	 * (menuPressed) from key -7 both need it. updateMenu sets it on every menu frame.
	 */
	static boolean idle;

	Image eyeBlinkImage;
	Image gamgoImage;
	Image arrowImage;
	Image ballImage;
	Image inlayImage;
	Image keyImage;
	Image titleImage;
	Image panelImage;
	Image tilesetImage1;
	Image tilesetImage2;
	Image bonusImage;
	Image greatImage;
	Image gameOverImage;
	Image readyImage;
	Image rocketImage;
	Image rocketFlameImage;
	Image klebeImage;
	Image rightDoorImage;
	Image leftDoorImage;
	Image topDoorImage;
	Image arrowImage2;
	Image spearImage;

	Image[] blockImages;
	Image[] blitzImages;
	Image[] explosionImages;
	Image[] ballTrailImages;

	static int languageIndex;
	/**
	 * Current level, 1 to 25. Odd levels use wall map and tileset 1; even levels use map and
	 * tileset 2.
	 */
	static int levelNumber;
	/**
	 * Ticks that the no-saved-game notice stays on the main menu.
	 */
	static int infoTimer;
	static int selectedWorld;
	static int difficulty;
	static int selectedDifficulty;
	static int lives;
	static int startDelay;
	static int overTimer;
	/**
	 * Type 0 bricks still to break, recounted every tick by updateBricks. When it reaches 0 the
	 * level is cleared.
	 */
	static int remainingBricks;
	static int wallBricks;
	/**
	 * redBricks and greenBricks count switch bricks of kind 5 and 6 when a level loads. goldBricks
	 * and silverBricks count, each tick, those already switched on (kinds 12 and 13). When every
	 * switch of one colour is on, a bonus starts.
	 */
	static int redBricks;
	static int greenBricks;
	static int blueBricks;
	static int stopTimer;
	static int goldBricks;
	static int silverBricks;
	/**
	 * Delay of 20 ticks before the gold bonus; clearTimer below does the same for the silver
	 * bonus. Play freezes while either one runs.
	 */
	static int bonusWait;
	static int clearTimer;
	static int flashTimer;
	/**
	 * Live type 3 bricks. spawnBlock adds one and each hit removes one. World 1 pays an extra life
	 * when it reaches 0, and world 2's stage timer waits for 0.
	 */
	static int ghostCount;
	/**
	 * Live type 2 bricks. updateGame zeroes it and updateSpirit recounts it every tick.
	 */
	static int spiritCount;
	/**
	 * A 20-tick countdown started by showBricks(true). When it reaches 0 all bricks become visible
	 * again; play is frozen while it runs.
	 */
	static int revealTimer;
	static int editCursorTimer;
	/**
	 * Filled by syncSave(1). A savedWorld above 0 means the record holds a game to continue.
	 */
	static int savedLevel;
	static int savedWorld;
	static int savedDifficulty;
	static int tileCount;
	static int redDone;
	static int greenDone;
	/**
	 * Normal balls (type 1) counted at the start of updateBalls. A falling ball costs a life only
	 * while this count is 1.
	 */
	static int ballsLeft;
	/**
	 * Ticks the paddle stays sticky, 300 per pickup. When it runs out, stuck balls are released.
	 */
	static int stickyTimer;
	/**
	 * Paddle centre in pixels. paddleTarget is the same position ×10000, and paddleSpeed is its
	 * change per tick in those units.
	 */
	static int paddleX;
	static int paddleY;
	static int paddleSpeed;
	static int paddleTarget;
	/**
	 * Half the paddle width in pixels. adjustPaddle keeps it in 8..26; world 3 levels set it
	 * directly.
	 */
	static int paddleHalfWidth;
	/**
	 * Each active type 2 brick raises this every fifth tick. A value above 0 marks a running
	 * spirit phase for updateGame.
	 */
	static int dropCounter;
	/**
	 * 0 when no end sequence runs. Otherwise it counts up to 70 while play is frozen and paint
	 * flashes the screen.
	 */
	static int endTimer;
	/**
	 * Which end banner paint shows: 2 after the gold bonus, 3 after the silver bonus.
	 */
	static int bonusType;
	static int subState;

	String statusText;

	/**
	 * Screen in use: 1 play, 2 main or pause menu, 4 help, 5 options, 8 world choice, 9 text page,
	 * 10 logo, 11 highscores, 12 name entry, 13 language choice, 18 difficulty choice, 30 music
	 * choice, 77 loading pause.
	 */
	static int gameState;
	static int editColumn;
	/**
	 * Which paging arrow is highlighted: 1 for left, 2 for right.
	 */
	static int menuDirection;
	/**
	 * Menu command for this tick, normally the menuIndex taken by the fire key. updateMenu clears
	 * it at the end of every tick.
	 */
	static int pendingCommand;
	/**
	 * Ticks of the level intro, which starts at 40. Play updates begin once it reaches 0.
	 */
	static int introTimer;

	/**
	 * Direction flags. handleInput sets them from the current key, and updateLevel clears them
	 * after each play update.
	 */
	short upPressed = 0;
	short downPressed = 0;
	short rightPressed = 0;
	short leftPressed = 0;

	/**
	 * Parallel per-slot brick arrays. Positions are pixel centres, and brickTargetX/Y are where a
	 * wandering brick eases to. brickState 1 means appearing and 2 means active. brickHits counts
	 * down 3 ticks after a hit, during which the brick ignores balls.
	 */
	static int[] brickAnimStep;
	static int[] brickTargetX;
	static int[] brickTargetY;
	static int[] brickX;
	static int[] brickY;
	static int[] brickState;
	static int[] brickHits;
	
	/**
	 * A brickKind of -1 marks a free slot; any other value picks the image and variant. brickType
	 * 0 breaks on one hit, 1 is a switch that changes kind and stays, and 2 and 3 appear, wander
	 * and break for 500 and 300 points.
	 */
	static byte[] brickKind;
	static byte[] brickType;
	
	/**
	 * Hidden bricks are neither drawn nor hit. showBricks and the reveal countdown toggle this
	 * flag.
	 */
	static boolean[] brickVisible;
	static boolean[] brickDirty;
	
	/**
	 * Brick slots; the save keeps 29 bytes for each one. brickCount is where spawnBlock's search
	 * starts, and it is zeroed every tick.
	 */
	static int maxBricks = 80;
	static int brickCount = 0;

	static int maxEffects = 10;

	/**
	 * Effect slots. A timer of -1 is free; 0..3 and 4..6 are the frames of two animations, both
	 * used as indexes into ballTrailImages.
	 */
	static int[] effectX;
	static int[] effectY;
	static int[] effectTimer;
	static int[] effectFrame;
	static int effectCount;

	/**
	 * Floating text slots. A timer of -1 is free; otherwise it holds the ticks left, starting at
	 * 16.
	 */
	static int[] msgX;
	static int[] msgY;
	static int[] msgTimer;
	String[] msgText;
	static int maxMessages = 10;
	static int messageCount;

	static int maxEnemies = 10;
	/**
	 * Falling pickups released by switch bricks. A type of -1 is free; 0..3 selects the pickup and
	 * its image.
	 */
	static int[] enemyX;
	static int[] enemyY;
	static int[] enemyType;
	static int[] enemySpeed;
	static int enemyCount;

	/**
	 * 16×16 wall tiles from the wall map. wallType is the tileset column and wallTileIdx the row;
	 * wallDirty asks paint to redraw the tile.
	 */
	int maxWalls = 200;
	int wallCount;
	int[] wallX;
	int[] wallY;
	byte[] wallType;
	byte[] wallTileIdx;
	boolean[] wallDirty;

	/**
	 * Slots shared by normal balls and rockets. speedFactor multiplies the physics substeps and
	 * divides the launch and bounce speeds.
	 */
	int maxBalls = 8;
	int ballCount;
	int speedFactor = 1;
	/**
	 * 30000 with speedFactor 1. Balls start upward at -launchSpeed, and it is the base speed of a
	 * paddle bounce.
	 */
	int launchSpeed = (30000 / speedFactor);
	/**
	 * Scale of all ball motion, per 10000: 6000, 8000 or 10000 for difficulty 1, 2 or 3.
	 */
	int ballSpeed;
	/**
	 * -1 free, 1 normal ball, 2 rocket.
	 */
	int[] ballType;
	int[] ballX;
	int[] ballY;
	/**
	 * Fixed-point position ×10000, which the physics moves; ballX/ballY hold its pixel value.
	 * ballDX/ballDY are velocities in the same units before ballSpeed scaling.
	 */
	int[] ballPosX;
	int[] ballPosY;
	int[] ballDX;
	int[] ballDY;
	/**
	 * 0 means stuck to the paddle at offset ballStick from paddleTarget; 1 means moving.
	 */
	int[] ballState;
	int[] ballStick;

	/**
	 * texts holds 99 entries from the language file and helpTexts holds the help lines. Every
	 * screen indexes them by fixed numbers.
	 */
	String[] texts;
	String[] helpTexts;

	SoundPlayer soundPlayer = new SoundPlayer();

	// highscore names, highscores and their printable labels
	char[][] levelNames;
	/**
	 * 27 entries forming nine tables of three ranks. The index is table*3 + rank, where table =
	 * (world-1)*3 + (difficulty-1) and rank 0 is best. levelLabels are the printable names built
	 * by setState(11).
	 */
	int[] levelScores;
	String[] levelLabels;

	static Image fontImage;
	static Image fontDarkImage;

	static int rowHeight = 9;

	/**
	 * One row per glyph: column 0 is its start x in the font image and column 1 its width.
	 */
	static int[][] glyphTable;

	// text alignment
	static final int FONT_LEFT = 0;
	static final int FONT_RIGHT = 1;
	static final int FONT_CENTER = 3;

	/**
	 * Last key code from keyPressed, and 0 after keyReleased. It is written on the UI thread and
	 * read by handleInput on the game thread.
	 */
	static int pressedKey = 0;
	static int pressedAction = 0;

	/**
	 * Characters per highscore name, which is also its byte count in the save.
	 */
	static int nameLength = 8;

	/**
	 * Only keeps the midlet; initGame does all the setup.
	 */
	public GameView(CreepyBreakoutCastle cmidlet) {
		midlet = cmidlet;

	}

	public void pauseGame() {
		hideNotify();
	}

	/**
	 * Loads the two font images, which share one glyphTable, then the glyph data from
	 * font_medium.dat. Errors are swallowed, so whatever was loaded before the error stays.
	 */
	public void loadFonts() {
		// load image
		try {
			fontImage = Image.createImage("/font_medium.png");
			fontDarkImage = Image.createImage("/font_medium_dark.png");
		} catch (Exception ex) {
		}

		// load font info
		try {
			// The data file is read with readToken: a first token that is ignored, then the glyph
			// count, then one token per glyph.
			InputStream input = getClass().getResourceAsStream(
					"/font_medium.dat");
			// skip the first token
			readToken(input);

			int count = Integer.parseInt(readToken(input));
			glyphTable = new int[count][2];

			for (int i = 0; i < count; ++i) {
				// comma separated list, the first value is skipped
				String token = readToken(input);
				int glyphColumn = 0;
				int ll = token.length();
				int c = 0;
				int end = 0;
				int p = 0;
				// Each value must end in a comma, because indexOf finds the value's end. For
				// example, the token x,12,5, skips x and stores start 12 and width 5. A third
				// value would not fit the two columns, and the exception stops loading.
				while (c < ll) {
					end = token.indexOf(",", c);
					String s2 = token.substring(c, end);
					if (p > 0) {
						glyphTable[i][glyphColumn++] = Integer.parseInt(s2);
					}
					c = end + 1;
					++p;
				}
			}

			// close stream
			input.close();

		} catch (Exception ex) {

		}

	}

	/**
	 * Draws text in the bitmap font with its top at y. x is the left edge for FONT_LEFT, the right
	 * edge for FONT_RIGHT and the centre for FONT_CENTER; any other align draws nothing. color 1
	 * picks fontImage and any other value picks fontDarkImage. Each glyph narrows the clip, so the
	 * caller's clip is saved first and restored at the end.
	 */
	public void drawText(Graphics g, String text, int x, int y, int align,
			int color) {

		// save current clip
		int cx = g.getClipX();
		int cy = g.getClipY();
		int ch = g.getClipHeight();
		int cw = g.getClipWidth();

		// print depending on align
		if (align == FONT_CENTER) {
			// count text width
			int w = 0;
			// Centring measures the text first, counting 5 pixels for any character without a
			// glyph. For example, glyphs of width 6 and 4 give 10, so drawing starts 5 pixels left
			// of x.
			for (int n = 0; n < text.length(); ++n) {
				char ch2 = text.charAt(n);
				int k = charToGlyphIndex(ch2);
				int hw = (k != -1 ? glyphTable[k][1] : 5);
				w += hw;
			}
			x -= w / 2;
			align = FONT_LEFT;

			drawGlyphs(g, text, align, x, y, color);
		}

		if (align == FONT_LEFT) {
			drawGlyphs(g, text, align, x, y, color);
		}

		if (align == FONT_RIGHT) {
			drawGlyphs(g, text, align, x, y, color);
		}

		// restore clip
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Cuts each glyph from the font strip by clipping to a w×rowHeight cell at the pen, then
	 * drawing the whole strip shifted left by the glyph's start column hl. A character without a
	 * glyph only moves the pen: 3 pixels when drawing left to right, 4 when drawing right to left.
	 */
	void drawGlyphs(Graphics g, String s2, int f, int x, int y, int color) {
		int hl, w, n, p = 0;
		switch (f) {
		case FONT_LEFT: {
			for (n = 0; n < s2.length(); ++n) {
				int h = charToGlyphIndex(s2.charAt(n));
				if (h == -1) {
					x += 3;
					continue;
				}

				hl = glyphTable[h][0];
				w = glyphTable[h][1];
				// set clip
				g.setClip(x, y, w, rowHeight);
				// draw glyphs
				if (color == 1) {
					g.drawImage(fontImage, x - hl, y, Graphics.LEFT
							| Graphics.TOP);
				} else {
					g.drawImage(fontDarkImage, x - hl, y, Graphics.LEFT
							| Graphics.TOP);
				}
				x += w;

			}
		}
			break;

		case FONT_RIGHT: {
			p = 0;
			// Walks from the last character and moves x left by each width before drawing, so x
			// begins as the right edge of the text.
			for (n = s2.length() - 1; n > -1; --n) {
				int h = charToGlyphIndex(s2.charAt(n));
				if (h == -1) {
					x -= 4;
				} else {
					hl = glyphTable[h][0];
					w = glyphTable[h][1];
					x -= w;
					// set clip
					g.setClip(x, y, w, rowHeight);
					// draw glyphs
					if (color == 1) {
						g.drawImage(fontImage, x - hl, y, Graphics.LEFT
								| Graphics.TOP);
					} else {
						g.drawImage(fontDarkImage, x - hl, y, Graphics.LEFT
								| Graphics.TOP);
					}
				}
				++p;
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Maps a character to its glyph row, or -1 if it has none. Digits 0..9 map to 0..9 and A..Z to
	 * 10..35 (i - '7', so 'A' is 65 - 55 = 10). Some punctuation and 'c' map to fixed rows from 36
	 * to 45, and '(' and ')' map to their own codes, 40 and 41. Lowercase letters other than c
	 * have no glyph.
	 */
	public int charToGlyphIndex(int i) {
		int p = -1;
		switch (i) {
		case '.':
			p = 37;
			break;
		case ',':
			p = 36;
			break;
		case '(':
			p = '(';
			break;
		case ')':
			p = ')';
			break;
		case '<':
			p = 42;
			break;
		case '>':
			p = 43;
			break;
		case ':':
			p = 39;
			break;
		case '!':
			p = 38;
			break;
		case '@':
			p = 45;
			break;
		case 'c':
			p = 44;
			break;
		}
		if (i > '/' && i < ':') {
			p = i - '0';
		} else if (i > '@' && i < '[') {
			p = i - '7';
		}
		return p;
	}

	/**
	 * Frees slot i and zeroes its position and state. In play (gameState 1) each reset adds 50
	 * points, which is the base reward destroyBrick gives for every broken brick; outside play no
	 * points are added. A negative i only adds the score.
	 */
	private void resetBrick(int i) {

		if (gameState == 1) {
			score += 50;
			hudDirty = true;
		}

		if (i > -1) {

			brickKind[i] = -1;
			brickType[i] = -1;
			brickX[i] = 0;
			brickY[i] = 0;
			brickTargetX[i] = 0;
			brickTargetY[i] = 0;
			brickState[i] = 0;
		}
	}

	/**
	 * A timer of -1 frees the slot for showMessage and keeps updateLevel and paint from using it.
	 */
	private void resetMessage(int i) {
		msgX[i] = 0;
		msgY[i] = 0;
		msgTimer[i] = -1;
		msgText[i] = "";
	}

	private void resetEffect(int i) {
		effectTimer[i] = -1;
		effectFrame[i] = -1;
		effectX[i] = 0;
		effectY[i] = 0;

	}

	private void resetEnemy(int i) {
		if (i > -1) {

			enemyType[i] = -1;
			enemyX[i] = 0;
			enemyY[i] = 0;
			enemySpeed[i] = 0;

		}

	}

	/**
	 * Collects characters up to the next ';' and returns them without it, then reads and drops the
	 * two characters that follow. An exception is swallowed and gives an empty string.
	 */
	private String readToken(InputStream input) {
		char x = ' ';
		String out = "";
		String p = "";
		try {

			do {
				x = (char) input.read();
				if (x != ';') {
					p += x;
				} else {
					out = p;
				}
			} while (x != ';');
			x = (char) input.read();
			x = (char) input.read();
		} catch (Exception e) {
		}
		return out;
	}

	/* Textmedien einlesen */

	private void loadTexts(int lang) {

		// -1 selects the DE text file and any other value the EN one. The file must hold 99
		// ';'-terminated entries, which fill texts[0..98].
		String fileName = "";

		if (lang==-1) {
			fileName = "/cbcDE.txt";
		} else {
			fileName = "/cbcEN.txt";
		}

		String currentToken = "";

		InputStream input = null;

		try {

			input = midlet.getClass().getResourceAsStream(fileName);

			for (int i = 0; i < 99; ++i) {
				char x = ' ';
				currentToken = "";

				do {
					x = (char) input.read();
					if (x != ';') {
						currentToken += x;
					} else {
						texts[i] = currentToken;
					}

				} while (x != ';');
				// The two characters after each ';' are dropped, just as readToken does.
				x = (char) input.read();
				x = (char) input.read();

			}

			input.close();

		} catch (Exception ex) {

		}

	}

	/**
	 * Uses the same format as loadTexts: 170 entries fill helpTexts[0..169], and the help pages
	 * read them 13 at a time. -1 picks the DE file and any other value the EN file.
	 */
	private void loadHelp(int lang) {
		String fileName = "";

		if (lang==-1) {
			fileName = "/hilfeDE.txt";
		} else {
			fileName = "/hilfeEN.txt";
		}

		String currentToken = "";

		InputStream input = null;

		try {

			input = midlet.getClass().getResourceAsStream(fileName);
			for (int i = 0; i < 170; ++i) {
				char x = ' ';
				currentToken = "";

				do {
					x = (char) input.read();
					if (x != ';') {
						currentToken += x;
					} else {
						helpTexts[i] = currentToken;
					}

				} while (x != ';');
				x = (char) input.read();
				x = (char) input.read();
			}

			input.close();

		} catch (Exception ex) {

		}

	}

	/**
	 * The arrays must exist before syncSave(1), which fills scores, names and possibly bricks and
	 * enemies. loadTexts comes after it because the language is read from the save.
	 */
	public void initGame() {
		musicDelay = 50;
		menuPressed = 0;
		texts = new String[99];
		helpTexts = new String[171];
		ballType = new int[maxBalls];
		ballX = new int[maxBalls];
		ballY = new int[maxBalls];
		ballPosX = new int[maxBalls];
		ballPosY = new int[maxBalls];
		ballDX = new int[maxBalls];
		ballDY = new int[maxBalls];
		ballState = new int[maxBalls];
		ballStick = new int[maxBalls];
		// -1 marks each slot free; every spawn search looks for that marker.
		for (int i = 0; i < maxBalls; ++i) {
			ballType[i] = -1;
		}
		wallType = new byte[maxWalls];
		wallTileIdx = new byte[maxWalls];
		wallX = new int[maxWalls];
		wallY = new int[maxWalls];
		wallDirty = new boolean[maxWalls];
		for (int i = 0; i < maxWalls; ++i) {
			wallType[i] = -1;
		}
		// Names start as spaces, which the highscore page shows as texts[88].
		levelNames = new char[27][nameLength];
		for (int i = 0; i < 27; ++i) {
			for (int j = 0; j < nameLength; ++j) {
				levelNames[i][j] = ' ';
			}
		}
		levelScores = new int[27];
		levelLabels = new String[27];
		gamePaused = false;
		needsRepaint = false;
		brickTargetX = new int[maxBricks];
		brickTargetY = new int[maxBricks];
		brickX = new int[maxBricks];
		brickY = new int[maxBricks];
		brickState = new int[maxBricks];
		brickKind = new byte[maxBricks];
		brickType = new byte[maxBricks];
		brickAnimStep = new int[maxBricks];
		brickHits = new int[maxBricks];
		brickVisible = new boolean[maxBricks];
		brickDirty = new boolean[maxBricks];
		for (int i = 0; i < maxBricks; ++i) {
			resetBrick(i);
		}
		msgX = new int[maxMessages];
		msgY = new int[maxMessages];
		msgTimer = new int[maxMessages];
		msgText = new String[maxMessages];
		for (int i = 0; i < maxMessages; ++i) {
			resetMessage(i);
		}
		effectX = new int[maxEffects];
		effectY = new int[maxEffects];
		effectTimer = new int[maxEffects];
		effectFrame = new int[maxEffects];
		for (int i = 0; i < maxEffects; ++i) {
			resetEffect(i);
		}
		enemyX = new int[maxEnemies];
		enemyY = new int[maxEnemies];
		enemySpeed = new int[maxEnemies];
		enemyType = new int[maxEnemies];
		for (int i = 0; i < maxEnemies; ++i) {
			resetEnemy(i);
		}
		sleepTime = 20;
		frameCounter = 0;
		gameCounter = 0;
		stopRequested = false;
		firePressed = 0;
		musicOn = true;
		resetCounter = 0;
		soundOn = true;
		syncSave(1);
		loadTexts(languageIndex);
		menuSpeed = 24;
		menuTimer = 17;
		loadFonts();
		loadGraphics(0);
		subState = 1;
		// A language of 0, as a fresh save holds, means none has been chosen yet, so the language
		// question opens first; otherwise the music question opens.
		if (languageIndex == 0) {
			setState(13);
		} else {
			setState(30);
		}

		
	}

	// four base-128 digits, most significant first
	private int packInt(byte high, byte upper, byte lower, byte low) {
		// For example, 300 is stored as 0, 0, 2, 44 and comes back as 2*128 + 44. The writers in
		// syncSave split values with / and %, which gives negative digits for negative values;
		// these still sum back correctly. Magnitudes of 128^4 (268435456) or more do not
		// round-trip, since the top digit must fit in a byte.
		return high * 128 * 128 * 128 + upper * 128 * 128 + lower * 128 + low;
	}

	/**
	 * Any nonzero byte reads as true; boolToByte writes 1 or 0.
	 */
	private boolean byteToBool(byte b) {
		boolean x = true;
		if (b == 0) {
			x = false;
		}
		return x;
	}

	private byte boolToByte(boolean b) {
		int x = 1;
		if (!b) {
			x = 0;
		}
		return (byte) x;
	}

	/**
	 * mode 1 reads the record into the fields; any other value writes the fields into the record.
	 * Record 1 of store "meins" is a 4000-byte block: sfx, music, sound and language bytes; 27
	 * scores of four base-128 digits; 27 names of 8 characters; world, level and difficulty. Then
	 * comes the running game, read back only when world is above 0: score, magnetTimer, eight
	 * one-byte values from lives to rightDoorTimer, dropCounter, five paddle values, 29 bytes per
	 * brick and 10 per enemy, 2791 bytes in all.
	 */
	private void syncSave(int mode) {

		byte[] rawData;

		int pos = 0;

		RecordStore record = null;

		try {

			try {
				record = RecordStore.openRecordStore("meins", false);

			} catch (Exception ex) {

				// Opening without create fails when the store does not exist yet. It is then
				// created with a default record whose language and world are 0, meaning no
				// language chosen and no game to continue. This way the read below always finds
				// record 1.
				record = RecordStore.openRecordStore("meins", true);
				rawData = new byte[4000];

				rawData[pos++] = 1;
				rawData[pos++] = 1;
				rawData[pos++] = 1;
				rawData[pos++] = 0;

				// highscores
				for (int i = 0; i < 36 * 3; ++i) {
					rawData[pos++] = 0;

				}

				// highscore names
				for (int i = 0; i < nameLength * 27; ++i) {
					rawData[pos++] = (byte) ' ';

				}

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;
				rawData[pos++] = 0;

				// Zeroed brick and enemy blocks give the default record the same layout as a
				// written one.
				for (int i = 0; i < maxBricks; ++i) {
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;

				}

				for (int i = 0; i < maxEnemies; ++i) {
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;
					rawData[pos++] = 0;

					rawData[pos++] = 0;
					rawData[pos++] = 0;

				}

				record.addRecord(rawData, 0, rawData.length);

				System.out.println(pos);

			}

			if (mode == 1) {

				// getRecord(1) relies on the first addRecord having received id 1.
				rawData = record.getRecord(1);

				int p = 0;
				sfxFlag = byteToBool(rawData[p++]);
				musicOn = byteToBool(rawData[p++]);
				soundOn = byteToBool(rawData[p++]);
				languageIndex = rawData[p++];

				for (int i = 0; i < 27; ++i) {
					levelScores[i] = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);
				}

				for (int i = 0; i < 27; ++i) {

					for (int j = 0; j < nameLength; ++j) {
						levelNames[i][j] = (char) rawData[p++];
					}
				}

				savedWorld = rawData[p++];
				savedLevel = rawData[p++];
				savedDifficulty = rawData[p++];

				// Only a saved game with world above 0 is restored. clearAll frees every slot, and
				// the brick and enemy arrays are then overwritten from the record. Balls and walls
				// are not stored; startLevel mode 98 rebuilds the walls from the map.
				if (savedWorld > 0) {

					clearAll();

					score = packInt(rawData[p++], rawData[p++], rawData[p++],
							rawData[p++]);
					magnetTimer = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);
					lives = rawData[p++];
					rocketCount = rawData[p++];
					topDoorStep = rawData[p++];
					pulseState = rawData[p++];
					leftDoorStep = rawData[p++];
					leftDoorTimer = rawData[p++];
					rightDoorStep = rawData[p++];
					rightDoorTimer = rawData[p++];
					dropCounter = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);

					paddleX = packInt(rawData[p++], rawData[p++], rawData[p++],
							rawData[p++]);
					paddleY = packInt(rawData[p++], rawData[p++], rawData[p++],
							rawData[p++]);
					paddleSpeed = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);
					paddleTarget = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);
					paddleHalfWidth = packInt(rawData[p++], rawData[p++],
							rawData[p++], rawData[p++]);

					for (int i = 0; i < maxBricks; ++i) {
						brickX[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickY[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickKind[i] = rawData[p++];
						brickType[i] = rawData[p++];
						brickAnimStep[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickState[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickTargetX[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickTargetY[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						brickHits[i] = rawData[p++];
						brickVisible[i] = byteToBool(rawData[p++]);
						brickDirty[i] = byteToBool(rawData[p++]);
					}

					for (int i = 0; i < maxEnemies; ++i) {
						enemyX[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						enemyY[i] = packInt(rawData[p++], rawData[p++],
								rawData[p++], rawData[p++]);
						enemyType[i] = rawData[p++];
						enemySpeed[i] = rawData[p++];
					}

				}
				System.out.println(p);

			} else {

				rawData = new byte[4000];
				int p = 0;
				rawData[p++] = boolToByte(sfxFlag);
				rawData[p++] = boolToByte(musicOn);
				rawData[p++] = boolToByte(soundOn);
				rawData[p++] = (byte) languageIndex;

				// highscores
				for (int i = 0; i < 27; ++i) {
					rawData[p++] = (byte) (levelScores[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (levelScores[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (levelScores[i] / 128 % 128);
					rawData[p++] = (byte) (levelScores[i] % 128);
				}
				// highscore names
				for (int i = 0; i < 27; ++i) {
					for (int j = 0; j < nameLength; ++j) {
						rawData[p++] = (byte) levelNames[i][j];
					}
				}

				// Spielstand

				if (gameOver) {
					world = 0;
					levelNumber = 0;
					difficulty = 0;
				}

				rawData[p++] = (byte) world;
				rawData[p++] = (byte) levelNumber;
				rawData[p++] = (byte) difficulty;
				// Four-digit values are split with / and %, the inverse of packInt.
				rawData[p++] = (byte) (score / 128 / 128 / 128);
				rawData[p++] = (byte) (score / 128 / 128 % 128);
				rawData[p++] = (byte) (score / 128 % 128);
				rawData[p++] = (byte) (score % 128);
				rawData[p++] = (byte) (magnetTimer / 128 / 128 / 128);
				rawData[p++] = (byte) (magnetTimer / 128 / 128 % 128);
				rawData[p++] = (byte) (magnetTimer / 128 % 128);
				rawData[p++] = (byte) (magnetTimer % 128);
				rawData[p++] = (byte) lives;
				rawData[p++] = (byte) rocketCount;
				rawData[p++] = (byte) topDoorStep;
				rawData[p++] = (byte) pulseState;
				rawData[p++] = (byte) leftDoorStep;
				rawData[p++] = (byte) leftDoorTimer;
				rawData[p++] = (byte) rightDoorStep;
				rawData[p++] = (byte) rightDoorTimer;
				rawData[p++] = (byte) (dropCounter / 128 / 128 / 128);
				rawData[p++] = (byte) (dropCounter / 128 / 128 % 128);
				rawData[p++] = (byte) (dropCounter / 128 % 128);
				rawData[p++] = (byte) (dropCounter % 128);

				rawData[p++] = (byte) (paddleX / 128 / 128 / 128);
				rawData[p++] = (byte) (paddleX / 128 / 128 % 128);
				rawData[p++] = (byte) (paddleX / 128 % 128);
				rawData[p++] = (byte) (paddleX % 128);

				rawData[p++] = (byte) (paddleY / 128 / 128 / 128);
				rawData[p++] = (byte) (paddleY / 128 / 128 % 128);
				rawData[p++] = (byte) (paddleY / 128 % 128);
				rawData[p++] = (byte) (paddleY % 128);

				rawData[p++] = (byte) (paddleSpeed / 128 / 128 / 128);
				rawData[p++] = (byte) (paddleSpeed / 128 / 128 % 128);
				rawData[p++] = (byte) (paddleSpeed / 128 % 128);
				rawData[p++] = (byte) (paddleSpeed % 128);

				rawData[p++] = (byte) (paddleTarget / 128 / 128 / 128);
				rawData[p++] = (byte) (paddleTarget / 128 / 128 % 128);
				rawData[p++] = (byte) (paddleTarget / 128 % 128);
				rawData[p++] = (byte) (paddleTarget % 128);

				rawData[p++] = (byte) (paddleHalfWidth / 128 / 128 / 128);
				rawData[p++] = (byte) (paddleHalfWidth / 128 / 128 % 128);
				rawData[p++] = (byte) (paddleHalfWidth / 128 % 128);
				rawData[p++] = (byte) (paddleHalfWidth % 128);

				for (int i = 0; i < maxBricks; ++i) {
					rawData[p++] = (byte) (brickX[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickX[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickX[i] / 128 % 128);
					rawData[p++] = (byte) (brickX[i] % 128);
					rawData[p++] = (byte) (brickY[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickY[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickY[i] / 128 % 128);
					rawData[p++] = (byte) (brickY[i] % 128);
					rawData[p++] = brickKind[i];
					rawData[p++] = brickType[i];
					rawData[p++] = (byte) (brickAnimStep[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickAnimStep[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickAnimStep[i] / 128 % 128);
					rawData[p++] = (byte) (brickAnimStep[i] % 128);

					rawData[p++] = (byte) (brickState[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickState[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickState[i] / 128 % 128);
					rawData[p++] = (byte) (brickState[i] % 128);

					rawData[p++] = (byte) (brickTargetX[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickTargetX[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickTargetX[i] / 128 % 128);
					rawData[p++] = (byte) (brickTargetX[i] % 128);

					rawData[p++] = (byte) (brickTargetY[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (brickTargetY[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (brickTargetY[i] / 128 % 128);
					rawData[p++] = (byte) (brickTargetY[i] % 128);

					rawData[p++] = (byte) (brickHits[i]);

					rawData[p++] = boolToByte(brickVisible[i]);
					rawData[p++] = boolToByte(brickDirty[i]);

				}

				for (int i = 0; i < maxEnemies; ++i) {
					rawData[p++] = (byte) (enemyX[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (enemyX[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (enemyX[i] / 128 % 128);
					rawData[p++] = (byte) (enemyX[i] % 128);
					rawData[p++] = (byte) (enemyY[i] / 128 / 128 / 128);
					rawData[p++] = (byte) (enemyY[i] / 128 / 128 % 128);
					rawData[p++] = (byte) (enemyY[i] / 128 % 128);
					rawData[p++] = (byte) (enemyY[i] % 128);
					rawData[p++] = (byte) enemyType[i];
					rawData[p++] = (byte) enemySpeed[i];
				}
				System.out.println(p);
				record.setRecord(1, rawData, 0, rawData.length);

			}

		} catch (Exception ex) {

		} finally {
			// Runs on every path. When opening failed, record is null, and the exception from
			// closing it is swallowed here.
			try {
				record.closeRecordStore();
				record = null;
				System.gc();
			} catch (Exception e) {

			}
		}

	}

	/* Spiel Threads */

	public void startThread() {

		gameThread = new Thread(this);
		gameThread.start();
	}

	public void run() {

		// stopGame or the menu's quit command ends this loop and then destroys the midlet.
		while (!stopRequested) {

			tick();

			// serviceRepaints waits until paint has finished, so painting never overlaps the next
			// tick's changes to the shared fields.
			repaint();
			serviceRepaints();

			try {

				// sleepTime is 20 ms from initGame, so a frame lasts that long plus the time of
				// tick and paint.
				Thread.sleep(sleepTime);
			} catch (Exception e) {

			}

		}

		if (stopRequested) {
			midlet.destroyApp(false);
		}

	}

	public void stopGame() {
		stopRequested = true;
	}

	/**
	 * Ends a run. It frees the tilesets and enters the score into its highscore table, then opens
	 * name entry for a new entry or the main menu otherwise.
	 */
	private void finishLevel() {

		loadGraphics(2);
		firePressed = 0;
		boolean newHighScore = false;

		editedLevel = 99;
		int sal = 99;
		// World 1..3 and difficulty 1..3 pick table sal = (world-1)*3 + (difficulty-1). For
		// example, world 2 at difficulty 3 gives 5, which covers slots 15 to 17. Both values must
		// be in 1..3 here.
		if (world == 1) {
			if (difficulty == 1) {
				sal = 0;
			}
			if (difficulty == 2) {
				sal = 1;
			}
			if (difficulty == 3) {
				sal = 2;
			}
		}
		if (world == 2) {
			if (difficulty == 1) {
				sal = 3;
			}
			if (difficulty == 2) {
				sal = 4;
			}
			if (difficulty == 3) {
				sal = 5;
			}
		}
		if (world == 3) {
			if (difficulty == 1) {
				sal = 6;
			}
			if (difficulty == 2) {
				sal = 7;
			}
			if (difficulty == 3) {
				sal = 8;
			}
		}

		// Ranks sit at sal*3+0..2, best first, and only a score strictly above rank 3 enters. For
		// example, with ranks 900, 600 and 300, a score of 700 takes rank 2: 600 and its name move
		// to rank 3, 300 drops out, and setState(12) then overwrites the rank 2 name for entry.
		if (score > levelScores[sal * 3 + 2]) {
			newHighScore = true;
			editedLevel = sal * 3 + 2;
			if (score > levelScores[sal * 3 + 1]) {
				editedLevel = sal * 3 + 1;
			}
			if (score > levelScores[sal * 3 + 0]) {
				editedLevel = sal * 3 + 0;
			}

			if (editedLevel == sal * 3 + 2) {
				levelScores[sal * 3 + 2] = score;
			}

			if (editedLevel == sal * 3 + 1) {
				levelScores[sal * 3 + 2] = levelScores[sal * 3 + 1];
				for (int j = 0; j < nameLength; ++j) {
					levelNames[sal * 3 + 2][j] = levelNames[sal * 3 + 1][j];
				}
				levelScores[sal * 3 + 1] = score;
			}

			if (editedLevel == sal * 3 + 0) {
				levelScores[sal * 3 + 2] = levelScores[sal * 3 + 1];
				for (int j = 0; j < nameLength; ++j) {
					levelNames[sal * 3 + 2][j] = levelNames[sal * 3 + 1][j];
				}
				levelScores[sal * 3 + 1] = levelScores[sal * 3 + 0];
				for (int j = 0; j < nameLength; ++j) {
					levelNames[sal * 3 + 1][j] = levelNames[sal * 3 + 0][j];
				}
				levelScores[sal * 3 + 0] = score;
			}
		}

		if (newHighScore) {
			setState(12);
		} else {
			setState(2);
			needsRepaint = true;
		}

	}

	/**
	 * Fire key. In menus it selects the highlighted item. In name entry it confirms. In world or
	 * difficulty selection and in play it raises firePressed, which launches a stuck ball or
	 * fires a rocket.
	 */
	private void handleFire() {

		// In every menu state the fire key hands the highlighted menuIndex to updateMenu as the
		// command.
		if (gameState > 1) {
			pendingCommand = menuIndex;
		}

		// Name entry ends through menuPressed, the same flag the back key sets.
		if (gameState == 12) {
			menuPressed = 1;
		}

		// World and difficulty choice move on by reading firePressed rather than a command.
		if (gameState == 8 || gameState == 18) {
			firePressed = 1;
		}

		// In play firePressed launches stuck balls and fires rockets; updateLevel clears it after
		// use.
		if (gameState == 1) {

			firePressed = 1;

			if (gameOver) {

				if (postGameTimer < -8) {
					finishLevel();
					needsRepaint = true;
				}

			}

		}

	}

	/**
	 * Runs first in each tick and turns the single stored key code into keyDown, the four
	 * direction flags and menu steps. Fire and -7 act immediately. Because keyPressed overwrites
	 * pressedKey, only the last key pressed counts. Outside play any key also asks for a full menu
	 * repaint.
	 */
	public void handleInput() {

		keyDown = 0;
		firePressed = 0;

		if (pressedKey != 0) {

			keyDown = 1;
			
			if (gameState!=1) {
			needsRepaint=true;
			}
			

			leftPressed = 0;
			rightPressed = 0;
			upPressed = 0;
			downPressed = 0;

			firePressed = 0;

			// Each group of key codes sets one of the four direction flags.
			if (pressedKey == 2 || pressedKey == KEY_NUM4 || pressedKey == -3) {
				leftPressed = 1;
			}

			if (pressedKey == 5 || pressedKey == KEY_NUM6 || pressedKey == -4) {
				rightPressed = 1;
			}

			if (pressedKey == 6 || pressedKey == KEY_NUM8 || pressedKey == -2) {
				downPressed = 1;
				// In menus, up and down also step menuIndex; updateMenu then clamps it to each
				// menu's range.
				if (gameState > 1) {
					menuIndex++;
				}
			}

			if (pressedKey == 1 || pressedKey == KEY_NUM2 || pressedKey == -1) {
				upPressed = 1;
				if (gameState > 1) {
					menuIndex--;
				}
			}

			if (pressedKey == KEY_NUM5 || pressedKey == -5 || pressedKey == -6) {
				// fire keys
				handleFire();
			}

			// Key -7 does several things. In the paused main menu it picks resume. From play, on
			// an idle frame, it pauses. On idle frames it also counts as back.
			if (pressedKey == -7) {

				if (gamePaused && gameState == 2) {
					pendingCommand = 1;

				}

				if (!gameOver && !levelClear && gameState == 1 && idle) {

					gamePaused = true;

					// Entering the menu frees both tilesets and reloads the title image. Resuming
					// reloads the tileset through startLevel.
					loadGraphics(2);
					setState(2);
					needsRepaint = true;
				}

				if (idle) {
					menuPressed = 1;
				}

				if (gameState == 1 && gameOver && postGameTimer < -8) {
					finishLevel();
					needsRepaint = true;
				}

			}

		}

		if (pressedKey == 0) {

			leftPressed = 0;
			rightPressed = 0;
			upPressed = 0;
			downPressed = 0;

			firePressed = 0;
			keyDown = 0;

		}

		// Outside play the key is consumed every tick, so a held key acts once per press. In play
		// it stays set until keyReleased, so holding a direction keeps the paddle moving.
		if (gameState != 1) {
			pressedKey = 0;
		}

	}

	/**
	 * Runs on the UI thread and only stores the code and its game action for the next tick.
	 */
	public void keyPressed(int keyCode) {

		pressedKey = keyCode;
		pressedAction = getGameAction(keyCode);
	}

	/**
	 * Releasing any key clears the stored code, even if another key is still down.
	 */
	public void keyReleased(int keyCode) {

		pressedKey = 0;
		pressedAction = 0;

	}

	/**
	 * Switches screens. It resets the shared menu and input fields (menuIndex 1, paging direction
	 * right, page 1, no command), applies the target state's own defaults, and sets gameState
	 * last.
	 */
	private void setState(int state) {

		// lastState is the state at the start of this tick, so leaving play or the music question
		// restarts the title tune. For example, choosing music on in state 30 sets musicOn before
		// setState(10), so the tune starts.
		if ((lastState == 30 || lastState == 1) && musicOn) {
			soundPlayer.play("/title.mid", 127);
		}

		menuPressed = 0;
		firePressed = 0;
		needsRepaint = true;
		menuIndex = 1;
		flashFlag = 0;
		menuDirection = 2;
		frameCounter = 0;
		pendingCommand = 0;
		pageIndex = 1;

		// The main menu highlights its first item, 2, or resume at 1 when a game is paused.
		if (state == 2) {
			subState = 2;
			menuIndex = 2;
			if (gamePaused) {
				menuIndex = 1;
			}
		}

		if (state == 10) {
			introCounter = 0;
			startTimer = 0;
		}

		// The name being entered starts as eight 'A's; the page is the table editedLevel lies in.
		if (state == 12) {

			editCursorTimer = 32;
			editColumn = 0;
			// For example, editedLevel 16 shows the headings of table 5.
			pageIndex = editedLevel / 3;

			for (int q = 0; q < nameLength; ++q) {
				levelNames[editedLevel][q] = 'A';
			}
		}

		if (state == 4) {

			menuIndex = 3;

		}

		if (state == 13) {
			menuIndex = 1;
		}

		if (state == 30) {
			menuIndex = 1;
		}

		if (state == 8) {

			menuIndex = 3;
			// World choice starts on world 1 and difficulty choice on difficulty 2.
			selectedWorld = 1;

		}

		if (state == 18) {

			menuIndex = 3;
			selectedDifficulty = 2;

		}

		if (state == 11) {
			// Opens on the table whose index is world-1, or 0 when no world is set.
			pageIndex = world - 1;
			if (pageIndex < 0) {
				pageIndex = 0;
			}

			for (int i = 0; i < 27; ++i) {

				levelLabels[i] = "";
				for (int j = 0; j < nameLength; ++j) {
					levelLabels[i] = levelLabels[i] + levelNames[i][j];
				}
				// An all-space name, as in a fresh save, shows texts[88] instead.
				if (levelLabels[i].equals("        ")) {
					levelLabels[i] = texts[88];
				}
			}

		}

		gameState = state;

	}

	/* Game Logic */

	private void spawnBlock(int x, int y, byte kind, byte type) {

		// Shifts the grid position by (3, 7) and takes the next free slot after brickCount.
		// brickCount is raised before the first test, so slot 0 is never used, and a second spawn
		// in the same tick searches after the slot just filled. New bricks start in state 1 at
		// animation step 0, visible and not yet hit.
		x += 3;
		y += 7;

		do {
			brickCount++;
		} while (brickKind[brickCount] > -1 && brickCount < maxBricks);

		brickKind[brickCount] = kind;
		brickType[brickCount] = type;

		int ofs = 0;

		// World 3 bricks sit 13 pixels lower; readLevel has already raised them by 8 there.
		if (world == 3) {
			ofs = 13;
		}

		brickX[brickCount] = x;
		brickY[brickCount] = y + ofs;

		brickTargetX[brickCount] = x;
		brickTargetY[brickCount] = y + ofs;

		brickState[brickCount] = 1;
		brickAnimStep[brickCount] = 0;
		brickHits[brickCount] = 0;
		brickVisible[brickCount] = true;
		brickDirty[brickCount] = true;

		// Type 3 bricks are tracked in ghostCount; world 1's extra life and world 2's stage timer
		// both wait for it to reach 0.
		if (brickType[brickCount] == 3) {
			ghostCount++;
		}

	}

	/**
	 * Places tile (x, y) of the wall map at pixel (16x-8, 16y+12), so (1, 2) lands at (8, 44). It
	 * uses the next free slot after wallCount, found as in spawnBlock. Rows above 9 take a slot
	 * but free it again, so only rows 0..9 are kept, the last at y 156.
	 */
	private void spawnWall(int x, int y, byte t, byte i) {

		do {
			wallCount++;
		} while (wallType[wallCount] > -1 && wallCount < maxWalls);

		wallType[wallCount] = t;
		wallTileIdx[wallCount] = i;

		wallX[wallCount] = x * 16 - 8;
		wallY[wallCount] = y * 16 + 12;

		wallDirty[wallCount] = true;

		if (y > 9) {
			wallType[wallCount] = -1;
		}

	}

	/**
	 * Frees the slot; the other ball fields keep their old values.
	 */
	private void clearBall(int i) {
		ballType[i] = -1;
	}

	/**
	 * Finds the next free slot after ballCount, which updateGame zeroes each tick. x and y are
	 * pixels and are also stored ×10000 in ballPosX/Y; dx and dy use the same fixed-point units.
	 * state 0 sticks the ball to the paddle at offset 0, and 1 sets it moving.
	 */
	private void spawnBall(int x, int y, int type, int dx, int dy, int state) {

		do {
			ballCount++;
		} while (ballType[ballCount] > -1 && ballCount < maxBalls);

		ballStick[ballCount] = 0;
		ballType[ballCount] = type;
		ballX[ballCount] = x;
		ballY[ballCount] = y;
		ballPosX[ballCount] = x * 10000;
		ballPosY[ballCount] = y * 10000;
		ballDX[ballCount] = dx;
		ballDY[ballCount] = dy;
		ballState[ballCount] = state;

	}

	/**
	 * Shows text t centred at (x, y) in the next free slot. updateLevel moves it up one pixel per
	 * tick and frees it once its timer drops below 0, 17 ticks later.
	 */
	private void showMessage(int x, int y, String t) {
		do {
			messageCount++;
		} while (msgTimer[messageCount] > -1 && messageCount < maxMessages);
		msgTimer[messageCount] = 16;
		msgX[messageCount] = x;
		msgY[messageCount] = y;
		msgText[messageCount] = t;
		pickupFlag = true;
	}

	/**
	 * t is the first frame: 0 plays frames 0..3 and 4 plays frames 4..6, one per tick. Unlike the
	 * other searches, this one also treats a slot whose timer is 0 as free.
	 */
	private void spawnEffect(int x, int y, int t) {
		do {
			effectCount++;
		} while (effectTimer[effectCount] > 0 && effectCount < maxEffects);
		effectTimer[effectCount] = t;
		effectX[effectCount] = x;
		effectY[effectCount] = y;
		effectFrame[effectCount] = 0;
	}

	/**
	 * Releases pickup t at (x, y) with speed -4. updateEnemies adds 1 before each move, so the
	 * pickup rises 3, 2 and 1 pixels, pauses, then falls faster, up to 6 pixels per tick.
	 */
	private void spawnEnemy(int x, int y, int t) {
		do {
			enemyCount++;
		} while (enemyType[enemyCount] > -1 && enemyCount < maxEnemies);
		enemyX[enemyCount] = x;
		enemyY[enemyCount] = y;
		enemySpeed[enemyCount] = -4;
		enemyType[enemyCount] = t;
	}

	/**
	 * Frees brick, ball, wall and enemy slots by their marker only; other fields keep their old
	 * values until the slot is refilled. Effects and messages are left alone.
	 */
	private void clearAll() {
		for (int i = 0; i < maxBricks; ++i) {
			brickKind[i] = -1;
		}
		for (int i = 0; i < maxBalls; ++i) {
			ballType[i] = -1;
		}
		for (int i = 0; i < maxWalls; ++i) {
			wallType[i] = -1;
		}
		for (int i = 0; i < maxEnemies; ++i) {
			enemyType[i] = -1;
		}
	}

	/**
	 * Builds a level. World 1 reads the brick file of levelNumber. World 3 reads one of ten files
	 * chosen by level mod 10, so levels 3, 13 and 23 share sp3l3. Walls come from one of two maps
	 * chosen by parity.
	 */
	private void loadLevel(int world, int level) {

		clearAll();
		brickCount = 0;
		wallCount = 0;

		if (world == 1) {
			readLevel("lev" + levelNumber + ".lvl");
		}
		if (world == 2) {
			// World 2 gets a single brick placed far off screen. It is never hit but counts in
			// remainingBricks, so a world 2 level never ends by clearing bricks; it ends through
			// the stage timer instead.
			spawnBlock(-70, -70, (byte) 0, (byte) 0);
		}
		if (world == 3) {
			readLevel("sp3l" + level % 10 + ".lvl");
		}

		if (level % 2 == 0) {
			loadLevelData("hg128x160_2.lvl");
		} else {
			loadLevelData("hg128x160_1.lvl");
		}

		wallBricks = 0;
		redBricks = 0;
		greenBricks = 0;
		tileCount = 0;
		redDone = 0;
		greenDone = 0;
		// Counted once here as the targets of the two switch bonuses.
		for (int k = 0; k < maxBricks; ++k) {
			if (brickType[k] == 1 && brickKind[k] == 5) {
				redBricks++;
			}
			if (brickType[k] == 1 && brickKind[k] == 6) {
				greenBricks++;
			}
		}

		blueBricks = 0;
		stopTimer = 0;
		goldBricks = 0;
		bonusWait = 0;
		silverBricks = 0;
		clearTimer = 0;
		// The paddle restarts in the centre, 10 pixels above the bottom, with paddleTarget holding
		// the same position in fixed point.
		paddleX = centerX;
		paddleY = screenHeight - 10;
		paddleSpeed = 0;
		paddleTarget = paddleX * 10000;
		setAllDirty(false);
	}

	/*
	 * mode 0 starts the level after the short transition state 77,
	 * any other value starts it at once
	 */

	private void startLevel(final int mode, int newWorld,
			int newDifficulty, int levelID, int levelModifier) {

		if (mode == 0) {
			pendingWorld = newWorld;
			pendingDifficulty = newDifficulty;
			pendingLevel = levelID;
			pendingModifier = levelModifier;
			transitionTimer = 3;
			gameState = 77;
		} else {

			idle = false;

			// The intro gates start low and paint moves them up 15 pixels per frame. spearImage
			// must already be loaded.
			introY = screenHeight - spearImage.getHeight() + 50;

			levelNumber = levelID;
			gamePaused = false;
			newLevelFlag = true;

			editedLevel = 99;

			endTimer = 0;

			bonusType = 0;

			// Difficulty 1..3 sets the ball speed. Any other value, such as 99 when resuming from
			// pause, keeps the previous ballSpeed.
			if (newDifficulty == 1) {
				ballSpeed = 6000;
			}
			if (newDifficulty == 2) {
				ballSpeed = 8000;
			}
			if (newDifficulty == 3) {
				ballSpeed = 10000;
			}

			revealTimer = 0;
			ballLaunched = false;
			gameOver = false;
			overTimer = 0;
			levelClear = false;
			levelClearTimer = -1;
			pickupFlag = false;

			// These resets run in every mode, resume from pause included, so gate, pulse, stage
			// and ghost counts restart at 0.
			stageTimer = 0;
			stage = 0;
			ghostCount = 0;
			spiritCount = 0;
			hasKey = false;
			spawnFlag = false;

			rightDoorStep = 0;
			leftDoorStep = 0;
			topDoorStep = 0;

			rightDoorY = 83;
			leftDoorY = 83;

			rightDoorTimer = 0;
			leftDoorTimer = 0;
			pulseState = 0;

			stageEndTimer = 0;

			hudDirty = true;

			brickCount = 0;

			flashTimer = 0;
			bonusTimer = 0;
			frameCounter = 0;

			boolean loadFresh = true;

			// World 99 resumes the paused level as it stands. World 98 continues a saved game
			// whose bricks and enemies syncSave(1) has already restored, so only the walls are
			// rebuilt from the map.
			if (newWorld == 99) {
				loadFresh = false;
			}
			if (newWorld == 98) {
				world = savedWorld;
				difficulty = savedDifficulty;
				wallCount = 0;

				if (levelNumber % 2 == 0) {
					loadLevelData("hg128x160_2.lvl");
				} else {
					loadLevelData("hg128x160_1.lvl");
				}

				loadFresh = false;
				introTimer = 40;
				startDelay = 30;
			}

			if (loadFresh) {
				clearAll();
				magnetTimer = 0;
				rocketCount = 0;
				world = newWorld;
				difficulty = newDifficulty;
				levelNumber = levelID;

				introTimer = 40;

				startDelay = 30;

				paddleHalfWidth = 20;
				stickyTimer = 0;
				dropCounter = 0;

				if (world == 3) {
					// World 3 paddles shrink as the level rises: half width 16 for levels 1..9, 11
					// for 10..19 and 6 for 20..25.
					int i = levelNumber / 10 * 5;

					if (i > 20) {
						i = 20;
					}

					paddleHalfWidth = 20 - 4 - i;

				}

				// Level 1 starts a new run with score 0 and 3 lives; later levels keep both.
				if (levelNumber == 1) {
					score = 0;
					lives = 3;
					if (newWorld == 1) {
						lives = 3;
					}
				}
				loadLevel(newWorld, levelNumber);
			}

			// Marks the whole wall map for redrawing, loads the tileset for the level's parity,
			// and switches to play.
			setAllDirty(true);
			reloadTileset();
			hudDirty = true;
			gameState = 1;

		}

	}

	/**
	 * Changes the paddle half width by i and clamps it to 8..26. For example, the silver bonus
	 * adds 50, which ends at 26.
	 */
	private void adjustPaddle(int i) {
		paddleHalfWidth = paddleHalfWidth + i;

		if (paddleHalfWidth < 8) {
			paddleHalfWidth = 8;

		}
		if (paddleHalfWidth > 26) {
			paddleHalfWidth = 26;

		}
	}

	/**
	 * Runs the menu states. It clamps menuIndex, then acts on pendingCommand (taken from menuIndex
	 * by the fire key), menuPressed (back), or the left and right flags of paged screens.
	 * pendingCommand is cleared at the end, so each command runs once.
	 */
	private void updateMenu() {

		idle = true;

		if (infoTimer > 0) {
			infoTimer--;
			needsRepaint = true;
		}

		if (menuIndex < 1) {
			menuIndex = 1;
		}

		if (gameState == 2) {

			// While subState is 1, commands are dropped; the first key press switches it to 2.
			if (subState == 1) {
				pendingCommand = 0;
			}

			if (keyDown == 1 && subState == 1) {
				subState = 2;
			}

			if (menuIndex > 5) {
				menuIndex = 5;
			}

			if (!gamePaused && menuIndex < 2) {
				menuIndex = 2;
			}

			// Main menu commands: 1 resume (offered only while paused), 2 new game, 3 continue the
			// saved game, 4 options, 5 save and quit.
			if (pendingCommand == 1) {
				redrawFlag = true;
				if (gamePaused) {
					if (musicOn) {
						soundPlayer.play("/ingame.mid", 127);
					}
					// World and difficulty 99 tell startLevel to keep the paused level unchanged.
					// The start goes through the loading pause, state 77.
					startLevel(0, 99, 99, levelNumber, 0);
				}
			}

			if (pendingCommand == 2) {
				redrawFlag = true;
				setState(8);
			}

			if (pendingCommand == 3) {

				redrawFlag = true;

				// savedLevel is zeroed first, so a failed read counts as no saved game. A
				// successful read also restores bricks and enemies into the live arrays.
				savedLevel=0;
				syncSave(1);

				if (savedLevel > 0) {

					startLevel(0, 98, savedDifficulty, savedLevel, 0);

				} else {
					infoTimer = 10;
					needsRepaint = true;
				}

				
			}

			if (pendingCommand == 4) {
				redrawFlag = true;
				setState(5);
			}

			// Saving here also stores a running game, which continue can restore later.
			// stopRequested ends run's loop.
			if (pendingCommand == 5) {
				syncSave(2);
				stopRequested = true;
			}

		}

		if (gameState == 4) {
			pendingCommand = 0;

			// Help pages run from 1 to 12 and are turned with left and right.
			if (leftPressed == 1) {
				menuDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
			}

			if (rightPressed == 1) {
				menuDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;
			}

			if (pendingCommand == 1 && pageIndex > 1) {
				pageIndex--;
			}

			if (menuPressed == 1) {
				redrawFlag = true;
				setState(2);
			}

			if (pendingCommand == 2 && pageIndex < 12) {
				pageIndex++;
			}

		}

		if (gameState == 5) {

			if (menuIndex > 5) {
				menuIndex = 5;
			}

			// Options commands: 1 music on/off, 2 language, 3 highscores, 4 help (the help text
			// loads first), 5 the text page of state 9.
			if (pendingCommand == 1) {
				musicOn = !musicOn;
				pendingCommand = 0;

				if (!musicOn) {
					soundPlayer.play(null, 0);
				} else {
					soundPlayer.play("/title.mid", 127);
				}
			}
			if (pendingCommand == 2) {
				// Once the language question has been answered, languageIndex is -1 or 1, so
				// negating it switches between the two text files.
				languageIndex = -languageIndex;
				loadTexts(languageIndex);
				pendingCommand = 0;
			}

			if (pendingCommand == 3) {
				redrawFlag = true;
				setState(11);
			}

			if (pendingCommand == 4) {
				redrawFlag = true;
				loadHelp(languageIndex);
				setState(4);
			}

			if (pendingCommand == 5) {
				redrawFlag = true;
				setState(9);
			}

			// Leaving options writes the settings to the save.
			if (menuPressed == 1) {

				if (!musicOn) {
					redrawFlag = true;
				}

				syncSave(2);
				setState(2);
			}
		}

		if (gameState == 8) {

			needsRepaint = true;
			pendingCommand = 0;

			if (leftPressed == 1) {
				menuDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
			}

			if (rightPressed == 1) {
				menuDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;
			}

			// Worlds run from 1 to 3. Fire moves on to the difficulty choice, and back returns to
			// the main menu.
			if (pendingCommand == 1 && selectedWorld > 1) {
				selectedWorld--;
			}

			if (pendingCommand == 2 && selectedWorld < 3) {
				selectedWorld++;
			}

			if (firePressed == 1) {
				setState(18);
			}

			if (menuPressed == 1) {
				redrawFlag = true;
				setState(2);
			}

		}

		if (gameState == 18) {

			needsRepaint = true;
			pendingCommand = 0;

			if (leftPressed == 1) {
				menuDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
			}

			if (rightPressed == 1) {
				menuDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;
			}

			if (pendingCommand == 1 && selectedDifficulty > 1) {
				selectedDifficulty--;
			}

			if (pendingCommand == 2 && selectedDifficulty < 3) {
				selectedDifficulty++;
			}

			// Starts selectedWorld at level 1; startLevel then resets score and lives.
			if (firePressed == 1) {

				if (musicOn) {
					soundPlayer.play("/ingame.mid", 127);
				}

				startLevel(0, selectedWorld, selectedDifficulty, 1, 1);
			}

			if (menuPressed == 1) {
				redrawFlag = true;
				setState(8);
			}

		}

		if (gameState == 9) {
			menuIndex = 1;

			if (menuPressed == 1) {
				redrawFlag = true;
				setState(2);
			}

		}

		if (gameState == 10) {

			menuIndex = 0;

		}

		if (gameState == 11) {
			if (menuPressed == 1) {
				redrawFlag = true;
				setState(2);
			}

			pendingCommand = 0;

			if (leftPressed == 1) {
				menuDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
			}

			if (rightPressed == 1) {
				menuDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;
			}

			// Highscore pages run from 0 to 8, one per table.
			if (pendingCommand == 1 && pageIndex > 0) {
				pageIndex--;
			}

			if (pendingCommand == 2 && pageIndex < 8) {
				pageIndex++;
			}

		}

		if (gameState == 12) {
			// Back is ignored for the first 32 ticks of name entry.
			if (editCursorTimer > 0) {
				editCursorTimer--;
				menuPressed = 0;
			}

			if (leftPressed == 1) {
				if (editColumn > 0) {
					editColumn--;
					leftPressed = 0;
				}
			}

			if (rightPressed == 1) {
				if (editColumn < nameLength-1) {
					editColumn++;
					rightPressed = 0;
				}
			}

			// Up steps a letter from space to A and on up to Z. Down steps back, with A going to
			// space and space staying. Only space and A..Z can be entered.
			if (upPressed == 1) {

				upPressed = 0;
				if (levelNames[editedLevel][editColumn] == ' ') {
					levelNames[editedLevel][editColumn] = 'A';
				} else {
					if (levelNames[editedLevel][editColumn] < 'Z') {
						levelNames[editedLevel][editColumn]++;
					}
				}

			}

			if (downPressed == 1) {

				downPressed = 0;

				if (levelNames[editedLevel][editColumn] == ' ') {
					levelNames[editedLevel][editColumn] = ' ';
				} else {
					if (levelNames[editedLevel][editColumn] == 'A') {
						levelNames[editedLevel][editColumn] = ' ';
					} else {
						levelNames[editedLevel][editColumn]--;
					}

				}

			}

			// Confirming the name saves all scores and names, then returns to the main menu.
			if (menuPressed == 1) {
				redrawFlag = true;
				syncSave(2);
				setState(2);
				needsRepaint = true;

			}

		}

		if (gameState == 13) {

			if (menuIndex > 2) {

				menuIndex = 2;
			}

			// Answering sets languageIndex to -1 for the DE texts or 1 for the EN texts, then asks
			// about music.
			if (pendingCommand == 1) {
				languageIndex = -1;
				loadTexts(languageIndex);
				needsRepaint = true;
				setState(30);

			}

			if (pendingCommand == 2) {
				languageIndex = 1;
				loadTexts(languageIndex);
				needsRepaint = true;
				setState(30);

			}

		}

		if (gameState == 30) {

			if (menuIndex > 2) {
				menuIndex = 2;
			}

			// Answering sets musicOn and opens the logo screen; setState starts the title tune
			// when music is on.
			if (pendingCommand == 1) {
				musicOn = true;
				needsRepaint = true;
				setState(10);

			}

			if (pendingCommand == 2) {
				musicOn = false;
				needsRepaint = true;
				setState(10);
			}

		}

		pendingCommand = 0;

	}

	/**
	 * Flags every wall tile whose 16×16 square overlaps a box reaching w pixels left and right of
	 * x and h pixels above and below y, so paint redraws those tiles over the old sprite image.
	 * For example, markDirty(40, 60, 11, 11) flags tiles whose left edge lies between 14 and 50.
	 */
	private void markDirty(int x, int y, int w, int h) {
		for (int i = 0; i < maxWalls; ++i) {
			if (wallType[i] > -1) {
				if (x + w > wallX[i] && y + h > wallY[i]) {
					if (x - w < wallX[i] + 16 && y - h < wallY[i] + 16) {
						wallDirty[i] = true;
					}
				}
			}
		}
	}

	/**
	 * Spawns the break effect and marks tiles within 20 pixels before resetBrick clears the slot
	 * and its position. In play, resetBrick also adds 50 points.
	 */
	private void destroyBrick(int i) {
		spawnEffect(brickX[i], brickY[i], 0);
		markDirty(brickX[i], brickY[i], 20, 20);
		resetBrick(i);
	}

	/**
	 * frameCounter mod 4. hitBrick uses it to pick which of the four pickups a switch releases.
	 */
	private int animFrame() {
		return frameCounter % 4;
	}

	/**
	 * Setting brickHits to 3 makes the brick ignore balls for three ticks. Type 0 breaks. Type 1
	 * switches to its lit kind: 0..3 become 7..10 and updateBricks turns them back after those
	 * ticks; 4 becomes 11 and drops a pickup; 5 and 6 become 12 and 13 for good. Types 2 and 3
	 * break for 500 and 300 points.
	 */
	private void hitBrick(int i, int ball) {
		brickHits[i] = 3;
		brickDirty[i] = true;

		if (brickType[i] == 0) {

			if (brickKind[i] == 4) {

				// Key bricks give the key for a side gate; kind 10 starts the top gate pulse.
				hasKey = true;
				hudDirty = true;
				showMessage(centerX, 70, texts[57]);
				showMessage(centerX, 85, texts[58]);
			}

			if (brickKind[i] == 10) {
				spawnFlag = true;
				pulseState = 1;
				hudDirty = true;
			}

			destroyBrick(i);

		}

		// A lit kind (7..10, 12 or 13) matches again, so another hit keeps it lit.
		if (brickType[i] == 1) {
			if (brickKind[i] == 0 || brickKind[i] == 7) {
				brickKind[i] = 7;
			}
			if (brickKind[i] == 1 || brickKind[i] == 8) {
				brickKind[i] = 8;
			}
			if (brickKind[i] == 2 || brickKind[i] == 9) {
				brickKind[i] = 9;
			}
			if (brickKind[i] == 3 || brickKind[i] == 10) {
				brickKind[i] = 10;
			}
			// Kind 4 turns into 11 only once and drops a pickup whose type is frameCounter mod 4.
			// From then on balls pass kind 11 with no effect.
			if (brickKind[i] == 4) {
				brickKind[i] = 11;
				spawnEnemy(brickX[i], brickY[i], animFrame());
			}
			if (brickKind[i] == 5 || brickKind[i] == 12) {
				brickKind[i] = 12;
			}
			if (brickKind[i] == 6 || brickKind[i] == 13) {
				brickKind[i] = 13;
			}

		}

		// Type 2 bricks also remove the ball or rocket that struck them.
		if (brickType[i] == 2) {

			showMessage(brickX[i], brickY[i], "500");
			addScore(500);
			destroyBrick(i);
			clearBall(ball);
		}
		if (brickType[i] == 3) {
			showMessage(brickX[i], brickY[i], "300");
			addScore(300);
			destroyBrick(i);
			ghostCount--;

			// In world 1, breaking the last type 3 brick while neither side gate is active gives a
			// life, sticks the balls and starts bringing the bricks back.
			if (world == 1 && ghostCount == 0 && rightDoorStep == 0
					&& leftDoorStep == 0) {

				if (world == 1) {
					lives++;
					showMessage(centerX, 70, texts[89]);
					showMessage(centerX, 85, texts[90]);
					stickBalls();
				}
				showBricks(true);
			}

		}

		markDirty(brickX[i], brickY[i], 11, 11);

	}

	/**
	 * Moves every active ball or rocket in 3*speedFactor substeps per tick. Each substep checks
	 * walls, floor, paddle, bricks and the side gate zones before applying gravity and velocity. A
	 * stuck ball follows the paddle instead and starts moving when fire is pressed.
	 */
	private void updateBalls() {

		ballsLeft = 0;

		for (int j = 0; j < maxBalls; ++j) {
			if (ballType[j] == 1) {
				ballsLeft++;
			}
		}

		for (int i = 0; i < maxBalls; ++i) {

			if (ballType[i] > -1) {
				if (ballState[i] == 1) {

					for (int j = 0; j < 3 * speedFactor; ++j) {

						// Side walls sit at pixels 13 and 115 and the ceiling at 27. Crossing one
						// clamps the position, reverses that velocity component and spawns a spark
						// effect.
						if (ballPosX[i] < 130000) {
							ballPosX[i] = 130000;
							ballDX[i] = -ballDX[i];
							spawnEffect(ballX[i], ballY[i], 4);
						}

						if (ballPosX[i] > screenWidth * 10000 - 130000) {
							ballPosX[i] = screenWidth * 10000 - 130000;
							ballDX[i] = -ballDX[i];
							spawnEffect(ballX[i], ballY[i], 4);
						}

						if (ballPosY[i] < 270000) {
							ballPosY[i] = 270000;
							ballDY[i] = -ballDY[i];
							spawnEffect(ballX[i], ballY[i], 4);
						}

						// Rockets end just below the ceiling clamp, at y 28.
						if (ballType[i] == 2 && ballPosY[i] < 280000) {
							clearBall(i);
							spawnEffect(ballX[i], ballY[i], 0);
						}

						// A ball below y 163 is removed. If it was the only normal ball counted
						// this tick, a life is lost and a new ball comes through startDelay; with
						// no lives left, the game ends instead.
						if (ballType[i] > 0 && ballPosY[i] > screenHeight * 10000 + 30000) {
							clearBall(i);
							if (ballsLeft == 1) {

								if (lives > 0) {
									startDelay = 30;
									lives--;
									hudDirty = true;
								} else {
									gameOver = true;
									overTimer = 30;
									if (musicOn) {
										soundPlayer.play("/gameover.mid", 1);
									}
								}

							}
						}

						// tx is the paddle centre minus the ball position. A ball 10 pixels right
						// of centre gives tx -100000, so ballDX is 4000 and ballDY is -30000 +
						// 4000 = -26000. Hits further off centre leave more sideways and climb
						// more slowly.
						int tx = paddleX * 10000 - ballPosX[i];

						if (ballType[i] == 1 && tx > -paddleHalfWidth * 10000
								&& tx < paddleHalfWidth * 10000
								&& ballPosY[i] > paddleY * 10000) {

							ballDX[i] = -tx / (25 * speedFactor);

							int kl = 0;

							if (ballDX[i] < 0) {
								kl = -ballDX[i];
							} else {
								kl = ballDX[i];
							}

							ballDY[i] = -launchSpeed + kl;
							ballPosX[i] = ballPosX[i] + ballDX[i];

							ballPosY[i] = paddleY * 10000;

							ballX[i] = ballPosX[i] / 10000;
							ballY[i] = ballPosY[i] / 10000;

							spawnEffect(ballX[i], ballY[i], 4);

							// With the sticky pickup active, the ball stays at its contact offset
							// from paddleTarget until fire or the end of the timer releases it.
							if (stickyTimer > 0) {
								ballState[i] = 0;
								ballY[i] = paddleY;
								ballStick[i] = ballPosX[i] - paddleTarget;
							}

						}

						/* Block/Ball Kollsion */

						for (int q = 0; q < maxBricks; ++q) {

							// Only occupied, visible bricks not hit in the last 3 ticks are
							// tested. r is the sum of a brick size (10; 15 for switches; 14 for
							// types 2 and 3) and a ball size (8; 14 for rockets).
							if (brickKind[q] > -1 && brickHits[q] == 0
									&& brickVisible[q]) {

								int r = 10;

								if (brickType[q] == 1) {
									r = 15;
								}

								if (brickType[q] == 2 || brickType[q] == 3) {
									r = 14;
								}

								int ballSize = 8;
								if (ballType[i] == 2) {
									ballSize = ballSize + 6;
								}
								r += ballSize;

								int dx = 0;
								int dy = 0;

								if (brickY[q] > 1) {
									dx = frameCounter % 2;
									dy = frameCounter % 2;
								}

								int cx = brickX[q] + 1 - ballX[i] + dx;
								int cy = brickY[q] + 1 - ballY[i] + dy;

								int brickReaction = 1;

								// Reaction 0 (magnet on, type 0 brick) hits without a bounce.
								// Reaction -1 (a lit kind 11 switch) neither bounces nor hits.
								if (brickType[q] == 0 && magnetTimer > 0) {
									brickReaction = 0;
								}
								
								if(brickType[q]==1) {
									if(brickKind[q]==11) {
										brickReaction=-1;
									}
								}

								// A bounding-square test comes first. A hit then needs cx²+cy² <
								// r²/4, that is, a centre distance below r/2. For example, a type
								// 0 brick and a normal ball give r 18, so the centres must be
								// within 9 pixels.
								if (cx <= r && cx >= -r && cy <= r
										&& cy >= -r) {

									if (cx * cx + cy * cy < r * r / 4) {

										if (ballType[i] == 1) {
											if (brickReaction == 1) {
												// The new velocity points from the brick to the
												// ball, 2000 units per pixel of offset. For example,
												// a brick 5 pixels to the right gives ballDX -10000.
												ballDX[i] = -(cx * 10000)
														/ (5 * speedFactor);
												ballDY[i] = -(cy * 10000)
														/ (5 * speedFactor);
												ballPosX[i] = ballPosX[i]
														+ ballDX[i];
												ballPosY[i] = ballPosY[i]
														+ ballDY[i];

												ballX[i] = ballPosX[i] / 10000;
												ballY[i] = ballPosY[i] / 10000;
											}
										}

										if (ballType[i] == 2) {
											clearBall(i);
										}
										if(brickReaction==1 || brickReaction==0) {
										// -1 is hit without any reaction
										spawnEffect(ballX[i], ballY[i], 4);
										hitBrick(q, i);
										
										}

									}

								}

							}

						}

						/* wall brick */

						if (topDoorStep == 0 ) {
							// These checks run only while the top gate is closed. A ball within 18
							// pixels of a side gate (x above 110 or below 18, y within 18 of the
							// gate) opens that gate if the key is held, using the key up. Without
							// the key the ball only sets step 1, which resets once the ball
							// leaves.
							if (ballX[i] > screenWidth - 18 && ballY[i] > rightDoorY - 18
									&& ballY[i] < rightDoorY + 18 ) {
								if (hasKey) {
									rightDoorTimer = 1;
									hasKey = false;
								} else {
									if (rightDoorTimer == 0) {
										rightDoorStep = 1;
									}
								}
							} else {
								if (rightDoorTimer == 0) {
									rightDoorStep = 0;
								}
							}
						}

						if (topDoorStep == 0) {
							if (ballX[i] < 18 && ballY[i] > leftDoorY - 18 && ballY[i] < leftDoorY + 18) {

								if (hasKey) {
									leftDoorTimer = 1;
									hasKey = false;
								} else {
									if (leftDoorTimer == 0) {
										leftDoorStep = 1;
									}
								}

							} else {

								if (leftDoorTimer == 0) {
									leftDoorStep = 0;
								}
							}

						}

						// Gravity applies to normal balls only. For example, ballSpeed 8000 adds
						// 192 to ballDY per substep.
						if (ballType[i] == 1) {
							ballDY[i] = ballDY[i] + 240 * ballSpeed / 10000;
						}

						// The move is scaled by ballSpeed/10000. For example, ballDY -26000 at
						// ballSpeed 8000 moves 20800, about 2 pixels per substep.
						ballPosX[i] = ballPosX[i] + ballDX[i] * ballSpeed
								/ 10000;
						ballPosY[i] = ballPosY[i] + ballDY[i] * ballSpeed
								/ 10000;

					}

				}

				// A stuck ball rides on the paddle line at paddleTarget + ballStick.
				if (ballState[i] == 0) {
					ballPosX[i] = paddleTarget + ballStick[i];
					ballPosY[i] = paddleY * 10000;

					if (firePressed== 1) {

						ballState[i] = 1;
					}

				}

				// The pixel position is refreshed and the surrounding tiles are marked every tick,
				// whether or not the ball moved.
				ballX[i] = ballPosX[i] / 10000;
				ballY[i] = ballPosY[i] / 10000;
				markDirty(ballX[i] - 2, ballY[i] - 2, 19, 19);
			}

		}
	}

	/**
	 * false hides every brick at once and redraws the walls. true starts the 20-tick reveal
	 * countdown, after which updateGame shows the bricks again.
	 */
	private void showBricks(boolean t) {
		if (!t) {
			for (int i = 0; i < maxBricks; ++i) {
				if (brickType[i] > -1) {
					brickVisible[i] = t;
				}
			}
			for (int i = 0; i < maxWalls; ++i) {
				if (wallTileIdx[i] > -1) {
					wallDirty[i] = true;
				}
			}
		} else {
			revealTimer = 20;
		}
		setAllDirty(true);
	}

	/**
	 * Animates a type 3 brick. In state 1 it advances one appear frame every third tick and
	 * becomes active at step 4. Once active it cycles kinds 0, 1, 2, 1 every three ticks and eases
	 * 1/11 of the way to a target in x 20..107, y 20..87, chosen anew every 10+4i ticks. For
	 * example, moving from x 100 towards 45 it shifts 5 pixels.
	 */
	private void updateGhost(int i) {

		if (brickState[i] == 1 && frameCounter % 3 == 0) {
			brickAnimStep[i]++;

			if (brickAnimStep[i] == 4) {
				brickState[i] = 2;
			}

			brickTargetX[i] = brickX[i];
			brickTargetY[i] = brickY[i];

		}

		if (brickState[i] == 2) {
			brickAnimStep[i] = 5;
			int animFrameNum = (frameCounter / 3 + i) % 4;
			if (animFrameNum == 0) {
				brickKind[i] = 0;
			}
			if (animFrameNum == 1) {
				brickKind[i] = 1;
			}
			if (animFrameNum == 2) {
				brickKind[i] = 2;
			}
			if (animFrameNum == 3) {
				brickKind[i] = 1;
			}

			if ((frameCounter + 13 * i) % (10 + 4 * i) == 0) {
				brickTargetX[i] = 20 + (frameCounter + 11 * i) % 88;
				brickTargetY[i] = 20 + (frameCounter + 35 * i) % 68;
			} else {
				brickX[i] = brickX[i] - (brickX[i] - brickTargetX[i]) / 11;
				brickY[i] = brickY[i] - (brickY[i] - brickTargetY[i]) / 11;
			}

		}

		markDirty(brickX[i], brickY[i], 15, 15);

	}

	/**
	 * Animates a type 2 brick and counts it in spiritCount. It appears the way updateGhost does.
	 * Once active it raises dropCounter every fifth tick, eases a quarter of the way to its target
	 * and picks a new target every 20 ticks.
	 */
	private void updateSpirit(int i) {
		spiritCount = spiritCount + 1;

		if (brickState[i] == 1 && frameCounter % 3 == 0) {
			brickAnimStep[i]++;

			if (brickAnimStep[i] == 4) {
				brickState[i] = 2;
			}

			brickTargetX[i] = brickX[i];
			brickTargetY[i] = brickY[i];

		}

		if (brickState[i] == 2) {
			brickAnimStep[i] = 5;

			if (frameCounter % 5 == 0) {
				dropCounter++;
			}

			brickAnimStep[i] = 5;

			int animFrameNum = frameCounter / 4 % 2;

			// Kind 0/1 when the target is more than 5 pixels to the right, 4/5 when it is more
			// than 5 to the left, otherwise 2/3. The odd kind shows on alternate four-tick spans.
			brickKind[i] = 2;

			if (brickX[i] < brickTargetX[i] - 5) {
				brickKind[i] = 0;
			}

			if (brickX[i] > brickTargetX[i] + 5) {
				brickKind[i] = 4;
			}

			brickKind[i] += animFrameNum;

			if ((frameCounter + 13 * i) % 20 == 0) {
				brickTargetX[i] = 20 + (frameCounter + 11 * i) % 88;
				brickTargetY[i] = 20 + (frameCounter + 35 * i) % 68;
			} else {
				brickX[i] = brickX[i] - (brickX[i] - brickTargetX[i]) / 4;
				brickY[i] = brickY[i] - (brickY[i] - brickTargetY[i]) / 4;
			}

		}

		markDirty(brickX[i], brickY[i], 15, 15);
	}

	/**
	 * Recounts the breakable type 0 bricks and the lit gold and silver switches, steps types 2 and
	 * 3, and counts down hit flashes. When no breakable brick is left, the level is clear.
	 */
	private void updateBricks() {

		remainingBricks = 0;
		blueBricks = 0;
		goldBricks = 0;
		silverBricks = 0;

		for (int a = 0; a < maxBricks; ++a) {

			if (brickKind[a] > -1) {
				// Key bricks (kind 4), pulse bricks (kind 10) and all switches are not required to
				// clear a level.
				if (brickType[a] == 0 && brickKind[a] < 10 && brickKind[a] != 4) {
					remainingBricks++;
				}

				brickDirty[a] = true;

				if (brickType[a] == 2) {
					updateSpirit(a);
				}

				if (brickType[a] == 3) {
					updateGhost(a);
				}

				// Three ticks after a hit, a flashed kind 7..10 returns to 0..3; kinds 11..13
				// stay.
				if (brickHits[a] > 0) {
					brickHits[a]--;
					if (brickHits[a] == 0) {
						if (brickKind[a] == 0 || brickKind[a] == 7) {
							brickKind[a] = 0;
						}
						if (brickKind[a] == 1 || brickKind[a] == 8) {
							brickKind[a] = 1;
						}
						if (brickKind[a] == 2 || brickKind[a] == 9) {
							brickKind[a] = 2;
						}
						if (brickKind[a] == 3 || brickKind[a] == 10) {
							brickKind[a] = 3;
						}
						markDirty(brickX[a], brickY[a], 11, 11);
						brickDirty[a] = true;
					}
				}

				if (brickType[a] == 1) {
					if (brickKind[a] == 12) {
						goldBricks++;
					}
					if (brickKind[a] == 13) {
						silverBricks++;
					}

				}

			}

		}

		if (remainingBricks == 0) {
			
			levelClear = true;
			levelClearTimer = 40;
		}

		// When every kind 5 switch is lit (as many gold as red), a 20-tick wait starts the magnet
		// bonus. Kind 6 switches and the paddle bonus work the same way. Each bonus fires once per
		// level and only outside an end sequence.
		if (endTimer == 0) {
			if (redDone == 0 && goldBricks > 0 && goldBricks == redBricks
					&& bonusWait == 0) {
				bonusWait = 20;
				redDone = 1;
			}

			if (greenDone == 0 && silverBricks > 0
					&& silverBricks == greenBricks && clearTimer == 0) {
				clearTimer = 20;
				greenDone = 1;
			}

		}

	}

	private void onResume() {

	}

	/**
	 * Moves each falling pickup and frees it below y 165. A pickup is applied when it lies within
	 * half width plus 5 of the paddle centre and its bottom passes the paddle line. Type 0 makes
	 * the paddle sticky for 300 ticks, 1 adds fifteen rockets, 2 narrows the paddle 5 pixels on
	 * each side, and 3 adds a ball when fewer than two are in play.
	 */
	private void updateEnemies() {
		for (int i = 0; i < maxEnemies; ++i) {

			if (enemyType[i] > -1) {

				enemySpeed[i] = enemySpeed[i] + 1;

				if (enemySpeed[i] > 6) {
					enemySpeed[i] = 6;

				}

				enemyY[i] = enemyY[i] + enemySpeed[i];
				if (enemyY[i] > screenHeight + 5) {
					enemyType[i] = -1;
				}

				markDirty(enemyX[i] - 5, enemyY[i] - 5, 15, 15);

				if (enemyX[i] - 5 < paddleX + paddleHalfWidth
						&& enemyX[i] + 5 > paddleX - paddleHalfWidth
						&& enemyY[i] + 5 > paddleY) {

					if (enemyType[i] == 0) {
						stickyTimer = 300;
						statusText = texts[95];
						flashTimer = 15;
					}

					if (enemyType[i] == 1) {
						rocketCount = rocketCount + 15;
						statusText = texts[96];
						flashTimer = 15;
					}

					if (enemyType[i] == 2) {
						adjustPaddle(-5);
						statusText = texts[97];
						flashTimer = 15;
					}

					if (enemyType[i] == 3) {

						if (ballsLeft < 2) {
							spawnBall(paddleX, paddleY, 1, 0, -launchSpeed, 1);
						}

						statusText = texts[98];
						flashTimer = 15;
					}

					enemyType[i] = -1;

				}

			}

		}

	}

	private void addScore(int i) {
		hudDirty = true;
		score += i;

	}

	private void updateTimer() {

		stageTimer++;
		
		// World 2 only, and only while no type 3 bricks are left. Every 30 ticks the next side
		// sequence starts, alternating sides; after five stages the world ends, the paddle
		// shrinks by 3 and the next level opens once the 70-tick end sequence is over.
		if (stageTimer == 30 && ghostCount==0) {
			
			// Stage 0 opens the right side, stage 1 the left, and so on, alternating.
			if(stage%2==1) {
				leftDoorTimer=1;
			} else {
				rightDoorTimer=1;
			}
			
			stage++;
		}

		// stageTimer resets one tick after it reaches 30. If type 3 bricks remain at 30, no side
		// opens, and counting goes on until they are gone, then restarts from 0. The end comes on
		// the reset after the fifth opening.
		if (stageTimer > 30 && ghostCount==0) {
			stageTimer=0;
		
			if(stage==5) {
				endTimer = 1;
				stageEndTimer = 70;
				adjustPaddle(-3);
			}
		}

	}

	/**
	 * Sticks every normal ball back onto the paddle at offset 0.
	 */
	private void stickBalls() {

		for (int i = 0; i < maxBalls; ++i) {

			if (ballType[i] == 1) {
				ballState[i] = 0;
				ballStick[i] = 0;
			}
		}
	}

	/**
	 * Speed is in ×10000 units per tick. A held key adds 40000 and friction then removes 20000, so
	 * it gains 20000 per tick up to the 120000 cap (12 pixels) after six ticks. After release it
	 * drops 20000 per tick back to 0.
	 */
	private void updatePaddle() {

		if (leftPressed == 1) {
			paddleSpeed -= 40000;
		}

		if (rightPressed == 1) {
			paddleSpeed += 40000;
		}

		if (paddleSpeed > 0) {
			paddleSpeed -= 20000;
		}

		if (paddleSpeed < 0) {
			paddleSpeed += 20000;
		}

		if (paddleSpeed < -120000) {
			paddleSpeed = -120000;
		}

		if (paddleSpeed > 120000) {
			paddleSpeed = 120000;
		}

		// The centre is clamped to 13..115 pixels, and reaching an end stops the paddle.
		if (paddleTarget < 130000) {
			paddleTarget = 130000;
			paddleSpeed = 0;
		}

		if (paddleTarget > screenWidth * 10000 - 130000) {
			paddleTarget = screenWidth * 10000 - 130000;
			paddleSpeed = 0;
		}

		paddleTarget = paddleTarget + paddleSpeed;
		paddleX = paddleTarget / 10000;

		// The marked box is twice the paddle width, so tiles at the old position are redrawn too.
		markDirty(paddleX, paddleY, paddleHalfWidth*2, 10);

	}

	/**
	 * Advances one play tick. It runs the timers, world 2 stages, gate and pulse sequences and the
	 * start ball. Then, unless a freeze timer runs, it updates paddle, balls, bricks and pickups.
	 * Rockets, the end of a spirit phase, and the bonus and end sequences come last. The order
	 * matters: updateBricks recounts spiritCount before the rocket and spirit-phase checks read
	 * it.
	 */
	private void updateGame() {

		spiritCount = 0;

		// When the sticky time ends, every stuck normal ball is released.
		if (stickyTimer > 0) {

			stickyTimer--;
			if (stickyTimer == 0) {

				for (int i = 0; i < maxBalls; ++i) {
					if (ballType[i] == 1) {
						if (ballState[i] == 0) {
							ballState[i] = 1;
						}
					}
				}
			}
		}

		if (magnetTimer > 0) {
			magnetTimer--;
		}

		if (world == 2 && endTimer == 0) {
			updateTimer();
		}

		// When the reveal countdown ends, bricks show again and all tiles are redrawn.
		if (revealTimer > 0) {
			revealTimer--;
			if (revealTimer == 0) {

				for (int i = 0; i < maxBricks; ++i) {
					if (brickType[i] > -1) {
						brickVisible[i] = true;
					}
				}

				for (int i = 0; i < maxWalls; ++i) {
					if (wallTileIdx[i] > -1) {
						wallDirty[i] = true;
					}
				}
			}
		}

		if ((frameCounter % 3) == 0 && endTimer == 0) {

			// Side sequence: rightDoorStep counts up to 4 every third tick, then the bricks hide and
			// the balls stick. Four type 3 bricks spawn, at steps 2, 10, 20 and 30, and the count
			// is wound down after step 40.
			if (rightDoorTimer == 1 && pulseState == 0) {
				if (rightDoorStep < 4) {
					rightDoorStep++;
				} else {
					rightDoorTimer = 2;
					showBricks(false);
					stickBalls();
					spawnBlock(screenWidth - 14, rightDoorY - 7, (byte) 0, (byte) 3);
				}
			}

			if (rightDoorTimer > 1 && rightDoorTimer < 40) {
				rightDoorTimer++;

				if (rightDoorTimer == 10) {
					spawnBlock(screenWidth - 14, rightDoorY - 7, (byte) 0, (byte) 3);
				}
				if (rightDoorTimer == 20) {
					spawnBlock(screenWidth - 14, rightDoorY - 7, (byte) 0, (byte) 3);
				}
				if (rightDoorTimer == 30) {
					spawnBlock(screenWidth - 14, rightDoorY - 7, (byte) 0, (byte) 3);
				}

			}

			if (rightDoorTimer == 40) {
				if (rightDoorStep > 0) {
					rightDoorStep--;
				} else {
					rightDoorTimer = 0;
					setAllDirty(true);

				}
			}

		}

		if ((frameCounter % 3) == 0 && endTimer == 0) {

			// The same sequence for the left gate, spawning at x 8. Unlike the right gate, it does
			// not wait for the pulse to finish.
			if (leftDoorTimer == 1) {
				if (leftDoorStep < 4) {
					leftDoorStep++;
				} else {
					leftDoorTimer = 2;
					showBricks(false);
					stickBalls();
					spawnBlock(8, leftDoorY - 7, (byte) 0, (byte) 3);
				}
			}

			if (leftDoorTimer > 1 && leftDoorTimer < 40) {
				leftDoorTimer++;

				if (leftDoorTimer == 10) {
					spawnBlock(8, leftDoorY - 7, (byte) 0, (byte) 3);
				}
				if (leftDoorTimer == 20) {
					spawnBlock(8, leftDoorY - 7, (byte) 0, (byte) 3);
				}
				if (leftDoorTimer == 30) {
					spawnBlock(8, leftDoorY - 7, (byte) 0, (byte) 3);
				}

			}

			if (leftDoorTimer == 40) {
				if (leftDoorStep > 0) {
					leftDoorStep--;
				} else {
					leftDoorTimer = 0;
					setAllDirty(true);
				}
			}

		}

		if ((frameCounter % 3) == 0 && endTimer == 0) {

			// Pulse: all balls are removed and topDoorStep grows to 4. pulseState then runs from
			// 2 to 15, spawning a type 2 brick at 4, 6, ..., 14, six in total.
			if (pulseState == 1) {
				dropCounter = 0;
				rocketCount = 50;
				if (topDoorStep < 4) {
					topDoorStep++;
				} else {
					pulseState = 2;
				}
				showBricks(false);
				stickBalls();

				markDirty(centerX, 20, 20, 20);

				// The pulse removes every ball; a new one comes when the spirit phase ends below.
				for (int i = 0; i < maxBalls; ++i) {
					ballType[i] = -1;
				}

			}

			if (pulseState > 1 && pulseState < 15) {
				pulseState++;

				if (pulseState % 2 == 0) {
					spawnBlock(centerX - 4, 23, (byte) 0, (byte) 2);
				}
			}

			if (pulseState == 15) {
				if (topDoorStep > 0) {
					topDoorStep--;
				} else {
					pulseState = 0;
					dropCounter = 0;
				}
				setAllDirty(true);
			}

		}

		// Counts down from 30 to -5. At 15 a ball appears stuck on the paddle, so a new level or a
		// lost life waits 15 ticks for it.
		if (startDelay > -5) {
			startDelay--;

			if (startDelay == 15) {
				spawnBall(paddleX, paddleY, 1, 0, -launchSpeed, 0);
			}

		}

		// Zeroed so this tick's ball and enemy searches start after slot 0.
		ballCount = 0;
		enemyCount = 0;

		// Paddle, balls, bricks and pickups all stand still while any bonus wait, reveal or end
		// sequence runs.
		if (stopTimer == 0 && bonusWait == 0 && clearTimer == 0
				&& revealTimer == 0 && endTimer == 0) {

			updatePaddle();
			updateBalls();
			updateBricks();
			updateEnemies();

		}

		// Fire shoots a rocket at most once per 15 ticks. A rocket uses up one of the count only
		// while no type 2 brick is alive, as updateBricks counted this tick.
		if (rocketCount > 0) {
			if (bonusTimer > 0) {
				bonusTimer--;
			}

			if (firePressed == 1 && bonusTimer == 0) {

				spawnBall(paddleX, paddleY, 2, 0, -10000, 1);

				if (spiritCount == 0) {
					rocketCount--;
				}

				bonusTimer = 15;
				hudDirty = true;
			}
		}

		// Runs once no type 2 brick is left and the top gate is closed, provided dropCounter is
		// above 0. The bricks return, the rockets are taken away, and a new stuck ball is spawned.
		if (dropCounter > 0 && spiritCount <= 0 && topDoorStep == 0) {
			showMessage(centerX, 70, texts[93]);
			showMessage(centerX, 85, texts[94]);
			showBricks(true);
			stickBalls();
			dropCounter = 0;
			rocketCount = 0;
			spawnBall(paddleX, paddleY, 1, 0, -launchSpeed, 0);
		}

		// The gold bonus: after its wait, the end sequence starts with banner 2 and 300 ticks of
		// magnet.
		if (bonusWait > 0) {
			bonusWait--;
			if (bonusWait == 0) {
				endTimer = 1;
				bonusType = 2;
				magnetTimer = 300;

			}
		}

		// The silver bonus widens the paddle to the maximum half width of 26.
		if (clearTimer > 0) {
			clearTimer--;
			if (clearTimer == 0) {
				endTimer = 1;
				bonusType = 3;
				adjustPaddle(50);
			}
		}

		// The end sequence lasts until endTimer reaches 70, forcing full redraws and keeping idle
		// false.
		if (endTimer > 0) {

			endTimer++;
			setAllDirty(true);
			hudDirty = true;
			idle = false;

			if (endTimer == 70) {
				endTimer = 0;
				bonusType = 0;

			}

		}

		// A status text, which a pickup starts by setting flashTimer to 15, redraws the HUD when
		// it begins and again when it ends.
		if (flashTimer == 15) {
			hudDirty = true;
		}

		if (flashTimer > 0) {
			flashTimer--;
			if (flashTimer == 0) {
				hudDirty = true;
			}
		}

	}

	/**
	 * Runs one play tick: the intro countdown, then game updates while neither game over nor level
	 * clear holds, then the after-game and level-clear timers and the message and effect
	 * animations. It also decides idle for the frame.
	 */
	private void updateLevel() {

		brickCount = 0;
		messageCount = 0;
		effectCount = 0;
		enemyCount = 0;
		spareCounter = 0;

		// Any intro, message, effect or end sequence clears idle again below, and the soft-key
		// menu opens only on an idle frame.
		idle = true;

		// The intro lasts 40 ticks with full redraws. paint shows the rising gates while the timer
		// is above 20 and the ready image below that.
		if (introTimer > 0) {

			idle = false;

			setAllDirty(true);
			introTimer--;

			if (introTimer == 0) {
				setAllDirty(true);
			}

		}

		if (introTimer == 0) {
			
			if (!gameOver && !levelClear) {
				updateGame();

				// World 2's fifth stage sets this timer. After 70 ticks the next level opens, or
				// finishLevel runs after level 25.
				if(stageEndTimer>0) {
					stageEndTimer--;
					flashX=-40;
					flashY=-40;
					
					idle=false;
					
					if(stageEndTimer==0) {
						if(levelNumber<25) {
							startLevel(0,world,difficulty,levelNumber+1,0);
						} else {
							finishLevel();
						}
						
					}
					
					
				}

				// Direction and fire flags are cleared after each play update, so a press serves
				// one tick only. handleInput sets them again while the key stays held.
				leftPressed = 0;
				rightPressed = 0;
				downPressed = 0;
				upPressed = 0;
				firePressed = 0;

			}

			// After game over, overTimer runs from 30 down to -5. Pressing fire once it is at or
			// below 0 ends the run through finishLevel.
			if (gameOver) {

				if (overTimer > -5) {
					overTimer--;
				}

				if (firePressed == 1) {
					if (overTimer <= 0) {
						finishLevel();
					}
				}

			}

			// After 40 ticks the next level opens through the transition state, or the game ends
			// after level 25.
			if (levelClear) {
				if (levelClearTimer > 0) {
					levelClearTimer--;
				}
				if (levelClearTimer == 0) {
					if (levelNumber < 25) {
						startLevel(0, world, difficulty, levelNumber + 1, 1);
					} else {
						finishLevel();
					}
				}

			}

			pickupFlag = false;

			// Active messages rise one pixel and lose one tick. Freed slots are reset so
			// showMessage can reuse them.
			for (int i = 0; i < maxMessages; i++) {
				if (msgTimer[i] > -1) {
					pickupFlag = true;

					msgTimer[i] = msgTimer[i] - 1;
					msgY[i] = msgY[i] - 1;
					idle = false;

					markDirty(msgX[i], msgY[i], 100, 20);

				} else {
					resetMessage(i);
				}
			}

			// An effect started at 0 steps through 0..3, and one started at 4 steps through 4..6,
			// before freeing its slot. For example, 4 goes to 5, then 6, then -1.
			for (int l = 0; l < maxEffects; ++l) {

				if (effectTimer[l] > -1) {
					
					idle=false;

					if (effectTimer[l] >= 0 && effectTimer[l] < 4) {
						if (effectTimer[l] < 3) {
							effectTimer[l]++;
						} else {
							effectTimer[l] = -1;

						}

					}

					if (effectTimer[l] > 3 && effectTimer[l] < 7) {
						if (effectTimer[l] < 6) {
							effectTimer[l]++;
						} else {
							effectTimer[l] = -1;

						}

					}

					markDirty(effectX[l], effectY[l], 10, 10);

				}

			}

		}

		if (keyHeld) {
			firePressed = 0;
		}

	}

	private void clearFlags() {

		eventFlag = false;
		triggerFlag = false;
		actionFlag = false;
		signalFlag = false;
		stateFlag = false;
		markerFlag = false;
		keyHeld = false;
		redrawFlag = false;
		newLevelFlag = false;
		paused2Flag();

	}

	private static boolean noticeFlag;

	private void paused2Flag() {
		noticeFlag = false;
	}
	
	/**
	 * Opens the level stored by startLevel once the three-tick countdown reaches 0.
	 */
	private void countdownTransition() {

		transitionTimer--;
		if (transitionTimer == 0) {
			startLevel(1, pendingWorld, pendingDifficulty, pendingLevel,pendingModifier);
		}

	}
	
	/**
	 * One frame of logic. It saves lastState, reads input, clears the one-tick flags and advances
	 * frameCounter. Then it runs play (state 1), the menus (states below 77) or the loading pause
	 * (77); any other state runs no logic.
	 */
	private void tick() {

		lastState = gameState;

		handleInput();

		clearFlags();

		frameCounter++;

		if (gameState == 1) {

			updateLevel();

		}

		else if (gameState < 77) {

			updateMenu();

		}
		
		else if (gameState==77) {

			countdownTransition();

		}
		
	}
	
	/**
	 * Paints one frame. In play it does not clear the screen: it redraws the dirty wall tiles,
	 * then every sprite, the HUD and the overlays. Menu screens are drawn only while needsRepaint
	 * is set, and it is cleared afterwards.
	 */
	public void paint(Graphics g) {

		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);

		// The logo stays for 30 painted frames, counted here rather than in tick, and then the
		// main menu opens.
		if (gameState == 10) {

			if (startTimer == 0) {

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(gamgoImage, centerX - gamgoImage.getWidth() / 2,
						(screenHeight - gamgoImage.getHeight()) / 2,
						0);

				if (introCounter < 30) {
					introCounter++;
				} else {

					if (musicOn) {
						musicDelay = 0;
					}

					setState(2);

				}

			}

		}

		if (gameState == 1) {

			// Each dirty tile is drawn by clipping to its 16×16 cell and offsetting the tileset so
			// that column wallType and row wallTileIdx show. For example, 2 and 1 show the sheet
			// area that starts at (32, 16).
			for (int i = 0; i < maxWalls; ++i) {
				if (wallType[i] > -1) {
					if (wallDirty[i]) {
						g.setClip(wallX[i], wallY[i], 16, 16);
						if (levelNumber % 2 == 1) {
							g.drawImage(tilesetImage1, wallX[i] - 16
									* wallType[i], wallY[i] - 16
									* wallTileIdx[i], 0);
						} else {
							g.drawImage(tilesetImage2, wallX[i] - 16
									* wallType[i], wallY[i] - 16
									* wallTileIdx[i], 0);
						}
						wallDirty[i] = false;
					}

				}

			}

			g.setClip(0, 0, screenWidth, screenHeight);

			// The paddle comes from one panel image drawn in two clipped parts: a body from the
			// left edge and an 8-pixel right cap. Below half width 18 the body is 2h-8 wide and
			// the cap shows image columns 28..35. Wider paddles show a 28-pixel left part and
			// widen the right clip.
			if (paddleHalfWidth < 18) {

				g.setClip(paddleX - paddleHalfWidth, paddleY,
						paddleHalfWidth * 2 - 8, 8);
				g.drawImage(
						panelImage,
						paddleX - paddleHalfWidth,
						paddleY,
						0

				);

				g.setClip(paddleX + paddleHalfWidth - 8, paddleY, 8, 8);
				g.drawImage(panelImage, paddleX + paddleHalfWidth - 2 * 18,
						paddleY, 0);

			} else {

				g.setClip(paddleX - paddleHalfWidth, paddleY,
						28, 8);
				g.drawImage(
						panelImage,
						paddleX - paddleHalfWidth,
						paddleY,
						0

				);

				g.setClip(paddleX + 18 - 8 - (paddleHalfWidth - 18), paddleY,
						8 + paddleHalfWidth * 2, 8);
				g.drawImage(panelImage, paddleX - 2 * 18 + paddleHalfWidth, paddleY,
						0);

			}

			g.setClip(0, 0, screenWidth, screenHeight);

			// The sticky overlay repeats klebeImage at every pixel from 6 pixels in at one paddle
			// end to 6 pixels in at the other.
			if (stickyTimer > 0) {

				for (int iij = paddleX - paddleHalfWidth + 6; iij < paddleX
						+ paddleHalfWidth - 6; ++iij) {

					g.drawImage(klebeImage, iij, paddleY + 1, 0);
				}

			}

			if (rightDoorStep > 1) {
				g.drawImage(rightDoorImage, 110, 74, 0);
			}

			if (leftDoorStep > 1) {
				g.drawImage(leftDoorImage, 1, 74, 0);
			}

			if (topDoorStep > 1) {
				g.drawImage(topDoorImage, centerX - 11, 23, 0);
			}

			// While the magnet runs, balls and rockets show on only two frames out of every four.
			if (magnetTimer > 0 && frameCounter % 4 < 2 || magnetTimer == 0) {
				for (int i = 0; i < maxBalls; ++i) {

					if (ballType[i] > -1) {
						if (ballType[i] == 1) {
							g.drawImage(ballImage, ballX[i] - 3, ballY[i] - 3,
									0);
						}

						if (ballType[i] == 2) {
							g.drawImage(rocketImage, ballX[i] - 3 - 4, ballY[i]
									- 3, 0);
							g.drawImage(rocketFlameImage, ballX[i] - 3 - 4,
									ballY[i] - 3 + 1 + frameCounter % 3,
									0);

						}

					}

				}
			}

			// gY shifts effects, bricks and enemies 4 pixels up and left of their stored
			// positions.
			int gY = 4;

			for (int l = 0; l < maxEffects; ++l) {

				if (effectTimer[l] > -1) {
					if (effectTimer[l] < 4) {
						g.drawImage(ballTrailImages[effectTimer[l]], effectX[l]
								- 3 - gY, effectY[l] - 3 - gY, 0);
					} else {
						g.drawImage(ballTrailImages[effectTimer[l]], effectX[l]
								- 5, effectY[l] - 5, 0);
					}

				}

			}

			// Brick images: type 0 uses blockImages[kind], type 1 uses [kind+11], type 2 uses
			// [kind+25] and type 3 uses [kind+31]. For steps 1 to 4, types 2 and 3 show the appear
			// frames ballTrailImages 3 down to 0, and their own image from step 5.
			for (int i = 0; i < maxBricks; ++i) {
				if (brickKind[i] > -1 && brickVisible[i]) {

					if (brickType[i] == 0)
						g.drawImage(blockImages[brickKind[i]], brickX[i] - gY,
								brickY[i] - gY, 0);

					if (brickType[i] == 1) {
						int vh2 = 0;
						if (brickKind[i] == 13)
							vh2++;
						g.drawImage(blockImages[brickKind[i] + 11],
								brickX[i] - 3 - gY, brickY[i] - 3 - gY + vh2,
								0);

					}

					if (brickType[i] == 2) {

						if (brickAnimStep[i] == 1)
							g.drawImage(ballTrailImages[3], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 2)
							g.drawImage(ballTrailImages[2], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 3)
							g.drawImage(ballTrailImages[1], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 4)
							g.drawImage(ballTrailImages[0], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);

						else if (brickAnimStep[i] == 5)
							g.drawImage(blockImages[brickKind[i] + 25],
									brickX[i] - 2 - gY, brickY[i] - 2 - gY,
									0);

					}
					if (brickType[i] == 3) {

						if (brickAnimStep[i] == 1)
							g.drawImage(ballTrailImages[3], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 2)
							g.drawImage(ballTrailImages[2], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 3)
							g.drawImage(ballTrailImages[1], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);
						else if (brickAnimStep[i] == 4)
							g.drawImage(ballTrailImages[0], brickX[i] - 3 - gY,
									brickY[i] - 3 - gY, 0);

						else if (brickAnimStep[i] == 5)
							g.drawImage(blockImages[brickKind[i] + 31],
									brickX[i] - 2 - gY, brickY[i] - 2 - gY,
									0);

					}

					brickDirty[i] = false;
				}

			}

			// Pickups use explosionImages by type, with eyeBlinkImage shown on three frames out of
			// every six.
			for (int i = 0; i < maxEnemies; ++i) {

				if (enemyType[i] > -1) {

					g.drawImage(explosionImages[enemyType[i]], enemyX[i] - gY,
							enemyY[i] - gY, 0);
					if (frameCounter % 6 < 3) {

						g.drawImage(eyeBlinkImage, enemyX[i] - 1 - gY,
								enemyY[i] - 1 - gY, 0);

					}
				}

			}
			
			// The HUD strip is cleared and drawn every frame. It shows a status text while
			// flashTimer runs. Otherwise it shows the rocket count while rockets remain and
			// dropCounter is 0, or else score, level, life icons and the key.
			g.fillRect(0, 0, screenWidth, 12);
			
			if (flashTimer == 0) {
				if (rocketCount == 0 || dropCounter > 0) {
					drawText(g, score + "", screenWidth - 4, 1, 1, 1);
					drawText(g, texts[73] + levelNumber, centerX, 1, 3,
							1);

					int spX = 7;

					// Life icons are 7 pixels apart, or 5 when there are more than 3 lives.
					if (lives > 3) {
						spX = 5;
					}

					for (int i = 0; i < lives; ++i) {
						g.drawImage(ballImage, spX * i + 2, 3, 0);
					}

					if (hasKey) {
						g.drawImage(keyImage, centerX - 50, 2, 0);
					}

				} else {
					drawText(g, texts[87] + rocketCount, centerX, 1, 3,
							1);
				}
			} else {
				drawText(g, statusText, centerX, 1, 3, 1);
			}
			hudDirty = false;
			
			// Texts shown while the pulse is opening or spawning.
			if (pulseState > 0 && pulseState < 15) {
				drawText(g, texts[83], centerX, 60, 3, 2);
				drawText(g, texts[84], centerX, 80, 3, 1);
				drawText(g, texts[85], centerX, 90, 3, 1);
				drawText(g, texts[86], centerX, 100, 3, 1);
			}
			
			if (introTimer > 20) {

				introY -= 15;

				g.drawImage(inlayImage, centerX - 20 - 1, introY, 0);
				g.drawImage(inlayImage, -3 - 2, introY, 0);
				g.drawImage(inlayImage, screenWidth - 43 + 5,
						introY, 0);

				g.drawImage(spearImage, centerX - 23 - 10, introY,
						0);
				g.drawImage(spearImage, centerX + 23 - 10, introY,
						0);
				hudDirty = true;
			}

			if (introTimer > 0 && introTimer < 20) {

				g.drawImage(readyImage, centerX-readyImage.getWidth()/2, 75,
							0);

			}

			// During the first 29 end ticks, the play area flashes white on three frames out of
			// six, and blitzImages[0] appears at x frameCounter² mod 128 on even frames.
			if (endTimer > 0) {

				if (endTimer < 30) {

					if (frameCounter % 6 < 3) {
						g.setColor(255, 255, 255);
						g.fillRect(0, 12, screenWidth, screenHeight);

					}

					if (frameCounter % 2 < 1) {
						g.drawImage(blitzImages[frameCounter % 2],
								frameCounter * frameCounter % screenWidth, 0,
								0);

					}

				}

				// From end tick 16 on, world 1 shows the bonus image with the text for banner 2 or
				// 3, and world 2 shows its own stage-end text.
				if (world == 1 && endTimer > 15) {

					g.drawImage(bonusImage, centerX - bonusImage.getWidth()/2, 50, 0);

					if (bonusType == 2) {
						drawText(g, texts[78], centerX, 90, 3, 1);
						drawText(g, texts[79], centerX, 105, 3,
								frameCounter / 4 % 2 + 1);
					}

					if (bonusType == 3) {
						drawText(g, texts[80], centerX, 90, 3, 1);
						drawText(g, texts[81], centerX, 105, 3, 2);
						drawText(g, texts[82], centerX, 120, 3, 2);
					}

				}

				if (world == 2 && endTimer > 15) {

					drawText(g, texts[74], centerX, 80, 3, frameCounter / 4
							% 2 + 1);
					drawText(g, texts[75], centerX, 95, 3, 2);

				}
			}

			if (gameOver) {

				g.drawImage(gameOverImage, centerX - gameOverImage.getWidth()/2, 65,
							0);

				drawText(g, texts[76], centerX, 95, 3, 1);
				drawText(g, score + texts[77], centerX, 110, 3, 1);

			}

			// During level clear the gates drop back 15 pixels per frame, stopping at their start
			// height. The level-clear texts show while more than 10 ticks remain, and after level
			// 25 other texts replace the next-level line.
			if (levelClear) {

				if(levelClearTimer>0) {
					
					introY += 15;
					
					if(introY>screenHeight - spearImage.getHeight() + 50) {
						introY=screenHeight - spearImage.getHeight() + 50;
					}
					
					g.drawImage(inlayImage, centerX - 20 - 1, introY, 0);
					g.drawImage(inlayImage, -3 , introY, 0);
					g.drawImage(inlayImage, screenWidth - 43 + 3,
							introY, 0);

					g.drawImage(spearImage, centerX - 23 - 10, introY,
							0);
					g.drawImage(spearImage, centerX + 23 - 10, introY,
							0);
					
					
				}

				if (levelClearTimer > 10) {
					
					
					if (levelNumber < 25) {

						drawText(g, texts[71], centerX, 80, 3, frameCounter
								/ 4 % 2 + 1);
						g.drawImage(greatImage, centerX-greatImage.getWidth()/2, 50, 0);
						drawText(g, texts[72], centerX, 80 + 20, 3, 1);
						drawText(g, texts[73] + (levelNumber + 1), centerX, 110,
								3, 1);

					} else {

						drawText(g, texts[71], centerX, 80, 3, frameCounter
								/ 4 % 2 + 1);
						g.drawImage(greatImage, centerX-greatImage.getWidth()/2, 50, 0);
						drawText(g, texts[91], centerX, 100, 3,
								1);
						drawText(g, texts[92] + (levelNumber + 1), centerX, 110,
								3, 1);

						
					}

				}
			}

			// Messages are drawn centred, 4 pixels above their stored y.
			for (int i = 0; i < maxMessages; i++) {
				if (msgTimer[i] > -1) {
					drawText(g, msgText[i], msgX[i], msgY[i] - 4, 3, 1);
				}
			}
			
			g.drawImage(arrowImage, 117, 153, 0);

		}


		// The loading pause shows texts[7] on black.
		if (gameState == 77) {
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			drawText(g, texts[7], centerX, 77, 3, 2);
		}

		if (needsRepaint) {

			if (gameState != 1 && gameState != 10) {

				g.drawImage(titleImage, 0, 0, 0);

				// The corner arrow shows on every screen here except the main menu without a
				// paused game.
				if (gameState != 2 || gamePaused) {
					g.drawImage(
							arrowImage,
							117,
							153,
							0);
				}

				if (gameState != 10 && gameState != 4 && gameState != 8
						&& gameState != 13) {
					if (gamePaused) {
						drawText(g, texts[69], centerX, 1, 3, 2);
					}
				}

			}

			// Two layouts: without a paused game the menu shows items 2..5; with one it shows
			// items 1..5, starting 4 pixels higher. The highlighted item uses colour 2.
			if (gameState == 2) {

				if (subState != 1) {

					if (!gamePaused) {

						menuOffset = 37;

						drawText(g, texts[61], centerX, 50 + menuOffset, 3,
								menuIndex == 2 ? 2 : 1);
						drawText(g, texts[62], centerX, 60 + menuOffset, 3,
								menuIndex == 3 ? 2 : 1);
						drawText(g, texts[63], centerX, 70 + menuOffset, 3,
								menuIndex == 4 ? 2 : 1);

						drawText(g, texts[65], centerX, 80 + menuOffset, 3,
								menuIndex == 5 ? 2 : 1);

						if (infoTimer > 0) {
							drawText(g, texts[67], centerX,
									40 + menuOffset, 3, 2);

						}
					} else {

						menuOffset = 33;

						drawText(g, texts[60], centerX, 50 + menuOffset, 3,
								menuIndex == 1 ? 2 : 1);
						
						drawText(g, texts[61], centerX, 60 + menuOffset, 3,
								menuIndex == 2 ? 2 : 1);
						drawText(g, texts[62], centerX, 70 + menuOffset, 3,
								menuIndex == 3 ? 2 : 1);
						drawText(g, texts[63], centerX, 80 + menuOffset, 3,
								menuIndex == 4 ? 2 : 1);
						drawText(g, texts[66], centerX, 90 + menuOffset, 3,
								menuIndex == 5 ? 2 : 1);
						if (infoTimer > 0) {
							drawText(g, texts[67], centerX,
									40 + menuOffset, 3, 2);
						}

					}

					drawText(g, texts[68], centerX, 150, 3, 2);

				}

			}

			else if (gameState == 88) {
			} else if (gameState == 6) {

			} else if (gameState == 4) {

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawText(g, texts[44], centerX, 3, 3, 2);

				menuOffset = -2;

				g.drawImage(arrowImage, 117, 153, 0);

				for (int i = 0; i < 13; ++i) {

					// Page p shows helpTexts (p-1)*13 through (p-1)*13+12. A line starting with a
					// space is centred in colour 2; the others start at x 3.
					String temp = helpTexts[i + (pageIndex - 1) * 13];

					int fC = 1;

					int cm = 0;

					int ch = 3;

					if (temp.length() > 0) {

						if (temp.charAt(0) == ' ') {
							fC = 2;
							cm = 3;
							ch = centerX;
						}

					}

					drawText(g, temp, ch, 20 + 10 * i + menuOffset, cm, fC);
				}

				if (pageIndex > 1) {
					if (menuDirection == 1) {
						drawText(g, "<<", centerX - 40, 150, 0, 2);
					} else {
						drawText(g, "<<", centerX - 40, 150, 0, 1);
					}
				}

				drawText(g, texts[45] + " " + pageIndex, centerX, 150, 3,
						1);

				if (pageIndex < 12) {
					if (menuDirection == 2) {
						drawText(g, ">>", centerX + 40, 150, 1, 2);
					} else {
						drawText(g, ">>", centerX + 40, 150, 1, 1);
					}
				}

			} else if (gameState == 5) {

				// Options labels run down the left. The music and language values are
				// right-aligned beside them, highlighted with their item.
				menuOffset = 20;

				drawText(g, texts[46], centerX, 73, 3, 1);

				drawText(g, texts[48], 3 + (1), 75 + menuOffset, 0,
						menuIndex == 1 ? 2 : 1);
				drawText(g, texts[50], 3 + (1), 84 + menuOffset, 0,
						menuIndex == 2 ? 2 : 1);

				if (musicOn) {
					drawText(g, texts[51], screenWidth - 4, 75
							+ menuOffset, 1,
							menuIndex == 1 ? 2 : 1);
				} else {
					drawText(g, texts[52], screenWidth - 4, 75
							+ menuOffset, 1,
							menuIndex == 1 ? 2 : 1);
				}
				if (languageIndex==-1) {
					drawText(g, texts[53], screenWidth - 4, 84
							+ menuOffset, 1,
							menuIndex == 2 ? 2 : 1);
				} else {
					drawText(g, texts[54], screenWidth - 4, 84
							+ menuOffset, 1,
							menuIndex == 2 ? 2 : 1);
				}

				drawText(g, texts[56], 3 + (1), 93 + menuOffset, 0,
						menuIndex == 3 ? 2 : 1);
				drawText(g, texts[44], 3 + (1), 102 + menuOffset, 0,
						menuIndex == 4 ? 2 : 1);
				drawText(g, texts[55], 3 + (1), 111 + menuOffset, 0,
						menuIndex == 5 ? 2 : 1);

			} else if (gameState == 8) {

				drawText(g, texts[4], centerX, 73, FONT_CENTER, 2);

				menuOffset = 20;

				if (selectedWorld == 1) {

					drawText(g, texts[0], centerX, 75 + menuOffset,
							FONT_CENTER, 2);

					drawText(g, texts[5], centerX, 90 + menuOffset,
							FONT_CENTER, 1);
					drawText(g, texts[6], centerX, 100 + menuOffset,
							FONT_CENTER, 1);
				}

				if (selectedWorld == 2) {

					drawText(g, texts[3], centerX, 75 + menuOffset,
							FONT_CENTER, 1);

					drawText(g, texts[1], centerX, 85 + menuOffset,
							FONT_CENTER, 1);

					drawText(g, texts[8], centerX, 100 + menuOffset,
							FONT_CENTER, 1);
					drawText(g, texts[9], centerX, 110 + menuOffset,
							FONT_CENTER, 1);

				}

				if (selectedWorld == 3) {

					drawText(g, texts[3], centerX, 75 + menuOffset,
							FONT_CENTER, 1);

					drawText(g, texts[2], centerX, 85 + menuOffset,
							FONT_CENTER, 1);

					drawText(g, texts[11], centerX, 100 + menuOffset,
							FONT_CENTER, 1);
					drawText(g, texts[12], centerX, 110 + menuOffset,
							FONT_CENTER, 1);

				}

				if (menuDirection == 1) {
					drawText(g, "<<", centerX - 40, 150, 0, 2);
					drawText(g, ">>", centerX + 40, 150, 1, 1);
				} else {
					drawText(g, "<<", centerX - 40, 150, 0, 1);
					drawText(g, ">>", centerX + 40, 150, 1, 2);
				}

				// The bottom hint changes colour every two frames.
				drawText(g, texts[14], centerX, 150, 3, frameCounter % 4
						/ 2 + 1);

			} else if (gameState == 18) {

				drawText(g, texts[15], centerX, 73, 3, 2);

				menuOffset = 20;

				if (selectedDifficulty == 1) {

					drawText(g, texts[16], centerX, 75 + menuOffset, 3,
							2);
					drawText(g, texts[17], centerX, 90 + menuOffset, 3,
							1);
					drawText(g, texts[18], centerX, 100 + menuOffset, 3,
							1);
				}

				if (selectedDifficulty == 2) {

					drawText(g, texts[21], centerX, 75 + menuOffset, 3,
							2);

					drawText(g, texts[17], centerX, 90 + menuOffset, 3,
							1);
					drawText(g, texts[19], centerX, 100 + menuOffset, 3,
							1);

				}

				if (selectedDifficulty == 3) {

					drawText(g, texts[22], centerX, 75 + menuOffset, 3,
							2);

					drawText(g, texts[17], centerX, 90 + menuOffset, 3,
							1);
					drawText(g, texts[20], centerX, 100 + menuOffset, 3,
							1);

				}

				if (menuDirection == 1) {
					drawText(g, "<<", centerX - 40, 150, 0, 2);
					drawText(g, ">>", centerX + 40, 150, 1, 1);
				} else {
					drawText(g, "<<", centerX - 40, 150, 0, 1);
					drawText(g, ">>", centerX + 40, 150, 1, 2);
				}

				drawText(g, texts[23], centerX, 150, 3, frameCounter % 4
						/ 2 + 1);

			} else if (gameState == 9) {

				drawText(g, texts[55], centerX, 73, 3, 2);

				menuOffset = 20;

				drawText(g, texts[24], centerX, 72 + menuOffset, 3,
						1);

				drawText(g, texts[25], centerX, 80 + menuOffset, 3,
						1);

				drawText(g, texts[26], centerX, 90 + menuOffset, 3,
						1);

				drawText(g, texts[27], centerX, 101 + menuOffset, 3,
						2);

				drawText(g, texts[28], centerX, 112 + menuOffset, 3,
						1);
				drawText(g, texts[29], centerX, 120 + menuOffset, 3,
						1);

			} else if (gameState == 11) {

				// The headings come from the page: texts[0], [1] or [2] for pages 0-2, 3-5 and
				// 6-8, and texts[16], [21] or [22] when page mod 3 is 0, 1 or 2. This matches
				// table = (world-1)*3 + (difficulty-1).
				int macht = 0;
				int macht2 = 16;

				if (pageIndex % 3 == 1) {
					macht2 = 21;
				}
				if (pageIndex % 3 == 2) {
					macht2 = 22;
				}

				if (pageIndex > 2) {
					macht = 1;
				}
				if (pageIndex > 5) {
					macht = 2;
				}

				drawText(g, texts[31], centerX, 73, 3, 2);
				drawText(g, texts[macht], centerX, 85, 3, 1);

				drawText(g, texts[macht2], centerX, 95, 3, 1);

				menuOffset = 54;

				// Ranks 1..3 go at y 112, 122 and 132, with the name from x 4 and the score
				// right-aligned at 124.
				drawText(g, "1. " + levelLabels[pageIndex * 3 + 0],
						3 + (1), 58 + menuOffset, 0, 1);
				drawText(g, "" + levelScores[pageIndex * 3 + 0], screenWidth
						- 4, 58 + menuOffset, 1, 1);

				drawText(g, "2. " + levelLabels[pageIndex * 3 + 1],
						3 + (1), 68 + menuOffset, 0, 1);
				drawText(g, "" + levelScores[pageIndex * 3 + 1], screenWidth
						- 4, 68 + menuOffset, 1, 1);

				drawText(g, "3. " + levelLabels[pageIndex * 3 + 2],
						3 + (1), 78 + menuOffset, 0, 1);
				drawText(g, "" + levelScores[pageIndex * 3 + 2], screenWidth
						- 4, 78 + menuOffset, 1, 1);

				if (menuDirection == 1) {
					drawText(g, "<<", centerX - 40, 150, 0, 2);
				} else {
					drawText(g, "<<", centerX - 40, 150, 0, 1);
				}

				if (menuDirection == 2) {
					drawText(g, ">>", centerX + 40, 150, 1, 2);
				} else {
					drawText(g, ">>", centerX + 40, 150, 1, 1);
				}

			} else if (gameState == 12) {

				int macht = 0;
				int macht2 = 16;

				if (pageIndex % 3 == 1) {
					macht2 = 21;
				}
				if (pageIndex % 3 == 2) {
					macht2 = 22;
				}

				if (pageIndex > 2) {
					macht = 1;
				}
				if (pageIndex > 5) {
					macht = 2;
				}

				drawText(g, texts[32], centerX, 73, 3, 1);
				drawText(g, texts[macht], centerX, 85, 3, 1);

				drawText(g, texts[macht2], centerX, 95, 3, 1);

				menuOffset = 54;

				for (int i = 0; i < nameLength; ++i) {

					// Letter i sits at x 21 + 12i, so the eight letters span 21..105. Blanks show
					// as '_', and the cursor letter is drawn in colour 2 between two arrow images.
					int uD = centerX - 36 + i * 12 - 7;

					char alfa;

					if (levelNames[editedLevel][i] == ' ') {
						alfa = '_';
					} else {
						alfa = levelNames[editedLevel][i];
					}

					if (editColumn == i) {

						drawText(g, "" + alfa, uD,
								120, FONT_CENTER, 2);

						g.drawImage(arrowImage2, uD - 3, 113, 0);
						g.drawImage(arrowImage, uD - 3, 131, 0);

					} else {
						drawText(g, "" + alfa, uD,
								120, FONT_CENTER, 1);

					}

				}

			} else if (gameState == 13) {

				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawText(g, texts[39], centerX, 75, 3,
						(menuIndex == 1 ? 2 : 1));
				drawText(g, texts[40], centerX, 85, 3,
						(menuIndex == 2 ? 2 : 1));

			}

			else if (gameState == 30) {

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawText(g, texts[37], centerX, 62, 3, 1);
				drawText(g, texts[38], centerX, 62 + 10, 3, 1);

				drawText(g, texts[41], centerX, 90, 3,
						(menuIndex == 1 ? 2 : 1));
				
				drawText(g, texts[42], centerX, 100, 3,
						(menuIndex == 2 ? 2 : 1));

			}

			needsRepaint = false;
		}

	}

	/**
	 * Sets the dirty flag of every used wall tile; true makes paint redraw the whole wall map on
	 * the next frame.
	 */
	private void setAllDirty(boolean d) {

		for (int i = 0; i < maxWalls; ++i) {
			if (wallType[i] > -1) {
				wallDirty[i] = d;
			}
		}

	}

	/**
	 * num 0 loads every image, 1 drops the title and logo, and 2 drops both tilesets and reloads
	 * the title for the menus. reloadTileset loads the tilesets separately.
	 */
	private void loadGraphics(int num) {

		System.gc();

		if (num == 0) {

			titleImage = loadImage("/title");
			greatImage = loadImage("/great");
			klebeImage = loadImage("/klebe");

			explosionImages = new Image[4];
			explosionImages[0] = loadImage("/eclue");
			explosionImages[1] = loadImage("/eshoot");
			explosionImages[2] = loadImage("/esmall_panel");
			explosionImages[3] = loadImage("/etwo_balls");

			rightDoorImage = loadImage("/dro");
			leftDoorImage = loadImage("/dlo");
			topDoorImage = loadImage("/dto");

			// Twelve slots with seven filled: 0..3 hold the sb frames and 4..6 the ex frames. They
			// serve as effect frames and as the appear frames of types 2 and 3.
			ballTrailImages = new Image[12];

			for (int i = 1; i < 5; ++i) {
				ballTrailImages[i - 1] = loadImage("/sb" + i);
			}

			for (int i = 5; i < 8; ++i) {
				ballTrailImages[i - 1] = loadImage("/ex" + (i - 4));
			}

			blitzImages = new Image[2];
			blitzImages[0] = loadImage("/blitz_1");
			blitzImages[1] = loadImage("/blitz_2");
			bonusImage = loadImage("/bonus");
			ballImage = loadImage("/ball");
			rocketImage = loadImage("/raketen");
			rocketFlameImage = loadImage("/raketen_antrieb");

			gamgoImage = loadImage("/gamgo");

			// The index ranges match the brick drawing: 0..10 for type 0 kinds, 11..24 for type 1
			// kinds 0..13, 25..30 for type 2 kinds 0..5, and 31..33 for type 3 kinds 0..2.
			blockImages = new Image[34];
			blockImages[0] = loadImage("/block1");
			blockImages[1] = loadImage("/block2");
			blockImages[2] = loadImage("/block3");
			blockImages[3] = loadImage("/block4");
			blockImages[4] = loadImage("/kstone");
			blockImages[5] = loadImage("/g1");
			blockImages[6] = loadImage("/g2");
			blockImages[7] = loadImage("/g3");
			blockImages[8] = loadImage("/g4");
			blockImages[9] = loadImage("/g5");
			blockImages[10] = loadImage("/skstone");

			// OFF
			blockImages[11] = loadImage("/b1off");
			blockImages[12] = loadImage("/b2off");
			blockImages[13] = loadImage("/b3off");
			blockImages[14] = loadImage("/b4off");

			blockImages[15] = loadImage("/sw1off");
			blockImages[16] = loadImage("/sw2off");
			blockImages[17] = loadImage("/sw3off");

			// ON

			blockImages[18] = loadImage("/b1on");
			blockImages[19] = loadImage("/b2on");
			blockImages[20] = loadImage("/b3on");
			blockImages[21] = loadImage("/b4on");

			blockImages[22] = loadImage("/sw1on");
			blockImages[23] = loadImage("/sw2on");
			blockImages[24] = loadImage("/sw3on");

			// ANIM

			blockImages[25] = loadImage("/skr1");
			blockImages[26] = loadImage("/skr2");
			blockImages[27] = loadImage("/skd1");
			blockImages[28] = loadImage("/skd2");
			blockImages[29] = loadImage("/skl1");
			blockImages[30] = loadImage("/skl2");

			blockImages[31] = loadImage("/gh1");
			blockImages[32] = loadImage("/gh2");
			blockImages[33] = loadImage("/gh3");

			inlayImage = loadImage("/inlay");
			spearImage = loadImage("/speer");
			readyImage = loadImage("/get_ready");
			keyImage = loadImage("/key2");
			gameOverImage = loadImage("/gameover");

			eyeBlinkImage = loadImage("/eblink");
			panelImage = loadImage("/panel");
			arrowImage = loadImage("/menu_arrow");
			arrowImage2 = loadImage("/menu_arrow2");

		}

		if (num == 1) {
			// game
			gamgoImage = null;
			
			titleImage = null;

			System.gc();
		}

		if (num == 2) {
			// menu
			
			tilesetImage2 = null;
			tilesetImage1 = null;
			
			System.gc();
			
			titleImage = loadImage("/title");

		}

		System.gc();
	}

	/**
	 * Appends .png to the name. A missing file prints a message and returns null.
	 */
	private Image loadImage(String filename) {
		Image image = null;
		try {
			// load image from the res folder
			image = Image.createImage(filename + ".png");
		} catch (IOException e) {
			System.out.println("Bild " + filename + " nicht da.");
		}
		// return the image
		return image;
	}

	/* Leveldaten laden */

	private void readLevel(String fileName) {

		boolean done;

		DataInputStream currentStream = new DataInputStream(getClass()
				.getResourceAsStream(fileName));

		done = false;
		brickCount = 0;
		int dy = 0;
		try {

			// Format: width and height bytes, then (kind, type) byte pairs row by row, covering
			// width+1 columns and height+1 rows. The pair (7, 1) leaves its cell empty. Cell (c,
			// r) becomes a brick at (10c+10, 10r+20), 8 pixels higher in world 3, before
			// spawnBlock adds its own offsets. For example, cell (2, 1) in world 1 ends at (33,
			// 37).
			byte width = (byte) currentStream.read();
			byte height = (byte) currentStream.read();

			byte xC = 0;
			byte yC = 0;

			do {

				byte kind = (byte) currentStream.read();
				byte type = (byte) currentStream.read();

				if (!(kind == 7 && type == 1)) {
					dy = 0;
					if (world == 3) {
						dy = -8;
					}
					// Rows from 12 on (y 140 and below) are read but not placed.
					if (yC * 10 + borderTop < screenHeight - 25) {
						spawnBlock(xC * 10 + 10, yC * 10 + borderTop + dy,
								kind, type);
					}

				}

				++xC;

				// xC runs from 0 to width, so a width byte of 9 means 10 columns.
				if (xC > width) {
					xC = 0;
					++yC;
					if (yC > height) {
						done = true;
					}
				}
			} while (done == false);

			currentStream.close();

		}

		catch (IOException e) {
			e.printStackTrace();
			return;
		}

		System.gc();

	}

	private void reloadTileset() {

		// The title and logo images are released before a tileset loads, as in loadGraphics(1).
		titleImage = null;
		gamgoImage = null;

		System.gc();

		// Only the tileset for the current level's parity is kept in memory: tileset2 for even
		// levels and tileset1 for odd ones, as paint draws them.
		if (levelNumber % 2 == 0) {
			tilesetImage1 = null;

			System.gc();
			tilesetImage2 = loadImage("/tileset2");

		}

		else {
			tilesetImage2 = null;

			System.gc();
			tilesetImage1 = loadImage("/tileset1");
		}

	}

	private void loadLevelData(String fileName) {

		boolean done;

		DataInputStream currentStream = new DataInputStream(getClass()
				.getResourceAsStream(fileName));

		done = false;
		brickCount = 0;
		try {

			// Same header and row order as readLevel, with one (tileset column, tileset row) pair
			// per tile.
			byte width = (byte) currentStream.read();
			byte height = (byte) currentStream.read();

			byte xC = 0;
			byte yC = 0;

			do {

				// Java evaluates arguments left to right, so the first byte of each pair is the
				// column.
				spawnWall(xC, yC, (byte) currentStream.read(),
						(byte) currentStream.read());

				++xC;

				if (xC > width) {
					xC = 0;
					++yC;
					if (yC > height) {
						done = true;
					}
				}
			} while (done == false);

			currentStream.close();

		}

		catch (IOException e) {

			e.printStackTrace();
			return;

		}

		System.gc();

	}

}
