import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map of a new game, driven by keys through the running canvas: the opening script
 * (/cartoon/cartoon1.cartoon) plays to its end, the player stops at a wall and walks on open
 * ground, and talks to the 青年 (type 5) of level 0. The tests share one game (one JVM per
 * class); each first makes sure the game is on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    private static Sprite player() {
        return (Sprite) GameHarness.get("player2");
    }

    private static boolean scriptRunning() {
        return ((Boolean) GameHarness.get("animating2")).booleanValue();
    }

    /** Splash (music off), title, new game, difficulty, the four intro pages skipped: the map. */
    private static void newGame() {
        GameHarness.boot();
        for (int i = 0; i < 100 && GameHarness.getInt("selectedIndex") != 3; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        assertTrue("title", GameHarness.waitFor("subState", Integer.valueOf(4), 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("difficulty", GameHarness.waitFor("selectedIndex", Integer.valueOf(44), 5000));
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 20 && GameHarness.getInt("selectedIndex") == 44; i++) {
            GameHarness.press(48);
        }
        assertTrue("map", GameHarness.waitFor("selectedIndex", Integer.valueOf(8), 10000));
    }

    /** Skips the subtitles, closes the text pages and takes the first answer until the script ends. */
    private static void playScript() {
        for (int i = 0; i < 150 && scriptRunning(); i++) {
            int sub = GameHarness.getInt("subState");
            if (sub == 16) {
                GameHarness.press(48);
            } else if (sub == 10 || sub == 17) {
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.pause(100);
            }
        }
    }

    private static void toMap() {
        if (GameHarness.getInt("selectedIndex") != 8) {
            newGame();
        }
        playScript();
        assertFalse(scriptRunning());
    }

    @Test
    public void a_openingScriptRunsToItsEnd() {
        newGame();
        assertEquals(0, GameHarness.getInt("currentLevel"));
        assertTrue("cartoon1 runs on the new map", scriptRunning());
        playScript();
        assertFalse("the script ended", scriptRunning());
        assertEquals("control is back on the map", 11, GameHarness.getInt("subState"));
        assertFalse("the map is uncovered", ((Boolean) GameHarness.get("screenHidden")).booleanValue());
        Sprite[] sprites = (Sprite[]) GameHarness.get("sprites");
        assertTrue("the player is shown", sprites[0].active);
        for (int i = 0; i < 20 && findType(sprites, 5).x != 208; i++) {
            GameHarness.pause(100);
        }
        assertEquals("青年 walked back home (the first answer)", 208, findType(sprites, 5).x);
    }

    @Test
    public void b_wallStopsThePlayerAndOpenGroundDoesNot() {
        toMap();
        int x = player().x;
        for (int i = 0; i < 10; i++) {
            GameHarness.press(GameHarness.RIGHT);
            if (player().x == x) {
                break;
            }
            x = player().x;
        }
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("the wall at column 19 stops the player", x, player().x);
        assertEquals(3, player().dir);
        GameHarness.press(GameHarness.LEFT);
        assertTrue("the grass to the left is open", player().x < x);
        assertEquals(192, player().y);
    }

    @Test
    public void c_talkingToAnNpcOpensItsText() {
        toMap();
        for (int i = 0; i < 30 && GameHarness.getInt("subState") != 10; i++) {
            GameHarness.press(GameHarness.LEFT);
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("a text page", 10, GameHarness.getInt("subState"));
        assertEquals("spoken by 青年", 5, GameHarness.getInt("speaker"));
        for (int i = 0; i < 10 && GameHarness.getInt("subState") == 10; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("closing the text gives the map back", 11, GameHarness.getInt("subState"));
        // he does not stop the walk, though the chest listed after him is in view: the player passes him
        for (int i = 0; i < 20 && player().x >= 208; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertTrue("past the 青年", player().x < 208);
    }

    private static Sprite findType(Sprite[] sprites, int type) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].type == type) {
                return sprites[i];
            }
        }
        return null;
    }
}
