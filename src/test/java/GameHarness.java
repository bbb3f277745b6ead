import java.lang.reflect.Field;

/** Boots the MIDlet once per JVM in MicroEmulator (headless) and drives the live canvas by keys. */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean booted;

	static synchronized GameCanvas boot() {
		if (!booted) {
			org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
				"--rms", "memory", "--appclassloader", "system", "iApp"});
			booted = true;
			// Headless MicroEmulator never paints; paint every 50 ms into an offscreen screen as the display would.
			Thread painter = new Thread() {
				public void run() {
					javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
					while (true) {
						try {
							iApp.canvas.paint(g);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						pause(50);
					}
				}
			};
			painter.setDaemon(true);
			painter.start();
		}
		return iApp.canvas;
	}

	/** Presses and releases a key as the emulator does, then lets the game loop see it. */
	static void press(int key) {
		GameCanvas canvas = boot();
		canvas.keyPressed(key);
		pause(120);
		canvas.keyReleased(key);
		pause(80);
	}

	/** Back to the title (right soft key), then new game, difficulty, intro skipped, up to the first map. */
	static void newGame() {
		for (int i = 0; i < 100 && getInt("selectedIndex") != 3; i++) {
			press(SOFT_RIGHT);
		}
		org.junit.Assert.assertTrue("title", waitFor("subState", Integer.valueOf(4), 5000));
		press(FIRE);
		org.junit.Assert.assertTrue("difficulty", waitFor("selectedIndex", Integer.valueOf(44), 5000));
		press(FIRE);
		for (int i = 0; i < 20 && getInt("selectedIndex") == 44; i++) {
			press('0');
		}
		org.junit.Assert.assertTrue("map", waitFor("selectedIndex", Integer.valueOf(8), 10000));
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Reads a field of GameCanvas (static or of the live canvas), whatever its access. */
	static Object get(String name) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(boot());
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	static int getInt(String name) {
		return ((Integer) get(name)).intValue();
	}

	/** Waits up to ms for a field to hold a value; returns whether it did. */
	static boolean waitFor(String name, Object value, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (value.equals(get(name))) {
				return true;
			}
			pause(50);
		}
		return false;
	}
}
