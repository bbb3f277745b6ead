import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story played by keys from a new game, one game for the class in name order: the chapter
 * cards, the talks that move the chapters on, the scripted battle, and the activation gate (paid
 * item 7) where the story goes on to 当阳, with item 8 behind it; then, in a new game, the task
 * battles from their givers in the fields: task 1's won, task 2's lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
		RIGHT = GameHarness.RIGHT, SL = GameHarness.SOFT_LEFT, SR = GameHarness.SOFT_RIGHT;

	static Sprite player() {
		return (Sprite) GameHarness.get("player2");
	}

	static int chapter() {
		return GameHarness.getInt("chapterId");
	}

	static boolean scriptRunning() {
		return ((Boolean) GameHarness.get("animating2")).booleanValue();
	}

	static boolean onMap() {
		return GameHarness.getInt("selectedIndex") == 8 && GameHarness.getInt("subState") == 11 && !scriptRunning();
	}

	/**
	 * Plays what runs (a map being loaded, a script, a text page) by keys: subtitles skipped, pages
	 * turned, the first answer taken. Returns the chapter whose card was shown, or 0.
	 */
	static int playScript() {
		int card = 0;
		for (int i = 0; i < 400 && (GameHarness.getInt("selectedIndex") == 7 || scriptRunning() || GameHarness.getInt("subState") == 10); i++) {
			if (((Boolean) GameHarness.get("chapterTitleShown")).booleanValue()) {
				card = chapter();
			}
			int sub = GameHarness.getInt("subState");
			if (GameHarness.getInt("selectedIndex") == 8 && sub == 16) {
				GameHarness.press('0');
			} else if (GameHarness.getInt("selectedIndex") == 8 && (sub == 10 || sub == 17)) {
				GameHarness.press(FIRE);
			} else {
				GameHarness.pause(50);
			}
		}
		return card;
	}

	/** A random battle met on the way is fought with attacks to its end, back on the map; says if one was. */
	static boolean fightIfMet() throws Exception {
		int state = GameHarness.getInt("selectedIndex");
		if (state != 45 && state != 46 && !((Boolean) GameHarness.get("battleFlash")).booleanValue()) {
			return false;
		}
		assertTrue("the battle", BattleTest.waitState(46, 8000));
		BattleTest.fightUntil(12, 120000);
		BattleTest.closeResults();
		assertTrue("back on the map", BattleTest.waitState(8, 10000));
		GameHarness.pause(300);
		return true;
	}

	/**
	 * Holds a direction key until the player passes the coordinate, stops, or leaves the level. A
	 * battle met on the way is fought and the walk goes on; the sprite is held, as a battle drops it.
	 */
	static void walk(int key, int to) throws Exception {
		int level = GameHarness.getInt("currentLevel");
		for (int i = 0; i < 80 && level == GameHarness.getInt("currentLevel"); i++) {
			Sprite p = player();
			if (fightIfMet() || p == null) {
				continue;
			}
			if (!onMap()) {
				return;
			}
			int x = p.x, y = p.y;
			int pos = key == LEFT || key == RIGHT ? x : y;
			if (key == LEFT || key == UP ? pos <= to : pos >= to) {
				return;
			}
			GameHarness.press(key);
			if (fightIfMet()) {
				continue;
			}
			if (!onMap() || p.x == x && p.y == y) {
				return;
			}
		}
	}

	/** Walks to y (if yFirst), x, then y, then walks into the speaker below and presses fire. */
	static void talk(int x, int y, boolean yFirst) throws Exception {
		if (yFirst) {
			walk(player().y < y ? DOWN : UP, y);
		}
		walk(player().x < x ? RIGHT : LEFT, x);
		walk(player().y < y ? DOWN : UP, y);
		for (int i = 0; i < 6 && onMap(); i++) {
			GameHarness.press(DOWN);
			fightIfMet();
			GameHarness.press(FIRE);
		}
	}

	/**
	 * With the party a save made for the battle would hold (莫小雷 at level 8), talks to the
	 * speaker at (160, 192) and plays its script into the scripted battle it starts.
	 */
	static void talkIntoScriptedBattle(boolean yFirst) throws Exception {
		BattleField pl = BattleTest.player();
		pl.setLevel(0, 8);
		pl.setHp(0, pl.getMaxHp(0));
		talk(160, 160, yFirst);
		for (int i = 0; i < 40 && GameHarness.getInt("selectedIndex") != 46; i++) {
			playScript();
			GameHarness.pause(100);
		}
		assertEquals("the script's battle", 46, GameHarness.getInt("selectedIndex"));
		assertTrue("scripted", ((Boolean) GameHarness.get("awaitingChoice")).booleanValue());
	}

	@Test
	public void a_talksAndTheScriptedBattleMoveTheChaptersOn() throws Exception {
		GameHarness.boot();
		GameHarness.newGame();
		assertEquals("the chapter 1 card over the opening", 1, playScript());
		assertEquals("the opening ends in the next chapter", 2, chapter());

		// 老人 (54) in the town: his story is long enough for a second page
		talk(96, 160, true);
		assertEquals(54, GameHarness.getInt("speaker"));
		assertTrue("two pages", ((String[]) GameHarness.get("pageLines")).length > 2);
		playScript();
		assertEquals(3, chapter());
		// out of the south door to 卧龙岗 (level 4), where 百姓乙 (45) and the girl (22) talk the story on
		walk(player().x < 160 ? RIGHT : LEFT, 160);
		walk(DOWN, 400);
		assertTrue(GameHarness.waitFor("currentLevel", Integer.valueOf(4), 5000));
		playScript();
		talk(160, 160, false);
		playScript();
		assertEquals(4, chapter());
		talk(240, 128, true);
		assertEquals("the chapter 4 card", 4, playScript());
		assertEquals("to 诸葛亮家 by two chapter changes with their cutscenes, then the next chapter", 7, chapter());
		assertEquals(3, GameHarness.getInt("currentLevel"));

		talkIntoScriptedBattle(false);
		assertEquals("battleId = the next chapter", 8, GameHarness.getInt("battleId"));
		assertEquals("山贼头目", BattleTest.enemies(BattleTest.battle())[0].name);
		assertFalse("no capture in a scripted battle", ((Boolean) BattleTest.get(BattleTest.battle(), "captureAllowed")).booleanValue());
		BattleTest.fightUntil(12, 180000);
		BattleTest.closeResults();
		assertTrue(BattleTest.waitState(8, 10000));
		playScript();
		assertEquals("won: chapter 8's script, then the next chapter", 9, chapter());
		assertTrue(onMap());
	}

	/** Fire on 诸葛亮 until the paid prompt opens; returns its item. */
	static int talkToGate() throws Exception {
		talk(160, 160, false);
		for (int i = 0; i < 30 && GameHarness.getInt("subState") != 19; i++) {
			GameHarness.press(FIRE);
		}
		assertEquals("the paid prompt", 19, GameHarness.getInt("subState"));
		assertEquals("its price text", 0, GameHarness.getInt("dialogType"));
		return GameCanvas.levelIndex;
	}

	static void toTitleAndContinue() {
		assertTrue("the title", GameHarness.waitFor("subState", Integer.valueOf(4), 15000));
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
		playScript();
	}

	@Test
	public void b_theActivationGateStopsTheStoryUntilPaid() throws Exception {
		assertEquals(9, chapter());
		// a save before the gate: pause menu, 保存进度, 是
		GameHarness.press(SR);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertTrue("存档成功", GameHarness.waitFor("pausePage", Integer.valueOf(10), 2000));
		GameHarness.press(FIRE);
		GameHarness.press(SR);
		assertTrue(onMap());

		// 当阳: the activation prompt; unpaid, "游戏激活失败" and the title
		assertEquals(7, talkToGate());
		GameHarness.press(SL);
		assertTrue("failure", GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
		GameHarness.press(SL);
		toTitleAndContinue();
		assertFalse(((Boolean) GameHarness.get("specialUnlocked")).booleanValue());
		assertEquals("the story did not go on", 9, chapter());
		// the save continued, the gate again; 取消 also ends at the title
		assertEquals(7, talkToGate());
		GameHarness.press(SR);
		toTitleAndContinue();
		assertEquals(9, chapter());

		// paid (the test's own call to the stand-in): the script goes on to the next chapter,
		// where the next story point holds item 8
		assertEquals(7, talkToGate());
		Dialog.markPaidForTest();
		GameHarness.press(SL);
		assertTrue("bought", GameHarness.waitFor("dialogType", Integer.valueOf(1), 2000));
		GameHarness.press(SL);
		playScript();
		assertEquals(10, chapter());
		assertTrue(((Boolean) GameHarness.get("specialUnlocked")).booleanValue());
		assertEquals("残剑's news", 8, talkToGate());
		GameHarness.press(SL);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
		GameHarness.press(SL);
		// activated now (item 7 is kept in "sms"): a lost battle's revive is no longer free; unpaid, the title
		toTitleAndContinue();
		BattleTest.loseBattle();
		GameHarness.press(SL);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
		GameHarness.press(SL);
		assertTrue("unpaid, the title", GameHarness.waitFor("subState", Integer.valueOf(4), 15000));
	}

	@Test
	public void c_taskBattlesFromTheGivers_aWinThanks_aLossSaysSo() throws Exception {
		GameHarness.newGame();
		playScript();
		// town, south door, 卧龙岗, east door, 檀溪 (level 5): 庞统 (14) gives task 1
		walk(player().x < 160 ? RIGHT : LEFT, 160);
		walk(DOWN, 400);
		assertTrue(GameHarness.waitFor("currentLevel", Integer.valueOf(4), 5000));
		playScript();
		walk(DOWN, 192);
		walk(RIGHT, 400);
		assertTrue(GameHarness.waitFor("currentLevel", Integer.valueOf(5), 5000));
		playScript();
		int[][] counts = (int[][]) GameHarness.get("counts");
		assertEquals("on offer", 0, counts[1][0]);
		talkIntoScriptedBattle(true);
		assertEquals(0, GameHarness.getInt("battleId"));
		assertEquals("taken", 1, counts[1][0]);
		BattleTest.fightUntil(12, 180000);
		BattleTest.closeResults();
		assertTrue(BattleTest.waitState(8, 10000));
		playScript();
		assertTrue("won: the giver's thanks and the task is done", ((Role[]) GameHarness.get("tasks"))[1].done);
		// east door, 新野城外 (level 6): 强盗甲 (15) fights for task 2's stones, and the party loses;
		// the talk may leave the hero at y 164, where the way east is blocked at x 292
		walk(DOWN, 168);
		walk(RIGHT, 400);
		assertTrue(GameHarness.waitFor("currentLevel", Integer.valueOf(6), 5000));
		playScript();
		talkIntoScriptedBattle(true);
		assertEquals(1, GameHarness.getInt("battleId"));
		BattleTest.fightUntil(11, 180000);
		assertTrue("the giver speaks", GameHarness.waitFor("subState", Integer.valueOf(10), 15000));
		assertEquals(15, GameHarness.getInt("speaker"));
		String[] lines = (String[]) GameHarness.get("pageLines");
		String said = "";
		for (int i = 0; i < lines.length; i++) {
			said += lines[i];
		}
		assertEquals("lost: his words for a lost fight, not the thanks", RandomUtil.readText("/say/15.say", 13), said);
		playScript();
		assertEquals(3, counts[2][0]);
	}
}
