import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles driven through the running canvas: a new game reaches the map, a random encounter is
 * started the way the map starts one (awaitingChoice false, battleFlash true on a level with an
 * enemy table: the flash, then state 45 builds the BattleCanvas, then state 46), and the commands
 * are chosen with the keys. Enemy stats are lowered through the live BattleCanvas where a test needs
 * a short battle. Tests run in name order; the defeat test is last because it ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/** Level 4 has a random enemy table of one or two weak monsters. */
	private static final int LEVEL = 4;

	// ---- reflection helpers -------------------------------------------------------------------

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int getInt(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static void setGame(String name, Object value) throws Exception {
		field(GameCanvas.class, name).set(GameHarness.boot(), value);
	}

	static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}

	static BattleField player() {
		return (BattleField) GameHarness.get("player");
	}

	static Object battle() {
		return GameHarness.get("battleCanvas");
	}

	static int phase() throws Exception {
		Object b = battle();
		return b == null ? -100 : getInt(b, "phase");
	}

	static int state() {
		return GameHarness.getInt("selectedIndex");
	}

	/** Waits up to ms for the battle phase; returns whether it came. */
	static boolean waitPhase(int p, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (phase() == p) {
				return true;
			}
			GameHarness.pause(30);
		}
		return false;
	}

	static boolean waitState(int s, long ms) {
		return GameHarness.waitFor("selectedIndex", new Integer(s), ms);
	}

	// ---- game flow ------------------------------------------------------------------------------

	/** From wherever the game is (splash, title, intro, map), reaches the map by keys. */
	static void toMap() {
		GameHarness.boot();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int s = state();
			if (s == 8) {
				if (!((Boolean) GameHarness.get("animating2")).booleanValue()) {
					return;
				}
				// a script runs (the opening one after new game, a task's after its battle): skip
				// its subtitles, close its pages, take the first answer
				int sub = GameHarness.getInt("subState");
				if (sub == 16) {
					GameHarness.press('0');
				} else if (sub == 10 || sub == 17) {
					GameHarness.press(GameHarness.FIRE);
				}
			}
			if (s == 0) {
				GameHarness.press(GameHarness.SOFT_LEFT);
			} else if (s == 3) {
				GameHarness.press(GameHarness.FIRE);
			} else if (s == 44) {
				if (GameHarness.getInt("introPage") == -1) {
					GameHarness.press(GameHarness.FIRE);
				} else {
					GameHarness.press('0');
				}
			}
			GameHarness.pause(200);
		}
		throw new AssertionError("map not reached, state " + state());
	}

	/**
	 * Starts a random battle as the map's encounter does: no scripted choice pending, the battle
	 * flash armed. The flash runs in the map's paint and switches to state 45, whose update builds
	 * the BattleCanvas from the level's enemy table and switches to 46.
	 */
	static Object startRandomBattle(int level) throws Exception {
		toMap();
		setGame("currentLevel", new Integer(level));
		setGame("awaitingChoice", Boolean.FALSE);
		setGame("battleFlash", Boolean.TRUE);
		assertTrue("the flash leads to the battle", waitState(46, 6000));
		Object b = battle();
		assertNotNull(b);
		return b;
	}

	/** At the command menu of the current hero, moves to row and confirms. */
	static void command(int row) throws Exception {
		assertTrue("command menu", waitPhase(1, 8000));
		Object b = battle();
		for (int i = 0; i < 6 && getInt(b, "menuCursor") != row; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		assertEquals("command row", row, getInt(b, "menuCursor"));
		GameHarness.press(GameHarness.FIRE);
	}

	/** Moves a list cursor (row menuCursor + scrollOffset) to index. */
	static void pickRow(Object b, int index) throws Exception {
		for (int i = 0; i < 30; i++) {
			int row = getInt(b, "menuCursor") + getInt(b, "scrollOffset");
			if (row == index) {
				return;
			}
			GameHarness.press(row < index ? GameHarness.DOWN : GameHarness.UP);
		}
		assertEquals("list row", index, getInt(b, "menuCursor") + getInt(b, "scrollOffset"));
	}

	static Hero[] enemies(Object b) throws Exception {
		return (Hero[]) get(b, "enemyStats");
	}

	/** The battle's step counters, for a failure message. */
	static String dump() throws Exception {
		Object b = battle();
		if (b == null) {
			return "no battle, state " + state();
		}
		StringBuffer sb = new StringBuffer();
		String[] names = {"phase", "aiState", "aiStep", "activeEnemy", "activeIndex", "actionStage", "castStep",
			"subState", "attackStep", "menuCursor", "tickCount", "specialTimer", "bannerTimer"};
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]).append('=').append(get(b, names[i])).append(' ');
		}
		sb.append("bannerShown=").append(get(b, "bannerShown")).append(" attackPending=").append(get(b, "attackPending"));
		Hero[] foes = enemies(b);
		boolean[] flags = (boolean[]) get(b, "enemyToAct");
		for (int i = 0; i < foes.length; i++) {
			sb.append(" [hp=").append(foes[i].hp).append(" act=").append(flags[i]).append(']');
		}
		sb.append(" subState=").append(GameHarness.get("subState")).append(" busy=").append(GameCanvas.busy);
		return sb.toString();
	}

	/** Attacks the first living enemy each round until the battle leaves the fighting phases. */
	static void fightUntil(int endPhase, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int p = phase();
			if (p == endPhase) {
				return;
			}
			if (p == 1) {
				command(0);
				if (waitPhase(2, 2000)) {
					GameHarness.press(GameHarness.FIRE);
				}
			}
			GameHarness.pause(50);
		}
		throw new AssertionError("phase " + endPhase + " not reached: " + dump());
	}

	/** Dismisses the victory panel and the result pages until the battle is closed. */
	static void closeResults() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && battle() != null) {
			Object b = battle();
			if (getInt(b, "phase") == 12 || getInt(b, "phase") == 10) {
				if (((Boolean) get(b, "panelShown")).booleanValue()) {
					GameHarness.press(GameHarness.FIRE);
				}
			}
			GameHarness.pause(50);
		}
	}

	// ---- tests ----------------------------------------------------------------------------------

	@Test
	public void a_attackKillsAndVictoryPays() throws Exception {
		Object b = startRandomBattle(LEVEL);
		assertTrue(waitPhase(1, 8000));
		BattleField pl = player();
		Hero[] foes = enemies(b);
		int gold = pl.gold;
		int expectGold = 0;
		int expectExp = 0;
		for (int i = 0; i < foes.length; i++) {
			foes[i].hp = 1;
			expectGold += foes[i].exp * 10;
			expectExp += 10 * foes[i].level;
		}
		int level = pl.getLevel(0);
		int exp = pl.getExp(0);
		int courage = pl.courage;
		int[] held = new int[Action.TABLE.length];
		for (int id = 0; id < held.length; id++) {
			held[id] = pl.bag.indexOfItem(id) < 0 ? 0 : pl.bag.items[pl.bag.indexOfItem(id)].count;
		}
		fightUntil(12, 60000);
		GameHarness.pause(200);
		// each enemy may drop an item; what dropped is listed on the first result page and is in the bag
		int[][] drops = (int[][]) get(b, "drops");
		for (int i = 0; i < getInt(b, "rewardCount"); i++) {
			int id = drops[i][0];
			assertEquals("drop " + id, held[id] + drops[i][1], pl.bag.items[pl.bag.indexOfItem(id)].count);
		}
		assertEquals("gold = sum of enemy exp x 10", gold + expectGold, pl.gold);
		assertEquals("one 胆魄 a won battle", courage + 1, pl.courage);
		assertEquals(expectExp, getInt(b, "expGained"));
		// exp left after the level-ups equals exp + gain - the thresholds passed
		int total = exp + expectExp;
		int lv = level;
		while (total >= 20 * lv * lv) {
			total -= 20 * lv * lv;
			lv++;
		}
		assertEquals(lv, pl.getLevel(0));
		assertEquals(total, pl.getExp(0));
		closeResults();
		assertTrue("back on the map", waitState(8, 10000));
		assertFalse("keys are taken on the map again", GameCanvas.busy);
	}

	/** Ends the battle by lowering every enemy to 1 HP and attacking; returns to the map. */
	static void winAndClose() throws Exception {
		Hero[] foes = enemies(battle());
		for (int i = 0; i < foes.length; i++) {
			if (foes[i].hp > 0) {
				foes[i].hp = 1;
				foes[i].defense = 0;
				foes[i].attack = 0;
			}
		}
		fightUntil(12, 60000);
		closeResults();
		assertTrue("back on the map", waitState(8, 10000));
		assertFalse("keys are taken on the map again", GameCanvas.busy);
	}

	@Test
	public void b_skillSpendsItsCost() throws Exception {
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		Skill skill = pl.skills[0][0];
		assertEquals("hero 0's first skill costs 真气", 0, skill.costType);
		assertTrue(skill.cost > 0);
		// short of 真气: "真气不足" (sub-state 3), confirm returns to the list
		pl.setMp(0, skill.cost - 1);
		command(1);
		assertTrue(waitPhase(3, 2000));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, getInt(b, "subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, getInt(b, "subState"));
		// enough 真气: the target is picked, the cost is paid when the skill runs
		pl.setMp(0, pl.getMaxMp(0));
		int mp = pl.getMp(0);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("enemy target pick", 1, getInt(b, "subState"));
		Hero[] foes = enemies(b);
		// foes that outlive the skill, so the enemy turn follows it
		for (int i = 0; i < foes.length; i++) {
			foes[i].hp = foes[i].maxHp = 1000;
		}
		int target = ((int[]) get(b, "selectedUnits"))[0];
		int hp = foes[target].hp;
		GameHarness.press(GameHarness.FIRE);
		assertTrue("skill runs", waitPhase(8, 3000));
		assertTrue("enemy turn after the skill", waitPhase(9, 15000));
		assertEquals("cost paid once", mp - skill.cost, pl.getMp(0));
		assertTrue("the skill hurt its target", foes[target].hp < hp);
		winAndClose();
	}

	@Test
	public void c_shopBuysAndItemHeals() throws Exception {
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		Hero[] foes = enemies(b);
		for (int i = 0; i < foes.length; i++) {
			foes[i].attack = 0;
		}
		pl.gold = 100;
		int held = pl.bag.indexOfItem(0) < 0 ? 0 : pl.bag.items[pl.bag.indexOfItem(0)].count;
		// 商: the first good is item 0 (30% HP), price 50
		command(2);
		assertTrue(waitPhase(4, 2000));
		GameHarness.press(GameHarness.FIRE);
		assertEquals("quantity", 1, getInt(b, "subState"));
		assertEquals(1, getInt(b, "buyCount"));
		// one press, one step
		GameHarness.press(GameHarness.DOWN);
		assertEquals(2, getInt(b, "buyCount"));
		GameHarness.press(GameHarness.UP);
		assertEquals(1, getInt(b, "buyCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, getInt(b, "subState"));
		assertEquals("购买成功", 0, ((Byte) get(b, "actionResult")).byteValue());
		assertEquals(50, pl.gold);
		assertEquals(held + 1, pl.bag.items[pl.bag.indexOfItem(0)].count);
		GameHarness.press(GameHarness.FIRE);
		// too little gold: "金钱不够", the host's delay is set to 11
		pl.gold = 10;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("金钱不够", 1, ((Byte) get(b, "actionResult")).byteValue());
		assertEquals(10, pl.gold);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(11, GameHarness.getInt("delay"));
		// ... and item 5's prompt (buy 5000 gold) opens; 取消 returns to the battle's shop
		assertTrue(GameHarness.waitFor("subState", new Integer(19), 2000));
		assertEquals(5, GameHarness.getInt("levelIndex"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor("subState", new Integer(11), 2000));
		assertEquals(10, pl.gold);
		// a full stack: "超过最大携带数量"
		pl.gold = 1000;
		pl.bag.items[pl.bag.indexOfItem(0)].count = 99;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("超过最大携带数量", 2, ((Byte) get(b, "actionResult")).byteValue());
		assertEquals(1000, pl.gold);
		assertEquals(99, pl.bag.items[pl.bag.indexOfItem(0)].count);
		GameHarness.press(GameHarness.FIRE);
		pl.bag.items[pl.bag.indexOfItem(0)].count = held + 1;
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(waitPhase(1, 2000));
		// 物 refuses a material: "不能使用", back to the hero pick
		pl.bag.addItem(16, 1);
		command(3);
		assertTrue(waitPhase(5, 2000));
		pickRow(b, pl.bag.indexOfItem(16));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("不能使用", 5, getInt(b, "subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, getInt(b, "subState"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, getInt(b, "subState"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(waitPhase(1, 2000));
		// 物: the item on hero 0 heals 30% of max HP when the hero acts
		int max = pl.getMaxHp(0);
		pl.setHp(0, max / 2);
		command(3);
		assertTrue(waitPhase(5, 2000));
		pickRow(b, pl.bag.indexOfItem(0));
		GameHarness.press(GameHarness.FIRE);
		assertEquals("hero pick", 1, getInt(b, "subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals("item leaves the bag when queued", held, pl.bag.indexOfItem(0) < 0 ? 0 : pl.bag.items[pl.bag.indexOfItem(0)].count);
		assertTrue(waitPhase(9, 8000));
		assertEquals("healed 30%", max / 2 + max * 30 / 100, pl.getHp(0));
		winAndClose();
	}

	@Test
	public void d_captureRemovesTheEnemy() throws Exception {
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		int captured = pl.captureCount;
		int total = pl.capturedTotal;
		command(4);
		assertTrue(waitPhase(6, 2000));
		int target = getInt(b, "targetCursor");
		GameHarness.press(GameHarness.FIRE);
		assertTrue(waitPhase(8, 2000));
		long end = System.currentTimeMillis() + 10000;
		while (enemies(b)[target].hp > 0 && System.currentTimeMillis() < end) {
			GameHarness.pause(50);
		}
		assertEquals(0, enemies(b)[target].hp);
		assertFalse(((boolean[]) get(b, "canTarget"))[target]);
		assertEquals(captured + 1, pl.captureCount);
		assertEquals(total + 1, pl.capturedTotal);
		winAndClose();
	}

	@Test
	public void e_cancelStepsBackAndTurnOrder() throws Exception {
		toMap();
		BattleField pl = player();
		// a second hero in the party, as the team screen seats one
		pl.partySlots[1] = 1;
		pl.setHp(1, pl.getMaxHp(1));
		try {
			Object b = startRandomBattle(LEVEL);
			Hero[] foes = enemies(b);
			for (int i = 0; i < foes.length; i++) {
				foes[i].attack = 0;
			}
			int[][] queue = (int[][]) get(b, "actionQueue");
			// hero 0 queues an item, hero 1 steps back: hero 0 chooses again and gets the item back
			pl.bag.addItem(0, 2);
			int held = pl.bag.items[pl.bag.indexOfItem(0)].count;
			command(3);
			assertTrue(waitPhase(5, 2000));
			pickRow(b, pl.bag.indexOfItem(0));
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			assertTrue(waitPhase(1, 2000));
			assertEquals("hero 1 chooses", 1, getInt(b, "selectedIndex"));
			assertEquals(held - 1, pl.bag.items[pl.bag.indexOfItem(0)].count);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertTrue(waitPhase(1, 2000));
			assertEquals("back to hero 0", 0, getInt(b, "selectedIndex"));
			assertEquals(-1, queue[0][0]);
			assertEquals("item refunded", held, pl.bag.items[pl.bag.indexOfItem(0)].count);
			// both heroes use the item in one round: both are healed, in slot order, before the enemies
			int max0 = pl.getMaxHp(0);
			int max1 = pl.getMaxHp(1);
			pl.setHp(0, max0 / 2);
			pl.setHp(1, max1 / 2);
			for (int hero = 0; hero < 2; hero++) {
				command(3);
				assertTrue(waitPhase(5, 2000));
				pickRow(b, pl.bag.indexOfItem(0));
				GameHarness.press(GameHarness.FIRE);
				for (int i = 0; i < 3 && getInt(b, "targetCursor") != hero; i++) {
					GameHarness.press(GameHarness.DOWN);
				}
				GameHarness.press(GameHarness.FIRE);
			}
			StringBuffer order = new StringBuffer();
			long end = System.currentTimeMillis() + 15000;
			while (phase() != 9 && System.currentTimeMillis() < end) {
				if (phase() == 8 && (order.length() == 0 || order.charAt(order.length() - 1) - '0' != getInt(b, "activeIndex"))) {
					order.append(getInt(b, "activeIndex"));
				}
				GameHarness.pause(20);
			}
			assertEquals("heroes act in slot order, then the enemies", "01", order.toString());
			assertEquals(max0 / 2 + max0 * 30 / 100, pl.getHp(0));
			assertEquals("the second hero's item is not skipped", max1 / 2 + max1 * 30 / 100, pl.getHp(1));
			winAndClose();
		} finally {
			pl.partySlots[1] = -1;
		}
	}

	@Test
	public void f_poOpensThePaidPromptAndUnpaidChangesNothing() throws Exception {
		Object b = startRandomBattle(LEVEL);
		assertTrue(waitPhase(1, 8000));
		Hero[] foes = enemies(b);
		int[] hp = new int[foes.length];
		for (int i = 0; i < foes.length; i++) {
			hp[i] = foes[i].hp;
		}
		// 破 is row 5: left from row 0 wraps to it in a random battle
		GameHarness.press(GameHarness.LEFT);
		assertEquals(5, getInt(b, "menuCursor"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue("paid prompt", GameHarness.waitFor("subState", new Integer(19), 2000));
		assertEquals(10, GameHarness.getInt("levelIndex"));
		// 确定 sends through the billing stand-in, which answers unpaid; the battle goes on
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.pause(300);
		for (int i = 0; i < 5 && GameHarness.getInt("subState") == 19; i++) {
			GameHarness.press(GameHarness.SOFT_LEFT);
		}
		assertTrue("back in the battle", GameHarness.waitFor("subState", new Integer(11), 3000));
		assertFalse(GameCanvas.stageCleared);
		assertEquals(1, phase());
		for (int i = 0; i < foes.length; i++) {
			assertEquals("enemy unchanged", hp[i], foes[i].hp);
		}
		// 取消 also returns to the battle
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("subState", new Integer(19), 2000));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor("subState", new Integer(11), 2000));
		assertEquals(1, phase());
		winAndClose();
	}

	@Test
	public void g_hitAndDamageRules() throws Exception {
		Class c = BattleCanvas.class;
		Method roll = c.getDeclaredMethod("rollHitResult", new Class[] {int.class, int.class});
		Method sub = c.getDeclaredMethod("clampSubtract", new Class[] {int.class, int.class});
		Method add = c.getDeclaredMethod("clampAdd", new Class[] {int.class, int.class, int.class});
		roll.setAccessible(true);
		sub.setAccessible(true);
		add.setAccessible(true);
		for (int i = 0; i < 20; i++) {
			assertEquals("sure miss", 1, ((Integer) roll.invoke(null, new Object[] {new Integer(100), new Integer(100)})).intValue());
			assertEquals("sure crit", 2, ((Integer) roll.invoke(null, new Object[] {new Integer(-5), new Integer(100)})).intValue());
			assertEquals("plain hit", 0, ((Integer) roll.invoke(null, new Object[] {new Integer(0), new Integer(0)})).intValue());
		}
		assertEquals(0, ((Integer) sub.invoke(null, new Object[] {new Integer(5), new Integer(8)})).intValue());
		assertEquals(3, ((Integer) sub.invoke(null, new Object[] {new Integer(8), new Integer(5)})).intValue());
		assertEquals(100, ((Integer) add.invoke(null, new Object[] {new Integer(90), new Integer(20), new Integer(100)})).intValue());
		assertEquals(95, ((Integer) add.invoke(null, new Object[] {new Integer(80), new Integer(15), new Integer(100)})).intValue());

		// in a battle: the hero's attack = max(0, maxAttack - defense), doubled on a crit, never a
		// miss when the enemy's evasion is below the hero's accuracy; the enemy's attack = max(0,
		// attack - the hero's defense), doubled on a crit, 0 on a miss
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		Hero[] foes = enemies(b);
		for (int i = 0; i < foes.length; i++) {
			foes[i].hp = 1000;
			foes[i].maxHp = 1000;
			foes[i].evasion = 0;
			foes[i].defense = 3;
			foes[i].attack = 20;
		}
		pl.setHp(0, pl.getMaxHp(0));
		int dealt = pl.getMaxAttack(0) - 3;
		int taken = 20 - pl.getDefense(0);
		command(0);
		assertTrue(waitPhase(2, 2000));
		int target = getInt(b, "targetCursor");
		GameHarness.press(GameHarness.FIRE);
		assertTrue(waitPhase(9, 8000));
		int lost = 1000 - foes[target].hp;
		assertTrue("hero hit " + lost + " for " + dealt, lost == dealt || lost == 2 * dealt);
		int hp = pl.getHp(0);
		assertTrue(waitPhase(1, 15000));
		int hurt = hp - pl.getHp(0);
		assertTrue("enemies hit " + hurt + " for " + taken + " each", hurt % taken == 0 && hurt <= 2 * taken * foes.length);
		winAndClose();
	}

	@Test
	public void h_scriptedChapter4BattleHelpTourBossAndScript() throws Exception {
		toMap();
		int chapter = GameHarness.getInt("chapterId");
		setGame("chapterId", new Integer(4));
		try {
			// a task's battle (advanceStage action 4 on task 2, mode 1): scripted, battleId 1
			setGame("awaitingChoice", Boolean.TRUE);
			setGame("battleId", new Integer(1));
			setGame("battleFlash", Boolean.TRUE);
			assertTrue("battle state 46", waitState(46, 6000));
			Object b = battle();
			assertEquals("the enemy of battleId 1", 2, enemies(b)[0].id);
			// chapter 4: the help tour of five pages, one per command
			assertTrue("help tour", waitPhase(14, 5000));
			for (int i = 0; i < 60 && phase() == 14; i++) {
				GameHarness.press(GameHarness.FIRE);
			}
			assertTrue(waitPhase(1, 3000));
			// 破 is grey here and the cursor does not reach it
			GameHarness.press(GameHarness.LEFT);
			assertEquals(4, getInt(b, "menuCursor"));
			GameHarness.press(GameHarness.RIGHT);
			assertEquals(0, getInt(b, "menuCursor"));
			// 擒 is refused on a scripted battle: "不能对boss使用"
			command(4);
			assertTrue(waitPhase(6, 2000));
			GameHarness.press(GameHarness.FIRE);
			assertEquals(1, getInt(b, "menuCursor"));
			GameHarness.press(GameHarness.FIRE);
			assertEquals(0, getInt(b, "menuCursor"));
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertTrue(waitPhase(1, 2000));
			// in the chapter-4 battle every enemy hit takes 1 HP
			BattleField pl = player();
			pl.setHp(0, pl.getMaxHp(0));
			int hp = pl.getHp(0);
			command(0);
			GameHarness.press(GameHarness.FIRE);
			assertTrue(waitPhase(9, 8000));
			assertTrue(waitPhase(1, 15000));
			assertTrue("1 per hit", hp - pl.getHp(0) <= 1);
			winAndClose();
			// a won task battle stores 1 for task 2 and hands the task's script to the runner
			assertEquals(1, ((int[][]) GameHarness.get("counts"))[2][0]);
			int[][] taskScript = ((Role[]) GameHarness.get("tasks"))[2].script;
			int[][] script = (int[][]) GameHarness.get("script");
			assertEquals("the task's script runs on the map", taskScript.length, script.length);
			for (int i = 0; i < script.length; i++) {
				for (int j = 0; j < 4; j++) {
					assertEquals(taskScript[i][j], script[i][j]);
				}
			}
		} finally {
			setGame("chapterId", new Integer(chapter));
		}
	}

	@Test
	public void i_victoryCountsTaskKills() throws Exception {
		toMap();
		// task 0 (a kill task) under way, as its giver's script leaves it
		int[][] counts = (int[][]) GameHarness.get("counts");
		counts[0][0] = 1;
		call(GameHarness.boot(), "setTaskState", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(1)});
		call(GameHarness.boot(), "rebuildTasks", new Class[0], new Object[0]);
		Role task = ((Role[]) GameHarness.get("tasks"))[0];
		assertEquals("a kill task", 1, task.kind);
		int before = task.amount;
		// level 4's table rolls one or two of monsters 0 and 1
		Object b = startRandomBattle(LEVEL);
		int kills = 0;
		Hero[] foes = enemies(b);
		for (int i = 0; i < foes.length; i++) {
			if (foes[i].id == task.target) {
				kills++;
			}
		}
		winAndClose();
		assertEquals("one per enemy of the task's kind", Math.min(task.goal, before + kills), ((Role[]) GameHarness.get("tasks"))[0].amount);
	}

	@Test
	public void j_groupSkillCostsSpiritAndFreezes() throws Exception {
		toMap();
		BattleField pl = player();
		// slot 5 of hero 0: 怒气 cost, five targets, three waves, freeze
		if (pl.skillLevels[0][5] < 0) {
			pl.addSkill(0, 5, 1);
		}
		Skill skill = pl.skills[0][5];
		assertEquals(1, skill.costType);
		assertEquals(5, skill.targetCount);
		assertEquals(1, skill.statusType);
		// level 17's table rolls three enemies
		Object b = startRandomBattle(17);
		Hero[] foes = enemies(b);
		int[] hp = new int[foes.length];
		for (int i = 0; i < foes.length; i++) {
			foes[i].hp = foes[i].maxHp = 1000;
			foes[i].defense = 0;
			foes[i].attack = 0;
			foes[i].resistances[0] = 0;
			hp[i] = foes[i].hp;
		}
		pl.setSp(0, skill.cost - 1);
		command(1);
		assertTrue(waitPhase(3, 2000));
		pickRow(b, 5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("怒气不足", 4, getInt(b, "subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, getInt(b, "subState"));
		pl.setSp(0, 100);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, getInt(b, "subState"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(waitPhase(8, 2000));
		assertTrue(waitPhase(9, 20000));
		assertEquals("怒气 paid", 100 - skill.cost, pl.getSp(0));
		Object[] sprites = (Object[]) get(b, "enemies");
		for (int i = 0; i < foes.length; i++) {
			assertTrue("every enemy is hit", foes[i].hp < hp[i]);
			assertEquals("and frozen", skill.statusValue, getInt(sprites[i], "stunTurns"));
		}
		winAndClose();
	}

	/** Waits up to 15 s for the formation special to be armed and then to land; returns whether it did. */
	static boolean specialLands(Object b) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		boolean fired = false;
		while (System.currentTimeMillis() < end) {
			boolean pending = ((Boolean) get(b, "attackPending")).booleanValue();
			if (fired && !pending) {
				return true;
			}
			fired |= pending;
			GameHarness.pause(20);
		}
		return false;
	}

	@Test
	public void k_formationGaugeFillsAndTheSpecialFires() throws Exception {
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		Formation special = pl.specials[pl.specialIndex];
		assertEquals("白马阵 hits every enemy", 0, special.targetType);
		Hero[] foes = enemies(b);
		for (int i = 0; i < foes.length; i++) {
			foes[i].hp = foes[i].maxHp = 1000;
			foes[i].defense = 0;
			foes[i].attack = 0;
			foes[i].evasion = 0;
		}
		// one hit short of passing the cost: the hero's attack adds the point that fires it
		pl.specialPower = special.cost;
		int blow = pl.getAttack(0) * special.power / 100;
		command(0);
		assertTrue(waitPhase(2, 2000));
		int target = getInt(b, "targetCursor");
		GameHarness.press(GameHarness.FIRE);
		assertTrue("the special fired", specialLands(b));
		assertEquals("the gauge pays the cost", 1, pl.specialPower);
		for (int i = 0; i < foes.length; i++) {
			int lost = 1000 - foes[i].hp;
			assertTrue("enemy " + i + " lost " + lost, i == target ? lost >= blow + pl.getMaxAttack(0) : lost == blow);
		}
		// 诛邪阵, fired before any skill has picked targets, puts a status on every enemy
		pl.specialIndex = 2;
		try {
			special = pl.specials[2];
			assertEquals(8, special.targetType);
			pl.specialPower = special.cost;
			command(0);
			assertTrue(waitPhase(2, 2000));
			GameHarness.press(GameHarness.FIRE);
			assertTrue("the special fired and landed", specialLands(b));
			Object[] sprites = (Object[]) get(b, "enemies");
			for (int i = 0; i < foes.length; i++) {
				int turns = getInt(sprites[i], "stunTurns") + getInt(sprites[i], "poisonTurns") + getInt(sprites[i], "confuseTurns");
				assertTrue("enemy " + i + " has a status", turns > 0);
			}
		} finally {
			pl.specialIndex = 0;
		}
		winAndClose();
	}

	@Test
	public void l_healSkillLandsOnThePickedHero() throws Exception {
		toMap();
		BattleField pl = player();
		// 黄月瑛 seated second: her first skill heals one hero 30% of max HP for 真气
		pl.partySlots[1] = 2;
		pl.setHp(2, pl.getMaxHp(2));
		pl.setMp(2, pl.getMaxMp(2));
		try {
			Skill heal = pl.skills[2][0];
			assertEquals("a heal", 1, heal.effectKind);
			assertEquals(1, heal.targetCount);
			Object b = startRandomBattle(LEVEL);
			Hero[] foes = enemies(b);
			for (int i = 0; i < foes.length; i++) {
				foes[i].attack = 0;
				foes[i].hp = 1000;
			}
			int max0 = pl.getMaxHp(0);
			int max2 = pl.getMaxHp(2);
			pl.setHp(0, max0 / 2);
			pl.setHp(2, max2 / 2);
			int mp = pl.getMp(2);
			command(0);
			GameHarness.press(GameHarness.FIRE);
			// her turn: 技, the heal, the ally cursor moved to herself (slot 1)
			command(1);
			assertTrue(waitPhase(3, 2000));
			GameHarness.press(GameHarness.FIRE);
			assertEquals("ally pick", 2, getInt(b, "subState"));
			GameHarness.press(GameHarness.DOWN);
			assertEquals(1, ((int[]) get(b, "selectedUnits"))[0]);
			GameHarness.press(GameHarness.FIRE);
			assertTrue(waitPhase(9, 20000));
			assertEquals("真气 paid", mp - heal.cost, pl.getMp(2));
			assertEquals("the picked hero is healed", max2 / 2 + max2 * heal.power / 100, pl.getHp(2));
			assertEquals("the other hero is not", max0 / 2, pl.getHp(0));
			winAndClose();
		} finally {
			pl.partySlots[1] = -1;
		}
	}

	@Test
	public void m_poisonSkillTicksOnTheEnemysTurn() throws Exception {
		toMap();
		BattleField pl = player();
		// 李天启 alone: his first skill hits one enemy and poisons it for statusValue turns
		int[] seats = (int[]) pl.partySlots.clone();
		pl.partySlots[0] = 1;
		pl.setHp(1, pl.getMaxHp(1));
		pl.setMp(1, pl.getMaxMp(1));
		try {
			Skill skill = pl.skills[1][0];
			assertEquals("poison", 2, skill.statusType);
			assertEquals(0, skill.targetType);
			Object b = startRandomBattle(LEVEL);
			Hero[] foes = enemies(b);
			for (int i = 0; i < foes.length; i++) {
				foes[i].hp = foes[i].maxHp = 1000;
				foes[i].attack = 0;
				foes[i].resistances[1] = 0;
			}
			command(1);
			assertTrue(waitPhase(3, 2000));
			GameHarness.press(GameHarness.FIRE);
			int target = ((int[]) get(b, "selectedUnits"))[0];
			GameHarness.press(GameHarness.FIRE);
			assertTrue(waitPhase(9, 20000));
			Object sprite = ((Object[]) get(b, "enemies"))[target];
			int hit = 1000 - foes[target].hp;
			int poison = getInt(sprite, "poisonDamage");
			assertEquals(skill.statusValue, getInt(sprite, "poisonTurns"));
			assertTrue("30% of the blow", poison == hit * 30 / 100 || poison == hit / 2 * 30 / 100);
			int hp = foes[target].hp;
			long end = System.currentTimeMillis() + 15000;
			while (phase() == 9 && System.currentTimeMillis() < end) {
				GameHarness.pause(20);
			}
			assertEquals("the poison ticks when the enemy acts", hp - poison, foes[target].hp);
			winAndClose();
		} finally {
			pl.partySlots[0] = seats[0];
		}
	}

	@Test
	public void n_walkingOnAnEncounterLevelMeetsABattle() throws Exception {
		// after a battle on level 4 the player stands on its map again; walking there meets the
		// next random battle (the map's encounter roll, the flash, state 45, state 46)
		startRandomBattle(LEVEL);
		winAndClose();
		// enter the field as its world-map node does, on its road
		java.lang.reflect.Method enter = GameCanvas.class.getDeclaredMethod("enterScene", new Class[] {int.class, int.class, int.class});
		enter.setAccessible(true);
		enter.invoke(GameHarness.boot(), new Object[] {new Integer(LEVEL), new Integer(8), new Integer(6)});
		assertTrue(waitState(8, 10000));
		GameHarness.pause(300);
		assertEquals(LEVEL, GameHarness.getInt("currentLevel"));
		// back and forth along the road, never right of where the player stands (the door is to the right)
		int home = ((Sprite) GameHarness.get("player2")).x;
		for (int i = 0; i < 400 && state() == 8; i++) {
			GameHarness.press(((Sprite) GameHarness.get("player2")).x >= home ? GameHarness.LEFT : GameHarness.RIGHT);
			assertEquals("still on the field", LEVEL, GameHarness.getInt("currentLevel"));
		}
		assertTrue("a random battle", waitState(46, 6000));
		assertTrue("a random battle allows capture", ((Boolean) get(battle(), "captureAllowed")).booleanValue());
		winAndClose();
	}

	@Test
	public void o_enemyGroupSkillHitsEachHeroOnce() throws Exception {
		toMap();
		BattleField pl = player();
		// three heroes seated; the enemies' skill 26 hits three of the party
		pl.partySlots[1] = 1;
		pl.partySlots[2] = 2;
		for (int h = 0; h < 3; h++) {
			pl.setHp(h, pl.getMaxHp(h));
		}
		try {
			assertEquals(3, new Skill(26, 0).targetCount);
			Object b = startRandomBattle(17);
			Hero[] foes = enemies(b);
			for (int i = 0; i < foes.length; i++) {
				foes[i].hp = foes[i].maxHp = 1000;
				foes[i].attack = 0;
				foes[i].skillIds = new int[] {26, -1};
			}
			// an enemy picks its skill one turn in six: attack until one does
			int[] targets = null;
			long end = System.currentTimeMillis() + 120000;
			while (targets == null && System.currentTimeMillis() < end) {
				if (phase() == 1) {
					command(0);
					GameHarness.press(GameHarness.FIRE);
				}
				if (phase() == 9 && getInt(b, "aiState") == 4 && getInt(b, "actionStage") > 0) {
					targets = (int[]) ((int[]) get(b, "selectedUnits")).clone();
				}
				GameHarness.pause(20);
			}
			assertNotNull("an enemy used its skill", targets);
			assertEquals(3, targets.length);
			assertTrue("three different heroes " + targets[0] + targets[1] + targets[2],
				targets[0] != targets[1] && targets[0] != targets[2] && targets[1] != targets[2]);
			winAndClose();
		} finally {
			pl.partySlots[1] = -1;
			pl.partySlots[2] = -1;
		}
	}

	/** Fights a random battle against enemies too strong to survive until it is lost: item 11's prompt (revive) opens. */
	static void loseBattle() throws Exception {
		Object b = startRandomBattle(LEVEL);
		BattleField pl = player();
		Hero[] foes = enemies(b);
		for (int i = 0; i < foes.length; i++) {
			foes[i].attack = 999;
			foes[i].hp = foes[i].maxHp = 10000;
		}
		pl.setHp(0, 1);
		fightUntil(11, 60000);
		assertTrue("the revive prompt", GameHarness.waitFor("subState", new Integer(19), 15000));
		assertEquals(11, GameHarness.getInt("levelIndex"));
	}

	@Test
	public void z_defeatInARandomBattleOffersTheReviveAndCancelGoesToTheTitle() throws Exception {
		loseBattle();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue("game over: the title", waitState(3, 15000));
		assertFalse(GameCanvas.busy);
	}
}
