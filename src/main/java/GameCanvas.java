import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * This canvas draws a fixed 240 × 320 screen. paint dispatches first on selectedIndex (the
 * top-level state), then on subState within it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static, so the flag is shared by every instance and by any thread that reads it. Plain field
     * access is used, with no volatile or synchronization.
     */
    public static boolean busy = false;
    /**
     * Explicitly null rather than empty, so code must check for null before reading the length.
     * 分页列表中显示的文本行
     */
    private String[] labels = null;
    private String[] aboutLines = null;
    private int cursor = 0;
    private int startY = 0;
    private boolean musicOn;
    /** 菜单中当前选中的选项索引 */
    private int selected;
    public int currentLevel;
    private int logticks;
    private int titleCursor;
    /** 加载进度计数（0~10，控制进度条和“加载中”点数） */
    private static int loadTick = 0;
    /** 当前显示的第一行在 pageLines 中的偏移 */
    private int textOffset;
    private String[] pageLines;
    private int speaker;
    /**
     * -1 matches no case in paint, so until a state is chosen, only the final screenHidden check can
     * draw anything.
     */
    static int selectedIndex = -1;
    /**
     * Starts at -1, a value distinct from any non-negative state.
     */
    private static int subState = -1;
    /** 弹框展开动画的当前帧 */
    private static int blinkTick = 0;
    private iApp app;
    private Thread gameThread;
    /**
     * Static like the other key flags here, so its value persists when a new canvas replaces the
     * old one.
     * key state flags
     */
    static boolean active = false;
    static boolean backKey = false;
    static boolean keyConfirm = false;
    static boolean upHeld = false;
    static boolean downHeld = false;
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    private static boolean anyKeyHeld = false;
    private static boolean key0Held = false;
    static boolean key1Held = false;
    static boolean key3Held = false;
    private static boolean key9Held = false;
    private int spriteCount;
    private static int mapEffectCount;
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
    /**
     * Both arrays have a fixed size of 100 slots.
     */
    private Sprite[] sprites = new Sprite[100];
    private Effect2[] mapEffects = new Effect2[100];
    /**
     * Must be set before drawColoredText runs, which sets it on the Graphics and measures
     * character width with it.
     */
    public static Font font;
    public static int charWidth = 0;
    /** 难度选择界面中当前选中的难度 */
    static int difficultyIndex = 0;
    /**
     * Static and null until it is assigned, so readers must cope with the null.
     */
    private static Image[] menuImages = null;
    private Sprite mapPointer;
    private boolean screenHidden;
    private int pausePage;
    /** 选中框两侧括号的晃动偏移 */
    private int bracketOffset;
    private int menuScroll;
    private String[] scrollLines;
    /** 加载界面上显示的秘籍文本 */
    private String[] tipLines;
    private int introPage;
    /** 文本滚动偏移 */
    private int scrollY;
    /**
     * Three entries, so an index into this array must stay between 0 and 2.
     * The order matches difficultyIndex 0 to 2 on the difficulty screen.
     */
    private static final String[] difficultyNames = new String[]{"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
    private int entryDir;
    /**
     * Twelve pause-menu entries, so an index into this array must stay within 0..11. Entries 6 to
     * 11 are the paid items 0 to 4 and 6, named as in their purchaseMessages.
     * 菜单选项文本
     */
    private String[] pauseMenuItems = { "返回游戏", "保存进度", "读取进度", "游戏帮助", "音乐开关", "退出游戏",
            "\u767d\u7fbd\u6247", "\u5999\u624b\u7a7a\u7a7a", "\u591a\u500d\u7ecf\u9a8c", "\u53cc\u500d\u91d1\u94b1", "\u56db\u500d\u7ecf\u9a8c", "\u5373\u65f6\u5b58\u6863" };
    private static boolean paused = false;
    private static boolean resumeMusic = false;
    private boolean messagePending;
    private boolean busy2;
    private boolean helpShown;
    private boolean autoMoving;
    private int pushX;
    private int pushY;
    private int pushCells;
    private boolean followActor;
    private int trailCount;
    private boolean bonusOn;
    private Effect battle;
    private String mapName;
    private Vector sceneNames;
    private Vector sceneData;
    /** 每页显示的行数 */
    private int itemsPerPage = 11;
    /** 是否显示翻页提示 */
    private boolean helpPaged;
    /** 分页列表标题的索引 */
    private int helpChapter;
    private boolean aboutPaged;
    private int aboutPage;
    /** 分页列表当前页 */
    private int pageIndex;
    private boolean introDone;
    private Image moreGamesImage;
    private Image soundPrompt;
    private Image logo2;
    private Image logoMenu;
    private Image background;
    private Image logo0;
    private Image logo1;
    private Image splogo;
    private Image cplogo;
    private Image logo51;
    private Image logo52;
    private Image logo50;
    private int spawnCol;
    private int spawnRow;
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
    private static final int[][] worldNodes = new int[][]{{9, 8, 7}, {1, 2, 5, 6}, {0, 3, 4}, {12, 11, 10}};
    /**
     * Has the same shape as worldNodes, with row lengths 3, 4, 3 and 3. Keep the two arrays
     * aligned entry for entry when either one changes.
     */
    private static final int[][] sceneIds = new int[][]{{43, 40, 39}, {5, 6, 33, 36}, {4, 17, 20}, {29, 26, 24}};
    /**
     * Story talks {chapter, level, speaker}: in these chapters no trigger, door or battle starts
     * the chapter's cartoon, so fire on that speaker on that level does (updateGame).
     */
    private static final int[][] storyTalks = {{2, 0, 54}, {3, 4, 45}, {4, 4, 22}, {7, 3, 36}, {9, 3, 36}, {10, 3, 36}};
    private int currentNode;
    private int agility;
    private int worldRow = 2;
    private int worldCol;
    /**
     * Map offsets are zero or negative: scrollX stays within [240 - mapCols*cellW, 0] and offsetY
     * within [320 - mapRows*cellH, 0] (see scrollMap).
     */
    private int scrollX;
    private int offsetY;
    private Image tileset;
    private int tilesetCount;
    private boolean animating;
    private Image mapBuffer;
    private Image stripBuffer;
    private Graphics bufferGraphics;
    private Graphics stripGraphics;
    private int mapCols;
    private int mapRows;
    private int cellW;
    private int cellH;
    private int layerCount;
    private byte[][][] layers;
    private byte[][][] flipLayers;
    private int[][] collisionMap;
    private int tileSize = 16;
    private boolean fullRedraw;
    private int tileCols;
    private int tileRows;
    private int bufferCol;
    private int bufferRow;
    /**
     * Static, so there is at most one player reference across all GameCanvas instances.
     */
    private static Player bgmPlayer;
    /**
     * Starts at -1, which is not a valid array index, so no track counts as current yet.
     */
    private static int currentTrack = -1;
    private int scrollPos;
    private boolean primaryRowsMissing;
    private boolean secondaryRowsMissing;
    private boolean hasSave;
    /** 两行对话文字各自已显示的字符数 */
    private int[] charIndices;
    /** 当前战斗场景数据 */
    BattleField player;
    private BattleCanvas battleCanvas;
    private boolean battleFlash;
    private boolean autoScroll;
    private boolean ready = true;
    boolean layoutFlag = true;
    int delay;
    private int flashCounter;
    private int[][] blockers;
    private boolean awaitingChoice;
    private static boolean flagB = false;
    private int battleId;
    private ShopScreen subScreen;
    public static int subScreenState = 0;
    private HeroScreen heroScreen;
    public Image menuLabelStrip;
    public Image goldDigits;
    public Image iconFrame;
    public Image previewDigits;
    private Image arrowImage;
    private Image arrowLeftImage;
    public Image moneyImage;
    public Image closeButtonImage;
    public Image backgroundImage;
    public String[] statLabels = { "生命", "法术", "经验", "攻击", "防御", "暴击", "闪避", "胆魄" };
    public String[] tabLabels = { "装备", "药品", "道具", "配方", "材料" };
    /**
     * This holds the same entries as tabLabels but is a separate array, so changing one leaves the
     * other unchanged.
     */
    public String[] selectedTabLabels = { "装备", "药品", "道具", "配方", "材料" };
    private int nameScroll;
    private int labelScroll;
    boolean restartScroll;
    private ItemList itemList;
    private int chestId;
    private int listIndex;
    private boolean[][] flags;
    private int[][] script;
    private int tickCount;
    private boolean scriptStarted;
    private boolean spotlight;
    private boolean chapterTitleShown;
    private int spotTypeA = -1;
    private int spotTypeB = -1;
    private boolean inputLocked;
    private int timerLimit;
    private boolean actorsAnimated;
    private boolean waitingForKey;
    private int animatedType;
    private boolean innOffer;
    private boolean pageOpen;
    private boolean taskScript;
    private boolean animating2;
    private int actionCount;
    private boolean panning;
    private int panCol;
    private int panRow;
    private final String[] characterNames = { "莫小雷", "李天启", "黄月英", "张璐", "青年", "曹操", "曹仁", "大蛇", "关羽", "红衣少女", "虎豹骑", "刘备", "魔化张角", "庞统", "强盗甲", "强盗乙", "山越步卒", "山越大王", "山越武将", "神秘人甲", "神秘人乙", "神秘少女", "手机", "司马懿", "细作", "夏侯杰", "小乔", "徐晃", "张宝", "张飞", "张合", "张角", "张梁", "赵云", "周瑜", "诸葛亮", "？？？", "曹兵1", "曹兵2", "曹兵3", "虎豹骑1", "虎豹骑2", "虎豹骑3", "百姓甲", "百姓乙", "黄巾兵1", "黄巾兵2", "黄巾兵3", "周瑜幻象", "武器商人", "装备商人", "道具商人", "客栈老板", "老人", "年轻人" };
    /** 弹框完全展开后显示的文本行 */
    private String[] messageLines;
    private String bgmName;
    private int animCount;
    private boolean effectActive;
    public int chapterId;
    private int[] effectParams = { 0, 0, 0 };
    private Effect effectSprite;
    private int effectCounter;
    private int storyIndex;
    private int choiceType;
    private int choiceCursor;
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
    Role[] tasks;
    private int[][] counts = { { 0, 5, 0 }, { 0, 6, 0 }, { 0, 4, 0 } };
    public int[][] takenTasks;
    public static boolean stageCleared = false;
    private boolean paused2;
    private String[] dialogLines;
    // 0: confirm prompt, 1: success, 2: failure
    private int dialogType;
    static int levelIndex = 0;
    public int difficulty = 1;
    int gameSpeed = 1;
    private Dialog dialog2;
    private String dataKey = "10086";
    private String dataName = "10086";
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
     * The length of 12 fixes the layout of the stored record. The array is static, so every canvas
     * shares it.
     * Purchases made per level, and the count each level needs.
     */
    private static int[] cooldowns = new int[12];
    /**
     * Every one of the twelve entries is 1.
     */
    private static final int[] levelGoals = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    boolean specialUnlocked;

  public GameCanvas(iApp app)
  {
    // Unused tables
    int[] columnOffsets = { 0, 9, 24 };
    int[] altColumnOffsets = { 0, 9, 28 };
    int[] menuOrder = { 0, 1, 2, 3, 4, 6 };
    int[] ticks = { 40, 50, 30, 90, 80 };
    int[] precision = { 145, 110, 180, 125, 165 };
    int[] rows = { 3, 7, 11 };
    int[] centers = { 145, 155, 165, 135 };
    int[] sizes = { 145, 180, 215, 110 };

    // Full-screen mode is set first, so the canvas covers the whole display before any loading or
    // drawing setup.
    setFullScreenMode(true);
    soundPrompt = RandomUtil.loadImage("/Mobile/soundY.png");
    logo2 = RandomUtil.loadImage("/Mobile/logo2.png");
    logoMenu = RandomUtil.loadImage("/Mobile/logoMenu.png");
    background = RandomUtil.loadImage("/Mobile/bg.png");
    logo0 = RandomUtil.loadImage("/Mobile/logo0.png");
    logo1 = RandomUtil.loadImage("/Mobile/logo1.png");
    logo51 = RandomUtil.loadImage("/Mobile/logo51.png");
    logo52 = RandomUtil.loadImage("/Mobile/logo52.png");
    logo50 = RandomUtil.loadImage("/Mobile/logo50.png");
    splogo = RandomUtil.loadImage("/Mobile/splogo.png");
    cplogo = RandomUtil.loadImage("/Mobile/cplogo.png");
    this.app = app;
    // font and charWidth are static, so constructing another canvas overwrites them for every reader.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Measured on a full-width CJK glyph, so this is the width of one Chinese character in this
    // font.
    charWidth = font.charWidth('笑');
    this.entryDir = 1;

    // The thread is started only after every field above is set, so run() sees the loaded images,
    // the font and the initial state; Thread.start makes these earlier writes visible to the new
    // thread.
    switchState(0);
    gameThread = new Thread(this);
    gameThread.start();
  }

  private void releaseImages()
  {
    // Dropping these references lets the images be garbage collected. menuImages is static, so
    // clearing it affects all instances, and any later reader must cope with null.
    mapBuffer = null;
    stripBuffer = null;
    menuImages = null;
  }

    /**
     * The pause screen takes over the whole frame while paused is set. Otherwise the font is
     * set once, and each state draws its layers in order, with later blocks painted over earlier
     * ones.
     */
    protected final void paint(Graphics graphics) {
        // Paused: blinking resume prompt
        if (paused) {
            blinkTick++;
            // blinkTick wraps after 999 so the counter never grows without bound.
            if (blinkTick > 999) {
                blinkTick = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER | TOP, so x 120 centres the text on the 240-px-wide screen.
            graphics.drawString("游戏暂停", 120, 116, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("（请注意保存）", 120, 138, Graphics.TOP | Graphics.HCENTER);
            // The resume prompt is visible while blinkTick % 15 is 0–10, that is 11 of every 15
            // frames, and hidden for the other 4.
            if (blinkTick % 15 <= 10) {
                graphics.drawString("按5键继续", 120, 290, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        } else {
            graphics.setFont(font);
            switch (selectedIndex) {
                case 0:
                    Backdrop.draw(graphics, soundPrompt, logo2, logoMenu, background, logo0, logo1, logo51, logo52, logo50, splogo, cplogo, 240, 320);
                    // The end of the sequence (frameCount >= 80) is handled by run, on the game
                    // thread, so the loading state is not entered from the painting thread.
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("开启音乐吗？", 120, 149, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("（关闭音乐游戏更加流畅）", 120, 171, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0xFFFFFF);
                    // Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) pin the two answers to
                    // the bottom corners at y 320.
                    graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 2:
                case 7:
                    drawLoadingScreen(graphics);
                    break;
                case 3:
                    if (subState == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    if (subState == 4) {
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(menuImages[0], 120, 50, Graphics.TOP | Graphics.HCENTER);
                        // The two arrows jitter by 1 px as blinkTick / 2 changes parity: ticks 0–1
                        // give 0, and ticks 2–3 give 1.
                        RandomUtil.drawText(graphics,
                                ">",
                                30 + blinkTick / 2 % 2,
                                282,
                                0,
                                -1,
                                0);
                        RandomUtil.drawText(graphics,
                                "<",
                                210 + blinkTick / 2 % 2,
                                282,
                                0,
                                -1,
                                0);
                        // titleCursor must be a valid index into Level.menuLabels.
                        RandomUtil.drawText(graphics,
                                Level.menuLabels[titleCursor],
                                120,
                                282,
                                0,
                                -1,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (subState == 100) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("确认退出", 120, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("否", 3, 290, 0);
                        graphics.drawString("是", 220, 290, 0);
                        // This screen reads its keys while painting. clearKeys runs before the
                        // state change so the same press is not acted on again by the next state.
                        if (active) {
                            clearKeys();
                            subState = 0;
                        }

                        // backKey answers the right-hand label and moves on to the 101 screen. Its
                        // image is loaded once on first entry and kept for later visits.
                        if (backKey) {
                            clearKeys();
                            subState = 101;
                            if (moreGamesImage == null) {
                                moreGamesImage = RandomUtil.loadImage("/Mobile/last.png");
                            }
                        }
                    }
                    if (subState == 101) {
                        paintMoreGames(graphics);
                    }
                    if (subState == 1) {
                        drawPagedList(graphics);
                        RandomUtil.drawText(graphics,
                                "返回",
                                205,
                                290,
                                -1,
                                0,
                                0);
                    }
                    if (subState == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xF5BC6C);
                        graphics.fillRect(0, 0, 240, 320);
                        RandomUtil.drawText(graphics,
                                "关于",
                                120,
                                10,
                                0x17451D,
                                0x72F9B8,
                                Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(0);
                        if (aboutLines != null) {
                            // This pages aboutLines. Full pages go while aboutPage is below
                            // length / itemsPerPage, and the page after them draws only length %
                            // itemsPerPage lines. For example, 23 lines at 10 per page gives rows
                            // 0–9, 10–19, then 20–22. itemsPerPage must be non-zero.
                            if (aboutPage < aboutLines.length / itemsPerPage) {
                                for (int i = 0 + aboutPage * itemsPerPage; i < 0 + aboutPage * itemsPerPage + itemsPerPage; i++) {
                                    // Each row is 22 px below the previous one, starting at y 32,
                                    // measured from the page's first line.
                                    graphics.drawString(aboutLines[i],
                                            120,
                                            32 + (i - aboutPage * itemsPerPage) * 22,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                for (int i = 0 + aboutPage * itemsPerPage; i < 0 + aboutPage * itemsPerPage + aboutLines.length % itemsPerPage; i++) {
                                    graphics.drawString(aboutLines[i],
                                            120,
                                            32 + (i - aboutPage * itemsPerPage) * 22,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                        if (aboutPaged) {
                            RandomUtil.drawText(graphics,
                                    "翻页",
                                    20,
                                    295,
                                    0x17451D,
                                    0x72F9B8,
                                    0);
                        }
                        RandomUtil.drawText(graphics,
                                "返回",
                                205,
                                290,
                                -1,
                                0,
                                0);
                    }
                    if (subState == 3) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xF5BC6C);
                        graphics.fillRect(0, 0, 240, 320);
                        RandomUtil.drawText(graphics,
                                "游戏设置",
                                120,
                                10,
                                0x17451D,
                                0x72F9B8,
                                Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(0x2B0A03);
                        if (musicOn) {
                            graphics.drawString(new StringBuffer()
                                    .append(Level.optionLabels[0])
                                    .append("开")
                                    .toString(),
                                    120,
                                    60,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.drawString(new StringBuffer()
                                    .append(Level.optionLabels[0])
                                    .append("关")
                                    .toString(),
                                    120,
                                    60,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        RandomUtil.drawText(graphics,
                                "确定",
                                4,
                                290,
                                -1,
                                0,
                                0);
                        RandomUtil.drawText(graphics,
                                "返回",
                                205,
                                290,
                                -1,
                                0,
                                0);
                    }
                    if (subState == 14) {
                        RandomUtil.resetClip(graphics);
                        // The dialog is 22 px per entry in messageLines plus 10 px of padding. For
                        // example, 3 names gives a height of 76.
                        drawDialog(graphics, 20, 128, 200, messageLines.length * 22 + 10);
                    }
                    break;
                case 8:
                    try {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        RandomUtil.resetClip(graphics);
                        paintWorld(graphics);
                        // Level 70 draws mapPointer over the world and hides the place-name
                        // banner. Every other level indexes placeNames by currentLevel.
                        if (currentLevel == 70) {
                            mapPointer.draw(graphics, scrollX, offsetY);
                        }
                        RandomUtil.resetClip(graphics);
                        if (!animating2) {
                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0xFFFFFF);
                            if (currentLevel != 70) {
                                RandomUtil.drawText(graphics,
                                        placeNames[currentLevel],
                                        2,
                                        2,
                                        0,
                                        0xFFFFFF,
                                        0);
                            }
                        }
                        if (subState == 14) {
                            RandomUtil.resetClip(graphics);
                            drawDialog(graphics, 20, 128, 200, messageLines.length * 22 + 10);
                        }
                        if (subState == 103) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("是否退出", 120, 130, Graphics.TOP | Graphics.HCENTER);

                            graphics.drawString("是", 3, 290, 0);
                            graphics.drawString("否", 220, 290, 0);
                            // Its keys are read by run (sub-state 103).
                        }
                        if (subState == 12) {
                            heroScreen.render(graphics);
                        }
                        // The shop panel is drawn only while subScreenState is 0.
                        if (subState == 30 && subScreenState == 0) {
                            subScreen.paint(graphics);
                        }
                        if (subState == 15) {
                            String msg = itemList.descriptions[listIndex];
                            int iy = 0;
                            int ix = 5;
                            int maxWidth = 240;
                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0xF5BC6C);
                            // The item description box runs from x 5 to 235 and y 145 to 180, and
                            // the text is centred at x 120.
                            graphics.fillRect(ix, iy + 145, maxWidth - 10,
                                    35);
                            drawFrame(graphics, ix, iy + 145, maxWidth - 10,
                                    35);
                            graphics.setColor(0);
                            graphics.drawString(msg, maxWidth / 2, 152,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        if (subState == 13) {
                            // pausePage selects what the in-game menu shows. 0 is the menu
                            // itself, 1 the music status, 2 the save prompt, 3 the load prompt, 10
                            // the saved notice, 11 the no-save notice, 12 the failed-save notice,
                            // and 5 the paged list. 0 is checked apart from the chain, so only one
                            // branch ever matches.
                            if (pausePage == 0) {
                                drawMenu(graphics);
                            }
                            if (pausePage == 1) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 133, 200, 54);
                                drawFrame(graphics, 20, 133, 200, 54);
                                graphics.setColor(0);
                                if (musicOn) {
                                    graphics.drawString("音乐开启", 120, 144, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    graphics.drawString("音乐关闭", 120, 144, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else if (pausePage == 2) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 110, 200, 100);
                                drawFrame(graphics, 20, 110, 200, 100);
                                graphics.setColor(0);
                                graphics.drawString("是否存档？", 120, 121, Graphics.TOP | Graphics.HCENTER);
                                graphics.drawString("是", 35, 195, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.drawString("否", 205, 195, Graphics.BOTTOM | Graphics.RIGHT);
                            } else if (pausePage == 3) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 110, 200, 100);
                                drawFrame(graphics, 20, 110, 200, 100);
                                graphics.setColor(0);
                                graphics.drawString("是否读档？", 120, 121, Graphics.TOP | Graphics.HCENTER);

                                graphics.drawString("是", 35, 195, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.drawString("否", 205, 195, Graphics.BOTTOM | Graphics.RIGHT);
                            } else if (pausePage == 10 || pausePage == 12) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 140, 200, 40);
                                drawFrame(graphics, 20, 140, 200, 40);
                                graphics.setColor(0);
                                graphics.drawString(pausePage == 10 ? "存档成功" : "存档失败", 120, 151, Graphics.TOP | Graphics.HCENTER);
                            } else if (pausePage == 11) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 140, 200, 40);
                                drawFrame(graphics, 20, 140, 200, 40);
                                graphics.setColor(0);
                                graphics.drawString("没有存档！", 120, 151, Graphics.TOP | Graphics.HCENTER);
                            } else if (pausePage == 5) {
                                drawPagedList(graphics);
                                RandomUtil.drawOutlinedText(graphics,
                                        "返回",
                                        230,
                                        315,
                                        0,
                                        -1,
                                        Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                        if (subState == 17) {
                            drawMenuBox(graphics, null, null, choiceLabels.length, choiceCursor, null, choiceLabels);
                        }
                        if (subState == 19) {
                            drawResult(graphics);
                        }
                        if (subState == 16) {
                            drawSubtitles(graphics);
                        }
                        // Screen effect selected by effectParams[0]
                        if (effectActive) {
                            int effectId = effectParams[0];
                            RandomUtil.resetClip(graphics);
                            switch (effectId) {
                                case 1:
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    break;
                                case 2:
                                    graphics.setColor(0xFFFFFF);
                                    graphics.fillRect(0, 0, 240, 320);
                                    break;
                                case 3:
                                    // Starting from 0, this shakes offsetY by +2 and −2 on
                                    // alternate frames, 6 each over 12 frames, so the view returns
                                    // to where it began.
                                    if (animCount % 2 == 0) {
                                        offsetY += 2;
                                    } else {
                                        offsetY -= 2;
                                    }
                                    animCount++;
                                    if (animCount > 11) {
                                        endEffect();
                                    }
                                    break;
                                case 4:
                                    // Starting from 0, this takes 6 frames of +5 to reach 30. Case
                                    // 9 counts back down by 5 to 0.
                                    effectCounter += 5;
                                    if (effectCounter >= 30) {
                                        endEffect();
                                    }
                                    break;
                                case 5:
                                    graphics.setColor(0xFFFFFF);
                                    graphics.fillRect(0, 0, 240, 320);
                                    // Each frame fills white, then black on even animCount, giving
                                    // a black/white strobe until animCount passes 10.
                                    if (animCount % 2 == 0) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 240, 320);
                                    }
                                    animCount++;
                                    if (animCount > 10) {
                                        endEffect();
                                    }
                                    break;
                                case 6:
                                    // The effect sprite is created on first use and dropped when
                                    // the effect ends, so the next effect loads its own sprite
                                    // files. Case 6 ends on animCount, not on the sprite
                                    // finishing, and is drawn at a fixed screen point.
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/battle/act/saoba.sprite",
                                                "/battle/act/saoba.png");
                                        effectSprite.setAction(0);
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    effectSprite.draw(graphics, 120, 180);
                                    effectSprite.update();
                                    animCount++;
                                    if (animCount > 11) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 7:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/flash.sprite",
                                                "/spr/flash.png");
                                        effectSprite.setAction(0);
                                    }
                                    // Sprite effects place the sprite at effectParams[1],
                                    // effectParams[2] relative to the world offset. Each one ends
                                    // when the sprite reports finished.
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 8:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/1.sprite",
                                                "/spr/1.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 9:
                                    effectCounter -= 5;
                                    if (effectCounter <= 0) {
                                        endEffect();
                                    }
                                    break;
                                case 10:
                                    // This effect has no visual and ends on the frame it starts.
                                    endEffect();
                                    break;
                                case 11:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/4.sprite",
                                                "/spr/4.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 12:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/4.sprite",
                                                "/spr/4.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 13:
                                    endEffect();
                                    break;
                                case 14:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/2.sprite",
                                                "/spr/2.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 15:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/2.sprite",
                                                "/spr/2.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 16:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/4.sprite",
                                                "/spr/4.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 17:
                                    effectCounter = 30;
                                    int[] params = {3, 0, 0, 240, 320, 0, 3, 20};
                                    boolean done;
                                    // `params` and `done` are declared in this case but stay in
                                    // scope for the whole switch block. Case 18 reuses `done` and
                                    // needs the separate name `params2`, so deleting or reordering
                                    // case 17 breaks case 18's compilation.
                                    if (!(done = Effects.drawTransition(graphics,
                                            true,
                                            true,
                                            params[0],
                                            params[1],
                                            params[2],
                                            params[3],
                                            params[4],
                                            params[5],
                                            params[6],
                                            params[7]))) {
                                        endEffect();
                                    }
                                    break;
                                case 18:
                                    int[] params2 = {3, 0, 0, 240, 320, 0, 3, 20};
                                    // This uses the same geometry as case 17 with the second flag
                                    // false. It ends the same way, on the first false from
                                    // drawTransition.
                                    if (!(done = Effects.drawTransition(graphics,
                                            true,
                                            false,
                                            params2[0],
                                            params2[1],
                                            params2[2],
                                            params2[3],
                                            params2[4],
                                            params2[5],
                                            params2[6],
                                            params2[7]))) {
                                        endEffect();
                                    }
                                    break;
                                case 19:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/2.sprite",
                                                "/spr/2.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 20:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/1.sprite",
                                                "/spr/1.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 21:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/2.sprite",
                                                "/spr/2.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                case 22:
                                    if (effectSprite == null) {
                                        effectSprite = new Effect("/spr/1.sprite",
                                                "/spr/1.png");
                                        effectSprite.setAction(0);
                                    }
                                    effectSprite.draw(graphics,
                                            scrollX + effectParams[1],
                                            offsetY + effectParams[2]);
                                    effectSprite.update();
                                    if (effectSprite.finished) {
                                        endEffect();
                                        effectSprite = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        RandomUtil.resetClip(graphics);
                        if (battleFlash) {
                            // While blocked, the screen strobes white and black. On the 11th frame
                            // the game switches to state 45. Clearing the count when not blocked
                            // makes the next strobe start from zero.
                            flashCounter++;
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, 240, 320);
                            if (flashCounter % 2 == 0) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                            }
                            if (flashCounter == 11) {
                                switchState(45);
                            }
                        } else {
                            flashCounter = 0;
                        }
                        if (animating2) {
                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0);
                        }
                        if (subState == 10) {
                            graphics.setClip(0, 0, 240, 320);
                            int x = 0, y = 255;

                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0xF5BC6C);
                            // The dialogue box spans y 255 to 320 (255 + 65), at the bottom edge
                            // of the 240 × 320 screen. Its text rows sit at y 265 and 287.
                            graphics.fillRect(0, 255, 240, 65);

                            drawFrame(graphics, 0, 255, 240, 65);

                            // 127 means no speaker tag. Any other value picks
                            // characterNames[speaker − 1], so it must be 1 or more.
                            if (speaker != 127) {
                                if (speaker == 1 || speaker == 3) {
                                    graphics.setColor(0xF5BC6C);
                                    // A speaker tag for speaker 1 or 3 sits flush right. With
                                    // a name width w, the box starts at 200 − w and is w + 40
                                    // wide, so it ends at x 240. The name starts at 218 − w, so
                                    // for w = 48 the box is 152–240 and the text starts at 170.
                                    graphics.fillRect(240 - font.stringWidth(characterNames[speaker - 1]) - 30 - 10, 223, font.stringWidth(characterNames[speaker - 1]) + 40, 32);
                                    drawFrame(graphics, 240 - (font.stringWidth(characterNames[speaker - 1]) + 30) - 10, 223, font.stringWidth(characterNames[speaker - 1]) + 40, 32);
                                    RandomUtil.drawText(graphics, characterNames[speaker - 1], 240 - (font.stringWidth(characterNames[speaker - 1]) + 12) - 10, 231, 0xFFE89C, 0, 0);
                                } else {
                                    graphics.setColor(0xF5BC6C);
                                    // Any other speaker gets a tag flush left at x 0, with the
                                    // name 20 px in.
                                    graphics.fillRect(0, 223, font.stringWidth(characterNames[speaker - 1]) + 40, 32);
                                    drawFrame(graphics, 0, 223, font.stringWidth(characterNames[speaker - 1]) + 40, 32);
                                    RandomUtil.drawText(graphics, characterNames[speaker - 1], 20, 231, 0xFFE89C, 0, 0);
                                }
                            }

                            // Two lines are shown at a time, pageLines[textOffset] and the one
                            // after it. When textOffset is the last index, only one line fits, so
                            // reading textOffset + 1 would run past the array. charIndices gives
                            // the per-line progress, [0] for the top line and [1] for the bottom.
                            if (textOffset < pageLines.length - 1) {
                                drawColoredText(graphics, pageLines[textOffset], x + 20, y + 10, 0, 0xFF0000, charIndices[0]);
                                drawColoredText(graphics, pageLines[textOffset + 1], x + 20, y + 32, 0, 0xFF0000, charIndices[1]);
                            } else {
                                drawColoredText(graphics, pageLines[textOffset], x + 20, y + 10, 0, 0xFF0000, charIndices[0]);
                            }
                            // This clears busy once the dialogue box has been drawn this frame.
                            busy = false;
                        }
                        if (chapterTitleShown) {
                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(0xFFFFFF);
                            if (chapterId == 1) {
                                graphics.drawString("苍天航路",
                                        120,
                                        160,
                                        Graphics.TOP | Graphics.HCENTER);
                            } else if (chapterId == 4) {
                                graphics.drawString("南阳奇遇",
                                        120,
                                        160,
                                        Graphics.TOP | Graphics.HCENTER);
                            } else if (chapterId == 17) {
                                graphics.drawString("聊吴航曹",
                                        120,
                                        160,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            // The chapter card (script op 20) is held while scrollY grows by 2 per
                            // frame; from 0 it passes 20 after 11 frames. busy is then set, the
                            // effect sprite released, and the script moved past the card once.
                            scrollY += 2;
                            if (scrollY > 20) {
                                busy = true;
                                effectSprite = null;
                                actionCount++;
                                chapterTitleShown = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 44:
                    renderFrame(graphics);
                    break;
                case 46:
                    battleCanvas.paint(graphics);
                    if (subState == 19) {
                        drawResult(graphics);
                    }
                    break;
                case 47:
                    drawLoadingScreen(graphics);
                    break;
                case 43:
                    drawLoadingScreen(graphics);
                    break;
                case 45:
                    drawLoadingScreen(graphics);
                    break;

            }
            RandomUtil.resetClip(graphics);
            // With screenHidden set, every screen except the loading states (2, 7, 43, 45) is
            // covered in black after drawing.
            if (screenHidden && selectedIndex != 7 && selectedIndex != 2 && selectedIndex != 43 && selectedIndex != 45) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            } else {
                return;
            }
        }
    }

    /** 重新加载全部生成点，并按原始数据重建效果表和按类型分组的动作表 */
    private void buildTables() {
        // Each spawn is loaded and then activated by the id in its first column before refresh
        // runs.
        for(int i=0; i<player.heroStats.length; i++) {
            player.loadEquipment(player.heroStats[i][0]);
            player.loadSkills(player.heroStats[i][0]);
        }
        
        player.refresh();
        
        Inventory bag = player.bag;
        // equipItems stays null when there is no raw effect data.
        bag.equipItems = null;
        if (bag.equipSlots != null) {
            //将原始数据逐条转换为EffectEntry对象
            bag.equipItems = new EffectEntry[bag.equipSlots.length];
            for (int j = 0; j < bag.equipItems.length; j++) {
                bag.equipItems[j] = new EffectEntry(bag.equipSlots[j][0], bag.equipSlots[j][1], bag.equipSlots[j][2]);
            }
        }
        bag.items = null;
        if (bag.itemStacks != null) {
            // The first pass counts per category: types 0 to 4 go to counts[0], type 7 to
            // counts[1], type 6 to counts[2] and type 5 to counts[3]. Other types are left out of
            // every category array.
            for (int j = 0; j < bag.counts.length; ++j) {
                bag.counts[j] = 0;
            }
            bag.items = new Action[bag.itemStacks.length];
            //将原始数据转换为Action对象，并按类型计数（0~4为基础类型，5、6、7各自单独计数）
            for (int j = 0; j < bag.items.length; ++j) {
                bag.items[j] = new Action(bag.itemStacks[j][0], bag.itemStacks[j][1]);
                if (bag.items[j].type != 0 && bag.items[j].type != 1 && bag.items[j].type != 2 && bag.items[j].type != 3 && bag.items[j].type != 4) {
                    if (bag.items[j].type == 7) {
                        ++bag.counts[1];
                    }
                    else if (bag.items[j].type == 6) {
                        ++bag.counts[2];
                    }
                    else if (bag.items[j].type == 5) {
                        ++bag.counts[3];
                    }
                }
                else {
                    ++bag.counts[0];
                }
            }
            //按统计数量分别创建各类型的分类数组
            if (bag.counts[0] != 0) {
                bag.useItems = new Action[bag.counts[0]];
            }
            if (bag.counts[1] != 0) {
                bag.relicItems = new Action[bag.counts[1]];
            }
            if (bag.counts[2] != 0) {
                bag.recipes = new Action[bag.counts[2]];
            }
            if (bag.counts[3] != 0) {
                bag.materials = new Action[bag.counts[3]];
            }
            //计数清零，下面作为各分类数组的填充下标
            for (int j = 0; j < bag.counts.length; ++j) {
                bag.counts[j] = 0;
            }
            // The second pass uses the counts as fill cursors. It must classify types exactly as
            // the first pass did, or an index runs past the array sized from the counts.
            for (int l = 0; l < bag.items.length; ++l) {
                if (bag.items[l].type != 0 && bag.items[l].type != 1 && bag.items[l].type != 2 && bag.items[l].type != 3 && bag.items[l].type != 4) {
                    if (bag.items[l].type == 7) {
                        bag.relicItems[bag.counts[1]++] = bag.items[l];
                    }
                    else if (bag.items[l].type == 6) {
                        bag.recipes[bag.counts[2]++] = bag.items[l];
                    }
                    else if (bag.items[l].type == 5) {
                        bag.materials[bag.counts[3]++] = bag.items[l];
                    }
                }
                else {
                    bag.useItems[bag.counts[0]++] = bag.items[l];
                }
            }
        }
    }

    /**
     * 画边框
     */
    public static void drawFrame(final Graphics g, int x, int y, final int width, final int height) {
        g.setColor(0);
        g.drawLine(x, y, x + width, y);//上边
        g.drawLine(x, y, x, y + height);//左边
        g.drawLine(x, y + height - 1, x + width, y + height - 1);//下边
        g.drawLine(x + width - 1, y, x + width - 1, y + height);//右边
        RandomUtil.resetClip(g);
    }

    /**
     * 绘制矩形区域
     */
    public static void drawFilledBox(final Graphics g, final int x, final int y, final int width, final int height){
        g.setColor(0xF5BC6C);
        g.fillRect(x,y,width,height);
        RandomUtil.resetClip(g);
    }

    /**
     * 绘制竖直滚动条，滑块位置由cursor/cursorCount决定
     */
    public static void drawScrollBar(final Graphics g,
            final int cursor,
            final int cursorCount, final int x, final int y, final int width, final int height) {
        g.setColor(0x7E4820);
        // height sets the vertical length of the bar and the drawn width is always 8 px; width is not read.
        g.fillRect(x, y, 8, height);
        g.setColor(0xA56086);
        g.fillRect(x + 2, y + 2, 4, height - 4);
        g.setColor(0x56D5F9);
        // The thumb is (height-4)/cursorCount tall and moves down by the cursor times that. With height=104
        // and cursorCount=5, the thumb is 20 px and cursor 2 starts it 40 px down the track.
        // cursorCount must be nonzero. Multiplying before dividing keeps the position from being
        // rounded down to whole thumb steps.
        g.fillRect(x + 2, y + 2 + cursor * (height - 4) / cursorCount, 4,
                (height - 4) / cursorCount);
    }

    /**
     * x and width are the left edge and width of the selected box, and y is its top. Both brackets
     * are drawn 3 px below y.
     */
    public final void drawSelectionBrackets(final Graphics g, final int x, final int y, final int width) {
        final int spread = width - 5;

        final int top = y - 2;

        RandomUtil.drawText(g, "[", x - bracketOffset, top + 5, 0, -1, 0);
        RandomUtil.drawText(g, "]", x + spread + bracketOffset, top + 5, 0, -1, 0);
        // Each call moves the brackets one pixel further out through offsets 0 to 4, then resets
        // to 0, so the wobble repeats every five frames.
        if (bracketOffset > 3) { bracketOffset = 0; return; }
        bracketOffset++;
    }

    private void drawMenu(final Graphics g) {
        int spacing = 0;
        if (pauseMenuItems != null) {
            // The 198 px of menu space is split evenly, so three items sit 66 px apart starting at
            // y=61.
            spacing = 198 / pauseMenuItems.length;
        }
        g.setColor(0xF5BC6C);
        g.fillRect(0, 0, 240, 320);
        drawFrame(g,0,0,240,320);

        for (int i = 0; i < pauseMenuItems.length; ++i) {
            if (selected == i) {
                RandomUtil.drawText(g, pauseMenuItems[i], 120, 61 + spacing * i, 682100, 12976104, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                RandomUtil.drawText(g, pauseMenuItems[i], 120, 61 + spacing * i, 9850138, 15303187, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Anchor 20 is LEFT|TOP and 8|32 is RIGHT|BOTTOM, which keeps the two soft-key labels in
        // opposite bottom corners.
        RandomUtil.drawText(g, "\u786e\u5b9a",5, 305, 1525021, 7535032, Graphics.TOP | Graphics.LEFT);
        RandomUtil.drawText(g, "\u8fd4\u56de",225, 305, 1525021, 7535032, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * 绘制弹框，前几帧逐步展开，完全展开后显示文本
     */
    private void drawDialog(final Graphics g, final int x, final int y, final int width, final int height) {
        // Each stage keeps the box centred on x=120, with widths 60, 120, 180 and then 200. Lines
        // appear only at full width. This method never advances blinkTick.
        if (blinkTick < 1) {
            g.setColor(0xF5BC6C);
            g.fillRect(90, 128, 60, height);
            drawFrame(g,90, 128, 60, height);
        }
        else if (blinkTick < 2) {
            g.setColor(0xF5BC6C);
            g.fillRect(60, 128, 120, height);
            drawFrame(g,60, 128, 120, height);
        }
        else if (blinkTick < 3) {
            g.setColor(0xF5BC6C);
            g.fillRect(30, 128, 180, height);
            drawFrame(g,30, 128, 180, height);
        }
        else {
            g.setColor(0xF5BC6C);
            g.fillRect(20, 128, 200, height);
            drawFrame(g,20, 128, 200, height);
            g.setColor(0);
            for (int i = 0; i < this.messageLines.length; ++i) {
                // Lines are 22 px apart starting at y=134. Anchor 17 centres each line on x=120.
                g.drawString(this.messageLines[i], 120, 134 + i * 22, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawPagedList(final Graphics graphics) {
        graphics.setColor(0xF5BC6C);
        graphics.fillRect(0, 0, 240, 320);
        RandomUtil.drawText(graphics,Texts.titles[helpChapter], 120, 10, 1525021, 7535032, Graphics.TOP | Graphics.HCENTER);
        RandomUtil.drawText(graphics,"<", 110-font.stringWidth(Texts.titles[helpChapter]), 12, 0, -1, 0);
        RandomUtil.drawText(graphics,">", 130+font.stringWidth(Texts.titles[helpChapter]), 12, 0, -1, 0);
        if (labels != null) {
            // Pages below labels.length / itemsPerPage are full. The last page shows only the
            // remainder. With 7 labels and 3 per page, pages 0 and 1 show three lines and page 2
            // shows label 6 alone. When the count divides evenly, that final page shows nothing.
            // itemsPerPage must be nonzero.
            if (pageIndex < labels.length / itemsPerPage) {
                for (int i = 0+pageIndex * itemsPerPage; i < 0+pageIndex * itemsPerPage + itemsPerPage; ++i) {
                    // Rows are placed relative to the first label of the page, 22 px apart from
                    // y=32.
                    RandomUtil.drawText(graphics, labels[i], 20, 32 + (i-pageIndex * itemsPerPage )* 22, 15303187, 0, 0);
                }
            }
            else {
                for (int i = 0+pageIndex * itemsPerPage; i < 0+pageIndex * itemsPerPage + (labels.length % itemsPerPage); ++i) {
                    RandomUtil.drawText(graphics, labels[i], 20, 32 + (i-pageIndex * itemsPerPage )* 22, 15303187, 0, 0);
                }
            }
        }
        if (helpPaged) {
            RandomUtil.drawText(graphics, "\u7ffb\u9875", 20, 295, 1525021, 7535032, 0);
        }
    }

    /**
     * 绘制加载界面（进度条+提示）
     */
    private void drawLoadingScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (tipLines != null) {
            g.setColor(0xFFFFFF);
            g.drawString("\u6e38\u620f\u79d8\u7c4d\uff1a", 20, 40, 0);
            for (int i = 0; i < tipLines.length; i++){
                g.drawString(tipLines[i], 20, 70+i*30, 0);
            }
        }
        g.setColor(0xFFFFFF);
        // The three branches cycle the text through one, two and three trailing dots as loadTick
        // advances.
        if (loadTick%3 == 0){
            g.drawString("\u52a0\u8f7d\u4e2d.", 140, 260, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (loadTick%3 == 1){
            g.drawString("\u52a0\u8f7d\u4e2d..", 140, 260, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (loadTick%3 == 2){
            g.drawString("\u52a0\u8f7d\u4e2d...", 140, 260, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0xff0000);
        g.fillRoundRect(20, 280, 200, 10,0,0);
        g.setColor(0x0);
        g.fillRect(21, 282, 198, 6);
        g.setColor(0xED2121);
        // The fill is 200*loadTick/10-2 wide. loadTick 5 gives 98 px, and 10 gives 198, the full
        // inner width.
        g.fillRect(21, 282, 200*loadTick/10-2, 6);
    }

   private void paintWorld(Graphics g) {
      if(this.fullRedraw) {
         // full redraw of every tile layer into the buffer
         for(int layer = 0; layer < this.tilesetCount; ++layer) {
            // scrollX and offsetY are the negated camera position, so this is the tile column at
            // the left screen edge. Example: scrollX -70 and tileSize 16 give column 4.
            int firstCol = -this.scrollX / this.tileSize;
            int firstRow = -this.offsetY / this.tileSize;
            // One extra column and row cover the partly visible tiles at the edges.
            int endCol = firstCol + this.tileCols + 1;
            int endRow = firstRow + this.tileRows + 1;
            int tilesPerRow = this.tileset.getWidth() / this.tileSize;

            for(int row = firstRow; row < endRow; ++row) {
               int drawY = (row - firstRow) * this.tileSize;
               if(row >= 0 && row < this.mapRows) {
                  for(int col = firstCol; col < endCol; ++col) {
                     if(col >= 0 && col < this.mapCols) {
                        int drawX = (col - firstCol) * this.tileSize;
                        // Layers are indexed [layer][col][row]. col is bounded by mapCols and
                        // row by mapRows, and cells outside the map are skipped.
                        byte tile = this.layers[layer][col][row];
                        byte flip = this.flipLayers[layer][col][row];
                        // A negative byte marks an empty cell, so only tile indices 0 to 127 can
                        // be stored.
                        if(tile >= 0) {
                           // The clip limits drawing to one cell, so the whole tileset is drawn
                           // offset to put the chosen tile there. Example: with 8 tiles per row
                           // and tileSize 16, tile 11 comes from source 48,16.
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           // For flipped drawing, the tile's source offset is mirrored on the
                           // flipped axis: mode 1 mirrors only y, mode 2 only x, and mode 3 both.
                           // Any other value draws unflipped.
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)1, drawX - srcX, drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)2, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)3, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.tileset, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            // Records which tile the buffer's top-left cell holds. The incremental branches
            // compare against these values to detect a one-tile scroll.
            this.bufferCol = firstCol;
            this.bufferRow = firstRow;
         }

         // Cleared only after the full redraw, so setting fullRedraw forces exactly one complete
         // rebuild on the next paint.
         this.fullRedraw = false;
      } else {
         // scrolled by one tile: shift the buffer and draw only the new column or row
         int firstCol = -this.scrollX / this.tileSize;
         int firstRow = -this.offsetY / this.tileSize;
         int colCount = this.tileCols + 1;
         int rowCount = this.tileRows + 1;
         int lastRow = firstRow + rowCount - 1;
         int lastCol = firstCol + colCount - 1;
         int tilesPerRow = this.tileset.getWidth() / this.tileSize;
         // Resets the clip left over from per-cell tile drawing so the strip copies can reach the
         // whole buffer.
         this.bufferGraphics.setClip(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
         // Only one branch runs per call, columns before rows, and each shifts the buffer by
         // exactly one cell. A diagonal step finishes its row shift on the next call. Moving more
         // than one tile between calls needs fullRedraw set, because bufferCol and bufferRow jump straight
         // to the new value after a one-cell shift.
         if(this.bufferCol < firstCol) {
            // Each row is copied one cell to the left through the stripBuffer strip rather than
            // drawing the buffer onto itself. The freed column at the right is then filled from
            // lastCol.
            for(int row = this.tileRows; row >= 0; --row) {
               int stripY = row * this.cellW;
               this.stripGraphics.fillRect(0, 0, this.stripBuffer.getWidth(), this.stripBuffer.getHeight());
               this.stripGraphics.drawImage(this.mapBuffer, -this.cellW, -stripY, 0);
               this.bufferGraphics.drawImage(this.stripBuffer, 0, stripY, 0);
            }

            for(int layer = 0; layer < this.tilesetCount; ++layer) {
               if(lastCol >= 0 && lastCol < this.mapCols) {
                  for(int row = firstRow; row < firstRow + rowCount; ++row) {
                     if(row >= 0 && row < this.mapRows) {
                        int drawY = (row - firstRow) * this.tileSize;
                        int drawX = (lastCol - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][lastCol][row];
                        byte flip = this.flipLayers[layer][lastCol][row];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)1, drawX - srcX, drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)2, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)3, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.tileset, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.bufferCol = firstCol;
         } else if(this.bufferCol > firstCol) {
            // Mirror of the left shift: each row strip is redrawn one cell to the right, and
            // column firstCol is then drawn at x 0.
            for(int row = this.tileRows; row >= 0; --row) {
               this.stripGraphics.drawImage(this.mapBuffer, 0, -(row * this.tileSize), 0);
               this.bufferGraphics.drawImage(this.stripBuffer, this.cellW, row * this.tileSize, 0);
            }

            for(int layer = 0; layer < this.tilesetCount; ++layer) {
               if(firstCol >= 0 && firstCol < this.mapCols) {
                  for(int row = firstRow; row < firstRow + rowCount; ++row) {
                     if(row >= 0 && row < this.mapRows) {
                        int drawY = (row - firstRow) * this.tileSize;
                        byte tile = this.layers[layer][firstCol][row];
                        byte flip = this.flipLayers[layer][firstCol][row];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(0, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)1, 0 - srcX, drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)2, 0 - (this.tileset.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)3, 0 - (this.tileset.getWidth() - srcX - this.tileSize), drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.tileset, 0 - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.bufferCol = firstCol;
         } else if(this.bufferRow < firstRow) {
            // Rows move up one cell in ascending order, so each row is read before the next copy
            // overwrites it. A descending loop would copy rows that were already shifted.
            for(int row = 1; row <= this.tileRows; ++row) {
               this.stripGraphics.fillRect(0, 0, this.stripBuffer.getWidth(), this.stripBuffer.getHeight());
               this.stripGraphics.drawImage(this.mapBuffer, 0, -row * this.cellH, 0);
               this.bufferGraphics.drawImage(this.stripBuffer, 0, (row - 1) * this.cellH, 0);
            }

            for(int layer = 0; layer < this.tilesetCount; ++layer) {
               if(lastRow >= 0 && lastRow < this.mapRows) {
                  for(int col = firstCol; col < firstCol + colCount; ++col) {
                     if(col >= 0 && col < this.mapCols) {
                        int drawY = (lastRow - firstRow) * this.tileSize;
                        int drawX = (col - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][col][lastRow];
                        byte flip = this.flipLayers[layer][col][lastRow];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)1, drawX - srcX, drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)2, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)3, drawX - (this.tileset.getWidth() - srcX - this.tileSize), drawY - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.tileset, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.bufferRow = firstRow;
         } else if(this.bufferRow > firstRow) {
            // Rows move down one cell in descending order for the same reason: row r+1 is written
            // only after it has been read.
            for(int row = this.tileRows; row >= 0; --row) {
               this.stripGraphics.fillRect(0, 0, this.stripBuffer.getWidth(), this.stripBuffer.getHeight());
               this.stripGraphics.drawImage(this.mapBuffer, 0, -(row * this.tileSize), 0);
               this.bufferGraphics.drawImage(this.stripBuffer, 0, (row + 1) * this.tileSize, 0);
            }

            for(int layer = 0; layer < this.tilesetCount; ++layer) {
               if(firstRow >= 0 && firstRow < this.mapRows) {
                  for(int col = firstCol; col < firstCol + colCount; ++col) {
                     if(col >= 0 && col < this.mapCols) {
                        int drawX = (col - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][col][firstRow];
                        byte flip = this.flipLayers[layer][col][firstRow];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, 0, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)1, drawX - srcX, 0 - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)2, drawX - (this.tileset.getWidth() - srcX - this.tileSize), 0 - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.tileset, (byte)3, drawX - (this.tileset.getWidth() - srcX - this.tileSize), 0 - (this.tileset.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.tileset, drawX - srcX, 0 - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.bufferRow = firstRow;
         }
      }

      // the buffer is aligned to whole tiles, so draw it at the sub-tile offset
      int bufferX = this.scrollX + -this.scrollX / this.tileSize * this.tileSize;
      int bufferY = this.offsetY + -this.offsetY / this.tileSize * this.tileSize;
      g.drawImage(this.mapBuffer, bufferX, bufferY, 0);
      RandomUtil.resetClip(g);

      // mapEffectCount is static and bounds mapEffects, and null slots are skipped.
      for(int i = 0; i < mapEffectCount; ++i) {
         if(this.mapEffects[i] != null) {
            Effect2 effect = this.mapEffects[i];
            // Effects are culled against a fixed 240 by 320 screen, using half their size around
            // the centre. Level 70 draws them all regardless.
            boolean onScreen = this.currentLevel == 70
                  || !(effect.x + effect.size / 2 <= -this.scrollX || effect.y + effect.size / 2 <= -this.offsetY
                  || effect.x - effect.size / 2 >= -this.scrollX + 240 || effect.y - effect.size / 2 >= -this.offsetY + 320);
            if(onScreen && this.mapEffects[i].visible) {
               effect.animation.draw(g, effect.x + this.scrollX, effect.y + this.offsetY);
            }
         }
      }

      int count = 0;
      // Only on-screen sprites are collected, so count can be less than spriteCount. Only the
      // first count entries of order and depth are valid.
      int[] order = new int[this.spriteCount];
      int[] depth = new int[this.spriteCount];
      for(int i = 0; i < depth.length; ++i) {
         if(this.isOnScreen(this.sprites[i])) {
            depth[count] = this.sprites[i].y;
            order[count] = i;
            ++count;
         }
      }

      // sort visible sprites by y so that lower ones are drawn over higher ones
      for(int i = 0; i < count; ++i) {
         for(int j = i + 1; j < count; ++j) {
            if(depth[i] > depth[j]) {
               int swapDepth = depth[i];
               depth[i] = depth[j];
               depth[j] = swapDepth;
               int swapIndex = order[i];
               order[i] = order[j];
               order[j] = swapIndex;
            }
         }
      }

      for(int i = 0; i < count; ++i) {
         // Type 63 is skipped entirely while animating2. Type 88 is only kept from drawing; its
         // labels below still run.
         if(this.sprites[order[i]] != null && this.sprites[order[i]].active && (!this.animating2 || this.sprites[order[i]].type != 63)) {
            // Sprite 0 is hidden while bonusOn. The battle effect is drawn at its position after
            // all other sprites instead.
            if(order[i] == 0) {
               if(!this.bonusOn) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }
            } else if(this.sprites[order[i]].type != 88) {
               this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
            } else if(!this.animating2) {
               this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
            }

            // Because of the 1 to 63 range check, this branch covers the sprite of type 5 to 62
            // the player faces (engaged); every other shown one gets its task mark below. The 64,
            // 65, 68 and 127 tests can never change the result.
            if(this.sprites[order[i]].type != 63 && this.sprites[order[i]].type != 64 && this.sprites[order[i]].type != 68
                  && this.sprites[order[i]].type != 1 && this.sprites[order[i]].type != 3 && this.sprites[order[i]].type != 4
                  && this.sprites[order[i]].type != 2 && this.sprites[order[i]].type != 65 && this.sprites[order[i]].type != 127
                  && this.sprites[order[i]].type >= 1 && this.sprites[order[i]].type <= 63 && this.sprites[order[i]].engaged) {
               int taskIndex;
               // charIndex is a 1-based index into characterNames, and 0 skips the panel. The ||
               // short-circuits when findTaskAt returns -1, so tasks is never indexed with
               // -1.
               if(this.player2.touchedType != 0 && ((taskIndex = this.findTaskAt(this.sprites[order[i]].type)) == -1 || !this.sprites[order[i]].active
                     || !this.tasks[taskIndex].done)) {
                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
                  // The panel and name sit at fixed screen coordinates and are redrawn for every
                  // sprite that qualifies. Anchor 17 is HCENTER plus TOP, which centres the name
                  // at x 120.
                  RandomUtil.fillPanel(g, 16639936, 60, 0, 120, 30);
                  RandomUtil.drawOutlinedText(g, this.characterNames[this.player2.touchedType - 1], 120, 6, 5265275, 16777215, Graphics.TOP | Graphics.HCENTER);
               }
            } else {
               int taskIndex;
               // The && order makes sure findTaskAt returned a valid index before
               // tasks[taskIndex] is read.
               if(!this.sprites[order[i]].selected && !this.sprites[order[i]].highlighted && (taskIndex = this.findTaskAt(this.sprites[order[i]].type)) != -1
                     && this.sprites[order[i]].active && !this.tasks[taskIndex].done) {
                  // The frame is set on every paint before the label is drawn: 9 when the task is
                  // alerted, otherwise 8.
                  if(this.tasks[taskIndex].alerted) {
                     this.sprites[order[i]].setFrame(9);
                  } else {
                     this.sprites[order[i]].setFrame(8);
                  }

                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
               }
            }

            if(this.sprites[order[i]].type == 65 && this.sprites[order[i]].active) {
               // Type 65 labels sit 15 pixels above the sprite instead of 35.
               this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 15);
            }

            if(this.sprites[order[i]].selected || this.sprites[order[i]].highlighted) {
               this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
            }
         }
      }

      if(this.bonusOn) {
         this.battle.draw(g, this.scrollX + this.sprites[0].x, this.offsetY + this.sprites[0].y);
         if(this.actorsAnimated && this.animatedType == this.sprites[0].type) {
            // Lifted 16 pixels higher than other labels.
            this.sprites[0].drawLabel(g, this.sprites[0].x + this.scrollX, this.sprites[0].y + this.offsetY - 35 - 16);
         }
      }

      // Blanks the whole 240 by 320 screen and redraws only sprites of types spotTypeA and spotTypeB,
      // in the same depth order. A choice value of 0 or less matches nothing.
      if(this.spotlight) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         for(int i = 0; i < count; ++i) {
            if(this.sprites[order[i]] != null && this.sprites[order[i]].active) {
               if(this.spotTypeA > 0 && this.sprites[order[i]].type == this.spotTypeA) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }

               if(this.spotTypeB > 0 && this.sprites[order[i]].type == this.spotTypeB) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }

               if(this.sprites[order[i]].selected) {
                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
               }
            }
         }
      }
   }

    private void loadPage(int page, int item) {
        // A page is ignored while the text scene (sub-state 10) is already showing, so a second
        // request cannot replace the open text.
        if (subState == 10) return;
        pageOpen = true;
        charIndices = new int[2];
        charIndices[0] = 0;
        charIndices[1] = 0;
        pageLines = null;

        speaker = page;

        try {
            // Pages 50 to 52 take eventTexts 0 to 2 directly. Page 53 uses eventTexts[item + 3].
            // Every other page reads entry item from "/say/<page>.say". All text is wrapped at
            // width 192.
            if (page >= 50 && page <= 52) {
                pageLines = RandomUtil.wrapText(Level.eventTexts[page - 50], 192);
            } else if (page == 53) {
                // innOffer is set only for item 0 of page 53 and is cleared for every other item of
                // that page.
                if (item == 0)
                    innOffer = true;
                else innOffer = false;
                pageLines = RandomUtil.wrapText(Level.eventTexts[item + 3], 192);
            } else {
                pageLines = RandomUtil.wrapText(RandomUtil.readText("/say/" + page + ".say", item), 192);
            }
        } catch (Exception ex) {
            // Any failure to read or wrap the text leaves a single empty line, so pageLines is
            // never null once this method returns.
            pageLines = new String[1]; pageLines[0] = "";
        }

        blinkTick = 0;
        textOffset = 0;
        // While busy is set, sub-state 10 in the loop skips advanceText and updateGame. Something
        // else must clear it before the text can advance.
        busy = true;
        setScene(10);
    }

    /**
     * The map update, run once per 50 ms tick while the map is shown: in sub-state 11 and, once
     * the page is drawn, in sub-state 10 (a text page is open).
     *
     * Every tick the map animations advance (the draw calls never do) and actors that a script
     * started walk one step (stepActors). The rest runs only in sub-state 11:
     * - while a script runs (animating2, after loadCartoon or loadScript), the script runner
     *   (runScript, rows below);
     * - on the world map (level 70) the pointer (updateWorldMap);
     * - otherwise walking: the direction keys turn and move the player (player2; sprites[0] is
     *   drawn on it and the party sprites of types 2..4 follow on its trail), fire engages what
     *   is ahead (text, story talk, shop, inn, chest), doors ahead are taken or refuse, the left
     *   soft key opens the hero screen and the right soft key the pause menu, and each step on a level
     *   with a random enemy table (startBattle) may start a battle, unless the flight item is on.
     *
     * Script rows: script[actionCount] is {op, a, b, c}; positions are map pixels.
     *   0  END     advanceStage(a): 0 back to the map, 1 next chapter and reload the map,
     *              2 battle, 3 next chapter with its cutscene, 4 task b in mode c, 5 stop here.
     *   1  TEXT    loadPage(a, b): speaker a (characterNames[a - 1]; 127 none) says entry b of
     *              /say/<a>.say. Goes on when the page is closed.
     *   2  MESSAGE showMessage(entry c of /say/<b>.say). When the box closes, updateMessage
     *              runs code a (11, 52, 66, 122, 124, 155, 161, 168; any other does nothing)
     *              and goes on.
     *   3  MOVE    startActorMove(a, b, c, false): the sprites of type a walk to b, c, the
     *              horizontal leg first. Goes on once they have started; waits while they are
     *              still on an earlier move (a type that is not on the map holds the script).
     *   4  BACK    the same with reverse set: the vertical leg first.
     *   5  STEP    startActorStep(a, b, c, false): the same, stopping at a blocked tile.
     *   6  FLY     startActorWalk(a, b, c): the same in flight (the flight effect is drawn on
     *              the player), the view following the actor.
     *   7  WAIT    checkIdle(): waits until no sprite moves.
     *   8  FLAG    setActorFlag(a, b): b 1 hides the sprites of type a, 0 shows them.
     *   9  PLACE   moveSprite(a, b, c): puts the sprites of type a at b, c.
     *   10 ANIM    activateSprites(a, b, c != 0): type a plays action b, looping if c != 0.
     *   11 CAMERA  centerOnSpriteTypeAndReset(a): the view jumps to the first sprite of type a.
     *   12 VIEW    jumpView(a, b): the view jumps to a, b.
     *   13 PAN     lockOnSprite(a): the view scrolls a cell a tick to the sprite of type a.
     *   14 CHOICE  openChoice(a); the answer moves the script on as sub-state 17 decides
     *              (type 0: 1 or 4 rows, type 1: 1 or 3, type 2: 1 or 2).
     *   15 EFFECT  screen effect a (paint) with effectParams {a, b, c}; goes on when the effect
     *              ends. 1 and 2 (black, white) go on at once and stay until the next effect or
     *              the end of the script.
     *   16 BUY     levelIndex = a, setScene(19): the paid story items 7..9; bought goes on,
     *              not bought ends at the title.
     *   17 SPOT    spotlight: the screen is black but for the sprites of types a and b.
     *   18 UNSPOT  endSpotlight(): the whole map again.
     *   19 STORY   the subtitles of /say/story<a>.say (setScene(16)); advanceStory goes on.
     *   20 CARD    the chapter card over the map (paint; a title for chapters 1, 4 and 17);
     *              goes on when paint has held it.
     * Any other op is skipped. A script ends through END; one that runs past its last row (or
     * whose file was missing) ends as END 0.
     */
    final void updateGame() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].update();
            }
        }
        for (int i = 0; i < mapEffectCount; i++) {
            if (mapEffects[i] != null) {
                mapEffects[i].animation.update();
            }
        }
        if (bonusOn) {
            battle.update();
        }
        stepActors();
        if (subState != 11) {
            return;
        }
        if (animating2) {
            runScript();
            return;
        }
        // No script runs, so the next one sets itself up on its first tick.
        scriptStarted = false;
        // The battle flash is on; paint switches to state 45 when it ends.
        if (battleFlash) {
            return;
        }
        if (active) {
            clearKeys();
            setScene(12);
            return;
        }
        if (backKey) {
            clearKeys();
            setScene(13);
            return;
        }
        if (currentLevel == 70) {
            updateWorldMap();
            return;
        }

        int dir = -1;
        if (upHeld) {
            dir = 0;
        } else if (downHeld) {
            dir = 1;
        } else if (leftHeld) {
            dir = 2;
        } else if (rightHeld) {
            dir = 3;
        }
        boolean moved = false;
        if (dir != -1) {
            player2.dir = dir;
            // In flight only the map edge and the type-88 triggers count.
            boolean clear = bonusOn ? checkGoalTrigger() : checkMoveAllowed();
            if (animating2) {
                // A type-88 trigger started its cartoon.
                clearKeys();
                return;
            }
            // A door ahead is taken or refuses here; scenery (type 0) stops the player.
            if (clear) {
                clear = checkInteraction();
            }
            if (selectedIndex != 8 || subState != 11) {
                clearKeys();
                resetPendingMove();
                return;
            }
            if (clear) {
                scrollPlayer(dir);
                moved = true;
            }
        }
        followPlayer(moved);

        // What is ahead; paintWorld names the speaker the player faces.
        checkPlayerContact();
        if (keyConfirm) {
            clearKeys();
            if (player2.engaged) {
                if (player2.touchedType == 65) {
                    // A chest opens once: action 1 is its open lid, which the flag set by
                    // markTriggered also gives it when the map is entered again.
                    if (sprites[player2.slot].action == 0) {
                        markTriggered(currentLevel, player2.slot);
                        sprites[player2.slot].setAction(1);
                        setScene(15);
                    }
                } else {
                    // A story talk (storyTalks) starts the chapter's cartoon. A giver whose task
                    // is on offer, or under way with its goal met (the kills the battles counted
                    // since the last rebuild included), runs the task's script: its text, then
                    // END 4 takes or finishes the task. Pages 50..53 (merchants, innkeeper) take
                    // Level.eventTexts, 53 from its offer (item 0); any other speaker says the
                    // entry of its /say file for the current chapter.
                    boolean story = false;
                    for (int i = 0; i < storyTalks.length; i++) {
                        story |= storyTalks[i][0] == chapterId && storyTalks[i][1] == currentLevel && storyTalks[i][2] == player2.touchedType;
                    }
                    rebuildTasks();
                    int task = findTaskAt(player2.touchedType);
                    if (story) {
                        loadCartoon(chapterId);
                    } else if (task != -1 && (tasks[task].step == 0 || tasks[task].alerted)) {
                        loadScript(tasks[task].script);
                    } else if (player2.touchedType >= 50 && player2.touchedType <= 53) {
                        loadPage(player2.touchedType, 0);
                    } else {
                        loadPage(player2.touchedType, chapterId);
                    }
                }
            } else {
                checkInteraction();
            }
        }
        // characterNames has no entry for a chest (65) or type 99, so paintWorld names neither.
        if (player2.touchedType > characterNames.length) {
            player2.touchedType = 0;
        }

        if (moved && !bonusOn) {
            boolean encounters = false;
            switch (currentLevel) {
                case 4: case 5: case 6: case 11: case 12: case 14: case 15: case 17: case 18:
                case 24: case 29: case 30: case 31: case 33: case 34: case 36: case 37:
                case 40: case 41: case 43: case 44: case 45: case 46: case 47: case 48:
                    encounters = true;
                    break;
            }
            if (encounters && !autoMoving && RandomUtil.chance(1, 40)) {
                // The map is entered again here after the battle.
                clearKeys();
                entryDir = player2.dir;
                syncPlayerPosition();
                awaitingChoice = false;
                battleFlash = true;
                return;
            }
        }
        // Pushed back from a refused door (setMoveTarget): the held key walks the player one
        // cell, then lets go.
        if (autoMoving && (!moved || Math.abs(player2.x - pushX) + Math.abs(player2.y - pushY) >= cellW * pushCells)) {
            clearKeys();
            resetPendingMove();
            busy = false;
        }
    }

    /**
     * Draws sprites[0] on player2 and walks the party sprites (types 2..4) along its trail, the
     * first one 4 steps behind, the next 8, the last at the end of the trail.
     */
    private void followPlayer(boolean moved) {
        if (sprites[0] != null) {
            sprites[0].x = player2.x;
            sprites[0].y = player2.y;
            sprites[0].dir = player2.dir;
            sprites[0].setAction(moved ? 4 + player2.dir : player2.dir);
            if (bonusOn) {
                battle.setAction(sprites[0].action);
            }
        }
        if (moved) {
            trailCount = player2.trailX.length - 1;
            shiftTrail();
            player2.trailX[0] = player2.x;
            player2.trailY[0] = player2.y;
        }
        int n = 0;
        for (int i = 1; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s == null || !s.active || s.type < 2 || s.type > 4) continue;
            n++;
            if (moved) {
                int k = Math.min(4 * n, player2.trailX.length - 1);
                int nx = player2.trailX[k];
                int ny = player2.trailY[k];
                if (nx != s.x || ny != s.y) {
                    s.dir = nx > s.x ? 3 : nx < s.x ? 2 : ny > s.y ? 1 : 0;
                }
                s.x = nx;
                s.y = ny;
                s.setAction(4 + s.dir);
            } else {
                s.setAction(s.dir);
            }
        }
    }

    /**
     * The world map: left and right pick the node in the row of worldNodes, up and down the
     * row; player2 (the view) glides to the node's mapPoints entry with the pointer
     * (mapPointer) on it, and fire there enters the level sceneIds gives for the node.
     */
    private void updateWorldMap() {
        if (leftHeld) {
            clearKeys();
            if (worldCol > 0) worldCol--;
        } else if (rightHeld) {
            clearKeys();
            if (worldCol < worldNodes[worldRow].length - 1) worldCol++;
        } else if (upHeld) {
            clearKeys();
            if (worldRow > 0) worldRow--;
        } else if (downHeld) {
            clearKeys();
            if (worldRow < worldNodes.length - 1) worldRow++;
        }
        if (worldCol > worldNodes[worldRow].length - 1) {
            worldCol = worldNodes[worldRow].length - 1;
        }
        currentNode = worldNodes[worldRow][worldCol];
        int dx = mapPoints[currentNode][0] - player2.x;
        int dy = mapPoints[currentNode][1] - player2.y;
        int dir = dx > 0 ? 3 : dx < 0 ? 2 : dy > 0 ? 1 : dy < 0 ? 0 : -1;
        boolean arrived = dir == -1;
        if (!arrived) {
            int oldX = player2.x;
            int oldY = player2.y;
            if (dir >= 2 ? Math.abs(dx) >= player2.stepX : Math.abs(dy) >= player2.stepY) {
                scrollPlayer(dir);
            } else {
                nudgePlayer(dir);
            }
            // Held at the screen edge: take it as there.
            arrived = player2.x == oldX && player2.y == oldY;
        }
        mapPointer.x = player2.x;
        mapPointer.y = player2.y;
        mapPointer.update();
        followPlayer(!arrived);
        if (arrived && keyConfirm) {
            clearKeys();
            // The level is entered at the cell the chapter changes of advanceStage use.
            enterScene(sceneIds[worldRow][worldCol], 8, 6);
        }
    }

    /**
     * Walks every sprite that startActorMove, startActorWalk or startActorStep set moving one
     * step (its stepX/stepY, less at the end) toward targetX, targetY: the horizontal leg
     * first, or the vertical one with reverse. A blocking sprite stops at a tile it cannot
     * enter (canOccupy). With followActor (startActorWalk) the view follows the actor
     * (placeActorInView). At the target, or when it can go no further, the sprite stands.
     */
    private void stepActors() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s == null || !s.moving) continue;
            int dx = s.targetX - s.x;
            int dy = s.targetY - s.y;
            boolean vertical = s.reverse ? dy != 0 : dx == 0;
            int dir = vertical ? (dy > 0 ? 1 : 0) : (dx > 0 ? 3 : 2);
            int left = vertical ? Math.abs(dy) : Math.abs(dx);
            int oldX = s.x;
            int oldY = s.y;
            s.dir = dir;
            if (left > 0 && !(s.blocking && !canOccupy(s))) {
                if (followActor && left >= 4) {
                    s.pixelX = s.x + scrollX;
                    s.pixelY = s.y + offsetY;
                    placeActorInView(s, dir);
                    // player2 keeps its map place while the view moves under it.
                    player2.pixelX = player2.x + scrollX;
                    player2.pixelY = player2.y + offsetY;
                    fullRedraw = true;
                } else {
                    int step = Math.min(left, vertical ? s.stepY : s.stepX);
                    if (dir == 0) s.y -= step;
                    if (dir == 1) s.y += step;
                    if (dir == 2) s.x -= step;
                    if (dir == 3) s.x += step;
                    s.setAction(4 + dir);
                }
            }
            if ((s.x == s.targetX && s.y == s.targetY) || (s.x == oldX && s.y == oldY)) {
                s.moving = false;
                s.setAction(dir);
            }
        }
    }

    /**
     * Runs the rows of script from actionCount (format at updateGame) until one has to wait,
     * then draws the frame, which run() leaves to this while a script runs on the map.
     */
    private void runScript() {
        if (!scriptStarted || screenHidden) {
            // First tick of the script: uncover the map and note what advanceStage shows again
            // at the end. The player is always shown then; a type-88 trigger is used up.
            scriptStarted = true;
            screenHidden = false;
            for (int i = 0; i < spriteCount; i++) {
                Sprite s = sprites[i];
                if (s == null) continue;
                if (s.type == 1) {
                    s.defaultVisible = true;
                } else if (s.type == 88) {
                    s.defaultVisible = false;
                } else {
                    s.defaultVisible = s.active;
                }
            }
        }
        for (int n = 0; n < 16 && animating2 && selectedIndex == 8 && subState == 11; n++) {
            if (script == null || actionCount >= script.length) {
                advanceStage(0);
                centerOnPlayer();
                break;
            }
            int before = actionCount;
            int[] row = script[actionCount];
            switch (row[0]) {
                case 0:
                    advanceStage(row[1]);
                    centerOnPlayer();
                    break;
                case 1:
                    loadPage(row[1], row[2]);
                    break;
                case 2:
                    showMessage(RandomUtil.readText("/say/" + row[2] + ".say", row[3]));
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    if (row[0] == 3) {
                        startActorMove(row[1], row[2], row[3], false);
                    } else if (row[0] == 4) {
                        startActorMove(row[1], row[2], row[3], true);
                    } else if (row[0] == 5) {
                        startActorStep(row[1], row[2], row[3], false);
                    } else {
                        startActorWalk(row[1], row[2], row[3]);
                    }
                    // One row, however many sprites of the type started.
                    if (actionCount > before) {
                        actionCount = before + 1;
                    }
                    break;
                case 7:
                    checkIdle();
                    break;
                case 8:
                    setActorFlag(row[1], row[2]);
                    break;
                case 9:
                    moveSprite(row[1], row[2], row[3]);
                    break;
                case 10:
                    activateSprites(row[1], row[2], row[3] != 0);
                    actionCount = before + 1;
                    break;
                case 11:
                    centerOnSpriteTypeAndReset(row[1]);
                    break;
                case 12:
                    jumpView(row[1], row[2]);
                    break;
                case 13:
                    if (!panning) {
                        lockOnSprite(row[1]);
                    } else {
                        int col = player2.x / tileSize;
                        int line = player2.y / tileSize;
                        int dir = col < panCol ? 3 : col > panCol ? 2 : line < panRow ? 1 : line > panRow ? 0 : -1;
                        int oldX = player2.x;
                        int oldY = player2.y;
                        if (dir != -1) {
                            scrollPlayer(dir);
                            fullRedraw = true;
                        }
                        if (dir == -1 || (player2.x == oldX && player2.y == oldY)) {
                            endPan();
                            busy = false;
                            actionCount++;
                        }
                    }
                    break;
                case 14:
                    openChoice(row[1]);
                    break;
                case 15:
                    if (!effectActive || effectParams[0] == 1 || effectParams[0] == 2) {
                        effectParams[0] = row[1];
                        effectParams[1] = row[2];
                        effectParams[2] = row[3];
                        animCount = 0;
                        effectActive = true;
                        if (row[1] == 1 || row[1] == 2) {
                            actionCount++;
                        }
                    }
                    break;
                case 16:
                    levelIndex = row[1];
                    setScene(19);
                    break;
                case 17:
                    spotlight = true;
                    spotTypeA = row[1];
                    spotTypeB = row[2];
                    actionCount++;
                    break;
                case 18:
                    endSpotlight();
                    break;
                case 19:
                    storyIndex = row[1];
                    setScene(16);
                    break;
                case 20:
                    if (!chapterTitleShown && actionCount == before) {
                        chapterTitleShown = true;
                        scrollY = 0;
                    }
                    break;
                default:
                    actionCount++;
                    break;
            }
            if (actionCount == before) {
                break;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * After a script that leaves the player on this map: the view (player2) goes back to the
     * player's sprite, wherever the script's camera rows left it.
     */
    private void centerOnPlayer() {
        if (!animating2 && selectedIndex == 8 && !battleFlash && sprites[0] != null) {
            centerOnSpriteType(1);
            player2.dir = sprites[0].dir;
            fullRedraw = true;
        }
    }

    /**
     * Game loop with two clocks: a 100 ms tick that counts logticks and a 50 ms frame that handles
     * input and drawing. Any exception from one frame is swallowed and the loop keeps running, so
     * a bad state can repeat every frame without being reported.
     */
    public final void run()  {
        long lastFrame = 0L;
        long lastTick = 0L;

        while(true) {
            Thread.yield();
            try {
                if(System.currentTimeMillis() - lastTick >= 100L) {
                    lastTick = System.currentTimeMillis();
                    logticks++;
                    // logticks counts 100 ms ticks and stays within 0 to 999.
                    if(logticks > 999) logticks = 0;
                }
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    lastFrame = System.currentTimeMillis();
                    GameCanvas canvas = this;
                    // While paused no state is updated. Only music 0 is kept playing,
                    // while repainting continues below.
                    if(paused) canvas.playMusic(0);
                    else {
                        switch (selectedIndex) {
                            case 0:
                                // After 80 Backdrop frames, the layer images are released so the collector can
                                // reclaim them before the next state loads. frameCount is zeroed only after
                                // switchState, so a later return to state 0 replays the sequence from the
                                // start.
                                if (Backdrop.frameCount >= 80) {
                                    soundPrompt = null;
                                    logo2 = null;
                                    logoMenu = null;
                                    background = null;
                                    logo0 = null;
                                    logo1 = null;
                                    logo51 = null;
                                    logo52 = null;
                                    logo50 = null;
                                    splogo = null;
                                    cplogo = null;
                                    System.gc();
                                    switchState(2);
                                    Backdrop.frameCount = 0;
                                    break;
                                }
                                // The title reacts only once Backdrop.loadStep reaches 20. Confirm
                                // turns music on and back turns it off, and either one ends
                                // Backdrop.waiting.
                                if (Backdrop.loadStep == 20) {
                                    if (active) {
                                        clearKeys();
                                        musicOn = true;
                                        Backdrop.waiting = false;
                                        System.out.println("DDDD  " + musicOn);
                                        playMusic(5);
                                    }
                                    if (backKey) {
                                        clearKeys();
                                        musicOn = false;
                                        Backdrop.waiting = false;
                                    }
                                }
                                break;
                            case 1:
                                // Both keys lead to state 2. The key only decides whether music is
                                // on.
                                if (active) {
                                    clearKeys();
                                    musicOn = true;
                                    switchState(2);
                                }
                                if (backKey) {
                                    clearKeys();
                                    musicOn = false;
                                    switchState(2);
                                }   
                                break;
                            case 2:
                                canvas.initMenuData();
                                break;
                            case 3:
                                canvas.update();
                                break;
                            case 7:
                                canvas.enterMap();
                                break;
                            case 8: {
                                GameCanvas game = canvas;
                                canvas.playMusic(1);
                                switch (subState) {
                                    case 10:
                                        // Text and game updates are held while loadPage has marked
                                        // the canvas busy.
                                        if (!busy) {
                                            game.advanceText();
                                            game.updateGame();
                                        }
                                        break;
                                    case 11:
                                        game.updateGame();
                                        break;
                                    case 12:
                                        game.heroScreen.update();
                                        break;
                                    case 13:
                                        GameCanvas menu = game;
                                        // pausePage selects the pause sub-screen: 0 is the
                                        // list, 1 is the music notice, 2 is save confirm, 3 is
                                        // load confirm, 5 is chapter text, and 10 to 12 are
                                        // result notices.
                                        if (game.pausePage == 0) {
                                            if (upHeld) {
                                                clearKeys();
                                                menu.selected--;
                                                // Menu selection wraps at both ends of pauseMenuItems.
                                                if (menu.selected < 0)
                                                    menu.selected = menu.pauseMenuItems.length - 1;
                                            }
                                            if (downHeld) {
                                                clearKeys();
                                                menu.selected++;
                                                if (menu.selected > menu.pauseMenuItems.length - 1)
                                                    menu.selected = 0;
                                            }

                                            if (backKey) {
                                                clearKeys();
                                                menu.setScene(11);
                                            }
                                            if (active || keyConfirm) {
                                                clearKeys();
                                                switch (menu.selected) {
                                                    case 0:
                                                        menu.setScene(11);
                                                        break;
                                                    case 1:
                                                        menu.pausePage = 2;
                                                        break;
                                                    case 2:
                                                        menu.pausePage = 3;
                                                        break;
                                                    case 3:
                                                        menu.helpChapter = 0;
                                                        // The chapter view always opens at chapter 0,
                                                        // wrapped at width 180.
                                                        menu.labels = RandomUtil.wrapText(Level.helpTexts[menu.helpChapter], 180);
                                                        menu.resetPaging();
                                                        menu.pausePage = 5;
                                                        break;
                                                    case 4:
                                                        if (menu.musicOn)
                                                            menu.musicOn = false;
                                                        else
                                                            menu.musicOn = true;
                                                        menu.pausePage = 1;
                                                        break;
                                                    case 5:
                                                        // Sub-state 103 is the quit confirm (case 103 below
                                                        // reads its keys). Its image is loaded once on
                                                        // first use.
                                                        subState = 103;
                                                        if (menuImages == null)
                                                            (menuImages = new Image[1])[0] = RandomUtil.loadImage("/menu/m0.png");
                                                        break;
                                                    default:
                                                        // Entries 6 to 11 open the prompts of the paid items 0 to 4 and 6.
                                                        levelIndex = menu.selected < 11 ? menu.selected - 6 : 6;
                                                        menu.setScene(19);
                                                        break;
                                                }
                                            }
                                        } else if (game.pausePage == 1) {
                                            if (keyConfirm | active) {
                                                clearKeys();
                                                menu.pausePage = 0;
                                            }
                                        } else if (game.pausePage == 2) {
                                            if (active) {
                                                clearKeys();
                                                boolean saved = menu.saveGame();
                                                // checkSave refreshes hasSave so that a later load
                                                // in this session sees the new save. Notice 10
                                                // follows, or 12 if the save failed.
                                                menu.checkSave();
                                                menu.pausePage = saved ? 10 : 12;
                                            } else if (backKey) {
                                                clearKeys();
                                                menu.pausePage = 0;
                                            }
                                        } else if (game.pausePage == 3) {
                                            if (active) {
                                                clearKeys();
                                                // Loading resets the game first, then loads the save
                                                // and rebuilds role, tables and tasks before
                                                // entering the map state 7. Without a save, notice
                                                // 11 is shown instead.
                                                if (menu.hasSave) {
                                                    menu.resetGame();
                                                    menu.loadGame();
                                                    menu.loadRecords();
                                                    menu.buildTables();
                                                    menu.rebuildTasks();
                                                    menu.switchState(7);
                                                } else
                                                    menu.pausePage = 11;
                                            } else if (backKey) {
                                                clearKeys();
                                                menu.pausePage = 0;
                                            }
                                        } else if (game.pausePage == 10 || game.pausePage == 11 || game.pausePage == 12) {
                                            // Notices 10 to 12 are dismissed by any key and
                                            // return to the main pause list.
                                            if (anyKeyHeld) {
                                                clearKeys();
                                                menu.pausePage = 0;
                                            }
                                        } else if (game.pausePage == 5) {
                                            /* turn pages, switch chapters or go back */
                                            if (menu.helpPaged) {
                                              if (active) {
                                                clearKeys();
                                                menu.pageIndex++;
                                                // Pages wrap back to 0 after the last one. The last
                                                // page index is (lines - 1) / itemsPerPage, so 10
                                                // lines at 4 per page gives pages 0 to 2.
                                                if (menu.pageIndex > (menu.labels.length - 1) / menu.itemsPerPage)
                                                    menu.pageIndex = 0;
                                              }
                                            }
                                            // Because of the else-if chain, only one of previous
                                            // chapter (leftHeld), next chapter (rightHeld) or back
                                            // is acted on per frame. Page turning above can still
                                            // happen in the same frame.
                                            if (leftHeld) {
                                              clearKeys();
                                              menu.helpChapter--;
                                              //below the first chapter, wrap to the last one
                                              if (menu.helpChapter < 0)
                                                    menu.helpChapter = Level.helpTexts.length - 1;
                                              menu.labels = RandomUtil.wrapText(Level.helpTexts[menu.helpChapter], 180);
                                              menu.resetPaging();
                                            }else if(rightHeld){
                                              clearKeys();
                                              menu.helpChapter++;
                                              if (menu.helpChapter > Level.helpTexts.length - 1)
                                                menu.helpChapter = 0;
                                              menu.labels = RandomUtil.wrapText(Level.helpTexts[menu.helpChapter], 180);
                                              menu.resetPaging();
                                            }else if (backKey) {
                                                clearKeys();
                                                menu.pausePage = 0;
                                            }
                                        }
                                        break;
                                    case 103:
                                        // As on the 100 screen, active answers the left-hand label (here the
                                        // confirm) and backKey the right-hand one. The keys are cleared before
                                        // leaving. They are read here, on the game thread, so the title is
                                        // loaded by this thread alone.
                                        if (active) {
                                            clearKeys();
                                            game.switchState(2);
                                        }

                                        if (backKey) {
                                            clearKeys();
                                            // Cancelling returns to the in-game menu (13), not to the world
                                            // view.
                                            subState = 13;
                                        }
                                        break;
                                    case 14:
                                        game.updateMessage();
                                        break;
                                    case 15:
                                        if (keyConfirm) {
                                            clearKeys();
                                            // Column 0 of the item's itemTable row selects the
                                            // reward kind: 0 is money, 1 is stat points and 2 is a
                                            // skill. Column 1 holds the sub-kind, and
                                            // entries[listIndex][1] holds the amount.
                                            if(BattleField.itemTable[itemList.entries[listIndex][0]][0] == 0){
                                                if(BattleField.itemTable[itemList.entries[listIndex][0]][1] == 0){
                                                    // For money of sub-kind 0 each unit is worth 100,
                                                    // and for sub-kind 1 it is worth 200. For example,
                                                    // an amount of 3 of sub-kind 1 adds 600. Any other
                                                    // money sub-kind adds nothing.
                                                    player.gold += itemList.entries[listIndex][1] * 100;
                                                }else if(BattleField.itemTable[itemList.entries[listIndex][0]][1] == 1){
                                                    player.gold += itemList.entries[listIndex][1] * 200;
                                                }
                                            }else if(BattleField.itemTable[itemList.entries[listIndex][0]][0] == 1){
                                                player.addPoints(BattleField.itemTable[itemList.entries[listIndex][0]][1], itemList.entries[listIndex][1]);
                                            }else if(BattleField.itemTable[itemList.entries[listIndex][0]][0] == 2){
                                                player.addSkill(BattleField.itemTable[itemList.entries[listIndex][0]][1], 0, itemList.entries[listIndex][1]);
                                            }
                                            // One reward is granted per confirm press. After the
                                            // last name the list closes to scene 11.
                                            listIndex++;
                                            if(listIndex > itemList.names.length - 1) {
                                                setScene(11);
                                            }
                                        }
                                        break;
                                    case 16:
                                        game.scrollY += 2;
                                        // Credits scroll 2 pixels per 50 ms frame and end once
                                        // scrollY passes lines * 22 + 280. For example, 10 lines
                                        // end after 251 frames, about 12.5 seconds. Key 0 ends
                                        // them at once.
                                        if (scrollY > scrollLines.length * 22 + 320 - 40) {
                                            scrollY = 0;
                                            advanceStory();
                                        }
                                        if (key0Held) {
                                            clearKeys();
                                            advanceStory();
                                        }
                                        break;
                                    case 17:
                                        boolean leaveThisPage = false;
                                        if (upHeld) {
                                            clearKeys();
                                            choiceCursor--;
                                            if (choiceCursor < 0)
                                                choiceCursor = 0;
                                        }
                                        if (downHeld) {
                                            clearKeys();
                                            choiceCursor++;
                                            // The shop cursor clamps at both ends rather than
                                            // wrapping like the pause menu.
                                            if (choiceCursor > choiceLabels.length - 1)
                                                choiceCursor = choiceLabels.length - 1;
                                        }
                                        if (keyConfirm || active) {
                                            clearKeys();
                                            // choiceType picks how far actionCount moves for each
                                            // cursor choice. Type 0 moves 1 or 4, type 1 moves 1
                                            // or 3, and type 2 moves 1 or 2.
                                            switch (choiceType) {
                                                case 0:
                                                    if (choiceCursor == 0) {
                                                        actionCount++;
                                                    } else {
                                                        actionCount += 4;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 1:
                                                    if (choiceCursor == 0) {
                                                        // Buying costs 100 and is allowed when money is
                                                        // exactly 100. When the player cannot pay,
                                                        // actionCount moves by 3, the same as declining.
                                                        if (player.gold - 100 >= 0) {
                                                            player.gold -= 100;
                                                            actionCount++;
                                                        } else
                                                            actionCount += 3;
                                                    } else if (choiceCursor == 1) {
                                                        actionCount += 3;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 2:
                                                    if (choiceCursor == 0) {
                                                        actionCount++;
                                                    } else if (choiceCursor == 1) {
                                                        actionCount+=2;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 3:
                                                    if(choiceCursor == 0){
                                                        // The paid branch needs strictly more than 1000
                                                        // money and stat 0 of at least 20. With stat 0 below
                                                        // 20 the same page 53 opens free of charge. Only a
                                                        // stat-qualified player who is short of money gets
                                                        // the message.
                                                        if(player.gold > 1000 && player.getLevel(0) >= 20){
                                                            player.gold -= 1000;
                                                            loadPage(53,1);
                                                        }else if(player.getLevel(0) < 20){
                                                            loadPage(53,1);
                                                        }
                                                        else{
                                                            showMessage("身上钱不够！");
                                                        }
                                                    }else{
                                                        // Cursor 0 of action type 3 leaves the page open.
                                                        // Any page opened by loadPage switches the scene
                                                        // itself.
                                                        leaveThisPage = true;
                                                    }
                                                    break;
                                            }
                                        }
                                        /* leave this page */
                                        if (leaveThisPage) {
                                            // Leaving clears the choice text and sets sub-state 11
                                            // directly, without going through setScene.
                                            choiceLabels = null;
                                            choicePrompt = null;
                                            subState = 11;
                                        }
                                        break;
                                    case 19:
                                        game.updateLevelState();
                                        break;
                                    case 30:
                                        // subScreenState 1 is the sub-screen's signal that it is
                                        // done. The sub-screen is released and dropped, and the
                                        // flag is reset before returning to sub-state 11.
                                        if (subScreenState == 0) {
                                            subScreen.update();
                                        } else if (subScreenState == 1) {
                                            subScreenState = 0;
                                            subScreen.release();
                                            subScreen = null;
                                            subState = 11;
                                        }
                                        break;
                                    case 31:
                                        // Same completion signal as sub-state 30, but here the
                                        // scene is changed through setScene(11). This case falls
                                        // through into default, which only breaks.
                                        if (subScreenState != 0) {
                                            if (subScreenState == 1) {
                                                subScreenState = 0;
                                                setScene(11);
                                            }
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                            case 43:
                                canvas.requestRepaint();
                                requestRepaint();
                                // Frame -1, the difficulty screen, shows intro text 0 behind it.
                                if (introPage == -1) {
                                    scrollLines = RandomUtil.wrapText(Level.introTexts[0], 208);
                                } else {
                                    scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                }
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                requestRepaint();
                                switchState(44);
                                break;  
                            case 44: {
                                canvas.playMusic(1);
                                // introPage of -1 is the difficulty choice. difficultyIndex wraps over
                                // the three difficultyNames, and confirm starts intro page 0.
                                if (introPage == -1) {
                                    if (upHeld) {
                                        clearKeys();
                                        difficultyIndex--;
                                        if (difficultyIndex < 0) {
                                            difficultyIndex = difficultyNames.length - 1;
                                        }
                                    } else if (downHeld) {
                                        clearKeys();
                                        difficultyIndex++;
                                        if (difficultyIndex > difficultyNames.length - 1) {
                                            difficultyIndex = 0;
                                        }
                                    } else if (keyConfirm) {
                                        clearKeys();
                                        introPage=0;
                                    }   
                                } else {
                                    scrollY += 2;
                                    // Each intro page ends once scrollY passes lines * 22 + 200.
                                    // For example, 8 lines take 189 frames at 2 pixels each. Pages
                                    // run from 0 to 3, and finishing page 3 sets introDone and
                                    // enters state 7.
                                    if (scrollY > scrollLines.length * 22 + 200) {
                                        scrollY = 0;
                                        if (introPage == 0) {
                                            introPage = 1;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 1) {
                                            introPage = 2;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 2) {
                                            introPage = 3;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 3) {
                                            introDone = true;
                                            switchState(7);
                                        }
                                    }
                                    // Key 0 skips to the next intro page using the same sequence
                                    // as the timed advance.
                                    if (key0Held) {
                                        clearKeys();
                                        scrollY = 0;
                                        if (introPage == 0) {
                                            introPage = 1;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 1) {
                                            introPage = 2;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 2) {
                                            introPage = 3;
                                            scrollLines = RandomUtil.wrapText(Level.introTexts[introPage], 208);
                                        } else if (introPage == 3) {
                                            introDone = true;
                                            switchState(7);
                                        }   
                                    }
                                }   
                                break;
                            }
                            case 45:
                                canvas.startBattle();
                                break;
                            case 46: {
                                GameCanvas battleView = canvas;
                                canvas.playMusic(2);
                                // The battle view updates battleCanvas in sub-state 11 and the level
                                // state in sub-state 19. Any other sub-state only plays music.
                                if (subState == 11) {
                                    battleView.battleCanvas.update();
                                } else if (subState == 19) {
                                    battleView.updateLevelState();
                                }
                            }   
                            break;
                            case 47: 
                                canvas.onDialogClosed();
                                break;
                        }
                    }
                    // This is true unless the state is 8 with sub-state 11, so every other screen
                    // always queues a repaint. In sub-state 11 a frame is drawn only while
                    // animating2 is false, and serviceRepaints then paints it synchronously before
                    // the next tick.
                    if (selectedIndex == 8 && subState != 11 || selectedIndex != 8) {
                        canvas.repaint();
                    } else if (!canvas.animating2) {
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }   
                    // blinkTick counts frames within 0 to 999. loadPage resets it to 0 when text
                    // opens.
                    if (++blinkTick > 999)
                        blinkTick = 0;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void advanceText() {
        try {
            if (charIndices[0] < pageLines[textOffset].length()) {
                charIndices[0]++;
            } else {
                charIndices[0] = pageLines[textOffset].length();
                if (pageLines.length > textOffset + 1 && charIndices[0] == pageLines[textOffset].length()) {
                    if (charIndices[1] < pageLines[textOffset + 1].length()) {
                        charIndices[1]++;
                    } else {
                        charIndices[1] = pageLines[textOffset + 1].length();
                    }
                }
            }

            // This is the last page when the pair reaches the final line. With 5 items the pages
            // start at 0, 2 and 4; with 4 items, at 0 and 2.
            if (textOffset + 1 >= pageLines.length - 1) {
                if (!keyConfirm && !active) {
                    return;
                }
                // Keys are cleared on every accepted press, so one press acts only once even if
                // the next call comes before release.
                clearKeys();
                if (charIndices[0] < pageLines[textOffset].length()
                        || (pageLines.length > textOffset + 1
                        && charIndices[1] < pageLines[textOffset + 1].length())) {
                    charIndices[0] = pageLines[textOffset].length();
                    if (pageLines.length <= textOffset + 1) {
                        return;
                    }
                    charIndices[1] = pageLines[textOffset + 1].length();
                    return;
                }
                // The counters are reset before the scene changes, so the next text starts from
                // its first page with nothing revealed.
                blinkTick = 0;
                textOffset = 0;
                charIndices[0] = 0;
                charIndices[1] = 0;

                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != null) {
                        sprites[i].effectActive = false;
                    }
                }
                pageOpen = false;

                if (animating2) {
                    actionCount++;
                }

                // Once the text has ended, speaker picks the next scene. 50 to 52 share scene
                // 30, and any value not listed goes to scene 11.
                if (speaker == 99) {
                    setScene(31);
                } else if (speaker == 52 || speaker == 51 || speaker == 50) {
                    setScene(30);
                } else if (speaker == 53) {
                    if (innOffer) {
                        openChoice(3);
                    } else {
                        // Without innOffer, every unit is reset and the team healed before effect
                        // 17 is armed and scene 11 is entered.
                        restoreTeam();
                        effectActive = true;
                        effectParams[0] = 17;
                        setScene(11);
                    }
                } else {
                    setScene(11);
                }
            } else {
                if (!keyConfirm && !active) {
                    return;
                }
                clearKeys();
                if (charIndices[0] < pageLines[textOffset].length()
                        || (pageLines.length > textOffset + 1
                        && charIndices[1] < pageLines[textOffset + 1].length())) {
                    charIndices[0] = pageLines[textOffset].length();
                    if (pageLines.length <= textOffset + 1) {
                        return;
                    }
                    charIndices[1] = pageLines[textOffset + 1].length();
                    return;
                }
                // Items are shown two per page, so the offset always stays even.
                textOffset += 2;
                charIndices[0] = 0;
                charIndices[1] = 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 切换到目标阶段：重置 `blinkTick` 等并按目标载入数据、释放资源。
     */
    private void switchState(int state) {
        // selectedIndex is set before the synchronous repaint. serviceRepaints blocks until that
        // paint finishes, so one frame of the new state is drawn before the data below is reset or
        // released.
        selectedIndex = state;
        repaint();
        serviceRepaints();
        blinkTick = 0;
        loadTick = 0;
        switch (state) {
            case 0:
                return;
            case 1:
                loadTick = 0;
                menuImages = null;
                return;
            case 2: {
                awaitingChoice = false;
                animating2 = false;
                menuScroll = 0;
                subState = 4;
                labels = null;
                aboutLines = null;
                // Picks a random tip, wrapped to 180 pixels, to show while the old resources are
                // released.
                int index = RandomUtil.between(0, Level.tips.length - 1);
                tipLines = RandomUtil.wrapText(Level.tips[index], 180);
                // Paints the tip before images and caches are dropped.
                repaint();
                serviceRepaints();
                scrollX = 0;
                offsetY = 0;
                loadTick = 0;
                spriteCount = 0;
                mapEffectCount = 0;
                player2 = null;
                releaseImages();
                clearImageCache();
                return;
            }
            case 3:
                titleCursor = 0;
                checkSave();
                subState = 4;
                busy = false;
                return;
            case 7: {
                subState = 0;
                labels = null;
                aboutLines = null;
                scrollLines = null;
                loadTick = 0;
                player2 = null;
                spriteCount = 0;
                mapEffectCount = 0;
                int index = RandomUtil.between(0, Level.tips.length - 1);
                tipLines = RandomUtil.wrapText(Level.tips[index], 180);
                releaseImages();
                clearImageCache();
                repaint();
                serviceRepaints();
                return;
            }
            case 8:
                setScene(11);
                return;
            case 43: {
                subState = 0;
                scrollLines = null;
                loadTick = 0;
                player2 = null;
                spriteCount = 0;
                mapEffectCount = 0;
                int index = RandomUtil.between(0, Level.tips.length - 1);
                tipLines = RandomUtil.wrapText(Level.tips[index], 180);
                releaseImages();
                clearImageCache();
                repaint();
                serviceRepaints();
                return;
            }
            case 44:
                scrollY = 0;
                subState = 0;
                return;
            case 45:
                labels = null;
                aboutLines = null;
                scrollLines = null;
                player2 = null;
                spriteCount = 0;
                mapEffectCount = 0;
                unloadMap();
                releaseImages();
                clearImageCache();
                repaint();
                serviceRepaints();
                return;
            case 46:
                setScene(11);
                return;
            default:
                return;
        }
    }

    // ── 场景切换辅助 ──────────────────────────────────────────


    private void setSpawn(int level, int x, int y, int dir) {
        currentLevel = level;
        // The dir argument is also kept in entryDir, and spawn[2] is read back from it.
        entryDir = dir;
        BattleField.spawn[0] = x;
        BattleField.spawn[1] = y;
        BattleField.spawn[2] = entryDir;
    }

    // ═══════════════════════════════════════════════════════════
    //  渲染辅助
    // ═══════════════════════════════════════════════════════════

    /** 绘制难度选择界面，或绘制滚动文本及闪烁的跳过提示 */
    private void renderFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // An introPage of -1 marks difficulty selection. difficultyIndex holds the highlighted row, so it
        // must stay within 0..2.
        if (introPage == -1) {
            // --- 难度选择 ---
            RandomUtil.drawText(g, "难度选择", 120, 75, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < difficultyNames.length; i++) {
                if (difficultyIndex == i) {
                    // The rows are 40 pixels apart: y = 115, 155, 195.
                    RandomUtil.drawText(g, difficultyNames[i], 120, 115 + (i * 40), 1525021, 7535032, Graphics.TOP | Graphics.HCENTER);
                } else {
                    RandomUtil.drawText(g, difficultyNames[i], 120, 115 + (i * 40), 15303187, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }

        if (introPage < 4) {
            // The clip limits the text to y 40..290. Line i is drawn at 298 + 22*i - scrollY, so
            // it starts just below the window and rises into view as scrollY grows.
            g.setClip(0, 40, 240, 250);
            for (int i = 0; i < scrollLines.length; i++) {
                RandomUtil.drawText(g, scrollLines[i], 120, 298 + (i * 22) - scrollY, 3492876, 3209904, Graphics.TOP | Graphics.HCENTER);
            }
        }

        RandomUtil.resetClip(g);

        // "按0键跳过"（闪烁）
        g.setColor(0xFF0000);
        // The hint shows for 4 ticks and hides for 4 ticks, starting visible when blinkTick is 0.
        if ((blinkTick / 4) % 2 == 0) {
            g.drawString("按0键跳过", 120, 298, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 提示显示超过 30 帧后执行当前脚本步骤并切换场景 */
    private void updateMessage() {
        // While waitingForKey is set, nothing advances and key presses are only consumed.
        if (!waitingForKey) {
            // The step runs on the first call after blinkTick passes 30, about 31 ticks after
            // switchState reset it.
            if (blinkTick > 30) {
                if (!messagePending) {
                    if (animating2) {
                        // Column 1 of the current script row holds the action code. actionCount
                        // moves to the next row even when the code matches none of these.
                        if (script[actionCount][1] == 11) {
                            player.camera.scrollTo(70, 0, 1);
                            player.placeUnit(player.units[0], 0, 70, 0);
                            player.setPosition(0, 0, 0);
                            player.setVisible(0, false);
                            player.setPosition(1, 0, 0);
                            player.setVisible(1, false);
                        } else if (script[actionCount][1] == 52) {
                            player.addUnit(2);
                            player.setPosition(2, 8, 8);
                        } else if (script[actionCount][1] == 66) {
                            player.addUnit(3);
                            player.setPosition(3, 26, 26);
                        } else if (script[actionCount][1] == 124) {
                            player.triggerEvent(1);
                        } else if (script[actionCount][1] == 122) {
                            player.triggerEvent(2);
                        } else if (script[actionCount][1] == 155) {
                            player.completeEvent(1);
                        } else if (script[actionCount][1] == 161) {
                            player.completeEvent(2);
                        } else if (script[actionCount][1] == 168) {
                            player.triggerEvent(1);
                        }
                        actionCount++;
                    }
                    // From state 3 the next scene is 4. Every other state goes to scene 11.
                    if (selectedIndex == 3) {
                        setScene(4);
                        return;
                    }
                    setScene(11);
                    return;
                }
                messagePending = false;
                setScene(11);
                // The pending message turns player2 to face the opposite way, 2 and 3 swapping and
                // 0 and 1 swapping, after scene 11 is set.
                if (player2.dir == 2) {
                    setMoveTarget(3, 1);
                    return;
                }
                if (player2.dir == 3) {
                    setMoveTarget(2, 1);
                    return;
                }
                if (player2.dir == 0) {
                    setMoveTarget(1, 1);
                    return;
                }
                if (player2.dir == 1) {
                    setMoveTarget(0, 1);
                    return;
                }
            }
        } else if (keyConfirm || active) {
            clearKeys();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  回调
    // ═══════════════════════════════════════════════════════════

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Keys are cleared so that a key held when the canvas was hidden does not act after it
        // returns.
        clearKeys();
        paused = true;
        // Remembers that music was playing before turning it off, so it can be restored later.
        // resumeMusic is never set back to false here.
        if (musicOn) {
            resumeMusic = true;
        }

        musicOn = false;
    }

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
     * Writes sprite 0's x, y and dir into BattleField.spawn; loadSceneEntities reads those three
     * slots back as spawn x, spawn y and starting action.
     */
    private void syncPlayerPosition() {

        BattleField.spawn[0] = sprites[0].x;
        BattleField.spawn[1] = sprites[0].y;
        BattleField.spawn[2] = sprites[0].dir;

    }

    /**
     * Clears everything setMoveTarget sets except busy and the held-key flags.
     */
    private void resetPendingMove() {

        autoMoving = false;
        pushX = 0;
        pushY = 0;
        pushCells = 0;

    }

    /**
     * Records player2's current x, y in pushX and pushY, then holds the key flag for dir 0-3
     * so movement runs as if that key were pressed. Any other dir sets no key flag but still marks
     * busy and autoMoving; depth is not read.
     */
    private void setMoveTarget(int dir, int depth) {

        pushX = player2.x;
        pushY = player2.y;
        pushCells = 1;

        busy = true;

        autoMoving = true;

        if (dir == 0) upHeld = true;
        if (dir == 1) downHeld = true;
        if (dir == 2) leftHeld = true;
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

        followActor = false;

        bonusOn = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].type != actorId || sprites[i].moving) continue;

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
     * Same as startActorMove, but reverse is always true and followActor and bonusOn are set
     * instead of cleared.
     */
    private void startActorWalk(int actorId, int tx, int ty) {

        followActor = true;

        bonusOn = true;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].type != actorId || sprites[i].moving) continue;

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

        followActor = false;

        bonusOn = false;

        for (int i = 0; i < spriteCount; i++) {

            if (sprites[i] == null) continue;

            if (sprites[i].type != actorId || sprites[i].moving) continue;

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

            if (sprites[i].type != actorId) continue;

            if (mode == 1) sprites[i].active = false;
            if (mode == 0) sprites[i].active = true;

        }

        if (animating2) actionCount++;

    }

    private void placeActorInView(Sprite s, int dir) {

        s.stepX = 4;
        s.stepY = 4;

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
            if (scrollMap(dir, s.stepX, s.stepY)) s.walkInPlace(dir);
            else s.moveWithin(dir, 0, 0, 240, 320);

        } else {

            s.moveWithin(dir, 0, 0, 240, 320);

        }

    }

    /**
     * Moves the first trailCount trail entries one place on, starting from the oldest, so each
     * entry takes the one newer than it; the caller then writes the newest into entry 0.
     */
    private void shiftTrail() {

        if (trailCount >= 11) {
            player2.trailX[11] = player2.trailX[10];
            player2.trailY[11] = player2.trailY[10];
        }

        if (trailCount >= 10) {
            player2.trailX[10] = player2.trailX[9];
            player2.trailY[10] = player2.trailY[9];
        }

        if (trailCount >= 9) {
            player2.trailX[9] = player2.trailX[8];
            player2.trailY[9] = player2.trailY[8];
        }

        if (trailCount >= 8) {
            player2.trailX[8] = player2.trailX[7];
            player2.trailY[8] = player2.trailY[7];
        }

        if (trailCount >= 7) {
            player2.trailX[7] = player2.trailX[6];
            player2.trailY[7] = player2.trailY[6];
        }

        if (trailCount >= 6) {
            player2.trailX[6] = player2.trailX[5];
            player2.trailY[6] = player2.trailY[5];
        }

        if (trailCount >= 5) {
            player2.trailX[5] = player2.trailX[4];
            player2.trailY[5] = player2.trailY[4];
        }

        if (trailCount >= 4) {
            player2.trailX[4] = player2.trailX[3];
            player2.trailY[4] = player2.trailY[3];
        }

        if (trailCount >= 3) {
            player2.trailX[3] = player2.trailX[2];
            player2.trailY[3] = player2.trailY[2];
        }

        if (trailCount >= 2) {
            player2.trailX[2] = player2.trailX[1];
            player2.trailY[2] = player2.trailY[1];
        }

        if (trailCount >= 1) {
            player2.trailX[1] = player2.trailX[0];
            player2.trailY[1] = player2.trailY[0];
        }

        if (trailCount >= 11) {
            // trailCount wraps to 0 only after it reaches 11.
            trailCount = 0;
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

        int spawnDir = BattleField.spawn[2];
        int spawnX = BattleField.spawn[0];
        int spawnY = BattleField.spawn[1];

        Sprite leaderSprite = new Sprite(1, new Effect("/npc/npc01.sprite", "/npc/npc01.png"));

        leaderSprite.active = true;

        if (special) leaderSprite.active = false;
        else leaderSprite.active = true;

        leaderSprite.x = spawnX;
        leaderSprite.y = spawnY;
        leaderSprite.homeX = spawnX;
        leaderSprite.homeY = spawnY;

        leaderSprite.setAction(spawnDir);

        boolean placed = false;

        // Reuse an inactive player slot if there is one
        for (int i = 0; i < spriteCount; i++) {

            // A player slot is reused only if it has kind 1 and is inactive. Otherwise the new
            // player is appended, which is why sprites needs a spare slot.
            if (sprites[i].type == 1 && !sprites[i].active) {

                sprites[i] = leaderSprite;
                sprites[i].index = i;

                placed = true;

                break;

            }

        }

        if (!placed) {

            leaderSprite.index = spriteCount;
            sprites[spriteCount++] = leaderSprite;

        }

        battle = new Effect("/spr/fei.sprite", "/spr/fei.png");

        // Integer division by 16, so an x of 404 gives 25.
        spawnCol = BattleField.spawn[0] / 16;
        spawnRow = BattleField.spawn[1] / 16;

        int doorOrd = 0;

        for (int i = 0; i < sceneNames.size(); i++) {

            String fileName = (String) sceneNames.elementAt(i);

            // sd[0] is the entry type; coordinates are stored as two 7-bit parts (high, low)
            int[] sd = (int[]) sceneData.elementAt(i);

            int entityX;

            int entityY;

            int anim;

            if (sd[0] == 0) {

                // Coordinates are high*128 + low; for example high 3 and low 20 give 404. Each
                // part must stay below 128 or it spills into the high part.
                entityX = (sd[1] << 7) + sd[2];
                entityY = (sd[3] << 7) + sd[4];
                anim = sd[5];

                Sprite s = new Sprite(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"));

                s.x = entityX;
                s.y = entityY;

                s.setAction(anim);

                s.active = true;
                s.index = spriteCount;

                sprites[spriteCount++] = s;

            }

            if (sd[0] == 1) {

                anim = sd[5];
                entityX = (sd[1] << 7) + sd[2];
                entityY = (sd[3] << 7) + sd[4];

                Effect2 b = new Effect2(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"), anim);

                b.x = entityX;
                b.y = entityY;

                if (b.animation.action != anim) {

                    b.animation.setAction(anim);
                    b.animation.setFrame(0);

                }

                b.visible = true;

                // mapEffectCount is static, and this method only ever increments it, so mapEffects must
                // be large enough for every type-1 entry it receives.
                mapEffects[mapEffectCount++] = b;

            }

            if (sd[0] == 2) {

                entityX = (sd[1] << 7) + sd[2];
                entityY = (sd[3] << 7) + sd[4];

                // doorOrd counts only type-2 entries, so the n-th type-2 entry reads
                // flags[currentLevel][n]; a set flag passes state 1 and a clear one passes 0.
                // flags[currentLevel] needs one slot per type-2 entry.
                if (flags[currentLevel][doorOrd]) addSceneSprite(fileName, entityX, entityY, 1, sd[6]);
                else addSceneSprite(fileName, entityX, entityY, 0, sd[6]);

                doorOrd++;

            }

            if (sd[0] == 3) {

                entityX = (sd[1] << 7) + sd[2];
                entityY = (sd[3] << 7) + sd[4];
                anim = sd[5];

                int requiredChapter = sd[6];
                int targetLevel = sd[7];
                int targetX = (sd[8] << 7) + sd[9];
                int targetY = (sd[10] << 7) + sd[11];

                Sprite m = new Sprite(new Effect("/scene/" + fileName + ".sprite", "/scene/" + fileName + ".png"));

                // Type-3 entries always get kind 64; sd[7] to sd[11] go to subtype, paramA and paramB, and
                // the last two use the same high*128 + low packing.
                m.type = 64;
                m.x = entityX;
                m.y = entityY;
                m.subtype = targetLevel;
                m.paramA = targetX;
                m.paramB = targetY;

                m.setAction(anim);

                m.active = true;
                m.requiredLevel = requiredChapter;
                m.index = spriteCount;

                sprites[spriteCount++] = m;

            }

            if (sd[0] == 4) {

                // npcId 63 goes to addNpc, and ids 0 and 1 create nothing here.
                if (sd[6] == 63) addNpc(fileName, (sd[1] << 7) + sd[2], (sd[3] << 7) + sd[4], sd[5], sd[6],
                        sd[7]);
                else if (sd[6] != 1 && sd[6] != 0) {

                    entityX = (sd[1] << 7) + sd[2];
                    entityY = (sd[3] << 7) + sd[4];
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

                    nx.x = entityX;
                    nx.y = entityY;
                    nx.homeX = entityX;
                    nx.homeY = entityY;

                    System.out.println("actIndex  " + anim);

                    nx.setAction(anim);

                    // Kinds 88 and 68 are shown only when the entry's actor matches chapterId.
                    // Every other NPC is shown, and flipped, only when actor is 0.
                    if (nx.type == 88) {

                        if (actor == chapterId) {

                            nx.active = true;
                            nx.onAllySide = false;

                        } else {

                            nx.active = false;
                            nx.onAllySide = false;

                        }

                    } else if (nx.type == 68) {

                        if (actor == chapterId) {

                            nx.active = true;
                            nx.onAllySide = false;

                        } else {

                            nx.active = false;
                            nx.onAllySide = false;

                        }

                    } else if (actor == 0) {

                        nx.active = true;
                        nx.onAllySide = true;

                    } else {

                        nx.active = false;
                        nx.onAllySide = false;

                    }

                    nx.index = spriteCount;

                    sprites[spriteCount++] = nx;

                }

            }

        }

    }

    private void enterMap() {
        try {
            busy = true;
            pausePage = 0;
            subState = 11;
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            spriteCount = 0;
            for (int i = 0; i < mapEffects.length; i++) {
                mapEffects[i] = null;
            }
            mapEffectCount = 0;
            requestRepaint();
            // Set up new-game state: chapter 1, cleared 49x14 flags and a new BattleField.
            if (introDone) {
                introDone = false;
                chapterId = 1;
                storyIndex = 0;
                flags = new boolean[49][14];
                for (int i = 0; i < flags.length; i++) {
                    for (int j = 0; j < flags[i].length; j++) {
                        flags[i][j] = false;
                    }
                }
                resetAnimation();
                bonusOn = false;
                setSpawn(0, 272, 192, Sprite.DOWN);
                loadCartoon(chapterId);
                player = new BattleField();
                rebuildTasks();
            }
            requestRepaint();
            String mapDir = "/map/";
            mapName = null;
            requestRepaint();
            sceneNames = new Vector();
            sceneData = new Vector();
            // The scene file sets mapName, which the .map path below is built from, so it must be
            // parsed first.
            parseSceneFile(new StringBuffer().append(mapDir).append("Map").append(currentLevel).append(".scene").toString());
            // Each UI image is loaded only while its field is still null, so repeated map entries
            // reuse it.
            if (menuLabelStrip == null) {
                menuLabelStrip = RandomUtil.loadImage("/ui/mess_zi.png");
            }
            if (goldDigits == null) {
                goldDigits = RandomUtil.loadImage("/ui/xz.png");
            }
            if (iconFrame == null) {
                iconFrame = RandomUtil.loadImage("/ui/hz.png");
            }
            if (previewDigits == null) {
                previewDigits = RandomUtil.loadImage("/ui/lanz.png");
            }
            if (arrowImage == null) {
                arrowImage = RandomUtil.loadImage("/ui/jt2.png");
            }
            if (moneyImage == null) {
                moneyImage = RandomUtil.loadImage("/ui/qian.png");
            }
            if (closeButtonImage == null) {
                closeButtonImage = RandomUtil.loadImage("/ui/sjgb.png");
            }
            if (arrowLeftImage == null) {
                arrowLeftImage = RandomUtil.loadImage("/ui/jt1.png");
            }
            if (backgroundImage == null) {
                backgroundImage = RandomUtil.loadImage("/icon/ns.png");
            }
            requestRepaint();
            loadMap(new StringBuffer().append(mapDir).append(mapName).append(".map").toString());
            requestRepaint();
            mapPointer = null;
            // Level 70 adds mapPointer, which is later placed at the player's position.
            if (currentLevel == 70) {
                Effect effect = new Effect("/battle/shouzhi.sprite", "/battle/shouzhi.png");
                mapPointer = new Sprite(effect, -1, 0, 0);
            }
            if (taskScript) {
                loadSceneEntities(false);
            } else {
                loadSceneEntities(animating2);
            }
            requestRepaint();
            // The spawn cell loadSceneEntities just computed: the view walks there from the
            // map origin.
            int startX = spawnCol;
            int startY = spawnRow;
            player2 = new Sprite(0);
            // animating2 picks the walk without the 8-pixel pad. Either walk needs player2 to
            // exist first.
            if (animating2) {
                walkTowardTarget(startX, startY);
            } else {
                walkTowardTargetPadded(startX, startY);
            }
            // Outside level 70 the player starts on sprites[0], so loadSceneEntities must have
            // filled slot 0.
            if (currentLevel != 70) {
                player2.x = sprites[0].x;
                player2.y = sprites[0].y;
            } else {
                mapPointer.x = player2.x;
                mapPointer.y = player2.y;
            }
            player2.dir = entryDir;
            // Directions 4..7 fold onto 0..3, e.g. 6 becomes 2.
            if (player2.dir > 3) {
                player2.dir -= 4;
            }
            requestRepaint();
            // The trail is filled with the start position so that nothing trails from an old spot.
            for (int i = 0; i < player2.trailX.length; i++) {
                player2.trailX[i] = player2.x;
                player2.trailY[i] = player2.y;
            }
            effectCounter = 0;
            mapName = null;
            requestRepaint();
            endPan();
            requestRepaint();
            requestRepaint();
            // busy is cleared only after loading completes.
            busy = false;
            switchState(8);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Reads the map name (text before the first '<') and the scene entries
    // ('<' followed by a 5-byte name and 12 data bytes) from a .scene resource.
    private void parseSceneFile(String path) {
        byte[] oneByte = new byte[1];
        byte[] tagBytes = new byte[5];
        byte[] dataBytes = new byte[12];
        int[] dataInts = new int[12];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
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
                    stream.readFully(tagBytes);
                    // The loop counter counts bytes consumed, so it is advanced past the 5 name
                    // bytes and, below, the 12 data bytes. This keeps the loop in step with the
                    // stream, which available() sized at the start.
                    i += 5;
                    String name = new String(tagBytes);
                    sceneNames.addElement(name);
                    inTag = false;
                    buffer = new StringBuffer();
                    stream.readFully(dataBytes);
                    for (int j = 0; j < dataBytes.length; j++) {
                        // Bytes are signed, so stored values 128..255 come out negative (for
                        // example 0xC8 becomes -56).
                        dataInts[j] = dataBytes[j];
                    }
                    i += 12;
                    sceneData.addElement(dataInts);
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
            error.printStackTrace();
        }
    }

    private void enterScene(int levelId, int x, int y) {
        switchState(7);
        if (levelId == 70) {
            bonusOn = false;
            // The row and column of currentLevel in sceneIds pick the node in worldNodes, which
            // indexes mapPoints. sceneIds and worldNodes must have the same shape (rows of 3, 4,
            // 3 and 3), and nodes must stay within 0..12. The break only leaves the inner loop. If
            // currentLevel is in no row, the previous worldRow and worldCol are kept.
            for (int i = 0; i < sceneIds.length; i++) {
                for (int j = 0; j < sceneIds[i].length; j++) {
                    if (sceneIds[i][j] == currentLevel) {
                        worldRow = i;
                        worldCol = j;
                        break;
                    }
                }
            }
            currentNode = worldNodes[worldRow][worldCol];
            // currentLevel is overwritten only after the search, because the search reads the
            // level being left.
            currentLevel = levelId;
            BattleField.spawn[0] = mapPoints[worldNodes[worldRow][worldCol]][0];
            BattleField.spawn[1] = mapPoints[worldNodes[worldRow][worldCol]][1];
            return;
        }
        currentLevel = levelId;
        // Cell coordinates become positions by x << 4, i.e. times 16: cell 5 gives 80.
        BattleField.spawn[0] = x << 4;
        BattleField.spawn[1] = y << 4;
    }

    private void update() {
        playMusic(0);
        // State 0 moves straight to 4 on the same tick.
        if (subState == 0) {
            subState = 4;
        }
        if (subState == 4) {
            menuScroll++;
            // menuImages[0] comes from initMenuData, which must run before this state is updated.
            if (menuScroll > menuImages[0].getWidth()) {
                menuScroll = 0;
            }
            // In the menu leftHeld steps the cursor back and rightHeld steps it forward. Both wrap
            // around the menu labels.
            if (leftHeld) {
                clearKeys();
                titleCursor--;
                if (titleCursor < 0) {
                    titleCursor = Level.menuLabels.length - 1;
                }
            }
            if (rightHeld) {
                clearKeys();
                titleCursor++;
                if (titleCursor > Level.menuLabels.length - 1) {
                    titleCursor = 0;
                }
            }
            if (backKey) {
                clearKeys();
            }
            if (keyConfirm || active) {
                clearKeys();
                switch (titleCursor) {
                    case 0:
                        introPage = -1;
                        difficultyIndex = 0;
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
                            loadRecords();
                            buildTables();
                            rebuildTasks();
                            switchState(7);
                            break;
                        }
                        showMessage("\u6ca1\u6709\u5b58\u6863");
                        break;
                    case 2:
                        helpChapter = 0;
                        resetPaging();
                        labels = RandomUtil.wrapText(Level.helpTexts[helpChapter], 180);
                        subState = 1;
                        break;
                    case 3:
                        {
                            aboutPaged = false;
                            // Paging of aboutLines uses the same last-page rule as resetPaging.
                            if ((aboutLines.length - 1) / itemsPerPage > 0) {
                                aboutPaged = true;
                                aboutPage = 0;
                            } else {
                                aboutPaged = false;
                                aboutPage = 0;
                            }
                            subState = 2;
                            break;
                        }
                    case 4:
                        subState = 3;
                        break;
                    case 5:
                        try {
                            app.platformRequest("\nhttp://wap.portal.example/?from=game");
                            try {
                                app.destroyApp(false);
                            } catch (RuntimeException error) {
                                error.printStackTrace();
                            }
                        } catch (ConnectionNotFoundException error) {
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
            if (helpPaged && active) {
                clearKeys();
                pageIndex++;
                // The page index wraps to 0 after the last page.
                if (pageIndex > (labels.length - 1) / itemsPerPage) {
                    pageIndex = 0;
                }
            }
            if (leftHeld) {
                clearKeys();
                helpChapter--;
                if (helpChapter < 0) {
                    helpChapter = Level.helpTexts.length - 1;
                }
                labels = RandomUtil.wrapText(Level.helpTexts[helpChapter], 180);
                resetPaging();
            } else if (rightHeld) {
                clearKeys();
                helpChapter++;
                if (helpChapter > Level.helpTexts.length - 1) {
                    helpChapter = 0;
                }
                labels = RandomUtil.wrapText(Level.helpTexts[helpChapter], 180);
                resetPaging();
            } else if (backKey) {
                clearKeys();
                subState = 4;
            }
        }
        if (subState == 2) {
            if (aboutPaged && active) {
                clearKeys();
                aboutPage++;
                if (aboutPage > (aboutLines.length - 1) / itemsPerPage) {
                    aboutPage = 0;
                }
            }
            if (backKey) {
                clearKeys();
                subState = 4;
            }
        }
        if (subState == 3) {
            if (backKey) {
                clearKeys();
                subState = 4;
            }
            if (active || keyConfirm) {
                clearKeys();
                // Confirm toggles musicOn in either direction.
                if (musicOn) {
                    musicOn = false;
                } else {
                    musicOn = true;
                }
            }
            if (rightHeld) {
                clearKeys();
                // scrollPos moves in steps of 5 within 0..100. Going down from 5 lands on 0
                // through the else branch.
                if (scrollPos < 100) {
                    scrollPos += 5;
                } else {
                    scrollPos = 100;
                }
            }
            if (leftHeld) {
                clearKeys();
                if (scrollPos >= 10) {
                    scrollPos -= 5;
                } else {
                    scrollPos = 0;
                }
            }
        }
        if (subState == 14) {
            updateMessage();
        }
    }

    private void paintMoreGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawImage(moreGamesImage, 0, 0, 0);
        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 130, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\nwap.portal.example", 120, 190, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u786e\u5b9a", 3, 290, 0);
        graphics.drawString("\u9000\u51fa", 200, 290, 0);
        // Keys are handled here during painting. Confirm opens the request and then destroys the
        // app, and destroyApp runs even when the request fails. Back only destroys it.
        if (active) {
            clearKeys();
            try {
                try {
                    app.platformRequest("\nhttp://wap.portal.example/?from=game");
                } catch (ConnectionNotFoundException error) {
                    error.printStackTrace();
                }
                app.destroyApp(false);
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        }
        if (backKey) {
            try {
                app.destroyApp(false);
            } catch (RuntimeException error) {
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
        helpPaged = false;
        pageIndex = 0;
        // (length - 1) / itemsPerPage is the last page index. Scrolling is on only when it is
        // above 0: 25 lines at 10 per page give pages 0..2.
        if ((labels.length - 1) / itemsPerPage > 0) {
            helpPaged = true;
        } else {
            helpPaged = false;
        }
    }

    private void initMenuData() {
        requestRepaint();
        for (int i = 0; i < mapEffects.length; i++) {
            mapEffects[i] = null;
        }
        mapEffectCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        requestRepaint();
        (menuImages = new Image[1])[0] = RandomUtil.loadImage("/menu/m0.png");
        requestRepaint();
        requestRepaint();
        if (closeButtonImage == null) {
            closeButtonImage = RandomUtil.loadImage("/ui/sjgb.png");
        }
        requestRepaint();
        requestRepaint();
        requestRepaint();
        labels = RandomUtil.wrapText(Level.helpTexts[0], 180);
        // aboutLines is built here and is read by menu option 3, so this must run before that
        // option is chosen.
        aboutLines = RandomUtil.wrapText("\u4ea7\u54c1\u540d\u79f0:\u6700\u4e09\u56fd\u7a7f\u8d8a\u65f6\u7a7a\n\u53d1\u884c\u516c\u53f8:\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\u5ba2\u670d\u4e13\u7ebf\uff1a\n(000)12345678\n\u90ae\u7bb1\uff1a\nservice@publisher.example", 180);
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

    private void addNpc(String name, int x, int y, int action, int type, int behavior) {
        Effect effect = new Effect(new StringBuffer().append("/npc/").append(name).append(".sprite").toString(), new StringBuffer().append("/npc/").append(name).append(".png").toString());
        Sprite sprite;
        (sprite = new Sprite(effect)).type = type;
        sprite.x = x;
        sprite.y = y;
        sprite.homeX = x;
        sprite.homeY = y;
        sprite.behavior = behavior;
        sprite.setAction(action);
        // index equals the slot the sprite takes, so blockers rows ([index, state]) depend on the
        // order NPCs are added.
        sprite.index = spriteCount;
        sprites[spriteCount++] = sprite;
        sprite.active = true;
        sprite.state = 0;
        if (blockers != null) {
            for (int i = 0; i < blockers.length; i++) {
                // A matching blocker hides the sprite and sets its state from the blocker row.
                if (blockers[i][0] == sprite.index) {
                    sprite.active = false;
                    sprite.state = blockers[i][1];
                    return;
                }
            }
        }
    }

    private void addSceneSprite(String name, int x, int y, int action, int linkId) {
        Effect effect = new Effect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(), new StringBuffer().append("/scene/").append(name).append(".png").toString());
        Sprite sprite;
        (sprite = new Sprite(effect)).type = 65;
        sprite.x = x;
        sprite.y = y;
        sprite.linkId = linkId;
        sprite.setAction(action);
        sprite.active = true;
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
            nudgePlayer(3);
        }
        for (int i = 0; i < distanceY; i++) {
            nudgePlayer(1);
        }
    }

    /**
     * Tests the player's box one step ahead in its facing direction (0 up, 1 down, 2 left, 3
     * right, by stepY or stepX). It rejects leaving the map, a blocked tile under any of nine
     * probe points, or touching a blocking sprite. It returns true otherwise, including when a
     * type 88 trigger fires.
     */
    private boolean checkMoveAllowed() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.stepY;
                break;
            }
            case 1: {
                top += player2.stepY;
                break;
            }
            case 2: {
                left -= player2.stepX;
                break;
            }
            case 3: {
                left += player2.stepX;
                break;
            }
        }
        // The player may not enter the top 16 pixels, whereas canOccupy allows top 0. Map width is
        // mapCols*cellW; with mapCols 15 and cellW 16 that is 240, so left+width must stay below
        // 240.
        if (left < 0 || top < 16 || left + player2.width >= this.mapCols * this.cellW) {
            return false;
        }
        if (top + player2.height >= this.mapRows * this.cellH) {
            return false;
        }
        // The nine probes are the four corners, the four edge midpoints and the centre, each
        // converted to a cell by integer division. For example, left 30, width 20 and cellW 16
        // give the centre column (30+10)/16 = 2.
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        // Sprite pass. Types 2, 3, 4 and 88 never block here, and sprites of the player's own
        // group or 20 or more tiles away on either axis are ignored.
        for (int idx = 0; idx < this.spriteCount; ++idx) {
            // Per sprite, so an NPC touched before does not make a later chest or scenery block.
            int clear = 1;
            if (this.sprites[idx] != null && this.sprites[idx].active && this.isOnScreen(this.sprites[idx])) {
                if (this.sprites[idx].type == 3 || this.sprites[idx].type == 4 || this.sprites[idx].type == 2 || this.sprites[idx].type == 88) continue;
                int dx = Math.abs(this.sprites[idx].x - player2.x) / this.cellW;
                int dy = Math.abs(this.sprites[idx].y - player2.y) / this.cellH;
                if (this.sprites[idx].index == player2.index || dx >= 20 || dy >= 20) continue;
                // Overlap is tested in modes 0 and 2, and either one counts as contact.
                if (this.sprites[idx].overlaps(left, top, player2, 0) || this.sprites[idx].overlaps(left, top, player2, 2)) {
                    clear = 0;
                }
                if (clear == 0) {
                    // Since 2, 3 and 4 were skipped above, only types of 1 or lower and type 65
                    // stop the move. Other overlapping types let it through.
                    if (this.sprites[idx].type <= 4) {
                        return false;
                    }
                    if (this.sprites[idx].type == 65) {
                        return false;
                    }
                }
            }
        }
        // Trigger pass for type 88. Only overlap mode 0 is tested, and the first matching trigger
        // ends the scan with true, so firing a trigger never blocks movement.
        int noTrigger = 1;
        int j = 0;
        while (j < this.spriteCount) {
            if (this.sprites[j] != null && this.sprites[j].active && this.isOnScreen(this.sprites[j]) && this.sprites[j].type == 88) {
                if (this.sprites[j].index != player2.index) {
                    if (this.sprites[j].overlaps(left, top, player2, 0)) {
                        noTrigger = 0;
                    }
                    if (noTrigger == 0 && this.sprites[j].type == 88) {
                        // A cutscene plays only for these exact chapterId/currentLevel pairs. Any
                        // other pair touching a trigger does nothing.
                        if (this.chapterId == 20 && this.currentLevel == 18) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 21 && this.currentLevel == 19) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 22 && this.currentLevel == 17) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 23 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 25 && this.currentLevel == 25) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 28 && this.currentLevel == 31) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 33 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 35 && this.currentLevel == 35) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 37 && this.currentLevel == 38) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 38 && this.currentLevel == 39) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 42 && this.currentLevel == 45) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 43 && this.currentLevel == 48) {
                            this.loadCartoon(this.chapterId);
                        } else {
                            return true;
                        }
                        return true;
                    }
                }
            }
            ++j;
        }
        return true;
    }

    /**
     * Does the same bounds test as checkMoveAllowed, but no tile or blocking-sprite test, so only
     * type 88 triggers can act here. It returns false only when the probed box leaves the map.
     */
    private boolean checkGoalTrigger() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.stepY;
                break;
            }
            case 1: {
                top += player2.stepY;
                break;
            }
            case 2: {
                left -= player2.stepX;
                break;
            }
            case 3: {
                left += player2.stepX;
                break;
            }
        }
        if (left < 0 || top < 16 || left + player2.width >= this.mapCols * this.cellW) {
            return false;
        }
        if (top + player2.height >= this.mapRows * this.cellH) {
            return false;
        }
        int clear = 1;
        int j = 0;
        while (j < this.spriteCount) {
            if (this.sprites[j] != null && this.sprites[j].active && this.isOnScreen(this.sprites[j]) && this.sprites[j].type == 88) {
                if (this.sprites[j].index != player2.index) {
                    if (this.sprites[j].overlaps(left, top, player2, 0)) {
                        clear = 0;
                    }
                    if (clear == 0 && this.sprites[j].type == 88) {
                        if (this.chapterId == 20 && this.currentLevel == 18) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 21 && this.currentLevel == 19) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 22 && this.currentLevel == 17) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 23 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 25 && this.currentLevel == 25) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 28 && this.currentLevel == 31) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 33 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 35 && this.currentLevel == 35) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 37 && this.currentLevel == 38) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 38 && this.currentLevel == 39) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 42 && this.currentLevel == 45) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 43 && this.currentLevel == 48) {
                            this.loadCartoon(this.chapterId);
                        } else {
                            return true;
                        }
                        return true;
                    }
                }
            }
            ++j;
        }
        return true;
    }

    /**
     * Checks what the player would touch one step ahead. There is no bounds check here. The first
     * overlapping sprite decides the result: false when its type is 0 or below, true otherwise. It
     * also returns true when nothing overlaps.
     */
    private boolean checkInteraction() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.stepY;
                break;
            }
            case 1: {
                top += player2.stepY;
                break;
            }
            case 2: {
                left -= player2.stepX;
                break;
            }
            case 3: {
                left += player2.stepX;
                break;
            }
        }
        int clear = 1;
        for (int i = 0; i < this.spriteCount; ++i) {
            // Types 2, 3 and 4 are never interaction targets.
            if (this.sprites[i] == null || !this.sprites[i].active || !this.isOnScreen(this.sprites[i]) || this.sprites[i].type == 3 || this.sprites[i].type == 4 || this.sprites[i].type == 2) continue;
            int dx = Math.abs(this.sprites[i].x - player2.x) / this.cellW;
            int dy = Math.abs(this.sprites[i].y - player2.y) / this.cellH;
            if (this.sprites[i].index == player2.index || dx >= 20 || dy >= 20) continue;
            if (this.sprites[i].overlaps(left, top, player2, 0) || this.sprites[i].overlaps(left, top, player2, 2)) {
                clear = 0;
            }
            if (clear == 0) {
                // Only type 64 does anything here. Other positive types just return true.
                if (this.sprites[i].type > 0) {
                    if (this.sprites[i].type == 64) {
                        // The door opens only once chapterId has reached the sprite's
                        // requiredLevel. Otherwise a message is queued instead.
                        if (this.sprites[i].requiredLevel <= this.chapterId) {
                            if (this.chapterId == 9) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 10) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 10) {
                                if (this.currentLevel == 12 && this.sprites[i].subtype == 13) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 12) {
                                if (this.currentLevel == 14 && this.sprites[i].subtype == 13) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 14) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 16) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 16) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 10) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 24) {
                                if (this.currentLevel == 20 && this.sprites[i].subtype == 23) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 31) {
                                if (this.currentLevel == 26 && this.sprites[i].subtype == 32) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 34) {
                                if (this.currentLevel == 20 && this.sprites[i].subtype == 23) {
                                    loadCartoon(this.chapterId);
                                }
                            }
                            // enterScene runs even after a cutscene was loaded above, so both take
                            // effect in that order.
                            this.enterScene(this.sprites[i].subtype, this.sprites[i].paramA, this.sprites[i].paramB);
                        } else {
                            this.messagePending = true;
                            // The message text depends on currentLevel and subtype. All other
                            // refused doors share the last text.
                            if (this.currentLevel == 1 && this.sprites[i].subtype == 0) {
                                this.showMessage("\u5e08\u5085\u627e\u4f60\u6709\u4e8b\uff01");
                            } else if (this.currentLevel == 6 && this.sprites[i].subtype == 9) {
                                this.showMessage("\u7981\u6b62\u5165\u5185\uff01");
                            } else {
                                this.showMessage("\u8fd8\u6709\u4efb\u52a1\u672a\u5b8c\u6210\uff01");
                            }
                        }
                        // Cleared after any type 64 contact, whether the door opened or not.
                        this.blockers = null;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Engages the player with the first overlapping sprite (modes 0 and 2) and puts that sprite in
     * state 3. It returns false on any overlap, even for types that engage nothing (63, 64, 68, or
     * above 54 apart from 65 and 99).
     */
    private boolean checkPlayerContact() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.stepY;
                break;
            }
            case 1: {
                top += player2.stepY;
                break;
            }
            case 2: {
                left -= player2.stepX;
                break;
            }
            case 3: {
                left += player2.stepX;
                break;
            }
        }
        int clear = 1;
        for (int idx = 0; idx < this.spriteCount; ++idx) {
            // Types 1, 2, 3, 4 and 88 are left to the other checks and never engage.
            if (this.sprites[idx] == null || !this.sprites[idx].active || !this.isOnScreen(this.sprites[idx]) || this.sprites[idx].type == 88 || this.sprites[idx].type == 1 || this.sprites[idx].type == 3 || this.sprites[idx].type == 4 || this.sprites[idx].type == 2) continue;
            int dx = Math.abs(this.sprites[idx].x - player2.x) / this.cellW;
            int dy = Math.abs(this.sprites[idx].y - player2.y) / this.cellH;
            if (this.sprites[idx].index == player2.index || dx >= 20 || dy >= 20) continue;
            // Modes 0 and 2 as in checkMoveAllowed, which stops the player as soon as a chest
            // touches in mode 2: in mode 0 alone a chest could stay out of reach.
            if (this.sprites[idx].overlaps(left, top, player2, 0) || this.sprites[idx].overlaps(left, top, player2, 2)) {
                clear = 0;
            }
            if (clear == 0) {
                if (this.sprites[idx].type == 65) {
                    player2.engaged = true;
                    player2.touchedType = this.sprites[idx].type;
                    // For type 65, slot holds the sprite's array index and chestId takes its linkId.
                    player2.slot = idx;
                    this.chestId = this.sprites[idx].linkId;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type == 52 || this.sprites[idx].type == 51 || this.sprites[idx].type == 50) {
                    player2.engaged = true;
                    player2.touchedType = this.sprites[idx].type;
                    // Types 50 to 52 map to slots 0 to 2.
                    player2.slot = this.sprites[idx].type - 50;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type == 99) {
                    player2.engaged = true;
                    player2.touchedType = this.sprites[idx].type;
                    player2.slot = 0;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type != 63 && this.sprites[idx].type != 64 && this.sprites[idx].type != 68 && this.sprites[idx].type != 1 && this.sprites[idx].type != 3 && this.sprites[idx].type != 4 && this.sprites[idx].type != 2 && this.sprites[idx].type >= 1 && this.sprites[idx].type <= 54) {
                    player2.engaged = true;
                    player2.touchedType = this.sprites[idx].type;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                }
                return false;
            }
            // Nothing touched: release any previous engagement
            player2.engaged = false;
            this.sprites[idx].engaged = false;
            player2.slot = 0;
            player2.touchedType = 0;
        }
        return true;
    }

    /**
     * Tile-only version of checkMoveAllowed for any sprite, using the same nine probes. Top may
     * reach 0, and other sprites are not considered.
     */
    private boolean canOccupy(Sprite sprite) {
        int left = sprite.x - (sprite.width >> 1);
        int top = sprite.y - (sprite.height >> 1);
        int w = sprite.width;
        int hgt = sprite.height;
        switch (sprite.dir) {
            case 0: {
                top -= sprite.stepY;
                break;
            }
            case 1: {
                top += sprite.stepY;
                break;
            }
            case 2: {
                left -= sprite.stepX;
                break;
            }
            case 3: {
                left += sprite.stepX;
                break;
            }
        }
        if (left < 0 || top < 0 || left + w >= this.mapCols * this.cellW) {
            return false;
        }
        if (top + hgt >= this.mapRows * this.cellH) {
            return false;
        }
        if (!this.isPassable((left + (w >> 1)) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (w >> 1)) / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + (hgt >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, (top + (hgt >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        return this.isPassable((left + (w >> 1)) / this.cellW, (top + (hgt >> 1)) / this.cellH);
    }

    // True when the sprite lies inside (or just beyond) the 240x320 viewport
    private boolean isOnScreen(Sprite sprite) {
        return sprite != null && sprite.x + sprite.extentX / 2 > -this.scrollX - sprite.extentX && sprite.y + sprite.height / 2 > -this.offsetY && sprite.x - sprite.extentX / 2 < -this.scrollX + 240 + sprite.extentX && sprite.y - sprite.height / 2 < -this.offsetY + 320 + sprite.extentY;
    }

    /**
     * Cells outside the grid count as blocked. collisionMap is indexed [col][row], and nonzero
     * means walkable.
     */
    private boolean isPassable(int col, int row) {
        return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && (this.collisionMap[col][row] != 0 && this.collisionMap[col][row] != 0);
    }

    /**
     * Position, velocity and scroll are zeroed before walkLinear, so it starts from the map
     * origin. Afterwards the player faces down (dir 1) and busy is released.
     */
    private void jumpView(int x, int y) {
        this.offsetY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.pixelX = 0;
        player2.pixelY = 0;
        this.fullRedraw = true;
        this.walkLinear(x, y);
        GameCanvas.busy = false;
        player2.dir = 1;
        // actionCount advances only while animating2 is set.
        if (this.animating2) {
            ++this.actionCount;
        }
    }

    /**
     * Uses the first sprite of the given type. If there is none, the target stays (0, 0). Unlike
     * the reset variant, it sets no fullRedraw and no actionCount.
     */
    private void centerOnSpriteType(int type) {
        int foundX = 0;
        int foundY = 0;
        this.offsetY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.pixelX = 0;
        player2.pixelY = 0;
        int idx = 0;
        while (idx < this.spriteCount) {
            if (this.sprites[idx] != null && this.sprites[idx].type == type) {
                foundX = this.sprites[idx].x;
                foundY = this.sprites[idx].y;
                break;
            }
            ++idx;
        }
        this.walkLinearNoScale(foundX, foundY);
        GameCanvas.busy = false;
        player2.dir = 1;
    }

    private void centerOnSpriteTypeAndReset(int type) {
        int foundX = 0;
        int foundY = 0;
        this.offsetY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.pixelX = 0;
        player2.pixelY = 0;
        this.fullRedraw = true;
        int idx = 0;
        while (idx < this.spriteCount) {
            if (this.sprites[idx] != null && this.sprites[idx].type == type) {
                foundX = this.sprites[idx].x;
                foundY = this.sprites[idx].y;
                break;
            }
            ++idx;
        }
        this.walkLinearNoScale(foundX, foundY);
        GameCanvas.busy = false;
        player2.dir = 1;
        if (this.animating2) {
            ++this.actionCount;
        }
    }

    /**
     * Moves the player one pixel toward dir: the map scrolls under him where it can; otherwise he
     * moves on the screen, clipped against the 240x320 screen.
     */
    private void nudgePlayer(int dir) {
        if (this.canScroll(dir)) {
            if (this.scrollMap(dir, 1, 1)) {
                player2.nudgeInPlace(dir);
                return;
            }
            player2.nudgeWithin(dir, 0, 0, 240, 320);
            return;
        }
        player2.nudgeWithin(dir, 0, 0, 240, 320);
    }

    /**
     * When the map can scroll by a full player step, the map moves instead of the player. At a map
     * edge, or before the centre is reached, the player moves within the screen bounds.
     */
    private void scrollPlayer(int dir) {
        if (this.canScroll(dir)) {
            if (this.scrollMap(dir, player2.stepX, player2.stepY)) {
                player2.walkInPlace(dir);
                return;
            }
            player2.moveWithin(dir, 0, 0, 240, 320);
            return;
        }
        player2.moveWithin(dir, 0, 0, 240, 320);
    }

    /**
     * The map scrolls only once the player has reached the screen centre on the travel axis: x 120
     * of 240, or y 160 of 320 after the 30-pixel offset. For example, velY 190 gives adjY 160,
     * which permits scrolling down. An unknown dir returns true.
     */
    private boolean canScroll(int dir) {
        int velX = player2.pixelX;
        int adjY = player2.pixelY - 30;
        if (dir == 3) {
            if (velX < 120) {
                return false;
            }
            return true;
        }
        if (dir == 2) {
            if (velX > 120) {
                return false;
            }
            return true;
        }
        if (dir == 1) {
            if (adjY < 160) {
                return false;
            }
            return true;
        }
        if (dir == 0) {
            if (adjY > 160) {
                return false;
            }
            return true;
        }
        return true;
    }

    // Moves the map offset in the given direction, clamped to the map edges; false when already at the edge
    private boolean scrollMap(int dir, int stepX, int stepY) {
        // The step is clamped so the offset never passes an edge. For example, mapRows 30 and
        // cellH 16 give a 480-pixel map, so offsetY stays within [-160, 0]. An unknown dir returns
        // true.
        switch (dir) {
            case 0: {
                if (this.offsetY < 0) {
                    this.offsetY += stepY;
                    if (this.offsetY > 0) {
                        this.offsetY = 0;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                if (this.offsetY > 320 - this.mapRows * this.cellH) {
                    this.offsetY -= stepY;
                    if (this.offsetY < 320 - this.mapRows * this.cellH) {
                        this.offsetY = 320 - this.mapRows * this.cellH;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.scrollX < 0) {
                    this.scrollX += stepX;
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.scrollX > 240 - this.mapCols * this.cellW) {
                    this.scrollX -= stepX;
                    if (this.scrollX < 240 - this.mapCols * this.cellW) {
                        this.scrollX = 240 - this.mapCols * this.cellW;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a map resource: a header of names, four size bytes, then layerCount blocks and
     * layerCount - 1 further blocks of mapCols * mapRows bytes each, stored row by row. The last
     * name and the last block of the first group form the collision layer, and the other names are
     * tilesets. Any failure is printed and ends the load partway.
     */
    private void loadMap(String path) {
        // This method sets fullRedraw but never clears it.
        this.fullRedraw = true;
        this.layerCount = 0;

        try {
            StringBuffer buffer = new StringBuffer();
            byte[] oneByte = new byte[1];
            String[] names = new String[6];
            boolean inName = false;
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // The header scan is capped at half the bytes available and stops earlier at '^'.
            int headerLength = in.available() / 2;

            // Header: names enclosed in '$' ... '#', terminated by '^'
            for(int pos = 0; pos < headerLength; ++pos) {
                in.read(oneByte);
                String ch = new String(oneByte);
                if(ch.equals("^")) {
                    break;
                }

                // '#' is tested before the append and '$' after it, so neither marker ends up in a
                // name. Only six names fit in names.
                if(ch.equals("#")) {
                    inName = false;
                    names[this.layerCount++] = buffer.toString();
                    buffer = new StringBuffer();
                }

                if(inName) {
                    buffer.append(ch);
                }

                if(ch.equals("$")) {
                    inName = true;
                    buffer = new StringBuffer();
                }
            }

            // At least one name is needed. With none, the size is negative and the throw lands in
            // the catch before any map array is assigned.
            String[] tilesetNames = new String[this.layerCount - 1];

            for(int index = 0; index < tilesetNames.length; ++index) {
                tilesetNames[index] = names[index];
            }

            // Each size is one unsigned byte, so columns, rows and cell sizes run from 0 to 255. A
            // cell size of 0 makes the division below throw.
            this.mapCols = in.read();
            this.mapRows = in.read();
            this.cellW = in.read();
            this.cellH = in.read();

            // last entry of the first block is the collision layer
            byte[][] layerData = new byte[this.layerCount][this.mapCols * this.mapRows];

            for(int index = 0; index < layerData.length; ++index) {
                in.readFully(layerData[index]);
            }

            byte[][] altLayerData = new byte[this.layerCount - 1][this.mapCols * this.mapRows];

            for(int index = 0; index < altLayerData.length; ++index) {
                in.readFully(altLayerData[index]);
            }

            in.close();
            this.layers = new byte[this.layerCount - 1][this.mapCols][this.mapRows];
            this.flipLayers = new byte[this.layerCount - 1][this.mapCols][this.mapRows];
            this.collisionMap = new int[this.mapCols][this.mapRows];

            // Bytes are stored row by row but indexed [col][row]. With mapCols 10, offset 23 goes
            // to col 3, row 2.
            for(int layer = 0; layer < this.layers.length; ++layer) {
                int offset = 0;

                for(int row = 0; row < this.mapRows; ++row) {
                    for(int col = 0; col < this.mapCols; ++col) {
                        this.layers[layer][col][row] = layerData[layer][offset++];
                    }
                }
            }

            for(int layer = 0; layer < this.flipLayers.length; ++layer) {
                int offset = 0;

                for(int row = 0; row < this.mapRows; ++row) {
                    for(int col = 0; col < this.mapCols; ++col) {
                        this.flipLayers[layer][col][row] = altLayerData[layer][offset++];
                    }
                }
            }

            int offset = 0;

            for(int row = 0; row < this.mapRows; ++row) {
                for(int col = 0; col < this.mapCols; ++col) {
                    // Collision values come from signed bytes, so stored bytes above 127 read as
                    // negative ints.
                    this.collisionMap[col][row] = layerData[this.layerCount - 1][offset++];
                }
            }

            this.scrollX = 0;
            this.offsetY = 0;
            // One extra column covers a partly visible cell, so 240 / 16 = 15 gives 16. A cell
            // wider than 240 gives 0 and no extra column.
            if(240 / this.cellW == 0) {
                this.tileCols = 240 / this.cellW;
            } else {
                this.tileCols = 240 / this.cellW + 1;
            }

            // Rows work the same way: 320 / 16 = 20 gives 21.
            if(320 / this.cellH == 0) {
                this.tileRows = 320 / this.cellH;
            } else {
                this.tileRows = 320 / this.cellH + 1;
            }

            if(this.mapBuffer == null) {
                // Addition binds before the shift, so the width is (tileCols + 1) * 16. With 16
                // columns and 21 rows that is 272 by 352. Both buffers are created only once, so
                // later maps keep the first map's sizes.
                this.mapBuffer = Image.createImage(this.tileCols + 1 << 4, this.tileRows + 1 << 4);
            }

            if(this.stripBuffer == null) {
                this.stripBuffer = Image.createImage(this.tileCols + 1 << 4, this.cellH);
            }

            this.bufferGraphics = this.mapBuffer.getGraphics();
            this.stripGraphics = this.stripBuffer.getGraphics();
            // This must run before tilesetCount is set, since it zeroes tilesetCount and drops the
            // old tileset image.
            this.unloadMap();
            this.tilesetCount = tilesetNames.length;
            // Only the first tileset name is loaded as an image.
            this.tileset = RandomUtil.loadImage("/map/" + tilesetNames[0] + ".png");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unloadMap() {
        tileset = null;
        tilesetCount = 0;
        System.gc();
    }

    /**
     * While paused, only 5 or -5 does anything: it ends the pause and turns music
     * back on only if resumeMusic was set. While busy, presses are ignored.
     */
    public final void keyPressed(int keyCode) {
        if(paused) {
            if(keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                paused = false;
                if(resumeMusic) {
                    this.musicOn = true;
                    resumeMusic = false;
                } else {
                    this.musicOn = false;
                }
            }

        } else {
            if(!busy) {
                anyKeyHeld = true;
                switch(keyCode) {
                case -22:
                case -11:
                case -7:
                case 22:
                    backKey = true;
                    break;
                case -21:
                case -6:
                case 21:
                    active = true;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    keyConfirm = true;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    // Directions are ignored during a script, a task script or locked input, except
                    // in subState 17, which always takes them. Keys 2, 4, 6 and 8 act as
                    // directions.
                    if(!this.animating2 && !this.taskScript && !this.inputLocked || subState == 17) {
                        rightHeld = true;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if(!this.animating2 && !this.taskScript && !this.inputLocked || subState == 17) {
                        leftHeld = true;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if(!this.animating2 && !this.taskScript && !this.inputLocked || subState == 17) {
                        downHeld = true;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if(!this.animating2 && !this.taskScript && !this.inputLocked || subState == 17) {
                        upHeld = true;
                    }
                    break;
                case Canvas.KEY_NUM0:
                    key0Held = true;
                    break;
                case Canvas.KEY_NUM1:
                    key1Held = true;
                    break;
                case Canvas.KEY_NUM3:
                    key3Held = true;
                    break;
                case Canvas.KEY_NUM9:
                    key9Held = true;
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Releases clear their flags even while busy or while paused, so a key pressed
     * before either never stays held. anyKeyHeld drops on any release, even with other keys still
     * down.
     */
    public final void keyReleased(int keyCode) {
        anyKeyHeld = false;
        switch(keyCode) {
        case -22:
        case -11:
        case -7:
        case 22:
            backKey = false;
            break;
        case -21:
        case -6:
        case 21:
            active = false;
            break;
        case -5:
        case Canvas.KEY_NUM5:
            keyConfirm = false;
            break;
        case -4:
        case Canvas.KEY_NUM6:
            rightHeld = false;
            break;
        case -3:
        case Canvas.KEY_NUM4:
            leftHeld = false;
            break;
        case -2:
        case Canvas.KEY_NUM8:
            downHeld = false;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            upHeld = false;
            break;
        case Canvas.KEY_NUM0:
            key0Held = false;
            break;
        case Canvas.KEY_NUM1:
            key1Held = false;
            break;
        case Canvas.KEY_NUM3:
            key3Held = false;
            break;
        case Canvas.KEY_NUM9:
            key9Held = false;
            break;
        default:
            break;
        }

    }

    public static void clearKeys() {
        active = false;
        backKey = false;
        keyConfirm = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        anyKeyHeld = false;
        key0Held = false;
        key1Held = false;
        key3Held = false;
        key9Held = false;
    }

    // track 111 stops the current music
    private void playMusic(int track) {
        // With music on, track 111 stops the player, and a request for the track already playing
        // does nothing. With music off, every call stops and drops the player. Tracks 0, 1 and 2
        // load the same file.
        if(this.musicOn) {
            try {
                if(track == 111 && bgmPlayer != null) {
                    // After close the state is CLOSED, so the deallocate below runs only for a
                    // player that was prefetched but never started.
                    if(bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }

                    if(bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }

                    currentTrack = -1;
                    return;
                }
            } catch (Exception e) {
                System.out.println("e");
                e.printStackTrace();
            }

            if(currentTrack != track) {
                try {
                    if(bgmPlayer != null) {
                        if(bgmPlayer.getState() == Player.STARTED) {
                            bgmPlayer.stop();
                            bgmPlayer.close();
                        }

                        // One stopped by track 111 or left by a failed start is closed too
                        if(bgmPlayer.getState() != Player.CLOSED) {
                            bgmPlayer.deallocate();
                            bgmPlayer.close();
                        }
                    }

                    switch(track) {
                    case 0:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 1:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 2:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 5:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Mobile/sound1.mid"), "audio/midi");
                        break;
                    default:
                        break;
                    }

                    if(bgmPlayer != null) {
                        bgmPlayer.realize();
                        bgmPlayer.prefetch();
                        // The loop count has to be set before start. Track 5 plays once and the
                        // others loop without end.
                        if(track == 5) {
                            bgmPlayer.setLoopCount(1);
                        } else {
                            bgmPlayer.setLoopCount(-1);
                        }

                        bgmPlayer.start();
                    }

                    currentTrack = track;
                } catch (Exception e) {
                    System.out.println("@@eeee@@");
                    e.printStackTrace();
                    // Resetting currentTrack lets the next call with the same track try again.
                    currentTrack = -1;
                }
            }
        } else {
            try {
                if(bgmPlayer != null) {
                    if(bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }

                    if(bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }

                    // Clearing currentTrack makes the next call with music on create a new player.
                    currentTrack = -1;
                    bgmPlayer = null;
                }

            } catch (Exception e) {
                System.out.println("@@eee2@@");
                e.printStackTrace();
            }
        }
    }

    private void loadGame() {
        RecordStore store = null;
        try {
            // Opening with create set makes an empty store on first use, which then reads as no
            // save. Record 1 is the one saveGame writes.
            if((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                this.player.partyIds = new int[in.readInt()];

                for(int i = 0; i < this.player.partyIds.length; ++i) {
                    this.player.partyIds[i] = in.readInt();
                }

                this.player.unlockedSkills = new int[in.readInt()];

                for(int i = 0; i < this.player.unlockedSkills.length; ++i) {
                    this.player.unlockedSkills[i] = in.readInt();
                }

                // The player's place {x, y, dir} on the saved level, which enterMap spawns at.
                BattleField.spawn = new int[3];

                for(int i = 0; i < BattleField.spawn.length; ++i) {
                    BattleField.spawn[i] = in.readInt();
                }

                this.player.bag.itemStacks = new int[in.readInt()][];

                for(int i = 0; i < this.player.bag.itemStacks.length; ++i) {
                    this.player.bag.itemStacks[i] = new int[in.readInt()];

                    for(int j = 0; j < this.player.bag.itemStacks[i].length; ++j) {
                        this.player.bag.itemStacks[i][j] = in.readInt();
                    }
                }

                this.player.bag.equipSlots = new int[in.readInt()][];

                for(int i = 0; i < this.player.bag.equipSlots.length; ++i) {
                    this.player.bag.equipSlots[i] = new int[in.readInt()];

                    for(int j = 0; j < this.player.bag.equipSlots[i].length; ++j) {
                        this.player.bag.equipSlots[i][j] = in.readInt();
                    }
                }

                // Each flag says whether its block of rows follows; when it is set, nothing is
                // read and the current rows stay as they are.
                this.primaryRowsMissing = in.readBoolean();
                this.secondaryRowsMissing = in.readBoolean();
                if(!this.primaryRowsMissing) {
                    this.player.heroStats = new int[in.readInt()][];

                    for(int i = 0; i < this.player.heroStats.length; ++i) {
                        this.player.heroStats[i] = new int[in.readInt()];

                        for(int j = 0; j < this.player.heroStats[i].length; ++j) {
                            this.player.heroStats[i][j] = in.readInt();
                        }
                    }
                }

                if(!this.secondaryRowsMissing) {
                    this.player.skillLevels = new int[in.readInt()][];

                    for(int i = 0; i < this.player.skillLevels.length; ++i) {
                        this.player.skillLevels[i] = new int[in.readInt()];

                        for(int j = 0; j < this.player.skillLevels[i].length; ++j) {
                            this.player.skillLevels[i][j] = in.readInt();
                        }
                    }
                }

                // The flag grid is a fixed 49 by 14 with no stored size, matching the loop in
                // saveGame.
                this.flags = new boolean[49][14];

                for(int i = 0; i < this.flags.length; ++i) {
                    for(int j = 0; j < this.flags[i].length; ++j) {
                        this.flags[i][j] = in.readBoolean();
                    }
                }

                this.currentLevel = in.readInt();
                this.player.gold = in.readInt();
                this.player.exp = in.readInt();
                this.player.playerLevel = in.readInt();
                this.player.hp = in.readInt();
                this.player.mp = in.readInt();
                this.player.atk = in.readInt();
                this.chapterId = in.readInt();
                this.bonusOn = in.readBoolean();

                // counts is filled into the array it already has, with no stored sizes, so it must
                // exist and have the same shape as when the record was written.
                for(int i = 0; i < this.counts.length; ++i) {
                    for(int j = 0; j < this.counts[i].length; ++j) {
                        this.counts[i][j] = in.readInt();
                    }
                }
                // The tasks and their list are built again from these counts (rebuildTasks), not
                // from the progress of the game in memory.
                this.tasks = null;
                this.takenTasks = null;

                this.player.def = in.readInt();
                difficultyIndex = in.readInt();
                this.player.speed = in.readInt();
                this.player.luck = in.readInt();
                in.close();
                bytes.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure is dropped silently. Fields already read keep their new values, the rest
            // keep their old ones; the store is closed.
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeFailed) {
            }
        }
    }

    /**
     * Starts a new game with a new BattleField and all flags cleared. counts, difficultyIndex and bonusOn
     * are left as they are.
     */
    private void resetGame() {
        this.entryDir = 1;
        this.chapterId = 0;
        this.storyIndex = 0;
        this.currentLevel = 0;
        this.flags = new boolean[49][14];

        for(int i = 0; i < this.flags.length; ++i) {
            for(int j = 0; j < this.flags[i].length; ++j) {
                this.flags[i][j] = false;
            }
        }

        this.player = new BattleField();
        System.gc();
    }

    /** Returns whether the record was written, so the menu tells a failed save from a saved one. */
    private boolean saveGame() {
        RecordStore store = null;
        try {
            this.syncPlayerPosition();
            // Copies the kills counted since the last rebuild into counts[i][2], which is saved.
            this.rebuildTasks();
            // A null array is recorded as missing so loadGame knows whether its rows follow.
            this.primaryRowsMissing = this.player.heroStats == null;
            this.secondaryRowsMissing = this.player.skillLevels == null;
            store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This write order is the whole record layout and carries no version marker; loadGame
            // reads the same fields in the same order, so any change here must be made there too.
            out.writeInt(this.player.partyIds.length);

            for(int i = 0; i < this.player.partyIds.length; ++i) {
                out.writeInt(this.player.partyIds[i]);
            }

            out.writeInt(this.player.unlockedSkills.length);

            for(int i = 0; i < this.player.unlockedSkills.length; ++i) {
                out.writeInt(this.player.unlockedSkills[i]);
            }

            // spawn (the place syncPlayerPosition just stored) is written with no length prefix,
            // and loadGame always reads back exactly three entries, so it must hold three values
            // here or every later field in the record shifts.
            for(int i = 0; i < BattleField.spawn.length; ++i) {
                out.writeInt(BattleField.spawn[i]);
            }

            out.writeInt(this.player.bag.itemStacks.length);

            for(int i = 0; i < this.player.bag.itemStacks.length; ++i) {
                out.writeInt(this.player.bag.itemStacks[i].length);

                for(int j = 0; j < this.player.bag.itemStacks[i].length; ++j) {
                    out.writeInt(this.player.bag.itemStacks[i][j]);
                }
            }

            out.writeInt(this.player.bag.equipSlots.length);

            for(int i = 0; i < this.player.bag.equipSlots.length; ++i) {
                out.writeInt(this.player.bag.equipSlots[i].length);

                for(int j = 0; j < this.player.bag.equipSlots[i].length; ++j) {
                    out.writeInt(this.player.bag.equipSlots[i][j]);
                }
            }

            out.writeBoolean(this.primaryRowsMissing);
            out.writeBoolean(this.secondaryRowsMissing);
            if(!this.primaryRowsMissing) {
                out.writeInt(this.player.heroStats.length);

                for(int i = 0; i < this.player.heroStats.length; ++i) {
                    out.writeInt(this.player.heroStats[i].length);

                    for(int j = 0; j < this.player.heroStats[i].length; ++j) {
                        out.writeInt(this.player.heroStats[i][j]);
                    }
                }
            }

            if(!this.secondaryRowsMissing) {
                out.writeInt(this.player.skillLevels.length);

                for(int i = 0; i < this.player.skillLevels.length; ++i) {
                    out.writeInt(this.player.skillLevels[i].length);

                    for(int j = 0; j < this.player.skillLevels[i].length; ++j) {
                        out.writeInt(this.player.skillLevels[i][j]);
                    }
                }
            }

            for(int i = 0; i < this.flags.length; ++i) {
                for(int j = 0; j < this.flags[i].length; ++j) {
                    out.writeBoolean(this.flags[i][j]);
                }
            }

            out.writeInt(this.currentLevel);
            out.writeInt(this.player.gold);
            out.writeInt(this.player.exp);
            out.writeInt(this.player.playerLevel);
            out.writeInt(this.player.hp);
            out.writeInt(this.player.mp);
            out.writeInt(this.player.atk);
            out.writeInt(this.chapterId);
            out.writeBoolean(this.bonusOn);

            for(int i = 0; i < this.counts.length; ++i) {
                for(int j = 0; j < this.counts[i].length; ++j) {
                    out.writeInt(this.counts[i][j]);
                }
            }

            out.writeInt(this.player.def);
            out.writeInt(difficultyIndex);
            out.writeInt(this.player.speed);
            out.writeInt(this.player.luck);
            byte[] data = bytes.toByteArray();
            // A fresh store gives its first added record id 1, the id that setRecord and loadGame
            // use.
            if(store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            out.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeFailed) {
            }
            return false;
        }
    }

    /**
     * hasSave is true when the store holds any record. The first call creates an empty store.
     */
    private void checkSave() {
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                this.hasSave = true;
            } else {
                this.hasSave = false;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

	// Draws the first "length" characters of the text; a character preceded by '@' is drawn again in highlightColor.
	private static void drawColoredText(Graphics graphics, String text, int x, int y, int spacing, int highlightColor, int length) {
        // Clamps length into 0..text.length() so substring never runs past the string. A negative
        // length draws nothing.
        if (length < 0) {
            length = 0;
        }
        if (length > text.length()) {
            length = text.length();
        }
        graphics.setFont(font);
        int color = graphics.getColor();
        graphics.setColor(0);
        String printed = "";
        String character = null;
        boolean highlighted = false;
        for (int i = 0; i < length; ++i) {
            character = text.substring(i, i + 1);
            // A '@' at the very end, or one followed by another '@', colours nothing because no
            // glyph follows it within the clamped length.
            if (character.equals("@")) {
                highlighted = true;
            }
            else {
                // Each glyph sits at a fixed pitch, the width of one fixed character times the
                // count of glyphs drawn so far. '@' markers are not counted, so they take no
                // space: in "a@bc", "b" lands in cell 1, not cell 2.
                graphics.drawString(character, x + printed.length() * font.charWidth('\u9676'), y, 0);
                // A marked glyph is drawn twice, first in black and then in highlightColor at the
                // same spot, so the coloured copy covers the black one. The flag clears after one
                // glyph, so '@' marks only the next character.
                if (highlighted) {
                    graphics.setColor(highlightColor);
                    graphics.drawString(character, x + printed.length() * font.charWidth('\u9676'), y, 0);
                    graphics.setColor(0);
                    highlighted = false;
                }
                printed = String.valueOf(printed) + character;
            }
        }
        // Restores the caller's colour, since the loop leaves it black.
        graphics.setColor(color);
    }

    /**
     * Builds a battle from the current party and an enemy list. The list is rolled per
     * currentLevel when awaitingChoice is false, or fixed per battleId when it is true. It then
     * creates the BattleCanvas, loads its assets and switches to state 46. requestRepaint is called
     * between the slow steps.
     */
    private void startBattle() {
        try {
            requestRepaint();
            int count = 0;
            int index = 0;
            int[][] enemies = null;
            requestRepaint();
    		int slot;
        	// Both branches count the same thing: party slots holding a non-negative id. Negative
        	// slots are empty.
        	if (this.awaitingChoice)
        	{
        		for (slot = 0; slot < player.partySlots.length; ++slot) {
        			if (player.partySlots[slot] >= 0) {
        				count++;
        			}
        		}
        	}
        	else
        	{
        		for (slot = 0; slot < player.partySlots.length; ++slot) {
        			if (player.partySlots[slot] >= 0) {
        				count++;
        			}
        		}
        	}
        	
            // Sized by the count above so every element is filled. For partySlots {3, -1, 5},
            // count is 2 and friendlyIds becomes {3, 5}, in slot order.
            final int[] friendlyIds = new int[count];
    		if (this.awaitingChoice)
    		{
    			for (slot = 0; slot < player.partySlots.length; ++slot) {
    				if (player.partySlots[slot] >= 0) {
    					friendlyIds[index++] = player.partySlots[slot];
    				}
    			}
    		}
    		else
    		{
    			for (slot = 0; slot < player.partySlots.length; ++slot) {
    				if (player.partySlots[slot] >= 0) {
    					friendlyIds[index++] = player.partySlots[slot];
    				}
    			}
    		}

    		requestRepaint();
        	int rows;
            // Random encounters are keyed by currentLevel, and each row is {column 0, column 1}.
            // Column 0 is drawn from a pair of values, column 1 from a range. Math.abs keeps both
            // non-negative whatever RandomUtil.between returns. A level with no case leaves
            // enemies null.
            if (!this.awaitingChoice) {
                switch (this.currentLevel) {
                    case 4: {
                        enemies = new int[rows = Math.abs(RandomUtil.between(1, 2))][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(0, 1));
                            if (enemies[i][0] == 0 || enemies[i][0] == 1) {
                                enemies[i][1] = Math.abs(RandomUtil.between(1, 2));
                            }
                        }
                        break;
                    }
                    case 5: {
                        enemies = new int[rows = Math.abs(RandomUtil.between(1, 3))][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(0, 1));
                            if (enemies[i][0] == 1 || enemies[i][0] == 0) {
                                enemies[i][1] = Math.abs(RandomUtil.between(3, 6));
                            }
                        }
                        break;
                    }
                    case 6: {
                        enemies = new int[rows = Math.abs(RandomUtil.between(1, 3))][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(2, 3));
                            if (enemies[i][0] == 2) {
                                enemies[i][1] = Math.abs(RandomUtil.between(7, 9));
                            } else if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(7, 9));
                            }
                        }
                        break;
                    }
                    case 11: {
                        enemies = new int[rows = Math.abs(RandomUtil.between(2, 3))][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(2, 3));
                            if (enemies[i][0] == 2) {
                                enemies[i][1] = Math.abs(RandomUtil.between(10, 13));
                            } else if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(10, 13));
                            }
                        }
                        break;
                    }
                    case 12: {
                        enemies = new int[rows = Math.abs(RandomUtil.between(3, 3))][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(3, 4));
                            if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(13, 15));
                            } else if (enemies[i][0] == 4) {
                                enemies[i][1] = Math.abs(RandomUtil.between(13, 15));
                            }
                        }
                        break;
                    }
                    case 14: {
                        // From this level on, the row count is fixed at 3 instead of rolled.
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(5, 6));
                            if (enemies[i][0] == 5) {
                                enemies[i][1] = Math.abs(RandomUtil.between(16, 19));
                            } else if (enemies[i][0] == 6) {
                                enemies[i][1] = Math.abs(RandomUtil.between(16, 19));
                            }
                        }
                        break;
                    }
                    case 15: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(5, 6));
                            if (enemies[i][0] == 5) {
                                enemies[i][1] = Math.abs(RandomUtil.between(22, 24));
                            } else if (enemies[i][0] == 6) {
                                enemies[i][1] = Math.abs(RandomUtil.between(22, 24));
                            }
                        }
                        break;
                    }
                    case 17: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(7, 8));
                            if (enemies[i][0] == 7) {
                                enemies[i][1] = Math.abs(RandomUtil.between(25, 28));
                            } else if (enemies[i][0] == 8) {
                                enemies[i][1] = Math.abs(RandomUtil.between(25, 28));
                            }
                        }
                        break;
                    }
                    case 18: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            // Column 0 is fixed here, so the if below always runs.
                            enemies[i][0] = 9;
                            if (enemies[i][0] == 9) {
                                enemies[i][1] = Math.abs(RandomUtil.between(28, 31));
                            }
                        }
                        break;
                    }
                    case 24: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(10, 11));
                            if (enemies[i][0] == 10) {
                                enemies[i][1] = Math.abs(RandomUtil.between(33, 36));
                            } else if (enemies[i][0] == 11) {
                                // Type 11 is the only type in these tables with a different
                                // column-1 range from its partner, 35..38 against 33..36.
                                enemies[i][1] = Math.abs(RandomUtil.between(35, 38));
                            }
                        }
                        break;
                    }
                    case 29: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                enemies[i][1] = Math.abs(RandomUtil.between(41, 44));
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = Math.abs(RandomUtil.between(41, 44));
                            }
                        }
                        break;
                    }
                    case 30: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                enemies[i][1] = Math.abs(RandomUtil.between(43, 47));
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = Math.abs(RandomUtil.between(43, 47));
                            }
                        }
                        break;
                    }
                    case 31: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                // Column 1 is fixed at 48 for both types on this level.
                                enemies[i][1] = 48;
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = 48;
                            }
                        }
                        break;
                    }
                    case 33: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(14, 15));
                            if (enemies[i][0] == 14) {
                                enemies[i][1] = Math.abs(RandomUtil.between(50, 53));
                            } else if (enemies[i][0] == 15) {
                                enemies[i][1] = Math.abs(RandomUtil.between(50, 53));
                            }
                        }
                        break;
                    }
                    case 34: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(14, 15));
                            if (enemies[i][0] == 14) {
                                enemies[i][1] = Math.abs(RandomUtil.between(52, 55));
                            } else if (enemies[i][0] == 15) {
                                enemies[i][1] = Math.abs(RandomUtil.between(52, 55));
                            }
                        }
                        break;
                    }
                    case 36: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(16, 17));
                            if (enemies[i][0] == 16) {
                                enemies[i][1] = Math.abs(RandomUtil.between(57, 59));
                            } else if (enemies[i][0] == 17) {
                                enemies[i][1] = Math.abs(RandomUtil.between(57, 59));
                            }
                        }
                        break;
                    }
                    case 37: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(16, 17));
                            if (enemies[i][0] == 16) {
                                enemies[i][1] = Math.abs(RandomUtil.between(58, 60));
                            } else if (enemies[i][0] == 17) {
                                enemies[i][1] = Math.abs(RandomUtil.between(58, 60));
                            }
                        }
                        break;
                    }
                    case 40: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(18, 19));
                            if (enemies[i][0] == 18) {
                                enemies[i][1] = Math.abs(RandomUtil.between(61, 65));
                            } else if (enemies[i][0] == 19) {
                                enemies[i][1] = Math.abs(RandomUtil.between(61, 65));
                            }
                        }
                        break;
                    }
                    case 41: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(18, 19));
                            if (enemies[i][0] == 18) {
                                enemies[i][1] = Math.abs(RandomUtil.between(63, 68));
                            } else if (enemies[i][0] == 19) {
                                enemies[i][1] = Math.abs(RandomUtil.between(63, 68));
                            }
                        }
                        break;
                    }
                    case 43: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(70, 73));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(70, 73));
                            }
                        }
                        break;
                    }
                    case 44: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            }
                        }
                        break;
                    }
                    case 45: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            }
                        }
                        break;
                    }
                    case 46: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(76, 78));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(76, 78));
                            }
                        }
                        break;
                    }
                    case 47: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            }
                        }
                        break;
                    }
                    case 48: {
                        enemies = new int[rows = 3][2];
                        for (int i = 0; i < rows; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            }
                        }
                        break;
                    }
                }
                // Every random encounter sets layoutFlag to true.
                this.layoutFlag = true;
            }
            else {
                // fixed encounters for scripted fights
                switch (this.battleId) {
                    // Scripted encounters are fixed rows keyed by battleId, with no randomness.
                    // Layers 0 and 8 produce the same single row, {22, 6}.
                    case 0: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 22;
                            enemies[i][1] = 6;
                        }
                        break;
                    }
                    case 1: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 2;
                            enemies[i][1] = 30;
                        }
                        break;
                    }
                    case 4: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 35;
                            enemies[i][1] = 50;
                        }
                        break;
                    }
                    case 8: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 22;
                            enemies[i][1] = 6;
                        }
                        break;
                    }
                    case 13: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 23;
                            enemies[i][1] = 25;
                        }
                        break;
                    }
                    case 15: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 24;
                            enemies[i][1] = 26;
                        }
                        break;
                    }
                    case 18: {
                        // Two identical rows, unlike the other two-row cases, which use different
                        // column-0 values.
                        enemies = new int[2][2];
                        for (int i = 0; i < 2; ++i) {
                            enemies[i][0] = 7;
                            enemies[i][1] = 27;
                        }
                        break;
                    }
                    case 19: {
                        enemies = new int[2][2];
                        enemies[0][0] = 25;
                        enemies[0][1] = 30;
                        enemies[1][0] = 26;
                        enemies[1][1] = 30;
                        break;
                    }
                    case 26: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 27;
                            enemies[i][1] = 40;
                        }
                        break;
                    }
                    case 29: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 28;
                            enemies[i][1] = 48;
                        }
                        break;
                    }
                    case 32: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 29;
                            enemies[i][1] = 49;
                        }
                        break;
                    }
                    case 36: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 30;
                            enemies[i][1] = 56;
                        }
                        break;
                    }
                    case 38: {
                        enemies = new int[2][2];
                        enemies[0][0] = 31;
                        enemies[0][1] = 59;
                        enemies[1][0] = 32;
                        enemies[1][1] = 59;
                        break;
                    }
                    case 39: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 33;
                            enemies[i][1] = 60;
                        }
                        break;
                    }
                    case 41: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 34;
                            enemies[i][1] = 70;
                        }
                        break;
                    }
                    case 44: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 35;
                            enemies[i][1] = 70;
                        }
                        break;
                    }
                }
                // Only the scripted branch can clear layoutFlag, and only when chapterId is 4.
                if (this.chapterId == 4) {
                    this.layoutFlag = false;
                }
                else {
                    this.layoutFlag = true;
                }
            }
        	requestRepaint();
        	// autoScroll is the opposite of awaitingChoice: random encounters auto-scroll,
        	// scripted ones do not.
        	if (this.awaitingChoice)
        	{
        		this.autoScroll = false;
        	}
        	else
        	{
        		this.autoScroll = true;
        	}
            // ready is always true when passed to the BattleCanvas constructor.
            this.ready = true;
            this.battleCanvas = new BattleCanvas(this, friendlyIds, enemies, this.autoScroll, this.ready, this.layoutFlag);
            // The battle starts unblocked with the flash counter reset. Both are cleared after the
            // new BattleCanvas exists and before its assets load.
            this.battleFlash = false;
            this.flashCounter = 0;
            // 33 slots, filled here only at indexes 0, 1, 3, 23, 24, 25, 30 and 31. Slot k loads
            // "/spr/(k+1)", so frames[23] reads 24.sprite and 24.png.
            this.battleCanvas.frames = new Effect[33];
            this.battleCanvas.frames[0] = new Effect("/spr/1.sprite", "/spr/1.png");
            this.battleCanvas.frames[1] = new Effect("/spr/2.sprite", "/spr/2.png");
            this.battleCanvas.frames[3] = new Effect("/spr/4.sprite", "/spr/4.png");
    		requestRepaint();
            // Receives the party and enemy counts. enemies.length throws here if no case above
            // built the list.
            this.battleCanvas.setupBattle(player, friendlyIds.length, enemies.length);
    		requestRepaint();
            this.battleCanvas.loadImages();
    		requestRepaint();
            this.battleCanvas.loadSprites();
    		requestRepaint();
            // These slots are assigned only after loadSprites, unlike slots 0, 1 and 3, which are
            // set before setupBattle.
            this.battleCanvas.frames[23] = new Effect("/spr/24.sprite", "/spr/24.png");
            this.battleCanvas.frames[24] = new Effect("/spr/25.sprite", "/spr/25.png");
            this.battleCanvas.frames[25] = new Effect("/spr/26.sprite", "/spr/26.png");
            this.battleCanvas.frames[30] = new Effect("/spr/31.sprite", "/spr/31.png");
            this.battleCanvas.frames[31] = new Effect("/spr/32.sprite", "/spr/32.png");
            // refreshTurnOrder and refreshFlags run only after every frame above is assigned.
            this.battleCanvas.refreshTurnOrder();
            this.battleCanvas.refreshFlags();
    		requestRepaint();
    		// Reached only if every step above completed without an exception.
    		switchState(46);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public static String[] getSpriteFiles(int index) {
		// Indices outside 0..35 leave both entries as initialised; [0] is the .sprite path and [1]
		// the matching .png.
		String[] files = {"", ""};
		switch (index) {
			case 0:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 1:
				files[0] = "/npc/qidao.sprite";
				files[1] = "/npc/qidao.png";
				break;
			case 2:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 3:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 4:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 5:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 6:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 7:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 8:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 9:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 10:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 11:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 12:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 13:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 14:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 15:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 16:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 17:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 18:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 19:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 20:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 21:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 22:
				files[0] = "/npc/qidao.sprite";
				files[1] = "/npc/qidao.png";
				break;
			case 23:
				files[0] = "/battle/act/3.sprite";
				files[1] = "/battle/act/3.png";
				break;
			case 24:
				files[0] = "/spr/25.sprite";
				files[1] = "/spr/25.png";
				break;
			case 25:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 26:
				files[0] = "/battle/act/3.sprite";
				files[1] = "/battle/act/3.png";
				break;
			case 27:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 28:
				files[0] = "/npc/qidao.sprite";
				files[1] = "/npc/qidao.png";
				break;
			case 29:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 30:
				files[0] = "/battle/act/3.sprite";
				files[1] = "/battle/act/3.png";
				break;
			case 31:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 32:
				files[0] = "/battle/act/2.sprite";
				files[1] = "/battle/act/2.png";
				break;
			case 33:
				files[0] = "/battle/act/4.sprite";
				files[1] = "/battle/act/4.png";
				break;
			case 34:
				files[0] = "/battle/act/1.sprite";
				files[1] = "/battle/act/1.png";
				break;
			case 35:
				files[0] = "/battle/act/3.sprite";
				files[1] = "/battle/act/3.png";
				break;


		}


		return files;
	}

	/** Every unit reset and the whole team, the fallen too, healed: the inn and the revive. */
	private void restoreTeam() {
		for (int i = 0; i < player.units.length; i++) {
			player.resetUnit(player.units[i]);
		}
		for (int i = 0; i < player.partyIds.length; i++) {
			player.setHp(player.partyIds[i], player.getMaxHp(player.partyIds[i]));
			player.setMp(player.partyIds[i], player.getMaxMp(player.partyIds[i]));
		}
	}

	private void onDialogClosed() {
		// Read before battleCanvas is released and dropped, because the flag lives on the battleCanvas
		// object.
		boolean finished = this.battleCanvas.finished;
		// A battle lost outside the story first offers item 11, the revive, over the battle: state
		// 46 draws it and runs its keys. Its 确定 comes back here in sub-state 19; its failure and
		// 取消 go to the title.
		if (finished && !awaitingChoice && subState != 19) {
			levelIndex = 11;
			selectedIndex = 46;
			setScene(19);
			return;
		}
		this.battleCanvas.releaseImages();
		this.battleCanvas.releaseSprites();
		this.battleCanvas = null;
		// The results page asks for state 47 while it still holds busy; keys come back here.
		busy = false;
		if (finished) {
			if (!awaitingChoice) {
				// Revived: the whole team comes back on the map with full HP and MP.
				restoreTeam();
				switchState(7);
				return;
			}
			awaitingChoice = false;
			// battleId 0 updates entry 1 and battleId 1 updates entry 2. A finished battle stores 2 and
			// resets every entity to state 1; an unfinished one stores 1.
			if (battleId == 0) {
				counts[1][0] = 2;
				for (int i = 0; i < player.units.length; i++) {
					player.setEntityState(player.units[i], 1);

				}
				rebuildTasks();
				loadScript(tasks[1].script);
			} else if (battleId == 1) {
				counts[2][0] = 2;
				for (int i = 0; i < player.units.length; i++) {
					player.setEntityState(player.units[i], 1);

				}
				rebuildTasks();
				loadScript(tasks[2].script);
			} else {
				switchState(2);
				return;
			}
		} else if (awaitingChoice) {
			awaitingChoice = false;
			if (battleId == 0) {
				counts[1][0] = 1;
				rebuildTasks();
				loadScript(tasks[1].script);
			} else if (battleId == 1) {
				counts[2][0] = 1;
				rebuildTasks();
				loadScript(tasks[2].script);
			} else {
				// For these chapters the cartoon with the same id is queued before state 7;
				// chapter 38 and unlisted ones switch state without loading.
				switch (chapterId) {

					case 4:
						setSpawn(3, 8, 9, Sprite.DOWN);
						loadCartoon(chapterId);
						break;
					case 6:
						loadCartoon(chapterId);
						break;
					case 8:
						loadCartoon(chapterId);
						break;
					case 13:
						loadCartoon(chapterId);
						break;
					case 15:
						loadCartoon(chapterId);
						break;
					case 18:
						loadCartoon(chapterId);
						break;
					case 19:
						loadCartoon(chapterId);
						break;
					case 26:
						loadCartoon(chapterId);
						break;
					case 29:
						loadCartoon(chapterId);
						break;
					case 32:
						setSpawn(26, 83, 95, Sprite.DOWN);
						loadCartoon(chapterId);
						break;
					case 36:
						loadCartoon(chapterId);
						break;
					case 38:
						break;

					case 39:
						loadCartoon(chapterId);
						break;
					case 41:
						loadCartoon(chapterId);
						break;
					case 44:
						loadCartoon(chapterId);
						break;
				}
				switchState(7);
				return;
			}
		}
		switchState(7);
	}

	public final void drawNameBox(Graphics g, Image img, String name, int x, int y, int maxWidth, boolean left) {
		if (left) {
			if (img != null) {
				g.drawImage(img, x + 2, y, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(x + 20 + 2, y + 2, 60, 30);
			// Names wider than the 60-pixel box scroll one pixel per call and wrap to 0. E.g. 10
			// chars at charWidth 12 = 120 px, so the offset runs 0..60. The right-aligned branch
			// never scrolls.
			if (name.length() * charWidth > 60) {
				nameScroll++;
				if (nameScroll > name.length() * charWidth - 60) {
					nameScroll = 0;
				}
				g.drawString(name, x + 20 + 2 - nameScroll, y + 2, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(name, x + 20 + 2, y + 2, Graphics.LEFT | Graphics.TOP);
			}
			RandomUtil.resetClip(g);
		} else {
			if (img != null) {
				g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(x + 20, y + 2, 60, 30);
			g.drawString(name, x + 20, y + 2, Graphics.LEFT | Graphics.TOP);
			RandomUtil.resetClip(g);
		}
	}

	public final void drawDualNameBox(Graphics g, Image img, String left, String right, int x, int y, int maxWidth, boolean useImage) {
		if (useImage) {
			g.setClip(x + 20 + 2 - 10, y + 2, maxWidth, 30);
			if (left.length() * charWidth > maxWidth) {
				nameScroll++;
				if (nameScroll > left.length() * charWidth - maxWidth) {
					nameScroll = 0;
				}
				g.drawString(left, x + 20 + 2 - nameScroll - 10, y + 2, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(left, x + 20 + 2 - 10, y + 2, Graphics.LEFT | Graphics.TOP);
			}
			RandomUtil.resetClip(g);
			g.drawString(right, x + 20 + 2 + 5 + 100 + 5, y + 2, Graphics.RIGHT | Graphics.TOP);
		} else {
			g.setClip(x + 20 - 10, y + 2, maxWidth, 30);
			g.drawString(left, x + 20 - 10, y + 2, Graphics.LEFT | Graphics.TOP);
			RandomUtil.resetClip(g);
			g.drawString(right, x + 20 + 2 + 5 + 100 + 5, y + 2, Graphics.RIGHT | Graphics.TOP);
		}
	}

	public final void drawScrollingText(Graphics g, int mode, String text, int x, int y, int width, int topY) {
		int clipWidth = 21 + 9;

		g.setClip(x - 5, y - 5, width, clipWidth);
		if (text.length() * charWidth > width) {
			// Advances two pixels per call. Wrapping to -20 draws the start at x 40 before it
			// scrolls off again.
			labelScroll += 2;
			if (labelScroll > text.length() * charWidth - width) {
				labelScroll = -20;
			}
			g.setColor(0);
			g.drawString(text, 20 - labelScroll, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(0);
			// Short text is centered on x 120, not on the x argument.
			g.drawString(text, 120, y, Graphics.HCENTER | Graphics.TOP);
		}
		if (restartScroll) {

			labelScroll = -20;
			restartScroll = false;
		}
		RandomUtil.resetClip(g);
	}

	/**
	 * Counts type-65 sprites at indices 0..col and marks the one at that position in flags[row].
	 * E.g. type-65 sprites at 0 and 3 with col 3 give a count of 2, setting flags[row][1]. At
	 * least one such sprite must lie in 0..col.
	 */
	private void markTriggered(int row, int col) {
		int triggerCount = 0;
		for (int i = 0; i < col + 1; i++) {
			if (sprites[i] != null && sprites[i].type == 65) {
				triggerCount++;
			}
		}
		if (flags[row] != null) {
			flags[row][triggerCount - 1] = true;
		}
	}

	private void endSpotlight() {
		spotlight = false;
		// While a script runs, finishing this step moves to the next script row.
		if (animating2) {
			actionCount++;
			blinkTick = 0;
		}
	}

	private void endEffect() {
		effectActive = false;
		if (animating2) {
			actionCount++;
			animCount = 0;
		}
	}

	private void activateSprites(int type, int animIndex, boolean loop) {
		if (!actorsAnimated) {
			actorsAnimated = true;
		}
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == type && !sprites[i].done) {
				sprites[i].done = true;
				animatedType = type;
				sprites[i].looping = loop;
				sprites[i].setAction(animIndex);
				// While a script runs, each non-looping sprite that starts moves actionCount one
				// row on. The done flag lets each sprite fire only once.
				if (!loop && animating2) {
					actionCount++;
				}
			}
		}
	}

	private void clearStepState() {
		animating2 = false;
		actionCount = 0;
	}

	private void loadCartoon(int id) {
		screenHidden = true;
		resetPendingMove();
		resetActorStates();
		clearStepState();
		try {
			StringBuffer buf = new StringBuffer();
			byte[] oneByte = new byte[1];
			boolean inHeader = false;
			boolean inRow = false;
			boolean inRows = false;
			// Cartoon files live at /cartoon/cartoon<id>.cartoon; the whole stream length is taken
			// from available() and read one byte at a time.
			InputStream in = this.getClass().getResourceAsStream("/cartoon/cartoon" + id + ".cartoon");
			int length = in.available();
			int col = 0;
			int row = 0;
			int rowCount = 0;
			for (int k = 0; k < length; k++) {
				in.read(oneByte);
				// every byte of a cartoon file is stored shifted up by 10
				oneByte[0] -= 10;
				// The header "<n>" gives the row count. At '>' that count sizes script; if it does
				// not parse, rowCount stays 0 and script gets no rows.
				if (new String(oneByte).equals(">")) {
					inHeader = false;
					inRows = true;
					try {
						rowCount = Integer.parseInt(buf.toString());
					} catch (Exception localException) {
					}
					script = new int[rowCount][4];
					buf = new StringBuffer();
					// Each marker byte is replaced with a fresh buffer so the checks below this
					// one in the same pass do not see it as data.
					oneByte = new byte[1];
				}
				if (inHeader) {
					buf.append(new String(oneByte));
					oneByte = new byte[1];
				}
				if (new String(oneByte).equals("<")) {
					inHeader = true;
					buf = new StringBuffer();
					oneByte = new byte[1];
				}
				if (inRows) {
					// '|' closes a row: the buffered text becomes the row's last value. Reading
					// stops once row rowCount-1 is filled, so bytes after it are ignored.
					if (new String(oneByte).equals("|")) {
						inRow = false;
						script[row][col] = Integer.parseInt(buf.toString());
						buf = new StringBuffer();
						col = 0;
						if (row >= rowCount - 1) {
							break;
						}
						row++;
					}
					if (inRow) {
						// Inside a row, values are comma-separated, e.g. "~5,0,2|0" fills columns
						// 0..2 and '|' stores the last. A row has room for four values only.
						if (new String(oneByte).equals(",")) {
							script[row][(col++)] = Integer.parseInt(buf.toString());
							buf = new StringBuffer();
						} else {
							buf.append(new String(oneByte));
						}
					}
					// '~' opens a row; the check comes after the inRow branch, so '~' itself is
					// never appended.
					if (new String(oneByte).equals("~")) {
						inRow = true;
						col = 0;
						buf = new StringBuffer();
					}
					oneByte = new byte[1];
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		// These flags are set even if reading failed, so a script of fewer rows than the header
		// announced still starts from row 0.
		animating2 = true;
		taskScript = false;
		actionCount = 0;
	}

	private void loadScript(int[][] data) {
		screenHidden = false;
		resetPendingMove();
		bonusOn = false;
		taskScript = true;
		clearStepState();

		// Copies exactly four columns per row; every row of data must have at least four.
		script = new int[data.length][4];
		for (int i = 0; i < script.length; i++) {
			for (int j = 0; j < script[i].length; j++) {
				script[i][j] = data[i][j];
			}
		}
		animating2 = true;
		actionCount = 0;
	}

	private void advanceStage(int action) {
		scriptStarted = false;
		resetAnimation();
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == 88) {
				sprites[i].active = false;
			}
		}
		if (action == 0) {
			animating2 = false;
			busy = false;
			actionCount = 0;
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null) {
					sprites[i].active = sprites[i].defaultVisible;
				}
			}
			busy2 = false;
		} else if (action == 1) {
			syncPlayerPosition();
			spotlight = false;
			bonusOn = false;
			animating2 = false;
			busy = false;
			actionCount = 0;
			// taskScript is true only for scripts from loadScript, so only cartoons move chapterId
			// forward.
			if (!taskScript) {
				chapterId++;
			}
			switchState(7);
		} else if (action == 2) {
			spotlight = false;
			animating2 = false;
			busy = false;
			actionCount = 0;
			switch (chapterId) {

				case 3:
					player.setMode(1);
					player.setVisible(0, true);
					player.setPosition(0, 50, 0);
					player.setVisible(1, true);
					player.setPosition(1, 50, 0);
					break;
			}
			syncPlayerPosition();
			awaitingChoice = true;
			if (!taskScript) {
				chapterId++;
				// battleId takes the new chapterId. onDialogClosed treats any battleId other than 0 or 1
				// as the chapter branch.
				battleId = chapterId;
			}
			battleFlash = true;
		} else if (action == 3) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null && sprites[i].type == 88) {
					sprites[i].active = false;
				}
			}

			bonusOn = false;
			animating2 = false;
			busy = false;
			actionCount = 0;
			if (!taskScript) {
				switch (chapterId) {

					case 1:
						chapterId++;
						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(1, 8, 6);
						return;
					case 2:
						chapterId++;
						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(2, 8, 6);
						return;
					case 4:
						chapterId++;

						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(4, 8, 6);
						return;
					case 5:
						chapterId++;
						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(3, 8, 6);
						return;
					case 10:
						chapterId++;
						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(14, 8, 6);
						return;
					case 44:
						chapterId++;

						spotlight = false;
						entryDir = 1;
						loadCartoon(chapterId);
						enterScene(4, 8, 6);
						return;
					case 49:
						chapterId++;

						spotlight = false;
						entryDir = 1;
						enterScene(1, 8, 6);
						loadCartoon(chapterId);
						return;
					case 50:
						chapterId++;

						spotlight = false;
						entryDir = 1;
						enterScene(2, 8, 6);
						loadCartoon(chapterId);
						return;
					case 51:

						chapterId++;

						spotlight = false;
						entryDir = 1;
						enterScene(2, 8, 6);
						loadCartoon(chapterId);
						return;
					case 52:
						chapterId++;

						spotlight = false;
						introPage = 2;
						switchState(43);
						return;
				}
			}

		} else if (action == 4) {
			// Column 2 of the current row indexes counts and tasks; column 3 picks the mode: 0
			// adds one, 2 sets the count to tasks[...].count. This runs before actionCount is
			// reset to 0 below.
			if (script[actionCount][3] == 0) {
				counts[script[actionCount][2]][0]++;
				setTaskState(script[actionCount][2], counts[script[actionCount][2]][0]);
			} else if (script[actionCount][3] == 2) {
				counts[script[actionCount][2]][0] = tasks[script[actionCount][2]].count;
				setTaskState(script[actionCount][2], counts[script[actionCount][2]][0]);
			}
			rebuildTasks();
			// Only mode 0 on entry 1 or mode 1 on entry 2 opens the choice dialog; battleId 0 or 1
			// tells onDialogClosed which entry to update.
			if (script[actionCount][3] == 0 && script[actionCount][2] == 1) {
				awaitingChoice = true;
				battleFlash = true;
				battleId = 0;
			}
			if (script[actionCount][3] == 1 && script[actionCount][2] == 2) {
				awaitingChoice = true;
				battleFlash = true;
				battleId = 1;
			}

			spotlight = false;
			bonusOn = false;
			animating2 = false;
			busy = false;
			actionCount = 0;
			syncPlayerPosition();
		} else if (action == 5) {
			syncPlayerPosition();
			spotlight = false;
			bonusOn = false;
			animating2 = false;
			busy = false;
			actionCount = 0;
		}
		// Cleared on every exit through here, so the next stage counts as a cartoon unless
		// loadScript runs again.
		taskScript = false;
	}

	private void endPan() {
		panning = false;
		panCol = 0;
		panRow = 0;
		player2.stepX = 4;
		player2.stepY = 4;
	}

    private void lockOnSprite(int id) {
        if (!panning) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].type == id) {
                    // Pixel position is turned into a tile index. For example, x = 48 with
                    // tileSize 16 gives 3. If no sprite has this id, the previous values stay.
                    panCol = sprites[i].x / tileSize;
                    panRow = sprites[i].y / tileSize;
                    break;
                }
            }
            // panning makes this run once. Later calls return without doing anything until panning is
            // cleared.
            panning = true;
            player2.stepX = 16;
            player2.stepY = 16;
            busy = true;
            return;
        }
    }

    public final void setScene(int scene) {
        blinkTick = 0;
        switch (scene) {
            case 11:
                if (heroScreen != null) {
                    heroScreen = null;
                }
                busy = false;
                break;
            case 12:
                heroScreen = new HeroScreen(this);
                break;
            case 13:
                clearKeys();
                pausePage = 0;
                selected = 0;
                break;
            case 14:
                messageLines = null;
                if (bgmName != null) {
                    // The pending text is wrapped at 144 px and then cleared, so each message is
                    // shown once.
                    messageLines = RandomUtil.wrapText(bgmName, 144);
                }
                bgmName = null;
                busy = false;
                break;
            case 15:
                listIndex = 0;
                itemList = null;
                itemList = new ItemList(chestId);
                break;
            case 16:
                scrollY = 0;
                scrollLines = null;
                // The script path is built from storyIndex. For example, 2 loads
                // "/say/story2.say". scrollY is reset so the new text starts below the visible
                // area.
                scrollLines = RandomUtil.wrapText(RandomUtil.readText(new StringBuffer().append("/say/story").append(storyIndex).append(".say").toString(), 0), 220);
                busy = false;
                break;
            case 17:
                busy = false;
                break;
            case 18:
                messageLines = null;
                if (bgmName != null) {
                    messageLines = RandomUtil.wrapText(bgmName, 144);
                }
                bgmName = null;
                break;
            case 19:
                busy = false;
                bgmName = null;
                // At index 11, before specialUnlocked is set, a fixed prompt replaces the count
                // text.
                if (levelIndex == 11) {
                    if (!specialUnlocked) {
                        bgmName = "\u5173\u5361\u6fc0\u6d3b\u524d\uff0c\u590d\u6d3b\u529f\u80fd\u514d\u8d39\u4f53\u9a8c\uff0c\u786e\u5b9a\u590d\u6d3b\uff1f\uff1f\uff1f";
                    } else {
                        bgmName = new StringBuffer().append(purchaseMessages[levelIndex]).append(cooldowns[levelIndex]).append("\u6761\u3002").toString();
                    }
                } else {
                    bgmName = new StringBuffer().append(purchaseMessages[levelIndex]).append(cooldowns[levelIndex]).append("\u6761\u3002").toString();
                }
                dialogLines = null;
                dialogLines = RandomUtil.wrapText(bgmName, 210);
                // levelGoals holds 1 everywhere, so any stored count of at least one skips the
                // confirm prompt and shows success at once. levelIndex must stay within 0 to 11 to
                // fit both 12-slot arrays.
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                    break;
                }
                dialogType = 0;
                break;
            case 30:
                subScreenState = 0;
                subScreen = new ShopScreen(this, null, backgroundImage, player2.slot);
                break;
            default:
                break;
        }
        // subState is assigned only after the switch, so every case above runs while the old scene
        // is still current.
        subState = scene;
    }

    private void moveSprite(int id, int x, int y) {
        // Unlike lockOnSprite, this does not stop at the first match. Every sprite sharing the id
        // is moved.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].type == id) {
                sprites[i].x = x;
                sprites[i].y = y;
            }
        }
        // The step counter advances whether or not any sprite matched.
        if (animating2) {
            actionCount++;
        }
    }

    private void openChoice(int choiceType) {
        this.choiceType = choiceType;
        choiceCursor = 0;
        choiceLabels = null;
        choicePrompt = null;
        switch (choiceType) {
            case 0:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u6211\u7b54\u5e94\u4f60";
                choiceLabels[1] = "\u8fd8\u662f\u7b97\u4e86";
                break;
            case 1:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u5927\u7237\u9976\u547d";
                choiceLabels[1] = "\u7eb3\u547d\u6765";
                break;
            case 2:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u522b\u5440";
                choiceLabels[1] = "\u8c01\u6015\u8c01";
                break;
            case 3:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u6211\u8981\u4f4f\u5e97";
                choiceLabels[1] = "\u6ca1\u4e8b\uff0c\u6211\u5c31\u770b\u770b";
                break;
            default:
                break;
        }
        // Scene 17 clears busy. An unknown choiceType leaves choiceLabels null.
        setScene(17);
    }

    private void resetAnimation() {
        animCount = 0;
        effectActive = false;
    }

    private void drawSubtitles(Graphics graphics) {
        // Scene 16 must have loaded the subtitles before this is drawn.
        if (scrollLines == null) {
            throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
        }
        RandomUtil.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 20, 240, 270);
        graphics.setColor(16777215);
        for (int i = 0; i < scrollLines.length; i++) {
            // Line i starts at y = 295 + 22 * i and moves up as scrollY grows. The clip from y 20
            // to 290 hides lines outside the text band.
            graphics.drawString(scrollLines[i], 120, 295 + i * 22 - scrollY, Graphics.TOP | Graphics.HCENTER);
        }
        RandomUtil.resetClip(graphics);
        graphics.setColor(16711680);
        // Visible for 4 ticks, hidden for 4. blinkTick is reset on every scene change.
        if (blinkTick / 4 % 2 == 0) {
            graphics.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void advanceStory() {
        switch (storyIndex) {
            case 0:
                resetAnimation();
                actionCount++;
                // subState is set directly instead of through setScene, so blinkTick and heroScreen
                // are left as they are. Values above 3 do nothing.
                subState = 11;
                return;
            case 1:
                resetAnimation();
                actionCount++;
                subState = 11;
                return;
            case 2:
                resetAnimation();
                actionCount++;
                subState = 11;
                return;
            case 3:
                switchState(2);
                break;
            default:
                break;
        }
    }

    public final void drawMenuBox(Graphics graphics, Image image, Image[] images, int count, int selection, String title, String[] options) {
        // Width comes from the last option, which must be the longest. For example, 4 characters
        // with charWidth 12 give (4 + 2) * 12 = 72 px.
        int boxWidth = (options[options.length - 1].length() + 2) * charWidth;
        // With count 2 and no title: listHeight = 80, box height 90, top = 160 - 40 + 5 = 125. The
        // box is centred on (120, 160) of the 240x320 screen.
        int listHeight = count * 25 + 30;
        int top = 160 - listHeight / 2 + 5;
        int titleHeight = 10;
        if (title != null) {
            titleHeight = 25;
        }
        int boxHeight = listHeight + titleHeight;
        graphics.setColor(16104556);
        graphics.fillRect(120 - boxWidth / 2, 160 - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(120 - boxWidth / 2, 160 - boxHeight / 2, boxWidth, boxHeight);
        // selection must be a valid index into options. The selected option is drawn outlined and
        // skipped in the plain loop below.
        RandomUtil.drawOutlinedText(graphics, options[selection], 120, top + 25 * selection + titleHeight, 15626775, 16769628, Graphics.TOP | Graphics.HCENTER);
        if (title != null) {
            graphics.setColor(0);
            graphics.drawString(title, 120, top, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < count; i++) {
            if (selection != i) {
                graphics.setColor(0);
                graphics.drawString(options[i], 120, top + 25 * i + titleHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void drawMessageBox(Graphics graphics, Image image, Image[] images, String text) {
        // The box is a fixed 40 px high at y 140, and its width follows the text length.
        int boxWidth = (text.length() + 2) * charWidth;
        graphics.setColor(16104556);
        graphics.fillRect(120 - boxWidth / 2, 140, boxWidth, 40);
        graphics.setColor(0);
        graphics.drawRect(120 - boxWidth / 2, 140, boxWidth, 40);
        RandomUtil.drawOutlinedText(graphics, text, 120, 150, 738435, 2749401, Graphics.TOP | Graphics.HCENTER);
    }

    private int findTaskAt(int npc) {
        if (tasks == null) {
            return -1;
        }
        for (int i = 0; i < tasks.length; i++) {
            if (!tasks[i].done) {
                // A kind-5 task that is not found yet matches on its target map and NPC. Every
                // other unfinished task matches on its giver. Either way, the step must still be
                // inside its TaskTable.steps chain.
                if (!tasks[i].found && tasks[i].kind == 5) {
                    if (tasks[i].target == currentLevel && tasks[i].targetNpc == npc && tasks[i].step < TaskTable.steps[tasks[i].taskId].length) {
                        return i;
                    }
                } else if (tasks[i].giverMap == currentLevel && tasks[i].giverNpc == npc && tasks[i].step < TaskTable.steps[tasks[i].taskId].length) {
                    return i;
                }
            }
        }
        // -1 means no task here, also when tasks has not been built yet.
        return -1;
    }

    private void rebuildTasks() {
        // Progress from the previous tasks array is copied back into counts[i][2] before the
        // array is rebuilt. Without this, every task would restart from its old stored amount. The
        // old array is indexed by the same positions as counts.
        for (int i = 0; i < counts.length; i++) {
            if (tasks != null && tasks[i] != null) {
                counts[i][2] = tasks[i].amount;
            }
        }
        tasks = new Role[counts.length];
        for (int i = 0; i < counts.length; i++) {
            tasks[i] = new Role(i, counts[i][0], counts[i][2]);
            // Called only for its side effect of refreshing amount from the bag for item and
            // equipment tasks. The returned text is dropped.
            getTaskStatus(i);
            // A taken task (state above 0) is listed in takenTasks. The save holds counts but
            // not that list, so a loaded game lists its tasks again here.
            if (counts[i][0] > 0) {
                setTaskState(i, counts[i][0]);
            }
        }
    }

    // Stores value under key, appending a new row when the key is not present yet
    private void setTaskState(int key, int value) {
        if (takenTasks == null) {
            takenTasks = new int[1][2];
            takenTasks[0][0] = key;
            takenTasks[0][1] = value;
            return;
        }
        int found = 0;
        for (int i = 0; i < takenTasks.length; i++) {
            if (takenTasks[i][0] == key) {
                takenTasks[i][1] = value;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            int[][] copy = new int[takenTasks.length][2];
            for (int i = 0; i < copy.length; i++) {
                System.arraycopy(takenTasks[i], 0, copy[i], 0, 2);
            }
            // On a miss the table grows by one row, keeping the old rows in order and putting the
            // new pair last. For example, with keys {3, 7}, setTaskState(5, 2) gives three rows
            // with {5, 2} at index 2. An existing key is overwritten in place, so keys stay
            // unique.
            takenTasks = new int[copy.length + 1][2];
            for (int i = 0; i < copy.length; i++) {
                System.arraycopy(copy[i], 0, takenTasks[i], 0, 2);
            }
            takenTasks[copy.length][0] = key;
            takenTasks[copy.length][1] = value;
        }
    }

    public final String getTaskStatus(int index) {
        String status = null;
        if (!tasks[index].done) {
            switch (tasks[index].kind) {
                case 0:
                    status = new StringBuffer().append("\u5df2\u6709").append(player.gold).append("\u94b1").toString();
                    break;
                case 1:
                    status = new StringBuffer().append("\u5df2\u6740").append(tasks[index].amount).append("\u4e2a").toString();
                    break;
                case 2:
                    // For kinds 2 and 3 this method writes amount as well as returning text, so
                    // the count always reflects the current bag contents. Kinds with no case here
                    // return null.
                    if (player.bag.items != null) {
                        if (player.bag.indexOfItem(tasks[index].target) >= 0) {
                            tasks[index].amount = player.bag.items[player.bag.indexOfItem(tasks[index].target)].count;
                        } else {
                            tasks[index].amount = 0;
                        }
                    } else {
                        tasks[index].amount = 0;
                    }
                    status = new StringBuffer().append("\u5df2\u6709").append(tasks[index].amount).append("\u4e2a").toString();
                    break;
                case 3:
                    if (player.bag.equipItems != null) {
                        if (player.bag.indexOfEquipment(tasks[index].target, 0) >= 0) {
                            tasks[index].amount = player.bag.equipItems[player.bag.indexOfEquipment(tasks[index].target, 0)].count;
                        } else {
                            tasks[index].amount = 0;
                        }
                    } else {
                        tasks[index].amount = 0;
                    }
                    status = new StringBuffer().append("\u5df2\u6709").append(tasks[index].amount).append("\u4e2a").toString();
                    break;
                case 5:
                    status = "\u672a\u627e\u5230";
                    break;
                case 6:
                    status = "\u672a\u5b8c\u6210";
                    break;
                default:
                    break;
            }
        } else {
            status = "\u5df2\u5b8c\u6210";
        }
        return status;
    }

    private void drawResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16104556);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, 0, 0, 240, 320);
        // State 0 draws dialogLines, which exist only after scene 19 has run.
        if (dialogType == 0) {
            graphics.setColor(2820611);
            for (int i = 0; i < dialogLines.length; i++) {
                RandomUtil.drawText(graphics, dialogLines[i], 120, i * 22, 15303187, 0, 17);
            }
            graphics.setColor(0);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two softkey labels in
            // the lower corners.
            RandomUtil.drawText(graphics, "\u786e\u5b9a", 5, 305, 1525021, 7535032, 36);
            RandomUtil.drawText(graphics, "\u53d6\u6d88", 225, 305, 1525021, 7535032, 40);
        }
        if (dialogType == 1) {
            if (levelIndex == 0) {
                RandomUtil.drawText(graphics, "\u5df2\u6210\u529f\u5f00\u542f\u98de\u884c", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 1) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 2) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 3) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 4) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 5) {
                RandomUtil.drawText(graphics, "\u8d2d\u4e70\u91d1\u94b1\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 6) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5373\u65f6\u5b58\u6863\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 7) {
                RandomUtil.drawText(graphics, "\u6e38\u620f\u6fc0\u6d3b\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 8) {
                RandomUtil.drawText(graphics, "\u6210\u529f\u5f97\u5230\u6b8b\u5251\u6d88\u606f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 9) {
                RandomUtil.drawText(graphics, "\u6e38\u620f\u6fc0\u6d3b\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 10) {
                RandomUtil.drawText(graphics, "\u6210\u529f\u4f7f\u7528\u7834", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 11) {
                RandomUtil.drawText(graphics, "\u6210\u529f\u590d\u6d3b\u6240\u6709\u4eba", 120, 140, 15303187, 0, 17);
            }
            RandomUtil.drawText(graphics, "\u786e\u5b9a", 15, 310, 1525021, 7535032, 36);
        }
        if (dialogType == 2) {
            if (levelIndex == 0) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 1) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 2) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 3) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 4) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 5) {
                RandomUtil.drawText(graphics, "\u8d2d\u4e70\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 6) {
                RandomUtil.drawText(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 7) {
                RandomUtil.drawText(graphics, "\u6e38\u620f\u6fc0\u6d3b\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 8) {
                RandomUtil.drawText(graphics, "\u6ca1\u6709\u5f97\u5230\u6b8b\u5251\u6d88\u606f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 9) {
                RandomUtil.drawText(graphics, "\u6e38\u620f\u6fc0\u6d3b\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 10) {
                RandomUtil.drawText(graphics, "\u4f7f\u7528\u7834\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 11) {
                RandomUtil.drawText(graphics, "\u590d\u6d3b\u961f\u53cb\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            RandomUtil.drawText(graphics, "\u786e\u5b9a", 15, 310, 1525021, 7535032, 36);
        }
    }

    private void loadRecords() {
        try {
            RecordStore store;
            // Only record id 1 is used, the first id a new store hands out. When the store is
            // empty or the read throws, the fields keep their current values.
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(stream);
                // The record is read in the same order saveRecords writes it: one int per
                // cooldowns slot (12), then gameSpeed, difficulty and specialUnlocked. Changing
                // either side without the other shifts every later field.
                for (int i = 0; i < cooldowns.length; i++) {
                    cooldowns[i] = dataIn.readInt();
                }
                gameSpeed = dataIn.readInt();
                difficulty = dataIn.readInt();
                specialUnlocked = dataIn.readBoolean();
                dataIn.close();
                stream.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }

    private void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            for (int i = 0; i < cooldowns.length; i++) {
                dataOut.writeInt(cooldowns[i]);
            }
            dataOut.writeInt(gameSpeed);
            dataOut.writeInt(difficulty);
            dataOut.writeBoolean(specialUnlocked);
            byte[] bytes = stream.toByteArray();
            // Record 1 is overwritten once it exists. Otherwise addRecord creates it, so the store
            // only ever holds this single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            dataOut.close();
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static String[] newStringPair() {
        String[] stringPair;
        return stringPair = (new String[] { "", "" });
    }

    // Sends the request for the current level and applies its reward on success.
    private void updateStage() {
        if (levelIndex == 10 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    cooldowns[levelIndex] = 0;
                    stageCleared = true;
                    player.gold += 1000;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }

        if (levelIndex == 11 && !Dialog.succeeded) {
            if (!specialUnlocked) {
                dialogType = 1;
                // The free revive sends nothing; dialog2 is still null when no purchase ran before.
                if (dialog2 != null)
                    dialog2.finish();
            } else {
                dataName = newStringPair()[0];
                dataKey = newStringPair()[1];

                dialog2 = Dialog.getInstance();
                dialog2.setData(dataKey, dataName);
                dialog2.execute();

                if (!Dialog.succeeded)
                    dialogType = 2;

                if (Dialog.succeeded) {
                    cooldowns[levelIndex]++;
                    if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                        cooldowns[levelIndex] = 0;
                        player.gold += 2000;
                        dialogType = 1;
                    }

                    dialogLines = null;
                    dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                            + cooldowns[levelIndex] + "条。",
                            210);

                    saveRecords();
                    dialog2.finish();
                }
            }
        }
        if (levelIndex == 0 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 1 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 2 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    difficulty = 2;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 3 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    gameSpeed = 2;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 4 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    difficulty = 4;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 5 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    player.gold += 5000;
                    cooldowns[levelIndex] = 0;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 6 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
        if (levelIndex == 7 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    specialUnlocked = true;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }

        if (levelIndex == 9 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }

        if (levelIndex == 8 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRecords();
                dialog2.finish();
            }
        }
    }

    private void updateLevelState() {
        if (levelIndex == 10) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(11);
                if (dialogType == 1)
                    setScene(11);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }

        if (levelIndex == 0) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    clearKeys();

                    setScene(11);
                }
                if (dialogType == 1) {
                    if (!bonusOn) {
                        if (battle.action != player2.action) {
                            battle.setAction(player2.action);
                        }
                        bonusOn = true;
                    }
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }

        if (levelIndex == 1) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(11);
                if (dialogType == 1)
                    setScene(11);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }
        if (levelIndex == 2) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 3) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 4) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 5) {
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(delay);
                if (dialogType == 1)
                    setScene(delay);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(delay);
            }
        }
        if (levelIndex == 6) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                setScene(13);
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }

        if (levelIndex == 7 || levelIndex == 9) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }

                if (dialogType == 1) {
                    actionCount++;
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }
            }
        }

        if (levelIndex == 8) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }

                if (dialogType == 1) {
                    actionCount++;
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }
            }
        }

        if (levelIndex == 11) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    switchState(2);
                // Revived: onDialogClosed closes the lost battle.
                if (dialogType == 1)
                    selectedIndex = 47;
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    switchState(2);
            }
        }
    }

}
