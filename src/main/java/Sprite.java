import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map or in a battle, drawn through an Effect.
 *
 * <p>Several sprites may share one Effect (battle effects all use the loaded frames), so a
 * sprite keeps its own action and cell and only reads the Effect's cells and anchor.
 *
 * <p>Map actors use the action numbers 0..3 for standing and 4..7 for walking, facing up, down,
 * left and right (dir 0..3). x, y is the position on the map; pixelX, pixelY is the same point on
 * the screen, so the two differ by the map scroll.
 */
public final class Sprite {

    /** Facing down; the start direction a new game passes to setSpawn. */
    public static final int DOWN = 1;

    /** The animation; null for a sprite that is never drawn (player2). */
    public Effect animation;

    public int x;
    public int y;
    /** Screen position of x, y. */
    public int pixelX;
    public int pixelY;
    /** Collision box, centred on x, y. */
    public int width = 16;
    public int height = 16;
    /** Drawn size, used to tell whether the sprite is on screen. */
    public int extentX = 16;
    public int extentY = 16;
    /** Step of one move in pixels, across and down. */
    public int stepX = 4;
    public int stepY = 4;
    /** Facing: 0 up, 1 down, 2 left, 3 right. */
    public int dir = DOWN;

    /** Map: entity kind (1 player, NPC ids, 64 door, 65 chest, 88 trigger). Battle: side or effect kind. */
    public int type;
    /** Map: slot in the sprite list. */
    public int index;
    /** Battle: effect id. */
    public int group;
    /** The action playing now. */
    public int action;
    /** Map: behaviour state of an NPC. */
    public int state;
    public int behavior;
    /** Map, player: shop index, linked item list and type of the sprite last touched. */
    public int slot;
    public int linkId;
    public int touchedType;
    /** Map, doors: target level, target x, target y, chapter needed. */
    public int subtype;
    public int paramA;
    public int paramB;
    public int requiredLevel;
    /** Map, scripted moves. */
    public int homeX;
    public int homeY;
    public int savedX;
    public int savedY;
    public int targetX;
    public int targetY;
    public boolean moving;
    public boolean blocking;
    public boolean reverse;
    /** Earlier positions of the player, newest first. */
    public int[] trailX = new int[12];
    public int[] trailY = new int[12];

    /** Shown and taking part; false hides the sprite and, in battle, marks a defeated unit. */
    public boolean active = true;
    /** The shown state a script restores when it ends. */
    public boolean defaultVisible = true;
    public boolean done;
    /** False: the action stops on its last cell instead of starting over. */
    public boolean looping = true;
    public boolean engaged;
    public boolean effectActive;
    public boolean selected;
    public boolean highlighted;

    /** Battle: the effect belongs to the unit at targetIndex on the ally side. */
    public boolean onAllySide;
    public int targetIndex;
    /** Battle: last damage or healing. */
    public int damage;
    public int attackBonus;
    public int atkBonusTurns;
    public int defBonus;
    public int defBonusTurns;
    public int spdBonus;
    public int spdBonusTurns;
    public int critBonus;
    public int critBonusTurns;
    public int healBonus;
    public int healBonusTurns;
    public int hitBonus;
    /** Battle: turns left frozen, poisoned (with damage per turn) and confused. */
    public int stunTurns;
    public int poisonTurns;
    public int poisonDamage;
    public int confuseTurns;
    public int statusIcon;
    /** Battle rewards: level before the battle and experience gained. */
    public int levelBefore;
    public int gainedExp;
    public int pendingExp;

    /** Battle: number popups drawn above the sprite; popupIndex is the slot the next one takes. */
    public int popupIndex;
    public boolean[] popupActive = new boolean[5];
    public int[] popupOffsetX = new int[5];
    public int[] popupOffsetY = new int[5];
    public int[] popupStage = new int[5];
    public int[] popupType = new int[5];
    public int[] popupStatus = new int[5];
    public int[] popupValue = new int[5];

    /** Index into the current action's cell list. */
    private int frame;
    /** The current action has shown its last cell. */
    private boolean actionDone;
    /** A battle effect: it plays once and then turns inactive (status icons excepted). */
    private boolean oneShot;
    /** Cell of the strip that drawLabel shows. */
    private int labelFrame = 8;

    /** A battle unit or pointer at x, y; side is 0 for allies, 1 for enemies, -1 for the pointer. */
    public Sprite(Effect effect, int side, int x, int y) {
        this(side, effect);
        this.x = x;
        this.y = y;
    }

    /** A battle effect at x, y, of the given kind, belonging to the unit at targetIndex. */
    public Sprite(Effect effect, int targetIndex, int type, int x, int y) {
        this(type, effect);
        this.targetIndex = targetIndex;
        this.x = x;
        this.y = y;
        oneShot = true;
    }

    /** A map actor of the given kind; effect may be null. */
    public Sprite(int type, Effect effect) {
        this.type = type;
        animation = effect;
        if (effect != null && effect.frameWidth > 0 && effect.frameHeight > 0) {
            width = effect.frameWidth;
            height = effect.frameHeight;
            extentX = effect.frameWidth;
            extentY = effect.frameHeight;
        }
        actionDone = frameCount() == 0;
    }

    /** Map scenery, a door or a chest. */
    public Sprite(Effect effect) {
        this(0, effect);
    }

    /** A sprite with no animation (the map's player2). */
    public Sprite(int type) {
        this(type, null);
    }

    /**
     * Starts action a. Asking again for the action still playing changes nothing; asking for it
     * after it has finished plays it again.
     */
    public void setAction(int a) {
        if (a == action && !actionDone) {
            return;
        }
        action = a;
        frame = 0;
        actionDone = frameCount() == 0;
    }

    /** The current action has shown its last cell. */
    public boolean isActionDone() {
        return actionDone;
    }

    /**
     * Advances the animation by one tick. A battle effect that has played once turns inactive,
     * except status icons (type 4), which stay until their unit recovers.
     */
    public void update() {
        if (frame + 1 < frameCount()) {
            frame++;
            return;
        }
        actionDone = true;
        if (looping) {
            frame = 0;
        }
        if (oneShot && type != 4) {
            active = false;
        }
    }

    /** Draws the current cell at x + ox, y + oy. */
    public void draw(Graphics g, int ox, int oy) {
        if (animation != null) {
            animation.drawFrame(g, action, frame, x + ox, y + oy);
        }
    }

    /** Chooses the cell of the strip drawLabel shows (the mark above an NPC). */
    public void setFrame(int f) {
        labelFrame = f;
    }

    /** Draws the label cell with its anchor at x, y (screen coordinates). */
    public void drawLabel(Graphics g, int x, int y) {
        if (animation != null) {
            animation.drawCell(g, labelFrame, x, y);
        }
    }

    /** Sets the NPC behaviour state. */
    public void setState(int s) {
        state = s;
    }

    /**
     * Shows a number above the sprite in popup slot slot. type 0 is damage, 1 a miss, 2 a
     * critical hit, 3 healing; status 1..4 adds 冰冻, 中毒, 混乱 or 破防.
     */
    public void showNumber(int slot, int status, int type, int value) {
        popupActive[slot] = true;
        popupStatus[slot] = status;
        popupType[slot] = type;
        popupValue[slot] = value;
        popupStage[slot] = 0;
        popupOffsetX[slot] = 0;
        popupOffsetY[slot] = 0;
        popupIndex = (slot + 1) % popupActive.length;
    }

    /**
     * The map scrolled by one step under the sprite: it walks toward dir on the map while its
     * screen position stays.
     */
    public void walkInPlace(int dir) {
        walk(dir);
        step(dir, stepX, stepY, false, 0, 0, 0, 0);
    }

    /** Like walkInPlace, by one pixel. */
    public void nudgeInPlace(int dir) {
        walk(dir);
        step(dir, 1, 1, false, 0, 0, 0, 0);
    }

    /**
     * Walks one step toward dir on the map and on the screen, keeping the sprite's box on the
     * screen inside left, top, right, bottom. At the edge it stops short.
     */
    public void moveWithin(int dir, int left, int top, int right, int bottom) {
        walk(dir);
        step(dir, stepX, stepY, true, left, top, right, bottom);
    }

    /** Like moveWithin, by one pixel. */
    public void nudgeWithin(int dir, int left, int top, int right, int bottom) {
        walk(dir);
        step(dir, 1, 1, true, left, top, right, bottom);
    }

    /**
     * True when the box of other placed with its top-left corner at left, top touches this
     * sprite's box grown by margin pixels on every side.
     */
    public boolean overlaps(int left, int top, Sprite other, int margin) {
        int myLeft = x - (width >> 1) - margin;
        int myTop = y - (height >> 1) - margin;
        int myRight = myLeft + width + 2 * margin;
        int myBottom = myTop + height + 2 * margin;
        return left < myRight && left + other.width > myLeft && top < myBottom && top + other.height > myTop;
    }

    /** Faces dir and takes its walking action. */
    private void walk(int dir) {
        this.dir = dir;
        setAction(4 + dir);
    }

    /**
     * Moves by stepX or stepY toward dir. With clip, the screen position moves too and is held
     * inside the bounds; the map position moves by the same amount.
     */
    private void step(int dir, int stepX, int stepY, boolean clip, int left, int top, int right, int bottom) {
        int dx = 0;
        int dy = 0;
        switch (dir) {
            case 0:
                dy = -stepY;
                break;
            case 1:
                dy = stepY;
                break;
            case 2:
                dx = -stepX;
                break;
            case 3:
                dx = stepX;
                break;
        }
        if (clip) {
            int minX = left + (width >> 1);
            int maxX = right - (width >> 1);
            int minY = top + (height >> 1);
            int maxY = bottom - (height >> 1);
            if (dx < 0 && pixelX + dx < minX) {
                dx = Math.min(0, minX - pixelX);
            }
            if (dx > 0 && pixelX + dx > maxX) {
                dx = Math.max(0, maxX - pixelX);
            }
            if (dy < 0 && pixelY + dy < minY) {
                dy = Math.min(0, minY - pixelY);
            }
            if (dy > 0 && pixelY + dy > maxY) {
                dy = Math.max(0, maxY - pixelY);
            }
            pixelX += dx;
            pixelY += dy;
        }
        x += dx;
        y += dy;
    }

    /** Number of cells in the current action. */
    private int frameCount() {
        return animation == null ? 0 : animation.frameCount(action);
    }
}
