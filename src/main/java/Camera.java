/**
 * The cut-scene camera (BattleField.camera): the point it moves to and its step per frame.
 */
public final class Camera {
	int x;
	int y;
	int targetX;
	int targetY;
	int speed;

	/** Starts moving to (x, y) at speed pixels per frame; speed 0 or less jumps there. */
	public void scrollTo(int x, int y, int speed) {
		this.targetX = x;
		this.targetY = y;
		this.speed = speed;
		if (speed <= 0) {
			this.x = x;
			this.y = y;
		}
	}
}
