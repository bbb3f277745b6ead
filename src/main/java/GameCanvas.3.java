import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas draws a fixed 240 × 320 screen. paint dispatches first on selectedIndex (the
 * top-level state), then on subState within it.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean busy = false;
    private String[] textLines = null;
    private String[] aboutLines = null;
    private boolean musicOn;
    public int currentLevel;
    private int cursor2;
    private int textOffset;
    private String[] menuItems;
    private int choiceIndex;

    /**
     * -1 matches no case in paint, so until a state is chosen, only the final followPath check can
     * draw anything.
     */
    static int selectedIndex = -1;

    private static int subState = -1;

    private static int blinkTick = 0;
    private iApp app;

    static boolean active = false;

    static boolean backKey = false;

    static boolean gameOver = false;

    static boolean debugMode = false;

    private Sprite sprite;

    public static Font font;

    private static Image[] images2 = null;

    private Sprite battleSprite;
    private boolean followPath;
    private int choiceIndex2;
    private int posY;
    private int scrollY;
    private static boolean dialogOpen = false;
    private int itemsPerPage;
    private boolean confirm;
    private int actorIndex;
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
    private int scrollX;
    private int offsetY;

    /**
     * The pause screen takes over the whole frame while dialogOpen is set. Otherwise the font is
     * set once, and each state draws its layers in order, with later blocks painted over earlier
     * ones.
     */
    protected final void paint(Graphics graphics) {
        // Paused: blinking resume prompt
        if (dialogOpen) {
            blinkTick++;
            // blinkTick wraps after 999 so the counter never grows without bound.
            if (blinkTick > 999) {
                blinkTick = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER | TOP, so x 120 centres the text on the 240-px-wide screen.
            graphics.drawString("游戏暂停", 120, 116, 17);
            graphics.drawString("（请注意保存）", 120, 138, 17);
            // The resume prompt is visible while blinkTick % 15 is 0–10, that is 11 of every 15
            // frames, and hidden for the other 4.
            if (blinkTick % 15 <= 10) {
                graphics.drawString("按5键继续", 120, 290, 17);
            }
            return;
        } else {
            graphics.setFont(font);
            switch (selectedIndex) {
                case 0:
                    Backdrop.draw(graphics, bgImage2, bgLayer2, bgLayer3, background, bgLayer5, bgLayer6, bgLayer9, bgLayer10, bgLayer11, bgLayer7, bgLayer8, 240, 320);
                    // After 80 Backdrop frames, the layer images are released so the collector can
                    // reclaim them before the next state loads. frameCount is zeroed only after
                    // switchState, so a later return to state 0 replays the sequence from the
                    // start.
                    if (Backdrop.frameCount >= 80) {
                        bgImage2 = null;
                        bgLayer2 = null;
                        bgLayer3 = null;
                        background = null;
                        bgLayer5 = null;
                        bgLayer6 = null;
                        bgLayer9 = null;
                        bgLayer10 = null;
                        bgLayer11 = null;
                        bgLayer7 = null;
                        bgLayer8 = null;
                        System.gc();
                        switchState(2);
                        Backdrop.frameCount = 0;
                    }
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("开启音乐吗？", 120, 149, 17);
                    graphics.drawString("（关闭音乐游戏更加流畅）", 120, 171, 17);
                    graphics.setColor(0xFFFFFF);
                    // Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) pin the two answers to
                    // the bottom corners at y 320.
                    graphics.drawString("是", 0, 320, 36);
                    graphics.drawString("否", 240, 320, 40);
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
                        graphics.drawImage(images2[0], 120, 50, 17);
                        // The two arrows jitter by 1 px as blinkTick / 2 changes parity: ticks 0–1
                        // give 0, and ticks 2–3 give 1.
                        RandomUtil.drawStyledText(graphics,
                                ">",
                                30 + blinkTick / 2 % 2,
                                282,
                                0,
                                -1,
                                0);
                        RandomUtil.drawStyledText(graphics,
                                "<",
                                210 + blinkTick / 2 % 2,
                                282,
                                0,
                                -1,
                                0);
                        // cursor2 must be a valid index into Level.menuLabels.
                        RandomUtil.drawStyledText(graphics,
                                Level.menuLabels[cursor2],
                                120,
                                282,
                                0,
                                -1,
                                17);
                    }
                    if (subState == 100) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("确认退出", 120, 160, 17);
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
                            if (bgImage == null) {
                                bgImage = RandomUtil.loadImage("/Mobile/last.png");
                            }
                        }
                    }
                    if (subState == 101) {
                        paintMoreGames(graphics);
                    }
                    if (subState == 1) {
                        drawPagedList(graphics);
                        RandomUtil.drawStyledText(graphics,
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
                        RandomUtil.drawStyledText(graphics,
                                "关于",
                                120,
                                10,
                                0x17451D,
                                0x72F9B8,
                                17);
                        graphics.setColor(0);
                        if (aboutLines != null) {
                            // This pages aboutLines. Full pages go while actorIndex is below
                            // length / itemsPerPage, and the page after them draws only length %
                            // itemsPerPage lines. For example, 23 lines at 10 per page gives rows
                            // 0–9, 10–19, then 20–22. itemsPerPage must be non-zero.
                            if (actorIndex < aboutLines.length / itemsPerPage) {
                                for (int i = 0 + actorIndex * itemsPerPage; i < 0 + actorIndex * itemsPerPage + itemsPerPage; i++) {
                                    // Each row is 22 px below the previous one, starting at y 32,
                                    // measured from the page's first line.
                                    graphics.drawString(aboutLines[i],
                                            120,
                                            32 + (i - actorIndex * itemsPerPage) * 22,
                                            17);
                                }
                            } else {
                                for (int i = 0 + actorIndex * itemsPerPage; i < 0 + actorIndex * itemsPerPage + aboutLines.length % itemsPerPage; i++) {
                                    graphics.drawString(aboutLines[i],
                                            120,
                                            32 + (i - actorIndex * itemsPerPage) * 22,
                                            17);
                                }
                            }
                        }
                        if (confirm) {
                            RandomUtil.drawStyledText(graphics,
                                    "翻页",
                                    20,
                                    295,
                                    0x17451D,
                                    0x72F9B8,
                                    0);
                        }
                        RandomUtil.drawStyledText(graphics,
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
                        RandomUtil.drawStyledText(graphics,
                                "游戏设置",
                                120,
                                10,
                                0x17451D,
                                0x72F9B8,
                                17);
                        graphics.setColor(0x2B0A03);
                        if (musicOn) {
                            graphics.drawString(new StringBuffer()
                                    .append(Level.optionLabels[0])
                                    .append("开")
                                    .toString(),
                                    120,
                                    60,
                                    17);
                        } else {
                            graphics.drawString(new StringBuffer()
                                    .append(Level.optionLabels[0])
                                    .append("关")
                                    .toString(),
                                    120,
                                    60,
                                    17);
                        }
                        RandomUtil.drawStyledText(graphics,
                                "确定",
                                4,
                                290,
                                -1,
                                0,
                                0);
                        RandomUtil.drawStyledText(graphics,
                                "返回",
                                205,
                                290,
                                -1,
                                0,
                                0);
                    }
                    if (subState == 14) {
                        RandomUtil.resetClip(graphics);
                        // The dialog is 22 px per entry in enemyNames plus 10 px of padding. For
                        // example, 3 names gives a height of 76.
                        drawDialog(graphics, 20, 128, 200, enemyNames.length * 22 + 10);
                    }
                    break;
                case 8:
                    try {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        RandomUtil.resetClip(graphics);
                        paintWorld(graphics);
                        // Level 70 draws battleSprite over the world and hides the place-name
                        // banner. Every other level indexes placeNames by currentLevel.
                        if (currentLevel == 70) {
                            battleSprite.draw(graphics, scrollX, offsetY);
                        }
                        RandomUtil.resetClip(graphics);
                        if (!animating2) {
                            RandomUtil.resetClip(graphics);
                            graphics.setColor(0xFFFFFF);
                            if (currentLevel != 70) {
                                RandomUtil.drawStyledText(graphics,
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
                            drawDialog(graphics, 20, 128, 200, enemyNames.length * 22 + 10);
                        }
                        if (subState == 103) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("是否退出", 120, 130, 17);

                            graphics.drawString("是", 3, 290, 0);
                            graphics.drawString("否", 220, 290, 0);
                            // As on the 100 screen, active answers the left-hand label (here the
                            // confirm) and backKey the right-hand one. The keys are cleared before
                            // leaving.
                            if (active) {
                                clearKeys();
                                switchState(2);
                            }

                            if (backKey) {
                                clearKeys();
                                // Cancelling returns to the in-game menu (13), not to the world
                                // view.
                                subState = 13;
                            }
                        }
                        if (subState == 12) {
                            battle2.render(graphics);
                        }
                        // The shop panel is drawn only while ignoreInput is 0.
                        if (subState == 30 && ignoreInput == 0) {
                            aboutPanel.paint(graphics);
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
                                    17);
                        }
                        if (subState == 13) {
                            // choiceIndex2 selects what the in-game menu shows. 0 is the menu
                            // itself, 1 the music status, 2 the save prompt, 3 the load prompt, 10
                            // the saved notice, 11 the no-save notice, and 5 the paged list. 0 is
                            // checked apart from the chain, so only one branch ever matches.
                            if (choiceIndex2 == 0) {
                                drawMenu(graphics);
                            }
                            if (choiceIndex2 == 1) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 133, 200, 54);
                                drawFrame(graphics, 20, 133, 200, 54);
                                graphics.setColor(0);
                                if (musicOn) {
                                    graphics.drawString("音乐开启", 120, 144, 17);
                                } else {
                                    graphics.drawString("音乐关闭", 120, 144, 17);
                                }
                            } else if (choiceIndex2 == 2) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 110, 200, 100);
                                drawFrame(graphics, 20, 110, 200, 100);
                                graphics.setColor(0);
                                graphics.drawString("是否存档？", 120, 121, 17);
                                graphics.drawString("是", 35, 195, 36);
                                graphics.drawString("否", 205, 195, 40);
                            } else if (choiceIndex2 == 3) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 110, 200, 100);
                                drawFrame(graphics, 20, 110, 200, 100);
                                graphics.setColor(0);
                                graphics.drawString("是否读档？", 120, 121, 17);

                                graphics.drawString("是", 35, 195, 36);
                                graphics.drawString("否", 205, 195, 40);
                            } else if (choiceIndex2 == 10) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 140, 200, 40);
                                drawFrame(graphics, 20, 140, 200, 40);
                                graphics.setColor(0);
                                graphics.drawString("存档成功", 120, 151, 17);
                            } else if (choiceIndex2 == 11) {
                                graphics.setColor(0xF5BC6C);
                                graphics.fillRect(20, 140, 200, 40);
                                drawFrame(graphics, 20, 140, 200, 40);
                                graphics.setColor(0);
                                graphics.drawString("没有存档！", 120, 151, 17);
                            } else if (choiceIndex2 == 5) {
                                drawPagedList(graphics);
                                RandomUtil.drawOutlinedText(graphics,
                                        "返回",
                                        230,
                                        315,
                                        0,
                                        -1,
                                        40);
                            }
                        }
                        if (subState == 17) {
                            drawChoiceDialog(graphics, null, null, choiceLabels.length, actionCursor, null, choiceLabels);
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
                                        resetScrollTimer();
                                    }
                                    break;
                                case 4:
                                    // Starting from 0, this takes 6 frames of +5 to reach 30. Case
                                    // 9 counts back down by 5 to 0.
                                    effectCounter += 5;
                                    if (effectCounter >= 30) {
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
                                        effectSprite = null;
                                    }
                                    break;
                                case 9:
                                    effectCounter -= 5;
                                    if (effectCounter <= 0) {
                                        resetScrollTimer();
                                    }
                                    break;
                                case 10:
                                    // This effect has no visual and ends on the frame it starts.
                                    resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
                                        effectSprite = null;
                                    }
                                    break;
                                case 13:
                                    resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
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
                                        resetScrollTimer();
                                        effectSprite = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        RandomUtil.resetClip(graphics);
                        if (blocked) {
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
                            // characterNames[choiceIndex − 1], so it must be 1 or more.
                            if (choiceIndex != 127) {
                                if (choiceIndex == 1 || choiceIndex == 3) {
                                    graphics.setColor(0xF5BC6C);
                                    // A speaker tag for choiceIndex 1 or 3 sits flush right. With
                                    // a name width w, the box starts at 200 − w and is w + 40
                                    // wide, so it ends at x 240. The name starts at 218 − w, so
                                    // for w = 48 the box is 152–240 and the text starts at 170.
                                    graphics.fillRect(240 - font.stringWidth(characterNames[choiceIndex - 1]) - 30 - 10, 223, font.stringWidth(characterNames[choiceIndex - 1]) + 40, 32);
                                    drawFrame(graphics, 240 - (font.stringWidth(characterNames[choiceIndex - 1]) + 30) - 10, 223, font.stringWidth(characterNames[choiceIndex - 1]) + 40, 32);
                                    RandomUtil.drawStyledText(graphics, characterNames[choiceIndex - 1], 240 - (font.stringWidth(characterNames[choiceIndex - 1]) + 12) - 10, 231, 0xFFE89C, 0, 0);
                                } else {
                                    graphics.setColor(0xF5BC6C);
                                    // Any other speaker gets a tag flush left at x 0, with the
                                    // name 20 px in.
                                    graphics.fillRect(0, 223, font.stringWidth(characterNames[choiceIndex - 1]) + 40, 32);
                                    drawFrame(graphics, 0, 223, font.stringWidth(characterNames[choiceIndex - 1]) + 40, 32);
                                    RandomUtil.drawStyledText(graphics, characterNames[choiceIndex - 1], 20, 231, 0xFFE89C, 0, 0);
                                }
                            }

                            // Two lines are shown at a time, menuItems[textOffset] and the one
                            // after it. When textOffset is the last index, only one line fits, so
                            // reading textOffset + 1 would run past the array. charIndices gives
                            // the per-line progress, [0] for the top line and [1] for the bottom.
                            if (textOffset < menuItems.length - 1) {
                                drawColoredText(graphics, menuItems[textOffset], x + 20, y + 10, 0, 0xFF0000, charIndices[0]);
                                drawColoredText(graphics, menuItems[textOffset + 1], x + 20, y + 32, 0, 0xFF0000, charIndices[1]);
                            } else {
                                drawColoredText(graphics, menuItems[textOffset], x + 20, y + 10, 0, 0xFF0000, charIndices[0]);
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
                                        17);
                            } else if (chapterId == 4) {
                                graphics.drawString("南阳奇遇",
                                        120,
                                        160,
                                        17);
                            } else if (chapterId == 17) {
                                graphics.drawString("聊吴航曹",
                                        120,
                                        160,
                                        17);
                            }
                            // The chapter card is held while scrollY grows by 2 per frame; from 0
                            // it passes 20 after 11 frames. busy is then set and the effect sprite
                            // released.
                            scrollY += 2;
                            if (scrollY > 20) {
                                busy = true;
                                effectSprite = null;
                                actionCount++;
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
                    dialog.render(graphics);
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
            // With followPath set, every screen except the loading states (2, 7, 43, 45) is
            // covered in black after drawing.
            if (followPath && selectedIndex != 7 && selectedIndex != 2 && selectedIndex != 43 && selectedIndex != 45) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            } else {
                return;
            }
        }
    }

    private int[] charIndices;
    private BattleCanvas dialog;

    private boolean blocked;
    private int flashCounter;

    private ShopScreen aboutPanel;
    public static int ignoreInput = 0;
    private HeroScreen battle2;
    private ItemList itemList;
    private int listIndex;
    private boolean chapterTitleShown;

    private boolean animating2;

    private int actionCount;

    private final String[] characterNames;

    private String[] enemyNames;

    private int animCount;

    private boolean effectActive;
    public int chapterId;
    private int[] effectParams;

    private Effect effectSprite;
    private int effectCounter;

    private int actionCursor;
    private String[] choiceLabels;
}
