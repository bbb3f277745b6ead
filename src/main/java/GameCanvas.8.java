import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean busy = false;

    private Effect battle;

    public int chapterId;

    private boolean animating2;

    private int actionCount;

    private String bgmName;

    private int moveX = 0;

    private int moveY = 0;

    private boolean sceneFlag;

    public int currentLevel;

    static int prevState = -1;

    private static int nextState = -1;

    private iApp app;

    static boolean paused = false;

    static boolean keyLeft = false;

    static boolean downHeld = false;

    static boolean upHeld = false;

    static boolean rightHeld = false;

    static boolean fireHeld = false;

    private int spriteCount;

    private static int effectIndex;

    private static Image[] images = new Image[100];

    private Sprite player2;

    private Sprite[] sprites;

    private Effect2[] effects2;

    private String[] lines;

    private String[] options;

    private boolean autoMoving;

    private int countdown;

    private int round;

    private int counter;

    private boolean efMoveCenter;

    private int colCount;

    private boolean bonusOn;

    private Vector sceneNames;

    private Vector sceneData;

    private int scrollX;

    private int scrollY;

    private int tickCount;

    private int timer;

    private int frame;

    private int step;

    private int menuIndex;

    private static final int[][] directionGroups = {{9, 8, 7}, {1, 2, 5, 6}, {0, 3, 4}, {12, 11, 10}};

    private int menuCursor;

    private int menuTop;

    private int menuCount;

    private int dialogIndex;

    private int dialogPage;

    private int fadeLevel;

    private int fadeStep;

    private static int lastChoice = -1;

    private boolean[][] flags;

    /**
     * Counts the calls in which no sprite is moving. Unlike the other sprite loops, this one does
     * not skip null slots, so the first spriteCount entries must be filled.
     */
    private void checkIdle() {

        boolean moving = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i].moving) moving = true;

        }

        if (!moving) actionCount++;

    }

    /**
     * Writes sprite 0's x, y and depth into directionMap; loadSceneEntities reads those three
     * slots back as spawn x, spawn y and starting action.
     */
    private void syncPlayerPosition() {

        GameData.directionMap[0] = sprites[0].x;
        GameData.directionMap[1] = sprites[0].y;
        GameData.directionMap[2] = sprites[0].depth;

    }

    /**
     * Clears everything setMoveTarget sets except busy and the held-key flags.
     */
    private void resetPendingMove() {

        autoMoving = false;
        countdown = 0;
        round = 0;
        counter = 0;

    }

    /**
     * Records player2's current x, y in countdown and round, then holds the key flag for dir 0-3
     * so movement runs as if that key were pressed. Any other dir sets no key flag but still marks
     * busy and autoMoving; depth is not read.
     */
    private void setMoveTarget(int dir, int depth) {

        countdown = player2.x;
        round = player2.y;
        counter = 1;

        busy = true;

        autoMoving = true;

        if (dir == 0) keyLeft = true;
        if (dir == 1) downHeld = true;
        if (dir == 2) upHeld = true;
        if (dir == 3) rightHeld = true;

    }

    /**
     * Clears move state on every sprite but leaves active and positions as they are.
     */
    private void resetActorStates() {

        bonusOn = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            sprites[i].savedX = 0;
            sprites[i].savedY = 0;
            sprites[i].reverse = false;
            sprites[i].targetX = 0;
            sprites[i].targetY = 0;
            sprites[i].moving = false;
            sprites[i].blocking = false;

        }

    }

    /**
     * Starts a move for every sprite of kind actorId that is not already moving; sprites still
     * moving are left alone. busy is set only if at least one sprite matched. With animating2 on,
     * actionCount rises once per sprite started, not once per call.
     */
    private void startActorMove(int actorId, int tx, int ty, boolean reverse) {

        efMoveCenter = false;

        bonusOn = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].kind != actorId || sprites[i].moving) continue;

            sprites[i].blocking = false;
            sprites[i].savedX = sprites[i].x;
            sprites[i].savedY = sprites[i].y;

            busy = true;

            sprites[i].reverse = reverse;
            sprites[i].targetX = tx;
            sprites[i].targetY = ty;
            sprites[i].moving = true;

            if (animating2) actionCount++;

        }

    }

    /**
     * Same as startActorMove, but reverse is always true and efMoveCenter and bonusOn are set
     * instead of cleared.
     */
    private void startActorWalk(int actorId, int tx, int ty) {

        efMoveCenter = true;

        bonusOn = true;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].kind != actorId || sprites[i].moving) continue;

            sprites[i].blocking = false;
            sprites[i].savedX = sprites[i].x;
            sprites[i].savedY = sprites[i].y;
            sprites[i].targetX = tx;
            sprites[i].targetY = ty;
            sprites[i].reverse = true;

            busy = true;

            sprites[i].moving = true;

            if (animating2) actionCount++;

        }

    }

    /**
     * Same as startActorMove, but the sprite is marked blocking and reverse is forced to false
     * whatever the argument says.
     */
    private void startActorStep(int actorId, int tx, int ty, boolean reverse) {

        efMoveCenter = false;

        bonusOn = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].kind != actorId || sprites[i].moving) continue;

            sprites[i].blocking = true;
            sprites[i].savedX = sprites[i].x;
            sprites[i].savedY = sprites[i].y;
            sprites[i].reverse = false;
            sprites[i].targetX = tx;
            sprites[i].targetY = ty;

            busy = true;

            sprites[i].moving = true;

            if (animating2) actionCount++;

        }

    }

    /**
     * mode 1 hides matching sprites, mode 0 shows them, and any other mode changes nothing.
     * actionCount still rises once per call, even when no sprite matches.
     */
    private void setActorFlag(int actorId, int mode) {

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].kind != actorId) continue;

            if (mode == 1) sprites[i].active = false;
            if (mode == 0) sprites[i].active = true;

        }

        if (animating2) actionCount++;

    }

    private void placeActorInView(Sprite s, int dir) {

        s.frameW = 4;
        s.frameH = 4;

        int px = s.pixelX;
        int py = s.pixelY - 30;

        // Try scrolling the map only when the actor is on the half of the 240x320 screen it is heading towards
        boolean far = true;

        switch (dir) {
            case 0:
                far = py <= 160;
                break;
            case 1:
                far = py >= 160;
                break;
            case 3:
                far = px >= 120;
                break;
            case 2:
                far = px <= 120;
                break;
        }

        if (far) {

            // If the map scrolls, the actor animates in place; if it cannot, the actor walks
            // inside the 240x320 screen instead.
            if (scrollMap(dir, s.frameW, s.frameH)) s.walkInPlace(dir);
            else s.moveWithin(dir, 0, 0, 240, 320);

        } else {

            s.moveWithin(dir, 0, 0, 240, 320);

        }

    }

    private void shiftTrail() {

        if (colCount >= 1) {
            player2.frameImages[1] = player2.frameImages[0];
            player2.frameImages2[1] = player2.frameImages2[0];
        }

        if (colCount >= 2) {
            player2.frameImages[2] = player2.frameImages[1];
            player2.frameImages2[2] = player2.frameImages2[1];
        }

        if (colCount >= 3) {
            player2.frameImages[3] = player2.frameImages[2];
            player2.frameImages2[3] = player2.frameImages2[2];
        }

        if (colCount >= 4) {
            player2.frameImages[4] = player2.frameImages[3];
            player2.frameImages2[4] = player2.frameImages2[3];
        }

        if (colCount >= 5) {
            player2.frameImages[5] = player2.frameImages[4];
            player2.frameImages2[5] = player2.frameImages2[4];
        }

        if (colCount >= 6) {
            player2.frameImages[6] = player2.frameImages[5];
            player2.frameImages2[6] = player2.frameImages2[5];
        }

        if (colCount >= 7) {
            player2.frameImages[7] = player2.frameImages[6];
            player2.frameImages2[7] = player2.frameImages2[6];
        }

        if (colCount >= 8) {
            player2.frameImages[8] = player2.frameImages[7];
            player2.frameImages2[8] = player2.frameImages2[7];
        }

        if (colCount >= 9) {
            player2.frameImages[9] = player2.frameImages[8];
            player2.frameImages2[9] = player2.frameImages2[8];
        }

        if (colCount >= 10) {
            player2.frameImages[10] = player2.frameImages[9];
            player2.frameImages2[10] = player2.frameImages2[9];
        }

        if (colCount >= 11) {
            player2.frameImages[11] = player2.frameImages[10];
            player2.frameImages2[11] = player2.frameImages2[10];
            // colCount wraps to 0 only after it reaches 11.
            colCount = 0;
        }

    }

    /**
     * The text is held in bgmName for scene 14 to use.
     */
    private void showMessage(String msg) {

        bgmName = msg;

        setScene(14);

    }

    private void loadSceneEntities(boolean special) {

        int spawnDir = GameData.directionMap[2];
        int spawnX = GameData.directionMap[0];
        int spawnY = GameData.directionMap[1];

        Sprite player = new Sprite(1, new Effect("/npc/npc01.sprite", "/npc/npc01.png"));

        player.active = true;

        if (special) player.active = false;
        else player.active = true;

        player.x = spawnX;
        player.y = spawnY;
        player.homeX = spawnX;
        player.homeY = spawnY;

        player.setAction(spawnDir);

        boolean placed = false;

        // Reuse an inactive player slot if there is one
        for (int i = 0; i < spriteCount; i++) {

            // A player slot is reused only if it has kind 1 and is inactive. Otherwise the new
            // player is appended, which is why sprites needs a spare slot.
            if (sprites[i].kind == 1 && !sprites[i].active) {

                sprites[i] = player;
                sprites[i].index = spriteCount;

                placed = true;

                break;

            }

        }

        if (!placed) {

            player.index = spriteCount;
            sprites[spriteCount++] = player;

        }

        battle = new Effect("/spr/fei.sprite", "/spr/fei.png");

        // Integer division by 16, so an x of 404 gives 25.
        moveX = GameData.directionMap[0] / 16;
        moveY = GameData.directionMap[1] / 16;

        int doorOrd = 0;

        for (int i = 0; i < sceneNames.size(); i++) {

            String fileName = (String) sceneNames.elementAt(i);

            // sd[0] is the entry type; coordinates are stored as two 7-bit parts (high, low)
            int[] sd = (int[]) sceneData.elementAt(i);

            int spawnX2;

            int spawnY2;

            int anim;

            if (sd[0] == 0) {

                // Coordinates are high*128 + low; for example high 3 and low 20 give 404. Each
                // part must stay below 128 or it spills into the high part.
                spawnX2 = (sd[1] << 7) + sd[2];
                spawnY2 = (sd[3] << 7) + sd[4];
                anim = sd[5];

                Sprite s = new Sprite(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"));

                s.x = spawnX2;
                s.y = spawnY2;

                s.setAction(anim);

                s.active = true;
                s.index = spriteCount;

                sprites[spriteCount++] = s;

            }

            if (sd[0] == 1) {

                anim = sd[5];
                spawnX2 = (sd[1] << 7) + sd[2];
                spawnY2 = (sd[3] << 7) + sd[4];

                Effect2 b = new Effect2(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"), anim);

                b.x = spawnX2;
                b.y = spawnY2;

                if (b.layer.sceneId != anim) {

                    b.layer.setAnimation(anim);
                    b.layer.setFrame(0);

                }

                b.visible = true;

                // effectIndex is static, and this method only ever increments it, so effects2 must
                // be large enough for every type-1 entry it receives.
                effects2[effectIndex++] = b;

            }

            if (sd[0] == 2) {

                spawnX2 = (sd[1] << 7) + sd[2];
                spawnY2 = (sd[3] << 7) + sd[4];

                // doorOrd counts only type-2 entries, so the n-th type-2 entry reads
                // flags[currentLevel][n]; a set flag passes state 1 and a clear one passes 0.
                // flags[currentLevel] needs one slot per type-2 entry.
                if (flags[currentLevel][doorOrd]) addSceneSprite(fileName, spawnX2, spawnY2, 1, sd[6]);
                else addSceneSprite(fileName, spawnX2, spawnY2, 0, sd[6]);

                doorOrd++;

            }

            if (sd[0] == 3) {

                spawnX2 = (sd[1] << 7) + sd[2];
                spawnY2 = (sd[3] << 7) + sd[4];
                anim = sd[5];

                int moveSpeed = sd[6];
                int mp1 = sd[7];
                int mp2 = (sd[8] << 7) + sd[9];
                int mp3 = (sd[10] << 7) + sd[11];

                Sprite m = new Sprite(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"));

                // Type-3 entries always get kind 64; sd[7] to sd[11] go to extraA to extraC, and
                // the last two use the same high*128 + low packing.
                m.kind = 64;
                m.x = spawnX2;
                m.y = spawnY2;
                m.extraA = mp1;
                m.extraB = mp2;
                m.extraC = mp3;

                m.setAction(anim);

                m.active = true;
                m.speed = moveSpeed;
                m.index = spriteCount;

                sprites[spriteCount++] = m;

            }

            if (sd[0] == 4) {

                // npcId 63 goes to addNpc, and ids 0 and 1 create nothing here.
                if (sd[6] == 63) addNpc(fileName, (sd[1] << 7) + sd[2], (sd[3] << 7) + sd[4], sd[5], sd[6],
                        sd[7]);
                else if (sd[6] != 1 && sd[6] != 0) {

                    spawnX2 = (sd[1] << 7) + sd[2];
                    spawnY2 = (sd[3] << 7) + sd[4];
                    anim = sd[5];
                    int npcId = sd[6];
                    int actor = sd[7];

                    Effect spx = null;

                    // The ranges do not overlap, so their order does not matter. Ids that no
                    // branch lists, such as 23 or 56-67, leave spx null.
                    if (npcId < 5) spx = new Effect("/npc/" + fileName + ".sprite", "/npc/" + fileName + ".png");
                    else if (npcId >= 5 && npcId < 8) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId == 8) spx = new Effect("/npc/dashe.sprite", "/npc/dashe.png");
                    else if (npcId == 9) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId == 10) spx = new Effect("/npc/npc04.sprite", "/npc/npc04.png");
                    else if (npcId >= 11 && npcId < 15) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId >= 15 && npcId < 17) spx = new Effect("/npc/qidao.sprite", "/npc/qidao.png");
                    else if (npcId >= 17 && npcId < 22) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId == 22) spx = new Effect("/npc/npc03.sprite", "/npc/npc03.png");
                    else if (npcId >= 24 && npcId < 27) spx = new Effect("/npc/npc06.sprite", "/npc/npc06.png");
                    else if (npcId == 27) spx = new Effect("/npc/npc07.sprite", "/npc/npc07.png");
                    else if (npcId >= 28 && npcId < 44) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId >= 44 && npcId < 46) spx = new Effect("/npc/npc06.sprite", "/npc/npc06.png");
                    else if (npcId >= 46 && npcId < 50) spx = new Effect("/npc/npc05.sprite", "/npc/npc05.png");
                    else if (npcId >= 50 && npcId <= 55) spx = new Effect("/npc/npc06.sprite", "/npc/npc06.png");
                    else if (npcId == 88) spx = new Effect("/npc/jthao.sprite", "/npc/jthao.png");
                    else if (npcId == 68) spx = new Effect("/npc/biaoq.sprite", "/npc/biaoq.png");

                    System.out.println("npcId  " + npcId + "   spx " + spx);

                    Sprite nx = new Sprite(npcId, spx);

                    nx.x = spawnX2;
                    nx.y = spawnY2;
                    nx.homeX = spawnX2;
                    nx.homeY = spawnY2;

                    System.out.println("actIndex  " + anim);

                    nx.setAction(anim);

                    // Kinds 88 and 68 are shown only when the entry's actor matches chapterId.
                    // Every other NPC is shown, and flipped, only when actor is 0.
                    if (nx.kind == 88) {

                        if (actor == chapterId) {

                            nx.active = true;
                            nx.flipped = false;

                        } else {

                            nx.active = false;
                            nx.flipped = false;

                        }

                    } else if (nx.kind == 68) {

                        if (actor == chapterId) {

                            nx.active = true;
                            nx.flipped = false;

                        } else {

                            nx.active = false;
                            nx.flipped = false;

                        }

                    } else if (actor == 0) {

                        nx.active = true;
                        nx.flipped = true;

                    } else {

                        nx.active = false;
                        nx.flipped = false;

                    }

                    nx.index = spriteCount;

                    sprites[spriteCount++] = nx;

                }

            }

        }

    }

}
