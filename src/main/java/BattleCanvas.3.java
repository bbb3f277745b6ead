import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas {

    private int battleState = -1;
    /** 味方の人数。 */
    private int partyCount = 0;
    private int enemyCount = 0;
    /** 行動中の味方の位置。 */
    private int actorIndex = 0;
    /** 対象の味方の位置。 */
    private int targetIndex = 0;
    /** メニューのカーソル位置。 */
    private int cursor = 0;
    private int phase = 0;
    private int phaseTimer = 0;
    private int turnCount = 0;
    /** リストのスクロール位置。 */
    private int scrollOffset = 0;
    /** 各画面の内部状態。 */
    private int subState = 0;
    private int animStep = 0;
    /** 購入数。 */
    private int buyCount = 0;
    /** 購入結果（0: 成功、1: 金銭不足、2: 所持数上限）。 */
    private byte buyResult = 0;
    /** 獲得物品（[物品ID, 個数]）。 */
    private int[][] rewardItems = null;
    private int rewardItemCount = 0;
    private Action pendingAction = null;
    private int levelUpIndex = 0;
    /** レベルアップした味方の一覧（先頭は味方の位置）。 */
    private int[][] levelUps = null;
    private int skillCount = 0;
    /** 技能の対象。 */
    private int[] targets = null;
    private boolean battleOver = false;
    private boolean playerWon = false;
    private boolean playerLost = false;
    private boolean escaped = false;
    private boolean autoBattle = false;
    private int menuAnimFrame = 0;
    /** 説明文の横スクロール量。 */
    private int textScrollX = 0;
    private BattleField battleField = null;
    private GameCanvas canvas = null;
    private Sprite[] partySprites = null;
    private Sprite[] enemySprites = null;
    public Effect[] effects = null;
    /** 対象を示すカーソル。 */
    private Sprite cursorSprite = null;
    /** 戦闘ショップの品揃え。 */
    private EffectLayer shop = null;
    private String[] messageLines = null;
    private int messageScroll = 0;
    /** 味方の表示位置。 */
    private int[][] partyPositions = null;
    /** 敵の表示位置。 */
    private int[][] enemyPositions = null;
    /** 味方の位置ごとのキャラクター番号。 */
    private int[] partyMembers = null;
    private Image[] images;

    /** 行動コマンドの表示名。 */
    private String[] commandLabels = { "攻", "技", "商", "物", "擒", "破" };

    /** 結果パネルのスライド量。 */
    private int panelSlide = 0;
    private boolean panelShown = false;
    /** 陣形の習得を表示するかどうか。 */
    private boolean formationUnlocked = false;

    /**
     * 戦闘結果（獲得物品・レベルアップ）のパネルを描画する。
     *
     * @param g Graphics
     */
    private void drawBattleResult(Graphics g) {
	// cursor picks the panel here: 0 shows the reward list and 1 shows the level-up of the entry
	// at levelUpIndex. Any other value draws nothing.
	switch (this.cursor) {
	case 0: {
	    // The panel's left edge starts 200 px off screen and moves right as panelSlide grows. The
	    // text uses fixed x positions, so it waits for panelShown.
	    int n = -200 + this.panelSlide;
	    // The height grows 22 px per reward row. For example, 2 items give 52 + 44 = 96.
	    RandomUtil.fillPanel(g, 16639936, n, 70, 130, 52 + this.rewardItemCount * 22);
	    if (this.panelShown) {
		g.setColor(4466728);
		g.drawString("获得物品", 100, 75, 17);
		g.drawLine(n + 12, 97, n + 130 - 12, 97);
		// With no rewards, a single placeholder line is drawn and the method returns before the
		// loop.
		if (this.rewardItemCount == 0) {
		    g.drawString("无", 100, 98, 17);
		    return;
		}
		for (int i = 0; i < this.rewardItemCount; ++i) {
		    // A temporary Action is built only to get the display label for the item ID.
		    Action ai = new Action(this.rewardItems[i][0], 0);
		    g.setColor(116001);
		    g.drawString("" + ai.label + "x" + this.rewardItems[i][1], 100, 98 + i * 22, 17);
		}
		return;
	    }
	    break;
	}
	case 1: {
	    int index = this.levelUpIndex;
	    int n = -200 + this.panelSlide;
	    int rows = 7;
	    // levelUps[index][0] is a party position, and partyMembers maps it to a character number.
	    // Only character 0 can get the extra formation row.
	    if (this.formationUnlocked && this.partyMembers[this.levelUps[index][0]] == 0) {
		rows = 8;
	    }
	    // The height is 8 + rows * 22, which gives 162 for 7 rows and 184 for 8.
	    RandomUtil.fillPanel(g, 16639936, n, 20, 160, 8 + rows * 22);
	    if (this.panelShown) {
		g.setColor(4466728);
		g.drawString(this.battleField.levels[this.partyMembers[this.levelUps[index][0]]] + "升级", 120, 25, 17);
		g.setColor(116001);
		g.drawString(this.partySprites[this.levelUps[index][0]].level + "级->"
			+ this.battleField.getLevel(this.partyMembers[this.levelUps[index][0]]) + "级", 120, 46, 17);
		// The sprite still holds the old level and getLevel returns the new one, so alv is the
		// number of levels gained.
		int alv = this.battleField.getLevel(this.partyMembers[this.levelUps[index][0]])
			- this.partySprites[this.levelUps[index][0]].level;
		// Each gain is alv times a per-level value from the stats columns: 13 for attack, 15 for
		// life, 16 for qi and 14 for defense. For example, 2 levels at 5 per level show +10.
		RandomUtil.drawOutlinedText(g, "攻击+"
			+ (alv * this.battleField.stats[this.partyMembers[this.levelUps[index][0]]][13]), 120, 68, 7546642,
			16777215, 17);
		RandomUtil.drawOutlinedText(g, "生命+"
			+ (alv * this.battleField.stats[this.partyMembers[this.levelUps[index][0]]][15]), 120, 90, 7546642,
			16777215, 17);
		RandomUtil.drawOutlinedText(g, "真气+"
			+ (alv * this.battleField.stats[this.partyMembers[this.levelUps[index][0]]][16]), 120, 112, 7546642,
			16777215, 17);
		RandomUtil.drawOutlinedText(g, "防御+"
			+ (alv * this.battleField.stats[this.partyMembers[this.levelUps[index][0]]][14]), 120, 134, 7546642,
			16777215, 17);
		// The level < 60 check keeps level / 10 within the six formation names. For example, level
		// 35 selects index 3.
		if (this.formationUnlocked && this.partyMembers[this.levelUps[index][0]] == 0
			&& this.battleField.getLevel(this.partyMembers[this.levelUps[index][0]]) < 60) {
		    String[] s = { "白马阵", "长蛇阵", "诛邪阵", "鹤翼阵", "背水阵", "冲方阵" };
		    RandomUtil.drawOutlinedText(g, "习得"
			    + s[this.battleField.getLevel(this.partyMembers[this.levelUps[index][0]]) / 10], 120, 156,
			    7546642, 16777215, 17);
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
	g.setColor(0);
	g.drawString("战斗商店", 30, 8, 20);
	switch (this.subState) {
	case 0:
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 100, 160, 123);
	    // Only three rows are shown. scrollOffset is the first visible entry and cursor is the row
	    // within that window (0 to 2), so entries must exist up to scrollOffset + 2.
	    for (int i = 0; i < 3; ++i) {
		g.setColor(6045739);
		g.drawString(this.shop.entries[0][i + this.scrollOffset].label, 120, 110 + i * 30, 17);
	    }
	    // The selected row is cleared and drawn again in the highlight color on top of the plain
	    // list.
	    g.setColor(16639936);
	    g.fillRect(40, 110 + 30 * this.cursor - 3, 160, 25);
	    g.setColor(116001);
	    g.drawString(this.shop.entries[0][this.cursor + this.scrollOffset].label, 120, 110 + 30 * this.cursor, 17);
	    g.setColor(13534542);
	    g.fillRect(40, 197, 160, 25);
	    g.setColor(787094);
	    g.drawString(this.shop.entries[0][this.cursor + this.scrollOffset].price + " 两", 120, 200, 17);
	    g.setClip(23, 270, 194, 50);
	    // The description scrolls only when its width (length * charWidth) exceeds 90 px.
	    if (Inventory.describe(this.shop.entries[0][this.cursor + this.scrollOffset]).length()
		    * GameCanvas.charWidth > 90) {
		// This advances 2 px on every paint, so the scroll speed follows the frame rate.
		this.textScrollX += 2;
		if (this.textScrollX > ((Inventory.describe(this.shop.entries[0][this.cursor + this.scrollOffset]).length()) - 4)
			* GameCanvas.charWidth) {
		    // Once the text has moved past its length minus 4 characters, it restarts at x = 20 +
		    // 210 = 230 and slides in again from the right edge.
		    this.textScrollX = -210;
		}
		g.setClip(10, 0, 220, 320);
		g.setColor(0);
		g.drawString(Inventory.describe(this.shop.entries[0][this.cursor + this.scrollOffset]), 20 - this.textScrollX, 290,
			20);
	    } else {
		g.setColor(0);
		g.drawString(Inventory.describe(this.shop.entries[0][this.cursor + this.scrollOffset]), 120, 290, 17);
	    }
	    // The full 240x320 clip is restored so that later drawing is not cut off.
	    g.setClip(0, 0, 240, 320);
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 123);
	    return;
	case 1:
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 85, 160, 153);
	    g.setColor(6045739);
	    g.drawString(this.shop.entries[0][this.cursor + this.scrollOffset].label, 120, 95, 17);
	    g.setColor(16639936);
	    g.fillRect(40, 122, 160, 25);
	    g.setColor(4466728);
	    g.drawString("" + this.buyCount + "个", 120, 125, 17);
	    g.setColor(6045739);
	    // The total is unit price times buyCount. For example, 3 at 50 shows 150.
	    g.drawString("总价：" + (this.shop.entries[0][this.cursor + this.scrollOffset].price * this.buyCount)
		    + "两", 120, 155, 17);
	    g.setColor(6045739);
	    g.drawString("金钱：" + this.battleField.gold + "两", 120, 185, 17);

	    g.drawString("确定", 55, 215, 20);
	    g.drawString("取消", 185, 215, 24);
	    g.setColor(0);
	    g.drawString(Inventory.describe(this.shop.entries[0][this.cursor + this.scrollOffset]), 120, 290, 17);

	    RandomUtil.drawPanelBorder(g, 40, 85, 160, 153);
	    return;
	case 2:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    // buyResult 0, 1 and 2 each have a message. Any other value leaves the panel empty.
	    if (this.buyResult == 0) {
		g.drawString("购买成功", 120, 150, 17);
	    } else if (this.buyResult == 1) {
		g.drawString("金钱不够", 120, 150, 17);
	    } else if (this.buyResult == 2) {
		g.drawString("超过最大携带数量", 120, 150, 17);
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
	RandomUtil.resetClip(g);
	switch (this.subState) {
	case 0:
	    g.setColor(0);
	    g.drawString("使用药品", 30, 8, 20);
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 100, 160, 123);
	    // When items is null, only the panel border is drawn.
	    if (this.battleField.inventory.items != null) {
		// Three or fewer items are all listed. A longer list shows a three-row window starting at
		// scrollOffset.
		if (this.battleField.inventory.items.length <= 3) {
		    for (int i = 0; i < this.battleField.inventory.items.length; ++i) {
			g.setColor(6045739);
			g.drawString(this.battleField.inventory.items[i].label, 120, 110 + i * 30, 17);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 110 + 30 * this.cursor - 3, 160, 30);
		    g.setColor(116001);
		    g.drawString(this.battleField.inventory.items[this.cursor + this.scrollOffset].label, 120, 110 + 30 * this.cursor, 17);
		    g.setColor(13534542);
		    g.fillRect(40, 192, 160, 30);
		    g.setColor(787094);
		    g.drawString(this.battleField.inventory.items[this.cursor + this.scrollOffset].count + "个", 120, 195, 17);
		    g.setClip(23, 270, 194, 50);
		    if (Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setClip(10, 0, 220, 320);
			g.setColor(0);
			g.drawString(Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]), 20 - this.textScrollX, 290, 20);
		    } else {
			g.setColor(0);
			g.drawString(Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]), 120, 290, 17);
		    }
		    g.setClip(0, 0, 240, 320);
		} else {
		    for (int i = 0; i < 3; ++i) {
			g.setColor(6045739);
			g.drawString(this.battleField.inventory.items[i + this.scrollOffset].label, 120, 110 + i * 30, 17);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 110 + 30 * this.cursor - 3, 160, 30);
		    g.setColor(116001);
		    g.drawString(this.battleField.inventory.items[this.cursor + this.scrollOffset].label, 120, 110 + 30 * this.cursor, 17);
		    g.setColor(13534542);
		    g.fillRect(40, 192, 160, 30);
		    g.setColor(787094);
		    g.drawString(this.battleField.inventory.items[this.cursor + this.scrollOffset].count + "个", 120, 195, 17);
		    g.setClip(23, 270, 194, 50);
		    if (Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setClip(10, 0, 220, 320);
			g.setColor(0);
			g.drawString(Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]), 20 - this.textScrollX, 290, 20);
		    } else {
			g.setColor(0);
			g.drawString(Inventory.describe(this.battleField.inventory.items[this.cursor + this.scrollOffset]), 120, 290, 17);
		    }
		    g.setClip(0, 0, 240, 320);
		}
	    }
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 123);
	    return;
	case 1:
	    // ready == 0 marks a single-target item, which puts the cursor on targetIndex only. Any
	    // other value marks every party member.
	    if (this.battleField.inventory.items[this.cursor + this.scrollOffset].ready == 0) {
		// 単体対象: 対象の味方にカーソルを置き、その体力と真気を表示する
		this.cursorSprite.setFrame(0);
		this.cursorSprite.paint(g, this.partyPositions[this.targetIndex][0], this.partyPositions[this.targetIndex][1]
			- this.partySprites[this.targetIndex].anchor.getOffsetY());
		int index = this.targetIndex;
		RandomUtil.resetClip(g);
		g.drawString(this.battleField.activeSkills[this.battleField.selectedSkill].nameText, 120, 8, 17);
		// In canvas mode 4 the denominator is fixed at 7 instead of the skill's cost.
		if (this.canvas.mode == 4) {
		    g.drawString("" + this.battleField.currentPoints + "/" + 7, 175, 10, 0);
		} else {
		    g.drawString("" + this.battleField.currentPoints + "/"
			    + this.battleField.activeSkills[this.battleField.selectedSkill].cost, 175, 10, 0);
		}
		RandomUtil.resetClip(g);
		// images[11] holds three stacked strips. The bottom third is the empty bar, the top third
		// is the life fill and the middle third is the qi fill.
		RandomUtil.drawImageRegion(g, this.images[11], 14, 292, 0,
			(this.images[11].getHeight() << 1) / 3, this.images[11].getWidth(), this.images[11].getHeight() / 3,
			36);
		// The fill width is the full width times current / max with integer division. For example,
		// a 60 px bar at 30/120 gives 15 px. A max of 0 would throw ArithmeticException.
		RandomUtil.drawImageRegion(g, this.images[11], 14, 292, 0, 0,
			this.images[11].getWidth() * this.battleField.getCurrentHp(this.partyMembers[index])
				/ this.battleField.getMaxHp(this.partyMembers[index]), this.images[11].getHeight() / 3, 36);
		RandomUtil.drawNumber(g, (this.battleField.getCurrentHp(this.partyMembers[index])) + "/", this.images[6], 58, 292
			- this.images[11].getHeight() / 3, 24);
		RandomUtil.drawNumber(g, ("" + this.battleField.getMaxHp(this.partyMembers[index])), this.images[6], 58, 292
			- this.images[11].getHeight() / 3, 20);
		RandomUtil.drawImageRegion(g, this.images[11], 14, 305, 0,
			(this.images[11].getHeight() << 1) / 3, this.images[11].getWidth(), this.images[11].getHeight() / 3,
			36);
		RandomUtil.drawImageRegion(g, this.images[11], 14, 305, 0, this.images[11].getHeight() / 3,
			this.images[11].getWidth() * this.battleField.getCurrentMp(this.partyMembers[index])
				/ this.battleField.getMaxMp(this.partyMembers[index]), this.images[11].getHeight() / 3, 36);
		RandomUtil.drawNumber(g, (this.battleField.getCurrentMp(this.partyMembers[index])) + "/", this.images[6], 58, 305
			- this.images[11].getHeight() / 3, 24);
		RandomUtil.drawNumber(g, ("" + this.battleField.getMaxMp(this.partyMembers[index])), this.images[6], 58, 305
			- this.images[11].getHeight() / 3, 20);
		return;
	    }
	    // Multi-target items show a cursor over every party member.
	    for (int i = 0; i < this.partyCount; ++i) {
		this.cursorSprite.setFrame(0);
		this.cursorSprite.paint(g, this.partyPositions[i][0], this.partyPositions[i][1]
			- this.partySprites[i].anchor.getOffsetY());
	    }
	    drawPartyStatus(g);
	    return;
	case 4:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 33);
	    g.setColor(4466728);
	    g.drawString("逃跑成功", 120, 150, 17);
	    return;
	case 5:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("不能使用", 120, 150, 17);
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
	RandomUtil.resetClip(g);
	switch (this.subState) {
	case 0:
	    g.setColor(0);
	    g.drawString("使用技能", 30, 8, 20);
	    RandomUtil.resetClip(g);
	    g.setColor(16639936);
	    g.fillRect(40, 100, 160, 68);
	    if (this.skillCount != 0) {
		// Row y is 140 + i * 20 - 30, that is 110, 130 and 150. The border at 460 is taller than
		// this fill because it also encloses the description strip at y 167.
		if (this.skillCount <= 3) {
		    for (int i = 0; i < this.skillCount; ++i) {
			g.setColor(6045739);
			g.drawString(this.battleField.skillTable[this.partyMembers[this.actorIndex]][i].nameText, 120, 140 + i * 20 - 30, 17);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 140 + 20 * this.cursor - 3 - 30, 160, 25);
		    g.setColor(116001);
		    g.drawString(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset].nameText, 120, 140
			    + 20 * this.cursor - 30, 17);
		    g.setColor(13534542);
		    g.fillRect(40, 167, 160, 25);
		    g.setColor(787094);
		    g.drawString(
			    this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset].descriptionText,
			    120, 170, 17);
		    g.setClip(20, 270, 200, 50);
		    // In this branch the scroll threshold is 180 px, while the longer-list branch uses 90
		    // px.
		    if (Inventory
			    .describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 180) {
			this.textScrollX += 2;
			if (this.textScrollX > ((Inventory.describe(
				this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setColor(0);
			g.drawString(
				Inventory.describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor
					+ this.scrollOffset]), 20 - this.textScrollX, 290, 20);
		    } else {
			g.setColor(0);
			g.drawString(
				Inventory.describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor
					+ this.scrollOffset]), 120, 290, 17);
		    }
		    g.setClip(0, 0, 240, 320);
		} else {
		    for (int i = 0; i < 3; ++i) {
			g.setColor(6045739);
			g.drawString(this.battleField.skillTable[this.partyMembers[this.actorIndex]][i + this.scrollOffset].nameText, 120, 140 + i
				* 20 - 30, 17);
		    }
		    g.setColor(16639936);
		    g.fillRect(40, 140 + 20 * this.cursor - 3 - 30, 160, 25);
		    g.setColor(116001);
		    g.drawString(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset].nameText, 120, 140
			    + 20 * this.cursor - 30, 17);
		    g.setColor(13534542);
		    g.fillRect(40, 167, 160, 25);
		    g.setColor(787094);
		    g.drawString(
			    this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset].descriptionText,
			    120, 170, 17);
		    g.setClip(20, 270, 200, 50);
		    if (Inventory
			    .describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset]).length()
			    * GameCanvas.charWidth > 90) {
			this.textScrollX += 2;
			if (this.textScrollX > ((Inventory.describe(
				this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor + this.scrollOffset]).length()) - 4)
				* GameCanvas.charWidth) {
			    this.textScrollX = -210;
			}
			g.setColor(0);
			g.drawString(
				Inventory.describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor
					+ this.scrollOffset]), 20 - this.textScrollX, 290, 20);
		    } else {
			g.setColor(0);
			g.drawString(
				Inventory.describe(this.battleField.skillTable[this.partyMembers[this.actorIndex]][this.cursor
					+ this.scrollOffset]), 120, 290, 17);
		    }
		    g.setClip(0, 0, 240, 320);
		}
	    }
	    RandomUtil.drawPanelBorder(g, 40, 100, 160, 93);
	    return;
	case 1:
	    // The target cursor shows only while animStep is 0. With any other step, case 1 draws
	    // nothing.
	    if (this.animStep == 0) {
		drawEnemyInfo(g, this.targets[0]);
		for (int i = 0; i < 1; ++i) {
		    this.cursorSprite.setFrame(0);
		    this.cursorSprite.paint(g, this.enemyPositions[this.targets[0]][0], this.enemyPositions[this.targets[0]][1]
			    - this.enemySprites[this.targets[0]].anchor.getOffsetY());
		}
		return;
	    }
	    break;
	case 2:
	    if (this.animStep == 0) {
		for (int i = 0; i < 1; ++i) {
		    this.cursorSprite.setFrame(0);
		    this.cursorSprite.paint(g, this.partyPositions[this.targets[0]][0], this.partyPositions[this.targets[0]][1]
			    - this.partySprites[this.targets[0]].anchor.getOffsetY());
		}
	    }
	    // Party status is drawn even after the cursor disappears.
	    drawPartyStatus(g);
	    return;
	case 3:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("真气不足", 120, 150, 17);
	    return;
	case 4:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("怒气不足", 120, 150, 17);
	    return;
	case 5:
	    RandomUtil.resetClip(g);
	    RandomUtil.fillPanel(g, 16639936, 40, 145, 160, 35);
	    g.setColor(4466728);
	    g.drawString("当前主角阵亡", 120, 150, 17);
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
    private void drawCommandMenu(Graphics g) {
	RandomUtil.resetClip(g);
	this.cursorSprite.setFrame(0);
	this.cursorSprite.paint(g, this.partyPositions[this.actorIndex][0], this.partyPositions[this.actorIndex][1]
		- this.partySprites[this.actorIndex].anchor.getOffsetY());
	drawPartyStatus(g);
	RandomUtil.resetClip(g);
	// -1 sets white, because only the low 24 bits are used as RGB.
	g.setColor(-1);
	// Labels sit at x = 30 + 25 * i with a LEFT|BOTTOM anchor. The selected one is drawn at y 240,
	// 20 px above the rest.
	for (int i = 0; i < 5; ++i) {
	    if (this.cursor == i) {
		if (this.canvas.busy == false) {
		    if (i == 5) {
			g.setColor(3435117);
			g.drawString(this.commandLabels[i], i * 25 + 30, 240, 36);
		    } else {
			g.drawString(this.commandLabels[i], i * 25 + 30, 240, 36);
		    }
		} else {
		    g.drawString(this.commandLabels[i], i * 25 + 30, 240, 36);
		}
	    } else {
		if (this.canvas.busy == false) {
		    if (i != 5) {
			g.drawString(this.commandLabels[i], i * 25 + 30, 260, 36);
			continue;
		    }
		    g.setColor(3435117);
		}
		g.drawString(this.commandLabels[i], i * 25 + 30, 260, 36);
	    }
	}

	// This counts up to 2 and then stays at 2.
	if (this.menuAnimFrame < 2) {
	    this.menuAnimFrame++;
	}
	RandomUtil.drawText(g, this.commandLabels[this.cursor], 120, 160, -1, 200, 17);
	g.setColor(9865842);
	g.drawLine(0, 60, 240, 60);
	g.drawLine(0, 120, 240, 120);
	for (int i = 0; i < 2; ++i) {
	    // Up to two message lines are shown from messageScroll. The length check stops early near
	    // the end of the list, and messageLines must not be null.
	    if (i + this.messageScroll < this.messageLines.length) {
		RandomUtil.drawText(g, this.messageLines[i + this.messageScroll], 10, 63 + i * 25, 9895794, 0, 0);
	    }
	}
    }
}
