// 战斗画面：战斗结算、行动流程、命中判定与回合整理
public final class BattleCanvas
{
	private int                 phase                     = -1;              // 战斗状态
	private int                 roleCount                 = 0;               // 我方单位个数
	private int                 enemyCount                = 0;               // 敌方单位个数
	private int                 currentActor              = 0;
	private int                 roundActor                = 0;
	private int                 frameCounter              = 0;               // 动画播放帧数计数器
	private int                 hpCounter                 = 0;
	private int                 drawOffset                = 0;
	private int                 scrollOffset              = 0;
	private int                 hitResult                 = 0;               // 攻击结果：0普通，1未命中，2暴击
	private int                 stepCounter               = 0;
	private int                 walkDelay                 = 0;
	private int                 menuIndex                 = 0;
	private int                 fleeRate                  = 0;
	private int                 actionStep                = 0;               // 行动流程步骤
	private int                 attackStep                = 0;               // 攻击动画步骤
	private int                 attackerIndex             = 0;               // 当前攻击者
	private int                 targetIndex               = 0;               // 当前攻击目标
	private byte                battleOutcome             = 0;
	private int                 dropItems[][]             = null;            // 掉落物品
	private int                 dropCount                 = 0;               // 掉落物品种类数量
	private int                 rewardGold                = 0;               // 战斗奖励
	private Action              selectedAction            = null;
	private int                 levelUpCount              = 0;               // 升级角色数量
	private int[][]             levelUpRoles              = null;            // 升级角色列表
	private int[]               aliveStates               = null;
	private boolean             gameOver                  = false;
	private String              tipMessage                = "";
	private boolean             critFlash                 = false;
	private int                 critFrame                 = 0;
	private boolean             doubleExp                 = false;           // 经验加倍
	private boolean             autoBattle                = false;
	private boolean             moveMode                  = false;
	private boolean             critShake                 = false;
	private boolean             critEffect                = false;
	private int                 attackCount               = 0;               // 攻击次数
	private boolean             hitFlash                  = false;           // 命中时的闪烁
	private BattleField         battleField               = null;
	private GameCanvas          gameCanvas                = null;            // 主游戏画布类
	private Hero[]              enemies                   = null;            // 敌人数据
	private Sprite[]            roleSprites               = null;            // 我方
	private Effect[]            effects                   = null;
	private Sprite[]            enemySprites              = null;            // 敌人
	private Sprite[]            skillSprites              = new Sprite[0x0064];
	private int                 skillSpriteCount          = 0;
	private static final int[][] BP                       = {
	        { 0, 1, 3, 4, 5, 16, 17, 18, 19, 20, 35 },
	        { 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 34 },
	        { 11, 12, 13, 27, 28, 29, 30, 31, 32, 33, 36 } };

	private int                 scrollLength              = 0;
	private int[][]             roleHomePos               = null;            // 我方初始坐标
	private int[][]             enemyHomePos              = null;            // 敌人初始坐标
	private int[][]             enemyInfo                 = null;            // 敌人的角色信息
	private int                 roleIds[]                 = null;            // 角色编号
	private boolean             pendingActions[]          = null;            // 本回合尚未行动
	private int                 activeRoles[]             = null;            // 可行动角色列表
	private boolean             canAct[]                  = null;            // 可行动情况
	private boolean             enemyActive[]             = null;
	private boolean             enemyTargetable[]         = null;
	private int                 waitFrames;
	private boolean             reducedExp                = false;
	private int                 fadeCounter               = 0;               // 结束画面渐变计数
	private boolean             fadeInDone                = false;
	private boolean             ending                    = false;
	private boolean             settlePending             = false;           // 等待战斗结算
	private boolean             fadingOut                 = false;
	private int                 lastExpGain               = 0;
	private boolean             milestoneReached          = false;

	private void settleRewards() { //升级奖励
		// Reward, drop, quest and exp work runs only while settlePending is set and clears it at
		// the end. The fade logic below runs on every call, so this method can be called every
		// frame without paying rewards twice.
		if (this.settlePending) {
			this.rewardGold = 0;
			this.dropItems = null;
			this.dropItems = new int[10][2];
			this.dropCount = 0;

			for(int i = 0; i < this.dropItems.length; i++) {
				this.dropItems[i][0] = -1;
				this.dropItems[i][1] = -1;
			}

			for(int enemy = 0; enemy < this.enemies.length; enemy++) {
				// Gold is 10 × exp, summed over every enemy. Example: exp 5 and 8 give 130.
				this.rewardGold += this.enemies[enemy].exp * 10;
			}

			BattleField field = this.battleField;
			field.gold += this.rewardGold;

			for(int enemy = 0; enemy < this.enemies.length; enemy++) {
				if (RandomUtil.chance(50, 100)) {
					int row;
					int col;
					// level / 30 selects the BP row: levels 0–29 use row 0, 30–59 row 1, anything
					// else row 2. Each enemy has a 50% drop chance.
					if (this.enemies[enemy].level / 30 == 0) {
						row = 0;
						col = RandomUtil.between(0, BP[0].length - 1);
					} else if (this.enemies[enemy].level / 30 == 1) {
						row = 1;
						col = RandomUtil.between(0, BP[1].length - 1);
					} else {
						row = 2;
						col = RandomUtil.between(0, BP[2].length - 1);
					}

					byte newItem = 1;

					// An item id already in the list only raises its count, so dropItems holds one
					// row per distinct id and dropCount counts rows, not items.
					for(int slot = 0; slot < this.dropCount; slot++) {
						if (this.dropItems[slot][0] == BP[row][col]) {
							int[] entry = this.dropItems[slot];
							++entry[1];
							newItem = 0;
							break;
						}
					}

					if (newItem != 0) {
						this.dropItems[this.dropCount][0] = BP[row][col];
						this.dropItems[this.dropCount][1] = 1;
						++this.dropCount;
					}
				}
			}

			if (this.dropCount > 0) {
				// All 10 slots go to addItem. Slots never filled still hold -1 for both id and
				// count.
				for(int slot = 0; slot < this.dropItems.length; slot++) {
					if (slot == 0) {
						// Only on scene 27, map 17, and when the roll is above 10, slot 0 is
						// replaced with item 17, count 1. This discards whatever dropped into slot
						// 0.
						if (RandomUtil.between(0, 60) > 10) {
							if (this.gameCanvas.sceneId == 27 && this.gameCanvas.mapId == 17) {
								this.dropItems[0][0] = 17;
								this.dropItems[0][1] = 1;
							}
						}
					}

					this.battleField.bag.addItem(this.dropItems[slot][0], this.dropItems[slot][1]);
				}
			}

			if (this.gameCanvas.activeQuests != null) {
				for(int q = 0; q < this.gameCanvas.activeQuests.length; q++) {
					// Each enemy whose id matches an active, uncompleted quest target adds one
					// progress, capped at goal. Two matching enemies add two.
					if (this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].status == 1) {
						if (!this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].completed) {
							for(int enemy = 0; enemy < this.enemies.length; enemy++) {
								if (this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].targetId == this.enemies[enemy].id) {
									if (this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].progress < this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].goal) {
										this.gameCanvas.quests[this.gameCanvas.activeQuests[q][0]].progress++;
									}
								}
							}
						}
					}
				}
			}

			for(int role = 0; role < this.roleSprites.length; role++) {
				Sprite sprite = this.roleSprites[role];
				// levelBefore is recorded for every role, dead ones too, so the comparison at line
				// 218 lists only roles whose level changed here.
				sprite.levelBefore = this.battleField.getLevel(this.roleIds[role]);
				if (this.battleField.getHp(this.roleIds[role]) > 0) {
					this.roleSprites[role].gainedExp = 0;

					for(int enemy = 0; enemy < this.enemies.length; enemy++) {
						// Exp per enemy is 10 × level, or under reducedExp 2 × level (4 for level
						// 2 or lower). Example: enemy levels 5 and 1 give 60 normally and 14
						// reduced. doubleExp doubles the sum, then expRate scales it. Only roles
						// with hp above 0 gain exp.
						if (this.reducedExp) {
							if (this.enemies[enemy].level > 2) {
								sprite = this.roleSprites[role];
								sprite.gainedExp += 2 * this.enemies[enemy].level;
							} else {
								sprite = this.roleSprites[role];
								sprite.gainedExp += 4;
							}
						} else {
							sprite = this.roleSprites[role];
							sprite.gainedExp += 10 * this.enemies[enemy].level;
						}
					}

					if (this.doubleExp) {
						this.roleSprites[role].gainedExp += this.roleSprites[role].gainedExp;
					}

					sprite = this.roleSprites[role];
					sprite.gainedExp *= this.gameCanvas.expRate;
					// lastExpGain is overwritten per role, so it ends up holding the gain of the
					// last living role.
					this.lastExpGain = this.roleSprites[role].gainedExp;
					this.roleSprites[role].pendingExp = this.roleSprites[role].gainedExp;

					// 经验足够时逐级升级
					int level = this.battleField.getLevel(this.roleIds[role]);
					// milestoneReached covers only role id 0. It is cleared on each settlement and
					// set if any level passed in the loop is 10, 20, 30, 40 or 50.
					if (this.roleIds[role] == 0) {
						this.milestoneReached = false;
					}
					// Keep levelling while stored exp plus what is left covers the next threshold.
					// Each pass spends only the gap to that threshold. setLevel runs before the
					// next check, so getNextExp is read for the new level, and exp is zeroed so
					// the next gap is the whole threshold. Example: exp 80, next 100, pending 50
					// gives one level, pending 30, exp 0; line 208 then stores 30 if the new
					// threshold is higher.
					while (this.battleField.getExp(this.roleIds[role]) + this.roleSprites[role].pendingExp >= this.battleField.getNextExp(this.roleIds[role])) {
						this.roleSprites[role].pendingExp = this.roleSprites[role].pendingExp - (this.battleField.getNextExp(this.roleIds[role]) - this.battleField.getExp(this.roleIds[role]));
						level++;
						if (this.roleIds[role] == 0) {
							if (level == 10 || level == 20 || level == 30 || level == 40 || level == 50) {
								this.milestoneReached = true;
							}
						}
						this.battleField.setLevelUpPoints(this.roleIds[role], this.battleField.getLevelUpPoints(this.roleIds[role]) + 1);
						this.battleField.setLevel(this.roleIds[role], level);
						this.battleField.setHp(this.roleIds[role], this.battleField.getMaxHp(this.roleIds[role]));
						this.battleField.setMp(this.roleIds[role], this.battleField.getMaxMp(this.roleIds[role]));
						this.battleField.setExp(this.roleIds[role], 0);
					}
					this.battleField.setExp(this.roleIds[role], this.battleField.getExp(this.roleIds[role]) + this.roleSprites[role].pendingExp);
				}
			}

			this.levelUpCount = 0;
			// Three rows, one per role; only column 0 (the role index) is filled.
			this.levelUpRoles = new int[3][3];

			for(int role = 0; role < this.roleSprites.length; role++) {
				Sprite sprite = this.roleSprites[role];
				BattleField roleField = this.battleField;
				if (sprite.levelBefore != roleField.getLevel(this.roleIds[role])) {
					this.levelUpRoles[this.levelUpCount][0] = role;
					++this.levelUpCount;
				}
			}

			this.frameCounter = 0;
			this.settlePending = false;
		}

		boolean allDone = true;

		for(int i = 0; i < this.skillSpriteCount; i++) {
			if (this.skillSprites[i] != null) {
				// Kind 4 skill sprites are switched off here and never hold up the ending. Any
				// other active skill sprite delays it.
				if (this.skillSprites[i].kind != 4) {
					if (this.skillSprites[i].active) {
						allDone = false;
					}
				} else {
					this.skillSprites[i].active = false;
				}
			}
		}

		if (allDone) {
			this.ending = true;
			if (!this.fadingOut) {
				GameCanvas.blockInput = true;
				// The end screen fades in by 60 per frame up to 240 (four frames) with input
				// blocked. After confirm it fades out to 480 (four more frames), then phase
				// becomes 10.
				this.fadeCounter += 60;
				if (this.fadeCounter >= 240) {
					this.fadeCounter = 240;
					this.fadeInDone = true;
					GameCanvas.blockInput = false;
				}
			}

			if (this.fadeInDone) {
				if (GameCanvas.keyFire || GameCanvas.keyConfirm) {
					GameCanvas.clearKeys();
					this.fadingOut = true;
					this.fadeInDone = false;
					GameCanvas.blockInput = true;
				}
			}

			if (this.fadingOut) {
				this.fadeCounter += 60;
				if (this.fadeCounter >= 480) {
					this.fadeCounter = 0;
					this.ending = false;
					this.fadingOut = false;
					this.fadeCounter = 0;
					this.phase = 10;
				}
			}
		}
	}

	private void testExpChange(Action SE, int index) {
		// Types 0 and 1 affect only living roles. Type 2 also acts at hp 0, so it can revive. Type
		// 3 adds hpPercent to spirit, capped at 100.
		if (SE.effectType == 0 || SE.effectType == 1 || SE.effectType == 2) {
			if (SE.effectType == 2) {
				if (SE.hpPercent == 100 && SE.mpPercent == 100) {
					// shownValue is the hp actually restored after the cap. Example: hp 80 of 100,
					// 50% heal gives clampAdd(80, 50, 100) = 100, so it shows 20.
					this.roleSprites[index].shownValue = clampAdd(this.battleField.getHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index])) - this.battleField.getHp(this.roleIds[index]);
					this.battleField.setHp(this.roleIds[index], this.battleField.getMaxHp(this.roleIds[index]));
					this.battleField.setMp(this.roleIds[index], this.battleField.getMaxMp(this.roleIds[index]));
					this.battleField.setSpirit(this.roleIds[index], 100);
					this.roleSprites[index].setAction(0);
					return;
				}

				this.roleSprites[index].shownValue = clampAdd(this.battleField.getHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index]) * SE.hpPercent / 100 + SE.hpAmount, this.battleField.getMaxHp(this.roleIds[index])) - this.battleField.getHp(this.roleIds[index]);
				this.battleField.setHp(this.roleIds[index], clampAdd(this.battleField.getHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index]) * SE.hpPercent / 100 + SE.hpAmount, this.battleField.getMaxHp(this.roleIds[index])));
				this.battleField.setMp(this.roleIds[index], clampAdd(this.battleField.getMp(this.roleIds[index]), this.battleField.getMaxMp(this.roleIds[index]) * SE.mpPercent / 100 + SE.mpAmount, this.battleField.getMaxMp(this.roleIds[index])));
				// Pose 6 is used while hp is at or below 30% of max, using integer division: max
				// 95 gives a threshold of 28.
				if (this.battleField.getHp(this.roleIds[index]) > this.battleField.getMaxHp(this.roleIds[index]) * 3 / 10) {
					this.roleSprites[index].setAction(0);
					return;
				} else {
					this.roleSprites[index].setAction(6);
					return;
				}
			} else if (this.battleField.getHp(this.roleIds[index]) > 0) {
				// Only pure hp (mp percent 0) or pure mp (hp percent 0) effects apply. An effect
				// with both percents set, or both zero, changes nothing.
				if (SE.hpPercent > 0 && SE.mpPercent == 0) {
					this.roleSprites[index].shownValue = clampAdd(this.battleField.getHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index]) * SE.hpPercent / 100 + SE.hpAmount, this.battleField.getMaxHp(this.roleIds[index])) - this.battleField.getHp(this.roleIds[index]);
					this.battleField.setHp(this.roleIds[index], clampAdd(this.battleField.getHp(this.roleIds[index]), this.battleField.getMaxHp(this.roleIds[index]) * SE.hpPercent / 100 + SE.hpAmount, this.battleField.getMaxHp(this.roleIds[index])));
					if (this.battleField.getHp(this.roleIds[index]) > this.battleField.getMaxHp(this.roleIds[index]) * 3 / 10) {
						this.roleSprites[index].setAction(0);
						return;
					} else {
						this.roleSprites[index].setAction(6);
						return;
					}
				} else if (SE.hpPercent == 0 && SE.mpPercent > 0) {
					this.roleSprites[index].shownValue = clampAdd(this.battleField.getMp(this.roleIds[index]), this.battleField.getMaxMp(this.roleIds[index]) * SE.mpPercent / 100 + SE.mpAmount, this.battleField.getMaxMp(this.roleIds[index])) - this.battleField.getMp(this.roleIds[index]);
					this.battleField.setMp(this.roleIds[index], clampAdd(this.battleField.getMp(this.roleIds[index]), this.battleField.getMaxMp(this.roleIds[index]) * SE.mpPercent / 100 + SE.mpAmount, this.battleField.getMaxMp(this.roleIds[index])));
					return;
				}
			}
		} else if (SE.effectType == 3) {
			this.battleField.setSpirit(this.roleIds[index], clampAdd(this.battleField.getSpirit(this.roleIds[index]), SE.hpPercent, 100));
		}

	}

	private void runAttackPhase(int role, int enemy) {
		// This runs one step per call. Steps 1 to 3 stay put until the current animation reports
		// done, so the same step repeats over several frames.
		switch(this.attackStep) {
			case 0: // 正常攻击图片动画1
				System.out.println("BATTLE  updateRoleAtkE  CASE 0");
				this.roleSprites[role].x = this.enemySprites[enemy].x + 20;
				this.roleSprites[role].y = this.enemySprites[enemy].y + 2;
				this.roleSprites[role].setAction(2);
				this.attackStep = 1;
				break;
			case 1: // 正常攻击图片动画2
				System.out.println("CASE 1");
				if (this.roleSprites[role].isActionDone()) {
					this.enemySprites[enemy].x = this.enemyHomePos[enemy][0] - 5;
					this.roleSprites[role].setAction(3);
					this.hitResult = 0;
					this.waitFrames = 0;
					// Miss chance is the target's evasion minus attacker accuracy and hitBonus.
					// Crit is rolled only when the hit lands.
					this.hitResult = rollHitResult(this.enemies[enemy].evasion - this.battleField.getAccuracy(this.roleIds[role]) - this.roleSprites[role].hitBonus, this.battleField.getCritRate(this.roleIds[role]) + this.roleSprites[role].critBonus);
					this.attackStep = 2;
				}
				break;
			case 2: // 判断攻击结果
				System.out.println("CASE 2");
				if (this.roleSprites[role].isActionDone()) {
					this.hitFlash = true;
					++this.attackCount;
					++this.battleField.hitTotal;
					int maxAttack = this.battleField.getMaxAttack(this.roleIds[role]);
					// Damage is max attack scaled by attackBonus percent, minus defense, floored
					// at 0. Example: attack 50, bonus 20, defense 15 gives 45; a crit doubles it
					// to 90; a miss shows 0.
					this.enemySprites[enemy].shownValue = clampSubtract(maxAttack * (100 + this.roleSprites[role].attackBonus) / 100, this.enemies[enemy].defense);
					if (this.hitResult == 1) {
						this.enemySprites[enemy].shownValue = 0;
					} else if (this.hitResult == 2) {
						this.critEffect = true;
						this.critShake = true;
						this.critFlash = true;
						this.critFrame = 0;
						Sprite target = this.enemySprites[enemy];
						int damage = target.shownValue;
						target = this.enemySprites[enemy];
						target.shownValue += damage;
					}

					this.enemySprites[enemy].showNumber(this.enemySprites[enemy].numberStyle, 0, this.hitResult, this.enemySprites[enemy].shownValue);
					if (this.hitResult != 1) {
						// Enemies whose info entry is 24 use actions 18 and 16 in place of 2 and
						// 0.
						if (this.enemyInfo[enemy][0] == 24) {
							this.enemySprites[enemy].setAction(18);
						} else {
							this.enemySprites[enemy].setAction(2);
						}
						System.out.println("GGGG");
						this.addPicture(enemy, 5, 2, 0, this.enemySprites[enemy].x, this.enemySprites[enemy].y, false);
						System.out.println("DDDDDDDDDD");
					}

					// Enemy hp is reduced by the displayed value, so miss and crit adjustments
					// carry through.
					this.enemies[enemy].hp = clampSubtract(this.enemies[enemy].hp, this.enemySprites[enemy].shownValue);
					if (this.battleField.getHp(this.roleIds[role]) <= this.battleField.getMaxHp(this.roleIds[role]) * 3 / 10) {
						this.roleSprites[role].setAction(6);
					} else {
						this.roleSprites[role].setAction(0);
					}

					this.roleSprites[role].x = this.roleHomePos[role][0];
					this.roleSprites[role].y = this.roleHomePos[role][1];
					this.attackStep = 3;
				}

				this.waitFrames = 0;
				break;
			case 3: // 收尾
				System.out.println("CASE 3");
				if (this.enemySprites[enemy].isActionDone()) {
					if (this.enemyInfo[enemy][0] == 24) {
						this.enemySprites[enemy].setAction(16);
					} else {
						this.enemySprites[enemy].setAction(0);
					}

					// A defeated enemy has its status cleared, its own skill sprite ended, and is
					// removed from both the active and targetable lists.
					if (this.enemies[enemy].hp <= 0) {
						this.resetEnemyAction(enemy);
						this.addPicture(enemy, 2, 1, 0, this.enemySprites[enemy].x, this.enemySprites[enemy].y, false);
						this.enemySprites[enemy].active = false;
						this.enemyActive[enemy] = false;
						this.enemyTargetable[enemy] = false;
					}

					this.waitFrames = 0;
					this.attackStep = 4;
				}
				break;
			case 4: // 统计结束
				System.out.println("CASE 4");
				this.frameCounter = 0;
				this.attackStep = 0;
				this.actionStep = 0;
				this.pendingActions[role] = false;
				this.updateTurn();
				break;
			default:
				break;
		}

	}

	private void updateActionPhase() { // 与主循环联动的逻辑
		switch(this.actionStep) {
			case 0: {
				boolean found = false;

				for(int i = 0; i < this.roleSprites.length; i++) {
					// This branch handles roles with chaos turns. Clearing canAct makes each one
					// act once per round, first index first.
					if (this.canAct[i] && this.roleSprites[i].chaosTurns > 0) {
						this.attackerIndex = i;
						this.canAct[i] = false;
						found = true;
						break;
					}
				}

				if (found) {
					this.actionStep = 1;
				} else {
					this.attackerIndex = 0;
					this.targetIndex = 0;
					this.actionStep = 0;
					// With no confused role left, pendingActions is reset from canAct and control
					// returns to phase 0.
					System.arraycopy(this.canAct, 0, this.pendingActions, 0, this.pendingActions.length);
					this.phase = 0;
				}
				break;
			}

			case 1: {
				int alive = 0;
				int roll;
				// One roll in six, going by the branch, attacks a random enemy, the rest a random
				// other ally. A dead or self target leaves actionStep at 1, so a new target is
				// rolled next frame.
				if ((roll = RandomUtil.between(0, 5)) == 0) {
					this.targetIndex = RandomUtil.between(0, this.enemyCount - 1);
					if (this.enemies[this.targetIndex].hp > 0) {
						this.actionStep = 2;
						this.attackStep = 0;
					}
				} else {
					this.targetIndex = RandomUtil.between(0, this.roleCount - 1);
					if (this.battleField.getHp(this.roleIds[this.targetIndex]) > 0 && this.targetIndex != this.attackerIndex) {
						this.actionStep = 3;
						this.attackStep = 0;
					}

					for(int i = 0; i < this.roleSprites.length; i++) {
						if (this.battleField.getHp(this.roleIds[i]) > 0) {
							++alive;
						}
					}

					// With a single living ally there is nobody else to hit, so the confused role
					// loses its action.
					if (alive == 1) {
						this.canAct[this.attackerIndex] = false;
						this.actionStep = 0;
					}
				}
				break;
			}

			case 2:
				this.runAttackPhase(this.attackerIndex, this.targetIndex);
				break;

			case 3: {
				int role = this.attackerIndex;
				int target = this.targetIndex;
				switch(this.attackStep) {
					case 0:
						this.roleSprites[role].x = this.roleSprites[target].x;
						this.roleSprites[role].y = this.roleSprites[target].y + 2;
						this.roleSprites[role].setAction(2);
						this.attackStep = 1;
						break;
					case 1:
						if (this.roleSprites[role].isActionDone()) {
							this.roleSprites[target].x = this.roleHomePos[target][0] - 5;
							this.roleSprites[role].setAction(3);
							this.attackStep = 2;
							this.hitResult = 0;
							this.waitFrames = 0;
							this.hitResult = rollHitResult(this.battleField.getEvasion(this.roleIds[target]) - this.battleField.getAccuracy(this.roleIds[role]) - this.roleSprites[role].hitBonus, this.battleField.getCritRate(this.roleIds[role]) + this.roleSprites[role].critBonus);
						}
						break;
					case 2:
						if (this.roleSprites[role].isActionDone()) {
							this.hitFlash = true;
							++this.attackCount;
							++this.battleField.hitTotal;
							this.roleSprites[target].setAction(5);
							this.addPicture(target, 5, 2, 0, this.roleSprites[target].x, this.roleSprites[target].y, true);
							// Ally-on-ally damage rolls between min and max attack, unlike the
							// enemy branch, which always uses max.
							int attack = RandomUtil.between(this.battleField.getMinAttack(this.roleIds[role]), this.battleField.getMaxAttack(this.roleIds[role]));
							this.roleSprites[target].shownValue = clampSubtract(attack * (100 + this.roleSprites[role].attackBonus) / 100, this.battleField.getDefense(this.roleIds[target]));
							if (this.hitResult == 1) {
								this.roleSprites[target].shownValue = 0;
							} else if (this.hitResult == 2) {
								this.critEffect = true;
								this.critShake = true;
								this.critFlash = true;
								this.critFrame = 0;
								int damage = this.roleSprites[target].shownValue;
								this.roleSprites[target].shownValue += damage;
							}

							this.roleSprites[target].showNumber(this.roleSprites[target].numberStyle, 0, this.hitResult, this.roleSprites[target].shownValue);
							this.battleField.setHp(this.roleIds[target], clampSubtract(this.battleField.getHp(this.roleIds[target]), this.roleSprites[target].shownValue));
							this.attackStep = 3;
						}
						break;
					case 3:
						++this.waitFrames;
						// The target's pose is updated only after three frames of waiting.
						if (this.waitFrames > 2) {
							if (this.battleField.getHp(this.roleIds[target]) <= 0) {
								this.roleSprites[target].setAction(6);
								// A role knocked out here also loses its pending action this
								// round.
								this.pendingActions[target] = false;
							} else if (this.battleField.getHp(this.roleIds[target]) <= this.battleField.getMaxHp(this.roleIds[target]) * 3 / 10) {
								this.roleSprites[target].setAction(6);
							}

							if (this.battleField.getHp(this.roleIds[role]) <= this.battleField.getMaxHp(this.roleIds[role]) * 3 / 10) {
								this.roleSprites[role].setAction(6);
							} else {
								this.roleSprites[role].setAction(0);
							}

							this.roleSprites[role].x = this.roleHomePos[role][0];
							this.roleSprites[role].y = this.roleHomePos[role][1];
							this.waitFrames = 0;
							this.attackStep = 4;
						}
						break;
					case 4:
						this.frameCounter = 0;
						this.attackStep = 0;
						this.actionStep = 0;
						this.pendingActions[role] = false;
						this.updateTurn();
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}

	}

	private void clearSkillLock(int index) {
		// The status icon and the role's kind 4 skill sprite end only once stun, poison and chaos
		// are all zero.
		if(this.roleSprites[index].stunTurns==0 && this.roleSprites[index].poisonTurns==0 && this.roleSprites[index].chaosTurns==0) {
			this.roleSprites[index].statusIcon=0;
			if(this.findActiveSkill(index)>=0 && this.skillSprites[this.findActiveSkill(index)].kind==4 && this.skillSprites[this.findActiveSkill(index)].fromRole) {
				this.skillSprites[this.findActiveSkill(index)].active=false;
			}
		}

	}

	private int findActiveSkill(int index) {
		// Returns the first active kind 4 sprite owned by the role, or -1. A null entry below
		// skillSpriteCount throws, is caught, and also yields -1, even if a later entry would
		// match.
		try {
			for (int p = 0; p < this.skillSpriteCount; p++) {
				if (this.skillSprites[p].active && this.skillSprites[p].fromRole && this.skillSprites[p].kind == 4 && this.skillSprites[p].ownerIndex==index) {
					return p;
				}
			}
		}catch(Exception e) {
			System.out.println("roleskilld"+e);
		}
		return -1;
	}
	private int findEnemySkill(int index) {
		try {
			for (int p = 0; p < this.skillSpriteCount; p++) {
				if (this.skillSprites[p].active && !this.skillSprites[p].fromRole && this.skillSprites[p].kind == 4 && this.skillSprites[p].ownerIndex==index) {
					return p;
				}
			}
		}catch(Exception e) {
			System.out.println("enemykilld"+e);
		}
		return -1;
	}

	private void resetAllyAction(int index) {
		// Unlike resetEnemyAction, this leaves the role's skill sprites untouched.
		this.roleSprites[index].stunTurns=0;
		this.roleSprites[index].statusIcon=0;
		this.roleSprites[index].poisonTurns=0;
		this.roleSprites[index].chaosTurns=0;
	}

	private void resetEnemyAction(int index) {

		this.enemySprites[index].stunTurns=0;
		this.enemySprites[index].statusIcon=0;
		this.enemySprites[index].poisonTurns=0;
		this.enemySprites[index].chaosTurns=0;
		int recNumber=this.findEnemySkill(index);
		if(recNumber>=0) {
			this.skillSprites[recNumber].active=false;
		}

	}

	/**
	 * Cyclic search backwards for a true entry, starting at index (or max - 1 if negative) and
	 * returning index itself if it is true. At least one of the first max entries must be true or
	 * the recursion never ends. Example: {true, false, false} from -1 with max 3 visits 2, 1, 0
	 * and returns 0.
	 */
	private int prevFree(boolean arr[], int index, int max) {
		int idx = index;
		if (index < 0) {
			idx = max - 1;
		}

		if (!arr[idx]) {
			if (--idx < 0) {
				idx = max - 1;
			}

			idx = this.prevFree(arr, idx, max);
		}

		return idx;
	}

	/**
	 * Forward counterpart of prevFree, wrapping past max - 1 to 0. Example: {true, false, false}
	 * from 1 with max 3 returns 0.
	 */
	private int nextFree(boolean arr[], int index, int max) {
		int idx = index;
		if (index > max - 1) {
			idx = 0;
		}

		if (!arr[idx]) {
			if (++idx > max - 1) {
				idx = 0;
			}

			idx = this.nextFree(arr, idx, max);
		}

		return idx;
	}

	// 1 为未命中，2 为暴击，0 为普通命中
	private static int rollHitResult(int missChance, int critChance) {
		if (RandomUtil.chance(missChance, 100)) {
			return 1;
		} else {
			return RandomUtil.chance(critChance, 100) ? 2 : 0;
		}
	}

	/**
	 * Never below 0; an amount larger than value gives 0.
	 */
	private static int clampSubtract(int value, int amount) {
		int result = 0;
		if (value - amount >= 0) {
			result = value - amount;
		}

		return result;
	}

	/**
	 * Caps at max only; there is no lower bound, so negative amounts pass through.
	 */
	private static int clampAdd(int value, int amount, int max) {
		int result;
		if (value + amount >= max) {
			result = max;
		} else {
			result = value + amount;
		}

		return result;
	}

	/**
	 * A role may act this round only if its hp is above 0 and it has no stun turns. Both loops
	 * must use the same test so activeRoles is filled exactly, in ascending index order.
	 */
	public final void refreshTurnOrder() { // 数据整理
		int count = 0;

		for(int i = 0; i < this.canAct.length; i++) {
			if (this.battleField.getHp(this.roleIds[i]) > 0 && this.roleSprites[i].stunTurns <= 0) {
				this.canAct[i] = true;
				this.pendingActions[i] = true;
				++count;
			} else {
				this.canAct[i] = false;
				this.pendingActions[i] = false;
			}
		}

		this.activeRoles = new int[count];

		int slot = 0;
		for(int i = 0; i < this.canAct.length; i++) {
			if (this.battleField.getHp(this.roleIds[i]) > 0 && this.roleSprites[i].stunTurns <= 0) {
				this.activeRoles[slot] = i;
				++slot;
			}
		}

	}

}
