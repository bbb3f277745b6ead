public final class BattleCanvas {

    private int phase = -1;
    private int unitCount = 0;
    private int enemyCount = 0;
    private int actionCount = 0;
    private int menuIndex = 0;
    /**
     * The six fixed points used by five-target skills, fired in array order.
     */
    private static final int[][] effectCoords = {{29, 100},{29, 146},{76, 62},{76, 173},{125, 100},{125, 149}};
    private int activeUnitIndex = 0;
    private int tick = 0;
    private int frameTick = 0;
    private int actionCount2 = 0;
    private int scrollOffset = 0;
    private int lineCount = 0;
    private int actionCount3 = 0;
    private int attackIndex = 0;
    private int animFrame =0;
    private int delay = 0;
    private byte stage = 0;
    private int[][] cellTable = null;
    private int[][] offsetTable = null;
    private int[] selectedUnits = null;
    private boolean battleEnded = false;
    private boolean damageFlash = false;
    private int charge = 0;
    private boolean paused = false;
    private boolean comboFlag = false;
    private boolean boosted = false;
    private boolean active2;
    private boolean active = false;
    private int selection = 0;
    private Battlefield battlefield = null;
    private UnitStatus[] allyStatuses = null;
    private UnitSprite[] allies = null;
    private UnitSprite[] enemies = null;
    private Effect[] pendingFrames = null;
    private String[] dialogLines = null;
    private int scrollX = 0;
    private int[][] basePositions = null;
    private int[][] homePositions = null;
    private int activeCount;
    private int hitCounter = 0;
    private int actionTimer = 0;
    private int depth;
    private boolean[] acted = null;
    private boolean[] alive = null;
    private int[][] monsterSpawnTable = null;
    private boolean[] expiredFlags = null;
    private boolean[] canTarget = null;
    private int lockedTarget = 0;
    private int[] heroIndices = null;
    private static final int phase_end = 8;
    private static final int phase_script_start = 14;


    public Effect[] frames = null;
    private int attackStep = 0;


    private boolean autoMode = false;
    private boolean commandReady = false;
    private boolean confirmed = false;

    /**
     * Counters are reset before the new value is stored, so updateTurn for phase_end runs while
     * phase still holds the previous value. Phases other than 1, phase_end and phase_script_start
     * are only stored.
     */
    private void setPhase(int phase) {
        switch (phase) {
            case 1:
                this.attackStep = 0;
                lineCount = 0;
                scrollOffset = 0;
                actionCount3 = 0;
                animFrame = 0;
                break;
            case phase_end:
                attackStep = 0;
                actionCount3 =0;
                lineCount = 0;
                updateTurn();
                break;
            case phase_script_start:
                scrollX = 0;
                // Starting a script resets scrollX and rewraps the first help text at width 200.
                dialogLines = RandomUtil.wrapText(helpTexts[0], 200);
                break;

        }

        this.phase = phase;
    }


    // Steps through a hero's attack skill against the selected enemies.
    private void runSkillPhase(int heroSlot, int effect) {
        System.out.println("技能执行  "  + actionCount3 + "   " + actionTimer);
        phaseLoop:
        switch (actionCount3) {
            default:
                break;
            case 1:
                switch (actionTimer) {
                    case 0:
                        // While battleEnded is set nothing changes and this sub-step is retried on
                        // the next call.
                        if (!battleEnded) {
                            allies[heroSlot].setAction(8);
                            int parity = heroIndices[heroSlot] % 2;

                            addPicture(heroSlot,5, 1, 0, allies[heroSlot].x, allies[heroSlot].y,true);
                            actionCount3 = 1;
                            actionTimer = 1;
                            // Both flags are cleared here so that values left from an earlier
                            // action cannot let sub-step 1 pass before the cast animation and
                            // isPositionFree both report done.
                            commandReady = false;
                            confirmed = false;
                            break phaseLoop;
                        }
                        break;
                    case 1:
                        int term = 0;
                        int effNum = 0;
                        if (allies[heroSlot].isActionDone()) {
                            if (battlefield.getHp(heroIndices[heroSlot]) <= 0) {
                                allies[heroSlot].setAction(6);
                            } else if (battlefield.getHp(heroIndices[heroSlot]) <= 3 * battlefield.getMaxHp(heroIndices[heroSlot]) / 10) {
                                allies[heroSlot].setAction(6);
                            } else {
                                allies[heroSlot].setAction(0);
                            }
                            commandReady = true;
                        }
                        if (isPositionFree(1, 0)) {
                            confirmed = true;
                        }
                        // The pose update and isPositionFree may become true on different calls.
                        // Both flags stay set until both hold.
                        if (commandReady && confirmed) {
                            actionCount3 = 1;
                            actionTimer = 2;
                            lockedTarget = 0;
                            break phaseLoop;
                        }
                        break phaseLoop;
                    case 2:

                        System.out.println("进来的  " + battlefield.skills[heroIndices[heroSlot]][effect].targetCount);
                        if (battlefield.skills[heroIndices[heroSlot]][effect].targetCount > 1) {
                            System.out.println("TTTTTTT   ");
                            if (heroIndices[heroSlot] != 0) {
                                comboFlag = true;
                            }
                        }
                        // 播放施法动画
                        if (battlefield.skills[heroIndices[heroSlot]][effect].targetCount == 5) {
                            System.out.println("WO CAOCAOCAO");
                            // lockedTarget selects the animation for the current hit, so animIds
                            // and animIndices need at least hitTimes entries.
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[0][0], effectCoords[0][1],false);
                            depth = 0;
                            actionTimer = 3;
                            System.out.println("HHHHHHHHHH");
                            break phaseLoop;
                        } else {
                            System.out.println("日日日");

                            for (int i = 0; i < selectedUnits.length; i++) {
                                addPicture(selectedUnits[i], 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], enemies[selectedUnits[i]].x, enemies[selectedUnits[i]].y, false);
                            }
                            System.out.println("GGGGGGG");
                            depth = 0;
                            actionTimer = 0;
                            actionCount3 = 2;
                            break phaseLoop;
                        }
                    case 3:
                        // Bursts 1 to 5 fire at depth 2, 4, 6, 8 and 10. The last one also moves
                        // on to stage 2.
                        depth++;
                        if (depth == 2) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[1][0], effectCoords[1][1],false);
                            break phaseLoop;
                        }
                        if (depth == 4) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[2][0], effectCoords[2][1],false);
                            break phaseLoop;
                        }
                        if (depth == 6) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[3][0], effectCoords[3][1],false);
                            break phaseLoop;
                        }
                        if (depth == 8) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[4][0], effectCoords[4][1],false);
                            break phaseLoop;
                        }
                        if (depth >= 10) {
                            addPicture(0, 3, battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget], effectCoords[5][0], effectCoords[5][1],false);
                            actionTimer = 0;
                            actionCount3 = 2;
                            depth = 0;
                        }
                }
                break;
            case 2:
                if (isPositionFree(battlefield.skills[heroIndices[heroSlot]][effect].animIds[lockedTarget], battlefield.skills[heroIndices[heroSlot]][effect].animIndices[lockedTarget])) {
                    for (int i = 0; i < selectedUnits.length; i++) {
                        // Enemies whose spawn entry starts with 24 use actions 18 and 16 in place
                        // of 2 and 0, here and in stages 3 and 4.
                        if (monsterSpawnTable[selectedUnits[i]][0] == 24) {
                            enemies[selectedUnits[i]].setAction(18);
                        } else {
                            enemies[selectedUnits[i]].setAction(2);
                        }
                        addPicture(selectedUnits[i], 5, 2, 0, enemies[selectedUnits[i]].x, enemies[selectedUnits[i]].y,false);
                    }

                    if (battlefield.skills[heroIndices[heroSlot]][effect].targetCount > 1) {
                        if (heroIndices[heroSlot] != 0) {
                            comboFlag = true;
                        }
                        boosted = true;
                        active = true;
                        damageFlash = true;
                        charge = 0;

                    }

                    // 攻击过程计算
                    this.actionCount2 = computeOutcome(0, battlefield.getCritRate(heroIndices[heroSlot]) + allies[heroSlot].critBonus);
                    // activeCount is the smallest of targetCount, enemyCount and
                    // selectedUnits.length. For example, 5, 3 and 2 give 2. The hit loops index
                    // selectedUnits up to activeCount, so it must not exceed the array length.
                    this.activeCount = battlefield.skills[heroIndices[heroSlot]][effect].targetCount;
                    if (this.activeCount > this.enemyCount) {
                        this.activeCount = this.enemyCount;
                    }

                    if (this.activeCount > this.selectedUnits.length) {
                        this.activeCount = this.selectedUnits.length;
                    }
                    actionCount3 = 3;
                    lockedTarget++;
                    return;
                }
                break;
            case 3:
                for (int j = 0; j < this.activeCount; j++) {
                    this.active2= true;
                    this.hitCounter++;
                    battlefield.hitCount++;
                    // The hit enemy is nudged 5 left of its home position. It is put back in stage
                    // 4, only after every hit enemy has finished reacting.
                    enemies[selectedUnits[j]].x = homePositions[selectedUnits[j]][0] - 5;
                    int atk = battlefield.getAttack(heroIndices[heroSlot]);
                    int effNum = 0;
                    int defTarget = 0;
                    int DEF;
                    int roleNum;
                    if (battlefield.skills[heroIndices[heroSlot]][effect].statusType == 4) {
                        // statusType 4 lowers the target's defense by statusValue percent when the
                        // roll is below 25. For example, defense 80 with statusValue 50 becomes
                        // 40. defTarget 4 tells showDamage to mark it.
                        if ((roleNum = RandomUtil.nextInt(0, 100)) < 25) {
                            DEF = allyStatuses[selectedUnits[j]].defense * (100 - battlefield.skills[heroIndices[heroSlot]][effect].statusValue) / 100;
                            defTarget = 4;
                        } else {
                            DEF = allyStatuses[selectedUnits[j]].defense;
                        }
                    } else {
                        DEF = allyStatuses[selectedUnits[j]].defense;
                    }
                    // Attack is scaled by attackBonus and skill power as percentages before
                    // computeDamage sees defense. Multiplying before the two divisions keeps
                    // precision. For example, atk 120, attackBonus 20 and power 150 give
                    // 120*120*150/100/100 = 216.
                    enemies[selectedUnits[j]].damage = computeDamage(atk * (100 + allies[heroSlot].attackBonus) * battlefield.skills[heroIndices[heroSlot]][effect].power / 100 / 100, DEF);
                    // Adds a ±10% spread with integer bounds. For example, 216 rolls between 194
                    // and 237.
                    int fen = RandomUtil.nextInt(enemies[selectedUnits[j]].damage * 90 / 100, enemies[selectedUnits[j]].damage * 110 / 100);
                    enemies[selectedUnits[j]].damage = fen;
                    if (battlefield.skills[heroIndices[heroSlot]][effect].statusType == 1) {
                        // Resistances are out of 1000 and a true chance means resisted. Index 0
                        // guards stun, 1 burn and 2 silence. When more than one applies, the last
                        // one sets defTarget.
                        if (!RandomUtil.chance(allyStatuses[selectedUnits[j]].resistances[0], 1000)) {
                            resetTarget(selectedUnits[j]);
                            enemies[selectedUnits[j]].stunTurns = battlefield.skills[heroIndices[heroSlot]][effect].statusValue;
                            defTarget = 1;
                            addPicture(selectedUnits[j], 4, 24, 1, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    } else if (battlefield.skills[heroIndices[heroSlot]][effect].statusType == 2) {
                        if (!RandomUtil.chance(allyStatuses[selectedUnits[j]].resistances[1], 1000)) {
                            resetTarget(selectedUnits[j]);
                            enemies[selectedUnits[j]].burnTurns = battlefield.skills[heroIndices[heroSlot]][effect].statusValue;
                            // Burn damage is 30% of the rolled damage before the miss and crit
                            // adjustments below, so a missed hit still burns for its full rolled
                            // value. For example, a rolled 200 gives 60 per burn tick.
                            enemies[selectedUnits[j]].burnDamage = 30 * enemies[selectedUnits[j]].damage / 100;
                            defTarget = 2;
                            addPicture(selectedUnits[j], 4, 24, 2, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    } else if (battlefield.skills[heroIndices[heroSlot]][effect].statusType == 3) {
                        if (!RandomUtil.chance(allyStatuses[selectedUnits[j]].resistances[2], 1000)) {
                            resetTarget(selectedUnits[j]);
                            enemies[selectedUnits[j]].silenceTurns = battlefield.skills[heroIndices[heroSlot]][effect].statusValue;
                            defTarget = 3;
                            addPicture(selectedUnits[j], 4, 24, 0, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y, false);
                        }
                    }
                    // Status effects are rolled before this outcome check, so an outcome of 1
                    // zeroes the damage but can still leave a stun, burn or silence in place. An
                    // outcome of 2 doubles the damage after the burn share was taken.
                    if (this.actionCount2 == 1) {
                        enemies[selectedUnits[j]].damage = 0;
                    } else if (this.actionCount2 == 2) {
                        active = true;
                        boosted = true;
                        damageFlash = true;
                        charge = 0;
                        enemies[selectedUnits[j]].damage += enemies[selectedUnits[j]].damage;
                    }
                    enemies[selectedUnits[j]].showDamage(enemies[selectedUnits[j]].animations, defTarget, this.actionCount2, enemies[selectedUnits[j]].damage);
                    allyStatuses[selectedUnits[j]].hp = computeDamage(allyStatuses[selectedUnits[j]].hp, enemies[selectedUnits[j]].damage);
                }
                // Enemies whose reaction already finished go back to their idle action now. The
                // rest are checked again in stage 4.
                for (int tt = 0; tt < this.activeCount; tt++) {
                    if (enemies[selectedUnits[tt]].state != 0 && enemies[selectedUnits[tt]].living) {
                        if (enemies[selectedUnits[tt]].isActionDone()) {
                            if (monsterSpawnTable[selectedUnits[tt]][0] == 24) {
                                enemies[selectedUnits[tt]].setAction(16);
                            } else {
                                enemies[selectedUnits[tt]].setAction(0);
                            }
                        }
                    }
                }
                actionCount3 = 4;
                return;
            case 4:
                // lockedTarget rises by one per hit, at the end of stage 2. While hits remain,
                // this waits two calls and then returns to sub-step 2 of stage 1 to play the next
                // hit. For example, hitTimes 3 runs stages 1-2 to 4 three times.
                if (lockedTarget < battlefield.skills[heroIndices[heroSlot]][effect].hitTimes) {
                    depth++;
                    if (depth > 1) {
                        depth = 0;
                        actionCount3 = 1;
                        actionTimer = 2;
                    }
                    return;
                }
                // isb becomes 1 if any living hit enemy is still animating. Restoring positions
                // and handling deaths then waits for a later call.
                int isb=0;
                for (int i = 0; i < this.activeCount; i++) {
                    if (enemies[selectedUnits[i]].state != 0 && enemies[selectedUnits[i]].living) {
                        if (enemies[selectedUnits[i]].isActionDone()) {
                            if (monsterSpawnTable[selectedUnits[i]][0] == 24) {
                                enemies[selectedUnits[i]].setAction(16);
                            } else {
                                enemies[selectedUnits[i]].setAction(0);
                            }
                        } else {
                            isb =1;
                        }
                    }
                }
                if (isb == 0) {
                    for (int i = 0; i < this.activeCount; i++) {
                        enemies[selectedUnits[i]].x = homePositions[selectedUnits[i]][0];
                    }
                    // Deaths are applied only after all reactions end. A dead enemy is marked not
                    // living and is cleared from expiredFlags and canTarget.
                    for (int j = 0; j < this.activeCount; j++) {
                        if (allyStatuses[selectedUnits[j]].hp <= 0) {
                            resetTarget(selectedUnits[j]);
                            addPicture(selectedUnits[j], 2, 1, 0, enemies[selectedUnits[j]].x, enemies[selectedUnits[j]].y,false);
                            enemies[selectedUnits[j]].living = false;
                            expiredFlags[selectedUnits[j]] = false;
                            canTarget[selectedUnits[j]] = false;
                        }
                    }
                    depth = 0;
                    actionCount3 = 5;
                }
                return;
            case 5:
                // The pause lasts three calls before the hero's acted flag clears and the turn
                // advances.
                depth++;
                if (depth > 2) {
                    this.acted[heroSlot] = false;
                    depth = 0;
                    lineCount = 0;
                    actionCount3 = 0;
                    actionTimer = 0;
                    lockedTarget = 0;
                    updateTurn();
                }
        }
    }

    // Steps through the active enemy's attack against randomly picked heroes.
    private void runTargetPhase(int effect) {

        switch (actionCount3) {
            default:
                break;
            case 0:
                // The Skill is rebuilt from skillIds[effect] in every stage, and only activeCount
                // and selectedUnits carry between calls.
                Skill  skill = new Skill(allyStatuses[activeUnitIndex].skillIds[effect], 0);
                activeCount = skill.targetCount;
                if(activeCount>this.unitCount){
                    activeCount = this.unitCount;
                }
                // 寻找目标
                if (skill.effectKind == 0) {
                    selectedUnits =null;
                    selectedUnits = new int[activeCount];
                    for (int i = 0; i < selectedUnits.length; i++) {
                        while (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                            selectedUnits[i] = RandomUtil.nextInt(0, unitCount - 1);
                        }

                        for (int j = 0; j < i; j++) {
                            if (selectedUnits[i] == selectedUnits[j]) {
                                while (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                                    selectedUnits[i] = RandomUtil.nextInt(0, unitCount - 1);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < selectedUnits.length; i++) {
                        addPicture(selectedUnits[i], 3, skill.animIds[0], skill.animIndices[0], allies[selectedUnits[i]].x, allies[selectedUnits[i]].y, false);
                    }
                    if (activeCount > 1) {
                        comboFlag = true;
                    }
                }
                actionCount3 = 1;
                return;
            case 1:
                skill = new Skill(allyStatuses[activeUnitIndex].skillIds[effect], 0);
                if (isPositionFree(skill.animIds[0], skill.animIndices[0])) {
                    actionCount3 = 2;
                    if (activeCount > 1) {
                        active = true;
                        damageFlash = true;
                        charge = 0;
                    }
                    // 物理伤害
                    actionCount2 = computeOutcome(0,  allyStatuses[activeUnitIndex].critRate);
                }
                return;
            case 2:
                skill = new Skill(allyStatuses[activeUnitIndex].skillIds[effect], 0);
                for (int i = 0; i < activeCount; i++) {
                    allies[selectedUnits[i]].setAction(5);
                    addPicture(selectedUnits[i], 5, 2, 0, allies[selectedUnits[i]].x, allies[selectedUnits[i]].y,true);
                    // The hit hero is nudged 5 right of its base position and restored in stage 3.
                    allies[selectedUnits[i]].x = basePositions[selectedUnits[i]][0] + 5;
                    int atk =allyStatuses[activeUnitIndex].attack;
                    int effNum = 0;
                    int defTarget = 0;
                    int DEF;
                    int roleNum;
                    if(skill.statusType==4){
                        if ((roleNum = RandomUtil.nextInt(0, 100)) < 25) {
                            DEF = battlefield.getDefense(heroIndices[selectedUnits[i]]) * (100-skill.statusValue)/100;
                            defTarget = 4;
                        } else {
                            DEF = battlefield.getDefense(heroIndices[selectedUnits[i]]);
                        }
                    }else {
                        DEF = battlefield.getDefense(heroIndices[selectedUnits[i]]);
                    }

                    // Uses the same percentage formula as the hero attack, with the acting enemy's
                    // attackBonus.
                    allies[selectedUnits[i]].damage = computeDamage(atk * (100 + enemies[activeUnitIndex].attackBonus) *skill.power/100/100 , DEF);
                    if  (actionCount2 == 1) {
                        allies[selectedUnits[i]].damage = 0;
                    }else if(actionCount2 == 2) {
                        active = true;
                        boosted = true;
                        damageFlash = true;
                        charge = 0;
                        allies[selectedUnits[i]].damage += allies[selectedUnits[i]].damage;
                    }
                    if(autoMode){

                    }else {
                        allies[selectedUnits[i]].damage =1;
                    }
                    allies[selectedUnits[i]].showDamage(allies[selectedUnits[i]].animations,defTarget,actionCount2,allies[selectedUnits[i]].damage);
                    battlefield.setHp(heroIndices[selectedUnits[i]],computeDamage(battlefield.getHp(heroIndices[selectedUnits[i]]),allies[selectedUnits[i]].damage));
                }
                // Heroes whose hurt action 5 has finished return to idle.
                for (int tt = 0; tt < unitCount; tt++) {
                    if (allies[tt].state == 5 && allies[tt].isActionDone()) {
                        allies[tt].setAction(0);
                    }
                }
                actionCount3 = 3;
                return;
            case 3:
                for (int tt = 0; tt < unitCount; tt++) {
                    if (allies[tt].state == 5 && allies[tt].isActionDone()) {
                        allies[tt].setAction(0);
                    }
                }
                depth++;
                // After a three-call pause, heroes at 0 HP or below are marked not alive and take
                // pose 6. So do heroes at 30% of max HP or below.
                if (depth > 2) {
                    for (int i = 0; i < activeCount; i++) {
                        allies[selectedUnits[i]].x = basePositions[selectedUnits[i]][0];
                    }
                    for (int i = 0; i < activeCount; i++) {
                        if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 0) {
                            allies[selectedUnits[i]].setAction(6);
                            alive[selectedUnits[i]] = false;
                        } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * 3 / 10) {
                            allies[selectedUnits[i]].setAction(6);
                        }
                    }

                    depth = 0;
                    expiredFlags[activeUnitIndex] = false;
                    actionCount3 = 4;
                    return;
                }
                break;
            case 4:
                boolean isb =false;
                for (int i = 0; i < this.unitCount; i++) {
                    if (allies[i].state == 5) {
                        if (allies[i].isActionDone()) {
                            allies[i].setAction(0);
                        } else {
                            isb =true;
                        }
                    }
                }
                // The turn state resets only once no hero is still in action 5.
                if(!isb) {
                    attackIndex =0;
                    lineCount = 0;
                    actionCount3 = 0;
                }
        }
    }

    // Steps through a hero's support skill applied to the selected heroes.
    private void runEffectPhase(int hero, int effectNum) {
        switch (actionCount3) {
            default:
                break;
            case 1:
                if (!this.battleEnded) {
                    int heroGroup = heroIndices[hero] / 2;
                    addPicture(hero,5, 1, 0, this.allies[hero].x, this.allies[hero].y, true);
                    this.allies[hero].setAction(8);
                    actionCount3 = 2;
                    return;
                }
                return;
            case 2:
                int heroGroup = 0;
                int sf = 0;
                if (isPositionFree(1, 0)) {
                    if (this.battlefield.getHp(heroIndices[hero]) <= 0) {
                        this.allies[hero].setAction(6);
                        // A caster at 0 HP or below also loses its acted flag here.
                        this.acted[hero] = false;
                    } else if (this.battlefield.getHp(heroIndices[hero]) <= this.battlefield.getMaxHp(heroIndices[hero]) * 3 / 10) {
                        this.allies[hero].setAction(6);
                    } else {
                        this.allies[hero].setAction(0);
                    }
                    for (int i = 0; i < this.selectedUnits.length; i++) {
                        addPicture(selectedUnits[i], 5, battlefield.skills[heroIndices[hero]][effectNum].animIds[0], battlefield.skills[heroIndices[hero]][effectNum].animIndices[0], this.allies[selectedUnits[i]].x, this.allies[selectedUnits[i]].y, true);
                    }
                    actionCount3 = 3;
                    return;
                }
                return;
            case 3:
                if (isPositionFree(battlefield.skills[heroIndices[hero]][effectNum].animIds[0], battlefield.skills[heroIndices[hero]][effectNum].animIndices[0])) {
                    this.activeCount = battlefield.skills[heroIndices[hero]][effectNum].targetCount;
                    if (this.activeCount > this.unitCount) {
                        this.activeCount = this.unitCount;
                    }
                    actionCount3 = 4;
                    return;
                }
                return;
            case 4:
                int effectType;
                // effectKind 1 heals only heroes above 0 HP, while kind 4 runs the same heal with
                // no HP check. Both heal power percent of max HP.
                if ((effectType = battlefield.skills[heroIndices[hero]][effectNum].effectKind) == 1) {
                    for (int i = 0; i < this.activeCount; i++) {
                        if (this.battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                            // Outcome 3 is passed to showDamage for heals.
                            actionCount2 = 3;
                            int fr = addCapped(this.battlefield.getHp(heroIndices[selectedUnits[i]]), this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * this.battlefield.skills[heroIndices[hero]][effectNum].power / 100, this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]));
                            // The shown amount is the new HP minus the old, so it reflects what
                            // was actually gained. For example, max 200 and power 30 add 60: HP 40
                            // shows 60, but HP 180 rising to 200 shows 20.
                            allies[selectedUnits[i]].damage = fr - battlefield.getHp(heroIndices[selectedUnits[i]]);
                            allies[selectedUnits[i]].showDamage(allies[selectedUnits[i]].animations,0,actionCount2,allies[selectedUnits[i]].damage);
                            battlefield.setHp(heroIndices[selectedUnits[i]], fr);
                            if (battlefield.getHp(heroIndices[selectedUnits[i]]) > 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10) {
                                allies[selectedUnits[i]].setAction(0);
                            } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10 && battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                                allies[selectedUnits[i]].setAction(6);
                            }
                        }
                    }
                } else {
                    if (effectType == 2) {//增加攻击
                        for (int i = 0; i < this.activeCount; i++) {
                            resetAlly(i);
                            allies[i].attackBonus = battlefield.skills[heroIndices[hero]][effectNum].power;
                        }
                    } else if (effectType == 3) {
                        for (int i = 0; i < this.activeCount; i++) {
                            resetAlly(i);
                            allies[i].critBonus = battlefield.skills[heroIndices[hero]][effectNum].power;
                            allies[i].critBonusTurns = battlefield.skills[heroIndices[hero]][effectNum].statusValue;
                        }
                    } else if (effectType == 4) {
                        for (int i = 0; i < this.activeCount; i++) {
                            actionCount2 = 3;
                            int fr = addCapped(this.battlefield.getHp(heroIndices[selectedUnits[i]]), this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]) * this.battlefield.skills[heroIndices[hero]][effectNum].power / 100, this.battlefield.getMaxHp(heroIndices[selectedUnits[i]]));
                            allies[selectedUnits[i]].damage = fr - battlefield.getHp(heroIndices[selectedUnits[i]]);
                            allies[selectedUnits[i]].showDamage(allies[selectedUnits[i]].animations,0,actionCount2,allies[selectedUnits[i]].damage);
                            battlefield.setHp(heroIndices[selectedUnits[i]], fr);
                            if (battlefield.getHp(heroIndices[selectedUnits[i]]) > 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10) {
                                allies[selectedUnits[i]].setAction(0);
                            } else if (battlefield.getHp(heroIndices[selectedUnits[i]]) <= 3 * battlefield.getMaxHp(heroIndices[selectedUnits[i]]) / 10 && battlefield.getHp(heroIndices[selectedUnits[i]]) > 0) {
                                allies[selectedUnits[i]].setAction(6);
                            }
                        }
                    } else if (effectType == 5) {
                        for (int i = 0; i < this.activeCount; i++) {
                            resetAlly(i);
                        }
                    } else if (effectType == 7) {
                        for (int i = 0; i < this.activeCount; i++) {
                            resetAlly(i);
                            allies[i].healBonus = battlefield.skills[heroIndices[hero]][effectNum].power;
                            allies[i].healBonusTurns = battlefield.skills[heroIndices[hero]][effectNum].statusValue;
                        }
                    }

                }
                actionCount3 = 5;
                return;
            case 5:
                depth++;
                if (depth > 2) {
                    depth = 0;
                    actionCount3 = 6;
                }
                return;
            case 6:
                animFrame = 0;
                attackStep = 0;
                delay = 0;
                acted[hero] = false;
                updateTurn();
                lineCount = 0;
                actionCount3 = 0;
        }
    }


}
