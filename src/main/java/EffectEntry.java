/**
 * One piece of equipment: its definition, read from the equipment table by id, plus how many the
 * bag holds. subId is the quality rolled when it was made (0 for shop goods); each point adds a
 * tenth of the base bonuses. An empty worn slot is an entry with itemId -1.
 */
public final class EffectEntry {

	/** Equipment ids start here, after the item ids of Action. */
	static final int FIRST_ID = 45;

	/**
	 * One row per equipment id - FIRST_ID: kind (slot 0 weapon, 1 clothes, 2 shoes, 3 necklace,
	 * 4 ring), jobReq (the job a weapon needs), levelReq, price, attack, defense, critRate, evasion.
	 */
	static final int[][] TABLE = {
		// weapons 45..52
		{ 0, 0, 1, 100, 8, 0, 0, 0 },
		{ 0, 0, 15, 600, 22, 0, 2, 0 },
		{ 0, 1, 1, 100, 7, 0, 1, 0 },
		{ 0, 1, 15, 600, 20, 0, 3, 0 },
		{ 0, 2, 1, 100, 6, 0, 0, 1 },
		{ 0, 2, 15, 600, 18, 0, 1, 3 },
		{ 0, 3, 1, 100, 9, 0, 0, 0 },
		{ 0, 3, 15, 600, 24, 0, 1, 0 },
		// clothes 53..56
		{ 1, 0, 1, 80, 0, 5, 0, 0 },
		{ 1, 0, 8, 300, 0, 10, 0, 0 },
		{ 1, 0, 18, 900, 0, 18, 0, 0 },
		{ 1, 0, 30, 2000, 0, 28, 0, 0 },
		// shoes 57..60
		{ 2, 0, 1, 60, 0, 2, 0, 2 },
		{ 2, 0, 8, 250, 0, 3, 0, 4 },
		{ 2, 0, 18, 700, 0, 5, 0, 6 },
		{ 2, 0, 30, 1600, 0, 8, 0, 9 },
		// necklaces 61..62
		{ 3, 0, 5, 300, 3, 3, 0, 0 },
		{ 3, 0, 20, 1200, 8, 8, 2, 0 },
		// rings 63..64
		{ 4, 0, 5, 300, 0, 0, 3, 1 },
		{ 4, 0, 20, 1200, 0, 0, 6, 4 } };

	int itemId;
	int subId;
	int count;
	String name;
	int kind;
	int jobReq;
	int levelReq;
	int price;
	int attack;
	int defense;
	int critRate;
	int evasion;

	public EffectEntry(int itemId, int subId, int count) {
		this.itemId = itemId;
		this.subId = subId;
		this.count = count;
		if (isEquipment(itemId)) {
			int[] row = TABLE[itemId - FIRST_ID];
			this.name = ItemInfo.itemNames[itemId];
			this.kind = row[0];
			this.jobReq = row[1];
			this.levelReq = row[2];
			this.price = row[3];
			this.attack = row[4] * (10 + subId) / 10;
			this.defense = row[5] * (10 + subId) / 10;
			this.critRate = row[6] * (10 + subId) / 10;
			this.evasion = row[7] * (10 + subId) / 10;
		} else {
			this.name = "";
		}
	}

	/** True when id names a piece of equipment. */
	static boolean isEquipment(int id) {
		return id >= FIRST_ID && id < FIRST_ID + TABLE.length;
	}
}
