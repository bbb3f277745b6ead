import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布。
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean busy = false;
    private String[] labels = null;
    private String[] aboutLines = null;

    // ── 音乐 ──────────────────────────────────────────────────
    private boolean musicOn;

    public int currentLevel;

    private int cursor2;

    // ── 加载动画 ──────────────────────────────────────────────

    private static int loadTick = 0;

    // ── 对话（文字显示）─────────────────────────────────────
    /** 当前显示的第一行在 menuItems 中的偏移 */
    private int textOffset;
    private String[] menuItems;
    private int choiceIndex;

    // ── 场景/菜单状态 ─────────────────────────────────────────

    /** 当前场景索引 */
    static int selectedIndex = -1;
    private static int subState = -1;
    private static int blinkTick = 0;

    // ── 输入 ──────────────────────────────────────────────────

    static boolean active = false;
    static boolean keyConfirm = false;
    static boolean debugMode = false;
    private int spriteCount;
    private static int eventCount;
    private Sprite player2;
    private Sprite[] sprites;
    private Effect2[] effects2;
    /** 难度选择界面中当前选中的难度 */
    static int coins = 0;
    private static Image[] images2 = null;
    private int stepIndex;
    private String[] labels2;
    private String[] currentAnims;
    private int animTimer;
    /** 文本滚动偏移 */
    private int scrollY;

    private static final String[] difficultyNames = {"简单", "普通", "困难"};

    // ── 对话框 ────────────────────────────────────────────

    private static boolean dialogOpen = false;
    private static boolean resumeMusic = false;

    private boolean messagePending;

    private int scrollX;
    private int lastX;

    /** 两行对话文字各自已显示的字符数 */
    private int[] charIndices;
    BattleField player;

    private boolean awaitingChoice;

    private int[][] script;
    private boolean waitingForKey;
    private boolean flagF;
    private boolean flagG;
    private boolean animating2;
    private int actionCount;
    private boolean effectActive;
    private int[] effectParams;


    private void advanceText() {
        try {
            if (charIndices[0] < menuItems[textOffset].length()) {
                charIndices[0]++;
            } else {
                charIndices[0] = menuItems[textOffset].length();
                if (menuItems.length > textOffset + 1 && charIndices[0] == menuItems[textOffset].length()) {
                    if (charIndices[1] < menuItems[textOffset + 1].length()) {
                        charIndices[1]++;
                    } else {
                        charIndices[1] = menuItems[textOffset + 1].length();
                    }
                }
            }

            // This is the last page when the pair reaches the final line. With 5 items the pages
            // start at 0, 2 and 4; with 4 items, at 0 and 2.
            if (textOffset + 1 >= menuItems.length - 1) {
                if (!keyConfirm && !active) {
                    return;
                }
                // Keys are cleared on every accepted press, so one press acts only once even if
                // the next call comes before release.
                clearKeys();
                if (charIndices[0] < menuItems[textOffset].length()
                        || (menuItems.length > textOffset + 1
                        && charIndices[1] < menuItems[textOffset + 1].length())) {
                    charIndices[0] = menuItems[textOffset].length();
                    if (menuItems.length <= textOffset + 1) {
                        return;
                    }
                    charIndices[1] = menuItems[textOffset + 1].length();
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
                flagG = false;

                if (animating2) {
                    actionCount++;
                }

                // Once the text has ended, choiceIndex picks the next scene. 50 to 52 share scene
                // 30, and any value not listed goes to scene 11.
                if (choiceIndex == 99) {
                    setScene(31);
                } else if (choiceIndex == 52 || choiceIndex == 51 || choiceIndex == 50) {
                    setScene(30);
                } else if (choiceIndex == 53) {
                    if (flagF) {
                        loadChoices(3);
                    } else {
                        // Without flagF, every unit is reset before effect 17 is armed and scene
                        // 11 is entered.
                        for (int i = 0; i < player.units.length; i++) {
                            player.resetUnit(player.units[i]);
                        }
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
                if (charIndices[0] < menuItems[textOffset].length()
                        || (menuItems.length > textOffset + 1
                        && charIndices[1] < menuItems[textOffset + 1].length())) {
                    charIndices[0] = menuItems[textOffset].length();
                    if (menuItems.length <= textOffset + 1) {
                        return;
                    }
                    charIndices[1] = menuItems[textOffset + 1].length();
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
                images2 = null;
                return;
            case 2: {
                awaitingChoice = false;
                animating2 = false;
                stepIndex = 0;
                subState = 4;
                labels = null;
                aboutLines = null;
                // Picks a random tip, wrapped to 180 pixels, to show while the old resources are
                // released.
                int index = RandomUtil.randomInt(0, Level.tips.length - 1);
                currentAnims = RandomUtil.wrapText(Level.tips[index], 180);
                // Paints the tip before images and caches are dropped.
                repaint();
                serviceRepaints();
                scrollX = 0;
                lastX = 0;
                loadTick = 0;
                spriteCount = 0;
                eventCount = 0;
                player2 = null;
                releaseImages();
                clearImageCache();
                return;
            }
            case 3:
                cursor2 = 0;
                checkSave();
                subState = 4;
                busy = false;
                return;
            case 7: {
                subState = 0;
                labels = null;
                aboutLines = null;
                labels2 = null;
                loadTick = 0;
                player2 = null;
                spriteCount = 0;
                eventCount = 0;
                int index = RandomUtil.randomInt(0, Level.tips.length - 1);
                currentAnims = RandomUtil.wrapText(Level.tips[index], 180);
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
                labels2 = null;
                loadTick = 0;
                player2 = null;
                spriteCount = 0;
                eventCount = 0;
                int index = RandomUtil.randomInt(0, Level.tips.length - 1);
                currentAnims = RandomUtil.wrapText(Level.tips[index], 180);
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
                labels2 = null;
                player2 = null;
                spriteCount = 0;
                eventCount = 0;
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


    private void setPalette(int level, int r, int g, int b) {
        currentLevel = level;
        // The blue argument is also kept in fadeLevel, and levelParams[2] is read back from it.
        fadeLevel = b;
        BattleField.levelParams[0] = r;
        BattleField.levelParams[1] = g;
        BattleField.levelParams[2] = fadeLevel;
    }


    private int fadeLevel;

    // ═══════════════════════════════════════════════════════════
    //  渲染辅助
    // ═══════════════════════════════════════════════════════════

    /** 绘制难度选择界面，或绘制滚动文本及闪烁的跳过提示 */
    private void renderFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // An animTimer of -1 marks difficulty selection. coins holds the highlighted row, so it
        // must stay within 0..2.
        if (animTimer == -1) {
            // --- 难度选择 ---
            int i = 0;
            RandomUtil.drawText(g, "难度选择", 120, 75, 15303187, 0, 17);
            for (int i2 = 0; i2 < difficultyNames.length; i2++) {
                if (coins == i2) {
                    // The rows are 40 pixels apart: y = 115, 155, 195.
                    RandomUtil.drawText(g, difficultyNames[i2], 120, 115 + (i2 * 40), 1525021, 7535032, 17);
                } else {
                    RandomUtil.drawText(g, difficultyNames[i2], 120, 115 + (i2 * 40), 15303187, 0, 17);
                }
            }
            return;
        }

        if (animTimer < 4) {
            // The clip limits the text to y 40..290. Line i is drawn at 298 + 22*i - scrollY, so
            // it starts just below the window and rises into view as scrollY grows.
            g.setClip(0, 40, 240, 250);
            for (int i3 = 0; i3 < labels2.length; i3++) {
                RandomUtil.drawText(g, labels2[i3], 120, 298 + (i3 * 22) - scrollY, 3492876, 3209904, 17);
            }
        }

        RandomUtil.drawBorder(g);

        // "按0键跳过"（闪烁）
        g.setColor(0xFF0000);
        // The hint shows for 4 ticks and hides for 4 ticks, starting visible when blinkTick is 0.
        if ((blinkTick / 4) % 2 == 0) {
            g.drawString("按0键跳过", 120, 298, 17);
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
                            player.setUnitPosition(0, 0, 0);
                            player.setUnitVisible(0, false);
                            player.setUnitPosition(1, 0, 0);
                            player.setUnitVisible(1, false);
                        } else if (script[actionCount][1] == 52) {
                            player.addUnit(2);
                            player.setUnitPosition(2, 8, 8);
                        } else if (script[actionCount][1] == 66) {
                            player.addUnit(3);
                            player.setUnitPosition(3, 26, 26);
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
                if (player2.direction == 2) {
                    setDirection(3, 1);
                    return;
                }
                if (player2.direction == 3) {
                    setDirection(2, 1);
                    return;
                }
                if (player2.direction == 0) {
                    setDirection(1, 1);
                    return;
                }
                if (player2.direction == 1) {
                    setDirection(0, 1);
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
        dialogOpen = true;
        // Remembers that music was playing before turning it off, so it can be restored later.
        // resumeMusic is never set back to false here.
        if (musicOn) {
            resumeMusic = true;
        }

        musicOn = false;
    }
}
