/**
 * The side quests. steps[taskId][step] is the row for the task at that step (the state stored in
 * GameCanvas counts[taskId][0]): {kind, target, targetNpc, giverMap, giverNpc, goal, say}. kind
 * 0 gold, 1 kill monster target, 2 hold item target, 3 hold equipment target, 5 find NPC
 * targetNpc on map target. say is the entry of /say/<giverNpc>.say the giver speaks at this step:
 * the offer at step 0, the thanks when the goal is met at step 1, and for the tasks that fight,
 * the giver's words after the party's defeat at step 2 (the state a lost task battle stores).
 * Step 0 is offered by the giver, step 1 is under way; a step past the chain is done.
 */
public final class TaskTable {

	static int[][][] steps = {
		{ { 1, 0, 0, 0, 5, 5, 11 }, { 1, 0, 0, 0, 5, 5, 12 } },
		{ { 2, 17, 0, 5, 14, 6, 11 }, { 2, 17, 0, 5, 14, 6, 12 }, { 2, 17, 0, 5, 14, 6, 13 } },
		{ { 2, 35, 0, 6, 15, 4, 11 }, { 2, 35, 0, 6, 15, 4, 12 }, { 2, 35, 0, 6, 15, 4, 13 } } };

	static String[] titles = { "清剿山贼", "夺回兽皮", "夺取灵石" };

	static String[] texts = {
		"城外卧龙岗山贼横行，去除掉五个山贼",
		"山贼头目在檀溪抢了庞统的六张兽皮，帮他夺回来",
		"新野城外的强盗甲有四块灵石，打败他拿过来" };
}
