/*
 * Runs one turn-based battle: paint draws the arena, the units and effects sorted by y with their
 * damage popups, the HUD, and the screen for the current phase, while update moves a phase-driven
 * state machine forward once per tick. In a round, each living hero's choice is written into
 * actionQueue, and phase 8 then plays the choices out over many ticks: updateTurn picks the first
 * hero still flagged in toAct, and the attack, skill, item or capture routine runs it. After the
 * heroes come the enemy turn in updateAi and the confused heroes in updateConfused. Party stats
 * live in the shared battlefield object and enemy stats in enemyStats, while the flag arrays
 * needsCommand, toAct, enemyToAct and canTarget decide who acts and who can be targeted. Effects
 * are Sprites that addPicture puts in activeSprites, and many stages wait on isEffectDone before
 * they continue. Before paint or update runs, a battle needs the constructor, setupBattle,
 * loadSprites, loadImages and an assigned frames array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle state machine advanced by update() once per tick. phase selects the handler, and
 * sub-steps such as menuCursor, subState and attackStep keep each handler's place between ticks.
 */
public final class BattleCanvas {
    // 战斗状态
    private int phase = -1;
    /** 味方の人数。 */
    private int unitCount = 0;
    // 敌方单位个数
    private int enemyCount = 0;
    /** 行動中の味方の位置。 */
    private int selectedIndex = 0;
    /** 対象の味方の位置。 */
    private int targetCursor = 0;
    /**
     * Shared cursor whose meaning depends on phase. It is the command row (0 to 5, or 13 for the
     * retreat prompt) in phase 1 and the visible row 0 to 2 in the skill, shop and item lists. It
     * is the notice flag in phase 6, the step of the clear-all sequence in phase 7, the panel kind
     * in phase 10 and the help page in phase 14. Most phase entries reset it to 0.
     */
    private int menuCursor = 0;
    /**
     * Enemy AI state read by updateAi. 0 picks the next enemy or ends the enemy round, 1 decides
     * the move, 2 is a melee hit on a hero, 3 is a hit on another enemy, and 4 and 5 run
     * runEnemySkill with skill slot 0 or 1. updateTurn sets it to 0 when a new round starts.
     */
    private int aiState = 0;
    /**
     * Index into enemies and enemyStats of the enemy whose turn updateAi and runEnemySkill are
     * playing. updateAi chooses it as the first enemy with enemyToAct set.
     */
    private int activeEnemy = 0;
    private int damageDealt = 0;
    /**
     * Sub-step 0 to 3 inside aiState 2 and 3: move, strike, apply the damage, then wait for the
     * reaction and go home. updateAi state 1 sets it to 0 before each attack starts.
     */
    private int aiStep = 0;
    // result of the last hit roll: 0 = hit, 1 = miss, 2 = critical
    private int hitResult = 0;
    /** リストのスクロール位置。 */
    private int scrollOffset = 0;
    /**
     * Selects the sub-screen in the skill, shop and item phases (list, target or quantity,
     * notices). In phase 8 it holds the step of an item action. The routes back to the command
     * menu reset it to 0.
     */
    private int subState = 0;
    /**
     * Stage of the current skill action. For hero skills, phase 8 treats 0 as "targets not yet
     * resolved". After that, runAttackSkill walks stages 1 to 5 and runSupportSkill 1 to 6, while
     * runEnemySkill uses 0 to 4. Each routine sets it back to 0 when its action ends, and paint
     * reads it to hide some acting heroes.
     */
    private int actionStage = 0;
    /**
     * Sub-step inside stage 1 of runAttackSkill: 0 is the cast pose, 1 waits for the pose and the
     * cast effect, 2 places the hit effect, and 3 places the timed bursts of a five-target skill.
     */
    private int castStep = 0;
    /**
     * Number of hits of the current attack skill already played. It indexes animIds and
     * animIndices, and stage 4 compares it with hitTimes to decide whether another hit follows.
     */
    private int hitIndex = 0;
    // 行动流程步骤
    private int confuseStep = 0;
    // 攻击动画步骤
    private int attackStep = 0;
    private int itemCount = 0;
    private int fleeCount = 0;
    /** 購入数。 */
    private int buyCount = 0;
    /** 購入結果（0: 成功、1: 金銭不足、2: 所持数上限）。 */
    private byte actionResult = 0;
    /** 獲得物品（[物品ID, 個数]）。 */
    private int[][] drops = null;
    // 掉落物品种类数量
    private int rewardCount = 0;
    // 战斗奖励
    private int goldGained = 0;
    /**
     * Item built in phase 8 from the queued item id on the first step of an item command. The
     * later steps read its category, scope and effect fields.
     */
    private Action activeAction = null;
    /**
     * Which levelUps entry the level-up panel shows. Phase 10 raises it after each panel slides
     * out and sets it back to 0 after the last one.
     */
    private int pageIndex = 0;
    // 升级角色数量
    private int levelUpCount = 0;
    /** レベルアップした味方の一覧（先頭は味方の位置）。 */
    private int[][] levelUps = null;
    /**
     * Number of selectedUnits entries the current multi-target skill acts on. Each routine clamps
     * it before use: runAttackSkill to enemyCount and selectedUnits.length, runEnemySkill to
     * unitCount and the living heroes, and runSupportSkill to unitCount.
     */
    private int activeCount = 0;
    /**
     * Frames since damageFlash was raised. Callers set it to 0 whenever they raise the flag, so a
     * repeated flash starts its count again.
     */
    private int damageFlashTimer;
    /** 技能の対象。 */
    private int[] selectedUnits = null;
    /**
     * Raised by criticals, multi-target hits and the clear-all sequence of phase 7. paint counts
     * its frames in flashTimer and covers the screen on two frames out of every three.
     */
    private boolean screenFlash = false;
    /**
     * Frames since the command cursor last moved. Left or right resets it to 0, and the menu
     * drawers count it up to 2.
     */
    private int labelTimer = 0;
    /**
     * Text the banner types out one letter at a time. Phase 8 sets it to the skill's nameText when
     * a skill starts.
     */
    private String actionLabel = "";
    /**
     * Cleared when the reward panel closes with no level-up pages to show.
     */
    private boolean dirty = false;
    private int hitFlash = 0;
    /**
     * Set when a special of targetType 9 lands, and cleared by setupBattle.
     */
    private boolean hasEffect = false;
    /**
     * Records that isEffectDone(1, 0) held during castStep 1. castStep 0 clears it together with
     * castPoseDone.
     */
    private boolean castEffectDone = false;
    /**
     * Set when a special of targetType 10 lands. Step 3 of a capture clears it.
     */
    private boolean cancelled = false;
    /**
     * A special that is paid for but not yet applied. update sets it once specialPower exceeds the
     * cost and clears it when the effect lands, and paint shows the formation name in the
     * meantime.
     */
    private boolean attackPending = false;
    /**
     * True once a result or victory panel has slid fully in (panelSlide 240) and its text is
     * drawn. Confirm is accepted only while it holds, and pressing confirm clears it and starts
     * the slide out.
     */
    private boolean panelShown = false;
    /**
     * Hero whose queued command phase 8 is resolving. updateTurn sets it to the first index that
     * still has toAct set, and paint uses it to hide the capturing or casting hero.
     */
    private int activeIndex = 0;
    // 命中时的闪烁
    private boolean hitLanded = false;
    /** 結果パネルのスライド量。 */
    private int panelSlide = 0;
    // 攻击次数
    private int hitCounter = 0;
    /**
     * Frames the pending special has been shown. paint sets it to 15 on the first frame and adds 1
     * on each later frame, and update applies the special once it passes 30. With one paint per
     * tick that wait is 17 frames. update zeroes it when a special is armed and again after it
     * lands.
     */
    private int specialTimer = 0;
    /**
     * Set by settleRewards once no effect sprite other than the status kind is still active. paint
     * draws the victory panel of phase 12 only while it holds.
     */
    private boolean victoryShown = false;
    /** 説明文の横スクロール量。 */
    private int textScrollX = 0;
    /**
     * True while a confirmed panel slides out. panelSlide keeps growing by 60 until it reaches
     * 480, and then the panel closes and the next panel or the exit follows.
     */
    private boolean outroStarted = false;
    /**
     * Frames counted by paint while screenShake is set.
     */
    private int shakeTimer = 0;
    /**
     * Shared party data that this class reads and writes throughout: hp, mp, sp, levels, skills,
     * bag, gold and the special gauge. Heroes are addressed through heroIndices[slot].
     */
    private BattleField battlefield = null;
    // 主游戏画布类
    private GameCanvas battleHost = null;
    /**
     * Stats of each enemy, at the same index as enemies and enemyHomes. The hp stored here decides
     * whether an enemy counts as alive for targeting, for the win check and for rewards.
     */
    private Hero[] enemyStats = null;
    // 我方
    private Sprite[] allies = null;
    /**
     * Animation data behind each ally sprite, built in loadSprites from getSpritePaths.
     */
    private Effect[] unitAnimations = null;
    // 敌人
    private Sprite[] enemies = null;
    /**
     * Animation data behind each enemy sprite, built in loadSprites from the host's sprite file
     * table.
     */
    private Effect[] enemyAnimations = null;
    /**
     * Fixed capacity of 100, with activeSpriteCount counting the entries in use.
     */
    private Sprite[] activeSprites = new Sprite[100];
    /**
     * Number of activeSprites slots in use. addPicture reuses an inactive slot before it appends,
     * so the count only grows during a battle until loadSprites resets it.
     */
    private int activeSpriteCount = 0;
    /**
     * Effect animations used by addPicture, which maps most effect ids n to frames[n-1]. This
     * class does not fill it, so it must be assigned before the first effect is added.
     */
    public Effect[] frames = null;
    /**
     * Emote animation loaded by loadSprites.
     */
    private Effect emoteAnimation = null;
    /**
     * Reset by loadSprites and at the end of a capture.
     */
    private boolean combatFlag = false;
    /**
     * Reset to -1 by loadSprites and at the end of a capture.
     */
    private int emoteIndex = -1;
    /**
     * Raised in step 2 of a capture and cleared in step 3. While it holds in phase 8, paint does
     * not draw the capturing hero or the captured enemy.
     */
    private boolean lockTarget = false;
    /** 対象を示すカーソル。 */
    private Sprite pointer = null;
    /**
     * Animation behind the target pointer, loaded in loadSprites.
     */
    private Effect pointerAnimation = null;
    /** 戦闘ショップの品揃え。 */
    private EffectLayer shop = null;

    // Ally slots, used in full for three allies, ends only for two, middle only for one.
    private static final int[][] allyPositions = {{160, 120}, {150, 140}, {160, 160}};

    // Enemy slots, laid out the same way for one or two enemies.
    private static final int[][] enemyPositions = {{60, 120}, {50, 140}, {40, 160}, {80, 170}, {60, 175}};

    /**
     * Pools of item ids that settleRewards draws drops from. The row is chosen by enemy level / 30
     * and the column at random, so the rows may differ in length.
     */
    private static final int[][] skillGroups = {{0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35},
            {6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34}, {11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36}};

    /**
     * Six screen points used by a five-target skill. castStep 2 places the first burst at entry 0,
     * and castStep 3 places entries 1 to 5 on ticks 2, 4, 6, 8 and 10.
     */
    private static final int[][] effectCoords = {{29, 100}, {29, 146}, {76, 62}, {76, 173}, {125, 100}, {125, 149}};

    /**
     * Five help pages shown in phase 14, one for each menuCursor value 0 to 4. Each page is
     * wrapped to width 200 before it is shown.
     */
    private final String[] helpTexts = {
            "\u4e00\u822c\u7684\u653b\u51fb\u5bf9\u654c\u4eba\u9020\u6210\u7269\u7406\u4f24\u5bb3\uff0c\u7b49\u7ea7\u8d8a\u9ad8\uff0c\u88c5\u5907\u8d8a\u597d\uff0c\u5bf9\u654c\u4eba\u9020\u6210\u7684\u4f24\u5bb3\u8d8a\u9ad8\u3002\u6bcf\u6b21\u666e\u901a\u653b\u51fb\u4f7f\u672c\u56de\u5408\u8fde\u51fb\u6570+1\u3002",
            "\u73a9\u5bb6\u4f7f\u7528\u7279\u6b8a\u6280\u80fd\u653b\u51fb\u654c\u4eba\u6216\u8005\u6cbb\u7597\uff0c\u590d\u6d3b\u672c\u65b9\u961f\u5458\u3002\u6240\u6709\u653b\u51fb\u6280\u80fd\u5206\u591a\u6bb5\u4f24\u5bb3\uff0c\u6bcf\u6b21\u4f24\u5bb3\u8bb0\u4e3a1\u8fde\u51fb\u3002\u5f53\u6211\u65b9\u89d2\u8272\u8fde\u7eed\u4ee5\u540c\u4e00\u5355\u4f4d\u4e3a\u653b\u51fb\u76ee\u6807\u65f6\uff0c\u8fde\u51fb\u6570\u53ef\u7d2f\u8ba1\u3002\u8fde\u51fb\u6570\u53ea\u5728\u540c\u4e00\u76ee\u6807\u654c\u7269\u8eab\u4e0a\u7d2f\u79ef\u3002\u53d8\u66f4\u76ee\u6807\u65f6\uff0c\u8fde\u51fb\u6570\u6e05\u96f6\u3002\u8fde\u51fb\u6570\u8fbe\u5230\u89c4\u5b9a\u503c\u65f6\uff0c\u4f1a\u89e6\u53d1\u9635\u6cd5\u6548\u679c\u3002\u8fde\u51fb\u6570\u53ef\u79ef\u7d2f\u4e3a\u9635\u6cd5\u503c\u3002\u6bcf\u4e00\u6b21\u8fde\u51fb\u8bb0\u4e3a1\u70b9\u9635\u6cd5\u503c\u3002\u5982\u66f4\u6362\u9635\u6cd5\uff0c\u5f53\u524d\u9635\u6cd5\u79ef\u7d2f\u7684\u8fde\u51fb\u6570\u6e05\u96f6\u3002\u6cbb\u7597\u6280\u80fd\u548c\u590d\u6d3b\u8f85\u52a9\u6280\u80fd\u6ca1\u6709\u8fde\u51fb\u6570\uff0c\u540c\u65f6\u6280\u80fd\u53ef\u4ee5\u5bf9\u654c\u4eba\u9020\u6210\u5305\u62ec\u6df7\u4e71\uff0c\u4e2d\u6bd2\uff0c\u51b0\u51bb\u7b49\u8d1f\u9762\u6548\u679c\u6216\u8005\u7ed9\u81ea\u5df1\u961f\u5458\u63d0\u4f9b\u63d0\u9ad8\u6218\u6597\u529b\u7684\u589e\u76ca\u6548\u679c\u3002",
            "\u5546\u57ce\u63d0\u4f9b\u7684\u836f\u54c1\u90fd\u662f\u7edd\u5bf9\u8d85\u503c\u800c\u4e14\u6548\u679c\u500d\u589e\u7684\u836f\u7269\uff0c\u73a9\u5bb6\u8d2d\u4e70\u4ee5\u540e\u53ef\u4ee5\u5728\u201c\u7269\u54c1\u201d\u4e00\u680f\u67e5\u770b\u5e76\u4e14\u4f7f\u7528\uff0c\u80fd\u591f\u8ba9\u4f60\u5728\u6218\u6597\u4e2d\u53cd\u8d25\u4e3a\u80dc\u3002",
            "\u73a9\u5bb6\u4f7f\u7528\u7269\u54c1\u5e2e\u52a9\u6218\u6597\uff0c\u7269\u54c1\u5206\u4e3a\u6062\u590d\u751f\u547d\u503c\uff0c\u6062\u590d\u6cd5\u529b\u503c\uff0c\u590d\u6d3b\u4ee5\u53ca\u89e3\u9664\u6df7\u4e71\uff0c\u4e2d\u6bd2\uff0c\u51b0\u51bb\u7b49\u8d1f\u9762\u6548\u679c\u3002",
            "\u4f7f\u7528\u64d2\u62ff\u53ef\u4ee5\u8ba9\u4f60\u77ac\u95f4\u964d\u670d\u654c\u4eba\uff0c\u540c\u65f6\u83b7\u5f97\u4e00\u5b9a\u6570\u91cf\u7684\u80c6\u9b44\u503c\uff0c\u80c6\u9b44\u503c\u662f\u7528\u6765\u52a0\u5de5\u5408\u6210\u7684\u91cd\u8981\u6750\u6599\uff0c\u4e00\u822c\u64d2\u62ff\u5bf9\u8840\u91cf\u4e0d\u591a\u7684\u654c\u4eba\u4f7f\u7528\u6210\u529f\u51e0\u7387\u4f1a\u5927\u5927\u63d0\u9ad8\uff0c\u5bf9\u6ee1\u8840\u7684\u654c\u4eba\u6210\u529f\u7387\u5f88\u4f4e\uff0c\u5bf9boss\u65e0\u6548\u3002"};

    /**
     * Wrapped lines of the help page on screen. Phase 14 and drawHelpMenu both need it to be
     * non-null.
     */
    private String[] dialogLines = null;

    /**
     * Index of the first of the two help lines on screen. It goes back to 0 for each new page.
     */
    private int helpLine = 0;

    /** 味方の表示位置。 */
    private int[][] allyHomes = null;
    /** 敵の表示位置。 */
    private int[][] enemyHomes = null;

    // 敌人的角色信息
    private int[][] monsterSpawnTable = null;

    /**
     * Maps each party slot to the hero id used for battlefield lookups, names and sprite files. It
     * must have at least allies.length entries, because the alive check in update walks all of
     * allies.
     */
    private int[] heroIndices = null;

    /**
     * One row of four ints per hero, with -1 in slot 0 meaning no command. Command 0 is an attack
     * with the enemy in slot 1. Command 1 is a skill with the skill slot, target and count in
     * slots 1 to 3. Command 3 is an item with the item id, the target (-1 for the whole party) and
     * the count. Command 4 is a capture with the enemy in slot 1.
     */
    private int[][] actionQueue = null;

    // 本回合尚未行动
    private boolean[] toAct = null;
    // 可行动角色列表
    private int[] turnOrder = null;
    /**
     * Per hero: still has to choose a command this round. refreshTurnOrder sets it for heroes
     * above 0 hp who are not stunned. Choosing a command or falling clears it, and updateConfused
     * clears it for each confused hero as that hero acts.
     */
    private boolean[] needsCommand = null;
    /**
     * Per enemy: still has to act in the current enemy phase. refreshFlags sets it for active
     * enemies that are not stunned, and it is cleared as each enemy finishes its turn or falls.
     */
    private boolean[] enemyToAct = null;
    /**
     * Per-enemy flag handed to nextFree() and prevFree() for the enemy cursors. The
     * special attack and capture clear it when an enemy falls.
     */
    private boolean[] canTarget = null;
    /**
     * Nineteen slots, of which loadImages fills 0, 5, 6, 10, 11 and 15. Slot 0 is the backdrop, 10
     * and 11 are three-strip bar images, and 5, 6 and 15 are passed to drawNumber.
     */
    private Image[] battleImages;
    /**
     * Cleared by releaseImages.
     */
    private Image[] overlayImages;
    /**
     * Records that the caster's cast pose finished during castStep 1. It pairs with
     * castEffectDone.
     */
    private boolean castPoseDone = false;
    /**
     * General tick counter shared by many stages: the intro walk, the enemy waits, the skill
     * bursts, the capture pause and the closing pauses. Each stage that uses it sets it to 0 when
     * it starts or ends, so only one stage relies on it at a time.
     */
    private int tickCount;
    /**
     * When false, confirming a capture target only shows the boss notice (menuCursor 1 in phase
     * 6), and nothing is queued.
     */
    private boolean captureAllowed = false;
    /**
     * Together with the host's layoutFlag, lets the command cursor reach row 5.
     */
    private boolean autoPlay = false;
    /**
     * When set, the intro goes straight to command selection without the help pages. Enemy hits on
     * heroes then keep their computed damage instead of being set to 1.
     */
    private boolean autoMode = false;
    /**
     * Ticks counted in phase 11 before a defeat ends the battle.
     */
    private int idleCounter = 0;
    /**
     * Set once the defeat delay of phase 11 has passed.
     */
    boolean finished = false;
    /** 行動コマンドの表示名。 */
    private String[] menuLabels = {"\u653b", "\u6280", "\u5546", "\u7269", "\u64d2", "\u7834"};
    /**
     * While set, update ticks only the pointer and returns, so all battle logic pauses until
     * paint's banner animation clears the flag after bannerTimer passes 20. paint has to keep
     * running for the battle to continue.
     */
    private boolean bannerShown = false;
    /**
     * Cleared when a screen flash ends and when the battle is won.
     */
    private boolean autoBattle = false;
    /**
     * Short flash that paint times through damageFlashTimer. Criticals and multi-target hits raise
     * it.
     */
    private boolean damageFlash = false;
    /**
     * Frames counted by paint while screenFlash is set.
     */
    private int flashTimer = 0;
    /**
     * Frames since the banner was raised. paint draws the growing box, the full bar and the typed
     * text from it.
     */
    private int bannerTimer = 0;
    /**
     * Paints the screen red: on every frame while no flash runs, or on the flash frames during a
     * flash. It is cleared when a flash ends.
     */
    private boolean redFlash = false;
    /**
     * Makes paint jitter the backdrop for 11 frames. Criticals, hero multi-target skills and the
     * clear-all sequence raise it.
     */
    private boolean screenShake = false;
    /**
     * Fills the screen black. It is raised by multi-target skills of heroes other than id 0 and by
     * enemy skills that hit more than one hero.
     */
    private boolean blackout = false;
    private boolean finishedFlag = false;
    /**
     * Experience figure shown in the victory panel, set by settleRewards.
     */
    private int expGained = 0;
    /**
     * Lets the special fire at most once per hero round. updateTurn sets it when a new round
     * begins, and update clears it when the gauge pays for a special.
     */
    private boolean specialArmed = false;
    /**
     * Count of the selected hero's skill slots 0 to 5 whose id is 0 or above, taken when phase 3
     * opens. The list shows slots 0 to skillCount - 1, so usable skills are expected in the
     * leading slots.
     */
    private int skillCount = 0;
    /**
     * Target count of the skill chosen in phase 3. It is clamped to the size of the side being
     * targeted and stored in actionQueue slot 3.
     */
    private int targetCount;
    // 等待战斗结算
    private boolean settlePending = false;
    /** 陣形の習得を表示するかどうか。 */
    private boolean formationUnlocked = false;
    // 当前攻击者
    private int attackerIndex = 0;
    // 当前攻击目标
    private int targetIndex = 0;
    // 经验加倍
    private boolean doubleExp = false;
    /**
     * When set, the experience per enemy drops from 10 × level to 2 × level, with a flat 4 for
     * levels of 2 or below.
     */
    private boolean reducedExp = false;
    /**
     * Reset at round changes and on victory.
     */
    private int stateTimer = 0;
    /**
     * Phase that resolves the queued commands. The phases are -1 intro walk, 0 hand-off to the
     * menu, 1 command menu, 2 attack target, 3 skills, 4 shop, 5 items, 6 capture, 7 clear-all, 8
     * action playback, 9 enemy turn, 10 result panels, 11 defeat, 12 victory settlement, 13
     * confused heroes and 14 help pages.
     */
    private static final int PHASE_ACTION = 8;
    /**
     * Phase that shows the help pages before the first command.
     */
    private static final int PHASE_HELP = 14;

    /**
     * Only stores its arguments. setupBattle, loadSprites and loadImages must run before paint or
     * update, since those read the arrays they build.
     */
    BattleCanvas(GameCanvas host, int[] heroIndices, int[][] monsterSpawnTable, boolean captureAllowed, boolean autoPlay,
                boolean autoMode) {
        this.battleHost = host;
        this.monsterSpawnTable = monsterSpawnTable;
        this.heroIndices = heroIndices;
        this.captureAllowed = captureAllowed;
        this.autoPlay = autoPlay;
        this.autoMode = autoMode;
        this.idleCounter = 0;
        this.finished = false;
    }

    /**
     * Must run before loadSprites, which reads the slot positions and needsCommand flags set up here.
     * Every per-battle array is rebuilt, so a second call drops the previous battle's state.
     */
    public final void setupBattle(BattleField battleField, int allyCount, int foeCount) {

        this.unitCount = allyCount;
        this.enemyCount = foeCount;
        this.battlefield = battleField;
        // One enemyStats entry, home slot and flag per enemy. needsCommand, enemyToAct, canTarget
        // and toAct all start false, and refreshTurnOrder and refreshFlags fill them when called.
        this.enemyStats = new Hero[foeCount];
        this.allyHomes = new int[allyCount][2];
        this.enemyHomes = new int[foeCount][2];
        this.needsCommand = new boolean[allyCount];
        this.enemyToAct = new boolean[foeCount];
        this.canTarget = new boolean[foeCount];
        this.toAct = new boolean[allyCount];
        // tickCount drives the intro walk of phase -1, so it starts at 0.
        tickCount = 0;
        // Each Hero is built from the first two columns of its monsterSpawnTable row, so the table
        // needs at least foeCount rows.
        for (int i = 0; i < enemyStats.length; i++) {
            enemyStats[i] = new Hero(monsterSpawnTable[i][0], monsterSpawnTable[i][1]);
        }

        // Two allies take slots 0 and 2 (i << 1 gives 0, then 2) and leave the middle slot empty,
        // while one ally takes the middle slot. Counts outside 1 to 3 leave every home at (0, 0).
        switch (allyCount) {
            case 1:
                allyHomes[0][0] = allyPositions[1][0];
                allyHomes[0][1] = allyPositions[1][1];
                break;
            case 2:
                for (int i = 0; i < allyHomes.length; i++) {
                    allyHomes[i][0] = allyPositions[i << 1][0];
                    allyHomes[i][1] = allyPositions[i << 1][1];
                }
                break;
            case 3:
                for (int i = 0; i < allyHomes.length; i++) {
                    allyHomes[i][0] = allyPositions[i][0];
                    allyHomes[i][1] = allyPositions[i][1];
                }
                break;
            default:
                break;
        }
        // Enemies use the same spread: one takes slot 1, two take slots 0 and 2, and three or more
        // take the slots in order. enemyPositions has five rows, so foeCount must not exceed 5.
        if (foeCount == 1) {
            enemyHomes[0][0] = enemyPositions[1][0];
            enemyHomes[0][1] = enemyPositions[1][1];
        } else if (foeCount == 2) {
            for (int i = 0; i < enemyHomes.length; i++) {
                enemyHomes[i][0] = enemyPositions[i << 1][0];
                enemyHomes[i][1] = enemyPositions[i << 1][1];
            }
        } else if (foeCount >= 3) {
            for (int i = 0; i < enemyHomes.length; i++) {
                enemyHomes[i][0] = enemyPositions[i][0];
                enemyHomes[i][1] = enemyPositions[i][1];
            }
        }
        // Every slot starts at -1, the no-command value that the back handling in the menus also
        // writes.
        actionQueue = new int[allyCount][4];
        for (int i = 0; i < actionQueue.length; i++) {
            for (int j = 0; j < actionQueue[i].length; j++) {
                actionQueue[i][j] = -1;
            }
        }
        hasEffect = false;
    }

    /**
     * Builds the battle's sprites from what setupBattle prepared: allyHomes, enemyHomes and
     * heroIndices. It also empties the effect list and resets the pointer and capture state.
     */
    public final void loadSprites() {

        unitAnimations = new Effect[unitCount];
        enemyAnimations = new Effect[enemyCount];
        allies = new Sprite[unitCount];
        for (int i = 0; i < unitCount; i++) {
            // getSpritePaths is called twice, once for the sprite file and once for the image.
            unitAnimations[i] = new Effect(getSpritePaths(heroIndices[i])[0], getSpritePaths(heroIndices[i])[1]);
            // Allies start 80 px right of home. Phase -1 moves them 8 px left per tick for 10
            // ticks, which brings them exactly home.
            allies[i] = new Sprite(unitAnimations[i], 0, allyHomes[i][0] + 80, allyHomes[i][1]);
            // Fallen heroes take action 6 and get no command. Heroes at or below 30% of max hp
            // also take action 6; for example, maxHp 250 gives a limit of 75.
            if (battlefield.getHp(heroIndices[i]) <= 0) {
                allies[i].setAction(6);
                needsCommand[i] = false;
            } else if (battlefield.getHp(heroIndices[i]) <= battlefield.getMaxHp(heroIndices[i]) * 3 / 10) {
                allies[i].setAction(6);
            }
        }
        enemies = new Sprite[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemyAnimations[i] = new Effect(GameCanvas.getSpriteFiles(monsterSpawnTable[i][0])[0], GameCanvas.getSpriteFiles(monsterSpawnTable[i][0])[1]);
            enemies[i] = new Sprite(enemyAnimations[i], 1, enemyHomes[i][0], enemyHomes[i][1]);
            // Monster id 24 uses other action numbers everywhere in this class: 16 instead of 0
            // for idle, 17 instead of 1 and 18 instead of 2.
            if (monsterSpawnTable[i][0] == 24) {
                enemies[i].setAction(16);
            } else {
                enemies[i].setAction(0);
            }
        }
        pointerAnimation = new Effect("/battle/shouzhi.sprite", "/battle/shouzhi.png");
        pointer = new Sprite(pointerAnimation, -1, 0, 0);
        // Every effect slot is cleared, so isEffectDone and the sprite loops start from an empty
        // list.
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        activeSpriteCount = 0;
        emoteAnimation = new Effect("/npc/biaoq.sprite", "/npc/biaoq.png");
        combatFlag = false;
        emoteIndex = -1;
        lockTarget = false;
    }

    /**
     * Drops the unit and pointer sprites, while activeSprites and the emote animation keep their
     * references. paint and update must not run again until loadSprites has rebuilt them.
     */
    public final void releaseSprites() {

        allies = null;
        unitAnimations = null;
        enemies = null;
        enemyAnimations = null;
        pointerAnimation = null;
        pointer = null;
    }

    // Sprite and image paths for a hero; unknown ids give empty paths.
    private static String[] getSpritePaths(int heroId) {

        String[] paths = {"", ""};
        // Hero ids 0 to 3 each have fixed sprite and image files.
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
     * Loads the six images the drawers use into a fresh array. Every other slot stays null.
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
     * Drops both image arrays, so loadImages must run again before the next paint.
     */
    public final void releaseImages() {

        overlayImages = null;
        battleImages = null;
    }


    /**
     * Draws the top panel for one enemy: name and level, an HP bar, and the HP numbers. It then
     * draws the party bars along the bottom. enemyStats[index] must exist, and its maxHp must be
     * nonzero. A zero maxHp throws ArithmeticException, and paint catches it, so the rest of that
     * frame is dropped.
     */
    private void drawEnemyInfo(Graphics g, int index) {
        RandomUtil.resetClip(g);
        g.setColor(0);
        // Name and level at the top left, joined by a space.
        g.drawString(enemyStats[index].name + " " + enemyStats[index].level + "级", 15, 8, Graphics.TOP | Graphics.LEFT);
        // battleImages[11] holds three strips of equal height. Source y at two thirds selects the
        // bottom strip, which is drawn at full width as the empty bar.
        RandomUtil.drawRegion(
            g, 
            battleImages[11], 
            141, 
            25, 
            0, 
            (battleImages[11].getHeight() << 1) / 3, 
            battleImages[11].getWidth(), 
            battleImages[11].getHeight() / 3, 
            Graphics.TOP | Graphics.LEFT
        );  // 血条底色
        // The fill uses the top strip cut to width × hp / maxHp: width 90 with hp 30 of 120 draws
        // 22 px.
        RandomUtil.drawRegion(
            g, 
            battleImages[11], 
            141, 
            25, 
            0, 
            0, 
            battleImages[11].getWidth() * enemyStats[index].hp / enemyStats[index].maxHp, 
            battleImages[11].getHeight() / 3, 
            Graphics.TOP | Graphics.LEFT
        );  // 血条实际值
        // Current hp with a slash is right-aligned and max hp is left-aligned at the same x, 40 px
        // left of the bar's middle, so the two halves meet there.
        RandomUtil.drawNumber(
            g, 
            enemyStats[index].hp + "/", 
            battleImages[6], 
            141 + (battleImages[11].getWidth() >> 1) - 40, 
            2, 
            Graphics.TOP | Graphics.RIGHT
        );  // 当前血量
        RandomUtil.drawNumber(
            g, 
            enemyStats[index].maxHp + "", 
            battleImages[6], 
            141 + (battleImages[11].getWidth() >> 1) - 40, 
            2, 
            Graphics.TOP | Graphics.LEFT
        );  // 最大血量
        // The party bars are drawn on the same frame, so this panel shows both sides at once.
        drawPartyBars(g);
    }
     
    /**
     * Draws one 55 px column per party member: the name at y 262, the hp bar ending at y 297 with
     * its numbers at y 285, and the mp bar ending at y 312 with its numbers at y 300.
     */
    private void drawPartyBars(Graphics g) {
        RandomUtil.resetClip(g);
        for (int i = 0; i < unitCount; i++) {
            g.setColor(3043788);
            // Names exist only for hero ids 0 to 3, so other ids get their bars without a name.
            if (heroIndices[i] == 0) {
                g.drawString("莫小雷", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 1) {
                g.drawString("李天启", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 2) {
                g.drawString("黄月瑛", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 3) {
                g.drawString("张璐", 15 + i * 55, 262, 0);
            }
            // battleImages[10] has the same three-strip layout as battleImages[11], and its bottom
            // third is the empty background.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                297, 
                0, 
                (battleImages[10].getHeight() << 1) / 3, 
                battleImages[10].getWidth(), 
                battleImages[10].getHeight() / 3, 
                Graphics.BOTTOM | Graphics.LEFT
            );
            // The hp fill width is width × hp / maxHp, so getMaxHp must not return 0 for any
            // member.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                297, 
                0, 
                0, 
                battleImages[10].getWidth() * battlefield.getHp(heroIndices[i]) / battlefield.getMaxHp(heroIndices[i]), 
                battleImages[10].getHeight() / 3, 
                Graphics.BOTTOM | Graphics.LEFT
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getHp(heroIndices[i]) + "/", 
                battleImages[6], 
                15 + i * 55 + 20, 
                285, 
                Graphics.TOP | Graphics.RIGHT
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMaxHp(heroIndices[i]) + "", 
                battleImages[6], 
                15 + i * 55 + 20, 
                285, 
                Graphics.TOP | Graphics.LEFT
            );
            // 绘制蓝条
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                312, 
                0, 
                (battleImages[10].getHeight() << 1) / 3, 
                battleImages[10].getWidth(), 
                battleImages[10].getHeight() / 3, 
                Graphics.BOTTOM | Graphics.LEFT
            );
            // The mp fill takes the middle strip (source y one third down) and scales by mp /
            // maxMp in the same way.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                312, 
                0, 
                battleImages[10].getHeight() / 3, 
                battleImages[10].getWidth() * battlefield.getMp(heroIndices[i]) / battlefield.getMaxMp(heroIndices[i]), 
                battleImages[10].getHeight() / 3, 
                Graphics.BOTTOM | Graphics.LEFT
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMp(heroIndices[i]) + "/", 
                battleImages[6], 
                15 + i * 55 + 20, 
                300, 
                Graphics.TOP | Graphics.RIGHT
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMaxMp(heroIndices[i]) + "", 
                battleImages[6], 
                15 + i * 55 + 20, 
                300, 
                Graphics.TOP | Graphics.LEFT
            );
        }
    }

    /**
     * Draws one frame, in this order: the backdrop with shake and flash overlays, the formation
     * name of a pending special, every sprite sorted by y with its popups, the banner, the HUD
     * frames and the screen of the current phase. Several timers advance only here, so the frame
     * count decides how long shakes, flashes, banners and popups last.
     */
    public final void paint(Graphics g) {
        // Any RuntimeException is printed and the rest of the frame is skipped. The screen keeps
        // whatever was already drawn.
        try {
            RandomUtil.resetClip(g);
            g.setColor(0);
            // The 240 × 320 screen is cleared to black first, and the backdrop is drawn 20 px
            // down.
            g.fillRect(0, 0, 240, 320);
            // While screenShake, the background jumps between x = 0 and x = -5 on alternate frames.
            // shakeTimer counts frames here. The shake stops once the count passes 10, which takes
            // 11 frames.
            if (screenShake) {
                shakeTimer++;
                if (shakeTimer % 2 == 0) {
                    g.drawImage(battleImages[0], 0, 20, 0);
                } else {
                    g.drawImage(battleImages[0], -5, 20, 0);
                }
                if (shakeTimer > 10) {
                    shakeTimer = 0;
                    screenShake = false;
                }
            } else {
                shakeTimer = 0;
                g.drawImage(battleImages[0], 0, 20, 0);
            }
            // On flash frames with neither blackout nor redFlash set, the fill uses the black
            // chosen at the top of paint.
            if (screenFlash) {
                flashTimer++;
                if (flashTimer % 3 != 0) {
                    if (blackout) {
                        g.setColor(0);
                    }
                    // This comes after the blackout colour, so redFlash wins when both are
                    // set.
                    if (redFlash) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                // Ending the flash also clears blackout, redFlash and autoBattle. Any caller
                // that relies on autoBattle loses it here.
                if (flashTimer > 10) {
                    flashTimer = 0;
                    screenFlash = false;
                    blackout = false;
                    redFlash = false;
                    autoBattle = false;
                }
            } else {
                // Outside a flash, blackout and redFlash cover the whole screen on every frame
                // until something clears them.
                flashTimer = 0;
                if (blackout) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (redFlash) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            // On the first pending frame, specialTimer is only set to 15 and no name is drawn. Later
            // frames draw the formation name right-aligned at x = 220. specialTimer is not reset
            // here.
            if (attackPending) {
                if (specialTimer == 0) {
                    specialTimer = 15;
                } else {  // 显示当前阵法名称
                    specialTimer++;
                    g.setColor(3043788);
                    if (battlefield.specialIndex == 0) {
                        g.drawString("白马阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    } else if (battlefield.specialIndex == 1) {
                        g.drawString("长蛇阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    } else if (battlefield.specialIndex == 2) {
                        g.drawString("诛邪阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    } else if (battlefield.specialIndex == 3) {
                        g.drawString("鹤翼阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    } else if (battlefield.specialIndex == 4) {
                        g.drawString("背水阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    } else if (battlefield.specialIndex == 5) {
                        g.drawString("冲方阵", 220, 50, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            // 依次遍历每个精灵排序，按照y坐标逐个绘制
            int total = unitCount + enemyCount;
            // activeSpriteCount must not exceed the 100 slots of activeSprites.
            if (activeSprites != null) {
                total += activeSpriteCount;
            }
            // Indices below unitCount are allies, then come the enemies, then the effect sprites,
            // so an index in order tells which side a sprite belongs to.
            Sprite[] sprites = new Sprite[total];
            int[] order = new int[total];
            int[] keys = new int[total];
            for (int i = 0; i < total; i++) {
                if (i < unitCount) {
                    sprites[i] = allies[i];
                    keys[i] = allies[i].y;
                    order[i] = i;
                } else if (i < unitCount + enemyCount) {
                    sprites[i] = enemies[i - unitCount];
                    keys[i] = enemies[i - unitCount].y;
                    order[i] = i;
                } else {
                    sprites[i] = activeSprites[i - unitCount - enemyCount];
                    keys[i] = activeSprites[i - unitCount - enemyCount].y;
                    order[i] = i;
                }
            }
            // Exchange sort on y in which keys and order swap together, so order lists indices
            // from the smallest y to the largest. For example, keys 140, 120, 160 give order 1, 0,
            // 2, and sprites lower on screen are drawn later, over the others.
            for (int i = 0; i < total; i++) {
                for (int j = i + 1; j < total; j++) {
                    if (keys[i] > keys[j]) {
                        int key = keys[i];
                        keys[i] = keys[j];
                        keys[j] = key;
                        int orderTmp = order[i];
                        order[i] = order[j];
                        order[j] = orderTmp;
                    }
                }
            }
            for (int i = 0; i < total; i++) { // 以从上向下的顺序绘制sprite
                if (sprites[order[i]] != null) {
                    // Inactive sprites are not drawn, but allies and enemies still run the popup
                    // loop below.
                    if (sprites[order[i]].active) {
                        if (phase == 8) {
                            // 按需隐藏行动者和目标，不绘制
                            if (actionQueue[activeIndex][0] == 4) {
                                // For a capture command, the hero and the enemy are both hidden
                                // once lockTarget is set. The enemy's index in the combined array
                                // is its queued target plus unitCount.
                                if (!lockTarget || (activeIndex != order[i]
                                    && actionQueue[activeIndex][1] + unitCount != order[i])) {
                                    sprites[order[i]].draw(g, 0, 0);
                                }
                            } else if (order[i] < unitCount && (heroIndices[order[i]] == 1 || heroIndices[order[i]] == 3)) {
                                if ((actionStage < 2 && castStep < 2) || order[i] != activeIndex) {
                                    sprites[order[i]].draw(g, 0, 0);
                                }
                            } else {
                                sprites[order[i]].draw(g, 0, 0);
                            }
                        } else {
                            sprites[order[i]].draw(g, 0, 0);
                        } // 绘制一个sprite
                    }
                    // Effect sprites carry no popups, so only allies and enemies go on to the
                    // popup loop.
                    if (order[i] >= unitCount + enemyCount) {
                        continue;
                    }
                    for (int j = 0; j < sprites[order[i]].popupActive.length; j++) { // 将本次被攻击的模型信息一同绘制
                        if (sprites[order[i]].popupActive[j]) { // 被攻击头顶图示与类型一同绘制
                            // Each popup drifts 2 px right per frame while it bounces. The stage
                            // checks are not exclusive, so a stage that ends hands over within the
                            // same frame. The heights drawn run 5, 10, 15, 15, 10, 5, 5, 10, 10,
                            // 5, 0, and the slot is freed after the 11th frame, 22 px right of
                            // where it started.
                            sprites[order[i]].popupOffsetX[j] += 2; // 右移
                            if (sprites[order[i]].popupStage[j] == 0) { // 向上弹跳
                                sprites[order[i]].popupOffsetY[j] += 5;
                                if (sprites[order[i]].popupOffsetY[j] >= 20) { // 弹跳至最高，下一个状态
                                    sprites[order[i]].popupStage[j]++;
                                }
                            }
                            if (sprites[order[i]].popupStage[j] == 1) { // 向下弹跳
                                sprites[order[i]].popupOffsetY[j] -= 5;
                                if (sprites[order[i]].popupOffsetY[j] <= 0) { // 弹跳至最低，下一个状态
                                    sprites[order[i]].popupStage[j]++;
                                }
                            }
                            if (sprites[order[i]].popupStage[j] == 2) { // 向上弹跳
                                sprites[order[i]].popupOffsetY[j] += 5;
                                if (sprites[order[i]].popupOffsetY[j] >= 15) { // 弹跳至最高，下一个状态
                                    sprites[order[i]].popupStage[j]++;
                                }
                            }
                            if (sprites[order[i]].popupStage[j] == 3) { // 向下弹跳
                                sprites[order[i]].popupOffsetY[j] -= 5;
                                if (sprites[order[i]].popupOffsetY[j] <= 0) { // 弹跳至最低，下一个状态
                                    sprites[order[i]].popupStage[j]++;
                                }
                            }
                            // Fields of popup slot j: kind chooses the number image or text,
                            // status adds a label, and value is the number. The text sits 50 px
                            // above the sprite's y, raised by the bounce, and 20 px left of its x
                            // plus the drift.
                            int kind = sprites[order[i]].popupType[j];
                            int status = sprites[order[i]].popupStatus[j];
                            int value = sprites[order[i]].popupValue[j];
                            int baseX = sprites[order[i]].x + sprites[order[i]].popupOffsetX[j];
                            int textY = sprites[order[i]].y - 50 - sprites[order[i]].popupOffsetY[j];
                            RandomUtil.resetClip(g);
                            int textX = baseX - 20;
                            String text = "";
                            // Kind 0 draws a minus value with image 15, kind 1 a red text label,
                            // kind 2 a minus value with image 5 and kind 3 a plus value with image
                            // 5. Other kinds draw no number.
                            if (kind == 0) { // 显示伤害
                                RandomUtil.drawNumber(
                                    g, 
                                    text + "-" + value, 
                                    battleImages[15], 
                                    textX, 
                                    textY, 
                                    Graphics.TOP | Graphics.LEFT
                                );
                            } else if (kind == 1) { // 躲闪
                                g.setColor(255, 0, 0);
                                g.drawString("闪避", textX, textY, 0);
                            } else if (kind == 2) { // 显示减血
                                RandomUtil.drawNumber(
                                    g, 
                                    text + "-" + value, 
                                    battleImages[5], 
                                    textX, 
                                    textY, 
                                    Graphics.TOP | Graphics.LEFT
                                );
                            } else if (kind == 3) { // 显示加血
                                RandomUtil.drawNumber(
                                    g, 
                                    text + "+" + value, 
                                    battleImages[5], 
                                    textX, 
                                    textY, 
                                    Graphics.TOP | Graphics.LEFT
                                );
                            }
                            // Status values 1 to 4 add a red label 20 px left of and 10 px above
                            // the number, and 0 adds none.
                            if (status > 0) { // 显示状态
                                g.setColor(255, 0, 0);
                                if (status - 1 == 0) { // 冰冻
                                    g.drawString("冰冻", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 1) { // 中毒
                                    g.drawString("中毒", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 2) { // 混乱
                                    g.drawString("混乱", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 3) {
                                    g.drawString("破防", textX - 20, textY - 10, 0);
                                }
                            }
                            // Stage 4 follows the final drop. Every field is zeroed and the slot
                            // is freed for the next showNumber.
                            if (sprites[order[i]].popupStage[j] == 4) { // 更新标记为已完成
                                sprites[order[i]].popupStage[j] = 0;
                                sprites[order[i]].popupOffsetX[j] = 0;
                                sprites[order[i]].popupOffsetY[j] = 0;
                                sprites[order[i]].popupValue[j] = 0;
                                sprites[order[i]].popupType[j] = 0;
                                sprites[order[i]].popupStatus[j] = 0;
                                sprites[order[i]].popupActive[j] = false;
                            }
                        } else {
                            sprites[order[i]].popupOffsetX[j] = 0;
                            sprites[order[i]].popupOffsetY[j] = 0;
                            sprites[order[i]].popupStage[j] = 0;
                            sprites[order[i]].popupValue[j] = 0;
                            sprites[order[i]].popupType[j] = 0;
                            sprites[order[i]].popupStatus[j] = 0;
                        }
                    }
                }
            }
            // Frames 1 to 5 grow a box around y 163 by 8 px per frame (frame 3 gives y 151 and
            // height 24), and frames 6 to 9 show the full bar from y 143 to 183. From frame 11 one
            // more letter of actionLabel appears per frame. The banner closes after frame 21, so
            // at most 11 letters are ever shown.
            if (bannerShown) {
                bannerTimer++;
                if (bannerTimer <= 5) { // 开场方框动画
                    g.setColor(0);
                    g.fillRect(-1, 163 - 40 * bannerTimer / 10, 242, 40 * bannerTimer / 5);
                    g.setColor(16711680);
                    g.drawRect(0, 163 - 40 * bannerTimer / 10, 240, 40 * bannerTimer / 5);
                } else if (bannerTimer >= 5 && bannerTimer < 10) { // 显示方框
                    g.setColor(3043788);
                    g.fillRect(0, 143, 240, 40);
                    RandomUtil.resetClip(g);
                } else if (bannerTimer >= 10) {
                    g.setColor(3043788);
                    g.fillRect(0, 143, 240, 40);
                    RandomUtil.resetClip(g);
                    // 文字逐帧逐字显示
                    g.setColor(16763904);
                    String text = "";
                    for (int i = 0; i < bannerTimer - 10 && i < actionLabel.length(); i++) {
                        text = text + actionLabel.charAt(i);
                    }
                    g.drawString(text, 30, 148, 0);
                }
                if (bannerTimer > 20) { // 动画结束
                    bannerShown = false;
                    bannerTimer = 0;
                }
            }
            // The top and bottom frames are skipped during the intro and in result phases 10 and
            // 12, and phase 0 keeps only the top one.
            if (phase != -1 && phase != 10 && phase != 12) { // 绘制上下面板
                if (phase != 0) { // 绘制下方面板
                    GameCanvas.drawFilledBox(
                        g, 
                        0, 
                        261, 
                        240, 
                        59
                    );
                    GameCanvas.drawFrame(
                        g, 
                        0, 
                        261, 
                        240, 
                        59
                    );
                }
                GameCanvas.drawFilledBox(g, 0, 0, 240, 38);
                GameCanvas.drawFrame(g, 0, 0, 240, 38);
            }
            switch (phase) {
                case 0:
                    {
                        RandomUtil.resetClip(g);
                        break;
                    }
                case 1:
                    drawCommandMenu(g);
                    break;
                case 2:
                    {
                        RandomUtil.resetClip(g);
                        // In phase 2, menuCursor 0 shows the pointer over the enemy at
                        // targetCursor together with that enemy's panel.
                        if (menuCursor == 0) {
                            pointer.setAction(0);
                            drawEnemyInfo(g, targetCursor);
                            pointer.draw(
                                g, 
                                enemyHomes[targetCursor][0], 
                                enemyHomes[targetCursor][1] - enemies[targetCursor].animation.getHeight()
                            );
                        } else if (menuCursor == 1) {
                            drawPartyBars(g);
                        }
                        break;
                    }
                case 3:
                    drawSkillMenu(g);
                    break;
                case 4:
                    drawShop(g);
                    break;
                case 5:
                    drawItemMenu(g);
                    break;
                case 6:
                    {
                        RandomUtil.resetClip(g);
                        if (menuCursor == 0) {
                            pointer.setAction(0);
                            pointer.draw(
                                g, 
                                enemyHomes[targetCursor][0], 
                                enemyHomes[targetCursor][1] - enemies[targetCursor].animation.getHeight()
                            );
                            drawEnemyInfo(g, targetCursor);
                        } else if (menuCursor == 1) { // 不能对boss使用时的提示
                            RandomUtil.resetClip(g);
                            RandomUtil.fillPanel(
                                g, 
                                16639936, 
                                40, 
                                145, 
                                180, 
                                35
                            );
                            g.setColor(4466728);
                            g.drawString("不能对boss使用", 120, 151, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    }
                case 7:
                    drawPartyBars(g);
                    break;
                case 9:
                    // During the enemy turn, the acting enemy's panel shows while aiState is 0 or
                    // 1. Once the enemy attacks, the party bars replace it.
                    if (aiState == 0 || aiState == 1) {
                        drawEnemyInfo(g, activeEnemy);
                    } else {
                        drawPartyBars(g);
                    }
                    break;
                case 10:
                    drawBattleResult(g);
                    break;
                case 11: // 战斗失败
                    {
                        RandomUtil.resetClip(g);
                        RandomUtil.fillPanel(
                            g, 
                            16639936, 
                            40, 
                            160, 
                            160, 
                            30
                        );
                        g.setColor(4466728);
                        g.drawString("战斗失败", 120, 164, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                case 12: // 战斗胜利
                    {
                        // The victory panel slides in as panelSlide grows. For example, panelSlide
                        // 240 puts it at x = 40. The text is centred at x = 120 (anchor 17 is
                        // TOP|HCENTER) and does not slide with the panel.
                        int offsetX = -200 + panelSlide;
                        // Nothing is drawn until settleRewards sets victoryShown, and the text
                        // waits for panelShown, which follows the slide-in.
                        if (victoryShown) {
                            RandomUtil.resetClip(g);
                            RandomUtil.fillPanel(
                                g, 
                                16639936, 
                                offsetX, 
                                60, 
                                140, 
                                74
                            );
                            if (panelShown) {
                                g.setColor(4466728);
                                g.drawString("战斗胜利", 120, 64, Graphics.TOP | Graphics.HCENTER);
                                g.drawString(
                                    "获得" + expGained + "经验", 
                                    120, 
                                    86, 
                                    Graphics.TOP | Graphics.HCENTER
                                );
                                g.drawString(
                                    "获得" + goldGained + "金钱", 
                                    120, 
                                    108, 
                                    Graphics.TOP | Graphics.HCENTER
                                );
                            }
                        }
                        break;
                    }
                case 14:
                    drawHelpMenu(g);
                    break;
            }
            // Lasts 6 frames: damageFlashTimer counts up, and the flag clears once it passes 5.
            if (damageFlash) {
                RandomUtil.resetClip(g);
                damageFlashTimer++;
                if (damageFlashTimer > 5) {
                    damageFlash = false;
                    damageFlashTimer = 0;
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the command menu of phase 1: the pointer on the hero who is choosing, the party bars,
     * a row of six labels, and the current label again at the centre.
     */
    private void drawCommandMenu(Graphics g) {
        RandomUtil.resetClip(g);
        pointer.setAction(0);
        pointer.draw(
            g, 
            allyHomes[selectedIndex][0], 
            allyHomes[selectedIndex][1] - allies[selectedIndex].animation.getHeight()
        );
        drawPartyBars(g); // 绘制我方血条蓝条
        RandomUtil.resetClip(g);
        // Colour -1 gives white, since setColor keeps only the low 24 bits.
        g.setColor(-1);
        // Labels are spaced 25 px apart starting at x = 30 with anchor BOTTOM|LEFT. The selected
        // one (menuCursor) is drawn at y = 240, the others at y = 260.
        for (int i = 0; i < 6; i++) { // 依次绘制这六个选项
            // Without the host's layoutFlag, row 5 is drawn in a grey tone whether or not it is
            // selected. It comes last in the loop, so the colour change does not reach the other
            // labels.
            if (menuCursor == i) { // 当前选中的菜单
                if (!battleHost.layoutFlag) {
                    if (i == 5) { // 灰显破
                        g.setColor(3435117);
                        g.drawString(menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else { // 开启时直接显示
                    g.drawString(menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                if (!battleHost.layoutFlag) {
                    if (i == 5) { // 灰显破
                        g.setColor(3435117);
                        g.drawString(menuLabels[i], i * 25 + 30, 260, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(menuLabels[i], i * 25 + 30, 260, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else { // 开启时直接显示
                    g.drawString(menuLabels[i], i * 25 + 30, 260, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        // 当前选择的菜单效果
        g.setColor(-1);
        // labelTimer counts up to 2 and then stays there. Both branches draw the same label.
        if (labelTimer < 2) {
            labelTimer++;
            if (!battleHost.layoutFlag) {
                if (menuCursor == 5) { // 灰显破
                    g.setColor(3435117);
                    g.drawString(menuLabels[menuCursor], 120, 160, Graphics.TOP | Graphics.HCENTER);
                } else {
                    RandomUtil.drawText(
                        g, 
                        menuLabels[menuCursor], 
                        120, 
                        160, 
                        -1, 
                        200, 
                        Graphics.TOP | Graphics.HCENTER
                    );
                }
            } else { // 开启时直接显示
                RandomUtil.drawText(
                    g, 
                    menuLabels[menuCursor], 
                    120, 
                    160, 
                    -1, 
                    200, 
                    Graphics.TOP | Graphics.HCENTER
                );
            }
        } else {
            if (!battleHost.layoutFlag) {
                if (menuCursor == 5) { // 灰显破
                    g.setColor(3435117);
                    g.drawString(menuLabels[menuCursor], 120, 160, Graphics.TOP | Graphics.HCENTER);
                } else {
                    RandomUtil.drawText(
                        g, 
                        menuLabels[menuCursor], 
                        120, 
                        160, 
                        -1, 
                        200, 
                        Graphics.TOP | Graphics.HCENTER
                    );
                }
            } else { // 开启时直接显示
                RandomUtil.drawText(
                    g, 
                    menuLabels[menuCursor], 
                    120, 
                    160, 
                    -1, 
                    200, 
                    Graphics.TOP | Graphics.HCENTER
                );
            }
        }
        if (phase == 15) {
            GameCanvas.drawFilledBox(
                g, 
                40, 
                143, 
                160, 
                35
            );
            GameCanvas.drawFrame(
                g, 
                40, 
                143, 
                160, 
                35
            );
            g.setColor(0);
            g.drawString("当前战斗不能用灭", 120, 271, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 戦闘結果（獲得物品・レベルアップ）のパネルを描画する。
     *
     * @param g Graphics
     */
    private void drawBattleResult(Graphics g) {
	// menuCursor picks the panel here: 0 shows the reward list and 1 shows the level-up of the entry
	// at pageIndex. Any other value draws nothing.
	switch (this.menuCursor) {
	case 0: {
	    // The panel slides with panelSlide: 0 puts it at x -200, off screen, and 240 puts it at x
	    // 40. Its height grows by 22 px per reward row, so 3 rows give 118.
	    int panelX = -200 + this.panelSlide;
	    RandomUtil.fillPanel(g, 16639936, panelX, 70, 130, 52 + this.rewardCount * 22);
	    if (this.panelShown) {
		g.setColor(4466728);
		g.drawString("获得物品", 100, 75, Graphics.TOP | Graphics.HCENTER);
		g.drawLine(panelX + 12, 97, panelX + 130 - 12, 97);
		// With no drops, a single placeholder line is drawn instead of the list.
		if (this.rewardCount == 0) {
		    g.drawString("无", 100, 98, Graphics.TOP | Graphics.HCENTER);
		    return;
		}
		for (int i = 0; i < this.rewardCount; ++i) {
		    // An Action is built from each drop id only to read its name, and the count follows an
		    // x.
		    Action item = new Action(this.drops[i][0], 0);
		    g.setColor(116001);
		    g.drawString("" + item.name + "x" + this.drops[i][1], 100, 98 + i * 22, Graphics.TOP | Graphics.HCENTER);
		}
		return;
	    }
	    break;
	}
	case 1: {
	    int index = this.pageIndex;
	    int panelX = -200 + this.panelSlide;
	    int rows = 7;
	    // levelUps[index][0] is a party position, and heroIndices maps it to a character number.
	    // Only character 0 can get the extra formation row.
	    if (this.formationUnlocked && this.heroIndices[this.levelUps[index][0]] == 0) {
		rows = 8;
	    }
	    // The height is 8 + rows × 22: 162 for the seven plain rows, or 184 with the formation
	    // row.
	    RandomUtil.fillPanel(g, 16639936, panelX, 20, 160, 8 + rows * 22);
	    if (this.panelShown) {
		g.setColor(4466728);
		g.drawString(this.battlefield.names[this.heroIndices[this.levelUps[index][0]]] + "升级", 120, 25, Graphics.TOP | Graphics.HCENTER);
		g.setColor(116001);
		// The first line compares the level stored on the sprite before settlement with the hero's
		// current level.
		g.drawString(this.allies[this.levelUps[index][0]].levelBefore + "级->"
			+ this.battlefield.getLevel(this.heroIndices[this.levelUps[index][0]]) + "级", 120, 46, Graphics.TOP | Graphics.HCENTER);
		// The sprite still holds the old level and getLevel returns the new one, so levelsGained is the
		// number of levels gained.
		int levelsGained = this.battlefield.getLevel(this.heroIndices[this.levelUps[index][0]])
			- this.allies[this.levelUps[index][0]].levelBefore;
		// Each gain is levelsGained times a per-level value from the stats columns: 13 for attack, 15 for
		// life, 16 for qi and 14 for defense. For example, 2 levels at 5 per level show +10.
		RandomUtil.drawOutlinedText(g, "攻击+"
			+ (levelsGained * this.battlefield.stats[this.heroIndices[this.levelUps[index][0]]][13]), 120, 68, 7546642,
			16777215, Graphics.TOP | Graphics.HCENTER);
		RandomUtil.drawOutlinedText(g, "生命+"
			+ (levelsGained * this.battlefield.stats[this.heroIndices[this.levelUps[index][0]]][15]), 120, 90, 7546642,
			16777215, Graphics.TOP | Graphics.HCENTER);
		RandomUtil.drawOutlinedText(g, "真气+"
			+ (levelsGained * this.battlefield.stats[this.heroIndices[this.levelUps[index][0]]][16]), 120, 112, 7546642,
			16777215, Graphics.TOP | Graphics.HCENTER);
		RandomUtil.drawOutlinedText(g, "防御+"
			+ (levelsGained * this.battlefield.stats[this.heroIndices[this.levelUps[index][0]]][14]), 120, 134, 7546642,
			16777215, Graphics.TOP | Graphics.HCENTER);
		// The formation name is chosen by level / 10, so level 30 names entry 3. Levels of 60 and
		// above skip the row, which keeps the index inside the six names.
		if (this.formationUnlocked && this.heroIndices[this.levelUps[index][0]] == 0
			&& this.battlefield.getLevel(this.heroIndices[this.levelUps[index][0]]) < 60) {
		    String[] s = { "白马阵", "长蛇阵", "诛邪阵", "鹤翼阵", "背水阵", "冲方阵" };
		    RandomUtil.drawOutlinedText(g, "习得"
			    + s[this.battlefield.getLevel(this.heroIndices[this.levelUps[index][0]]) / 10], 120, 156,
			    7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
		}
	    }
	    break;
	}
	default:
	    break;
	}
    }

    /**
     * 戦闘中のショップ画面を描画する。
     *
     * @param g Graphics
     */
    private void drawShop(Graphics g) {
	// The title comes first, then the sub-screen for subState: 0 is the three-row list, 1 the
	// quantity panel and 2 the purchase result.
	g.setColor(0);
	g.drawString("战斗商店", 30, 8, Graphics.TOP | Graphics.LEFT);
	switch (this.subState) {
	case 0:
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 100, 160, 123);
	    // Only three rows are shown. scrollOffset is the first visible entry and menuCursor is the row
	    // within that window (0 to 2), so entries must exist up to scrollOffset + 2.
	    for (int i = 0; i < 3; ++i) {
		g.setColor(6045739);
		g.drawString(this.shop.items[0][i + this.scrollOffset].name, 120, 110 + i * 30, Graphics.TOP | Graphics.HCENTER);
	    }
	    g.setColor(16639936);
	    // The highlighted row is drawn again over its plain copy, with a band behind it and a
	    // stronger colour.
	    g.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
	    g.setColor(116001);
	    g.drawString(this.shop.items[0][this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, Graphics.TOP | Graphics.HCENTER);
	    g.setColor(13534542);
	    g.fillRect(40, 197, 160, 25);
	    g.setColor(787094);
	    // The price of the highlighted item sits in the bar at y 197.
	    g.drawString(this.shop.items[0][this.menuCursor + this.scrollOffset].price + " 两", 120, 200, Graphics.TOP | Graphics.HCENTER);
	    g.setClip(23, 270, 194, 50);
	    // Descriptions wider than 90 px scroll. textScrollX grows by 2 per frame, and once it
	    // passes (length - 4) × charWidth it jumps to -210 so the text comes back in from the
	    // right. For example, 20 characters at charWidth 12 scroll until 192 and then restart.
	    if (ItemInfo.describe(this.shop.items[0][this.menuCursor + this.scrollOffset].id).length()
		    * GameCanvas.charWidth > 90) {
		this.textScrollX += 2;
		if (this.textScrollX > ((ItemInfo.describe(this.shop.items[0][this.menuCursor + this.scrollOffset].id).length()) - 4)
			* GameCanvas.charWidth) {
		    this.textScrollX = -210;
		}
		g.setClip(10, 0, 220, 320);
		g.setColor(0);
		g.drawString(ItemInfo.describe(this.shop.items[0][this.menuCursor + this.scrollOffset].id), 20 - this.textScrollX, 290,
			Graphics.TOP | Graphics.LEFT);
	    } else {
		g.setColor(0);
		g.drawString(ItemInfo.describe(this.shop.items[0][this.menuCursor + this.scrollOffset].id), 120, 290, Graphics.TOP | Graphics.HCENTER);
	    }
	    // The clip is restored to the whole screen before the panel border is drawn.
	    g.setClip(0, 0, 240, 320);
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 123);
	    return;
	case 1:
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 85, 160, 153);
	    g.setColor(6045739);
	    g.drawString(this.shop.items[0][this.menuCursor + this.scrollOffset].name, 120, 95, Graphics.TOP | Graphics.HCENTER);
	    g.setColor(16639936);
	    g.fillRect(40, 122, 160, 25);
	    g.setColor(4466728);
	    // Shows buyCount, the total price (price × buyCount) and the player's money; 4 items at 30
	    // each show 120.
	    g.drawString("" + this.buyCount + "个", 120, 125, Graphics.TOP | Graphics.HCENTER);
	    g.setColor(6045739);
	    g.drawString("总价：" + (this.shop.items[0][this.menuCursor + this.scrollOffset].price * this.buyCount)
		    + "两", 120, 155, Graphics.TOP | Graphics.HCENTER);
	    g.setColor(6045739);
	    g.drawString("金钱：" + this.battlefield.gold + "两", 120, 185, Graphics.TOP | Graphics.HCENTER);

	    g.drawString("确定", 55, 215, Graphics.TOP | Graphics.LEFT);
	    g.drawString("取消", 185, 215, Graphics.TOP | Graphics.RIGHT);
	    g.setColor(0);
	    g.drawString(ItemInfo.describe(this.shop.items[0][this.menuCursor + this.scrollOffset].id), 120, 290, Graphics.TOP | Graphics.HCENTER);

	    RandomUtil.drawPanelBorder(g, 40, 85, 160, 153);
	    return;
	case 2:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    // actionResult 0, 1 and 2 each have a message. Any other value leaves the panel empty.
	    if (this.actionResult == 0) {
		g.drawString("购买成功", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    } else if (this.actionResult == 1) {
		g.drawString("金钱不够", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    } else if (this.actionResult == 2) {
		g.drawString("超过最大携带数量", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * 薬品使用画面を描画する。
     *
     * @param g Graphics
     */
    private void drawItemMenu(Graphics g) {
	// Draws the item phase: the list (subState 0), the target choice (1), and the flee and
	// cannot-use notices (4 and 5).
	RandomUtil.resetClip(g);
	switch (this.subState) {
	case 0:
	    g.setColor(0);
	    g.drawString("使用药品", 30, 8, Graphics.TOP | Graphics.LEFT);
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 100, 160, 123);
	    if (this.battlefield.bag.items != null) {
		// With three items or fewer the names are drawn from index 0. The phase 5 down handler
		// does not scroll such a short list, so scrollOffset is expected to be 0 here.
		if (this.battlefield.bag.items.length <= 3) {
		    for (int i = 0; i < this.battlefield.bag.items.length; ++i) {
			g.setColor(6045739);
			g.drawString(this.battlefield.bag.items[i].name, 120, 110 + i * 30, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
		    g.setColor(116001);
		    g.drawString(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, Graphics.TOP | Graphics.HCENTER);
		    g.setColor(13534542);
		    g.fillRect(40, 192, 160, 30);
		    g.setColor(787094);
		    g.drawString(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].count + "个", 120, 195, Graphics.TOP | Graphics.HCENTER);
		    g.setClip(23, 270, 194, 50);
		    if (ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setClip(10, 0, 220, 320);
			g.setColor(0);
			g.drawString(ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id), 20 - this.textScrollX, 290, Graphics.TOP | Graphics.LEFT);
		    } else {
			g.setColor(0);
			g.drawString(ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id), 120, 290, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setClip(0, 0, 240, 320);
		} else {
		    for (int i = 0; i < 3; ++i) {
			g.setColor(6045739);
			g.drawString(this.battlefield.bag.items[i + this.scrollOffset].name, 120, 110 + i * 30, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
		    g.setColor(116001);
		    g.drawString(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].name, 120, 110 + 30 * this.menuCursor, Graphics.TOP | Graphics.HCENTER);
		    g.setColor(13534542);
		    g.fillRect(40, 192, 160, 30);
		    g.setColor(787094);
		    g.drawString(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].count + "个", 120, 195, Graphics.TOP | Graphics.HCENTER);
		    g.setClip(23, 270, 194, 50);
		    if (ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setClip(10, 0, 220, 320);
			g.setColor(0);
			g.drawString(ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id), 20 - this.textScrollX, 290, Graphics.TOP | Graphics.LEFT);
		    } else {
			g.setColor(0);
			g.drawString(ItemInfo.describe(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id), 120, 290, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setClip(0, 0, 240, 320);
		}
	    }
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 123);
	    return;
	case 1:
	    // scope == 0 marks a single-target item, which puts the pointer on targetCursor only. Any
	    // other value marks every party member.
	    if (this.battlefield.bag.items[this.menuCursor + this.scrollOffset].scope == 0) {
		// 単体対象: 対象の味方にカーソルを置き、その体力と真気を表示する
		this.pointer.setAction(0);
		this.pointer.draw(g, this.allyHomes[this.targetCursor][0], this.allyHomes[this.targetCursor][1]
			- this.allies[this.targetCursor].animation.getHeight());
		int index = this.targetCursor;
		RandomUtil.resetClip(g);
		g.drawString(this.battlefield.specials[this.battlefield.specialIndex].name, 120, 8, Graphics.TOP | Graphics.HCENTER);
		// In battleHost mode 4 the denominator is fixed at 7 instead of the skill's cost.
		if (this.battleHost.chapterId == 4) {
		    g.drawString("" + this.battlefield.specialPower + "/" + 7, 175, 10, 0);
		} else {
		    g.drawString("" + this.battlefield.specialPower + "/"
			    + this.battlefield.specials[this.battlefield.specialIndex].cost, 175, 10, 0);
		}
		RandomUtil.resetClip(g);
		// battleImages[11] holds three stacked strips. The bottom third is the empty bar, the top third
		// is the life fill and the middle third is the qi fill.
		RandomUtil.drawRegion(g, this.battleImages[11], 14, 292, 0,
			(this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3,
			Graphics.BOTTOM | Graphics.LEFT);
		RandomUtil.drawRegion(g, this.battleImages[11], 14, 292, 0, 0,
			this.battleImages[11].getWidth() * this.battlefield.getHp(this.heroIndices[index])
				/ this.battlefield.getMaxHp(this.heroIndices[index]), this.battleImages[11].getHeight() / 3, Graphics.BOTTOM | Graphics.LEFT);
		RandomUtil.drawNumber(g, (this.battlefield.getHp(this.heroIndices[index])) + "/", this.battleImages[6], 58, 292
			- this.battleImages[11].getHeight() / 3, Graphics.TOP | Graphics.RIGHT);
		RandomUtil.drawNumber(g, ("" + this.battlefield.getMaxHp(this.heroIndices[index])), this.battleImages[6], 58, 292
			- this.battleImages[11].getHeight() / 3, Graphics.TOP | Graphics.LEFT);
		RandomUtil.drawRegion(g, this.battleImages[11], 14, 305, 0,
			(this.battleImages[11].getHeight() << 1) / 3, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3,
			Graphics.BOTTOM | Graphics.LEFT);
		RandomUtil.drawRegion(g, this.battleImages[11], 14, 305, 0, this.battleImages[11].getHeight() / 3,
			this.battleImages[11].getWidth() * this.battlefield.getMp(this.heroIndices[index])
				/ this.battlefield.getMaxMp(this.heroIndices[index]), this.battleImages[11].getHeight() / 3, Graphics.BOTTOM | Graphics.LEFT);
		RandomUtil.drawNumber(g, (this.battlefield.getMp(this.heroIndices[index])) + "/", this.battleImages[6], 58, 305
			- this.battleImages[11].getHeight() / 3, Graphics.TOP | Graphics.RIGHT);
		RandomUtil.drawNumber(g, ("" + this.battlefield.getMaxMp(this.heroIndices[index])), this.battleImages[6], 58, 305
			- this.battleImages[11].getHeight() / 3, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    // Multi-target items show a pointer over every party member.
	    for (int i = 0; i < this.unitCount; ++i) {
		this.pointer.setAction(0);
		this.pointer.draw(g, this.allyHomes[i][0], this.allyHomes[i][1]
			- this.allies[i].animation.getHeight());
	    }
	    drawPartyBars(g);
	    return;
	case 4:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 33);
	    g.setColor(4466728);
	    g.drawString("逃跑成功", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    return;
	case 5:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("不能使用", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    break;
	default:
	    break;
	}
    }

    /**
     * 技能使用画面を描画する。
     *
     * @param g Graphics
     */
    private void drawSkillMenu(Graphics g) {
	// Draws the skill phase: the list (subState 0), the enemy or ally target (1 and 2) and the
	// three notices (3 to 5).
	RandomUtil.resetClip(g);
	switch (this.subState) {
	case 0:
	    g.setColor(0);
	    g.drawString("使用技能", 30, 8, Graphics.TOP | Graphics.LEFT);
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    // Skill rows are 20 px apart starting at y 110, and the cost bar sits at y 167.
	    g.fillRect(40, 100, 160, 68);
	    if (this.skillCount != 0) {
		if (this.skillCount <= 3) {
		    for (int i = 0; i < this.skillCount; ++i) {
			g.setColor(6045739);
			g.drawString(this.battlefield.skills[this.heroIndices[this.selectedIndex]][i].nameText, 120, 140 + i * 20 - 30, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 140 + 20 * this.menuCursor - 3 - 30, 160, 25);
		    g.setColor(116001);
		    g.drawString(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].nameText, 120, 140
			    + 20 * this.menuCursor - 30, Graphics.TOP | Graphics.HCENTER);
		    g.setColor(13534542);
		    g.fillRect(40, 167, 160, 25);
		    g.setColor(787094);
		    g.drawString(
			    this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].costLabel,
			    120, 170, Graphics.TOP | Graphics.HCENTER);
		    // In this branch the description scrolls only when wider than 180 px, while the
		    // longer-list branch below uses 90.
		    g.setClip(20, 270, 200, 50);
		    if (ItemInfo
			    .describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 180) {
			this.textScrollX += 2;
			if (this.textScrollX > ((ItemInfo.describe(
				this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setColor(0);
			g.drawString(
				ItemInfo.describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor
					+ this.scrollOffset]), 20 - this.textScrollX, 290, Graphics.TOP | Graphics.LEFT);
		    } else {
			g.setColor(0);
			g.drawString(
				ItemInfo.describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor
					+ this.scrollOffset]), 120, 290, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setClip(0, 0, 240, 320);
		} else {
		    for (int i = 0; i < 3; ++i) {
			g.setColor(6045739);
			g.drawString(this.battlefield.skills[this.heroIndices[this.selectedIndex]][i + this.scrollOffset].nameText, 120, 140 + i
				* 20 - 30, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 140 + 20 * this.menuCursor - 3 - 30, 160, 25);
		    g.setColor(116001);
		    g.drawString(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].nameText, 120, 140
			    + 20 * this.menuCursor - 30, Graphics.TOP | Graphics.HCENTER);
		    g.setColor(13534542);
		    g.fillRect(40, 167, 160, 25);
		    g.setColor(787094);
		    g.drawString(
			    this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].costLabel,
			    120, 170, Graphics.TOP | Graphics.HCENTER);
		    g.setClip(20, 270, 200, 50);
		    if (ItemInfo
			    .describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((ItemInfo.describe(
				this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setColor(0);
			g.drawString(
				ItemInfo.describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor
					+ this.scrollOffset]), 20 - this.textScrollX, 290, Graphics.TOP | Graphics.LEFT);
		    } else {
			g.setColor(0);
			g.drawString(
				ItemInfo.describe(this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor
					+ this.scrollOffset]), 120, 290, Graphics.TOP | Graphics.HCENTER);
		    }
		    g.setClip(0, 0, 240, 320);
		}
	    }
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 93);
	    return;
	case 1:
	    // The target pointer shows only while actionStage is 0. With any other step, case 1 draws
	    // nothing.
	    if (this.actionStage == 0) {
		// Only the first selectedUnits entry is marked, because phase 8 adds any further targets
		// when it resolves the skill.
		drawEnemyInfo(g, this.selectedUnits[0]);
		for (int i = 0; i < 1; ++i) {
		    this.pointer.setAction(0);
		    this.pointer.draw(g, this.enemyHomes[this.selectedUnits[0]][0], this.enemyHomes[this.selectedUnits[0]][1]
			    - this.enemies[this.selectedUnits[0]].animation.getHeight());
		}
		return;
	    }
	    break;
	case 2:
	    if (this.actionStage == 0) {
		for (int i = 0; i < 1; ++i) {
		    this.pointer.setAction(0);
		    this.pointer.draw(g, this.allyHomes[this.selectedUnits[0]][0], this.allyHomes[this.selectedUnits[0]][1]
			    - this.allies[this.selectedUnits[0]].animation.getHeight());
		}
	    }
	    // Party status is drawn even after the pointer disappears.
	    drawPartyBars(g);
	    return;
	case 3:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("真气不足", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    return;
	case 4:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("怒气不足", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    return;
	case 5:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("当前主角阵亡", 120, 150, Graphics.TOP | Graphics.HCENTER);
	    break;
	default:
	    break;
	}
    }

    /**
     * 行動コマンドメニューを描画する。
     *
     * @param g Graphics
     */
    private void drawHelpMenu(Graphics g) {
	// Same layout as the command menu, but with five labels plus the help lines of phase 14
	// between y 60 and 120.
	RandomUtil.resetClip(g);
	this.pointer.setAction(0);
	this.pointer.draw(g, this.allyHomes[this.selectedIndex][0], this.allyHomes[this.selectedIndex][1]
		- this.allies[this.selectedIndex].animation.getHeight());
	drawPartyBars(g);
	RandomUtil.resetClip(g);
	g.setColor(-1);
	// Only labels 0 to 4 are drawn here.
	for (int i = 0; i < 5; ++i) {
	    if (this.menuCursor == i) {
		if (this.battleHost.busy == false) {
		    if (i == 5) {
			g.setColor(3435117);
			g.drawString(this.menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
		    } else {
			g.drawString(this.menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
		    }
		} else {
		    g.drawString(this.menuLabels[i], i * 25 + 30, 240, Graphics.BOTTOM | Graphics.LEFT);
		}
	    } else {
		if (this.battleHost.busy == false) {
		    if (i != 5) {
			g.drawString(this.menuLabels[i], i * 25 + 30, 260, Graphics.BOTTOM | Graphics.LEFT);
			continue;
		    }
		    g.setColor(3435117);
		}
		g.drawString(this.menuLabels[i], i * 25 + 30, 260, Graphics.BOTTOM | Graphics.LEFT);
	    }
	}

	// labelTimer counts up to 2 as it does in drawCommandMenu, and the centred label is drawn the
	// same way either way.
	if (this.labelTimer < 2) {
	    this.labelTimer++;
	}
	RandomUtil.drawText(g, this.menuLabels[this.menuCursor], 120, 160, -1, 200, Graphics.TOP | Graphics.HCENTER);
	g.setColor(9865842);
	g.drawLine(0, 60, 240, 60);
	g.drawLine(0, 120, 240, 120);
	for (int i = 0; i < 2; ++i) {
	    // Up to two message lines are shown from helpLine. The length check stops early near
	    // the end of the list, and dialogLines must not be null.
	    if (i + this.helpLine < this.dialogLines.length) {
		RandomUtil.drawText(g, this.dialogLines[i + this.helpLine], 10, 63 + i * 25, 9895794, 0, 0);
	    }
	}
    }

    /**
     * Advances the battle by one tick, in this order: the pointer, the freeze while the banner
     * shows, unit and effect animation, the defeat check, the special gauge, the phase 7 trigger
     * and then the handler for the current phase.
     */
    public final void update() {
        // A RuntimeException anywhere in the tick is printed and the rest of that tick is skipped.
        // The next tick starts again from the top.
        try {
            // The pointer is ticked before the bannerShown check, so it keeps running while
            // battle logic is frozen.
            if (this.pointer != null) {
                this.pointer.update();
            }
            if (this.bannerShown) {
                return;
            }
            // Every unit sprite advances once per tick, whatever the phase.
            for (int i = 0; i < this.unitCount; ++i) {
                this.allies[i].update();
            }
            for (int i = 0; i < this.enemyCount; ++i) {
                this.enemies[i].update();
            }
            if (this.activeSprites != null) {
                // Only the first activeSpriteCount slots are live. Kind 4 sprites are moved before
                // update(), so they are drawn at their unit's position from this tick.
                for (int i = 0; i < this.activeSpriteCount; ++i) {
                    if (this.activeSprites[i].active) {
                        // effects of kind 4 stay attached to the unit they belong to
                        if (this.activeSprites[i].type == 4 && this.activeSprites[i].onAllySide) {
                            this.activeSprites[i].x = this.allies[this.activeSprites[i].targetIndex].x;
                            this.activeSprites[i].y = this.allies[this.activeSprites[i].targetIndex].y + 5;
                        } else if (this.activeSprites[i].type == 4 && !this.activeSprites[i].onAllySide) {
                            this.activeSprites[i].x = this.enemies[this.activeSprites[i].targetIndex].x;
                            this.activeSprites[i].y = this.enemies[this.activeSprites[i].targetIndex].y + 5;
                        }
                    }
                    this.activeSprites[i].update();
                }
            }
            // The scan covers allies.length rather than unitCount, so every slot in allies needs
            // a heroIndices entry.
            boolean anyHeroAlive = false;
            for (int i = 0; i < this.allies.length; ++i) {
                if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                anyHeroAlive = true;
            }
            // With every hero at 0 hp, all allies take action 6 and phase 11 handles the loss.
            if (!anyHeroAlive) {
                for (int i = 0; i < this.unitCount; ++i) {
                    this.allies[i].setAction(6);
                }
                this.phase = 11;
            }
            // a full power gauge triggers the special attack
            if (this.battleHost.chapterId == 4) {
                // In game mode 4 the special costs a fixed 7, and the gauge must exceed it: 8
                // fires and leaves 1, while 7 does not fire. specialArmed arms it once and is
                // cleared when it fires.
                if (this.battlefield.specialPower > 7 && this.specialArmed) {
                    this.battlefield.specialPower -= 7;
                    this.attackPending = true;
                    this.specialArmed = false;
                    this.specialTimer = 0;
                }
            } else if (this.battlefield.specialPower > this.battlefield.specials[this.battlefield.specialIndex].cost && this.specialArmed) {
                this.battlefield.specialPower -= this.battlefield.specials[this.battlefield.specialIndex].cost;
                this.attackPending = true;
                this.specialArmed = false;
                this.specialTimer = 0;
            }
            // While a special is pending, update() returns here every tick, so phases and stageCleared
            // wait. The effect lands on the first tick that specialTimer is above 30; this method
            // only resets it.
            if (this.attackPending) {
                if (this.specialTimer > 30) {
                    // targetType chooses the effect. 0 damages every living enemy, 1 heals living
                    // heroes, 2 clears statuses and sets attackBonus, 4 heals every active hero, 5
                    // clears statuses and 8 gives enemies a random status. 9 and 10 only play an
                    // effect on the heroes and set hasEffect or cancelled.
                    if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 0) {
                        for (int i = 0; i < this.enemies.length; ++i) {
                            if (!this.enemies[i].active) continue;
                            int attack = this.battlefield.getAttack(this.heroIndices[0]);
                            // Damage uses only the first hero's attack and attack bonus. Every
                            // multiply comes before the divides, so less is lost to truncation,
                            // but the full product must stay below 2^31. Example: attack 50, bonus
                            // 20 and power 150 give 50 * 120 * 150 / 100 / 100 = 90, which is
                            // passed to clampSubtract with the target's defense.
                            this.enemies[i].damage = clampSubtract(attack * (100 + this.allies[0].attackBonus) * this.battlefield.specials[this.battlefield.specialIndex].power / 100 / 100, this.enemyStats[i].defense);
                            this.enemyStats[i].hp = clampSubtract(this.enemyStats[i].hp, this.enemies[i].damage);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.enemies[i].x, this.enemies[i].y, false);
                            this.enemies[i].showNumber(this.enemies[i].popupIndex, 0, 0, this.enemies[i].damage);
                            // An enemy brought to 0 hp is removed at once: its status is cleared,
                            // a death effect is added, its sprite is deactivated, and its turn and
                            // target flags are cleared.
                            if (this.enemyStats[i].hp <= 0) {
                                this.clearEnemyStatus(i);
                                this.addPicture(i, 2, 1, 0, this.enemies[i].x, this.enemies[i].y, false);
                                this.enemies[i].active = false;
                                this.enemyToAct[i] = false;
                                this.canTarget[i] = false;
                            }
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 1) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            if (this.battlefield.getHp(this.heroIndices[i]) > 0) {
                                // Heals a share of max HP: maxHp 200 with power 30 passes 60 to
                                // clampAdd. The popup shows new HP minus old, so it shows what
                                // clampAdd actually applied. This type skips heroes at 0 HP;
                                // type 4 below has no such check and reaches them too.
                                int hp = this.clampAdd(this.battlefield.getHp(this.heroIndices[i]), this.battlefield.getMaxHp(this.heroIndices[i]) * this.battlefield.specials[this.battlefield.specialIndex].power / 100, this.battlefield.getMaxHp(this.heroIndices[i]));
                                this.allies[i].damage = hp - this.battlefield.getHp(this.heroIndices[i]);
                                this.allies[i].showNumber(this.allies[i].popupIndex, 0, 3, this.allies[i].damage);
                                this.battlefield.setHp(this.heroIndices[i], hp);
                                // The pose follows the new hp: idle action 0 above 30% of max hp,
                                // otherwise action 6.
                                if (this.battlefield.getHp(this.heroIndices[i]) > this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10) {
                                    this.allies[i].setAction(0);
                                } else if (this.battlefield.getHp(this.heroIndices[i]) <= this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10 && this.battlefield.getHp(this.heroIndices[i]) > 0) {
                                    this.allies[i].setAction(6);
                                }
                            }
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 2) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            this.clearAllyStatus(i);
                            // attackBonus is replaced by the special's power, not added to.
                            this.allies[i].attackBonus = this.battlefield.specials[this.battlefield.specialIndex].power;
                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, 0, this.battlefield.specials[this.battlefield.specialIndex].power);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 4) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            int hp = this.clampAdd(this.battlefield.getHp(this.heroIndices[i]), this.battlefield.getMaxHp(this.heroIndices[i]) * this.battlefield.specials[this.battlefield.specialIndex].power / 100, this.battlefield.getMaxHp(this.heroIndices[i]));
                            this.allies[i].damage = hp - this.battlefield.getHp(this.heroIndices[i]);
                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, 3, this.allies[i].damage);
                            this.battlefield.setHp(this.heroIndices[i], hp);
                            if (this.battlefield.getHp(this.heroIndices[i]) > this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10) {
                                this.allies[i].setAction(0);
                            } else if (this.battlefield.getHp(this.heroIndices[i]) <= this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10 && this.battlefield.getHp(this.heroIndices[i]) > 0) {
                                this.allies[i].setAction(6);
                            }
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 5) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            this.clearAllyStatus(i);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 8) {
                        for (int i = 0; i < this.enemies.length; ++i) {
                            if (!this.enemies[i].active) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.enemies[i].x, this.enemies[i].y, false);
                            // one of three status effects is picked at random
                            int roll = RandomUtil.between(1, 3);
                            // Each status first calls clearEnemyStatus, so an enemy carries only
                            // one status at a time.
                            if (roll == 1) {
                                this.clearEnemyStatus(i);
                                this.enemies[i].stunTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                                this.addPicture(i, 4, 24, 1, this.enemies[i].x, this.enemies[i].y, false);
                                continue;
                            }
                            if (roll == 2) {
                                this.clearEnemyStatus(i);
                                this.enemies[i].poisonTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                                // Poison ticks for 30% of the recorded value, rounded down:
                                // damage 50 gives 15.
                                this.enemies[i].poisonDamage = this.enemies[i].damage * 30 / 100;
                                this.addPicture(i, 4, 24, 2, this.enemies[i].x, this.enemies[i].y, false);
                                continue;
                            }
                            if (roll != 3) continue;
                            this.clearEnemyStatus(i);
                            this.enemies[i].confuseTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                            this.addPicture(i, 4, 24, 0, this.enemies[i].x, this.enemies[i].y, false);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 9) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                        this.hasEffect = true;
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 10) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].active) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                        this.cancelled = true;
                    }
                    this.attackPending = false;
                    this.specialTimer = 0;
                }
                return;
            }
            // stageCleared is a one-shot static flag, cleared as soon as it moves the battle to phase
            // 7. It is checked after the special block, so a pending special lands first.
            if (GameCanvas.stageCleared) {
                this.phase = 7;
                this.menuCursor = 0;
                GameCanvas.stageCleared = false;
            }
            switch (this.phase) {
                case -1: {
                    // Intro: each tick sets action 1 and moves every ally 8 px left. After 10
                    // ticks the poses follow hp and command selection begins.
                    ++this.tickCount;
                    for (int i = 0; i < this.unitCount; ++i) {
                        this.allies[i].setAction(1);
                        this.allies[i].x -= 8;
                    }
                    if (this.tickCount < 10) break;
                    this.tickCount = 0;
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.battlefield.getHp(this.heroIndices[i]) <= 0) {
                            this.allies[i].setAction(6);
                            this.needsCommand[i] = false;
                            continue;
                        }
                        if (this.battlefield.getHp(this.heroIndices[i]) <= this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10) {
                            this.allies[i].setAction(6);
                            continue;
                        }
                        this.allies[i].setAction(0);
                    }
                    // autoMode skips the help pages and opens the menu for the first hero with
                    // needsCommand set.
                    if (this.autoMode) {
                        this.selectedIndex = 0;
                        this.selectedIndex = this.nextFree(this.needsCommand, 0, this.unitCount);
                        this.phase = 0;
                        return;
                    }
                    this.setPhase(PHASE_HELP);
                    break;
                }
                case 0: {
                    // Phase 0 only hands over to phase 1, so setPhase(1) resets the menu state
                    // before the menu is drawn.
                    this.setPhase(1);
                    break;
                }
                case 1: {
                    // Back in the command menu steps to the hero before the selected one in
                    // turnOrder. That hero's command row and the current hero's row are both
                    // cleared. An item the previous hero had queued goes back into the bag,
                    // because choosing it removed it. On the first hero, only its own row is
                    // cleared.
                    if (GameCanvas.backKey) {
                        GameCanvas.clearKeys();
                        // step back to the previous hero in turn order and undo its choice
                        int order = 0;
                        for (int i = 0; i < this.turnOrder.length; ++i) {
                            if (this.turnOrder[i] != this.selectedIndex) continue;
                            order = i;
                            break;
                        }
                        if (order > 0) {
                            --order;
                            this.needsCommand[this.turnOrder[order]] = true;
                            this.selectedIndex = this.turnOrder[order];
                            if (this.actionQueue[this.turnOrder[order]][0] == 3) {
                                this.battlefield.bag.addItem(this.actionQueue[this.turnOrder[order]][1], 1);
                            }
                            for (int row = 0; row < 2; ++row) {
                                for (int col = 0; col < this.actionQueue[this.turnOrder[order + row]].length; ++col) {
                                    this.actionQueue[this.turnOrder[order + row]][col] = -1;
                                }
                            }
                        } else if (order == 0) {
                            this.needsCommand[this.turnOrder[order]] = true;
                            this.selectedIndex = this.turnOrder[order];
                            for (int col = 0; col < this.actionQueue[this.turnOrder[0]].length; ++col) {
                                this.actionQueue[this.turnOrder[0]][col] = -1;
                            }
                        }
                        this.phase = 0;
                    }
                    // Left and right wrap the cursor over rows 0 to 4, or 0 to 5 when row 5 is
                    // enabled, and restart the label effect.
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeys();
                        --this.menuCursor;
                        // Row 5 (破) is reached only where its handler can act: layoutFlag and autoPlay.
                        if (this.menuCursor < 0) {
                            this.menuCursor = this.battleHost.layoutFlag && this.autoPlay ? 5 : 4;
                        }
                        this.labelTimer = 0;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeys();
                        ++this.menuCursor;
                        if (this.menuCursor > (this.battleHost.layoutFlag && this.autoPlay ? 5 : 4)) {
                            this.menuCursor = 0;
                        }
                        this.labelTimer = 0;
                    }
                    if (GameCanvas.keyConfirm) {
                        GameCanvas.clearKeys();
                        // Confirm on row 5 leads to retreat. With retreatEnabled and autoPlay, the
                        // host switches to state 19 with dialog 10 unless forceEnd is set. Without
                        // autoPlay, menuCursor 13 is entered, and a further confirm returns to 5.
                        // Without retreatEnabled the press does nothing.
                        if (this.menuCursor == 5) {
                            if (this.battleHost.layoutFlag) {
                                if (this.autoPlay) {
                                    if (!GameCanvas.stageCleared) {
                                        GameCanvas.levelIndex = 10;
                                        this.battleHost.setScene(19);
                                        return;
                                    }
                                    break;
                                }
                                this.menuCursor = 13;
                                return;
                            }
                            break;
                        }
                        if (this.menuCursor == 13) {
                            this.menuCursor = 5;
                            return;
                        }
                        // Rows 0 to 4 open phases 2 to 6 in order: attack target, skills, shop,
                        // items and capture. For example, row 3 gives phase 5.
                        this.phase = this.menuCursor + 2;
                        if (this.phase == 4) {
                            // The shop stock is built fresh on every visit.
                            this.shop = new EffectLayer(3);
                        } else if (this.phase == 3) {
                            this.skillCount = 0;
                            for (int i = 0; i < 6; ++i) {
                                if (this.battlefield.skills[this.heroIndices[this.selectedIndex]][i].id < 0) continue;
                                ++this.skillCount;
                            }
                        }
                        this.menuCursor = 0;
                        this.targetCursor = 0;
                        this.subState = 0;
                        this.textScrollX = 0;
                        // targetCursor is the enemy cursor here and starts on the first enemy
                        // nextFree() allows.
                        this.targetCursor = this.nextFree(this.canTarget, this.targetCursor, this.enemyCount);
                    }
                    break;
                }
                // Attack target: up and down skip the enemies canTarget excludes. Confirm queues
                // command 0 with the target and moves to the next hero, and back clears the row
                // and returns to the menu.
                case 2: {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeys();
                        --this.targetCursor;
                        this.targetCursor = this.prevFree(this.canTarget, this.targetCursor, this.enemyCount);
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeys();
                        ++this.targetCursor;
                        this.targetCursor = this.nextFree(this.canTarget, this.targetCursor, this.enemyCount);
                    }
                    if (GameCanvas.keyConfirm) {
                        GameCanvas.clearKeys();
                        this.actionQueue[this.selectedIndex][0] = 0;
                        this.actionQueue[this.selectedIndex][1] = this.targetCursor;
                        this.needsCommand[this.selectedIndex] = false;
                        this.selectNextHero();
                    }
                    if (!GameCanvas.backKey) break;
                    GameCanvas.clearKeys();
                    this.actionQueue[this.selectedIndex][0] = -1;
                    this.actionQueue[this.selectedIndex][1] = -1;
                    this.needsCommand[this.selectedIndex] = true;
                    this.setPhase(1);
                    break;
                }
                case 3: {
                    switch (this.subState) {
                        case 0: {
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                --this.menuCursor;
                                if (this.menuCursor < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.menuCursor = 0;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                ++this.menuCursor;
                                // The list shows three rows. menuCursor is the row and scrollOffset
                                // the first slot shown, so the choice is menuCursor + scrollOffset.
                                // Example: with 5 skills, down at row 2 scrolls to offset 1, then
                                // 2, and stops there with slot 4 chosen.
                                if (this.skillCount > 2) {
                                    if (this.menuCursor > 2) {
                                        if (this.menuCursor + this.scrollOffset < this.skillCount) {
                                            ++this.scrollOffset;
                                            this.menuCursor = 2;
                                        } else {
                                            this.menuCursor = 2;
                                        }
                                    }
                                } else if (this.menuCursor > this.skillCount - 1) {
                                    this.menuCursor = this.skillCount - 1;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            // Confirm checks the cost against mp (costType 0) or sp (costType 1).
                            // If it can be paid, an enemy skill opens subState 1 on the first
                            // enemy canTarget allows and an ally skill opens subState 2 on slot 0;
                            // otherwise a notice opens. The cost is only checked here and is paid
                            // when phase 8 starts the skill.
                            if (GameCanvas.keyConfirm) {
                                GameCanvas.clearKeys();
                                this.targetCount = this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].targetCount;
                                int costType = this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].costType;
                                if (costType == 0) {
                                    int cost = this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].cost;
                                    if (this.battlefield.getMp(this.heroIndices[this.selectedIndex]) >= cost) {
                                        if (this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].targetType == 0) {
                                            this.subState = 1;
                                            this.selectedUnits = null;
                                            if (this.targetCount > this.enemyCount) {
                                                this.targetCount = this.enemyCount;
                                            }
                                            this.selectedUnits = new int[1];
                                            for (int i = 0; i < this.selectedUnits.length; ++i) {
                                                this.selectedUnits[i] = i;
                                                this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                                for (int j = 0; j < i; ++j) {
                                                    if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                                    ++this.selectedUnits[i];
                                                    this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                                }
                                            }
                                        } else {
                                            this.subState = 2;
                                            this.selectedUnits = null;
                                            if (this.targetCount > this.unitCount) {
                                                this.targetCount = this.unitCount;
                                            }
                                            this.selectedUnits = new int[1];
                                            for (int i = 0; i < this.selectedUnits.length; ++i) {
                                                this.selectedUnits[i] = i;
                                            }
                                        }
                                        this.actionStage = 0;
                                    } else {
                                        this.subState = 3;
                                        this.actionStage = 0;
                                    }
                                } else if (costType == 1) {
                                    int cost = this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].cost;
                                    if (this.battlefield.getSp(this.heroIndices[this.selectedIndex]) < cost) {
                                        this.subState = 4;
                                    } else if (this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].targetType == 0) {
                                        this.subState = 1;
                                        this.selectedUnits = null;
                                        this.selectedUnits = new int[1];
                                        for (int i = 0; i < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[i] = i;
                                            this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                            for (int j = 0; j < i; ++j) {
                                                if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                                ++this.selectedUnits[i];
                                                this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                            }
                                        }
                                    } else {
                                        this.subState = 2;
                                        this.selectedUnits = null;
                                        // For sp-cost ally skills, targetCount is capped at 3 and
                                        // the marker array is sized to match. The ally picker
                                        // moves every marker together.
                                        if (this.targetCount > 3) {
                                            this.targetCount = 3;
                                        }
                                        this.selectedUnits = new int[this.targetCount];
                                        for (int i = 0; i < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[i] = i;
                                        }
                                    }
                                    this.actionStage = 0;
                                }
                            }
                            if (GameCanvas.backKey) {
                                GameCanvas.clearKeys();
                                this.setPhase(1);
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                // Up moves each marker back with prevFree, and a marker that lands
                                // on an earlier one steps back again, so the markers stay
                                // distinct.
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    --this.selectedUnits[i];
                                    this.selectedUnits[i] = this.prevFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    for (int j = 0; j < i; ++j) {
                                        if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                        --this.selectedUnits[i];
                                        this.selectedUnits[i] = this.prevFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    }
                                }
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    ++this.selectedUnits[i];
                                    this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    for (int j = 0; j < i; ++j) {
                                        if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                        ++this.selectedUnits[i];
                                        this.selectedUnits[i] = this.nextFree(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    }
                                }
                            }
                            // Confirm, or the host's active flag, queues command 1 with the skill
                            // slot, the first marker and the target count, then moves to the next
                            // hero.
                            if (GameCanvas.keyConfirm || GameCanvas.active) {
                                GameCanvas.clearKeys();
                                this.actionQueue[this.selectedIndex][0] = 1;
                                this.actionQueue[this.selectedIndex][1] = this.menuCursor + this.scrollOffset;
                                this.actionQueue[this.selectedIndex][2] = this.selectedUnits[0];
                                this.actionQueue[this.selectedIndex][3] = this.targetCount;
                                this.needsCommand[this.selectedIndex] = false;
                                this.selectNextHero();
                            }
                            if (!GameCanvas.backKey) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.actionStage = 0;
                            this.targetCursor = 0;
                            this.actionQueue[this.selectedIndex][0] = -1;
                            this.actionQueue[this.selectedIndex][1] = -1;
                            this.actionQueue[this.selectedIndex][2] = -1;
                            this.actionQueue[this.selectedIndex][3] = -1;
                            this.needsCommand[this.selectedIndex] = true;
                            break;
                        }
                        case 2: {
                            // The ally cursor wraps over all unitCount heroes and does not skip
                            // fallen ones.
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    --this.selectedUnits[i];
                                    if (this.selectedUnits[i] >= 0) continue;
                                    this.selectedUnits[i] = this.unitCount - 1;
                                }
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    ++this.selectedUnits[i];
                                    if (this.selectedUnits[i] <= this.unitCount - 1) continue;
                                    this.selectedUnits[i] = 0;
                                }
                            }
                            if (GameCanvas.keyConfirm || GameCanvas.active) {
                                GameCanvas.clearKeys();
                                // A skill of targetType 1 aimed at a fallen ally opens notice 5
                                // instead of being queued.
                                if (this.battlefield.skills[this.heroIndices[this.selectedIndex]][this.menuCursor + this.scrollOffset].targetType == 1 && this.battlefield.getHp(this.heroIndices[this.selectedUnits[0]]) <= 0) {
                                    this.subState = 5;
                                    this.actionStage = 0;
                                } else {
                                    this.actionQueue[this.selectedIndex][0] = 1;
                                    this.actionQueue[this.selectedIndex][1] = this.menuCursor + this.scrollOffset;
                                    this.actionQueue[this.selectedIndex][2] = this.selectedUnits[0];
                                    this.actionQueue[this.selectedIndex][3] = this.targetCount;
                                    this.needsCommand[this.selectedIndex] = false;
                                    this.selectNextHero();
                                }
                            }
                            if (!GameCanvas.backKey) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.actionStage = 0;
                            this.targetCursor = 0;
                            break;
                        }
                        // Notices 3, 4 and 5 wait for confirm and then return to the list.
                        case 3: {
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.actionStage = 0;
                            break;
                        }
                        case 4: {
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.actionStage = 0;
                            break;
                        }
                        case 5: {
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.actionStage = 0;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (this.subState) {
                        case 0: {
                            // Up on the top row scrolls back while scrollOffset is above 0, and
                            // down past row 2 scrolls forward while entries remain.
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                --this.menuCursor;
                                if (this.menuCursor < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.menuCursor = 0;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                ++this.menuCursor;
                                // For example, with 5 items at row 2 and offset 0, down finds 3 +
                                // 0 below 5 and moves to offset 1. At offset 2, 3 + 2 is not below
                                // 5, so the view stays.
                                if (this.menuCursor > 2) {
                                    if (this.menuCursor + this.scrollOffset < this.shop.items[0].length) {
                                        ++this.scrollOffset;
                                    }
                                    this.menuCursor = 2;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyConfirm) {
                                GameCanvas.clearKeys();
                                this.subState = 1;
                                // The quantity screen starts at 1.
                                this.buyCount = 1;
                            }
                            if (!GameCanvas.backKey) break;
                            GameCanvas.clearKeys();
                            this.setPhase(1);
                            break;
                        }
                        case 1: {
                            // choose how many to buy; the stack holds at most 99
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                --this.buyCount;
                                if (this.buyCount < 1) {
                                    this.buyCount = 1;
                                }
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                ++this.buyCount;
                                // When the item is already in the bag, the cap is 99 minus the
                                // count held, so holding 95 caps the purchase at 4.
                                if (this.battlefield.bag.indexOfItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id) != -1) {
                                    if (this.buyCount > 99 - this.battlefield.bag.items[this.battlefield.bag.indexOfItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id)].count) {
                                        this.buyCount = 99 - this.battlefield.bag.items[this.battlefield.bag.indexOfItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id)].count;
                                    }
                                } else if (this.buyCount > 99) {
                                    this.buyCount = 99;
                                }
                            }
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            // Confirm first checks the 99 stack limit and then whether gold covers
                            // price × buyCount. Gold is taken and the items added only when both
                            // checks pass, and actionResult records which message the notice
                            // shows.
                            if (GameCanvas.keyConfirm || GameCanvas.active) {
                                GameCanvas.clearKeys();
                                if (this.battlefield.bag.indexOfItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id) != -1) {
                                    if (this.buyCount + this.battlefield.bag.items[this.battlefield.bag.indexOfItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id)].count > 99) {
                                        this.actionResult = 2;
                                    } else if (this.battlefield.gold >= this.shop.items[0][this.menuCursor + this.scrollOffset].price * this.buyCount) {
                                        this.battlefield.gold -= this.shop.items[0][this.menuCursor + this.scrollOffset].price * this.buyCount;
                                        this.battlefield.bag.addItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id, this.buyCount);
                                        this.actionResult = 0;
                                    } else {
                                        this.actionResult = 1;
                                    }
                                } else if (this.battlefield.gold >= this.shop.items[0][this.menuCursor + this.scrollOffset].price * this.buyCount) {
                                    this.battlefield.gold -= this.shop.items[0][this.menuCursor + this.scrollOffset].price * this.buyCount;
                                    this.battlefield.bag.addItem(this.shop.items[0][this.menuCursor + this.scrollOffset].id, this.buyCount);
                                    this.actionResult = 0;
                                } else {
                                    this.actionResult = 1;
                                }
                                this.subState = 2;
                            }
                            if (!GameCanvas.backKey) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            break;
                        }
                        case 2: {
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            // Only the money shortfall sets hint 11 on the host and is reset.
                            // Other results keep their value until the next purchase.
                            // The shortfall opens item 5's prompt (buy 5000 gold), which returns to 11.
                            if (this.actionResult == 1) {
                                this.actionResult = 0;
                                this.battleHost.delay = 11;
                                GameCanvas.levelIndex = 5;
                                this.battleHost.setScene(19);
                            }
                            // Every result returns to the list with buyCount 0.
                            this.subState = 0;
                            this.buyCount = 0;
                        }
                    }
                    break;
                }
                case 5: {
                    switch (this.subState) {
                        case 0: {
                            // Back works even when the bag is empty.
                            if (GameCanvas.backKey) {
                                GameCanvas.clearKeys();
                                this.subState = 0;
                                this.menuCursor = 0;
                                this.scrollOffset = 0;
                                this.phase = 1;
                            }
                            // With a null item list, only back is handled.
                            if (this.battlefield.bag.items == null) break;
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                --this.menuCursor;
                                if (this.menuCursor < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.menuCursor = 0;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                // With two items or fewer, the cursor stops at the last item
                                // instead of scrolling.
                                ++this.menuCursor;
                                if (this.battlefield.bag.items.length > 2) {
                                    if (this.menuCursor > 2) {
                                        if (this.menuCursor + this.scrollOffset < this.battlefield.bag.items.length) {
                                            ++this.scrollOffset;
                                            this.menuCursor = 2;
                                        } else {
                                            this.menuCursor = 2;
                                        }
                                    }
                                } else if (this.menuCursor > this.battlefield.bag.items.length - 1) {
                                    this.menuCursor = this.battlefield.bag.items.length - 1;
                                }
                                this.textScrollX = 0;
                            }
                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeys();
                            }
                            // Confirm opens target selection on slot 0 with buyCount 1.
                            if (!GameCanvas.keyConfirm) break;
                            GameCanvas.clearKeys();
                            this.subState = 1;
                            this.buyCount = 1;
                            this.targetCursor = 0;
                            break;
                        }
                        case 1: {
                            // The target cursor wraps over every party slot, fallen heroes
                            // included.
                            if (GameCanvas.upHeld) {
                                GameCanvas.clearKeys();
                                --this.targetCursor;
                                if (this.targetCursor < 0) {
                                    this.targetCursor = this.unitCount - 1;
                                }
                            }
                            if (GameCanvas.downHeld) {
                                GameCanvas.clearKeys();
                                ++this.targetCursor;
                                if (this.targetCursor > this.unitCount - 1) {
                                    this.targetCursor = 0;
                                }
                            }
                            if (GameCanvas.keyConfirm || GameCanvas.active) {
                                GameCanvas.clearKeys();
                                // Category 4 is queued with no hp check, and categories outside 0
                                // to 4 show notice 5. For categories 0 to 3, a single-target item
                                // needs a living target unless both its effectType and effectValue
                                // are above 0, and a party-wide item queues target -1 with count
                                // 3. A queued item leaves the bag at once.
                                if (this.battlefield.bag.items[this.menuCursor + this.scrollOffset].category == 4) {
                                    this.actionQueue[this.selectedIndex][0] = 3;
                                    this.actionQueue[this.selectedIndex][1] = this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id;
                                    this.actionQueue[this.selectedIndex][2] = this.targetCursor;
                                    this.actionQueue[this.selectedIndex][3] = 1;
                                    this.needsCommand[this.selectedIndex] = false;
                                    this.battlefield.bag.removeStack(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id, 1);
                                    this.selectNextHero();
                                } else if (this.battlefield.bag.items[this.menuCursor + this.scrollOffset].category != 0 && this.battlefield.bag.items[this.menuCursor + this.scrollOffset].category != 1 && this.battlefield.bag.items[this.menuCursor + this.scrollOffset].category != 2 && this.battlefield.bag.items[this.menuCursor + this.scrollOffset].category != 3) {
                                    this.subState = 5;
                                } else if (this.battlefield.bag.items[this.menuCursor + this.scrollOffset].scope == 0) {
                                    if (this.battlefield.getHp(this.heroIndices[this.targetCursor]) > 0) {
                                        this.actionQueue[this.selectedIndex][0] = 3;
                                        this.actionQueue[this.selectedIndex][1] = this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id;
                                        this.actionQueue[this.selectedIndex][2] = this.targetCursor;
                                        this.actionQueue[this.selectedIndex][3] = 1;
                                        this.needsCommand[this.selectedIndex] = false;
                                        this.battlefield.bag.removeStack(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id, 1);
                                        this.selectNextHero();
                                    } else if (this.battlefield.bag.items[this.menuCursor + this.scrollOffset].effectType > 0 && this.battlefield.bag.items[this.menuCursor + this.scrollOffset].effectValue > 0) {
                                        this.actionQueue[this.selectedIndex][0] = 3;
                                        this.actionQueue[this.selectedIndex][1] = this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id;
                                        this.actionQueue[this.selectedIndex][2] = this.targetCursor;
                                        this.actionQueue[this.selectedIndex][3] = 1;
                                        this.needsCommand[this.selectedIndex] = false;
                                        this.battlefield.bag.removeStack(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id, 1);
                                        this.selectNextHero();
                                    } else {
                                        this.subState = 5;
                                    }
                                } else {
                                    this.hitResult = 3;
                                    this.actionQueue[this.selectedIndex][0] = 3;
                                    this.actionQueue[this.selectedIndex][1] = this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id;
                                    this.actionQueue[this.selectedIndex][2] = -1;
                                    this.actionQueue[this.selectedIndex][3] = 3;
                                    this.needsCommand[this.selectedIndex] = false;
                                    this.battlefield.bag.removeStack(this.battlefield.bag.items[this.menuCursor + this.scrollOffset].id, 1);
                                    this.selectNextHero();
                                }
                            }
                            if (!GameCanvas.backKey) break;
                            GameCanvas.clearKeys();
                            this.subState = 0;
                            this.targetCursor = 0;
                            this.actionQueue[this.selectedIndex][0] = -1;
                            this.actionQueue[this.selectedIndex][1] = -1;
                            this.actionQueue[this.selectedIndex][2] = -1;
                            this.actionQueue[this.selectedIndex][3] = -1;
                            this.needsCommand[this.selectedIndex] = true;
                            break;
                        }
                        case 2: 
                        case 3: {
                            break;
                        }
                        // Confirm on the flee notice sets the host's selectedIndex to 47, the same
                        // value written when a battle ends in victory or defeat.
                        case 4: {
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            GameCanvas.selectedIndex = 47;
                            break;
                        }
                        // Notice 5 returns to target selection, not to the list.
                        case 5: {
                            if (!GameCanvas.keyConfirm && !GameCanvas.active) break;
                            GameCanvas.clearKeys();
                            this.subState = 1;
                        }
                    }
                    break;
                }
                case 6: {
                    // menuCursor 1 is entered when captureAllowed is false. Only confirm or cancel
                    // leave it, and the cursor ignores input meanwhile.
                    if (this.menuCursor == 1) {
                        if (GameCanvas.backKey || GameCanvas.keyConfirm) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                        }
                        break;
                    }
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeys();
                        --this.targetCursor;
                        this.targetCursor = this.prevFree(this.canTarget, this.targetCursor, this.enemyCount);
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeys();
                        ++this.targetCursor;
                        this.targetCursor = this.nextFree(this.canTarget, this.targetCursor, this.enemyCount);
                    }
                    // With capture allowed, confirm queues command 4 on the target; otherwise it
                    // raises the notice.
                    if (GameCanvas.keyConfirm) {
                        GameCanvas.clearKeys();
                        if (this.captureAllowed) {
                            this.actionQueue[this.selectedIndex][0] = 4;
                            this.actionQueue[this.selectedIndex][1] = this.targetCursor;
                            this.needsCommand[this.selectedIndex] = false;
                            this.selectNextHero();
                        } else {
                            this.menuCursor = 1;
                        }
                    }
                    if (!GameCanvas.backKey) break;
                    GameCanvas.clearKeys();
                    this.actionQueue[this.selectedIndex][0] = -1;
                    this.actionQueue[this.selectedIndex][1] = -1;
                    this.needsCommand[this.selectedIndex] = true;
                    this.setPhase(1);
                    break;
                }
                case 7: {
                    switch (this.menuCursor) {
                        case 0: {
                            // Raises three flags. Step 1 then waits until screenShake, screenFlash and
                            // redFlash are all false again before defeating every remaining
                            // enemy.
                            this.redFlash = true;
                            this.screenFlash = true;
                            this.screenShake = true;
                            this.menuCursor = 1;
                            break;
                        }
                        case 1: {
                            if (this.screenShake || this.screenFlash || this.redFlash) break;
                            // Every enemy still above 0 hp is set to 0 and hidden behind a death
                            // effect. enemyToAct and canTarget are left unchanged, because
                            // updateTurn ends the battle on the hp check alone.
                            for (int i = 0; i < this.enemyStats.length; ++i) {
                                if (this.enemyStats[i].hp <= 0) continue;
                                this.enemyStats[i].hp = 0;
                                this.clearEnemyStatus(i);
                                this.enemies[i].active = false;
                                this.addPicture(i, 2, 1, 0, this.enemies[i].x, this.enemies[i].y, false);
                            }
                            this.menuCursor = 2;
                            break;
                        }
                        case 2: {
                            // Waits until isEffectDone(1, 0) holds before handing over to
                            // updateTurn().
                            if (!this.isEffectDone(1, 0)) break;
                            this.menuCursor = 3;
                            break;
                        }
                        case 3: {
                            // Step 3 resets the sequence and calls updateTurn, which finds every
                            // enemy at 0 hp and switches to phase 12.
                            this.menuCursor = 0;
                            this.updateTurn();
                        }
                    }
                    break;
                }
                case 8: {
                    System.out.println("12333");
                    System.out.println("QQQQQQQQQ   " + this.actionQueue[this.activeIndex][0]);
                    // Dispatches on the active hero's command: 0 attack, 1 skill, 3 item, 4
                    // capture. Any other value does nothing this tick.
                    switch (this.actionQueue[this.activeIndex][0]) {
                        case 0: {
                            System.out.println("VVVVV");
                            this.runAttackPhase(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                            System.out.println("EEEEEEE");
                            break;
                        }
                        case 1: {
                            if (this.actionStage == 0) {
                                System.out.println("battle  ta ");
                                // On the first tick of a skill, its cost is paid, the banner
                                // starts and selectedUnits is built.
                                int actor = this.activeIndex;
                                int skill = this.actionQueue[this.activeIndex][1];
                                // pay the skill's cost in MP or SP
                                int costType = this.battlefield.skills[this.heroIndices[actor]][skill].costType;
                                if (costType == 0) {
                                    int cost = this.battlefield.skills[this.heroIndices[actor]][skill].cost;
                                    this.battlefield.setMp(this.heroIndices[actor], this.battlefield.getMp(this.heroIndices[actor]) - cost);
                                } else if (costType == 1) {
                                    int cost = this.battlefield.skills[this.heroIndices[actor]][skill].cost;
                                    this.battlefield.setSp(this.heroIndices[actor], this.battlefield.getSp(this.heroIndices[actor]) - cost);
                                }
                                // Setting bannerShown makes update() return right after ticking
                                // the pointer from the next tick on. Nothing below runs again,
                                // including the later steps of this skill, until the flag is
                                // cleared.
                                this.bannerShown = true;
                                this.bannerTimer = 0;
                                this.actionLabel = this.battlefield.skills[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].nameText;
                                if (this.battlefield.skills[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].targetType == 0) {
                                    // chosen enemy first, then the other living enemies up to the target count
                                    int liveCount = 0;
                                    // Living enemies are counted by enemyStats hp, not by sprite
                                    // state.
                                    for (int i = 0; i < this.enemyStats.length; ++i) {
                                        if (this.enemyStats[i].hp > 0) {
                                            ++liveCount;
                                        }
                                    }
                                    int[] living = new int[liveCount];
                                    int filled = 0;
                                    for (int i = 0; i < this.enemyStats.length; ++i) {
                                        if (this.enemyStats[i].hp > 0) {
                                            living[filled++] = i;
                                        }
                                    }
                                    // The list holds the smaller of the queued count and the
                                    // number of living enemies, so count 3 with 2 alive gives 2.
                                    // The chosen enemy goes first if it still lives, followed by
                                    // the others in index order. If it has died, the living
                                    // enemies fill the list in index order.
                                    this.selectedUnits = new int[this.actionQueue[this.activeIndex][3] > filled ? filled : this.actionQueue[this.activeIndex][3]];
                                    int next = 0;
                                    if (this.enemyStats[this.actionQueue[this.activeIndex][2]].hp > 0) {
                                        ++next;
                                        this.selectedUnits[0] = this.actionQueue[this.activeIndex][2];
                                        for (int i = 0; i < living.length && next < this.selectedUnits.length; ++i) {
                                            if (living[i] != this.actionQueue[this.activeIndex][2]) {
                                                this.selectedUnits[next++] = living[i];
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < living.length && next < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[next++] = living[i];
                                        }
                                    }
                                } else {
                                    // An ally skill uses the queued ally when the count is 1 and
                                    // slots 0 to count - 1 otherwise, so the count must not exceed
                                    // unitCount.
                                    int count = this.actionQueue[this.activeIndex][3];
                                    this.selectedUnits = new int[count];
                                    if (count == 1) {
                                        this.selectedUnits[0] = this.actionQueue[this.activeIndex][2];
                                    } else {
                                        for (int i = 0; i < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[i] = i;
                                        }
                                    }
                                }
                                // Setup runs once per action. actionStage 1 marks it done, and
                                // castStep 0 starts the effect steps on the following ticks.
                                this.actionStage = 1;
                                this.castStep = 0;
                                break;
                            }
                            // Later ticks pass the skill to the attack or support routine
                            // according to targetType.
                            if (this.battlefield.skills[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].targetType == 0) {
                                this.runAttackSkill(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                                break;
                            }
                            this.runSupportSkill(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                            break;
                        }
                        case 3: {
                            // subState steps the item use: 0 builds the Action, 1 applies it, 2
                            // waits for the effect and shows numbers, 3 ends the turn. It must be
                            // 0 when the item action starts.
                            if (this.subState == 0) {
                                this.activeAction = null;
                                this.activeAction = new Action(this.actionQueue[this.activeIndex][1], 1);
                                this.subState = 1;
                                break;
                            }
                            if (this.subState == 1) {
                                // Category 4 clears one status by effectType: 0 stunTurns, 1
                                // poison damage and turns, 2 confuseTurns, 3 clearAllyStatus. It then
                                // always calls clearStatusIcon on the target. A scope other than 0
                                // does this for every hero.
                                if (this.activeAction.category == 4) {
                                    if (this.activeAction.scope == 0) {
                                        switch (this.activeAction.effectType) {
                                            case 0: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].stunTurns = 0;
                                                break;
                                            }
                                            case 1: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].poisonDamage = 0;
                                                this.allies[this.actionQueue[this.activeIndex][2]].poisonTurns = 0;
                                                break;
                                            }
                                            case 2: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].confuseTurns = 0;
                                                break;
                                            }
                                            case 3: {
                                                this.clearAllyStatus(this.actionQueue[this.activeIndex][2]);
                                            }
                                        }
                                        this.clearStatusIcon(this.actionQueue[this.activeIndex][2]);
                                    } else {
                                        for (int i = 0; i < this.unitCount; ++i) {
                                            switch (this.activeAction.effectType) {
                                                case 0: {
                                                    this.allies[i].stunTurns = 0;
                                                    break;
                                                }
                                                case 1: {
                                                    this.allies[i].poisonDamage = 0;
                                                    this.allies[i].poisonTurns = 0;
                                                    break;
                                                }
                                                case 2: {
                                                    this.allies[i].confuseTurns = 0;
                                                    break;
                                                }
                                                case 3: {
                                                    this.clearAllyStatus(i);
                                                }
                                            }
                                            this.clearStatusIcon(i);
                                        }
                                    }
                                } else if (this.activeAction.category == 0 || this.activeAction.category == 1 || this.activeAction.category == 2 || this.activeAction.category == 3) {
                                    // Items of categories 0 to 3 go through applyItem, which
                                    // stores the amount restored in damage. The effect plays on a
                                    // living target, or on a fallen one when the item can revive.
                                    if (this.activeAction.scope == 0) {
                                        this.applyItem(this.activeAction, this.actionQueue[this.activeIndex][2]);
                                        if (this.battlefield.getHp(this.heroIndices[this.actionQueue[this.activeIndex][2]]) > 0) {
                                            this.addPicture(this.actionQueue[this.activeIndex][2], 5, 4, 0, this.allies[this.actionQueue[this.activeIndex][2]].x, this.allies[this.actionQueue[this.activeIndex][2]].y, true);
                                        } else if (this.activeAction.effectType > 0 && this.activeAction.effectValue > 0) {
                                            this.addPicture(this.actionQueue[this.activeIndex][2], 5, 4, 0, this.allies[this.actionQueue[this.activeIndex][2]].x, this.allies[this.actionQueue[this.activeIndex][2]].y, true);
                                        }
                                    } else {
                                        for (int i = 0; i < this.unitCount; ++i) {
                                            this.applyItem(this.activeAction, i);
                                            if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                                            this.addPicture(i, 5, 4, 0, this.allies[i].x, this.allies[i].y, true);
                                        }
                                    }
                                }
                                this.subState = 2;
                                break;
                            }
                            if (this.subState == 2) {
                                // Numbers wait until isEffectDone(4, 0) holds, and appear only on
                                // heroes still above 0 HP.
                                if (this.isEffectDone(4, 0)) {
                                    if (this.activeAction.scope == 0) {
                                        if (this.battlefield.getHp(this.heroIndices[this.actionQueue[this.activeIndex][2]]) > 0) {
                                            this.hitResult = 3;
                                            this.allies[this.actionQueue[this.activeIndex][2]].showNumber(this.allies[this.actionQueue[this.activeIndex][2]].popupIndex, 0, this.hitResult, this.allies[this.actionQueue[this.activeIndex][2]].damage);
                                        }
                                    } else {
                                        for (int i = 0; i < this.unitCount; ++i) {
                                            if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                                            this.hitResult = 3;
                                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, this.hitResult, this.allies[i].damage);
                                        }
                                    }
                                    this.subState = 3;
                                }
                                break;
                            }
                            if (this.subState != 3) break;
                            // The hero's turn flags are cleared before updateTurn, so it moves on
                            // to the next hero.
                            this.needsCommand[this.activeIndex] = false;
                            this.toAct[this.activeIndex] = false;
                            this.subState = 0;
                            this.updateTurn();
                            break;
                        }
                        case 4: {
                            int actor = this.activeIndex;
                            int target = this.actionQueue[this.activeIndex][1];
                            // attackStep advances at most one step per tick. Step 0 moves the
                            // hero onto the enemy, steps 1 and 2 wait for each hero action to
                            // finish, step 3 waits for isEffectDone(1, 0), and step 4 pauses before
                            // the turn ends.
                            switch (this.attackStep) {
                                case 0: {
                                    // The capturing hero stands on the enemy's spot, 2 px lower.
                                    this.allies[actor].x = this.enemies[target].x;
                                    this.allies[actor].y = this.enemies[target].y + 2;
                                    this.allies[actor].setAction(2);
                                    this.attackStep = 1;
                                    break;
                                }
                                case 1: {
                                    if (!this.allies[actor].isActionDone()) break;
                                    this.enemies[target].x = this.enemyHomes[target][0] - 5;
                                    this.allies[actor].setAction(3);
                                    this.hitResult = 0;
                                    this.tickCount = 0;
                                    this.attackStep = 2;
                                    break;
                                }
                                case 2: {
                                    if (!this.allies[actor].isActionDone()) break;
                                    this.addPicture(target, 3, 1, 0, this.enemies[target].x, this.enemies[target].y, false);
                                    this.tickCount = 0;
                                    if (this.battlefield.getHp(this.heroIndices[actor]) <= this.battlefield.getMaxHp(this.heroIndices[actor]) * 3 / 10) {
                                        this.allies[actor].setAction(6);
                                    } else {
                                        this.allies[actor].setAction(0);
                                    }
                                    this.lockTarget = true;
                                    this.allies[actor].x = this.allyHomes[actor][0];
                                    this.allies[actor].y = this.allyHomes[actor][1];
                                    this.attackStep = 3;
                                    break;
                                }
                                case 3: {
                                    if (!this.isEffectDone(1, 0)) break;
                                    if (!this.cancelled) {
                                        RandomUtil.between(1, 5);
                                    }
                                    // The capture counts rise, and the enemy is removed the same
                                    // way as a killed one, with hp 0 so the win check counts it.
                                    ++this.battlefield.captureCount;
                                    ++this.battlefield.capturedTotal;
                                    this.enemyStats[target].hp = 0;
                                    this.clearEnemyStatus(target);
                                    this.enemies[target].active = false;
                                    this.enemyToAct[target] = false;
                                    this.canTarget[target] = false;
                                    this.cancelled = false;
                                    this.lockTarget = false;
                                    this.tickCount = 0;
                                    this.attackStep = 4;
                                    break;
                                }
                                // Pauses 21 ticks: tickCount must pass 20 before the turn ends.
                                case 4: {
                                    ++this.tickCount;
                                    if (this.tickCount <= 20) break;
                                    this.menuCursor = 0;
                                    this.attackStep = 0;
                                    this.confuseStep = 0;
                                    this.combatFlag = false;
                                    this.emoteIndex = -1;
                                    this.toAct[actor] = false;
                                    this.updateTurn();
                                }
                            }
                        }
                    }
                    System.out.println("PPPPPPP+++");
                    break;
                }
                case 9: {
                    this.updateAi();
                    break;
                }
                case 10: {
                    // Reward panel: it slides in by 60 px per tick (four ticks to 240), waits for
                    // confirm, then slides out over four more ticks to 480. The host's busy flag
                    // is held while it slides.
                    if (this.menuCursor == 0) {
                        if (!this.outroStarted) {
                            GameCanvas.busy = true;
                            this.panelSlide += 60;
                            if (this.panelSlide >= 240) {
                                this.panelSlide = 240;
                                this.panelShown = true;
                                GameCanvas.busy = false;
                            }
                        }
                        if (this.panelShown && (GameCanvas.keyConfirm || GameCanvas.active)) {
                            GameCanvas.clearKeys();
                            this.outroStarted = true;
                            this.panelShown = false;
                            GameCanvas.busy = true;
                        }
                        if (this.outroStarted) {
                            this.panelSlide += 60;
                            if (this.panelSlide >= 480) {
                                this.panelSlide = 0;
                                this.victoryShown = false;
                                this.outroStarted = false;
                                this.panelSlide = 0;
                                // levelUpCount is the number of further pages: 0 ends the battle
                                // here, otherwise menuCursor 1 shows them.
                                if (this.levelUpCount > 0) {
                                    this.menuCursor = 1;
                                } else {
                                    this.dirty = false;
                                    this.menuCursor = 0;
                                    GameCanvas.selectedIndex = 47;
                                }
                            }
                        }
                        break;
                    }
                    if (this.menuCursor != 1) break;
                    if (!this.outroStarted) {
                        GameCanvas.busy = true;
                        this.panelSlide += 60;
                        if (this.panelSlide >= 240) {
                            this.panelSlide = 240;
                            this.panelShown = true;
                            GameCanvas.busy = false;
                        }
                    }
                    if (this.panelShown && (GameCanvas.keyConfirm || GameCanvas.active)) {
                        GameCanvas.clearKeys();
                        this.outroStarted = true;
                        this.panelShown = false;
                        GameCanvas.busy = true;
                    }
                    if (!this.outroStarted) break;
                    this.panelSlide += 60;
                    if (this.panelSlide < 480) break;
                    this.panelSlide = 0;
                    this.victoryShown = false;
                    this.outroStarted = false;
                    this.panelSlide = 0;
                    // pageIndex counts the pages shown in menuCursor 1; with levelUpCount at 2,
                    // two pages are shown before state 47 is requested.
                    ++this.pageIndex;
                    if (this.pageIndex >= this.levelUpCount) {
                        this.menuCursor = 0;
                        this.pageIndex = 0;
                        GameCanvas.selectedIndex = 47;
                    }
                    GameCanvas.busy = false;
                    break;
                }
                case 11: {
                    // A defeat waits 31 ticks before the battle is marked finished and the host's
                    // selectedIndex is set to 47.
                    ++this.idleCounter;
                    if (this.idleCounter <= 30) break;
                    this.idleCounter = 0;
                    this.finished = true;
                    GameCanvas.selectedIndex = 47;
                    break;
                }
                case 12: {
                    // settleRewards computes the rewards on its first call and runs the victory
                    // panel on every call. It switches to phase 10 once the panel has slid out.
                    this.settleRewards();
                    break;
                }
                // Confused heroes act here before the next round's command menu.
                case 13: {
                    System.out.println("TTTTTTT");
                    this.updateConfused();
                    System.out.println("RRRRRRRR");
                    break;
                }
                case 14: {
                    if (!GameCanvas.keyConfirm) break;
                    GameCanvas.clearKeys();
                    ++this.helpLine;
                    // A page ends when helpLine reaches its last index, so 5 lines take 4
                    // presses. After the page for menuCursor 4, command selection starts with the
                    // first hero that still needs a command.
                    if (this.helpLine < this.dialogLines.length - 1) break;
                    ++this.menuCursor;
                    if (this.menuCursor > 4) {
                        this.selectedIndex = 0;
                        this.selectedIndex = this.nextFree(this.needsCommand, 0, this.unitCount);
                        this.phase = 0;
                        this.menuCursor = 0;
                        break;
                    }
                    this.helpLine = 0;
                    this.dialogLines = RandomUtil.wrapText(this.helpTexts[this.menuCursor], 200);
                }
            }
            return;
        }
        catch (RuntimeException runtimeException) {
            System.out.println("Battle\u903b\u8f91\u51fa\u9519" + runtimeException);
            return;
        }
    }

    /**
     * Counters are reset before the new value is stored, so updateTurn for PHASE_ACTION runs while
     * phase still holds the previous value. Phases other than 1, PHASE_ACTION and PHASE_HELP
     * are only stored.
     */
    private void setPhase(int phase) {
        switch (phase) {
            // Opening the command menu resets every menu cursor and the attack and skill steps.
            case 1:
                this.attackStep = 0;
                subState = 0;
                scrollOffset = 0;
                actionStage = 0;
                menuCursor = 0;
                break;
            // Entering action playback resets the step counters and lets updateTurn choose
            // activeIndex.
            case PHASE_ACTION:
                attackStep = 0;
                actionStage =0;
                subState = 0;
                updateTurn();
                break;
            case PHASE_HELP:
                helpLine = 0;
                // Starting the help pages resets helpLine and rewraps the first help text at width 200.
                dialogLines = RandomUtil.wrapText(helpTexts[0], 200);
                break;

        }

        this.phase = phase;
    }


    // Steps through a hero's attack skill against the selected enemies.
    private void runAttackSkill(int heroSlot, int skillSlot) {
        System.out.println("技能执行  "  + actionStage + "   " + castStep);
        // The switch is labelled so that any sub-step can leave both switches at once with break
        // phaseLoop.
        phaseLoop:
        switch (actionStage) {
            default:
                break;
            // Stage 1 covers the cast: castStep 0 starts the pose and the caster effect, 1 waits
            // for both, 2 places the hit effect, and 3 places the extra bursts of a five-target
            // skill.
            case 1:
                switch (castStep) {
                    case 0:
                        // While bannerShown is set nothing changes and this sub-step is retried on
                        // the next call.
                        if (!bannerShown) {
                            allies[heroSlot].setAction(8);

                            // The caster effect is effect id 1 with action 0, the same pair
                            // castStep 1 waits on through isEffectDone.
                            addPicture(heroSlot,5, 1, 0, allies[heroSlot].x, allies[heroSlot].y,true);
                            actionStage = 1;
                            castStep = 1;
                            // Both flags are cleared here so that values left from an earlier
                            // action cannot let sub-step 1 pass before the cast animation and
                            // isEffectDone both report done.
                            castPoseDone = false;
                            castEffectDone = false;
                            break phaseLoop;
                        }
                        break;
                    case 1:
                        // When the cast pose ends, the pose follows hp: action 6 at 0 hp or at or
                        // below 30% of max hp, idle otherwise.
                        if (allies[heroSlot].isActionDone()) {
                            if (battlefield.getHp(heroIndices[heroSlot]) <= 0) {
                                allies[heroSlot].setAction(6);
                            } else if (battlefield.getHp(heroIndices[heroSlot]) <= 3 * battlefield.getMaxHp(heroIndices[heroSlot]) / 10) {
                                allies[heroSlot].setAction(6);
                            } else {
                                allies[heroSlot].setAction(0);
                            }
                            castPoseDone = true;
                        }
                        if (isEffectDone(1, 0)) {
                            castEffectDone = true;
                        }
                        // The pose update and isEffectDone may become true on different calls.
                        // Both flags stay set until both hold.
                        if (castPoseDone && castEffectDone) {
                            actionStage = 1;
                            castStep = 2;
                            hitIndex = 0;
                            break phaseLoop;
                        }
                        break phaseLoop;
                    case 2:

                        System.out.println("进来的  " + battlefield.skills[heroIndices[heroSlot]][skillSlot].targetCount);
                        // A multi-target skill cast by any hero other than id 0 blacks out the
                        // screen.
                        if (battlefield.skills[heroIndices[heroSlot]][skillSlot].targetCount > 1) {
                            System.out.println("TTTTTTT   ");
                            if (heroIndices[heroSlot] != 0) {
                                blackout = true;
                            }
                        }
                        // 播放施法动画
                        if (battlefield.skills[heroIndices[heroSlot]][skillSlot].targetCount == 5) {
                            System.out.println("WO CAOCAOCAO");
                            // hitIndex selects the animation for the current hit, so animIds
                            // and animIndices need at least hitTimes entries.
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[0][0], effectCoords[0][1],false);
                            tickCount = 0;
                            castStep = 3;
                            System.out.println("HHHHHHHHHH");
                            break phaseLoop;
                        } else {
                            System.out.println("日日日");

                            // Other skills place one effect for this hit on every selected enemy
                            // and go straight to stage 2.
                            for (int i = 0; i < selectedUnits.length; i++) {
                                addPicture(selectedUnits[i], 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], enemies[selectedUnits[i]].x, enemies[selectedUnits[i]].y, false);
                            }
                            System.out.println("GGGGGGG");
                            tickCount = 0;
                            castStep = 0;
                            actionStage = 2;
                            break phaseLoop;
                        }
                    case 3:
                        // Bursts 1 to 5 fire at tickCount 2, 4, 6, 8 and 10. The last one also moves
                        // on to stage 2.
                        tickCount++;
                        if (tickCount == 2) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[1][0], effectCoords[1][1],false);
                            break phaseLoop;
                        }
                        if (tickCount == 4) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[2][0], effectCoords[2][1],false);
                            break phaseLoop;
                        }
                        if (tickCount == 6) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[3][0], effectCoords[3][1],false);
                            break phaseLoop;
                        }
                        if (tickCount == 8) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[4][0], effectCoords[4][1],false);
                            break phaseLoop;
                        }
                        if (tickCount >= 10) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex], effectCoords[5][0], effectCoords[5][1],false);
                            castStep = 0;
                            actionStage = 2;
                            tickCount = 0;
                        }
                }
                break;
            case 2:
                // Stage 2 waits for this hit's effect, then plays every target's hit reaction with
                // a hit effect and adds the screen effects for multi-target skills. The hit roll
                // passes a miss chance of 0 and only the crit chance.
                if (isEffectDone(battlefield.skills[heroIndices[heroSlot]][skillSlot].animIds[hitIndex], battlefield.skills[heroIndices[heroSlot]][skillSlot].animIndices[hitIndex])) {
                    for (int i = 0; i < selectedUnits.length; i++) {
                        if (monsterSpawnTable[selectedUnits[i]][0] == 24) {
                            enemies[selectedUnits[i]].setAction(18);
                        } else {
                            enemies[selectedUnits[i]].setAction(2);
                        }
                        addPicture(selectedUnits[i], 5, 2, 0, enemies[selectedUnits[i]].x, enemies[selectedUnits[i]].y,false);
                    }

                    if (battlefield.skills[heroIndices[heroSlot]][skillSlot].targetCount > 1) {
                        if (heroIndices[heroSlot] != 0) {
                            blackout = true;
                        }
                        screenShake = true;
                        screenFlash = true;
                        damageFlash = true;
                        damageFlashTimer = 0;

                    }

                    // 攻击过程计算
                    this.hitResult = rollHitResult(0, battlefield.getCritRate(heroIndices[heroSlot]) + allies[heroSlot].critBonus);
                    // activeCount is the skill's target count clamped to enemyCount and to the
                    // listed targets, so count 3 with 2 listed gives 2.
                    this.activeCount = battlefield.skills[heroIndices[heroSlot]][skillSlot].targetCount;
                    if (this.activeCount > this.enemyCount) {
                        this.activeCount = this.enemyCount;
                    }

                    if (this.activeCount > this.selectedUnits.length) {
                        this.activeCount = this.selectedUnits.length;
                    }
                    actionStage = 3;
                    hitIndex++;
                    return;
                }
                break;
            case 3:
                // Stage 3 applies one hit to each target. The combo counter and the gauge rise by
                // one per target, the target is pushed 5 px left, and the damage is computed,
                // randomised, given a status chance and adjusted for a miss or critical. For
                // example, 2 targets over 3 hits add 6 to specialPower.
                for (int j = 0; j < this.activeCount; j++) {
                    this.hitLanded= true;
                    this.hitCounter++;
                    battlefield.specialPower++;
                    enemies[selectedUnits[j]].x = enemyHomes[selectedUnits[j]][0] - 5;
                    int atk = battlefield.getAttack(heroIndices[heroSlot]);
                    int popupStatus = 0;
                    int defense;
                    if (battlefield.skills[heroIndices[heroSlot]][skillSlot].statusType == 4) {
                        // statusType 4 lowers the target's defense by statusValue percent when the
                        // roll is below 25. For example, defense 80 with statusValue 50 becomes
                        // 40. popupStatus 4 tells showNumber to mark it.
                        if (RandomUtil.between(0, 100) < 25) {
                            defense = enemyStats[selectedUnits[j]].defense * (100 - battlefield.skills[heroIndices[heroSlot]][skillSlot].statusValue) / 100;
                            popupStatus = 4;
                        } else {
                            defense = enemyStats[selectedUnits[j]].defense;
                        }
                    } else {
                        defense = enemyStats[selectedUnits[j]].defense;
                    }
                    // Attack is scaled by attackBonus and skill power as percentages before
                    // clampSubtract sees defense. Multiplying before the two divisions keeps
                    // precision. For example, atk 120, attackBonus 20 and power 150 give
                    // 120*120*150/100/100 = 216.
                    enemies[selectedUnits[j]].damage = clampSubtract(atk * (100 + allies[heroSlot].attackBonus) * battlefield.skills[heroIndices[heroSlot]][skillSlot].power / 100 / 100, defense);
                    // The damage is redrawn between 90% and 110% of itself, so 216 gives a value
                    // from 194 to 237.
                    int rolled = RandomUtil.between(enemies[selectedUnits[j]].damage * 90 / 100, enemies[selectedUnits[j]].damage * 110 / 100);
                    enemies[selectedUnits[j]].damage = rolled;
                    if (battlefield.skills[heroIndices[heroSlot]][skillSlot].statusType == 1) {
                        // Resistances are out of 1000 and a true chance means resisted. Index 0
                        // guards stun, 1 burn and 2 silence. When more than one applies, the last
                        // one sets popupStatus.
                        if (!RandomUtil.chance(enemyStats[selectedUnits[j]].resistances[0], 1000)) {
                            clearEnemyStatus(selectedUnits[j]);
                            enemies[selectedUnits[j]].stunTurns = battlefield.skills[heroIndices[heroSlot]][skillSlot].statusValue;
                            popupStatus = 1;
                            addPicture(selectedUnits[j], 4, 24, 1, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    } else if (battlefield.skills[heroIndices[heroSlot]][skillSlot].statusType == 2) {
                        if (!RandomUtil.chance(enemyStats[selectedUnits[j]].resistances[1], 1000)) {
                            clearEnemyStatus(selectedUnits[j]);
                            enemies[selectedUnits[j]].poisonTurns = battlefield.skills[heroIndices[heroSlot]][skillSlot].statusValue;
                            enemies[selectedUnits[j]].poisonDamage = 30 * enemies[selectedUnits[j]].damage / 100;
                            popupStatus = 2;
                            addPicture(selectedUnits[j], 4, 24, 2, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    } else if (battlefield.skills[heroIndices[heroSlot]][skillSlot].statusType == 3) {
                        if (!RandomUtil.chance(enemyStats[selectedUnits[j]].resistances[2], 1000)) {
                            clearEnemyStatus(selectedUnits[j]);
                            enemies[selectedUnits[j]].confuseTurns = battlefield.skills[heroIndices[heroSlot]][skillSlot].statusValue;
                            popupStatus = 3;
                            addPicture(selectedUnits[j], 4, 24, 0, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    }
                    // A critical doubles the damage and triggers the screen effects, and a miss
                    // sets it to 0.
                    if (this.hitResult == 1) {
                        enemies[selectedUnits[j]].damage = 0;
                    } else if (this.hitResult == 2) {
                        screenFlash = true;
                        screenShake = true;
                        damageFlash = true;
                        damageFlashTimer = 0;
                        enemies[selectedUnits[j]].damage += enemies[selectedUnits[j]].damage;
                    }
                    enemies[selectedUnits[j]].showNumber(enemies[selectedUnits[j]].popupIndex, popupStatus, this.hitResult, enemies[selectedUnits[j]].damage);
                    // hp is reduced now, but deaths are handled in stage 4.
                    enemyStats[selectedUnits[j]].hp = clampSubtract(enemyStats[selectedUnits[j]].hp, enemies[selectedUnits[j]].damage);
                }
                // Targets whose reaction has already ended go back to idle.
                for (int tt = 0; tt < this.activeCount; tt++) {
                    if (enemies[selectedUnits[tt]].action != 0 && enemies[selectedUnits[tt]].active) {
                        if (enemies[selectedUnits[tt]].isActionDone()) {
                            if (monsterSpawnTable[selectedUnits[tt]][0] == 24) {
                                enemies[selectedUnits[tt]].setAction(16);
                            } else {
                                enemies[selectedUnits[tt]].setAction(0);
                            }
                        }
                    }
                }
                actionStage = 4;
                return;
            case 4:
                // hitIndex rises by one per hit, at the end of stage 2. While hits remain,
                // this waits two calls and then returns to sub-step 2 of stage 1 to play the next
                // hit. For example, hitTimes 3 runs stages 1-2 to 4 three times.
                if (hitIndex < battlefield.skills[heroIndices[heroSlot]][skillSlot].hitTimes) {
                    tickCount++;
                    if (tickCount > 1) {
                        tickCount = 0;
                        actionStage = 1;
                        castStep = 2;
                    }
                    return;
                }
                // busy becomes 1 if any living hit enemy is still animating. Restoring positions
                // and handling deaths then waits for a later call.
                int busy=0;
                for (int i = 0; i < this.activeCount; i++) {
                    if (enemies[selectedUnits[i]].action != 0 && enemies[selectedUnits[i]].active) {
                        if (enemies[selectedUnits[i]].isActionDone()) {
                            if (monsterSpawnTable[selectedUnits[i]][0] == 24) {
                                enemies[selectedUnits[i]].setAction(16);
                            } else {
                                enemies[selectedUnits[i]].setAction(0);
                            }
                        } else {
                            busy =1;
                        }
                    }
                }
                if (busy == 0) {
                    // With every reaction over, the targets return to their home x.
                    for (int i = 0; i < this.activeCount; i++) {
                        enemies[selectedUnits[i]].x = enemyHomes[selectedUnits[i]][0];
                    }
                    // Deaths are applied only after all reactions end. A dead enemy is marked not
                    // living and is cleared from enemyToAct and canTarget.
                    for (int j = 0; j < this.activeCount; j++) {
                        if (enemyStats[selectedUnits[j]].hp <= 0) {
                            clearEnemyStatus(selectedUnits[j]);
                            addPicture(selectedUnits[j], 2, 1, 0, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y,false);
                            enemies[selectedUnits[j]].active = false;
                            enemyToAct[selectedUnits[j]] = false;
                            canTarget[selectedUnits[j]] = false;
                        }
                    }
                    tickCount = 0;
                    actionStage = 5;
                }
                return;
            case 5:
                // The pause lasts three calls before the hero's toAct flag clears and the turn
                // advances.
                tickCount++;
                if (tickCount > 2) {
                    this.toAct[heroSlot] = false;
                    tickCount = 0;
                    subState = 0;
                    actionStage = 0;
                    castStep = 0;
                    hitIndex = 0;
                    updateTurn();
                }
        }
    }

    // Steps through the active enemy's attack against randomly picked heroes.
    private void runEnemySkill(int skillSlot) {

        switch (actionStage) {
            default:
                break;
            case 0:
                // The Skill is rebuilt from skillIds[skillSlot] in every stage, and only activeCount
                // and selectedUnits carry between calls.
                Skill  skill = new Skill(enemyStats[activeEnemy].skillIds[skillSlot], 0);
                // activeCount starts at the skill's target count, clamped to unitCount and, for
                // effectKind 0, to the number of living heroes.
                activeCount = skill.targetCount;
                if(activeCount>this.unitCount){
                    activeCount = this.unitCount;
                }
                // 寻找目标
                if (skill.effectKind == 0) {
                    int livingCount = 0;
                    for (int i = 0; i < unitCount; i++) {
                        if (battlefield.getHp(heroIndices[i]) > 0) {
                            livingCount++;
                        }
                    }
                    if (activeCount > livingCount) {
                        activeCount = livingCount;
                    }
                    selectedUnits =null;
                    selectedUnits = new int[activeCount];
                    // Targets are drawn at random until a living hero comes up. A duplicate is
                    // redrawn and j is reset to -1 so the scan restarts. The clamp above leaves
                    // enough living heroes for this loop to finish.
                    for (int i = 0; i < selectedUnits.length; i++) {
                        selectedUnits[i] = RandomUtil.between(0, unitCount - 1);
                        while (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                            selectedUnits[i] = RandomUtil.between(0, unitCount - 1);
                        }

                        for (int j = 0; j < i; j++) {
                            if (selectedUnits[i] == selectedUnits[j]) {
                                selectedUnits[i] = RandomUtil.between(0, unitCount - 1);
                                while (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                                    selectedUnits[i] = RandomUtil.between(0, unitCount - 1);
                                }
                                j = -1;
                            }
                        }
                    }

                    for (int i = 0; i < selectedUnits.length; i++) {
                        addPicture(selectedUnits[i], 3, skill.animIds[0], skill.animIndices[0], allies[selectedUnits[i]].x, allies[selectedUnits[i]].y, false);
                    }
                    // Hitting more than one hero blacks out the screen.
                    if (activeCount > 1) {
                        blackout = true;
                    }
                }
                actionStage = 1;
                return;
            case 1:
                skill = new Skill(enemyStats[activeEnemy].skillIds[skillSlot], 0);
                // Stage 1 waits for the first animation. Multi-target skills then flash, and the
                // hit is rolled with a miss chance of 0 and the enemy's crit rate.
                if (isEffectDone(skill.animIds[0], skill.animIndices[0])) {
                    actionStage = 2;
                    if (activeCount > 1) {
                        screenFlash = true;
                        damageFlash = true;
                        damageFlashTimer = 0;
                    }
                    // 物理伤害
                    hitResult = rollHitResult(0,  enemyStats[activeEnemy].critRate);
                }
                return;
            case 2:
                skill = new Skill(enemyStats[activeEnemy].skillIds[skillSlot], 0);
                for (int i = 0; i < activeCount; i++) {
                    // Each target plays hurt action 5, shows a hit effect and is pushed 5 px right
                    // of home.
                    allies[selectedUnits[i]].setAction(5);
                    addPicture(selectedUnits[i], 5, 2, 0, allies[selectedUnits[i]].x, allies[selectedUnits[i]].y,true);
                    allies[selectedUnits[i]].x = allyHomes[selectedUnits[i]][0] + 5;
                    int atk =enemyStats[activeEnemy].attack;
                    int popupStatus = 0;
                    int defense;
                    if(skill.statusType==4){
                        if (RandomUtil.between(0, 100) < 25) {
                            defense = battlefield.getDefense(heroIndices[selectedUnits[i]]) * (100-skill.statusValue)/100;
                            popupStatus = 4;
                        } else {
                            defense = battlefield.getDefense(heroIndices[selectedUnits[i]]);
                        }
                    }else {
                        defense = battlefield.getDefense(heroIndices[selectedUnits[i]]);
                    }

                    // Damage scales attack by the enemy's attackBonus and by the skill power, both
                    // as percentages, before defense is taken off. Attack 40, bonus 0, power 150
                    // and defense 20 give 60 - 20 = 40.
                    allies[selectedUnits[i]].damage = clampSubtract(atk * (100 + enemies[activeEnemy].attackBonus) *skill.power/100/100 , defense);
                    if  (hitResult == 1) {
                        allies[selectedUnits[i]].damage = 0;
                    }else if(hitResult == 2) {
                        screenFlash = true;
                        screenShake = true;
                        damageFlash = true;
                        damageFlashTimer = 0;
                        allies[selectedUnits[i]].damage += allies[selectedUnits[i]].damage;
                    }
                    // Without autoMode, each hero's damage is replaced by 1 after the miss and
                    // critical steps.
                    if(autoMode){

                    }else {
                        allies[selectedUnits[i]].damage =1;
                    }
                    allies[selectedUnits[i]].showNumber(allies[selectedUnits[i]].popupIndex,popupStatus,hitResult,allies[selectedUnits[i]].damage);
                    battlefield.setHp(heroIndices[selectedUnits[i]],clampSubtract(battlefield.getHp(heroIndices[selectedUnits[i]]),allies[selectedUnits[i]].damage));
                }
                // Heroes whose hurt action has already ended go back to idle.
                for (int tt = 0; tt < unitCount; tt++) {
                    if (allies[tt].action == 5 && allies[tt].isActionDone()) {
                        allies[tt].setAction(0);
                    }
                }
                actionStage = 3;
                return;
            // Stage 3 counts three calls, then sends the targets home, sets their poses by hp and
            // clears this enemy's turn flag.
            case 3:
                for (int tt = 0; tt < unitCount; tt++) {
                    if (allies[tt].action == 5 && allies[tt].isActionDone()) {
                        allies[tt].setAction(0);
                    }
                }
                tickCount++;
                if (tickCount > 2) {
                    for (int i = 0; i < activeCount; i++) {
                        allies[selectedUnits[i]].x = allyHomes[selectedUnits[i]][0];
                    }
                    for (int i = 0; i < activeCount; i++) {
                        if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                            allies[selectedUnits[i]].setAction(6);
                            needsCommand[selectedUnits[i]] = false;
                        } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * 3 / 10) {
                            allies[selectedUnits[i]].setAction(6);
                        }
                    }

                    tickCount = 0;
                    enemyToAct[activeEnemy] = false;
                    actionStage = 4;
                    return;
                }
                break;
            // Stage 4 waits until no hero is still in action 5, then hands back to updateAi state
            // 0.
            case 4:
                boolean busy =false;
                for (int i = 0; i < this.unitCount; i++) {
                    if (allies[i].action == 5) {
                        if (allies[i].isActionDone()) {
                            allies[i].setAction(0);
                        } else {
                            busy =true;
                        }
                    }
                }
                if(!busy) {
                    aiState =0;
                    subState = 0;
                    actionStage = 0;
                }
        }
    }

    // Steps through a hero's support skill applied to the selected heroes.
    private void runSupportSkill(int hero, int skillSlot) {
        switch (actionStage) {
            default:
                break;
            // Stage 1 waits for the banner to close, then starts the caster effect and the cast
            // pose.
            case 1:
                if (!this.bannerShown) {
                    addPicture(hero,5, 1, 0, this.allies[hero].x, this.allies[hero].y, true);
                    this.allies[hero].setAction(8);
                    actionStage = 2;
                    return;
                }
                return;
            case 2:
                // Stage 2 waits for the caster effect, sets the caster's pose by hp and places the
                // skill's effect on every selected hero.
                if (isEffectDone(1, 0)) {
                    if (this.battlefield.getHp(heroIndices[hero]) <= 0) {
                        this.allies[hero].setAction(6);
                        // A caster at 0 HP or below also loses its toAct flag here.
                        this.toAct[hero] = false;
                    } else if (this.battlefield.getHp(heroIndices[hero]) <= this.battlefield.getMaxHp(heroIndices[hero]) * 3 / 10) {
                        this.allies[hero].setAction(6);
                    } else {
                        this.allies[hero].setAction(0);
                    }
                    for (int i = 0; i < this.selectedUnits.length; i++) {
                        addPicture(selectedUnits[i], 5, battlefield.skills[heroIndices[hero]][skillSlot].animIds[0], battlefield.skills[heroIndices[hero]][skillSlot].animIndices[0], this.allies[selectedUnits[i]].x, this.allies[selectedUnits[i]].y, true);
                    }
                    actionStage = 3;
                    return;
                }
                return;
            case 3:
                // Stage 3 waits for that effect, then sets activeCount to the skill's target count
                // capped at unitCount.
                if (isEffectDone(battlefield.skills[heroIndices[hero]][skillSlot].animIds[0], battlefield.skills[heroIndices[hero]][skillSlot].animIndices[0])) {
                    this.activeCount = battlefield.skills[heroIndices[hero]][skillSlot].targetCount;
                    if (this.activeCount > this.unitCount) {
                        this.activeCount = this.unitCount;
                    }
                    actionStage = 4;
                    return;
                }
                return;
            case 4:
                int effectType;
                // effectKind chooses the result. 1 heals living heroes, 2 sets attackBonus and 3
                // sets a crit bonus for statusValue turns. 4 heals every target, fallen ones too,
                // 5 clears statuses and 7 sets a heal bonus for statusValue turns. A heal restores
                // power percent of max hp, so maxHp 300 at power 25 gives up to 75.
                if ((effectType = battlefield.skills[heroIndices[hero]][skillSlot].effectKind) == 1) {
                    for (int i = 0; i < this.activeCount; i++) {
                        if (this.battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                            // Outcome 3 is passed to showNumber for heals.
                            hitResult = 3;
                            // The popup value is the hp actually gained after clampAdd caps the
                            // total at max hp.
                            int newHp = clampAdd(this.battlefield.getHp(heroIndices[selectedUnits[i]]), this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * this.battlefield.skills[heroIndices[hero]][skillSlot].power / 100, this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]));
                            allies[selectedUnits[i]].damage = newHp - battlefield.getHp(heroIndices[selectedUnits[i]]);
                            allies[selectedUnits[i]].showNumber(allies[selectedUnits[i]].popupIndex,0,hitResult,allies[selectedUnits[i]].damage);
                            battlefield.setHp(heroIndices[selectedUnits[i]], newHp);
                            if (battlefield.getHp(heroIndices[selectedUnits[i]]) > 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10) {
                                allies[selectedUnits[i]].setAction(0);
                            } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10 && battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                                allies[selectedUnits[i]].setAction(6);
                            }
                        }
                    }
                } else {
                    if (effectType == 2) {//增加攻击
                        for (int i = 0; i < this.activeCount; i++) {
                            clearAllyStatus(selectedUnits[i]);
                            allies[selectedUnits[i]].attackBonus = battlefield.skills[heroIndices[hero]][skillSlot].power;
                        }
                    } else if (effectType == 3) {
                        for (int i = 0; i < this.activeCount; i++) {
                            clearAllyStatus(selectedUnits[i]);
                            allies[selectedUnits[i]].critBonus = battlefield.skills[heroIndices[hero]][skillSlot].power;
                            allies[selectedUnits[i]].critBonusTurns = battlefield.skills[heroIndices[hero]][skillSlot].statusValue;
                        }
                    } else if (effectType == 4) {
                        for (int i = 0; i < this.activeCount; i++) {
                            hitResult = 3;
                            int newHp = clampAdd(this.battlefield.getHp(heroIndices[selectedUnits[i]]), this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * this.battlefield.skills[heroIndices[hero]][skillSlot].power / 100, this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]));
                            allies[selectedUnits[i]].damage = newHp - battlefield.getHp(heroIndices[selectedUnits[i]]);
                            allies[selectedUnits[i]].showNumber(allies[selectedUnits[i]].popupIndex,0,hitResult,allies[selectedUnits[i]].damage);
                            battlefield.setHp(heroIndices[selectedUnits[i]], newHp);
                            if (battlefield.getHp(heroIndices[selectedUnits[i]]) > 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10) {
                                allies[selectedUnits[i]].setAction(0);
                            } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10 && battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                                allies[selectedUnits[i]].setAction(6);
                            }
                        }
                    } else if (effectType == 5) {
                        for (int i = 0; i < this.activeCount; i++) {
                            clearAllyStatus(selectedUnits[i]);
                        }
                    } else if (effectType == 7) {
                        for (int i = 0; i < this.activeCount; i++) {
                            clearAllyStatus(selectedUnits[i]);
                            allies[selectedUnits[i]].healBonus = battlefield.skills[heroIndices[hero]][skillSlot].power;
                            allies[selectedUnits[i]].healBonusTurns = battlefield.skills[heroIndices[hero]][skillSlot].statusValue;
                        }
                    }

                }
                actionStage = 5;
                return;
            // Stage 5 pauses for three calls.
            case 5:
                tickCount++;
                if (tickCount > 2) {
                    tickCount = 0;
                    actionStage = 6;
                }
                return;
            case 6:
                // toAct is cleared before updateTurn so that it finds the next hero, and subState
                // and actionStage are reset after it returns.
                menuCursor = 0;
                attackStep = 0;
                confuseStep = 0;
                toAct[hero] = false;
                updateTurn();
                subState = 0;
                actionStage = 0;
        }
    }

	
	/**
	 * Returns false if an active sprite among the first activeSpriteCount entries has group
	 * and action. Sprites in mode 2 or 5 never block.
	 */
	private boolean isEffectDone(int group, int action)
	{
	    // addPicture fills slots in order, so every entry below activeSpriteCount is non-null when
	    // this loop reads it.
	    for (int i = 0; i < activeSpriteCount; i++)
	        if (activeSprites[i].active && activeSprites[i].group == group && activeSprites[i].action == action && activeSprites[i].type != 2 && activeSprites[i].type != 5)
	            return false;
	    return true;
	}
	
	/**
	 * Ends the battle when enemyStats is all down. Starts a new round when no member has toAct
	 * set. Otherwise refreshes the target of the first such member's queued command.
	 */
	private void updateTurn()
	{
	    boolean bAllDead = true;
	    for (int i = 0; i < enemyStats.length; i++)
	        if (enemyStats[i].hp > 0)
	        {
	            bAllDead = false;
	            break;
	        }
	    
	    // When no enemyStats entry has hp left, the battle ends as won, and an empty array also
	    // counts as all down. Party members still standing switch to action 7 and phase becomes
	    // 12.
	    if (bAllDead)
	    {
	        stateTimer = 0;
	        autoBattle = false;
	        panelSlide = 0;
	        panelShown = false;
	        settlePending = true;
	        
	        for (int i = 0; i < unitCount; i++)
	            if (battlefield.getHp(heroIndices[i]) > 0)
	                allies[i].setAction(7);
	        
	        phase = 12;
	        return;
	    }
	    
	    // activeIndex is the lowest index with toAct set, or stays 0 if there is none.
	    activeIndex = 0;
	    boolean bHasTurn = false;
	    for (int i = 0; i < toAct.length; i++)
	        if (toAct[i])
	        {
	            activeIndex = i;
	            bHasTurn = true;
	            break;
	        }
	    
	    // No member has toAct set, so a new round starts. Each member's counters tick down, every
	    // queued command is cleared, aiState returns to 0 and phase becomes 9.
	    if (!bHasTurn)
	    {
	        // Arming the special here lets it fire once in the coming round.
	        specialArmed = true;
	        stateTimer = 0;
	        selectedIndex = 0;
	        
	        for (int i = 0; i < unitCount; i++)
	        {
	            // Each bonus counts down once per round. At zero the bonus is cleared and this
	            // member's mode-4, ally-side sprite of group 2, action 0, if present, is hidden.
	            // findAllyStatusSprite is checked for >= 0 before its result is used as an index.
	            if (allies[i].atkBonusTurns > 0)
	            {
	                allies[i].atkBonusTurns--;
	                if (allies[i].atkBonusTurns == 0)
	                {
	                    allies[i].attackBonus = 0;
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                        && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 2
	                        && activeSprites[findAllyStatusSprite(i)].action == 0)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            if (allies[i].defBonusTurns > 0)
	            {
	                allies[i].defBonusTurns--;
	                if (allies[i].defBonusTurns == 0)
	                {
	                    allies[i].defBonus = 0;
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                        && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 2
	                        && activeSprites[findAllyStatusSprite(i)].action == 0)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            if (allies[i].spdBonusTurns > 0)
	            {
	                allies[i].spdBonusTurns--;
	                if (allies[i].spdBonusTurns == 0)
	                {
	                    allies[i].spdBonus = 0;
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                        && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 2
	                        && activeSprites[findAllyStatusSprite(i)].action == 0)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            // Stun, poison and confuse each hide their own status sprite when their count
	            // reaches 0: stun matches action 1, poison action 2 and confuse action 0, all of
	            // effect id 24.
	            if (allies[i].stunTurns > 0)
	            {
	                allies[i].stunTurns--;
	                if (allies[i].stunTurns == 0)
	                {
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                            && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 24
	                            && activeSprites[findAllyStatusSprite(i)].action == 1)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	            }
	            if (allies[i].poisonTurns > 0)
	            {
	                allies[i].poisonTurns--;
	                // poison damage decays to two thirds every turn
	                allies[i].poisonDamage = allies[i].poisonDamage << 1;
	                // Doubling before dividing by 3 rounds down once per turn, so 30 gives 20,
	                // then 13, then 8.
	                allies[i].poisonDamage = allies[i].poisonDamage / 3;
	                if (allies[i].poisonTurns == 0)
	                {
	                    allies[i].poisonDamage = 0;
	                    
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                            && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 24
	                            && activeSprites[findAllyStatusSprite(i)].action == 2)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	            }
	            if (allies[i].confuseTurns > 0)
	            {
	                allies[i].confuseTurns--;
	                if (allies[i].confuseTurns == 0)
	                {
	                    if (findAllyStatusSprite(i) >= 0 && activeSprites[findAllyStatusSprite(i)].type == 4
	                            && activeSprites[findAllyStatusSprite(i)].onAllySide && activeSprites[findAllyStatusSprite(i)].group == 24
	                            && activeSprites[findAllyStatusSprite(i)].action == 0)
	                    {
	                        activeSprites[findAllyStatusSprite(i)].active = false;
	                    }
	                }
	            }
	            // The status icon is cleared once no status count remains.
	            clearStatusIcon(i);
	        }
	        // refreshTurnOrder decides which heroes may act next round, and refreshFlags readies
	        // the enemies that are active and not stunned.
	        refreshTurnOrder();
	        refreshFlags();
	        for (int i = 0; i < actionQueue.length; i++)
	            for (int j = 0; j < actionQueue[i].length; j++)
	                actionQueue[i][j] = -1;
	        aiState = 0;
	        // Once every hero has acted, the enemies move, and updateAi later returns to hero
	        // selection.
	        phase = 9;
	        return;
	    }
	    
	    // Slot 0 holds the command. Commands 0 and 4 keep their target in slot 1. Command 1 keeps
	    // a frame index in slot 1 and, when that frame's targetType is 0, its target in slot 2.
	    // The target goes through nextFree with canTarget and enemyCount on every call.
	    switch (actionQueue[activeIndex][0])
	    {
	    case -1:
	        return;
	    case 0:
	        actionQueue[activeIndex][1] = nextFree(canTarget, actionQueue[activeIndex][1], enemyCount);
	        return;
	    case 1:
	        if (battlefield.skills[heroIndices[activeIndex]][actionQueue[activeIndex][1]].targetType == 0)
	        {
	            actionQueue[activeIndex][2] = nextFree(canTarget, actionQueue[activeIndex][2], enemyCount);
	            return;
	        }
	        return;
	    case 4:
	        actionQueue[activeIndex][1] = nextFree(canTarget, actionQueue[activeIndex][1], enemyCount);
	        return;
	    default:
	        return;
	    }
	}
	
	
	/**
	 * Runs the enemy turn one tick at a time. It picks each enemy in turn, waits, applies that
	 * enemy's poison, chooses a move and plays it. When no enemy is left to act, it ticks the
	 * enemy statuses and hands the next round to the heroes.
	 */
	private void updateAi()
	{
        switch (aiState)
        {
        case 0:
        {
            boolean bHasTarget = false;
            // The lowest index with enemyToAct set acts next.
            for (int i = 0; i < enemyToAct.length; i++)
                if (enemyToAct[i])
                {
                    bHasTarget = true;
                    activeEnemy = i;
                    break;
                }
            
            if (!bHasTarget)
            {
                // No enemy is left to act, so the enemy counters tick down with the same decay and
                // sprite hiding that updateTurn applies to heroes.
                stateTimer = 0;
                for (int i = 0; i < enemyCount; i++)
                {
                    int spriteIndex;
                    if (enemies[i].stunTurns > 0)
                    {
                        enemies[i].stunTurns--;
                        if (enemies[i].stunTurns == 0 && (spriteIndex = findEnemyStatusSprite(i)) >= 0 && activeSprites[spriteIndex].type == 4
                                && !activeSprites[spriteIndex].onAllySide && activeSprites[spriteIndex].group == 24
                                && activeSprites[spriteIndex].action == 1)
                        {
                            activeSprites[spriteIndex].active = false;
                        }
                    }
                    
                    if (enemies[i].poisonTurns > 0)
                    {
                        enemies[i].poisonTurns--;
                        enemies[i].poisonDamage = enemies[i].poisonDamage << 1;
                        enemies[i].poisonDamage = enemies[i].poisonDamage / 3;
                    
                        if (enemies[i].poisonTurns == 0)
                        {
                            enemies[i].poisonDamage = 0;
                            
                            if ((spriteIndex = findEnemyStatusSprite(i)) >= 0 && activeSprites[spriteIndex].type == 4
                                    && !activeSprites[spriteIndex].onAllySide && activeSprites[spriteIndex].group == 24
                                    && activeSprites[spriteIndex].action == 2)
                            {
                                activeSprites[spriteIndex].active = false;
                            }
                        }
                    }
                    
                    if (enemies[i].confuseTurns > 0)
                    {
                        enemies[i].confuseTurns--;
                        if (enemies[i].confuseTurns == 0 && (spriteIndex = findEnemyStatusSprite(i)) >= 0
                                && activeSprites[spriteIndex].type == 4 && !activeSprites[spriteIndex].onAllySide
                                && activeSprites[spriteIndex].group == 24 && activeSprites[spriteIndex].action == 0)
                        {
                            activeSprites[spriteIndex].active = false;
                        }
                    }
                    
                }
                refreshTurnOrder();
                refreshFlags();
                boolean bAllDead = true;
                for (int i = 0; i < enemyStats.length; i++)
                    if (enemyStats[i].hp > 0)
                    {
                        bAllDead = false;
                        break;
                    }
                
                // If every enemyStats entry is down, party poison is skipped and control falls
                // to updateTurn, which ends the battle on the same test.
                if (!bAllDead)
                {
                    for (int i = 0; i < unitCount; i++)
                    {
                        // Poison only hits members whose battlefield hp is above 0. hitResult
                        // is set to 0 so the popup shows as a hit.
                        if (battlefield.getHp(heroIndices[i]) > 0 && allies[i].poisonTurns > 0)
                        {
                            hitResult = 0;
                            
                            allies[i].damage = allies[i].poisonDamage;
                            allies[i].showNumber(allies[i].popupIndex, 2, hitResult, allies[i].damage);
                            battlefield.setHp(heroIndices[i], clampSubtract(battlefield.getHp(heroIndices[i]), allies[i].damage));
                            if (battlefield.getHp(heroIndices[i]) <= 0)
                            {
                                allies[i].setAction(6);
                                needsCommand[i] = false;
                            }
                            else if (battlefield.getHp(heroIndices[i]) <= battlefield.getMaxHp(heroIndices[i]) * 3 / 10)
                            {
                                allies[i].setAction(6);
                            }
                        }
                    }
                    
                    boolean bNeedsCommand = false;
                    for (int i = 0; i < needsCommand.length; i++)
                        if (needsCommand[i])
                        {
                            bNeedsCommand = true;
                            break;
                        }
                    
                    // If any member still has needsCommand set, the flow moves to phase 13 with
                    // selectedIndex taken from nextFree over needsCommand. Otherwise the round
                    // counters reset and updateTurn runs.
                    if (bNeedsCommand)
                    {
                        selectedIndex = 0;
                        selectedIndex = nextFree(needsCommand, 0, unitCount);
                        
                        castStep = 0;
                        phase = 13;
                        return;
                    }
                }
                
                // No hero can choose a command, so the step counters reset and updateTurn either
                // starts another round or ends the battle.
                stateTimer = 0;
                attackStep = 0;
                castStep = 0;
                
                updateTurn();
                menuCursor = 0;
                confuseStep = 0;
                return;
            }
            
            // The chosen enemy waits here. Calls return while tickCount is 1 to 10, and the enemy acts
            // on the 11th. Every path that ends an enemy's action resets tickCount to 0, so the next
            // enemy waits too.
            tickCount++;
            if (tickCount <= 10)
            {
                return;
            }

            tickCount = 0;
            // A poisoned enemy takes its poison damage at the start of its turn. If that kills it,
            // aiState stays 0 and the next call picks another enemy.
            if (enemies[activeEnemy].poisonTurns > 0)
            {
                hitResult = 0;
                
                enemies[activeEnemy].damage = enemies[activeEnemy].poisonDamage;
                enemies[activeEnemy].showNumber(enemies[activeEnemy].popupIndex, 0, hitResult, enemies[activeEnemy].damage);
                // Hp for enemy i is kept in enemyStats[i], at the same index as enemies[i].
                enemyStats[activeEnemy].hp = clampSubtract(enemyStats[activeEnemy].hp, enemies[activeEnemy].poisonDamage);
                if (enemyStats[activeEnemy].hp <= 0)
                {
                    clearEnemyStatus(activeEnemy);
                    addPicture(activeEnemy, 2, 1, 0, enemies[activeEnemy].x, enemies[activeEnemy].y, false);
                    enemies[activeEnemy].active = false;
                    enemyToAct[activeEnemy] = false;
                    canTarget[activeEnemy] = false;
                    break;
                }
                
                aiState = 1;
                break;
            }
            
            aiState = 1;
            break;
        }
        case 1:
            // A confused enemy strikes a hero on one roll in six, keeping the current targetIndex
            // if that hero lives. Otherwise it hits a random enemy other than itself. An unusable
            // roll leaves aiState at 1 for a reroll, and if it is the only active enemy its turn
            // simply ends.
            if (enemies[activeEnemy].confuseTurns > 0)
            {
                // a confused enemy hits an ally or another enemy at random
                if (RandomUtil.between(0, 5) == 0)
                {
                    while (battlefield.getHp(heroIndices[targetIndex]) <= 0)
                    {
                        targetIndex = RandomUtil.between(0, unitCount - 1);
                    }
                        
                    aiState = 2;
                }
                else
                {
                    targetIndex = RandomUtil.between(0, enemyCount - 1);
                    if (enemyStats[targetIndex].hp > 0 && targetIndex != activeEnemy)
                        aiState = 3;
                    
                    int activeEnemies = 0;
                    for (int i = 0; i < enemies.length; i++)
                        if (enemies[i].active)
                            activeEnemies++;
                    
                    if (activeEnemies == 1)
                    {
                        enemyToAct[activeEnemy] = false;
                        aiState = 0;
                    }
                }
            }
            else if (RandomUtil.between(0, 5) == 0)
            {
                // An enemy that is not confused tries a skill on one roll in six: slot 0, or a
                // coin flip between 0 and 1 when slot 1 also exists. With no skill, or on the
                // other five rolls, it attacks a random living hero.
                if (enemyStats[activeEnemy].skillIds[0] >= 0)
                {
                    if (enemyStats[activeEnemy].skillIds[1] >= 0)
                    {
                        if (RandomUtil.between(0, 1) == 0)
                            aiState = 4;
                        else
                            aiState = 5;
                    }
                    else
                        aiState = 4;
                }
                else
                {
                    for (;;)
                    {
                        targetIndex = RandomUtil.between(0, unitCount - 1);
                        if (battlefield.getHp(heroIndices[targetIndex]) > 0)
                            break;
                    }
                    aiState = 2;
                    aiStep = 0;
                }
            }
            else
            {
                for (;;)
                {
                    targetIndex = RandomUtil.between(0, unitCount - 1);
                    if (battlefield.getHp(heroIndices[targetIndex]) > 0)
                        break;
                }
                aiState = 2;
            }
            // Every branch resets aiStep, so the chosen attack state begins at its step 0.
            aiStep = 0;
            break;
        case 2:
            switch (aiStep)
            {
            case 0:
                // The enemy jumps to 20 px left of the hero.
                enemies[activeEnemy].x = allies[targetIndex].x - 20;
                enemies[activeEnemy].y = allies[targetIndex].y + 1;
                if (monsterSpawnTable[activeEnemy][0] == 24)
                    enemies[activeEnemy].setAction(17);
                else
                    enemies[activeEnemy].setAction(1);
                aiStep = 1;
                break;
            case 1:
                if (enemies[activeEnemy].isActionDone())
                {
                    allies[targetIndex].setAction(5);
                    addPicture(targetIndex, 5, 2, 0, allies[targetIndex].x, allies[targetIndex].y, true);
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(16);
                    else
                        enemies[activeEnemy].setAction(0);
                    
                    // The hit roll uses the hero's evasion as the miss chance and the enemy's
                    // accuracy as the crit chance.
                    hitResult = rollHitResult(battlefield.getEvasion(heroIndices[targetIndex]), enemyStats[activeEnemy].accuracy);
                    aiStep = 2;
                }
                break;
            case 2:
                // Being attacked gives the hero 10 sp, capped at 100, even when the attack misses.
                battlefield.setSp(heroIndices[targetIndex], clampAdd(battlefield.getSp(heroIndices[targetIndex]), 10, 100));
                allies[targetIndex].x = allyHomes[targetIndex][0] + 5;
                // Base damage is attack minus defense, floored at 0, so 35 against 20 gives 15.
                allies[targetIndex].damage = clampSubtract(enemyStats[activeEnemy].attack,
                                                            battlefield.getDefense(heroIndices[targetIndex]));
                if (hitResult == 1)
                    allies[targetIndex].damage = 0;
                else if (hitResult == 2)
                {
                    screenFlash = true;
                    screenShake = true;
                    damageFlash = true;
                    damageFlashTimer = 0;
                    // A critical doubles the damage and starts the flash and shake from damageFlashTimer
                    // 0.
                    allies[targetIndex].damage += allies[targetIndex].damage;
                }
                // Unless autoMode is set, every enemy hit on the party deals exactly 1. This
                // runs after the miss and critical adjustments, so it overrides both a miss (0)
                // and a doubled critical.
                if (!autoMode)
                    allies[targetIndex].damage = 1;
                allies[targetIndex].showNumber(allies[targetIndex].popupIndex, 0, hitResult,
                                             allies[targetIndex].damage);
                battlefield.setHp(heroIndices[targetIndex],
                        clampSubtract(battlefield.getHp(heroIndices[targetIndex]), allies[targetIndex].damage));
                aiStep = 3;
                break;
            case 3:
                // This step waits for the hero's hurt action, then sets the pose by hp. hp × 10 /
                // 3 <= maxHp is the 30% test: hp 30 of 100 gives 100, which counts as low.
                if (allies[targetIndex].action == 5 && allies[targetIndex].isActionDone())
                {
                    if (battlefield.getHp(heroIndices[targetIndex]) <= 0)
                    {
                        allies[targetIndex].setAction(6);
                        needsCommand[targetIndex] = false;
                    }
                    else if (battlefield.getHp(heroIndices[targetIndex]) * 10 / 3 <= battlefield.getMaxHp(heroIndices[targetIndex]))
                        allies[targetIndex].setAction(6);
                    else
                        allies[targetIndex].setAction(0);
                    
                    // The attacker returns to its enemyHomes home and its turn flag is
                    // cleared. tickCount resets so the next enemy waits again.
                    allies[targetIndex].x = allyHomes[targetIndex][0];
                    aiState = 0;
                    enemies[activeEnemy].x = enemyHomes[activeEnemy][0];
                    enemies[activeEnemy].y = enemyHomes[activeEnemy][1];
                    enemyToAct[activeEnemy] = false;
                    tickCount = 0;
                    aiStep = 0;
                }
                break;
            }
            break;
        case 3:
            switch (aiStep)
            {
            case 0:
                boolean bReachedX = false;
                boolean bReachedY = false;
                // The enemy walks a fifth of the gap per tick. Homes (40, 160) and (80, 170) give
                // steps of 4 and 2. x stops once x + 20 reaches 80 and y once it is within 2 of
                // 170, and both conditions hold on the sixth call.
                int stepX = (enemyHomes[targetIndex][0]
                        - (enemyHomes[activeEnemy][0] + 20)) / 5;
                int stepY = Math.abs(enemyHomes[targetIndex][1]
                        - enemyHomes[activeEnemy][1]) / 5;
                if (enemies[activeEnemy].x + 20 < enemies[targetIndex].x)
                    enemies[activeEnemy].x += stepX;
                else
                    bReachedX = true;
                
                if (enemies[activeEnemy].y > enemies[targetIndex].y + stepY)
                    enemies[activeEnemy].y -= stepY;
                else if (enemies[activeEnemy].y < enemies[targetIndex].y - stepY)
                    enemies[activeEnemy].y += stepY;
                else
                    bReachedY = true;
                
                if (bReachedX && bReachedY)
                {
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(17);
                    else
                        enemies[activeEnemy].setAction(1);
                    aiStep = 1;
                }
                break;
            case 1:
                if (enemies[activeEnemy].action == 1 && enemies[activeEnemy].isActionDone())
                {
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(16);
                    else
                        enemies[activeEnemy].setAction(0);
                    // The target enemy plays reaction 2, and the hit is rolled.
                    enemies[targetIndex].setAction(2);
                    // Enemy-on-enemy hits use the target's evasion and defense from enemyStats
                    // and are not limited by autoMode.
                    hitResult = rollHitResult(enemyStats[targetIndex].evasion,
                                                                enemyStats[activeEnemy].accuracy);
                    aiStep = 2;
                }
                break;
            case 2:
                addPicture(targetIndex, 5, 2, 0, enemies[targetIndex].x,
                                enemies[targetIndex].y, false);
                enemies[targetIndex].x = enemyHomes[targetIndex][0] + 5;
                // Damage is attack minus the target's defense. A critical doubles it and a miss
                // gives 0.
                enemies[targetIndex].damage = clampSubtract(enemyStats[activeEnemy].attack,
                                                            enemyStats[targetIndex].defense);
                if (hitResult == 1)
                    enemies[targetIndex].damage = 0;
                else if (hitResult == 2)
                {
                    screenFlash = true;
                    screenShake = true;
                    damageFlash = true;
                    damageFlashTimer = 0;
                    enemies[targetIndex].damage += enemies[targetIndex].damage;
                }
                enemies[targetIndex].showNumber(enemies[targetIndex].popupIndex, 0, hitResult,
                                             enemies[targetIndex].damage);
                enemyStats[targetIndex].hp = clampSubtract(
                        enemyStats[targetIndex].hp, enemies[targetIndex].damage);
                // A kill ends this state here and skips step 3.
                if (enemyStats[targetIndex].hp <= 0)
                {
                    clearEnemyStatus(targetIndex);
                    addPicture(targetIndex, 2, 1, 0, enemies[targetIndex].x,
                                    enemies[targetIndex].y, false);
                    enemies[targetIndex].setAction(0);
                    enemies[targetIndex].active = false;
                    enemyToAct[targetIndex] = false;
                    canTarget[targetIndex] = false;
                    
                    tickCount = 0;
                    aiState = 0;
                    aiStep = 0;
                    break;
                }
                if (enemies[targetIndex].action == 2 && enemies[targetIndex].isActionDone())
                    enemies[targetIndex].setAction(0);
                aiStep = 3;
                break;
            case 3:
                // Step 3 waits until the target is back at action 0, then sends the attacker home
                // and ends its turn.
                if (enemies[targetIndex].action == 0)
                {
                    enemies[activeEnemy].x = enemyHomes[activeEnemy][0];
                    enemies[activeEnemy].y = enemyHomes[activeEnemy][1];
                    enemyToAct[activeEnemy] = false;
                    tickCount = 0;
                    aiState = 0;
                    aiStep = 0;
                    break;
                }
                if (enemies[targetIndex].action == 2 && enemies[targetIndex].isActionDone())
                    enemies[targetIndex].setAction(0);
                break;
            }
            break;
        case 4:
            runEnemySkill(0);
            break;
        case 5:
            runEnemySkill(1);
            break;
        }
	}
	

	private void settleRewards() { //升级奖励
		// Rewards are computed once, on the first call after updateTurn sets settlePending. Every
		// call then drives the victory panel.
		if (this.settlePending) {
			this.goldGained = 0;
			this.drops = null;
			// Holds up to 10 distinct drop rows, with -1 marking unused ones.
			this.drops = new int[10][2];
			this.rewardCount = 0;

			for(int i = 0; i < this.drops.length; i++) {
				this.drops[i][0] = -1;
				this.drops[i][1] = -1;
			}

			// Gold is 10 per point of each enemy's exp, so exp 12 and 8 give 200 before the host
			// multiplier applies.
			for(int enemy = 0; enemy < this.enemyStats.length; enemy++) {
				this.goldGained += this.enemyStats[enemy].exp * 10;
			}
			// Double money (paid item 3) sets the host's gameSpeed to 2.
			this.goldGained *= this.battleHost.gameSpeed;

			this.battlefield.gold += this.goldGained;
			// A won battle gives one point of courage (胆魄), which crafting spends.
			this.battlefield.courage++;

			for(int enemy = 0; enemy < this.enemyStats.length; enemy++) {
				if (RandomUtil.chance(50, 100)) {
					int row;
					int col;
					// level / 30 selects the skillGroups row: levels 0–29 use row 0, 30–59 row 1, anything
					// else row 2. Each enemy has a 50% drop chance.
					if (this.enemyStats[enemy].level / 30 == 0) {
						row = 0;
						col = RandomUtil.between(0, skillGroups[0].length - 1);
					} else if (this.enemyStats[enemy].level / 30 == 1) {
						row = 1;
						col = RandomUtil.between(0, skillGroups[1].length - 1);
					} else {
						row = 2;
						col = RandomUtil.between(0, skillGroups[2].length - 1);
					}

					byte newItem = 1;

					// An item id already in the list only raises its count, so drops holds one
					// row per distinct id and rewardCount counts rows, not items.
					for(int slot = 0; slot < this.rewardCount; slot++) {
						if (this.drops[slot][0] == skillGroups[row][col]) {
							++this.drops[slot][1];
							newItem = 0;
							break;
						}
					}

					if (newItem != 0) {
						this.drops[this.rewardCount][0] = skillGroups[row][col];
						this.drops[this.rewardCount][1] = 1;
						++this.rewardCount;
					}
				}
			}

			// Drops reach the bag only if at least one was rolled. At slot 0, when chapterId is 27
			// and currentLevel is 17, a roll above 10 out of 0 to 60 replaces the first drop with
			// one of item 17.
			if (this.rewardCount > 0) {
				for(int slot = 0; slot < this.drops.length; slot++) {
					if (slot == 0) {
						if (RandomUtil.between(0, 60) > 10) {
							if (this.battleHost.chapterId == 27 && this.battleHost.currentLevel == 17) {
								this.drops[0][0] = 17;
								this.drops[0][1] = 1;
							}
						}
					}

					// Every row that holds an item id is added to the bag with its count.
					if (this.drops[slot][0] >= 0) {
						this.battlefield.bag.addItem(this.drops[slot][0], this.drops[slot][1]);
					}
				}
			}

			if (this.battleHost.takenTasks != null) {
				for(int q = 0; q < this.battleHost.takenTasks.length; q++) {
					// Each enemy whose id matches an active, uncompleted quest target adds one
					// progress, capped at goal. Two matching enemyStats add two.
					if (this.battleHost.tasks[this.battleHost.takenTasks[q][0]].status == 1) {
						if (!this.battleHost.tasks[this.battleHost.takenTasks[q][0]].done) {
							for(int enemy = 0; enemy < this.enemyStats.length; enemy++) {
								if (this.battleHost.tasks[this.battleHost.takenTasks[q][0]].target == this.enemyStats[enemy].id) {
									if (this.battleHost.tasks[this.battleHost.takenTasks[q][0]].amount < this.battleHost.tasks[this.battleHost.takenTasks[q][0]].goal) {
										this.battleHost.tasks[this.battleHost.takenTasks[q][0]].amount++;
									}
								}
							}
						}
					}
				}
			}

			for(int role = 0; role < this.allies.length; role++) {
				Sprite sprite = this.allies[role];
				// levelBefore is recorded for every role, dead ones too, so the comparison after
				// this loop lists only roles whose level changed here.
				sprite.levelBefore = this.battlefield.getLevel(this.heroIndices[role]);
				if (this.battlefield.getHp(this.heroIndices[role]) > 0) {
					this.allies[role].gainedExp = 0;

					for(int enemy = 0; enemy < this.enemyStats.length; enemy++) {
						// Exp per enemy is 10 × level, or under reducedExp 2 × level (4 for level
						// 2 or lower). Example: enemy levels 5 and 1 give 60 normally and 14
						// reduced. doubleExp doubles the sum, then difficulty scales it. Only roles
						// with hp above 0 gain exp.
						if (this.reducedExp) {
							if (this.enemyStats[enemy].level > 2) {
								sprite.gainedExp += 2 * this.enemyStats[enemy].level;
							} else {
								sprite.gainedExp += 4;
							}
						} else {
							sprite.gainedExp += 10 * this.enemyStats[enemy].level;
						}
					}

					if (this.doubleExp) {
						this.allies[role].gainedExp += this.allies[role].gainedExp;
					}

					// The sum is then multiplied by the host's difficulty.
					sprite.gainedExp *= this.battleHost.difficulty;
					// expGained is overwritten per role, so it ends up holding the gain of the
					// last living role.
					this.expGained = this.allies[role].gainedExp;
					this.allies[role].pendingExp = this.allies[role].gainedExp;

					// 经验足够时逐级升级
					int level = this.battlefield.getLevel(this.heroIndices[role]);
					// formationUnlocked covers only role id 0. It is cleared on each settlement and
					// set if any level passed in the loop is 10, 20, 30, 40 or 50.
					if (this.heroIndices[role] == 0) {
						this.formationUnlocked = false;
					}
					// Keep levelling while stored exp plus what is left covers the next threshold.
					// Each pass spends only the gap to that threshold. setLevel runs before the
					// next check, so getNextExp is read for the new level, and exp is zeroed so
					// the next gap is the whole threshold. Example: exp 80, next 100, pending 50
					// gives one level, pending 30, exp 0; the setExp after the loop then stores 30 if
					// the new threshold is higher.
					while (this.battlefield.getExp(this.heroIndices[role]) + this.allies[role].pendingExp >= this.battlefield.getNextExp(this.heroIndices[role])) {
						this.allies[role].pendingExp = this.allies[role].pendingExp - (this.battlefield.getNextExp(this.heroIndices[role]) - this.battlefield.getExp(this.heroIndices[role]));
						level++;
						if (this.heroIndices[role] == 0) {
							if (level == 10 || level == 20 || level == 30 || level == 40 || level == 50) {
								this.formationUnlocked = true;
							}
						}
						this.battlefield.setPoints(this.heroIndices[role], this.battlefield.getPoints(this.heroIndices[role]) + 1);
						this.battlefield.setLevel(this.heroIndices[role], level);
						this.battlefield.setHp(this.heroIndices[role], this.battlefield.getMaxHp(this.heroIndices[role]));
						this.battlefield.setMp(this.heroIndices[role], this.battlefield.getMaxMp(this.heroIndices[role]));
						this.battlefield.setExp(this.heroIndices[role], 0);
					}
					this.battlefield.setExp(this.heroIndices[role], this.battlefield.getExp(this.heroIndices[role]) + this.allies[role].pendingExp);
				}
			}

			// levelUps has three rows, so allies.length must not exceed 3.
			this.levelUpCount = 0;
			this.levelUps = new int[3][3];

			for(int role = 0; role < this.allies.length; role++) {
				if (this.allies[role].levelBefore != this.battlefield.getLevel(this.heroIndices[role])) {
					this.levelUps[this.levelUpCount][0] = role;
					++this.levelUpCount;
				}
			}

			this.menuCursor = 0;
			this.settlePending = false;
		}

		boolean allDone = true;

		for(int i = 0; i < this.activeSpriteCount; i++) {
			if (this.activeSprites[i] != null) {
				// Kind 4 skill sprites are switched off here and never hold up victoryShown. Any
				// other active skill sprite delays it.
				if (this.activeSprites[i].type != 4) {
					if (this.activeSprites[i].active) {
						allDone = false;
					}
				} else {
					this.activeSprites[i].active = false;
				}
			}
		}

		// The victory panel slides in by 60 px per call over four calls, waits for confirm, and
		// slides out over four more. Phase 10 then shows the reward and level-up panels.
		if (allDone) {
			this.victoryShown = true;
			if (!this.outroStarted) {
				GameCanvas.busy = true;
				this.panelSlide += 60;
				if (this.panelSlide >= 240) {
					this.panelSlide = 240;
					this.panelShown = true;
					GameCanvas.busy = false;
				}
			}

			if (this.panelShown) {
				if (GameCanvas.keyConfirm || GameCanvas.active) {
					GameCanvas.clearKeys();
					this.outroStarted = true;
					this.panelShown = false;
					GameCanvas.busy = true;
				}
			}

			if (this.outroStarted) {
				this.panelSlide += 60;
				if (this.panelSlide >= 480) {
					this.panelSlide = 0;
					this.victoryShown = false;
					this.outroStarted = false;
					this.panelSlide = 0;
					this.phase = 10;
				}
			}
		}
	}

	/**
	 * Applies a restoring item to the hero in slot index and leaves the amount restored in
	 * allies[index].damage for the popup. effectType 2 also works on a fallen hero, 0 and 1 need
	 * hp above 0, and 3 adds hpPercent to sp.
	 */
	private void applyItem(Action item, int index) {
		if (item.effectType == 0 || item.effectType == 1 || item.effectType == 2) {
			if (item.effectType == 2) {
				// When hpPercent and mpPercent are both 100, hp and mp are filled and sp is set to
				// 100, and the popup shows the hp gained.
				if (item.hpPercent == 100 && item.mpPercent == 100) {
					// damage is the hp actually restored after the cap. Example: hp 80 of 100,
					// 50% heal gives clampAdd(80, 50, 100) = 100, so it shows 20.
					this.allies[index].damage = clampAdd(this.battlefield.getHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index])) - this.battlefield.getHp(this.heroIndices[index]);
					this.battlefield.setHp(this.heroIndices[index], this.battlefield.getMaxHp(this.heroIndices[index]));
					this.battlefield.setMp(this.heroIndices[index], this.battlefield.getMaxMp(this.heroIndices[index]));
					this.battlefield.setSp(this.heroIndices[index], 100);
					this.allies[index].setAction(0);
					return;
				}

				// Otherwise hp gains maxHp × hpPercent / 100 + hpAmount and mp gains the matching
				// amount, each capped at its max. For example, maxHp 200 with 25% and 10 gives 60.
				this.allies[index].damage = clampAdd(this.battlefield.getHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index]) * item.hpPercent / 100 + item.hpAmount, this.battlefield.getMaxHp(this.heroIndices[index])) - this.battlefield.getHp(this.heroIndices[index]);
				this.battlefield.setHp(this.heroIndices[index], clampAdd(this.battlefield.getHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index]) * item.hpPercent / 100 + item.hpAmount, this.battlefield.getMaxHp(this.heroIndices[index])));
				this.battlefield.setMp(this.heroIndices[index], clampAdd(this.battlefield.getMp(this.heroIndices[index]), this.battlefield.getMaxMp(this.heroIndices[index]) * item.mpPercent / 100 + item.mpAmount, this.battlefield.getMaxMp(this.heroIndices[index])));
				if (this.battlefield.getHp(this.heroIndices[index]) > this.battlefield.getMaxHp(this.heroIndices[index]) * 3 / 10) {
					this.allies[index].setAction(0);
					return;
				} else {
					this.allies[index].setAction(6);
					return;
				}
			} else if (this.battlefield.getHp(this.heroIndices[index]) > 0) {
				// For living heroes, items that restore only hp raise hp and items that restore
				// only mp raise mp. Any other mix changes nothing.
				if (item.hpPercent > 0 && item.mpPercent == 0) {
					this.allies[index].damage = clampAdd(this.battlefield.getHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index]) * item.hpPercent / 100 + item.hpAmount, this.battlefield.getMaxHp(this.heroIndices[index])) - this.battlefield.getHp(this.heroIndices[index]);
					this.battlefield.setHp(this.heroIndices[index], clampAdd(this.battlefield.getHp(this.heroIndices[index]), this.battlefield.getMaxHp(this.heroIndices[index]) * item.hpPercent / 100 + item.hpAmount, this.battlefield.getMaxHp(this.heroIndices[index])));
					if (this.battlefield.getHp(this.heroIndices[index]) > this.battlefield.getMaxHp(this.heroIndices[index]) * 3 / 10) {
						this.allies[index].setAction(0);
						return;
					} else {
						this.allies[index].setAction(6);
						return;
					}
				} else if (item.hpPercent == 0 && item.mpPercent > 0) {
					this.allies[index].damage = clampAdd(this.battlefield.getMp(this.heroIndices[index]), this.battlefield.getMaxMp(this.heroIndices[index]) * item.mpPercent / 100 + item.mpAmount, this.battlefield.getMaxMp(this.heroIndices[index])) - this.battlefield.getMp(this.heroIndices[index]);
					this.battlefield.setMp(this.heroIndices[index], clampAdd(this.battlefield.getMp(this.heroIndices[index]), this.battlefield.getMaxMp(this.heroIndices[index]) * item.mpPercent / 100 + item.mpAmount, this.battlefield.getMaxMp(this.heroIndices[index])));
					return;
				}
			}
		} else if (item.effectType == 3) {
			// effectType 3 adds hpPercent to sp, capped at 100.
			this.battlefield.setSp(this.heroIndices[index], clampAdd(this.battlefield.getSp(this.heroIndices[index]), item.hpPercent, 100));
		}

	}

	/**
	 * Plays hero role's normal attack on enemy, at most one step per call. updateConfused also
	 * uses it when a confused hero hits an enemy.
	 */
	private void runAttackPhase(int role, int enemy) {
		switch(this.attackStep) {
			case 0: // 正常攻击图片动画1
				System.out.println("BATTLE  updateRoleAtkE  CASE 0");
				// The hero jumps to 20 px right of the enemy.
				this.allies[role].x = this.enemies[enemy].x + 20;
				this.allies[role].y = this.enemies[enemy].y + 2;
				this.allies[role].setAction(2);
				this.attackStep = 1;
				break;
			case 1: // 正常攻击图片动画2
				System.out.println("CASE 1");
				if (this.allies[role].isActionDone()) {
					this.enemies[enemy].x = this.enemyHomes[enemy][0] - 5;
					this.allies[role].setAction(3);
					this.hitResult = 0;
					this.tickCount = 0;
					// The miss chance is the enemy's evasion minus the hero's accuracy and
					// hitBonus, and the crit chance is crit rate plus critBonus. Evasion 20,
					// accuracy 15 and hitBonus 0 give 5%.
					this.hitResult = rollHitResult(this.enemyStats[enemy].evasion - this.battlefield.getAccuracy(this.heroIndices[role]) - this.allies[role].hitBonus, this.battlefield.getCritRate(this.heroIndices[role]) + this.allies[role].critBonus);
					this.attackStep = 2;
				}
				break;
			case 2: // 判断攻击结果
				System.out.println("CASE 2");
				if (this.allies[role].isActionDone()) {
					this.hitLanded = true;
					++this.hitCounter;
					// Every hit is one point of the formation gauge (the help text's 阵法值).
					++this.battlefield.specialPower;
					int maxAttack = this.battlefield.getMaxAttack(this.heroIndices[role]);
					// Damage uses the hero's max attack scaled by attackBonus percent, less
					// defense, so 100 with bonus 20 against defense 30 gives 90.
					this.enemies[enemy].damage = clampSubtract(maxAttack * (100 + this.allies[role].attackBonus) / 100, this.enemyStats[enemy].defense);
					if (this.hitResult == 1) {
						this.enemies[enemy].damage = 0;
					} else if (this.hitResult == 2) {
						this.screenFlash = true;
						this.screenShake = true;
						this.damageFlash = true;
						this.damageFlashTimer = 0;
						this.enemies[enemy].damage += this.enemies[enemy].damage;
					}

					this.enemies[enemy].showNumber(this.enemies[enemy].popupIndex, 0, this.hitResult, this.enemies[enemy].damage);
					// A miss shows its popup but no reaction.
					if (this.hitResult != 1) {
						if (this.monsterSpawnTable[enemy][0] == 24) {
							this.enemies[enemy].setAction(18);
						} else {
							this.enemies[enemy].setAction(2);
						}
						System.out.println("GGGG");
						this.addPicture(enemy, 5, 2, 0, this.enemies[enemy].x, this.enemies[enemy].y, false);
						System.out.println("DDDDDDDDDD");
					}

					this.enemyStats[enemy].hp = clampSubtract(this.enemyStats[enemy].hp, this.enemies[enemy].damage);
					if (this.battlefield.getHp(this.heroIndices[role]) <= this.battlefield.getMaxHp(this.heroIndices[role]) * 3 / 10) {
						this.allies[role].setAction(6);
					} else {
						this.allies[role].setAction(0);
					}

					this.allies[role].x = this.allyHomes[role][0];
					this.allies[role].y = this.allyHomes[role][1];
					this.attackStep = 3;
				}

				// tickCount is reset on every call to this step.
				this.tickCount = 0;
				break;
			case 3: // 收尾
				System.out.println("CASE 3");
				if (this.enemies[enemy].isActionDone()) {
					if (this.monsterSpawnTable[enemy][0] == 24) {
						this.enemies[enemy].setAction(16);
					} else {
						this.enemies[enemy].setAction(0);
					}

					// A killed enemy is removed only after its reaction has ended.
					if (this.enemyStats[enemy].hp <= 0) {
						this.clearEnemyStatus(enemy);
						this.addPicture(enemy, 2, 1, 0, this.enemies[enemy].x, this.enemies[enemy].y, false);
						this.enemies[enemy].active = false;
						this.enemyToAct[enemy] = false;
						this.canTarget[enemy] = false;
					}

					this.tickCount = 0;
					this.attackStep = 4;
				}
				break;
			case 4: // 统计结束
				// The turn ends: toAct is cleared and updateTurn picks the next hero.
				System.out.println("CASE 4");
				this.menuCursor = 0;
				this.attackStep = 0;
				this.confuseStep = 0;
				this.toAct[role] = false;
				this.updateTurn();
				break;
			default:
				break;
		}

	}

	private void updateConfused() { // 与主循环联动的逻辑
		switch(this.confuseStep) {
			case 0: {
				boolean found = false;

				for(int i = 0; i < this.allies.length; i++) {
					// This branch handles roles with chaos turns. Clearing needsCommand makes each one
					// act once per round, first index first.
					if (this.needsCommand[i] && this.allies[i].confuseTurns > 0) {
						this.attackerIndex = i;
						this.needsCommand[i] = false;
						found = true;
						break;
					}
				}

				if (found) {
					this.confuseStep = 1;
				} else {
					this.attackerIndex = 0;
					this.targetIndex = 0;
					this.confuseStep = 0;
					// With no confused role left, toAct is reset from needsCommand and control
					// returns to phase 0.
					System.arraycopy(this.needsCommand, 0, this.toAct, 0, this.toAct.length);
					this.phase = 0;
				}
				break;
			}

			case 1: {
				int alive = 0;
				// One roll in six, going by the branch, attacks a random enemy, the rest a random
				// other ally. A dead or self target leaves confuseStep at 1, so a new target is
				// rolled next frame.
				if (RandomUtil.between(0, 5) == 0) {
					this.targetIndex = RandomUtil.between(0, this.enemyCount - 1);
					if (this.enemyStats[this.targetIndex].hp > 0) {
						this.confuseStep = 2;
						this.attackStep = 0;
					}
				} else {
					this.targetIndex = RandomUtil.between(0, this.unitCount - 1);
					if (this.battlefield.getHp(this.heroIndices[this.targetIndex]) > 0 && this.targetIndex != this.attackerIndex) {
						this.confuseStep = 3;
						this.attackStep = 0;
					}

					for(int i = 0; i < this.allies.length; i++) {
						if (this.battlefield.getHp(this.heroIndices[i]) > 0) {
							++alive;
						}
					}

					if (alive == 1) {
						this.needsCommand[this.attackerIndex] = false;
						this.confuseStep = 0;
					}
				}
				break;
			}

			case 2:
				this.runAttackPhase(this.attackerIndex, this.targetIndex);
				break;

			case 3: {
				// Step 3 plays a confused hero's attack on another hero, following the same steps
				// as runAttackPhase.
				int role = this.attackerIndex;
				int target = this.targetIndex;
				switch(this.attackStep) {
					case 0:
						this.allies[role].x = this.allies[target].x;
						this.allies[role].y = this.allies[target].y + 2;
						this.allies[role].setAction(2);
						this.attackStep = 1;
						break;
					case 1:
						if (this.allies[role].isActionDone()) {
							this.allies[target].x = this.allyHomes[target][0] - 5;
							this.allies[role].setAction(3);
							this.attackStep = 2;
							this.hitResult = 0;
							this.tickCount = 0;
							// The miss chance uses the target hero's evasion.
							this.hitResult = rollHitResult(this.battlefield.getEvasion(this.heroIndices[target]) - this.battlefield.getAccuracy(this.heroIndices[role]) - this.allies[role].hitBonus, this.battlefield.getCritRate(this.heroIndices[role]) + this.allies[role].critBonus);
						}
						break;
					case 2:
						if (this.allies[role].isActionDone()) {
							this.hitLanded = true;
							++this.hitCounter;
							++this.battlefield.specialPower;
							this.allies[target].setAction(5);
							this.addPicture(target, 5, 2, 0, this.allies[target].x, this.allies[target].y, true);
							// Attack is drawn between the hero's min and max attack, scaled by
							// attackBonus and reduced by the target's defense.
							int attack = RandomUtil.between(this.battlefield.getMinAttack(this.heroIndices[role]), this.battlefield.getMaxAttack(this.heroIndices[role]));
							this.allies[target].damage = clampSubtract(attack * (100 + this.allies[role].attackBonus) / 100, this.battlefield.getDefense(this.heroIndices[target]));
							if (this.hitResult == 1) {
								this.allies[target].damage = 0;
							} else if (this.hitResult == 2) {
								this.screenFlash = true;
								this.screenShake = true;
								this.damageFlash = true;
								this.damageFlashTimer = 0;
								this.allies[target].damage += this.allies[target].damage;
							}

							this.allies[target].showNumber(this.allies[target].popupIndex, 0, this.hitResult, this.allies[target].damage);
							this.battlefield.setHp(this.heroIndices[target], clampSubtract(this.battlefield.getHp(this.heroIndices[target]), this.allies[target].damage));
							this.attackStep = 3;
						}
						break;
					case 3:
						++this.tickCount;
						// Pauses for three calls before the poses update and the attacker returns
						// home.
						if (this.tickCount > 2) {
							if (this.battlefield.getHp(this.heroIndices[target]) <= 0) {
								this.allies[target].setAction(6);
								// A target brought to 0 hp loses its turn this round.
								this.toAct[target] = false;
							} else if (this.battlefield.getHp(this.heroIndices[target]) <= this.battlefield.getMaxHp(this.heroIndices[target]) * 3 / 10) {
								this.allies[target].setAction(6);
							}

							if (this.battlefield.getHp(this.heroIndices[role]) <= this.battlefield.getMaxHp(this.heroIndices[role]) * 3 / 10) {
								this.allies[role].setAction(6);
							} else {
								this.allies[role].setAction(0);
							}

							this.allies[role].x = this.allyHomes[role][0];
							this.allies[role].y = this.allyHomes[role][1];
							this.tickCount = 0;
							this.attackStep = 4;
						}
						break;
					case 4:
						// The confused turn ends, and confuseStep 0 looks for the next confused
						// hero.
						this.menuCursor = 0;
						this.attackStep = 0;
						this.confuseStep = 0;
						this.toAct[role] = false;
						this.updateTurn();
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Only when stun, poison and confuse are all 0 are the icon and the hero's first status sprite
	 * cleared.
	 */
	private void clearStatusIcon(int index) {
		if(this.allies[index].stunTurns==0 && this.allies[index].poisonTurns==0 && this.allies[index].confuseTurns==0) {
			this.allies[index].statusIcon=0;
			if(this.findAllyStatusSprite(index)>=0 && this.activeSprites[this.findAllyStatusSprite(index)].type==4 && this.activeSprites[this.findAllyStatusSprite(index)].onAllySide) {
				this.activeSprites[this.findAllyStatusSprite(index)].active=false;
			}
		}

	}

	private int findAllyStatusSprite(int index) {
		// Returns the first active kind 4 sprite owned by the role, or -1. A null entry below
		// activeSpriteCount throws, is caught, and also yields -1, even if a later entry would
		// match.
		try {
			for (int p = 0; p < this.activeSpriteCount; p++) {
				if (this.activeSprites[p].active && this.activeSprites[p].onAllySide && this.activeSprites[p].type == 4 && this.activeSprites[p].targetIndex==index) {
					return p;
				}
			}
		}catch(Exception e) {
			System.out.println("roleskilld"+e);
		}
		return -1;
	}
	/**
	 * Enemy-side counterpart of findAllyStatusSprite: returns the first active kind 4 sprite on
	 * the enemy side owned by index, or -1.
	 */
	private int findEnemyStatusSprite(int index) {
		try {
			for (int p = 0; p < this.activeSpriteCount; p++) {
				if (this.activeSprites[p].active && !this.activeSprites[p].onAllySide && this.activeSprites[p].type == 4 && this.activeSprites[p].targetIndex==index) {
					return p;
				}
			}
		}catch(Exception e) {
			System.out.println("enemykilld"+e);
		}
		return -1;
	}

	private void clearAllyStatus(int index) {
		// Unlike clearEnemyStatus, this leaves the role's skill sprites untouched.
		this.allies[index].stunTurns=0;
		this.allies[index].statusIcon=0;
		this.allies[index].poisonTurns=0;
		this.allies[index].confuseTurns=0;
	}

	/**
	 * Clears every status count and the icon, and also hides the enemy's status sprite.
	 */
	private void clearEnemyStatus(int index) {

		this.enemies[index].stunTurns=0;
		this.enemies[index].statusIcon=0;
		this.enemies[index].poisonTurns=0;
		this.enemies[index].confuseTurns=0;
		int spriteIndex=this.findEnemyStatusSprite(index);
		if(spriteIndex>=0) {
			this.activeSprites[spriteIndex].active=false;
		}

	}

	/**
	 * Walks backward, wrapping to max - 1, until arr is true. For example, arr true, false, true
	 * from index 1 gives 0, and index -1 starts at 2. arr needs a true entry below max, or the
	 * recursion never stops.
	 */
	private int prevFree(boolean arr[], int index, int max) {
		int idx = index;
		if (index < 0) {
			idx = max - 1;
		}

		if (!arr[idx]) {
			if (--idx < 0) {
				idx = max - 1;
			}

			idx = this.prevFree(arr, idx, max);
		}

		return idx;
	}

	/**
	 * Walks forward, wrapping to 0, until arr is true. For example, false, true, false from index
	 * 2 wraps to 0 and returns 1. arr needs a true entry below max here too.
	 */
	private int nextFree(boolean arr[], int index, int max) {
		int idx = index;
		if (index > max - 1) {
			idx = 0;
		}

		if (!arr[idx]) {
			if (++idx > max - 1) {
				idx = 0;
			}

			idx = this.nextFree(arr, idx, max);
		}

		return idx;
	}

	// 1 为未命中，2 为暴击，0 为普通命中
	private static int rollHitResult(int missChance, int critChance) {
		// The miss is rolled first, and a critical is possible only when it does not miss. Miss 10
		// and crit 20 give 18% criticals overall.
		if (RandomUtil.chance(missChance, 100)) {
			return 1;
		} else {
			return RandomUtil.chance(critChance, 100) ? 2 : 0;
		}
	}

	/**
	 * Floors the result at 0, so 50 - 80 gives 0.
	 */
	private static int clampSubtract(int value, int amount) {
		int result = 0;
		if (value - amount >= 0) {
			result = value - amount;
		}

		return result;
	}

	/**
	 * Caps the result at max, so 90 + 30 with max 100 gives 100.
	 */
	private static int clampAdd(int value, int amount, int max) {
		int result;
		if (value + amount >= max) {
			result = max;
		} else {
			result = value + amount;
		}

		return result;
	}

	/**
	 * A role may act this round only if its hp is above 0 and it has no stun turns. Both loops
	 * must use the same test so turnOrder is filled exactly, in ascending index order.
	 */
	public final void refreshTurnOrder() { // 数据整理
		int count = 0;

		for(int i = 0; i < this.needsCommand.length; i++) {
			if (this.battlefield.getHp(this.heroIndices[i]) > 0 && this.allies[i].stunTurns <= 0) {
				this.needsCommand[i] = true;
				this.toAct[i] = true;
				++count;
			} else {
				this.needsCommand[i] = false;
				this.toAct[i] = false;
			}
		}

		// turnOrder lists the acting heroes in ascending index. Phase 1 uses it to step back to
		// the previous hero.
		this.turnOrder = new int[count];

		int slot = 0;
		for(int i = 0; i < this.needsCommand.length; i++) {
			if (this.battlefield.getHp(this.heroIndices[i]) > 0 && this.allies[i].stunTurns <= 0) {
				this.turnOrder[slot] = i;
				++slot;
			}
		}

	}

  /****************************updates target status***********************/
  private void selectNextHero(){
    boolean found = false;

    // The lowest-index hero that still needs a command becomes the selection.
    for(int i=0; i<needsCommand.length; i++){
      if( needsCommand[i]){
        selectedIndex = i;
        found = true;
        break;		
      }
    }

    //choosing action
    if( found) setPhase(0);
    else{
      //every hero has chosen
      hitCounter = 0;
      // The combo state resets as a new action phase begins, before setPhase runs updateTurn.
      hitLanded = false;
      setPhase(PHASE_ACTION);
	
    }
  }
  /****************************updates onscreen sprites********************/
  public final void refreshFlags(){
    //an active sprite that is not frozen still has to act this round
    for(int i=0; i<enemyToAct.length; i++){
      if( enemies[i].active && enemies[i].stunTurns <= 0){
        enemyToAct[i] = true;
      }
      else{
        enemyToAct[i] = false;
      }
    }
    //only active sprites can be targeted
    for(int i=0; i<canTarget.length; i++){
      if( !enemies[i].active){
        canTarget[i] = false;
      }
      else{
        canTarget[i] = true;
      }
    }	
  }// end method

 /*******************************adding pictures*****************************/
 private void addPicture(int owner, int kind, int effectId, int action, int x, int y, boolean onAllySide){
    // Creates an effect Sprite for owner at (x, y + 5) and stores it in the first inactive slot,
    // or appends it. group records the effect id so that isEffectDone can match it.
    Sprite s = null;
    int i;
    System.out.println("actIndex "+ action +"   picid "+ effectId);

    // Ids 3 and 5 break the n-1 mapping: id 3 uses frames[1] and id 5 uses frames[3].
    if(effectId ==3){
      s = new Sprite(frames[1], owner, kind, x, y + 5);
    }
   else if(effectId ==5){
      s = new Sprite(frames[3], owner, kind, x, y+5);
    }
    else{ //default frames
      // Other ids map id n to frames[n-1], so effectId must be at least 1 and at most
      // frames.length.
      s = new Sprite(frames[effectId-1], owner, kind, x, y+5);
    }
    s.group = effectId;
    s.onAllySide = onAllySide;
    s.setAction(action);
    s.active = true;
	
    //try to reuse an inactive place
    boolean added = false;
	
    // Only slots below activeSpriteCount are scanned, so reusing an inactive slot leaves the count
    // unchanged.
    for(i=0; i<activeSpriteCount; i++){
      if( !activeSprites[i].active){
        activeSprites[i] = s;
        added = true;
        break;
      }
    }
    // Appending requires activeSpriteCount to be below the 100 slots.
    if( !added) activeSprites[activeSpriteCount++] = s; /*<< append to the array*/
  }//end method
}
