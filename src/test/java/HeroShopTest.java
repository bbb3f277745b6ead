/*
 * Runs JUnit tests in name order against one game shared through GameHarness. The tests read and
 * write fields of GameCanvas, BattleField, HeroScreen and ShopScreen by reflection to set up each
 * case and check its outcome. Each test calls toMap first, which closes a leftover screen, starts
 * a new game if the map is not shown, and plays the opening script out. Keys go in through
 * GameHarness.press, whose pauses let the game loop act before any assertion reads state. Some
 * tests depend on state left by earlier ones, such as f_ walking east so that k_ finds the chest,
 * and several reset the level, hit points or gold they changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero screen, the shops, the inn, the chest and the quests of a new game, driven by keys
 * through the running canvas. The tests share one game (one JVM per class); each starts on the map
 * of level 0 and leaves the game there. The left soft key opens the hero screen from the map; the
 * merchants, the innkeeper and the chest are talked to with fire from the cell below them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroShopTest {

	/**
	 * The arrows, fire and the soft keys reuse GameHarness's negative codes. KEY1 and KEY3 are the
	 * character codes of '1' and '3' (49 and 51); on the hero pages KEY3 steps the sub-tab forward
	 * and KEY1 steps it back.
	 */
	private static final int SL = GameHarness.SOFT_LEFT, SR = GameHarness.SOFT_RIGHT, FIRE = GameHarness.FIRE,
		UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
		KEY1 = 49, KEY3 = 51;

	// ---- the game ------------------------------------------------------------------------------

	private static BattleField player() {
		// The live BattleField held by the canvas; tests change its fields in place between key
		// presses.
		return (BattleField) GameHarness.get("player");
	}

	private static boolean scriptRunning() {
		// Read as the flag of a running script; toMap keeps feeding keys until it clears.
		return ((Boolean) GameHarness.get("animating2")).booleanValue();
	}

	/** Splash, title, new game, difficulty, intro skipped, then the opening script played out. */
	private static void toMap() {
		// Only the first call starts the emulator; later calls return the same canvas.
		GameHarness.boot();
		// A test that failed half way may have left a screen open.
		for (int i = 0; i < 8 && (GameHarness.getInt("subState") == 12 || GameHarness.getInt("subState") == 30); i++) {
			GameHarness.press(SR);
		}
		// selectedIndex 8 is the map, so any other value, such as the title or a battle (46),
		// starts a new game.
		if (GameHarness.getInt("selectedIndex") != 8) {
			GameHarness.newGame();
		}
		// At most 150 rounds of the opening script. Sub-state 16 is answered with key '0' (code
		// 48), 10 and 17 with fire, and any other state waits 100 ms for the script to move on.
		for (int i = 0; i < 150 && scriptRunning(); i++) {
			int sub = GameHarness.getInt("subState");
			if (sub == 16) {
				GameHarness.press(48);
			} else if (sub == 10 || sub == 17) {
				GameHarness.press(FIRE);
			} else {
				GameHarness.pause(100);
			}
		}
		assertFalse("the opening script ended", scriptRunning());
		// Fire closes any page left after the script, up to ten presses, until sub-state 11,
		// walking on the map.
		for (int i = 0; i < 10 && GameHarness.getInt("subState") != 11; i++) {
			GameHarness.press(FIRE);
		}
		assertEquals("walking on the map", 11, GameHarness.getInt("subState"));
		assertEquals(8, GameHarness.getInt("selectedIndex"));
	}

	private static Sprite findType(int type) {
		// A linear scan that returns the first non-null sprite of that type, or null when the
		// current map shows none.
		Sprite[] sprites = (Sprite[]) GameHarness.get("sprites");
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].type == type) {
				return sprites[i];
			}
		}
		return null;
	}

	/** Puts the player one cell below the sprite of that type, facing it, and presses fire. */
	private static void talkTo(int type) {
		Sprite target = findType(type);
		assertNotNull("sprite " + type + " on the map", target);
		// player2 is the walking sprite, not the BattleField. Its position is set directly to 16
		// pixels (one cell) below the target, and dir 0 faces up toward the target.
		Sprite me = (Sprite) GameHarness.get("player2");
		me.x = target.x;
		me.y = target.y + 16;
		me.dir = 0;
		// This pause gives the game loop a frame to take the new position before fire is pressed.
		GameHarness.pause(150);
		GameHarness.press(FIRE);
	}

	/** Presses fire while the text page (sub-state 10) is open. */
	private static void readText() {
		// Capped at 20 presses, so a page that never closes fails the next assertion instead of
		// hanging the test.
		for (int i = 0; i < 20 && GameHarness.getInt("subState") == 10; i++) {
			GameHarness.press(FIRE);
		}
	}

	private static Object call(String method) throws Exception {
		// Invokes a no-argument GameCanvas method by name on the live canvas, whatever its access.
		// Reflection exceptions propagate to the test.
		Method m = GameCanvas.class.getDeclaredMethod(method, new Class[0]);
		m.setAccessible(true);
		return m.invoke(GameHarness.boot(), new Object[0]);
	}

	private static void set(String name, Object value) throws Exception {
		// Writes a GameCanvas field on the live canvas whatever its access; boxed values are
		// unboxed for primitive fields.
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(GameHarness.boot(), value);
	}

	// ---- the hero screen -----------------------------------------------------------------------

	private static HeroScreen hero() {
		return (HeroScreen) GameHarness.get("heroScreen");
	}

	private static Object of(Object o, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses. Any
			// failure becomes an IllegalStateException named after the field.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static int intOf(Object o, String name) {
		return ((Integer) of(o, name)).intValue();
	}

	/** The message the hero screen shows, or null; closing it with the left soft key. */
	private static String takeMessage() {
		// With no message up, the method returns null without pressing a key, and c_ uses that to
		// check that an upgrade is silent. Otherwise the left soft key dismisses the message, and
		// the loop polls for up to a second until showMessage clears.
		String message = null;
		if (((Boolean) of(hero(), "showMessage")).booleanValue()) {
			message = (String) of(hero(), "message");
			GameHarness.press(SL);
			for (int i = 0; i < 10 && ((Boolean) of(hero(), "showMessage")).booleanValue(); i++) {
				GameHarness.pause(100);
			}
			assertFalse("closed: " + of(hero(), "message"), ((Boolean) of(hero(), "showMessage")).booleanValue());
		}
		return message;
	}

	/** Opens the hero screen from the map and the page at menu row page (0 状态 .. 6 队伍). */
	private static void openPage(int page) {
		// Requires the map. The first left soft key enters the menu (sub-state 12), page DOWN
		// presses move menuIndex from row 0 to row page, and the second left soft key opens that
		// page.
		assertEquals(11, GameHarness.getInt("subState"));
		GameHarness.press(SL);
		assertEquals("the left soft key opens the hero screen", 12, GameHarness.getInt("subState"));
		for (int i = 0; i < page; i++) {
			GameHarness.press(DOWN);
		}
		assertEquals(page, intOf(hero(), "menuIndex"));
		GameHarness.press(SL);
		assertFalse("a page is open", ((Boolean) of(hero(), "inMainPanel")).booleanValue());
	}

	/** Back to the menu and back to the map. */
	private static void closeScreen() {
		// Each right soft key goes back one level, from page to menu and then to the map. Once the
		// screen is closed, the canvas holds no heroScreen.
		for (int i = 0; i < 6 && GameHarness.getInt("subState") == 12; i++) {
			GameHarness.press(SR);
		}
		assertEquals("back returns to the map", 11, GameHarness.getInt("subState"));
		assertNull(GameHarness.get("heroScreen"));
	}

	@Test
	public void a_statusShowsEachMemberAndBackReturnsToTheMap() {
		toMap();
		openPage(0);
		BattleField p = player();
		assertEquals(0, intOf(hero(), "heroIndex"));
		// From index 0, RIGHT gives 1, and two LEFTs go to 0 and then wrap to the last index,
		// partyIds.length - 1.
		GameHarness.press(RIGHT);
		assertEquals("right shows the next member", 1, intOf(hero(), "heroIndex"));
		assertEquals(1, p.partyIds[1]);
		GameHarness.press(LEFT);
		GameHarness.press(LEFT);
		assertEquals("left wraps to the last member", p.partyIds.length - 1, intOf(hero(), "heroIndex"));
		GameHarness.press(RIGHT);
		GameHarness.press(SR);
		assertTrue("back returns to the menu", ((Boolean) of(hero(), "inMainPanel")).booleanValue());
		closeScreen();
	}

	@Test
	public void b_equipmentChecksJobAndLevelAndUnequips() {
		toMap();
		BattleField p = player();
		p.bag.addEquip(45, 1); // 青锋剑, 莫小雷's weapon, level 1
		p.bag.addEquip(47, 1); // 亮银枪, 李天启's weapon
		p.bag.addEquip(46, 1); // 龙泉剑, 莫小雷's weapon, level 15
		openPage(1);
		assertEquals("weapon slot", 0, intOf(hero(), "equipSlot"));
		// On the equipped column (subTab 0) the left soft key takes off the selected slot's item.
		// The weapon slot starts empty, so the refusal comes back.
		GameHarness.press(SL);
		assertEquals("an empty slot has nothing to take off", "无装备可以卸下", takeMessage());
		GameHarness.press(KEY3);
		assertEquals("key 3 moves to the candidates", 1, intOf(hero(), "subTab"));
		// The candidates are the three added weapons with 45 first. Once 45 is worn it leaves the
		// list, and 47 becomes entry 0.
		assertEquals(3, p.equipList.length);
		assertEquals(45, p.equipList[0].itemId);
		GameHarness.press(SL);
		assertEquals("装备成功", takeMessage());
		assertEquals(45, p.equips[p.heroIndex(0)][0].itemId);
		// -1 means the bag no longer holds the sword that was put on.
		assertEquals(-1, p.bag.indexOfEquipment(45, 0));
		GameHarness.press(KEY3);
		assertEquals(47, p.equipList[0].itemId);
		GameHarness.press(SL);
		assertEquals("a spear is 李天启's", "当前主角不能装备", takeMessage());
		// DOWN moves to entry 1, 龙泉剑. Both refusals leave weapon 45 in place.
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("龙泉剑 needs level 15", "主角等级未达到", takeMessage());
		assertEquals(45, p.equips[p.heroIndex(0)][0].itemId);
		GameHarness.press(KEY1);
		assertEquals(0, intOf(hero(), "subTab"));
		GameHarness.press(SL);
		assertEquals("卸下装备成功", takeMessage());
		assertEquals(-1, p.equips[p.heroIndex(0)][0].itemId);
		// Taking the weapon off empties the slot (-1) and returns exactly one sword to the bag.
		assertEquals("what is taken off goes back to the bag", 1, p.bag.equipItems[p.bag.indexOfEquipment(45, 0)].count);
		closeScreen();
	}

	@Test
	public void c_skillsLearnAndUpgradeWithPotentialPoints() {
		toMap();
		BattleField p = player();
		// Hero 0 is at level 1 with 2 points, skill 0 learnt at level 0 and skill 1 unlearnt (-1).
		// refreshSkills rebuilds skills from skillLevels, so it follows each direct edit.
		p.setLevel(0, 1);
		p.setPoints(0, 2);
		p.skillLevels[0][0] = 0;
		p.skillLevels[0][1] = -1;
		p.refreshSkills(0);
		openPage(2);
		GameHarness.press(SL);
		assertNull("an upgrade shows no message", takeMessage());
		assertEquals("one point buys one level", 1, p.skillLevels[0][0]);
		assertEquals(1, p.getPoints(0));
		assertEquals(1, p.skills[0][0].level);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("连环斩 unlocks at level 3", "未达到可学习等级", takeMessage());
		p.setLevel(0, 3);
		// At level 3 the same entry is learnt, going from -1 to 0 and spending the last point. The
		// next press then fails for lack of points.
		GameHarness.press(SL);
		assertEquals("learnt at its first level", 0, p.skillLevels[0][1]);
		assertEquals(0, p.getPoints(0));
		GameHarness.press(SL);
		assertEquals("潜能点不够", takeMessage());
		p.setPoints(0, 5);
		// Skill 1 is at its maxLevel and 5 points are available, so only the max-level refusal can
		// apply, and the points stay at 5.
		p.skillLevels[0][1] = p.skills[0][1].maxLevel;
		p.refreshSkills(0);
		GameHarness.press(SL);
		assertEquals("已达到最大等级", takeMessage());
		assertEquals(5, p.getPoints(0));
		p.setLevel(0, 1);
		closeScreen();
	}

	@Test
	public void d_formationsSelectOnlyUnlockedOnes() {
		toMap();
		BattleField p = player();
		// Level 9 is one below formation 1's unlock, so the first press is refused and
		// specialIndex stays 0. At level 10 the same press selects it.
		p.setLevel(0, 9);
		openPage(3);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("formation 1 needs level 10", "还未得到此阵法", takeMessage());
		assertEquals(0, p.specialIndex);
		p.setLevel(0, 10);
		GameHarness.press(SL);
		assertEquals(1, p.specialIndex);
		p.setLevel(0, 1);
		closeScreen();
	}

	@Test
	public void e_bagEquipsWithPreviewUsesCraftsAndSells() {
		toMap();
		BattleField p = player();
		// Empties the bag's backing arrays and rebuilds it, so each tab holds only what is added
		// below, in a known order.
		p.bag.equipSlots = new int[0][];
		p.bag.itemStacks = new int[0][];
		p.bag.rebuild();
		p.bag.addEquip(53, 2); // 布衣, clothes
		p.bag.addItem(0, 2); // 金创药, one hero
		p.bag.addItem(10, 1); // 雪莲膏, the party
		p.bag.addItem(37, 2); // 青锋剑谱: 铁矿石 + 兽皮 -> 青锋剑
		p.bag.addItem(16, 1);
		p.bag.addItem(17, 1);
		p.bag.addItem(14, 1); // 青铜令牌, a relic
		// One courage point pays for exactly one craft, which the later 胆魄 refusal relies on.
		p.courage = 1;
		p.setEquipment(0, 1, -1, -1);
		openPage(4);
		assertTrue("focus starts on the tab bar", ((Boolean) of(hero(), "onTabBar")).booleanValue());
		// Equipment tab: equip with the preview.
		GameHarness.press(SL);
		// The first left press leaves the tab bar for the list, and this one opens the popup on
		// entry 0.
		GameHarness.press(SL);
		assertTrue("装备/出售/取消", ((Boolean) of(hero(), "popupOpen")).booleanValue());
		GameHarness.press(SL);
		assertTrue("the preview page", ((Boolean) of(hero(), "inAction")).booleanValue());
		// previewDefense(0, 1, 53, 0) gives hero 0's defense with 53 in slot 1. The clothes add 5
		// (for example 12 becomes 17), and the confirm press makes the value real.
		int defense = p.getDefense(0);
		assertEquals("the preview adds the clothes' defense", defense + 5, p.previewDefense(0, 1, 53, 0));
		GameHarness.press(SL);
		assertEquals(53, p.equips[p.heroIndex(0)][1].itemId);
		assertEquals(defense + 5, p.getDefense(0));
		// Sell the other one at half price.
		int gold = p.gold;
		// Two clothes were added and one is now worn, so selling the other leaves the equipment
		// list null. Here half price comes to 40 gold.
		GameHarness.press(SL);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("sold at half price", gold + 40, p.gold);
		assertNull(p.bag.equipItems);
		// Use tab: 金创药 on the hero shown, 雪莲膏 on the party.
		GameHarness.press(KEY3);
		// KEY3 moves from tab 0 to tab 1, the usable items.
		assertEquals(1, intOf(hero(), "subTab"));
		// HP values of 10, 10 and 0 make the heals exact. For a max HP of 200, 金创药 gives hero 0 10
		// + 200*30/100 = 70 and leaves hero 1 at 10.
		p.setHp(0, 10);
		p.setHp(1, 10);
		p.setHp(2, 0);
		GameHarness.press(SL);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertEquals(0, intOf(hero(), "heroIndex"));
		GameHarness.press(SL);
		assertEquals("金创药 heals 30%", 10 + p.getMaxHp(0) * 30 / 100, p.getHp(0));
		assertEquals(10, p.getHp(1));
		assertEquals(1, p.bag.useItems[p.bag.indexOfItem(0)].count);
		// One 金创药 is left. DOWN moves to 雪莲膏, whose only unit leaves the bag, so indexOfItem
		// returns -1.
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertEquals("雪莲膏 heals every living member", 10 + p.getMaxHp(1) * 40 / 100, p.getHp(1));
		assertEquals("but not a fallen one", 0, p.getHp(2));
		assertEquals(-1, p.bag.indexOfItem(10));
		// Recipe tab: crafting needs both materials and one 胆魄.
		GameHarness.press(SR);
		// After backing out of the use flow, two KEY3 presses step from tab 1 to tab 3, the
		// recipes.
		GameHarness.press(KEY3);
		GameHarness.press(KEY3);
		assertEquals(3, intOf(hero(), "subTab"));
		GameHarness.press(SL);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertTrue("the craft page", ((Boolean) of(hero(), "inAction")).booleanValue());
		GameHarness.press(SL);
		assertEquals("合成成功", takeMessage());
		assertEquals("青锋剑 made", 45, p.bag.equipItems[0].itemId);
		assertEquals(-1, p.bag.indexOfItem(16));
		assertEquals(-1, p.bag.indexOfItem(17));
		assertEquals(1, p.bag.recipes[0].count);
		assertEquals(0, p.courage);
		GameHarness.press(SL);
		GameHarness.press(SL);
		GameHarness.press(SL);
		// Materials and courage are both gone, and the answer is 材料不够, so materials are checked
		// first. Once the materials are added back, the courage refusal shows.
		assertEquals("材料不够", takeMessage());
		p.bag.addItem(16, 1);
		p.bag.addItem(17, 1);
		GameHarness.press(SR);
		GameHarness.press(SL);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertEquals("胆魄值不够", takeMessage());
		GameHarness.press(SR);
		// Recipe sold at half price.
		gold = p.gold;
		// One recipe is left after the craft (count 1). Selling it gives 100 gold and leaves
		// recipes null.
		GameHarness.press(SL);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals(gold + 100, p.gold);
		assertNull(p.bag.recipes);
		// Relic tab: no action; back leaves the list.
		GameHarness.press(KEY1);
		// KEY1 steps back from tab 3 to tab 2, the relics, which have no action.
		assertEquals(2, intOf(hero(), "subTab"));
		GameHarness.press(SL);
		assertFalse(((Boolean) of(hero(), "onTabBar")).booleanValue());
		GameHarness.press(SR);
		assertTrue("back returns to the tab bar", ((Boolean) of(hero(), "onTabBar")).booleanValue());
		// Material tab: sell.
		GameHarness.press(KEY3);
		// Two KEY3 presses step from tab 2 to tab 4, the materials.
		GameHarness.press(KEY3);
		assertEquals(4, intOf(hero(), "subTab"));
		gold = p.gold;
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertTrue("出售/取消", ((Boolean) of(hero(), "popupOpen")).booleanValue());
		GameHarness.press(SL);
		// Only the 铁矿石 added back remains, so one sale removes it and yields 5 gold.
		assertEquals("铁矿石 sold at half price", gold + 5, p.gold);
		assertEquals(-1, p.bag.indexOfItem(16));
		// Restores hero 2, who was left at 0 HP for the party heal.
		p.setHp(2, p.getMaxHp(2));
		closeScreen();
	}

	@Test
	public void f_questsShowTheStoryAndTheTasks() throws Exception {
		toMap();
		// counts holds per-task progress as this test uses it: column 0 is the chain step taken
		// and column 2 the kill count restored by rebuildTasks.
		int[][] counts = (int[][]) GameHarness.get("counts");
		// Task 0 (清剿剑客) taken: the state a finished task dialog (script action 4) leaves.
		counts[0][0] = 1;
		// rebuildTasks derives tasks and takenTasks from counts. With task 0 taken there are three
		// tasks, and task 0 is listed first.
		call("rebuildTasks");
		Role[] tasks = (Role[]) GameHarness.get("tasks");
		assertEquals(3, tasks.length);
		int[][] list = (int[][]) GameHarness.get("takenTasks");
		assertEquals(0, list[0][0]);
		GameCanvas canvas = GameHarness.boot();
		assertEquals("已杀0个", canvas.getTaskStatus(0));
		tasks[0].amount = 3;
		assertEquals("kills are counted", "已杀3个", canvas.getTaskStatus(0));
		// The item tasks count what the bag holds.
		int held = player().bag.indexOfItem(17) < 0 ? 0 : player().bag.items[player().bag.indexOfItem(17)].count;
		// Item tasks read the bag, so the expectation follows whatever count of item 17 earlier
		// tests left, or 0.
		assertEquals("已有" + held + "个", canvas.getTaskStatus(1));
		player().bag.addItem(17, 4);
		assertEquals("已有" + (held + 4) + "个", canvas.getTaskStatus(1));
		// The giver, 青年 (type 5) of level 0, carries the mark: 8 while the task is open, 9 once
		// its goal is met.
		Method find = GameCanvas.class.getDeclaredMethod("findTaskAt", new Class[] { int.class });
		// findTaskAt(5) returns 0 for the giver of sprite type 5, so task 0.
		find.setAccessible(true);
		assertEquals(0, ((Integer) find.invoke(canvas, new Object[] { Integer.valueOf(5) })).intValue());
		Sprite giver = findType(5);
		// engaged is cleared before the marks are read. A count equal to the goal of 5 makes
		// rebuildTasks set alerted, and after a frame labelFrame is 9.
		giver.engaged = false;
		counts[0][2] = 5;
		tasks[0].amount = 5;
		call("rebuildTasks");
		assertTrue(((Role[]) GameHarness.get("tasks"))[0].alerted);
		GameHarness.pause(200);
		assertEquals("the goal-met mark", 9, intOf(giver, "labelFrame"));
		counts[0][2] = 3;
		((Role[]) GameHarness.get("tasks"))[0].amount = 3;
		call("rebuildTasks");
		GameHarness.pause(200);
		assertEquals("the open-task mark", 8, intOf(giver, "labelFrame"));
		// Progress is kept when the list is rebuilt; a task past its chain is done.
		call("rebuildTasks");
		// After the rebuild, amount is 3 again, taken from counts[0][2].
		tasks = (Role[]) GameHarness.get("tasks");
		assertEquals(3, tasks[0].amount);
		// Setting the chain step to the task's count puts it past its chain, which reads as 已完成.
		counts[0][0] = tasks[0].count;
		call("rebuildTasks");
		assertEquals("已完成", canvas.getTaskStatus(0));
		// Resets task 0 and, below, removes the four added items so later tests start from the
		// same state.
		counts[0][0] = 0;
		counts[0][2] = 0;
		((Role[]) GameHarness.get("tasks"))[0].amount = 0;
		call("rebuildTasks");
		player().bag.removeStack(17, 4);
		// 老人's talk moves the story to chapter 3, whose line tells his words
		StoryTest.talk(96, 160, true);
		// Plays out the script that the old man's talk starts, before the story page is read.
		StoryTest.playScript();
		openPage(5);
		String[] story = (String[]) of(hero(), "storyLines");
		assertEquals("chapter 3's line", "城里的老人说，南阳卧龙岗的", story[0]);
		GameHarness.press(KEY3);
		assertEquals("side quests", 1, intOf(hero(), "subTab"));
		closeScreen();
		// back east, where the view holds the chest again (k_)
		StoryTest.walk(RIGHT, 272);
	}

	@Test
	public void g_teamSeatsAtMostThreeAndKeepsTheMainHero() {
		toMap();
		BattleField p = player();
		// Only hero 0 is seated. One DOWN and the left soft key seat 李天启 in slot 1, and the next
		// row seats 黄月瑛 in slot 2.
		p.partySlots[0] = 0;
		p.partySlots[1] = -1;
		p.partySlots[2] = -1;
		openPage(6);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("李天启 joins", 1, p.partySlots[1]);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("黄月瑛 joins", 2, p.partySlots[2]);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		// A fourth member is refused because only three slots exist.
		assertEquals("超过最大人数", takeMessage());
		for (int i = 0; i < 3; i++) {
			// Three UPs return to row 0, the main hero, who cannot leave.
			GameHarness.press(UP);
		}
		GameHarness.press(SL);
		assertEquals("主角不能离开队伍", takeMessage());
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("李天启 leaves", -1, p.partySlots[1]);
		// With hero 0 at 0 HP, removing 黄月瑛 would leave no living member, so the removal is
		// refused and slot 2 keeps 2.
		p.setHp(0, 0);
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		assertEquals("要战斗必有一人活", takeMessage());
		assertEquals(2, p.partySlots[2]);
		p.setHp(0, p.getMaxHp(0));
		closeScreen();
	}

	// ---- shops, inn, chest ----------------------------------------------------------------------

	private static ShopScreen shop() {
		return (ShopScreen) GameHarness.get("subScreen");
	}

	@Test
	public void h_eachMerchantSellsItsGoods() {
		toMap();
		BattleField p = player();
		for (int m = 0; m < 3; m++) {
			// Merchant types 50, 51 and 52 open shops 0, 1 and 2 after their text page.
			talkTo(50 + m);
			assertEquals("the merchant speaks", 10, GameHarness.getInt("subState"));
			readText();
			assertEquals("then the shop opens", 30, GameHarness.getInt("subState"));
			assertEquals(m, intOf(shop(), "shopIndex"));
			GameHarness.press(FIRE);
			assertEquals("购买商品", 1, intOf(shop(), "state"));
			EffectLayer goods = (EffectLayer) of(shop(), "shopData");
			// 武器商人, 装备商人, 道具商人: each sells its kind
			int first = goods.shopType == 2 ? goods.equips[0][0].itemId : goods.items[0][0].id;
			// shopType 2 holds equipment entries and the other types hold item actions. The name
			// of entry 0 identifies each merchant.
			assertEquals(new String[] {"青锋剑", "布衣", "金创药"}[m], ItemInfo.itemNames[first]);
			// RIGHT then LEFT leaves the category and comes back to it, so fire picks entry 0.
			GameHarness.press(RIGHT);
			GameHarness.press(LEFT);
			GameHarness.press(FIRE);
			assertEquals("the quantity", 2, intOf(shop(), "state"));
			// one press, one step
			GameHarness.press(DOWN);
			assertEquals(2, intOf(shop(), "quantity"));
			GameHarness.press(UP);
			assertEquals(1, intOf(shop(), "quantity"));
			GameHarness.press(DOWN);
			int n = intOf(shop(), "quantity");
			// 10000 gold covers the purchase. x_qr 0 marks success, while 1 is the 金钱不足 case shown
			// in i_.
			p.gold = 10000;
			GameHarness.press(FIRE);
			assertEquals(3, intOf(shop(), "state"));
			assertEquals(0, intOf(shop(), "x_qr"));
			if (goods.shopType == 2) {
				EffectEntry e = goods.equips[0][0];
				// For example, a price of 100 and n = 2 leaves 9800 gold.
				assertEquals("the price is taken", 10000 - e.price * n, p.gold);
				assertEquals(n, p.bag.equipItems[p.bag.indexOfEquipment(e.itemId, 0)].count);
			} else {
				Action a = goods.items[0][0];
				assertEquals("the price is taken", 10000 - a.price * n, p.gold);
				// Checked with >= because the bag may already hold the item from earlier tests.
				assertTrue(p.bag.items[p.bag.indexOfItem(a.id)].count >= n);
			}
			GameHarness.press(FIRE);
			assertEquals(1, intOf(shop(), "state"));
			// The first press leaves the goods list and the second leaves the shop.
			GameHarness.press(SR);
			GameHarness.press(SR);
			assertEquals("leaving returns to the map", 11, GameHarness.getInt("subState"));
			assertNull(GameHarness.get("subScreen"));
		}
	}

	@Test
	public void i_shopRefusesWithoutGoldAndCapsTheQuantity() {
		toMap();
		BattleField p = player();
		talkTo(52);
		readText();
		assertEquals(30, GameHarness.getInt("subState"));
		GameHarness.press(FIRE);
		// Down the 14 药品, then to 道具, which holds one: its first entry
		for (int i = 0; i < 6; i++) {
			GameHarness.press(DOWN);
		}
		// The row is cursorIndex plus scrollOffset. Six DOWNs give 6, and changing category resets
		// it to 0.
		assertEquals(6, intOf(shop(), "cursorIndex") + intOf(shop(), "scrollOffset"));
		GameHarness.press(RIGHT);
		GameHarness.press(RIGHT);
		assertEquals(0, intOf(shop(), "cursorIndex") + intOf(shop(), "scrollOffset"));
		// Back to 药品 entry 0, which is item 0, whose held count caps the quantity.
		GameHarness.press(LEFT);
		GameHarness.press(LEFT);
		GameHarness.press(FIRE);
		// Quantity up to 99 less what is held.
		int held = p.bag.items[p.bag.indexOfItem(0)].count;
		// The quantity stops at 99 minus what is held. Holding 1, for example, takes 98 DOWN
		// presses to reach 98.
		for (int i = 0; i < 99 - held; i++) {
			GameHarness.press(DOWN);
		}
		assertEquals(99 - held, intOf(shop(), "quantity"));
		// 5 gold cannot pay, so the refusal leaves both the gold and the bag unchanged.
		p.gold = 5;
		GameHarness.press(FIRE);
		assertEquals(3, intOf(shop(), "state"));
		assertEquals("金钱不足", 1, intOf(shop(), "x_qr"));
		assertEquals(5, p.gold);
		assertEquals(held, p.bag.items[p.bag.indexOfItem(0)].count);
		GameHarness.press(FIRE);
		assertEquals(1, intOf(shop(), "state"));
		// Closing the popup opens item 5's prompt (buy 5000 gold): unpaid, its failure text, then the shop anew.
		assertEquals(19, GameHarness.getInt("subState"));
		assertEquals(5, GameHarness.getInt("levelIndex"));
		GameHarness.press(SL);
		assertEquals(2, GameHarness.getInt("dialogType"));
		GameHarness.press(SL);
		assertEquals(30, GameHarness.getInt("subState"));
		assertEquals(5, p.gold);
		// DOWN then fire on the shop's menu leaves the shop for the map.
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		assertEquals("退出商店", 11, GameHarness.getInt("subState"));
		// Gold is reset to 1000 for later tests.
		p.gold = 1000;
	}

	@Test
	public void j_innHealsForFreeUnderLevel20AndFor1000After() throws Exception {
		toMap();
		BattleField p = player();
		// HP 1, HP 0 and MP 0 on the three members make the full heal visible. 300 gold is below
		// the 1000 fee.
		p.setHp(0, 1);
		p.setHp(1, 0);
		p.setMp(2, 0);
		p.gold = 300;
		talkTo(53);
		readText();
		// Sub-state 17 is the inn's two-choice menu, and fire picks the first choice.
		assertEquals("我要住店/没事，我就看看", 17, GameHarness.getInt("subState"));
		GameHarness.press(FIRE);
		readText();
		assertEquals(11, GameHarness.getInt("subState"));
		for (int i = 0; i < p.partyIds.length; i++) {
			assertEquals(p.getMaxHp(p.partyIds[i]), p.getHp(p.partyIds[i]));
			assertEquals(p.getMaxMp(p.partyIds[i]), p.getMp(p.partyIds[i]));
		}
		assertEquals("free under level 20", 300, p.gold);
		// effectParams[0] is 17 after resting.
		assertEquals("the screen effect", 17, ((int[]) GameHarness.get("effectParams"))[0]);
		// Level 20: too little gold.
		p.setLevel(0, 20);
		// At level 20 resting costs 1000, which 300 gold cannot pay.
		talkTo(53);
		readText();
		GameHarness.press(FIRE);
		// Sub-state 14 shows messageLines and returns to the map on its own, waited for up to five
		// seconds.
		assertEquals(14, GameHarness.getInt("subState"));
		String[] shown = (String[]) GameHarness.get("messageLines");
		assertEquals("身上钱不够！", shown[0]);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(11), 5000));
		// Enough gold: 1000 is paid.
		p.gold = 1500;
		// 1500 gold pays the 1000 fee and leaves 500.
		p.setHp(0, 1);
		talkTo(53);
		readText();
		GameHarness.press(FIRE);
		readText();
		assertEquals(11, GameHarness.getInt("subState"));
		assertEquals(500, p.gold);
		assertEquals(p.getMaxHp(0), p.getHp(0));
		p.setLevel(0, 1);
	}

	@Test
	public void k_chestGrantsItsRewardsAndStaysOpen() throws Exception {
		toMap();
		BattleField p = player();
		// action 0 is the closed chest and 1 the open one.
		Sprite chest = findType(65);
		assertEquals("closed", 0, chest.action);
		int gold = p.gold;
		int skill = p.skillLevels[0][0];
		talkTo(65);
		// Sub-state 15 lists itemList's rewards, and each fire grants one: first 500 gold, then a
		// skill level for hero 0.
		assertEquals("the reward list", 15, GameHarness.getInt("subState"));
		ItemList rewards = (ItemList) GameHarness.get("itemList");
		assertEquals("500钱", rewards.names[0]);
		GameHarness.press(FIRE);
		assertEquals(gold + 500, p.gold);
		GameHarness.press(FIRE);
		assertEquals("a skill level for 莫小雷", skill + 1, p.skillLevels[0][0]);
		assertEquals(11, GameHarness.getInt("subState"));
		assertEquals("open", 1, chest.action);
		talkTo(65);
		assertEquals("an open chest gives nothing", 11, GameHarness.getInt("subState"));
		assertEquals(gold + 500, p.gold);
		// The level is entered again (as after a battle): the chest is built open.
		Method enter = GameCanvas.class.getDeclaredMethod("switchState", new Class[] { int.class });
		// switchState(7) rebuilds the level. selectedIndex returns to 8, and the pause lets the
		// sprites be rebuilt, so the chest is a new object.
		enter.setAccessible(true);
		enter.invoke(GameHarness.boot(), new Object[] { Integer.valueOf(7) });
		assertTrue(GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
		GameHarness.pause(300);
		assertTrue("a new sprite", chest != findType(65));
		assertEquals("still open on re-entry", 1, findType(65).action);
		talkTo(65);
		assertEquals(11, GameHarness.getInt("subState"));
		assertEquals(gold + 500, p.gold);
		// Another chest's list (ItemList 4, opened the same way): potential points for 李天启 and 黄月瑛.
		int points1 = p.getPoints(1);
		int points2 = p.getPoints(2);
		set("chestId", Integer.valueOf(4));
		// With chestId 4, setScene(15) opens that list's reward screen without any chest sprite.
		GameHarness.boot().setScene(15);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		assertEquals(points1 + 1, p.getPoints(1));
		assertEquals(points2 + 1, p.getPoints(2));
		assertEquals(11, GameHarness.getInt("subState"));
		// Save, then load from the pause menu: the chest is open on the reloaded map.
		GameHarness.press(SR);
		// The right soft key opens the pause menu (sub-state 13). DOWN and two left presses save,
		// and pausePage 10 confirms the save.
		assertEquals(13, GameHarness.getInt("subState"));
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertEquals("存档成功", 10, GameHarness.getInt("pausePage"));
		GameHarness.press(SL);
		// flags[0][0] is cleared in memory after the save, so only the load can set it true again.
		boolean[][] flags = (boolean[][]) GameHarness.get("flags");
		flags[0][0] = false;
		GameHarness.press(DOWN);
		GameHarness.press(SL);
		GameHarness.press(SL);
		assertTrue("loaded", GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
		GameHarness.pause(300);
		assertTrue(((boolean[][]) GameHarness.get("flags"))[0][0]);
		assertEquals("still open after the load", 1, findType(65).action);
		assertEquals(gold + 500, player().gold);
	}
	@Test
	public void l_killsCountForATakenTask() throws Exception {
		toMap();
		int[][] counts = (int[][]) GameHarness.get("counts");
		// Task 0 (清剿山贼: five of monster 0) taken; a won battle on level 4 meets 0 or 1.
		counts[0][0] = 1;
		counts[0][2] = 0;
		call("rebuildTasks");
		((Role[]) GameHarness.get("tasks"))[0].amount = 0;
		assertEquals("已杀0个", GameHarness.boot().getTaskStatus(0));
		set("currentLevel", Integer.valueOf(4));
		set("awaitingChoice", Boolean.FALSE);
		set("battleFlash", Boolean.TRUE);
		// With currentLevel 4, awaitingChoice cleared and battleFlash set, the canvas starts a
		// battle, shown by selectedIndex 46.
		assertTrue("a battle", GameHarness.waitFor("selectedIndex", Integer.valueOf(46), 10000));
		Hero[] enemies = (Hero[]) of(GameHarness.get("battleCanvas"), "enemyStats");
		// The enemies with id 0 are the kills the task should gain.
		int bandits = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].id == 0) {
				bandits++;
			}
		}
		GameHarness.pause(1500);
		// 破: every enemy falls at once.
		GameCanvas.stageCleared = true;
		// Fire goes through the victory pages, at most 100 times, until the map (8) is back.
		for (int i = 0; i < 100 && GameHarness.getInt("selectedIndex") != 8; i++) {
			GameHarness.press(FIRE);
		}
		assertEquals("back on the map", 8, GameHarness.getInt("selectedIndex"));
		Role task = ((Role[]) GameHarness.get("tasks"))[0];
		// Each id-0 enemy in the battle adds one to the task's amount.
		assertEquals("each 山贼 counted", bandits, task.amount);
		assertEquals("已杀" + bandits + "个", GameHarness.boot().getTaskStatus(0));
	}
}
