import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that also implements Runnable. It holds the level, chapter and layer used to pick
 * battle encounters, and the static font used for text drawing.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public int currentLevel;
	private int nextState;
	/**
	 * selectedIndex and subState start at -1, and debugMode starts off. All three are static, so
	 * they are shared by every instance.
	 */
	static int selectedIndex = -1;
	private static int subState = -1;
	static boolean debugMode = false;
	/**
	 * Must be set before drawColoredText runs, which sets it on the Graphics and measures
	 * character width with it.
	 */
	public static Font font;
	private int sleep;
	BattleField player;
	private BattleCanvas dialog;
	private boolean blocked;
	private boolean autoScroll;
	private boolean ready;
	private boolean layoutFlag;
	private int flashCounter;
	private boolean awaitingChoice;
	private int layer;
	public int chapterId;
	
	// Draws the first "length" characters of the text; a character preceded by '@' is drawn again in highlightColor.
	private static void drawColoredText(Graphics graphics, String text, int x, int y, int spacing, int highlightColor, int length) {
        // Clamps length into 0..text.length() so substring never runs past the string. A negative
        // length draws nothing.
        if (length < 0) {
            length = 0;
        }
        if (length > text.length()) {
            length = text.length();
        }
        graphics.setFont(font);
        int color = graphics.getColor();
        graphics.setColor(0);
        String printed = "";
        String character = null;
        boolean highlighted = false;
        for (int i = 0; i < length; ++i) {
            character = text.substring(i, i + 1);
            // A '@' at the very end, or one followed by another '@', colours nothing because no
            // glyph follows it within the clamped length.
            if (character.equals("@")) {
                highlighted = true;
            }
            else {
                // Each glyph sits at a fixed pitch, the width of one fixed character times the
                // count of glyphs drawn so far. '@' markers are not counted, so they take no
                // space: in "a@bc", "b" lands in cell 1, not cell 2.
                graphics.drawString(character, x + printed.length() * font.charWidth('\u9676'), y, 0);
                // A marked glyph is drawn twice, first in black and then in highlightColor at the
                // same spot, so the coloured copy covers the black one. The flag clears after one
                // glyph, so '@' marks only the next character.
                if (highlighted) {
                    graphics.setColor(highlightColor);
                    graphics.drawString(character, x + printed.length() * font.charWidth('\u9676'), y, 0);
                    graphics.setColor(0);
                    highlighted = false;
                }
                printed = String.valueOf(printed) + character;
            }
        }
        // Restores the caller's colour, since the loop leaves it black.
        graphics.setColor(color);
    }

    /**
     * Builds a battle from the current party and an enemy list. The list is rolled per
     * currentLevel when awaitingChoice is false, or fixed per layer when it is true. It then
     * creates the BattleCanvas, loads its assets and switches to state 46. refreshScreen is called
     * between the slow steps.
     */
    private void buildScene() {
        try {
            refreshScreen();
            int count = 0;
            int index = 0;
            int[][] enemies = null;
            refreshScreen();
    		int _a;
        	// Both branches count the same thing: party slots holding a non-negative id. Negative
        	// slots are empty.
        	if (this.awaitingChoice)
        	{
        		for (_a = 0; _a < player.partySlots.length; ++_a) {
        			if (player.partySlots[_a] >= 0) {
        				count++;
        			}
        		}
        	}
        	else
        	{
        		for (_a = 0; _a < player.partySlots.length; ++_a) {
        			if (player.partySlots[_a] >= 0) {
        				count++;
        			}
        		}
        	}
        	
            // Sized by the count above so every element is filled. For partySlots {3, -1, 5},
            // count is 2 and friendlyIds becomes {3, 5}, in slot order.
            final int[] friendlyIds = new int[count];
    		if (this.awaitingChoice)
    		{
    			for (_a = 0; _a < player.partySlots.length; ++_a) {
    				if (player.partySlots[_a] >= 0) {
    					friendlyIds[index++] = player.partySlots[_a];
    				}
    			}
    		}
    		else
    		{
    			for (_a = 0; _a < player.partySlots.length; ++_a) {
    				if (player.partySlots[_a] >= 0) {
    					friendlyIds[index++] = player.partySlots[_a];
    				}
    			}
    		}

    		refreshScreen();
        	int n2;
            // Random encounters are keyed by currentLevel, and each row is {column 0, column 1}.
            // Column 0 is drawn from a pair of values, column 1 from a range. Math.abs keeps both
            // non-negative whatever RandomUtil.between returns. A level with no case leaves
            // enemies null.
            if (!this.awaitingChoice) {
                switch (this.currentLevel) {
                    case 4: {
                        enemies = new int[n2 = Math.abs(RandomUtil.between(1, 2))][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(0, 1));
                            if (enemies[i][0] == 0 || enemies[i][0] == 1) {
                                enemies[i][1] = Math.abs(RandomUtil.between(1, 2));
                            }
                        }
                        break;
                    }
                    case 5: {
                        enemies = new int[n2 = Math.abs(RandomUtil.between(1, 3))][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(0, 1));
                            if (enemies[i][0] == 1 || enemies[i][0] == 0) {
                                enemies[i][1] = Math.abs(RandomUtil.between(3, 6));
                            }
                        }
                        break;
                    }
                    case 6: {
                        enemies = new int[n2 = Math.abs(RandomUtil.between(1, 3))][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(2, 3));
                            if (enemies[i][0] == 2) {
                                enemies[i][1] = Math.abs(RandomUtil.between(7, 9));
                            } else if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(7, 9));
                            }
                        }
                        break;
                    }
                    case 11: {
                        enemies = new int[n2 = Math.abs(RandomUtil.between(2, 3))][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(2, 3));
                            if (enemies[i][0] == 2) {
                                enemies[i][1] = Math.abs(RandomUtil.between(10, 13));
                            } else if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(10, 13));
                            }
                        }
                        break;
                    }
                    case 12: {
                        enemies = new int[n2 = Math.abs(RandomUtil.between(3, 3))][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(3, 4));
                            if (enemies[i][0] == 3) {
                                enemies[i][1] = Math.abs(RandomUtil.between(13, 15));
                            } else if (enemies[i][0] == 4) {
                                enemies[i][1] = Math.abs(RandomUtil.between(13, 15));
                            }
                        }
                        break;
                    }
                    case 14: {
                        // From this level on, the row count is fixed at 3 instead of rolled.
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(5, 6));
                            if (enemies[i][0] == 5) {
                                enemies[i][1] = Math.abs(RandomUtil.between(16, 19));
                            } else if (enemies[i][0] == 6) {
                                enemies[i][1] = Math.abs(RandomUtil.between(16, 19));
                            }
                        }
                        break;
                    }
                    case 15: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(5, 6));
                            if (enemies[i][0] == 5) {
                                enemies[i][1] = Math.abs(RandomUtil.between(22, 24));
                            } else if (enemies[i][0] == 6) {
                                enemies[i][1] = Math.abs(RandomUtil.between(22, 24));
                            }
                        }
                        break;
                    }
                    case 17: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(7, 8));
                            if (enemies[i][0] == 7) {
                                enemies[i][1] = Math.abs(RandomUtil.between(25, 28));
                            } else if (enemies[i][0] == 8) {
                                enemies[i][1] = Math.abs(RandomUtil.between(25, 28));
                            }
                        }
                        break;
                    }
                    case 18: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            // Column 0 is fixed here, so the if below always runs.
                            enemies[i][0] = 9;
                            if (enemies[i][0] == 9) {
                                enemies[i][1] = Math.abs(RandomUtil.between(28, 31));
                            }
                        }
                        break;
                    }
                    case 24: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(10, 11));
                            if (enemies[i][0] == 10) {
                                enemies[i][1] = Math.abs(RandomUtil.between(33, 36));
                            } else if (enemies[i][0] == 11) {
                                // Type 11 is the only type in these tables with a different
                                // column-1 range from its partner, 35..38 against 33..36.
                                enemies[i][1] = Math.abs(RandomUtil.between(35, 38));
                            }
                        }
                        break;
                    }
                    case 29: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                enemies[i][1] = Math.abs(RandomUtil.between(41, 44));
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = Math.abs(RandomUtil.between(41, 44));
                            }
                        }
                        break;
                    }
                    case 30: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                enemies[i][1] = Math.abs(RandomUtil.between(43, 47));
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = Math.abs(RandomUtil.between(43, 47));
                            }
                        }
                        break;
                    }
                    case 31: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(12, 13));
                            if (enemies[i][0] == 12) {
                                // Column 1 is fixed at 48 for both types on this level.
                                enemies[i][1] = 48;
                            } else if (enemies[i][0] == 13) {
                                enemies[i][1] = 48;
                            }
                        }
                        break;
                    }
                    case 33: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(14, 15));
                            if (enemies[i][0] == 14) {
                                enemies[i][1] = Math.abs(RandomUtil.between(50, 53));
                            } else if (enemies[i][0] == 15) {
                                enemies[i][1] = Math.abs(RandomUtil.between(50, 53));
                            }
                        }
                        break;
                    }
                    case 34: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(14, 15));
                            if (enemies[i][0] == 14) {
                                enemies[i][1] = Math.abs(RandomUtil.between(52, 55));
                            } else if (enemies[i][0] == 15) {
                                enemies[i][1] = Math.abs(RandomUtil.between(52, 55));
                            }
                        }
                        break;
                    }
                    case 36: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(16, 17));
                            if (enemies[i][0] == 16) {
                                enemies[i][1] = Math.abs(RandomUtil.between(57, 59));
                            } else if (enemies[i][0] == 17) {
                                enemies[i][1] = Math.abs(RandomUtil.between(57, 59));
                            }
                        }
                        break;
                    }
                    case 37: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(16, 17));
                            if (enemies[i][0] == 16) {
                                enemies[i][1] = Math.abs(RandomUtil.between(58, 60));
                            } else if (enemies[i][0] == 17) {
                                enemies[i][1] = Math.abs(RandomUtil.between(58, 60));
                            }
                        }
                        break;
                    }
                    case 40: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(18, 19));
                            if (enemies[i][0] == 18) {
                                enemies[i][1] = Math.abs(RandomUtil.between(61, 65));
                            } else if (enemies[i][0] == 19) {
                                enemies[i][1] = Math.abs(RandomUtil.between(61, 65));
                            }
                        }
                        break;
                    }
                    case 41: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(18, 19));
                            if (enemies[i][0] == 18) {
                                enemies[i][1] = Math.abs(RandomUtil.between(63, 68));
                            } else if (enemies[i][0] == 19) {
                                enemies[i][1] = Math.abs(RandomUtil.between(63, 68));
                            }
                        }
                        break;
                    }
                    case 43: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(70, 73));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(70, 73));
                            }
                        }
                        break;
                    }
                    case 44: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            }
                        }
                        break;
                    }
                    case 45: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(74, 76));
                            }
                        }
                        break;
                    }
                    case 46: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(76, 78));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(76, 78));
                            }
                        }
                        break;
                    }
                    case 47: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            }
                        }
                        break;
                    }
                    case 48: {
                        enemies = new int[n2 = 3][2];
                        for (int i = 0; i < n2; ++i) {
                            enemies[i][0] = Math.abs(RandomUtil.between(20, 21));
                            if (enemies[i][0] == 20) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            } else if (enemies[i][0] == 21) {
                                enemies[i][1] = Math.abs(RandomUtil.between(78, 80));
                            }
                        }
                        break;
                    }
                }
                // Every random encounter sets layoutFlag to true.
                this.layoutFlag = true;
            }
            else {
                // fixed encounters for scripted fights
                switch (this.layer) {
                    // Scripted encounters are fixed rows keyed by layer, with no randomness.
                    // Layers 0 and 8 produce the same single row, {22, 6}.
                    case 0: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 22;
                            enemies[i][1] = 6;
                        }
                        break;
                    }
                    case 1: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 2;
                            enemies[i][1] = 30;
                        }
                        break;
                    }
                    case 4: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 35;
                            enemies[i][1] = 50;
                        }
                        break;
                    }
                    case 8: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 22;
                            enemies[i][1] = 6;
                        }
                        break;
                    }
                    case 13: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 23;
                            enemies[i][1] = 25;
                        }
                        break;
                    }
                    case 15: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 24;
                            enemies[i][1] = 26;
                        }
                        break;
                    }
                    case 18: {
                        // Two identical rows, unlike the other two-row cases, which use different
                        // column-0 values.
                        enemies = new int[2][2];
                        for (int i = 0; i < 2; ++i) {
                            enemies[i][0] = 7;
                            enemies[i][1] = 27;
                        }
                        break;
                    }
                    case 19: {
                        enemies = new int[2][2];
                        enemies[0][0] = 25;
                        enemies[0][1] = 30;
                        enemies[1][0] = 26;
                        enemies[1][1] = 30;
                        break;
                    }
                    case 26: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 27;
                            enemies[i][1] = 40;
                        }
                        break;
                    }
                    case 29: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 28;
                            enemies[i][1] = 48;
                        }
                        break;
                    }
                    case 32: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 29;
                            enemies[i][1] = 49;
                        }
                        break;
                    }
                    case 36: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 30;
                            enemies[i][1] = 56;
                        }
                        break;
                    }
                    case 38: {
                        enemies = new int[2][2];
                        enemies[0][0] = 31;
                        enemies[0][1] = 59;
                        enemies[1][0] = 32;
                        enemies[1][1] = 59;
                        break;
                    }
                    case 39: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 33;
                            enemies[i][1] = 60;
                        }
                        break;
                    }
                    case 41: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 34;
                            enemies[i][1] = 70;
                        }
                        break;
                    }
                    case 44: {
                        enemies = new int[1][2];
                        for (int i = 0; i < 1; ++i) {
                            enemies[i][0] = 35;
                            enemies[i][1] = 70;
                        }
                        break;
                    }
                }
                // Only the scripted branch can clear layoutFlag, and only when chapterId is 4.
                if (this.chapterId == 4) {
                    this.layoutFlag = false;
                }
                else {
                    this.layoutFlag = true;
                }
            }
        	refreshScreen();
        	// autoScroll is the opposite of awaitingChoice: random encounters auto-scroll,
        	// scripted ones do not.
        	if (this.awaitingChoice)
        	{
        		this.autoScroll = false;
        	}
        	else
        	{
        		this.autoScroll = true;
        	}
            // ready is always true when passed to the BattleCanvas constructor.
            this.ready = true;
            this.dialog = new BattleCanvas(this, friendlyIds, enemies, this.autoScroll, this.ready, this.layoutFlag);
            // The battle starts unblocked with the flash counter reset. Both are cleared after the
            // new BattleCanvas exists and before its assets load.
            this.blocked = false;
            this.flashCounter = 0;
            // 33 slots, filled here only at indexes 0, 1, 3, 23, 24, 25, 30 and 31. Slot k loads
            // "/spr/(k+1)", so frames[23] reads 24.sprite and 24.png.
            this.dialog.frames = new Effect[33];
            this.dialog.frames[0] = new Effect("/spr/1.sprite", "/spr/1.png");
            this.dialog.frames[1] = new Effect("/spr/2.sprite", "/spr/2.png");
            this.dialog.frames[3] = new Effect("/spr/4.sprite", "/spr/4.png");
    		refreshScreen();
            // Receives the party and enemy counts. enemies.length throws here if no case above
            // built the list.
            this.dialog.setupBattle(player, friendlyIds.length, enemies.length);
    		refreshScreen();
            this.dialog.loadImages();
    		refreshScreen();
            this.dialog.loadSprites();
    		refreshScreen();
            // These slots are assigned only after loadSprites, unlike slots 0, 1 and 3, which are
            // set before setupBattle.
            this.dialog.frames[23] = new Effect("/spr/24.sprite", "/spr/24.png");
            this.dialog.frames[24] = new Effect("/spr/25.sprite", "/spr/25.png");
            this.dialog.frames[25] = new Effect("/spr/26.sprite", "/spr/26.png");
            this.dialog.frames[30] = new Effect("/spr/31.sprite", "/spr/31.png");
            this.dialog.frames[31] = new Effect("/spr/32.sprite", "/spr/32.png");
            // finishSetup and refreshFlags run only after every frame above is assigned.
            this.dialog.finishSetup();
            this.dialog.refreshFlags();
    		refreshScreen();
    		// Reached only if every step above completed without an exception.
    		switchState(46);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
