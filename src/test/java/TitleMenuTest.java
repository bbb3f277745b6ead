import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title carousel and its entries, the pause menu, save and load, interruption and music, each
 * driven by keys through the running canvas. One game runs through the whole class (one JVM), so
 * the tests run in name order, each starting where the one before left the game.
 *
 * The game reads keys as held flags once a frame (50 ms). A frame can be late when the machine is
 * busy (opening a music player without a sound device is slow too), so a key is held until the
 * game has acted on it, as a person holds a key until the screen answers, and let go then.
 *
 * "Restart" inside the JVM: the running canvas's thread is stopped and a new GameCanvas is built
 * and shown as iApp builds and shows it, with the statics a new run starts with set back.
 * The record stores live in MicroEmulator's in-memory RMS, which outlives the canvas as a phone's
 * RMS outlives the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
		RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
		SOFT_RIGHT = GameHarness.SOFT_RIGHT, KEY_0 = 48, KEY_5 = 53;

	/** Title-carousel entries (Level.menuLabels). */
	private static final int NEW_GAME = 0, CONTINUE = 1, HELP = 2, ABOUT = 3, SETTINGS = 4, MORE_GAMES = 5, EXIT = 6;

	/** Pause-menu entries (pauseMenuItems). */
	private static final int RESUME = 0, SAVE = 1, LOAD = 2, GAME_HELP = 3, MUSIC = 4, QUIT = 5;

	/** The game as the pause menu saved it (t10), for the continue after a restart (t11). */
	private static int savedLevel = -1, savedGold, savedChapter;
	private static int[][] savedCounts;
	private static int[] savedParty;
	private static int[] savedSpawn;

	private static final Vector messages = new Vector();

	// ---------------------------------------------------------------- reading the game

	private static Object get(String name) {
		return GameHarness.get(name);
	}

	private static int getInt(String name) {
		return GameHarness.getInt(name);
	}

	private static boolean getBool(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	private static Object field(Object owner, Class type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static void setField(Object owner, Class type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static void waitInt(String name, int value, long ms) {
		assertTrue(name + " should become " + value + " (is " + get(name) + ")",
			GameHarness.waitFor(name, Integer.valueOf(value), ms));
	}

	private static void waitState(int state, int sub, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (getInt("selectedIndex") == state && (sub < 0 || getInt("subState") == sub)) {
				return;
			}
			GameHarness.pause(50);
		}
		assertEquals("state", state, getInt("selectedIndex"));
		if (sub >= 0) {
			assertEquals("sub-state", sub, getInt("subState"));
		}
	}

	// ---------------------------------------------------------------- keys

	/** A press and release the game is not expected to act on (the harness's press). */
	private static void press(int key) {
		GameHarness.press(key);
	}

	/** Holds a key until the field holds the value (at most 3 s), lets it go and checks the value. */
	private static void press(int key, String name, int value) {
		press(key, name, Integer.valueOf(value));
	}

	private static void press(int key, String name, Object value) {
		GameCanvas canvas = GameHarness.boot();
		canvas.keyPressed(key);
		boolean reached = GameHarness.waitFor(name, value, 3000);
		canvas.keyReleased(key);
		GameHarness.pause(80);
		assertTrue("key " + key + ": " + name + " should become " + value + " (is " + get(name) + ")", reached);
	}

	// ---------------------------------------------------------------- getting around

	/** Waits for the splash's music question and answers it (是 = left soft key, 否 = right soft key). */
	private static void answerMusicQuestion(boolean yes) {
		GameHarness.boot();
		long end = System.currentTimeMillis() + 10000;
		while (!(Backdrop.loadStep == 20 && Backdrop.waiting) && System.currentTimeMillis() < end) {
			GameHarness.pause(50);
		}
		assertTrue("the splash reaches the music question", Backdrop.loadStep == 20 && Backdrop.waiting);
		assertEquals(0, getInt("selectedIndex"));
		GameCanvas canvas = GameHarness.boot();
		int key = yes ? SOFT_LEFT : SOFT_RIGHT;
		canvas.keyPressed(key);
		for (end = System.currentTimeMillis() + 3000; Backdrop.waiting && System.currentTimeMillis() < end;) {
			GameHarness.pause(20);
		}
		canvas.keyReleased(key);
		assertFalse("the answer ends the question", Backdrop.waiting);
		assertEquals(yes, getBool("musicOn"));
	}

	/** The title carousel is up once switchState(3) has finished (it resets the carousel after its repaint). */
	private static void waitForTitle() {
		waitState(3, 4, 15000);
		GameHarness.pause(300);
		waitState(3, 4, 1000);
	}

	/** Brings the game to the title carousel (answering the music question with 是 on the first boot). */
	private static void toTitle() {
		GameHarness.boot();
		if (getInt("selectedIndex") == 0 && (Backdrop.loadStep < 20 || Backdrop.waiting)) {
			answerMusicQuestion(true);
		}
		waitForTitle();
	}

	/** Turns the carousel to an entry with right presses. */
	private static void select(int entry) {
		for (int guard = 0; getInt("titleCursor") != entry && guard < 7; guard++) {
			press(RIGHT, "titleCursor", (getInt("titleCursor") + 1) % Level.menuLabels.length);
		}
		assertEquals(Level.menuLabels[entry], Level.menuLabels[getInt("titleCursor")]);
	}

	/** From the title: new game, difficulty 简单, the intro pages skipped with 0, the opening script played. */
	private static void newGameToMap() {
		toTitle();
		select(NEW_GAME);
		press(FIRE, "selectedIndex", 44);
		press(FIRE, "introPage", 0);
		for (int i = 0; i < 4 && getInt("selectedIndex") == 44; i++) {
			press(KEY_0, "introPage", i < 3 ? i + 1 : 3);
		}
		waitState(8, -1, 20000);
		for (int i = 0; i < 150 && getBool("animating2"); i++) {
			int sub = getInt("subState");
			if (sub == 16) {
				press(KEY_0);
			} else if (sub == 10 || sub == 17) {
				press(FIRE);
			} else {
				GameHarness.pause(100);
			}
		}
		assertFalse("the opening script ended", getBool("animating2"));
		waitInt("subState", 11, 10000);
	}

	/** Opens the pause menu as a player does on the map: the right soft key while walking. */
	private static void openPauseMenu() {
		waitState(8, 11, 5000);
		press(SOFT_RIGHT, "subState", 13);
		assertEquals(0, getInt("pausePage"));
		assertEquals(RESUME, getInt("selected"));
	}

	/** Moves down the pause menu to an entry and picks it with fire. */
	private static void pauseMenuPick(int entry, String name, int value) {
		assertEquals(0, getInt("pausePage"));
		for (int guard = 0; getInt("selected") != entry && guard < 12; guard++) {
			press(DOWN, "selected", (getInt("selected") + 1) % 12);
		}
		press(FIRE, name, value);
	}

	/**
	 * The program's restart as a new run sees it (see the class comment): the old canvas's thread
	 * ends and its music stops (a new run has no player), the statics a new run starts with are
	 * set back (the paid-item counts, the splash counters of Backdrop), and a new canvas
	 * is built and shown as iApp does. Showing it hides the old canvas, whose hideNotify sets the
	 * shared pause flag; a new run starts unpaused, so that flag is cleared.
	 */
	private static GameCanvas restart() throws Exception {
		GameCanvas old = GameHarness.boot();
		Thread thread = (Thread) field(old, GameCanvas.class, "gameThread");
		thread.stop();
		thread.join(2000);
		setField(old, GameCanvas.class, "musicOn", Boolean.FALSE);
		Method playMusic = GameCanvas.class.getDeclaredMethod("playMusic", new Class[] {int.class}); // stops with music off
		playMusic.setAccessible(true);
		playMusic.invoke(old, new Object[] {Integer.valueOf(111)});
		GameCanvas.clearKeys();
		setField(null, GameCanvas.class, "cooldowns", new int[12]);
		Backdrop.loadStep = 0;
		Backdrop.waiting = false;
		Backdrop.frameCount = 0;
		iApp.canvas = new GameCanvas(iApp.instance);
		if (!destroyed()) {
			Display.getDisplay(iApp.instance).setCurrent(iApp.canvas);
			GameHarness.waitFor("paused", Boolean.TRUE, 2000); // the old canvas's hideNotify, run by the emulator
		}
		setField(null, GameCanvas.class, "paused", Boolean.FALSE);
		setField(null, GameCanvas.class, "resumeMusic", Boolean.FALSE);
		return iApp.canvas;
	}

	private static void invoke(GameCanvas canvas, String method) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(method, new Class[0]);
		m.setAccessible(true);
		m.invoke(canvas, new Object[0]);
	}

	private static boolean destroyed() {
		return ((Boolean) field(iApp.instance, javax.microedition.midlet.MIDlet.class, "destroyed")).booleanValue();
	}

	/** Collects what the emulator tells the user (platformRequest shows the URL it was asked to open). */
	private static void listenForMessages() {
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(String.valueOf(text));
			}
		});
	}

	private static boolean messageContains(String part, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < messages.size(); i++) {
				if (((String) messages.elementAt(i)).indexOf(part) >= 0) {
					return true;
				}
			}
			GameHarness.pause(50);
		}
		return false;
	}

	private static int[][] copy(int[][] a) {
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			b[i] = (int[]) a[i].clone();
		}
		return b;
	}

	// ---------------------------------------------------------------- the jobs, in play order

	/** Splash: logos, the music question (是 = music on and the splash jingle), loading, then the title and its music. */
	@Test
	public void t01_splashAsksForMusicThenShowsTitle() {
		answerMusicQuestion(true);
		waitInt("currentTrack", 5, 3000);
		assertNotNull(get("bgmPlayer"));
		waitForTitle();
		assertNotNull("the title picture is loaded", field(null, GameCanvas.class, "menuImages"));
		waitInt("currentTrack", 0, 3000);
	}

	/** Carousel: left/right cycle through the seven entries and wrap; fire or the left soft key selects. */
	@Test
	public void t02_carouselCyclesAndSelects() {
		toTitle();
		assertEquals(0, getInt("titleCursor"));
		press(RIGHT, "titleCursor", 1);
		press(LEFT, "titleCursor", 0);
		press(LEFT, "titleCursor", Level.menuLabels.length - 1);
		press(RIGHT, "titleCursor", 0);
		select(HELP);
		press(SOFT_LEFT, "subState", 1);
		press(SOFT_RIGHT, "subState", 4);
		press(FIRE, "subState", 1);
		press(SOFT_RIGHT, "subState", 4);
	}

	/** Continue with no save: the message "没有存档", then the carousel again. */
	@Test
	public void t03_continueWithoutSaveSaysNoSave() {
		toTitle();
		assertFalse(getBool("hasSave"));
		select(CONTINUE);
		press(FIRE, "subState", 14);
		assertEquals("没有存档", ((String[]) get("messageLines"))[0]);
		assertEquals(3, getInt("selectedIndex"));
		waitInt("subState", 4, 5000);
	}

	/** Help: chapters with left/right (wrapping), pages with the left soft key, back with the right soft key. */
	@Test
	public void t04_helpChaptersPagesAndBack() {
		toTitle();
		select(HELP);
		press(FIRE, "subState", 1);
		assertEquals(0, getInt("helpChapter"));
		press(RIGHT, "helpChapter", 1);
		press(LEFT, "helpChapter", 0);
		press(LEFT, "helpChapter", Level.helpTexts.length - 1);
		press(RIGHT, "helpChapter", 0);
		int paged = 0;
		for (int c = 0; c < Level.helpTexts.length; c++) {
			int pages = (((String[]) get("labels")).length - 1) / getInt("itemsPerPage") + 1;
			assertEquals(pages > 1, getBool("helpPaged"));
			if (pages > 1) {
				paged++;
				for (int p = 1; p <= pages; p++) {
					press(SOFT_LEFT, "pageIndex", p % pages);
				}
			} else {
				press(SOFT_LEFT);
				assertEquals(0, getInt("pageIndex"));
			}
			press(RIGHT, "helpChapter", (c + 1) % Level.helpTexts.length);
			assertEquals("a new chapter opens on its first page", 0, getInt("pageIndex"));
		}
		assertTrue("some chapter has more than one page", paged > 0);
		press(SOFT_RIGHT, "subState", 4);
	}

	/** About: the publisher's lines, paged by the left soft key when they fill more than a page; back. */
	@Test
	public void t05_aboutShowsPagesAndBack() {
		toTitle();
		select(ABOUT);
		press(FIRE, "subState", 2);
		String[] lines = (String[]) get("aboutLines");
		assertTrue(lines[0].startsWith("产品名称"));
		int pages = (lines.length - 1) / getInt("itemsPerPage") + 1;
		assertEquals(pages > 1, getBool("aboutPaged"));
		if (pages > 1) {
			press(SOFT_LEFT, "aboutPage", 1);
		} else {
			press(SOFT_LEFT);
			assertEquals(0, getInt("aboutPage"));
		}
		press(SOFT_RIGHT, "subState", 4);
	}

	/** Settings: fire or the left soft key toggles music (开/关); the title music stops and starts with it. */
	@Test
	public void t06_settingsTogglesMusic() {
		toTitle();
		select(SETTINGS);
		press(FIRE, "subState", 3);
		assertTrue(getBool("musicOn"));
		press(FIRE, "musicOn", Boolean.FALSE);
		waitInt("currentTrack", -1, 1000);
		assertNull("music off drops the player", get("bgmPlayer"));
		press(SOFT_LEFT, "musicOn", Boolean.TRUE);
		waitInt("currentTrack", 0, 3000);
		assertNotNull(get("bgmPlayer"));
		press(SOFT_RIGHT, "subState", 4);
	}

	/** Exit: the 确认退出 page; 否 (left soft key) goes back to the carousel. */
	@Test
	public void t07_exitNoReturnsToMenu() {
		toTitle();
		select(EXIT);
		press(FIRE, "subState", 100);
		press(SOFT_LEFT, "subState", 4);
		assertEquals(3, getInt("selectedIndex"));
		assertFalse(destroyed());
	}

	/** Interruption: hideNotify pauses (游戏暂停), only 5/fire resumes, music comes back only if it was on. */
	@Test
	public void t08_interruptionPausesUntilFive() {
		toTitle();
		assertTrue(getBool("musicOn"));
		waitInt("currentTrack", 0, 3000);
		int cursor = getInt("titleCursor");
		GameCanvas canvas = GameHarness.boot();
		canvas.hideNotify();
		assertTrue(getBool("paused"));
		assertFalse(getBool("musicOn"));
		waitInt("currentTrack", -1, 1000);
		press(RIGHT);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		press(KEY_0);
		assertTrue("other keys do not resume", getBool("paused"));
		assertEquals("nor act on the menu", cursor, getInt("titleCursor"));
		assertEquals(4, getInt("subState"));
		press(FIRE, "paused", Boolean.FALSE);
		assertTrue("music was on, so it comes back", getBool("musicOn"));
		waitInt("currentTrack", 0, 3000);

		// With music off the resume keeps it off; key 5 resumes as fire does.
		select(SETTINGS);
		press(FIRE, "subState", 3);
		press(FIRE, "musicOn", Boolean.FALSE);
		canvas.hideNotify();
		assertTrue(getBool("paused"));
		press(KEY_5, "paused", Boolean.FALSE);
		assertFalse("music was off, so it stays off", getBool("musicOn"));
		GameHarness.pause(300);
		assertEquals(-1, getInt("currentTrack"));
		press(FIRE, "musicOn", Boolean.TRUE);
		press(SOFT_RIGHT, "subState", 4);
	}

	/** Pause menu on the map: resume, load with no save, save, load, help, music toggle, quit (否, then 是). */
	@Test
	public void t10_pauseMenuOnTheMap() {
		newGameToMap();
		assertEquals("map music", 1, getInt("currentTrack"));

		openPauseMenu();
		pauseMenuPick(RESUME, "subState", 11);

		openPauseMenu();
		pauseMenuPick(LOAD, "pausePage", 3); // 是否读档？
		press(SOFT_LEFT, "pausePage", 11); // 没有存档！
		press(RIGHT, "pausePage", 0); // any key closes the notice

		pauseMenuPick(SAVE, "pausePage", 2); // 是否存档？
		press(SOFT_RIGHT, "pausePage", 0); // 否
		pauseMenuPick(SAVE, "pausePage", 2);
		GameCanvas canvas = GameHarness.boot();
		BattleField party = (BattleField) get("player");
		party.gold = 4321;
		press(SOFT_LEFT, "pausePage", 10); // 存档成功
		assertTrue(getBool("hasSave"));
		savedLevel = canvas.currentLevel;
		savedGold = party.gold;
		savedChapter = canvas.chapterId;
		savedCounts = copy((int[][]) get("counts"));
		savedParty = (int[]) party.partyIds.clone();
		savedSpawn = (int[]) BattleField.spawn.clone();
		press(FIRE, "pausePage", 0);

		// Load brings the saved state back after it changed.
		party.gold = 1;
		pauseMenuPick(LOAD, "pausePage", 3);
		press(SOFT_LEFT, "selectedIndex", 7);
		waitState(8, 11, 20000);
		assertEquals(savedGold, ((BattleField) get("player")).gold);
		assertEquals(savedLevel, canvas.currentLevel);
		assertEquals(savedSpawn[0], ((Sprite) get("player2")).x);
		assertEquals(savedSpawn[1], ((Sprite) get("player2")).y);

		openPauseMenu();
		pauseMenuPick(GAME_HELP, "pausePage", 5);
		assertEquals(0, getInt("helpChapter"));
		press(RIGHT, "helpChapter", 1);
		press(SOFT_RIGHT, "pausePage", 0);

		pauseMenuPick(MUSIC, "pausePage", 1); // 音乐关闭
		assertFalse(getBool("musicOn"));
		waitInt("currentTrack", -1, 1000);
		press(FIRE, "pausePage", 0);
		pauseMenuPick(MUSIC, "pausePage", 1); // 音乐开启
		assertTrue(getBool("musicOn"));
		waitInt("currentTrack", 1, 3000);
		press(FIRE, "pausePage", 0);

		pauseMenuPick(QUIT, "subState", 103); // 是否退出
		assertNotNull("its image is loaded", ((Image[]) get("menuImages"))[0]);
		press(SOFT_RIGHT, "subState", 13); // 否
		pauseMenuPick(QUIT, "subState", 103);
		press(SOFT_LEFT, "selectedIndex", 2); // 是
		waitForTitle();
		waitInt("currentTrack", 0, 3000);
	}

	/** Save (t10) -> restart -> Continue: the saved level, place, party, gold, chapter and task counts come back. */
	@Test
	public void t11_saveRestartContinue() throws Exception {
		assertTrue("t10 saved a game", savedLevel >= 0);
		// The paid items' store "sms" as a purchase leaves it (updateStage saves it after a paid
		// item): 多倍经验 bought, so its count is 1 and difficulty 2.
		GameCanvas before = GameHarness.boot();
		((int[]) field(null, GameCanvas.class, "cooldowns"))[2] = 1;
		before.difficulty = 2;
		invoke(before, "saveRecords");
		restart();
		assertEquals(0, ((int[]) field(null, GameCanvas.class, "cooldowns"))[2]);
		assertEquals(1, GameHarness.boot().difficulty);
		answerMusicQuestion(false);
		waitForTitle();
		assertEquals("music off: no track", -1, getInt("currentTrack"));
		assertNull("nothing loaded yet", get("player"));
		assertTrue(getBool("hasSave"));
		select(CONTINUE);
		press(FIRE, "selectedIndex", 7);
		waitState(8, 11, 20000);
		GameCanvas canvas = GameHarness.boot();
		BattleField party = (BattleField) get("player");
		assertEquals(savedLevel, canvas.currentLevel);
		assertEquals(savedGold, party.gold);
		assertEquals(savedChapter, canvas.chapterId);
		int[][] counts = (int[][]) get("counts");
		for (int i = 0; i < savedCounts.length; i++) {
			for (int j = 0; j < savedCounts[i].length; j++) {
				assertEquals("task count " + i + "," + j, savedCounts[i][j], counts[i][j]);
			}
		}
		assertEquals(savedParty.length, party.partyIds.length);
		for (int i = 0; i < savedParty.length; i++) {
			assertEquals(savedParty[i], party.partyIds[i]);
		}
		assertEquals(savedSpawn[0], ((Sprite) get("player2")).x);
		assertEquals(savedSpawn[1], ((Sprite) get("player2")).y);
		assertEquals("sms: the bought item", 1, ((int[]) field(null, GameCanvas.class, "cooldowns"))[2]);
		assertEquals("sms: its effect", 2, canvas.difficulty);
		GameHarness.pause(300);
		assertEquals("music off: no map music", -1, getInt("currentTrack"));
	}

	/**
	 * Music in battle: turned on from the pause menu, the map plays track 1; a battle (opened as a
	 * script's task battle opens it: awaitingChoice, battleId 0, battleFlash) plays track 2, and an
	 * interruption stops it until 5 brings it back.
	 */
	@Test
	public void t12_battleMusic() {
		waitState(8, 11, 5000);
		assertFalse(getBool("musicOn"));
		openPauseMenu();
		pauseMenuPick(MUSIC, "pausePage", 1);
		assertTrue(getBool("musicOn"));
		press(FIRE, "pausePage", 0);
		pauseMenuPick(RESUME, "subState", 11);
		waitInt("currentTrack", 1, 3000);
		GameCanvas canvas = GameHarness.boot();
		setField(canvas, GameCanvas.class, "awaitingChoice", Boolean.TRUE);
		setField(canvas, GameCanvas.class, "battleId", Integer.valueOf(0));
		setField(canvas, GameCanvas.class, "battleFlash", Boolean.TRUE);
		waitState(46, -1, 20000);
		waitInt("currentTrack", 2, 3000);
		assertNotNull(get("bgmPlayer"));
		canvas.hideNotify();
		waitInt("currentTrack", -1, 1000);
		press(FIRE, "paused", Boolean.FALSE);
		assertTrue(getBool("musicOn"));
		waitInt("currentTrack", 2, 3000);
	}

	/** Exit, 是: the more-games page; its right soft key (退出) quits the program. */
	@Test
	public void t20_exitYesShowsMoreGamesPageThenQuits() throws Exception {
		restart();
		answerMusicQuestion(false);
		waitForTitle();
		select(EXIT);
		press(FIRE, "subState", 100);
		press(SOFT_RIGHT, "subState", 101);
		assertNotNull("the page's picture", get("moreGamesImage"));
		assertFalse(destroyed());
		GameHarness.boot().keyPressed(SOFT_RIGHT);
		long end = System.currentTimeMillis() + 3000;
		while (!destroyed() && System.currentTimeMillis() < end) {
			GameHarness.pause(50);
		}
		GameHarness.boot().keyReleased(SOFT_RIGHT);
		assertTrue("the program quits", destroyed());
	}

	/** More games: platformRequest of the page's URL, then the program quits. */
	@Test
	public void t21_moreGamesOpensThePageAndQuits() throws Exception {
		listenForMessages();
		restart();
		setField(iApp.instance, javax.microedition.midlet.MIDlet.class, "destroyed", Boolean.FALSE);
		answerMusicQuestion(false);
		waitForTitle();
		select(MORE_GAMES);
		GameHarness.boot().keyPressed(FIRE);
		boolean asked = messageContains("http://wap.portal.example/?from=game", 3000);
		GameHarness.boot().keyReleased(FIRE);
		assertTrue("the emulator is asked to open the page", asked);
		GameHarness.pause(500);
		assertTrue("the program quits", destroyed());
	}
}
