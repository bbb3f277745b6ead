import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Effect and Sprite as the map and the battle drive them. No emulator is booted: the .png strips
 * do not load, which leaves the .sprite animation logic to test.
 */
public class SpriteEffectTest {

    /** A screen effect (GameCanvas sub-state 7) runs until its action reports finished. */
    @Test
    public void effectActionEndsAndReportsFinished() {
        Effect flash = new Effect("/spr/flash.sprite", "/spr/flash.png");
        flash.setAction(0);
        int ticks = 0;
        while (!flash.finished && ticks < 100) {
            flash.update();
            ticks++;
        }
        assertEquals("one tick per cell of /spr/flash.sprite", 8, ticks);
        flash.setAction(0);
        assertFalse("asking again restarts a finished action", flash.finished);
        assertTrue(new Effect("/no/such.sprite", "/no/such.png").finished);
    }

    /** A battle effect plays its action once, then frees its slot. */
    @Test
    public void battleEffectSpriteTurnsInactiveWhenDone() {
        Sprite hit = new Sprite(new Effect("/spr/2.sprite", "/spr/2.png"), 0, 5, 100, 120);
        hit.setAction(3);
        for (int i = 0; i < 5; i++) {
            hit.update();
        }
        assertFalse(hit.isActionDone());
        assertTrue(hit.active);
        hit.update();
        assertTrue(hit.isActionDone());
        assertFalse(hit.active);
    }

    /** The player walks inside the screen box; where the map scrolls instead, only x moves. */
    @Test
    public void moveStaysWithinBounds() {
        Sprite player = new Sprite(0);
        for (int i = 0; i < 100; i++) {
            player.moveWithin(3, 0, 0, 240, 320);
            assertTrue(player.pixelX + player.width / 2 <= 240);
        }
        assertEquals(240 - player.width / 2, player.pixelX);
        assertEquals(player.pixelX, player.x);
        for (int i = 0; i < 10; i++) {
            player.moveWithin(1, 0, 0, 240, 320);
        }
        for (int i = 0; i < 100; i++) {
            player.moveWithin(0, 0, 0, 240, 320);
            assertTrue(player.pixelY - player.height / 2 >= 0);
        }
        assertEquals(player.height / 2, player.pixelY);
        assertEquals(0, player.dir);
        player.walkInPlace(2);
        assertEquals(240 - player.width / 2, player.pixelX);
        assertEquals(player.pixelX - player.stepX, player.x);
    }
}
