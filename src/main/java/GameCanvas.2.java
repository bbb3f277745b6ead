import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private boolean paused;
  private int gameState;
  public int currentLevel;
  private int stateTimer;
  private String[] menuItems;
  private int selected;
  /**
   * Static, so this value is shared by every canvas instance. It starts at -1, like pendingChoice,
   * firstChoice and secondChoice.
   */
  static int selectedIndex = -1;
  private iApp app;
  private Thread gameThread;
  static boolean debugMode = false;
  private Sprite hero;
  /**
   * Both arrays have a fixed size of 100 slots.
   */
  private Sprite[] sprites = new Sprite[100];
  private Animation[] animations = new Animation[100];
  public static Font font;
  public static int charWidth = 0;
  /**
   * Static and null until assigned, so it is shared across instances.
   */
  private static Image[] images = null;
  private Sprite battleSprite;
  private boolean followPath;
  private int pendingChoice = -1;
  private int animStep;
  private String[] labels;
  private String[] subLabels;
  private int animTimer;
  private int scrollY;
  private int displayMode;
  /**
   * Six pause-menu entries, so an index into this array must stay within 0..5.
   */
  private String[] pauseMenuItems = { "返回游戏", "保存进度", "读取进度", "游戏帮助", "音乐开关", "退出游戏" };
  private boolean messagePending;
  private boolean busy;
  private boolean helpShown;
  private boolean autoMoving;
  private int triggerId;
  private int countdown;
  private int round;
  private boolean battleOver;
  private int colCount;
  private boolean bonusOn;
  private Effect battleEffect;
  private String mapName;
  private Vector sceneNames;
  private Vector sceneData;
  private int itemsPerPage = 11;
  private boolean savePending;
  private int pendingAction;
  private boolean redraw;
  private int lastScroll;
  private int lastSelectedIndex;
  private boolean confirm;

  private Image bgImage2;
  private Image bgImage3;
  private Image bgImage5;
  private Image background;
  private Image bgImage7;
  private Image bgImage8;
  private Image bgImage6;
  private Image bgImage;
  private Image bgImage10;
  private Image bgImage11;
  private Image bgImage9;
  private int textY = -1;
  private int downTimer;
  private int currentNode;
  private int agility;
  private int rangeLimit = 2;
  private int damageTaken;
  private int scrollX;
  private int rowCount;
  private Image cursorImage;
  private int cursorIndex;
  private boolean animating;
  private Image backgroundLayer;
  private Image backgroundTile;
  private int animTicks;
  private int animSubTicks;
  private int hitHeight;
  private int animFrame;
  private int colIndex;
  private int tileSize = 16;
  private boolean keyHeld;
  private int maxSkip = 100;
  private boolean musicPlaying;
  private boolean hasSave;
  private boolean upPressed;
  private int[] charIndices;
  private boolean autoScroll;
  private boolean ready = true;
  private boolean layoutFlag = true;
  private boolean musicOn;
  int skipFrames;
  private int flashCounter;
  private int[][] blockers;
  private boolean awaitingChoice;
  private int layer;
  private ShopScreen aboutPanel;
  private HeroScreen heroScreen;
  public Image itemIcon;
  public Image buttonImage;
  private Image iconFrame;
  public Image lanternImage;
  private Image arrowImage;
  private Image arrowLeftImage;
  public Image moneyImage;
  public Image closeButtonImage;
  public Image backgroundImage;
  public String[] skillNames = { "生命", "法术", "经验", "攻击", "防御", "暴击", "闪避", "胆魄" };
  public String[] itemNames = { "装备", "药品", "道具", "配方", "材料" };
  /**
   * This holds the same entries as itemNames but is a separate array, so changing one leaves the
   * other unchanged.
   */
  public String[] equipNames = { "装备", "药品", "道具", "配方", "材料" };
  private int shopState;
  private int nameScroll;
  boolean inShop;
  private ItemList itemList;
  private int mapX;
  private int listIndex;
  private boolean[][] flags;
  private int[][] script;
  private int tickCount;
  private boolean eventActive;
  private boolean actionPending;
  private boolean chapterTitleShown;
  private int firstChoice = -1;
  private int secondChoice = -1;
  private boolean sceneLocked;
  private int timerLimit;
  private boolean waitingInput;
  private int eventIndex;
  private boolean skipRequested;
  private boolean textFinished;
  private boolean shakeActive;
  private boolean fadeActive;
  private int autoTimer;
  private boolean effectRunning;
  private int actionCount;
  private int lastCmdIndex;
  private final String[] characterNames = { "莫小雷", "李天启", "黄月英", "张璐", "青年", "曹操", "曹仁", "大蛇", "关羽", "红衣少女", "虎豹骑", "刘备", "魔化张角", "庞统", "强盗甲", "强盗乙", "山越步卒", "山越大王", "山越武将", "神秘人甲", "神秘人乙", "神秘少女", "手机", "司马懿", "细作", "夏侯杰", "小乔", "徐晃", "张宝", "张飞", "张合", "张角", "张梁", "赵云", "周瑜", "诸葛亮", "？？？", "曹兵1", "曹兵2", "曹兵3", "虎豹骑1", "虎豹骑2", "虎豹骑3", "百姓甲", "百姓乙", "黄巾兵1", "黄巾兵2", "黄巾兵3", "周瑜幻象", "武器商人", "装备商人", "道具商人", "客栈老板", "老人", "年轻人" };
  private String[] enemyNames = null;
  private String bgmName = null;
  private int animCount;
  private boolean effectActive;
  public int chapterId = 0;
  private int[] effectParams = { 0, 0, 0 };
  private Effect effectSprite;
  private int effectCounter;
  private int effectActionCount;
  private int actionType;
  private int actionCursor;
  private String[] choiceLabels;
  private String choicePrompt;
  Role[] roles;
  private int[][] counts = { { 0, 5, 0 }, { 0, 6, 0 }, { 0, 4, 0 } };
  public int[][] encounterTable;
  private boolean dialogPaused;
  private String[] dialogLines;
  private int dialogType;
  public int difficulty = 1;
  private int gameSpeed = 1;
  private Dialog dialog;
  private String dataKey = "10086";
  private String dataName = "10086";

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
    bgImage2 = ImageLoader.loadImage("/Mobile/soundY.png");
    bgImage3 = ImageLoader.loadImage("/Mobile/logo2.png");
    bgImage5 = ImageLoader.loadImage("/Mobile/logoMenu.png");
    background = ImageLoader.loadImage("/Mobile/bg.png");
    bgImage7 = ImageLoader.loadImage("/Mobile/logo0.png");
    bgImage8 = ImageLoader.loadImage("/Mobile/logo1.png");
    bgImage10 = ImageLoader.loadImage("/Mobile/logo51.png");
    bgImage11 = ImageLoader.loadImage("/Mobile/logo52.png");
    bgImage9 = ImageLoader.loadImage("/Mobile/logo50.png");
    bgImage6 = ImageLoader.loadImage("/Mobile/splogo.png");
    bgImage = ImageLoader.loadImage("/Mobile/cplogo.png");
    this.app = app;
    // Face 0, style 0 and size 8 are the MIDP system, plain and small constants. font and
    // charWidth are static, so constructing another canvas overwrites them for every reader.
    font = Font.getFont(0, 0, 8);
    // Measured on a full-width CJK glyph, so this is the width of one Chinese character in this
    // font.
    charWidth = font.charWidth('笑');
    this.displayMode = 1;

    // The thread is started only after every field above is set, so run() sees the loaded images,
    // the font and the initial state; Thread.start makes these earlier writes visible to the new
    // thread.
    switchState(0);
    gameThread = new Thread(this);
    gameThread.start();
  }

  private void releaseImages()
  {
    // Dropping these references lets the images be garbage collected. images is static, so
    // clearing it affects all instances, and any later reader must cope with null.
    backgroundLayer = null;
    backgroundTile = null;
    images = null;
  }
}
