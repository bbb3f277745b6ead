import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布类，继承自Canvas
 * 作用：负责菜单、弹框、分页列表、加载进度条等的绘制
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 分页列表中显示的文本行 */
    private String[] labels = null;
    /** 菜单中当前选中的选项索引 */
    private int selected;
    /** 加载进度计数（0~10，控制进度条和“加载中”点数） */
    private static int loadTick = 0;
    static int selectedIndex = -1;
    /** 弹框展开动画的当前帧 */
    private static int blinkTick = 0;
    static boolean stateFlag = false;
    static boolean altStateFlag = false;

    public static Font font;

    /** 每页显示的行数 */
    private int itemsPerPage;
    /** 是否显示翻页提示 */
    private boolean canScroll;
    /** 分页列表标题的索引 */
    private int chapterIndex;
    /** 分页列表当前页 */
    private int pageIndex;
    /** 当前战斗场景数据 */
    BattleField player;
    /** 弹框完全展开后显示的文本行 */
    private String[] enemyNames;

    /** 重新加载全部生成点，并按原始数据重建效果表和按类型分组的动作表 */
    private void buildTables() {
        // Each spawn is loaded and then activated by the id in its first column before refresh
        // runs.
        for(int i=0; i<player.spawns.length; i++) {
            player.loadSpawn(player.spawns[i][0]);
            player.activateSpawn(player.spawns[i][0]);
        }
        
        player.refresh();
        
        EffectSet alive;
        alive = player.effectSet;
        // levelEffects stays null when there is no raw effect data.
        alive.levelEffects = null;
        if (alive.data != null) {
            //将原始数据逐条转换为EffectEntry对象
            alive.levelEffects = new EffectEntry[alive.data.length];
            for (int j = 0; j < alive.levelEffects.length; j++) {
                alive.levelEffects[j] = new EffectEntry(alive.data[j][0], alive.data[j][1], alive.data[j][2]);
            }
        }
        EffectSet alive2;
        alive2 = player.effectSet;
        alive2.allActions = null;
        if (alive2.rawActions != null) {
            // The first pass counts per category: types 0 to 4 go to counts[0], type 7 to
            // counts[1], type 6 to counts[2] and type 5 to counts[3]. Other types are left out of
            // every category array.
            for (int j = 0; j < alive2.counts.length; ++j) {
                alive2.counts[j] = 0;
            }
            alive2.allActions = new Action[alive2.rawActions.length];
            //将原始数据转换为Action对象，并按类型计数（0~4为基础类型，5、6、7各自单独计数）
            for (int j = 0; j < alive2.allActions.length; ++j) {
                alive2.allActions[j] = new Action(alive2.rawActions[j][0], alive2.rawActions[j][1]);
                if (alive2.allActions[j].type != 0 && alive2.allActions[j].type != 1 && alive2.allActions[j].type != 2 && alive2.allActions[j].type != 3 && alive2.allActions[j].type != 4) {
                    if (alive2.allActions[j].type == 7) {
                        int[] counts2 = alive2.counts;
                        final int n3 = 1;
                        ++counts2[n3];
                    }
                    else if (alive2.allActions[j].type == 6) {
                        int[] counts3 = alive2.counts;
                        final int n4 = 2;
                        ++counts3[n4];
                    }
                    else if (alive2.allActions[j].type == 5) {
                        int[] counts4 = alive2.counts;
                        final int n5 = 3;
                        ++counts4[n5];
                    }
                }
                else {
                    int[] counts5 = alive2.counts;
                    final int n6 = 0;
                    ++counts5[n6];
                }
            }
            //按统计数量分别创建各类型的分类数组
            if (alive2.counts[0] != 0) {
                alive2.basicActions = new Action[alive2.counts[0]];
            }
            if (alive2.counts[1] != 0) {
                alive2.type7Actions = new Action[alive2.counts[1]];
            }
            if (alive2.counts[2] != 0) {
                alive2.type6Actions = new Action[alive2.counts[2]];
            }
            if (alive2.counts[3] != 0) {
                alive2.type5Actions = new Action[alive2.counts[3]];
            }
            //计数清零，下面作为各分类数组的填充下标
            for (int j = 0; j < alive2.counts.length; ++j) {
                alive2.counts[j] = 0;
            }
            // The second pass uses the counts as fill cursors. It must classify types exactly as
            // the first pass did, or an index runs past the array sized from the counts.
            for (int l = 0; l < alive2.allActions.length; ++l) {
                if (alive2.allActions[l].type != 0 && alive2.allActions[l].type != 1 && alive2.allActions[l].type != 2 && alive2.allActions[l].type != 3 && alive2.allActions[l].type != 4) {
                    if (alive2.allActions[l].type == 7) {
                        final Action[] type7Actions2 = alive2.type7Actions;
                        final int[] counts6 = alive2.counts;
                        final int index11 = 1;
                        final int n12 = counts6[index11];
                        counts6[index11] = n12 + 1;
                        type7Actions2[n12] = alive2.allActions[l];
                    }
                    else if (alive2.allActions[l].type == 6) {
                        final Action[] type6Actions3 = alive2.type6Actions;
                        final int[] counts7 = alive2.counts;
                        final int index14 = 2;
                        final int n14 = counts7[index14];
                        counts7[index14] = n14 + 1;
                        type6Actions3[n14] = alive2.allActions[l];
                    }
                    else if (alive2.allActions[l].type == 5) {
                        final Action[] type5Actions2 = alive2.type5Actions;
                        final int[] counts8 = alive2.counts;
                        final int index17 = 3;
                        final int n16 = counts8[index17];
                        counts8[index17] = n16 + 1;
                        type5Actions2[n16] = alive2.allActions[l];
                    }
                }
                else {
                    final Action[] basicActions2 = alive2.basicActions;
                    final int[] counts9 = alive2.counts;
                    final int n18 = 0;
                    final int n19 = counts9[n18];
                    counts9[n18] = n19 + 1;
                    basicActions2[n19] = alive2.allActions[l];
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
        DrawUtil.restore(g);
    }

    /**
     * 绘制矩形区域
     */
    public static void drawFilledBox(final Graphics g, final int x, final int y, final int width, final int height){
        g.setColor(0xF5BC6C);
        g.fillRect(x,y,width,height);
        DrawUtil.restore(g);
    }
    
    /**
     * 绘制竖直滚动条，滑块位置由cursor/maxcursor决定
     */
    public static void drawScrollBar(final Graphics g,
            final int cursor,
            final int maxcursor, final int x, final int y, final int h, final int w) {
        g.setColor(0x7E4820);
        // w sets the vertical length of the bar and the width is always 8 px; h is not read.
        g.fillRect(x, y, 8, w);
        g.setColor(0xA56086);
        g.fillRect(x + 2, y + 2, 4, w - 4);
        g.setColor(0x56D5F9);
        // The thumb is (w-4)/maxcursor tall and moves down by the cursor times that. With w=104
        // and maxcursor=5, the thumb is 20 px and cursor 2 starts it 40 px down the track.
        // maxcursor must be nonzero. Multiplying before dividing keeps the position from being
        // rounded down to whole thumb steps.
        g.fillRect(x + 2, y + 2 + cursor * (w - 4) / maxcursor, 4,
                (w - 4) / maxcursor);
    }

    /** 选中框两侧括号的晃动偏移 */
    private int blinkTick2;

    /**
     * n and n3 are the x and width of the selected box, and n2 is its top. Both brackets are drawn
     * 3 px below n2.
     */
    public final void drawSelectionBrackets(final Graphics g, final int n, final int n2, final int n3) {
        final int n4 = n3 - 5;

        final int n5 = n2 - 2;

        DrawUtil.drawText(g, "[", n - blinkTick2, n5 + 5, 0, -1, 0);
        DrawUtil.drawText(g, "]", n + n4 + blinkTick2, n5 + 5, 0, -1, 0);
        // Each call moves the brackets one pixel further out through offsets 0 to 4, then resets
        // to 0, so the wobble repeats every five frames.
        if (blinkTick2 > 3) { blinkTick2 = 0; return; }
        blinkTick2++;
    }
    /** 加载界面上显示的秘籍文本 */
    private String[] currentAnims;

    /** 菜单选项文本 */
    private String[] menuItems2;

    private void drawMenu(final Graphics g) {
        int n = 0;
        if (menuItems2 != null) {
            // The 198 px of menu space is split evenly, so three items sit 66 px apart starting at
            // y=61.
            n = 198 / menuItems2.length;
        }
        g.setColor(0xF5BC6C);
        g.fillRect(0, 0, 240, 320);
        drawFrame(g,0,0,240,320);

        for (int i = 0; i < menuItems2.length; ++i) {
            if (selected == i) {
                DrawUtil.drawText(g, menuItems2[i], 120, 61 + n * i, 682100, 12976104, 17);
            }
            else {
                DrawUtil.drawText(g, menuItems2[i], 120, 61 + n * i, 9850138, 15303187, 17);
            }
        }

        // Anchor 20 is LEFT|TOP and 8|32 is RIGHT|BOTTOM, which keeps the two soft-key labels in
        // opposite bottom corners.
        DrawUtil.drawText(g, "\u786e\u5b9a",5, 305, 1525021, 7535032, 20|16);
        DrawUtil.drawText(g, "\u8fd4\u56de",225, 305, 1525021, 7535032, 8|32);
    }

    /**
     * 绘制弹框，前几帧逐步展开，完全展开后显示文本
     */
    private void drawDialog(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        // Each stage keeps the box centred on x=120, with widths 60, 120, 180 and then 200. Lines
        // appear only at full width. This method never advances blinkTick.
        if (blinkTick < 1) {
            g.setColor(0xF5BC6C);
            g.fillRect(90, 128, 60, n4);
            drawFrame(g,90, 128, 60, n4);
        }
        else if (blinkTick < 2) {
            g.setColor(0xF5BC6C);
            g.fillRect(60, 128, 120, n4);
            drawFrame(g,60, 128, 120, n4);
        }
        else if (blinkTick < 3) {
            g.setColor(0xF5BC6C);
            g.fillRect(30, 128, 180, n4);
            drawFrame(g,30, 128, 180, n4);
        }
        else {
            g.setColor(0xF5BC6C);
            g.fillRect(20, 128, 200, n4);
            drawFrame(g,20, 128, 200, n4);
            g.setColor(0);
            for (int i = 0; i < this.enemyNames.length; ++i) {
                // Lines are 22 px apart starting at y=134. Anchor 17 centres each line on x=120.
                g.drawString(this.enemyNames[i], 120, 134 + i * 22, 17);
            }
        }
    }

    private void drawPagedList(final Graphics graphics) {
        graphics.setColor(0xF5BC6C);
        graphics.fillRect(0, 0, 240, 320);
        DrawUtil.drawText(graphics,Texts.titles[chapterIndex], 120, 10, 1525021, 7535032, 17);
        DrawUtil.drawText(graphics,"<", 110-font.stringWidth(Texts.titles[chapterIndex]), 12, 0, -1, 0);
        DrawUtil.drawText(graphics,"<", 130+font.stringWidth(Texts.titles[chapterIndex]), 12, 0, -1, 0);
        if (labels != null) {
            // Pages below labels.length / itemsPerPage are full. The last page shows only the
            // remainder. With 7 labels and 3 per page, pages 0 and 1 show three lines and page 2
            // shows label 6 alone. When the count divides evenly, that final page shows nothing.
            // itemsPerPage must be nonzero.
            if (pageIndex < labels.length / itemsPerPage) {
                for (int i = 0+pageIndex * itemsPerPage; i < 0+pageIndex * itemsPerPage + itemsPerPage; ++i) {
                    // Rows are placed relative to the first label of the page, 22 px apart from
                    // y=32.
                    DrawUtil.drawText(graphics, labels[i], 20, 32 + (i-pageIndex * itemsPerPage )* 22, 15303187, 0, 0);
                }
            }
            else {
                for (int n3 = 0+pageIndex * itemsPerPage; n3 < 0+pageIndex * itemsPerPage + (labels.length % itemsPerPage); ++n3) {
                    DrawUtil.drawText(graphics, labels[n3], 20, 32 + (n3-pageIndex * itemsPerPage )* 22, 15303187, 0, 0);
                }
            }
        }
        if (canScroll) {
            DrawUtil.drawText(graphics, "\u7ffb\u9875", 20, 295, 1525021, 7535032, 0);
        }
    }
    /**
     * 绘制加载界面（进度条+提示）
     */
    private void drawLoadingScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (currentAnims != null) {
            g.setColor(0xFFFFFF);
            g.drawString("\u6e38\u620f\u79d8\u7c4d\uff1a", 20, 40, 0);
            for (int i = 0; i < currentAnims.length; i++){
                g.drawString(currentAnims[i], 20, 70+i*30, 0);
            }
        }
        g.setColor(0xFFFFFF);
        // The three branches cycle the text through one, two and three trailing dots as loadTick
        // advances.
        if (loadTick%3 == 0){
            g.drawString("\u52a0\u8f7d\u4e2d.", 140, 260, 36);
        }
        if (loadTick%3 == 1){
            g.drawString("\u52a0\u8f7d\u4e2d..", 140, 260, 36);
        }
        if (loadTick%3 == 2){
            g.drawString("\u52a0\u8f7d\u4e2d...", 140, 260, 36);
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
}
