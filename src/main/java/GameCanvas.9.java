import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean busy = false;
    private String[] labels = null;
    private String[] aboutLines = null;
    private int cursor = 0;
    private int startY = 0;
    private boolean musicOn;
    private int selected;
    public int currentLevel;
    private int cursor2;
    private static int loadTick = 0;
    private String[] menuItems;
    static int selectedIndex = -1;
    private static int subState = -1;
    private static int blinkTick = 0;
    private iApp app;
    static boolean active = false;
    static boolean backKey = false;
    static boolean keyConfirm = false;
    static boolean gameOver = false;
    static boolean debugMode = false;
    private int spriteCount;
    private static int eventCount;
    private static int imageCacheCount = 0;
    private static String[] imageCacheKeys = new String[100];
    private static Image[] images = new Image[100];
    private Sprite player2;
    private Sprite[] sprites;
    private Effect2[] effects2;
    static int coins = 0;
    private static Image[] images2 = null;
    private Sprite battleSprite;
    private int choiceIndex2;
    private int animFrame2;
    private int animTimer;
    private int fadeLevel;
    private int countdown;
    private int counter;
    private int colCount;
    private boolean bonusOn;
    private String mapName;
    private Vector sceneNames;
    private Vector sceneData;
    private int itemsPerPage;
    private boolean canScroll;
    private int chapterIndex;
    private boolean confirm;
    private int actorIndex;
    private int pageIndex;
    private boolean introDone;
    private Image bgImage;
    private Image bgImage2;
    private int mapLeft;
    private static final int[][] mapPoints = {{70, 265}, {70, 190}, {153, 190}, {200, 257}, {297, 257}, {256, 144}, {344, 144}, {312, 43}, {175, 43}, {48, 73}, {326, 300}, {245, 370}, {100, 370}};
    private static final int[][] directionMap = {{9, 8, 7}, {1, 2, 5, 6}, {0, 3, 4}, {12, 11, 10}};
    private static final int[][] sceneIds = {{43, 40, 39}, {5, 6, 33, 36}, {4, 17, 20}, {29, 26, 24}};
    private int currentNode;
    private int rangeLimit;
    private int damageTaken;
    private int animFrame;
    private int cellW;
    private int cellH;
    private int scrollPos;
    private boolean hasSave;
    BattleField player;
    private int[][] blockers;
    public Image itemIcon;
    public Image buttonImage;
    private Image iconFrame;
    public Image lanternImage;
    private Image arrowImage;
    private Image arrowLeftImage;
    public Image moneyImage;
    public Image closeButtonImage;
    public Image backgroundImage;
    private boolean[][] flags;
    private boolean autoStart;
    private boolean animating2;
    public int chapterId;
    private int effectCounter;
    private int actionCount2;

    private void enterMap() {
        try {
            busy = true;
            choiceIndex2 = 0;
            subState = 11;
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            spriteCount = 0;
            for (int i = 0; i < effects2.length; i++) {
                effects2[i] = null;
            }
            eventCount = 0;
            requestRepaint();
            // Set up new-game state: chapter 1, cleared 49x14 flags and a new BattleField.
            if (introDone) {
                introDone = false;
                GameCanvas game = this;
                chapterId = 1;
                game.actionCount2 = 0;
                game.flags = new boolean[49][14];
                for (int i = 0; i < game.flags.length; i++) {
                    for (int j = 0; j < game.flags[i].length; j++) {
                        game.flags[i][j] = false;
                    }
                }
                game.reset();
                game.bonusOn = false;
                game.setPalette(0, 272, 192, Sprite.defaultColor);
                game.loadCartoon(game.chapterId);
                GameCanvas game1 = game;
                game.player = new BattleField();
                game.rebuildTasks();
            }
            requestRepaint();
            String mapDir = "/map/";
            GameCanvas game = this;
            mapName = null;
            requestRepaint();
            sceneNames = new Vector();
            sceneData = new Vector();
            // The scene file sets mapName, which the .map path below is built from, so it must be
            // parsed first.
            parseSceneFile(new StringBuffer().append(mapDir).append("Map").append(currentLevel).append(".scene").toString());
            GameCanvas game1 = this;
            // Each UI image is loaded only while its field is still null, so repeated map entries
            // reuse it.
            if (itemIcon == null) {
                game1.itemIcon = RandomUtil.loadImage("/ui/mess_zi.png");
            }
            if (game1.buttonImage == null) {
                game1.buttonImage = RandomUtil.loadImage("/ui/xz.png");
            }
            if (game1.iconFrame == null) {
                game1.iconFrame = RandomUtil.loadImage("/ui/hz.png");
            }
            if (game1.lanternImage == null) {
                game1.lanternImage = RandomUtil.loadImage("/ui/lanz.png");
            }
            if (game1.arrowImage == null) {
                game1.arrowImage = RandomUtil.loadImage("/ui/jt2.png");
            }
            if (game1.moneyImage == null) {
                game1.moneyImage = RandomUtil.loadImage("/ui/qian.png");
            }
            if (game1.closeButtonImage == null) {
                game1.closeButtonImage = RandomUtil.loadImage("/ui/sjgb.png");
            }
            if (game1.arrowLeftImage == null) {
                game1.arrowLeftImage = RandomUtil.loadImage("/ui/jt1.png");
            }
            if (game1.backgroundImage == null) {
                game1.backgroundImage = RandomUtil.loadImage("/icon/ns.png");
            }
            requestRepaint();
            loadLevel(new StringBuffer().append(mapDir).append(mapName).append(".map").toString());
            requestRepaint();
            battleSprite = null;
            // Level 70 adds battleSprite, which is later placed at the player's position.
            if (currentLevel == 70) {
                Effect effect = new Effect("/battle/shouzhi.sprite", "/battle/shouzhi.png");
                battleSprite = new Sprite(effect, -1, 0, 0);
            }
            if (autoStart) {
                loadSceneEntities(false);
            } else {
                loadSceneEntities(animating2);
            }
            requestRepaint();
            int startX = cursor;
            int startY = this.startY;
            int x = startX;
            GameCanvas game2 = this;
            player2 = new Sprite(0);
            // animating2 picks the walk without the 8-pixel pad. Either walk needs player2 to
            // exist first.
            if (game2.animating2) {
                game2.walkTowardTarget(x, startY);
            } else {
                game2.walkTowardTargetPadded(x, startY);
            }
            // Outside level 70 the player starts on sprites[0], so loadSceneEntities must have
            // filled slot 0.
            if (game2.currentLevel != 70) {
                game2.player2.x = game2.sprites[0].x;
                game2.player2.y = game2.sprites[0].y;
            } else {
                game2.battleSprite.x = game2.player2.x;
                game2.battleSprite.y = game2.player2.y;
            }
            game2.player2.direction = game2.fadeLevel;
            // Directions 4..7 fold onto 0..3, e.g. 6 becomes 2.
            if (game2.player2.direction > 3) {
                game2.player2.direction -= 4;
            }
            requestRepaint();
            // The trail is filled with the start position so that nothing trails from an old spot.
            for (int i = 0; i < player2.trailX.length; i++) {
                player2.trailX[i] = player2.x;
                player2.trailY[i] = player2.y;
            }
            effectCounter = 0;
            GameCanvas game3 = this;
            mapName = null;
            requestRepaint();
            resetAnimTimers();
            requestRepaint();
            requestRepaint();
            // busy is cleared only after loading completes.
            busy = false;
            switchState(8);
        } catch (Exception error) {
            Exception cause = error;
            error.printStackTrace();
        }
    }

    // Reads the map name (text before the first '<') and the scene entries
    // ('<' followed by a 5-byte name and 12 data bytes) from a .scene resource.
    private void parseSceneFile(String path) {
        new StringBuffer();
        Object unused = null;
        byte[] oneByte = new byte[1];
        byte[] tagBytes = new byte[5];
        byte[] dataBytes = new byte[12];
        int[] dataInts = new int[12];
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            boolean inTag = true;
            int length = stream.available();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                stream.read(oneByte);
                if (new String(oneByte).equals("<")) {
                    // Only the first '<' sets mapName, because inTag stays false afterwards. The
                    // '<' itself is never appended to the name.
                    if (inTag) {
                        mapName = buffer.toString();
                    }
                    stream.read(tagBytes);
                    // The loop counter counts bytes consumed, so it is advanced past the 5 name
                    // bytes and, below, the 12 data bytes. This keeps the loop in step with the
                    // stream, which available() sized at the start.
                    i += 5;
                    String name = new String(tagBytes);
                    GameCanvas game = this;
                    sceneNames.addElement(name);
                    inTag = false;
                    buffer = new StringBuffer();
                    stream.read(dataBytes);
                    for (int j = 0; j < dataBytes.length; j++) {
                        // Bytes are signed, so stored values 128..255 come out negative (for
                        // example 0xC8 becomes -56).
                        dataInts[j] = dataBytes[j];
                    }
                    i += 12;
                    int[] values = dataInts;
                    GameCanvas game1 = this;
                    sceneData.addElement(values);
                    // Fresh arrays are needed for each entry because the Vector keeps references:
                    // reusing one array would make every stored entry show the last entry's data.
                    tagBytes = new byte[5];
                    dataBytes = new byte[12];
                    dataInts = new int[12];
                }
                if (inTag) {
                    // A '*' drops the text gathered so far, so the map name is the text after the
                    // last '*' before the first '<'.
                    if (new String(oneByte).equals("*")) {
                        buffer = new StringBuffer();
                    } else {
                        buffer.append(new String(oneByte));
                    }
                }
            }
            stream.close();
        } catch (Exception error) {
            Exception cause = error;
            error.printStackTrace();
        }
    }

    private void enterScene(int levelId, int x, int y) {
        switchState(7);
        if (levelId == 70) {
            bonusOn = false;
            // The row and column of currentLevel in sceneIds pick the node in directionMap, which
            // indexes mapPoints. sceneIds and directionMap must have the same shape (rows of 3, 4,
            // 3 and 3), and nodes must stay within 0..12. The break only leaves the inner loop. If
            // currentLevel is in no row, the previous rangeLimit and damageTaken are kept.
            for (int i = 0; i < sceneIds.length; i++) {
                for (int j = 0; j < sceneIds[i].length; j++) {
                    if (sceneIds[i][j] == currentLevel) {
                        rangeLimit = i;
                        damageTaken = j;
                        break;
                    }
                }
            }
            currentNode = directionMap[rangeLimit][damageTaken];
            // currentLevel is overwritten only after the search, because the search reads the
            // level being left.
            currentLevel = levelId;
            BattleField.position[0] = mapPoints[directionMap[rangeLimit][damageTaken]][0];
            BattleField.position[1] = mapPoints[directionMap[rangeLimit][damageTaken]][1];
            return;
        }
        currentLevel = levelId;
        // Cell coordinates become positions by x << 4, i.e. times 16: cell 5 gives 80.
        BattleField.position[0] = x << 4;
        BattleField.position[1] = y << 4;
    }

    private void update() {
        playMusic(0);
        // State 0 moves straight to 4 on the same tick.
        if (subState == 0) {
            subState = 4;
        }
        if (subState == 4) {
            animFrame2++;
            // images2[0] comes from initMenuData, which must run before this state is updated.
            if (animFrame2 > images2[0].getWidth()) {
                animFrame2 = 0;
            }
            // In the menu gameOver steps the cursor back and debugMode steps it forward. Both wrap
            // around the menu labels.
            if (gameOver) {
                clearKeys();
                cursor2--;
                if (cursor2 < 0) {
                    cursor2 = Level.menuLabels.length - 1;
                }
            }
            if (debugMode) {
                clearKeys();
                cursor2++;
                if (cursor2 > Level.menuLabels.length - 1) {
                    cursor2 = 0;
                }
            }
            if (backKey) {
                clearKeys();
            }
            if (keyConfirm || active) {
                clearKeys();
                switch (cursor2) {
                    case 0:
                        animTimer = -1;
                        coins = 0;
                        switchState(43);
                        break;
                    case 1:
                        // Loading a save resets the game, then loads game and role data before
                        // rebuilding tables and tasks.
                        if (hasSave) {
                            cursor = 0;
                            startY = 0;
                            resetGame();
                            loadGame();
                            loadRole();
                            buildTables();
                            rebuildTasks();
                            switchState(7);
                            break;
                        }
                        showMessage("\u6ca1\u6709\u5b58\u6863");
                        break;
                    case 2:
                        chapterIndex = 0;
                        resetPaging();
                        labels = RandomUtil.splitText(Level.helpTexts[chapterIndex], 180);
                        subState = 1;
                        break;
                    case 3:
                        {
                            GameCanvas game = this;
                            confirm = false;
                            // Paging of aboutLines uses the same last-page rule as resetPaging.
                            if ((game.aboutLines.length - 1) / game.itemsPerPage > 0) {
                                game.confirm = true;
                                game.actorIndex = 0;
                            } else {
                                game.confirm = false;
                                game.actorIndex = 0;
                            }
                            subState = 2;
                            break;
                        }
                    case 4:
                        subState = 3;
                        break;
                    case 5:
                        try {
                            ((MIDlet) app).platformRequest("\nhttp://wap.portal.example/?from=game");
                            try {
                                app.destroyApp(false);
                            } catch (MIDletStateChangeException error) {
                                MIDletStateChangeException cause = error;
                                error.printStackTrace();
                            }
                        } catch (ConnectionNotFoundException error) {
                            ConnectionNotFoundException cause = error;
                            error.printStackTrace();
                        }
                        
                        break;
                    case 6:
                        try {
                            subState = 100;
                        } catch (Exception error) {
                        }
                        
                        break;
                }
            }
        }
        if (subState == 1) {
            GameCanvas game = this;
            if (canScroll && active) {
                clearKeys();
                game.pageIndex++;
                // The page index wraps to 0 after the last page.
                if (game.pageIndex > (game.labels.length - 1) / game.itemsPerPage) {
                    game.pageIndex = 0;
                }
            }
            if (gameOver) {
                clearKeys();
                game.chapterIndex--;
                if (game.chapterIndex < 0) {
                    game.chapterIndex = Level.helpTexts.length - 1;
                }
                game.labels = RandomUtil.splitText(Level.helpTexts[game.chapterIndex], 180);
                game.resetPaging();
            } else if (debugMode) {
                clearKeys();
                game.chapterIndex++;
                if (game.chapterIndex > Level.helpTexts.length - 1) {
                    game.chapterIndex = 0;
                }
                game.labels = RandomUtil.splitText(Level.helpTexts[game.chapterIndex], 180);
                game.resetPaging();
            } else if (backKey) {
                clearKeys();
                subState = 4;
            }
        }
        if (subState == 2) {
            GameCanvas game = this;
            if (confirm && active) {
                clearKeys();
                game.actorIndex++;
                if (game.actorIndex > (game.aboutLines.length - 1) / game.itemsPerPage) {
                    game.actorIndex = 0;
                }
            }
            if (backKey) {
                clearKeys();
                subState = 4;
            }
        }
        if (subState == 3) {
            GameCanvas game = this;
            if (backKey) {
                clearKeys();
                subState = 4;
            }
            if (active || keyConfirm) {
                clearKeys();
                // Confirm toggles musicOn in either direction.
                if (game.musicOn) {
                    game.musicOn = false;
                } else {
                    game.musicOn = true;
                }
            }
            if (debugMode) {
                clearKeys();
                // scrollPos moves in steps of 5 within 0..100. Going down from 5 lands on 0
                // through the else branch.
                if (game.scrollPos < 100) {
                    game.scrollPos += 5;
                } else {
                    game.scrollPos = 100;
                }
            }
            if (gameOver) {
                clearKeys();
                if (game.scrollPos >= 10) {
                    game.scrollPos -= 5;
                } else {
                    game.scrollPos = 0;
                }
            }
        }
        if (subState == 14) {
            updateScript();
        }
    }

    private void paintMoreGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawImage(bgImage, 0, 0, 0);
        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 130, 17);
        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, 17);
        graphics.drawString("\nwap.portal.example", 120, 190, 17);
        graphics.drawString("\u786e\u5b9a", 3, 290, 0);
        graphics.drawString("\u9000\u51fa", 200, 290, 0);
        // Keys are handled here during painting. Confirm opens the request and then destroys the
        // app, and destroyApp runs even when the request fails. Back only destroys it.
        if (active) {
            clearKeys();
            try {
                try {
                    ((MIDlet) app).platformRequest("\nhttp://wap.portal.example/?from=game");
                } catch (ConnectionNotFoundException error) {
                    ConnectionNotFoundException cause = error;
                    error.printStackTrace();
                }
                app.destroyApp(false);
            } catch (MIDletStateChangeException error) {
                MIDletStateChangeException cause = error;
                error.printStackTrace();
            }
        }
        if (backKey) {
            try {
                app.destroyApp(false);
            } catch (MIDletStateChangeException error) {
                MIDletStateChangeException cause = error;
                error.printStackTrace();
            }
        }
    }

    /**
     * serviceRepaints() blocks until the pending paint is done, so each call shows loading
     * progress at once. loadTick counts calls.
     */
    private int requestRepaint() {
        loadTick++;
        repaint();
        serviceRepaints();
        return loadTick;
    }

    private void resetPaging() {
        canScroll = false;
        pageIndex = 0;
        // (length - 1) / itemsPerPage is the last page index. Scrolling is on only when it is
        // above 0: 25 lines at 10 per page give pages 0..2.
        if ((labels.length - 1) / itemsPerPage > 0) {
            canScroll = true;
        } else {
            canScroll = false;
        }
    }

    private void initMenuData() {
        requestRepaint();
        for (int i = 0; i < effects2.length; i++) {
            effects2[i] = null;
        }
        eventCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        requestRepaint();
        (images2 = new Image[1])[0] = RandomUtil.loadImage("/menu/m0.png");
        requestRepaint();
        requestRepaint();
        if (closeButtonImage == null) {
            closeButtonImage = RandomUtil.loadImage("/ui/sjgb.png");
        }
        requestRepaint();
        requestRepaint();
        requestRepaint();
        labels = RandomUtil.splitText(Level.helpTexts[0], 180);
        // aboutLines is built here and is read by menu option 3, so this must run before that
        // option is chosen.
        aboutLines = RandomUtil.splitText("\u4ea7\u54c1\u540d\u79f0:\u6700\u4e09\u56fd\u7a7f\u8d8a\u65f6\u7a7a\n\u53d1\u884c\u516c\u53f8:\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\u5ba2\u670d\u4e13\u7ebf\uff1a\n(000)12345678\n\u90ae\u7bb1\uff1a\nservice@publisher.example", 180);
        requestRepaint();
        requestRepaint();
        requestRepaint();
        if (arrowImage == null) {
            arrowImage = RandomUtil.loadImage("/ui/jt2.png");
        }
        switchState(3);
    }

    private static void clearImageCache() {
        // The old arrays are dropped before System.gc() so their images can be reclaimed before
        // the new arrays are allocated.
        imageCacheKeys = null;
        images = null;
        System.gc();
        imageCacheKeys = new String[100];
        images = new Image[100];
        imageCacheCount = 0;
    }

    /**
     * Lookup is a linear search by string equality. The cache holds at most 100 distinct paths
     * until clearImageCache resets it.
     */
    public static Image getCachedImage(String path) {
        int found = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (path.compareTo(imageCacheKeys[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            imageCacheKeys[imageCacheCount] = path;
            images[imageCacheCount] = RandomUtil.loadImage(path);
            imageCacheCount++;
            return images[imageCacheCount - 1];
        }
        return images[found];
    }

    private void addNpc(String name, int x, int y, int param, int rParam, int zParam) {
        Object unused = null;
        Effect effect = new Effect(new StringBuffer().append("/npc/").append(name).append(".sprite").toString(), new StringBuffer().append("/npc/").append(name).append(".png").toString());
        Sprite sprite;
        (sprite = new Sprite(effect)).kind = rParam;
        sprite.x = x;
        sprite.y = y;
        sprite.homeX = x;
        sprite.homeY = y;
        sprite.behavior = zParam;
        sprite.setAction(param);
        // index equals the slot the sprite takes, so blockers rows ([index, state]) depend on the
        // order NPCs are added.
        sprite.index = spriteCount;
        sprites[spriteCount++] = sprite;
        sprite.visible = true;
        sprite.state = 0;
        if (blockers != null) {
            for (int i = 0; i < blockers.length; i++) {
                // A matching blocker hides the sprite and sets its state from the blocker row.
                if (blockers[i][0] == sprite.index) {
                    sprite.visible = false;
                    sprite.state = blockers[i][1];
                    return;
                }
            }
        }
    }

    private void addSceneSprite(String name, int x, int y, int param, int tileRows) {
        Object unused = null;
        Effect effect = new Effect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(), new StringBuffer().append("/scene/").append(name).append(".png").toString());
        Sprite sprite;
        (sprite = new Sprite(effect)).kind = 65;
        sprite.x = x;
        sprite.y = y;
        sprite.tileRows = tileRows;
        sprite.setAction(param);
        sprite.visible = true;
        sprite.index = spriteCount;
        sprites[spriteCount++] = sprite;
    }

    private void walkTowardTarget(int targetX, int targetY) {
        // targetX is in cells: distance is targetX * cellW pixels, taken in steps of stepX. For 3
        // cells of 16 with stepX 4, that is 12 calls. stepX and stepY must be positive for these
        // loops to end.
        for (int i = 0; i < targetX * cellW; i += player2.stepX) {
            scrollPlayer(3);
        }
        for (int i = 0; i < targetY * cellH; i += player2.stepY) {
            scrollPlayer(1);
        }
    }

    private void walkTowardTargetPadded(int targetX, int targetY) {
        // Same as walkTowardTarget with 8 extra pixels on each axis: 3 cells of 16 with stepX 4
        // gives 14 calls.
        for (int i = 0; i < targetX * cellW + 8; i += player2.stepX) {
            scrollPlayer(3);
        }
        for (int i = 0; i < targetY * cellH + 8; i += player2.stepY) {
            scrollPlayer(1);
        }
    }

    private void walkLinear(int distanceX, int distanceY) {
        for (int i = 0; i < distanceX; i += player2.stepX) {
            scrollPlayer(3);
        }
        for (int i = 0; i < distanceY; i += player2.stepY) {
            scrollPlayer(1);
        }
    }

    /**
     * Unlike walkLinear, this counts single units rather than steps of stepX.
     */
    private void walkLinearNoScale(int distanceX, int distanceY) {
        for (int i = 0; i < distanceX; i++) {
            updatePlayerFrame(3);
        }
        for (int i = 0; i < distanceY; i++) {
            updatePlayerFrame(1);
        }
    }

}
