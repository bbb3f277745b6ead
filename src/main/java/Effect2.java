/**
 * A background animation on the map: an Effect placed at x, y (map coordinates).
 */
public final class Effect2 {

    /** The animation. */
    public Effect animation;
    public int x;
    public int y;
    /** The larger side of a cell, used to tell whether the animation is on screen. */
    public int size;
    public boolean visible;

    /** Wraps effect and starts its action. */
    public Effect2(Effect effect, int action) {
        animation = effect;
        effect.setAction(action);
        size = Math.max(effect.frameWidth, effect.frameHeight);
    }
}
