/**
 * Battle screen logic built from step counters. phase drives the overall flow. During the enemy
 * side, aiState picks the action and actionCount tracks the steps inside it.
 */
public final class BattleCanvas
{
	private int phase			= -1;
	
	private int unitCount		= 0;
	private int enemyCount		= 0;
	
	private int selectedIndex		= 0;
	private int menuCursor		= 0;
	private int stateTimer		= 0;
	private int aiState			= 0;
	private int activeEnemy		= 0;
	private int targetIndex		= 0;
	private int actionCount		= 0;
	
	// result of the last hit roll: 0 = hit, 1 = miss, 2 = critical
    private int actionCount2 = 0;
	private int itemCursor		= 0;
	private int animFrame		= 0;
	private int delay			= 0;
	private int scrollTop		= 0;
	private int actionTimer		= 0;
	private int attackStep		= 0;
	private byte battleMode		= 0;
	
	private int[][] tileMap		= null;
	private Stage stage			= null;
	private int[][] statusTable	= null;
	private int[] turnOrder		= null;
	
	private boolean bInputLocked = false;
	private boolean shakeScreen = false;
	private int shakeTimer = 0;
	private boolean bEnableSelMove = false;
	private boolean bEnableExecute = false;
	private boolean flashScreen = false;
	private boolean showCritical = false;
	private int selectedItem = 0;
	
	private BattleField battlefield = null;
	
	private Hero[] allyStatuses	= null;
	private Sprite[] allies	= null;
	private Sprite[] enemies	= null;
	
	private Effect[] cells		= null;
	/**
	 * Fixed capacity of 100, with activeCount2 counting the entries in use.
	 */
	private Sprite[] activeSprites	= new Sprite[100];
	private int activeCount2	= 0;

	public Effect[] frames = null;
	
	private int roundCount = 0;
	private int[][] battlefieldPositions = null;

	private int[][] monsterSpawnTable	= null;
	private int[] partyIds = null;
	
	/**
	 * One row per party member. Slot 0 holds the command, -1 for none, and the later slots hold
	 * its parameters.
	 */
	private int[][] actionQueue	= null;
	private boolean[] acted	= null;
	/**
	 * Cleared when a party member's hp drops to 0 or below.
	 */
	private boolean[] alive	= null;
	/**
	 * updateAi takes the first true entry as the next enemy to act. Entries are cleared when that
	 * action ends or the enemy dies.
	 */
	private boolean[] expiredFlags = null;
	private boolean[] canTarget = null;
	private boolean	autoAttack		= false;
	
	/**
	 * Counts the calls spent waiting before an enemy acts.
	 */
	private int	depth					= 0;
	
	private boolean fullDamage = false;
	private int activeUnitIndex = 0;
	private int commandIndex = 0;
	
	private boolean bInputEnabled = false;
	private boolean autoBattle = false;
	private boolean battleWon = false;
	
	/**
	 * Returns false if an active sprite among the first activeCount2 entries has group x and
	 * action y. Sprites in mode 2 or 5 never block.
	 */
	private boolean isPositionFree(int x, int y)
	{
	    for (int i = 0; i < activeCount2; i++)
	        if (activeSprites[i].active && activeSprites[i].group == x && activeSprites[i].action == y && activeSprites[i].mode != 2 && activeSprites[i].mode != 5)
	            return false;
	    return true;
	}
	
	/**
	 * Ends the battle when allyStatuses is all down. Starts a new round when no member has acted
	 * set. Otherwise refreshes the target of the first such member's queued command.
	 */
	private void updateTurn()
	{
	    boolean bAllDead = true;
	    for (int i = 0; i < allyStatuses.length; i++)
	        if (allyStatuses[i].hp > 0)
	        {
	            bAllDead = false;
	            break;
	        }
	    
	    // When no allyStatuses entry has hp left, the battle ends as won, and an empty array also
	    // counts as all down. Party members still standing switch to action 7 and phase becomes
	    // 12.
	    if (bAllDead)
	    {
	        stateTimer = 0;
	        autoBattle = false;
	        commandIndex = 0;
	        bInputEnabled = false;
	        battleWon = true;
	        
	        for (int i = 0; i < unitCount; i++)
	            if (battlefield.getHp(partyIds[i]) > 0)
	                allies[i].setAction(7);
	        
	        phase = 12;
	        return;
	    }
	    
	    activeUnitIndex = 0;
	    boolean bHasTurn = false;
	    for (int i = 0; i < acted.length; i++)
	        if (acted[i])
	        {
	            activeUnitIndex = i;
	            bHasTurn = true;
	            break;
	        }
	    
	    // No member has acted set, so a new round starts. Each member's counters tick down, every
	    // queued command is cleared, aiState returns to 0 and phase becomes 9.
	    if (!bHasTurn)
	    {
	        autoAttack = true;
	        stateTimer = 0;
	        selectedIndex = 0;
	        
	        for (int i = 0; i < unitCount; i++)
	        {
	            // Each bonus counts down once per round. At zero the bonus is cleared and this
	            // member's mode-4, ally-side sprite of group 2, action 0, if present, is hidden.
	            // findActiveSprite is checked for >= 0 before its result is used as an index.
	            if (allies[i].atkBonusTurns > 0)
	            {
	                allies[i].atkBonusTurns--;
	                if (allies[i].atkBonusTurns == 0)
	                {
	                    allies[i].atkBonus = 0;
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                        && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 2
	                        && activeSprites[findActiveSprite(i)].action == 0)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            if (allies[i].defBonusTurns > 0)
	            {
	                allies[i].defBonusTurns--;
	                if (allies[i].defBonusTurns == 0)
	                {
	                    allies[i].defBonus = 0;
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                        && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 2
	                        && activeSprites[findActiveSprite(i)].action == 0)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            if (allies[i].spdBonusTurns > 0)
	            {
	                allies[i].spdBonusTurns--;
	                if (allies[i].spdBonusTurns == 0)
	                {
	                    allies[i].spdBonus = 0;
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                        && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 2
	                        && activeSprites[findActiveSprite(i)].action == 0)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	                
	            }
	            // Sleep, poison and confusion use group 24 sprites told apart by action: 1 for
	            // sleep, 2 for poison, 0 for confusion.
	            if (allies[i].sleepTurns > 0)
	            {
	                allies[i].sleepTurns--;
	                if (allies[i].sleepTurns == 0)
	                {
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                            && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 24
	                            && activeSprites[findActiveSprite(i)].action == 1)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	            }
	            if (allies[i].poisonTurns > 0)
	            {
	                allies[i].poisonTurns--;
	                // poison damage decays to two thirds every turn
	                allies[i].poisonDamage = allies[i].poisonDamage << 1;
	                allies[i].poisonDamage = allies[i].poisonDamage / 3;
	                if (allies[i].poisonTurns == 0)
	                {
	                    allies[i].poisonDamage = 0;
	                    
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                            && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 24
	                            && activeSprites[findActiveSprite(i)].action == 2)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	            }
	            if (allies[i].confuseTurns > 0)
	            {
	                allies[i].confuseTurns--;
	                if (allies[i].confuseTurns == 0)
	                {
	                    if (findActiveSprite(i) >= 0 && activeSprites[findActiveSprite(i)].mode == 4
	                            && activeSprites[findActiveSprite(i)].onAllySide && activeSprites[findActiveSprite(i)].group == 24
	                            && activeSprites[findActiveSprite(i)].action == 0)
	                    {
	                        activeSprites[findActiveSprite(i)].active = false;
	                    }
	                }
	            }
	            tickUnit(i);
	        }
	        updateFrames();
	        refreshFlags();
	        // A -1 in slot 0 marks a member with no command, and the switch below returns at once
	        // for it.
	        for (int i = 0; i < actionQueue.length; i++)
	            for (int j = 0; j < actionQueue[i].length; j++)
	                actionQueue[i][j] = -1;
	        aiState = 0;
	        phase = 9;
	        return;
	    }
	    
	    // Slot 0 holds the command. Commands 0 and 4 keep their target in slot 1. Command 1 keeps
	    // a frame index in slot 1 and, when that frame's targetType is 0, its target in slot 2.
	    // The target goes through pickIndex with canTarget and enemyCount on every call.
	    switch (actionQueue[activeUnitIndex][0])
	    {
	    case -1:
	        return;
	    case 0:
	        actionQueue[activeUnitIndex][1] = pickIndex(canTarget, actionQueue[activeUnitIndex][1], enemyCount);
	        return;
	    case 1:
	        if (battlefield.frames[partyIds[activeUnitIndex]][actionQueue[activeUnitIndex][1]].targetType == 0)
	        {
	            actionQueue[activeUnitIndex][2] = pickIndex(canTarget, actionQueue[activeUnitIndex][2], enemyCount);
	            return;
	        }
	        return;
	    case 4:
	        actionQueue[activeUnitIndex][1] = pickIndex(canTarget, actionQueue[activeUnitIndex][1], enemyCount);
	        return;
	    default:
	        return;
	    }
	}
	
	private int[][] monsterPositions = null;
	
	/**
	 * Enemy-side state machine, advanced one step per call. aiState 0 picks the next enemy or
	 * closes the round, 1 chooses an action, 2 attacks a party member, 3 attacks another enemy,
	 * and 4 and 5 use skill slot 0 or 1.
	 */
	private void updateAi()
	{
        switch (aiState)
        {
        case 0:
        {
            boolean bHasTarget = false;
            for (int i = 0; i < expiredFlags.length; i++)
                if (expiredFlags[i])
                {
                    bHasTarget = true;
                    activeEnemy = i;
                    break;
                }
            
            if (!bHasTarget)
            {
                stateTimer = 0;
                BattleCanvas self = this;
                for (int i = 0; i < self.enemyCount; i++)
                {
                    int spriteIndex;
                    if (self.enemies[i].sleepTurns > 0)
                    {
                        self.enemies[i].sleepTurns--;
                        // spriteIndex is assigned inside the condition. Because of
                        // short-circuiting, the lookup only happens once the counter has reached
                        // zero.
                        if (self.enemies[i].sleepTurns == 0 && (spriteIndex = self.findSpriteIndex(i)) >= 0 && self.activeSprites[spriteIndex].mode == 4
                                && !self.activeSprites[spriteIndex].onAllySide && self.activeSprites[spriteIndex].group == 24
                                && self.activeSprites[spriteIndex].action == 1)
                        {
                            self.activeSprites[spriteIndex].active = false;
                        }
                    }
                    
                    if (self.enemies[i].poisonTurns > 0)
                    {
                        self.enemies[i].poisonTurns--;
                        self.enemies[i].poisonDamage = self.enemies[i].poisonDamage << 1;
                        self.enemies[i].poisonDamage = self.enemies[i].poisonDamage / 3;
                    
                        if (self.enemies[i].poisonTurns == 0)
                        {
                            self.enemies[i].poisonDamage = 0;
                            
                            if ((spriteIndex = self.findSpriteIndex(i)) >= 0 && self.activeSprites[spriteIndex].mode == 4
                                    && !self.activeSprites[spriteIndex].onAllySide && self.activeSprites[spriteIndex].group == 24
                                    && self.activeSprites[spriteIndex].action == 2)
                            {
                                self.activeSprites[spriteIndex].active = false;
                            }
                        }
                    }
                    
                    if (self.enemies[i].confuseTurns > 0)
                    {
                        self.enemies[i].confuseTurns--;
                        if (self.enemies[i].confuseTurns == 0 && (spriteIndex = self.findSpriteIndex(i)) >= 0
                                && self.activeSprites[spriteIndex].mode == 4 && !self.activeSprites[spriteIndex].onAllySide
                                && self.activeSprites[spriteIndex].group == 24 && self.activeSprites[spriteIndex].action == 0)
                        {
                            self.activeSprites[spriteIndex].active = false;
                        }
                    }
                    
                }
                updateFrames();
                refreshFlags();
                boolean bAllDead = true;
                for (int i = 0; i < allyStatuses.length; i++)
                    if (allyStatuses[i].hp > 0)
                    {
                        bAllDead = false;
                        break;
                    }
                
                // If every allyStatuses entry is down, party poison is skipped and control falls
                // to updateTurn, which ends the battle on the same test.
                if (!bAllDead)
                {
                    for (int i = 0; i < unitCount; i++)
                    {
                        // Poison only hits members whose battlefield hp is above 0. actionCount2
                        // is set to 0 so the popup shows as a hit.
                        if (battlefield.getHp(partyIds[i]) > 0 && allies[i].poisonTurns > 0)
                        {
                            actionCount2 = 0;
                            
                            allies[i].damage = allies[i].poisonDamage;
                            allies[i].showDamage(allies[i].popup, 2, actionCount2, allies[i].damage);
                            battlefield.setHp(partyIds[i], reduceHealth(battlefield.getHp(partyIds[i]), allies[i].damage));
                            if (battlefield.getHp(partyIds[i]) <= 0)
                            {
                                allies[i].setAction(6);
                                alive[i] = false;
                            }
                            else if (battlefield.getHp(partyIds[i]) <= battlefield.getMaxHp(partyIds[i]) * 3 / 10)
                            {
                                allies[i].setAction(6);
                            }
                        }
                    }
                    
                    boolean bAlive = false;
                    for (int i = 0; i < alive.length; i++)
                        if (alive[i])
                        {
                            bAlive = true;
                            break;
                        }
                    
                    // If any member is still alive, the flow moves to phase 13 with selectedIndex
                    // taken from pickIndex over alive. Otherwise the round counters reset and
                    // updateTurn runs.
                    if (bAlive)
                    {
                        selectedIndex = 0;
                        selectedIndex = pickIndex(alive, 0, unitCount);
                        
                        actionTimer = 0;
                        phase = 13;
                        return;
                    }
                }
                
                stateTimer = 0;
                attackStep = 0;
                actionTimer = 0;
                
                updateTurn();
                animFrame = 0;
                delay = 0;
                return;
            }
            
            // The chosen enemy waits here. Calls return while depth is 1 to 10, and the enemy acts
            // on the 11th. Every path that ends an enemy's action resets depth to 0, so the next
            // enemy waits too.
            depth++;
            if (depth <= 10)
            {
                return;
            }

            depth = 0;
            if (enemies[activeEnemy].poisonTurns > 0)
            {
                actionCount2 = 0;
                
                enemies[activeEnemy].damage = enemies[activeEnemy].poisonDamage;
                enemies[activeEnemy].showDamage(enemies[activeEnemy].popup, 0, actionCount2, enemies[activeEnemy].damage);
                // Hp for enemy i is kept in allyStatuses[i], at the same index as enemies[i].
                allyStatuses[activeEnemy].hp = reduceHealth(allyStatuses[activeEnemy].hp, enemies[activeEnemy].poisonDamage);
                if (allyStatuses[activeEnemy].hp <= 0)
                {
                    removeEnemy(activeEnemy);
                    addPicture(activeEnemy, 2, 1, 0, enemies[activeEnemy].x, enemies[activeEnemy].y, false);
                    enemies[activeEnemy].active = false;
                    expiredFlags[activeEnemy] = false;
                    canTarget[activeEnemy] = false;
                    // Leaving with aiState still 0 means the next call picks the next flagged
                    // enemy. An enemy killed by its poison takes no action.
                    break;
                }
                
                aiState = 1;
                break;
            }
            
            aiState = 1;
            break;
        }
        case 1:
            if (enemies[activeEnemy].confuseTurns > 0)
            {
                // a confused enemy hits an ally or another enemy at random
                if (Rand.nextInt(0, 5) == 0)
                {
                    // Needs at least one party member with hp above 0, because the loop only exits
                    // on such a draw. It starts from whatever targetIndex already holds.
                    while (battlefield.getHp(partyIds[targetIndex]) <= 0)
                    {
                        targetIndex = Rand.nextInt(0, unitCount - 1);
                    }
                        
                    aiState = 2;
                }
                else
                {
                    // Here targetIndex is an enemy index. If the draw is down or is the attacker
                    // itself, aiState stays 1 and the roll repeats on the next call.
                    targetIndex = Rand.nextInt(0, enemyCount - 1);
                    if (allyStatuses[targetIndex].hp > 0 && targetIndex != activeEnemy)
                        aiState = 3;
                    
                    int activeEnemies = 0;
                    for (int i = 0; i < enemies.length; i++)
                        if (enemies[i].active)
                            activeEnemies++;
                    
                    // A lone active enemy has no other enemy to hit, so its turn flag is cleared.
                    if (activeEnemies == 1)
                        expiredFlags[activeEnemy] = false;
                }
            }
            else if (Rand.nextInt(0, 5) == 0)
            {
                // A skill entry below 0 means that slot is empty. With both slots filled, one is
                // chosen at random. With no skill, the enemy falls back to a plain attack on a
                // living party member.
                if (allyStatuses[activeEnemy].skills[0] >= 0)
                {
                    if (allyStatuses[activeEnemy].skills[1] >= 0)
                    {
                        if (Rand.nextInt(0, 1) == 0)
                            aiState = 4;
                        else
                            aiState = 5;
                    }
                    else
                        aiState = 4;
                }
                else
                {
                    for (;;)
                    {
                        targetIndex = Rand.nextInt(0, unitCount - 1);
                        if (battlefield.getHp(partyIds[targetIndex]) > 0)
                            break;
                    }
                    aiState = 2;
                    actionCount = 0;
                }
            }
            else
            {
                for (;;)
                {
                    targetIndex = Rand.nextInt(0, unitCount - 1);
                    if (battlefield.getHp(partyIds[targetIndex]) > 0)
                        break;
                }
                aiState = 2;
            }
            // Every branch resets actionCount, so the chosen attack state begins at its step 0.
            actionCount = 0;
            break;
        case 2:
            switch (actionCount)
            {
            case 0:
                // The attacker is placed 20 pixels left of its target. Spawn type 24 uses actions
                // 17 and 16 where other types use 1 and 0.
                enemies[activeEnemy].x = allies[targetIndex].x - 20;
                enemies[activeEnemy].y = allies[targetIndex].y + 1;
                if (monsterSpawnTable[activeEnemy][0] == 24)
                    enemies[activeEnemy].setAction(17);
                else
                    enemies[activeEnemy].setAction(1);
                actionCount = 1;
                break;
            case 1:
                if (enemies[activeEnemy].isAnimationDone())
                {
                    allies[targetIndex].setAction(5);
                    addPicture(targetIndex, 5, 2, 0, allies[targetIndex].x, allies[targetIndex].y, true);
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(16);
                    else
                        enemies[activeEnemy].setAction(0);
                    
                    // The roll is taken when the wind-up ends and applied in the next step.
                    actionCount2 = computeDamage(battlefield.getEvasion(partyIds[targetIndex]), allyStatuses[activeEnemy].accuracy);
                    actionCount = 2;
                }
                break;
            case 2:
                battlefield.setGauge(partyIds[targetIndex], randomize(battlefield.getGauge(partyIds[targetIndex]), 10, 100));
                // The target is shifted 5 pixels right of its base position.
                allies[targetIndex].x = battlefieldPositions[targetIndex][0] + 5;
                allies[targetIndex].damage = reduceHealth(allyStatuses[activeEnemy].attack,
                                                            battlefield.getDefense(partyIds[targetIndex]));
                if (actionCount2 == 1)
                    allies[targetIndex].damage = 0;
                else if (actionCount2 == 2)
                {
                    showCritical = true;
                    flashScreen = true;
                    shakeScreen = true;
                    shakeTimer = 0;
                    // A critical doubles the damage and starts the flash and shake from shakeTimer
                    // 0.
                    allies[targetIndex].damage += allies[targetIndex].damage;
                }
                // Unless fullDamage is set, every enemy hit on the party deals exactly 1. This
                // runs after the miss and critical adjustments, so it overrides both a miss (0)
                // and a doubled critical.
                if (!fullDamage)
                    allies[targetIndex].damage = 1;
                allies[targetIndex].showDamage(allies[targetIndex].popup, 0, actionCount2,
                                             allies[targetIndex].damage);
                battlefield.setHp(partyIds[targetIndex],
                        reduceHealth(battlefield.getHp(partyIds[targetIndex]), allies[targetIndex].damage));
                actionCount = 3;
                break;
            case 3:
                if (allies[targetIndex].action == 5 && allies[targetIndex].isAnimationDone())
                {
                    if (battlefield.getHp(partyIds[targetIndex]) <= 0)
                    {
                        allies[targetIndex].setAction(6);
                        alive[targetIndex] = false;
                    }
                    else if (battlefield.getHp(partyIds[targetIndex]) * 10 / 3 <= battlefield.getMaxHp(partyIds[targetIndex]))
                        allies[targetIndex].setAction(6);
                    else
                        allies[targetIndex].setAction(0);
                    
                    // The attacker returns to its monsterPositions home and its turn flag is
                    // cleared. depth resets so the next enemy waits again.
                    aiState = 0;
                    enemies[activeEnemy].x = monsterPositions[activeEnemy][0];
                    enemies[activeEnemy].y = monsterPositions[activeEnemy][1];
                    expiredFlags[activeEnemy] = false;
                    depth = 0;
                    actionCount = 0;
                }
                break;
            }
            break;
        case 3:
            switch (actionCount)
            {
            case 0:
                boolean bReachedX = false;
                boolean bReachedY = false;
                // Both steps are a fifth of the gap between home positions, so the approach takes
                // about five calls. A target home x of 150 and an attacker home x of 30 give (150
                // - 50) / 5 = 20 pixels per call.
                int stepX = (monsterPositions[targetIndex][0]
                        - (monsterPositions[activeEnemy][0] + 20)) / 5;
                int stepY = Math.abs(monsterPositions[targetIndex][1]
                        - monsterPositions[activeEnemy][1]) / 5;
                if (enemies[activeEnemy].x + 20 < enemies[targetIndex].x)
                    enemies[activeEnemy].x += stepX;
                else
                    bReachedX = true;
                
                // The y move stops once the attacker is within stepY of the target's row.
                if (enemies[activeEnemy].y > enemies[targetIndex].y + stepY)
                    enemies[activeEnemy].y -= stepY;
                else if (enemies[activeEnemy].y < enemies[targetIndex].y - stepY)
                    enemies[activeEnemy].y += stepY;
                else
                    bReachedY = true;
                
                if (bReachedX && bReachedY)
                {
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(17);
                    else
                        enemies[activeEnemy].setAction(1);
                    actionCount = 1;
                }
                break;
            case 1:
                if (enemies[activeEnemy].action == 1 && enemies[activeEnemy].isAnimationDone())
                {
                    if (monsterSpawnTable[activeEnemy][0] == 24)
                        enemies[activeEnemy].setAction(16);
                    else
                        enemies[activeEnemy].setAction(0);
                    enemies[targetIndex].setAction(2);
                    // Enemy-on-enemy hits use the target's evasion and defense from allyStatuses
                    // and are not limited by fullDamage.
                    actionCount2 = computeDamage(allyStatuses[targetIndex].evasion,
                                                                allyStatuses[activeEnemy].accuracy);
                    actionCount = 2;
                }
                break;
            case 2:
                addPicture(targetIndex, 5, 2, 0, enemies[targetIndex].x,
                                enemies[targetIndex].y, false);
                enemies[targetIndex].x = monsterPositions[targetIndex][0] + 5;
                enemies[targetIndex].damage = reduceHealth(allyStatuses[activeEnemy].attack,
                                                            allyStatuses[targetIndex].defense);
                if (actionCount2 == 1)
                    enemies[targetIndex].damage = 0;
                else if (actionCount2 == 2)
                {
                    showCritical = true;
                    flashScreen = true;
                    shakeScreen = true;
                    shakeTimer = 0;
                    enemies[targetIndex].damage += enemies[targetIndex].damage;
                }
                enemies[targetIndex].showDamage(enemies[targetIndex].popup, 0, actionCount2,
                                             enemies[targetIndex].damage);
                allyStatuses[targetIndex].hp = reduceHealth(
                        allyStatuses[targetIndex].hp, enemies[targetIndex].damage);
                // A killed target ends the action at once with aiState 0, and the attacker is not
                // moved home here.
                if (allyStatuses[targetIndex].hp <= 0)
                {
                    removeEnemy(targetIndex);
                    addPicture(targetIndex, 2, 1, 0, enemies[targetIndex].x,
                                    enemies[targetIndex].y, false);
                    enemies[targetIndex].setAction(0);
                    enemies[targetIndex].active = false;
                    expiredFlags[targetIndex] = false;
                    canTarget[targetIndex] = false;
                    
                    depth = 0;
                    aiState = 0;
                    actionCount = 0;
                    break;
                }
                if (enemies[targetIndex].action == 2 && enemies[targetIndex].isAnimationDone())
                    enemies[targetIndex].setAction(0);
                actionCount = 3;
                break;
            case 3:
                // The attacker goes home only after the target is back in action 0.
                if (enemies[targetIndex].action == 0)
                {
                    enemies[activeEnemy].x = monsterPositions[activeEnemy][0];
                    enemies[activeEnemy].y = monsterPositions[activeEnemy][1];
                    expiredFlags[activeEnemy] = false;
                    depth = 0;
                    aiState = 0;
                    actionCount = 0;
                    break;
                }
                if (enemies[targetIndex].action == 2 && enemies[targetIndex].isAnimationDone())
                    enemies[targetIndex].setAction(0);
                break;
            }
            break;
        case 4:
            runTargetPhase(0);
            break;
        case 5:
            runTargetPhase(1);
            break;
        }
	}
	
}
