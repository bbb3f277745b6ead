/**
 * The side quests. steps[taskId][step] is the row for the task at that step (the state stored in
 * GameCanvas counts[taskId][0]): {kind, target, targetNpc, giverMap, giverNpc, goal, say}. kind
 * 0 gold, 1 kill monster target, 2 hold item target, 3 hold equipment target, 5 find NPC
 * targetNpc on map target. say is the entry of /say/<giverNpc>.say the giver speaks at this step:
 * the offer at step 0, the thanks when the goal is met at step 1. Step 0 is offered by the giver,
 * step 1 is under way; a step past the chain is done.
 */
public final class TaskTable {

	static int[][][] steps = {
		{ { 1, 7, 0, 0, 5, 5, 3 }, { 1, 7, 0, 0, 5, 5, 4 } },
		{ { 2, 17, 0, 5, 14, 6, 0 }, { 2, 17, 0, 5, 14, 6, 1 } },
		{ { 2, 35, 0, 6, 15, 4, 0 }, { 2, 35, 0, 6, 15, 4, 1 } } };

	static String[] titles = { "清剿剑客", "收集兽皮", "寻找灵石" };

	static String[] texts = {
		"城外长坂坡剑客横行，去除掉五个剑客",
		"猎户需要六张兽皮，帮他收集回来",
		"药师要四块灵石炼药，帮他找来" };
}
