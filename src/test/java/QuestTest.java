import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Task 0 (清剿山贼) through the running canvas: taken from its giver, the 青年 (type 5) of level
 * 0, by talking to him; its kills counted by won battles against 山贼 (monster 0) on level 4;
 * the count kept by a save and restored by a load from the pause menu; and handed in to the
 * giver once the goal is met.
 */
public class QuestTest {

	private static final int FIRE = GameHarness.FIRE, SL = GameHarness.SOFT_LEFT, SR = GameHarness.SOFT_RIGHT;

	private static Role task() {
		return ((Role[]) GameHarness.get("tasks"))[0];
	}

	private static int[][] counts() {
		return (int[][]) GameHarness.get("counts");
	}

	private static String status() {
		return GameHarness.boot().getTaskStatus(0);
	}

	private static boolean scriptRunning() {
		return ((Boolean) GameHarness.get("animating2")).booleanValue();
	}

	private static Object of(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Splash (music off), title, new game, difficulty, intro skipped, the opening script played. */
	private static void newGame() {
		GameHarness.boot();
		GameHarness.newGame();
		closeTexts();
	}

	/** Skips subtitles, closes text pages and takes the first answer until no script runs. */
	private static void closeTexts() {
		for (int i = 0; i < 150 && (scriptRunning() || GameHarness.getInt("subState") == 10); i++) {
			int sub = GameHarness.getInt("subState");
			if (sub == 16) {
				GameHarness.press(48);
			} else if (sub == 10 || sub == 17) {
				GameHarness.press(FIRE);
			} else {
				GameHarness.pause(100);
			}
		}
		assertFalse("the script ended", scriptRunning());
		assertEquals("the map", 11, GameHarness.getInt("subState"));
	}

	/** Walks left into the 青年 of level 0 and talks to him; returns the text he says. */
	private static String talkToGiver() {
		for (int i = 0; i < 30 && GameHarness.getInt("subState") != 10; i++) {
			GameHarness.press(GameHarness.LEFT);
			GameHarness.press(FIRE);
		}
		assertEquals("spoken by 青年", 5, GameHarness.getInt("speaker"));
		String[] lines = (String[]) GameHarness.get("pageLines");
		String text = "";
		for (int i = 0; i < lines.length; i++) {
			text += lines[i];
		}
		closeTexts();
		return text;
	}

	private static void enterLevel(int level, int col, int row) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod("enterScene", new Class[] { int.class, int.class, int.class });
		m.setAccessible(true);
		m.invoke(GameHarness.boot(), new Object[] { Integer.valueOf(level), Integer.valueOf(col), Integer.valueOf(row) });
		assertTrue(GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
		assertEquals(level, GameHarness.getInt("currentLevel"));
		GameHarness.pause(300);
	}

	/**
	 * Walks on level 4 until a random battle starts, takes every foe's hp (as the last blow of
	 * a fight would), and presses on through the results back to the map. Returns how many of
	 * the foes were 山贼.
	 */
	private static int winBattle() throws Exception {
		for (int i = 0; i < 300 && GameHarness.getInt("selectedIndex") == 8; i++) {
			GameHarness.press(i % 2 == 0 ? GameHarness.LEFT : GameHarness.RIGHT);
		}
		Object[] foes = null;
		for (int i = 0; i < 100 && foes == null; i++) {
			Object battle = GameHarness.get("battleCanvas");
			foes = battle == null ? null : (Object[]) of(battle, "enemyStats");
			GameHarness.pause(100);
		}
		int swordsmen = 0;
		for (int i = 0; i < foes.length; i++) {
			if (((Integer) of(foes[i], "id")).intValue() == 0) {
				swordsmen++;
			}
			Field hp = foes[i].getClass().getDeclaredField("hp");
			hp.setAccessible(true);
			hp.setInt(foes[i], 0);
		}
		for (int i = 0; i < 100 && !(GameHarness.getInt("selectedIndex") == 8 && GameHarness.getInt("subState") == 11); i++) {
			GameHarness.press(FIRE);
		}
		assertEquals("back on level 4", 4, GameHarness.getInt("currentLevel"));
		GameHarness.pause(300);
		return swordsmen;
	}

	/** Pause menu (right soft key), entry 1 save or 2 load, confirmed with the left soft key. */
	private static void pauseMenu(int entry) {
		GameHarness.press(SR);
		assertEquals(13, GameHarness.getInt("subState"));
		for (int i = 0; i < 6 && GameHarness.getInt("selected") != entry; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.press(SL);
	}

	@Test
	public void taskIsTakenCountedSavedLoadedAndHandedIn() throws Exception {
		newGame();
		assertEquals("on offer", 0, counts()[0][0]);
		String offer = talkToGiver();
		assertTrue(offer, offer.indexOf("五个山贼") >= 0);
		assertEquals("taken", 1, counts()[0][0]);
		assertEquals(0, ((int[][]) GameHarness.get("takenTasks"))[0][0]);
		assertEquals("已杀0个", status());

		enterLevel(4, 8, 6);
		int kills = 0;
		for (int i = 0; i < 8 && kills == 0; i++) {
			kills += winBattle();
		}
		assertTrue(kills > 0);
		assertEquals("已杀" + kills + "个", status());
		int saved = task().amount;
		assertEquals("not yet in counts", 0, counts()[0][2]);
		pauseMenu(1);
		assertEquals("saved", 10, GameHarness.getInt("pausePage"));
		GameHarness.press(FIRE);
		GameHarness.press(SR);
		assertEquals("back on the map", 11, GameHarness.getInt("subState"));

		// More kills after the save; a load from the pause menu gives back the saved count.
		for (int i = 0; i < 8 && task().amount == saved; i++) {
			winBattle();
		}
		assertTrue(task().amount > saved);
		pauseMenu(2);
		assertTrue("loaded", GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(11), 5000));
		assertEquals("the saved kills", saved, task().amount);
		assertEquals("已杀" + saved + "个", status());

		// Up to the goal, then back to the giver, who takes the task in.
		for (int i = 0; i < 30 && task().amount < task().goal; i++) {
			winBattle();
		}
		assertEquals("已杀5个", status());
		enterLevel(0, 15, 12);
		String thanks = talkToGiver();
		assertTrue(thanks, thanks.indexOf("多谢") >= 0);
		assertTrue("handed in", task().done);
		assertEquals("已完成", status());
		assertEquals(2, counts()[0][0]);
	}
}
