/**
 * The bag. The rows are what the save stores: itemStacks {itemId, count} and equipSlots
 * {itemId, subId, count}. The lists are rebuilt from the rows after every change, each one null
 * when it would be empty: items (every item stack), useItems (types 0..4), relicItems (type 7),
 * recipes (type 6), materials (type 5) and equipItems. A stack holds at most 99.
 */
public final class Inventory {

	static final int MAX_STACK = 99;

	int[][] itemStacks = new int[0][];
	int[][] equipSlots = new int[0][];

	Action[] items;
	Action[] useItems;
	Action[] relicItems;
	Action[] recipes;
	Action[] materials;
	EffectEntry[] equipItems;

	/** Entries per list while rebuilding: 0 use items, 1 relics, 2 recipes, 3 materials. */
	int[] counts = new int[4];

	/** Adds n of item id, up to 99 in the stack. */
	public void addItem(int id, int n) {
		for (int i = 0; i < itemStacks.length; i++) {
			if (itemStacks[i][0] == id) {
				itemStacks[i][1] = Math.min(MAX_STACK, itemStacks[i][1] + n);
				rebuild();
				return;
			}
		}
		int[][] rows = new int[itemStacks.length + 1][];
		System.arraycopy(itemStacks, 0, rows, 0, itemStacks.length);
		rows[itemStacks.length] = new int[] { id, Math.min(MAX_STACK, n) };
		itemStacks = rows;
		rebuild();
	}

	/** Adds n of id; an equipment id goes to the equipment with that subId, anything else is an item. */
	public void addItem(int id, int subId, int n) {
		if (EffectEntry.isEquipment(id)) {
			addEquip(id, subId, n);
		} else {
			addItem(id, n);
		}
	}

	/** Adds n of equipment id, quality 0 (shop goods). */
	public void addEquip(int id, int n) {
		addEquip(id, 0, n);
	}

	void addEquip(int id, int subId, int n) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i][0] == id && equipSlots[i][1] == subId) {
				equipSlots[i][2] = Math.min(MAX_STACK, equipSlots[i][2] + n);
				rebuild();
				return;
			}
		}
		int[][] rows = new int[equipSlots.length + 1][];
		System.arraycopy(equipSlots, 0, rows, 0, equipSlots.length);
		rows[equipSlots.length] = new int[] { id, subId, Math.min(MAX_STACK, n) };
		equipSlots = rows;
		rebuild();
	}

	/** Takes n of item id; an emptied stack is removed. Nothing happens when the bag has none. */
	public void removeStack(int id, int n) {
		for (int i = 0; i < itemStacks.length; i++) {
			if (itemStacks[i][0] == id) {
				itemStacks[i][1] -= n;
				if (itemStacks[i][1] <= 0) {
					itemStacks = removeRow(itemStacks, i);
				}
				rebuild();
				return;
			}
		}
	}

	/** Takes n from the equipment stack at index of equipItems; an emptied stack is removed. */
	public void reduceStack(int index, int n) {
		if (index < 0 || index >= equipSlots.length) {
			return;
		}
		equipSlots[index][2] -= n;
		if (equipSlots[index][2] <= 0) {
			equipSlots = removeRow(equipSlots, index);
		}
		rebuild();
	}

	/** Index of item id in items, or -1. */
	public int indexOfItem(int id) {
		return indexIn(items, id);
	}

	/** Index of material id in materials, or -1. */
	public int indexOfMaterial(int id) {
		return indexIn(materials, id);
	}

	/** Index of the equipment with this id and subId in equipItems, or -1. */
	public int indexOfEquipment(int id, int subId) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i][0] == id && equipSlots[i][1] == subId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the lists from the rows. equipItems follows equipSlots row for row, and items
	 * follows itemStacks row for row, so an index in one is the row in the other.
	 */
	public void rebuild() {
		equipItems = null;
		if (equipSlots.length > 0) {
			equipItems = new EffectEntry[equipSlots.length];
			for (int i = 0; i < equipSlots.length; i++) {
				equipItems[i] = new EffectEntry(equipSlots[i][0], equipSlots[i][1], equipSlots[i][2]);
			}
		}
		items = null;
		useItems = null;
		relicItems = null;
		recipes = null;
		materials = null;
		for (int j = 0; j < counts.length; j++) {
			counts[j] = 0;
		}
		if (itemStacks.length == 0) {
			return;
		}
		items = new Action[itemStacks.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Action(itemStacks[i][0], itemStacks[i][1]);
			if (listOf(items[i].type) >= 0) {
				counts[listOf(items[i].type)]++;
			}
		}
		if (counts[0] != 0) {
			useItems = new Action[counts[0]];
		}
		if (counts[1] != 0) {
			relicItems = new Action[counts[1]];
		}
		if (counts[2] != 0) {
			recipes = new Action[counts[2]];
		}
		if (counts[3] != 0) {
			materials = new Action[counts[3]];
		}
		for (int j = 0; j < counts.length; j++) {
			counts[j] = 0;
		}
		for (int i = 0; i < items.length; i++) {
			int list = listOf(items[i].type);
			if (list == 0) {
				useItems[counts[0]++] = items[i];
			} else if (list == 1) {
				relicItems[counts[1]++] = items[i];
			} else if (list == 2) {
				recipes[counts[2]++] = items[i];
			} else if (list == 3) {
				materials[counts[3]++] = items[i];
			}
		}
	}

	/**
	 * The list an item type goes to: 0 use items (types 0..4), 1 relics (7), 2 recipes (6),
	 * 3 materials (5); -1 for any other type, which stays only in items.
	 */
	private static int listOf(int type) {
		if (type >= 0 && type <= 4) {
			return 0;
		}
		if (type == 7) {
			return 1;
		}
		if (type == 6) {
			return 2;
		}
		if (type == 5) {
			return 3;
		}
		return -1;
	}

	private static int indexIn(Action[] list, int id) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].id == id) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int[][] removeRow(int[][] rows, int index) {
		int[][] copy = new int[rows.length - 1][];
		System.arraycopy(rows, 0, copy, 0, index);
		System.arraycopy(rows, index + 1, copy, index, rows.length - index - 1);
		return copy;
	}
}
