import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid SMS items (sub-state 19), each opened as a player meets it: the pause-menu entries (items 0
 * to 4 and 6) and a lost battle (11); the shop shortfalls (5) are in HeroShopTest and BattleTest, 破 (10)
 * in BattleTest; the story's activation gate (7) and item 8 in StoryTest. The prompt with its price text,
 * 确定 sent through Dialog, the failure and cancel paths, and what a paid purchase unlocks and saves in
 * the record store "sms". The billing stand-in answers unpaid; only markPaidForTest makes one purchase
 * paid.
 * The tests share one running game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidItemsTest
{
	private static final Integer MAP = Integer.valueOf(8);
	private static final Integer TITLE = Integer.valueOf(3);

	@Test
	public void a_pauseMenuItemsEndUnpaidOnTheirFailureText() throws Exception {
		BattleTest.toMap();
		GameCanvas game = GameHarness.boot();
		byte[] before = smsRecord();
		// Entries 6 to 11: the prompt of items 0 to 4 and 6, with the entry's name, its price and the count sent.
		int[] items = {0, 1, 2, 3, 4, 6};
		for (int e = 0; e < items.length; e++) {
			String name = pauseMenu(6 + e);
			assertEquals(items[e], GameHarness.getInt("levelIndex"));
			assertEquals(0, GameHarness.getInt("dialogType"));
			String prompt = joined("dialogLines");
			assertTrue(prompt, prompt.indexOf(name) >= 0 && prompt.endsWith("\u5df2\u53d1\u90010\u6761\u3002"));
			// 确定 sends through Dialog, which answers unpaid: the failure text, then the item's way
			// back, to play (0, 1) or to the pause menu.
			GameHarness.press(GameHarness.SOFT_LEFT);
			assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
			GameHarness.press(GameHarness.SOFT_LEFT);
			assertTrue(GameHarness.waitFor("subState", Integer.valueOf(items[e] < 2 ? 11 : 13), 2000));
		}
		// 取消 on 四倍经验 sends nothing and goes back to the pause menu.
		pauseMenu(10);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		assertEquals(0, GameHarness.getInt("dialogType"));
		assertArrayEquals(new int[12], cooldowns());
		assertEquals(1, GameHarness.getInt("gameSpeed"));
		assertEquals(1, game.difficulty);
		assertFalse(((Boolean) GameHarness.get("bonusOn")).booleanValue());
		assertArrayEquals(before, smsRecord());
	}

	@Test
	public void c_paidPurchaseUnlocksSavesAndReloadsOnContinue() throws Exception {
		BattleTest.toMap();
		GameCanvas game = GameHarness.boot();
		// 四倍经验 from the pause menu, paid by the test's own call to the stand-in.
		pauseMenu(10);
		Dialog.markPaidForTest();
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(1), 2000));
		assertEquals(1, cooldowns()[4]);
		assertEquals(4, game.difficulty);
		assertFalse(Dialog.succeeded);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(smsRecord()));
		int[] saved = new int[12];
		for (int i = 0; i < saved.length; i++) {
			saved[i] = in.readInt();
		}
		assertEquals(1, saved[4]);
		assertEquals(1, in.readInt());
		assertEquals(4, in.readInt());
		assertFalse(in.readBoolean());
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		// Owned now: the prompt opens on the owned text and 确定 sends nothing.
		pauseMenu(10);
		assertEquals(1, GameHarness.getInt("dialogType"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		assertEquals(1, cooldowns()[4]);

		// A "wwtw" save, so that the title offers Continue: pause menu 保存进度, 确定.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("pausePage", Integer.valueOf(2), 2000));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("pausePage", Integer.valueOf(10), 2000));
		GameHarness.press(GameHarness.FIRE);
		// 退出游戏 (down four from 保存进度), 是: back to the title.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(103), 2000));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("selectedIndex", TITLE, 5000));

		// As after a restart: nothing bought in memory. Continue reads "sms" back.
		cooldowns()[4] = 0;
		game.difficulty = 1;
		for (int i = 0; i < 5 && GameHarness.getInt("titleCursor") != 1; i++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.pause(200);
		}
		assertEquals(1, GameHarness.getInt("titleCursor"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("selectedIndex", MAP, 30000));
		assertEquals(1, cooldowns()[4]);
		assertEquals(4, game.difficulty);
	}

	@Test
	public void d_lostBattleRevivesFreeBeforeActivation() throws Exception {
		// Before activation the prompt offers the revive free; 确定 brings the team back on the map
		// with HP and MP restored, and costs nothing.
		BattleTest.loseBattle();
		BattleField pl = BattleTest.player();
		pl.setMp(0, 0);
		int gold = pl.gold;
		assertTrue(joined("dialogLines").indexOf("\u514d\u8d39") >= 0);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(1), 2000));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("selectedIndex", MAP, 20000));
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(11), 5000));
		for (int i = 0; i < pl.partyIds.length; i++) {
			assertEquals(pl.getMaxHp(pl.partyIds[i]), pl.getHp(pl.partyIds[i]));
			assertEquals(pl.getMaxMp(pl.partyIds[i]), pl.getMp(pl.partyIds[i]));
		}
		assertEquals(gold, pl.gold);
	}

	/** From the splash or the title, starts a new game and waits for the map (state 8). */
	private static GameCanvas reachMap() {
		GameCanvas game = GameHarness.boot();
		if (GameHarness.waitFor("selectedIndex", MAP, 100)) {
			return game;
		}
		if (!GameHarness.waitFor("selectedIndex", TITLE, 100)) {
			// Splash: the music question (answered once it is shown), then the title.
			long end = System.currentTimeMillis() + 10000;
			while (Backdrop.loadStep != 20 && System.currentTimeMillis() < end) {
				GameHarness.pause(50);
			}
			GameHarness.press(GameHarness.SOFT_LEFT);
			assertTrue(GameHarness.waitFor("selectedIndex", TITLE, 20000));
		}
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(4), 5000));
		// 新游戏 (the title takes keys a moment after it shows), the difficulty screen, then key 0
		// skips the four intro pages.
		for (int i = 0; i < 5 && !GameHarness.waitFor("selectedIndex", Integer.valueOf(44), 1000); i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertTrue(GameHarness.waitFor("selectedIndex", Integer.valueOf(44), 5000));
		for (int i = 0; i < 5 && GameHarness.getInt("introPage") == -1; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.pause(300);
		}
		for (int i = 0; i < 10 && GameHarness.getInt("selectedIndex") == 44; i++) {
			GameHarness.press('0');
			GameHarness.pause(300);
		}
		// The map, where the intro cartoon's script runs (sub-states 10, 11, 16).
		assertTrue(GameHarness.waitFor("selectedIndex", MAP, 30000));
		return game;
	}

	/** From the map or the pause menu, picks a pause-menu entry by keys; returns its label. */
	private static String pauseMenu(int entry) {
		if (GameHarness.getInt("subState") == 11) {
			GameHarness.press(GameHarness.SOFT_RIGHT);
		}
		assertEquals(13, GameHarness.getInt("subState"));
		for (int i = 0; i < 12 && GameHarness.getInt("selected") != entry; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(19), 2000));
		return ((String[]) GameHarness.get("pauseMenuItems"))[entry];
	}

	private static int[] cooldowns() {
		return (int[]) GameHarness.get("cooldowns");
	}

	private static String joined(String field) {
		String[] lines = (String[]) GameHarness.get(field);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/** Record 1 of "sms", or null while the store is empty. */
	private static byte[] smsRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sms", true);
		try {
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}
}
