import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of the battle screen on a 240x320 area. The value of phase selects which panel
 * is drawn on top of the sprites.
 */
public final class BattleCanvas{

private int phase = -1;
    private String[] menuLabels = {"攻", "技", "商", "物", "擒", "破"};
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int activeHero = 0;
    private int animFrame = 0;
    private int attackIndex = 0;
    private int activeUnitIndex = 0;
    private int actionCount2 = 0;
    private int lineCount = 0;
    private int actionCount3 = 0;
    private int actionTimer = 0;
    private int itemCount = 0;
    private byte actionResult = 0;
    private int columnCursor = 0;
    private Action activeAction = null;
    private int[] selectedUnits = null;
    private boolean battleEnded = false;
    private int bannerTimer = 0;
    private String actionLabel = "";
    private boolean damageFlash = false;
    private int charge = 0;
    private boolean autoBattle = false;
    private boolean comboFlag = false;
    private boolean escapeAllowed = false;
    private boolean boosted = false;
    private int expGained = 0;
    private boolean active = false;
    private int goldGained = 0;
    private int bonusTimer = 0;
    private int comboLimit = 0;
    private boolean attackPending = false;
    private BattleField battlefield = null;
    private GameCanvas battleHost = null;
    private Hero[] allyStatuses = null;
    private Sprite[] allies = null;
    private Sprite[] enemies = null;
    private Sprite[] activeSprites = new Sprite[100];
    private int activeCount2 = 0;
    private boolean lockTarget = false;
    private Sprite battleRenderer = null;
    private int scrollX = 0;
    private int[][] basePositions = null;
    private int[][] homePositions = null;
    private int[] heroIndices = null;
    private int[][] actionQueue = null;
    private Image[] battleImages;
    private int activeIndex = 0;
    private int comboLevel = 0;
    private boolean hasHint = false;
    private boolean inputLocked = false;
    private int expGained2 = 0;
    private int depth;

    /**
     * Draws the top panel for one hero: name and level, an HP bar, and the HP numbers. It then
     * draws the party bars along the bottom. allyStatuses[index] must exist, and its maxHp must be
     * nonzero. A zero maxHp throws ArithmeticException, and paint catches it, so the rest of that
     * frame is dropped.
     */
    private void drawHeroInfo(Graphics g, int index) {
        RandomUtil.reset(g);
        g.setColor(0);
        g.drawString(allyStatuses[index].name + " " + allyStatuses[index].level + "级", 15, 8, 20);
        // battleImages[11] holds three strips of equal height stacked vertically. The bottom strip
        // (source y = 2h/3) is the empty bar, drawn at full width under the fill.
        RandomUtil.drawRegion(
            g, 
            battleImages[11], 
            141, 
            25, 
            0, 
            (battleImages[11].getHeight() << 1) / 3, 
            battleImages[11].getWidth(), 
            battleImages[11].getHeight() / 3, 
            20
        );  // 血条底色
        // The fill is the top strip, cut to width * hp / maxHp. The multiply happens before the
        // divide, so small ratios keep their pixels. For example, width 90, hp 30, maxHp 120 gives
        // 22 px.
        RandomUtil.drawRegion(
            g, 
            battleImages[11], 
            141, 
            25, 
            0, 
            0, 
            battleImages[11].getWidth() * allyStatuses[index].hp / allyStatuses[index].maxHp, 
            battleImages[11].getHeight() / 3, 
            20
        );  // 血条实际值
        // Anchor 24 is TOP|RIGHT and anchor 20 is TOP|LEFT. Both numbers share the same x, so
        // "hp/" ends exactly where maxHp begins.
        RandomUtil.drawNumber(
            g, 
            allyStatuses[index].hp + "/", 
            battleImages[6], 
            141 + (battleImages[11].getWidth() >> 1) - 40, 
            2, 
            24
        );  // 当前血量
        RandomUtil.drawNumber(
            g, 
            allyStatuses[index].maxHp + "", 
            battleImages[6], 
            141 + (battleImages[11].getWidth() >> 1) - 40, 
            2, 
            20
        );  // 最大血量
        drawPartyBars(g);
    }
     
    /**
     * Draws a name, HP bar and MP bar for each of the first unitCount heroes. Each hero gets a 55
     * px column starting at x = 15, so four heroes start at 15, 70, 125 and 180. heroIndices must
     * have at least unitCount entries.
     */
    private void drawPartyBars(Graphics g) {
        RandomUtil.reset(g);
        for (int i = 0; i < unitCount; i++) {
            g.setColor(3043788);
            // Only ids 0 to 3 have a name. Any other id still gets its bars but shows no name.
            if (heroIndices[i] == 0) {
                g.drawString("莫小雷", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 1) {
                g.drawString("李天启", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 2) {
                g.drawString("黄月瑛", 15 + i * 55, 262, 0);
            } else if (heroIndices[i] == 3) {
                g.drawString("张璐", 15 + i * 55, 262, 0);
            }
            // Anchor 36 is BOTTOM|LEFT, so y = 297 is the bottom edge of the HP bar. The bar is
            // shifted 5 px left of the name.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                297, 
                0, 
                (battleImages[10].getHeight() << 1) / 3, 
                battleImages[10].getWidth(), 
                battleImages[10].getHeight() / 3, 
                36
            );
            // The HP fill is the top strip of battleImages[10], scaled by getHp / getMaxHp of the
            // same hero. getMaxHp must not return 0.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                297, 
                0, 
                0, 
                battleImages[10].getWidth() * battlefield.getHp(heroIndices[i]) / battlefield.getMaxHp(heroIndices[i]), 
                battleImages[10].getHeight() / 3, 
                36
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getHp(heroIndices[i]) + "/", 
                battleImages[6], 
                15 + i * 55 + 20, 
                285, 
                24
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMaxHp(heroIndices[i]) + "", 
                battleImages[6], 
                15 + i * 55 + 20, 
                285, 
                20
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
                36
            );
            // The MP bar uses the middle strip (source y = h/3), while HP uses the top one. Both
            // share the bottom strip as their empty background.
            RandomUtil.drawRegion(
                g, 
                battleImages[10], 
                15 + i * 55 - 5, 
                312, 
                0, 
                battleImages[10].getHeight() / 3, 
                battleImages[10].getWidth() * battlefield.getMp(heroIndices[i]) / battlefield.getMaxMp(heroIndices[i]), 
                battleImages[10].getHeight() / 3, 
                36
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMp(heroIndices[i]) + "/", 
                battleImages[6], 
                15 + i * 55 + 20, 
                300, 
                24
            );
            RandomUtil.drawNumber(
                g, 
                battlefield.getMaxMp(heroIndices[i]) + "", 
                battleImages[6], 
                15 + i * 55 + 20, 
                300, 
                20
            );
        }
    }

    /**
     * The drawing order is background, screen flash, formation name, depth-sorted sprites with
     * their popups, the result banner, frame panels, the phase panel, and the damage flash. Any
     * RuntimeException ends the frame early. Counters already advanced in that frame stay
     * advanced.
     */
    public final void paint(Graphics g) {
        try {
            RandomUtil.reset(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // While boosted, the background jumps between x = 0 and x = -5 on alternate frames.
            // expGained counts frames here. The shake stops once the count passes 10, which takes
            // 11 frames.
            if (boosted) {
                expGained++;
                if (expGained % 2 == 0) {
                    g.drawImage(battleImages[0], 0, 20, 0);
                } else {
                    g.drawImage(battleImages[0], -5, 20, 0);
                }
                if (expGained > 10) {
                    expGained = 0;
                    boosted = false;
                }
            } else {
                expGained = 0;
                g.drawImage(battleImages[0], 0, 20, 0);
            }
            // On two frames out of every three, the whole screen is filled over the background.
            // When neither flag is set, the fill uses the colour last set, which is 0 from above.
            if (active) {
                goldGained++;
                if (goldGained % 3 != 0) {
                    if (comboFlag) {
                        g.setColor(0);
                    }
                    // This comes after the comboFlag colour, so escapeAllowed wins when both are
                    // set.
                    if (escapeAllowed) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                // Ending the flash also clears comboFlag, escapeAllowed and autoBattle. Any caller
                // that relies on autoBattle loses it here.
                if (goldGained > 10) {
                    goldGained = 0;
                    active = false;
                    comboFlag = false;
                    escapeAllowed = false;
                    autoBattle = false;
                }
            } else {
                goldGained = 0;
                if (comboFlag) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (escapeAllowed) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            // On the first pending frame, comboLimit is only set to 15 and no name is drawn. Later
            // frames draw the formation name right-aligned at x = 220. comboLimit is not reset
            // here.
            if (attackPending) {
                if (comboLimit == 0) {
                    comboLimit = 15;
                } else {  // 显示当前阵法名称
                    comboLimit++;
                    g.setColor(3043788);
                    if (battlefield.formation == 0) {
                        g.drawString("白马阵", 220, 50, 24);
                    } else if (battlefield.formation == 1) {
                        g.drawString("长蛇阵", 220, 50, 24);
                    } else if (battlefield.formation == 2) {
                        g.drawString("诛邪阵", 220, 50, 24);
                    } else if (battlefield.formation == 3) {
                        g.drawString("鹤翼阵", 220, 50, 24);
                    } else if (battlefield.formation == 4) {
                        g.drawString("背水阵", 220, 50, 24);
                    } else if (battlefield.formation == 5) {
                        g.drawString("冲方阵", 220, 50, 24);
                    }
                }
            }
            // 依次遍历每个精灵排序，按照y坐标逐个绘制
            int total = unitCount + enemyCount;
            // activeCount2 must not exceed the 100 slots of activeSprites.
            if (activeSprites != null) {
                total += activeCount2;
            }
            // The combined index runs over allies first (0 to unitCount-1), then enemies, then the
            // extra sprites. The phase 8 checks below rely on this layout.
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
            // This is an exchange sort on y, ascending, with order moved in step. Sprites higher
            // on screen are drawn first, so lower sprites overlap them. Sprites with equal y have
            // no guaranteed order.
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
                    if (sprites[order[i]].visible) {
                        if (phase == 8) {
                            // 按需隐藏行动者和目标，不绘制
                            if (actionQueue[activeIndex][0] == 4) {
                                if (!lockTarget || (activeIndex != order[i]
                                    && actionQueue[activeIndex][1] + unitCount != order[i])) {
                                    sprites[order[i]].draw(g, 0, 0);
                                }
                            } else if (order[i] < unitCount && (heroIndices[order[i]] == 1 || heroIndices[order[i]] == 3)) {
                                if ((actionCount3 < 2 && actionTimer < 2) || order[i] != activeIndex) {
                                    sprites[order[i]].draw(g, 0, 0);
                                }
                            } else {
                                sprites[order[i]].draw(g, 0, 0);
                            }
                        } else {
                            sprites[order[i]].draw(g, 0, 0);
                        } // 绘制一个sprite
                    }
                    // Only allies and enemies carry damage popups. The extra sprites are skipped.
                    if (order[i] >= unitCount + enemyCount) {
                        continue;
                    }
                    for (int j = 0; j < sprites[order[i]].popupActive.length; j++) { // 将本次被攻击的模型信息一同绘制
                        if (sprites[order[i]].popupActive[j]) { // 被攻击头顶图示与类型一同绘制
                            sprites[order[i]].popupOffsetX[j] += 2; // 右移
                            // Stages can change twice in one frame, because each stage test runs
                            // after the previous one. With steps of 5, the offsets shown are 5,
                            // 10, 15, 15, 10, 5, 5, 10, 10, 5, 0 over 11 frames. Meanwhile x
                            // drifts right by 22 px.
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
                            int effectType = sprites[order[i]].popupType[j];
                            int effectLevel = sprites[order[i]].popupStatus[j];
                            int amount = sprites[order[i]].popupValue[j];
                            int baseX = sprites[order[i]].x + sprites[order[i]].popupOffsetX[j];
                            // A popup sits 50 px above the sprite's y and 20 px left of its x,
                            // plus the bounce offsets.
                            int textY = sprites[order[i]].y - 50 - sprites[order[i]].popupOffsetY[j];
                            int x = baseX;
                            int value = amount;
                            int status = effectLevel;
                            int kind = effectType;
                            Graphics blockGraphics = g;
                            BattleCanvas view = this;
                            RandomUtil.reset(blockGraphics);
                            int textX = x - 20;
                            String text = "";
                            if (kind == 0) { // 显示伤害
                                RandomUtil.drawDigits(
                                    blockGraphics, 
                                    text + "-" + value, 
                                    view.battleImages[15], 
                                    textX, 
                                    textY
                                );
                            } else if (kind == 1) { // 躲闪
                                blockGraphics.setColor(255, 0, 0);
                                blockGraphics.drawString("闪避", textX, textY, 0);
                            } else if (kind == 2) { // 显示减血
                                RandomUtil.drawDigits(
                                    blockGraphics, 
                                    text + "-" + value, 
                                    view.battleImages[5], 
                                    textX, 
                                    textY
                                );
                            } else if (kind == 3) { // 显示加血
                                RandomUtil.drawDigits(
                                    blockGraphics, 
                                    text + "+" + value, 
                                    view.battleImages[5], 
                                    textX, 
                                    textY
                                );
                            }
                            // Status codes 1 to 4 map to the four labels, drawn 20 px left of and
                            // 10 px above the number. Code 0 shows nothing.
                            if (status > 0) { // 显示状态
                                blockGraphics.setColor(255, 0, 0);
                                if (status - 1 == 0) { // 冰冻
                                    blockGraphics.drawString("冰冻", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 1) { // 中毒
                                    blockGraphics.drawString("中毒", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 2) { // 混乱
                                    blockGraphics.drawString("混乱", textX - 20, textY - 10, 0);
                                } else if (status - 1 == 3) {
                                    blockGraphics.drawString("破防", textX - 20, textY - 10, 0);
                                }
                            }
                            // Stage 4 is reached only after the popup has been drawn for that
                            // frame. The slot is then cleared and can be reused.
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
                            // Inactive slots are zeroed on every frame. A popup's value, type and
                            // status must therefore be set between two paints together with
                            // popupActive, or they are wiped.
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
            if (battleEnded) {
                bannerTimer++;
                // Height is 8 px per tick and top is 163 - 4 per tick. At tick 5 the box is 40 px
                // high at y = 143, the same as the fixed box drawn next.
                if (bannerTimer <= 5) { // 开场方框动画
                    g.setColor(0);
                    g.fillRect(-1, 163 - 40 * bannerTimer / 10, 242, 40 * bannerTimer / 5);
                    g.setColor(16711680);
                    g.drawRect(0, 163 - 40 * bannerTimer / 10, 240, 40 * bannerTimer / 5);
                } else if (bannerTimer >= 5 && bannerTimer < 10) { // 显示方框
                    g.setColor(3043788);
                    g.fillRect(0, 143, 240, 40);
                    RandomUtil.reset(g);
                } else if (bannerTimer >= 10) {
                    g.setColor(3043788);
                    g.fillRect(0, 143, 240, 40);
                    RandomUtil.reset(g);
                    // 文字逐帧逐字显示
                    g.setColor(16763904);
                    String text = "";
                    // One character appears per tick from tick 11 onward. The banner ends after
                    // tick 21, so at most 11 characters of actionLabel are ever shown.
                    for (int i = 0; i < bannerTimer - 10 && i < actionLabel.length(); i++) {
                        text = text + actionLabel.charAt(i);
                    }
                    g.drawString(text, 30, 148, 0);
                }
                if (bannerTimer > 20) { // 动画结束
                    battleEnded = false;
                    bannerTimer = 0;
                }
            }
            // Phases -1, 10 and 12 draw no frame panels. Phase 0 draws only the top panel.
            if (phase != -1 && phase != 10 && phase != 12) { // 绘制上下面板
                if (phase != 0) { // 绘制下方面板
                    GameCanvas.fillBox(
                        g, 
                        0, 
                        261, 
                        240, 
                        59
                    );
                    GameCanvas.drawBox(
                        g, 
                        0, 
                        261, 
                        240, 
                        59
                    );
                }
                GameCanvas.fillBox(g, 0, 0, 240, 38);
                GameCanvas.drawBox(g, 0, 0, 240, 38);
            }
            switch (phase) {
                case 0:
                    {
                        Graphics blockGraphics = g;
                        RandomUtil.reset(g);
                        break;
                    }
                case 1:
                    drawCommandMenu(g);
                    break;
                case 2:
                    {
                        Graphics blockGraphics = g;
                        BattleCanvas view = this;
                        RandomUtil.reset(blockGraphics);
                        if (view.animFrame == 0) {
                            view.battleRenderer.setAction(0);
                            view.drawHeroInfo(blockGraphics, view.activeHero);
                            view.battleRenderer.draw(
                                blockGraphics, 
                                view.homePositions[view.activeHero][0], 
                                view.homePositions[view.activeHero][1] - view.enemies[view.activeHero].animation.getHeight()
                            );
                        } else if (view.animFrame == 1) {
                            view.drawPartyBars(blockGraphics);
                        }
                        break;
                    }
                case 3:
                    drawSkillUse(g);
                    break;
                case 4:
                    drawShop(g);
                    break;
                case 5:
                    drawItemUse(g);
                    break;
                case 6:
                    {
                        Graphics blockGraphics = g;
                        BattleCanvas view = this;
                        RandomUtil.reset(blockGraphics);
                        if (view.animFrame == 0) {
                            view.battleRenderer.setAction(0);
                            view.battleRenderer.draw(
                                blockGraphics, 
                                view.homePositions[view.activeHero][0], 
                                view.homePositions[view.activeHero][1] - view.enemies[view.activeHero].animation.getHeight()
                            );
                            view.drawHeroInfo(blockGraphics, view.activeHero);
                        } else if (view.animFrame == 1) { // 不能对boss使用时的提示
                            RandomUtil.reset(blockGraphics);
                            RandomUtil.fillPanel(
                                blockGraphics, 
                                16639936, 
                                40, 
                                145, 
                                180, 
                                35
                            );
                            blockGraphics.setColor(4466728);
                            blockGraphics.drawString("不能对boss使用", 120, 151, 17);
                        }
                        break;
                    }
                case 7:
                    drawPartyBars(g);
                    break;
                case 9:
                    if (attackIndex == 0 || attackIndex == 1) {
                        drawHeroInfo(g, activeUnitIndex);
                    } else {
                        drawPartyBars(g);
                    }
                    break;
                case 10:
                    drawRewardPanel(g);
                    break;
                case 11: // 战斗失败
                    {
                        Graphics blockGraphics = g;
                        BattleCanvas view = this;
                        RandomUtil.reset(blockGraphics);
                        RandomUtil.fillPanel(
                            blockGraphics, 
                            16639936, 
                            40, 
                            160, 
                            160, 
                            30
                        );
                        blockGraphics.setColor(4466728);
                        blockGraphics.drawString("战斗失败", 120, 164, 17);
                        break;
                    }
                case 12: // 战斗胜利
                    {
                        Graphics blockGraphics = g;
                        BattleCanvas view = this;
                        // The victory panel slides in as comboLevel grows. For example, comboLevel
                        // 240 puts it at x = 40. The text is centred at x = 120 (anchor 17 is
                        // TOP|HCENTER) and does not slide with the panel.
                        int offsetX = -200 + view.comboLevel;
                        if (view.inputLocked) {
                            RandomUtil.reset(blockGraphics);
                            RandomUtil.fillPanel(
                                blockGraphics, 
                                16639936, 
                                offsetX, 
                                60, 
                                140, 
                                74
                            );
                            if (view.hasHint) {
                                blockGraphics.setColor(4466728);
                                blockGraphics.drawString("战斗胜利", 120, 64, 17);
                                blockGraphics.drawString(
                                    "获得" + view.expGained2 + "经验", 
                                    120, 
                                    86, 
                                    17
                                );
                                blockGraphics.drawString(
                                    "获得" + view.columnCursor + "金钱", 
                                    120, 
                                    108, 
                                    17
                                );
                            }
                        }
                        break;
                    }
                case 14:
                    drawMainMenu(g);
                    break;
            }
            // Lasts 6 frames: charge counts up, and the flag clears once charge passes 5.
            if (damageFlash) {
                RandomUtil.reset(g);
                charge++;
                if (charge > 5) {
                    damageFlash = false;
                    charge = 0;
                }
            }
        } catch (RuntimeException ex) {
            RuntimeException error = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Draws the command menu. The selected hero's sprite is drawn at its base position, with the
     * bottom panel below it. The selected label sits 20 px higher, and an enlarged copy of it
     * appears at the centre of the screen.
     */
    private void drawCommandMenu(Graphics g) {
        RandomUtil.reset(g);
        battleRenderer.setAction(0);
        battleRenderer.draw(
            g, 
            basePositions[selectedIndex][0], 
            basePositions[selectedIndex][1] - allies[selectedIndex].animation.getHeight()
        );
        drawPartyBars(g); // 绘制我方血条蓝条
        RandomUtil.reset(g);
        g.setColor(-1);
        // Labels are spaced 25 px apart starting at x = 30 with anchor BOTTOM|LEFT. The selected
        // one (animFrame) is drawn at y = 240, the others at y = 260.
        for (int i = 0; i < 5; i++) { // 依次绘制这五个选项
            if (animFrame == i) { // 当前选中的菜单
                if (!battleHost.breakEnabled) {
                    if (i == 5) { // 灰显破
                        g.setColor(3435117);
                        g.drawString(menuLabels[i], i * 25 + 30, 240, 36);
                    } else {
                        g.drawString(menuLabels[i], i * 25 + 30, 240, 36);
                    }
                } else { // 开启时直接显示
                    g.drawString(menuLabels[i], i * 25 + 30, 240, 36);
                }
            } else {
                if (!battleHost.breakEnabled) {
                    if (i == 5) { // 灰显破
                        g.setColor(3435117);
                        g.drawString(menuLabels[i], i * 25 + 30, 260, 36);
                    } else {
                        g.drawString(menuLabels[i], i * 25 + 30, 260, 36);
                    }
                } else { // 开启时直接显示
                    g.drawString(menuLabels[i], i * 25 + 30, 260, 36);
                }
            }
        }
        // 当前选择的菜单效果
        g.setColor(-1);
        // bonusTimer counts up to 2 and then stays there. Both branches draw the same label.
        if (bonusTimer < 2) {
            bonusTimer++;
            if (!battleHost.breakEnabled) {
                if (animFrame == 5) { // 灰显破
                    g.setColor(3435117);
                    g.drawString(menuLabels[animFrame], 120, 160, 17);
                } else {
                    RandomUtil.drawStyledString(
                        g, 
                        menuLabels[animFrame], 
                        120, 
                        160, 
                        -1, 
                        200, 
                        17
                    );
                }
            } else { // 开启时直接显示
                RandomUtil.drawStyledString(
                    g, 
                    menuLabels[animFrame], 
                    120, 
                    160, 
                    -1, 
                    200, 
                    17
                );
            }
        } else {
            if (!battleHost.breakEnabled) {
                if (animFrame == 5) { // 灰显破
                    g.setColor(3435117);
                    g.drawString(menuLabels[animFrame], 120, 160, 17);
                } else {
                    RandomUtil.drawStyledString(
                        g, 
                        menuLabels[animFrame], 
                        120, 
                        160, 
                        -1, 
                        200, 
                        17
                    );
                }
            } else { // 开启时直接显示
                RandomUtil.drawStyledString(
                    g, 
                    menuLabels[animFrame], 
                    120, 
                    160, 
                    -1, 
                    200, 
                    17
                );
            }
        }
        if (phase == 15) {
            GameCanvas.fillBox(
                g, 
                40, 
                143, 
                160, 
                35
            );
            GameCanvas.drawBox(
                g, 
                40, 
                143, 
                160, 
                35
            );
            g.setColor(0);
            g.drawString("当前战斗不能用灭", 120, 271, 17);
        }
    }

}
