import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paid SMS items (sub-state 19): the prompt with its price text, 确定 sent through Dialog, the
 * failure and cancel paths, the activation gate, and what a paid purchase unlocks and saves in the
 * record store "sms". The billing stand-in answers unpaid; only markPaidForTest makes one purchase paid.
 * The tests share one running game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidItemsTest
{
	private static final Integer MAP = Integer.valueOf(8);
	private static final Integer TITLE = Integer.valueOf(3);

	@Test
	public void a_unpaidPurchaseFailsAndUnlocksNothing() throws Exception {
		GameCanvas game = reachMap();
		byte[] before = smsRecord();
		// 双倍金钱: the prompt shows the price text and the count sent so far.
		open(game, 3);
		assertEquals(0, GameHarness.getInt("dialogType"));
		String prompt = joined("dialogLines");
		assertTrue(prompt, prompt.indexOf("\u53cc\u500d\u91d1\u94b1") >= 0);
		assertTrue(prompt, prompt.endsWith("\u5df2\u53d1\u90010\u6761\u3002"));
		// 确定 sends through Dialog, which answers unpaid: the failure text follows.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
		assertFalse(Dialog.succeeded);
		assertEquals(0, cooldowns()[3]);
		assertEquals(1, GameHarness.getInt("gameSpeed"));
		assertArrayEquals(before, smsRecord());
		// 确定 on the failure text leaves for the pause menu, as the code gives for item 3.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		// 取消 on the prompt of item 4 (四倍经验) sends nothing and goes to the pause menu, unbought.
		open(game, 4);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		assertEquals(0, GameHarness.getInt("dialogType"));
		assertEquals(0, cooldowns()[4]);
		assertEquals(1, game.difficulty);
		assertArrayEquals(before, smsRecord());
	}

	@Test
	public void b_unpaidActivationReturnsToTheTitle() throws Exception {
		GameCanvas game = reachMap();
		open(game, 7);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("dialogType", Integer.valueOf(2), 2000));
		assertFalse(((Boolean) GameHarness.get("specialUnlocked")).booleanValue());
		// 确定 on "游戏激活失败": the script stops and the game returns to the title.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("selectedIndex", TITLE, 5000));
		assertFalse(((Boolean) GameHarness.get("animating2")).booleanValue());
		assertEquals(0, cooldowns()[7]);
	}

	@Test
	public void c_paidPurchaseUnlocksSavesAndReloadsOnContinue() throws Exception {
		GameCanvas game = reachMap();
		// 四倍经验, paid by the test's own call to the stand-in.
		open(game, 4);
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
		open(game, 4);
		assertEquals(1, GameHarness.getInt("dialogType"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(13), 2000));
		assertEquals(1, cooldowns()[4]);

		// A "wwtw" save, so that the title offers Continue: pause menu 保存进度, 确定.
		stopIntroCartoon();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("choiceIndex2", Integer.valueOf(2), 2000));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("choiceIndex2", Integer.valueOf(10), 2000));
		GameHarness.press(GameHarness.FIRE);
		// 退出游戏 (up twice from 保存进度, wrapping), 是: back to the title.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("subState", Integer.valueOf(103), 2000));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("selectedIndex", TITLE, 5000));

		// As after a restart: nothing bought in memory. Continue reads "sms" back.
		cooldowns()[4] = 0;
		game.difficulty = 1;
		for (int i = 0; i < 5 && GameHarness.getInt("cursor2") != 1; i++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.pause(200);
		}
		assertEquals(1, GameHarness.getInt("cursor2"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("selectedIndex", MAP, 30000));
		assertEquals(1, cooldowns()[4]);
		assertEquals(4, game.difficulty);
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
		for (int i = 0; i < 5 && GameHarness.getInt("animTimer") == -1; i++) {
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

	/**
	 * Opens a prompt as the callers do: levelIndex, then setScene(19). The callers run on the game
	 * thread; from the test thread a script step may replace the sub-state at once, so it is opened
	 * again then.
	 */
	private static void open(GameCanvas game, int item) {
		for (int i = 0; i < 5; i++) {
			GameCanvas.levelIndex = item;
			game.setScene(19);
			GameHarness.pause(300);
			if (GameHarness.getInt("subState") == 19) {
				break;
			}
		}
		assertEquals(19, GameHarness.getInt("subState"));
		assertNotNull(GameHarness.get("dialogLines"));
	}

	/**
	 * The intro cartoon's script runner (updateGame) does not end it yet, and the pause menu takes no
	 * direction keys while it runs: stop it as the activation gate does.
	 */
	private static void stopIntroCartoon() throws Exception {
		if (!GameHarness.waitFor("animating2", Boolean.FALSE, 3000)) {
			Field f = GameCanvas.class.getDeclaredField("animating2");
			f.setAccessible(true);
			f.setBoolean(GameHarness.boot(), false);
		}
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
