import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen driven by state: 0 is the welcome menu, 1 browses the item list, 2 is the quantity
 * dialog and 3 is the result popup.
 */
public final class ShopScreen
{
	private int shopIndex;
	private int tabIndex;
	private int cursorIndex;
	private int scrollOffset;
	private int quantity;
	private int animTimer;
	private int menuCursor;
	private String[] descriptionLines;
	private int listX;
	private int listY;
	private int rowHeight;
	private int tabY;
	private int descriptionLine;
	private int descriptionScroll;
	private static final String[] menuItems = {
			"购买商品", "退出商店"
	};
	private EffectLayer shopData;
	private GameCanvas gs;
	private int state;
	private int x_qr;
	
	static {
		// Equipment menu labels, built but never used
		String[] ss = {
				"装备使用", "淘汰出售"
		};
	}
	
	ShopScreen(final GameCanvas gs, final Image[] array, final Image image, final int shopIndex) {
		this.shopIndex = 0;
		this.tabIndex = 0;
		this.cursorIndex = 0;
		this.scrollOffset = 0;
		this.quantity = 1;
		this.animTimer = 0;
		this.menuCursor = 0;
		this.descriptionLines = null;
		this.listX = 30;
		this.listY = 60;
		this.rowHeight = 30;
		this.tabY = 5;
		this.descriptionLine = 0;
		this.descriptionScroll = 0;
		this.shopData = null;
		this.gs = null;
		this.state = 0;
		this.x_qr = 0;
		this.gs = gs;
		this.shopIndex = shopIndex;
		this.shopData = new EffectLayer(shopIndex);
		// shopType 2 sells from equips and any other type sells from items. Tab 0 must hold at
		// least one entry, because its first entry's description is wrapped here.
		if (this.shopData.shopType == 2) {
			this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.equips[0][0].itemId), 100);
		}
		else {
			this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.items[0][0].id), 100);
		}
		this.descriptionLine = 0;
		this.descriptionScroll = 0;
		this.animTimer = 0;
	}
	
	public final void paint(final Graphics graphics) {
		if (this.state == 0) {
			// The box height fits the title plus the entries. With 2 entries it is 15 + 25 * 4 =
			// 115, so the box is centred on y 160 with its top at 103, and the text starts at textY =
			// 113.
			final int boxHeight = 15 + 25 * (ShopScreen.menuItems.length + 2);
			final int textY = 160 - boxHeight / 2 + 10;
			RandomUtil.fillPanel(graphics, 15527137, 45, 160 - boxHeight / 2, 150, boxHeight);
			graphics.setColor(0);
			graphics.drawString("欢迎光临", 120, textY, Graphics.TOP | Graphics.HCENTER);
			graphics.drawLine(55, textY + 27, 185, textY + 27);
			// Only the selected entry is drawn as a button. The loop below skips it so it is not
			// drawn twice.
			RandomUtil.drawButton(graphics, 70, textY + 30 + this.menuCursor * 25, 100, 25, 3756386, 3756386, 11450269, 3756386);
			RandomUtil.drawOutlinedText(graphics, ShopScreen.menuItems[this.menuCursor], 120, textY + 30 + this.menuCursor * 25 + 5, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < ShopScreen.menuItems.length; ++i) {
				if (this.menuCursor != i) {
					graphics.setColor(0);
					graphics.drawString(ShopScreen.menuItems[i], 120, textY + 30 + i * 25 + 5, Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		}
		else {
			graphics.setColor(16104556);
			graphics.fillRect(0, 0, 240, 320);
			// Tabs are spaced evenly across the 240-pixel width. With 3 tabs each one is 80 pixels
			// right of the previous one, starting at x 20.
			for (int j = 0; j < EffectLayer.tabNames[this.shopIndex].length; ++j) {
				if (this.tabIndex == j) {
					graphics.setColor(0);
					graphics.fillArc(20 + 240 / EffectLayer.tabNames[this.shopIndex].length * j, this.tabY + 2, 17, 17, 0, 360);
					RandomUtil.drawOutlinedText(graphics, EffectLayer.tabNames[this.shopIndex][this.tabIndex], 20 + 240 / EffectLayer.tabNames[this.shopIndex].length * j, this.tabY + 2, 8995671, 7546642, Graphics.TOP | Graphics.HCENTER);
				}
				else {
					RandomUtil.drawOutlinedText(graphics, EffectLayer.tabNames[this.shopIndex][j], 20 + 240 / EffectLayer.tabNames[this.shopIndex].length * j, this.tabY + 2, 16777215, 7546642, Graphics.TOP | Graphics.HCENTER);
				}
			}
			RandomUtil.drawText(graphics, "确定", 5, 290, -1, 0, 0);
			RandomUtil.drawText(graphics, "返回", 200, 290, -1, 0, 0);
			GameCanvas.drawFrame(graphics, 0, 0, 240, 320);
			RandomUtil.drawText(graphics, "名称", 40, 40, 15770864, 16777215, 0);
			RandomUtil.drawText(graphics, "价格", 100, 40, 15770864, 16777215, 0);
			graphics.setColor(0);
			if (this.shopData.shopType == 2) {
				int boxWidth = 0;
				int visibleCount;
				// At most 4 rows are visible. Row k shows entry scrollOffset + k, so scrollOffset + 4
				// must not pass the tab's length when the tab has more than 4 entries.
				if (this.shopData.equips[this.tabIndex].length > 4) {
					visibleCount = 4;
				}
				else {
					visibleCount = this.shopData.equips[this.tabIndex].length;
				}
				for (int k = 0; k < visibleCount; ++k) {
					if (this.shopData.equips[this.tabIndex][k + this.scrollOffset].kind == 4) {
						boxWidth = 120;
						this.gs.drawDualNameBox(graphics, null, this.shopData.equips[this.tabIndex][this.scrollOffset + k].name, new StringBuffer().append("").append(this.shopData.equips[this.tabIndex][this.scrollOffset + k].price).toString(), this.listX, this.listY + k * this.rowHeight, 120, false);
					}
					else {
						boxWidth = 120;
						this.gs.drawDualNameBox(graphics, null, this.shopData.equips[this.tabIndex][this.scrollOffset + k].name, new StringBuffer().append("").append(this.shopData.equips[this.tabIndex][this.scrollOffset + k].price).toString(), this.listX, this.listY + k * this.rowHeight, boxWidth, false);
					}
				}
				// The cursor position is relative to the visible window, while the scroll bar
				// below takes the absolute index cursorIndex + scrollOffset.
				this.gs.drawSelectionBrackets(graphics, this.listX - 3, this.listY + this.rowHeight * this.cursorIndex, 90);
				GameCanvas.drawScrollBar(graphics, this.cursorIndex + this.scrollOffset, this.shopData.equips[this.tabIndex].length, 220, this.listY - 10, 8, 100);
			}
			else {
				int boxWidth = 0;
				int visibleCount;
				if (this.shopData.items[this.tabIndex].length > 4) {
					visibleCount = 4;
				}
				else {
					visibleCount = this.shopData.items[this.tabIndex].length;
				}
				for (int l = 0; l < visibleCount; ++l) {
					if (this.shopData.items[this.tabIndex][this.scrollOffset + l].type == 0) {
						boxWidth = 120;
						this.gs.drawDualNameBox(graphics, null, this.shopData.items[this.tabIndex][this.scrollOffset + l].name, new StringBuffer().append("").append(this.shopData.items[this.tabIndex][this.scrollOffset + l].price).toString(), this.listX, this.listY + l * this.rowHeight, boxWidth, false);
					}
					else {
						boxWidth = 120;
						this.gs.drawDualNameBox(graphics, null, this.shopData.items[this.tabIndex][this.scrollOffset + l].name, new StringBuffer().append("").append(this.shopData.items[this.tabIndex][this.scrollOffset + l].price).toString(), this.listX, this.listY + l * this.rowHeight, boxWidth, false);
					}
				}
				this.gs.drawSelectionBrackets(graphics, this.listX - 3, this.listY + this.rowHeight * this.cursorIndex, 90);
				GameCanvas.drawScrollBar(graphics, this.cursorIndex + this.scrollOffset, this.shopData.items[this.tabIndex].length, 220, this.listY - 10, 8, 100);
			}
			// After 20 frames, descriptionScroll counts down once per frame until it passes -20. A description
			// line therefore advances about every 41 frames and wraps back to line 0 after the
			// last one.
			if (this.state == 1) {
				++this.animTimer;
				if (this.animTimer > 20) {
					--this.descriptionScroll;
					if (this.descriptionScroll < -20) {
						++this.descriptionLine;
						this.animTimer = 0;
						this.descriptionScroll = 0;
						if (this.descriptionLine > this.descriptionLines.length - 1) {
							this.descriptionLine = 0;
						}
					}
				}
			}
		}
		// Reached only when state is not 0, because the menu branch returns early.
		RandomUtil.resetClip(graphics);
		if (this.state == 2 || this.state == 3) {
			RandomUtil.resetClip(graphics);
			RandomUtil.fillPanel(graphics, 15527137, 60, 93, 120, 125);
			if (this.shopData.shopType == 2) {
				RandomUtil.drawButton(graphics, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].name, 120, 113, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
				RandomUtil.drawButton(graphics, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
				// The counter reads quantity / (99 - held). Stacks are capped at 99, so with 10
				// already held it shows "/89".
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.quantity).append("/").append(Inventory.MAX_STACK - this.heldEquipCount(this.tabIndex, this.cursorIndex + this.scrollOffset)).toString(), 117, 140, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawButton(graphics, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].price).toString(), 160, 142, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawButton(graphics, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, "总价：", 77, 167, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
				// The total is unit price times quantity, for example 30 * 4 = 120.
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity).toString(), 165, 167, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawOutlinedText(graphics, "确定", 70, 195, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
				RandomUtil.drawOutlinedText(graphics, "取消", 170, 195, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
			}
			else {
				RandomUtil.drawButton(graphics, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].name, 120, 113, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
				RandomUtil.drawButton(graphics, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.quantity).append("/").append(Inventory.MAX_STACK - this.heldItemCount(this.tabIndex, this.cursorIndex + this.scrollOffset)).toString(), 117, 140, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawButton(graphics, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].price).toString(), 160, 142, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawButton(graphics, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
				RandomUtil.drawOutlinedText(graphics, "总价：", 77, 167, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
				RandomUtil.drawOutlinedText(graphics, new StringBuffer().append("").append(this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity).toString(), 165, 167, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
				RandomUtil.drawOutlinedText(graphics, "确定", 70, 195, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
				RandomUtil.drawOutlinedText(graphics, "取消", 170, 195, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
			}
		}
		// animTimer is the same field the state-1 description scroll advances. Here it grows the popup
		// by 10 pixels per frame until the popup is 40 + 136 = 176 wide. x_qr selects the message:
		// 0 is success and 1 is not enough gold.
		if (this.state == 3) {
			switch (this.x_qr) {
			case 0: {
				if (this.animTimer >= 136) {
					this.animTimer = 136;
				}
				else {
					this.animTimer += 10;
				}
				final int popupWidth = 40 + this.animTimer;
				RandomUtil.fillPanel(graphics, 15527137, 120 - popupWidth / 2, 145, popupWidth, 30);
				graphics.setColor(0);
				graphics.drawString("购买成功", 120, 150, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 1: {
				if (this.animTimer >= 136) {
					this.animTimer = 136;
				}
				else {
					this.animTimer += 10;
				}
				final int popupWidth = 40 + this.animTimer;
				RandomUtil.fillPanel(graphics, 15527137, 120 - popupWidth / 2, 145, popupWidth, 30);
				graphics.setColor(0);
				graphics.drawString("金钱不足", 120, 150, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			}
		}
	}
	
	/**
	 * Returns the count the hero holds for the first inventory item matching both id and sub.
	 * Returns 0 when nothing matches or the list is null.
	 */
	private int heldItemCount(final int tab, final int index) {
		final int id = this.shopData.items[tab][index].id;
		final int sub = this.shopData.items[tab][index].sub;
		int count = 0;
		if (this.gs.player.bag.items != null) {
			for (int i = 0; i < this.gs.player.bag.items.length; ++i) {
				if (this.gs.player.bag.items[i].id == id && this.gs.player.bag.items[i].sub == sub) {
					count = this.gs.player.bag.items[i].count;
					return count;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the amount the hero holds for the first inventory equip with the same id. Returns 0
	 * when nothing matches or the list is null.
	 */
	private int heldEquipCount(final int tab, final int index) {
		final int id = this.shopData.equips[tab][index].itemId;
		int amount = 0;
		if (this.gs.player.bag.equipItems != null) {
			for (int i = 0; i < this.gs.player.bag.equipItems.length; ++i) {
				if (this.gs.player.bag.equipItems[i].itemId == id) {
					amount = this.gs.player.bag.equipItems[i].count;
					return amount;
				}
			}
		}
		return amount;
	}
	
	/**
	 * Handles input once per frame for the current state.
	 */
	public final void update() {
		switch (this.state) {
		case 0: {
			if (GameCanvas.upHeld) {
				GameCanvas.clearKeys();
				--this.menuCursor;
				if (this.menuCursor <= 0) {
					this.menuCursor = 0;
				}
			}
			if (GameCanvas.downHeld) {
				GameCanvas.clearKeys();
				++this.menuCursor;
				// Clamps the cursor to the last menu entry.
				if (this.menuCursor >= ShopScreen.menuItems.length - 1) {
					this.menuCursor = ShopScreen.menuItems.length - 1;
				}
			}
			// Back leaves the shop the same way as the exit entry: the selection resets and
			// GameCanvas.subScreenState is set to 1.
			if (GameCanvas.backKey) {
				GameCanvas.clearKeys();
				this.cursorIndex = (this.scrollOffset = (this.tabIndex = 0));
				this.quantity = 1;
				GameCanvas.subScreenState = 1;
			}
			if (GameCanvas.keyConfirm || GameCanvas.active) {
				GameCanvas.clearKeys();
				if (this.menuCursor == 0) {
					this.state = 1;
					this.cursorIndex = (this.scrollOffset = 0);
					this.quantity = 1;
					return;
				}
				if (this.menuCursor == 1) {
					this.cursorIndex = (this.scrollOffset = 0);
					this.quantity = 1;
					GameCanvas.subScreenState = 1;
					return;
				}
				return;
			}
			return;
		}
		case 1: {
			// No return follows, so arrow keys pressed in the same frame are still handled while
			// state is already 2.
			if (GameCanvas.keyConfirm || GameCanvas.active) {
				GameCanvas.clearKeys();
				this.quantity = 1;
				this.state = 2;
			}
			if (GameCanvas.upHeld) {
				GameCanvas.clearKeys();
				// Up moves the cursor within the window first. At the window's top row it scrolls
				// the window, and at entry 0 it stays put.
				if (this.cursorIndex == 0) {
					if (this.scrollOffset == 0) {
						this.cursorIndex = 0;
					}
					else {
						--this.scrollOffset;
					}
				}
				else {
					--this.cursorIndex;
				}
				// The description scroll restarts and is rewrapped at width 180 for the new entry.
				this.descriptionLine = 0;
				this.animTimer = (this.descriptionScroll = 0);
				if (this.shopData.shopType == 2) {
					this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].itemId), 180);
				}
				else {
					this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].id), 180);
				}
			}
			if (GameCanvas.downHeld) {
				GameCanvas.clearKeys();
				int length;
				// The entry count comes from shopData.tabs. The window size is the smaller of 4
				// and that count.
				if (this.shopData.tabs[this.tabIndex].length > 4) {
					length = 4;
				}
				else {
					length = this.shopData.tabs[this.tabIndex].length;
				}
				// At the window's bottom row the window scrolls only while entries remain. With 6
				// entries the cursor stops at row 3 with scrollOffset 2, which is absolute entry 5.
				if (this.cursorIndex >= length - 1) {
					this.cursorIndex = length - 1;
					if (this.cursorIndex + this.scrollOffset < this.shopData.tabs[this.tabIndex].length - 1) {
						++this.scrollOffset;
					}
				}
				else {
					++this.cursorIndex;
				}
				this.descriptionLine = 0;
				this.animTimer = (this.descriptionScroll = 0);
				if (this.shopData.shopType == 2) {
					this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].itemId), 180);
				}
				else {
					this.descriptionLines = RandomUtil.wrapText(ItemInfo.describe(this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].id), 180);
				}
			}
			// Left and Right wrap around across tabs.length. The new tab starts at its first
			// entry, since the tabs differ in length.
			if (GameCanvas.leftHeld) {
				GameCanvas.clearKeys();
				--this.tabIndex;
				if (this.tabIndex < 0) {
					this.tabIndex = this.shopData.tabs.length - 1;
				}
				this.cursorIndex = (this.scrollOffset = 0);
			}
			if (GameCanvas.rightHeld) {
				GameCanvas.clearKeys();
				++this.tabIndex;
				if (this.tabIndex > this.shopData.tabs.length - 1) {
					this.tabIndex = 0;
				}
				this.cursorIndex = (this.scrollOffset = 0);
			}
			if (GameCanvas.backKey) {
				GameCanvas.clearKeys();
				this.cursorIndex = (this.scrollOffset = 0);
				this.quantity = 1;
				this.state = 0;
				return;
			}
			return;
		}
		case 2: {
			if (GameCanvas.keyConfirm || GameCanvas.active) {
				GameCanvas.clearKeys();
				if (this.shopData.shopType == 2) {
					// Gold is checked against the full price times quantity before anything is
					// added or deducted.
					if (this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity <= this.gs.player.gold) {
						this.gs.player.bag.addEquip(this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].itemId, this.quantity);
						this.gs.player.gold -= this.shopData.equips[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity;
						this.x_qr = 0;
					}
					else {
						this.x_qr = 1;
					}
				}
				else if (this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity <= this.gs.player.gold) {
					// A value from RandomUtil.between(1, 5) is passed with the item id to
					// addItem.
					final int randomInt = RandomUtil.between(1, 5);
					this.gs.player.bag.addItem(this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].id, randomInt, this.quantity);
					this.gs.player.gold -= this.shopData.items[this.tabIndex][this.cursorIndex + this.scrollOffset].price * this.quantity;
					this.x_qr = 0;
				}
				else {
					this.x_qr = 1;
				}
				// State 3 is entered whether or not the purchase went through. x_qr tells the
				// popup which message to show.
				this.state = 3;
			}
			if (GameCanvas.upHeld) {
				GameCanvas.clearKeys();
				if (this.shopData.shopType == 2) {
					// Up lowers quantity only while it is above 1. Down raises it only while it is
					// below 99 - held.
					if (this.quantity > 1) {
						--this.quantity;
					}
				}
				else if (this.quantity > 1) {
					--this.quantity;
				}
			}
			if (GameCanvas.downHeld) {
				GameCanvas.clearKeys();
				if (this.shopData.shopType == 2) {
					if (this.quantity < Inventory.MAX_STACK - this.heldEquipCount(this.tabIndex, this.cursorIndex + this.scrollOffset)) {
						++this.quantity;
					}
				}
				else if (this.quantity < Inventory.MAX_STACK - this.heldItemCount(this.tabIndex, this.cursorIndex + this.scrollOffset)) {
					++this.quantity;
				}
			}
			if (GameCanvas.backKey) {
				GameCanvas.clearKeys();
				this.state = 1;
				return;
			}
			return;
		}
		case 3: {
			if (GameCanvas.keyConfirm || GameCanvas.active) {
				GameCanvas.clearKeys();
				this.state = 1;
				// Closing the not-enough-gold popup clears x_qr and sets gs.delay to 30.
				// It then opens item 5's prompt (buy 5000 gold), which returns to the shop, scene 30.
				if (this.x_qr == 1) {
					this.x_qr = 0;
					this.gs.delay = 30;
					GameCanvas.levelIndex = 5;
					this.gs.setScene(19);
				}
				return;
			}
			return;
		}
		}
	}
	
	/**
	 * Drops the shop data and description lines and asks the VM to collect them.
	 */
	public final void release() {
		this.descriptionLines = null;
		this.shopData = null;
		System.gc();
	}
}
