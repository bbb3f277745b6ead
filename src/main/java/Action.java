/**
 * One item: its definition, read from the item table by id, plus how many the bag holds.
 * Bag stacks, shop goods and the item a hero uses in battle are all Actions.
 *
 * Item ids (names in ItemInfo.itemNames): 0..13 use items (type 0 hp, 1 mp, 2 revive, 3 spirit,
 * 4 cure), 14..15 relics (type 7), 16..36 materials (type 5), 37..44 recipes (type 6). Equipment
 * has the ids from EffectEntry.FIRST_ID on.
 */
public final class Action {

	/** Columns of a table row; TYPE is the group (0..4 use items, 5 material, 6 recipe, 7 relic). */
	static final int TYPE = 0;
	static final int SUB = 1;
	static final int PRICE = 2;
	static final int CATEGORY = 3;
	static final int SCOPE = 4;
	static final int EFFECT_TYPE = 5;
	static final int EFFECT_VALUE = 6;
	static final int HP_PERCENT = 7;
	static final int HP_AMOUNT = 8;
	static final int MP_PERCENT = 9;
	static final int MP_AMOUNT = 10;
	static final int MAT_A = 11;
	static final int MAT_B = 12;
	static final int PRODUCT = 13;

	/**
	 * One row per item id. category: 0..3 restore (battle applyAction), 4 cure, 9 not usable in
	 * battle. effectType: restore 0 hp, 1 mp, 2 revive, 3 spirit; cure 0 freeze, 1 poison,
	 * 2 confusion, 3 all. scope 0 is one target, 1 the whole party.
	 */
	static final int[][] TABLE = {
		// type sub price cat scope effT effV hp% hp+ mp% mp+ matA matB product
		// use items 0..13
		{ 0, 0, 50, 0, 0, 0, 0, 30, 0, 0, 0, -1, -1, -1 },
		{ 0, 1, 120, 0, 0, 0, 0, 60, 0, 0, 0, -1, -1, -1 },
		{ 2, 0, 300, 2, 0, 2, 1, 50, 0, 0, 0, -1, -1, -1 },
		{ 1, 0, 60, 1, 0, 1, 0, 0, 0, 30, 0, -1, -1, -1 },
		{ 4, 0, 40, 4, 0, 2, 1, 0, 0, 0, 0, -1, -1, -1 },
		{ 3, 0, 100, 3, 0, 3, 0, 50, 0, 0, 0, -1, -1, -1 },
		{ 0, 2, 300, 0, 0, 0, 0, 100, 0, 0, 0, -1, -1, -1 },
		{ 1, 1, 320, 1, 0, 1, 0, 0, 0, 100, 0, -1, -1, -1 },
		{ 2, 1, 800, 2, 0, 2, 1, 100, 0, 100, 0, -1, -1, -1 },
		{ 4, 1, 40, 4, 0, 1, 1, 0, 0, 0, 0, -1, -1, -1 },
		{ 0, 3, 400, 0, 1, 0, 0, 40, 0, 0, 0, -1, -1, -1 },
		{ 0, 4, 250, 0, 0, 0, 0, 50, 100, 0, 0, -1, -1, -1 },
		{ 1, 2, 450, 1, 1, 1, 0, 0, 0, 40, 0, -1, -1, -1 },
		{ 4, 2, 150, 4, 0, 3, 1, 0, 0, 0, 0, -1, -1, -1 },
		// relics 14..15
		{ 7, 0, 500, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 7, 1, 1000, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		// materials 16..36
		{ 5, 0, 10, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 1, 10, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 2, 10, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 3, 15, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 4, 15, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 5, 15, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 6, 20, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 7, 20, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 8, 20, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 9, 25, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 10, 25, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 11, 25, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 12, 30, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 13, 30, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 14, 30, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 15, 35, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 16, 35, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 17, 35, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 18, 40, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 19, 40, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		{ 5, 20, 40, 9, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 },
		// recipes 37..44: two materials and the equipment made
		{ 6, 0, 200, 9, 0, 0, 0, 0, 0, 0, 0, 16, 17, 45 },
		{ 6, 1, 300, 9, 0, 0, 0, 0, 0, 0, 0, 21, 23, 47 },
		{ 6, 2, 400, 9, 0, 0, 0, 0, 0, 0, 0, 19, 24, 49 },
		{ 6, 3, 500, 9, 0, 0, 0, 0, 0, 0, 0, 16, 27, 51 },
		{ 6, 4, 600, 9, 0, 0, 0, 0, 0, 0, 0, 17, 22, 54 },
		{ 6, 5, 700, 9, 0, 0, 0, 0, 0, 0, 0, 21, 28, 55 },
		{ 6, 6, 800, 9, 0, 0, 0, 0, 0, 0, 0, 17, 24, 59 },
		{ 6, 7, 900, 9, 0, 0, 0, 0, 0, 0, 0, 35, 36, 62 } };

	int id;
	int type;
	int sub;
	String name;
	int count;
	int price;
	int category;
	int scope;
	int effectType;
	int effectValue;
	int hpPercent;
	int hpAmount;
	int mpPercent;
	int mpAmount;
	int matA;
	int matB;
	int productId;

	/**
	 * Builds item id with count in the bag. Callers that only need the definition pass 0 or 1.
	 */
	public Action(int id, int count) {
		int[] row = TABLE[id];
		this.id = id;
		this.count = count;
		this.name = ItemInfo.itemNames[id];
		this.type = row[TYPE];
		this.sub = row[SUB];
		this.price = row[PRICE];
		this.category = row[CATEGORY];
		this.scope = row[SCOPE];
		this.effectType = row[EFFECT_TYPE];
		this.effectValue = row[EFFECT_VALUE];
		this.hpPercent = row[HP_PERCENT];
		this.hpAmount = row[HP_AMOUNT];
		this.mpPercent = row[MP_PERCENT];
		this.mpAmount = row[MP_AMOUNT];
		this.matA = row[MAT_A];
		this.matB = row[MAT_B];
		this.productId = row[PRODUCT];
	}

	/** True when id names an item of this table (not equipment). */
	static boolean isItem(int id) {
		return id >= 0 && id < TABLE.length;
	}
}
