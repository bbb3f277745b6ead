import javax.microedition.lcdui.Image;

// Battle screen: unit and turn state, the position and text tables, battle setup,
// and loading and releasing of sprites and images.
public final class BattleCanvas {
    private int phase = -1;
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int activeHero = 0;
    private int animFrame = 0;
    private int attackIndex = 0;
    private int activeUnitIndex = 0;
    private int damageDealt = 0;
    private int actionCount = 0;
    private int actionCount2 = 0;
    private int scrollOffset = 0;
    private int lineCount = 0;
    private int actionCount3 = 0;
    private int actionTimer = 0;
    private int lockedTarget = 0;
    private int delay = 0;
    private int attackStep = 0;
    private int itemCount = 0;
    private int fleeCount = 0;
    private int commandScroll = 0;
    private byte actionResult = 0;
    private int[][] cellGrid = null;
    private int rewardCount = 0;
    private int columnCursor = 0;
    private Action activeAction = null;
    private int pageIndex = 0;
    private int scrollOffset2 = 0;
    private int[][] damageTable = null;
    private int activeCount = 0;
    private int charge;
    private int[] selectedUnits = null;
    private boolean active = false;
    private int bonusTimer = 0;
    private String actionLabel = "";
    private boolean dirty = false;
    private int hitFlash = 0;
    private boolean hasEffect = false;
    private boolean confirmed = false;
    private boolean cancelled = false;
    private boolean attackPending = false;
    private boolean hasHint = false;
    private int activeIndex = 0;
    private boolean active2 = false;
    private int comboLevel = 0;
    private int hitCounter = 0;
    private int comboLimit = 0;
    private boolean inputLocked = false;
    private int animTimer = 0;
    private boolean outroStarted = false;
    private int expGained = 0;
    private BattleField battlefield = null;
    private GameCanvas battleHost = null;
    private Hero[] allyStatuses = null;
    private Sprite[] allies = null;
    private Effect[] unitAnimations = null;
    private Sprite[] enemies = null;
    private Effect[] cells = null;
    private Sprite[] activeSprites = new Sprite[100];
    private int activeCount2 = 0;
    public Effect[] frames = null;
    private Effect emoteAnimation = null;
    private boolean combatFlag = false;
    private int emoteIndex = -1;
    private boolean lockTarget = false;
    private Sprite battleRenderer = null;
    private Effect pointerAnimation = null;
    private EffectLayer bgEffect = null;

    // Ally slots, used in full for three allies, ends only for two, middle only for one.
    private static final int[][] allyPositions = {{160, 120}, {150, 140}, {160, 160}};

    // Enemy slots, laid out the same way for one or two enemies.
    private static final int[][] enemyPositions = {{60, 120}, {50, 140}, {40, 160}, {80, 170}, {60, 175}};

    private static final int[][] skillGroups = {{0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35},
            {6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34}, {11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36}};

    private static final int[][] effectCoords = {{29, 100}, {29, 146}, {76, 62}, {76, 173}, {125, 100}, {125, 149}};

    private final String[] helpTexts = {
            "\u4e00\u822c\u7684\u653b\u51fb\u5bf9\u654c\u4eba\u9020\u6210\u7269\u7406\u4f24\u5bb3\uff0c\u7b49\u7ea7\u8d8a\u9ad8\uff0c\u88c5\u5907\u8d8a\u597d\uff0c\u5bf9\u654c\u4eba\u9020\u6210\u7684\u4f24\u5bb3\u8d8a\u9ad8\u3002\u6bcf\u6b21\u666e\u901a\u653b\u51fb\u4f7f\u672c\u56de\u5408\u8fde\u51fb\u6570+1\u3002",
            "\u73a9\u5bb6\u4f7f\u7528\u7279\u6b8a\u6280\u80fd\u653b\u51fb\u654c\u4eba\u6216\u8005\u6cbb\u7597\uff0c\u590d\u6d3b\u672c\u65b9\u961f\u5458\u3002\u6240\u6709\u653b\u51fb\u6280\u80fd\u5206\u591a\u6bb5\u4f24\u5bb3\uff0c\u6bcf\u6b21\u4f24\u5bb3\u8bb0\u4e3a1\u8fde\u51fb\u3002\u5f53\u6211\u65b9\u89d2\u8272\u8fde\u7eed\u4ee5\u540c\u4e00\u5355\u4f4d\u4e3a\u653b\u51fb\u76ee\u6807\u65f6\uff0c\u8fde\u51fb\u6570\u53ef\u7d2f\u8ba1\u3002\u8fde\u51fb\u6570\u53ea\u5728\u540c\u4e00\u76ee\u6807\u654c\u7269\u8eab\u4e0a\u7d2f\u79ef\u3002\u53d8\u66f4\u76ee\u6807\u65f6\uff0c\u8fde\u51fb\u6570\u6e05\u96f6\u3002\u8fde\u51fb\u6570\u8fbe\u5230\u89c4\u5b9a\u503c\u65f6\uff0c\u4f1a\u89e6\u53d1\u9635\u6cd5\u6548\u679c\u3002\u8fde\u51fb\u6570\u53ef\u79ef\u7d2f\u4e3a\u9635\u6cd5\u503c\u3002\u6bcf\u4e00\u6b21\u8fde\u51fb\u8bb0\u4e3a1\u70b9\u9635\u6cd5\u503c\u3002\u5982\u66f4\u6362\u9635\u6cd5\uff0c\u5f53\u524d\u9635\u6cd5\u79ef\u7d2f\u7684\u8fde\u51fb\u6570\u6e05\u96f6\u3002\u6cbb\u7597\u6280\u80fd\u548c\u590d\u6d3b\u8f85\u52a9\u6280\u80fd\u6ca1\u6709\u8fde\u51fb\u6570\uff0c\u540c\u65f6\u6280\u80fd\u53ef\u4ee5\u5bf9\u654c\u4eba\u9020\u6210\u5305\u62ec\u6df7\u4e71\uff0c\u4e2d\u6bd2\uff0c\u51b0\u51bb\u7b49\u8d1f\u9762\u6548\u679c\u6216\u8005\u7ed9\u81ea\u5df1\u961f\u5458\u63d0\u4f9b\u63d0\u9ad8\u6218\u6597\u529b\u7684\u589e\u76ca\u6548\u679c\u3002",
            "\u5546\u57ce\u63d0\u4f9b\u7684\u836f\u54c1\u90fd\u662f\u7edd\u5bf9\u8d85\u503c\u800c\u4e14\u6548\u679c\u500d\u589e\u7684\u836f\u7269\uff0c\u73a9\u5bb6\u8d2d\u4e70\u4ee5\u540e\u53ef\u4ee5\u5728\u201c\u7269\u54c1\u201d\u4e00\u680f\u67e5\u770b\u5e76\u4e14\u4f7f\u7528\uff0c\u80fd\u591f\u8ba9\u4f60\u5728\u6218\u6597\u4e2d\u53cd\u8d25\u4e3a\u80dc\u3002",
            "\u73a9\u5bb6\u4f7f\u7528\u7269\u54c1\u5e2e\u52a9\u6218\u6597\uff0c\u7269\u54c1\u5206\u4e3a\u6062\u590d\u751f\u547d\u503c\uff0c\u6062\u590d\u6cd5\u529b\u503c\uff0c\u590d\u6d3b\u4ee5\u53ca\u89e3\u9664\u6df7\u4e71\uff0c\u4e2d\u6bd2\uff0c\u51b0\u51bb\u7b49\u8d1f\u9762\u6548\u679c\u3002",
            "\u4f7f\u7528\u64d2\u62ff\u53ef\u4ee5\u8ba9\u4f60\u77ac\u95f4\u964d\u670d\u654c\u4eba\uff0c\u540c\u65f6\u83b7\u5f97\u4e00\u5b9a\u6570\u91cf\u7684\u80c6\u9b44\u503c\uff0c\u80c6\u9b44\u503c\u662f\u7528\u6765\u52a0\u5de5\u5408\u6210\u7684\u91cd\u8981\u6750\u6599\uff0c\u4e00\u822c\u64d2\u62ff\u5bf9\u8840\u91cf\u4e0d\u591a\u7684\u654c\u4eba\u4f7f\u7528\u6210\u529f\u51e0\u7387\u4f1a\u5927\u5927\u63d0\u9ad8\uff0c\u5bf9\u6ee1\u8840\u7684\u654c\u4eba\u6210\u529f\u7387\u5f88\u4f4e\uff0c\u5bf9boss\u65e0\u6548\u3002"};

    private String[] dialogLines = null;

    private int scrollX = 0;

    private int[][] basePositions = null;
    private int[][] homePositions = null;

    private int[][] monsterSpawnTable = null;

    private int[] heroIndices = null;

    private int[][] actionQueue = null;

    private boolean[] acted = null;
    private int[] turnOrder = null;
    private boolean[] alive = null;
    private boolean[] expiredFlags = null;
    private boolean[] canTarget = null;
    private Image[] battleImages;
    private Image[] overlayImages;
    private boolean commandReady = false;
    private int depth;
    private boolean canUseItem = false;
    private boolean autoPlay = false;
    private boolean autoMode = false;
    private int idleCounter = 0;
    boolean finished = false;
    private String[] menuLabels = {"\u653b", "\u6280", "\u5546", "\u7269", "\u64d2", "\u7834"};
    private boolean battleEnded = false;
    private boolean autoBattle = false;
    private boolean damageFlash = false;
    private int goldGained = 0;
    private int bannerTimer = 0;
    private boolean escapeAllowed = false;
    private boolean boosted = false;
    private boolean comboFlag = false;
    private boolean finishedFlag = false;
    private int expGained2 = 0;
    private boolean autoAttack = false;

    /**
     * Keeps the hero index and spawn arrays as passed, so later changes by the caller show up
     * here.
     */
    BattleCanvas(GameCanvas host, int[] heroIndices, int[][] monsterSpawnTable, boolean canUseItem, boolean autoPlay,
                boolean autoMode) {
        this.battleHost = host;
        this.monsterSpawnTable = monsterSpawnTable;
        this.heroIndices = heroIndices;
        this.canUseItem = canUseItem;
        this.autoPlay = autoPlay;
        this.autoMode = autoMode;
        this.idleCounter = 0;
        this.finished = false;
    }

    /**
     * Must run before loadSprites, which reads the slot positions and alive flags set up here.
     * Every per-battle array is rebuilt, so a second call drops the previous battle's state.
     */
    public final void setupBattle(BattleField battleField, int allyCount, int foeCount) {

        this.unitCount = allyCount;
        this.enemyCount = foeCount;
        this.battlefield = battleField;
        // One entry per foe, built from the first two values of the matching spawn row.
        // monsterSpawnTable needs at least foeCount rows.
        this.allyStatuses = new Hero[foeCount];
        this.basePositions = new int[allyCount][2];
        this.homePositions = new int[foeCount][2];
        this.alive = new boolean[allyCount];
        this.expiredFlags = new boolean[foeCount];
        this.canTarget = new boolean[foeCount];
        this.acted = new boolean[allyCount];
        depth = 0;
        for (int i = 0; i < allyStatuses.length; i++) {
            allyStatuses[i] = new Hero(monsterSpawnTable[i][0], monsterSpawnTable[i][1]);
        }

        // Any count other than 1 to 3 leaves every ally slot at (0, 0).
        switch (allyCount) {
            case 1:
                basePositions[0][0] = allyPositions[1][0];
                basePositions[0][1] = allyPositions[1][1];
                break;
            case 2:
                for (int i = 0; i < basePositions.length; i++) {
                    // i << 1 maps 0 to 0 and 1 to 2, so two allies take the outer slots and leave
                    // the middle one free.
                    basePositions[i][0] = allyPositions[i << 1][0];
                    basePositions[i][1] = allyPositions[i << 1][1];
                }
                break;
            case 3:
                for (int i = 0; i < basePositions.length; i++) {
                    basePositions[i][0] = allyPositions[i][0];
                    basePositions[i][1] = allyPositions[i][1];
                }
                break;
            default:
                break;
        }
        // Three or more foes copy slots in order. More than five would index past enemyPositions
        // and throw. With zero foes the array stays empty.
        if (foeCount == 1) {
            homePositions[0][0] = enemyPositions[1][0];
            homePositions[0][1] = enemyPositions[1][1];
        } else if (foeCount == 2) {
            for (int i = 0; i < homePositions.length; i++) {
                homePositions[i][0] = enemyPositions[i << 1][0];
                homePositions[i][1] = enemyPositions[i << 1][1];
            }
        } else if (foeCount >= 3) {
            for (int i = 0; i < homePositions.length; i++) {
                homePositions[i][0] = enemyPositions[i][0];
                homePositions[i][1] = enemyPositions[i][1];
            }
        }
        // Four queued entries per ally, all starting at -1.
        actionQueue = new int[allyCount][4];
        for (int i = 0; i < actionQueue.length; i++) {
            for (int j = 0; j < actionQueue[i].length; j++) {
                actionQueue[i][j] = -1;
            }
        }
        hasEffect = false;
    }

    public final void loadSprites() {

        unitAnimations = new Effect[unitCount];
        cells = new Effect[enemyCount];
        allies = new Sprite[unitCount];
        for (int i = 0; i < unitCount; i++) {
            // heroIndices needs an entry for every ally. An id with no sprite gives empty paths.
            unitAnimations[i] = new Effect(getSpritePaths(heroIndices[i])[0], getSpritePaths(heroIndices[i])[1]);
            // Allies start 80 pixels right of their slot x. The slot y is used unchanged.
            allies[i] = new Sprite(unitAnimations[i], 0, basePositions[i][0] + 80, basePositions[i][1]);
            // A hero at zero or negative hp gets action 6 and is flagged as not alive.
            if (battlefield.getHp(heroIndices[i]) <= 0) {
                allies[i].setAction(6);
                alive[i] = false;
            } else if (battlefield.getHp(heroIndices[i]) <= battlefield.getMaxHp(heroIndices[i]) * 3 / 10) {
                allies[i].setAction(6);
            }
        }
        enemies = new Sprite[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            cells[i] = new Effect(GameCanvas.getSpriteCoords(monsterSpawnTable[i][0])[0], GameCanvas.getSpriteCoords(monsterSpawnTable[i][0])[1]);
            enemies[i] = new Sprite(cells[i], 1, homePositions[i][0], homePositions[i][1]);
            // Monster id 24 starts on action 16; every other monster starts on action 0.
            if (monsterSpawnTable[i][0] == 24) {
                enemies[i].setAction(16);
            } else {
                enemies[i].setAction(0);
            }
        }
        pointerAnimation = new Effect("/battle/shouzhi.sprite", "/battle/shouzhi.png");
        battleRenderer = new Sprite(pointerAnimation, -1, 0, 0);
        // Empties the fixed 100-slot pool and resets its count, so a reload starts with no
        // leftover sprites.
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        activeCount2 = 0;
        emoteAnimation = new Effect("/npc/biaoq.sprite", "/npc/biaoq.png");
        combatFlag = false;
        emoteIndex = -1;
        lockTarget = false;
    }

    /**
     * Drops the sprite and effect references only. loadSprites must run again to rebuild them, and
     * it needs setupBattle's arrays to still be in place.
     */
    public final void releaseSprites() {

        allies = null;
        unitAnimations = null;
        enemies = null;
        cells = null;
        pointerAnimation = null;
        battleRenderer = null;
    }

    // Sprite and image paths for a hero; unknown ids give empty paths.
    private static String[] getSpritePaths(int heroId) {

        String[] paths = {"", ""};
        switch (heroId) {
            case 0:
                paths[0] = "/spr/31.sprite";
                paths[1] = "/spr/31.png";
                break;
            case 1:
                paths[0] = "/spr/26.sprite";
                paths[1] = "/spr/26.png";
                break;
            case 2:
                paths[0] = "/spr/32.sprite";
                paths[1] = "/spr/32.png";
                break;
            case 3:
                paths[0] = "/spr/25.sprite";
                paths[1] = "/spr/25.png";
                break;
            default:
                break;
        }

        return paths;

    }

    /**
     * Only slots 0, 5, 6, 10, 11 and 15 of the 19 are loaded; every other slot stays null.
     */
    public final void loadImages() {

        battleImages = null;
        battleImages = new Image[19];
        battleImages[0] = RandomUtil.loadImage("/battle/b_bat/1.png");
        battleImages[5] = RandomUtil.loadImage("/battle/a_num.png");
        battleImages[6] = RandomUtil.loadImage("/battle/b_num.png");
        battleImages[10] = RandomUtil.loadImage("/battle/ahm_cao.png");
        battleImages[11] = RandomUtil.loadImage("/battle/hm_cao.png");
        battleImages[15] = RandomUtil.loadImage("/battle/h_num.png");
    }

    /**
     * Both image arrays become null, so loadImages must run again before any image is read.
     */
    public final void releaseImages() {

        overlayImages = null;
        battleImages = null;
    }

}
