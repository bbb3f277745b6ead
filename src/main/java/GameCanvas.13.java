import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean blocked = false;
	private String[] messageLines = null;
	private int choiceIndex = 0;
	static int selectedIndex = -1;
	private static int triggers = 0;
	static boolean backKey = false;
	static boolean debugMode = false;
	static boolean exiting = false;
	private int spriteCount;
	private Sprite player;
	private Sprite[] sprites;
	public static int charWidth = 0;
	private static Image soundStatusImages[] = null;
	private boolean itemsVisible;
	private int iW;
	private int state;
	private String[] labels2;
	private String[] currentAnims;
	private int animTimer;
	private int scrollY;
	private int fadeLevel;
	private boolean busy;
	private int countdown;
	private int round;
	private int transDuration;
	private boolean bonusOn;
	private int type;
	BattleField battleField;
	private BattleCanvas dialog;
	private boolean dialogPending;
	private boolean awaitingChoice;
	private int layer;
	private int nameScroll;
	private int labelScroll;
	boolean inShop;
	private boolean[][] flags;
	private int[][] script;
	private boolean flagA;
	private boolean actionPending;
	private boolean flagE;
	private int eventIndex;
	private boolean autoStart;
	private boolean animating2;
	private int actionCount;
	private boolean flagJ;
	private int animTicks;
	private int animSubTicks;
	private int scrollStep;
	private boolean effectActive;
	public int chapterId;
	Role[] effects;
	private int[][] counts;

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

	private void onDialogClosed() {
		// Read before the dialog is released and dropped, because the flag lives on the dialog
		// object.
		boolean finished = this.dialog.finished;
		this.dialog.releaseImages();
		this.dialog.releaseSprites();
		this.dialog = null;
		if (finished) {
			if (!awaitingChoice) {
				switchState(2);
				return;
			}
			awaitingChoice = false;
			// Layer 0 updates entry 1 and layer 1 updates entry 2. A finished dialog stores 2 and
			// resets every entity to state 1; an unfinished one stores 1.
			if (layer == 0) {
				counts[1][0] = 2;
				for (int i = 0; i < battleField.entities.length; i++) {
					battleField.setEntityState(battleField.entities[i], 1);

				}
				rebuildTasks();
				loadScript(effects[1].images);
			} else if (layer == 1) {
				counts[2][0] = 2;
				for (int i = 0; i < battleField.entities.length; i++) {
					battleField.setEntityState(battleField.entities[i], 1);

				}
				rebuildTasks();
				loadScript(effects[2].images);
			} else {
				switchState(2);
				return;
			}
		} else if (awaitingChoice) {
			awaitingChoice = false;
			if (layer == 0) {
				counts[1][0] = 1;
				rebuildTasks();
				loadScript(effects[1].images);
			} else if (layer == 1) {
				counts[2][0] = 1;
				rebuildTasks();
				loadScript(effects[2].images);
			} else {
				// For these chapters the cartoon with the same id is queued before state 7;
				// chapter 38 and unlisted ones switch state without loading.
				switch (chapterId) {

					case 4:
						setPalette(3, 8, 9, Sprite.STATE_ACTIVE);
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
						setPalette(26, 83, 95, Sprite.STATE_ACTIVE);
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
			RandomUtil.restoreClip(g);
		} else {
			if (img != null) {
				g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(x + 20, y + 2, 60, 30);
			g.drawString(name, x + 20, y + 2, Graphics.LEFT | Graphics.TOP);
			RandomUtil.restoreClip(g);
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
			RandomUtil.restoreClip(g);
			g.drawString(right, x + 20 + 2 + 5 + 100 + 5, y + 2, Graphics.RIGHT | Graphics.TOP);
		} else {
			g.setClip(x + 20 - 10, y + 2, maxWidth, 30);
			g.drawString(left, x + 20 - 10, y + 2, Graphics.LEFT | Graphics.TOP);
			RandomUtil.restoreClip(g);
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
		if (inShop) {

			labelScroll = -20;
			inShop = false;
		}
		RandomUtil.restoreClip(g);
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

	private void resetQueue() {
		actionPending = false;
		// While a script runs, finishing this step moves to the next script row.
		if (animating2) {
			actionCount++;
			triggers = 0;
		}
	}

	private void resetScrollTimer() {
		effectActive = false;
		if (animating2) {
			actionCount++;
			scrollStep = 0;
		}
	}

	private void activateSprites(int type, int animIndex, boolean loop) {
		if (!flagE) {
			flagE = true;
		}
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == type && !sprites[i].done) {
				sprites[i].done = true;
				eventIndex = type;
				sprites[i].looping = loop;
				sprites[i].setAnimation(animIndex);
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
		itemsVisible = true;
		resetPendingMove();
		resetActorStates();
		clearStepState();
		try {
			StringBuffer buf = new StringBuffer();
			byte[] byArray = new byte[1];
			boolean index = false;
			boolean isA = false;
			boolean isE = false;
			// Cartoon files live at /cartoon/cartoon<id>.cartoon; the whole stream length is taken
			// from available() and read one byte at a time.
			InputStream in = this.getClass().getResourceAsStream("/cartoon/cartoon" + id + ".cartoon");
			int l = in.available();
			int num = 0;
			int m = 0;
			int n = 0;
			for (int k = 0; k < l; k++) {
				in.read(byArray);
				// every byte of a cartoon file is stored shifted up by 10
				byArray[0] -= 10;
				// The header "<n>" gives the row count. At '>' that count sizes script; if it does
				// not parse, n stays 0 and script gets no rows.
				if (new String(byArray).equals(">")) {
					index = false;
					isE = true;
					try {
						n = Integer.parseInt(buf.toString());
					} catch (Exception localException) {
					}
					script = new int[n][4];
					buf = new StringBuffer();
					// Each marker byte is replaced with a fresh buffer so the checks below this
					// one in the same pass do not see it as data.
					byArray = new byte[1];
				}
				if (index) {
					buf.append(new String(byArray));
					byArray = new byte[1];
				}
				if (new String(byArray).equals("<")) {
					index = true;
					buf = new StringBuffer();
					byArray = new byte[1];
				}
				if (isE) {
					// '|' closes a row: the buffered text becomes the row's last value. Reading
					// stops once row n-1 is filled, so bytes after it are ignored.
					if (new String(byArray).equals("|")) {
						isA = false;
						script[m][num] = Integer.parseInt(buf.toString());
						buf = new StringBuffer();
						num = 0;
						if (m >= n - 1) {
							break;
						}
						m++;
					}
					if (isA) {
						// Inside a row, values are comma-separated, e.g. "~5,0,2|0" fills columns
						// 0..2 and '|' stores the last. A row has room for four values only.
						if (new String(byArray).equals(",")) {
							script[m][(num++)] = Integer.parseInt(buf.toString());
							buf = new StringBuffer();
						} else {
							buf.append(new String(byArray));
						}
					}
					// '~' opens a row; the check comes after the isA branch, so '~' itself is
					// never appended.
					if (new String(byArray).equals("~")) {
						isA = true;
						num = 0;
						buf = new StringBuffer();
					}
					byArray = new byte[1];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		// These flags are set even if reading failed, so a script of fewer rows than the header
		// announced still starts from row 0.
		animating2 = true;
		autoStart = false;
		actionCount = 0;
	}

	private void loadScript(int[][] data) {
		itemsVisible = false;
		resetPendingMove();
		bonusOn = false;
		autoStart = true;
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
		flagA = false;
		reset();
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == 88) {
				sprites[i].visible = false;
			}
		}
		if (action == 0) {
			animating2 = false;
			blocked = false;
			actionCount = 0;
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null) {
					sprites[i].visible = sprites[i].defaultVisible;
				}
			}
			busy = false;
		} else if (action == 1) {
			syncPlayerPosition();
			actionPending = false;
			bonusOn = false;
			animating2 = false;
			blocked = false;
			actionCount = 0;
			// autoStart is true only for scripts from loadScript, so only cartoons move chapterId
			// forward.
			if (!autoStart) {
				chapterId++;
			}
			switchState(7);
		} else if (action == 2) {
			actionPending = false;
			animating2 = false;
			blocked = false;
			actionCount = 0;
			switch (chapterId) {

				case 3:
					battleField.setMode(1);
					battleField.setVisible(0, true);
					battleField.setPosition(0, 50, 0);
					battleField.setVisible(1, true);
					battleField.setPosition(1, 50, 0);
					break;
			}
			syncPlayerPosition();
			awaitingChoice = true;
			if (!autoStart) {
				chapterId++;
				// layer takes the new chapterId. onDialogClosed treats any layer other than 0 or 1
				// as the chapter branch.
				layer = chapterId;
			}
			dialogPending = true;
		} else if (action == 3) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null && sprites[i].type == 88) {
					sprites[i].visible = false;
				}
			}

			bonusOn = false;
			animating2 = false;
			blocked = false;
			actionCount = 0;
			if (!autoStart) {
				switch (chapterId) {

					case 1:
						chapterId++;
						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(1, 8, 6);
						return;
					case 2:
						chapterId++;
						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(2, 8, 6);
						return;
					case 4:
						chapterId++;

						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(4, 8, 6);
						return;
					case 5:
						chapterId++;
						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(3, 8, 6);
						return;
					case 10:
						chapterId++;
						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(14, 8, 6);
						return;
					case 44:
						chapterId++;

						actionPending = false;
						fadeLevel = 1;
						loadCartoon(chapterId);
						enterScene(4, 8, 6);
						return;
					case 49:
						chapterId++;

						actionPending = false;
						fadeLevel = 1;
						enterScene(1, 8, 6);
						loadCartoon(chapterId);
						return;
					case 50:
						chapterId++;

						actionPending = false;
						fadeLevel = 1;
						enterScene(2, 8, 6);
						loadCartoon(chapterId);
						return;
					case 51:

						chapterId++;

						actionPending = false;
						fadeLevel = 1;
						enterScene(2, 8, 6);
						loadCartoon(chapterId);
						return;
					case 52:
						chapterId++;

						actionPending = false;
						animTimer = 2;
						switchState(43);
						return;
				}
			}

		} else if (action == 4) {
			// Column 2 of the current row indexes counts and effects; column 3 picks the mode: 0
			// adds one, 2 sets the count to effects[...].count. This runs before actionCount is
			// reset to 0 below.
			if (script[actionCount][3] == 0) {
				counts[script[actionCount][2]][0]++;
				putEntry(script[actionCount][2], counts[script[actionCount][2]][0]);
			} else if (script[actionCount][3] == 2) {
				counts[script[actionCount][2]][0] = effects[script[actionCount][2]].count;
				putEntry(script[actionCount][2], counts[script[actionCount][2]][0]);
			}
			rebuildTasks();
			// Only mode 0 on entry 1 or mode 1 on entry 2 opens the choice dialog; layer 0 or 1
			// tells onDialogClosed which entry to update.
			if (script[actionCount][3] == 0 && script[actionCount][2] == 1) {
				awaitingChoice = true;
				dialogPending = true;
				layer = 0;
			}
			if (script[actionCount][3] == 1 && script[actionCount][2] == 2) {
				awaitingChoice = true;
				dialogPending = true;
				layer = 1;
			}

			actionPending = false;
			bonusOn = false;
			animating2 = false;
			blocked = false;
			actionCount = 0;
			syncPlayerPosition();
		} else if (action == 5) {
			syncPlayerPosition();
			actionPending = false;
			bonusOn = false;
			animating2 = false;
			blocked = false;
			actionCount = 0;
		}
		// Cleared on every exit through here, so the next stage counts as a cartoon unless
		// loadScript runs again.
		autoStart = false;
	}

	private void resetAnimTimers() {
		flagJ = false;
		animTicks = 0;
		animSubTicks = 0;
		player.speedX = 4;
		player.speedY = 4;
	}
}
