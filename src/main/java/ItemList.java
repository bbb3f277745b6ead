/**
 * The rewards in one chest. entries[i] is {BattleField.itemTable row, amount}; names[i] and
 * descriptions[i] are what the reward list shows for it. Chest ids past the table reuse it from
 * the start.
 */
public final class ItemList {

	static final int[][][] LISTS = {
		{ { 0, 3 } },
		{ { 2, 1 } },
		{ { 0, 5 }, { 6, 1 } },
		{ { 1, 3 } },
		{ { 3, 1 }, { 4, 1 } },
		{ { 0, 10 } },
		{ { 7, 1 } },
		{ { 1, 5 }, { 5, 1 } } };

	int[][] entries;
	String[] names;
	String[] descriptions;

	public ItemList(int id) {
		entries = LISTS[id % LISTS.length];
		names = new String[entries.length];
		descriptions = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			int[] reward = BattleField.itemTable[entries[i][0]];
			int amount = entries[i][1];
			if (reward[0] == 0) {
				names[i] = (reward[1] == 0 ? amount * 100 : amount * 200) + "钱";
			} else if (reward[0] == 1) {
				names[i] = BattleField.HERO_NAMES[reward[1]] + "潜能点+" + amount;
			} else {
				names[i] = BattleField.HERO_NAMES[reward[1]] + "技能+" + amount;
			}
			descriptions[i] = "获得" + names[i];
		}
	}
}
