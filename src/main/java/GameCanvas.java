import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static, so the flag is shared by every instance and by any thread that reads it. Plain field
     * access is used, with no volatile or synchronization.
     */
    public static boolean busy = false;
    /**
     * Explicitly null rather than empty, so code must check for null before reading the length.
     */
    private String[] labels = (String[])null;
    private String[] aboutLines = (String[])null;
    private int cursor = 0;
    private int startY = 0;
    private boolean musicOn;
    private int selected;
    public int currentLevel;
    private int cursor2;
    private static int loadTick = 0;
    private int textOffset;
    private String[] menuItems;
    private int choiceIndex;
    /**
     * Starts at -1, meaning nothing is selected, since 0 is a valid index.
     */
    static int selectedIndex = -1;
    /**
     * Starts at -1, a value distinct from any non-negative state.
     */
    private static int subState = -1;
    private static int blinkTick = 0;
    private iApp app;
    private Thread gameThread;
    /**
     * Static like the other key flags here, so its value persists when a new canvas replaces the
     * old one.
     */
    static boolean active = false;
    static boolean backKey = false;
    static boolean keyConfirm = false;
    static boolean keyLeft = false;
    static boolean downHeld = false;
    static boolean gameOver = false;
    static boolean debugMode = false;
    private static boolean anyKeyHeld = false;
    private static boolean key0Held = false;
    static boolean exiting = false;
    static boolean key3Held = false;
    private static boolean key9Held = false;
    private int spriteCount;
    private static int eventCount;
    /**
     * Starts at 0 and is static, so a newly built canvas does not reset it.
     */
    private static int imageCacheCount = 0;
    /**
     * The key array and the images array are both sized 100. They are static, so cached entries
     * outlive any single canvas instance.
     */
    private static String[] imageCacheKeys = new String[100];
    /**
     * Has the same length as imageCacheKeys, so an index valid in one is valid in the other.
     */
    private static Image[] images = new Image[100];
    private Sprite player2;
    private Sprite[] sprites;
    private Effect2[] effects2;
    public static Font font;
    public static int charWidth = 0;
    static int waitTicks = 0;
    /**
     * Static and null until it is assigned, so readers must cope with the null.
     */
    private static Image[] images2 = null;
    private Sprite battleSprite;
    private boolean sceneReady;
    private int choiceIndex2;
    private int blinkTick2;
    private int animFrame2;
    private String[] labels2;
    private String[] currentAnims;
    private int animTimer;
    private int scrollY;
    /**
     * Three entries, so an index into this array must stay between 0 and 2.
     */
    private static final String[] difficultyNames = new String[]{"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
    private int fadeLevel;
    private String[] menuItems2;
    private static boolean dialogOpen = false;
    private static boolean resumeMusic = false;
    private boolean messagePending;
    private boolean busy2;
    private boolean helpShown;
    private boolean autoMoving;
    private int countdown;
    private int round;
    private int counter;
    private boolean battleOver;
    private int colCount;
    private boolean bonusOn;
    private BattleCanvas battle;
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
    private Image bgLayer2;
    private Image bgLayer3;
    private Image background;
    private Image bgLayer5;
    private Image bgLayer6;
    private Image bgLayer7;
    private Image bgLayer8;
    private Image bgLayer9;
    private Image bgLayer10;
    private Image bgLayer11;
    private int moveX;
    private int moveY;
    private boolean scriptPending;
    private int mapLeft;
    /**
     * Thirteen two-element pairs. The first values range from 48 to 344 and the second from 43 to
     * 370.
     */
    private static final int[][] mapPoints = new int[][]{{70, 265}, {70, 190}, {153, 190}, {200, 257}, {297, 257}, {256, 144}, {344, 144}, {312, 43}, {175, 43}, {48, 73}, {326, 300}, {245, 370}, {100, 370}};
    /**
     * Each row groups indices into mapPoints. Across all rows the values 0 to 12 appear exactly
     * once, covering all 13 points. A new point needs a slot here, or it belongs to no group.
     */
    private static final int[][] directionMap = new int[][]{{9, 8, 7}, {1, 2, 5, 6}, {0, 3, 4}, {12, 11, 10}};
    /**
     * Has the same shape as directionMap, with row lengths 3, 4, 3 and 3. Keep the two arrays
     * aligned entry for entry when either one changes.
     */
    private static final int[][] sceneIds = new int[][]{{43, 40, 39}, {5, 6, 33, 36}, {4, 17, 20}, {29, 26, 24}};
    private int currentNode;
    private int agility;
    private int rangeLimit;
    private int damageTaken;
    private int scrollX;
    private int lastIndex;
    private Image cursorImage;
    private int cursorIndex;
    private boolean animating;
    private Image background2;
    private Image backgroundTile;
    private Graphics bufferGraphics;
    private Graphics bufferGraphics2;
    private int hitHeight;
    private int animFrame;
    private int cellW;
    private int cellH;
    private int bufferX;
    private byte[][][] layers;
    private byte[][][] altLayers;
    private int[][] collisionMap;
    private int tileSize;
    private boolean fadeOut;
    private int tileCols;
    private int tileRows;
    private int extraA;
    private int extraB;
    /**
     * Static, so there is at most one player reference across all GameCanvas instances.
     */
    private static Player bgmPlayer;
    /**
     * Starts at -1, which is not a valid array index, so no track counts as current yet.
     */
    private static int currentTrack = -1;
    private int scrollPos;
    private boolean keyHeld;
    private boolean musicPlaying;
    private boolean hasSave;
    private int[] charIndices;
    BattleField player;
    private Popup dialog;
    private boolean blocked;
    private boolean autoScroll;
    private boolean ready;
    private boolean layoutFlag;
    int delay;
    private int flashCounter;
    private int[][] blockers;
    private boolean awaitingChoice;
    private static boolean flagB = false;
    private int layer;
    private ShopScreen aboutPanel;
    public static int ignoreInput = 0;
    private HeroScreen battle2;
    public Image itemIcon;
    public Image buttonImage;
    private Image iconFrame;
    public Image lanternImage;
    private Image arrowImage;
    private Image arrowLeftImage;
    public Image moneyImage;
    public Image closeButtonImage;
    public Image backgroundImage;
    public String[] skillNames;
    public String[] itemNames;
    public String[] equipNames;
    private int hintCount;
    private int labelScroll;
    boolean inShop;
    private ItemList itemList;
    private int mapX;
    private int listIndex;
    private boolean[][] flags;
    private int[][] script;
    private int tickCount;
    private boolean flagA;
    private boolean actionPending;
    private boolean eventFlag;
    private int choiceA;
    private int choiceB;
    private boolean flagD;
    private int timerLimit;
    private boolean flagE;
    private int eventIndex;
    private boolean flagF;
    private boolean flagG;
    private boolean autoStart;
    private boolean animating2;
    private int actionCount;
    private boolean flagJ;
    private int animTicks;
    private int animSubTicks;
    /**
     * Declared final with no initializer, so every constructor must assign it exactly once.
     */
    private final String[] characterNames;
    private String[] enemyNames;
    private String bgmName;
    private int animCount;
    private boolean effectActive;
    public int chapterId;
    private int[] effectParams;
    private BattleCanvas effectSprite;
    private int effectCounter;
    private int actionCount2;
    private int actionType;
    private int actionCursor;
    private String[] choiceLabels;
    private String choicePrompt;
    /**
     * Forty-nine names, so valid indices run from 0 to 48.
     */
    private static final String[] placeNames = new String[]{"\u5e7f\u5b97\u57ce\u9057\u5740", "\u6c5f\u8fb9", "\u8bdd\u5267\u821e\u53f0",
            "\u8bf8\u845b\u4eae\u5bb6", "\u5367\u9f99\u5c97", "\u6a80\u6eaa", "\u65b0\u91ce\u57ce\u5916",
            "\u65b0\u91ce\u57ce", "\u65b0\u91ce\u57ce\u5ba2\u6808", "\u65b0\u91ce\u57ce\u6742\u8d27\u5e97",
            "\u65b0\u91ce\u57ce\u5927\u6bbf", "\u535a\u671b\u5761\u4e00", "\u535a\u671b\u5761\u4e8c",
            "\u535a\u671b\u5761\u4e09", "\u516b\u95e8\u91d1\u9501\u9635\u4e00", "\u516b\u95e8\u91d1\u9501\u9635\u4e8c",
            "\u83ab\u5c0f\u96f7\u623f\u95f4", "\u957f\u5742\u5761\u4e00", "\u957f\u5742\u5761\u4e8c",
            "\u957f\u5742\u5761\u4e09", "\u67f4\u6851\u57ce", "\u67f4\u6851\u57ce\u5ba2\u6808",
            "\u67f4\u6851\u57ce\u6742\u8d27\u5e97", "\u5468\u745c\u5e9c", "\u5e90\u6c5f\u4e00", "\u5e90\u6c5f\u4e8c",
            "\u5c71\u8d8a\u6751", "\u5c71\u8d8a\u6751\u6c11\u5c45", "\u5c71\u8d8a\u6751\u6742\u8d27\u5e97",
            "\u4e07\u86c7\u6d1e\u4e00", "\u4e07\u86c7\u6d1e\u4e8c", "\u4e07\u86c7\u6d1e\u4e09",
            "\u5c71\u8d8a\u6751\u5927\u5e10", "\u8d64\u58c1\u4e00", "\u8d64\u58c1\u4e8c", "\u8d64\u58c1\u4e09",
            "\u66f9\u519b\u6c34\u5be8\u4e00", "\u66f9\u519b\u6c34\u5be8\u4e8c", "\u66f9\u519b\u6c34\u5be8\u4e09",
            "\u4e03\u661f\u53f0", "\u5deb\u5c71\u5df4\u4e18\u4e00", "\u5deb\u5c71\u5df4\u4e18\u4e8c",
            "\u5deb\u5c71\u5df4\u4e18\u4e09", "\u6606\u4ed1\u5c71\u4e00", "\u6606\u4ed1\u5c71\u4e8c",
            "\u6606\u4ed1\u5c71\u4e09", "\u592a\u4e00\u5e7b\u6d1e\u4e00", "\u592a\u4e00\u5e7b\u6d1e\u4e8c",
            "\u592a\u4e00\u5e7b\u6d1e\u4e09"};
    Role[] effects;
    private int[][] counts;
    public int[][] encounterTable;
    public static boolean stageCleared = false;
    private boolean paused2;
    private String[] dialogLines;
    private int dialogType;
    static int levelIndex = 0;
    public int difficulty;
    private int gameSpeed;
    private Dialog dialog2;
    private String dataKey;
    private String dataName;
    /**
     * Twelve entries, the same count as cooldowns and levelGoals below, so one index can address
     * all three arrays. Adding a message means growing both int arrays as well.
     */
    private static final String[] purchaseMessages = new String[]{"\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f97\u5230\u8bf8\u845b\u4eae\u7684\u7edd\u4e16\u5b9d\u7269\u767d\u7fbd\u6247\uff0c\u6b64\u5b9d\u80fd\u817e\u4e91\u9a7e\u96fe\uff0c\u8de8\u969c\u788d\uff0c\u4e0d\u9047\u654c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u7ecf\u9a8c\u592a\u5c11\uff0c\u5347\u7ea7\u4e0d\u591f\u5feb\uff1f\u5728\u6b64\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c\uff0c\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u8d2d\u4e70\u540e\u8bf7\u5373\u65f6\u5b58\u6863\u3002\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u94b1\u4e0d\u591f\u7528\uff1f\u5728\u6b64\u8d2d\u4e705000\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u8d2d\u4e70\u540e\u8bf7\u5373\u65f6\u5b58\u6863\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u5373\u65f6\u5b58\u6863\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u8840\u67d3\u5f81\u888d\u900f\u7532\u7ea2\uff0c\u5f53\u9633\u8c01\u6562\u4e0e\u4e89\u950b\u3002\u83ab\u5c0f\u96f7\u4ed6\u4eec\u80fd\u5426\u963b\u6321\u66f9\u519b\u7684\u811a\u6b65\uff0c\u5386\u53f2\u600e\u6837\u6539\u5199\uff1f\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09,\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f97\u5230\u6b8b\u5251\u7684\u6d88\u606f\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u4e0b\u5c71\u53bb\u6551\u6155\u5bb9\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u662f\u5426\u4f7f\u7528\u201c\u592a\u5e73\u8981\u672f\u201d\u7981\u5fcc\u4e4b\u6cd5\u79d2\u6740\u654c\u4eba\uff1f\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u654c\u4eba\u4f7f\u7528\u3002\u9644\u8d601000\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u53d1\u9001",
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5728\u6b64\u590d\u6d3b\u6240\u6709\u961f\u5458\u518d\u6b21\u6311\u6218\u3002\u9644\u8d602000\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u53d1\u9001"};
    /**
     * Twelve slots, matching the entry count of purchaseMessages.
     */
    private static int[] cooldowns = new int[12];
    /**
     * Every one of the twelve entries is 1.
     */
    private static final int[] levelGoals = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    boolean specialUnlocked;

}
