import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen and, as a Runnable, the body of its own thread. The code here covers player
 * collision, triggers and map scrolling against a fixed 240x320 view.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static boolean busy = false;
    private String[] labels = null;
    public int currentLevel;
    private String[] menuItems;
    static int selectedIndex = -1;
    private iApp app;
    private Thread gameThread;
    static boolean active = false;
    static boolean backKey = false;
    static boolean keyConfirm = false;
    static boolean gameOver = false;
    static boolean debugMode = false;
    private int spriteCount;
    private static Image[] images = new Image[100];
    private Sprite player2;
    private Sprite[] sprites;
    public static int charWidth = 0;
    private String[] currentAnims;
    private boolean messagePending;
    private int actorIndex;
    private int moveX;
    private int moveY;
    private int mapLeft;
    private int currentNode;
    private int agility;
    private int rangeLimit;
    /**
     * Map offsets are zero or negative: scrollX stays within [240 - tileRows*cellW, 0] and scrollY
     * within [320 - tileCols*cellH, 0] (see scrollMap).
     */
    private int scrollX;
    private int scrollY;
    private int cursorIndex;
    private int tileRows;
    private int tileCols;
    private int cellW;
    private int cellH;
    private int[][] collisionMap;
    private boolean fadeOut;
    private int extraA;
    private int extraB;
    private static int currentTrack = -1;
    private int[][] blockers;
    private int mapX;
    private boolean animating2;
    private int actionCount;
    public int chapterId;

    /**
     * Tests the player's box one step ahead in its facing direction (0 up, 1 down, 2 left, 3
     * right, by offsetV or offsetH). It rejects leaving the map, a blocked tile under any of nine
     * probe points, or touching a blocking sprite. It returns true otherwise, including when a
     * type 88 trigger fires.
     */
    private boolean checkMoveAllowed() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.offsetV;
                break;
            }
            case 1: {
                top += player2.offsetV;
                break;
            }
            case 2: {
                left -= player2.offsetH;
                break;
            }
            case 3: {
                left += player2.offsetH;
                break;
            }
        }
        // The player may not enter the top 16 pixels, whereas canOccupy allows top 0. Map width is
        // tileRows*cellW; with tileRows 15 and cellW 16 that is 240, so left+width must stay below
        // 240.
        if (left < 0 || top < 16 || left + player2.width >= this.tileRows * this.cellW) {
            return false;
        }
        if (top + player2.height >= this.tileCols * this.cellH) {
            return false;
        }
        // The nine probes are the four corners, the four edge midpoints and the centre, each
        // converted to a cell by integer division. For example, left 30, width 20 and cellW 16
        // give the centre column (30+10)/16 = 2.
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + player2.width) / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + player2.height) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (player2.width >> 1)) / this.cellW, (top + (player2.height >> 1)) / this.cellH)) {
            return false;
        }
        // Sprite pass. Types 2, 3, 4 and 88 never block here, and sprites of the player's own
        // group or 20 or more tiles away on either axis are ignored.
        int clear = 1;
        for (int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx] != null && this.sprites[idx].alive && this.isOnScreen(this.sprites[idx])) {
                if (this.sprites[idx].type == 3 || this.sprites[idx].type == 4 || this.sprites[idx].type == 2 || this.sprites[idx].type == 88) continue;
                int dx = Math.abs(this.sprites[idx].x - player2.x) / this.cellW;
                int dy = Math.abs(this.sprites[idx].y - player2.y) / this.cellH;
                if (this.sprites[idx].group == player2.group || dx >= 20 || dy >= 20) continue;
                // Overlap is tested in modes 0 and 2, and either one counts as contact.
                if (this.sprites[idx].overlaps(left, top, player2, 0) || this.sprites[idx].overlaps(left, top, player2, 2)) {
                    clear = 0;
                }
                if (clear == 0) {
                    // Since 2, 3 and 4 were skipped above, only types of 1 or lower and type 65
                    // stop the move. Other overlapping types let it through.
                    if (this.sprites[idx].type <= 4) {
                        return false;
                    }
                    if (this.sprites[idx].type == 65) {
                        return false;
                    }
                }
            }
        }
        // Trigger pass for type 88. Only overlap mode 0 is tested, and the first matching trigger
        // ends the scan with true, so firing a trigger never blocks movement.
        int noTrigger = 1;
        int j = 0;
        while (j < this.spriteCount) {
            if (this.sprites[j] != null && this.sprites[j].alive && this.isOnScreen(this.sprites[j]) && this.sprites[j].type == 88) {
                int dx = Math.abs(this.sprites[j].x - player2.x);
                int dy = Math.abs(this.sprites[j].y - player2.y);
                if (this.sprites[j].group != player2.group) {
                    Sprite sprite2 = this.sprites[j];
                    if (sprite2.overlaps(left, top, player2, 0)) {
                        noTrigger = 0;
                    }
                    if (noTrigger == 0 && this.sprites[j].type == 88) {
                        // A cutscene plays only for these exact chapterId/currentLevel pairs. Any
                        // other pair touching a trigger does nothing.
                        if (this.chapterId == 20 && this.currentLevel == 18) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 21 && this.currentLevel == 19) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 22 && this.currentLevel == 17) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 23 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 25 && this.currentLevel == 25) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 28 && this.currentLevel == 31) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 33 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 35 && this.currentLevel == 35) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 37 && this.currentLevel == 38) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 38 && this.currentLevel == 39) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 42 && this.currentLevel == 45) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 43 && this.currentLevel == 48) {
                            this.loadCartoon(this.chapterId);
                        } else {
                            return true;
                        }
                        return true;
                    }
                }
            }
            ++j;
        }
        return true;
    }

    /**
     * Does the same bounds test as checkMoveAllowed, but no tile or blocking-sprite test, so only
     * type 88 triggers can act here. It returns false only when the probed box leaves the map.
     */
    private boolean checkGoalTrigger() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.offsetV;
                break;
            }
            case 1: {
                top += player2.offsetV;
                break;
            }
            case 2: {
                left -= player2.offsetH;
                break;
            }
            case 3: {
                left += player2.offsetH;
                break;
            }
        }
        if (left < 0 || top < 16 || left + player2.width >= this.tileRows * this.cellW) {
            return false;
        }
        if (top + player2.height >= this.tileCols * this.cellH) {
            return false;
        }
        int clear = 1;
        int j = 0;
        while (j < this.spriteCount) {
            if (this.sprites[j] != null && this.sprites[j].alive && this.isOnScreen(this.sprites[j]) && this.sprites[j].type == 88) {
                int dx = Math.abs(this.sprites[j].x - player2.x);
                int dy = Math.abs(this.sprites[j].y - player2.y);
                if (this.sprites[j].group != player2.group) {
                    Sprite sprite2 = this.sprites[j];
                    if (sprite2.overlaps(left, top, player2, 0)) {
                        clear = 0;
                    }
                    if (clear == 0 && this.sprites[j].type == 88) {
                        if (this.chapterId == 20 && this.currentLevel == 18) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 21 && this.currentLevel == 19) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 22 && this.currentLevel == 17) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 23 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 25 && this.currentLevel == 25) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 28 && this.currentLevel == 31) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 33 && this.currentLevel == 20) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 35 && this.currentLevel == 35) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 37 && this.currentLevel == 38) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 38 && this.currentLevel == 39) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 42 && this.currentLevel == 45) {
                            this.loadCartoon(this.chapterId);
                        } else if (this.chapterId == 43 && this.currentLevel == 48) {
                            this.loadCartoon(this.chapterId);
                        } else {
                            return true;
                        }
                        return true;
                    }
                }
            }
            ++j;
        }
        return true;
    }

    /**
     * Checks what the player would touch one step ahead. There is no bounds check here. The first
     * overlapping sprite decides the result: false when its type is 0 or below, true otherwise. It
     * also returns true when nothing overlaps.
     */
    private boolean checkInteraction() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.offsetV;
                break;
            }
            case 1: {
                top += player2.offsetV;
                break;
            }
            case 2: {
                left -= player2.offsetH;
                break;
            }
            case 3: {
                left += player2.offsetH;
                break;
            }
        }
        int clear = 1;
        for (int i = 0; i < this.spriteCount; ++i) {
            // Types 2, 3 and 4 are never interaction targets.
            if (this.sprites[i] == null || !this.sprites[i].alive || !this.isOnScreen(this.sprites[i]) || this.sprites[i].type == 3 || this.sprites[i].type == 4 || this.sprites[i].type == 2) continue;
            int dx = Math.abs(this.sprites[i].x - player2.x) / this.cellW;
            int dy = Math.abs(this.sprites[i].y - player2.y) / this.cellH;
            if (this.sprites[i].group == player2.group || dx >= 20 || dy >= 20) continue;
            if (this.sprites[i].overlaps(left, top, player2, 0) || this.sprites[i].overlaps(left, top, player2, 2)) {
                clear = 0;
            }
            if (clear == 0) {
                // Only type 64 does anything here. Other positive types just return true.
                if (this.sprites[i].type > 0) {
                    if (this.sprites[i].type == 64) {
                        // The door opens only once chapterId has reached the sprite's
                        // requiredLevel. Otherwise a message is queued instead.
                        if (this.sprites[i].requiredLevel <= this.chapterId) {
                            if (this.chapterId == 9) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 10) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 10) {
                                if (this.currentLevel == 12 && this.sprites[i].subtype == 13) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 12) {
                                if (this.currentLevel == 14 && this.sprites[i].subtype == 13) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 14) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 16) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 16) {
                                if (this.currentLevel == 7 && this.sprites[i].subtype == 10) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 24) {
                                if (this.currentLevel == 20 && this.sprites[i].subtype == 23) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 31) {
                                if (this.currentLevel == 26 && this.sprites[i].subtype == 32) {
                                    loadCartoon(this.chapterId);
                                }
                            } else if (this.chapterId == 34) {
                                if (this.currentLevel == 20 && this.sprites[i].subtype == 23) {
                                    loadCartoon(this.chapterId);
                                }
                            }
                            // enterScene runs even after a cutscene was loaded above, so both take
                            // effect in that order.
                            this.enterScene(this.sprites[i].subtype, this.sprites[i].paramA, this.sprites[i].paramB);
                        } else {
                            this.messagePending = true;
                            // The message text depends on currentLevel and subtype. All other
                            // refused doors share the last text.
                            if (this.currentLevel == 1 && this.sprites[i].subtype == 0) {
                                this.showMessage("\u5e08\u5085\u627e\u4f60\u6709\u4e8b\uff01");
                            } else if (this.currentLevel == 6 && this.sprites[i].subtype == 9) {
                                this.showMessage("\u7981\u6b62\u5165\u5185\uff01");
                            } else {
                                this.showMessage("\u8fd8\u6709\u4efb\u52a1\u672a\u5b8c\u6210\uff01");
                            }
                        }
                        // Cleared after any type 64 contact, whether the door opened or not.
                        this.blockers = null;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Engages the player with the first overlapping sprite (mode 0 only) and puts that sprite in
     * state 3. It returns false on any overlap, even for types that engage nothing (63, 64, 68, or
     * above 54 apart from 65 and 99).
     */
    private boolean checkPlayerContact() {
        int left = player2.x - (player2.width >> 1);
        int top = player2.y - (player2.height >> 1);
        switch (player2.dir) {
            case 0: {
                top -= player2.offsetV;
                break;
            }
            case 1: {
                top += player2.offsetV;
                break;
            }
            case 2: {
                left -= player2.offsetH;
                break;
            }
            case 3: {
                left += player2.offsetH;
                break;
            }
        }
        int clear = 1;
        for (int idx = 0; idx < this.spriteCount; ++idx) {
            // Types 1, 2, 3, 4 and 88 are left to the other checks and never engage.
            if (this.sprites[idx] == null || !this.sprites[idx].alive || !this.isOnScreen(this.sprites[idx]) || this.sprites[idx].type == 88 || this.sprites[idx].type == 1 || this.sprites[idx].type == 3 || this.sprites[idx].type == 4 || this.sprites[idx].type == 2) continue;
            int dx = Math.abs(this.sprites[idx].x - player2.x) / this.cellW;
            int dy = Math.abs(this.sprites[idx].y - player2.y) / this.cellH;
            if (this.sprites[idx].group == player2.group || dx >= 20 || dy >= 20) continue;
            if (this.sprites[idx].overlaps(left, top, player2, 0)) {
                clear = 0;
            }
            if (clear == 0) {
                if (this.sprites[idx].type == 65) {
                    player2.engaged = true;
                    player2.actionType = this.sprites[idx].type;
                    // For type 65, slot holds the sprite's array index and mapX takes its linkId.
                    player2.slot = idx;
                    this.mapX = this.sprites[idx].linkId;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type == 52 || this.sprites[idx].type == 51 || this.sprites[idx].type == 50) {
                    player2.engaged = true;
                    player2.actionType = this.sprites[idx].type;
                    // Types 50 to 52 map to slots 0 to 2.
                    player2.slot = this.sprites[idx].type - 50;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type == 99) {
                    player2.engaged = true;
                    player2.actionType = this.sprites[idx].type;
                    player2.slot = 0;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                } else if (this.sprites[idx].type != 63 && this.sprites[idx].type != 64 && this.sprites[idx].type != 68 && this.sprites[idx].type != 1 && this.sprites[idx].type != 3 && this.sprites[idx].type != 4 && this.sprites[idx].type != 2 && this.sprites[idx].type >= 1 && this.sprites[idx].type <= 54) {
                    player2.engaged = true;
                    player2.actionType = this.sprites[idx].type;
                    this.sprites[idx].engaged = true;
                    this.sprites[idx].setState(3);
                }
                return false;
            }
            // Nothing touched: release any previous engagement
            player2.engaged = false;
            this.sprites[idx].engaged = false;
            player2.slot = 0;
            player2.actionType = 0;
        }
        return true;
    }

    /**
     * Tile-only version of checkMoveAllowed for any sprite, using the same nine probes. Top may
     * reach 0, and other sprites are not considered.
     */
    private boolean canOccupy(Sprite sprite) {
        int left = sprite.x - (sprite.width >> 1);
        int top = sprite.y - (sprite.height >> 1);
        int w = sprite.width;
        int hgt = sprite.height;
        switch (sprite.dir) {
            case 0: {
                top -= sprite.offsetV;
                break;
            }
            case 1: {
                top += sprite.offsetV;
                break;
            }
            case 2: {
                left -= sprite.offsetH;
                break;
            }
            case 3: {
                left += sprite.offsetH;
                break;
            }
        }
        if (left < 0 || top < 0 || left + w >= this.tileRows * this.cellW) {
            return false;
        }
        if (top + hgt >= this.tileCols * this.cellH) {
            return false;
        }
        if (!this.isPassable((left + (w >> 1)) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + (w >> 1)) / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + (hgt >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, (top + (hgt >> 1)) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, top / this.cellH)) {
            return false;
        }
        if (!this.isPassable((left + w) / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        if (!this.isPassable(left / this.cellW, (top + hgt) / this.cellH)) {
            return false;
        }
        return this.isPassable((left + (w >> 1)) / this.cellW, (top + (hgt >> 1)) / this.cellH);
    }

    // True when the sprite lies inside (or just beyond) the 240x320 viewport
    private boolean isOnScreen(Sprite sprite) {
        return sprite != null && sprite.x + sprite.extentX / 2 > -this.scrollX - sprite.extentX && sprite.y + sprite.height / 2 > -this.scrollY && sprite.x - sprite.extentX / 2 < -this.scrollX + 240 + sprite.extentX && sprite.y - sprite.height / 2 < -this.scrollY + 320 + sprite.extentY;
    }

    /**
     * Cells outside the grid count as blocked. collisionMap is indexed [col][row], and nonzero
     * means walkable.
     */
    private boolean isPassable(int col, int row) {
        return col >= 0 && col < this.tileRows && row >= 0 && row < this.tileCols && (this.collisionMap[col][row] != 0 && this.collisionMap[col][row] != 0);
    }

    /**
     * Position, velocity and scroll are zeroed before walkLinear, so it starts from the map
     * origin. Afterwards the player faces down (dir 1) and busy is released.
     */
    private void resetStage(int x, int y) {
        this.scrollY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.velX = 0;
        player2.velY = 0;
        this.fadeOut = true;
        this.walkLinear(x, y);
        GameCanvas.busy = false;
        player2.dir = 1;
        // actionCount advances only while animating2 is set.
        if (this.animating2) {
            ++this.actionCount;
        }
    }

    /**
     * Uses the first sprite of the given type. If there is none, the target stays (0, 0). Unlike
     * the reset variant, it sets no fadeOut and no actionCount.
     */
    private void centerOnSpriteType(int type) {
        int foundX = 0;
        int foundY = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.velX = 0;
        player2.velY = 0;
        int idx = 0;
        while (idx < this.spriteCount) {
            if (this.sprites[idx] != null && this.sprites[idx].type == type) {
                foundX = this.sprites[idx].x;
                foundY = this.sprites[idx].y;
                break;
            }
            ++idx;
        }
        this.walkLinearNoScale(foundX, foundY);
        GameCanvas.busy = false;
        player2.dir = 1;
    }

    private void centerOnSpriteTypeAndReset(int type) {
        int foundX = 0;
        int foundY = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        player2.x = 0;
        player2.y = 0;
        player2.velX = 0;
        player2.velY = 0;
        this.fadeOut = true;
        int idx = 0;
        while (idx < this.spriteCount) {
            if (this.sprites[idx] != null && this.sprites[idx].type == type) {
                foundX = this.sprites[idx].x;
                foundY = this.sprites[idx].y;
                break;
            }
            ++idx;
        }
        this.walkLinearNoScale(foundX, foundY);
        GameCanvas.busy = false;
        player2.dir = 1;
        if (this.animating2) {
            ++this.actionCount;
        }
    }

    /**
     * Turns in place. When the map can scroll by 1 pixel the player only changes facing. Otherwise
     * the player is clipped against the 240x320 screen.
     */
    private void updatePlayerFrame(int dir) {
        if (this.canScroll(dir)) {
            if (this.scrollMap(dir, 1, 1)) {
                player2.faceTo(dir);
                return;
            }
            player2.clipB(dir, 0, 0, 240, 320);
            return;
        }
        player2.clipB(dir, 0, 0, 240, 320);
    }

    /**
     * When the map can scroll by a full player step, the map moves instead of the player. At a map
     * edge, or before the centre is reached, the player moves within the screen bounds.
     */
    private void scrollPlayer(int dir) {
        if (this.canScroll(dir)) {
            if (this.scrollMap(dir, player2.offsetH, player2.offsetV)) {
                player2.turnTo(dir);
                return;
            }
            player2.clipA(dir, 0, 0, 240, 320);
            return;
        }
        player2.clipA(dir, 0, 0, 240, 320);
    }

    /**
     * The map scrolls only once the player has reached the screen centre on the travel axis: x 120
     * of 240, or y 160 of 320 after the 30-pixel offset. For example, velY 190 gives adjY 160,
     * which permits scrolling down. An unknown dir returns true.
     */
    private boolean canScroll(int dir) {
        int velX = player2.velX;
        int adjY = player2.velY - 30;
        if (dir == 3) {
            if (velX < 120) {
                return false;
            }
            return true;
        }
        if (dir == 2) {
            if (velX > 120) {
                return false;
            }
            return true;
        }
        if (dir == 1) {
            if (adjY < 160) {
                return false;
            }
            return true;
        }
        if (dir == 0) {
            if (adjY > 160) {
                return false;
            }
            return true;
        }
        return true;
    }

    // Moves the map offset in the given direction, clamped to the map edges; false when already at the edge
    private boolean scrollMap(int dir, int stepX, int stepY) {
        // The step is clamped so the offset never passes an edge. For example, tileCols 30 and
        // cellH 16 give a 480-pixel map, so scrollY stays within [-160, 0]. An unknown dir returns
        // true.
        switch (dir) {
            case 0: {
                if (this.scrollY < 0) {
                    this.scrollY += stepY;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                if (this.scrollY > 320 - this.tileCols * this.cellH) {
                    this.scrollY -= stepY;
                    if (this.scrollY < 320 - this.tileCols * this.cellH) {
                        this.scrollY = 320 - this.tileCols * this.cellH;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.scrollX < 0) {
                    this.scrollX += stepX;
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.scrollX > 240 - this.tileRows * this.cellW) {
                    this.scrollX -= stepX;
                    if (this.scrollX < 240 - this.tileRows * this.cellW) {
                        this.scrollX = 240 - this.tileRows * this.cellW;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }
}
