/**
 * Battle state machine advanced by update() once per tick. phase selects the handler, and
 * sub-steps such as animFrame, lineCount and captureStep keep each handler's place between ticks.
 */
public final class BattleCanvas {
    private int phase = -1;
    private int actionCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int activeHero = 0;
    /**
     * Reused per phase: command-menu row, list row, step of phase 7 and help page in phase 14.
     */
    private int animFrame = 0;
    private int tmpIndex = 0;
    private int attackIndex = 0;
    private int actionCount2 = 0;
    private int numberStyle = 0;
    private int scrollOffset = 0;
    /**
     * Sub-state within phases 3, 4 and 5, and within item use in phase 8.
     */
    private int lineCount = 0;
    private int actionCount3 = 0;
    private int effectPhase = 0;
    private int delay = 0;
    private int captureStep = 0;
    private int retreatDelay = 0;
    private int commandScroll = 0;
    private byte actionResult = 0;
    private int[][] cellGrid = null;
    private Action activeAction = null;
    private int pageIndex = 0;
    private int scrollOffset2 = 0;
    private int[][] damageTable = null;
    private int skillCount = 0;
    private int targetCount;
    private int[] selectedUnits = null;
    private boolean battleEnded = false;
    private int labelTimer = 0;
    private String actionLabel = "";
    private boolean damageFlash = false;
    private boolean hasEffect = false;
    private boolean anyAlive = false;
    private boolean comboFlag = false;
    private boolean escapeAllowed = false;
    private boolean boosted = false;
    private boolean active = false;
    private int cursorTimer = 0;
    private int bonusTimer = 0;
    private boolean attackPending = false;
    private int animTimer = 0;
    private BattleField battlefield = null;
    private GameCanvas battleHost = null;
    /**
     * Entry i holds the HP and defense used for enemies[i]. Loops here walk one array and index
     * the other, so both need the same length and order.
     */
    private Hero[] allyStatuses = null;
    private Sprite[] allies = null;
    private Sprite[] enemies = null;
    private Effect[] cells = null;
    /**
     * Fixed pool of 100 effect sprites.
     */
    private Sprite[] activeSprites = new Sprite[100];
    private int activeCount2 = 0;
    public Effect[] frames = null;
    private boolean combatFlag = false;
    private int emoteIndex = -1;
    private boolean lockTarget = false;
    private Sprite battleRenderer = null;
    private EffectLayer bgEffect = null;
    private String[] dialogLines = null;
    private int dialogLine = 0;
    private int[][] basePositions = null;
    private int[][] homePositions = null;
    /**
     * Maps a slot in allies to the hero id used with the battlefield's HP, MP and SP accessors.
     */
    private int[] heroIndices = null;
    /**
     * One row per hero, filled while commands are chosen and read in phase 8. Column 0 is the
     * command type: 0 from the phase 2 pick, 1 a skill, 3 an item, 4 from the phase 6 pick, -1
     * none. Column 1 is the enemy index, skill slot or item id. Column 2 is the first target, or
     * -1 for a whole-party item. Column 3 is the target count.
     */
    private int[][] actionQueue = null;
    private boolean[] acted = null;
    private int[] turnOrder = null;
    /**
     * True while hero i still has to choose a command this round. Queuing a command sets it false
     * and every undo sets it back. Heroes at 0 HP are set false at the end of the walk-in, so they
     * start each round already marked as done.
     */
    private boolean[] alive = null;
    private boolean[] expiredFlags = null;
    /**
     * Per-enemy flag handed to nextSelectable() and prevSelectable() for the enemy cursors. The
     * special attack and capture clear it when an enemy falls.
     */
    private boolean[] canTarget = null;
    private boolean autoAttack = false;
    /**
     * Used as a tick counter; the walk-in and the end of a capture both count it up from 0.
     */
    private int depth;
    private boolean canUseItem = false;
    private boolean autoPlay = false;
    private boolean autoMode = false;
    private int idleCounter = 0;
    boolean finished = false;
    private boolean cancelled = false;
    private int activeIndex = 0;
    private int comboLevel = 0;
    private boolean hasHint = false;
    private boolean inputLocked = false;
    private boolean outroStarted = false;
    private boolean dirty = false;

    /**
     * One battle tick. It moves sprites, checks for defeat, resolves a pending special, then runs
     * the handler for the current phase. Phases -1 and 14 open the battle, 0 to 6 choose commands,
     * 7 ends it by force, 8 runs a queued action, 10 shows results and 11 waits after defeat.
     */
    public final void update() {
        try {
            // The renderer is ticked before the battleEnded check, so it keeps running while
            // battle logic is frozen.
            if (this.battleRenderer != null) {
                this.battleRenderer.update();
            }
            if (this.battleEnded) {
                return;
            }
            for (int i = 0; i < this.actionCount; ++i) {
                this.allies[i].update();
            }
            for (int i = 0; i < this.enemyCount; ++i) {
                this.enemies[i].update();
            }
            if (this.activeSprites != null) {
                // Only the first activeCount2 slots are live. Kind 4 sprites are moved before
                // update(), so they are drawn at their unit's position from this tick.
                for (int i = 0; i < this.activeCount2; ++i) {
                    if (this.activeSprites[i].visible) {
                        // effects of kind 4 stay attached to the unit they belong to
                        if (this.activeSprites[i].kind == 4 && this.activeSprites[i].followsAlly) {
                            // targetIndex must be a valid index into allies here and into enemies
                            // below. The effect sits 5 pixels lower than the unit.
                            this.activeSprites[i].x = this.allies[this.activeSprites[i].targetIndex].x;
                            this.activeSprites[i].y = this.allies[this.activeSprites[i].targetIndex].y + 5;
                        } else if (this.activeSprites[i].kind == 4 && !this.activeSprites[i].followsAlly) {
                            this.activeSprites[i].x = this.enemies[this.activeSprites[i].targetIndex].x;
                            this.activeSprites[i].y = this.enemies[this.activeSprites[i].targetIndex].y + 5;
                        }
                    }
                    this.activeSprites[i].update();
                }
            }
            // The scan covers allies.length rather than actionCount, so every slot in allies needs
            // a heroIndices entry.
            boolean anyHeroAlive = false;
            for (int i = 0; i < this.allies.length; ++i) {
                if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                anyHeroAlive = true;
            }
            // With no hero alive, the battle is put back into phase 11 on every tick. idleCounter
            // is not reset here, so the 30-tick wait keeps running.
            if (!anyHeroAlive) {
                for (int i = 0; i < this.actionCount; ++i) {
                    this.allies[i].setAction(6);
                }
                this.phase = 11;
            }
            // a full power gauge triggers the special attack
            if (this.battleHost.gameMode == 4) {
                // In game mode 4 the special costs a fixed 7, and the gauge must exceed it: 8
                // fires and leaves 1, while 7 does not fire. autoAttack arms it once and is
                // cleared when it fires.
                if (this.battlefield.specialPower > 7 && this.autoAttack) {
                    this.battlefield.specialPower -= 7;
                    this.attackPending = true;
                    this.autoAttack = false;
                    this.bonusTimer = 0;
                }
            } else if (this.battlefield.specialPower > this.battlefield.specials[this.battlefield.specialIndex].cost && this.autoAttack) {
                this.battlefield.specialPower -= this.battlefield.specials[this.battlefield.specialIndex].cost;
                this.attackPending = true;
                this.autoAttack = false;
                this.bonusTimer = 0;
            }
            // While a special is pending, update() returns here every tick, so phases and forceEnd
            // wait. The effect lands on the first tick that bonusTimer is above 30; this method
            // only resets it.
            if (this.attackPending) {
                if (this.bonusTimer > 30) {
                    if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 0) {
                        for (int i = 0; i < this.enemies.length; ++i) {
                            if (!this.enemies[i].visible) continue;
                            int attack = this.battlefield.getAttack(this.heroIndices[0]);
                            // Damage uses only the first hero's attack and attack bonus. Every
                            // multiply comes before the divides, so less is lost to truncation,
                            // but the full product must stay below 2^31. Example: attack 50, bonus
                            // 20 and power 150 give 50 * 120 * 150 / 100 / 100 = 90, which is
                            // passed to clampValue with the target's defense.
                            this.enemies[i].shownValue = clampValue(attack * (100 + this.allies[0].attackBonus) * this.battlefield.specials[this.battlefield.specialIndex].power / 100 / 100, this.allyStatuses[i].defense);
                            this.allyStatuses[i].hp = clampValue(this.allyStatuses[i].hp, this.enemies[i].shownValue);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.enemies[i].x, this.enemies[i].y, false);
                            this.enemies[i].showNumber(this.enemies[i].popupIndex, 0, 0, this.enemies[i].shownValue);
                            if (this.allyStatuses[i].hp <= 0) {
                                this.onDefeated(i);
                                this.addPicture(i, 2, 1, 0, this.enemies[i].x, this.enemies[i].y, false);
                                this.enemies[i].visible = false;
                                this.expiredFlags[i] = false;
                                this.canTarget[i] = false;
                            }
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 1) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].visible) continue;
                            if (this.battlefield.getHp(this.heroIndices[i]) > 0) {
                                // Heals a share of max HP: maxHp 200 with power 30 passes 60 to
                                // calcDamage. The popup shows new HP minus old, so it shows what
                                // calcDamage actually applied. This type skips heroes at 0 HP;
                                // type 4 below has no such check and reaches them too.
                                int hp = this.calcDamage(this.battlefield.getHp(this.heroIndices[i]), this.battlefield.getMaxHp(this.heroIndices[i]) * this.battlefield.specials[this.battlefield.specialIndex].power / 100, this.battlefield.getMaxHp(this.heroIndices[i]));
                                this.allies[i].shownValue = hp - this.battlefield.getHp(this.heroIndices[i]);
                                this.allies[i].showNumber(this.allies[i].popupIndex, 0, 3, this.allies[i].shownValue);
                                this.battlefield.setHp(this.heroIndices[i], hp);
                                // The low-HP line is 30% of max HP, rounded down: maxHp 200 gives
                                // 60, and maxHp 15 gives 4. Above it the hero takes stance 0. At
                                // or below it, while alive, the hero takes stance 6, the same
                                // stance used for defeated heroes.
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
                            if (!this.allies[i].visible) continue;
                            this.resetRecovery(i);
                            // The bonus is replaced, not added to. It feeds the (100 +
                            // attackBonus) factor of the special's damage.
                            this.allies[i].attackBonus = this.battlefield.specials[this.battlefield.specialIndex].power;
                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, 0, this.battlefield.specials[this.battlefield.specialIndex].power);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 4) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].visible) continue;
                            int hp = this.calcDamage(this.battlefield.getHp(this.heroIndices[i]), this.battlefield.getMaxHp(this.heroIndices[i]) * this.battlefield.specials[this.battlefield.specialIndex].power / 100, this.battlefield.getMaxHp(this.heroIndices[i]));
                            this.allies[i].shownValue = hp - this.battlefield.getHp(this.heroIndices[i]);
                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, 3, this.allies[i].shownValue);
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
                            if (!this.allies[i].visible) continue;
                            this.resetRecovery(i);
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 8) {
                        for (int i = 0; i < this.enemies.length; ++i) {
                            if (!this.enemies[i].visible) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.enemies[i].x, this.enemies[i].y, false);
                            // one of three status effects is picked at random
                            int roll = GameUtil.random(1, 3);
                            if (roll == 1) {
                                this.onDefeated(this.selectedUnits[i]);
                                this.enemies[i].freezeTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                                this.addPicture(i, 4, 24, 1, this.enemies[i].x, this.enemies[i].y, false);
                                continue;
                            }
                            if (roll == 2) {
                                this.onDefeated(this.selectedUnits[i]);
                                this.enemies[i].poisonTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                                // Poison ticks for 30% of the recorded value, rounded down:
                                // shownValue 50 gives 15.
                                this.enemies[i].poisonDamage = this.enemies[this.selectedUnits[i]].shownValue * 30 / 100;
                                this.addPicture(i, 4, 24, 2, this.enemies[i].x, this.enemies[i].y, false);
                                continue;
                            }
                            // A roll outside 1 to 3 leaves this enemy with only the visual effect.
                            if (roll != 3) continue;
                            this.onDefeated(this.selectedUnits[i]);
                            this.enemies[i].sealTurns = this.battlefield.specials[this.battlefield.specialIndex].duration;
                            this.addPicture(i, 4, 24, 0, this.enemies[i].x, this.enemies[i].y, false);
                        }
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 9) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].visible) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                        // Types 9 and 10 only play the effect here and raise a flag. cancelled
                        // stays set until a capture completes in phase 8, where it skips a random
                        // roll.
                        this.hasEffect = true;
                    } else if (this.battlefield.specials[this.battlefield.specialIndex].targetType == 10) {
                        for (int i = 0; i < this.allies.length; ++i) {
                            if (!this.allies[i].visible) continue;
                            this.addPicture(i, 6, this.battlefield.specials[this.battlefield.specialIndex].effectIds[0], this.battlefield.specials[this.battlefield.specialIndex].effectFrames[0], this.allies[i].x, this.allies[i].y, true);
                        }
                        this.cancelled = true;
                    }
                    // Cleared whatever the target type, so a special of an unhandled type still
                    // uses up the gauge with no effect.
                    this.attackPending = false;
                    this.bonusTimer = 0;
                }
                return;
            }
            // forceEnd is a one-shot static flag, cleared as soon as it moves the battle to phase
            // 7. It is checked after the special block, so a pending special lands first.
            if (GameCanvas.forceEnd) {
                this.phase = 7;
                this.animFrame = 0;
                GameCanvas.forceEnd = false;
            }
            switch (this.phase) {
                case -1: {
                    // Walk-in: allies step 8 pixels left on each of the first 10 ticks, 80 pixels
                    // in all. Stances are set on the tenth tick.
                    ++this.depth;
                    for (int i = 0; i < this.actionCount; ++i) {
                        this.allies[i].setAction(1);
                        this.allies[i].x -= 8;
                    }
                    if (this.depth < 10) break;
                    this.depth = 0;
                    for (int i = 0; i < this.actionCount; ++i) {
                        if (this.battlefield.getHp(this.heroIndices[i]) <= 0) {
                            this.allies[i].setAction(6);
                            this.alive[i] = false;
                            continue;
                        }
                        if (this.battlefield.getHp(this.heroIndices[i]) <= this.battlefield.getMaxHp(this.heroIndices[i]) * 3 / 10) {
                            this.allies[i].setAction(6);
                            continue;
                        }
                        this.allies[i].setAction(0);
                    }
                    // autoMode skips the help pages of phase 14 and goes straight to the first
                    // hero that still needs a command.
                    if (this.autoMode) {
                        this.selectedIndex = 0;
                        this.selectedIndex = this.nextSelectable(this.alive, 0, this.actionCount);
                        this.phase = 0;
                        return;
                    }
                    this.setPhase(14);
                    break;
                }
                case 0: {
                    this.setPhase(1);
                    break;
                }
                case 1: {
                    if (GameCanvas.keyCancel) {
                        GameCanvas.clearKeys();
                        // step back to the previous hero in turn order and undo its choice
                        int order = 0;
                        // If the current hero is not found in turnOrder, order stays 0 and the
                        // first hero is reselected.
                        for (int i = 0; i < this.turnOrder.length; ++i) {
                            if (this.turnOrder[i] != this.selectedIndex) continue;
                            order = i;
                            break;
                        }
                        // Going back refunds an item the previous hero had queued, because phase 5
                        // removes items from the inventory as soon as they are chosen.
                        if (order > 0) {
                            --order;
                            this.alive[this.turnOrder[order]] = true;
                            this.selectedIndex = this.turnOrder[order];
                            if (this.actionQueue[this.turnOrder[order]][0] == 3) {
                                this.battlefield.inventory.addItem(this.actionQueue[this.turnOrder[order]][1], 1);
                            }
                            // Clears both the row of the hero being returned to and the row of the
                            // hero that was current, so neither keeps a partial choice. order + 1
                            // is the current hero's original position, so it stays inside
                            // turnOrder.
                            for (int row = 0; row < 2; ++row) {
                                for (int col = 0; col < this.actionQueue[this.turnOrder[order + row]].length; ++col) {
                                    this.actionQueue[this.turnOrder[order + row]][col] = -1;
                                }
                            }
                        } else if (order == 0) {
                            this.alive[this.turnOrder[order]] = true;
                            this.selectedIndex = this.turnOrder[order];
                            for (int col = 0; col < this.actionQueue[this.turnOrder[0]].length; ++col) {
                                this.actionQueue[this.turnOrder[0]][col] = -1;
                            }
                        }
                        // Phase 0 only hands over to setPhase(1) on the next tick.
                        this.phase = 0;
                    }
                    if (GameCanvas.keyLeft) {
                        GameCanvas.clearKeys();
                        --this.animFrame;
                        if (this.animFrame < 0) {
                            this.animFrame = 4;
                        }
                        this.cursorTimer = 0;
                    }
                    if (GameCanvas.keyRight) {
                        GameCanvas.clearKeys();
                        ++this.animFrame;
                        if (this.animFrame > 4) {
                            this.animFrame = 0;
                        }
                        this.cursorTimer = 0;
                    }
                    if (GameCanvas.keyFire) {
                        GameCanvas.clearKeys();
                        // Confirm on row 5 leads to retreat. With retreatEnabled and autoPlay, the
                        // host switches to state 19 with dialog 10 unless forceEnd is set. Without
                        // autoPlay, animFrame 13 is entered, and a further confirm returns to 5.
                        // Without retreatEnabled the press does nothing.
                        if (this.animFrame == 5) {
                            if (this.battleHost.retreatEnabled) {
                                if (this.autoPlay) {
                                    if (!GameCanvas.forceEnd) {
                                        GameCanvas.pendingDialog = 10;
                                        this.battleHost.changeState(19);
                                        return;
                                    }
                                    break;
                                }
                                this.animFrame = 13;
                                return;
                            }
                            break;
                        }
                        if (this.animFrame == 13) {
                            this.animFrame = 5;
                            return;
                        }
                        // Menu rows map to phases by adding 2, from row 0 to phase 2 through row 4
                        // to phase 6. Each entry into phase 4 builds a new EffectLayer, whose
                        // goods[0] is the list shown there.
                        this.phase = this.animFrame + 2;
                        if (this.phase == 4) {
                            this.bgEffect = new EffectLayer(3);
                        } else if (this.phase == 3) {
                            this.skillCount = 0;
                            for (int i = 0; i < 6; ++i) {
                                // Slots with a negative id are empty. The skill list indexes slots
                                // by position, so filled slots are expected to come before empty
                                // ones.
                                if (this.battlefield.frames[this.heroIndices[this.selectedIndex]][i].id < 0) continue;
                                ++this.skillCount;
                            }
                        }
                        this.animFrame = 0;
                        this.activeHero = 0;
                        this.lineCount = 0;
                        this.animTimer = 0;
                        // activeHero is reused as the enemy cursor and starts on the first enemy
                        // nextSelectable() allows.
                        this.activeHero = this.nextSelectable(this.canTarget, this.activeHero, this.enemyCount);
                    }
                    break;
                }
                case 2: {
                    if (GameCanvas.keyUp) {
                        GameCanvas.clearKeys();
                        --this.activeHero;
                        this.activeHero = this.prevSelectable(this.canTarget, this.activeHero, this.enemyCount);
                    }
                    if (GameCanvas.keyDown) {
                        GameCanvas.clearKeys();
                        ++this.activeHero;
                        this.activeHero = this.nextSelectable(this.canTarget, this.activeHero, this.enemyCount);
                    }
                    if (GameCanvas.keyFire) {
                        GameCanvas.clearKeys();
                        this.actionQueue[this.selectedIndex][0] = 0;
                        this.actionQueue[this.selectedIndex][1] = this.activeHero;
                        this.alive[this.selectedIndex] = false;
                        this.resetSelection();
                    }
                    if (!GameCanvas.keyCancel) break;
                    GameCanvas.clearKeys();
                    this.actionQueue[this.selectedIndex][0] = -1;
                    this.actionQueue[this.selectedIndex][1] = -1;
                    this.alive[this.selectedIndex] = true;
                    this.setPhase(1);
                    break;
                }
                case 3: {
                    switch (this.lineCount) {
                        case 0: {
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                --this.animFrame;
                                if (this.animFrame < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.animFrame = 0;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                ++this.animFrame;
                                // The list shows three rows. animFrame is the row and scrollOffset
                                // the first slot shown, so the choice is animFrame + scrollOffset.
                                // Example: with 5 skills, down at row 2 scrolls to offset 1, then
                                // 2, and stops there with slot 4 chosen.
                                if (this.skillCount > 2) {
                                    if (this.animFrame > 2) {
                                        if (this.animFrame + this.scrollOffset < this.skillCount) {
                                            ++this.scrollOffset;
                                            this.animFrame = 2;
                                        } else {
                                            this.animFrame = 2;
                                        }
                                    }
                                } else if (this.animFrame > this.skillCount - 1) {
                                    this.animFrame = this.skillCount - 1;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyFire) {
                                GameCanvas.clearKeys();
                                this.targetCount = this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].targetCount;
                                // Only cost types 0 (MP) and 1 (SP) react to confirm; any other
                                // type leaves the list as it is.
                                int costType = this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].costType;
                                if (costType == 0) {
                                    int cost = this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].cost;
                                    // Cost is only checked here, against this hero's own MP. It is
                                    // paid when the action runs in phase 8, not at selection.
                                    if (this.battlefield.getMp(this.heroIndices[this.selectedIndex]) >= cost) {
                                        if (this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].targetType == 0) {
                                            this.lineCount = 1;
                                            this.selectedUnits = null;
                                            if (this.targetCount > this.enemyCount) {
                                                this.targetCount = this.enemyCount;
                                            }
                                            // Only one target is picked with the cursor even when
                                            // targetCount is larger. Phase 8 rebuilds the full
                                            // target list from this pick and the count stored in
                                            // the queue.
                                            this.selectedUnits = new int[1];
                                            for (int i = 0; i < this.selectedUnits.length; ++i) {
                                                this.selectedUnits[i] = i;
                                                this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                                for (int j = 0; j < i; ++j) {
                                                    if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                                    ++this.selectedUnits[i];
                                                    this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                                }
                                            }
                                        } else {
                                            this.lineCount = 2;
                                            this.selectedUnits = null;
                                            if (this.targetCount > this.actionCount) {
                                                this.targetCount = this.actionCount;
                                            }
                                            this.selectedUnits = new int[1];
                                            for (int i = 0; i < this.selectedUnits.length; ++i) {
                                                this.selectedUnits[i] = i;
                                            }
                                        }
                                        this.actionCount3 = 0;
                                    } else {
                                        // An MP shortfall shows sub-state 3 and an SP shortfall
                                        // sub-state 4. Both wait for a confirm and return to the
                                        // list.
                                        this.lineCount = 3;
                                        this.actionCount3 = 0;
                                    }
                                } else if (costType == 1) {
                                    int cost = this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].cost;
                                    if (this.battlefield.getSp(this.heroIndices[this.selectedIndex]) < cost) {
                                        this.lineCount = 4;
                                    } else if (this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].targetType == 0) {
                                        this.lineCount = 1;
                                        this.selectedUnits = null;
                                        this.selectedUnits = new int[1];
                                        for (int i = 0; i < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[i] = i;
                                            this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                            for (int j = 0; j < i; ++j) {
                                                if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                                ++this.selectedUnits[i];
                                                this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                            }
                                        }
                                    } else {
                                        this.lineCount = 2;
                                        this.selectedUnits = null;
                                        // Ally target lists are capped at three entries, and the
                                        // cursor then moves all of them together.
                                        if (this.targetCount > 3) {
                                            this.targetCount = 3;
                                        }
                                        this.selectedUnits = new int[this.targetCount];
                                        for (int i = 0; i < this.selectedUnits.length; ++i) {
                                            this.selectedUnits[i] = i;
                                        }
                                    }
                                    this.actionCount3 = 0;
                                }
                            }
                            if (GameCanvas.keyCancel) {
                                GameCanvas.clearKeys();
                                this.setPhase(1);
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    --this.selectedUnits[i];
                                    this.selectedUnits[i] = this.prevSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    for (int j = 0; j < i; ++j) {
                                        if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                        --this.selectedUnits[i];
                                        this.selectedUnits[i] = this.prevSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    }
                                }
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    ++this.selectedUnits[i];
                                    this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    for (int j = 0; j < i; ++j) {
                                        if (this.selectedUnits[i] != this.selectedUnits[j]) continue;
                                        ++this.selectedUnits[i];
                                        this.selectedUnits[i] = this.nextSelectable(this.canTarget, this.selectedUnits[i], this.enemyCount);
                                    }
                                }
                            }
                            if (GameCanvas.keyFire || GameCanvas.keySelect) {
                                GameCanvas.clearKeys();
                                // A skill is stored as its slot index, first target and count, the
                                // layout phase 8 reads back.
                                this.actionQueue[this.selectedIndex][0] = 1;
                                this.actionQueue[this.selectedIndex][1] = this.animFrame + this.scrollOffset;
                                this.actionQueue[this.selectedIndex][2] = this.selectedUnits[0];
                                this.actionQueue[this.selectedIndex][3] = this.targetCount;
                                this.alive[this.selectedIndex] = false;
                                this.resetSelection();
                            }
                            if (!GameCanvas.keyCancel) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.actionCount3 = 0;
                            this.activeHero = 0;
                            this.actionQueue[this.selectedIndex][0] = -1;
                            this.actionQueue[this.selectedIndex][1] = -1;
                            this.actionQueue[this.selectedIndex][2] = -1;
                            this.actionQueue[this.selectedIndex][3] = -1;
                            this.alive[this.selectedIndex] = true;
                            break;
                        }
                        case 2: {
                            // The ally cursor wraps over all actionCount heroes and does not skip
                            // fallen ones.
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    --this.selectedUnits[i];
                                    if (this.selectedUnits[i] >= 0) continue;
                                    this.selectedUnits[i] = this.actionCount - 1;
                                }
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                for (int i = 0; i < this.selectedUnits.length; ++i) {
                                    ++this.selectedUnits[i];
                                    if (this.selectedUnits[i] <= this.actionCount - 1) continue;
                                    this.selectedUnits[i] = 0;
                                }
                            }
                            if (GameCanvas.keyFire || GameCanvas.keySelect) {
                                GameCanvas.clearKeys();
                                // Skills of target type 1 refuse a hero at 0 HP and show sub-state
                                // 5; other ally skills accept any hero.
                                if (this.battlefield.frames[this.heroIndices[this.selectedIndex]][this.animFrame + this.scrollOffset].targetType == 1 && this.battlefield.getHp(this.heroIndices[this.selectedUnits[0]]) <= 0) {
                                    this.lineCount = 5;
                                    this.actionCount3 = 0;
                                } else {
                                    this.actionQueue[this.selectedIndex][0] = 1;
                                    this.actionQueue[this.selectedIndex][1] = this.animFrame + this.scrollOffset;
                                    this.actionQueue[this.selectedIndex][2] = this.selectedUnits[0];
                                    this.actionQueue[this.selectedIndex][3] = this.targetCount;
                                    this.alive[this.selectedIndex] = false;
                                    this.resetSelection();
                                }
                            }
                            if (!GameCanvas.keyCancel) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.actionCount3 = 0;
                            this.activeHero = 0;
                            break;
                        }
                        case 3: {
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.actionCount3 = 0;
                            break;
                        }
                        case 4: {
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.actionCount3 = 0;
                            break;
                        }
                        case 5: {
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.actionCount3 = 0;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (this.lineCount) {
                        case 0: {
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                --this.animFrame;
                                if (this.animFrame < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.animFrame = 0;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                ++this.animFrame;
                                if (this.animFrame > 2) {
                                    if (this.animFrame + this.scrollOffset < this.bgEffect.goods[0].length) {
                                        ++this.scrollOffset;
                                    }
                                    this.animFrame = 2;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyFire) {
                                GameCanvas.clearKeys();
                                this.lineCount = 1;
                                this.commandScroll = 1;
                            }
                            if (!GameCanvas.keyCancel) break;
                            GameCanvas.clearKeys();
                            this.setPhase(1);
                            break;
                        }
                        case 1: {
                            // choose how many to buy; the stack holds at most 99
                            if (GameCanvas.keyUp) {
                                --this.commandScroll;
                                if (this.commandScroll < 1) {
                                    this.commandScroll = 1;
                                }
                            }
                            if (GameCanvas.keyDown) {
                                ++this.commandScroll;
                                if (this.battlefield.inventory.indexOf(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id) != -1) {
                                    // A stack holds at most 99, so the amount is capped at 99
                                    // minus what is owned: owning 95 allows 4.
                                    if (this.commandScroll > 99 - this.battlefield.inventory.slots[this.battlefield.inventory.indexOf(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id)].count) {
                                        this.commandScroll = 99 - this.battlefield.inventory.slots[this.battlefield.inventory.indexOf(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id)].count;
                                    }
                                } else if (this.commandScroll > 99) {
                                    this.commandScroll = 99;
                                }
                            }
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyFire || GameCanvas.keySelect) {
                                GameCanvas.clearKeys();
                                if (this.battlefield.inventory.indexOf(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id) != -1) {
                                    // actionResult records the outcome shown in sub-state 2: 0
                                    // bought, 1 not enough money, 2 over the stack limit. The
                                    // price is charged per unit, so price 30 times 4 needs at
                                    // least 120 money.
                                    if (this.commandScroll + this.battlefield.inventory.slots[this.battlefield.inventory.indexOf(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id)].count > 99) {
                                        this.actionResult = 2;
                                    } else if (this.battlefield.money >= this.bgEffect.goods[0][this.animFrame + this.scrollOffset].price * this.commandScroll) {
                                        this.battlefield.money -= this.bgEffect.goods[0][this.animFrame + this.scrollOffset].price * this.commandScroll;
                                        this.battlefield.inventory.addItem(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id, this.commandScroll);
                                        this.actionResult = 0;
                                    } else {
                                        this.actionResult = 1;
                                    }
                                } else if (this.battlefield.money >= this.bgEffect.goods[0][this.animFrame + this.scrollOffset].price * this.commandScroll) {
                                    this.battlefield.money -= this.bgEffect.goods[0][this.animFrame + this.scrollOffset].price * this.commandScroll;
                                    this.battlefield.inventory.addItem(this.bgEffect.goods[0][this.animFrame + this.scrollOffset].id, this.commandScroll);
                                    this.actionResult = 0;
                                } else {
                                    this.actionResult = 1;
                                }
                                this.lineCount = 2;
                            }
                            if (!GameCanvas.keyCancel) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            break;
                        }
                        case 2: {
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            // Only the money shortfall sets hint 11 on the host and is reset.
                            // Other results keep their value until the next purchase.
                            if (this.actionResult == 1) {
                                this.actionResult = 0;
                                this.battleHost.hintId = 11;
                            }
                            this.lineCount = 0;
                            this.commandScroll = 0;
                        }
                    }
                    break;
                }
                case 5: {
                    switch (this.lineCount) {
                        case 0: {
                            // Cancel returns to the command menu directly, not through
                            // setPhase(1).
                            if (GameCanvas.keyCancel) {
                                GameCanvas.clearKeys();
                                this.lineCount = 0;
                                this.animFrame = 0;
                                this.scrollOffset = 0;
                                this.phase = 1;
                            }
                            // With no item list, only cancel works in this sub-state.
                            if (this.battlefield.inventory.items == null) break;
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                --this.animFrame;
                                if (this.animFrame < 0) {
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                    this.animFrame = 0;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                ++this.animFrame;
                                if (this.battlefield.inventory.items.length > 2) {
                                    if (this.animFrame > 2) {
                                        if (this.animFrame + this.scrollOffset < this.battlefield.inventory.items.length) {
                                            ++this.scrollOffset;
                                            this.animFrame = 2;
                                        } else {
                                            this.animFrame = 2;
                                        }
                                    }
                                } else if (this.animFrame > this.battlefield.inventory.items.length - 1) {
                                    this.animFrame = this.battlefield.inventory.items.length - 1;
                                }
                                this.animTimer = 0;
                            }
                            if (GameCanvas.keyLeft) {
                                GameCanvas.clearKeys();
                            }
                            if (GameCanvas.keyRight) {
                                GameCanvas.clearKeys();
                            }
                            if (!GameCanvas.keyFire) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 1;
                            this.commandScroll = 1;
                            this.activeHero = 0;
                            break;
                        }
                        case 1: {
                            if (GameCanvas.keyUp) {
                                GameCanvas.clearKeys();
                                --this.activeHero;
                                if (this.activeHero < 0) {
                                    this.activeHero = this.actionCount - 1;
                                }
                            }
                            if (GameCanvas.keyDown) {
                                GameCanvas.clearKeys();
                                ++this.activeHero;
                                if (this.activeHero > this.actionCount - 1) {
                                    this.activeHero = 0;
                                }
                            }
                            if (GameCanvas.keyFire || GameCanvas.keySelect) {
                                GameCanvas.clearKeys();
                                // Category 4 items are always accepted, and categories 0 to 3
                                // depend on scope. Any other category shows sub-state 5, whose
                                // confirm returns to the target pick.
                                if (this.battlefield.inventory.items[this.animFrame + this.scrollOffset].category == 4) {
                                    this.actionQueue[this.selectedIndex][0] = 3;
                                    this.actionQueue[this.selectedIndex][1] = this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id;
                                    this.actionQueue[this.selectedIndex][2] = this.activeHero;
                                    this.actionQueue[this.selectedIndex][3] = 1;
                                    this.alive[this.selectedIndex] = false;
                                    // The item leaves the inventory as soon as it is queued;
                                    // stepping back in phase 1 gives it back.
                                    this.battlefield.inventory.removeItem(this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id, 1);
                                    this.resetSelection();
                                } else if (this.battlefield.inventory.items[this.animFrame + this.scrollOffset].category != 0 && this.battlefield.inventory.items[this.animFrame + this.scrollOffset].category != 1 && this.battlefield.inventory.items[this.animFrame + this.scrollOffset].category != 2 && this.battlefield.inventory.items[this.animFrame + this.scrollOffset].category != 3) {
                                    this.lineCount = 5;
                                } else if (this.battlefield.inventory.items[this.animFrame + this.scrollOffset].scope == 0) {
                                    // A single-target item is accepted for a living hero. For a
                                    // hero at 0 HP it is accepted only when the item has a
                                    // positive effectType and effectValue.
                                    if (this.battlefield.getHp(this.heroIndices[this.activeHero]) > 0) {
                                        this.actionQueue[this.selectedIndex][0] = 3;
                                        this.actionQueue[this.selectedIndex][1] = this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id;
                                        this.actionQueue[this.selectedIndex][2] = this.activeHero;
                                        this.actionQueue[this.selectedIndex][3] = 1;
                                        this.alive[this.selectedIndex] = false;
                                        this.battlefield.inventory.removeItem(this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id, 1);
                                        this.resetSelection();
                                    } else if (this.battlefield.inventory.items[this.animFrame + this.scrollOffset].effectType > 0 && this.battlefield.inventory.items[this.animFrame + this.scrollOffset].effectValue > 0) {
                                        this.actionQueue[this.selectedIndex][0] = 3;
                                        this.actionQueue[this.selectedIndex][1] = this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id;
                                        this.actionQueue[this.selectedIndex][2] = this.activeHero;
                                        this.actionQueue[this.selectedIndex][3] = 1;
                                        this.alive[this.selectedIndex] = false;
                                        this.battlefield.inventory.removeItem(this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id, 1);
                                        this.resetSelection();
                                    } else {
                                        this.lineCount = 5;
                                    }
                                } else {
                                    // Whole-party items store -1 as the target and 3 as the count.
                                    this.numberStyle = 3;
                                    this.actionQueue[this.selectedIndex][0] = 3;
                                    this.actionQueue[this.selectedIndex][1] = this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id;
                                    this.actionQueue[this.selectedIndex][2] = -1;
                                    this.actionQueue[this.selectedIndex][3] = 3;
                                    this.alive[this.selectedIndex] = false;
                                    this.battlefield.inventory.removeItem(this.battlefield.inventory.items[this.animFrame + this.scrollOffset].id, 1);
                                    this.resetSelection();
                                }
                            }
                            if (!GameCanvas.keyCancel) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 0;
                            this.activeHero = 0;
                            this.actionQueue[this.selectedIndex][0] = -1;
                            this.actionQueue[this.selectedIndex][1] = -1;
                            this.actionQueue[this.selectedIndex][2] = -1;
                            this.actionQueue[this.selectedIndex][3] = -1;
                            this.alive[this.selectedIndex] = true;
                            break;
                        }
                        case 2: 
                        case 3: {
                            break;
                        }
                        case 4: {
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            GameCanvas.nextState = 47;
                            break;
                        }
                        case 5: {
                            if (!GameCanvas.keyFire && !GameCanvas.keySelect) break;
                            GameCanvas.clearKeys();
                            this.lineCount = 1;
                        }
                    }
                    break;
                }
                case 6: {
                    // animFrame 1 is entered when canUseItem is false. Only confirm or cancel
                    // leave it, and the cursor ignores input meanwhile.
                    if (this.animFrame == 1) {
                        if (GameCanvas.keyCancel || GameCanvas.keyFire) {
                            GameCanvas.clearKeys();
                            this.animFrame = 0;
                        }
                        break;
                    }
                    if (GameCanvas.keyUp) {
                        GameCanvas.clearKeys();
                        --this.activeHero;
                        this.activeHero = this.prevSelectable(this.canTarget, this.activeHero, this.enemyCount);
                    }
                    if (GameCanvas.keyDown) {
                        GameCanvas.clearKeys();
                        ++this.activeHero;
                        this.activeHero = this.nextSelectable(this.canTarget, this.activeHero, this.enemyCount);
                    }
                    if (GameCanvas.keyFire) {
                        GameCanvas.clearKeys();
                        if (this.canUseItem) {
                            this.actionQueue[this.selectedIndex][0] = 4;
                            this.actionQueue[this.selectedIndex][1] = this.activeHero;
                            this.alive[this.selectedIndex] = false;
                            this.resetSelection();
                        } else {
                            this.animFrame = 1;
                        }
                    }
                    if (!GameCanvas.keyCancel) break;
                    GameCanvas.clearKeys();
                    this.actionQueue[this.selectedIndex][0] = -1;
                    this.actionQueue[this.selectedIndex][1] = -1;
                    this.alive[this.selectedIndex] = true;
                    this.setPhase(1);
                    break;
                }
                case 7: {
                    switch (this.animFrame) {
                        case 0: {
                            // Raises three flags. Step 1 then waits until boosted, active and
                            // escapeAllowed are all false again before defeating every remaining
                            // enemy.
                            this.escapeAllowed = true;
                            this.active = true;
                            this.boosted = true;
                            this.animFrame = 1;
                            break;
                        }
                        case 1: {
                            if (this.boosted || this.active || this.escapeAllowed) break;
                            // Enemies already at 0 HP are left alone; the others are set to 0,
                            // hidden and given a defeat effect.
                            for (int i = 0; i < this.allyStatuses.length; ++i) {
                                if (this.allyStatuses[i].hp <= 0) continue;
                                this.allyStatuses[i].hp = 0;
                                this.onDefeated(i);
                                this.enemies[i].visible = false;
                                this.addPicture(i, 2, 1, 0, this.enemies[i].x, this.enemies[i].y, false);
                            }
                            this.animFrame = 2;
                            break;
                        }
                        case 2: {
                            // Waits until isAnimDone(1, 0) holds before handing over to
                            // updateTurn().
                            if (!this.isAnimDone(1, 0)) break;
                            this.animFrame = 3;
                            break;
                        }
                        case 3: {
                            this.animFrame = 0;
                            this.updateTurn();
                        }
                    }
                    break;
                }
                case 8: {
                    System.out.println("12333");
                    System.out.println("QQQQQQQQQ   " + this.actionQueue[this.activeIndex][0]);
                    switch (this.actionQueue[this.activeIndex][0]) {
                        case 0: {
                            System.out.println("VVVVV");
                            this.applyEffect(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                            System.out.println("EEEEEEE");
                            break;
                        }
                        case 1: {
                            if (this.actionCount3 == 0) {
                                System.out.println("battle  ta ");
                                int actor = this.activeIndex;
                                int skill = this.actionQueue[this.activeIndex][1];
                                // pay the skill's cost in MP or SP
                                int costType = this.battlefield.frames[this.heroIndices[actor]][skill].costType;
                                if (costType == 0) {
                                    int cost = this.battlefield.frames[this.heroIndices[actor]][skill].cost;
                                    this.battlefield.setMp(this.heroIndices[actor], this.battlefield.getMp(this.heroIndices[actor]) - cost);
                                } else if (costType == 1) {
                                    int cost = this.battlefield.frames[this.heroIndices[actor]][skill].cost;
                                    this.battlefield.setSp(this.heroIndices[actor], this.battlefield.getSp(this.heroIndices[actor]) - cost);
                                }
                                // Setting battleEnded makes update() return right after ticking
                                // the renderer from the next tick on. Nothing below runs again,
                                // including the later steps of this skill, until the flag is
                                // cleared.
                                this.battleEnded = true;
                                this.labelTimer = 0;
                                this.actionLabel = this.battlefield.frames[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].name;
                                if (this.battlefield.frames[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].targetType == 0) {
                                    // chosen enemy first, then the other living enemies up to the target count
                                    int liveCount = 0;
                                    for (int i = 0; i < this.allyStatuses.length; ++i) {
                                        if (this.allyStatuses[i].hp > 0) {
                                            ++liveCount;
                                        }
                                    }
                                    int[] living = new int[liveCount];
                                    int filled = 0;
                                    for (int i = 0; i < this.allyStatuses.length; ++i) {
                                        if (this.allyStatuses[i].hp > 0) {
                                            living[filled++] = i;
                                        }
                                    }
                                    // The list keeps the chosen enemy first while it lives, then
                                    // adds the other living enemies in index order. Example: with
                                    // living {0, 2, 3}, chosen 2 and count 2 give [2, 0]; chosen
                                    // 1, which is down, gives [0, 2]. The count is capped to the
                                    // living total, so count 5 with 3 alive gives 3 targets, and
                                    // no living enemy gives an empty list.
                                    this.selectedUnits = new int[this.actionQueue[this.activeIndex][3] > filled ? filled : this.actionQueue[this.activeIndex][3]];
                                    int next = 0;
                                    if (this.allyStatuses[this.actionQueue[this.activeIndex][2]].hp > 0) {
                                        int[] units = this.selectedUnits;
                                        ++next;
                                        units[0] = this.actionQueue[this.activeIndex][2];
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
                                    // Ally skills with a count above 1 take the first count heroes
                                    // in slot order, whichever hero was picked: count 3 gives [0,
                                    // 1, 2]. A count of 1 uses the picked hero.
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
                                // Setup runs once per action. actionCount3 1 marks it done, and
                                // effectPhase 0 starts the effect steps on the following ticks.
                                this.actionCount3 = 1;
                                this.effectPhase = 0;
                                break;
                            }
                            if (this.battlefield.frames[this.heroIndices[this.activeIndex]][this.actionQueue[this.activeIndex][1]].targetType == 0) {
                                this.isPositionFree(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                                break;
                            }
                            this.runEffectPhase(this.activeIndex, this.actionQueue[this.activeIndex][1]);
                            break;
                        }
                        case 3: {
                            // lineCount steps the item use: 0 builds the Action, 1 applies it, 2
                            // waits for the effect and shows numbers, 3 ends the turn. It must be
                            // 0 when the item action starts.
                            if (this.lineCount == 0) {
                                this.activeAction = null;
                                this.activeAction = new Action(this.actionQueue[this.activeIndex][1], 1);
                                this.lineCount = 1;
                                break;
                            }
                            if (this.lineCount == 1) {
                                // Category 4 clears one status by effectType: 0 freezeTurns, 1
                                // poison damage and turns, 2 sealTurns, 3 resetRecovery. It then
                                // always calls clearStatus on the target. A scope other than 0
                                // does this for every hero.
                                if (this.activeAction.category == 4) {
                                    if (this.activeAction.scope == 0) {
                                        switch (this.activeAction.effectType) {
                                            case 0: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].freezeTurns = 0;
                                                break;
                                            }
                                            case 1: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].poisonDamage = 0;
                                                this.allies[this.actionQueue[this.activeIndex][2]].poisonTurns = 0;
                                                break;
                                            }
                                            case 2: {
                                                this.allies[this.actionQueue[this.activeIndex][2]].sealTurns = 0;
                                                break;
                                            }
                                            case 3: {
                                                this.resetRecovery(this.actionQueue[this.activeIndex][2]);
                                            }
                                        }
                                        this.clearStatus(this.actionQueue[this.activeIndex][2]);
                                    } else {
                                        for (int i = 0; i < this.actionCount; ++i) {
                                            switch (this.activeAction.effectType) {
                                                case 0: {
                                                    this.allies[i].freezeTurns = 0;
                                                    break;
                                                }
                                                case 1: {
                                                    this.allies[i].poisonDamage = 0;
                                                    this.allies[i].poisonTurns = 0;
                                                    break;
                                                }
                                                case 2: {
                                                    this.allies[i].sealTurns = 0;
                                                    break;
                                                }
                                                case 3: {
                                                    this.resetRecovery(i);
                                                }
                                            }
                                            this.clearStatus(i);
                                        }
                                    }
                                } else if (this.activeAction.category == 0 || this.activeAction.category == 1 || this.activeAction.category == 2 || this.activeAction.category == 3) {
                                    if (this.activeAction.scope == 0) {
                                        this.applyAction(this.activeAction, this.actionQueue[this.activeIndex][2]);
                                        // On a hero at 0 HP the picture plays only for items with
                                        // a positive effectType and effectValue, the same test
                                        // used when the item was chosen.
                                        if (this.battlefield.getHp(this.heroIndices[this.actionQueue[this.activeIndex][2]]) > 0) {
                                            this.addPicture(this.actionQueue[this.activeIndex][2], 5, 4, 0, this.allies[this.actionQueue[this.activeIndex][2]].x, this.allies[this.actionQueue[this.activeIndex][2]].y, true);
                                        } else if (this.activeAction.effectType > 0 && this.activeAction.effectValue > 0) {
                                            this.addPicture(this.actionQueue[this.activeIndex][2], 5, 4, 0, this.allies[this.actionQueue[this.activeIndex][2]].x, this.allies[this.actionQueue[this.activeIndex][2]].y, true);
                                        }
                                    } else {
                                        for (int i = 0; i < this.actionCount; ++i) {
                                            this.applyAction(this.activeAction, i);
                                            if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                                            this.addPicture(i, 5, 4, 0, this.allies[i].x, this.allies[i].y, true);
                                        }
                                    }
                                }
                                this.lineCount = 2;
                                break;
                            }
                            if (this.lineCount == 2) {
                                // Numbers wait until isAnimDone(4, 0) holds, and appear only on
                                // heroes still above 0 HP.
                                if (this.isAnimDone(4, 0)) {
                                    if (this.activeAction.scope == 0) {
                                        if (this.battlefield.getHp(this.heroIndices[this.actionQueue[this.activeIndex][2]]) > 0) {
                                            this.numberStyle = 3;
                                            this.allies[this.actionQueue[this.activeIndex][2]].showNumber(this.allies[this.actionQueue[this.activeIndex][2]].popupIndex, 0, this.numberStyle, this.allies[this.actionQueue[this.activeIndex][2]].shownValue);
                                        }
                                    } else {
                                        for (int i = 0; i < this.actionCount; ++i) {
                                            if (this.battlefield.getHp(this.heroIndices[i]) <= 0) continue;
                                            this.numberStyle = 3;
                                            this.allies[i].showNumber(this.allies[i].popupIndex, 0, this.numberStyle, this.allies[i].shownValue);
                                        }
                                    }
                                    this.lineCount = 3;
                                }
                                break;
                            }
                            if (this.lineCount != 3) break;
                            this.alive[this.activeIndex] = false;
                            this.acted[this.activeIndex] = false;
                            this.updateTurn();
                            break;
                        }
                        case 4: {
                            int actor = this.activeIndex;
                            int target = this.actionQueue[this.activeIndex][1];
                            // captureStep advances at most one step per tick. Step 0 moves the
                            // hero onto the enemy, steps 1 and 2 wait for each hero action to
                            // finish, step 3 waits for isAnimDone(1, 0), and step 4 pauses before
                            // the turn ends.
                            switch (this.captureStep) {
                                case 0: {
                                    this.allies[actor].x = this.enemies[target].x;
                                    this.allies[actor].y = this.enemies[target].y + 2;
                                    this.allies[actor].setAction(2);
                                    this.captureStep = 1;
                                    break;
                                }
                                case 1: {
                                    if (!this.allies[actor].isActionDone()) break;
                                    // The enemy is pushed 5 pixels left of its home position.
                                    this.enemies[target].x = this.homePositions[target][0] - 5;
                                    this.allies[actor].setAction(3);
                                    this.numberStyle = 0;
                                    this.depth = 0;
                                    this.captureStep = 2;
                                    break;
                                }
                                case 2: {
                                    if (!this.allies[actor].isActionDone()) break;
                                    this.addPicture(target, 3, 1, 0, this.enemies[target].x, this.enemies[target].y, false);
                                    this.depth = 0;
                                    if (this.battlefield.getHp(this.heroIndices[actor]) <= this.battlefield.getMaxHp(this.heroIndices[actor]) * 3 / 10) {
                                        this.allies[actor].setAction(6);
                                    } else {
                                        this.allies[actor].setAction(0);
                                    }
                                    // lockTarget stays set from the hero's return to its base
                                    // position until the capture is counted in step 3.
                                    this.lockTarget = true;
                                    this.allies[actor].x = this.basePositions[actor][0];
                                    this.allies[actor].y = this.basePositions[actor][1];
                                    this.captureStep = 3;
                                    break;
                                }
                                case 3: {
                                    if (!this.isAnimDone(1, 0)) break;
                                    if (!this.cancelled) {
                                        GameUtil.random(1, 5);
                                    }
                                    // Both counters grow by one per capture. The enemy is then
                                    // removed the same way as a defeat, including its targeting
                                    // flags.
                                    ++this.battlefield.captureCount;
                                    ++this.battlefield.capturedTotal;
                                    this.allyStatuses[target].hp = 0;
                                    this.onDefeated(target);
                                    this.enemies[target].visible = false;
                                    this.expiredFlags[target] = false;
                                    this.canTarget[target] = false;
                                    this.cancelled = false;
                                    this.lockTarget = false;
                                    this.depth = 0;
                                    this.captureStep = 4;
                                    break;
                                }
                                // Pauses 21 ticks: depth must pass 20 before the turn ends.
                                case 4: {
                                    ++this.depth;
                                    if (this.depth <= 20) break;
                                    this.animFrame = 0;
                                    this.captureStep = 0;
                                    this.delay = 0;
                                    this.combatFlag = false;
                                    this.emoteIndex = -1;
                                    this.acted[actor] = false;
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
                    // A results page fades in by 60 per tick up to 240 (4 ticks) and then accepts
                    // confirm. After confirm it fades out to 480 (300, 360, 420, 480).
                    // transitioning is true while fading.
                    if (this.animFrame == 0) {
                        if (!this.outroStarted) {
                            GameCanvas.transitioning = true;
                            this.comboLevel += 60;
                            if (this.comboLevel >= 240) {
                                this.comboLevel = 240;
                                this.hasHint = true;
                                GameCanvas.transitioning = false;
                            }
                        }
                        if (this.hasHint && (GameCanvas.keyFire || GameCanvas.keySelect)) {
                            GameCanvas.clearKeys();
                            this.outroStarted = true;
                            this.hasHint = false;
                            GameCanvas.transitioning = true;
                        }
                        if (this.outroStarted) {
                            this.comboLevel += 60;
                            if (this.comboLevel >= 480) {
                                this.comboLevel = 0;
                                this.inputLocked = false;
                                this.outroStarted = false;
                                this.comboLevel = 0;
                                // scrollOffset2 is the number of further pages: 0 ends the battle
                                // here, otherwise animFrame 1 shows them.
                                if (this.scrollOffset2 > 0) {
                                    this.animFrame = 1;
                                } else {
                                    this.dirty = false;
                                    this.animFrame = 0;
                                    GameCanvas.nextState = 47;
                                }
                            }
                        }
                        break;
                    }
                    if (this.animFrame != 1) break;
                    if (!this.outroStarted) {
                        GameCanvas.transitioning = true;
                        this.comboLevel += 60;
                        if (this.comboLevel >= 240) {
                            this.comboLevel = 240;
                            this.hasHint = true;
                            GameCanvas.transitioning = false;
                        }
                    }
                    if (this.hasHint && (GameCanvas.keyFire || GameCanvas.keySelect)) {
                        GameCanvas.clearKeys();
                        this.outroStarted = true;
                        this.hasHint = false;
                        GameCanvas.transitioning = true;
                    }
                    if (!this.outroStarted) break;
                    this.comboLevel += 60;
                    if (this.comboLevel < 480) break;
                    this.comboLevel = 0;
                    this.inputLocked = false;
                    this.outroStarted = false;
                    this.comboLevel = 0;
                    // pageIndex counts the pages shown in animFrame 1; with scrollOffset2 at 2,
                    // two pages are shown before state 47 is requested.
                    ++this.pageIndex;
                    if (this.pageIndex >= this.scrollOffset2) {
                        this.animFrame = 0;
                        this.pageIndex = 0;
                        GameCanvas.nextState = 47;
                    }
                    GameCanvas.transitioning = false;
                    break;
                }
                case 11: {
                    // Waits 31 ticks: the counter must pass 30 before the battle is marked
                    // finished and state 47 is requested.
                    ++this.idleCounter;
                    if (this.idleCounter <= 30) break;
                    this.idleCounter = 0;
                    this.finished = true;
                    GameCanvas.nextState = 47;
                    break;
                }
                case 12: {
                    this.updateDefeat();
                    break;
                }
                case 13: {
                    System.out.println("TTTTTTT");
                    this.updateRetreat();
                    System.out.println("RRRRRRRR");
                    break;
                }
                case 14: {
                    if (!GameCanvas.keyFire) break;
                    GameCanvas.clearKeys();
                    ++this.dialogLine;
                    // A page ends when dialogLine reaches its last index, so 5 lines take 4
                    // presses. After the page for animFrame 4, command selection starts with the
                    // first hero that still needs a command.
                    if (this.dialogLine < this.dialogLines.length - 1) break;
                    ++this.animFrame;
                    if (this.animFrame > 4) {
                        this.selectedIndex = 0;
                        this.selectedIndex = this.nextSelectable(this.alive, 0, this.actionCount);
                        this.phase = 0;
                        this.animFrame = 0;
                        break;
                    }
                    this.dialogLine = 0;
                    // Each new help page is split at width 200.
                    this.dialogLines = GameUtil.splitLines(this.helpTexts[this.animFrame], 200);
                }
            }
            return;
        }
        catch (RuntimeException runtimeException) {
            // Any RuntimeException in this tick is logged and swallowed. The tick stops wherever
            // it failed, and the next tick resumes from fields that may be half updated.
            System.out.println("Battle\u903b\u8f91\u51fa\u9519" + runtimeException);
            return;
        }
    }
}
